/*
 * Lifecycle callbacks that StatefulList's create and destroy call on each registered member.
 */
package com.baidu.map.busrichman.basicwork.mapview;

public interface Stateful {


	public void onStateCreate();
	public void onStateDestroy();
}

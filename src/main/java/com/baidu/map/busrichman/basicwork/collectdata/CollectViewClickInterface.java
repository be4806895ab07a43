/*
 * Callback that receives the list position of a clicked station item.
 */
package com.baidu.map.busrichman.basicwork.collectdata;

public interface CollectViewClickInterface {

    public void onClick(int position);
}

/*
 * Callbacks for when something moves to the foreground or background.
 */
package com.baidu.map.busrichman.framework.utils;

public interface OnBackGroundInterface {
    void onForeGround();
	void onBackGround();
}

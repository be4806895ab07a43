package com.baidu.map.busrichman.basicwork.basicview;

/**
 * Position of the bottom sheet scrolled over the map.
 */
public enum PageScrollStatus {
    /**
     * This is the only position: the sheet collapsed at the bottom.
     */
    BOTTOM
}

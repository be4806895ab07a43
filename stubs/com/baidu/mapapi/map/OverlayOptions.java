// Stand-in for the map SDK: what an overlay is built from.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {
    Overlay newOverlay() { return new Overlay(this); }
}

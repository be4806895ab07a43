// Stand-in for the map SDK: where the logo sits.
package com.baidu.mapapi.map;

/**
 * The SDK enum has more positions.
 */
public enum LogoPosition { logoPostionleftBottom }

/*
 * Shared int and String constants used as station task codes, stop-status codes and a page-type
 * key.
 */
package com.baidu.map.busrichman.basicwork.usertask;

public class BRMTaskConstant {
    public static final int STATION_STYAP = 0;
    public static final int STATION_DELETE = 1;
    public static final String PAGETYPE = "detailtype";
    public static final int HAS_STOP = 1;
    public static final int HAS_NOTHING = 3;

}

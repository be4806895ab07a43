/*
 * Holds the string names used as notification keys; delivery matches names by exact,
 * case-sensitive string equality.
 */
package com.baidu.map.busrichman.framework.notification;

public class BRMNotificationDefine {
    /***********************************************************
     * 通知中心 *
     ***********************************************************/
    public static final String ACCOUNT_LOGIN_SUCCESS = "ACCOUNT_LOGIN_SUCCESS";
    /**
     * Poster and listener must use this same constant, because only the string value is compared.
     */
    public static final String ACCOUNT_LOGIM_OUT = "ACCOUNT_LOGIM_OUT";

    public static final String PASS_LOGIN_SUCCESS = "PASS_LOGIN_SUCCESS";

    public static final String LOCATION_UPDATE = "LOCATION_UPDATE";
    public static final String GPS_STATUS = "GPS_STATUS";
    /**
     * Lowercase value, so a name spelled in uppercase would not match it.
     */
    public static final String VOLUME_KEY_CLICKED = "volume_key_clicked";
    public static final String KEYBOARD_SHOW = "KEYBOARD_SHOW";
    public static final String KEYBOARD_HIDE = "KEYBOARD_HIDE";
    public static final String NAVIGATIOBBAR_SHOW = "NAVIGATIOBBAR_SHOW";
    public static final String NAVIGATIONBAR_HIDE = "NAVIGATIONBAR_HIDE";

    public static final String REFRESH_NOTIFICATIONS = "refresh_notifications";//刷新消息中心的消息列表

    public static final String MAIN_PAGE_CHANGE_SELECT = "main_page_change_select";

    public static final String USER_TASK_PAGE_UPDATE = "USER_TASK_PAGE_UPDATE";
    public static final String SET_USER_TASK_NEED_UPDATE = "SET_USER_TASK_NEED_UPDATE";

}

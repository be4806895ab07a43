/*
 * String keys for persisted system settings: agreement consent, account token, id and score, the
 * last located city and coordinates, and flags for one-time guides and tips. Each key must match
 * the stored string exactly, so changing a value here stops earlier saved entries from being
 * found.
 */
package com.baidu.map.busrichman.framework.persistence;

public class BRMSystemConfigDefine {
	/**
	 * 应用层协议是否同意
	 */
	public static final String APP_AGREEMENT = "APP_AGREEMENT";
	
	/**
	 * 帐号的token
	 */
	public static final String ACCOUNT_TOKEN = "ACCOUNT_TOKEN_NEW";
	
	/**
	 * 帐号的掌百id
	 */
	public static final String ACCOUNT_BDID = "ACCOUNT_BDID";
	
	/**
	 * 帐号的积分
	 */
	public static final String ACCOUNT_SCORE = "ACCOUNT_SCORE";

    /**
     * 上次定位获取的城市code
     */
    public static final String LOCATION_LAST_CITY = "LOCATION_LAST_CITY";

    /**
     * 上次定位的经纬度
     */
	public static final String LOCATION_LAST_LATITUDE = "LOCATION_LAST_LATITUDE";
	/**
	 * The misspelling LONGTITUDE appears in both the name and the stored value, so renaming either
	 * one breaks lookups of values already saved.
	 */
	public static final String LOCATION_LAST_LONGTITUDE = "LOCATION_LAST_LONGTITUDE";

	public static final String FIRST_GUIDE = "FIRST_GUIDE";

	public static final String STATION_COLLECT_TIP_HAS_SHOW = "STATION_COLLECT_TIP_HAS_SHOW";

	public static final String PHOTO_TIP_HAS_SHOW = "PHOTO_TIP_HAS_SHOW";
	
	/**
	 * Unlike the other keys here, this value is lower case; keys match by exact string, so its
	 * case matters.
	 */
	public static final String SHOW_ADD_TASK_BUTTON = "show_add_task_button";
	
}

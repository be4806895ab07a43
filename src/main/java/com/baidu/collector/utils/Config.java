/*
 * Builds the server endpoints once, when the class loads, from DefaultUrlProvider.getMainUrl with
 * one "qt" query value per action, plus local folders under the app's SD-card root. A later change
 * of the main URL does not reach these fields unless they are reassigned.
 */
package com.baidu.collector.utils;

import com.baidu.map.busrichman.framework.storage.DefaultUrlProvider;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;

/**
 * The collector's server addresses, under the app's "mainurl" setting, and its folders.
 */
public class Config {

	public static String URL_MY_COLLECT = DefaultUrlProvider.getMainUrl() + "?qt=collector_list";
	public static String URL_UPLOAD_INFO = DefaultUrlProvider.getMainUrl() + "?qt=collector_stop";
	public static String URL_UPLOAD_PHOTO = DefaultUrlProvider.getMainUrl() + "?qt=collector_photo";
	public static String mapApi = DefaultUrlProvider.getMainUrl() + "/map/";
	public static String imageDir = BRMSDCardUtils.APP_SD_ROOT_PATH + "collector/image/";
	public static String stopInfoDir = BRMSDCardUtils.APP_SD_ROOT_PATH + "collector/stopinfo/";
}

/*
 * Holds the server addresses the client calls, each read once from DefaultUrlProvider when this
 * class is first initialised, plus two regular expressions for request text. Because the URLs come
 * from method calls they are not compile-time constants, so other classes read them at run time
 * instead of inlining them.
 */
package com.baidu.map.busrichman.framework.network;

import com.baidu.map.busrichman.framework.storage.DefaultUrlProvider;

/**
 * 存储客户端使用的网络请求地址
 */

public class BRMUrlDefine {
    public static final String MAIN_URL = DefaultUrlProvider.getMainUrl(); //主站接口
    public static final String SCORE_CHANGE = DefaultUrlProvider.getScoreurl(); //积分url
    public static final String SCORE_INFO = DefaultUrlProvider.getScoreInfourl(); //积分url
    public static final String USER_DOC = DefaultUrlProvider.getUserDoc(); //用户须知url
    public static final String FIRST_TASK = DefaultUrlProvider.getFirsttask();//新手任务
    public static final String GROUP_DOC = DefaultUrlProvider.getwelcomeToTheGroupUrl();//加入星团任务
    public static final String PKG_USAGE = DefaultUrlProvider.gettaskPackageUsageUrl();//使用说明
    public static final String SHARE_TASK = DefaultUrlProvider.getSharetask();//分享任务
    public static final String PHOTO_ORDER = DefaultUrlProvider.getPhotoorder();
    public static final String LOG_URL = DefaultUrlProvider.getLogUrl();
//   接口调用的一些正则表达式
    public static final String ET_EMOJI_REG_EX = "[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]";
    /**
     * Matches one newline, comma or vertical bar; inside a character class "|" is a literal
     * character.
     */
    public static final String ET_FILTER_REG_EX = "[\n,|]";
}

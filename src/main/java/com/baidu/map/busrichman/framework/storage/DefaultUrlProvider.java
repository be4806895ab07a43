/*
 * Supplies the service and web page addresses the app opens. For the main, score, first-task,
 * share-task and log URLs, a non-empty string saved in the public SP store under the matching key
 * constant overrides the built-in default. Every other getter returns a fixed string.
 * getUserReview builds a query parameter from an MD5 hash of the account id joined with a fixed
 * suffix.
 */
package com.baidu.map.busrichman.framework.storage;

import android.text.TextUtils;

import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.utils.BRMMD5Util;

public class DefaultUrlProvider {
    /**
     * Equals what getPort1 returns; getPort returns 8105 instead.
     */
    public static final String PORT = "8180";

    public static final String MAINURL = "mainurl";
    public static final String SHARETASK = "sharetask";
    public static final String SCOREURL = "scoreurl";
    public static final String FIRSTTASK = "firsttask";
    public static final String LOGURL = "logurl";
    /**
     * PHOTOORDER and USERDOC are key names only: getPhotoorder and getUserDoc return fixed
     * addresses and never read them.
     */
    public static final String PHOTOORDER = "photoorder";
    public static final String USERDOC = "userdoc";

    public static String getMainUrl() {
        // getString with one argument returns an empty string for a missing key, so an unset key
        // and a saved empty value both fall through to the default. The store is read twice.
        if (!TextUtils.isEmpty(SP.getPublic().getString(MAINURL))) {
            return SP.getPublic().getString(MAINURL);
        } else {
            return "https://busjiucuo.map.baidu.com/subwaybus/busmonopoly/api";
        }
    }

    public static String getScoreurl() {
        if (!TextUtils.isEmpty(SP.getPublic().getString(SCOREURL))) {
            return SP.getPublic().getString(SCOREURL);
        } else {
            return "https://busjiucuo.map.baidu.com/exchangeScore/?";
        }
    }

    public static String getFirsttask() {
        if (!TextUtils.isEmpty(SP.getPublic().getString(FIRSTTASK))) {
            return SP.getPublic().getString(FIRSTTASK);
        } else {
            return "https://opn.baidu.com/map/2017/2ydtgjmxyh?tpltype=1";
        }
    }

    public static String getSharetask() {
        if (!TextUtils.isEmpty(SP.getPublic().getString(SHARETASK))) {
            return SP.getPublic().getString(SHARETASK);
        } else {
            return "https://opn.baidu.com/map/2016/dfwfxhd?tpltype=1";
        }
    }

    public static String getUserReview(){
        // The uuid is the MD5 of the account's bdid followed by bus2023; a null bdid is
        // concatenated as the text null before hashing.
        return String.format("https://busjiucuo.map.baidu.com/exchangeScore/annualReview/report.html?uuid=%s&app=bus",BRMMD5Util.MD5(BRMAccountModel.getInstance().getBdid()+"bus2023"));
    }

    public static String getLogUrl(){
        if (!TextUtils.isEmpty(SP.getPublic().getString(LOGURL))) {
            return SP.getPublic().getString(LOGURL);
        } else {
            return "https://yongche.baidu.com/order/driver/logprint?";
        }
    }

    public static String getAgreementUrl(){
        return "https://busjiucuo.map.baidu.com/subwaybus/bus/agreement";
    }

    public static String getAgreementVersion(){
        return "https://busjiucuo.map.baidu.com/subwaybus/bus/agreementversion";
    }

    public static String getPhotoorder(){
        return "https://busjiucuo.map.baidu.com/exchangeScore/collectStandart.html?";
    }

    public static String getPort() {
        return "8105";
    }

    public static String getPort1() {
        return "8180";
    }

    public static String getScoreInfourl() {
        return "https://busjiucuo.map.baidu.com/exchangeScore/scoreList.html?";
    }

    public static String getScoreTip() {
        return "https://busjiucuo.map.baidu.com/exchangeScore/scoreRules.html";
    }

    public static String getUserDoc() {
        return "https://busjiucuo.map.baidu.com/exchangeScore/collectionTips.html?";
    }

    public static String gettaskPackageUsageUrl() {
        return "https://busjiucuo.map.baidu.com/exchangeScore/taskPackageUsage.html";
    }

    public static String getwelcomeToTheGroupUrl() {
        return "https://busjiucuo.map.baidu.com/exchangeScore/welcomeToTheGroup.html";
    }
}

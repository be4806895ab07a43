/*
 * Serves as a lazily created, process-wide facade whose public methods each hand their arguments
 * unchanged to one shared BusinessExecutor and return its boolean result. The native library
 * sapi_v2 is loaded when the class is initialized, before any instance exists. The shorter login,
 * getSmsCode and loga overloads fill in fixed defaults and delegate to the same executor methods
 * as their full forms.
 */
package com.baidu.sapi2;

import android.content.Context;

public class SapiHelper {

    static {
        // Runs once at class initialization; if the library cannot be loaded, the class fails to
        // initialize and no instance can be obtained.
        System.loadLibrary("sapi_v2");
    }
    private static SapiHelper mInstance = null;

    /**
     * Synchronized so that two threads making the first call at once cannot each build their own
     * instance and executor.
     */
    public static synchronized SapiHelper getInstance() {
        if (mInstance == null)
            mInstance = new SapiHelper();
        return mInstance;
    }

    private BusinessExecutor mBusinessExecutor = null;

    private SapiHelper() {
        // The executor is created here and never reassigned in this class, so it lives as long as
        // the singleton does.
        mBusinessExecutor = new BusinessExecutor();
    }

    public boolean initial(Context context,
            int envType,
            String tpl,
            String appId,
            String signKey) {
        return mBusinessExecutor.initial(context, envType, tpl, appId,
                                         signKey);
    }

    /**
     * mInstance is not cleared here, so a later getInstance call returns this same object and
     * executor.
     */
    public void destroy() {
        if (mBusinessExecutor != null) {
            mBusinessExecutor.destroy();
        }
    }

    public boolean cancelRequest() {
        // Returns false, without any call, when no executor is present.
        return mBusinessExecutor != null ? mBusinessExecutor.cancelRequest()
                : false;
    }

    public void setCryptType(int cryptType) {
        if (mBusinessExecutor != null) {
            mBusinessExecutor.setCryptType(cryptType);
        }
    }

    public void setTimeout(int timeout) {
        mBusinessExecutor.setTimeout(timeout);
    }

    public boolean phoneReg(SapiCallBack callBack, String phoneNum,
            String smsCode, String username, String password) {
        return mBusinessExecutor.phoneReg(callBack, phoneNum, smsCode,
                                          username, password);
    }

    public boolean login(SapiCallBack callBack, boolean isPhone,
            String username, String password, String vcodeStr,
            String verifyCode) {
        return mBusinessExecutor.login(callBack, isPhone, username,
                                       password, vcodeStr, verifyCode);
    }

    public boolean login(SapiCallBack callBack, boolean isPhone,
            String username, String password) {
        // Same as the full login with vcodeStr and verifyCode passed as null.
        return mBusinessExecutor.login(callBack, isPhone, username,
                                       password, null, null);
    }

    public boolean getSmsCode(SapiCallBack callBack, String phoneNum,
            String vcodeStr, String verifyCode) {
        return mBusinessExecutor.getSmsCode(callBack, phoneNum, vcodeStr,
                                            verifyCode);
    }

    public boolean getSmsCode(SapiCallBack callBack, String phoneNum) {
        // Passes null for vcodeStr and verifyCode, in the same way as the short login.
        return mBusinessExecutor.getSmsCode(callBack, phoneNum, null, null);
    }

    public boolean regDataCheck(SapiCallBack callBack, String phoneNum,
            String username, String password) {
        return mBusinessExecutor.regDataCheck(callBack, phoneNum, username,
                                              password);
    }

    public boolean getVerifyImg(SapiCallBack callBack, String vcodeStr) {
        return mBusinessExecutor.getVerifyImg(callBack, vcodeStr);
    }

    public boolean getSuggestName(SapiCallBack callBack, String username) {
        return mBusinessExecutor.getSuggestName(callBack, username);
    }

    public boolean logout(SapiCallBack callBack, String bduss, String ptoken, String stoken) {
        return mBusinessExecutor.logout(callBack, bduss, ptoken, stoken);
    }

    public boolean fillUname(SapiCallBack callBack, String bduss, String ptoken, String username){
        return mBusinessExecutor.fillUname(callBack, bduss, ptoken, username);
    }

    public boolean loga(SapiCallBack callBack, String bduss, String ptoken){
        // Defaults needCrypt to true and version to 2, so it matches a call to the five-argument
        // loga with those values.
        return mBusinessExecutor.loga(callBack, bduss, ptoken, true, 2);
    }

    public boolean loga(SapiCallBack callBack, String bduss, String ptoken, boolean needCrypt, int version){
        return mBusinessExecutor.loga(callBack, bduss, ptoken, needCrypt, version);
    }

}

/*
 * Java side of a native account client. initial passes configuration to nativeInit, and each
 * request method forwards its arguments to a native call that returns a boolean. Results are
 * delivered through onNativeCallBack, which routes each request type to a handler. The handler
 * parses the JSON payload into a response model and passes it with the result code to the caller's
 * SapiCallBack. initial and destroy are synchronized and bracket the native session, and
 * setCryptType and setTimeout have effect only after a successful initial.
 */
package com.baidu.sapi2;

import android.content.Context;
import android.util.Log;

import com.baidu.sapi2.model.FillUnameResponse;
import com.baidu.sapi2.model.LoginResponse;
import com.baidu.sapi2.model.LogoutResponse;
import com.baidu.sapi2.model.PhoneRegResponse;
import com.baidu.sapi2.model.SuggestNameResponse;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusinessExecutor {
    private Context mContext = null;
    /**
     * True only after nativeInit succeeds; reset to false by destroy.
     */
    private boolean mInit = false;
    /**
     * Held to 0, 1 or 2 by initial.
     */
    private int mEnvType = 0;
    private String mTpl = null;
    private String mAppId = null;
    private String mSignKey = null;
    private String mImei = null;
    /**
     * Held to 1 or 3 by setCryptType.
     */
    private int mCryptType = 1;
    private int mTimeout = 15000;
    /**
     * Absolute path of the app's files directory with a trailing slash, passed to nativeInit as
     * its fileDir argument.
     */
    private String mCertFile = null;

    /**
     * The type values native code passes to onNativeCallBack; each constant selects one handler
     * there, so the numbers must match the native side.
     */
    private class CallBackType {
        static final int Login = 0;
        static final int GetSmsCode = 1;
        static final int PhoneReg = 2;
        static final int RegDataCheck = 3;
        static final int GetVerifyImg = 4;
        static final int GetSuggestName = 5;
        static final int Logout = 6;
        static final int FillUname = 7;
        static final int Loga = 8;
    }

    /*
     * onNativeCallBack(int type, int code, SapiCallBack callBack, Object obj)
     * is invoked from native code via JNI. type is the CallBackType of the
     * request, code the error code from native code, obj the result for
     * each function's callback.
     */

    BusinessExecutor() {
        // The callback is null, so onNativeCallBack returns at once and nothing is dispatched.
        onNativeCallBack(CallBackType.Login, -1, null, null);
    }

    /**
     * Returns false and changes nothing if the context is null or tpl, appId or signKey is not
     * valid. An envType outside 0 to 2 falls back to 0. Spaces are removed from the IMEI, and
     * "000000" is used when it is not valid. nativeInit runs only while not yet initialized: a
     * second call updates the Java fields, but native code keeps its first values until destroy.
     */
    synchronized boolean initial(Context context, int envType, String tpl,
            String appId,
            String signKey) {
        if (context == null || !Utils.isValid(tpl) || !Utils.isValid(appId)
                || !Utils.isValid(signKey)) {
            return false;
        }

        if (envType == 0 || envType == 2 || envType == 1) {
            mEnvType = envType;
        } else {
            mEnvType = 0;
        }
        mContext = context;
        mTpl = tpl;
        mAppId = appId;
        mSignKey = signKey;
        String imei = Utils.getIMEI(mContext);
        if (Utils.isValid(imei)) {
            mImei = imei.replace(" ", "");
        } else {
            mImei = "000000";
        }

        File fileDir = mContext.getFilesDir();
        mCertFile = fileDir.getAbsolutePath() + "/";
        if (!mInit) {
            mInit = nativeInit(mEnvType, mImei, mTpl, mAppId, mSignKey,
                    mCertFile);
        }
        return mInit;
    }

    /**
     * Clears mInit so the next initial calls nativeInit again; mContext, mImei and mEnvType are
     * kept.
     */
    synchronized void destroy() {
        nativeDestroy();
        mTpl = null;
        mAppId = null;
        mSignKey = null;
        mCertFile = null;
        mInit = false;
    }

    boolean cancelRequest() {
        return nativeCancelRequest();
    }

    /**
     * Ignored before initialization; any value other than 3 becomes 1, so passing 2 sets 1.
     */
    void setCryptType(int cryptType) {
        if (mInit) {
            if (cryptType == 3) {
                mCryptType = 3;
            } else {
                mCryptType = 1;
            }
            nativeSetCryptType(mCryptType);
        }
    }

    /**
     * Ignored before initialization or for a timeout of zero or less.
     */
    void setTimeout(int timeout) {
        if (mInit && timeout > 0) {
            mTimeout = timeout;
            nativeSetTimeout(mTimeout);
        }
    }

    /**
     * Like the other request methods, this returns native code's boolean, and the outcome arrives
     * through onNativeCallBack with the same callBack.
     */
    boolean phoneReg(SapiCallBack callBack, String phoneNum, String smsCode,
            String username, String password) {
        return nativePhoneReg(callBack, phoneNum, smsCode, username, password);
    }

    boolean login(SapiCallBack callBack, boolean isPhone, String username,
            String password,
            String vcodeStr, String verifyCode) {
        // Without a valid vcodeStr, the verify code is dropped so native code never receives a
        // code without its id.
        if (!Utils.isValid(vcodeStr)) {
            verifyCode = null;
        }
        return nativeLogin(callBack, isPhone, username, password, vcodeStr,
                verifyCode);
    }

    boolean getSmsCode(SapiCallBack callBack, String phoneNum,
            String vcodeStr, String verifyCode) {
        if (!Utils.isValid(vcodeStr)) {
            verifyCode = null;
        }
        return nativeGetSmsCode(callBack, phoneNum, vcodeStr, verifyCode);
    }

    boolean regDataCheck(SapiCallBack callBack, String phoneNum,
            String username,
            String password) {
        return nativeRegDataCheck(callBack, phoneNum, username, password);
    }

    boolean getVerifyImg(SapiCallBack callBack, String vcodeStr) {
        return nativeGetVerifyImg(callBack, vcodeStr);
    }

    boolean getSuggestName(SapiCallBack callBack, String username) {
        return nativeGetSuggestName(callBack, username);
    }

    boolean logout(SapiCallBack callBack, String bduss, String ptoken,
            String stoken) {
        return nativeLogout(callBack, bduss, ptoken, stoken);
    }

    boolean fillUname(SapiCallBack callBack, String bduss, String ptoken,
            String username) {
        return nativeFillUname(callBack, bduss, ptoken, username);
    }

    boolean loga(SapiCallBack callBack, String bduss, String ptoken,
            boolean needCrypt, int version) {
        // The tpl stored by initial is sent, and needCrypt is passed in native's isgsm position.
        return nativeLoga(callBack, bduss, ptoken, mTpl, needCrypt, version);
    }

    /**
     * Calls with a null callback are dropped, and unknown types are ignored. Every payload except
     * GetVerifyImg's is turned into a string with toString; GetVerifyImg expects a byte[], and any
     * other non-null type would fail the cast.
     */
    private void onNativeCallBack(int type, int code, SapiCallBack callBack,
            Object obj) {
        if (callBack != null) {
            switch (type) {
            case CallBackType.Login:
                handleLogin(code, callBack, obj != null ? obj.toString()
                        : null);
                break;

            case CallBackType.Loga:
                handleLoga(code, callBack, obj != null ? obj.toString() : null);
                break;

            case CallBackType.GetSmsCode:
                handleSmsCode(code, callBack, obj != null ? obj.toString()
                        : null);
                break;

            case CallBackType.GetSuggestName:
                handleSuggestName(code, callBack, obj != null ? obj
                        .toString() : null);
                break;

            case CallBackType.Logout:
                handleLogout(code, callBack, obj != null ? obj.toString()
                        : null);
                break;

            case CallBackType.FillUname:
                handleFillUname(code, callBack, obj != null ? obj.toString()
                        : null);
                break;

            case CallBackType.PhoneReg:
                handlePhoneReg(code, callBack, obj != null ? obj.toString()
                        : null);
                break;

            case CallBackType.RegDataCheck:
                handleRegDataCheckCallBack(code, callBack, obj != null ? obj
                        .toString()
                        : null);
                break;

            case CallBackType.GetVerifyImg:
                handleVerifyCodeImgCallBack(code, callBack, (byte[]) obj);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Like the other JSON handlers, a null payload forwards the native code with a null result,
     * and a payload that fails to parse reports -100 with null. optString yields "" for a missing
     * key.
     */
    private void handleLoga(int code, SapiCallBack callBack, String objString) {
        String auth = null;
        if (objString != null) {
            try {
                JSONObject jsonObj = new JSONObject(objString);
                auth = jsonObj.optString("auth");

                callBack.onEvent(code, auth);
            } catch (Exception e) {
                callBack.onEvent(-100, null);
            }
        } else {
            callBack.onEvent(code, auth);
        }
    }

    private void handleFillUname(int code, SapiCallBack callBack,
            String objString) {
        FillUnameResponse fillUnameResponse = null;
        if (objString != null) {
            fillUnameResponse = new FillUnameResponse();
            try {
                JSONObject jsonObj = new JSONObject(objString);

                fillUnameResponse.mBduss = jsonObj.optString("bduss");
                fillUnameResponse.mPtoken = jsonObj.optString("ptoken");
                fillUnameResponse.mStoken = jsonObj.optString("stoken");

                callBack.onEvent(code, fillUnameResponse);
            } catch (Exception e) {
                callBack.onEvent(-100, null);
            }
        } else {
            callBack.onEvent(code, fillUnameResponse);
        }
    }

    private void handlePhoneReg(int code, SapiCallBack callBack,
            String objString) {
        PhoneRegResponse phoneRegResponse = null;
        if (objString != null) {
            phoneRegResponse = new PhoneRegResponse();
            try {
                JSONObject jsonObj = new JSONObject(objString);

                phoneRegResponse.mBduss = jsonObj.optString("bduss");
                phoneRegResponse.mPtoken = jsonObj.optString("ptoken");
                phoneRegResponse.mStoken = jsonObj.optString("stoken");

                callBack.onEvent(code, phoneRegResponse);
            } catch (Exception e) {
                callBack.onEvent(-100, null);
            }
        } else {
            callBack.onEvent(code, phoneRegResponse);
        }
    }

    /**
     * The verify-code id is read only when needvcode equals 1; weakpass defaults to 0 when absent.
     * The null checks on callBack repeat the one in onNativeCallBack.
     */
    private void handleLogin(int code, SapiCallBack callBack, String objString) {
        LoginResponse loginResponse = null;
        if (objString != null) {
            loginResponse = new LoginResponse();
            try {
                JSONObject jsonObj = new JSONObject(objString);
                loginResponse.mNeedVerifyCode = jsonObj.optInt("needvcode") == 1 ? true
                        : false;
                if (loginResponse.mNeedVerifyCode) {
                    loginResponse.mVcodeStr = jsonObj.optString("vcodestr");
                }
                loginResponse.mUsername = jsonObj.optString("uname");
                loginResponse.mUid = jsonObj.optString("uid");
                loginResponse.mEmail = jsonObj.optString("email");
                loginResponse.mWeakPass = jsonObj.optInt("weakpass");

                loginResponse.mBduss = jsonObj.optString("bduss");
                loginResponse.mPtoken = jsonObj.optString("ptoken");
                loginResponse.mStoken = jsonObj.optString("stoken");
                loginResponse.mAuth = jsonObj.optString("auth");
                if (callBack != null) {
                    callBack.onEvent(code, loginResponse);
                }
            } catch (Exception e) {
                Log.d("test", "exception = " + e.toString());
                if (callBack != null) {
                    callBack.onEvent(-100, null);
                }
            }
        } else {
            if (callBack != null) {
                callBack.onEvent(code, loginResponse);
            }
        }
    }

    /**
     * Success with no image bytes is reported as -200; any nonzero code is forwarded with null.
     */
    private void handleVerifyCodeImgCallBack(int code, SapiCallBack callBack,
            byte[] byteObj) {
        if (code == 0) {
            if (byteObj != null) {
                callBack.onEvent(code, byteObj);
            } else {
                callBack.onEvent(-200, null);
            }
        } else {
            callBack.onEvent(code, null);
        }
    }

    /**
     * Only codes 257 and 110031 are parsed, with vcodestr extracted from the JSON and a parse
     * failure reported as -100. All other codes pass the raw string, possibly null, through
     * unchanged.
     */
    private void handleSmsCode(int code, SapiCallBack callBack, String objString) {
        if (code == 257 || code == 110031) {
            try {
                JSONObject jsonObj = new JSONObject(objString);
                String vcodeStr = jsonObj.optString("vcodestr");
                callBack.onEvent(code, vcodeStr);
            } catch (Exception e) {
                callBack.onEvent(-100, null);
            }
        } else {
            callBack.onEvent(code, objString);
        }
    }

    /**
     * The payload string is forwarded unparsed.
     */
    private void handleRegDataCheckCallBack(int code, SapiCallBack callBack,
            String objString) {
        callBack.onEvent(code, objString);
    }

    /**
     * The existence flag comes from the key "userexsit" as spelled. Each element of a "suggnames"
     * array is added as a string, and a "suggnames" value that is not an array throws, which gives
     * -100.
     */
    private void handleSuggestName(int code, SapiCallBack callBack,
            String objString) {
        SuggestNameResponse nameResponse = null;
        if (objString != null) {
            nameResponse = new SuggestNameResponse();
            try {
                JSONObject jsonObj = new JSONObject(objString);
                nameResponse.mIsExists = jsonObj.optInt("userexsit") == 1 ? true
                        : false;
                if (jsonObj.has("suggnames")) {
                    JSONArray jsonArray = jsonObj.getJSONArray("suggnames");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            nameResponse.mSuggestList.add(jsonArray.get(i).toString());
                        }
                    }
                }
                callBack.onEvent(code, nameResponse);
            } catch (Exception e) {
                callBack.onEvent(-100, null);
            }
        } else {
            callBack.onEvent(code, nameResponse);
        }
    }

    private void handleLogout(int code, SapiCallBack callBack, String objString) {
        LogoutResponse logoutResponse = null;
        if (objString != null) {
            logoutResponse = new LogoutResponse();
            try {
                JSONObject jsonObj = new JSONObject(objString);
                logoutResponse.mUid = jsonObj.optString("uid");
                logoutResponse.mBduss = jsonObj.optString("bduss");
                logoutResponse.mUsername = jsonObj.optString("username");

                callBack.onEvent(code, logoutResponse);
            } catch (Exception e) {
                callBack.onEvent(-100, null);
            }
        } else {
            callBack.onEvent(code, logoutResponse);
        }
    }

    private native boolean nativeFillUname(SapiCallBack callBack, String bduss,
            String ptoken,
            String uname);

    private native boolean nativePhoneReg(SapiCallBack callBack,
            String phoneNum,
            String smsCode, String username, String password);

    private native void nativeSetCryptType(int cryptype);

    private native void nativeSetTimeout(int timeout);

    /**
     * The result becomes mInit, so a false return keeps the executor uninitialized.
     */
    private native boolean nativeInit(int envType, String imei, String tpl,
            String appId, String signKey, String fileDir);

    private native boolean nativeLoga(SapiCallBack callBack, String bduss,
            String ptoken,
            String tpl, boolean isgsm, int version);

    private native void nativeDestroy();

    private native boolean nativeCancelRequest();

    private native boolean nativeLogin(SapiCallBack callBack, boolean isPhone,
            String username, String password, String verifyid, String verifyCode);

    private native boolean nativeGetSmsCode(SapiCallBack callBack,
            String phoneNum,
            String verifyId, String verifyCode);

    private native boolean nativeRegDataCheck(SapiCallBack callBack,
            String phoneNum, String username, String password);

    private native boolean nativeGetVerifyImg(SapiCallBack callBack,
            String vcodeStr);

    private native boolean nativeGetSuggestName(SapiCallBack callBack,
            String username);

    private native boolean nativeLogout(SapiCallBack callBack, String bduss,
            String ptoken,
            String stoken);
}

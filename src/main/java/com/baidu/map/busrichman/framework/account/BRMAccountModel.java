/*
 * Keeps the signed-in user's account state in a lazily created singleton. Login status and session
 * values come from SapiAccountManager, while the server token, score and bdid are cached in fields
 * and saved through BRMSystemCongfig. The token is stored as a JSON object keyed by the MD5 of the
 * session uid, so getToken and setToken depend on getUidMd5. requestKAndI and getIdAuthStatus send
 * the token to MAIN_URL, and their replies fill the K/I pair and the real-name flags that the
 * getters later read. loginOut clears the token state and posts ACCOUNT_LOGIM_OUT.
 */
package com.baidu.map.busrichman.framework.account;

import android.util.Log;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.basicwork.utils.StringUtil;
import com.baidu.map.busrichman.framework.debug.BRMDebug;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.persistence.BRMSystemCongfig;
import com.baidu.map.busrichman.framework.utils.AES;
import com.baidu.map.busrichman.framework.utils.BRMMD5Util;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.SapiConfiguration;
import com.baidu.sapi2.callback.GetUserInfoCallback;
import com.baidu.sapi2.result.GetUserInfoResult;
import com.baidu.sapi2.utils.enums.Domain;
import com.baidu.sapi2.utils.enums.LoginShareStrategy;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BRM账户
 */

public class BRMAccountModel {
    private String TAG = "AccountModel";
    private static BRMAccountModel instance;

    private String mToken;
    private String bdid;
    private String mScore;

    private String keyValue;
    private String idValue;

    /**
     * Taken from SapiAccountManager.getInstance() when the singleton is created; while it is null,
     * the session getters return null and isLogin returns false.
     */
    private SapiAccountManager accountManager = null;

    /**
     * Last non-null user info delivered to getUserInfo's success callback; loginOut clears it.
     */
    private GetUserInfoResult result;
    /**
     * Creates the instance on the first call and attaches the shared account manager; later calls
     * return the same object.
     */
    public static BRMAccountModel getInstance() {
        if (BRMAccountModel.instance == null) {
            BRMAccountModel.instance = new BRMAccountModel();
            instance.accountManager = SapiAccountManager.getInstance();
        }
        return BRMAccountModel.instance;
    }

    /**
     * Returns false instead of throwing when no manager is attached or its login check raises an
     * exception.
     */
    public Boolean isLogin() {
        try {
            if (accountManager == null) {
                return false;
            }
            return accountManager.isLogin();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Last computed hash; it is kept when the uid later becomes null or empty, so getUidMd5 can
     * still return a hash after the session is gone.
     */
    private String uidMd5;
    /**
     * Each session getter here reads one named session field from the SapiAccountManager singleton
     * and returns null when no manager is attached or the read throws.
     */
    private String getUid() {
        String str = null;
        try {
            if (accountManager != null) {
                str = SapiAccountManager.getInstance().getSession("uid");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
    public String getBduss() {
        String str = null;
        try {
            if (accountManager != null) {
                str = SapiAccountManager.getInstance().getSession("bduss");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
    public String getDisplayName() {
        String str = null;
        try {
            if (accountManager != null) {
                str = SapiAccountManager.getInstance().getSession("displayname");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }
    /**
     * Recomputes the MD5 on every call that sees a non-empty uid, and returns null only if no uid
     * has ever been seen.
     */
    public String getUidMd5() {
        String uid = getUid();
        if (uid != null && uid.length() > 0) {
            uidMd5 = BRMMD5Util.MD5(uid);
        }
        return uidMd5;
    }

    /**
     * Returns null without a request when not logged in. Otherwise it starts the request with the
     * current bduss and returns the result field at once, which holds user info from an earlier
     * successful callback or null; fresh data reaches the caller through the callback.
     */
    public GetUserInfoResult getUserInfo(BRMUserInfoCallBack callback) {
        if (!isLogin()) {
            BRMLog.e(TAG, "getAvatarUrl : 未登录时请不要调用该接口~~~");
            return null;
        }
        accountManager.getAccountService().getUserInfo(new GetUserInfoCallback() {
            @Override
            public void onBdussExpired(GetUserInfoResult getUserInfoResult) {
                BRMLog.e(TAG, "bduss已过期,重新登录");
                // An expired bduss logs the user out before the caller is told of the failure.
                BRMAccountModel.this.loginOut();
                if (callback != null) {
                    callback.onGetUserInfoFail("bduss过期");
                }
            }
            @Override
            public void onSuccess(GetUserInfoResult getUserInfoResult) {
                if (getUserInfoResult != null) {
                    if (callback != null) {
                        callback.onGetUserInfoSuccess(getUserInfoResult);
                    }
                    // Cached here so that a later getUserInfo call can return it.
                    result = getUserInfoResult;
                }
            }
            @Override
            public void onFailure(GetUserInfoResult getUserInfoResult) {
                BRMLog.e(TAG, "getAvatarUrl fail");
                if (callback != null) {
                    callback.onGetUserInfoFail("获取头像出错");
                }
            }
            @Override
            public void onStart() {
            }
            @Override
            public void onFinish() {
            }
        }, getBduss());
        return result;
    }

    /**
     * 退出登录
     */
    public void loginOut() {
        // Also runs when only a server token is cached, so that token is cleared even if the
        // manager reports no login.
        if (isLogin() || mToken != null) {
            accountManager.logout();
            result = null;
            mToken = null;
            // Blanks the whole uid-keyed token map, so getToken finds no stored entry afterwards.
            BRMSystemCongfig.getInstance().setStringValue("ACCOUNT_TOKEN_NEW", "");
            // Tells listeners registered under this name in BRMNotificationCenter that the user
            // signed out; no payload is sent.
            BRMNotificationCenter.defaultCenter().postNotification("ACCOUNT_LOGIM_OUT", null);
        }
    }

    /**
     * Loads from persistent config on first use, with "0" as the default, then serves the cached
     * field.
     */
    public String getScore() {
        if (mScore == null) {
            mScore = BRMSystemCongfig.getInstance().getStringValue("ACCOUNT_SCORE", "0");
        }
        return mScore;
    }

    public void setScore(String score) {
        // Compares references, not contents, so an equal but distinct string still rewrites the
        // stored value.
        if (score != mScore) {
            mScore = score;
            BRMSystemCongfig.getInstance().setStringValue("ACCOUNT_SCORE", score);
        }
    }

    public void setBdid(String bdid) {
        if (bdid != this.bdid) {
            this.bdid = bdid;
            BRMSystemCongfig.getInstance().setStringValue("ACCOUNT_BDID", bdid);
        }
    }

    /**
     * Uses the same lazy load as getScore, under ACCOUNT_BDID with a default of "0".
     */
    public String getBdid() {
        if (bdid == null) {
            bdid = BRMSystemCongfig.getInstance().getStringValue("ACCOUNT_BDID", "0");
        }
        return bdid;
    }

    public String getToken() {
        // Falls back to storage only when the cached token is missing or empty.
        if (mToken == null || mToken.length() == 0) {
            String tokenObjects = BRMSystemCongfig.getInstance().getStringValue("ACCOUNT_TOKEN_NEW", "");
            try {
                // Looks the token up under the current uid hash. If the stored text is not a JSON
                // object or has no such key, the JSONException is printed and the cached value
                // stays as it was.
                JSONObject tokenJson = new JSONObject(tokenObjects);
                mToken = tokenJson.getString(getUidMd5());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mToken;
    }

    public void setToken(String token) {
        // Writes only when the value changes.
        if (mToken == null || !mToken.equals(token)) {
            mToken = token;
            // A fresh object is saved, so the stored map holds only the current uid's token and
            // any entry for another uid is dropped.
            JSONObject tokenJson = new JSONObject();
            try {
                tokenJson.put(getUidMd5(), token);
                Boolean ret = BRMSystemCongfig.getInstance().setStringValue("ACCOUNT_TOKEN_NEW", tokenJson.toString());
                // Retries once when the config write reports failure; a second failure is ignored.
                if (!ret) {
                    BRMSystemCongfig.getInstance().setStringValue("ACCOUNT_TOKEN_NEW", tokenJson.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getK(){
        return keyValue;
    }
    public String getI(){
        return idValue;
    }
    /**
     * Requests the pair only while either value is unset; once setIAndK has filled both, later
     * calls return at once.
     */
    public void requestKAndI() {
        if (getI() != null && getK() != null) {
            return;
        }
        BRMHttpClient httpClient = new BRMHttpClient();
        HashMap params = new HashMap<>();
        params.put("qt", "sdlkf");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("os", "android");
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        httpClient.post(request, new BRMHttpResponseHandler() {

            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    // errno 0 carries the scrambled pair in content, and errno 2 forces a logout.
                    // Any other code is read and then ignored.
                    if (response != null && response.getInt("errno") == 0) {
                        // 处理返回的JSON数据
                        String content = response.getString("content");
                        Log.d("VerifyPage", "onSuccess");
                        setIAndK(content);
                    } else if (response != null && response.getInt("errno") == 2) {
                        // errno 为 2 时退出登录
                        BRMAccountModel.getInstance().loginOut();
                    } else if (response != null) {
                        // 返回错误码
                        response.getInt("errno");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable e, Object errorResponse) {
            }
        });
    }

    private boolean realNameAuth = false;
    private boolean isAdult = false;
    public boolean isRealNameAuth() {
        return realNameAuth;
    }
    public boolean isAdult() {
        return isAdult;
    }
    /**
     * Queries the identity data only until real-name auth is confirmed, so once the flag is true
     * neither flag is refreshed again.
     */
    public void getIdAuthStatus() {
        if (!realNameAuth) {
            BRMHttpClient httpClient = new BRMHttpClient();
            HashMap params = new HashMap<>();
            params.put("qt", "operate_user_info");
            params.put("token", BRMAccountModel.getInstance().getToken());
            params.put("version", BRMApplication.PROTOCOL_VERSION);
            params.put("method", "GET"); // 确保method参数与实际请求方法一致
            BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params);
            httpClient.get(request, new BRMHttpResponseHandler() {
                @Override
                protected void onSuccess(int statusCode, JSONObject response) {
                    try {
                        // Each field is passed through AES.decryptString before it is checked. A
                        // missing field makes getString throw into the empty catch, which leaves
                        // both flags unchanged.
                        if (response != null) {
                            // 验证信息存在也要解密
                            String name = AES.decryptString(response.getString("name"));
                            String idCard = AES.decryptString(response.getString("idCard"));
                            String alipay = AES.decryptString(response.getString("alipay"));
                            // Real-name auth needs name, ID card and alipay all non-empty;
                            // adulthood is judged from the ID card alone by StringUtil.isAdult.
                            realNameAuth = idCard != null && !idCard.isEmpty() && name!=null && !name.isEmpty() && alipay!=null && !alipay.isEmpty();
                            isAdult = idCard != null && !idCard.isEmpty() && StringUtil.isAdult(idCard);
                        } else {
                            // 如果没有返回数据，设置默认值
                            realNameAuth = false;
                            isAdult = false;
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                protected void onFailure(int statusCode, Throwable e, Object errorResponse) {
                }
            });
        }
    }

    /**
     * Unscrambles content into idValue and keyValue. The trailing character must be a digit that
     * sets the offset; it is removed, the first and last of the remaining characters are swapped,
     * and the rest is hex-decoded and lowercased. The id is the 16 characters from startIndex, and
     * the key is the 16 characters ending 13 - startIndex from the end. Example: a trailing '4'
     * gives startIndex 5, id = [5,21) and key = [len-24, len-8).
     */
    public void setIAndK(String content){
        int lastIndex = content.length()-1;
        char lastChar = content.charAt(lastIndex);
        content = content.substring(0, lastIndex);
        lastIndex = content.length()-1;
        char secondLastChar = content.charAt(lastIndex);
        StringBuilder sb = new StringBuilder(content);
        // secondLastChar was read before this overwrite, so the two ends swap without losing
        // either character.
        sb.setCharAt(lastIndex, sb.charAt(0));
        sb.setCharAt(0, secondLastChar);
        content=hex2bin(sb.toString()).toLowerCase();
        int startIndex = 9- (lastChar -'0');
        String idVal = content.substring(startIndex, startIndex + 16);
        String keyVal = content.substring(content.length()-(13-startIndex+16), content.length()-(13-startIndex));
        int len = idVal.length();
        char[] temp = idVal.toCharArray();
        // Reverses the id in place by swapping mirror positions up to the midpoint.
        for (int i = 0; i < len / 2; i++) {
            char term =  temp[i];
            temp[i] = temp[len - i - 1];
            temp[len - i - 1] = term;
        }
        idVal = String.valueOf(temp);
        char[] idValChar = idVal.toCharArray();
        char[] keyValChar = keyVal.toCharArray();
        // The walk stops when either string runs out. Example: id "a1b2" and key "3c4d" become id
        // "a3b4" and key "1c2d".
        int i=0, j=0;
        // 两边都是数字时互换，否则跳过非数字字符
        while (i < idVal.length() && j < keyVal.length()) {
            if (Character.isDigit(idValChar[i]) && Character.isDigit(keyValChar[j])) {
                char temp1 = idValChar[i];
                idValChar[i] = keyValChar[j];
                keyValChar[j] = temp1;
                i++;
                j++;
            } else if (!Character.isDigit(idValChar[i])) {
                i++;
            } else {
                j++;
            }
        }
        idValue = String.valueOf(idValChar);
        // Only the key is uppercased; the id keeps the lower case from decoding.
        keyValue = String.valueOf(keyValChar).toUpperCase();
    }

    /**
     * Turns each pair of hex digits into one byte and decodes the bytes as text.
     */
    private String hex2bin(String hex) {
        String digits = "0123456789ABCDEF";
        char[] hexChars = hex.toCharArray();
        // With an odd-length input, the last digit is dropped.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Digits are looked up in an uppercase-only table, so each pair must be uppercase hex;
            // the high digit is multiplied by 16 and the sum is masked to one byte.
            bytes[i] = (byte) ((digits.indexOf(hexChars[2 * i]) * 16 + digits.indexOf(hexChars[2 * i + 1])) & 0xff);
        }
        // Bytes become text through the platform default charset.
        return new String(bytes);
    }

    /**
     * 获取用户信息结果回调
     */
    public static interface BRMUserInfoCallBack {
        /**
         * Receives the non-null user info from a successful request.
         */
        public void onGetUserInfoSuccess(GetUserInfoResult getUserInfoResult);
        /**
         * Gets a short message when the bduss has expired, after logout has already run, or when
         * the request fails.
         */
        public void onGetUserInfoFail(String errorMsg);
    }

    /**
     * Builds the configuration for the online domain with choice-based login sharing, face login
     * off and debug tied to BRMDebug.DEBUG, then initialises the manager that getInstance
     * attached.
     */
    public void initSapiAccountManager() {
        SapiConfiguration.Builder configurationBuilder = new SapiConfiguration.Builder(BRMApplication.getInstance());
        SapiConfiguration configuration = configurationBuilder.
                setProductLineInfo("mobimap", "1", "YOUR_APP_SIGN_KEY").
                setRuntimeEnvironment(Domain.DOMAIN_ONLINE).
                initialShareStrategy(LoginShareStrategy.CHOICE).
                setSupportFaceLogin(false).
                debug(BRMDebug.DEBUG).
                sofireSdkConfig("YOUR_SOFIRE_APP_KEY", "YOUR_SOFIRE_SECRET_KEY", 1).
                build();
        // The registered share listener does nothing when a share is received.
        SapiAccountManager.registerReceiveShareListener(new SapiAccountManager.ReceiveShareListener() {
            @Override
            public void onReceiveShare() {
            }
        });
        this.accountManager.init(configuration);
    }
}

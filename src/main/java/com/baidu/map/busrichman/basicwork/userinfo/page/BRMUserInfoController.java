/*
 * Sends account requests to the main URL, each tagged with a "qt" operation name plus the account
 * token and protocol version, and reports results through one registered UserScoreListener. Score
 * replies are parsed into BRMScore, which also writes two values to system config. The name,
 * idCard and alipay fields are shared state: updateUserInfo or a successful requestUserInfo fills
 * them, and requestWithdrawScore reads them, so one of those should run before a withdrawal. Call
 * setListener before any request whose result matters.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.util.Log;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.persistence.BRMSystemCongfig;
import com.baidu.map.busrichman.framework.utils.AES;
import com.lljjcoder.style.citylist.Toast.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取用户信息
 */
public class BRMUserInfoController {

    /**
     * Handlers read this field when the reply arrives, not when the request is sent, so replacing
     * the listener in between routes the result to the new one.
     */
    private UserScoreListener mListener;
    /**
     * Held as plaintext: they are encrypted only when sent in a withdrawal and decrypted when
     * received in requestUserInfo.
     */
    private String name;
    private String idCard;
    private String alipay;

    /**
     * All counters default to 0, so the no-argument constructor yields an empty score.
     */
    public static class BRMScore {
        public int avaScore = 0;
        public int avaMoney = 0;
        public int auditScore = 0;
        public int auditMoney = 0;
        public int showCenter = 0;
        public String bdid;

        public BRMScore(){};

        /**
         * getInt throws on a missing key, and fields are assigned in order. If "auditScore" is
         * missing, avaScore and avaMoney are set, the later fields stay 0, bdid stays null and the
         * config writes are skipped. The exception is only printed, so a partly filled object is
         * still returned.
         */
        public BRMScore(JSONObject jsonObject) {

            try {
                avaScore = jsonObject.getInt("avaScore");
                avaMoney = jsonObject.getInt("avaMoney");
                auditScore = jsonObject.getInt("auditScore");
                auditMoney = jsonObject.getInt("auditMoney");
                showCenter = jsonObject.getInt("show_official_certification");
                // optInt gives 0 and optString gives "" for absent keys, so these two never abort
                // parsing, and the config is overwritten each time a score is parsed.
                int showAddTaskButton = jsonObject.optInt("showUserAdd");
                bdid = jsonObject.optString("bdid");
                BRMSystemCongfig.getInstance().setIntValue("show_add_task_button",
                        showAddTaskButton);
                BRMSystemCongfig.getInstance().setStringValue("ACCOUNT_BDID", bdid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        /**
         * bdid is left out of this text.
         */
        @Override
        public String toString() {
            return "BRMScore{" +
                    "avaScore=" + avaScore +
                    ", avaMoney=" + avaMoney +
                    ", auditScore=" + auditScore +
                    ", auditMoney=" + auditMoney +
                    ", showCenter=" + showCenter +
                    '}';
        }
    }


    /**
     * Maps the reply onto the listener: errno 0 gives a parsed score, and any other outcome gives
     * onGetScoreFail.
     */
    public void requestUserScore() {
        BRMHttpClient client = new BRMHttpClient();
        HashMap<String, String> params = new HashMap<>();
        params.put("qt", "user_score");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        client.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    // getJSONObject throws if "content" is absent, which drops to the -1 failure
                    // below.
                    if (response != null && response.getInt("errno") == 0) {
                        JSONObject contentObj = response.getJSONObject("content");
                        Log.d("requestScore: ", response.toString());
                        BRMScore score = new BRMScore(contentObj);
                        if (mListener != null) {
                            mListener.onGetScoreSuccess(score);
                        }
                        return;
                    } else if (response != null && response.getInt("errno") > 0) {
                        if (mListener != null) {
                            mListener.onGetScoreFail(response.getInt("errno"));
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (mListener != null) {
                    mListener.onGetScoreFail(-1);
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object responseBody) {
                // Transport failures report the HTTP status code through the same callback used
                // for server errno values.
                if (mListener != null) {
                    mListener.onGetScoreFail(statusCode);
                }
            }
        });
    }
    /**
     * A missing key sets its field to null, and the alipay field is read from the "aliAccount"
     * key.
     */
    public void updateUserInfo(Map<String,String> map) {
        name = map.get("name");
        idCard = map.get("idCard");
        alipay = map.get("aliAccount");
    }

    /**
     * Sends num as a decimal string with the three stored identity fields AES-encrypted. Only
     * errno 0 reports true; a null response, another errno, a parse error or a transport failure
     * all report false.
     */
    public void requestWithdrawScore(int num) throws Exception {
        BRMHttpClient client = new BRMHttpClient();
        HashMap<String, String> params = new HashMap<>();
        params.put("qt", "exchange_case");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("score",String.valueOf(num));
        params.put("name", AES.encryptString(name));
        params.put("idCard", AES.encryptString(idCard));
        params.put("alipay", AES.encryptString(alipay));
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        client.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        if (mListener != null) {
                            mListener.onScoreWithdrawResult(true);
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onScoreWithdrawResult(false);
                        }
                    }
                } catch (JSONException e) {
                    if (mListener != null) {
                        mListener.onScoreWithdrawResult(false);
                    }
                    e.printStackTrace();
                }

            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object responseBody) {
                if (mListener != null) {
                    mListener.onScoreWithdrawResult(false);
                }
            }
        });


    }

    /**
     * Always asks the server to turn automatic withdrawal on. Success only shows a toast and never
     * reaches the listener, and failures produce no feedback.
     */
    public void  requestAutoWithdraw() throws Exception {
        BRMHttpClient client = new BRMHttpClient();
        HashMap<String, String> params = new HashMap<>();
        params.put("qt", "autoWithdrawal");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("auto_withdrawal","1");
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        client.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        ToastUtils.showLongToast(BRMApplication.getInstance(),"自动提现设置成功");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object responseBody) {
            }
        });


    }

    /**
     * Single callback sink for every request in this controller.
     */
    public interface UserScoreListener {
        void onGetScoreSuccess(BRMScore score);

        void onGetScoreFail(int errorCode);

        void onScoreWithdrawResult(boolean success);

        /**
         * Receives decrypted values, or three empty strings when the lookup fails.
         */
        void onGetUserInfo(String name,String idCard,String alipay);
    }

    /**
     * Issued as a GET, with "method" also sent as a parameter, and built without the third request
     * argument the POST calls pass.
     */
    public void requestUserInfo() {
        BRMHttpClient client = new BRMHttpClient();
        HashMap<String, String> params = new HashMap<>();
        params.put("qt", "operate_user_info");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("method", "GET");

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params);
        client.get(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                // Fields are updated one at a time. If name decrypts but "idCard" is missing, the
                // name field keeps the new value while idCard and alipay keep their old ones, yet
                // the listener is given three empty strings.
                try {
                    if (response != null) {
                        name = AES.decryptString(response.getString("name"));
                        idCard = AES.decryptString(response.getString("idCard"));
                        alipay = AES.decryptString(response.getString("alipay"));
                        mListener.onGetUserInfo(name,idCard,alipay);
                    } else {
                        mListener.onGetUserInfo("","","");
                    }
                } catch (Exception e) {
                    mListener.onGetUserInfo("","","");
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object responseBody) {
                mListener.onGetUserInfo("","","");
            }
        });
    }

    /**
     * Replaces any earlier listener, and only one is kept.
     */
    public void setListener(UserScoreListener listener) {
        mListener = listener;
    }
}

/*
 * Base for a one-shot app update check. checkUpdate posts a version query with the user token. On
 * success the subclass's parse turns the JSON into an UpdateModel, and a non-null model goes to
 * onSuccess while null means notUpdate. On network failure the error is logged and onFailure is
 * called.
 */
package com.baidu.map.busrichman.framework.update;

import android.content.Context;

import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 描述：检查更新：检查成功/检查失败/显示更新
 */
public abstract class UpdateBase {
    /**
     * Set before the request and never cleared, so a second call on the same instance does
     * nothing, even after a failed check.
     */
    private boolean isCheck = false;
    protected Context context;
    /**
     * Points at this instance so the anonymous handler below can call the abstract hooks through
     * it.
     */
    public UpdateBase updateBase = this;

    /**
     * 检查更新方法，进行网络请求
     */
    public void checkUpdate(final Context context) {
        if (isCheck) {//是否检查更新
            return;
        }
        isCheck = true; //标记为已检查
        // Stored before the request because the subclass's callbacks use it to build dialogs.
        this.context = context;

        BRMHttpClient httpClient = new BRMHttpClient();//网络请求

        HashMap<String, String> params = new HashMap<>();//封装网络请求的参数
        params.put("qt", "version");
        params.put("token", BRMAccountModel.getInstance().getToken());
        // The version sent is a fixed string, not read from the installed package.
        params.put("version", "4.2.6");
        params.put("os", "android");

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);//封装post请求
        httpClient.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject result) {
                // A null from parse, such as when no download URL is present, is treated as "no
                // update".
                UpdateModel updata = parse(result);
                if (updata != null) {
                    updateBase.onSuccess(updata);
                } else {
                    updateBase.notUpdate();//无更新
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object response) {
                // Wrapped so that a failure while logging, including error being null, still lets
                // onFailure run.
                try {
                    MTJUtils.logNetworkError(context, "version" + "/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                updateBase.onFailure();
            }
        });
    }

    /**
     * 描述:检查成功,并获得数据
     */
    public abstract void onSuccess(UpdateModel updateModel);

    /**
     * 描述:解析json数据
     */
    public abstract UpdateModel parse(JSONObject jsonObject);

    /**
     * 描述:显示更新
     */
    public abstract void showUpdate(UpdateModel updateModel);

    /**
     * 描述:无更新
     */
    public abstract void notUpdate();

    /**
     * 描述:检查失败
     */
    public abstract void onFailure();

}

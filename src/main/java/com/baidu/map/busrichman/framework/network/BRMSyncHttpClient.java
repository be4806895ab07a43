/*
 * Runs GET and POST requests on the calling thread through a single loopj SyncHttpClient with a
 * 15000 ms timeout, mirroring the matching request methods of BRMHttpClient. Unlike BRMHttpClient
 * it has no separate https client or custom scheme registry, so https URLs use the library's
 * default setup.
 */
package com.baidu.map.busrichman.framework.network;

import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.loopj.android.http.SyncHttpClient;

/**
 * 网络请求总线，所有联网请求应该由此类
 * 用于APP后台使用.
 * Using SyncHttpClient
 */
public class BRMSyncHttpClient {
    private SyncHttpClient httpClient;

    /**
     * Same tag as BRMHttpClient, so log lines from both classes show up under one filter.
     */
    private static final String TAG = "BRMHttpClient";

    public BRMSyncHttpClient() {
        httpClient = new SyncHttpClient();
        httpClient.setTimeout(15000);
    }


    public void get(BRMHttpRequest httpRequest, BRMHttpResponseHandler handler) {
        BRMLog.d(TAG, "get请求，请求详情:\n" + httpRequest.getUrlWithGetParams());
        httpClient.get(httpRequest.getUrlWithGetParams(), handler.getHandler());
    }

    public void post(BRMHttpRequest httpRequest, BRMHttpResponseHandler handler) {
        BRMLog.d(TAG, "post请求，请求详情:\n" + "url："+httpRequest.getUrlWithGetParams()+"\npost参数:\n" + httpRequest.postParams);
        httpClient.post(httpRequest.getUrlWithGetParams(), httpRequest.postParamsConvertToRequestParams(), handler.getHandler());
    }

    public void postWithFile(BRMHttpRequest httpRequest, BRMHttpResponseHandler handler) {
        BRMLog.d(TAG, "postWithFile请求，请求详情:\n" + "url："+httpRequest.getUrlWithGetParams()+"\npostFile参数:\n" + httpRequest.postFileParams);
        httpClient.post(httpRequest.getUrlWithGetParams(), httpRequest.postFileParams, handler.getHandler());
    }


}

/*
 * Adapts the loopj JSON response handler to a smaller set of protected hooks that callers
 * override. An inner JsonHttpResponseHandler receives the library's callbacks and forwards start,
 * finish, progress, JSON successes and the failures to this object's hooks, which do nothing by
 * default. The client classes pass getHandler() to the library, so a subclass only overrides the
 * hooks it needs.
 */
package com.baidu.map.busrichman.framework.network;

import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 网络返回监听器
 */

public class BRMHttpResponseHandler {
    /**
     * Created once per instance, so every request given this object reports to the same hooks.
     */
    private JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
        @Override
        public void onStart() {
            super.onStart();
            BRMHttpResponseHandler.this.onStart();
        }

        public void onFinish() {
            super.onFinish();
            BRMHttpResponseHandler.this.onFinish();
        }

        // JSON object and array successes are forwarded with only the status code; the headers are
        // dropped.
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            BRMLog.d("JsonHttpRH", "onSuccess:JSONObject: " + response);
            BRMHttpResponseHandler.this.onSuccess(statusCode, response);
        }

        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
            BRMLog.d("JsonHttpRH", "onSuccess:JSONObject: " + response);
            BRMHttpResponseHandler.this.onSuccess(statusCode, response);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            super.onSuccess(statusCode, headers, responseString);
        }

        public void onProgress(long bytesWritten, long totalSize) {
            super.onProgress(bytesWritten, totalSize);
            BRMHttpResponseHandler.this.onProgress(bytesWritten, totalSize);
        }
        // Headers are dropped; the status code, the cause and the error body are passed on.
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            BRMLog.w("JsonHttpRH", "onFailure:JSONObject: " + errorResponse, throwable);
            BRMHttpResponseHandler.this.onFailure(statusCode, throwable, errorResponse);
        }

        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            BRMLog.w("JsonHttpRH", "onFailure:JSONObject: " + errorResponse, throwable);
            BRMHttpResponseHandler.this.onFailure(statusCode, throwable, errorResponse);
        }

        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            BRMLog.w("JsonHttpRH", "onFailure:JSONObject: " + responseString, throwable);
            BRMHttpResponseHandler.this.onFailure(statusCode, throwable, responseString);
        }
    };


    public JsonHttpResponseHandler getHandler() {
        return handler;
    }

    protected void onStart() {
    }

    protected void onFinish() {
    }

    protected void onSuccess(int statusCode, JSONObject response) {
    }

    protected void onSuccess(int statusCode, JSONArray response) {
    }

    protected void onProgress(long progress, long total) {
    }

    /**
     * response is a JSONObject, a JSONArray or a String depending on which library failure
     * callback fired, so an override must check its type before casting.
     */
    protected void onFailure(int statusCode, Throwable throwable, Object response) {
    }
}

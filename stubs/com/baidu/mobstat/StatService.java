// Stand-in for the mobile statistics SDK's StatService: nothing is collected or sent, each call is only logged.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class StatService {
    private static final String TAG = "StatService";

    public static void init(Context context, String appKey, String channel) {
        Log.d(TAG, "init appKey=" + appKey + " channel=" + channel);
    }

    public static void setUserId(Context context, String userId) {
        Log.d(TAG, "setUserId " + userId);
    }

    public static void setAuthorizedState(Context context, boolean authorized) {
        Log.d(TAG, "setAuthorizedState " + authorized);
    }

    public static void autoTrace(Context context) {
        Log.d(TAG, "autoTrace");
    }

    public static void start(Context context) {
        Log.d(TAG, "start");
    }

    public static void onPageStart(Context context, String pageName) {
        Log.d(TAG, "onPageStart " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Log.d(TAG, "onPageEnd " + pageName);
    }

    public static void onEvent(Context context, String eventId, String label, int acc) {
        Log.d(TAG, "onEvent " + eventId + " " + label + " " + acc);
    }

    public static void onEvent(Context context, String eventId, String label, int acc, Map<String, String> attributes) {
        Log.d(TAG, "onEvent " + eventId + " " + label + " " + acc + " " + attributes);
    }
}

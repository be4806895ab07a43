/*
 * Static helpers that answer network-state questions through system services, using a Context
 * stored by init. init must run before isWifi or isNetworkAvailable, because both call
 * getSystemService on that Context.
 */
package com.baidu.commons;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

public class EnvironmentUtil {
    private static Context mContext;

    public static void init(Context context) {
        mContext = context;
    }

    /**
     * Returns whatever WifiManager.isWifiEnabled reports, so the answer reflects the Wi-Fi
     * setting, not which network is active.
     */
    public static boolean isWifi() {
        boolean ret = false;
        WifiManager wifi = (WifiManager) mContext.getSystemService(
                Context.WIFI_SERVICE);
        if (wifi.isWifiEnabled()) {
            ret = true;
        }

        return ret;
    }

    /**
     * False when there is no active network; otherwise true if that network reports itself
     * available.
     */
    public static boolean isNetworkAvailable() {
        boolean avaible = false;
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        if (connectivityManager.getActiveNetworkInfo() != null) {
            avaible =
                    connectivityManager.getActiveNetworkInfo().isAvailable();
        }

        return avaible;
    }
}

// Stand-in for the map SDK: keeps the application context for the place search; nothing else to set up.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    private static Context context;

    /**
     * The SDK also starts its map engine here.
     */
    public static void initialize(Context context) { SDKInitializer.context = context.getApplicationContext(); }

    public static Context context() { return context; }
}

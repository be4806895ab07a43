/*
 * Declares the four callbacks that run for each post, one per EventBus thread mode. Each gets the
 * event name and the poster's map, which may be null.
 */
package com.baidu.map.busrichman.framework.notification;

import java.util.HashMap;

public interface BRMNotificationListener {
    void onEvent(String eventName, HashMap<String, Object> userinfo);

    void onEventMainThread(String eventName, HashMap<String, Object> userinfo);

    void onEventBackgroundThread(String eventName, HashMap<String, Object> userinfo);

    void onEventAsync(String eventName, HashMap<String, Object> userinfo);
}

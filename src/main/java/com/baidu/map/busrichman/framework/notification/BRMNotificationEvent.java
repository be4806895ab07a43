/*
 * Implements all four listener callbacks as empty methods. A subclass can override only the thread
 * variant it needs and ignore the other three calls that each post triggers.
 */
package com.baidu.map.busrichman.framework.notification;

import java.util.HashMap;

public class BRMNotificationEvent implements BRMNotificationListener {
    @Override
    public void onEvent(String eventName, HashMap<String, Object> userinfo) {

    }

    @Override
    public void onEventMainThread(String eventName, HashMap<String, Object> userinfo) {

    }

    @Override
    public void onEventBackgroundThread(String eventName, HashMap<String, Object> userinfo) {

    }

    @Override
    public void onEventAsync(String eventName, HashMap<String, Object> userinfo) {

    }

}

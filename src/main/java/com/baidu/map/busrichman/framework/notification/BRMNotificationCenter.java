/*
 * Delivers named notifications to listeners registered under each name, using the default EventBus
 * as the transport. postNotification wraps a name and a map into a BRMNotificationObject and posts
 * it. The single center registered itself as a subscriber when it was built, so EventBus calls its
 * four @Subscribe methods for every post, each on the thread its mode picks. Each of those looks
 * up the listeners for the event name and calls the matching listener method, so one post reaches
 * each listener four times. The name-to-list map is shared by registration and all four delivery
 * paths without locking.
 */
package com.baidu.map.busrichman.framework.notification;

import com.baidu.map.busrichman.framework.debug.BRMLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BRMNotificationCenter{

    /**
     * The single center, created on the first defaultCenter call and returned on every later call.
     */
    private static BRMNotificationCenter defaultNotificationCenter;
    private EventBus meventBus;

    /**
     * Maps an event name to its listeners; register keeps each listener at most once per name,
     * compared with contains.
     */
    private HashMap<String, ArrayList> mObserverInfo;
    private BRMNotificationListener listener;

    private BRMNotificationCenter(){
        meventBus = EventBus.getDefault();
        // Registering this one instance is what routes every posted BRMNotificationObject to the
        // four subscriber methods below.
        meventBus.register(this);
        mObserverInfo = new HashMap<>();
    }

    public static BRMNotificationCenter defaultCenter(){
        // The outer check skips the lock once the center exists; the inner check stops two threads
        // that both passed the outer check from building two centers.
        if (defaultNotificationCenter == null){
            synchronized (BRMNotificationCenter.class){
                if (defaultNotificationCenter == null){
                    defaultNotificationCenter = new BRMNotificationCenter();
                }
            }

        }
        return  defaultNotificationCenter;
    }

    public void postNotification(String name, HashMap<String, Object> userinfo){
        // A name with no registered listeners reaches nobody, and a null userinfo is passed on
        // unchanged to listeners.
        BRMNotificationObject obj = new BRMNotificationObject(name, userinfo);
        meventBus.post(obj);
    }


    public void register(String name, BRMNotificationListener observer){
        // A null or empty name, or a null observer, is only logged and changes nothing;
        // registering the same listener twice under "X" still leaves one entry.
        if (name != null && name.length() > 0){
            if (observer == null){
                BRMLog.e(getClass().getSimpleName(),"register observer is null!");
                return;
            }

            ArrayList observerList = mObserverInfo.get(name);
            if (observerList == null){
                observerList = new ArrayList<BRMNotificationListener>();
            }
            if(!observerList.contains(observer)) {
                observerList.add(observer);
            }

            // This put is what stores a newly created list; for an existing list it writes back
            // the same object.
            mObserverInfo.put(name, observerList);
        }else {
            BRMLog.e(getClass().getSimpleName(),"register name is illigle!");
        }
    }

    public void unregister(String name, BRMNotificationListener observer){
        if (name != null && name.length() > 0){
            if (observer == null){
                BRMLog.e(getClass().getSimpleName(),"register observer is null!");
                return;
            }
            ArrayList observerlist = mObserverInfo.get(name);
            if (observerlist == null){
                return;
            }
            // remove drops one occurrence, and the name keeps its entry even when its list becomes
            // empty.
            if (observerlist.contains(observer)){
                observerlist.remove(observer);
                mObserverInfo.put(name, observerlist);
            }
        }else {
            BRMLog.e(getClass().getSimpleName(),"register name is illigle!");
        }
    }


    /**
     * With no thread mode given, EventBus runs this on the thread that called postNotification.
     */
    @Subscribe
    public void onEvent(BRMNotificationObject msg) {
        StringBuilder sbuilder = new StringBuilder(msg.toString());
        sbuilder.append("\n ThreadName: " + Thread.currentThread().getName());
        sbuilder.append("\n ThreadId: " + Thread.currentThread().getId());
        BRMLog.d(getClass().getSimpleName(),"onEvent(MsgEvent1 msg)收到:"+sbuilder.toString());


        ArrayList observerlist = mObserverInfo.get(msg.eventName);
        if (observerlist != null) {
            // Looping over a copy lets a listener register or unregister during delivery without
            // breaking this iteration.
            for (Object observer: new ArrayList(observerlist)) {
                ((BRMNotificationListener) observer).onEvent(msg.eventName, msg.userinfo);
            }
        }
    }

    /**
     * Runs on the Android main thread, so listeners may touch views in onEventMainThread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BRMNotificationObject msg) {
        StringBuilder sbuilder = new StringBuilder(msg.toString());
        sbuilder.append("\n ThreadName: " + Thread.currentThread().getName());
        sbuilder.append("\n ThreadId: " + Thread.currentThread().getId());
        BRMLog.d(getClass().getSimpleName(),"onEventMainThread(MsgEvent1 msg)收到"+sbuilder.toString());

        ArrayList observerlist = mObserverInfo.get(msg.eventName);
        if (observerlist != null) {
            for (Object observer: new ArrayList(observerlist)) {
                ((BRMNotificationListener) observer).onEventMainThread(msg.eventName, msg.userinfo);
            }
        }
    }

    /**
     * EventBus uses the posting thread if that is not the main thread, and otherwise a background
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEventBackgroundThread(BRMNotificationObject msg) {
        StringBuilder sbuilder = new StringBuilder(msg.toString());
        sbuilder.append("\n ThreadName: " + Thread.currentThread().getName());
        sbuilder.append("\n ThreadId: " + Thread.currentThread().getId());
        BRMLog.d(getClass().getSimpleName(),"onEventBackgroundThread(MsgEvent1 msg)收到"+sbuilder.toString());

        ArrayList observerlist = mObserverInfo.get(msg.eventName);
        if (observerlist != null) {
            for (Object observer: new ArrayList(observerlist)) {
                ((BRMNotificationListener) observer).onEventBackgroundThread(msg.eventName, msg.userinfo);
            }
        }
    }

    /**
     * EventBus always runs this on a separate pool thread, apart from both the poster and the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(BRMNotificationObject msg) {
        StringBuilder sbuilder = new StringBuilder(msg.toString());
        sbuilder.append("\n ThreadName: " + Thread.currentThread().getName());
        sbuilder.append("\n ThreadId: " + Thread.currentThread().getId());
        BRMLog.d(getClass().getSimpleName(),"onEventAsync(MsgEvent1 msg)收到"+sbuilder.toString());


        ArrayList observerlist = mObserverInfo.get(msg.eventName);
        if (observerlist != null) {
            for (Object observer: new ArrayList(observerlist)) {
                ((BRMNotificationListener) observer).onEventAsync(msg.eventName, msg.userinfo);
            }
        }
    }

    /**
     * Pairs the event name with the poster's map; its private fields are read directly by the
     * enclosing center.
     */
    class BRMNotificationObject {
        private String eventName;
        private HashMap<String, Object> userinfo;

        private BRMNotificationObject(){

        }

        public  BRMNotificationObject(String name, HashMap<String, Object> info){
            eventName = name;
            userinfo = info;
        }

        @Override
        public String toString () {
            StringBuilder sbuilder = new StringBuilder(eventName);
            if (userinfo != null) {
                sbuilder.append(userinfo.toString());
            }
            return sbuilder.toString();
        }

    }
}

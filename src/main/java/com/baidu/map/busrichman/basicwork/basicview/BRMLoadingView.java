/*
 * A process-wide full-screen loading overlay, attached to the first child of an activity's content
 * frame. initBRMLoadingView must run with an Activity before getInstance is used; each call
 * replaces the singleton. show removes the overlay by itself after 15 seconds, showAtTime after a
 * given delay, and showWithLongTime only through dismiss.
 */
package com.baidu.map.busrichman.basicwork.basicview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.debug.BRMLog;

import java.lang.ref.WeakReference;

/**
 * 通用加载页面
 */

public class BRMLoadingView {

    private static BRMLoadingView g_Instance;


    /**
     * Held weakly; the two views below still hold the Activity until the next init replaces this
     * instance.
     */
    private WeakReference<Context> contextWeak;

    private ViewGroup rootView;
    private ViewGroup decorView;


    private BRMLoadingView(Context context){
        contextWeak = new WeakReference<>(context);
        initUI();
    }


    /**
     * The context must be an Activity whose content frame already has a ViewGroup as its first
     * child, because initUI casts to both.
     */
    public static void initBRMLoadingView(Context context){
        g_Instance = new BRMLoadingView(context);
    }

    public static BRMLoadingView getInstance(){
        if (g_Instance == null){
            BRMLog.e("BRMLoadingView", "You did not init BRMLoadingView in MainActivity!!!");
        }

        return g_Instance;
    }

    private void initUI(){
        Context context = contextWeak.get();
        // Walks from the decor view to the content frame and then to its first child, which
        // becomes the overlay's host.
        decorView = (ViewGroup) ((Activity) context).getWindow().getDecorView();
        decorView = (ViewGroup) decorView.findViewById(android.R.id.content);
        decorView = (ViewGroup) decorView.getChildAt(0);

        // Inflated against the host with attachToRoot false, so the host supplies layout params
        // but nothing is added until a show call.
        rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.view_loading, decorView, false);

        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(-1, -1);//MATCH_PARENT
        rootView.setLayoutParams(rootParams);

        // The empty listener consumes taps so views under the overlay get no clicks.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //不处理点击事件，防止点穿
            }
        });

    }

    public void show(){
        // The parent check keeps a second show from adding the same view twice, which addView
        // would reject.
        if (rootView.getParent() == null){
            decorView.addView(rootView);
        }

        // Each call posts its own timer, so an earlier timer can also remove an overlay shown
        // again by a later call.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 15 * 1000);
    }

    public void showWithLongTime(){
        if (rootView.getParent() == null){
            decorView.addView(rootView);
        }
    }

    public void showAtTime(long time){

        if (rootView.getParent() == null){
            decorView.addView(rootView);
        }

        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, time);
    }

    public void dismiss(){
        // Does nothing when the overlay is not attached.
        if (rootView.getParent() != null) {
            decorView.removeView(rootView);
        }
    }
}

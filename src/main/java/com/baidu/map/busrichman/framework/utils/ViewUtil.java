/*
 * Static UI helpers for pages built on a custom scroll view and the alert library. The two scroll
 * handlers move a parent and a label view by a share of the choose area's height, and fade a label
 * container and icon, depending on how far the scroll sits past the halfway point. The location
 * alert checks location status and may close the page. Both isFastClick overloads share one
 * last-click timestamp, and setIndicator reaches into a TabLayout by reflection to space its tabs.
 */
package com.baidu.map.busrichman.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.LocationManager;
import com.google.android.material.tabs.TabLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.map.alertview.AlertView;
import com.baidu.map.alertview.OnDismissListener;
import com.baidu.map.alertview.OnItemClickListener;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.CustomScrollView;
import com.baidu.map.busrichman.basicwork.basicview.PageScrollStatus;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.page.BRMBasePage;

import java.lang.reflect.Field;

public class ViewUtil {

    /**
     * Shared by both isFastClick overloads, so a call to either one restarts the window for the
     * other; it starts at 0, so the first call is never fast.
     */
    private static long lastClickTime;
    private static final int MIN_CLICK_DELAY_TIME = 2000;

    /**
     * 从顶部向底部滑动
     *
     * @param scrollY            向下滑动的距离
     * @param height             父view需要向上移动的距离，也是scrollview的高度
     * @param translationUpOrDown 是否向上滑动的变量
     * @param parentView         父view对象
     * @param chooseView         选择区域的view对象
     * @param labelView          标签区域的view对象
     * @param containerView      标签区域父view
     * @param laebIcon           标签小图标
     * @param chooseViewHeight   选择区域的高度
     * @param labelHeight        标签区域的高度
     */
    public static void topTodown(int scrollY, int height, final int translationUpOrDown, final View parentView, final View chooseView,
                                 final View labelView, final View containerView,
                                 final ImageView laebIcon, final int chooseViewHeight, final int labelHeight,
                                 boolean show) {
        // Half the height splits the scroll into an upper and a lower zone. Example: height 400
        // gives h 200; scrollY 300 gives changeY 100; translationUpOrDown 20 gives i1 0.5 and f
        // 0.1, so the parent and label move down by a tenth of chooseViewHeight.
        double h = height * 0.5;
        int y = (int) h;
        if (scrollY >= h) {
            int changeY = height - scrollY;
            if (translationUpOrDown >= 1) {
                double i1 = (double) changeY / (double) y;
                float f = (float) translationUpOrDown / (float) y;
                BRMLog.d("scroll", f + "");
                parentView.setTranslationY(parentView.getTranslationY() + f * chooseViewHeight);
                labelView.setTranslationY(labelView.getTranslationY() + f * chooseViewHeight);
                containerView.getBackground().setAlpha((int) (255 * i1));
                laebIcon.setImageAlpha((int) i1);
            }
        } else {
            // Above the halfway point the views snap back to no translation and the label
            // container is hidden.
            parentView.setTranslationY(0);
            labelView.setTranslationY(0);
            containerView.getBackground().setAlpha(0);
            laebIcon.setImageAlpha(0);
            containerView.setVisibility(View.GONE);
        }
        // Whichever branch ran, the container background and icon end fully opaque after these two
        // lines.
        containerView.getBackground().setAlpha(255);
        laebIcon.setImageAlpha(255);
        // The choose area is shown again only once the scroll is within the label height and the
        // caller passes show as true.
        if (scrollY <= labelHeight && show) {
            chooseView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 从底部向顶部滑动
     */
    public static void downTotop(int scrollY, int height, final int translationUpOrDown, final View parentView, final View chooseView,
                                 final View labelView, final View containerView,
                                 final ImageView laebIcon, final int chooseViewHeight, CustomScrollView customScrollView, int labelHeight) {
        int changeY = height - scrollY;
        double h = height * 0.5;
        int y = (int) h;
        // i2 is the remaining distance to the full height as a share of half the height. Example:
        // height 400 and scrollY 300 give changeY 100 and i2 0.5, so the alpha becomes 127 and the
        // views move up by translationUpOrDown/200 of chooseViewHeight.
        double i2 = (double) changeY / (double) y;
        if (scrollY >= h) {
            containerView.setVisibility(View.VISIBLE);
            if (translationUpOrDown >= 1) {
                //向上移动
                float f = (float) translationUpOrDown / (float) y;
                BRMLog.d("scroll", f + "");
                parentView.setTranslationY(parentView.getTranslationY() - f * chooseViewHeight);
                labelView.setTranslationY(labelView.getTranslationY() - f * chooseViewHeight);
                containerView.getBackground().setAlpha((int) (255 * (1 - i2)));
                laebIcon.setImageAlpha((int) (255 * (1 - i2)));
            }
            // Within 100 of the full height, the container is forced visible and fully opaque
            // whatever the fade computed.
            if (changeY <= 100) {
                containerView.setVisibility(View.VISIBLE);
                containerView.getBackground().setAlpha(255);
                laebIcon.setImageAlpha(255);
            }
        }
        if (scrollY > labelHeight) {
            chooseView.setVisibility(View.GONE);
        }
        // When the scroll view is not at its bottom and there is no positive movement, the parent
        // and label are pinned a full chooseViewHeight up, with the label area fully opaque.
        if (customScrollView.getStatus() != PageScrollStatus.BOTTOM) {
            if (translationUpOrDown <= 0) {
                BRMLog.d("scroll", ">>>" + parentView.getTranslationY() + ">>>");
                parentView.setTranslationY(-chooseViewHeight);
                labelView.setTranslationY(-chooseViewHeight);
                containerView.getBackground().setAlpha(255);
                laebIcon.setImageAlpha(255);
            }
        }
    }

    /**
     * 定位权限设置
     */
    public static boolean showLocationRightAlert(final Activity activity, final BRMBasePage page) {
        // Returns false without any dialog when location is already on; true means the alert was
        // shown and the rest happens in its callbacks.
        if (!BRMLocationManager.getInstance().isOpen(activity)) {
            // A one-element array lets the click listener set a flag that the dismiss listener
            // later reads.
            final boolean[] goToSettings = {false};
            final AlertView mLocationRightAlertView = new AlertView(
                    "定位权限设置",
                    "采集过程中需要开启定位功能，\n以便精确获取站点信息。",
                    "取消",
                    null,
                    new String[]{"去设置"},
                    activity,
                    AlertView.Style.Alert,
                    new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                            if (position == 0) {
                                // Setting the flag before leaving stops the dismiss handler from
                                // closing the page while the user is sent to the location settings
                                // screen.
                                goToSettings[0] = true;
                                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                page.startActivityForResult(intent, 2001);
                            }
                        }
                    }, true).setCancelable(true);
            // This overrides the true passed in the chained call above, so false is the value
            // kept.
            mLocationRightAlertView.setCancelable(false);
            mLocationRightAlertView.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(Object o) {
                    // On dismissal without going to settings, only the GPS
                    // provider is checked; if it is still off the page is closed.
                    LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                    boolean isGpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    // The page is closed only if GPS is still off and the user did not pick the
                    // button at position 0.
                    if (!isGpsProvider && !goToSettings[0]) {
                        if (mLocationRightAlertView != null) {
                            BRMToast.showToast(activity, R.string.location_setting_not_open);
                            page.finish();
                        }
                    }
                }
            });
            mLocationRightAlertView.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 引导动画抖动
     */
    public static void startFirstGuideAnimation(View view1, View view2, View view3, Context context) {
        // The one Animation instance loaded from the sharker resource is started on both views
        // below.
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.sharker);
        view1.startAnimation(animation);
        view3.startAnimation(animation);
    }

    /**
     * 防止View被连点，默认2秒
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        // The check is inclusive, and the timestamp moves on every call, even a rejected one. Taps
        // 1500 ms apart keep returning true because each gap is measured from the previous tap,
        // and a gap of exactly 2000 ms also counts as fast.
        boolean fast = time - lastClickTime <= MIN_CLICK_DELAY_TIME;
        lastClickTime = time;
        return fast;
    }

    /**
     * 防止View被连点
     * @param delayTime 设置连点时间
     */
    public static boolean isFastClick(int delayTime) {
        long time = System.currentTimeMillis();
        // Same rule as the default overload but with the caller's window in milliseconds; it reads
        // and updates the same timestamp.
        boolean fast = time - lastClickTime <= delayTime;
        lastClickTime = time;
        return fast;
    }

    //设置Tab指示器间距
    public static void setIndicator(TabLayout tabs, int leftDip, int rightDip) {
        Class<?> tabLayout = tabs.getClass();
        Field tabStrip = null;
        try {
            // getDeclaredField searches only the exact runtime class, so if the field is not there
            // the stack trace is printed and the method changes nothing.
            tabStrip = tabLayout.getDeclaredField("mTabStrip");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        if (tabStrip != null) {
            tabStrip.setAccessible(true);
        }
        LinearLayout llTab = null;
        if (tabStrip != null) {
            try {
                llTab = (LinearLayout) tabStrip.get(tabs);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Converts using the system display metrics rather than an app context; at density 3, 10
        // dip becomes 30 px, and the cast drops any fraction.
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, leftDip, Resources.getSystem().getDisplayMetrics());
        int right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rightDip, Resources.getSystem().getDisplayMetrics());

        if (llTab != null) {
            for (int i = 0; i < llTab.getChildCount(); i++) {
                View child = llTab.getChildAt(i);
                // Clearing the padding leaves the margins alone to set the gap around each tab.
                child.setPadding(0, 0, 0, 0);
                // Width 0 with weight 1 gives every tab an equal share of the strip once the
                // margins are taken out.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
                params.leftMargin = left;
                params.rightMargin = right;
                child.setLayoutParams(params);
                child.invalidate();
            }
        }
    }

}

package com.baidu.map.busrichman.framework.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * In a full-screen window adjustResize does not shrink the content when the keyboard opens. This
 * sizes the content view to the visible part of the window on every layout change.
 */
public class AndroidBug5497Workaround {

    /**
     * The instance is reachable only through the layout listener it registers, which keeps it
     * alive as long as the view tree.
     */
    private final View mChildOfContent;
    private int mUsableHeightPrevious;

    public static void assistActivity(Activity activity) {
        new AndroidBug5497Workaround(activity);
    }

    private AndroidBug5497Workaround(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        // Only the first child of the content frame is resized; with no child nothing is
        // registered and the workaround does nothing.
        mChildOfContent = content.getChildAt(0);
        if (mChildOfContent != null) {
            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(this::resizeChildOfContent);
        }
    }

    private void resizeChildOfContent() {
        Rect visible = new Rect();
        mChildOfContent.getWindowVisibleDisplayFrame(visible);
        // The bottom is used rather than the height, so a full-screen layout starting under the
        // status bar still reaches the keyboard's top edge.
        int usableHeight = visible.bottom;
        // Resizing only on a change matters: requestLayout fires another global layout, and an
        // unconditional resize would repeat on every pass.
        if (usableHeight > 0 && usableHeight != mUsableHeightPrevious) {
            ViewGroup.LayoutParams params = mChildOfContent.getLayoutParams();
            params.height = usableHeight;
            mChildOfContent.requestLayout();
            mUsableHeightPrevious = usableHeight;
        }
    }

    /**
     * True when a navigation bar takes part of the real display.
     */
    public static boolean isVirtualKeyShow(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        DisplayMetrics usable = new DisplayMetrics();
        display.getMetrics(usable);
        // Real metrics include the navigation bar and getMetrics excludes it. Both sides are
        // compared because a landscape bar sits on the side. For example, real 1080x2340 against
        // usable 1080x2214 gives true.
        return real.heightPixels > usable.heightPixels || real.widthPixels > usable.widthPixels;
    }
}

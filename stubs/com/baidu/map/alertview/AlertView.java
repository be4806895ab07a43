// Stand-in for com.baidu.map.alertview.AlertView (in-house dialog module, not served): a centred
// dialog with title, message, an optional extra view and buttons, built in code.
package com.baidu.map.alertview;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Builds a plain Dialog in the constructor: a white, rounded vertical layout with an optional
 * title and message, and a FrameLayout that addExtView fills. The buttons sit in a row, which
 * becomes a column when there are more than two. The setters return this for chaining, and show,
 * dismiss and isShowing pass straight to the dialog.
 */
public class AlertView {
    public enum Style {
        Alert
    }

    private static final int CANCELPOSITION = -1;

    private final Dialog dialog;
    private final FrameLayout extContainer;

    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, OnItemClickListener onItemClickListener) {
        this(title, msg, cancel, destructive, others, context, style, onItemClickListener, true);
    }

    /** dismissOnClick: whether a destructive/other button also closes the dialog (cancel always does). */
    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, final OnItemClickListener onItemClickListener,
                     final boolean dismissOnClick) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(context, 8));
        root.setBackground(bg);
        int pad = dp(context, 16);
        if (title != null) {
            TextView t = text(context, title, 18, Color.BLACK);
            t.setTypeface(Typeface.DEFAULT_BOLD);
            t.setPadding(pad, pad, pad, 0);
            root.addView(t);
        }
        if (msg != null) {
            TextView m = text(context, msg, 15, Color.DKGRAY);
            m.setPadding(pad, pad / 2, pad, 0);
            root.addView(m);
        }
        extContainer = new FrameLayout(context);
        root.addView(extContainer);

        int total = (cancel != null ? 1 : 0) + (destructive != null ? destructive.length : 0) + (others != null ? others.length : 0);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(total <= 2 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        buttons.setPadding(0, pad / 2, 0, 0);
        root.addView(buttons);
        if (cancel != null) {
            addButton(buttons, cancel, Color.GRAY, CANCELPOSITION, onItemClickListener, true);
        }
        int position = 0;
        if (destructive != null) {
            for (String label : destructive) {
                addButton(buttons, label, Color.RED, position++, onItemClickListener, dismissOnClick);
            }
        }
        if (others != null) {
            for (String label : others) {
                addButton(buttons, label, Color.rgb(0x33, 0x88, 0xFF), position++, onItemClickListener, dismissOnClick);
            }
        }
        dialog.setContentView(root, new ViewGroup.LayoutParams(
                context.getResources().getDisplayMetrics().widthPixels * 4 / 5, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    private void addButton(LinearLayout parent, String label, int color, final int position,
                           final OnItemClickListener listener, final boolean dismiss) {
        TextView b = text(parent.getContext(), label, 16, color);
        int pad = dp(parent.getContext(), 12);
        b.setPadding(pad, pad, pad, pad);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(AlertView.this, position);
                }
                if (dismiss) {
                    dismiss();
                }
            }
        });
        boolean row = parent.getOrientation() == LinearLayout.HORIZONTAL;
        parent.addView(b, new LinearLayout.LayoutParams(row ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, row ? 1 : 0));
    }

    private static TextView text(Context context, String s, int sp, int color) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private static int dp(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public AlertView addExtView(View extView) {
        extContainer.addView(extView);
        return this;
    }

    public AlertView setCancelable(boolean isCancelable) {
        dialog.setCancelable(isCancelable);
        dialog.setCanceledOnTouchOutside(isCancelable);
        return this;
    }

    public AlertView setOnDismissListener(final OnDismissListener onDismissListener) {
        dialog.setOnDismissListener(d -> onDismissListener.onDismiss(AlertView.this));
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }
}

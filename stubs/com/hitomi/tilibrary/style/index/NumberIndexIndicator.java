// Stand-in for com.hitomi.tilibrary.style.index.NumberIndexIndicator (image viewer library, not
// served): the "3/5" page number at the bottom of the viewer.
package com.hitomi.tilibrary.style.index;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NumberIndexIndicator {
    private TextView text;

    public void attach(FrameLayout parent) {
        text = new TextView(parent.getContext());
        text.setTextColor(Color.WHITE);
        text.setTextSize(16);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = (int) (24 * parent.getResources().getDisplayMetrics().density);
        parent.addView(text, lp);
    }

    public void onShow(int index, int count) {
        text.setText((index + 1) + "/" + count);
    }
}

// Stand-in for com.baidu.map.loadingview.UniversalLoadingView (in-house loading view, not served):
// a spinner and a line of text for loading, load failed and empty; GONE hides it.
package com.baidu.map.loadingview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class UniversalLoadingView extends LinearLayout {
    public enum State {
        GONE, LOADING, LOADING_FALIED, LOADING_EMPTY
    }

    private final ProgressBar progress;
    private final TextView text;

    public UniversalLoadingView(Context context) {
        this(context, null);
    }

    public UniversalLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        text = new TextView(context);
        text.setTextColor(Color.GRAY);
        text.setPadding(16, 0, 0, 0);
        addView(progress);
        addView(text);
        postLoadState(State.LOADING);
    }

    public void postLoadState(State state) {
        setVisibility(state == State.GONE ? GONE : VISIBLE);
        progress.setVisibility(state == State.LOADING ? VISIBLE : GONE);
        text.setText(state == State.LOADING ? "正在加载…" : state == State.LOADING_FALIED ? "加载失败" : "暂无数据");
    }
}

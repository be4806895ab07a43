/*
 * A list footer that inflates a loading layout and maps its four states onto UniversalLoadingView
 * states. GONE hides the whole footer; every other state makes it visible and lets the inner view
 * show loading, failure or empty.
 */
package com.baidu.map.busrichman.basicwork.basicview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.baidu.map.busrichman.R;
import com.baidu.map.loadingview.UniversalLoadingView;

/**
 * 下拉加载更多页面
 */
public class BRMLoadMoreFootView extends FrameLayout {
    private Context mContext;
    private UniversalLoadingView mLoadingView;

    public enum LoadingFootState {
        GONE,
        LOADING,
        LOADING_FALIED,
        LOADING_EMPTY
    }

    public BRMLoadMoreFootView(Context context) {
        super(context);
        this.mContext = context;
        initUI();
    }

    private void initUI() {
        LayoutInflater.from(mContext).inflate(R.layout.view_loading_footer, this);
        mLoadingView = (UniversalLoadingView) findViewById(R.id.loadingfooterView);

        // The footer fills the list width and wraps its content height.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
    }

    public void postLoadStatus(LoadingFootState status) {
        UniversalLoadingView.State loadState = UniversalLoadingView.State.LOADING;

        switch (status) {
            case GONE:
                loadState = UniversalLoadingView.State.GONE;
                setVisibility(View.GONE);
                break;
            case LOADING:
                loadState = UniversalLoadingView.State.LOADING;
                setVisibility(View.VISIBLE);
                break;
            case LOADING_FALIED:
                loadState = UniversalLoadingView.State.LOADING_FALIED;
                setVisibility(View.VISIBLE);
                break;
            case LOADING_EMPTY:
                loadState = UniversalLoadingView.State.LOADING_EMPTY;
                setVisibility(View.VISIBLE);
                break;
            default:
                loadState = UniversalLoadingView.State.LOADING;
                setVisibility(View.VISIBLE);
                break;
        }

        // The state is forwarded even when the footer is hidden, so the inner view always matches
        // the last posted state.
        mLoadingView.postLoadState(loadState);
    }

}

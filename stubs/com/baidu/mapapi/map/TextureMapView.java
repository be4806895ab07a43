// Stand-in for the map SDK: a plain view that draws its map flat (background, lines, dots, marker icons) and passes touches to it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TextureMapView extends View {
    private final BaiduMap map = new BaiduMap(this);

    public TextureMapView(Context context) { super(context); }

    public TextureMapView(Context context, AttributeSet attrs) { super(context, attrs); }

    public BaiduMap getMap() { return map; }

    public void onResume() { invalidate(); }

    public void onPause() {}

    public void onDestroy() { map.clear(); }

    /**
     * This stub draws no zoom buttons or logo, so these setters do nothing; the SDK shows and
     * places them.
     */
    public void showZoomControls(boolean show) {}

    public void setLogoPosition(LogoPosition position) {}

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!map.loaded) post(new Runnable() {
            @Override
            public void run() { map.onLaidOut(); }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) { map.draw(canvas); }

    @Override
    public boolean onTouchEvent(MotionEvent event) { return map.onTouch(event); }
}

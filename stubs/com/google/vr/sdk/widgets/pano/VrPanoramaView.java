// Stand-in for com.google.vr.sdk.widgets.pano.VrPanoramaView (VR panorama widget, not served): no
// 360-degree renderer; it shows the loaded panorama flat, and has no fullscreen/info/stereo buttons
// to switch.
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VrPanoramaView extends FrameLayout {
    public static class Options {
        /**
         * Only TYPE_MONO is defined here; the real Options also has TYPE_STEREO_OVER_UNDER for
         * stacked stereo panoramas.
         */
        public static final int TYPE_MONO = 1;
        public int inputType = TYPE_MONO;
    }

    private final ImageView image;

    public VrPanoramaView(Context context) {
        this(context, null);
    }

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setFullscreenButtonEnabled(boolean enabled) {
    }

    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
    }

    /** Only mono panoramas exist here, so the options change nothing. */
    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        image.setImageBitmap(bitmap);
    }

    /** A flat picture needs no render loop, so pausing and resuming change nothing. */
    public void pauseRendering() {
    }

    public void resumeRendering() {
    }

    public void shutdown() {
        image.setImageDrawable(null);
    }
}

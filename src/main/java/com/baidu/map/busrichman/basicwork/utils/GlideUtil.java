package com.baidu.map.busrichman.basicwork.utils;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Image loading through Glide.
 */
public class GlideUtil {

    /**
     * Loads the local image file at path into the view.
     */
    public static void loadImage(ImageView imageView, String path) {
        // Glide.with(imageView) ties the load to the view's host lifecycle, so the request is
        // dropped when that host is destroyed.
        Glide.with(imageView).load(new File(path)).into(imageView);
    }
}

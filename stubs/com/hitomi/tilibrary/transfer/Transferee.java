// Stand-in for com.hitomi.tilibrary.transfer.Transferee (image viewer library, not served): a
// full-screen pager over the configured images (file paths, http(s) URLs through Universal Image
// Loader, or drawable ids), opening at the configured index; a tap or back closes it.
package com.hitomi.tilibrary.transfer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class Transferee {
    private final Context context;
    private TransferConfig config;
    private Dialog dialog;
    private int current;

    private Transferee(Context context) {
        this.context = context;
    }

    public static Transferee getDefault(Context context) {
        return new Transferee(context);
    }

    public Transferee apply(TransferConfig config) {
        this.config = config;
        return this;
    }

    public void show() {
        final TransferConfig c = config;
        final int count = c.count();
        if (count == 0) {
            return;
        }
        current = Math.max(0, Math.min(c.nowThumbnailIndex, count - 1));
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.BLACK);
        ViewPager pager = new ViewPager(context);
        root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (c.indexIndicator != null) {
            c.indexIndicator.attach(root);
            c.indexIndicator.onShow(current, count);
        }
        final SparseArray<FrameLayout> pages = new SparseArray<>();
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return count;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                FrameLayout page = new FrameLayout(context);
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setOnClickListener(v -> dismiss());
                page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (c.imageInfoList != null && position < c.imageInfoList.size()) {
                    TextView info = new TextView(context);
                    info.setTextColor(Color.WHITE);
                    info.setText(c.imageInfoList.get(position));
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
                    lp.bottomMargin = (int) (60 * context.getResources().getDisplayMetrics().density);
                    info.setPadding(lp.bottomMargin / 3, 0, lp.bottomMargin / 3, 0);
                    page.addView(info, lp);
                }
                Drawable thumbnail = c.boundThumbnail(position);
                if (thumbnail != null) {
                    image.setImageDrawable(thumbnail);
                } else if (c.missPlaceHolder != 0) {
                    image.setImageResource(c.missPlaceHolder);
                }
                container.addView(page);
                pages.put(position, page);
                if (!c.justLoadHitImage || position == current) {
                    load(page, position);
                }
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
                pages.remove(position);
            }
        });
        pager.setCurrentItem(current, false);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                current = position;
                if (c.indexIndicator != null) {
                    c.indexIndicator.onShow(position, count);
                }
                FrameLayout page = pages.get(position);
                if (page != null && page.getTag() == null) {
                    load(page, position);
                }
            }
        });
        // The viewer opens and closes in a plain full-screen dialog, without the library's zoom
        // transition from the bound thumbnail.
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        dialog.setOnDismissListener(d -> c.scrollBoundList(current));
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void load(FrameLayout page, int position) {
        page.setTag(Boolean.TRUE);
        final ImageView image = (ImageView) page.getChildAt(0);
        if (config.isImageDrawableId) {
            image.setImageResource(config.sourceImageDrawableIdList.get(position));
            return;
        }
        Object source = config.source(position);
        String uri = source == null ? "" : source.toString();
        if (uri.startsWith("http://") || uri.startsWith("https://")) {
            if (!ImageLoader.getInstance().isInited()) {
                showError(image);
                return;
            }
            final View progress = config.progressIndicator != null ? config.progressIndicator.attach(page) : null;
            ImageLoader.getInstance().displayImage(uri, image, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                    showError(image);
                }
            });
        } else {
            // "file:/" + path and plain paths both name a file.
            String path = uri.startsWith("file:") ? "/" + uri.substring(5).replaceFirst("^/+", "") : uri;
            Bitmap bitmap = decode(path, context.getResources().getDisplayMetrics().widthPixels);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                showError(image);
            }
        }
    }

    private void showError(ImageView image) {
        if (config.errorPlaceHolder != 0) {
            image.setImageResource(config.errorPlaceHolder);
        } else {
            image.setImageDrawable(null);
        }
    }

    private static Bitmap decode(String path, int maxWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0) {
            return null;
        }
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}

/*
 * Loads images into views through Universal Image Loader and downloads files over HTTP.
 * initImageLoader stores the screen size and density in static fields and configures the shared
 * loader. It must run before any Builder display call, and before the resize helpers that read the
 * screen fields, because those fields stay 0 until then. with() creates a Builder whose setters
 * collect a URI, a target size, placeholders and listeners. An into() call builds the display
 * options and hands the request to the loader; the loader's callbacks pass through an inner
 * listener that draws placeholder and error drawables before forwarding to the caller's listener.
 */
package com.baidu.map.busrichman.framework.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.NonViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Description 图片获取辅助类
 */
public class ImageHelper {
    private static final String TAG = ImageHelper.class.getName();

    /**
     * resizeScale() divides a width by this ratio. The float literal widened to double is about
     * 1.7778, so a 1080-pixel width gives a height of 607.
     */
    public static final double VIDEO_SCALE = 1.7778f; // 视频播放界面缩放

    /**
     * The screen fields are written only by initImageLoader and read by the Builder resize helpers
     * and the getters; they hold 0 until that call.
     */
    private static int mScreenWidth;// 屏幕宽
    private static int mScreenHeight;// 屏幕高
    private static float mDensity;

    /**
     * 同步下载图片
     * @param url
     * @param filePath
     */
    public static void downloadImageSync(String url, String filePath) {
        // Blocks the calling thread for the whole transfer, so on Android it has to run off the
        // main thread. Every exception, including a bad URL, a timeout or a file error, is caught
        // and printed, so the caller gets no result or signal.
        try {
            URL urlObj = new URL(url);
            HttpURLConnection urlConn = (HttpURLConnection) urlObj.openConnection();
            // Connecting and each read wait are capped at 20 seconds apiece; a longer stall throws
            // into the catch below.
            urlConn.setConnectTimeout(20000);
            urlConn.setReadTimeout(20000);
            DataInputStream dis = new DataInputStream(urlConn.getInputStream());
            File file = new File(filePath);
            // filePath must contain a parent folder, since getParentFile() is dereferenced;
            // missing folders on that path are created first.
            if (!file.getParentFile().exists()) {
                file.getParentFile()
                    .mkdirs();
            }
            // An existing file is deleted and recreated so the download replaces its content
            // instead of mixing with it.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(filePath));
            byte[] buffer = new byte[4096];
            int count = 0;

            // read returns -1 at end of stream, which ends the loop; each pass writes only the
            // count bytes actually filled, not the whole 4096-byte buffer.
            while ((count = dis.read(buffer)) > 0) {
                dos.write(buffer, 0, count);
            }
            dos.close();
            dis.close();
            urlConn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static int getScreenHeight() {
        return mScreenHeight;
    }

    public static int getScreenWidth() {
        return mScreenWidth;
    }

    public static float getDensity() {
        return mDensity;
    }

    /**
     * 初始化
     * @param context
     */
    public static void initImageLoader(Context context) {
        // The display metrics are cached in statics here because the Builder resize helpers read
        // them without a Context.
        WindowManager wm = (WindowManager) context
            .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay()
            .getMetrics(dm);
        mDensity = dm.density;
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

        File cacheDir = StorageUtils.getCacheDirectory(context,
                CommonUtil.getImageCacheFolderName(), true);
        // These defaults apply only to loader calls made without their own options. Builder always
        // passes options built from its own optionsBuilder, which matches these plus RGB_565
        // bitmaps. The displayer fades in over 200 ms only for images fetched from the network,
        // not from disk or memory.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(200, true, false, false))
            .build();
        // Thread priority works out to 3. Only one decoded size per URI is kept in the weak memory
        // cache, which the garbage collector may clear, and disk files get MD5-based names in an
        // unlimited cache.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
            context.getApplicationContext())
            .threadPriority(Thread.NORM_PRIORITY - 2)// 线程优先级
            .denyCacheImageMultipleSizesInMemory()// 禁止在内存中缓存图片多种尺寸
            .memoryCache(new WeakMemoryCache())// 内存缓存
            .diskCacheFileNameGenerator(new Md5FileNameGenerator())// 设置硬盘图片名称
            .tasksProcessingOrder(QueueProcessingType.FIFO)// 图片加载顺序，先进先出
            .defaultDisplayImageOptions(defaultOptions)
            .diskCache(new UnlimitedDiskCache(cacheDir))// 自定义缓存
            .build();
        // Must run before any Builder.into call, since displayImage on an uninitialized
        // ImageLoader throws IllegalStateException.
        ImageLoader.getInstance()
            .init(config);// 初始化
    }

    /**
     * 图片显示builder
     */
    public static class Builder {
        /**
         * Holds the application context from the constructor, so a Builder never keeps an Activity
         * alive.
         */
        private Context context;// 上下文
        private String uri;// 图片url
        /**
         * Set by into(ImageAware) and read by every innerListener callback; it stays null until
         * into runs, and each callback checks it.
         */
        private ImageAware imageView;// 包装后的ImageView
        /**
         * Collects option changes until into() builds them, so bitmapConfig has to be called
         * before into to take effect.
         */
        private DisplayImageOptions.Builder optionsBuilder;
        private DisplayImageOptions options;

        /**
         * Weak so the loader, which holds this Builder through innerListener, does not keep the
         * view alive. Once the view is collected, the placeholder goes to the image target
         * instead.
         */
        private WeakReference<View> colorView; // 占位画刷控件
        private Drawable placeHolder; // 占位image
        private Drawable error; // 错误圖
        /**
         * 0 means unset. into(ImageAware) skips the max-size call for a zero side, and into()
         * loads nothing unless both sides are non-zero.
         */
        private int width;// 希望显示图片宽度
        private int height;// 希望显示图片高度
        private boolean fadeIn;// 是否需要渐隐渐现
        private boolean ignoreTag;// 是否忽略ImageView的tag
        private ImageLoadingListener listener;// 监听
        private ImageLoadingListener innerListener = new SimpleImageLoadingListener() {// 内部监听
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // The placeholder becomes the colorView background while that view is alive,
                // otherwise the target's image. A null placeholder clears whichever one is chosen.
                if (colorView != null && colorView.get() != null) {
                    colorView.get().setBackgroundDrawable(placeHolder);
                } else if (imageView != null) {
                    imageView.setImageDrawable(placeHolder);
                }
                if (listener != null && imageView != null) {
                    listener.onLoadingStarted(imageUri, imageView.getWrappedView());
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                // The error drawable is applied only when one was set; otherwise the view keeps
                // whatever the loader left in it.
                if (error != null && imageView != null) {
                    imageView.setImageDrawable(error);
                }
                View target = imageView != null ? imageView.getWrappedView() : null;
                // The tag is cleared only while it still holds this URI, so a tag that a newer
                // request on the same view has already replaced is left alone.
                if (target != null && imageUri != null && imageUri.equals(target.getTag())) {
                    target.setTag(null);
                }
                // The caller's listener receives the wrapped view from the imageView field, not
                // the view argument; for a NonViewAware target that view is null.
                if (listener != null && imageView != null) {
                    listener.onLoadingFailed(imageUri, imageView.getWrappedView(), failReason);
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                if (listener != null && imageView != null) {
                    listener.onLoadingComplete(imageUri, imageView.getWrappedView(), loadedImage);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (listener != null && imageView != null) {
                    listener.onLoadingCancelled(imageUri, imageView.getWrappedView());
                }
            }
        };
        private ImageLoadingProgressListener progressListener;// 监听下载进度

        /**
         * Private, so Builders come only from with(). Options start like the loader defaults but
         * with RGB_565, which stores 2 bytes per pixel instead of 4.
         */
        private Builder(Context context) {
            this.context = context.getApplicationContext();
            optionsBuilder = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .resetViewBeforeLoading(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(200, true, false, false))
                .bitmapConfig(Bitmap.Config.RGB_565);
        }

        /**
         * 将图片显示在ImageView上。
         * @param view
         */
        public void into(final ImageView view) {
            Object object = view.getTag();
            // The tag holds the URI of the last request made through this method, so a second call
            // with the same URI on the same view returns at once and starts no new load, unless
            // ignoreTag was set or the earlier load failed. A null
            // URI never matches a null tag, so it always proceeds.
            if (!ignoreTag && object != null && object.equals(uri)) {// 检查以防止重复加载图片
                return;
            }
            // The tag is written before loading starts, so a repeat call with the same URI while
            // the first load is still running is also skipped.
            view.setTag(uri);// 用tag记录当前正在显示的图片
            into(new ImageViewAware(view));
        }

        /**
         * 将图片显示在ImageAware上。
         * @param imageView
         */
        public void into(ImageAware imageView) {
            this.imageView = imageView;
            // Options are built fresh on each call from the builder's current state, so later
            // setter calls do not affect a request already started.
            options = optionsBuilder.build();// 完成图片配置
            View view = imageView.getWrappedView();
            // Max sizes apply only to ImageView targets, and Android honours them only when
            // adjustViewBounds is on for that view.
            if (view != null && view instanceof ImageView) {
                if (width != 0) {
                    ((ImageView) view).setMaxWidth(width);
                }
                if (height != 0) {
                    ((ImageView) view).setMaxHeight(height);
                }
            }            //ImageLoader实际显示方法

            // The loader gets innerListener, not the caller's listener, so placeholder and error
            // handling always run first.
            ImageLoader.getInstance()
                .displayImage(uri, imageView, options, innerListener, progressListener);
        }

        /**
         * 通过ImageLoader实例化方式显示ImageView 。
         */
        public void into() {
            // Without both dimensions the call returns silently and nothing loads. With
            // resize(300, 200) the image is decoded for a 300x200 crop target, and the bitmap
            // reaches the caller only through the listener's onLoadingComplete.
            if (width != 0 && height != 0) {
                into(new NonViewAware(uri, new ImageSize(width,
                    height), ViewScaleType.CROP));// 当需要将图片作为bitmap而不是任何视图，可以使用ImageSize参数。
            }
        }

        /**
         * 加载远程图片
         * @param uri
         * @return
         */
        public Builder load(String uri) {
            this.uri = uri;
            return this;
        }

        /**
         * 显示本地图片
         * @param uri
         * @return
         */
        public Builder loadFile(String uri) {
            this.uri = "file://" + uri;
            return this;
        }

        /**
         * 显示图片
         * @param id
         * @return
         */
        public Builder load(int id) {
            this.uri = "drawable://" + id;
            return this;
        }

        /**
         * 设置显示图片大小
         * @param widthResId 宽资源ID
         * @param heightResId 高资源ID
         * @return
         */
        public Builder resizeDimen(int widthResId, int heightResId) {
            // getDimensionPixelSize converts the dimension resources to whole pixels for the
            // current density.
            this.width = context.getResources()
                .getDimensionPixelSize(widthResId);
            this.height = context.getResources()
                .getDimensionPixelSize(heightResId);
            return this;
        }

        /**
         * 设置显示图片大小
         * @param width 宽
         * @param height 高
         * @return
         */
        public Builder resize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        /**
         * 按16:9规格显示图片
         * @return
         */
        public Builder resizeScale() {
            // Before initImageLoader the screen width is 0, so both sides become 0 and into()
            // loads nothing.
            this.width = mScreenWidth;
            this.height = (int) (this.width / VIDEO_SCALE);
            return this;
        }

        /**
         * 按自定义规格显示图片
         * @return
         */
        public Builder resizeScale(double scale) {
            // Same pattern with a caller ratio: a scale of 4/3 on a 1080-pixel screen gives 1080
            // by 810.
            this.width = mScreenWidth;
            this.height = (int) (this.width / scale);
            return this;
        }

        /**
         * 按宽度自适应显示图片
         * @param width
         * @return
         */
        public Builder resizeWidth(int width) {
            this.width = width;
            // The screen height serves as the height bound, so the given width drives the size.
            this.height = mScreenHeight;
            return this;
        }

        /**
         * 按高度自适应显示图片
         * @param height
         * @return
         */
        public Builder resizeHeight(int height) {
            // The screen width serves as the width bound, so the given height drives the size.
            this.width = mScreenWidth;
            this.height = height;
            return this;
        }

        /**
         * 设置图片正在加载时显示的图片
         * @param res
         * @return
         */
        public Builder placeholder(Drawable res) {
            this.placeHolder = res;
            return this;
        }

        /**
         * 设置图片正在加载时显示的图片
         * @param id
         * @return
         */
        public Builder placeholder(int id) {
            // An id of 0 leaves the current placeholder unchanged.
            if (id != 0) {
                this.placeHolder = context.getResources()
                    .getDrawable(id);
            }
            return this;
        }

        /**
         * 设置图片加载失败时显示的图片
         * @param res
         * @return
         */
        public Builder error(Drawable res) {
            this.error = res;
            return this;
        }

        /**
         * 设置图片加载失败时显示的图片
         * @param id
         * @return
         */
        public Builder error(int id) {
            // Unlike placeholder(int), id 0 is not skipped and goes straight to getDrawable.
            this.error = context.getResources()
                .getDrawable(id);
            return this;
        }

        /**
         * 设置ImageLoader监听
         * 此监听通过上面提到的innerListener调用，把里面的functions默认实现调用
         * @param listener
         * @return
         */
        public Builder listen(ImageLoadingListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * 设置ImageLoader下载监听
         * @param listener
         * @return
         */
        public Builder progressListener(
            ImageLoadingProgressListener listener) {
            this.progressListener = listener;
            return this;
        }

        /**
         * 是否忽略ImageView中存储的Tag
         * @return
         */
        public Builder ignoreTag() {
            ignoreTag = true;
            return this;
        }

        /**
         * 图片渐显效果
         * @return
         */
        public Builder fadeIn() {
            fadeIn = true;
            return this;
        }

        /**
         * 图片占位颜色
         * @param color
         * @return
         */
        public Builder color(int color) {
            // A colour with zero alpha bits is made opaque: 0x336699 becomes 0xff336699. Colours
            // that already have an alpha value keep it.
            if ((color & 0xff000000) == 0) {
                color |= 0xff000000;
            }
            this.placeHolder = new ColorDrawable(color);
            return this;
        }

        /**
         * 图片占位颜色
         * @param color
         * @return
         */
        public Builder color(String color) {
            // A null or empty string leaves the placeholder unchanged.
            if (color == null || color.length() <= 0) {
                return this;
            }
            try {
                // "336699" parses to 0x336699 and is then forced opaque. "#336699", or eight
                // digits starting with 8 to f such as "ff336699" (beyond int range), throw
                // NumberFormatException, which is printed and leaves the placeholder unchanged.
                return color(Integer.parseInt(color, 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * 图片占位颜色
         * @param colorId
         * @return
         */
        public Builder colorRes(int colorId) {
            // getColor returns an ARGB int, so a fully transparent resource colour is also forced
            // opaque by color(int).
            return color(context.getResources()
                .getColor(colorId));
        }

        /**
         * 占位画到控件上
         * @param view
         * @return
         */
        public Builder colorView(View view) {
            // The placeholder is then drawn as this view's background instead of the target image,
            // and fadeIn is switched on.
            this.colorView = new WeakReference<View>(view);
            this.fadeIn = true;
            return this;
        }

        /**
         * 图片采样精度
         * @param config 默认ARGB_8888，RGB_565更轻量，且还有ALPHA_8、ARGB_4444
         * @return this
         * @see com.nostra13.universalimageloader.core.DisplayImageOptions.Builder#bitmapConfig
         */
        public Builder bitmapConfig(Bitmap.Config config) {
            // Replaces the RGB_565 default set in the constructor for this request only.
            optionsBuilder.bitmapConfig(config);
            return this;
        }
    }

    /**
     * 获取Builder
     * @param context
     * @return
     */
    public static Builder with(Context context) {
        // Each call returns a new Builder. A Builder keeps per-request state in its listener, so
        // use one per image.
        return new Builder(context);
    }
}

/*
 * Plays a live preview on a SurfaceView: setSource starts a PlayThread that reads frames, draws
 * each fitted and centred on black, then recycles it. drawLock guards surfaceReady and the canvas,
 * so no frame is drawn while the surface is going away. Stopping only clears the thread's running
 * flag; the thread leaves after its current read returns, closes the stream itself, and posts
 * onEnd to the main thread only if nothing stopped it.
 */
package com.baidu.map.busrichman.basicwork.panorama.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * 显示实时预览：后台线程逐帧读取 MJpegInputStream 并按比例居中绘制；
 * 流意外结束时通知 OnKeepRunListener（主动 stopPlay 或换源时不通知）
 */
public class MJpegView extends SurfaceView implements SurfaceHolder.Callback {
    private final Object drawLock = new Object();
    /**
     * Set and cleared by the surface callbacks under drawLock; drawFrame drops frames while it is
     * false.
     */
    private boolean surfaceReady;
    private PlayThread playThread;
    /**
     * volatile because the play thread reads it as it ends.
     */
    private volatile OnKeepRunListener onKeepRunListener;

    public interface OnKeepRunListener {
        void onEnd();
    }

    public MJpegView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * 换成新的流开始播放；传 null 时只停止。可在任意线程调用
     */
    public synchronized void setSource(MJpegInputStream source) {
        // The old thread may still be blocked in a read; once it returns, that thread exits
        // without drawing.
        stopPlay();
        if (source != null) {
            playThread = new PlayThread(source);
            playThread.start();
        }
    }

    /**
     * 停止播放；读线程在当前这一帧读完后关闭流并退出
     */
    public synchronized void stopPlay() {
        if (playThread != null) {
            // Clearing running also makes the thread skip onEnd, since it checks the same flag
            // after its loop.
            playThread.running = false;
            playThread = null;
        }
    }

    public void setOnKeepRunListener(OnKeepRunListener listener) {
        onKeepRunListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (drawLock) {
            surfaceReady = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (drawLock) {
            surfaceReady = false;
        }
    }

    private void drawFrame(Bitmap frame) {
        synchronized (drawLock) {
            if (!surfaceReady) {
                return;
            }
            SurfaceHolder holder = getHolder();
            Canvas canvas = holder.lockCanvas();
            // lockCanvas can return null when the surface is not valid; the frame is then dropped.
            if (canvas == null) {
                return;
            }
            try {
                // Fits the frame inside the canvas while keeping its aspect ratio: a 1920x960
                // frame on a 1080x1920 canvas gives min(0.5625, 2.0) = 0.5625, so 1080x540 is
                // drawn at left 0, top 690.
                float scale = Math.min(canvas.getWidth() / (float) frame.getWidth(), canvas.getHeight() / (float) frame.getHeight());
                int width = Math.round(frame.getWidth() * scale);
                int height = Math.round(frame.getHeight() * scale);
                int left = (canvas.getWidth() - width) / 2;
                int top = (canvas.getHeight() - height) / 2;
                canvas.drawColor(Color.BLACK);
                canvas.drawBitmap(frame, null, new Rect(left, top, left + width, top + height), null);
            } finally {
                // Posts even if drawing throws, so the surface is never left locked.
                holder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private class PlayThread extends Thread {
        private final MJpegInputStream source;
        private volatile boolean running = true;

        PlayThread(MJpegInputStream source) {
            this.source = source;
        }

        @Override
        public void run() {
            try {
                while (running) {
                    Bitmap frame = source.readMJpegFrame();
                    // running is checked again after the blocking read so a stopped thread draws
                    // nothing more; an undecodable frame comes back null and is skipped.
                    if (frame != null && running) {
                        drawFrame(frame);
                        // Safe to recycle here because drawFrame has already posted the canvas.
                        frame.recycle();
                    }
                }
            } catch (IOException e) {
                // 流已结束或断开
            } finally {
                try {
                    source.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            final OnKeepRunListener listener = onKeepRunListener;
            // True only when the loop ended through an IOException, including end of stream, while
            // no stopPlay or setSource had cleared running.
            if (running && listener != null) {
                // Posted to the main looper so the listener can touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onEnd();
                    }
                });
            }
        }
    }
}

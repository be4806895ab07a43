/*
 * Holds one CameraManager for the whole app and the id of the camera last chosen. getCameraId must
 * run before getFocusArea, which reads that id to turn a view touch into a sensor square.
 * getCameraOutputSizes gives the page sizes sorted by area. The release methods close whatever the
 * page hands back and skip nulls.
 */
package com.baidu.map.busrichman.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * camera2 helpers for CameraPage: picks the camera, lists its output sizes for a ratio, maps a
 * touch on the preview to a sensor region, and closes what the page opened.
 */
public class CameraController {

    /**
     * Null until init runs; getInstance returns null before that.
     */
    private static CameraController sInstance;

    private final CameraManager mCameraManager;
    /**
     * Set by getCameraId and read by getFocusArea, so the two share state across calls.
     */
    private String mCameraId;

    public static void init(Activity activity) {
        if (sInstance == null) {
            // The application context keeps the singleton from holding on to the activity; later
            // init calls keep the first instance.
            sInstance = new CameraController(activity.getApplicationContext());
        }
    }

    public static CameraController getInstance() {
        return sInstance;
    }

    private CameraController(Context context) {
        mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    public CameraManager getCameraManager() {
        return mCameraManager;
    }

    /**
     * The first front or back camera; the first camera of any kind when there is none facing that way.
     */
    public String getCameraId(boolean useFront) {
        int facing = useFront ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            String[] ids = mCameraManager.getCameraIdList();
            // Null when the device lists no camera; when a lookup throws, the value already set
            // here is returned.
            mCameraId = ids.length > 0 ? ids[0] : null;
            for (String id : ids) {
                Integer lensFacing = mCameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    mCameraId = id;
                    break;
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return mCameraId;
    }

    /**
     * Preview (SurfaceTexture) or JPEG sizes of the camera with the 4:3 or 16:9 ratio, smallest
     * first; all sizes when none has that ratio.
     */
    public List<Size> getCameraOutputSizes(String cameraId, boolean preview, boolean is4To3) {
        List<Size> all = new ArrayList<>();
        try {
            StreamConfigurationMap map = mCameraManager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size[] sizes = map == null ? null
                    : preview ? map.getOutputSizes(SurfaceTexture.class) : map.getOutputSizes(ImageFormat.JPEG);
            if (sizes != null) {
                Collections.addAll(all, sizes);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        double ratio = is4To3 ? 4.0 / 3.0 : 16.0 / 9.0;
        List<Size> matching = new ArrayList<>();
        for (Size size : all) {
            // Long side over short side, so portrait and landscape sizes match alike: 1920x1080
            // gives 1.777, within 0.01 of 16/9, and 1440x1080 gives 4/3.
            double r = (double) Math.max(size.getWidth(), size.getHeight()) / Math.min(size.getWidth(), size.getHeight());
            if (Math.abs(r - ratio) < 0.01) {
                matching.add(size);
            }
        }
        // Without a match, every size is sorted and returned.
        List<Size> result = matching.isEmpty() ? all : matching;
        Collections.sort(result, new Comparator<Size>() {
            @Override
            public int compare(Size a, Size b) {
                // Areas as long keep the product from overflowing int for large sizes.
                return Long.compare((long) a.getWidth() * a.getHeight(), (long) b.getWidth() * b.getHeight());
            }
        });
        return result;
    }

    /**
     * The sensor region around a touch at (x, y) on a preview of viewSize, for the camera last
     * chosen by getCameraId: a small square for focus, a larger one for metering.
     */
    public MeteringRectangle getFocusArea(float x, float y, Size viewSize, boolean isFocus) {
        CameraCharacteristics characteristics;
        try {
            characteristics = mCameraManager.getCameraCharacteristics(mCameraId);
        } catch (CameraAccessException | IllegalArgumentException | NullPointerException e) {
            // Null when no camera has been chosen yet or the id is unknown.
            return null;
        }
        Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (active == null || viewSize == null || viewSize.getWidth() == 0 || viewSize.getHeight() == 0) {
            return null;
        }
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        // Touch position as a 0..1 fraction of the view.
        double nx = x / viewSize.getWidth();
        double ny = y / viewSize.getHeight();
        if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
            // The front camera's preview is mirrored, so x flips.
            nx = 1 - nx;
        }
        double sx;
        double sy;
        // Rotates the view fraction into sensor axes by the sensor orientation, null counting as
        // 0. For 90, a touch at the view's top-right (nx 1, ny 0) gives sx 0, sy 0, the sensor's
        // top-left.
        switch (orientation == null ? 0 : orientation) {
            case 90:
                sx = ny;
                sy = 1 - nx;
                break;
            case 180:
                sx = 1 - nx;
                sy = 1 - ny;
                break;
            case 270:
                sx = 1 - ny;
                sy = nx;
                break;
            default:
                sx = nx;
                sy = ny;
                break;
        }
        // Half the side length: 5% or 7.5% of the shorter sensor side, so a 4000x3000 array gives
        // a 300 square for focus and 450 for metering.
        int half = (int) (Math.min(active.width(), active.height()) * (isFocus ? 0.05 : 0.075));
        int cx = active.left + (int) (sx * active.width());
        int cy = active.top + (int) (sy * active.height());
        // Slides the square back inside the array instead of cutting it: with half 150 on 0..4000,
        // cx 3990 gives left min(3840, 3700) = 3700, so the square spans 3700..4000.
        int left = Math.max(active.left, Math.min(cx - half, active.right - 2 * half));
        int top = Math.max(active.top, Math.min(cy - half, active.bottom - 2 * half));
        Rect region = new Rect(left, top, left + 2 * half, top + 2 * half);
        // Weight one below METERING_WEIGHT_MAX.
        return new MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX - 1);
    }

    /**
     * Each release ignores null, so the page can pass whichever objects it managed to open.
     */
    public void releaseImageReader(ImageReader reader) {
        if (reader != null) {
            reader.close();
        }
    }

    public void releaseCameraSession(CameraCaptureSession session) {
        if (session != null) {
            session.close();
        }
    }

    public void releaseCameraDevice(CameraDevice device) {
        if (device != null) {
            device.close();
        }
    }
}

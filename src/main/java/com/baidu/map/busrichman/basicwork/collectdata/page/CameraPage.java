/*
 * Runs a full-screen Camera2 page that previews, focuses, zooms and takes JPEG photos, then saves
 * and lists them for one of several collection flows chosen by the fragment arguments. onResume
 * starts a background HandlerThread and opens the camera once the TextureView surface exists.
 * Opening the camera leads to a capture session with a repeating preview request built from
 * mPreviewRequestBuilder, and flash, zoom and tap-to-focus all edit that builder and resubmit it.
 * A still capture targets an ImageReader whose listener writes the JPEG on the background thread;
 * then either the subway database branch or the shootType branch picks the final file, refreshes
 * the shared photo list and may start a background upload. onPause releases the camera, stops the
 * thread, disables orientation tracking and unregisters the volume key listener that onResume set
 * up.
 */
package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.AutoFitTextureView;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMRequestParams;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.notification.BRMNotificationEvent;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.utils.BRMBitmapUtils;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.CameraController;
import com.baidu.map.busrichman.framework.utils.ExifUtil;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.map.busrichman.framework.utils.ScreenUtils;
import com.baidu.map.busrichman.framework.utils.ViewUtil;
import com.baidu.mapapi.model.LatLng;
import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressBarIndicator;
import com.hitomi.tilibrary.transfer.TransferConfig;
import com.hitomi.tilibrary.transfer.Transferee;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment page that handles its own button clicks. When it closes, it hands its current paths
 * array back to the caller under CAMERA_PAGE_RESULT_CODE.
 */
public class CameraPage extends BRMBasePage implements View.OnClickListener {
    /**
     * Result code sent with setFragmentResult when the page closes, together with the paths array
     * under the key "paths".
     */
    public static final int CAMERA_PAGE_RESULT_CODE = 20000;
    /**
     * Quality value passed to BRMBitmapUtils.compressImage each time a written capture is
     * compressed into its final file.
     */
    private static final int QUALITY = 90;

    /**
     * Preview view. Its SurfaceTexture is the preview output of the session, and its
     * TextureViewListener reports taps for focus and gestures for zoom.
     */
    private AutoFitTextureView mCameraPreview;

    /**
     * Set in onOpened. createPreviewSession needs it to build the session and the preview request,
     * and capture needs it to build still requests.
     */
    private CameraDevice mCameraDevice;

    /**
     * The current session. createPreviewSession replaces it, and every setRepeatingRequest and
     * capture call goes through it, so those calls fail until onConfigured has run.
     */
    private CameraCaptureSession mCameraSession;

    /**
     * Chosen by CameraController in initCamera from useFrontCamera, so it changes on every camera
     * switch.
     */
    private String mCameraId;

    //CameraCharacteristics: A collection of camera characteristics that can be queried through CameraManager.getCameraCharacteristics(String)
    private CameraCharacteristics mCameraCharacteristics;

    private CameraManager mCameraManager;
    private View mRootView;

    //a preview
    private Size previewSize;
    //a photo
    private Size captureSize;
    /**
     * Created in onResume and nulled in onPause. Session requests and image writes run on this
     * thread, and a handler is needed before any request can be sent.
     */
    private HandlerThread mBackgroundThread;
    private Handler mBackgroundHandler;
    /**
     * Built in onConfigured. Flash mode, zoom crop and AF/AE regions are set on this one builder,
     * so each later build() keeps all earlier settings until the next session replaces the
     * builder.
     */
    private CaptureRequest.Builder mPreviewRequestBuilder;
    /**
     * Made per session with JPEG format and room for two images. Its surface is the second output
     * of the capture session.
     */
    private ImageReader mImageReader;
    private Surface mImageReaderSurface;

    RecyclerView rvImage;
    private ImageAdapter imageAdapter;
    ImageView ivCapture, mIvFocus, ivFlash;
    /**
     * Crop region from handleZoom, or null until the first zoom gesture. capture copies it into
     * every still request so that the photo matches the zoomed preview.
     */
    Rect zoomRect;

    // 获取焦点需要的区域范围
    MeteringRectangle focusRect;
    // 曝光区域范围
    MeteringRectangle meterRect;

    /**
     * The same list object is handed to ImageAdapter as its paths. So clear/addAll here and
     * remove() inside the adapter change one shared list.
     */
    private final List<String> imageData = new ArrayList<>();
    /**
     * Path of the last written capture. In the subway branch it holds only the file name, not the
     * full path.
     */
    public String currentTempPath = null;

    /**
     * Maps the device orientation, rounded to 0, 90, 180 or 270, to the JPEG_ORIENTATION value for
     * each lens. For example, the back camera at device orientation 0 gives 90, and the front
     * camera at 0 gives 270.
     */
    private static final SparseIntArray BACK_PHOTO_ORIENTATION = new SparseIntArray();
    private static final SparseIntArray FRONT_PHOTO_ORIENTATION = new SparseIntArray();
    static {
        BACK_PHOTO_ORIENTATION.append(0, 90);
        BACK_PHOTO_ORIENTATION.append(90, 180);
        BACK_PHOTO_ORIENTATION.append(180, 270);
        BACK_PHOTO_ORIENTATION.append(270, 0);
        FRONT_PHOTO_ORIENTATION.append(0, 270);
        FRONT_PHOTO_ORIENTATION.append(90, 180);
        FRONT_PHOTO_ORIENTATION.append(180, 90);
        FRONT_PHOTO_ORIENTATION.append(270, 0);
    }
    /**
     * Hides the focus indicator. Each tap removes any pending run and posts this again one second
     * later, so the indicator stays visible for one second after the last tap.
     */
    Runnable hideFocusRunnable = new Runnable() {
        @Override
        public void run() {
            mIvFocus.setVisibility(View.INVISIBLE);
        }
    };

    //if true, camera facing front, or facing back
    private boolean useFrontCamera = false;
    /**
     * True while the torch is set on the preview builder. capture reads it to add the torch to
     * still requests, and the ratio buttons copy it into tmpFlash.
     */
    private boolean flashOn = false;
    /**
     * capture stops the repeating preview before sending the still request. This callback restarts
     * the preview from the same builder once the still completes; without it the preview would
     * stay frozen.
     */
    CameraCaptureSession.CaptureCallback sessionCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
            try {
                mCameraSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);

            } catch (CameraAccessException | IllegalStateException e) {
                e.printStackTrace();
            }

        }
    };


    //surface listener
    private final TextureView.SurfaceTextureListener surfaceTextureListener
            = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture,
                                              int width, int height) {
            // Opening the camera has to wait for the surface, because createPreviewSession reads
            // getSurfaceTexture from the preview.
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
                                                int width, int height) {
            // Recomputes the preview matrix for the new view size using the current previewSize.
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
            // Returning false tells TextureView not to release the SurfaceTexture itself.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {}
    };

    /**
     * Starts at -90 until the first orientation reading. A capture before that looks up -90 in the
     * orientation tables, which has no entry, so SparseIntArray.get returns 0.
     */
    private int mDisplayRotation = - 90;
    // is 4:3
    private boolean is4To3Ratio = true;
    /**
     * Zoom level from 0 to 50. handleZoom turns each step into a crop of one hundredth of the
     * zoomable margin on every side.
     */
    private int mZoom = 0;
    /**
     * Volume key shutter. A press is ignored while the shutter is hidden, which happens at the
     * photo limit, or within 1000 ms of the last accepted press. Only accepted presses update
     * lastPress.
     */
    private final BRMNotificationEvent volumeChangeEvent = new BRMNotificationEvent() {
        private long lastPress;

        @Override
        public void onEventMainThread(String key, HashMap<String, Object> userInfo) {
            long now = System.currentTimeMillis();
            if (ivCapture.getVisibility() != View.VISIBLE || now - lastPress <= 1000) {
                return;
            }
            lastPress = now;
            capture();
        }
    };
    /**
     * The fields below are copied from the fragment arguments in initLazyView. shootType and
     * stationType choose the save path outside the subway flow, and the sw* fields choose which
     * subway photo list is shown and written.
     */
    String pathName;
    int shootType;
    String captureTip;
    String busStationImagePath;
    String taskId;
    String[] paths;
    int stationType;
    private TextView tvClickExpand;
    private RelativeLayout rlCaptureTip;
    OrientationEventListener orientationEventListener;
    BRMHttpClient client;
    int maxPhotoSize;
    TextView tv4to3,tv16to9;

    BRMTaskModel model;
    private int swPhotoType;
    private SWMCollectPage.SubwayStation subwayStation;
    private int swLineIndex,swFacilityIndex;
    /**
     * Bare file names kept index-aligned with the subway entries of the adapter list. A delete
     * looks up the database row by the same position.
     */
    String[] swPhotoNames;
    private int swTaskType;
    private boolean stationPhoto;

    /**
     * Index into subwayStation.gateList, used when swTaskType is 2.
     */
    private int currentPositionGate;
    /**
     * Set only by initFile when the task has subway data. The subway insert, delete and reload
     * paths depend on it.
     */
    private SubwayDBHelper dbHelper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.page_camera, container, false);
        return mRootView;
    }


    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        Log.d(TAG, "initLazyView: ");
        Bundle bundle = getArguments();
        if ( bundle != null){
            model = (BRMTaskModel) bundle.getSerializable("model");
            shootType = bundle.getInt("shootType");
            paths = bundle.getStringArray("paths");
            maxPhotoSize = bundle.getInt("maxPhotoSize");
            captureTip = bundle.getString("captureTip");
            busStationImagePath = bundle.getString("busStationImagePath");
            // 任务id
            taskId = bundle.getString("taskId");
            stationType = bundle.getInt("stationType");
            pathName = bundle.getString("path");
            swPhotoType = bundle.getInt("swPhotoType");
            stationPhoto = bundle.getBoolean("stationPhoto");
            swTaskType = bundle.getInt("swTaskType");
            swLineIndex = bundle.getInt("swLineIndex");
            swFacilityIndex = bundle.getInt("swFacilityIndex");
            subwayStation = (SWMCollectPage.SubwayStation) bundle.getSerializable("swStation");
            currentPositionGate = bundle.getInt("currentPositionGate");
            // Only subway tasks get a database. initDB creates the folders and the database file
            // when they are missing, or opens the existing one.
            if (model!=null&&model.subway!=null){
                initDB(model);
            }
            if (model != null) {
                BRMTaskModel.Subway sw = model.subway;
            }
        }
        initCamera();
        initView();
    }


    @Override
    public void onResume() {
        hideSoftInput();
        startBackgroundThread();
        Log.d(TAG, "onResume: ");
        super.onResume();
        if (orientationEventListener == null) {
            // Created once and reused across resumes. onPause only disables it.
            orientationEventListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    if (orientation == ORIENTATION_UNKNOWN) return;
                    // Rounds to the nearest quarter turn. For example, 50 gives 95/90*90 = 90, and
                    // 330 gives 375/90*90 = 360, which % 360 turns into 0.
                    orientation = (orientation + 45) / 90 * 90;
                    int rotation = orientation % 360;
                    if (rotation != mDisplayRotation) {
                        mDisplayRotation = rotation;
                        // Also stored on BRMLocationManager, so other code reading its orientation
                        // field sees the same rounded value.
                        BRMLocationManager.getInstance().orientation = mDisplayRotation;
                    }
                }
            };
        }
        orientationEventListener.enable();
        // On a resume the surface may already exist and the listener would never fire again, so
        // the camera is opened directly. Otherwise the listener opens it later.
        if (mCameraPreview.isAvailable()) {
            openCamera();
        } else {
            mCameraPreview.setSurfaceTextureListener(surfaceTextureListener);
        }
        BRMNotificationCenter.defaultCenter().register("volume_key_clicked", volumeChangeEvent);

    }

    private void startBackgroundThread() {
        // A new thread on every resume. stopBackgroundThread ends it on pause.
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    @Override
    public boolean onBackPressedSupport() {
        Bundle bundle = new Bundle();
        bundle.putStringArray("paths", paths);
        setFragmentResult(CAMERA_PAGE_RESULT_CODE, bundle);
        pop();
        return true;
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
        // The camera is released before the thread stops, so nothing posts to the handler after
        // the thread has quit.
        releaseCamera();
        stopBackgroundThread();
        orientationEventListener.disable();
        BRMNotificationCenter.defaultCenter().unregister("volume_key_clicked", volumeChangeEvent);
    }

    private void stopBackgroundThread() {
        // quitSafely lets messages already queued, such as a pending image write, run before the
        // looper stops. join then blocks until the thread ends, and only after that are the
        // references cleared.
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();

            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        // Closes the full-screen image viewer if it is still showing.
        transferee.dismiss();
    }

    @Override
    public void onClick(View v) {
        Log.d(TAG, "onClick: ");
        switch (v.getId()) {
            case R.id.btn_capture:
                // Taps closer than 1000 ms apart show a toast and take no photo.
                if (ViewUtil.isFastClick(1000)) {
                    BRMToast.showToast(getContext(), "点击太快");
                    return;
                }
                capture();
                break;
            case R.id.btn_switch_camera:
                switchCamera();
                break;
            case R.id.iv_flash:
                turnOnFlash(!flashOn);
                break;
            case R.id.tv_16to9:
                // Saves the torch state into tmpFlash and turns the torch off, then flips
                // is4To3Ratio before switchRatio, because initCamera reads that flag to pick
                // sizes. onConfigured turns the torch back on if tmpFlash is set.
                if (is4To3Ratio) {
                    tmpFlash = flashOn;
                    Log.d(TAG, "onClick: tv_16to9");
                    turnOnFlash(false);
                    is4To3Ratio = false;
                    tv16to9.setBackgroundResource(R.drawable.photo_ratio_border);
                    tv4to3.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    switchRatio();
                }
                break;
            case R.id.tv_4to3:
                if (!is4To3Ratio) {
                    tmpFlash = flashOn;
                    turnOnFlash(false);
                    Log.d(TAG, "onClick: tv_4to3");
                    is4To3Ratio = true;
                    tv4to3.setBackgroundResource(R.drawable.photo_ratio_border);
                    tv16to9.setBackgroundColor(Color.argb(0, 0, 0, 0));
                    switchRatio();
                }
                break;
            case R.id.tv_finish_camera:
                onBackPressedSupport();
                break;
        }
    }

    /**
     * Torch state saved across a ratio switch, read once the new session is configured.
     */
    boolean tmpFlash = false;
    /**
     * Sets FLASH_MODE on the preview builder and resubmits the repeating request. flashOn and the
     * icon change only when the builder exists and setRepeatingRequest did not throw, so a tap
     * before the session is ready changes nothing.
     */
    private void turnOnFlash(boolean on) {
        if (on) {
            try {
                if (mPreviewRequestBuilder != null) {
                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
                    mCameraSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                    flashOn = true;
                    ivFlash.setImageResource(R.drawable.ic_flash_on);
                }
            } catch (CameraAccessException | IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (mPreviewRequestBuilder != null) {
                    mPreviewRequestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
                    mCameraSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                    flashOn = false;
                    ivFlash.setImageResource(R.drawable.ic_flash_off);
                }
            } catch (CameraAccessException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the camera id and characteristics, then picks the middle entry of each size list
     * for the current ratio. For example, 5 sizes give index (5-1)/2 = 2, and 4 sizes give (4-1)/2
     * = 1.
     */
    private void initCamera() {
        CameraController.init(getActivity());
        if (mCameraManager == null) {
            mCameraManager = CameraController.getInstance().getCameraManager();
        }
        mCameraId = CameraController.getInstance().getCameraId(useFrontCamera);
        try {
            mCameraCharacteristics = mCameraManager.getCameraCharacteristics(mCameraId);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }

        List<Size> previewSizeList = CameraController.getInstance().getCameraOutputSizes(mCameraId,true,is4To3Ratio);
        List<Size> captureSizeList = CameraController.getInstance().getCameraOutputSizes(mCameraId,false,is4To3Ratio);
        // 相机支持的预览列表，选择中间值
        previewSize = previewSizeList.get((previewSizeList.size() - 1) / 2);
        // 相机支持的拍摄大小列表，选择中间值
        captureSize = captureSizeList.get((captureSizeList.size() - 1) / 2);
    }

    /**
     * Binds all views and listeners, fills the thumbnail list with the photos that already exist,
     * and shows the capture tip panel.
     */
    private void initView() {
        View statusBar = mRootView.findViewById(R.id.status_bar);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(getActivity());
        statusBar.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight));
        transferee = Transferee.getDefault(getActivity());
        mIvFocus = mRootView.findViewById(R.id.iv_focus);
        mCameraPreview = mRootView.findViewById(R.id.camera_preview);
        mCameraPreview.setTextureViewListener(new AutoFitTextureView.TextureViewListener() {
            @Override
            public void onFocus(final float x, final float y, final Size viewSize) {
                // 手动点击后，开始自动对焦
                float w = getResources().getDisplayMetrics().density * 80;
                int top = mCameraPreview.getTop();
                int left = mCameraPreview.getLeft();
                mIvFocus.setX(left + x - (int) w / 2);
                mIvFocus.setY(top + y - (int) w / 2);
                mIvFocus.setVisibility(View.VISIBLE);
                mIvFocus.removeCallbacks(hideFocusRunnable);//View源码中提供的方法
                mIvFocus.postDelayed(hideFocusRunnable, 1000);
                // The same tap point gives two rectangles. The boolean picks the focus area or the
                // metering area from CameraController.
                focusRect = CameraController.getInstance().getFocusArea(x, y, viewSize, true);
                meterRect = CameraController.getInstance().getFocusArea(x, y, viewSize, false);
                // First the repeating request is updated with the new AF/AE regions. Then a single
                // AF_TRIGGER_START capture starts the focus scan. The trigger is then set back to
                // IDLE in the builder, so later repeating requests do not carry it.
                try {
                    CaptureRequest captureRequest = null;
                    captureRequest = getTouch2FocusRequest(mPreviewRequestBuilder, focusRect, meterRect);
                    mCameraSession.setRepeatingRequest(captureRequest, null, mBackgroundHandler);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
                    mCameraSession.capture(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                    mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onZoom(boolean zoomIn) {
                handleZoom(zoomIn);
            }
        });
        // 设置相机预览界面大小比例
        mCameraPreview.setAspectRation(previewSize.getHeight(), previewSize.getWidth());
        mCameraPreview.setSurfaceTextureListener(surfaceTextureListener);
        ImageView ivSwitchCamera = mRootView.findViewById(R.id.btn_switch_camera);
        ivSwitchCamera.setOnClickListener(this);
        ivFlash = mRootView.findViewById(R.id.iv_flash);
        ivFlash.setOnClickListener(this);
        ivCapture = mRootView.findViewById(R.id.btn_capture);
        ivCapture.setOnClickListener(this);
        // If the caller already holds maxPhotoSize photos, the shutter starts hidden. The volume
        // key listener also checks this visibility.
        if (paths != null && paths.length == maxPhotoSize) {
            ivCapture.setVisibility(View.INVISIBLE);
        }
        mRootView.findViewById(R.id.tv_finish_camera).setOnClickListener(this);

        tv4to3 = mRootView.findViewById(R.id.tv_4to3);
        tv4to3.setOnClickListener(this);
        tv16to9 = mRootView.findViewById(R.id.tv_16to9);
        tv16to9.setOnClickListener(this);
        // 显示已经拍摄的照片
        rvImage = mRootView.findViewById(R.id.rv_image_preview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        rvImage.setLayoutManager(layoutManager);
        // Photos already taken outside the subway flow come in as the paths argument and are shown
        // first.
        if (paths != null && paths.length > 0) {
            imageData.addAll(Arrays.asList(paths));
        }
        // For subway tasks, the stored names of the photo type matching swPhotoType are appended.
        // Task type 1 reads the station list, 2 the gate at currentPositionGate, 4 the ticket
        // photos, and any other value the facility at swLineIndex/swFacilityIndex. Each branch
        // fills swPhotoNames alongside the list.
        if (model!=null&&model.subway!=null){
            if (swTaskType==1){
                for (SWMCollectPage.SubwayStation.PhotoType photoType : subwayStation.stationPhotoTypeList) {
                    if (photoType.photoType==swPhotoType){
                        String[] photoPaths=new String[photoType.photoPath.size()];
                        swPhotoNames=new String[photoType.photoPath.size()];
                        for (int i = 0; i < photoPaths.length; i++) {
                            swPhotoNames[i]=photoType.photoPath.get(i);
                            // Full path = APP_SUBWAY_PATH + subway id + "/image/" + stored name.
                            // writeImageToFile uses the same layout.
                            photoPaths[i]= BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/image/"+photoType.photoPath.get(i);
                        }
                        imageData.addAll(Arrays.asList(photoPaths));
                    }
                }
            }else if (swTaskType==2){
                for (SWMCollectPage.SubwayStation.PhotoType photoType : subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList) {
                    if (photoType.photoType==swPhotoType){
                        String[] photoPaths=new String[photoType.photoPath.size()];
                        swPhotoNames=new String[photoType.photoPath.size()];
                        for (int i = 0; i < photoPaths.length; i++) {
                            swPhotoNames[i]=photoType.photoPath.get(i);
                            photoPaths[i]= BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/image/"+photoType.photoPath.get(i);
                        }
                        imageData.addAll(Arrays.asList(photoPaths));
                    }
                }
            }else if (swTaskType==4){//拍摄票号
                String[] swPhotoPaths=new String[subwayStation.uploadTicketPhoto.photoPath.size()];
                swPhotoNames=new String[subwayStation.uploadTicketPhoto.photoPath.size()];
                for (int j = 0; j < swPhotoPaths.length; j++) {
                    swPhotoNames[j]=subwayStation.uploadTicketPhoto.photoPath.get(j);
                    swPhotoPaths[j]=BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/image/"+subwayStation.uploadTicketPhoto.photoPath.get(j);
                }
                imageData.addAll(Arrays.asList(swPhotoPaths));
            }
            else {
                for (SWMCollectPage.SubwayStation.PhotoType photoType : subwayStation.swLineList.get(swLineIndex).facilityList.get(swFacilityIndex).photoTypes) {
                    if (photoType.photoType==swPhotoType){
                        String[] photoPaths=new String[photoType.photoPath.size()];
                        swPhotoNames=new String[photoType.photoPath.size()];
                        for (int i = 0; i < photoPaths.length; i++) {
                            swPhotoNames[i]=photoType.photoPath.get(i);
                            photoPaths[i]=BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/image/"+photoType.photoPath.get(i);
                        }
                        imageData.addAll(Arrays.asList(photoPaths));
                    }
                }
            }

        }
        // The adapter receives imageData itself, not a copy, and its item count comes from
        // maxPhotoSize or from the list size.
        imageAdapter = new ImageAdapter(imageData, getContext(), rvImage);
        rvImage.setAdapter(imageAdapter);
        // Any captureTip other than the empty string, including null, shows the tip panel. The
        // expand and hide links toggle between the panel and the expand link.
        if (!"".equals(captureTip)){
            tvClickExpand = (TextView) mRootView.findViewById(R.id.tv_click_to_expand);
            rlCaptureTip = (RelativeLayout) mRootView.findViewById(R.id.rl_capture_tip);
            rlCaptureTip.setVisibility(View.VISIBLE);
            tvClickExpand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rlCaptureTip.setVisibility(View.VISIBLE);
                    tvClickExpand.setVisibility(View.INVISIBLE);
                }
            });
            TextView tv_capture_tip_content = (TextView) mRootView.findViewById(R.id.tv_capture_tip_content);
            tv_capture_tip_content.setText(captureTip);
            TextView tv_click_to_hide = (TextView) mRootView.findViewById(R.id.tv_click_to_hide);
            tv_click_to_hide.setText(Html.fromHtml("<u>收起</u>"));
            tv_click_to_hide.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rlCaptureTip.setVisibility(View.INVISIBLE);
                    tvClickExpand.setVisibility(View.VISIBLE);
                }
            });
        }
    }


    /**
     * Reapplies the aspect ratio and transform on every open, because a camera or ratio switch may
     * have changed previewSize. With a null handler, the device callbacks arrive on the calling
     * thread's looper.
     */
    private void openCamera() {
        try {
            mCameraPreview.setAspectRation(previewSize.getHeight(), previewSize.getWidth());

            configureTransform(mCameraPreview.getWidth(), mCameraPreview.getHeight());


            mCameraManager.openCamera(mCameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice cameraDevice) {
                    // Once the device is stored, a session is built right away. The preview starts
                    // only after that session is configured.
                    if (cameraDevice == null) {
                        return;
                    }
                    mCameraDevice = cameraDevice;
                    createPreviewSession();
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice cameraDevice) {
                    // Disconnect and error both just release the reader, session and device.
                    // Nothing reopens the camera until the next resume or switch.
                    releaseCamera();
                }

                @Override
                public void onError(@NonNull CameraDevice cameraDevice, int i) {
                    releaseCamera();
                }
            }, null);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void createPreviewSession() {

        CameraController.getInstance().releaseImageReader(mImageReader);
        CameraController.getInstance().releaseCameraSession(mCameraSession);
        //设置 surfaceTexture 的默认大小
        SurfaceTexture surfaceTexture = mCameraPreview.getSurfaceTexture();
        // Sets the buffer to previewSize, so the camera frames match the size configureTransform
        // scales for.
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        //创建一个预览输出的surface(mCameraPreview) 与 mImageReaderSurface
        final Surface previewSurface = new Surface(surfaceTexture);
        // Must run before createCaptureSession, because the output list includes
        // mImageReaderSurface.
        initReaderAndSurface();
        try {
            //将以上需要的surface 放入到 outputConfigurations中
            mCameraDevice.createCaptureSession(Arrays.asList(previewSurface, mImageReaderSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                            // Requests can only be sent after this point. Until then
                            // mCameraSession is either null or the released previous session.
                            mCameraSession = cameraCaptureSession;
                            try {
                                mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                // Only the preview surface is a target of the repeating request.
                                // The reader surface is targeted only by still captures, so the
                                // reader receives no preview frames.
                                mPreviewRequestBuilder.addTarget(previewSurface);
                                //保存预览请求 将request设置到当前会话中
                                cameraCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
                                // Restores the torch saved by a ratio switch. turnOnFlash
                                // resubmits the request with FLASH_MODE_TORCH.
                                if (tmpFlash)
                                    turnOnFlash(true);
                            } catch (CameraAccessException | IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {

                        }
                    }, null);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases reader, session and device through CameraController, in that order.
     */
    private void releaseCamera() {
        CameraController.getInstance().releaseImageReader(mImageReader);
        CameraController.getInstance().releaseCameraSession(mCameraSession);
        CameraController.getInstance().releaseCameraDevice(mCameraDevice);
    }

    /**
     * Releases the current camera before flipping useFrontCamera. initCamera then picks the new id
     * and recomputes both sizes for the other lens.
     */
    private void switchCamera() {
        releaseCamera();
        useFrontCamera = !useFrontCamera;
        initCamera();
        openCamera();
    }

    /**
     * Reopens the same lens with sizes recomputed for the is4To3Ratio value set just before.
     */
    private void switchRatio() {
        releaseCamera();
        initCamera();
        openCamera();
    }


    /**
     * Each step trims one hundredth of the zoomable margin from each side. For example, an active
     * array 4000 wide with maxZoom 4 gives wAdd = (4000 - 1000) / 100 = 30. At mZoom 50 the crop
     * is 1500 per side, which leaves 1000 px, the full 4x.
     */
    private void handleZoom(boolean isZoomIn) {
        try {
            float maxZoom = mCameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            int step = 1;
            // Zooming in is capped at 50, and the else branch never lets mZoom drop below 0.
            if (isZoomIn && mZoom < 50) {
                step = 1;
                mZoom += step;
            } else if (mZoom > 0) {
                step = -1;
                mZoom += step;
            }

            Rect rect = mCameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE); //获取成像区域rect
            int wAdd = (int) ((rect.width() - rect.width() / maxZoom) / 100);
            int hAdd = (int) ((rect.height() - rect.height() / maxZoom) / 100);
            int cropWidth = wAdd * mZoom;
            int cropHeight = hAdd * mZoom;
            Log.d(TAG, "handleZoom: " + "cropW: " + cropWidth + ", cropH: " + cropHeight);
            zoomRect= new Rect(rect.left + cropWidth, rect.top + cropHeight, rect.right - cropWidth, rect.bottom - cropHeight);
            // The crop stays in the preview builder, so later flash and focus requests keep the
            // zoom.
            mPreviewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            mCameraSession.setRepeatingRequest(mPreviewRequestBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }



    /**
     * The reader is sized to captureSize. The listener runs on the background handler and posts
     * the write as a separate message on the same thread, so writes happen one at a time.
     */
    private void initReaderAndSurface() {
        mImageReader = ImageReader.newInstance(captureSize.getWidth(), captureSize.getHeight(), ImageFormat.JPEG, 2);
        mImageReader.setOnImageAvailableListener((ImageReader reader) ->{
            mBackgroundHandler.post(() -> {
                writeImageToFile();
            });
        }, mBackgroundHandler);
        mImageReaderSurface = mImageReader.getSurface();
    }

    /**
     * Builds a still request with the current zoom crop and the JPEG orientation, stops the
     * repeating preview, and sends one capture. sessionCaptureCallback restarts the preview
     * afterward. Nothing is sent while the session is null.
     */
    private void capture() {
        try {
            CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            captureBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
            // For example, the back camera with mDisplayRotation 90 gives JPEG_ORIENTATION 180,
            // and the front camera at 90 also gives 180.
            int photoRotation = useFrontCamera ? FRONT_PHOTO_ORIENTATION.get(mDisplayRotation) : BACK_PHOTO_ORIENTATION.get(mDisplayRotation);
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, photoRotation);
            captureBuilder.addTarget(mImageReaderSurface);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON);
            // The torch has to be set on the still request too; it does not carry over from the
            // preview builder.
            if (flashOn)
                captureBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);

            if (mCameraSession != null) {
                mCameraSession.stopRepeating();
                CaptureRequest captureRequest = null;
                // Once the user has tapped to focus, the still request gets the same AF and AE
                // regions and AF mode through getTouch2FocusRequest. Otherwise the template
                // defaults are used.
                if (meterRect != null && focusRect != null) {
                    captureRequest = getTouch2FocusRequest(captureBuilder,focusRect, meterRect);
                } else {
                    captureRequest = captureBuilder.build();
                }
                mCameraSession.capture(captureRequest, sessionCaptureCallback, null);
            }
        } catch (CameraAccessException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early until the view, previewSize and activity all exist. In landscape display
     * rotations it maps the view onto a buffer rect with swapped sides, scales to cover, and
     * rotates. At 180 it only rotates.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        Activity activity = getActivity();
        if (null == mCameraPreview || null == previewSize || null == activity) {
            return;
        }
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        //The RectF holds four float coordinates for a rectangle
        //mCameraPreview 大小
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        //previewSize 大小
        RectF bufferRect = new RectF(0, 0,
                previewSize.getHeight(),
                previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        //旋转角度为 90° 或者 270°时  需要重新设置缓冲区的大小
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            //重置缓冲区的 left top right bottom
            bufferRect.offset(centerX - bufferRect.centerX(),
                    centerY - bufferRect.centerY());
            // 设置 View 的 surface 的放大倍数
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger ratio is used, so the preview fills the view and may be cropped on one
            // axis.
            float scale = Math.max(
                    (float) viewHeight / previewSize.getHeight(),
                    (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            //以中心点 角度为 90*(rotation-2) 旋转
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180, centerX, centerY);
        }
        //设置完边距、放大倍数、旋转角度后，设置 Transform
        mCameraPreview.setTransform(matrix);
    }

    /**
     * Runs on the background thread. Loading view and list updates are posted to the UI thread.
     * The write path depends on the task: a timestamp name under the subway image folder,
     * model.pathOfTemp(), or a timestamp file under the report temp folder.
     */
    private void writeImageToFile() {
        ivFlash.post(new Runnable() {
            @Override
            public void run() {
                BRMLoadingView.getInstance().show();
            }
        });
        File file=null;
        if (model!=null&&model.subway!=null){
            // Only the bare file name is stored here. Later subway steps rebuild the full path
            // from it and save it to the database by name.
            currentTempPath=System.currentTimeMillis()+".png";
            file = new File(BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/image/"+currentTempPath);
        }else if (model != null) {
            currentTempPath = model.pathOfTemp();
            file = new File(currentTempPath);
        } else {
            currentTempPath = BRMSDCardUtils.APP_REPORT_PATH + "temp/" + System.currentTimeMillis() + ".png";
            file = new File(currentTempPath);
        }
        Log.d(TAG, "writeImageToFile: " + currentTempPath);
        // Creates missing parent folders so that FileOutputStream does not fail on a new task
        // folder.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // If no image is ready, the loading view is dismissed and nothing is written.
        Image image = mImageReader.acquireNextImage();
        if (image == null) {
            ivFlash.post(new Runnable() {
                @Override
                public void run() {
                    BRMLoadingView.getInstance().dismiss();
                }
            });
            return;
        }
        // A JPEG image has one plane holding the whole compressed stream, which is copied out as
        // it is.
        ByteBuffer byteBuffer = image.getPlanes()[0].getBuffer();

        byte[] imageData = new byte[byteBuffer.remaining()];
        byteBuffer.get(imageData);
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            //write bytes to file
            fileOutputStream.write(imageData);
        } catch (IOException e) {
            e.printStackTrace();
            ivFlash.post(new Runnable() {
                @Override
                public void run() {
                    BRMLoadingView.getInstance().dismiss();
                }
            });
            return;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The image is closed in finally, so the reader slot is freed even when the write
            // fails. With only two slots, a missed close would stall later captures.
            image.close();
        }
        // 这个方法里面包含了一些更新照片的操作例如更新界面和回写文件等操作
        if (model!=null&&model.subway!=null){
            // Compresses the written file in place. A failure is only logged, and the uncompressed
            // file stays.
            String tempFilePath=BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/image/"+currentTempPath;
            try {
                BRMBitmapUtils.compressImage(tempFilePath,tempFilePath,QUALITY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Records the new name under the owner that matches the task type: the station for
            // types 1 and 4, the current gate for 2, and otherwise the facility plus its line
            // name.
            if (swTaskType==1){
                dbHelper.insertintoPhotoDb(currentTempPath,model.subway.station_id,swPhotoType);
            }else if (swTaskType==4){
                dbHelper.insertintoPhotoDb(currentTempPath,model.subway.station_id,swPhotoType);
            }else if (swTaskType==2){
                dbHelper.insertintoPhotoDb(currentTempPath,subwayStation.gateList.get(currentPositionGate).id,swPhotoType);
                // Gate photos of type 2 also update the stored GPS data, using the current
                // location passed through MapUtil.MCTOLL.
                if (swPhotoType==2){
                    dbHelper.updateStationGpsDb();
                    LatLng latLng=MapUtil.MCTOLL(new LatLng(BRMLocationManager.getInstance().getCurrentLocation().latitude,
                            BRMLocationManager.getInstance().getCurrentLocation().longitude));
                    dbHelper.updateGateGpsDb(latLng,subwayStation.gateList.get(currentPositionGate));
                }
            }else {
                dbHelper.insertintoPhotoDb(currentTempPath,subwayStation.swLineList.get(swLineIndex).facilityList.get(swFacilityIndex).id,swPhotoType,subwayStation.swLineList.get(swLineIndex).swLineName);
            }
            // Reloads subwayStation from the database, so the loops below see the list that now
            // includes the new photo.
            findDataByDB(model.subway.id,model.subway.station_id);
            if (swTaskType==1){
                for (SWMCollectPage.SubwayStation.PhotoType photoType : subwayStation.stationPhotoTypeList) {
                    if (photoType.photoType==swPhotoType){
                        String[] swPhotoPaths=new String[photoType.photoPath.size()];
                        swPhotoNames=new String[photoType.photoPath.size()];
                        for (int i = 0; i < swPhotoPaths.length; i++) {
                            swPhotoNames[i]=photoType.photoPath.get(i);
                            swPhotoPaths[i]=BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/image/"+photoType.photoPath.get(i);
                        }
                        // 使用Handler确保UI更新和滚动Item在同一个线程中运行
                        Handler handler = new Handler(Looper.getMainLooper());
                        // The update is posted to the main looper after 100 ms. It replaces the
                        // list, refreshes the adapter and scrolls to the last item.
                        handler.postDelayed(() -> {
                            updateImageData(swPhotoPaths);
                            imageAdapter.notifyDataSetChanged();
                            int newItemPosition = swPhotoPaths.length - 1;
                            if (newItemPosition >= 0) {
                                rvImage.scrollToPosition(newItemPosition);
                            }
                        }, 100);// 适当的延时，考虑UI线程和数据绑定的时间
                    }
                }
            }else if (swTaskType==2){
                for (SWMCollectPage.SubwayStation.PhotoType photoType : subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList) {
                    if (photoType.photoType==swPhotoType){
                        String[] swPhotoPaths=new String[photoType.photoPath.size()];
                        swPhotoNames=new String[photoType.photoPath.size()];
                        for (int i = 0; i < swPhotoPaths.length; i++) {
                            swPhotoNames[i]=photoType.photoPath.get(i);
                            swPhotoPaths[i]=BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/image/"+photoType.photoPath.get(i);
                        }

                        getActivity().runOnUiThread(() -> {
                            updateImageData(swPhotoPaths);
                            imageAdapter.notifyDataSetChanged();
                            int newItemPosition = swPhotoPaths.length - 1;
                            if (newItemPosition >= 0) {
                                rvImage.scrollToPosition(newItemPosition);
                            }
                        });

                    }
                }
            }else if(swTaskType==4){//拍摄票号
                String[] swPhotoPaths=new String[subwayStation.uploadTicketPhoto.photoPath.size()];
                swPhotoNames=new String[subwayStation.uploadTicketPhoto.photoPath.size()];
                for (int i = 0; i < swPhotoPaths.length; i++) {
                    swPhotoNames[i]=subwayStation.uploadTicketPhoto.photoPath.get(i);
                    swPhotoPaths[i]=BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/image/"+subwayStation.uploadTicketPhoto.photoPath.get(i);
                }
                getActivity().runOnUiThread(() -> {
                    updateImageData(swPhotoPaths);
                    imageAdapter.notifyDataSetChanged();
                    int newItemPosition = swPhotoPaths.length - 1;
                    if (newItemPosition >= 0) {
                        rvImage.scrollToPosition(newItemPosition);
                    }
                });
            }
            else {
                for (SWMCollectPage.SubwayStation.PhotoType photoType : subwayStation.swLineList.get(swLineIndex).facilityList.get(swFacilityIndex).photoTypes) {
                    if (photoType.photoType==swPhotoType){
                        String[] swPhotoPaths=new String[photoType.photoPath.size()];
                        swPhotoNames=new String[photoType.photoPath.size()];
                        for (int i = 0; i < swPhotoPaths.length; i++) {
                            swPhotoNames[i]=photoType.photoPath.get(i);
                            swPhotoPaths[i]=BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/image/"+photoType.photoPath.get(i);
                        }
                        getActivity().runOnUiThread(() -> {
                            updateImageData(swPhotoPaths);
                            imageAdapter.notifyDataSetChanged();
                            int newItemPosition = swPhotoPaths.length - 1;
                            if (newItemPosition >= 0) {
                                rvImage.scrollToPosition(newItemPosition);
                            }
                        });
                    }
                }
            }
            // Writes GPS EXIF data into the subway photo, using the same full path the compress
            // step used.
            ExifUtil.updateGpsInfo(BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/image/"+currentTempPath);
        }
        else {
            // Default final path. It is used as is when shootType matches none of the cases.
            String outPutFile = BRMSDCardUtils.APP_REPORT_PATH + "temp/" + System.currentTimeMillis() + ".png";
            // Chooses the final file by shootType: 0 is a station photo, 1 a time photo, 2 a price
            // photo, 3 and 6 the report image folder, and 4 and 5 a timestamp name inside
            // busStationImagePath.
            switch (shootType) {
                case 0:
                    // stationType 0 uses the start picture path, 1 uses the path argument, and any
                    // other value uses the end picture path.
                    if (stationType == 0) {
                        outPutFile = model.pathOfStartPic();

                    } else if (stationType == 1) {
                        outPutFile = pathName;
                    } else {
                        outPutFile = model.pathOfEndPic();
                    }
                    break;
                case 1:
                    outPutFile = model.pathOfTimePic();
                    break;
                case 2:
                    outPutFile = model.pathOfPricePic();
                    break;
                case 3:
                case 6:
                    // 整治报告相关照片放到固定路径下
                    outPutFile = BRMSDCardUtils.APP_REPORT_PATH +"image/"+ System.currentTimeMillis() + ".png";
                    break;
                case 4:
                    // 车站图片直接在车站图片界面读取本地目录显示
                    outPutFile = busStationImagePath + System.currentTimeMillis() + ".png";
                    break;
                case 5:
                    // 车站图片直接在车站图片界面读取本地目录显示
                    outPutFile = busStationImagePath + System.currentTimeMillis() + ".png";
                    break;
            }
            try {
                // Re-encodes the temp capture into the final file. On failure it only logs, and
                // the EXIF step still runs on outPutFile.
                BRMBitmapUtils.compressImage(currentTempPath, outPutFile, QUALITY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ExifUtil.updateGpsInfo(outPutFile);
            final String uploadPath = outPutFile;
            // Reloads the list to show, either from the model, or by listing the report or bus
            // folders. For an unmatched shootType, paths keeps its previous value.
            switch (shootType) {
                case 0:
                    if (stationType == 0) {
                        paths = model.pathOfStartPiclist();
                    } else if (stationType == 1) {
                        // With stationType 1 the list holds only the newest photo.
                        String[] temp = {outPutFile};
                        // 这里显示
                        paths = temp;
                    } else {
                        paths = model.pathOfEndPiclist();
                    }
                    break;
                case 1:
                    paths = model.pathOfTimePiclist();
                    break;
                case 2:
                    paths = model.pathOfPricePiclist();
                    break;
                case 3:
                case 6:
                    paths = getReportImages();
                    break;
                case 4:
                    // 这里只负责从文件系统中获取图片
                    paths = getBusImages();
                    // 后台上传照片
                    threadPoolExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            uploadPicture(uploadPath);
                        }
                    });
                    break;
                case 5:
                    // 这里只负责从文件系统中获取图片
                    paths = getBusImages();
                    // 后台上传照片
                    threadPoolExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            uploadPicture(uploadPath);
                        }
                    });
                    break;
            }

            // The list is replaced on the UI thread. updateImageData may close the page or show
            // the limit dialog, and both must run there.
            getActivity().runOnUiThread(() -> {

                // 这里确保拍摄的时候曾经删除了图片就删除之前，并且不影响最新的图片拍摄
                updateImageData(paths);
                imageAdapter.notifyDataSetChanged();
                int newItemPosition = paths.length - 1;
                if (newItemPosition >= 0) {
                    rvImage.scrollToPosition(newItemPosition);
                }
            });
        }
        // Dismisses the loading view shown at the start of the write, after the success path of
        // either branch.
        ivFlash.post(new Runnable() {
            @Override
            public void run() {
                BRMLoadingView.getInstance().dismiss();
            }
        });

    }

    // 刷新图片数据列表
    private void updateImageData(String[] newPaths) {
        // Replaces the contents of the shared list, which the adapter also reads. updatePaths
        // rebuilds the viewer config from that list. Only an exact match with maxPhotoSize hides
        // the shutter: a limit of 1 closes the page at once, larger limits ask first.
        imageData.clear();
        imageData.addAll(Arrays.asList(newPaths));
        imageAdapter.updatePaths(newPaths);
        if (imageData.size() == maxPhotoSize) {
            ivCapture.setVisibility(View.INVISIBLE);
            if (maxPhotoSize == 1) {
                onBackPressedSupport();
            } else {
                showPhotoReachMaxDialog();
            }
        }
    }

    /**
     *整治报告界面获取照片列表
     */
    public String[] getReportImages(){
        // 在此处访问图片地址，需要遍历目标路径中所有的图片
        String outPutPath = BRMSDCardUtils.APP_REPORT_PATH +"image/";
        // Lists every file in the report image folder in the order listFiles returns them. A
        // missing folder gives an empty array.
        String[] paths;
        File file = new File(outPutPath);
        if (file.exists()) {
            File[] files = file.listFiles();
            paths = new String[files.length];
            int index = 0;
            for (File file1 : files) {
                // 显示的数据项暂时不考虑倒序，只考虑正序
                paths[index]=file1.getAbsolutePath();
                index+=1;
            }
            return paths;
        }
        paths = new String[0];
        return paths;
    }

    /**
     * 车辆信息采集图片详情中获取照片
     * @return 已经存在的照片组成一个状态数组
     */
    private String[] getBusImages() {
        // Lists the bus station folder oldest first, by modification time. A missing folder gives
        // an empty array.
        String outputPath = busStationImagePath;
        String[] path;
        if (new File(outputPath).exists()) {
            File[] files = orderFileByName(outputPath);
            path = new String[files.length];
            int index = 0;
            for (File file : files) {
                path[index] = file.getAbsolutePath();
                index += 1;
            }
            return path;

        }
        path =new String[0];
        return path;
    }

    /**
     * Sorts by lastModified ascending. It compares the sign of the long difference instead of
     * casting it to int, so large time gaps cannot wrap around.
     */
    public static File[] orderFileByName(String path) {
        File fileDir = new File(path);
        File[] files = fileDir.listFiles();
        Arrays.sort(files, (o1, o2) -> {
            long diff = o1.lastModified() - o2.lastModified();
            if (diff > 0)
                return 1;
            else if (diff == 0)
                return 0;
            else
                return -1;
        });
        return files;
    }
    // ExecutorService 发起网络请求访问 后台的线程
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(3, 10, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(1000));

    /**
     * Thumbnail strip over the shared photo list. It reads page fields such as model,
     * maxPhotoSize, swPhotoNames and dbHelper directly, and opens the full-screen viewer on a tap.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {


        private int type = 0;
        private List<String> paths;
        private Context context;
        public TransferConfig imageConfig;
        /**
         * Number of slots shown. The three-argument constructor sets it to maxPhotoSize, so empty
         * slots show a placeholder. For subway tasks, updateCofing resets it to the list size.
         */
        public int count = 5;

        public RecyclerView recyclerView;

        /**
         * type is set from the page's stationType field.
         */
        public ImageAdapter(List<String> paths, Context context, int type, RecyclerView rv) {
            this.paths = paths;
            this.context = context;
            this.type = stationType;
            this.recyclerView = rv;
            updateCofing();
        }

        public ImageAdapter(List<String> paths, Context context, RecyclerView rv) {
            this.paths = paths;
            this.context = context;
            this.recyclerView = rv;
            this.count = maxPhotoSize;
            updateCofing();
        }

        public void updatePaths(String[] newPaths) {
            updateCofing();
        }


        /**
         * Rebuilds the viewer config from the current list, prefixing each path with "file:/" for
         * source and thumbnail URLs. It then binds the config to the R.id.image views in the
         * recycler, so it must rerun after every list change.
         */
        public void updateCofing() {
            if (model!=null&&model.subway!=null){
                count = paths.size();
            }
            List<String> conf = new ArrayList<>();

            for (String mimg : paths) {
                conf.add("file:/" + mimg);
            }

            imageConfig = TransferConfig.build()
                    .setSourceImageList(conf)
                    .setThumbnailImageList(conf)
                    .setMissPlaceHolder(R.mipmap.ic_empty_photo)
                    .setErrorPlaceHolder(R.mipmap.ic_empty_photo)
                    .setProgressIndicator(new ProgressBarIndicator())
                    .setIndexIndicator(new NumberIndexIndicator())
                    .setJustLoadHitImage(true)
                    .bindRecyclerView(recyclerView, R.id.image);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(context).inflate(R.layout.item_photo_new, parent, false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
            // Slots past the end of the list, or with an empty path, get the placeholder and no
            // click handlers.
            if (!paths.isEmpty() && position < paths.size() && !paths.get(position).isEmpty()) {
                holder.setData(paths.get(position));
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is checked again at click time, because deletes may have
                        // shortened the list since binding.
                        if (position < paths.size()) {
                            imageConfig.setNowThumbnailIndex(position);
                            transferee.apply(imageConfig).show();

                        }
                    }
                });

                // 点击照片旁边的删除button删除照片
                holder.ivDeletePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String picPath = paths.get(position);
                        if (model!=null&&model.subway!=null){
                            // The database row is deleted by the name at the same index, and the
                            // file and list entry are removed only if that succeeds. swPhotoNames
                            // is rebuilt without that index so it stays aligned with the list.
                            if (dbHelper.deletePhoto(swPhotoNames[position])){
                                BRMSDCardUtils.deleteFile(picPath);
                                BRMToast.showToast(getActivity(),"删除成功");
                                paths.remove(position);
                                List<String> names = new ArrayList<>(Arrays.asList(swPhotoNames));
                                names.remove(position);
                                swPhotoNames = names.toArray(new String[0]);
                                updateCofing();
                                notifyDataSetChanged();
                            }
                        }else {
                            // The server delete runs in the background with the content id read
                            // here from the EXIF model tag, before the local file is deleted.
                            // The shutter comes back once the list drops below the limit.
                            String contentId = "";
                            try {
                                // The content id is read from the EXIF model tag before the file
                                // is deleted, because the file is its only source. On read failure
                                // it stays the empty string.
                                contentId = new ExifInterface(picPath).getAttribute(ExifInterface.TAG_MODEL);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            final String content = contentId;
                            threadPoolExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    removePicture(content);
                                }
                            });
                            File file = new File(picPath);
                            if (file.exists()) {
                                file.delete();
                            }
                            paths.remove(position);
                            updateCofing();
                            notifyDataSetChanged();
                            // Makes the shutter visible again once the list is below the limit.
                            if (paths.size() < maxPhotoSize) {
                                ivCapture.setVisibility(View.VISIBLE);
                            }
                            if (paths.size() == 0) {
                                int currentType = type;
                            }
                        }
                    }
                });
            } else {
                holder.setData(null);
            }
        }

        @Override
        public void onViewRecycled(@NonNull ViewHolder holder) {
            super.onViewRecycled(holder);
            // Frees the thumbnail bitmap when a holder leaves the screen. onBindViewHolder loads a
            // new one on the next bind.
            if (holder.bitmap != null && !holder.bitmap.isRecycled()) {
                holder.bitmap.recycle();
            }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        @Override
        public int getItemCount() {
            // Returns count, not the list size, which is what produces the fixed-slot layout
            // outside the subway flow.
            return count;
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id.
            return position;
        }


        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private ImageView ivDeletePhoto;
            public Bitmap bitmap;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                bitmap = null;
                imageView = itemView.findViewById(R.id.image);
                ivDeletePhoto = itemView.findViewById(R.id.delete_photo);
            }

            /**
             * A null path hides the delete button and shows the black placeholder. Otherwise a
             * reduced bitmap is decoded and kept so that onViewRecycled can free it.
             */
            public void setData(String data) {
                if (data == null) {
                    ivDeletePhoto.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.bg_photo_black);
                } else {
                    ivDeletePhoto.setVisibility(View.VISIBLE);
                    bitmap = getBitmapRgb565(data);
                    imageView.setImageBitmap(bitmap);
                }
            }


        }
    }

    // 功能 选择好的图片展示在界面上
    protected Transferee transferee;


    /**
     * Delegates to BRMBitmapUtils.getSmallBitmap, which gives the bitmap each thumbnail shows.
     */
    public Bitmap getBitmapRgb565(String photoPath) {
        Bitmap bitmap = null;
        bitmap = BRMBitmapUtils.getSmallBitmap(photoPath);
        return bitmap;
    }


    /**
     * Confirm closes the page through a zero-delay post to the main looper. Cancel leaves the page
     * open with the shutter still hidden, so photos can only be removed.
     */
    private void showPhotoReachMaxDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Handler handler = new Handler(Looper.getMainLooper());
                // 在一定延时后执行更新UI的代码
                handler.postDelayed(() -> {
                    onBackPressedSupport();
                }, 0); // 调整延迟时间.
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        String message = String.format("已拍摄%d张照片, 最高拍摄%d张照片\n是否完成拍摄？", maxPhotoSize, maxPhotoSize);
        builder.setMessage(message);
        builder.setTitle("提示");
        builder.show();
    }

    /**
     * Runs on a pool thread. It sends the file with token, city, current coordinates, protocol
     * version and task id. A missing file goes straight to delUploadFail, with no request sent.
     */
    private void uploadPicture(final String pathName) {
        File uploadFile = new File(pathName);
        if (client == null) {
            client = new BRMHttpClient();
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qt", "upload_picture");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("y", "" + BRMLocationManager.getInstance().getCurrentLocation().latitude);
        params.put("x", "" + BRMLocationManager.getInstance().getCurrentLocation().longitude);
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("task_id", "" + taskId);
        BRMRequestParams reqParams = new BRMRequestParams();
        try {
            if (uploadFile.exists()){
                Log.d(TAG, "file exists: ");
                reqParams.put("file_name", uploadFile);
            } else {
                delUploadFail(pathName);
                return;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // The request is sent to BRMUrlDefine.MAIN_URL; the qt parameter "upload_picture" names
        // the operation.
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL,reqParams,params);

        // The request is synchronous and runs on the pool thread. When errno is 0, the returned
        // content id is written into the file's EXIF, where the delete later reads it back. Any
        // failure deletes the local file and refreshes the bus image list.
        client.syncPostWithFile(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(final int statusCode, JSONObject response) {
                try {
                    if (response != null && (response.getInt("errno") == 0)) {
                        //我们在更新图片的同时需要更新对应的gps数据；
                        // 获取 Exif 接口, 主要目的是关联上传图片和下载返回图片
                        String contentId = response.getString("content");
                        // Stores the returned content id in the file's EXIF data; a later delete
                        // reads it from there.
                        ExifUtil.updateGpsInfo(pathName, contentId);
                    } else if (response != null && (response.getInt("errno") > 0)) {
                        delUploadFail(pathName);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    delUploadFail(pathName);
                }

            }

            @Override
            protected void onFailure(final int statusCode, Throwable arg2, Object arg3) {
                delUploadFail(pathName);
            }
        });

    }

    /**
     * Deletes the local file, then shows a toast on the UI thread and reloads the bus folder into
     * the list. Any exception, including a page with no activity, is dropped.
     */
    private void delUploadFail(final String pathName) {
        try {
            File uploadFile = new File(pathName);
            if (uploadFile.exists()) {
                uploadFile.delete();
            }
            getActivity().runOnUiThread(() -> {
                BRMToast.showToast(getActivity(), "文件系统异常，请稍后重试");
                paths = getBusImages();
                updateImageData(paths);
                imageAdapter.notifyDataSetChanged();
                int newItemPosition = paths.length - 1;
                if (newItemPosition >= 0) {
                    rvImage.scrollToPosition(newItemPosition);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Asks the server to delete the picture by content id, sent as file_name. The call is
     * synchronous on a pool thread, and its result changes nothing locally, because the file has
     * already been removed.
     */
    private void removePicture(final String content) {
        if (client == null) {
            client = new BRMHttpClient();
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qt", "delete_picture");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("y", "" + BRMLocationManager.getInstance().getCurrentLocation().latitude);
        params.put("x", "" + BRMLocationManager.getInstance().getCurrentLocation().longitude);
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("task_id", "" + taskId);
        params.put("file_name", "" + content);
        BRMRequestParams reqParams = new BRMRequestParams();

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, reqParams, params);

        client.syncPostWithFile(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(final int statusCode, JSONObject response) {
                try {
                    if (response != null && (response.getInt("errno") == 0)) {

                    } else if (response != null && response.getInt("errno") > 0) {
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            protected void onFailure(final int statusCode, Throwable arg2, Object arg3) {

            }
        });

    }
    /**
     * Changes the builder it is given, so the preview builder keeps the AF mode, control mode and
     * regions for later builds. Regions are set only when the camera reports at least one region
     * for that routine. The trigger is reset to IDLE before building.
     */
    public CaptureRequest getTouch2FocusRequest(CaptureRequest.Builder builder, MeteringRectangle focusRect,MeteringRectangle meterRect) {
        int CONTROL_AF_MODE = getValidAFMode(CaptureRequest.CONTROL_AF_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CONTROL_AF_MODE);
        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        if (mFocusArea == null) {
            mFocusArea = new MeteringRectangle[1];
            mFocusArea[0] = focusRect;
        } else {
            mFocusArea[0] = focusRect;
        }

        if (mMeteringArea == null) {
            mMeteringArea = new MeteringRectangle[1];
            mMeteringArea[0] = meterRect;
        } else {
            mMeteringArea[0] = meterRect;
        }


        if(isMeteringSupport(true))
        {
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, mFocusArea);
        }
        if(isMeteringSupport(false))
        {
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, mMeteringArea);
        }
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        return builder.build();
    }

    /**
     * Returns AUTO when the camera lists it. Otherwise it returns the first listed AF mode and
     * logs the substitution.
     */
    private int getValidAFMode(int desiredAfMode) {
        int[] availableAfModes = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

        for (int mode : availableAfModes) {
            if (mode == desiredAfMode) {
                return desiredAfMode;
            }
        }
        Log.i(TAG, "not support af mode:" + desiredAfMode + " use mode:" + availableAfModes[0]);
        return availableAfModes[0];
    }
    /**
     * One-element arrays reused for every focus request. Only their single entry is replaced.
     */
    private MeteringRectangle[] mFocusArea;
    private MeteringRectangle[] mMeteringArea;
    /**
     * A maximum of 0 regions means the camera ignores region settings for that routine, so none
     * are set.
     */
    private boolean isMeteringSupport(boolean isFocus) {
        int maxRegion = 0;
        if (isFocus) {
            maxRegion = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        }
        else
        {
            maxRegion = mCameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
        }
        return maxRegion > 0;
    }

    private void initDB(BRMTaskModel model2) {
        initFile(model2);

    }

    /**
     * There are three cases. A missing subway folder gets the image folder and a new database. An
     * existing folder without a database gets a new one. An existing database is only opened. New
     * databases get their tables and data from model.subway.
     */
    private void initFile(BRMTaskModel model2) {
        File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(file,model.subway.id);
        if (!file.exists()) {
            file.mkdirs();
            file = new File(file,"subway.db");
            new File(file.getParentFile(),"image").mkdirs();
            try {
                if (!file.exists()) {
                    file.createNewFile();
                    dbHelper=new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/subway.db",getActivity(),model.subway);
                    dbHelper.createTable();
                    dbHelper.initData(model.subway);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file = new File(file,"subway.db");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    dbHelper=new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/subway.db",getActivity(),model.subway);
                    dbHelper.createTable();
                    dbHelper.initData(model.subway);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else {
                dbHelper=new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH+model.subway.id+"/subway.db",getActivity(),model.subway);
            }
        }
    }

    /**
     * Replaces subwayStation with a fresh object filled from the database. Subway type 5 passes an
     * extra true flag to findStationById.
     */
    private void findDataByDB(String swId, String stationId) {
        subwayStation=new SWMCollectPage.SubwayStation();
        if (model.subway.type==5){
            dbHelper.findStationById(getActivity(),swId,stationId,subwayStation,true);
        }else {
            dbHelper.findStationById(getActivity(),swId,stationId,subwayStation);
        }
    }
}

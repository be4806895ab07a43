/*
 * Drives the subway exit collection screen for one task. It opens or creates a per-task SQLite
 * file under the subway storage folder, loads the station and its exits into subwayStation, and
 * shows a horizontal exit list above a vertical list of photo categories for the selected exit.
 * currentPositionGate is the shared cursor: every dialog, map save, memo edit and photo capture
 * acts on gateList at that index. Each database change is followed by a reload through
 * findDataByDB and an adapter refresh. Two map views take turns being active: the embedded exit
 * map and a full-screen point picker. Photo capture runs through other pages or camera intents,
 * and the results come back into onActivityResult or onFragmentResult, which store the photo row
 * and reload.
 */
package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.collectdata.page.SWMCollectPage.SubwayStation;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.basicwork.mapview.BusRichManMapViewControl;
import com.baidu.map.busrichman.basicwork.panorama.manager.DeviceWifiManager;
import com.baidu.map.busrichman.basicwork.panorama.page.SubwayExitPanoramaPage;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.utils.GlideUtil;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.storage.SP;
import com.baidu.map.busrichman.framework.utils.BRMBitmapUtils;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.BRMSaveUtil;
import com.baidu.map.busrichman.framework.utils.CameraUtil;
import com.baidu.map.busrichman.framework.utils.ExifUtil;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.map.busrichman.framework.utils.ScreenUtils;
import com.baidu.map.busrichman.framework.utils.ViewUtil;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressBarIndicator;
import com.hitomi.tilibrary.transfer.TransferConfig;
import com.hitomi.tilibrary.transfer.Transferee;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Handles its own bottom-bar and map buttons as the click listener; the single onClick switch
 * dispatches by view id.
 */
public class SWMExitCollectPage extends BRMBasePage implements View.OnClickListener {

    /**
     * Task being collected, taken from the "taskModel" argument. It is static, so every instance
     * and the inner adapters share it, and they build image paths from mModel.subway.id; a newly
     * opened instance replaces it.
     */
    public static BRMTaskModel mModel;

    private BRMTitleBar brmTitleBar;
    private ConstraintLayout clMap;
    private TextureMapView mapBackground;
    private TextView tvMapBackSave;
    private ImageView ivLocationBackground;
    private ConstraintLayout clContent;

    private ScrollView scrollView;
    private RecyclerView rvGateList;

    private TextureMapView mapGate;
    private ImageView ivLocationGate;
    private TextView tvExitType;
    private RecyclerView rvGatePhoto;
    private View viewBottom;
    private LinearLayout llCompontButtons;
    private TextView btnMemo;
    private EditText editMemoInfo;
    private Button btnCommitMemo;
    private LinearLayout collectViewChangeStation; //数据采集底部的核对
    private LinearLayout collectViewAddStation; //数据采集底部的加口
    private LinearLayout collectViewDeleteStation; //数据采集底部的删口
    private LinearLayout collectViewGpsStation; //数据采集底部的选点
    private ImageView collectViewChangTipsEdit; //核对是否填写信息
    private ImageView collectViewGPSStationEdit; //选点是否填写信息

    /**
     * Full-screen image viewer reused by every PhotoAdapter; each adapter applies its own
     * TransferConfig before showing it.
     */
    protected Transferee transferee;

    /**
     * Keeps the capture state that onActivityResult needs. If the page is recreated while the
     * camera or picker is open, the restored tempFile names the file to read and
     * currentPositionGate the exit to attach it to. onCreateView reads these keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempFile", this.tempFile);
        outState.putInt("currentPhotoType", this.currentPhotoType);
        outState.putBoolean("stationPhoto", this.stationPhoto);
        outState.putInt("swTaskType", this.swTaskType);
        outState.putInt("currentPositionGate", this.currentPositionGate);
    }

    private GateAdapter gateAdapter;
    private PhotoTypeAdapter gatePhotoAdapter;
    /**
     * Index into subwayStation.gateList of the selected exit. Nearly every handler reads it, a tap
     * in GateAdapter sets it and refreshGate resets it to 0; callers check the list size before
     * indexing with it.
     */
    private int currentPositionGate = 0;

    private BitmapDescriptor bitmapDescriptor;
    /**
     * Marker on the picker map; updateGateOvShow removes it before adding a new one, so at most
     * one marker is shown.
     */
    private Overlay gateOv;
    /**
     * Point tapped on the picker map but not yet saved. Null means no new tap since the picker
     * opened, which sends the save button down its keep-current-position branch.
     */
    private LatLng currentLatLng;

    private SubwayDBHelper dbHelper;
    private SubwayStation subwayStation;
    /**
     * Scratch values for the closure date fields of whichever exit dialog is open. The verify
     * dialog seeds them from the exit, the add dialog clears them to empty strings, and the date
     * pickers overwrite them.
     */
    private String closeTime;
    private String openTime;

    /**
     * Holds the add or verify dialog most recently built; the submit handlers cancel it when they
     * finish.
     */
    private AlertDialog addGateDialog;
    private AlertDialog markDialog;

    /**
     * Inflated once and reused; onCreateView detaches it from any previous parent before returning
     * it again.
     */
    private View mView;

    // 定位相关
    private MyLocationData myLocationData;
    /**
     * Heading in whole degrees for the location dot. It stays 90 until a sensor event moves it by
     * more than one degree.
     */
    private int mCurrentDirection = 90;
    /**
     * Last position from onEventMainThread. Both recenter buttons use it, so before the first fix
     * they move the maps to 0,0.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;
    private float mCurrentAccracy;
    /**
     * Sensor reading of the last heading that was applied, used to ignore changes of one degree or
     * less.
     */
    private Double lastX = 0.0;
    private DeviceWifiManager deviceWifiManager;


    /**
     * File name, not a path, of the photo in progress, made from the current time in milliseconds
     * plus .png. It is resolved under the task's image folder when the result arrives.
     */
    private String tempFile = null;

    /**
     * Photo type code of the capture in progress, using the codes from getPhotoType;
     * onActivityResult stores the photo under it.
     */
    private int currentPhotoType = 0;
    /**
     * Chooses whether a result is stored against the station id (true) or the selected exit's id
     * (false); the add-photo handler sets it to false.
     */
    private boolean stationPhoto = false;

    /**
     * Request code for the camera permission prompt, answered in onRequestPermissionsResult.
     */
    private static final int INIT_REQUEST_PERMISSIONS_CAMERA = 2;

    /**
     * Request code for the system camera path opened from the photo rule dialog in shootCamera.
     */
    private static final int STATION_PHOTO_RESULT = 100;

    private static final int PICK_CODE = 2001;

    /**
     * Compression quality handed to BRMBitmapUtils.compressImage for saved photos.
     */
    private static final int QUALITY = 90;

    /**
     * Passed to CameraPage; set to 2 when adding an exit photo and to 4 on the type 22 camera
     * path.
     */
    private int swTaskType;

    /**
     * Passed unchanged to CameraPage; nothing in this class changes it from 0.
     */
    public int swLineIndex = 0;

    /**
     * Passed unchanged to CameraPage alongside swLineIndex; nothing in this class changes it from
     * 0.
     */
    public int swFacilityIndex = 0;

    /**
     * Loop flag for the Wi-Fi retry thread started by connectWifiOld. onPause and onDestroy set it
     * false, which ends the loop at its next check.
     */
    private boolean start = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the capture state written by onSaveInstanceState, so a photo result delivered
        // after recreation still finds its file and exit.
        if (savedInstanceState != null) {
            this.tempFile = savedInstanceState.getString("tempFile");
            this.currentPhotoType = savedInstanceState.getInt("currentPhotoType");
            this.stationPhoto = savedInstanceState.getBoolean("stationPhoto");
            this.swTaskType = savedInstanceState.getInt("swTaskType");
            this.currentPositionGate = savedInstanceState.getInt("currentPositionGate");
        }
        // The stored flag is set before the dialog is shown, so whichever button is pressed, the
        // notice appears only on the first visit while that flag persists. Refusing closes the
        // page through onBackPressedSupport; accepting does nothing further.
        boolean tag = SP.getPublic().getBoolean("subway_tip", false);
        if (!tag) {
            SP.getPublic().put("subway_tip", true);
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("做任务信息收集提示")
                    .setMessage("为了正常采集地铁站点信息我们需要收集以下信息：\n" + "1.采集界面需要收集用户的实时定位\n" + "2.采集页面需要使用到摄像头拍摄站点照片收集站点照片信息\n").setCancelable(false)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onBackPressedSupport();
                        }
                    }).create();
            dialog.show();
        }


        // When no arguments are present, mModel keeps whatever a previous instance stored in the
        // static field.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mModel = (BRMTaskModel) bundle.getSerializable("taskModel");
        }
        if (mModel != null) {
            // initDB opens or creates the task database; dbHelper stays null if file creation
            // failed, which the next check catches.
            initDB(mModel);
        }
        if (mModel == null || dbHelper == null) {
            BRMToast.showToast(_mActivity, "任务加载失败");
            // The rest of the page reads mModel.subway and the database directly, so without them
            // the page closes instead of building its views.
            finish();
            return null;
        }
        // Reusing mView keeps the already-bound views when the fragment's view is recreated. It
        // must be removed from its old parent first, because a view can have only one parent.
        if (mView == null) {
            mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_subway_exit_collect, null);
        } else {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        ViewUtil.showLocationRightAlert(_mActivity, this);
        return mView;
    }

    @Override
    protected void initLazyView(@Nullable Bundle saveInstanceState) {
        // Skips setup when onCreateView returned no view, which happens when the task or its
        // database failed to load.
        if (getView() == null) {
            return;
        }
        // Order matters here. initView binds views and sets up both maps from mModel; initData
        // registers for EventBus and loads subwayStation; initUI reads subwayStation; initPanorama
        // starts the Wi-Fi retry thread.
        initView();
        initData();
        initUI();
        initPanorama();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The permission check runs on every resume, so the prompt comes back each time the user
        // returns without granting.
        doRequestPermission();
        // The catch covers resumes before the map views are bound. The picker map is resumed only
        // while its layer is visible, matching pauseBmap and collectViewGpsStation, which keep
        // just one map running.
        try {
            mapGate.onResume();
            if (clMap.getVisibility() == View.VISIBLE) {
                mapBackground.onResume();
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapGate != null) {
            mapGate.onPause();
        }
        if (mapBackground != null) {
            mapBackground.onPause();
        }
        // Stops the Wi-Fi retry loop started by connectWifiOld.
        start = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases both map views, stops the retry loop, disconnects through DeviceWifiManager and
        // unregisters from EventBus, undoing the registration made in initData.
        if (mapGate != null) {
            mapGate.onDestroy();
            mapBackground.onDestroy();
        }
        start = false;
        if (deviceWifiManager != null) {
            deviceWifiManager.disconnect();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();
    }

    @Override
    public void onPageInVisible() {
        super.onPageInVisible();
        // Closes the keyboard when another page covers this one, so it does not stay up over the
        // next page.
        hideSoftInput();
    }

    @Override
    public boolean onBackPressedSupport() {
        // Back first closes the point picker and reactivates the exit map; only when the picker is
        // hidden does it leave the page. Returning true always consumes the event. The title bar
        // back button repeats this logic.
        if (clMap.getVisibility() == View.VISIBLE) {
            clMap.setVisibility(View.GONE);
            clContent.setVisibility(View.VISIBLE);
            pauseBmap();
        } else {
            BRMSaveUtil.getInstance().setNeedRefresh(false);
            hideSoftInput();
            finish();
        }
        return true;
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
    }

    private void initView() {
        brmTitleBar = mView.findViewById(R.id.view_title);
        clMap = (ConstraintLayout) mView.findViewById(R.id.cl_map);
        mapBackground = (TextureMapView) mView.findViewById(R.id.map_background);
        tvMapBackSave = (TextView) mView.findViewById(R.id.tv_map_back_save);
        ivLocationBackground = (ImageView) mView.findViewById(R.id.iv_location_background);
        clContent = (ConstraintLayout) mView.findViewById(R.id.cl_content);
        scrollView = (ScrollView) mView.findViewById(R.id.scrollView);
        rvGateList = (RecyclerView) mView.findViewById(R.id.rv_gate_list);
        mapGate = (TextureMapView) mView.findViewById(R.id.map_gate);
        ivLocationGate = (ImageView) mView.findViewById(R.id.iv_location_gate);
        tvExitType = (TextView) mView.findViewById(R.id.tv_exit_type);
        rvGatePhoto = (RecyclerView) mView.findViewById(R.id.rv_gate_photo);
        viewBottom = mView.findViewById(R.id.ic_subway_bottom);
        // The bottom bar controls live in the included bottom layout, so they are looked up on
        // viewBottom rather than mView.
        llCompontButtons = (LinearLayout) viewBottom.findViewById(R.id.ll_compont_buttons);
        btnMemo = (TextView) viewBottom.findViewById(R.id.btn_memo);
        editMemoInfo = viewBottom.findViewById(R.id.edit_memo);
        btnCommitMemo = viewBottom.findViewById(R.id.btn_commit_memo);
        collectViewChangeStation = viewBottom.findViewById(R.id.collect_view_change_station);
        collectViewAddStation = viewBottom.findViewById(R.id.collect_view_add_station);
        collectViewDeleteStation = viewBottom.findViewById(R.id.collect_view_delete_station);
        collectViewGpsStation = viewBottom.findViewById(R.id.collect_view_gps_station);
        collectViewGpsStation.setVisibility(View.VISIBLE);

        collectViewChangTipsEdit = viewBottom.findViewById(R.id.collect_view_chang_tips_edit);
        collectViewGPSStationEdit = viewBottom.findViewById(R.id.collect_view_gps_station_edit);

        brmTitleBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                if (clMap.getVisibility() == View.VISIBLE) {
                    clMap.setVisibility(View.GONE);
                    clContent.setVisibility(View.VISIBLE);
                    pauseBmap();
                } else {
                    BRMSaveUtil.getInstance().setNeedRefresh(false);
                    hideSoftInput();
                    finish();
                }
            }
        });

        brmTitleBar.setOnTitleBarRightClickListener(new BRMTitleBar.OnTitleBarRightClickListener() {

            @Override
            public void onRightClick() {
                Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(wifiSettingsIntent);
            }
        });

        tvMapBackSave.setOnClickListener(this);
        ivLocationBackground.setOnClickListener(this);
        ivLocationGate.setOnClickListener(this);
        btnMemo.setOnClickListener(this);
        btnCommitMemo.setOnClickListener(this);
        collectViewChangeStation.setOnClickListener(this);
        collectViewAddStation.setOnClickListener(this);
        collectViewDeleteStation.setOnClickListener(this);
        collectViewGpsStation.setOnClickListener(this);

        // Both maps are configured here, before initData, reading mModel.subway for their starting
        // view; onCreateView has already checked that mModel is present.
        initMapView();

        initMapViewPassAgeWay();
    }

    private void initData() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Marker icon used by updateGateOvShow; it is created before the picker map can be opened
        // and tapped.
        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker));

        transferee = Transferee.getDefault(getActivity());

        if (mModel != null) {
            // Fills subwayStation from the database; initUI, which runs next, indexes into its
            // gateList.
            findDataByDB(mModel.subway.id, mModel.subway.station_id);
        }
    }

    private void initUI() {
        brmTitleBar.setTitleString(mModel.subway.station_name);

        // Starts in view mode: the memo editor and its commit button are hidden and the memo shows
        // as a button label.
        editMemoInfo.setEnabled(false);
        editMemoInfo.setVisibility(View.GONE);
        btnCommitMemo.setVisibility(View.GONE);
        btnMemo.setVisibility(View.VISIBLE);

        // Only with at least one exit: the type label reads indoor plus the connected market name,
        // or outdoor, and the memo button shows the saved memo, or a prompt naming the exit when
        // the memo is empty. The gate list click and refreshGate repeat these steps.
        if (subwayStation.gateList.size() > 0) {
            if (subwayStation.gateList.get(currentPositionGate).isIntDoor()) {
                tvExitType.setText("室内口|" + subwayStation.gateList.get(currentPositionGate).connectMarketName);
            } else {
                tvExitType.setText("室外口");
            }
            btnMemo.setText("留下" + subwayStation.gateList.get(currentPositionGate).name + "的问题与建议");
            if (!subwayStation.gateList.get(currentPositionGate).memo.isEmpty()) {
                btnMemo.setText(subwayStation.gateList.get(currentPositionGate).memo);
            }
            editMemoInfo.setText(subwayStation.gateList.get(currentPositionGate).memo);
            editMemoInfo.clearFocus();
            editMemoInfo.setVisibility(View.GONE);
        }

        hideSoftInput();
        llCompontButtons.setVisibility(View.VISIBLE);
        viewBottom.setVisibility(View.VISIBLE);

        // Sets the two pending-info flags for the selected exit: one for missing kind, status or
        // floor, one for an unconfirmed position.
        checkCollectTips();
        checkCollectGPS();

        gateAdapter = new GateAdapter(subwayStation.gateList, getActivity());
        rvGateList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        rvGateList.setAdapter(gateAdapter);

        // With no exits the photo adapter is not created here; refreshGate or refreshGate2 creates
        // it once an exit exists.
        if (subwayStation.gateList.size() > 0) {
            gatePhotoAdapter = new PhotoTypeAdapter(getActivity(), subwayStation.gateList.get(currentPositionGate));
            rvGatePhoto.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
            rvGatePhoto.setAdapter(gatePhotoAdapter);
        }
    }

    private void initPanorama() {
        deviceWifiManager = new DeviceWifiManager(getContext());
        connectWifiOld();
    }

    /**
     * Retries DeviceWifiManager.connectOld on a background thread once a second until it succeeds
     * or start turns false. Every tenth failed try triggers a fresh scan: after the tenth
     * one-second sleep i is 10, so scans repeat roughly every ten seconds. A success clears start,
     * which also ends the loop.
     */
    private void connectWifiOld() {
        start = true;
        deviceWifiManager.startScan();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                while (start) {
                    if (!deviceWifiManager.connectOld()) {
                        try {
                            Thread.sleep(1000);
                            i++;
                            if (i % 10 == 0) {
                                deviceWifiManager.startScan();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        start = false;
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Switches back from the picker to the exit map. The picker map is paused and hidden and the
     * exit map resumed, so only one map view runs at a time; collectViewGpsStation does the
     * reverse.
     */
    public void pauseBmap() {
        mapBackground.onPause();
        clMap.setVisibility(View.GONE);
        mapGate.onResume();
    }

    /**
     * Delegates to initFile; the caller checks dbHelper afterwards to detect failure.
     */
    private void initDB(BRMTaskModel model) {
        initFile(model);
    }

    /**
     * Lays out a folder named after mModel.subway.id under APP_SUBWAY_PATH, holding a subway.db
     * file and an image folder for photos. A newly created database file gets its tables and is
     * seeded from mModel.subway; an existing file is only opened, so saved work is kept. If
     * createNewFile throws, dbHelper stays null and onCreateView closes the page.
     */
    private void initFile(BRMTaskModel model) {
        File dir = new File(BRMSDCardUtils.APP_SUBWAY_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File fileDir = new File(dir, mModel.subway.id);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
            // Brand-new task folder: the image folder is made alongside the new database.
            File fileDB = new File(fileDir, "subway.db");
            File imageDir = new File(fileDir, "image");
            imageDir.mkdirs();
            try {
                if (!fileDB.exists()) {
                    fileDB.createNewFile();
                    dbHelper = new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/subway.db", getActivity(), mModel.subway);
                    dbHelper.createTable();
                    dbHelper.initData(mModel.subway);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // The folder exists but the database file is missing, so it is recreated and seeded.
            File fileDB = new File(fileDir, "subway.db");
            if (!fileDB.exists()) {
                try {
                    fileDB.createNewFile();
                    dbHelper = new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/subway.db", getActivity(), mModel.subway);
                    dbHelper.createTable();
                    dbHelper.initData(mModel.subway);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Existing database: it is opened without seeding, so collected data is kept.
                dbHelper = new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/subway.db", getActivity(), mModel.subway);
            }
        }
    }

    /**
     * Replaces subwayStation with a fresh object that dbHelper fills for the given subway id and
     * station id. Because the reference changes, anything holding the old gate list or gate, such
     * as gateAdapter and gatePhotoAdapter, must be handed the new one through updateData, which
     * the refresh methods do.
     */
    private void findDataByDB(String s1, String s2) {
        subwayStation = new SubwayStation();
        dbHelper.findStationById(getActivity(), s1, s2, subwayStation, true);
    }

    /**
     * Shows the verify-needed flag while the selected exit still has kind -1, status -1 or an
     * empty floor, the fields the verify dialog fills in. The size checks keep an out-of-range
     * index from reaching get, and the catch swallows anything else.
     */
    private void checkCollectTips() {
        try {
            int size = subwayStation.gateList.size();
            if (size > 0 && size > currentPositionGate) {
                SubwayStation.Gate s0 = subwayStation.gateList.get(currentPositionGate);
                if (s0.kind == -1 || s0.station_status == -1 || TextUtils.isEmpty(s0.floor)) {
                    collectViewChangTipsEdit.setVisibility(View.VISIBLE);
                } else {
                    collectViewChangTipsEdit.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides whether the selected exit still needs its position set. If the task has no preset
     * position at this index, the flag shows while x and y are both 0. Otherwise it shows while x
     * and y exactly equal the preset longitude and latitude, so a position counts as set only once
     * it differs from the preset. The comparison is exact on doubles, which the save handler's
     * tiny offset relies on.
     */
    private void checkCollectGPS() {
        try {
            int size = subwayStation.gateList.size();
            if (size > 0 && size > currentPositionGate) {
                SubwayStation.Gate s0 = subwayStation.gateList.get(currentPositionGate);
                if (mModel.subway.gatePositons.size() <= currentPositionGate) {
                    if (s0.x == 0 && s0.y == 0) {
                        collectViewGPSStationEdit.setVisibility(View.VISIBLE);
                    } else {
                        collectViewGPSStationEdit.setVisibility(View.GONE);
                    }
                } else {
                    if (s0.x == mModel.subway.gatePositons.get(currentPositionGate).latlng.lng && s0.y == mModel.subway.gatePositons.get(currentPositionGate).latlng.lat) {
                        collectViewGPSStationEdit.setVisibility(View.VISIBLE);
                    } else {
                        collectViewGPSStationEdit.setVisibility(View.GONE);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMapView() {
        // Bottom padding is 145dp, and the compass sits 50dp in from the right edge and 60dp down
        // from the top.
        mapBackground.setPadding(0, 0, 0, ScreenUtils.dip2px(145, getContext()));
        mapBackground.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mapBackground.getMap().showMapPoi(true);
        mapBackground.showZoomControls(false);
        BusRichManMapViewControl busRichManMapViewControl = new BusRichManMapViewControl(mapBackground);
        busRichManMapViewControl.setCompassEnable2(true);
        mapBackground.getMap().setCompassPosition(new Point(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(50, getContext()), ScreenUtils.dip2px(60, getContext())));
        // The view starts on the task's subway coordinates, with y as latitude and x as longitude,
        // as in the LatLng calls elsewhere in this class.
        busRichManMapViewControl.setMapToDefaultView(mModel.subway.y, mModel.subway.x);

        // Any tap, on open map or on a POI, only moves the marker and remembers the point; nothing
        // is written until the save button is pressed.
        mapBackground.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                currentLatLng = latLng;
                updateGateOvShow(currentLatLng);
            }

            @Override
            public void onMapPoiClick(MapPoi mapPoi) {
                currentLatLng = mapPoi.getPosition();
                updateGateOvShow(currentLatLng);
            }
        });

        mapBackground.getMap().setMyLocationEnabled(true);

        // Shows the location dot in normal mode with direction enabled and the default icon;
        // onEventMainThread and onEventSensorChanged feed it.
        MyLocationConfiguration configuration = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
        mapBackground.getMap().setMyLocationConfigeration(configuration);
    }

    /**
     * Keeps one marker: the old overlay is removed before the new one is added, otherwise each tap
     * would leave another marker behind.
     */
    public void updateGateOvShow(LatLng latLng1) {
        if (gateOv != null) {
            gateOv.remove();
        }
        //定义Marker坐标点
        LatLng point = latLng1;
        //构建MarkerOption，用于在地图上添加Marker
        OverlayOptions option = new MarkerOptions().position(point).icon(bitmapDescriptor);
        //在地图上添加Marker，并显示
        gateOv = mapBackground.getMap().addOverlay(option);
    }

    /**
     * Sets up the exit map embedded in the scrolling content; unlike the picker it shows zoom
     * controls.
     */
    private void initMapViewPassAgeWay() {

        mapGate.setPadding(0, 0, 0, ScreenUtils.dip2px(145, getContext()));
        mapGate.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mapGate.getMap().showMapPoi(true);
        mapGate.showZoomControls(true);
        mapGate.getMap().setMyLocationEnabled(true);
        MyLocationConfiguration configuration = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
        mapGate.getMap().setMyLocationConfigeration(configuration);

        BusRichManMapViewControl busRichManMapViewControl = new BusRichManMapViewControl(mapGate);
        busRichManMapViewControl.setCompassEnable2(true);
        mapGate.getMap().setCompassPosition(new Point(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(50, getContext()), ScreenUtils.dip2px(60, getContext())));

        // The map sits inside scrollView, which would otherwise take over vertical drags. On
        // finger down the scroll view is told not to intercept, so the map pans; on finger up
        // interception is allowed again.
        mapGate.getMap().setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN: //禁止父View拦截事件
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP: //解除禁止
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                    default:
                        break;
                }
            }
        });
        busRichManMapViewControl.setMapToDefaultView2(mModel.subway.y, mModel.subway.x);
    }

    /**
     * Maps a photo category title to its numeric type code, the codes used by PhotoTypeAdapter,
     * captureTipMap and the photo table. Titles not listed fall back to 15, the same code as the
     * "other" title. For example, the exit (out) title gives 23 and the surrounding road panorama
     * title gives 25.
     */
    public static int getPhotoType(String typeTitle) {
        int photoType = 0;
        switch (typeTitle) {
            case "地铁线":
                photoType = 0;
                break;
            case "地铁站":
                photoType = 1;
                break;
            case "地铁口":
                photoType = 2;
                break;
            case "公交站":
                photoType = 3;
                break;
            case "站层图、平面图或街区图":
                photoType = 4;
                break;
            case "客服中心":
                photoType = 5;
                break;
            case "银行ATM":
                photoType = 6;
                break;
            case "自动售票机":
                photoType = 7;
                break;
            case "自动充值机":
                photoType = 8;
                break;
            case "便利店":
                photoType = 9;
                break;
            case "卫生间":
                photoType = 10;
                break;
            case "周边信息标牌":
                photoType = 11;
                break;
            case "周边道路":
                photoType = 12;
                break;
            case "关联建筑物信息":
                photoType = 13;
                break;
            case "新路":
                photoType = 14;
                break;
            case "其他":
                photoType = 15;
                break;
            case "AED":
                photoType = 16;
                break;
            case "母婴室":
                photoType = 17;
                break;
            case "票价信息":
                photoType = 18;
                break;
            case "施工等场景说明信息图片":
                photoType = 19;
                break;
            case "出行设施":
                photoType = 20;
                break;
            case "屏蔽门与同侧线路信息":
                photoType = 21;
                break;
            case "地铁票价信息":
                photoType = 22;
                break;
            case "地铁口(出)":
                photoType = 23;
                break;
            case "地铁口(入)":
                photoType = 24;
                break;
            case "周边道路全景":
                photoType = 25;
                break;
            case "名称和运营时间":
                photoType = 26;
                break;
            case "周边设施信息":
                photoType = 27;
                break;
            default:
                photoType = 15;
                break;
        }
        return photoType;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 保存选点并返回
            case R.id.tv_map_back_save:
                clMap.setVisibility(View.GONE);
                clContent.setVisibility(View.VISIBLE);
                // With a newly tapped point, the point is written to the database and mirrored
                // into the in-memory exit (x is longitude, y latitude), and the pending point is
                // cleared.
                if (subwayStation.gateList.size() > 0) {
                    if (currentLatLng != null) {
                        dbHelper.updateGateGpsDb(currentLatLng, subwayStation.gateList.get(currentPositionGate));
                        subwayStation.gateList.get(currentPositionGate).x = currentLatLng.longitude;
                        subwayStation.gateList.get(currentPositionGate).y = currentLatLng.latitude;
                        checkCollectGPS();
                        currentLatLng = null;
                    } else {
                        // No new tap: x and y get a tiny float offset and are written back.
                        // Because checkCollectGPS compares with exact equality, a change of even
                        // one rounding step hides the pending-position flag; whether the offset
                        // survives rounding depends on the coordinate's size, since doubles are
                        // spaced wider at larger values.
                        subwayStation.gateList.get(currentPositionGate).x = subwayStation.gateList.get(currentPositionGate).x + 0.00000000000001f;
                        subwayStation.gateList.get(currentPositionGate).y = subwayStation.gateList.get(currentPositionGate).y + 0.00000000000001f;
                        dbHelper.updateGateGpsDb(new LatLng(subwayStation.gateList.get(currentPositionGate).y, subwayStation.gateList.get(currentPositionGate).x), subwayStation.gateList.get(currentPositionGate));
                        checkCollectGPS();
                    }
                }
                // Returns to the exit map whichever branch ran, including when the station has no
                // exits.
                pauseBmap();
                break;
            case R.id.btn_commit_memo:
                editMemoInfo.setEnabled(false);
                btnCommitMemo.setVisibility(View.GONE);
                llCompontButtons.setVisibility(View.VISIBLE);
                editMemoInfo.setVisibility(View.GONE);
                btnMemo.setVisibility(View.VISIBLE);
                if (subwayStation.gateList.size() > 0) {
                    // The memo is saved to the selected exit's subway_gate row. The in-memory memo
                    // and the button label change only on success, and an empty memo puts the
                    // label back to the prompt naming the exit.
                    if (dbHelper.updateGateOrStationMemo(editMemoInfo.getText().toString(), subwayStation.gateList.get(currentPositionGate).id, "subway_gate")) {
                        subwayStation.gateList.get(currentPositionGate).memo = editMemoInfo.getText().toString();
                        BRMToast.showToast(getActivity(), "保存成功");
                        if (!subwayStation.gateList.get(currentPositionGate).memo.isEmpty()) {
                            btnMemo.setText(subwayStation.gateList.get(currentPositionGate).memo);
                        } else {
                            btnMemo.setText("留下" + subwayStation.gateList.get(currentPositionGate).name + "的问题与建议");
                        }
                    } else {
                        BRMToast.showToast(getActivity(), "保存失败");
                    }
                }
                hideSoftInput();
                break;
            case R.id.btn_memo:
                StatService.onEvent(BRMApplication.getInstance(), "10806", "拍摄出入口-问题与建议点击", 1);
                // Enters edit mode: the bottom action buttons hide while the editor and its commit
                // button show, and the keyboard opens on the editor. btn_commit_memo reverses
                // this.
                editMemoInfo.setEnabled(true);
                btnCommitMemo.setVisibility(View.VISIBLE);
                llCompontButtons.setVisibility(View.GONE);
                editMemoInfo.setVisibility(View.VISIBLE);
                btnMemo.setVisibility(View.GONE);
                editMemoInfo.setFocusable(true);
                showSoftInput(editMemoInfo);
                break;
            case R.id.iv_location_background:
                // Recenters on the last reported location without changing zoom; before any fix
                // that is 0,0.
                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(mCurrentLat, mCurrentLon));
                mapBackground.getMap().setMapStatus(mapStatusUpdate);
                break;
            case R.id.iv_location_gate:
                MapStatusUpdate mapStatusUpdate1 = MapStatusUpdateFactory.newLatLng(new LatLng(mCurrentLat, mCurrentLon));
                mapGate.getMap().setMapStatus(mapStatusUpdate1);
                break;
            case R.id.collect_view_change_station:
                collectViewChangeStation();
                break;
            case R.id.collect_view_add_station:
                collectViewAddStation();
                break;
            case R.id.collect_view_delete_station:
                collectViewDeleteStation();
                break;
            case R.id.collect_view_gps_station:
                collectViewGpsStation();
                break;
        }
    }

    /**
     * Opens the verify dialog for the selected exit, prefilled from it. position and oldGate are
     * captured now, so the submit edits that exit even if the selection changes meanwhile. On
     * submit a floor must be chosen, the fields are written onto the exit object held in gateList,
     * and checkGate requires name, kind and status. A successful update reloads through
     * refreshGate2, which keeps the selection, and refreshes the verify flag.
     */
    private void collectViewChangeStation() {
        StatService.onEvent(BRMApplication.getInstance(), "10809", "地铁任务采集-核实按钮点击", 1);
        final List<SubwayStation.Gate> gates = subwayStation.gateList;
        if (gates.size() > 0) {
            final int position = currentPositionGate;
            final SubwayStation.Gate oldGate = gates.get(position);
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_gate, null);
            ((TextView) view.findViewById(R.id.dialog_title)).setText("核实出入口");
            EditText editText = view.findViewById(R.id.gate_name);
            TextView stationName = view.findViewById(R.id.station_name);
            Button buttonsubmit = view.findViewById(R.id.add_gate_commit);
            stationName.setText("当前地铁站：" + subwayStation.name);
            final RadioGroup radioGroup = view.findViewById(R.id.kind);
            final RadioGroup radioGroupStatus = view.findViewById(R.id.gate_status);

            final LinearLayout timell = view.findViewById(R.id.time_ll);

            final LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_floor);
            final Spinner floorSpinner = view.findViewById(R.id.spinner_exit_floor);
            ll.setVisibility(View.VISIBLE);
            String[] floorNames = getResources().getStringArray(R.array.floor_name);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, floorNames);
            floorSpinner.setAdapter(adapter);
            // The spinner reports a selection once on its own when first laid out. With no saved
            // floor, notClick makes that first report hide the shown item so the field looks
            // empty, without counting as a choice. Any later report records the position and
            // recolors the text; with a saved floor, even the first report records the preselected
            // index.
            final boolean[] notClick = {true};
            // Starts from the exit's saved floor, or -1 when none is saved or its text is not in
            // the floor list.
            final int[] selectIndex = {getSelectFloor()};
            if (selectIndex[0] == -1) {
                notClick[0] = true;
            } else {
                notClick[0] = false;
                floorSpinner.setSelection(selectIndex[0]);
            }
            final String[] floors = floorNames;
            floorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (notClick[0]) {
                        view.setVisibility(View.INVISIBLE);
                    } else {
                        selectIndex[0] = position;
                        ((TextView) view).setTextColor(getResources().getColor(R.color.color_dd));
                    }
                    notClick[0] = false;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            editText.setText(oldGate.name);
            // Radio groups are preset from the stored codes through the GateAdapter mappings. An
            // unset code (-1) maps to -1, which leaves the group with no button checked.
            radioGroup.check(gateAdapter.getKindTypeGroupId(oldGate.kind));
            radioGroupStatus.check(gateAdapter.getGateStatusGroupid(oldGate.station_status));
            // Status 2 is status_close, whose closure-date row starts visible; the listener below
            // shows that row whenever closed is picked and hides it otherwise.
            if (oldGate.station_status == 2) {
                timell.setVisibility(View.VISIBLE);
            }
            radioGroupStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    switch (checkedId) {
                        case R.id.status_close:
                            timell.setVisibility(View.VISIBLE);
                            break;
                        default:
                            timell.setVisibility(View.GONE);
                            break;
                    }
                }
            });

            final TextView closeStartTime = view.findViewById(R.id.open_startTime);
            final TextView closeEndTime = view.findViewById(R.id.open_endTime);

            TextView closeMemo = view.findViewById(R.id.close_memo);
            if (oldGate.closeStartTime != null && !oldGate.closeStartTime.isEmpty()) {
                closeStartTime.setText(oldGate.closeStartTime);
            }
            if (oldGate.closeEndTime != null && !oldGate.closeEndTime.isEmpty()) {
                closeEndTime.setText(oldGate.closeEndTime);
            }
            if (oldGate.closeMemo != null && !oldGate.closeMemo.isEmpty()) {
                closeMemo.setText(oldGate.closeMemo);
            }

            // Seeds the shared date fields from the exit, so submitting without touching the
            // pickers keeps the old dates.
            closeTime = oldGate.closeStartTime;
            openTime = oldGate.closeEndTime;

            // The pickers open on today's date, computed once when the dialog is built.
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            final int year = c.get(Calendar.YEAR);
            final int month = c.get(Calendar.MONTH);
            final int day = c.get(Calendar.DAY_OF_MONTH);

            closeStartTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker months are zero-based, so one is added: year Y,
                            // monthOfYear 2 and day 5 give Y-03-05.
                            closeTime = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                            closeStartTime.setText(closeTime);
                        }
                    }, year, month, day).show();
                }
            });

            closeEndTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            openTime = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                            closeEndTime.setText(openTime);
                        }
                    }, year, month, day).show();
                }
            });

            addGateDialog = new AlertDialog.Builder(getActivity()).setView(view).create();
            addGateDialog.show();
            buttonsubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectIndex[0] == -1) {
                        BRMToast.showToast(getActivity(), "请选择楼层");
                        return;
                    } else {
                        SubwayStation.Gate gate = gates.get(position);
                        gate.id = gates.get(position).id;
                        gate.name = editText.getText().toString().trim();
                        gate.kind = gateAdapter.getKindType(radioGroup.getCheckedRadioButtonId());
                        gate.station_status = gateAdapter.getGateStatus(radioGroupStatus.getCheckedRadioButtonId());
                        // Status 1 is what collectViewAddStation gives a new exit, and it is kept;
                        // any other exit is set to 2 when verified.
                        gate.status = oldGate.status;
                        if (gate.status != 1) {
                            gate.status = 2;
                        }
                        // The floor is stored as the text of the chosen array entry, not its
                        // index; getSelectFloor maps it back.
                        gate.floor = floors[selectIndex[0]];
                        gate.station_id = subwayStation.station_id;
                        gate.closeStartTime = closeTime;
                        gate.closeEndTime = openTime;
                        gate.closeMemo = closeMemo.getText().toString();
                        if (checkGate(gate)) {
                            if (dbHelper.updateGateDb(gate)) {
                                BRMToast.showToast(getActivity(), "修改成功");
                                gateAdapter.refreshGate2();
                                checkCollectTips();
                            }
                        } else {
                            BRMToast.showToast(getActivity(), "请填写完整信息");
                        }
                    }
                    // The dialog closes after any submit except the missing-floor case, which
                    // returns early and leaves it open for a choice.
                    addGateDialog.cancel();
                }
            });
        }
    }

    /**
     * Returns the position of the selected exit's floor text in the floor_name array, or -1 when
     * there are no exits, the floor is empty or the text matches no entry. For example, a floor
     * equal to the third entry gives 2.
     */
    public int getSelectFloor() {
        String[] floorNames = getResources().getStringArray(R.array.floor_name);
        if (subwayStation.gateList != null && subwayStation.gateList.size() > 0) {
            SubwayStation.Gate gate = subwayStation.gateList.get(currentPositionGate);
            if (TextUtils.isEmpty(gate.floor)) {
                return -1;
            }
            for (int i = 0; i < floorNames.length; i++) {
                if (floorNames[i].equals(gate.floor)) {
                    return i;
                }
            }

        }
        return -1;
    }

    /**
     * Builds the same dialog layout as verification, but empty and with no floor preselected.
     * Submitting creates a new exit with status 1 and inserts it only when checkGate passes;
     * refreshGate then reloads and selects the first exit, not the new one.
     */
    private void collectViewAddStation() {
        StatService.onEvent(BRMApplication.getInstance(), "10808", "拍摄出入口-加口按钮点击", 1);
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_gate, null);
        final EditText editText = view.findViewById(R.id.gate_name);
        TextView stationName = view.findViewById(R.id.station_name);
        Button buttonsubmit = view.findViewById(R.id.add_gate_commit);
        ((TextView) view.findViewById(R.id.dialog_title)).setText("加口");
        stationName.setText("当前地铁站：" + subwayStation.name);
        final RadioGroup radioGroup = view.findViewById(R.id.kind);
        final RadioGroup radioGroupStatus = view.findViewById(R.id.gate_status);

        final LinearLayout ll = (LinearLayout) view.findViewById(R.id.ll_floor);
        final Spinner floorSpinner = view.findViewById(R.id.spinner_exit_floor);
        ll.setVisibility(View.VISIBLE);
        String[] floorNames = getResources().getStringArray(R.array.floor_name);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, floorNames);
        floorSpinner.setAdapter(adapter);
        final boolean[] notClick = {true};
        // Stays -1 until the user picks a floor; the first automatic spinner report only hides the
        // shown item, as in the verify dialog.
        final int[] selectIndex = {-1};
        final String[] floors = floorNames;
        floorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (notClick[0]) {
                    view.setVisibility(View.INVISIBLE);
                } else {
                    selectIndex[0] = position;
                    ((TextView) view).setTextColor(getResources().getColor(R.color.color_dd));
                }
                notClick[0] = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        addGateDialog = new AlertDialog.Builder(getActivity()).setView(view)
                .create();
        addGateDialog.show();
        final LinearLayout timell = view.findViewById(R.id.time_ll);

        radioGroupStatus.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.status_close:
                        timell.setVisibility(View.VISIBLE);
                        break;
                    default:
                        timell.setVisibility(View.GONE);
                        break;
                }
            }
        });

        final TextView closeStartTime = view.findViewById(R.id.open_startTime);
        final TextView closeEndTime = view.findViewById(R.id.open_endTime);

        // Clears the shared date fields left over from an earlier verify dialog.
        closeTime = "";
        openTime = "";

        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        final int year = c.get(Calendar.YEAR);
        final int month = c.get(Calendar.MONTH);
        final int day = c.get(Calendar.DAY_OF_MONTH);

        closeStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        closeTime = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                        closeStartTime.setText(closeTime);
                    }
                }, year, month, day).show();
            }
        });

        closeEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        openTime = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                        closeEndTime.setText(openTime);
                    }
                }, year, month, day).show();
            }
        });

        buttonsubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectIndex[0] == -1) {
                    BRMToast.showToast(getActivity(), "请选择楼层");
                    return;
                } else {
                    SubwayStation.Gate gate = new SubwayStation.Gate();
                    gate.kind = -1;
                    gate.station_status = -1;
                    gate.name = editText.getText().toString().trim();
                    // An unchecked radio group maps to -1, which checkGate rejects.
                    gate.kind = gateAdapter.getKindType(radioGroup.getCheckedRadioButtonId());
                    gate.station_status = gateAdapter.getGateStatus(radioGroupStatus.getCheckedRadioButtonId());
                    gate.status = 1;
                    gate.floor = floors[selectIndex[0]];
                    gate.station_id = subwayStation.station_id;
                    if (checkGate(gate)) {
                        dbHelper.insertintoGateDb(gate);
                        gateAdapter.refreshGate();
                    } else {
                        BRMToast.showToast(getActivity(), "请填写完整出入口信息");
                    }
                }

                // The dialog closes after every submit except the missing-floor case.
                addGateDialog.cancel();
            }
        });
    }

    /**
     * Asks for a deletion reason, which must not be blank. On a successful delete, the exit's
     * photo files, as listed by findPathByid after the delete call, are removed from storage, and
     * refreshGate reloads with the first exit selected. Any submit closes the dialog, including
     * the blank-reason case after its toast.
     */
    private void collectViewDeleteStation() {
        StatService.onEvent(BRMApplication.getInstance(), "10807", "拍摄出入口-删口按钮点击", 1);
        if (subwayStation.gateList.size() > 0) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_gate, null);
            TextView stationName = view.findViewById(R.id.station_name);
            Button buttonsubmit = view.findViewById(R.id.delete_gate_commit);
            Button buttoncancelSubmit = view.findViewById(R.id.cancel_delete_gate);
            final EditText editText = view.findViewById(R.id.gate_memo);
            stationName.setText("当前地铁站：" + subwayStation.name);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
            dialog.show();
            buttonsubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (editText.getText() == null || editText.getText().toString().trim().length() <= 0) {
                        BRMToast.showToast(getActivity(), "必须填写删除原因");
                    } else {
                        if (dbHelper.delteGateByid(subwayStation.gateList.get(currentPositionGate).id, editText.getText().toString())) {
                            List<String> list = dbHelper.findPathByid(subwayStation.id, subwayStation.gateList.get(currentPositionGate).id);
                            for (String s : list) {
                                Log.d("deleteFile", "path: " + s);
                                BRMSDCardUtils.deleteFile(s);
                            }
                            gateAdapter.refreshGate();
                        }
                    }
                    dialog.cancel();
                }
            });
            buttoncancelSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * Opens the full-screen picker for the selected exit: the content hides, the exit map pauses
     * and the picker map resumes. The marker starts at the exit's stored x and y, and
     * currentLatLng is cleared, so saving without a tap keeps that position.
     */
    private void collectViewGpsStation() {
        StatService.onEvent(BRMApplication.getInstance(), "10810", "拍摄出入口-选点按钮点击", 1);
        if (subwayStation.gateList.size() > 0) {
            clContent.setVisibility(View.GONE);
            clMap.setVisibility(View.VISIBLE);
            mapGate.onPause();
            mapBackground.onResume();
            currentLatLng = null;
            if (subwayStation.gateList.size() > 0) {
                SubwayStation.Gate s = subwayStation.gateList.get(currentPositionGate);
                updateGateOvShow(new LatLng(s.y, s.x));
            }
        }
    }

    /**
     * Horizontal strip of one photo category's images. paths is the category's own list from the
     * exit model, so a delete here also removes the name from that model. The strip ends with an
     * add slot until the limit in count is reached.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {
        public List<String> paths;
        public Context context;
        /**
         * Number of photos at which the add slot disappears: 10 by default, 2 for type 20, and 6
         * for types 21 and 22.
         */
        public int count = 10;
        public int photoType = 0;
        public RecyclerViewItemClick itemClick;
        public TransferConfig imageConfig;
        public RecyclerView recyclerView;

        public PhotoAdapter(Context context, List<String> paths, int photoType, RecyclerView recyclerView) {
            this.context = context;
            this.paths = paths;
            this.photoType = photoType;
            if (photoType == 20) {
                this.count = 2;
            } else if (photoType == 21) {
                this.count = 6;
            } else if (photoType == 22) {
                this.count = 6;
            }
            this.recyclerView = recyclerView;
            updateCofing();
        }

        public void updateData(List<String> paths) {
            this.paths = paths;
            updateCofing();
        }

        /**
         * Rebuilds the viewer config from the current names, as file URIs under the task's image
         * folder, and binds it to the strip with R.id.image as the view to open from. It has to
         * run after every change to paths, or the viewer would open the wrong image for a
         * position.
         */
        public void updateCofing() {
            List<String> moumen = new ArrayList<>();
            for (String s : paths) {
                moumen.add("file:/" + BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + s);
            }
            imageConfig = TransferConfig.build().setSourceImageList(moumen).setThumbnailImageList(moumen).setMissPlaceHolder(R.mipmap.ic_empty_photo).setErrorPlaceHolder(R.mipmap.ic_empty_photo).setProgressIndicator(new ProgressBarIndicator()).setIndexIndicator(new NumberIndexIndicator()).setJustLoadHitImage(true).bindRecyclerView(recyclerView, R.id.image);
        }

        public void setitemClick(RecyclerViewItemClick itemClick) {
            this.itemClick = itemClick;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = (LayoutInflater.from(context)).inflate(R.layout.item_photo, parent, false);
            return new ViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // A real photo at this position: a tap opens the full-screen viewer at this index, and
            // both the delete icon and the long-press menu remove the photo.
            if (!paths.isEmpty() && position < paths.size() && !paths.get(position).isEmpty()) {
                holder.setData(paths.get(position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (position < paths.size()) {
                            imageConfig.setNowThumbnailIndex(position);
                            transferee.apply(imageConfig).show();
                        } else {
                            itemClick.onItemClick();
                        }
                    }
                });
                holder.deltePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String path = BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + paths.get(position);
                        // The file is deleted only after the database row is removed; if that
                        // fails nothing changes. The list, viewer config and whole strip are then
                        // refreshed, because positions after the removed photo shift.
                        if (dbHelper.deletePhoto(paths.get(position))) {
                            BRMSDCardUtils.deleteFile(path);
                            BRMToast.showToast(getActivity(), "删除成功");
                            paths.remove(position);
                            updateCofing();
                            notifyDataSetChanged();
                        }
                    }
                });

                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The long-press menu offers the same delete path as the icon.
                        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                        popupMenu.getMenuInflater().inflate(R.menu.photo_menu, popupMenu.getMenu());
                        popupMenu.show();
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.delete_photo) {
                                    String path = BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + paths.get(position);
                                    if (dbHelper.deletePhoto(paths.get(position))) {
                                        BRMSDCardUtils.deleteFile(path);
                                        BRMToast.showToast(getActivity(), "删除成功");
                                        paths.remove(position);
                                        updateCofing();
                                        notifyDataSetChanged();
                                    }
                                }
                                return false;
                            }
                        });
                        return false;
                    }
                });

            } else {
                // The trailing add slot, or an empty name, shows the default image. It drops any
                // long-press handler left from a recycled photo holder and forwards taps to
                // itemClick.
                holder.setData(null);
                holder.itemView.setOnLongClickListener(null);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        itemClick.onItemClick();
                    }
                });
            }
        }

        // 未达到上限时多出一个添加照片的条目
        @Override
        public int getItemCount() {
            // With type 20 (count 2): no photos gives 1 item, one photo gives 2 items including
            // the add slot, and two photos give exactly 2 with no add slot.
            if (paths.size() == count) {
                return count;
            }
            return paths.size() + 1;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView imageView;
            private ImageView deltePhoto;

            public ViewHolder(View itemView, int i) {
                super(itemView);
                if (i == 0) {
                    imageView = (ImageView) itemView.findViewById(R.id.image);
                    deltePhoto = (ImageView) itemView.findViewById(R.id.delete_photo);
                } else {
                    imageView = (ImageView) itemView.findViewById(R.id.add_image);
                }

            }

            /**
             * Null means the add slot: the delete icon hides, and the placeholder is the panorama
             * image for types 23 to 25 or the photo image otherwise. A name is loaded from the
             * task's image folder through GlideUtil.
             */
            public void setData(String path) {
                if (imageView != null) {
                    if (path == null) {
                        deltePhoto.setVisibility(View.GONE);
                        if (photoType == 23 || photoType == 24 || photoType == 25)
                            imageView.setImageResource(R.drawable.ic_panorama_default);
                        else
                            imageView.setImageResource(R.drawable.ic_photo_default);
                    } else {
                        deltePhoto.setVisibility(View.VISIBLE);
                        try {
                            String path1 = BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + path;
                            GlideUtil.loadImage(imageView, path1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Callback for the add slot; PhotoTypeAdapter decides per category which capture to start.
     */
    public interface RecyclerViewItemClick {
        void onItemClick();
    }

    /**
     * Horizontal exit list. It shares subwayStation.gateList by reference, and findDataByDB
     * replaces that list, so the refresh methods hand the new list back through updateData. It
     * also holds the mappings between status and kind codes and the dialogs' radio button ids.
     */
    public class GateAdapter extends RecyclerView.Adapter<GateAdapter.ViewHolder> {

        public List<SubwayStation.Gate> list;
        public Context context;

        public GateAdapter(List<SubwayStation.Gate> list, Context context) {
            this.list = list;
            this.context = context;
        }

        public void updateData(List<SubwayStation.Gate> list) {
            this.list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_gate, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Rows highlight the selected exit through setActivated, so a selection change needs
            // notifyDataSetChanged to repaint every row.
            holder.setData(list.get(position), position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatService.onEvent(BRMApplication.getInstance(), "10801", "拍摄出入口-出入口列表点击", 1);
                    // Selecting an exit updates the two flags, the type label and the memo label,
                    // then points the shared photo adapter at this exit. The captured position is
                    // the bind-time one, which stays valid until the list is rebound.
                    currentPositionGate = position;
                    if (subwayStation.gateList.size() > 0) {
                        checkCollectTips();
                        checkCollectGPS();
                        if (subwayStation.gateList.size() > 0) {
                            if (subwayStation.gateList.get(currentPositionGate).isIntDoor()) {
                                tvExitType.setText("室内口|" + subwayStation.gateList.get(currentPositionGate).connectMarketName);
                            } else {
                                tvExitType.setText("室外口");
                            }
                            btnMemo.setText("留下" + subwayStation.gateList.get(currentPositionGate).name + "的问题与建议");
                            if (!subwayStation.gateList.get(currentPositionGate).memo.isEmpty()) {
                                btnMemo.setText(subwayStation.gateList.get(currentPositionGate).memo);
                            }
                            editMemoInfo.setText(subwayStation.gateList.get(currentPositionGate).memo);
                        }
                    }
                    gateAdapter.notifyDataSetChanged();
                    gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate));
                    gatePhotoAdapter.notifyDataSetChanged();
                }
            });
        }

        /**
         * Reloads the gates from the database. After this, the selection returns to the first
         * gate, so the photo list and the texts above it show gate 0.
         */
        public void refreshGate() {
            findDataByDB(mModel.subway.id, mModel.subway.station_id);
            gateAdapter.updateData(subwayStation.gateList);
            gateAdapter.notifyDataSetChanged();
            if (subwayStation.gateList.size() > 0) {
                currentPositionGate = 0;
                if (subwayStation.gateList.get(currentPositionGate).isIntDoor()) {
                    tvExitType.setText("室内口|" + subwayStation.gateList.get(currentPositionGate).connectMarketName);
                } else {
                    tvExitType.setText("室外口");
                }
                btnMemo.setText("留下" + subwayStation.gateList.get(currentPositionGate).name + "的问题与建议");
                if (!subwayStation.gateList.get(currentPositionGate).memo.isEmpty()) {
                    btnMemo.setText(subwayStation.gateList.get(currentPositionGate).memo);
                }
                editMemoInfo.setText(subwayStation.gateList.get(currentPositionGate).memo);
                if (gatePhotoAdapter != null) {
                    currentPositionGate = 0;
                    gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate));
                    gatePhotoAdapter.notifyDataSetChanged();
                } else {
                    currentPositionGate = 0;
                    gatePhotoAdapter = new PhotoTypeAdapter(getActivity(), subwayStation.gateList.get(currentPositionGate));
                    rvGatePhoto.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
                    rvGatePhoto.setAdapter(gatePhotoAdapter);
                }
            } else {
                // With no exits left, the photo adapter is given a blank Gate, so it no longer
                // shows the removed exit's categories.
                currentPositionGate = 0;
                gatePhotoAdapter.updateData(new SubwayStation.Gate());
                gatePhotoAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Reloads from the database but keeps the current index, so the same exit stays selected
         * after a photo is added or an exit is verified. It creates the photo adapter if the
         * station had no exits when initUI ran.
         */
        public void refreshGate2() {
            findDataByDB(mModel.subway.id, mModel.subway.station_id);
            gateAdapter.updateData(subwayStation.gateList);
            gateAdapter.notifyDataSetChanged();
            if (subwayStation.gateList.size() > 0) {
                if (gatePhotoAdapter != null) {
                    gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate));
                    gatePhotoAdapter.notifyDataSetChanged();
                } else {
                    currentPositionGate = 0;
                    gatePhotoAdapter = new PhotoTypeAdapter(getActivity(), subwayStation.gateList.get(currentPositionGate));
                    rvGatePhoto.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
                    rvGatePhoto.setAdapter(gatePhotoAdapter);
                }
            } else {
                currentPositionGate = 0;
                if (gatePhotoAdapter != null) {
                    gatePhotoAdapter.updateData(new SubwayStation.Gate());
                    gatePhotoAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Does the same as refreshGate2 but skips the database reload, rebinding both lists to the
         * current subwayStation.
         */
        public void refreshGate3() {
            gateAdapter.updateData(subwayStation.gateList);
            gateAdapter.notifyDataSetChanged();
            if (subwayStation.gateList.size() > 0) {
                if (gatePhotoAdapter != null) {
                    gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate));
                    gatePhotoAdapter.notifyDataSetChanged();
                } else {
                    currentPositionGate = 0;
                    gatePhotoAdapter = new PhotoTypeAdapter(getActivity(), subwayStation.gateList.get(currentPositionGate));
                    rvGatePhoto.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
                    rvGatePhoto.setAdapter(gatePhotoAdapter);
                }
            } else {
                currentPositionGate = 0;
                if (gatePhotoAdapter != null) {
                    gatePhotoAdapter.updateData(new SubwayStation.Gate());
                    gatePhotoAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView textView;
            private ImageView itemGateOk;

            public ViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.gate_name);
                itemGateOk = (ImageView) itemView.findViewById(R.id.gate_ok);
            }

            /**
             * The tick shows only when checkGate2 finds the exit complete.
             */
            public void setData(SubwayStation.Gate gate, int position) {
                textView.setText(gate.name);
                textView.setActivated(position == currentPositionGate);
                if (checkGate2(gate)) {
                    itemGateOk.setVisibility(View.VISIBLE);
                } else {
                    itemGateOk.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Maps a radio id to a status code: status_open 0, status_doing 1, status_close 2. Any
         * other id, including -1 for no selection, gives -1; getGateStatusGroupid is the reverse.
         */
        public int getGateStatus(int checkedId) {
            switch (checkedId) {
                case R.id.status_open:
                    return 0;
                case R.id.status_doing:
                    return 1;
                case R.id.status_close:
                    return 2;
            }
            return -1;
        }

        public int getGateStatusGroupid(int i) {
            switch (i) {
                case 0:
                    return R.id.status_open;
                case 1:
                    return R.id.status_doing;
                case 2:
                    return R.id.status_close;
            }
            return -1;
        }

        // 出入口类型 检查
        public int getKindType(int checkedId) {
            // kind_in gives 1, kind_out 2 and kind_toway 3; other ids, including no selection,
            // give -1. getKindTypeGroupId reverses this.
            int kind = -1;
            switch (checkedId) {
                case R.id.kind_in:
                    kind = 1;
                    break;
                case R.id.kind_out:
                    kind = 2;
                    break;
                case R.id.kind_toway:
                    kind = 3;
                    break;
            }
            return kind;
        }

        public int getKindTypeGroupId(int kind) {
            int kindid = -1;
            switch (kind) {
                case 1:
                    kindid = R.id.kind_in;
                    break;
                case 2:
                    kindid = R.id.kind_out;
                    break;
                case 3:
                    kindid = R.id.kind_toway;
                    break;
            }
            return kindid;
        }
    }

    /**
     * Minimum for saving an exit from a dialog: a non-empty name plus a chosen kind and status.
     * The dialogs check the floor themselves before calling this.
     */
    private boolean checkGate(SubwayStation.Gate gate) {
        if (gate.name.isEmpty() || gate.kind == -1 || gate.station_status == -1) {
            return false;
        }
        return true;
    }

    /**
     * Stricter completeness test behind the tick in the exit list. It also requires a floor, at
     * least one facility entry, and no required category left without photos. isComplete returns
     * true for an empty required category, so any such category makes this return false.
     */
    private boolean checkGate2(SubwayStation.Gate gate) {
        if (gate.name.isEmpty() || gate.kind == -1 || gate.station_status == -1 || gate.floor == null || gate.floor.isEmpty()) {
            return false;
        }
        if (gate.surroundingFacilitiesInfo == null || gate.surroundingFacilitiesInfo.isEmpty()) {
            return false;
        }
        for (SubwayStation.PhotoType type : gate.gatePhotoTypeList) {
            if (isComplete(gate, type)) return false;
        }
        return true;
    }

    /**
     * Returns true when the category is one of the required types (11, 23, 24, 25, 26, 27) and has
     * no photos; type 25 is excused for an indoor exit. Everything else returns false. For
     * example, with no road panorama photos an indoor exit gives false and an outdoor exit gives
     * true. initTips applies the same rule to the red dot.
     */
    public boolean isComplete(SubwayStation.Gate gate, SubwayStation.PhotoType type) {
        if (type.photoType == 23
                || type.photoType == 24
                || type.photoType == 25
                || type.photoType == 26
                || type.photoType == 11
                || type.photoType == 27) {
            if (type.photoPath == null || type.photoPath.size() <= 0) {
                if (gate.isIntDoor() && type.photoType == 25) {
                    return false;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Vertical list of photo categories for one exit, one row per entry in gatePhotoTypeList, each
     * row with its own PhotoAdapter. It never reads subwayStation itself, so callers must pass the
     * current exit through updateData after every reload. A null category list shows no rows.
     */
    public class PhotoTypeAdapter extends RecyclerView.Adapter<PhotoTypeAdapter.ViewHolder> {

        RecyclerViewItemClick itemClick;
        Context context;
        SubwayStation.Gate gate;
        static final int TYPE_IMAGE = 0x01;

        public PhotoTypeAdapter(Context context, SubwayStation.Gate gate) {
            this.gate = gate;
            this.context = context;
        }

        public void updateData(SubwayStation.Gate gate) {
            this.gate = gate;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case TYPE_IMAGE:
                    view = (LayoutInflater.from(context)).inflate(R.layout.item_subway_exit_photo_type, parent, false);
                    break;
                default:
                    view = (LayoutInflater.from(context)).inflate(R.layout.item_memo, parent, false);
            }
            ViewHolder holder = new ViewHolder(view, viewType);
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.setData(gate, position);
        }

        @Override
        public int getItemCount() {
            return gate.gatePhotoTypeList != null ? gate.gatePhotoTypeList.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_IMAGE;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public RecyclerView recyclerView;
            public TextView typetile;
            public ImageView photoHelper;
            public PhotoAdapter photoAdapter;

            public EditText editMemo;
            public Button btnCommit;
            public View linkBuilding;

            public ConstraintLayout clCollectType;
            public TextView tvCollectTypeTitle;
            public TextView tvCollectTips;
            public TextView ivRedDot;

            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                if (viewType == TYPE_IMAGE) {
                    clCollectType = itemView.findViewById(R.id.cl_collect_type);
                    tvCollectTypeTitle = itemView.findViewById(R.id.tv_collect_type_title);
                    tvCollectTips = itemView.findViewById(R.id.tv_collect_tips);
                    ivRedDot = itemView.findViewById(R.id.iv_red_dot);

                    recyclerView = (RecyclerView) itemView.findViewById(R.id.phtoto_list);
                    typetile = (TextView) itemView.findViewById(R.id.type_title);
                    photoHelper = (ImageView) itemView.findViewById(R.id.photo_helper);
                    linkBuilding = itemView.findViewById(R.id.ll_link_building);
                } else {
                    editMemo = (EditText) itemView.findViewById(R.id.edit_memo);
                    btnCommit = (Button) itemView.findViewById(R.id.btn_commit_memo);
                }
            }

            /**
             * Guards against an index past the list, then fills the row: the title (type 25 uses
             * the road title), the link row for types 13 and 27, the help button, and a new
             * PhotoAdapter for the category's photos.
             */
            public void setData(SubwayStation.Gate gate, int position) {
                if (gate != null && position < gate.gatePhotoTypeList.size()) {
                    final SubwayStation.PhotoType photoType = gate.gatePhotoTypeList.get(position);

                    initTips(gate, photoType);

                    if (photoType.photoType == 25) {
                        typetile.setText("周边道路");
                    } else {
                        typetile.setText(photoType.title);
                    }

                    // Type 13 opens the connected market dialog through showDialog; type 27 opens
                    // the facilities checklist.
                    if (photoType.photoType == 13 || photoType.photoType == 27) {
                        linkBuilding.setVisibility(View.VISIBLE);
                        linkBuilding.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (photoType.photoType == 13) {
                                    StatService.onEvent(BRMApplication.getInstance(), "10805", "拍摄出入口-关联建筑物信息去填写按钮点击", 1);
                                    showDialog();
                                } else {
                                    showSurroundingFacilities();
                                }
                            }
                        });
                    } else {
                        linkBuilding.setVisibility(View.GONE);
                    }
                    photoHelper.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Types 23 to 27 open a bundled HTML guide in BRMWebPage. Any other
                            // type shows the loading view and opens PhotoRuleFragment with its
                            // title, started from the parent fragment when there is one.
                            if (photoType.photoType == 23) {
                                //地铁口(出)
                                gotoTipPage("地铁口(出)", "file:///android_asset/tips/地铁站(出)V1.html");
                            } else if (photoType.photoType == 24) {
                                //地铁口(入)
                                gotoTipPage("地铁口(入)", "file:///android_asset/tips/地铁站(入)V1 .html");
                            } else if (photoType.photoType == 25) {
                                gotoTipPage("周边道路", "file:///android_asset/tips/周边信息V1.html");
                            } else if (photoType.photoType == 26) {
                                gotoTipPage("名称和运营时间", "file:///android_asset/tips/名称和运营时间.html");
                            } else if (photoType.photoType == 27) {
                                gotoTipPage("周边设施信息", "file:///android_asset/tips/周边设施信息.html");
                            } else {
                                BRMLoadingView.getInstance().show();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("typeTitle", photoType.title);
                                PhotoRuleFragment cameraPage = new PhotoRuleFragment();
                                cameraPage.setArguments(bundle);
                                if (getParentFragment() != null) {
                                    ((BRMBasePage) getParentFragment()).start(cameraPage);
                                } else {
                                    start(cameraPage);
                                }
                            }
                        }
                    });
                    // A new PhotoAdapter is built on every bind, sharing the category's photoPath
                    // list.
                    photoAdapter = new PhotoAdapter(context, photoType.photoPath, photoType.photoType, recyclerView);
                    photoAdapter.setitemClick(new RecyclerViewItemClick() {
                        @Override
                        public void onItemClick() {
                            // The add slot always targets the selected exit (stationPhoto false,
                            // swTaskType 2). Types 11, 13, 19, 26 and 27 go to shoot, types 23 to
                            // 25 go to the panorama page, and any other type starts nothing.
                            stationPhoto = false;
                            swTaskType = 2;
                            switch (photoType.photoType) {
                                case 11:
                                case 13:
                                case 19:
                                case 26:
                                case 27:
                                    shoot(photoType.photoType);
                                    break;
                                case 23:
                                case 24:
                                case 25:
                                    goPanoramaPage(photoType.photoType);
                                    break;
                            }


                        }
                    });
                    recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                    recyclerView.setAdapter(photoAdapter);
                }
            }

            /**
             * The red dot shows exactly when isComplete would return true for this category, so
             * the dot and the exit list tick agree. Types 23 and 26 also show a collection-mode
             * header: panorama, with its tip, for 23, and regular, without a tip, for 26.
             */
            private void initTips(SubwayStation.Gate gate, SubwayStation.PhotoType photoType) {
                // 小红点 控制
                boolean needShowReadDot = false;

                if (photoType.photoType == 23
                        || photoType.photoType == 24
                        || photoType.photoType == 25
                        || photoType.photoType == 26
                        || photoType.photoType == 11
                        || photoType.photoType == 27) {
                    if (photoType.photoPath == null || photoType.photoPath.size() <= 0) {
                        needShowReadDot = true;


                        if (gate.isIntDoor() && photoType.photoType == 25) {
                            needShowReadDot = false;
                        }
                    }
                }


                ivRedDot.setVisibility(needShowReadDot ? View.VISIBLE : View.GONE);


                if (photoType.photoType == 23 || photoType.photoType == 26) {
                    clCollectType.setVisibility(View.VISIBLE);

                    tvCollectTypeTitle.setText(photoType.photoType == 23 ? "全景采集" : "常规采集");
                    tvCollectTips.setVisibility(photoType.photoType == 23 ? View.VISIBLE : View.GONE);

                } else {
                    clCollectType.setVisibility(View.GONE);
                }


            }
        }
    }

    /**
     * Opens a web page with the given title and URL, from the parent fragment when present, so it
     * stacks at the same level as this page.
     */
    private void gotoTipPage(String title, String url) {
        BRMWebPage brmWebPage = new BRMWebPage();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        brmWebPage.setArguments(bundle);

        if (getParentFragment() != null) {
            ((BRMBasePage) getParentFragment()).start(brmWebPage);
        } else {
            start(brmWebPage);
        }

    }

    /**
     * Zero-pads both parts: 9 and 5 give 09:05.
     */
    private String getTimeOfhourandMinute(int hourOfDay, int minute) {
        String hours = String.format("%02d", hourOfDay);
        String minutes = String.format("%02d", minute);
        return hours + ":" + minutes;
    }

    /**
     * Edits the connected market's name, opening hours and note for the selected exit; the floor
     * field is filled but hidden. Saving writes straight into the exit in gateList and then
     * updates its row, and the dialog closes even if the update fails.
     */
    private void showDialog() {

        if (subwayStation.gateList.size() == 0) {
            BRMToast.showToast(getActivity(), "没有出入口信息");
            return;
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_update_gate_market, null);
        markDialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        EditText markname = (EditText) view.findViewById(R.id.mark_name);
        EditText floor = (EditText) view.findViewById(R.id.gate_floor);
        TextView markStartTime = (TextView) view.findViewById(R.id.mark_startTime);
        TextView markEndTime = (TextView) view.findViewById(R.id.mark_endTime);
        EditText markMemo = (EditText) view.findViewById(R.id.mark_memo);
        final SubwayStation.Gate gate = subwayStation.gateList.get(currentPositionGate);

        floor.setVisibility(View.GONE);
        if (gate.markname != null && !gate.markname.isEmpty()) {
            markname.setText(gate.markname);
        }
        if (gate.floor != null && !gate.floor.isEmpty()) {
            floor.setText(gate.floor);
        }
        if (gate.markStartTime != null && !gate.markStartTime.isEmpty()) {
            markStartTime.setText(gate.markStartTime);
        }
        if (gate.markEndTime != null && !gate.markEndTime.isEmpty()) {
            markEndTime.setText(gate.markEndTime);
        }
        if (gate.marketMemo != null && !gate.marketMemo.isEmpty()) {
            markMemo.setText(gate.marketMemo);
        }
        Button save = (Button) view.findViewById(R.id.gate_mark_save);

        markStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens at the current text when it looks like HH:mm (five characters with a
                // colon), otherwise at 00:00. For 08:30 the picker starts at 8 and 30.
                int hour = 0;
                int minute = 0;
                String time = markStartTime.getText().toString();
                if (time.length() == 5 && time.contains(":")) {
                    String[] times = time.split(":");
                    hour = Integer.parseInt(times[0]);
                    minute = Integer.parseInt(times[1]);
                }
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String times = getTimeOfhourandMinute(hourOfDay, minute);
                        markStartTime.setText(times);
                    }
                }, hour, minute, true) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing focus first makes a value typed into the picker's fields take
                        // effect before the base handler reports the time.
                        if (dialog instanceof TimePickerDialog) {
                            ((TimePickerDialog) dialog).getWindow().getDecorView().clearFocus();
                        }
                        super.onClick(dialog, which);
                    }
                };
                timePickerDialog.show();
            }
        });

        markEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour = 0;
                int minute = 0;
                String time = markEndTime.getText().toString();
                if (time.length() == 5 && time.contains(":")) {
                    String[] times = time.split(":");
                    hour = Integer.parseInt(times[0]);
                    minute = Integer.parseInt(times[1]);
                }
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String time = getTimeOfhourandMinute(hourOfDay, minute);
                        markEndTime.setText(time);
                    }
                }, hour, minute, true) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog instanceof TimePickerDialog) {
                            ((TimePickerDialog) dialog).getWindow().getDecorView().clearFocus();
                        }
                        super.onClick(dialog, which);
                    }
                };
                timePickerDialog.show();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gate.markname = markname.getText().toString();
                // Only text shorter than nine characters is copied, so a picked HH:mm time is
                // saved while longer text leaves the stored value unchanged.
                if (markStartTime.getText().toString().length() < 9) {
                    gate.markStartTime = markStartTime.getText().toString();
                }
                if (markEndTime.getText().toString().length() < 9) {
                    gate.markEndTime = markEndTime.getText().toString();
                }
                gate.marketMemo = markMemo.getText().toString();
                if (dbHelper.updateGateDb(gate)) {
                    BRMToast.showToast(getActivity(), "保存成功");
                }
                markDialog.cancel();
            }
        });
        markDialog.show();
    }

    /**
     * Checklist of facilities for the selected exit, stored as a comma-terminated list of labels.
     * Boxes are restored by substring search, and saving rebuilds the string in a fixed order.
     * Stairs plus escalator saves as 楼梯,扶梯, and no boxes saves an empty string, which checkGate2
     * treats as incomplete.
     */
    private void showSurroundingFacilities() {
        if (subwayStation.gateList == null || subwayStation.gateList.size() <= 0) {
            BRMToast.showToast(getActivity(), "没有出入口信息");
            return;
        }

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_surrounding_facilities, null);
        CheckBox cbNo = view.findViewById(R.id.cb_no);
        CheckBox cbStairs = view.findViewById(R.id.cb_stairs);
        CheckBox cbElevator = view.findViewById(R.id.cb_escalator);
        CheckBox cbAccessibleElevator = view.findViewById(R.id.cb_accessible_elevator);
        CheckBox cbAccessibleRamps = view.findViewById(R.id.cb_accessible_ramps);
        CheckBox cbClimbingMachine = view.findViewById(R.id.cb_climbing_machine);
        CheckBox cbTractor = view.findViewById(R.id.cb_tractor);
        Button button = view.findViewById(R.id.btn_save);

        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        final SubwayStation.Gate gate = subwayStation.gateList.get(currentPositionGate);

        if (!TextUtils.isEmpty(gate.surroundingFacilitiesInfo)) {
            if (gate.surroundingFacilitiesInfo.contains("无设施")) {
                cbNo.setChecked(true);
            }
            if (gate.surroundingFacilitiesInfo.contains("楼梯")) {
                cbStairs.setChecked(true);
            }
            if (gate.surroundingFacilitiesInfo.contains("扶梯")) {
                cbElevator.setChecked(true);
            }
            if (gate.surroundingFacilitiesInfo.contains("无障碍电梯")) {
                cbAccessibleElevator.setChecked(true);
            }
            if (gate.surroundingFacilitiesInfo.contains("无障碍坡道")) {
                cbAccessibleRamps.setChecked(true);
            }
            if (gate.surroundingFacilitiesInfo.contains("爬楼机")) {
                cbClimbingMachine.setChecked(true);
            }
            if (gate.surroundingFacilitiesInfo.contains("牵引机")) {
                cbTractor.setChecked(true);
            }
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gate.surroundingFacilitiesInfo = "";
                if (cbNo.isChecked()) {
                    gate.surroundingFacilitiesInfo += "无设施,";
                }
                if (cbStairs.isChecked()) {
                    gate.surroundingFacilitiesInfo += "楼梯,";
                }
                if (cbElevator.isChecked()) {
                    gate.surroundingFacilitiesInfo += "扶梯,";
                }
                if (cbAccessibleElevator.isChecked()) {
                    gate.surroundingFacilitiesInfo += "无障碍电梯,";
                }
                if (cbAccessibleRamps.isChecked()) {
                    gate.surroundingFacilitiesInfo += "无障碍坡道,";
                }
                if (cbClimbingMachine.isChecked()) {
                    gate.surroundingFacilitiesInfo += "爬楼机,";
                }
                if (cbTractor.isChecked()) {
                    gate.surroundingFacilitiesInfo += "牵引机,";
                }

                // The dialog closes whether or not the update succeeded; the in-memory exit
                // already holds the new string.
                if (dbHelper.updateGateDb(gate)) {
                    BRMToast.showToast(getActivity(), "保存成功");
                }
                dialog.cancel();
            }
        });
        dialog.show();
    }

    /**
     * Receives location fixes on the main thread through EventBus. Each fix is passed through
     * MapUtil.convertMC2LL, stored for the recenter buttons and heading updates, and set on both
     * maps' location dots; the catch covers map views that are not available yet.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BDLocation location) {
        LatLng sourceLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng desLatLng = MapUtil.convertMC2LL(sourceLatLng);

        mCurrentLat = desLatLng.latitude;
        mCurrentLon = desLatLng.longitude;
        mCurrentAccracy = location.getRadius();
        myLocationData = new MyLocationData.Builder().accuracy(mCurrentAccracy).direction(mCurrentDirection).latitude(mCurrentLat).longitude(mCurrentLon).build();
        try {
            mapBackground.getMap().setMyLocationData(myLocationData);
            mapGate.getMap().setMyLocationData(myLocationData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the sensor's first value as the heading and applies it only when it differs from the
     * last applied one by more than one degree. Only the picker map is updated here; the exit map
     * picks up the new heading with the next location fix.
     */
    @Subscribe
    public void onEventSensorChanged(SensorEvent sensorEvent) {
        double x = sensorEvent.values[SensorManager.DATA_X];
        if (Math.abs(x - lastX) > 1.0) {
            mCurrentDirection = (int) x;
            myLocationData = new MyLocationData.Builder().accuracy(mCurrentAccracy).direction(mCurrentDirection).latitude(mCurrentLat).longitude(mCurrentLon).build();
            mapBackground.getMap().setMyLocationData(myLocationData);
            lastX = x;
        }
    }

    private static final int INIT_REQUEST_PERMISSIONS = 1;

    /**
     * Starts the panorama page for types 23 to 25 with the task, type and selected exit, under
     * request code 10002. tempFile and the image folder are prepared here, but the page receives
     * only the bundle; onFragmentResult reloads when it returns -1.
     */
    private void goPanoramaPage(int photoType) {
        currentPhotoType = photoType;
        tempFile = System.currentTimeMillis() + ".png";
        File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + tempFile);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("model", mModel);
        bundle.putInt("photoType", currentPhotoType);
        bundle.putSerializable("gate", subwayStation.gateList.get(currentPositionGate));
        SubwayExitPanoramaPage panoramaPage = new SubwayExitPanoramaPage();
        panoramaPage.setArguments(bundle);
        startForResult(panoramaPage, 10002);
    }

    /**
     * Nothing happens while camera permission is missing; doRequestCameraPermission prompts, and
     * the user taps again after granting. Types 19 and 22 first offer a bottom sheet to choose
     * camera or gallery; other types go straight to shootCamera.
     */
    private void shoot(final int photoType) {
        if (doRequestCameraPermission()) {
            if (photoType == 19 || photoType == 22) {
                final Context context = getActivity();
                final Dialog dialog = new Dialog(getContext(), R.style.umeng_socialize_popup_dialog_anim);
                View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bottom_select, null);
                int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.addContentView(view, layoutParams);
                Window dialogWindow = dialog.getWindow();
                dialogWindow.setGravity(Gravity.BOTTOM);
                dialog.setCancelable(true);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                view.findViewById(R.id.fromCamera).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Type 22 through the camera goes to CameraPage with swTaskType 4 and up
                        // to 6 photos; type 19 takes the normal shootCamera path.
                        if (photoType == 22) {
                            currentPhotoType = 22;
                            swTaskType = 4;
                            tempFile = System.currentTimeMillis() + ".png";
                            File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + tempFile);
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("model", mModel);
                            bundle.putString("captureTip", captureTipMap.get(currentPhotoType));
                            bundle.putBoolean("stationPhoto", stationPhoto);
                            bundle.putInt("swTaskType", swTaskType);
                            bundle.putInt("swPhotoType", currentPhotoType);
                            bundle.putInt("currentPositionGate", currentPositionGate);
                            bundle.putInt("swLineIndex", swLineIndex);
                            bundle.putInt("swFacilityIndex", swFacilityIndex);
                            bundle.putSerializable("swStation", subwayStation);
                            bundle.putInt("maxPhotoSize", 6);
                            CameraPage cameraPage = new CameraPage();
                            cameraPage.setArguments(bundle);
                            startForResult(cameraPage, 10001);
                        } else {
                            shootCamera(photoType);
                        }

                    }
                });
                view.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                view.findViewById(R.id.fromGallery).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        pickPic(photoType);
                    }
                });
            } else {
                shootCamera(photoType);
            }
        }
    }

    /**
     * Instruction text that CameraPage receives for each photo type code, keyed 0 to 27; an empty
     * string means that type has no tip.
     */
    Map<Integer, String> captureTipMap = new HashMap<Integer, String>() {
        {
            put(0, "");
            put(1, "");
            put(2, "请拍摄地铁站出入口的全貌和名称标牌");
            put(3, "");
            put(4, "请拍摄清晰、完整的站层图、平面图或街区图，部分细节单张照片无法记录请拍摄多张");
            put(5, "");
            put(6, "");
            put(7, "");
            put(8, "");
            put(9, "");
            put(10, "");
            put(11, "请拍摄地铁站出入口周边信息标牌（附近道路和地点的信息标牌）。");
            put(12, "请在出入口前正对出入口方向手机横屏，开始顺时针360度旋转一周，拍摄至少6张照片，保证照片内容连续性。");
            put(13, "若出入口连通建筑物内部，请拍摄对应建筑物的名称标牌和开放时间信息");
            put(14, "");
            put(15, "");
            put(16, "");
            put(17, "");
            put(18, "请拍摄清晰、完整的票价信息，部分细节单张照片无法记录请拍摄多张，若站内不存在可不拍摄。");
            put(19, "若出入口周边存在施工等围挡情况，请按说明在相应的位置进行拍摄");
            put(20, "出行设施拍摄需清晰拍摄设施全貌与指示引导！");
            put(21, "需清晰拍摄设施对应的屏蔽门、屏蔽门号与同侧线路信息");
            put(22, "");
            put(23, "");
            put(24, "");
            put(25, "");
            put(26, "");
            put(27, "");
        }
    };

    /**
     * Type 12 on a subway task of type 2 shows a photo rule dialog while the stored
     * subway_photo_tip flag is unset or true. Acknowledging clears the flag and opens the system
     * camera, writing to tempFile under STATION_PHOTO_RESULT. Every other case opens CameraPage
     * with the selected exit and station under request code 10001, with a photo limit of 2 for
     * type 20 or 6 for type 21.
     */
    private void shootCamera(final int photoType) {
        boolean tag = SP.getPublic().getBoolean("subway_photo_tip", true);
        if (photoType == 12 && tag && mModel.subway.type == 2) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_photo_rule, null);
            TextView infoText = view.findViewById(R.id.info);
            infoText.setText("背对出入口，从右侧旋转拍照，至少6张，方位间隔至少45度");
            ImageView imageView = view.findViewById(R.id.image);
            infoText.setTextColor(0xFFFF0000);
            imageView.setImageResource(R.drawable.near_road_0);
            AlertDialog arlertDialog = new AlertDialog.Builder(getActivity()).setTitle("拍照规范提示").setView(view).setNegativeButton("取消", null)
                    .setPositiveButton("已知晓", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SP.getPublic().put("subway_photo_tip", false);
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            currentPhotoType = photoType;
                            tempFile = System.currentTimeMillis() + ".png";
                            File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + tempFile);
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            CameraUtil<SWMExitCollectPage> cameraUtil = new CameraUtil<>();
                            // onActivityResult handles this code by saving the photo and calling
                            // shootCamera again; the flag is false by then, so that second call
                            // goes to CameraPage.
                            cameraUtil.gotoCameraIntent(getActivity(), SWMExitCollectPage.this, file, STATION_PHOTO_RESULT);
                        }
                    }).create();
            arlertDialog.show();
        } else {
            currentPhotoType = photoType;
            tempFile = System.currentTimeMillis() + ".png";
            File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + tempFile);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", mModel);
            bundle.putString("captureTip", captureTipMap.get(currentPhotoType));
            bundle.putBoolean("stationPhoto", stationPhoto);
            bundle.putInt("swTaskType", swTaskType);
            bundle.putInt("swPhotoType", currentPhotoType);
            bundle.putInt("currentPositionGate", currentPositionGate);
            bundle.putInt("swLineIndex", swLineIndex);
            bundle.putInt("swFacilityIndex", swFacilityIndex);
            bundle.putSerializable("swStation", subwayStation);
            if (currentPhotoType == 20) {
                bundle.putInt("maxPhotoSize", 2);
            } else if (currentPhotoType == 21) {
                bundle.putInt("maxPhotoSize", 6);
            }
            CameraPage cameraPage = new CameraPage();
            cameraPage.setArguments(bundle);
            startForResult(cameraPage, 10001);
        }
    }

    /**
     * Opens the gallery picker; onActivityResult compresses the first picked image into tempFile
     * under the task's image folder and then stores it like a camera photo.
     */
    private void pickPic(int photoType) {
        currentPhotoType = photoType;
        tempFile = System.currentTimeMillis() + ".png";
        File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + tempFile);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        CameraUtil<SWMExitCollectPage> cameraUtil = new CameraUtil<>();
        cameraUtil.pickPhotoIntent(getActivity(), this, PICK_CODE, false, 1, 1);
    }

    /**
     * Collects the location and storage permissions still missing and, if there are any, explains
     * and requests them; refusing leaves the page. onRequestPermissionsResult handles the answer.
     */
    private void doRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final List<String> permissions = new ArrayList<>();
            // Each check first requires an attached activity; with none, no permission is added
            // and no prompt is shown.
            if (getActivity() != null && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (getActivity() != null && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissions.size() > 0) {
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("做任务信息收集提示")
                        .setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" + "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n" + "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n")
                        .setCancelable(false)
                        .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(permissions.toArray(new String[permissions.size()]),
                                        INIT_REQUEST_PERMISSIONS);
                            }
                        }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressedSupport();
                            }
                        }).create();
                dialog.show();
            }
        }
    }

    /**
     * Returns true when the camera may be used now. When permission is missing it shows a toast
     * and a prompt and returns false at once, without waiting for the answer; refusing in the
     * prompt leaves the page. Below Android 6.0 it always returns true.
     */
    private boolean doRequestCameraPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final List<String> permissions = new ArrayList<>();
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (permissions.size() > 0) {
                BRMToast.showToast(getActivity(), "需要拍照权限！");
                result = false;
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("做任务信息收集提示")
                        .setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" + "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n" + "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n")
                        .setCancelable(false).setPositiveButton("同意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(permissions.toArray(new String[permissions.size()]),
                                        INIT_REQUEST_PERMISSIONS_CAMERA);
                            }
                        }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressedSupport();
                            }
                        }).create();
                dialog.show();
            }
        }
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Rechecks the permissions instead of reading grantResults. For location and storage, both
        // granted restarts location updates through BRMLocationManager; otherwise the page is
        // left. For the camera a grant only shows a toast, so the user taps the add slot again to
        // shoot.
        if (requestCode == INIT_REQUEST_PERMISSIONS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean externalStoreage = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean location = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED;
                if (externalStoreage&& location) {
                    BRMLocationManager.getInstance().restartLoc();
                } else {
                    onBackPressedSupport();
                }
            }
        } else if (requestCode == INIT_REQUEST_PERMISSIONS_CAMERA) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean camera = getActivity().checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (camera) {
                    BRMToast.showToast(getActivity(), "授权成功");
                }
            }
        }
    }

    /**
     * Handles RESULT_OK from the gallery picker and the system camera. Both end with the image at
     * the tempFile path, which is compressed in place except for type 4. It is then stored under
     * currentPhotoType for the station or the selected exit, reloaded into both lists and tagged
     * through ExifUtil. A failure in these steps is logged and reported through MTJUtils.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String path = BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + tempFile;
            File file = new File(path);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (requestCode == PICK_CODE) {
                BRMToast.showToast(getActivity(), "照片选择成功");
                ArrayList<String> returnValue = data.getStringArrayListExtra("picker_result");
                try {
                    // The picked file is compressed from its own location into the target path, so
                    // the steps below find it where camera photos are written.
                    BRMBitmapUtils.compressImage(returnValue.get(0).toString(), path, QUALITY);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // Type 4 photos skip this pass; for a picked image only the first compression
                // above runs.
                if (currentPhotoType != 4) {
                    BRMBitmapUtils.compressImage(path, path, QUALITY);
                }
                if (stationPhoto) {
                    dbHelper.insertintoPhotoDb(tempFile, mModel.subway.station_id, currentPhotoType);
                } else {
                    dbHelper.insertintoPhotoDb(tempFile, subwayStation.gateList.get(currentPositionGate).id, currentPhotoType);
                }
                // Reload followed by refreshGate2 keeps the same exit selected while showing the
                // new photo.
                findDataByDB(mModel.subway.id, mModel.subway.station_id);
                gateAdapter.refreshGate2();
                if (subwayStation.gateList.size() > 0) {
                    gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate));
                    gatePhotoAdapter.notifyDataSetChanged();
                }
                ExifUtil.updateGpsInfo(path);
            } catch (Exception e) {
                e.printStackTrace();
                MTJUtils.markImageSavaFail(getActivity(), "公交");
            }
            // Rule dialog path: after saving, shootCamera runs again so the user can keep
            // shooting, now through CameraPage because the rule flag was cleared.
            if (requestCode == STATION_PHOTO_RESULT) {
                BRMToast.showToast(getActivity(), "拍照成功");
                shootCamera(currentPhotoType);
                BRMToast.showToast(getActivity(), "可继续拍照");
            }
        }
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        // CameraPage reports 20000 on request 10001 and the panorama page -1, RESULT_OK's value,
        // on 10002. Both reload the station from the database with the current exit kept selected;
        // other results are ignored.
        if (requestCode == 10001 && resultCode == 20000) {
            findDataByDB(mModel.subway.id, mModel.subway.station_id);
            gateAdapter.refreshGate2();
            if (subwayStation.gateList.size() > 0) {
                gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate));
                gatePhotoAdapter.notifyDataSetChanged();
            }
        }
        if (requestCode == 10002 && resultCode == -1) {
            findDataByDB(mModel.subway.id, mModel.subway.station_id);
            gateAdapter.refreshGate2();
            if (subwayStation.gateList.size() > 0) {
                gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate));
                gatePhotoAdapter.notifyDataSetChanged();
            }
        }
    }

}

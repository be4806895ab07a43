/*
 * Shows one bus-line collection task on a map, with a sliding drawer (BusLineCollectView) that
 * holds the task details and the claim and collect controls. onCreateView inflates the root view
 * once and reuses it. initLazyView then reads the task arguments and runs initView and initMapUI
 * in that order. After a short delay it sets the drawer state and seeds the location marker.
 * Location and heading arrive as EventBus events and share the lat/lng/accuracy/direction fields,
 * so each handler rebuilds the marker from the latest values of both. Lifecycle calls, activity
 * results and permission results are forwarded to the drawer view. The isDetail flag separates
 * browsing an unclaimed task from collecting one, and onSuccess switches it off after a claim.
 */
package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.collectdata.view.BusLineCollectView;
import com.baidu.map.busrichman.basicwork.database.BRMDataHelper;
import com.baidu.map.busrichman.basicwork.mapview.BusRichManMapViewControl;
import com.baidu.map.busrichman.basicwork.mapview.MapViewFactory;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.userinfo.page.VerifyPage;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.location.BRMPoint;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.persistence.BRMSystemCongfig;
import com.baidu.map.busrichman.framework.storage.SP;
import com.baidu.map.busrichman.framework.threadpool.BMExecutorsManager;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.MRxUtils;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.map.busrichman.framework.utils.ScreenUtils;
import com.baidu.map.busrichman.framework.utils.ViewUtil;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BusLineCollectPage extends BRMBasePage implements View.OnClickListener, OnClaimSuccess, BusLineCollectView.SlideListener, BusLineCollectView.RefreshListener {

    /**
     * Main-looper handler; it is used only to post the delayed drawer and location setup from
     * initLazyView.
     */
    private Handler mHandle = new Handler(Looper.getMainLooper());

    /**
     * Root view kept across view recreation; onCreateView reuses it after detaching it from its
     * old parent.
     */
    private View mView;
    private BusRichManMapViewControl control;
    private BRMTitleBar titleBar;
    /**
     * 当前界面任务model
     */
    private BRMTaskModel mModel;
    /**
     * 列表详情页展示view
     */
    private BusLineCollectView busLineCollectView;
    /**
     * 申领任务布局
     */
    private LinearLayout llReceive;
    /**
     * 重命名布局
     */
    private RelativeLayout mRename;
    private LinearLayout mFirstTipLayout;
    private Button mTipOkButton;

    private ImageView titleBack;
    private ImageView ivBack;
    private ImageView ivLocation;
    private TextView tvCollectHint;
    private MapView mapView;
    /**
     * Last marker data handed to the map; it is rebuilt whenever the position or the heading
     * changes.
     */
    private MyLocationData myLocationData;
    /**
     * Taken from the "detailtype" argument: 3 opens the drawer and centres the map on the last
     * known location, 1 closes the drawer, and any other value opens it.
     */
    private int detailType;
    /**
     * True while the task is only being viewed before a claim. It controls the claim bar, the back
     * arrow, user-track drawing, the collect hint and whether leaving asks for confirmation.
     * onSuccess sets it to false.
     */
    private boolean isDetail = false;

    //定位相关
    //当前地图定位信息
    private int mCurrentDirection = 90;
    /**
     * Stay 0.0 until initlocation or the first location event fills them; onEventSensorChanged
     * reuses them when only the heading changes.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLng = 0.0;
    /**
     * Heading of the last sensor reading that was applied, used to ignore small changes in
     * onEventSensorChanged.
     */
    private Double lastX = 0.0;
    private float mCurrentAccuracy;

    /**
     * Counts refreshLocation callbacks so that only every third point is appended to the drawn
     * track; slide(false) resets it.
     */
    private int location = 0;
    /**
     * Request code for the location and storage request; onRequestPermissionsResult acts on this
     * code only.
     */
    private static final int INIT_REQUEST_PERMISSIONS = 1;
    /**
     * Toggled by the my-location button and forced back to false by any touch on the map.
     */
    private boolean isFollowing = false;

    //判断是否已经弹出新增站点预留提示
    private boolean hasShowStationTips = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The first call inflates the layout. Later calls reuse mView, which must be removed from
        // its old parent first or adding it to a new container would fail.
        if (mView == null) {
            mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_bus_line_collect, null);
        } else {
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }
        //授权弹窗
        boolean isFirst = SP.getPublic().getBoolean("bus_line_tip", false);
        // The flag is stored before the dialog is shown, so this notice appears only once,
        // whichever button is pressed.
        if (!isFirst) {
            SP.getPublic().put("bus_line_tip", true);
            new AlertDialog.Builder(getActivity())
                    .setTitle("做任务信息收集提示")
                    .setMessage("为了正常采集公交路线和照片我们需要收集以下信息：\n" +
                            "1.采集界面需要收集用户的实时定位和轨迹\n" +
                            "2.采集页面需要使用到摄像头拍摄站点照片收集站点照片信息\n")
                    .setCancelable(false)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Refusing leaves through onBackPressedSupport, which in collecting
                            // mode first asks for exit confirmation.
                            onBackPressedSupport();
                        }
                    })
                    .create()
                    .show();
        }

        // Runs on every view creation, unlike the one-time notice above.
        ViewUtil.showLocationRightAlert(_mActivity, this);

        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the drawer's photo state (temp file path, selected row, shoot type) so that a
        // camera round trip survives recreation; initLazyView restores it.
        if (busLineCollectView != null) {
            outState.putString("currentTempPath", busLineCollectView.currentTempPath);
            outState.putInt("mSelectedPosition", busLineCollectView.mAdapter.mSelectedPosition);
            outState.putInt("shootType", busLineCollectView.shootType);
        }
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        Log.d(TAG, "initLazyView");

        // Expects "taskModel", "detailtype" and "isDetail". initView reads mModel.title, so a task
        // model must be supplied.
        Bundle p = getArguments();
        if (p != null) {
            mModel = (BRMTaskModel) p.getSerializable("taskModel");
            detailType = p.getInt("detailtype");
            isDetail = p.getBoolean("isDetail");
        }

        try {
            // Any failure of this database update is swallowed so the page still opens.
            BRMDataHelper dbHelper = new BRMDataHelper(getActivity());
            dbHelper.updatePassTask(mModel);
            dbHelper.close();
        } catch (Exception e) {
        }
        // Order matters: initView finds mapView and builds the drawer that initMapUI and the
        // restore step below rely on.
        initView();

        //初始化地图相关信息
        initMapUI();

        if (savedInstanceState != null) {
            // Restored only after initView has created busLineCollectView.
            String tempfilePath = savedInstanceState.getString("currentTempPath", null);
            if (tempfilePath != null) {
                busLineCollectView.currentTempPath = tempfilePath;

            }
            int mSelectedPosition = savedInstanceState.getInt("mSelectedPosition", 0);
            // A saved value of 0 is not applied, which leaves whatever position the adapter
            // already holds.
            if (mSelectedPosition != 0) {
                busLineCollectView.mAdapter.mSelectedPosition = mSelectedPosition;
            }
            int shootType = savedInstanceState.getInt("shootType", 0);
            // As with the position, a saved 0 is treated as nothing to restore.
            if (shootType != 0) {
                busLineCollectView.shootType = shootType;
            }
        }

        // The first-guide case waits 600 ms instead of 200 before changing the drawer.
        int delay = 200;
        boolean isGuide = BRMSystemCongfig.getInstance().getBooleanGuideValue("FIRST_GUIDE", true);
        if (isGuide) {
            delay = 600;
        }

        mHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Re-read when the runnable runs and cleared at once, so the guide path that
                // forces the drawer open runs only once.
                boolean isGuide = BRMSystemCongfig.getInstance().getBooleanGuideValue("FIRST_GUIDE", true);
                if (isGuide) {
                    BRMSystemCongfig.getInstance().setBooleanGuideValue("FIRST_GUIDE", false);
                    busLineCollectView.setSlideStatus(true);
                } else if (detailType == 3) {
                    busLineCollectView.setSlideStatus(true);
                    //地图默认位置展示
                    if (BRMLocationManager.getInstance().getBd09Location() != null) {
                        control.setMapToDefaultView(BRMLocationManager.getInstance().getBd09Location());
                    }
                } else if (detailType == 1) {
                    busLineCollectView.setSlideStatus(false);
                } else {
                    busLineCollectView.setSlideStatus(true);
                }

                // Seeds the marker only after the drawer step, inside the same delayed runnable.
                initlocation();
            }
        }, delay);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Runs on every resume, so the permission prompt returns after the user comes back from
        // elsewhere with a permission still missing.
        doRequestPermission();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }

        if (busLineCollectView != null) {
            busLineCollectView.onPause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (busLineCollectView != null) {
                // The drawer view is torn down first; map teardown is only queued when the drawer
                // view exists.
                busLineCollectView.onDetoryView();

                //在线程池中销毁地图
                BMExecutorsManager.SINGLE_EXECUTOR_SERVICE.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mapView != null) {
                            mapView.getMap().clear();
                            mapView.onDestroy();
                        }

                    }
                });

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (busLineCollectView != null) {
            busLineCollectView.onDestroy();
        }

        // Matches the registration in initMapUI.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();

        if (busLineCollectView != null) {
            busLineCollectView.onSupportVisible();
        }
    }

    @Override
    public void onSupportInvisible() {
        super.onSupportInvisible();

        if (busLineCollectView != null) {
            busLineCollectView.onSupportInvisible();
        }
    }

    @Override
    public void onPageInVisible() {
        super.onPageInVisible();
        // The finish-learning dialog is shown while the stored flag is set, and its OK button
        // clears the flag so it appears once.
        if (SP.getPublic().getShowDialogState()) {
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_finish_learning, null);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();
            Button btn_ok = dialogView.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(v -> {
                dialog.cancel();
                SP.getPublic().setShowDialogState(false);
            });
            dialog.show();
        }
    }

    @Override
    public void hideSoftInput() {
        super.hideSoftInput();
    }

    @Override
    public void showSoftInput(View editText) {
        super.showSoftInput(editText);
    }

    /**
     * Needs mView inflated and mModel set; it finds the title bar before initBusLineCollectView,
     * which passes it to the drawer.
     */
    public void initView() {

        ivBack = (ImageView) mView.findViewById(R.id.iv_map_back);
        ivBack.setOnClickListener(this);

        titleBar = (BRMTitleBar) mView.findViewById(R.id.collect_title_bar);
        titleBar.setTitleString(mModel.title);
        titleBack = (ImageView) titleBar.findViewById(R.id.title_bar_back);
        titleBack.setOnClickListener(this);

        tvCollectHint = (TextView) mView.findViewById(R.id.tv_collect_hint);

        mapView = (MapView) mView.findViewById(R.id.mapView);
        // The tip's OK button gets this page as its listener here; slide(true) later swaps in an
        // anonymous listener with the same effect.
        mFirstTipLayout = mView.findViewById(R.id.collect_first_photo_tip);
        mTipOkButton = mView.findViewById(R.id.collect_first_photo_ok);
        mTipOkButton.setOnClickListener(this);

        mRename = mView.findViewById(R.id.collect_rename);

        //初始化列表抽屉相关
        initBusLineCollectView();

        // llReceive exists only after initBusLineCollectView, which is why this visibility switch
        // comes last.
        if (isDetail) {
            llReceive.setVisibility(View.VISIBLE);
            ivBack.setVisibility(View.VISIBLE);
        } else {
            llReceive.setVisibility(View.GONE);
            ivBack.setVisibility(View.GONE);
        }
    }

    private void initMapUI() {
        mapView.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Registers this map view with the shared factory before any MapUtil drawing below.
        MapViewFactory.getInstance().setMapView(mapView);
        mapView.showZoomControls(false);
        // Any touch on the map drops follow mode, so panning by hand is not pulled back to the
        // marker.
        mapView.getMap().setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent event) {
                isFollowing = false;
                setFollowing();
            }
        });

        // The controller is created once per page. The compass sits 50 dp in from the right edge
        // and 60 dp down; on a 1080 px wide screen where those are 150 px and 180 px, it lands at
        // (930, 180).
        if (control == null) {
            control = new BusRichManMapViewControl(mapView);
            control.setCompassEnable(true);
            mapView.getMap().setCompassPosition(new Point(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(50, getContext()), ScreenUtils.dip2px(60, getContext())));
        }

        // Registered here for the sensor and location handlers, which use mapView, so this must
        // come after mapView is found.
        EventBus.getDefault().register(this);
        if (mModel != null) {
            try {

                // When viewing, the map is fitted to the stops and route without a user track, and
                // any drawn user line is cleared.
                if (isDetail) {
                    MapUtil.updateMapByZoom(mModel.stops, mModel.rstops, mModel.geo, null);
                    MapUtil.clearUserLine();
                } else {
                    // When collecting, the saved track file is read on an IO thread, and the
                    // result is drawn and fitted on the main thread.
                    MRxUtils.createObservable(new MRxUtils.Callable1<BRMPoint>() {
                        @Override
                        public List<BRMPoint> call() {
                            String path = mModel.pathOfTrackFile();
                            List<BRMPoint> userLine = BRMSDCardUtils.getUserLine(path);
                            return userLine;
                        }
                    }).subscribeOn(Schedulers.io()) //操作在io线程发生
                            .observeOn(AndroidSchedulers.mainThread()) //操作发生在UI 主线程
                            .subscribe(new Consumer<List<BRMPoint>>() {
                                @Override
                                public void accept(List<BRMPoint> userLatLngsList) {
                                    //先画用户轨迹
                                    if (userLatLngsList != null && !isDetail) {
                                        Log.d("onStatusChanged:", userLatLngsList.size() + " size" + " isDetail:" + isDetail);
                                        MapUtil.drawUserStationLine(userLatLngsList, 0xff99ff99, 10);
                                    }
                                    // The fit includes the user track points, or null when none
                                    // were returned.
                                    MapUtil.updateMapByZoom(mModel.stops, mModel.rstops, mModel.geo, userLatLngsList);
                                }
                            });

                }

                //画参考路线
                if (mModel.geo.size() > 0) {
                    MapUtil.drawStationLine(mModel.geo, 0xff21a3f7, 20);
                }

                //画站点
                if (mModel.stops.size() > 0) {
                    MapUtil.drawStaionPoints(mModel.stops, getContext(), false , this);
                }

                // User-collected stops are drawn only in collecting mode.
                if (mModel.rstops != null && mModel.rstops.size() > 0 && !isDetail) {
                    MapUtil.drawUserStaionPoints(mModel.rstops, getContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /*
    初始化列表对应的抽屉view
     */
    public void initBusLineCollectView() {
        // The drawer is added to fill rl_detail_container; its listeners are set before setData
        // and setUpUI, and registListoners runs last.
        busLineCollectView = new BusLineCollectView(getActivity(), this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RelativeLayout rlDetailContainer = mView.findViewById(R.id.rl_detail_container);
        rlDetailContainer.addView(busLineCollectView.getRootView(), layoutParams);

        // The claim bar, claim button and my-location button are found inside the drawer's layout,
        // not in mView.
        llReceive = (LinearLayout) busLineCollectView.getRootView().findViewById(R.id.ll_receive);
        View btnReceive = busLineCollectView.getRootView().findViewById(R.id.bt_receive_task);
        btnReceive.setOnClickListener(this);

        ivLocation = (ImageView) busLineCollectView.getRootView().findViewById(R.id.iv_my_location);
        ivLocation.setOnClickListener(this);

        busLineCollectView.setTitleBar(titleBar);
        busLineCollectView.setmRenameLayout(mRename);
        busLineCollectView.setSlideListener(this);
        busLineCollectView.setRefreshListener(this);
        busLineCollectView.setOnClaimSuccessListener(this);
        busLineCollectView.setData(mModel);
        busLineCollectView.setUpUI(isDetail);
        busLineCollectView.registListoners();
    }

    private void initlocation() {
        // Seeds the marker from the last known location. The heading stays at its default of 90
        // until a sensor event changes it.
        mapView.getMap().setMyLocationEnabled(true);
        if (BRMLocationManager.getInstance().getBd09Location() != null) {
            BDLocation location = BRMLocationManager.getInstance().getBd09Location();
            mCurrentLat = location.getLatitude();
            mCurrentLng = location.getLongitude();
            mCurrentAccuracy = location.getRadius();
            myLocationData = (new MyLocationData.Builder())
                    .accuracy(location.getRadius())
                    .direction(mCurrentDirection)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mapView.getMap().setMyLocationData(myLocationData);
        }

        // NORMAL mode with direction shown (true) and no custom marker icon (null).
        MyLocationConfiguration mLocationConfig = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
        mapView.getMap().setMyLocationConfigeration(mLocationConfig);

    }

    //采集页的监听处理
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_receive_task:
                receive();
                break;
            case R.id.title_bar_back:
            case R.id.iv_map_back:
                onBackPressedSupport();
                break;
            case R.id.collect_first_photo_ok:
                mFirstTipLayout.setVisibility(View.GONE);
                // Saving 1 stops slide(true) from showing the photo tip again.
                BRMSystemCongfig.getInstance().setIntValue("PHOTO_TIP_HAS_SHOW", 1);
                break;
            case R.id.iv_my_location:
                // Toggles follow mode, then shifts the map centre to match the drawer.
                isFollowing = !isFollowing;
                setFollowing();
                //调整地图中心点时可能会抛异常
                try {
                    View viewById = busLineCollectView.getRootView().findViewById(R.id.slide_view);
                    // With the drawer open, the map centre is set to 20% of the screen height so
                    // the marker stays above the drawer; closed, it is 50%. On a 1920 px tall
                    // screen that is y = 384 versus 960. Any exception, such as a missing or
                    // different view, is ignored.
                    if (((SlidingDrawer) viewById).isOpened()) {
                        Point point = new Point(ScreenUtils.getScreenWidth(getContext()) / 2, (int) (ScreenUtils.getScreenHeight(getContext()) * 0.2));
                        MapStatus build = new MapStatus.Builder()
                                .targetScreen(point)
                                .build();
                        mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(build));
                    } else {
                        Point point = new Point(ScreenUtils.getScreenWidth(getContext()) / 2, (int) (ScreenUtils.getScreenHeight(getContext()) * 0.5));
                        MapStatus build = new MapStatus.Builder()
                                .targetScreen(point)
                                .build();
                        mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(build));

                    }
                } catch (Exception e) {
                }

                break;
            default:
                break;
        }
    }

    /**
     * Swaps the button icon and switches the marker between FOLLOWING, where the map tracks the
     * position, and NORMAL.
     */
    public void setFollowing() {
        if (isFollowing) {
            ivLocation.setImageResource(R.drawable.ic_location_following);
            MyLocationConfiguration mLocationConfig = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.FOLLOWING, true, null);
            mapView.getMap().setMyLocationConfigeration(mLocationConfig);
        } else {
            ivLocation.setImageResource(R.drawable.ic_location_normal);
            MyLocationConfiguration mLocationConfig = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
            mapView.getMap().setMyLocationConfigeration(mLocationConfig);
        }
    }

    private void receive() {
        StatService.onEvent(BRMApplication.getInstance(), "10301", "待领任务详情-领取任务按钮点击", 1);
        BRMAccountModel.getInstance().getIdAuthStatus();
        // The claim passes four checks in order: real-name verification, adulthood, task pack,
        // then learning status. Each failed check shows a dialog and stops.
        if (!BRMAccountModel.getInstance().isRealNameAuth()) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_goto_auth_real_name, null);
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setView(view)
                    .setCancelable(false)
                    .create();
            Button btn = view.findViewById(R.id.btn_enter);
            // Opens verification through the parent fragment, which must be a BRMBasePage.
            btn.setOnClickListener(v -> {
                dialog.cancel();
                ((BRMBasePage) getParentFragment()).start(new VerifyPage());
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return;
        }
        if (!BRMAccountModel.getInstance().isAdult()) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_goto_auth_real_name, null);
            AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setView(view)
                    .setCancelable(false)
                    .create();
            TextView textView = view.findViewById(R.id.tv_tip_dialog_content);
            textView.setText("感谢参与！但未成年人无法参与该活动。期待再次相遇~");
            Button btn = view.findViewById(R.id.btn_enter);
            btn.setText("确认");
            btn.setOnClickListener(v -> dialog.cancel());
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
            return;
        }
        // A non-empty packName means the task belongs to a pack, so the user confirms claiming the
        // whole pack. This branch skips the learning check.
        if (!"".equals(mModel.packName)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("领取任务包？");
            builder.setMessage(String.format("该任务包含于 %s，是否领取该任务包？", mModel.packName));
            builder.setCancelable(true);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    busLineCollectView.doCliamClick(mModel);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.show();
        } else {
            /* 公交采集任务，才需要判断学习状态 */
            if (mModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS && !SP.getPublic().getLearningState()) {
                View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_goto_learning, null);
                AlertDialog dialog = new AlertDialog.Builder(getContext())
                        .setView(view)
                        .setCancelable(false)
                        .create();
                Button cancelBtn = view.findViewById(R.id.btn_cancel);
                Button enterBtn = view.findViewById(R.id.btn_enter);
                cancelBtn.setOnClickListener(v -> dialog.cancel());
                enterBtn.setOnClickListener(v -> {
                    dialog.cancel();
                    // Opens the collection-standard page with isLearning set, through the parent
                    // fragment.
                    BRMWebPage page = new BRMWebPage();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "https://bustask.example/exchangeScore/collectStandart/bus.html");
                    bundle.putString("title", "采集规范");
                    bundle.putBoolean("isLearning", true);
                    page.setArguments(bundle);
                    ((BRMBasePage) getParentFragment()).start(page);
                });
                dialog.show();
                return;
            }
            // The drawer performs the claim and calls back onSuccess or onFail.
            busLineCollectView.doCliamClick(mModel);
        }
    }

    /**
     * 申领成功后切换为采集状态
     */
    @Override
    public void onSuccess() {
        // Switches to collecting mode: the claim bar and back arrow are hidden and the drawer is
        // rebuilt and opened.
        isDetail = false;
        llReceive.setVisibility(View.GONE);
        ivBack.setVisibility(View.GONE);

        busLineCollectView.setUpUI(isDetail);
        busLineCollectView.setSlideStatus(true);

    }

    /**
     * 回调定位点
     */
    @Override
    public void refreshLocation(BRMPoint point) {
        // May be called off the main thread, so the work is posted to mView. Calls 1 and 2 are
        // skipped; call 3 draws a segment to this point and resets the count.
        if (mView != null) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    location++;
                    if (location == 3) {
                        MapUtil.drawAddUserStationLine(point);
                        location = 0;
                    }
                }
            });
        }
    }

    /**
     * 更新采集站点
     */
    @Override
    public void refresh() {
        // Redraws user stops after a stop change, only in collecting mode; drawing errors are
        // logged.
        if (mModel.rstops != null && mModel.rstops.size() > 0 && !isDetail) {
            try {
                MapUtil.drawUserStaionPoints(mModel.rstops, getContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 抽屉展开或收起时调整地图
     *
     * @param open
     */
    @Override
    public void slide(boolean open) {
        // Opening moves the map centre up to 20% of the screen height and shows the title bar.
        // Closing moves it to 50%, shows the back arrow and redraws user stops.
        if (open) {
            //地图tips根据状态修改
            if (isDetail) {
                tvCollectHint.setVisibility(View.GONE);
            } else {
                tvCollectHint.setVisibility(View.VISIBLE);
            }

            //弹起
            Point point = new Point(ScreenUtils.getScreenWidth(getContext()) / 2, (int) (ScreenUtils.getScreenHeight(getContext()) * 0.2));
            MapStatus build = new MapStatus.Builder()
                    .targetScreen(point)
                    .build();
            mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(build));
            ivBack.setVisibility(View.GONE);
            titleBar.setVisibility(View.VISIBLE);

            // Replaces the listener set in initView each time the drawer opens.
            mTipOkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFirstTipLayout.setVisibility(View.GONE);
                    BRMSystemCongfig.getInstance().setIntValue("PHOTO_TIP_HAS_SHOW", 1);
                }
            });

            // The photo tip keeps showing on each open until its OK button stores 1.
            if (BRMSystemCongfig.getInstance().getIntvalue("PHOTO_TIP_HAS_SHOW", 0) == 0){
                mFirstTipLayout.setVisibility(View.VISIBLE);
            }

            //每天最多弹一次站点采集提示
            if ( !hasShowStationTips && !isDetail) {
                boolean hasShow = checkTodayHasShowStationTips();
                if (hasShow) {
                    hasShowStationTips = true;
                } else {
                    showStationTips();
                }
            }
        } else {
            tvCollectHint.setVisibility(View.GONE);
            //收起
            Point point = new Point(ScreenUtils.getScreenWidth(getContext()) / 2, (int) (ScreenUtils.getScreenHeight(getContext()) * 0.5));
            MapStatus build = new MapStatus.Builder()
                    .targetScreen(point)
                    .build();
            mapView.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(build));
            ivBack.setVisibility(View.VISIBLE);
            titleBar.setVisibility(View.GONE);
            // Restarts the every-third-point count after the drawer closes.
            location = 0;

            //从详情页进入，禁止在地图绘制用户站点
            if (mModel.rstops != null && mModel.rstops.size() > 0 && !isDetail) {
                try {
                    MapUtil.drawUserStaionPoints(mModel.rstops, getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Compares the calendar day (yyyyMMdd in the default time zone) of now and the stored time; a
     * stored 0 means never. For example, a time saved at 23:50 compared at 00:10 the next day
     * gives different strings, so the result is false.
     */
    private boolean checkTodayHasShowStationTips() {
        boolean hasShow = false;
        try {
            long lasttime = BRMSystemCongfig.getInstance().getLongvalue("STATION_COLLECT_TIP_HAS_SHOW", 0L);
            if (lasttime != 0) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                Date d1 = new Date(System.currentTimeMillis());
                Date d2 = new Date(lasttime);
                String date1 = format.format(d1);
                String date2 = format.format(d2);
                if (date1.equals(date2)) {
                    hasShow = true;
                }
            }
        } catch (Exception e) {
        }
        return hasShow;
    }

    private void showStationTips() {
        try {
            // Set before anything can fail, so even Cancel or an exception stops the tip for this
            // page instance; the day is stored only when the box is ticked and OK is tapped.
            hasShowStationTips = true;
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_collect_bus_line_tip, null);
            final CheckBox cbNoTips = (CheckBox) dialogView.findViewById(R.id.cb_not_notice);
            final TextView btnCancel = (TextView) dialogView.findViewById(R.id.tv_cancel_btn);
            final TextView btnOk = (TextView) dialogView.findViewById(R.id.tv_ok_btn);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();
            dialog.show();
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (cbNoTips.isChecked()) {
                        BRMSystemCongfig.getInstance().setLongValue("STATION_COLLECT_TIP_HAS_SHOW", System.currentTimeMillis());
                    }
                }
            });
            int screenWidth = ScreenUtils.getScreenWidth(getContext());
            // The dialog is as wide as the screen minus twice radius_outer; for example 1080 − 2 ×
            // 24 = 1032 px. The size is set after show().
            int padding = getContext().getResources().getDimensionPixelOffset(R.dimen.radius_outer) * 2;
            int dialogWidth = screenWidth - padding;
            dialog.getWindow().setLayout(dialogWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        } catch (Exception e) {
        }
    }

    @Override
    public void onFail() {
    }

    private void doRequestPermission() {
        // Runtime checks apply from API 23 on; only fine location and external storage are checked
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();
            if (getActivity() != null && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (getActivity() != null && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // The explanation dialog appears only when something is missing. Agreeing requests
            // exactly the missing permissions, and refusing leaves the page.
            if (permissions.size() > 0) {
                //授权弹窗
                new AlertDialog.Builder(getActivity())
                        .setTitle("做任务信息收集提示")
                        .setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" +
                                "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n" +
                                "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n")
                        .setCancelable(false)
                        .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String[] permissionsArr = permissions.toArray(new String[permissions.size()]);
                                requestPermissions(permissionsArr, INIT_REQUEST_PERMISSIONS);
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressedSupport();
                            }
                        })
                        .create()
                        .show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The drawer sees every result first, including its own request codes.
        if (busLineCollectView != null) {
            busLineCollectView.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        if (requestCode == INIT_REQUEST_PERMISSIONS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isGetStorage = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean isGetLocation = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // If either permission is still denied the page is left; with both granted, location
            // is restarted.
            if (!isGetStorage || !isGetLocation) {
                //任意一个拒绝了，就退出当前界面
                onBackPressedSupport();
            } else {
                BRMLocationManager.getInstance().restartLoc();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (busLineCollectView != null) {
            busLineCollectView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        // 10000 and 20000 are the request and result codes used by the add-station page; only that
        // pair refreshes the drawer.
        if (requestCode == 10000 && resultCode == 20000) {
            //从新增站点页返回后刷新
            busLineCollectView.onFragmentResult();
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // In collecting mode leaving needs confirmation and the drawer is told only on agreement;
        // in viewing mode the page closes at once. It always returns true, so the back press is
        // consumed.
        if (!this.isDetail) {
            final AlertDialog build = new AlertDialog.Builder(getActivity())
                    .setTitle("是否确认退出正在采集的任务？")
                    .setMessage("退出后轨迹采集任务暂停，再次进入本页面可继续采集")
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (busLineCollectView != null) {
                                busLineCollectView.onBackPressedSupport();
                            }
                            finish();
                        }
                    })
                    .create();
            build.show();

        } else {
            if (busLineCollectView != null) {
                busLineCollectView.onBackPressedSupport();
            }
            finish();
        }

        return true;
    }

    /**
     * 方向传感器变化时更新定位点方向
     *
     * @param event
     */
    @Subscribe
    public void onEventSensorChanged(SensorEvent event) {
        // Uses the value at index DATA_X. A change is applied only when it exceeds 5 from lastX:
        // with lastX 30, a reading of 33 is ignored and 36 is applied and becomes the new lastX.
        double x = event.values[SensorManager.DATA_X];


        if (Math.abs(x - lastX) > 5.0) {
            mCurrentDirection = (int) x;
            myLocationData = (new MyLocationData.Builder())
                    .accuracy(mCurrentAccuracy)
                    .direction(mCurrentDirection)
                    .latitude(mCurrentLat)
                    .longitude(mCurrentLng).build();
            mapView.getMap().setMyLocationData(myLocationData);
            lastX = x;
        }


    }

    /**
     * 定位回调，更新地图上的定位点
     * @param location
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BDLocation location) {
        // Delivered on the main thread; the coordinates pass through MapUtil.convertMC2LL before
        // being stored.
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        LatLng chLatLng = new LatLng(lat, lng);
        LatLng buLatLng = MapUtil.convertMC2LL(chLatLng);
        mCurrentLat = buLatLng.latitude;
        mCurrentLng = buLatLng.longitude;


        mCurrentAccuracy = location.getRadius();
        // Keeps the current heading, so a position update does not reset the direction set by the
        // sensor handler.
        myLocationData = (new MyLocationData.Builder())
                .accuracy(mCurrentAccuracy)
                .direction(mCurrentDirection)
                .latitude(mCurrentLat)
                .longitude(mCurrentLng).build();
        mapView.getMap().setMyLocationData(myLocationData);

    }

}

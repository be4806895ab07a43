/*
 * Builds the screen for one bus-collection task: a map at the back with a two-position scrolling
 * detail sheet over it, used either to preview and claim a task or to keep collecting on a claimed
 * one. The task model, detail type and detail flag come from the fragment arguments in
 * initLazyView, which then builds the sheet, the map and the scroll listener in a fixed order.
 * Most sheet work is handed to a CollectSubChildView, and lifecycle, permission and activity
 * results are forwarded to it. Location fixes and heading readings arrive through EventBus and
 * move the map's my-location marker. Permission checks run on every resume, and leaving the page
 * in collecting mode asks for confirmation first.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.basicview.CollectSubChildView;
import com.baidu.map.busrichman.basicwork.basicview.CustomScrollView;
import com.baidu.map.busrichman.basicwork.basicview.PageScrollStatus;
import com.baidu.map.busrichman.basicwork.database.BRMDataHelper;
import com.baidu.map.busrichman.basicwork.mapview.BusRichManMapViewControl;
import com.baidu.map.busrichman.basicwork.mapview.MapViewFactory;
import com.baidu.map.busrichman.basicwork.mapview.SimpleMapLayout;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.userinfo.page.VerifyPage;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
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
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Has two modes chosen by isDetail: preview with a claim button, or collecting, where the user's
 * recorded track and reported stops are drawn. A successful claim reaches onSuccess and switches
 * the page from preview to collecting.
 */
public class BRMNewCollectPage extends BRMBasePage implements OnClaimSuccess {

    private BusRichManMapViewControl control;
    /**
     * Factor applied to the screen height to size the scroll container, which gives the sheet 2.5
     * screens of scroll room.
     */
    private static final float SCREEN_FLOAT = 2.5f;
    /**
     * Request code for the startup permission request; onRequestPermissionsResult acts on its own
     * checks only for this code.
     */
    private static final int INIT_REQUEST_PERMISSIONS = 1;
    /**
     * Inflated once and reused, so onCreateView can be called again without building the layout
     * twice.
     */
    private View mView;
    private RelativeLayout mFrame;
    LinearLayout collectBtnView;
    private BRMTitleBar brmTitleBar;
    /**
     * Bound to the main looper so the delayed start-up runnable in initLazyView runs on the UI
     * thread.
     */
    private Handler mHandle = new Handler(Looper.getMainLooper());
    private CollectSubChildView mDetailWiget;
    private CustomScrollView mCustomScrollView;
    private RelativeLayout mContainerLayout;
    /**
     * Scroll offset from the previous scroll callback; both scroll handlers use it to get the size
     * of each step.
     */
    private int lastscrollY;
    private RelativeLayout mRename;
    RelativeLayout bottomContent;
    RelativeLayout bottomCard;
    /**
     * Read from the arguments; the delayed start-up runnable picks the sheet's opening position
     * from it (1 opens at BOTTOM, any other value at TOP).
     */
    private int detailType;
    /**
     * True in preview mode. It controls the claim button and back icon, the back-press behaviour
     * and whether the user's track and reported stops are drawn.
     */
    private boolean isDetail = false;
    private BRMTaskModel mModel;
    private Button mTipOkButton;
    private ImageView mTitleBack;
    private LinearLayout mFirstTipLayout;
    private LinearLayout mBackLayout;
    private ImageView mBackIcon;
    private ImageView myLocation;
    private SimpleMapLayout mMapLayout;

    private MapView mapView;
    private MyLocationData myLocationData;
    private SensorManager mSensorManager;
    /**
     * Heading in degrees given to the my-location marker; it starts at 90 until the first sensor
     * event that passes the 5-degree filter.
     */
    private int mCurrentDirection = 90;
    /**
     * Last displayed position. It stays 0.0/0.0 until initlocation or the location callback fills
     * it, so the my-location button centres on 0,0 before that.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLng = 0.0;
    private float mCurrentAccuracy;
    /**
     * Heading last applied to the marker; sensor readings within 5 degrees of it are ignored.
     */
    private Double lastX = 0.0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the view was already inflated, it is detached from its old parent first, because a
        // view can have only one parent and returning it while still attached would fail.
        if (mView == null) {
            mView = LayoutInflater.from(getActivity()).inflate(R.layout.new_fragment_collect, null);
        } else {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        // One-time consent notice about location tracking and camera use. The flag is stored
        // before the dialog shows, so it appears at most once even if the user never presses a
        // button; refusing leaves through onBackPressedSupport.
        if (!SP.getPublic().getBoolean("bus_line_tip", false)) {
            SP.getPublic().put("bus_line_tip", true);
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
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
                            onBackPressedSupport();
                        }
                    })
                    .create();
            alertDialog.show();
        }
        // Hands the activity and this page to ViewUtil.showLocationRightAlert each time the view
        // is created.
        ViewUtil.showLocationRightAlert(_mActivity, this);
        return mView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the sheet's pending photo path, selected list position and shoot type so
        // initLazyView can restore them after the process is recreated.
        if (mDetailWiget != null) {
            outState.putString("currentTempPath", mDetailWiget.currentTempPath);
            outState.putInt("mSelectedPosition", mDetailWiget.mAdapter.mSelectedPosition);
            outState.putInt("shootType", mDetailWiget.shootType);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        // Runs on every resume, so the consent dialog comes back as long as either permission is
        // still missing.
        doRequestPermission();
    }

    private void doRequestPermission() {
        // Runtime permissions exist only from API 23; on older systems the install-time grant is
        // enough and nothing is asked.
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissions = new ArrayList<>();
            if (getActivity() != null) {
                if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
            if (getActivity() != null) {
                if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            }
            // Only the missing permissions are requested; if both are already granted, no dialog
            // is shown.
            if (permissions.size() > 0) {
                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle("做任务信息收集提示")
                        .setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" +
                                "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n" +
                                "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n")
                        .setCancelable(false)
                        .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Uses INIT_REQUEST_PERMISSIONS so the result is checked by the
                                // startup branch of onRequestPermissionsResult.
                                requestPermissions(permissions.toArray(new String[permissions.size()]), INIT_REQUEST_PERMISSIONS);
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // In collecting mode this only opens the exit confirmation, so
                                // refusing doesn't leave the page right away.
                                onBackPressedSupport();
                            }
                        })
                        .create();
                alertDialog.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every permission result goes to the sheet first, so requests the sheet makes on its own
        // are answered there whatever their code.
        if (mDetailWiget != null) {
            mDetailWiget.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        if (requestCode == INIT_REQUEST_PERMISSIONS) {
            if (Build.VERSION.SDK_INT >= 23) {
                // Checks the current grant state again instead of reading grantResults, so a
                // permission granted earlier counts as well.
                boolean storagePermission = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean locationPermission = getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                // Either permission still missing makes the page leave; with both granted,
                // location is restarted so fixes start flowing under the new grant.
                if (!storagePermission || !locationPermission) {
                    onBackPressedSupport();
                } else {
                    BRMLocationManager.getInstance().restartLoc();
                }
            }
        }
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
        if (mDetailWiget != null) {
            mDetailWiget.onSupportVisible();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDetailWiget != null) {
            mDetailWiget.onDestroy();
        }
        // Pairs with the register call at the end of initMapView, so location and sensor events
        // stop reaching this page once it is destroyed.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initMapView() {
        mapView = (MapView) mView.findViewById(R.id.bmapView);
        // Reserves 145 dp at the bottom of the map, the area the collapsed sheet covers.
        mapView.setPadding(0, 0, 0, ScreenUtils.dip2px(145, getContext()));
        mapView.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Registers this map view with the MapViewFactory singleton, which other map code can then
        // reach.
        MapViewFactory.getInstance().setMapView(mapView);
        mapView.showZoomControls(false);

        myLocation = (ImageView)mView.findViewById(R.id.my_location);

        myLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Recentres on the last stored position without changing zoom; the values come
                // from initlocation or onEventMainThread.
                LatLng latLng = new LatLng(mCurrentLat, mCurrentLng);
                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(latLng);
                mapView.getMap().setMapStatus(mapStatusUpdate);
            }
        });

        // The controller is built only once, so the compass setup isn't repeated if this runs
        // again; the compass sits 50 dp from the right edge and 60 dp from the top.
        if (control == null) {
            control = new BusRichManMapViewControl(mapView);
            control.setCompassEnable(true);
            mapView.getMap().setCompassPosition(new Point(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(50, getContext()), ScreenUtils.dip2px(60, getContext())));
        }

        // Subscribes to the location and sensor events handled at the end of the class; onDestroy
        // unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

        Log.d(TAG, "initLazyView");
        // The arguments must hold a taskModel: it is used without a null check below, first when
        // the title is set.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mModel = (BRMTaskModel) arguments.getSerializable("taskModel");
            detailType = arguments.getInt("detailtype");
            isDetail = arguments.getBoolean("isDetail");
        }

        // Marks the task as expired in the local database when needed. Any failure here is
        // swallowed so that a database error doesn't block opening the page.
        try {
            BRMDataHelper dataHelper = new BRMDataHelper(getActivity());
            //更新过期任务
            dataHelper.updatePassTask(mModel);
            dataHelper.close();
        } catch (Exception e) {

        }
        // These views have to be looked up before initScrollView, which hands the title bar,
        // rename layout and claim button to the sheet.
        brmTitleBar = (BRMTitleBar) mView.findViewById(R.id.collect_title_bar);
        mRename = (RelativeLayout) mView.findViewById(R.id.collect_rename);
        collectBtnView = (LinearLayout) mView.findViewById(R.id.ll_collect_view_collect);
        mFirstTipLayout = (LinearLayout) mView.findViewById(R.id.collect_first_photo_tip);
        mTipOkButton = (Button) mView.findViewById(R.id.collect_first_photo_ok);

        // initMapLayout runs first because mBackIcon, which it sets, is used further down.
        initMapLayout();
        initScrollView();

        // Restoring has to come after initScrollView, since that is where mDetailWiget is created.
        // A stored value of 0 is treated as "nothing saved" and leaves the widget's own value in
        // place.
        if (savedInstanceState != null) {
            String storePath = savedInstanceState.getString("currentTempPath", null);
            if (storePath != null) {
                mDetailWiget.currentTempPath = storePath;
            }
            int selectPosition = savedInstanceState.getInt("mSelectedPosition", 0);
            if (selectPosition != 0) {
                mDetailWiget.mAdapter.mSelectedPosition = selectPosition;
            }
            int shootType = savedInstanceState.getInt("shootType", 0);
            if (shootType != 0) {
                mDetailWiget.shootType = shootType;
            }
        }
        // The listener uses myLocation, which is set in initMapView below; this works because
        // scroll callbacks only come after layout.
        initScrollViewListener();
        // initMapView has to come before initMapUI so the map exists and is registered before any
        // lines or points are drawn.
        initMapView();
        initMapUI();
        updateLayout();
        mFrame = (RelativeLayout) mView.findViewById(R.id.rl_layout_content);
        mTitleBack = (ImageView) brmTitleBar.findViewById(R.id.title_bar_back);

        // The claim button and the map back icon are shown only in preview mode.
        if (isDetail) {
            collectBtnView.setVisibility(View.VISIBLE);
            mBackIcon.setVisibility(View.VISIBLE);
        } else {
            collectBtnView.setVisibility(View.GONE);
            mBackIcon.setVisibility(View.GONE);
        }
        bottomContent = mDetailWiget.getBottomContent();
        bottomCard = mDetailWiget.getBootomCard();

        brmTitleBar.setTitleString(mModel.title);
        // The title bar and its back arrow start fully transparent; the scroll handlers pass both
        // to ViewUtil as the sheet moves.
        brmTitleBar.getBackground().setAlpha(0);
        mTitleBack.setImageAlpha(0);
        mTitleBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedSupport();
            }
        });
        // Waits 200 ms before positioning the sheet, or 600 ms while the first-use guide flag is
        // still set.
        int delayMillis = 200;
        if (BRMSystemCongfig.getInstance().getBooleanGuideValue("FIRST_GUIDE", true)) {
            delayMillis = 600;
        }
        mHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                // On first use the guide flag is cleared and the sheet opens at TOP; the early
                // return also skips initlocation for that run.
                boolean showGuide = BRMSystemCongfig.getInstance().getBooleanGuideValue("FIRST_GUIDE", true);
                if(showGuide) {
                    BRMSystemCongfig.getInstance().setBooleanGuideValue("FIRST_GUIDE", false);
                    mCustomScrollView.updateStatus(PageScrollStatus.TOP, true);
                    return;
                }
                // detailType 3 opens at TOP and also centres the map on the last known BD09 fix if
                // there is one; 1 opens collapsed at BOTTOM; any other value opens at TOP.
                if (detailType == 3) {
                    mCustomScrollView.updateStatus(PageScrollStatus.TOP, true);
                    if(BRMLocationManager.getInstance().getBd09Location() != null) {
                        control.setMapToDefaultView(BRMLocationManager.getInstance().getBd09Location());
                    }
                } else if (detailType == 1) {
                    mCustomScrollView.updateStatus(PageScrollStatus.BOTTOM, true);
                } else {
                    mCustomScrollView.updateStatus(PageScrollStatus.TOP, true);
                }
                initlocation();

            }
        }, delayMillis);
    }

    private void initlocation(){

        // Turns on the map's my-location layer; without it the MyLocationData set here and in the
        // event callbacks would not be shown.
        mapView.getMap().setMyLocationEnabled(true);

        // Seeds the marker and the stored position from the last known fix, so it shows before the
        // next location event arrives.
        if(BRMLocationManager.getInstance().getBd09Location() != null) {
            BDLocation location = BRMLocationManager.getInstance().getBd09Location();
            mCurrentLat = location.getLatitude();
            mCurrentLng = location.getLongitude();
            mCurrentAccuracy = location.getRadius();
            myLocationData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .direction(mCurrentDirection)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();

            mapView.getMap().setMyLocationData(myLocationData);
        }

        // NORMAL mode does not move the camera to follow the user; the true enables the heading
        // arrow, and null keeps the SDK's default marker icon.
        MyLocationConfiguration config = new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL, true, null);
        mapView.getMap().setMyLocationConfigeration(config);

    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        if (mDetailWiget != null) {
            mDetailWiget.onPause();
        }
    }

    @Override
    public void onPageInVisible() {
        super.onPageInVisible();
        // Shows the finish-learning dialog whenever the stored flag is set; its button clears the
        // flag, so the dialog appears once for each time the flag is raised.
        if (SP.getPublic().getShowDialogState()) {
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_finish_learning, null);
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setView(dialogView)
                    .setCancelable(false)
                    .create();

            Button btnOK = (Button) dialogView.findViewById(R.id.btn_ok);
            btnOK.setOnClickListener(v -> {
                alertDialog.cancel();
                SP.getPublic().setShowDialogState(false);
            });
            alertDialog.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mDetailWiget != null) {
            mDetailWiget.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        // Only this exact request and result code pair is passed to the sheet; any other fragment
        // result is ignored.
        if (requestCode == 10000 && resultCode == 20000) {
            mDetailWiget.onFragmentResult();
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // Preview mode leaves right away. Collecting mode asks first, and the dialog's message
        // says track collection pauses and can be resumed on return. Either way the sheet gets its
        // back-press call before finish.
        if (isDetail) {
            if (mDetailWiget != null) {
                mDetailWiget.onBackPressedSupport();
            }
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("是否确认退出正在采集的任务？");
            builder.setMessage("退出后轨迹采集任务暂停，再次进入本页面可继续采集");
            builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mDetailWiget != null) {
                        mDetailWiget.onBackPressedSupport();
                    }
                    finish();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // Always returns true, so the back press is used up here even while the dialog is still
        // open.
        return true;
    }

    private void initScrollView() {
        mCustomScrollView = (CustomScrollView) mView.findViewById(R.id.vw_scroll);
        if (mContainerLayout == null) {
            mContainerLayout = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.common_relative_layout, null);
            // Fixes the container at SCREEN_FLOAT times the screen height; for example, a 2000 px
            // screen gives 5000 px of scrollable content.
            mContainerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (ScreenUtils.getScreenHeight(getActivity()) * SCREEN_FLOAT)));
        } else {
            ((ViewGroup) mContainerLayout.getParent()).removeView(mContainerLayout);
        }
        // The sheet needs the title bar, rename layout, claim button and task model before setUpUI
        // and registListoners, which is why this order is kept.
        mDetailWiget = new CollectSubChildView(getActivity(), this);
        mDetailWiget.setTitleBar(brmTitleBar);
        mDetailWiget.setmRenameLayout(mRename);
        mDetailWiget.setOnClaimSuccessListener(this);
        mDetailWiget.setDetailBtnView(collectBtnView);
        mDetailWiget.setData(mModel);
        mDetailWiget.setUpUI(isDetail);
        mDetailWiget.registListoners();
        mDetailWiget.setmCustomScrollView(mCustomScrollView);
        mContainerLayout.addView(mDetailWiget);
        mCustomScrollView.addContentView(mContainerLayout);
        // Two-status mode limits the sheet to the TOP and BOTTOM positions used throughout this
        // class.
        mCustomScrollView.setIsTwoStatus(true);
        mDetailWiget.getBootomCard().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the collapsed bottom card expands the sheet; when it is already at TOP
                // the tap does nothing.
                if (mCustomScrollView.getStatus().equals(PageScrollStatus.BOTTOM)) {
                    mCustomScrollView.updateStatus(PageScrollStatus.TOP, true);
                }
            }
        });
        collectBtnView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The claim flow passes a series of gates, each ending the click early: real-name
                // check, adult check, task-pack confirmation, then the learning prompt for bus
                // tasks. Only then is the task claimed directly.
                StatService.onEvent(BRMApplication.getInstance(), "10301", "待领任务详情-领取任务按钮点击", 1);
                // The return value isn't used; the checks that follow read isRealNameAuth and
                // isAdult from the same account model.
                BRMAccountModel.getInstance().getIdAuthStatus();
                if (!BRMAccountModel.getInstance().isRealNameAuth()) {
                    View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_goto_auth_real_name, null);
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                            .setView(dialogView)
                            .setCancelable(false)
                            .create();
                    Button btnOK = (Button) dialogView.findViewById(R.id.btn_enter);
                    btnOK.setOnClickListener(v1 -> {
                        // The verification page is started on the parent fragment, so this page
                        // must sit inside a BRMBasePage parent.
                        alertDialog.cancel();
                        ((BRMBasePage) getParentFragment()).start(new VerifyPage());
                    });
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                    return;
                } else if (!BRMAccountModel.getInstance().isAdult()) {
                    View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_goto_auth_real_name, null);
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                            .setView(dialogView)
                            .setCancelable(false)
                            .create();
                    TextView tvTip = (TextView) dialogView.findViewById(R.id.tv_tip_dialog_content);
                    tvTip.setText("感谢参与！但未成年人无法参与该活动。期待再次相遇~");
                    Button btnOK = (Button) dialogView.findViewById(R.id.btn_enter);
                    btnOK.setText("确认");
                    btnOK.setOnClickListener(v2 -> {
                        alertDialog.cancel();
                    });
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                    return;
                }

                // When the model carries a pack name, claiming is offered as taking the whole
                // pack. Confirming claims through the same doCliamClick call as the normal path,
                // and the learning prompt below is skipped.
                if (!"".equals(mModel.packName)) {
                    //判断是否属于包任务
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("领取任务包？");
                    builder.setMessage(String.format("该任务包含于 %s，是否领取该任务包？",mModel.packName));
                    builder.setCancelable(true);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //点击确定，领取任务
                            mDetailWiget.doCliamClick(mModel);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                    return;
                }

                //未学习采集规范时领取公交任务，先提示学习
                if (mModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS && !SP.getPublic().getLearningState()) {
                    //进入学习页面
                    View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_goto_learning, null);
                    AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                            .setView(dialogView)
                            .setCancelable(false)
                            .create();

                    Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
                    Button btnOK = (Button) dialogView.findViewById(R.id.btn_enter);

                    btnCancel.setOnClickListener(v1 -> {
                        alertDialog.cancel();
                    });

                    // Opens the collection rules in a web page flagged with isLearning; the task
                    // is not claimed from this path.
                    btnOK.setOnClickListener(v2 -> {
                        alertDialog.cancel();

                        BRMWebPage brmWebPage = new BRMWebPage();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", "https://collect.example/exchangeScore/collectStandart/bus.html");
                        bundle.putString("title", "采集规范");
                        bundle.putBoolean("isLearning", true);
                        brmWebPage.setArguments(bundle);
                        ((BRMBasePage) getParentFragment()).start(brmWebPage);
                    });
                    alertDialog.show();

                } else {
                    //普通领取任务
                    mDetailWiget.doCliamClick(mModel);
                }
            }
        });
    }

    @Override
    public void onSuccess() {
        // Called once a claim succeeds: the page switches to collecting mode, rebuilds the sheet
        // for it and opens the sheet at TOP.
        isDetail = false;
        mDetailWiget.setUpUI(isDetail);
        mCustomScrollView.updateStatus(PageScrollStatus.TOP, true);
    }

    private void initMapLayout() {
        mBackLayout = (LinearLayout) mView.findViewById(R.id.map_back_layout);
        mBackIcon = (ImageView) mView.findViewById(R.id.map_back_icon);
        mBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedSupport();
            }
        });
        mBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedSupport();
            }
        });
    }

    public void updateLayout() {
        // The sheet's stops come from three sizes: full screen height, a 129 dp bottom strip and a
        // middle height of 52% of the view-screen height (2000 px gives 1040 px).
        int screenHeight = ScreenUtils.getScreenHeight(getActivity());
        int bottomHeight = ScreenUtils.dip2px(129, getActivity());
        int contentHeight = (int) (ScreenUtils.getViewScreenHeight(getActivity()) * 0.52);
        if (mCustomScrollView != null) {
            mCustomScrollView.setStatusHeight(screenHeight, contentHeight, bottomHeight);
            mCustomScrollView.setBlankHeight(screenHeight);
        }

    }

    private void initScrollViewListener() {
        CustomScrollView.OnScrollChangeListener onScrollChangeListener = new CustomScrollView.OnScrollChangeListener() {
            @Override
            public void onScroll(int scrollY) {
                BRMLog.d("scroll:", scrollY + "");
            }

            @Override
            public void onScrollUp(int scrollY, PageScrollStatus status) {
                // Past 355 px of scroll the my-location button is hidden, and below 355 it is
                // shown again; at exactly 355 its visibility stays as it was.
                if (scrollY > 355) {
                    if (myLocation.getVisibility() == View.VISIBLE) {
                        myLocation.setVisibility(View.GONE);
                    }
                }
                if (scrollY < 355) {
                    if (myLocation.getVisibility() == View.GONE) {
                        myLocation.setVisibility(View.VISIBLE);
                    }
                }
                int screenHeight = ScreenUtils.getScreenHeight(getActivity());
                int measuredHeight = mCustomScrollView.getHeight();
                int measuredHeight2 = mContainerLayout.getHeight();
                int viewScreenHeight = ScreenUtils.getScreenHeight(getContext());
                BRMLog.d("onScrollUp:",scrollY+":"+(ScreenUtils.getViewScreenHeight(getContext()))
                        +" "+viewScreenHeight+" "+measuredHeight2+
                        " "+measuredHeight+" "+screenHeight);
                // deltaY is the size of this scroll step, not the total offset; lastscrollY is
                // updated right after ViewUtil uses it.
                int deltaY = Math.abs(scrollY - lastscrollY);
                // The claim-button height is 129 dp minus 14 dp, each converted on its own; at
                // density 3 that is 387 - 42 = 345 px.
                int collectbtnHeight = (ScreenUtils.dip2px(129, getActivity()) - ScreenUtils.dip2px(14, getContext()));
                int bottomViewHeight = ScreenUtils.dip2px(129, getActivity());
                ViewUtil.downTotop(scrollY, screenHeight ,
                        deltaY, bottomCard, collectBtnView, bottomContent, brmTitleBar, mTitleBack, collectbtnHeight,
                        mCustomScrollView, bottomViewHeight);
                lastscrollY = scrollY;
                //按钮监听
                mTipOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFirstTipLayout.setVisibility(View.GONE);
                        BRMSystemCongfig.getInstance().setIntValue("PHOTO_TIP_HAS_SHOW", 1);
                    }
                });
                //第一次显示
                if (BRMSystemCongfig.getInstance().getIntvalue("PHOTO_TIP_HAS_SHOW", 0) == 0) {
                    mFirstTipLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onScrollDown(int scrollY, PageScrollStatus status) {
                BRMLog.d("scroll:", scrollY + ": DOWN" + status);
                // Scrolling down shows the button again at 355 px or less, matching the hide
                // threshold in onScrollUp.
                if (scrollY <= 355) {
                    if (myLocation.getVisibility() == View.GONE) {
                        myLocation.setVisibility(View.VISIBLE);
                    }
                }
                int screenHeight = ScreenUtils.getScreenHeight(getActivity());
                int deltaY = Math.abs(scrollY - lastscrollY);
                BRMLog.d("scroll", "" + mCustomScrollView.getMeasuredHeight());
                int collectbtnHeight = (ScreenUtils.dip2px(129, getActivity()) - ScreenUtils.dip2px(14, getContext()));
                int bottomViewHeight = ScreenUtils.dip2px(129, getActivity());
                // Reads bottomContent and the bottom card from the sheet again instead of using
                // the fields, and passes isDetail so ViewUtil.topTodown can treat the two modes
                // differently.
                RelativeLayout bottomContent = mDetailWiget.getBottomContent();
                RelativeLayout bootomCard = mDetailWiget.getBootomCard();
                ViewUtil.topTodown(scrollY, screenHeight, deltaY, bootomCard, collectBtnView, bottomContent, brmTitleBar, mTitleBack, collectbtnHeight, bottomViewHeight, isDetail);
                lastscrollY = scrollY;
            }

            @Override
            public void onStatusChanged(PageScrollStatus oldStatus, PageScrollStatus newStatus) {
                BRMLog.d("scroll:", newStatus.name());
                // Only collapsing from TOP to BOTTOM reloads the map overlays; any other change
                // hides the my-location button.
                if (oldStatus.equals(PageScrollStatus.TOP) && newStatus.equals(PageScrollStatus.BOTTOM)) {
                    myLocation.setVisibility(View.VISIBLE);
                    Log.d("onStatusChanged:", "11111");
                    // The track file is read on an IO thread and drawn on the main thread. The
                    // user's line and reported stops are drawn only in collecting mode, but the
                    // sheet's onScrollDownArrayToFile runs either way.
                    MRxUtils.createObservable(
                            () -> BRMSDCardUtils.getUserLine(mModel.pathOfTrackFile()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(newStrings -> {
                                if (newStrings != null && !isDetail) {
                                    Log.d("onStatusChanged:", newStrings.size() + " " + "size" + " isDetail:" + isDetail);
                                    MapUtil.drawUserStationLine(newStrings, (int) 0xff99ff99, 10);
                                }
                                mDetailWiget.onScrollDownArrayToFile();
                                if (mModel.rstops != null && mModel.rstops.size() > 0 && !isDetail) {
                                    try {
                                        // A failure while drawing the reported stops is only
                                        // printed, so the rest of the subscriber still runs.
                                        MapUtil.drawUserStaionPoints(mModel.rstops, getContext());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                } else {
                    myLocation.setVisibility(View.GONE);
                }
            }
        };
        mCustomScrollView.setOnScrollChangeListener(onScrollChangeListener);
    }

    private void initMapUI() {
        if (mModel != null) {
            try {
                // Preview mode zooms to the planned stops and line and clears any earlier user
                // track. Collecting mode reads the track off the main thread and includes it when
                // computing the zoom.
                if (isDetail) {
                    MapUtil.updateMapByZoom(mModel.stops, mModel.rstops, mModel.geo, null);
                    MapUtil.clearUserLine();
                } else {
                    MRxUtils.createObservable(
                            () -> BRMSDCardUtils.getUserLine(mModel.pathOfTrackFile()))
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(newStrings -> {
                                if (newStrings != null && !isDetail) {
                                    Log.d("onStatusChanged:", newStrings.size() + " " + "size" + " isDetail:" + isDetail);
                                    MapUtil.drawUserStationLine(newStrings, (int) 0xff99ff99, 10);
                                }
                                MapUtil.updateMapByZoom(mModel.stops, mModel.rstops, mModel.geo, newStrings);
                            });
                }

                // The planned line and stops are drawn synchronously in both modes, so they
                // usually appear before the asynchronous track. Any exception here, for example a
                // null list, is caught and only printed.
                if (mModel.geo.size() > 0) {
                    MapUtil.drawStationLine(mModel.geo, (int) 0xff21a3f7, 10);
                }
                if (mModel.stops.size() > 0) {
                    MapUtil.drawStaionPoints(mModel.stops, getContext(), false, this);
                }
                // Stops the user has reported are drawn only while collecting.
                if (mModel.rstops != null && mModel.rstops.size() > 0 && !isDetail) {
                    MapUtil.drawUserStaionPoints(mModel.rstops, getContext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (mDetailWiget != null) {
                mDetailWiget.onDetoryView();
                // Clearing and destroying the map is posted to a single-thread executor instead of
                // running inline; it happens only when the sheet was created.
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
    public void onSupportInvisible() {
        super.onSupportInvisible();
        if (mDetailWiget != null) {
            mDetailWiget.onSupportInvisible();
        }
    }


    @Override
    public void hideSoftInput() {
        super.hideSoftInput();
    }

    @Override
    public void showSoftInput(View view) {
        super.showSoftInput(view);
    }

    @Override
    public void onFail() {

    }

    /**
     * With no thread mode set, EventBus runs this on whichever thread posts the sensor event.
     */
    @Subscribe
    //方向传感器回调
    public void onEventSensorChanged(SensorEvent event) {

        // Only the first sensor value is used as the heading. The marker is rebuilt only when it
        // moves more than 5 degrees from the last applied heading: from 90, a reading of 94 is
        // skipped and 96 is applied and becomes the new reference.
        double x = event.values[0];
        if (Math.abs(x - lastX) > 5.0) {

            mCurrentDirection = (int) x;
            myLocationData = new MyLocationData.Builder()
                    .accuracy(mCurrentAccuracy)
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(mCurrentDirection).latitude(mCurrentLat)
                    .longitude(mCurrentLng).build();

            mapView.getMap().setMyLocationData(myLocationData);

            lastX = x;
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    //定位回调
    public void onEventMainThread(BDLocation bdLocation) {


        // locType holds the latitude and locTypeX the longitude; both are then replaced by the
        // result of MapUtil.convertMC2LL.
        double locType = bdLocation.getLatitude();
        double locTypeX = bdLocation.getLongitude();

        //转换为百度坐标
        LatLng latLng = new LatLng(locType, locTypeX);
        LatLng latLngABD09 = MapUtil.convertMC2LL(latLng);

        locType = latLngABD09.latitude;
        locTypeX = latLngABD09.longitude;

        // The stored position and accuracy are updated here too, so the next sensor update and the
        // my-location button use this fix.
        mCurrentLat = locType;
        mCurrentLng = locTypeX;
        mCurrentAccuracy = bdLocation.getRadius();
        myLocationData = new MyLocationData.Builder()
                .accuracy(mCurrentAccuracy)
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(mCurrentDirection).latitude(mCurrentLat)
                .longitude(mCurrentLng).build();

        // Keeps the heading from the sensor handler and replaces only position and accuracy.
        mapView.getMap().setMyLocationData(myLocationData);


    }

}

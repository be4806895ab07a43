/*
 * Shows the claimable-task screen. It has two ViewPager pages, bus at index 0 and subway at index
 * 1, and each page has its own RecyclerView, BRMTaskListAdapter and BRMTaskListController. A Baidu
 * MapView draws the active tab's tasks as markers. Setup runs in order: onCreateView initializes
 * the map SDK and registers the login and location notifications, then initLazyView calls initView
 * to bind views, wire the controllers to this page as their listener and request the first pages,
 * and afterwards sets up footers, scroll paging and the map. Controller callbacks reload the
 * adapters, rebuild the sorted mapList for the map and, after a successful claim, push a
 * collection page once location and storage permissions are granted. The three filter spinners are
 * shared by both tabs, so switchBus and switchSw swap their adapters and listeners and restore
 * each tab's saved selections, while location fixes and sensor readings arrive through EventBus to
 * move the own-location dot.
 */
package com.baidu.map.busrichman.basicwork.tasklist.page;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadMoreFootView;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusLineCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusStationCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.SWMCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.SWMExitCollectPage;
import com.baidu.map.busrichman.basicwork.database.BRMDataHelper;
import com.baidu.map.busrichman.basicwork.searchtask.page.BRMSearchTaskPage;
import com.baidu.map.busrichman.basicwork.tasklist.adapter.BRMTaskListAdapter;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.view.BRMTaskListHeaderView;
import com.baidu.map.busrichman.basicwork.userinfo.page.VerifyPage;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.location.BRMPoint;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.notification.BRMNotificationEvent;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.storage.SP;
import com.baidu.map.busrichman.framework.update.UpdateController;
import com.baidu.map.busrichman.framework.utils.BRMSaveUtil;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BRMTaskListPage extends BRMBasePage
        implements SwipeRefreshLayout.OnRefreshListener, BRMTaskListController.TaskListControllerListener,
        BRMTaskListAdapter.TaskItemClickListener, BRMTaskListController.ClaimTaskListener,
        BRMTitleBar.OnTitleBarRightClickListener, BRMTaskListHeaderView.ScrollHeaderClickListener,
        BRMTaskListController.GetLineStopsListener, BRMTitleBar.OnSearchBarEnentListener {
    /**
     * Request code handed to Activity.requestPermissions when the user accepts the disclosure
     * dialog in doRequestPermission.
     */
    private static final int INIT_REQUEST_PERMISSIONS = 1;
    /**
     * Request code for startForResult, used both when opening SubwayDetailFragment and when
     * opening BusLineCollectPage from onGetDetailDataSuccess, so onFragmentResult receives the
     * same code from either page.
     */
    private static final int SUBWAY_CALLBACK = 2001;
    /**
     * Request code for BRMSearchTaskPage; onFragmentResult handles results 100 and 200 under it
     * the same way as under SUBWAY_CALLBACK.
     */
    private static final int SEARCH_CODE = 2002;
    /**
     * Request code for BusStationDetailFragment; onFragmentResult acts only on result 200 for it,
     * removing the returned task from the list.
     */
    private static final int BUSSTATION_CALLBACK = 2003;

    private static final int INIT_REQUEST_PERMISSIONS_SETTING = 2; // 从手机设置界面返回

    private static final String REQUEST_PERMISSION = "request_permission_state";


    /**
     * Full-screen overlay shown while location or storage permission is missing. The spinner
     * listeners read its visibility and show the loading view only when it is GONE.
     */
    private RelativeLayout rlRequestPermission;
    private Button btnRequestPermission;


    private UpdateController controller;
    /**
     * 任务列表页面
     */
    private SwipeRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private BRMTaskListAdapter mAdapter;
    /**
     * Controller for the bus tab (page 0). Every claim request from the list or the map detail
     * panel goes through it, subway claims included.
     */
    private BRMTaskListController mController;

    private SwipeRefreshLayout mRefreshLayout2;
    private RecyclerView mRecyclerView2;
    private LinearLayoutManager mLayoutManager2;
    private BRMTaskListAdapter mAdapter2;
    /**
     * Controller for the subway tab (page 1), built with the extra true argument. Its data fills
     * mAdapter2 and, while the subway tab is active, mapList.
     */
    private BRMTaskListController mController2;
    /**
     * Third controller, used only by the map to fetch a task pack's members on marker click. No
     * listener is set on it, so its results arrive only through the RequestGroupinfoBack passed to
     * requestGroupInfo.
     */
    private BRMTaskListController mControllerMap;

    private Button mRetryBtn;
    private LinearLayout mRetryLayout;
    private TextView mNoTaskView;

    private Button mRetryBtn2;
    private LinearLayout mRetryLayout2;
    private TextView mNoTaskView2;

    private BRMLoadMoreFootView mFootView;
    private BRMLoadMoreFootView mFootView2;
    /**
     * Written by the onScrolled handlers of both RecyclerViews, so it holds the last visible
     * position of whichever list scrolled most recently. Each idle check compares it with its own
     * adapter's item count.
     */
    private int mLastVisibleItem; // 当前可见的最后一个ITEM位置


    private View view;

    private ImageView my_location;


    private View taskView1;
    private View taskView2;
    private ViewPager viewPager;
    private TaskListViewPagerAdapter viewPagerAdapter;

    private RelativeLayout task_map;
    private RelativeLayout task_list_rl;
    private RelativeLayout task_detail_rl;

    private TextView tv_task_name;
    private TextView line_name;
    private TextView type_name;
    private TextView tv_task_distance;
    private TextView tv_task_price;

    private LinearLayout ll_collect_view_collect;


    private BRMTitleBar mTitleBar;

    BRMTaskListHeaderView bannerView;

    private MapView mapView = null;

    /**
     * Set true by onTaskListLoadFail, and nothing in this page clears it. Once set,
     * LOCATION_UPDATE notifications stop triggering the first-page load; ACCOUNT_LOGIN_SUCCESS
     * ignores it.
     */
    private boolean mIsLoadFail = false;

    private Spinner spinner1, spinner2, spinner3;

    TabLayout tabLayout;
    private TextView tvTaskPriority;

    AdapterView.OnItemSelectedListener spinner1ListenerBus;
    AdapterView.OnItemSelectedListener spinner2ListenerBus;
    AdapterView.OnItemSelectedListener spinner3ListenerBus;

    ArrayAdapter<String> spinner1AdapterBus;
    ArrayAdapter<String> spinner2AdapterBus;
    ArrayAdapter<String> spinner3AdapterBus;


    AdapterView.OnItemSelectedListener spinner1ListenerSw;
    AdapterView.OnItemSelectedListener spinner2ListenerSw;

    ArrayAdapter<String> spinner1AdapterSw;
    ArrayAdapter<String> spinner2AdapterSw;

    /**
     * Last chosen index for each bus-tab spinner, saved in the listeners. switchBus uses these to
     * restore the selections after the shared spinners have served the subway tab. All start at 0.
     */
    int spinner1BusPosition = 0;
    int spinner2BusPosition = 0;
    int spinner3BusPosition = 0;

    /**
     * Saved selections for the subway tab's two spinners, restored by switchSw; the subway tab has
     * no third spinner.
     */
    int spinner1SwPosition = 0;
    int spinner2SwPosition = 0;


    private enum TASKLISTTYPE {
        LIST_BUS,
        LIST_SUBWAY
    }


    private MapController mapController = null;

    /**
     * Starts as LIST_BUS to match page 0. sortData reads it to pick the controller whose data goes
     * to the map, and onTaskClainClick reads it to pick the list that a tapped position indexes
     * into.
     */
    private TASKLISTTYPE taskListType = TASKLISTTYPE.LIST_BUS;

    private MyLocationData myLocationData;

    /**
     * Latest own-location values, kept so that either a location fix or a heading change can
     * rebuild MyLocationData with the other's last known values. They stay 0 until initMapView or
     * the first BDLocation event sets them.
     */
    private int mCurrentDirection = 0;
    private double mCurrentLat = 0.0;
    private double mCurrentLng = 0.0;
    private float mCurrentAccuracy;

    /**
     * Receives sensor events posted on EventBus and turns the X value into the heading of the
     * own-location dot. It dereferences mapView, so it relies on initView having run; initView is
     * also where this page registers with EventBus.
     */
    @Subscribe
    public void onEventSensorChanged(SensorEvent event) {
        double x = event.values[SensorManager.DATA_X];
        // Only a change of more than one unit redraws the dot. With lastX at 90.0, a reading of
        // 90.6 is ignored, while a reading of 91.7 instead would set mCurrentDirection to 91 after
        // the int cast.
        if (Math.abs(x - lastX) > 1.0) {
            mCurrentDirection = (int) x;
            myLocationData = new MyLocationData.Builder()
                    .accuracy(mCurrentAccuracy)
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(mCurrentDirection).latitude(mCurrentLat)
                    .longitude(mCurrentLng).build();
            mapView.getMap().setMyLocationData(myLocationData);

        }
        // lastX follows every reading, ignored ones included, so the threshold compares
        // consecutive readings rather than the new reading against the last applied heading.
        lastX = x;
    }

    private SensorManager mSensorManager;
    /**
     * Boxed Double starting at 0.0; the subtraction in onEventSensorChanged unboxes it.
     */
    private Double lastX = 0.0;

    /**
     * Initializes the map SDK, inflates the layout and registers the notification handlers. Views
     * are bound later in initLazyView, so those handlers check for null fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs before inflate, since the inflated layout holds the MapView that initView later
        // looks up as task_mapview.
        SDKInitializer.initialize(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.fragment_task_list, container, false);
        initNotification();
        return view;
    }


    /**
     * Pauses the map and hides it; onPageVisible resumes it and makes it visible again.
     */
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
            mapView.setVisibility(View.GONE);
        }
    }

    /**
     * Destroys the map and removes this page from EventBus, which ends the sensor and BDLocation
     * subscriptions.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs each time the page becomes visible. It resumes the map and refreshes both task lists
     * once they exist, then checks for app updates and requests account data. It also starts
     * location if it is not running, may push the new-user course page, and shows the
     * finish-learning dialog when its stored flag is set.
     */
    @Override
    public void onPageVisible() {
        super.onPageVisible();

        if (mapView != null) {
            mapView.onResume();
            mapView.setVisibility(View.VISIBLE);
        }

        if (mapView != null) {
            mapView.onResume();
            mapView.setVisibility(View.VISIBLE);
        }

        // mAdapter and mAdapter2 are created in initView, so before lazy init these checks skip
        // the refresh. The controllers are created in the same method, so a non-null adapter
        // implies a usable controller.
        if (mAdapter != null) {
            mController.refreshPage();
        }
        if (mAdapter2 != null) {
            mController2.refreshPage();
        }


        if (controller != null) {
            controller.checkUpdate(getActivity());
        }

        //请求k和i
        BRMAccountModel.getInstance().requestKAndI();
        //获取用户身份认证状态
        BRMAccountModel.getInstance().getIdAuthStatus();
        //开始地图定位

        if (!BRMLocationManager.getInstance().isHasStarted()) {
            // Starts in high-accuracy mode; the started check keeps repeated visits from starting
            // location again.
            BRMLocationManager.getInstance().startLoc(BRMLocationManager.BRMLocationMode.Hight_Accuracy, false);
        }

        startNewCourse();

        // The dialog cannot be dismissed by Back or an outside touch. Only its OK button closes it
        // and clears the stored flag, so it reappears on every visibility until confirmed.
        if (SP.getPublic().getShowDialogState()) {
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_finish_learning, null);
            final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView)
                    .setCancelable(false).create();
            Button btnOk = (Button) dialogView.findViewById(R.id.btn_ok);
            btnOk.setOnClickListener(v -> {
                dialog.cancel();
                SP.getPublic().setShowDialogState(false);
            });
            dialog.show();
        }

    }

    /**
     * Pushes NewCoursePage onto the parent page when the stored course state is not yet set. The
     * state is written before navigation starts, so leaving the course early does not undo it.
     */
    public void startNewCourse() {
        if (!SP.getPublic().getCourseState()) {
            SP.getPublic().saveCourseState();
            NewCoursePage newCoursePage = new NewCoursePage();
            ((BRMBasePage) getParentFragment()).start(newCoursePage);
        }
    }

    /**
     * Binds every view and builds the two list pages with their adapters and controllers. It makes
     * this page the listener for the controllers, title bar, lists, refresh layouts and banner,
     * starts the first load of each tab, and sets up the filter spinners and tabs. It must run
     * before anything touches the view fields, which initLazyView ensures.
     */
    public void initView(View view) {

        rlRequestPermission = (RelativeLayout) view.findViewById(R.id.rl_request_permission);
        btnRequestPermission = (Button) view.findViewById(R.id.btn_request_permission);
        btnRequestPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doRequestPermission();
            }
        });
        // Runs right after rlRequestPermission is bound, so the overlay reflects the current
        // permissions before the spinner listeners read its visibility.
        checkShowPermissionView();

        controller = new UpdateController();


        mapView = (MapView) view.findViewById(R.id.task_mapview);

        my_location = (ImageView) view.findViewById(R.id.my_location);
        // MapController is given the MapView just looked up, so this line must follow that
        // findViewById.
        mapController = new MapController(getActivity(), mapView);

        ll_collect_view_collect = (LinearLayout) view.findViewById(R.id.ll_collect_view_collect);

        my_location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatService.onEvent(BRMApplication.getInstance(), "10201", "待领任务地图-定位按钮点击\t", 1);
                mapController.toMypostion();
            }
        });

        viewPager = (ViewPager) view.findViewById(R.id.view_group);
        taskView1 = LayoutInflater.from(getActivity()).inflate(R.layout.task_list_page1, null);
        // Both pages inflate the same layout. Widgets are then looked up on each page's own root,
        // so the two pages get separate widgets even though their ids match.
        taskView2 = LayoutInflater.from(getActivity()).inflate(R.layout.task_list_page1, null);
        List<View> viewList = new ArrayList<>();
        viewList.add(taskView1);
        viewList.add(taskView2);
        viewPagerAdapter = new TaskListViewPagerAdapter(viewList, getActivity());
        viewPager.setAdapter(viewPagerAdapter);


        viewPager.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int i, int i1, int i2, int i3) {
                Log.d("onScrollChange: ", "x:" + i + " y:" + i1 + " oldX:" + i2 + " oldY: " + i3);

            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            //调用次数多于onpagescrollstatedchanged
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                //position :当前页面，及你点击滑动的页面
                // offset:当前页面偏移的比例，该值范围从0-1
                // offsetPixels:当前页面偏移的像素位置

                Log.d("addOnPageChangeListener", "position: " + i + " positionOffset: " + v + " positionOffsetPixels: " + i1);
                int percent = v > 0.0f ? 1 : (v == 0.0f ? 0 : -1);

            }

            @Override
            public void onPageSelected(int i) {
                Log.d("addOnPageChangeListener", "position: " + i);
                // Page 1 is the subway tab and any other index is the bus tab. taskListType is
                // updated before the spinners are swapped, so the listeners fired afterwards act
                // on the new tab.
                if (i == 1) {
                    taskListType = TASKLISTTYPE.LIST_SUBWAY;
                    switchSw();
                    StatService.onEvent(BRMApplication.getInstance(), "10104", "待领任务列表-地铁tab点击", 1);
                } else {
                    taskListType = TASKLISTTYPE.LIST_BUS;
                    switchBus();
                    StatService.onEvent(BRMApplication.getInstance(), "10103", "待领任务列表-公交tab点击", 1);
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {
                //SCROLL_STATE_IDLE:闲置，没有滚动
                //SCROLL_STATE_DRAGGING 正在被拖拽
                //SCROLL_STATE_SETTLING:拖拽释放后
                Log.d("addOnPageChangeListener", "state: " + i);

            }
        });


        task_map = (RelativeLayout) view.findViewById(R.id.task_map);
        task_list_rl = (RelativeLayout) view.findViewById(R.id.task_list_rl);
        task_detail_rl = (RelativeLayout) view.findViewById(R.id.task_detail_rl);
        tv_task_name = (TextView) view.findViewById(R.id.tv_task_name);
        line_name = (TextView) view.findViewById(R.id.line_name);
        type_name = (TextView) view.findViewById(R.id.type_name);
        tv_task_distance = (TextView) view.findViewById(R.id.tv_task_distance);
        tv_task_price = (TextView) view.findViewById(R.id.tv_task_price);

        mTitleBar = (BRMTitleBar) view.findViewById(R.id.task_list_title_bar);
        String currentCityName = BRMLocationManager.getInstance().getCurrentCityName();
        // The city name replaces the left side of the title bar only when it is non-empty and
        // permissions are granted; the LOCATION_UPDATE handler applies the same rule later.
        if (currentCityName != null && currentCityName.length() > 0 && isHasPermission()) {
            mTitleBar.setmLeftType(BRMTitleBar.TitleBarLeftType.LeftTextType, currentCityName);
        }
        mTitleBar.showSearchEdit(true);
        mTitleBar.setOnTitleBarRightClickListener(this);
        mTitleBar.setOnSearchBarEnentListener(this);

        mapView = (MapView) view.findViewById(R.id.task_mapview);


        // Widgets for the first page are looked up inside taskView1 and those for the second
        // inside taskView2, not in the fragment root.
        mRetryBtn = taskView1.findViewById(R.id.task_list_retry);
        mRetryLayout = taskView1.findViewById(R.id.task_list_retry_layout);
        mNoTaskView = taskView1.findViewById(R.id.task_list_no_task);
        mRecyclerView = taskView1.findViewById(R.id.task_list_recyclerview);
        mRefreshLayout = taskView1.findViewById(R.id.task_list_refresh_layout);


        mRetryBtn2 = taskView2.findViewById(R.id.task_list_retry);
        mRetryLayout2 = taskView2.findViewById(R.id.task_list_retry_layout);
        mNoTaskView2 = taskView2.findViewById(R.id.task_list_no_task);
        mRecyclerView2 = taskView2.findViewById(R.id.task_list_recyclerview);
        mRefreshLayout2 = taskView2.findViewById(R.id.task_list_refresh_layout);


        mRetryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNextPage();
            }
        });
        mRetryBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNextPage2();
            }
        });

        mLayoutManager = new LinearLayoutManager(_mActivity);
        mLayoutManager2 = new LinearLayoutManager(_mActivity);

        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new BRMTaskListAdapter(_mActivity); // 初始化列表适配器
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addItemDecoration(new BRMTaskListAdapter.BRMTaskListDivider(_mActivity));


        mRecyclerView2.setLayoutManager(mLayoutManager2);
        mAdapter2 = new BRMTaskListAdapter(_mActivity); // 初始化列表适配器
        mRecyclerView2.setAdapter(mAdapter2);
        mRecyclerView2.addItemDecoration(new BRMTaskListAdapter.BRMTaskListDivider(_mActivity));


        // Three controllers are built: one for the bus list, one for the subway list (extra true
        // argument) and one for the map's pack lookup (false, true). Only the first two get this
        // page as listener.
        mController = new BRMTaskListController(_mActivity); // 初始化控制器
        mController2 = new BRMTaskListController(_mActivity, true);
        mControllerMap = new BRMTaskListController(_mActivity, false, true);

        // Both list controllers report to the same callbacks, so onTaskListLoadSuccess and
        // onTaskListLoadFail update both tabs whichever controller fired.
        mController.setListener(this);
        mController.setClaimListener(this);
        mController.setGetLineStopListeners(this);

        mController2.setListener(this);
        mController2.setClaimListener(this);
        mController2.setGetLineStopListeners(this);

        mAdapter.setDataSource(mController); // 初始化列表适配器视图数据源
        mAdapter2.setDataSource(mController2); // 初始化列表适配器视图数据源
        // First loads for both tabs. The footers are not created until initLazyView continues;
        // this works because both adapters are still empty, so loadNextPage takes the full-screen
        // loader branch.
        loadNextPage();
        loadNextPage2();

        final View hintView = View.inflate(_mActivity, R.layout.view_task_remind_layout, null);
        hintView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                        getResources().getDisplayMetrics())));
        mAdapter.setOnItemClickListener(this); // 为列表项设置监听器

        mAdapter2.setOnItemClickListener(this); // 为列表项设置监听器
        mRefreshLayout.setOnRefreshListener(this);
        mRefreshLayout2.setOnRefreshListener(this);


        // Registration comes after mapView is bound, because onEventSensorChanged and
        // onEventMainThread both dereference it.
        EventBus.getDefault().register(this);


        spinner1 = view.findViewById(R.id.spinner_sort_type);
        spinner2 = view.findViewById(R.id.spinner_task_priority);
        spinner3 = view.findViewById(R.id.spinner_task_type);
        tvTaskPriority = view.findViewById(R.id.tv_task_type);

        // Both spinner sets must exist before switchBus, which installs the bus adapters and
        // listeners into the shared spinners.
        initBusSpinner(getActivity());
        initSwSpinner(getActivity());

        switchBus();


        /**
         * 头部
         */
        bannerView = view.findViewById(R.id.banner);
        bannerView.setScrollHeaderClickListener(this);

        WindowManager wm = (WindowManager) _mActivity.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        // The banner height is a fixed fraction of the screen width; a 1080-pixel-wide screen
        // gives a height of 288 pixels.
        int headerViewHeight = (int) (point.x * 0.26666666666666666);
        AppBarLayout.LayoutParams bannerViewLayoutParams = new AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerViewHeight);
        bannerView.setLayoutParams(bannerViewLayoutParams);


        tabLayout = view.findViewById(R.id.top_tabLayout);
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());


        // setupWithViewPager builds the tabs from the adapter's two pages. The adapter supplies no
        // page titles, so the tab texts are set afterwards.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText("公交");
        tabLayout.getTabAt(1).setText("地铁");
        tabLayout.setTabTextColors(Color.parseColor("#999999"), Color.parseColor("#8bc932"));

    }

    /**
     * Installs the bus tab's adapters, listeners and saved positions into the shared spinners. It
     * also shows the priority spinner and its label, which only the bus tab uses.
     */
    private void switchBus() {
        spinner1.setAdapter(spinner1AdapterBus);
        spinner1.setOnItemSelectedListener(spinner1ListenerBus);
        spinner1.setSelection(spinner1BusPosition);

        spinner2.setAdapter(spinner2AdapterBus);
        spinner2.setOnItemSelectedListener(spinner2ListenerBus);
        spinner2.setSelection(spinner2BusPosition);

        spinner3.setVisibility(View.VISIBLE);
        tvTaskPriority.setVisibility(View.VISIBLE);
        spinner3.setAdapter(spinner3AdapterBus);
        spinner3.setOnItemSelectedListener(spinner3ListenerBus);
        spinner3.setSelection(spinner3BusPosition);
    }

    /**
     * Installs the subway tab's two spinner sets and hides the third spinner and its label. The
     * priority filter on mController keeps its last value while hidden.
     */
    private void switchSw() {
        spinner1.setOnItemSelectedListener(spinner1ListenerSw);
        spinner1.setAdapter(spinner1AdapterSw);
        spinner1.setSelection(spinner1SwPosition);

        spinner2.setOnItemSelectedListener(spinner2ListenerSw);
        spinner2.setAdapter(spinner2AdapterSw);
        spinner2.setSelection(spinner2SwPosition);

        spinner3.setVisibility(View.GONE);
        tvTaskPriority.setVisibility(View.GONE);
    }

    /**
     * Builds the bus tab's three adapters and listeners. Each listener saves its position for
     * switchBus and reconfigures mController.
     */
    private void initBusSpinner(Context mContext) {
        spinner1AdapterBus = new ArrayAdapter<String>(mContext, R.layout.spinner_item, new String[]{"距离近到远", "积分高到低"});
        spinner1AdapterBus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1ListenerBus = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The loading view appears only while the permission overlay is hidden.
                if (rlRequestPermission.getVisibility() == View.GONE) {
                    BRMLoadingView.getInstance().show();
                }

                spinner1BusPosition = position;
                Map<String, String> map = new HashMap<String, String>();
                map.put("filterName", "0：排序方式");
                StatService.onEvent(BRMApplication.getInstance(), "10105", "待领任务列表-筛选项点击", 1, map);
                // Index 0 asks mController to sort by "distance" and any other index by "score";
                // unlike the type and priority spinners, no explicit refreshPage follows.
                if (position == 0) {
                    mController.switchTab("distance");
                } else {
                    mController.switchTab("score");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };


        spinner2AdapterBus = new ArrayAdapter<String>(mContext, R.layout.spinner_item, new String[]{"默认", "公交线", "公交站", "任务包"});
        spinner2AdapterBus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2ListenerBus = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (rlRequestPermission.getVisibility() == View.GONE) {
                    BRMLoadingView.getInstance().show();
                }
                spinner2BusPosition = position;
                Map<String, String> map = new HashMap<String, String>();
                map.put("filterName", "1：任务类型");
                StatService.onEvent(BRMApplication.getInstance(), "10105", "待领任务列表-筛选项点击", 1, map);
                // Maps the index to a filter: 0 is nomal, 1 is bus, 2 is bus_station, and 3 is
                // nomal with bus packs on. Every case sets the pack flag, so choosing 3 and then
                // another type clears it. refreshPage then reloads the list with the new filter.
                switch (position) {

                    case 0:
                        mController.setDataType(BRMTaskListController.DataType.nomal);
                        mController.setBusPack(false);
                        break;
                    case 1:
                        mController.setDataType(BRMTaskListController.DataType.bus);
                        mController.setBusPack(false);
                        break;
                    case 2:
                        mController.setDataType(BRMTaskListController.DataType.bus_station);
                        mController.setBusPack(false);
                        break;
                    case 3:
                        mController.setDataType(BRMTaskListController.DataType.nomal);
                        mController.setBusPack(true);
                        break;
                }
                mController.refreshPage();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        spinner3AdapterBus = new ArrayAdapter<String>(mContext, R.layout.spinner_item, new String[]{"不限", "高优"});
        spinner3AdapterBus.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3ListenerBus = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (rlRequestPermission.getVisibility() == View.GONE) {
                    BRMLoadingView.getInstance().show();
                }
                spinner3BusPosition = position;
                // Index 0 clears the priority filter with an empty string and index 1 sets it to
                // "A"; the list is reloaded in both cases.
                if (position == 0) {
                    mController.setTaskPriority("");
                } else if (position == 1) {
                    mController.setTaskPriority("A");
                }
                mController.refreshPage();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mController.setTaskPriority("");
            }
        };
    }


    /**
     * Builds the subway tab's two adapters and listeners, which drive mController2 the same way
     * the bus listeners drive mController.
     */
    private void initSwSpinner(Context mContext) {
        spinner1AdapterSw = new ArrayAdapter<String>(mContext, R.layout.spinner_item, new String[]{"距离近到远", "积分高到低"});
        spinner1AdapterSw.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner1ListenerSw = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (rlRequestPermission.getVisibility() == View.GONE) {
                    BRMLoadingView.getInstance().show();
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("filterName", "0：排序方式");
                StatService.onEvent(BRMApplication.getInstance(), "10105", "待领任务列表-筛选项点击", 1, map);
                spinner1SwPosition = position;
                if (position == 0) {
                    mController2.switchTab("distance");
                } else {
                    mController2.switchTab("score");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };


        spinner2AdapterSw = new ArrayAdapter<String>(mContext, R.layout.spinner_item, new String[]{"默认", "地铁站", "地铁口", "地铁设施", "地铁综合", "出入口全景"});
        spinner2AdapterSw.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2ListenerSw = new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner2SwPosition = position;
                if (rlRequestPermission.getVisibility() == View.GONE) {
                    BRMLoadingView.getInstance().show();
                }
                Map<String, String> map = new HashMap<String, String>();
                map.put("filterName", "1：任务类型");
                StatService.onEvent(BRMApplication.getInstance(), "10105", "待领任务列表-筛选项点击", 1, map);
                // Maps the index to a type: 0 is nomal, 1 subway, 2 subway_gate, 3
                // subway_facility, 4 subway_all and 5 subway_exit. Any other value leaves the type
                // unchanged before the refresh.
                switch (position) {
                    case 0:
                        mController2.setDataType(BRMTaskListController.DataType.nomal);
                        break;
                    case 1:
                        mController2.setDataType(BRMTaskListController.DataType.subway);
                        break;
                    case 2:
                        mController2.setDataType(BRMTaskListController.DataType.subway_gate);
                        break;
                    case 3:
                        mController2.setDataType(BRMTaskListController.DataType.subway_facility);
                        break;
                    case 4:
                        mController2.setDataType(BRMTaskListController.DataType.subway_all);
                        break;
                    case 5:
                        mController2.setDataType(BRMTaskListController.DataType.subway_exit);
                        break;
                }
                mController2.refreshPage();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
    }

    /**
     * Called when the page is first shown. It stores the root view in the view field for the
     * pre-draw listener and runs initView. It then adds the list footers, the scroll paging, the
     * scale-control placement and the initial map state.
     */
    protected void initLazyView(Bundle savedInstanceState) {

        initView(view = getView());

        mFootView = new BRMLoadMoreFootView(_mActivity);
        mFootView2 = new BRMLoadMoreFootView(_mActivity);
        // Footers start hidden and are attached only after initView, so code that posts footer
        // states must not run before this point.
        mFootView.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);
        mFootView2.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);
        mAdapter.setFooterView(mFootView);
        mAdapter2.setFooterView(mFootView2);


        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads the next page when scrolling stops on the last adapter item and the
                // controller reports more pages. With 21 items, a last visible position of 20
                // meets 20 + 1 == 21.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && mLastVisibleItem + 1 == mAdapter.getItemCount()
                        && mController.isHasNextPage()) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mLastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
            }
        });

        mRecyclerView2.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && mLastVisibleItem + 1 == mAdapter2.getItemCount()
                        && mController2.isHasNextPage2()) {
                    loadNextPage2();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mLastVisibleItem = mLayoutManager2.findLastVisibleItemPosition();
            }
        });

        //获取定位按钮坐标。
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed on the first call so the placement runs once; returning false cancels
                // only this one draw pass.
                view.getViewTreeObserver().removeOnPreDrawListener(this);
                View vLocation = view.findViewById(R.id.btn_my_position);
                if (vLocation == null) {
                    return false;
                }
                //计算比例尺放置位置
                int x = (int) vLocation.getX();
                // The scale control sits 110 pixels above the position button's top-left corner,
                // so a button at (40, 900) puts it at (40, 790). If the button is missing, nothing
                // is placed.
                int y = (int) vLocation.getY() - 110;
                mapView.setScaleControlPosition(new Point(x, y));
                // The same point is applied again once the map has loaded, so it holds whether
                // loading finishes before or after this pre-draw.
                mapView.getMap().setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        //设置比例尺位置
                        mapView.setScaleControlPosition(new Point(x, y));
                    }
                });
                return false;
            }
        });

        initMapView();


    }

    /**
     * Receives each location fix on the main thread and converts it with MapUtil.convertMC2LL. It
     * keeps the result and the accuracy radius in the mCurrent fields, then redraws the
     * own-location dot with the latest heading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BDLocation bdLocation) {
        double baidu_lat = bdLocation.getLatitude();    //获取纬度信息；
        double baidu_lon = bdLocation.getLongitude();    //获取经度信息

        // 墨卡托坐标转为经纬度
        LatLng geoPoint = new LatLng(baidu_lat, baidu_lon);
        LatLng gaodePoint = MapUtil.convertMC2LL(geoPoint);

        mCurrentLat = gaodePoint.latitude;
        mCurrentLng = gaodePoint.longitude;
        mCurrentAccuracy = bdLocation.getRadius();
        myLocationData = new MyLocationData.Builder()
                .accuracy(mCurrentAccuracy)
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(mCurrentDirection).latitude(mCurrentLat)
                .longitude(mCurrentLng).build();
        mapView.getMap().setMyLocationData(myLocationData);


    }

    /**
     * Sets zoom level 12, turns on the own-location layer, draws a first dot from any cached
     * location and installs the marker click handler.
     */
    private void initMapView() {

        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory
                .zoomTo(12);
        mapView.getMap().setMapStatus(mapStatusUpdate);

        //显示自己的位置
        mapView.getMap().setMyLocationEnabled(true);
        // The cached location's coordinates reach the map as they are, without the convertMC2LL
        // step that BDLocation events go through. With no cached fix, the dot waits for the first
        // event.
        if (BRMLocationManager.getInstance().getBd09Location() != null) {
            BDLocation bdLocation = BRMLocationManager.getInstance().getBd09Location();
            mCurrentLat = bdLocation.getLatitude();
            mCurrentLng = bdLocation.getLongitude();

            mCurrentAccuracy = bdLocation.getRadius();

            myLocationData = new MyLocationData.Builder()
                    .accuracy(bdLocation.getRadius())
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(mCurrentDirection).latitude(bdLocation.getLatitude())
                    .longitude(bdLocation.getLongitude()).build();
            mapView.getMap().setMyLocationData(myLocationData);

        }

        // Each marker carries its BRMTaskModel in the extra-info Bundle under "taskModel". A pack
        // marker toggles its member markers and returns at once. A single task marker becomes the
        // highlighted task, the map is redrawn, and the bottom detail panel is filled.
        mapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // getExtraInfo() is dereferenced directly, so every marker on this map is expected
                // to carry an extra-info Bundle.
                BRMTaskModel mModel = (BRMTaskModel) marker.getExtraInfo().getSerializable("taskModel");

                if (mModel != null) {
                    if (mModel.packId != 0) {
                        //点击地图上的任务包图标
                        StatService.onEvent(BRMApplication.getInstance(), "10205", "待领任务地图-任务包气泡点击", 1);
                        if (!mModel.isShowPack) {
                            // The pack's members are fetched through mControllerMap and copied
                            // into a new list before they go to MapController. A failed request
                            // shows only a toast.
                            mControllerMap.requestGroupInfo(mModel.packId, new BRMTaskListController.RequestGroupinfoBack() {
                                @Override
                                public void onRequestGroupinfoBackSucess() {
                                    List<BRMTaskModel> mList = new ArrayList<>(mControllerMap.getTasks());
                                    mapController.addPackChildrenMarker(mModel.packId, mList);
                                }

                                @Override
                                public void onRequestGroupinfoBackErro() {
                                    BRMToast.showToast(getActivity(), "请求失败");
                                }
                            });
                            // isShowPack flips as soon as the request is sent rather than when it
                            // succeeds, so a second tap hides the members even while the request
                            // is pending or after it failed.
                            mModel.isShowPack = true;
                        } else {
                            mapController.hidePackChildrenMarker(mModel.packId);
                            mModel.isShowPack = false;
                        }
                        return false;
                    } else {

                        // The highlighted id comes from subway.id for subway tasks and from taskID
                        // for all others; only the branch for other types logs the map bubble
                        // event.
                        if (mModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                            mapController.taskid = mModel.subway.id;
                        } else if (mModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                            mapController.taskid = mModel.taskID;
                        } else {
                            //其他任务类型
                            StatService.onEvent(BRMApplication.getInstance(), "10204", "待领任务地图-任务气泡点击", 1);
                            mapController.taskid = mModel.taskID;
                        }
                    }
                }
                // The map is redrawn even when the model is null; the detail only opens for a task.
                mapController.refreshTaskMap();
                // 底部详情布局
                if (mModel != null) {
                    showTaskDetial(mModel);
                }
                return false;
            }
        });
    }

    /**
     * While the detail panel is shown or a task is highlighted on the map, Back clears them
     * instead of leaving the page. taskid must be non-null for the equals check; hideTaskDetial
     * keeps it non-null by resetting it to an empty string.
     */
    @Override
    public boolean onBackPressedSupport() {
        if (task_detail_rl.getVisibility() == View.VISIBLE || !mapController.taskid.equals("")) {
            hideTaskDetial();
            return true;
        }
        return super.onBackPressedSupport();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkShowPermissionView();
    }

    /**
     * Shows the overlay when isHasPermission is false and hides it otherwise. Any exception, such
     * as a null overlay before initView or a missing activity, is printed and ignored.
     */
    private void checkShowPermissionView() {
        try {
            if (isHasPermission()) {
                rlRequestPermission.setVisibility(View.GONE);
            } else {
                rlRequestPermission.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the device is below API 23 or both location and storage permissions are
     * already granted. It returns false whenever it shows a dialog instead. Callers open
     * collection, search, detail or map views only on true.
     */
    private boolean doRequestPermission() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= 23) {
            // 检查location权限
            ArrayList<String> permissions = new ArrayList<String>();
            if (null != getActivity() && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (null != getActivity() &&
                    getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // On the first request neither stored flag is set, so the disclosure dialog appears.
            // After a plain denial the rationale check returns true, so the disclosure shows
            // again. When the rationale check returns false and the flag is already stored, the
            // settings dialog appears instead.
            if (permissions.size() > 0) {
                boolean gps_permission = getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                boolean sdcard_permission = getActivity().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // 已请求过且不再显示说明时，引导用户去设置页开启
                if (!gps_permission && SP.getPublic().getPermisssion("gps_permission") ||
                        !sdcard_permission && SP.getPublic().getPermisssion("sdcard_permission")) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage("需要开启定位和存储权限才能使用此功能")
                            .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                    startActivityForResult(intent, INIT_REQUEST_PERMISSIONS_SETTING);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .create()
                            .show();
                    ret = false;
                } else {
                    // The flags are stored before the system prompt appears, which lets a later
                    // call tell a first request from a repeated one.
                    if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        SP.getPublic().saveGpsPermission();
                    }
                    if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        SP.getPublic().saveSdcardPermission();
                    }

                    new AlertDialog.Builder(getActivity())
                            .setTitle("做任务信息收集提示")
                            .setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" +
                                    "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n" +
                                    "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n" +
                                    "")
                            .setCancelable(false)
                            .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The request goes through the activity, with the list of
                                    // missing permissions captured from the enclosing method.
                                    getActivity().requestPermissions(permissions.toArray(new String[permissions.size()]), INIT_REQUEST_PERMISSIONS);
                                }
                            })
                            .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Declining runs this page's own Back handling.
                                    onBackPressedSupport();
                                }
                            })
                            .create()
                            .show();
                    ret = false;
                }
            }
        }

        return ret;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case INIT_REQUEST_PERMISSIONS: {
                if (Build.VERSION.SDK_INT >= 23) {
                    getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
                }

                break;
            }
        }
    }

    /**
     * Pull-to-refresh on either tab reloads both lists. Without permissions, both refresh
     * indicators are stopped at once, since no load will come to end them.
     */
    @Override
    public void onRefresh() {
        // The refresh_notifications notice is posted before the permission check, so it goes out
        // on every pull.
        BRMNotificationCenter.defaultCenter().postNotification("refresh_notifications", null);
        if (isHasPermission()) {
            mController.refreshPage();
            mController2.refreshPage();
        } else {
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout2.setRefreshing(false);
        }

    }

    /**
     * Called by both list controllers, and it updates both tabs whichever one loaded. It sets the
     * empty-state labels, footers and refresh indicators, scrolls to the top after a refresh,
     * reloads the adapters and hides the retry rows. Finally it rebuilds mapList and redraws the
     * map markers.
     */
    @Override
    public void onTaskListLoadSuccess(int totalCount, String totalPage) {



        // Each empty label is decided from that tab's controller data, so a tab whose controller
        // did not just load still shows the right label.
        if (mController.getData().size() != 0) {
            mNoTaskView.setVisibility(View.GONE);
        } else {
            mNoTaskView.setVisibility(View.VISIBLE);
        }


        if (mController2.getData().size() != 0) {
            mNoTaskView2.setVisibility(View.GONE);
        } else {
            mNoTaskView2.setVisibility(View.VISIBLE);

        }


        BRMLoadingView.getInstance().dismiss();
        // Both footers pass through LOADING and end GONE within this call, so after a success both
        // are hidden.
        mFootView.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.LOADING);
        mFootView2.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.LOADING);

        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout.setRefreshing(false);
        }

        if (mRefreshLayout2.isRefreshing()) {
            mRefreshLayout2.setRefreshing(false);
            mRefreshLayout2.setRefreshing(false);
        }
        mFootView.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);
        mFootView2.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);

        // After a pull-to-refresh the list jumps back to its first item; ordinary next-page loads
        // leave the scroll position alone.
        if (mController.getCurrentState() == BRMTaskListController.LoadState.REFRESHING) {
            mRecyclerView.smoothScrollToPosition(0);
        }
        if (mController2.getCurrentState() == BRMTaskListController.LoadState.REFRESHING) {
            mRecyclerView2.smoothScrollToPosition(0);
        }

        mAdapter.reloadData();
        mAdapter2.reloadData();

        mRetryLayout.setVisibility(View.GONE);
        mRetryLayout2.setVisibility(View.GONE);

        // mapList is rebuilt from the active tab only, so the map shows either bus tasks or subway
        // tasks, never both.
        sortData();
        mapController.refreshTaskMap(mapList);
    }


    /**
     * Marker source for the map. sortData refills it from the active tab's controller, and it is
     * passed to MapController.refreshTaskMap.
     */
    public List<BRMTaskModel> mapList = new ArrayList<>();

    /**
     * Copies the active tab's data into mapList and orders it by type, then by distance. The
     * result puts other types first, then bus stations, then bus lines, with each group running
     * from farthest to nearest.
     */
    public void sortData() {
        mapList.clear();
        if (taskListType == TASKLISTTYPE.LIST_BUS) {
            mapList.addAll(mController.getData());
        } else {
            mapList.addAll(mController2.getData());
        }
        try {
            Collections.sort(mapList, new Comparator<BRMTaskModel>() {
                @Override
                public int compare(BRMTaskModel o1, BRMTaskModel o2) {
                    // Returning 1 places o1 after o2. Bus lines A (300) and B (800), a station S
                    // (200) and a subway task W sort to W, S, B, A: bus lines go last, stations
                    // come just before them, and within a group the larger distance comes first.
                    if (o1.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS && o2.taskType != BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                        return 1;
                    } else if (o1.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS && o2.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                        if (o1.mdistance < o2.mdistance) {
                            return 1;
                        } else {
                            return -1;
                        }
                    } else if (o1.taskType != BRMTaskModel.TASK_TYPE.TYPE_BUS && o2.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                        return -1;
                    }

                    //公交站
                    if (o1.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION && o2.taskType != BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                        return 1;
                    } else if (o1.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION && o2.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                        if (o1.mdistance < o2.mdistance) {
                            return 1;
                        } else {
                            return -1;
                        }
                    } else if (o1.taskType != BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION && o2.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                        return -1;
                    }

                    // For two subway tasks, subway.type 2 comes before type 1, and any other pair
                    // of types is ordered by subway.distance with the farther first. Pairs that
                    // match no branch compare as 0.
                    if (o1.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY && o2.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                        if (o1.subway.type == 1 && o2.subway.type == 2) {
                            return 1;
                        } else if (o1.subway.type == 2 && o2.subway.type == 1) {
                            return -1;
                        } else {
                            if (o1.subway.distance < o2.subway.distance) {
                                return 1;
                            } else {
                                return -1;
                            }
                        }
                    }
                    return 0;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();

            // If sorting throws, mapList is rebuilt in controller order, so the map still receives
            // every task, only unsorted.
            mapList.clear();
            if (taskListType == TASKLISTTYPE.LIST_BUS) {
                mapList.addAll(mController.getData());
            } else {
                mapList.addAll(mController2.getData());
            }

        }

        // Debug log of the final order, numbered from 1.
        int i = 1;
        for (BRMTaskModel mTempModel : mapList) {
            Log.d("sortMapList", i + ":" + mTempModel.toString());
            i++;
        }
    }

    /**
     * Shared failure callback for both controllers. It records the failure, stops the loader and
     * refresh indicators, and hides the bus empty label. Code 5 brings that label back only for an
     * empty bus list; other codes mark both footers as failed when the bus list has items.
     */
    @Override
    public void onTaskListLoadFail(int errorType) {
        mIsLoadFail = true;
        BRMLoadingView.getInstance().dismiss();


        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
        }
        if (mRefreshLayout2.isRefreshing()) {
            mRefreshLayout2.setRefreshing(false);
        }
        mNoTaskView.setVisibility(View.GONE);
        if (errorType == 5) {   // 没有更多的任务了

            // With no bus tasks left, the empty label returns and the adapter is reloaded; a
            // non-empty list keeps its rows, and only the footers are hidden.
            if(mController.getData().size() == 0){
                mNoTaskView.setVisibility(View.VISIBLE);
                mAdapter.reloadData();
            }

            mFootView.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);
            mFootView2.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);

        } else {    // 其他错误类型
            // The bus adapter's size alone decides whether both footers show the failed state and
            // the toast appears.
            if (mAdapter.getmData().size() > 0) {
                mFootView.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.LOADING_FALIED);
                mFootView2.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.LOADING_FALIED);

                BRMToast.showToast(_mActivity, R.string.load_fail_nomore);

            } else {
                mAdapter.getmData().size();
            }
        }
    }

    /**
     * Handles a successful claim. A bus line task is moved into the user's task table, removed
     * from the list and the map, and opens BusLineCollectPage. Any other task type is removed from
     * the list and map and opens BusStationCollectPage. Navigation happens only when
     * doRequestPermission returns true; otherwise a toast asks for permissions.
     */
    @Override
    public void onClaimTaskSuccess(BRMTaskModel model, int positon) {
        if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
            BRMLoadingView.getInstance().dismiss();

            // deleteTaskById runs before insertOrUpdateUserTask, so the claimed task remains only
            // as a user task; the helper is closed right after.
            BRMDataHelper helper = new BRMDataHelper(_mActivity);
            helper.deleteTaskById(model);
            helper.insertOrUpdateUserTask(model);
            helper.close();

            mController.removeTask(model);
            mAdapter.reloadData();
            mNoTaskView.setVisibility(View.GONE);
            BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);

            // The claimed task is already gone from mController, so the rebuilt mapList no longer
            // includes its marker.
            sortData();
            mapController.refreshTaskMap(mapList);
            //领取指定任务成功后跳转
            if (doRequestPermission()) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("taskModel", model);
                bundle.putInt("detailtype", 0);//领取页面跳转至任务开始。
                BusLineCollectPage page = new BusLineCollectPage();
                page.setArguments(bundle);
                ((BRMBasePage) getParentFragment()).start(page);
            } else {
                BRMToast.showToast(getActivity(), "请开启权限后再开始做任务吧");
            }

        } else {
            // Claims other than bus lines skip the database step and open BusStationCollectPage
            // with detailtype 0.
            mController.removeTask(model);
            mAdapter.reloadData();
            sortData();
            mapController.refreshTaskMap(mapList);
            mNoTaskView.setVisibility(View.GONE);
            BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);
            BRMLoadingView.getInstance().dismiss();

            if (doRequestPermission()) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("taskModel", model);
                bundle.putInt("detailtype", 0);
                BusStationCollectPage page = new BusStationCollectPage();
                page.setArguments(bundle);
                ((BRMBasePage) getParentFragment()).start(page);
            } else {
                BRMToast.showToast(getActivity(), "请开启权限后再开始做任务吧");
            }
        }

    }

    /**
     * Dismisses the loader and shows a message chosen by error code. Only code 7 changes the list:
     * it removes the task when a model is supplied and reloads the bus adapter.
     */
    @Override
    public void onClaimTaskFail(int errorType, BRMTaskModel model) {
        BRMLoadingView.getInstance().dismiss();
        if (errorType == 7) {   // 任务已被领走

            if (model != null) {
                mController.removeTask(model);
            }

            BRMToast.showToast(_mActivity, R.string.task_has_been_claimed);
            mAdapter.reloadData();
        } else if (errorType == 8) { // 到达领取任务上限
            BRMToast.showToast(_mActivity, R.string.claim_fail_max_claim_count);
        } else {
            BRMToast.showToast(_mActivity, R.string.claim_error);
        }
    }

    /**
     * When permissions are granted, a subway claim opens SWMExitCollectPage for subway.type 5 and
     * SWMCollectPage for any other type, both with detailtype 0. The task is then removed from the
     * subway list whether or not a page opened.
     */
    @Override
    public void onClaimSwTaskSucess(BRMTaskModel model) {
        BRMLoadingView.getInstance().dismiss();
        if (doRequestPermission()) {
            Bundle swBundle = new Bundle();
            swBundle.putSerializable("taskModel", model);
            swBundle.putInt("detailtype", 0);
            // subway.type 5 selects the exit collection page, the same choice onFragmentResult
            // makes.
            if (model.subway.type == 5) {
                SWMExitCollectPage swmExitCollectPage = new SWMExitCollectPage();
                swmExitCollectPage.setArguments(swBundle);
                ((BRMBasePage) getParentFragment()).start(swmExitCollectPage);
            } else {
                SWMCollectPage swmCollectPage = new SWMCollectPage();
                swmCollectPage.setArguments(swBundle);
                ((BRMBasePage) getParentFragment()).start(swmCollectPage);
            }
        } else {
            BRMToast.showToast(getActivity(), "请开启权限后再开始做任务吧");
        }

        //领取地铁任务，刷新列表
        mController2.removeTask(model);
        mAdapter2.reloadData();
        mNoTaskView2.setVisibility(View.GONE);
        BRMSaveUtil.getInstance().setNeedRefresh(true);
        BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);
    }

    @Override
    public void onClaimSwTaskFail() {

    }

    /**
     * Fills the bottom panel for a tapped marker and binds its collect button to claim this model.
     * Subway tasks and bus stations show the panel at once. A bus line task instead requests route
     * data and hides the panel; the result arrives in onGetDetailDataSuccess, which opens
     * BusLineCollectPage.
     */
    public void showTaskDetial(final BRMTaskModel model) {
        // The click listener is replaced on every call, so the button claims the model shown last.
        // It hides the panel and shows the loader before sending the claim.
        ll_collect_view_collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                hideTaskDetial();
                BRMLoadingView.getInstance().show();
                // Non-subway tasks are claimed with requestClaimTask and subway tasks with
                // requestClaimTaskSubway, both with "1" as the second argument.
                if (model.taskType != BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                    //领取公交任务
                    mController.requestClaimTask(model, "1");//领取任务并指定方向
                } else {
                    mController.requestClaimTaskSubway(model, "1");//领取地铁任务并指定类型
                }
            }
        });

        //底部详情填充。
        if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
            // For subway.type 2, the gate text from getGates() is appended to the station name;
            // other types show the name alone.
            tv_task_name.setText(model.subway.station_name + (model.subway.type == 2 ? model.getGates() : ""));
            line_name.setText(model.getStopsString());
            type_name.setText(model.getTaskType());
            tv_task_distance.setText(model.getDistanceDescSw());
            tv_task_price.setText(model.getGiftSw());
            task_detail_rl.setVisibility(View.VISIBLE);
        } else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
            if (null != mController) {
                BRMLoadingView.getInstance().show(); //显示加载View
                mController.requestStationRouteData(model); //获取公交详情信息
            }
            task_detail_rl.setVisibility(View.GONE);
        } else {
            // Any type that is neither subway nor bus line is shown as a bus station, with its
            // via_line as the line text.
            tv_task_name.setText(model.title);
            line_name.setText(model.via_line);
            type_name.setText("公交站");
            tv_task_distance.setText(model.getDistanceDesc());
            tv_task_price.setText(model.getGiftDesc());
            task_detail_rl.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hides the panel and resets the highlighted task id to an empty string before redrawing,
     * which also makes onBackPressedSupport stop consuming Back.
     */
    public void hideTaskDetial() {
        task_detail_rl.setVisibility(View.GONE);
        mapController.taskid = "";
        mapController.refreshTaskMap();
    }


    /**
     * 初始化消息通知
     */
    private void initNotification() {
        // Both handlers can fire before initLazyView, so they check for null views and
        // controllers. LOCATION_UPDATE refreshes the city in the title bar. For a logged-in user
        // with an empty list and no earlier load failure, it also requests that tab's first page.
        BRMNotificationCenter.defaultCenter().register(
                "LOCATION_UPDATE", new BRMNotificationEvent() {

                    @Override
                    public void onEventMainThread(String name, HashMap<String, Object> info) {
                        String currentCityName = BRMLocationManager.getInstance().getCurrentCityName();
                        if (mTitleBar != null && currentCityName != null && currentCityName.length() > 0 && isHasPermission()) {
                            mTitleBar.setmLeftType(BRMTitleBar.TitleBarLeftType.LeftTextType, currentCityName);
                        }
                        if (mController != null &&
                                mController.getTasks().size() == 0 &&
                                BRMAccountModel.getInstance().isLogin() &&
                                !mIsLoadFail) {
                            loadNextPage();
                        }

                        if (mController2 != null &&
                                mController2.getTasks().size() == 0 &&
                                BRMAccountModel.getInstance().isLogin() &&
                                !mIsLoadFail) {
                            loadNextPage2();
                        }
                    }
                });
        // After login, each tab whose controller holds no tasks requests its first page; this path
        // does not check mIsLoadFail.
        BRMNotificationCenter.defaultCenter().register(
                "ACCOUNT_LOGIN_SUCCESS", new BRMNotificationEvent() {

                    @Override
                    public void onEventMainThread(String name, HashMap<String, Object> info) {
                        if (mController != null &&
                                mController.getTasks().size() == 0 &&
                                BRMAccountModel.getInstance().isLogin()) {
                            loadNextPage();
                        }

                        if (mController2 != null &&
                                mController2.getTasks().size() == 0 &&
                                BRMAccountModel.getInstance().isLogin()) {
                            loadNextPage2();
                        }
                    }
                });
    }

    /**
     * Requests the bus tab's next page only for a logged-in user with a valid current location;
     * otherwise it shows nothing and sends no request. A non-empty list shows the footer spinner,
     * an empty one the full-screen loader.
     */
    private void loadNextPage() {
        if (BRMAccountModel.getInstance().isLogin() && BRMPoint.isValid(BRMLocationManager.getInstance().getCurrentLocation())) {
            //加载更多页数据
            if (!mAdapter.getmData().isEmpty()) {
                mFootView.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.LOADING);
            } else {
                BRMLoadingView.getInstance().show();
            }
            mController.loadNextPage();
        }
    }

    /**
     * Same rules as loadNextPage, applied to the subway tab's adapter, footer and controller.
     */
    private void loadNextPage2() {
        if (BRMAccountModel.getInstance().isLogin() && BRMPoint.isValid(BRMLocationManager.getInstance().getCurrentLocation())) {
            //加载更多页数据
            if (!mAdapter2.getmData().isEmpty()) {
                mFootView2.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.LOADING);
            } else {
                BRMLoadingView.getInstance().show();
            }
            mController2.loadNextPage();
        }
    }

    /**
     * Claim button on a list row, which does nothing until doRequestPermission returns true. The
     * position indexes mController.getData() on the bus tab and mController2.getTasks() on the
     * subway tab. An empty list dismisses the loader and returns.
     */
    @Override
    public void onTaskClainClick(int position) {
        if (doRequestPermission()) {
            if (taskListType == TASKLISTTYPE.LIST_BUS) {
                BRMLoadingView.getInstance().show();
                if (mController.getData().size() == 0) {
                    BRMLoadingView.getInstance().dismiss();
                    return;
                }
                BRMTaskModel model = (BRMTaskModel) mController.getData().get(position);
                // Bus lines are claimed with "1" and bus stations with "0"; other task types send
                // no request.
                if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                    mController.requestClaimTask(model, "1");//领取任务并指定类型
                } else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                    mController.requestClaimTask(model, "0");//领取任务并指定类型
                }
            } else {
                BRMLoadingView.getInstance().show();
                if (mController2.getTasks().size() == 0) {
                    BRMLoadingView.getInstance().dismiss();
                    return;
                }
                BRMTaskModel model = (BRMTaskModel) mController2.getTasks().get(position);
                mController.requestClaimTaskSubway(model, "1");//领取地铁任务并指定类型
            }
        }
    }

    @Override
    public void onGoingDetail(BRMTaskModel model) {

    }

    /**
     * Opens the collection-standard page in a BRMWebPage with isLearning set to true, pushed on
     * the parent page.
     */
    @Override
    public void onGotoLearning() {
        BRMWebPage webPage = new BRMWebPage();
        Bundle b = new Bundle();
        b.putString("url", "https://tasks.example/exchangeScore/collectStandart/bus.html");
        b.putString("title", "采集规范");
        b.putBoolean("isLearning", true);
        webPage.setArguments(b);
        ((BRMBasePage) this.getParentFragment()).start(webPage);
    }

    @Override
    public void onAuthRealName() {
        VerifyPage verifyPage = new VerifyPage();
        ((BRMBasePage) this.getParentFragment()).start(verifyPage);
    }

    /**
     * Title bar right button: switches between map and list, then clears any task detail and
     * highlight.
     */
    @Override
    public void onRightClick() {
        updateTaskShow();
        hideTaskDetial();
    }

    /**
     * When the map is visible, switches to the list and gives the right button the map icon. When
     * the list is visible, it switches to the map only if doRequestPermission returns true, gives
     * the button the list icon and rebuilds mapList from the active tab.
     */
    public void updateTaskShow() {

        if (task_map.getVisibility() == View.VISIBLE) {
            //Show list
            StatService.onEvent(BRMApplication.getInstance(), "10206", "待领任务地图-列表切换按钮点击", 1);
            task_map.setVisibility(View.GONE);
            task_list_rl.setVisibility(View.VISIBLE);
            mTitleBar.setRightType(BRMTitleBar.TitleBarRightType.RIGHT_IMAGE_TYPE, R.drawable.task_map_ic, "地图");
        } else {
            if (doRequestPermission()) {
                //Show map
                StatService.onEvent(BRMApplication.getInstance(), "10102", "待领任务列表-地图切换按钮点击", 1);
                task_map.setVisibility(View.VISIBLE);
                task_list_rl.setVisibility(View.GONE);
                mTitleBar.setRightType(BRMTitleBar.TitleBarRightType.RIGHT_IMAGE_TYPE, R.drawable.task_list_ic, "列表");

                sortData();
            }
        }
    }

    /**
     * Banner click: opens the given url with the given title in a BRMWebPage on the parent page.
     */
    @Override
    public void onHeaderClick(String url, String title) {
        BRMWebPage webPage = new BRMWebPage();
        Bundle b = new Bundle();
        b.putString("url", url);
        b.putString("title", title);
        webPage.setArguments(b);
        ((BRMBasePage) this.getParentFragment()).start(webPage);
    }

    /**
     * Detail button on a list row, gated by doRequestPermission. Bus lines fetch route data and
     * continue in onGetDetailDataSuccess. Subway tasks open SubwayDetailFragment under
     * SUBWAY_CALLBACK, and bus stations open BusStationDetailFragment under BUSSTATION_CALLBACK.
     */
    @Override
    public void onGoingNewDetail(BRMTaskModel model) {
        if (doRequestPermission()) {
            if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                if (null != mController) {
                    BRMLoadingView.getInstance().show(); //显示加载View
                    mController.requestStationRouteData(model); //获取公交详情信息
                }
            } else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("taskModel", model);
                SubwayDetailFragment subwayDetailFragment = new SubwayDetailFragment();
                subwayDetailFragment.setArguments(bundle);
                ((BRMBasePage) this.getParentFragment()).startForResult(subwayDetailFragment, SUBWAY_CALLBACK);
            } else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("taskModel", model);
                BusStationDetailFragment subwayDetailFragment = new BusStationDetailFragment();
                subwayDetailFragment.setArguments(bundle);
                ((BRMBasePage) this.getParentFragment()).startForResult(subwayDetailFragment, BUSSTATION_CALLBACK);
            }
        }
    }

    /**
     * Route data has arrived: opens BusLineCollectPage for result under SUBWAY_CALLBACK, passing
     * isDetail true, the given detailType and the model. A bus line tapped on the map also ends up
     * here after showTaskDetial.
     */
    @Override
    public void onGetDetailDataSuccess(BRMTaskModel model, int detailType) {
        BRMLoadingView.getInstance().dismiss();//取消显示加载View
        /**以下部分用于页面的跳转*/
        //第一步：初始化Bundle
        Bundle bundle2 = new Bundle();
        //第二步：将数据存储到Bundle
        bundle2.putInt("detailtype", detailType);
        bundle2.putBoolean("isDetail", true);//区分是任务详情采集还是做任务采集
        bundle2.putSerializable("taskModel", model);
        //第三步：初始化将要跳转的Fragment
        BusLineCollectPage busLineCollectPage = new BusLineCollectPage();
        //第四步：将Bundle传递到目标Fragment
        busLineCollectPage.setArguments(bundle2);
        ((BRMBasePage) this.getParentFragment()).startForResult(busLineCollectPage, SUBWAY_CALLBACK);//跳转

    }

    /**
     * Route data failed: the loader is dismissed and a toast appears; no page opens.
     */
    @Override
    public void onGetDetailDataFail(int detailType, BRMTaskModel model) {
        BRMLoadingView.getInstance().dismiss();
        BRMToast.showToast(getContext(), "服务端数据返回异常");
    }

    /**
     * Results 100 and 200 under SUBWAY_CALLBACK or SEARCH_CODE are handled alike. The returned
     * Bundle becomes the arguments of SWMExitCollectPage when subway.type is 5, or of
     * SWMCollectPage otherwise, and then the task is removed and the adapter reloaded. Result 200
     * under BUSSTATION_CALLBACK only removes the task, and other combinations are ignored.
     */
    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {

        if (requestCode == SUBWAY_CALLBACK && resultCode == 100) {
            // data and model.subway are dereferenced without checks, so these result codes expect
            // a Bundle holding a model with a subway part.
            BRMTaskModel model = (BRMTaskModel) data.getSerializable("taskModel");

            if (model.subway.type == 5) {
                SWMExitCollectPage swmExitCollectPage = new SWMExitCollectPage();
                swmExitCollectPage.setArguments(data);
                ((BRMBasePage) getParentFragment()).start(swmExitCollectPage);
            } else {
                SWMCollectPage swmCollectPage = new SWMCollectPage();
                swmCollectPage.setArguments(data);
                ((BRMBasePage) getParentFragment()).start(swmCollectPage);
            }

            mController.removeTask(model);
            mAdapter.reloadData();
        } else if (requestCode == SEARCH_CODE && resultCode == 200) {
            BRMTaskModel model = (BRMTaskModel) data.getSerializable("taskModel");

            if (model.subway.type == 5) {
                SWMExitCollectPage swmExitCollectPage = new SWMExitCollectPage();
                swmExitCollectPage.setArguments(data);
                ((BRMBasePage) getParentFragment()).start(swmExitCollectPage);
            } else {
                SWMCollectPage swmCollectPage = new SWMCollectPage();
                swmCollectPage.setArguments(data);
                ((BRMBasePage) getParentFragment()).start(swmCollectPage);
            }
            mController.removeTask(model);
            mAdapter.reloadData();
        } else if (requestCode == SUBWAY_CALLBACK && resultCode == 200) {

            BRMTaskModel model = (BRMTaskModel) data.getSerializable("taskModel");

            if (model.subway.type == 5) {
                SWMExitCollectPage swmExitCollectPage = new SWMExitCollectPage();
                swmExitCollectPage.setArguments(data);
                ((BRMBasePage) getParentFragment()).start(swmExitCollectPage);
            } else {
                SWMCollectPage swmCollectPage = new SWMCollectPage();
                swmCollectPage.setArguments(data);
                ((BRMBasePage) getParentFragment()).start(swmCollectPage);
            }
            mController.removeTask(model);
            mAdapter.reloadData();
        } else if (requestCode == SEARCH_CODE && resultCode == 100) {
            BRMTaskModel model = (BRMTaskModel) data.getSerializable("taskModel");

            if (model.subway.type == 5) {
                SWMExitCollectPage swmExitCollectPage = new SWMExitCollectPage();
                swmExitCollectPage.setArguments(data);
                ((BRMBasePage) getParentFragment()).start(swmExitCollectPage);
            } else {
                SWMCollectPage swmCollectPage = new SWMCollectPage();
                swmCollectPage.setArguments(data);
                ((BRMBasePage) getParentFragment()).start(swmCollectPage);
            }
            mController.removeTask(model);
            mAdapter.reloadData();
        } else if (requestCode == BUSSTATION_CALLBACK && resultCode == 200) {
            BRMTaskModel model = (BRMTaskModel) data.getSerializable("taskModel");
            mController.removeTask(model);
            mAdapter.reloadData();
        }
    }

    /**
     * Opens BRMSearchTaskPage for result under SEARCH_CODE once permissions are granted.
     */
    @Override
    public void onSearchClick() {
        if (doRequestPermission()) {
            BRMSearchTaskPage brmSearchTaskPage = new BRMSearchTaskPage();
            ((BRMBasePage) this.getParentFragment()).startForResult(brmSearchTaskPage, SEARCH_CODE);
        }
    }

    /**
     * Pager adapter over the two prebuilt list views. It never creates pages; it only attaches the
     * existing views to the container and detaches them.
     */
    private class TaskListViewPagerAdapter extends PagerAdapter {
        private List<View> viewList = null;
        private Context context = null;

        public TaskListViewPagerAdapter(List<View> list, Context context) {
            this.viewList = list;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            return viewList.get(position);
        }

        @Override
        public int getCount() {
            return viewList.size();

        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(viewList.get(position));
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }


    /**
     * Returns true below API 23; otherwise true only when both fine location and external storage
     * write are granted. getActivity() is dereferenced without a check, so an attached activity is
     * required.
     */
    public boolean isHasPermission() {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= 23) {
            // 检查location权限
            ArrayList<String> permissions = new ArrayList<String>();
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissions.size() > 0) {
                ret = false;
            }
        }
        return ret;
    }
}

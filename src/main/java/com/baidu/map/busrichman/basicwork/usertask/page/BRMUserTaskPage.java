/*
 * Shows the signed-in user's claimed bus and subway collection tasks as two swipeable tabs. Each
 * tab has its own list, adapter and controller. Taps, uploads, give-ups and navigation from the
 * rows are routed to the matching controller or collect page. Both tabs share one row of filter
 * spinners and one search box, and switching tabs swaps the spinner adapters and listeners.
 * Loading starts in initLazyView through firstLoadData, which checks location and storage
 * permissions and then asks both controllers to refresh. The controllers report back through the
 * listener methods here, which dismiss spinners, redraw lists, update footers, log out on status
 * code 2 and fall back to local data when the bus list fails.
 */
package com.baidu.map.busrichman.basicwork.usertask.page;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadMoreFootView;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusLineCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusStationCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.MapNavigationPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.SWMCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.SWMExitCollectPage;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListController;
import com.baidu.map.busrichman.basicwork.usertask.adapter.BRMUserTaskAdapter;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.notification.BRMNotificationEvent;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.storage.SP;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.BRMSaveUtil;
import com.baidu.map.busrichman.framework.utils.LogUtils;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BRMUserTaskPage extends BRMBasePage
        implements SwipeRefreshLayout.OnRefreshListener, BRMUserTaskAdapter.UserTaskItemOnClickListener
        , BRMUserTaskController.UserTaskControllerListener
        , BRMUserTaskController.UploadTaskListener
        , BRMUserTaskController.GiveUpTaskInterface
        , BRMUserTaskAdapter.OnReportListener
        , BRMUserTaskAdapter.OnNavigationListener {
    /**
     * Request code passed with the system permission request made from the explanation dialog;
     * onRequestPermissionsResult only reacts to results carrying this code.
     */
    private static final int INIT_REQUEST_PERMISSIONS = 1;
    private static final int INIT_REQUEST_PERMISSIONS_SETTING = 2;
    private static final int TOKEN_ERRCODE = 2;
    /**
     * The pager holds two pre-inflated pages: index 0 is the bus list built from taskView1 and
     * index 1 the subway list from taskView2. onPageSelected and the tab labels rely on this
     * order.
     */
    private ViewPager viewPager = null;
    private TaskListViewPagerAdapter viewPagerAdapter = null;
    private View taskView1,taskView2;
    /**
     * Bound to the main looper in onCreateView, so messages and runnables posted through it run on
     * the UI thread.
     */
    private UiHandler uiHandler;
    /**
     * Tracks the visible tab. onRefresh and the search box use it to decide which adapter and
     * controller to act on. It starts on the bus tab to match pager index 0.
     */
    private TASKLISTTYPE taskListType = TASKLISTTYPE.LIST_BUS;
    /**
     * Fields ending in 2 belong to the subway tab and mirror the unsuffixed bus-tab fields one for
     * one.
     */
    private RecyclerView mRecyclerView, mRecyclerView2;
    private SwipeRefreshLayout mRefreshLayout, mRefreshLayout2;
    private LinearLayoutManager mLayoutManager, mLayoutManager2;
    private BRMUserTaskAdapter mAdapter, mAdapter2;//公交、地铁列表adapter
    private BRMUserTaskController mController, mController2;
    private BRMLoadMoreFootView mFooterView, mFooterView2;
    /**
     * Last visible adapter position of each list, refreshed only while scrolling down; the
     * scroll-idle check compares it with the item count to trigger paging.
     */
    private int mLastVisibleItem, mLastVisibleItem2;
    private TabLayout tabLayout;
    private EditText etSearch;

    private enum TASKLISTTYPE {
        LIST_BUS,
        LIST_SUBWAY
    }

    private ArrayAdapter<String> busAdapter;
    private Spinner spinnerSort;
    private AdapterView.OnItemSelectedListener busListener;

    /**
     * These spinners and labels are shared by both tabs; switchBus and switchSw swap in each tab's
     * adapters and listeners.
     */
    private Spinner spinnerTaskStatus, spinnerVerifyStatus, spinnerTaskType,spinnerTaskPriority;
    private TextView tvSort, tvVerifyStatus, tvTaskPriority;

    ArrayAdapter<String> busTaskStatusAdapter, busVerifyStatusAdapter, busTaskTypeAdapter;
    AdapterView.OnItemSelectedListener busTaskStatusListener, busVerifyStatusListener, busTaskTypeListener;
    /**
     * Selected spinner indices for the bus tab, kept across tab switches so switchBus can restore
     * them. They index into the string arrays built in initBusSpinner; for example, busTaskStatus
     * 1 is the second entry of the task status list.
     */
    int busTaskStatus = 0, busVerifyStatus = 0, busTaskType = 0,busTaskPriority=0;
    private ArrayAdapter<String> swAdapter;
    private AdapterView.OnItemSelectedListener swListener;

    ArrayAdapter<String> swTaskStatusAdapter, swVerifyStatusAdapter, swTaskTypeAdapter;
    AdapterView.OnItemSelectedListener swTaskStatusListener, swVerifyStatusListener, swTaskTypeListener;
    /**
     * Subway counterparts of the bus indices. The subway tab has no priority filter and always
     * passes 0 for it.
     */
    int swTaskStatus = 0, swVerifyStatus = 0, swTaskType = 0;


    private static final int REFRESH_UI_LOADING_HIDE = 1001;
    private static final int REFRESH_UI_LOADING_SHOW = 1002;
    /**
     * Set by firstLoadData and cleared by a manual refresh, a bus-station or subway upload, or a
     * give-up. While a flag is set, switchBus or switchSw force the status filter to its second
     * entry if the controller's checkModifyTask reports true.
     */
    private boolean isFirstLoadBus=false,isFirstLoadSW=false;
    /**
     * Latest text typed into the shared search box. Each adapter receives it only while its tab is
     * visible, either on each keystroke or when its tab is selected.
     */
    private String search="";
    /**
     * Time of the last drawn subway upload progress update, used to throttle those redraws to one
     * per 500 ms.
     */
    long lastUpdateView=0;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The activity's main looper makes everything posted through this handler run on the UI
        // thread, whichever thread the posting callback runs on.
        uiHandler = new UiHandler(getActivity().getMainLooper());
        return inflater.inflate(R.layout.fragment_user_task, container, false);
    }

    /**
     * A pending refresh request stored in BRMSaveUtil triggers a full reload of both tabs and is
     * then cleared, so it is honoured once. The adapter null checks cover a visit before
     * initLazyView has built the lists. The soft keyboard is hidden on every visit.
     */
    @Override
    public void onPageVisible() {
        super.onPageVisible();
        if (BRMSaveUtil.getInstance().getNeedRefresh()) {
            firstLoadData();
            BRMSaveUtil.getInstance().setNeedRefresh(false);
        }
        if(mAdapter!=null) {
            mAdapter.reloadData();
        }
        if(mAdapter2!=null) {
            mAdapter2.reloadData();
        }
        hideSoftInput();
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    /**
     * Builds both tab lists, the shared filters, the tabs and the search box, then starts the
     * first load. The order matters because the load callbacks touch every widget built here.
     */
    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        // Both pages inflate the same layout. For that reason each list lookup below is made on
        // taskView1 or taskView2 rather than on the page root, so that each tab gets its own
        // widgets.
        viewPager = (ViewPager) getView().findViewById(R.id.view_group);
        taskView1=LayoutInflater.from(getActivity()).inflate(R.layout.user_task_page,null);
        taskView2=LayoutInflater.from(getActivity()).inflate(R.layout.user_task_page,null);
        List<View> taskListView =new ArrayList<>();
        taskListView.add(taskView1);
        taskListView.add(taskView2);
        viewPagerAdapter = new TaskListViewPagerAdapter( taskListView,getActivity());
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.d("addOnPageChangeListener", "position: "+position+" positionOffset: "+positionOffset+" " +
                        "positionOffsetPixels: "+positionOffsetPixels);
                int scrollY=positionOffset>0?1:positionOffset==0?0:-1;
            }

            // Position 1 is the subway page and any other position the bus page. switchSw or
            // switchBus runs first to swap the shared spinners, then taskListType is updated. The
            // shared search text is pushed into the newly visible adapter only when it differs, so
            // returning to a tab after typing on the other one filters it by the same text without
            // a redundant reload.
            @Override
            public void onPageSelected(int position) {
                Log.d("addOnPageChangeListener", "position: "+position);
                if(position==1){
                    switchSw();
                    StatService.onEvent(BRMApplication.getInstance(), "10402", "我的任务列表-地铁tab点击", 1);
                    taskListType = TASKLISTTYPE.LIST_SUBWAY;
                }else{
                    switchBus();
                    StatService.onEvent(BRMApplication.getInstance(), "10401", "我的任务列表-公交tab点击", 1);
                    taskListType = TASKLISTTYPE.LIST_BUS;
                }

                if (taskListType==TASKLISTTYPE.LIST_BUS){
                    if (!mAdapter.search.equals(search)) {
                        mAdapter.setSearch(search);
                        mAdapter.reloadData();
                    }
                }else {
                    if (!mAdapter2.search.equals(search)) {
                        mAdapter2.setSearch(search);
                        mAdapter2.reloadData();
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("addOnPageChangeListener", "state: "+state);

            }
        });

        // Bus tab setup. The same adapter, controller, footer and scroll wiring is repeated for
        // the subway tab below with the 2-suffixed fields.
        mRecyclerView = (RecyclerView) taskView1.findViewById(R.id.user_task_recyclerview);
        mRefreshLayout = (SwipeRefreshLayout) taskView1.findViewById(R.id.user_task_refresh_layout);
        mRefreshLayout.setOnRefreshListener(this);
        mLayoutManager = new LinearLayoutManager(_mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new BRMUserTaskAdapter(_mActivity);
        mAdapter.setOnReportListener(this);
        mAdapter.setOnNavigationListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mController = new BRMUserTaskController(_mActivity);
        mController.setUserTaskListener(this);
        // isSubway tells this controller which kind of tasks it handles. The adapter gets the
        // controller twice, once as its data source and once as its controller.
        mController.isSubway=false;

        mAdapter.setDataSource(mController);
        // Seeds the filters with the current indices, all 0 at first, so the first list drawn
        // matches the spinners' initial selection.
        mAdapter.setDataFilterTag(busTaskStatus,busVerifyStatus,busTaskType,busTaskPriority,busSortType);
        mAdapter.setController(mController);
        mAdapter.setmItemOnClickListener(this);
        // Rows call this before acting. It returns true only when location and storage are
        // granted; otherwise doRequestPermission has already shown one of its dialogs.
        mAdapter.setUserTaskRequestPermission(new BRMUserTaskAdapter.UserTaskRequestPermission() {
            @Override
            public boolean checkPermission() {
                if(doRequestPermission()){
                    return true;
                }
                return false;
            }
        });
        mFooterView = new BRMLoadMoreFootView(_mActivity);
        mAdapter.setFooterView(mFooterView);
        // Starts hidden; later load callbacks switch the footer between hidden, loading and
        // load-failed states.
        mFooterView.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);

        //滑到底部加载下一页数据
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging fires when scrolling stops with the last row visible. Example: with 21
                // items and mLastVisibleItem 20, 20 + 1 == 21 and loadNextPage runs. Because the
                // position is only refreshed when dy > 0, an upward scroll leaves the last
                // downward value in place.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && mLastVisibleItem + 1 == mAdapter.getItemCount()) {
                    loadNextPage();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    mLastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                }
            }
        });

        mController.setUploadListener(this);
        mController.setGiveUpTask(this);
        // A USER_TASK_PAGE_UPDATE notification with refresh_type reload_data only redraws the bus
        // list. With request_data it runs the full permission-checked reload of both tabs, and any
        // other value is ignored.
        BRMNotificationCenter.defaultCenter().register("USER_TASK_PAGE_UPDATE", new BRMNotificationEvent() {
            @Override
            public void onEventMainThread(String name, HashMap<String, Object> param) {
                String refresh_type = (String) param.get("refresh_type");
                if (refresh_type.equals("reload_data")) {
                    mAdapter.reloadData();
                } else if (refresh_type.equals("request_data")) {
                    firstLoadData();
                }

            }
        });

        // 监听登录成功通知，刷新任务
        BRMNotificationCenter.defaultCenter().register("ACCOUNT_LOGIN_SUCCESS", new BRMNotificationEvent() {
            @Override
            public void onEventMainThread(String name, HashMap<String, Object> param) {
                super.onEventMainThread(name, param);
                if (mController != null) {
                    mController.clear();
                    mAdapter.reloadData();
                }
            }
        });
        // Subway tab setup mirrors the bus tab, except that no report or navigation listener is
        // registered and 0 is passed as the priority filter.
        mRecyclerView2 = (RecyclerView) taskView2.findViewById(R.id.user_task_recyclerview);
        mRefreshLayout2 = (SwipeRefreshLayout) taskView2.findViewById(R.id.user_task_refresh_layout);
        mRefreshLayout2.setOnRefreshListener(this);
        mLayoutManager2 = new LinearLayoutManager(_mActivity);
        mRecyclerView2.setLayoutManager(mLayoutManager2);
        mAdapter2 = new BRMUserTaskAdapter(_mActivity);
        mRecyclerView2.setAdapter(mAdapter2);
        mController2 = new BRMUserTaskController(_mActivity);
        mController2.isSubway=true;
        mController2.setUserTaskListener(this);

        mAdapter2.setDataSource(mController2);
        mAdapter2.setDataFilterTag(swTaskStatus,swVerifyStatus,swTaskType,0,swSortType);
        mAdapter2.setController(mController2);
        mAdapter2.setmItemOnClickListener(this);
        mAdapter2.setUserTaskRequestPermission(new BRMUserTaskAdapter.UserTaskRequestPermission() {
            @Override
            public boolean checkPermission() {
                if(doRequestPermission()){
                    return true;
                }
                return false;
            }
        });
        mFooterView2 = new BRMLoadMoreFootView(_mActivity);
        mAdapter2.setFooterView(mFooterView2);
        mFooterView2.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);

        //滑到底部加载下一页数据
        mRecyclerView2.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && mLastVisibleItem2 + 1 == mAdapter2.getItemCount()) {
                    loadNextPage2();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    mLastVisibleItem2 = mLayoutManager2.findLastVisibleItemPosition();
                }
            }
        });

        mController2.setUploadListener(this);
        mController2.setGiveUpTask(this);
        // The same notification is registered again for the subway list; here reload_data redraws
        // only this list.
        BRMNotificationCenter.defaultCenter().register("USER_TASK_PAGE_UPDATE", new BRMNotificationEvent() {
            @Override
            public void onEventMainThread(String name, HashMap<String, Object> param) {
                String refresh_type = (String) param.get("refresh_type");
                if (refresh_type.equals("reload_data")) {
                    mAdapter2.reloadData();
                } else if (refresh_type.equals("request_data")) {
                    firstLoadData();
                }

            }
        });

        // 监听登录成功通知，刷新任务
        BRMNotificationCenter.defaultCenter().register("ACCOUNT_LOGIN_SUCCESS", new BRMNotificationEvent() {
            @Override
            public void onEventMainThread(String name, HashMap<String, Object> param) {
                super.onEventMainThread(name, param);
                if (mController2 != null) {
                    mController2.clear();
                    mAdapter2.reloadData();
                }
            }
        });

        // The filter widgets sit on the page root, outside both pager pages, which is why they are
        // looked up through getView() and shared by the two tabs.
        spinnerTaskStatus = (Spinner) getView().findViewById(R.id.spinner_task_status);
        spinnerVerifyStatus = (Spinner) getView().findViewById(R.id.spinner_verify_status);
        spinnerTaskType = (Spinner) getView().findViewById(R.id.spinner_task_type);
        spinnerTaskPriority=(Spinner) getView().findViewById(R.id.spinner_task_priority);
        spinnerSort = (Spinner) getView().findViewById(R.id.spinner_sort_type);
        tvSort = (TextView) getView().findViewById(R.id.tv_sort);
        tvTaskPriority =(TextView) getView().findViewById(R.id.tv_task_priority);

        tvVerifyStatus = (TextView) getView().findViewById(R.id.tv_verify_status);

        // Both spinner sets must exist before firstLoadData at the end of this method, since the
        // load callbacks call switchBus, which installs these adapters and listeners.
        initBusSpinner(getActivity());
        initSwSpinner(getActivity());

        tabLayout = (TabLayout) getView().findViewById(R.id.top_tabLayout);
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        // setupWithViewPager rebuilds the tabs from the pager adapter, which supplies no page
        // titles, so the tab texts are set only afterwards. Index 0 is labelled bus and index 1
        // subway to match the pager order.
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.getTabAt(0).setText("公交");
        tabLayout.getTabAt(1).setText("地铁");
        tabLayout.setTabTextColors(Color.parseColor("#999999"), Color.parseColor("#8bc932"));


        etSearch = (EditText) getView().findViewById(R.id.et_search);
        // Every keystroke updates the shared search text and reloads only the visible tab's
        // adapter, and only when that adapter's search text actually changed. The other tab
        // catches up in onPageSelected. Any exception from the listener is swallowed.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    search=s.toString();
                    if (taskListType==TASKLISTTYPE.LIST_BUS){
                        if(!mAdapter.search.equals(search)){
                            mAdapter.setSearch(search);
                            mAdapter.reloadData();
                        }
                    }else{
                        if(!mAdapter2.search.equals(search)){
                            mAdapter2.setSearch(search);
                            mAdapter2.reloadData();
                        }
                    }
                }catch (Exception e){

                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Starts the first load only after all widgets, adapters and spinners are in place.
        firstLoadData();
    }

    /**
     * Makes sure location updates are running whenever visibility changes, whether hidden or
     * shown. startLoc is skipped when the manager reports it has already started.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!BRMLocationManager.getInstance().isHasStarted()){
            BRMLocationManager.getInstance().startLoc(BRMLocationManager.BRMLocationMode.Hight_Accuracy, false);
        }
    }

    private void firstLoadData() {
        // Every load entry point checks permissions first. When they are missing,
        // doRequestPermission shows a dialog and the load is dropped rather than queued, and
        // nothing here retries it.
        if(!doRequestPermission()){
            BRMToast.showToast(getActivity(), "未打开定位和存储权限，无法加载已领取任务和本地任务");
            return;
        }
        Log.d("aaaaaaaaaaaaaa","firstLoadData");
        // A missing city name does not stop the load. It only warns and restarts high-accuracy
        // location before continuing.
        if (BRMLocationManager.getInstance().getCurrentCityName() == null) {
            BRMToast.showToast(_mActivity, R.string.claim_error);
            BRMToast.showToast(_mActivity, R.string.claim_error);
            BRMLocationManager.getInstance().startLoc(BRMLocationManager.BRMLocationMode.Hight_Accuracy, false);
        }
        BRMLoadingView.getInstance().show();
        // Marks both tabs as first-loaded so that, when the controllers report, switchBus and
        // switchSw may preselect the completed-task filter. Both refreshes start together under
        // one loading overlay.
        isFirstLoadBus=true;isFirstLoadSW=true;
        mController2.refreshUserTask();
        mController.refreshUserTask();
    }

    /**
     * Bus tab paging, reached from the scroll listener; the page's onLoadNextPage callbacks handle
     * the result.
     */
    private void loadNextPage() {
        if(!doRequestPermission()){
            BRMToast.showToast(getActivity(), "未打开定位和存储权限，无法加载已领取任务和本地任务");
            return;
        }
        mController.loadUploadedNextPage();
    }

    /**
     * Subway tab counterpart of loadNextPage, driven by the second list's scroll listener and
     * controller.
     */
    private void loadNextPage2() {
        if(!doRequestPermission()){
            BRMToast.showToast(getActivity(), "未打开定位和存储权限，无法加载已领取任务和本地任务");
            return;
        }
        mController2.loadUploadedNextPage();
    }

    @Override
    public void onRefresh() {
        if(!doRequestPermission()){
            BRMToast.showToast(getActivity(), "未打开定位和存储权限，无法加载已领取任务和本地任务");
            mRefreshLayout.setRefreshing(false);
            mRefreshLayout2.setRefreshing(false);
            return;
        }
        if (taskListType==TASKLISTTYPE.LIST_BUS) {
            isFirstLoadBus=false;
            // Posts refresh_notifications before each refresh, so other listeners can react to the
            // same pull.
            BRMNotificationCenter.defaultCenter().postNotification("refresh_notifications", null);
            mController.refreshUserTask();
        } else {
            BRMNotificationCenter.defaultCenter().postNotification("refresh_notifications", null);
            isFirstLoadSW=false;
            mController2.refreshUserTask();
        }
    }
    /*****
     * 请求权限
     *****/
    private boolean doRequestPermission() {
        // Returns true at once below Android M or when fine location and external storage are both
        // granted. Otherwise it shows a dialog and returns false, and callers must abort. When a
        // missing permission can still be requested, an explanation dialog leads to the system
        // request; when it cannot, a dialog offers the app's settings screen.
        List<String> permissions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissions = new ArrayList<>();
            if (getActivity() != null && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if (getActivity() != null && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }



            // Only the missing permissions are collected, so the request made later asks for
            // exactly those.
            if (permissions.size() > 0) {

                boolean requestGps = false, requestSDCARD = false;
                requestGps = getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                requestSDCARD = getActivity().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // Both halves must hold, and each half tests its permission even when only the
                // other one is missing. Example: on first launch nothing is recorded, both halves
                // are true and the explanation dialog appears. If the user later denied location
                // with never ask again, its rationale is false and gps_permission is recorded, so
                // the first half fails and the settings dialog is shown instead.
                if ((requestGps || !SP.getPublic().getPermisssion("gps_permission")) &&
                        (requestSDCARD || !SP.getPublic().getPermisssion("sdcard_permission"))

                        ) {
                    //记录已申请过的权限
                    if (permissions.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        SP.getPublic().saveGpsPermission();
                    }
                    if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        SP.getPublic().saveSdcardPermission();
                    }
                    new AlertDialog.Builder(getActivity()).setTitle("做任务信息收集提示")
                            .setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" +
                                    "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n"
                                    + "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n")
                            .setCancelable(false)
                            .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Requests only the permissions still missing, with
                                    // INIT_REQUEST_PERMISSIONS as the request code.
                                    getActivity().requestPermissions(permissions.toArray(new String[]{}), INIT_REQUEST_PERMISSIONS);
                                }
                            })
                            .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Refusing leaves the page through back navigation.
                                    onBackPressedSupport();
                                }
                            }).create().show();
                    // The dialog cannot be cancelled, so the user must pick one of its buttons.
                    // The caller still gets false right away because the dialog does not block.
                    return false;
                } else {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                            .setMessage("需要开启定位和存储权限才能使用此功能")
                            .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                                    intent.setData(uri);
                                    // Opens this app's system details screen; the request code 2
                                    // has the same value as INIT_REQUEST_PERMISSIONS_SETTING.
                                    startActivityForResult(intent, 2);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            });
                    dialog.create().show();

                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only reacts to the code used by the explanation dialog, and only on M or later, where
        // checkSelfPermission exists.
        if (requestCode == INIT_REQUEST_PERMISSIONS && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }


    @Override
    public void onNotPassClickSucess(final BRMTaskModel taskModel) {
        uiHandler.sendEmptyMessage(REFRESH_UI_LOADING_HIDE);
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                if (taskModel.getProccessUpload() == 100) {
                    BRMHttpClient httpClient = new BRMHttpClient();
                    HashMap requestParams = new HashMap();
                    requestParams.put("qt", "re_collect_task_success");
                    requestParams.put("task_id",taskModel.taskID );
                    BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, requestParams, null);
                    httpClient.post(httpRequest, new BRMHttpResponseHandler() {
                        @Override
                        protected void onSuccess(int statusCode, JSONObject response) {
                            try {
                                if (response != null) {
                                    int errno = response.getInt("errno");
                                    if (errno == 0) {
                                        // getSimpleName of the nested holder class yields
                                        // FinishTaskModifyViewHolder, the same string
                                        // onOngoingItemClick compares against, so this call takes
                                        // the modify branch.
                                        onOngoingItemClick(taskModel, BRMUserTaskAdapter.FinishTaskModifyViewHolder.class.getSimpleName());
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                            BRMToast.showToast(getActivity(), "网络异常，请稍后重试");
                        }
                    });
                } else {
                    onNotPassClickFail(taskModel, "数据下载失败");
                }
            }
        });
    }

    @Override
    public void onNotPassClickFail(final BRMTaskModel error, final String message) {
        if (error == null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    BRMToast.showToast(getActivity(), message);
                }
            });
        } else {
            if (error.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS || error.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {

                uiHandler.sendEmptyMessage(REFRESH_UI_LOADING_HIDE);

                uiHandler.post(() -> BRMToast.showToast(getActivity(), message));

            }

        }
    }

    @Override
    public void onOngoingItemClick(BRMTaskModel taskModel, String viewholdertag) {
        if(!doRequestPermission()){
            return;
        }
        if (taskModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
            if (TextUtils.equals(viewholdertag, "FinishTaskModifyViewHolder")) {
                uiHandler.sendEmptyMessage(REFRESH_UI_LOADING_HIDE);
                // In modify mode the line page opens directly with the current model;
                // startForResult with 2001 lets the parent receive a result from it.
                Bundle args = new Bundle();
                args.putSerializable("taskModel", taskModel);
                args.putInt("detailtype", 0);
                BusLineCollectPage collectPage = new BusLineCollectPage();
                collectPage.setArguments(args);
                ((BRMBasePage) getParentFragment()).startForResult(collectPage, 2001);
            } else {
                BRMLoadingView.getInstance().show();
                // The normal bus-line path first fetches the line's station route data. The page
                // opens with the model handed back by the callback, which shadows the tapped one.
                // A failure only dismisses the overlay and shows a toast.
                mController.requestStationRouteData(taskModel, new BRMTaskListController.GetLineStopsListener() {
                    @Override
                    public void onGetDetailDataSuccess(BRMTaskModel taskModel,int type) {
                        BRMLoadingView.getInstance().dismiss();
                        Bundle args = new Bundle();
                        args.putSerializable("taskModel", taskModel);
                        args.putInt("detailtype", 0);
                        BusLineCollectPage collectPage = new BusLineCollectPage();
                        collectPage.setArguments(args);
                        ((BRMBasePage) getParentFragment()).startForResult(collectPage, 2001);
                    }


                    @Override
                    public void onGetDetailDataFail(int type, BRMTaskModel model) {
                        BRMLoadingView.getInstance().dismiss();
                        BRMToast.showToast(getContext(),"站点数据获取失败");
                    }
                });
            }
        } else if (taskModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {


            if (TextUtils.equals(viewholdertag, "FinishTaskModifyViewHolder")) {
                uiHandler.sendEmptyMessage(REFRESH_UI_LOADING_HIDE);
                // The hide message is queued before this runnable on the same looper, so the
                // overlay is dismissed before the station page opens.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BRMLoadingView.getInstance().dismiss();
                        Bundle args = new Bundle();
                        args.putSerializable("taskModel", taskModel);
                        args.putInt("detailtype", 0);
                        BusStationCollectPage stopsCollectPage = new BusStationCollectPage();
                        stopsCollectPage.setArguments(args);
                        ((BRMBasePage) getParentFragment()).start(stopsCollectPage);
                    }
                });
            } else {
                // Station pages are started with start rather than startForResult, so unlike bus
                // lines no result comes back to the parent.
                BRMLoadingView.getInstance().dismiss();
                Bundle args = new Bundle();
                args.putSerializable("taskModel", taskModel);
                args.putInt("detailtype", 0);
                BusStationCollectPage stopsCollectPage = new BusStationCollectPage();
                stopsCollectPage.setArguments(args);
                ((BRMBasePage) getParentFragment()).start(stopsCollectPage);
            }
        }else{
            recollectSubway(taskModel,viewholdertag );
        }
    }

    /**
     * Opens a subway task's collect page. On both paths, subway.type 5 selects SWMExitCollectPage
     * and any other type SWMCollectPage. The modify path first requires upload progress 100 and a
     * successful re_collect_task_success post that sends subway.id with page_type 3. Only errno 0
     * opens the page; other errnos just close the progress dialog.
     */
    public  void recollectSubway(final BRMTaskModel taskModel,String viewholdertag) {

        if (TextUtils.equals(viewholdertag, "FinishTaskModifyViewHolder")) {

            showProgressDialog("");
            // Any progress other than 100 is reported as a network error without contacting the
            // server.
            if (taskModel.getProccessUpload() != 100) {
                closeProgressDialog();
                BRMToast.showToast(getActivity(), "网络异常，请稍后重试");
            } else {

                        BRMHttpClient httpClient = new BRMHttpClient();
                        HashMap requestParams = new HashMap();
                        requestParams.put("qt", "re_collect_task_success");
                        requestParams.put("task_id", taskModel.subway.id);
                        requestParams.put("page_type","3");
                        BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, requestParams, null);
                        httpClient.post(httpRequest, new BRMHttpResponseHandler() {
                            @Override
                            protected void onSuccess(int statusCode, JSONObject response) {
                                // The progress dialog is closed first on every response path,
                                // including a null response or a JSON error.
                                closeProgressDialog();
                                try {
                                    if (response != null) {
                                        int errno = response.getInt("errno");
                                        if (errno == 0) {
                                            BRMLoadingView.getInstance().dismiss();
                                            Bundle args = new Bundle();
                                            args.putSerializable("taskModel", taskModel);
                                            args.putInt("detailtype", 0);
                                            if(taskModel.subway.type==5){
                                                SWMExitCollectPage exitCollectPage = new SWMExitCollectPage();
                                                exitCollectPage.setArguments(args);
                                                ((BRMBasePage) getParentFragment()).start(exitCollectPage);
                                            }else{
                                                SWMCollectPage collectPage = new SWMCollectPage();
                                                collectPage.setArguments(args);
                                                ((BRMBasePage) getParentFragment()).start(collectPage);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                                closeProgressDialog();
                                BRMToast.showToast(getActivity(), "网络异常，请稍后重试");
                            }
                        });
            }
        } else {
            BRMLoadingView.getInstance().dismiss();
            Bundle args = new Bundle();
            args.putSerializable("taskModel", taskModel);
            args.putInt("detailtype", 0);
            if(taskModel.subway.type==5){
                SWMExitCollectPage exitCollectPage = new SWMExitCollectPage();
                exitCollectPage.setArguments(args);
                ((BRMBasePage) getParentFragment()).start(exitCollectPage);
            }else{
                SWMCollectPage collectPage = new SWMCollectPage();
                collectPage.setArguments(args);
                ((BRMBasePage) getParentFragment()).start(collectPage);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }



    @Override
    public void onUploadClick(final BRMTaskModel taskModel, final int postion) {
        if(!doRequestPermission()){
            return;
        }
        if (taskModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
            LogUtils.sendRequest(4);
            BRMLoadingView.getInstance().show();

            mController.requestUploadTask(taskModel, postion);
        } else if (taskModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
//          上传公交站数据
            Log.d("aaaaa","上传公交站文件");
            BRMLoadingView.getInstance().show();
            mController.requestUploadTaskBusStation(taskModel, postion);
        } else {
            //上传地铁文件
            Log.d("aaaaa", "上传地铁文件");
            mController.requestUploadTaskSw(taskModel, postion);
        }
    }

    @Override
    public void onGiveUpClick(BRMTaskModel taskModel) {
        if(taskModel.taskType != BRMTaskModel.TASK_TYPE.TYPE_SUBWAY){
            mController.giveUpOnGoingTask(taskModel);
        }else{
            mController.giveUpOnGoingTaskSw(taskModel);
        }

    }

    @Override
    public void refreshTask() {
        onRefresh();
    }

    @Override
    public void onFirstLoadTaskSuccess() {
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
        }
        BRMLoadingView.getInstance().dismiss();

        switchBus();
        mAdapter.reloadData();
        mFooterView.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);
    }
    @Override
    public void onFirstLoadSWTaskSuccess() {
        if (mRefreshLayout2.isRefreshing()) {
            mRefreshLayout2.setRefreshing(false);
        }

        mAdapter2.reloadData();
        if (mController2.isHasNextPage()) {
            mFooterView2.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.LOADING);
        } else {
            mFooterView2.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);
        }
    }
    @Override
    public void onFirstLoadSubwayTaskFail(int statusCode) {
        if (mRefreshLayout2.isRefreshing()) {
            mRefreshLayout2.setRefreshing(false);
        }
        if (statusCode == 2) {
            BRMToast.showToast(_mActivity, "登录已经过期，请重新登录！");
            BRMAccountModel.getInstance().loginOut();
        }
    }

    @Override
    public void onFirstLoadTaskFail(int statusCode) {
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
        }
        BRMLoadingView.getInstance().dismiss();
        if (statusCode == 2) {
            BRMToast.showToast(_mActivity, "登录已经过期，请重新登录！");
            BRMAccountModel.getInstance().loginOut();
        } else {
            //加载本地数据
            mController.loadLocalData();
        }

    }

    @Override
    public void onLoadLocalTaskFinish() {
        if (mRefreshLayout.isRefreshing()) {
            mRefreshLayout.setRefreshing(false);
        }
        if (mRefreshLayout2.isRefreshing()) {
            mRefreshLayout2.setRefreshing(false);
        }
        BRMLoadingView.getInstance().dismiss();
        BRMToast.showToast(_mActivity, R.string.load_local_data_tip);
        mAdapter.reloadData();
        mAdapter2.reloadData();
    }

    @Override
    public void onLoadNextPageSuccess() {
        mAdapter.reloadData();
        mAdapter2.reloadData();
        mFooterView.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);
        mFooterView2.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);
    }

    @Override
    public void onLoadNextPageFail(int statusCode) {
        if (statusCode == 2) {
            BRMToast.showToast(_mActivity, "登录已经过期，请重新登录！");
            BRMAccountModel.getInstance().loginOut();
        } else if (statusCode == 6) {
            //已经没有更多数据
            mFooterView.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);
            mFooterView2.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.GONE);
        } else {
            mFooterView.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.LOADING_FALIED);
            mFooterView2.postLoadStatus(BRMLoadMoreFootView.LoadingFootState.LOADING_FALIED);
        }
    }

    /**
     * 上传任务-------------------------------------------------------------------begin
     */

    @Override
    public void onUploadSuccess(BRMTaskModel taskModel) {
        // Post-upload handling by type. A bus line hands the uploaded model to
        // refreshSuccessTaskModel and redraws. A bus station deletes its staged folder and reloads
        // the bus tab. A subway task deletes its temporary zip and staged folder, then reloads the
        // subway tab. Clearing the first-load flag keeps the reload from forcing the status
        // filter. Exceptions are logged through MTJUtils, with a nested catch so a logging failure
        // cannot escape.
        try {
            if (taskModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                if (BRMLocationManager.getInstance().getCurrentCityName() == null) {
                    BRMToast.showToast(_mActivity, R.string.claim_error);
                    BRMLocationManager.getInstance().startLoc(BRMLocationManager.BRMLocationMode.Hight_Accuracy, false);
                }
                BRMLoadingView.getInstance().show();
                mController.refreshSuccessTaskModel(taskModel);
                mAdapter.notifyDataSetChanged();
            } else if (taskModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                //上传成功之后删除暂存文件
                String path = taskModel.pathBusStation();
                File file = new File(path);
                BRMSDCardUtils.deleteDir(file);
                isFirstLoadBus=false;
                mController.refreshUserTask();
            } else {
                BRMLoadingView.getInstance().show();
                BRMSDCardUtils.deleteFile(taskModel.pathTempZip(taskModel.subway.id));
                String path = taskModel.pathSubwayStation();
                BRMSDCardUtils.deleteDir(new File(path));
                isFirstLoadSW=false;
                mController2.refreshUserTask();
            }
            // Reached for every type, so the overlay shown in the bus-line and subway branches is
            // dismissed straight away. An exception above skips this and the success toast.
            BRMLoadingView.getInstance().dismiss();
            BRMToast.showToast(_mActivity, R.string.task_upload_success);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                MTJUtils.logNetworkError(_mActivity,"onUploadSuccess-->"+e.toString());
            }catch (Exception e2){
                e2.printStackTrace();
            }


        }
    }


    @Override
    public void onUploadFail(int statusCode, String msg) {
        // Skips everything when the page is no longer attached, because getResources and the
        // toasts need an attached fragment. Codes 1 to 5 map to messages, with code 1 using the
        // server's msg, and code 2 logs out. Other codes show nothing beyond clearing the overlay.
        try {
            if(!isAdded()){
                return;
            }
            BRMLoadingView.getInstance().dismiss();
            mAdapter.notifyDataSetChanged();
            String text = getResources().getString(R.string.task_upload_fail);
            LogUtils.sendRequest(3);
            switch (statusCode) {
                case 1:
                    BRMToast.showToast(_mActivity, text + msg + ":" + statusCode);
                    break;
                case 2:
                    BRMToast.showToast(_mActivity, "登录已经过期，请重新登录！");
                    BRMAccountModel.getInstance().loginOut();
                    break;
                case 3:
                    BRMToast.showToast(_mActivity, text + "数据内容错误:" + statusCode);
                    break;
                case 4:
                    BRMToast.showToast(_mActivity, text + "系统异常，请稍后重试:" + statusCode);
                    break;
                case 5:
                    BRMToast.showToast(_mActivity, text + "未查到您所在城市的任务:" + statusCode);
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onUploadFail(int statusCode) {
        BRMLoadingView.getInstance().dismiss();
        mAdapter.notifyDataSetChanged();
        String text = getResources().getString(R.string.task_upload_fail);
        //统计
        LogUtils.sendRequest(3);
        switch (statusCode) {
            case 1:
                BRMToast.showToast(_mActivity, text + "请求参数错误:" + statusCode);
                break;
            case 2:
                BRMToast.showToast(_mActivity, "登录已经过期，请重新登录！");
                BRMAccountModel.getInstance().loginOut();
                break;
            case 3:
                BRMToast.showToast(_mActivity, text + "数据内容错误:" + statusCode);
                break;
            case 4:
                BRMToast.showToast(_mActivity, text + "系统异常，请稍后重试:" + statusCode);
                break;
            case 5:
                BRMToast.showToast(_mActivity, text + "未查到您所在城市的任务:" + statusCode);
                break;
        }
    }

    @Override
    public void onUploadProgress(final int curr, final int postion) {

        Log.d("onUploadProgress: ", curr + " " + postion);
        if (curr < 100) {
            mAdapter.getmData().get(postion).progress = curr;
        }else{
            mAdapter.getmData().get(postion).progress = 0;
        }
        // Redraws only this row by binding the holder at the same adapter position as the data
        // position. The row is skipped when it is not on screen.
        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForAdapterPosition(postion);
        if (holder != null) {
            mAdapter.onBindBRMViewHolder(holder, postion);
        }
        // Resetting after binding means only the bound view carries the progress. A later rebind
        // of this row shows 0 until the next update arrives.
        mAdapter.getmData().get(postion).progress=0;
    }
    @Override
    public void onUploadProgressSw(final int curr, final int postion) {

        Log.d("onUploadProgressSw:", "progress:" + curr + " position: " + postion);
        long cur=System.currentTimeMillis();
        if (cur-lastUpdateView<500) {
            if(lastUpdateView==0){
                lastUpdateView=cur;
            }
            return;
        }

        lastUpdateView=cur;
        if (curr < 100) {
            mAdapter2.getmData().get(postion).progress = curr;
        }else{
            mAdapter2.getmData().get(postion).progress = 0;
        }
        Log.d("onUploadProgressSw222:", "progress:" + curr + " position: " + postion);
        RecyclerView.ViewHolder holder = mRecyclerView2.findViewHolderForAdapterPosition(postion);
        if (holder != null) {
            mAdapter2.onBindBRMViewHolder(holder, postion);
        }
        mAdapter2.getmData().get(postion).progress=0;
    }

    /**
     * 上传任务-------------------------------------------------------------------end
     */


    /**
     * 放弃任务-------------------------------------------------------------------begin
     */
    @Override
    public void giveupSuccess() {
        // A give-up can concern either tab, so both first-load flags are cleared and both
        // controllers refresh before the success toast.
        isFirstLoadBus=false;isFirstLoadSW=false;
        mController.refreshUserTask();
        mController2.refreshUserTask();
       BRMToast.showToast(getActivity(), "放弃成功");
    }

    @Override
    public void giveFail(int stautsCode) {
        BRMToast.showToast(getContext(), "放弃失败");
    }
    /**
     * 放弃任务-------------------------------------------------------------------end
     */
    ArrayAdapter<String> busTaskPriorityAdapter;
    AdapterView.OnItemSelectedListener busTaskPriorityListener;
    /**
     * Points the shared spinners at the bus adapters and listeners and restores the stored bus
     * indices, showing the priority filter that only bus has. Setting an adapter and selection can
     * make a spinner report a selection, which runs the bus listener just installed and reloads
     * the bus list with the same filters.
     */
    private void switchBus() {
        // During the first load, if the controller's checkModifyTask returns true, the status
        // filter jumps to index 1, the completed entry, with the verify filter at index 0, the
        // no-limit entry. Later refreshes clear the flag, so this only happens while the first
        // load is current.
        if(mController.checkModifyTask()&&isFirstLoadBus){
            busTaskStatus =1;
            busVerifyStatus=0;
        }
        spinnerTaskStatus.setAdapter(busTaskStatusAdapter);
        spinnerTaskStatus.setOnItemSelectedListener(busTaskStatusListener);
        spinnerTaskStatus.setSelection(busTaskStatus);

        spinnerVerifyStatus.setAdapter(busVerifyStatusAdapter);
        spinnerVerifyStatus.setOnItemSelectedListener(busVerifyStatusListener);
        spinnerVerifyStatus.setSelection(busVerifyStatus);

        spinnerTaskType.setAdapter(busTaskTypeAdapter);
        spinnerTaskType.setOnItemSelectedListener(busTaskTypeListener);
        spinnerTaskType.setSelection(busTaskType);

        spinnerTaskPriority.setVisibility(View.VISIBLE);
        tvTaskPriority.setVisibility(View.VISIBLE);
        spinnerTaskPriority.setAdapter(busTaskPriorityAdapter);
        spinnerTaskPriority.setOnItemSelectedListener(busTaskPriorityListener);
        spinnerTaskPriority.setSelection(busTaskPriority);


        spinnerSort.setAdapter(busAdapter);
        spinnerSort.setOnItemSelectedListener(busListener);
        spinnerSort.setSelection(busSortType);
    }
    /**
     * Same swap for the subway tab. The priority spinner and its label are made invisible rather
     * than gone, so they keep their space in the filter row. Here listeners are installed before
     * adapters, the reverse of switchBus.
     */
    private void switchSw() {

        if(mController2.checkModifyTask()&&isFirstLoadSW){
            swTaskStatus =1;
            swVerifyStatus=0;
        }

        spinnerTaskStatus.setOnItemSelectedListener(swTaskStatusListener);
        spinnerTaskStatus.setAdapter(swTaskStatusAdapter);
        spinnerTaskStatus.setSelection(swTaskStatus);

        spinnerVerifyStatus.setOnItemSelectedListener(swVerifyStatusListener);
        spinnerVerifyStatus.setAdapter(swVerifyStatusAdapter);
        spinnerVerifyStatus.setSelection(swVerifyStatus);

        spinnerTaskType.setOnItemSelectedListener(swTaskTypeListener);
        spinnerTaskType.setAdapter(swTaskTypeAdapter);
        spinnerTaskType.setSelection(swTaskType);

        spinnerTaskPriority.setVisibility(View.INVISIBLE);
        tvTaskPriority.setVisibility(View.INVISIBLE);

        spinnerSort.setAdapter(swAdapter);
        spinnerSort.setOnItemSelectedListener(swListener);
        spinnerSort.setSelection(swSortType);
    }

    int busSortType=0,swSortType=0;
    /**
     * Builds the bus tab's adapters and listeners; nothing is attached to a spinner until
     * switchBus runs. Each listener stores its index and pushes all five filter values into
     * mAdapter before reloading, so the adapter always receives the full current set.
     */
    private void initBusSpinner(Context context) {
        busTaskStatusAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, new String[]{"进行中","已完成"});
        busTaskStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        busTaskStatusListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Map<String, String> params = new HashMap<>();
                params.put("filterName", "0：任务状态");
                // Analytics event 10403 is tagged with the filter name. Only the status and verify
                // filters report it, not sort, type or priority.
                StatService.onEvent(BRMApplication.getInstance(), "10403", "我的任务列表-筛选项点击", 1, params);
                busTaskStatus=i;
                // Index 0, the ongoing entry, hides the verify filter, resets it to 0 and shows
                // sort. Index 1, completed, shows the verify filter and hides sort. So sort
                // applies to ongoing tasks and verify status to completed ones.
                if (i==0){
                    spinnerVerifyStatus.setVisibility(View.INVISIBLE);
                    tvVerifyStatus.setVisibility(View.INVISIBLE);
                    spinnerVerifyStatus.setSelection(0);
                    busVerifyStatus =0;
                    spinnerSort.setVisibility(View.VISIBLE);
                    tvSort.setVisibility(View.VISIBLE);
                }else{
                    spinnerVerifyStatus.setVisibility(View.VISIBLE);
                    tvVerifyStatus.setVisibility(View.VISIBLE);
                    spinnerSort.setVisibility(View.INVISIBLE);
                    tvSort.setVisibility(View.INVISIBLE);
                }
                mAdapter.setDataFilterTag(busTaskStatus, busVerifyStatus, busTaskType,busTaskPriority,busSortType);
                mAdapter.reloadData();


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };



        // Sort order index: 0 is nearest first and 1 highest points first, stored in busSortType.
        busAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, new String[]{"距离近到远","积分高到低"});
        busAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        busListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                busSortType=i;
                mAdapter.setDataFilterTag(busTaskStatus, busVerifyStatus, busTaskType,busTaskPriority,busSortType);
                mAdapter.reloadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };


        // Verify status entries are indexed 0 to 5, starting with the no-limit entry; the index is
        // passed to the adapter unchanged.
        busVerifyStatusAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item,
                new String[]{"不限","审核通过","审核中", "审核未通过", "审核未通过可修改","报错生效"});
        busVerifyStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        busVerifyStatusListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Map<String, String> params = new HashMap<>();
                params.put("filterName", "1：审核状态");
                StatService.onEvent(BRMApplication.getInstance(), "10403", "我的任务列表-筛选项点击", 1, params);
                busVerifyStatus = i;
                mAdapter.setDataFilterTag(busTaskStatus, busVerifyStatus, busTaskType,busTaskPriority,busSortType);
                mAdapter.reloadData();


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        // Task type index 0 is the default entry, followed by bus line, bus station and task
        // package.
        busTaskTypeAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, new String[]{"默认","公交线","公交站","任务包"});
        busTaskTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        busTaskTypeListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                busTaskType = i;
                mAdapter.setDataFilterTag(busTaskStatus, busVerifyStatus, busTaskType,busTaskPriority,busSortType);
                mAdapter.reloadData();


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };

        // Priority filter with two entries, no limit and high priority; only the bus tab shows it.
        busTaskPriorityAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, new String[]{"不限","高优"});
        busTaskPriorityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        busTaskPriorityListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                busTaskPriority = i;
                mAdapter.setDataFilterTag(busTaskStatus, busVerifyStatus, busTaskType,busTaskPriority,busSortType);
                mAdapter.reloadData();


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };

    }

    /**
     * Subway counterpart of initBusSpinner. Its listeners feed mAdapter2 and always pass 0 for
     * priority.
     */
    private void initSwSpinner(Context context) {
        swTaskStatusAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, new String[]{"进行中","已完成"});
        swTaskStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        swTaskStatusListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Map<String, String> params = new HashMap<>();
                params.put("filterName", "0：任务状态");
                StatService.onEvent(BRMApplication.getInstance(), "10403", "我的任务列表-筛选项点击", 1, params);
                swTaskStatus = i;
                // Same rule as on the bus tab: ongoing hides and resets the verify filter and
                // shows sort, completed does the reverse.
                if (i==0){
                    spinnerVerifyStatus.setVisibility(View.INVISIBLE);
                    tvVerifyStatus.setVisibility(View.INVISIBLE);
                    spinnerVerifyStatus.setSelection(0);
                    swVerifyStatus=0;
                    spinnerSort.setVisibility(View.VISIBLE);
                    tvSort.setVisibility(View.VISIBLE);
                }else{
                    spinnerVerifyStatus.setVisibility(View.VISIBLE);
                    tvVerifyStatus.setVisibility(View.VISIBLE);
                    spinnerSort.setVisibility(View.INVISIBLE);
                    tvSort.setVisibility(View.INVISIBLE);
                }
                mAdapter2.setDataFilterTag(swTaskStatus, swVerifyStatus, swTaskType,0,swSortType);
                mAdapter2.reloadData();


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        swAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, new String[]{"距离近到远","积分高到低"});
        swAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        swListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                swSortType=i;
                mAdapter2.setDataFilterTag(swTaskStatus, swVerifyStatus, swTaskType,0,swSortType);
                mAdapter2.reloadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };


        swVerifyStatusAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item,
                new String[]{"不限","审核通过","审核中", "审核未通过", "审核未通过可修改","报错生效"});
        swVerifyStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        swVerifyStatusListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Map<String, String> params = new HashMap<>();
                params.put("filterName", "1：审核状态");
                StatService.onEvent(BRMApplication.getInstance(), "10403", "我的任务列表-筛选项点击", 1, params);
                swVerifyStatus = i;
                mAdapter2.setDataFilterTag(swTaskStatus, swVerifyStatus, swTaskType,0,swSortType);
                mAdapter2.reloadData();


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
        // The subway type list has six entries, so swTaskType ranges from 0 to 5.
        swTaskTypeAdapter = new ArrayAdapter<String>(context, R.layout.spinner_item, new String[]{"默认","地铁站","地铁口","地铁设施","地铁综合","出入口全景"});
        swTaskTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        swTaskTypeListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                swTaskType = i;
                mAdapter2.setDataFilterTag(swTaskStatus, swVerifyStatus, swTaskType,0,swSortType);
                mAdapter2.reloadData();


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        };
    }

    /**
     * Pager adapter over a fixed list of already inflated views. Each view is its own key: it is
     * added to the container when instantiated and removed when destroyed, so the same view
     * objects are reused whenever a page returns.
     */
    private class TaskListViewPagerAdapter extends PagerAdapter {
        private List<View> viewList = null;
        private Context context = null;

        public TaskListViewPagerAdapter(List<View> viewList, Context context) {
            this.viewList = viewList;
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
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            return viewList.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Handles only REFRESH_UI_LOADING_HIDE. Sending that message hides the overlay on the main
     * thread, in order with runnables posted afterwards.
     */
    class UiHandler extends Handler {
        public UiHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            if (msg.what == REFRESH_UI_LOADING_HIDE) {
                BRMLoadingView.getInstance().dismiss();
            }
        }
    }


    @Override
    public void onReportClick(String taskID, int tab) {
        TaskReportPage taskReportPage = new TaskReportPage();
        Bundle bundle = new Bundle();
        bundle.putString("task_id", taskID);
        bundle.putInt("task_type", tab);
        taskReportPage.setArguments(bundle);
        ((BRMBasePage) getParentFragment()).start(taskReportPage);
    }

    @Override
    public void onNavigationClick(BRMTaskModel taskModel) {
        boolean isFirstPointValid=false;
        BRMTaskModel.BRMStation selectPoint=taskModel.stops.get(0);

        if(!selectPoint.sPoint.isValid()){
            selectPoint=taskModel.stops.get(1);
            isFirstPointValid=true;
        }
        if(!selectPoint.sPoint.isValid()){
            BRMToast.showToast(getContext(),"首站坐标无效，无法使用导航");
            return;
        }

        LatLng toLatLng = MapUtil.MCTOLL(new LatLng(selectPoint.sPoint.latitude, selectPoint.sPoint.longitude));
        BDLocation location = BRMLocationManager.getInstance().getBd09Location();
        if (location == null) {
            BRMToast.showToast(getContext(), "定位中，请稍后重试");
            return;
        }
        MapNavigationPage mapNavigationPage = new MapNavigationPage();
        Bundle bundle = new Bundle();
        // The location manager holds a BD09 fix at this point.
        bundle.putParcelable("fromLatLng", MapUtil.MCTOLL(new LatLng(location.getLatitude(), location.getLongitude())));
        bundle.putParcelable("toLatLng",toLatLng);
        bundle.putString("desName",selectPoint.sName);
        bundle.putBoolean("is_first_point_valid", isFirstPointValid);
        mapNavigationPage.setArguments(bundle);
        ((BRMBasePage) getParentFragment()).start(mapNavigationPage);

    }
}

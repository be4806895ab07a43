/*
 * Shows one task activity across four swipeable pages: activity info, the activity's task list
 * with a map of the same tasks, activity progress, and the activity ranking. The page reads the
 * activity id and status from its arguments and requests the activity info. The info response
 * fills the first page and replaces activityStatus, which then decides what the task and ranking
 * pages show. Each tab selection requests that page's data from mController. The task list,
 * pull-to-refresh, paging and the two filter spinners all report through activityTasksCallback,
 * which redraws both the list and the map markers. Location and sensor events arrive through
 * EventBus and move the map's my-location dot; the page registers for them in initLazyView and
 * unregisters in onDestroy.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.page;

import android.app.AlertDialog;
import android.graphics.Color;
import android.hardware.SensorEvent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadMoreFootView;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusLineCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusStationCollectPage;
import com.baidu.map.busrichman.basicwork.database.BRMDataHelper;
import com.baidu.map.busrichman.basicwork.taskactivities.adapter.ActivityDetailPagerAdapter;
import com.baidu.map.busrichman.basicwork.taskactivities.adapter.RvRankingAdapter;
import com.baidu.map.busrichman.basicwork.taskactivities.controller.TaskActivityController;
import com.baidu.map.busrichman.basicwork.taskactivities.model.ActivityModel;
import com.baidu.map.busrichman.basicwork.taskactivities.model.RankingModel;
import com.baidu.map.busrichman.basicwork.tasklist.adapter.BRMTaskListAdapter;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListController;
import com.baidu.map.busrichman.basicwork.tasklist.page.BusStationDetailFragment;
import com.baidu.map.busrichman.basicwork.tasklist.page.MapController;
import com.baidu.map.busrichman.basicwork.userinfo.page.VerifyPage;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.storage.SP;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * mController reports activity info back to this page through onActivityInfoSuccess and
 * onActivityInfoFail. The title bar's search click opens the task search page, and its right
 * button switches the task tab between map and list.
 */
public class ActivityDetailPage extends BRMBasePage implements TaskActivityController.ActivityInfoCallback,
        BRMTitleBar.OnSearchBarEnentListener, BRMTitleBar.OnTitleBarRightClickListener {

    /**
     * Page-two task list adapter. Its data source is mController, so reloadData redraws whatever
     * task list the controller holds at that moment.
     */
    BRMTaskListAdapter mAdapter;

    /**
     * Pull-to-refresh wrapper around the task list; both branches of activityTasksCallback stop
     * its spinner.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;

    private ActivityDetailPagerAdapter pagerAdapter;

    /**
     * Index chosen in the sort spinner: 0 for nearest first, 1 for highest points first. It is
     * sent, together with spinner2BusPosition, on every task request, so paging, pull-to-refresh
     * and tab reloads keep the current filters.
     */
    int spinner1BusPosition = 0;
    /**
     * Index chosen in the task-type spinner, in the order default, bus line, bus station, task
     * pack.
     */
    int spinner2BusPosition = 0;

    /**
     * Assigned only near the end of onCreateView, after the scroll, spinner and refresh listeners
     * that pass it are installed. Those listeners read the field when they fire, not when they are
     * created.
     */
    TaskActivityController.ActivityTasksCallback activityTasksCallback;

    private BRMLoadMoreFootView mFootView;

    /**
     * Created first in onCreateView, because the list adapter and every listener use it. It serves
     * activity info, progress, rankings, the task list and task claims.
     */
    private TaskActivityController mController;
    /**
     * Null until the first activity info response arrives.
     */
    private ActivityModel model;
    /**
     * Null when the page has no arguments; the info tab checks for this before requesting.
     */
    private String activityId;
    BRMTitleBar titleBar;

    private ViewPager viewPager;

    private View page1;
    private View page2;
    private View page3;
    private View page4;

    ViewAnimator page2Va;
    ViewAnimator page4Va;

    /**
     * Starts at 1, is overwritten from the arguments, and is overwritten again from each info
     * response. On the task tab, 0 shows child 0 with the filters disabled, 1 loads the list, and
     * any other value shows child 2. On the ranking tab, 0 and 1 show child 1, and any other value
     * requests the rankings.
     */
    private int activityStatus = 1;

    // 排行榜
    RvRankingAdapter adapter;

    /**
     * Becomes true the first time the task tab opens while activityStatus is 1, and is never
     * reset. Until then, a selection reported by either spinner only records the index and sends
     * no request.
     */
    private boolean page2Visible = false;

    /**
     * rlMap and rlList are the two alternate views of the task tab; updateTaskShow keeps exactly
     * one of them visible.
     */
    private RelativeLayout rlMap;
    private RelativeLayout rlList;
    private MapView mapView;
    private ImageView ivLocation;

    /**
     * Last known accuracy, heading and position. The sensor handler, the location handler and
     * initMapView each combine them into a MyLocationData for the map's location layer.
     */
    private float mCurrentAccuracy;
    private int mCurrentDirection = 0;
    private double mCurrentLat = 0.0;
    private double mCurrentLng = 0.0;
    /**
     * Draws the task markers and holds the selected task id (taskid) used when the map is redrawn.
     */
    private MapController mapController;
    /**
     * Created in initLazyView; used here only to fetch a task pack's member tasks when a pack
     * marker is tapped.
     */
    private BRMTaskListController mControllerMap;

    private RelativeLayout taskDetailRl; // 地图上显示的详情
    private TextView tvTaskPrice, tvTaskDistance, tvTaskName, lineName,typeName; // 地图上显示的信息

    private MyLocationData myLocationData;
    /**
     * Reading from the previous sensor event, compared with the new one to filter out jitter.
     */
    private Double lastX = 0.0;
    /**
     * Tap target inside the map detail popup; showTaskDetial installs its listener.
     */
    private LinearLayout llCollectViewCollect;

    /**
     * 姿态（指南针效果）识别定位
     *
     * @param event
     */
    @Subscribe
    public void onEventSensorChanged(SensorEvent event) {
        // Only the first sensor value is used, and it becomes the heading.
        double x = event.values[0];

        // 减小震动幅度过大问题
        double disX = Math.abs(x - lastX);
        // Example: lastX 10.0 and x 12.4 give disX 2.4, so the heading becomes 12. A reading of
        // 10.8 gives 0.8 and is ignored. lastX is updated on every event, so each reading is
        // compared with the previous reading, not with the last heading applied.
        if (disX > 1.0) {
            // The cast truncates, so 12.9 becomes 12.
            mCurrentDirection = (int) x;
            myLocationData = new MyLocationData.Builder()
                    .accuracy(mCurrentAccuracy)
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(mCurrentDirection).latitude(mCurrentLat)
                    .longitude(mCurrentLng).build();
            // Rebuilds the location data with the stored position and accuracy, so only the
            // heading changes on this path.
            mapView.getMap().setMyLocationData(myLocationData);
        }
        lastX = x;
    }

    /**
     * 定位信息
     *
     * @param location
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BDLocation location) {
        // The MAIN thread mode makes EventBus deliver this on the UI thread, where the map calls
        // below must run.
        double lat = location.getLatitude();
        double lng = location.getLongitude();

        // The raw coordinates go through MapUtil.convertMC2LL before they are stored and drawn.
        LatLng latLng = MapUtil.convertMC2LL(new LatLng(lat, lng));

        mCurrentLat = latLng.latitude;
        mCurrentLng = latLng.longitude;
        // The fix radius becomes the accuracy circle, and the heading from the sensor handler is
        // kept.
        mCurrentAccuracy = location.getRadius();
        myLocationData = new MyLocationData.Builder()
                .accuracy(mCurrentAccuracy)
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(mCurrentDirection).latitude(mCurrentLat)
                .longitude(mCurrentLng).build();
        mapView.getMap().setMyLocationData(myLocationData);
    }

    /**
     * 初始化地图
     *
     * @param view
     */
    private void initMapView(View view) {
        // Called at the end of onCreateView, so all map fields are null before that; the lifecycle
        // methods null-check mapView for this reason.
        rlMap = view.findViewById(R.id.rv_map);
        rlList = view.findViewById(R.id.rv_list);
        mapView = view.findViewById(R.id.task_mapview);
        ivLocation = view.findViewById(R.id.my_location);
        // Needs mapView; every later marker add, hide and refresh goes through this controller.
        mapController = new MapController(getActivity(), mapView);
        llCollectViewCollect = view.findViewById(R.id.ll_collect_view_collect);
        ivLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports a click statistic, then recenters on the user.
                StatService.onEvent(BRMApplication.getInstance(), "10201", "待领任务地图-定位按钮点击\t", 1);
                mapController.toMypostion();
            }
        });
        // Fixed starting zoom of 12; nothing here moves the map to the tasks.
        float zoomLevel = 12;
        MapStatusUpdate update = MapStatusUpdateFactory.zoomTo(zoomLevel);
        mapView.getMap().setMapStatus(update);
        // The location layer must be enabled, or setMyLocationData has no visible effect.
        mapView.getMap().setMyLocationEnabled(true);
        // Seeds the dot from the location manager's last stored fix, so it shows before the first
        // EventBus update. These coordinates are stored as they are, while onEventMainThread
        // converts its coordinates first.
        if (BRMLocationManager.getInstance().getBd09Location() != null) {
            BDLocation location = BRMLocationManager.getInstance().getBd09Location();
            // 构造定位数据
            mCurrentLat = location.getLatitude();
            mCurrentLng = location.getLongitude();
            mCurrentAccuracy = location.getRadius();
            myLocationData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(mCurrentDirection)
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            // 设置定位数据
            mapView.getMap().setMyLocationData(myLocationData);
        }
        // Each task marker carries its BRMTaskModel in the bundle under "taskModel".
        mapView.getMap().setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Bundle bundle = marker.getExtraInfo();
                BRMTaskModel mModel = (BRMTaskModel) bundle.getSerializable("taskModel");
                if (null != mModel) {
                    // A non-zero packId marks a task pack. Each tap toggles its member markers,
                    // tracked by isShowPack on the model held in the marker's bundle, and returns
                    // before the selection and detail code below runs.
                    if (mModel.packId != 0) {
                        if (!mModel.isShowPack) {
                            // Fetches the pack's tasks into mControllerMap, then adds a copy of
                            // that list as child markers around the pack.
                            mControllerMap.requestGroupInfo(mModel.packId, new BRMTaskListController.RequestGroupinfoBack() {
                                @Override
                                public void onRequestGroupinfoBackSucess() {
                                    ArrayList<BRMTaskModel> mTasks = new ArrayList<>(mControllerMap.getTasks());
                                    mapController.addPackChildrenMarker(mModel.packId, mTasks);
                                }

                                @Override
                                public void onRequestGroupinfoBackErro() {
                                    BRMToast.showToast(getActivity(), "请求失败");
                                }
                            });
                            // The flag flips as soon as the request is sent, not when it returns,
                            // so the next tap takes the hide branch whatever the response was.
                            mModel.isShowPack = true;
                        } else {
                            mapController.hidePackChildrenMarker(mModel.packId);
                            mModel.isShowPack = false;
                        }
                        return false;
                    }

                    // Selection id: a subway task uses subway.id, and every other type uses
                    // taskID. Only the last branch records a statistic.
                    if (mModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                        mapController.taskid = mModel.subway.id;
                    } else if (mModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                        mapController.taskid = mModel.taskID;
                    } else {
                        StatService.onEvent(BRMApplication.getInstance(), "10204", "待领任务地图-任务气泡点击", 1);
                        mapController.taskid = mModel.taskID;
                    }
                }
                // The map is redrawn even when the marker has no "taskModel" extra; the detail
                // only opens for a task.
                mapController.refreshTaskMap();
                if (null != mModel) {
                    showTaskDetial(mModel);
                }
                return false;
            }
        });

        // 待采集任务详情
        taskDetailRl = view.findViewById(R.id.task_detail_rl);
        tvTaskName = view.findViewById(R.id.tv_task_name);
        lineName = view.findViewById(R.id.line_name);
        typeName = view.findViewById(R.id.type_name);
        tvTaskDistance = view.findViewById(R.id.tv_task_distance);
        tvTaskPrice = view.findViewById(R.id.tv_task_price);
    }

    /**
     * 地图上任务详情
     *
     * @param model
     */
    public void showTaskDetial(BRMTaskModel model) {
        // The listener is reinstalled on each call. Tapping hides the popup, clears the selection
        // through hideTaskDetial, and shows the loading view.
        llCollectViewCollect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTaskDetial();
                BRMLoadingView.getInstance().show();
            }
        });
        // Subway and bus-station tasks fill and show the popup. A bus-line task skips the popup
        // and opens the line collection page directly.
        if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {//地铁
            // The gate text is appended only when subway.type is 2.
            tvTaskName.setText(model.subway.station_name + (model.subway.type == 2 ? model.getGates() : ""));//task name
            lineName.setText(model.getStopsString());//lien name
            typeName.setText(model.getTaskType());//task type name, ticket gate or exit
            tvTaskDistance.setText(model.getDistanceDescSw());// 待采集任务详情 距离
            tvTaskPrice.setText(model.getGiftSw());// 待采集任务详情 积分
            taskDetailRl.setVisibility(View.VISIBLE);
        } else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {//线路
            // 直接跳线路采集
            if (null != mController) {
                BRMLoadingView.getInstance().show();
                // On success, opens the line collection page for result code 2001 with detailtype
                // set to claimType and isDetail set to true. It is started through the parent
                // fragment, which must be a BRMBasePage for the cast to work.
                mController.requestStationRouteData(model, new BRMTaskListController.GetLineStopsListener() {
                    @Override
                    public void onGetDetailDataSuccess(BRMTaskModel _model, int claimType) {
                        BRMLoadingView.getInstance().dismiss();
                        Bundle bundle = new Bundle();
                        bundle.putInt("detailtype", claimType);
                        bundle.putBoolean("isDetail", true);
                        bundle.putSerializable("taskModel", _model);
                        BusLineCollectPage busLineCollectPage = new BusLineCollectPage();
                        busLineCollectPage.setArguments(bundle);
                        ((BRMBasePage) getParentFragment()).startForResult(busLineCollectPage, 2001);
                    }

                    @Override
                    public void onGetDetailDataFail(int claimType, BRMTaskModel _model) {
                        BRMLoadingView.getInstance().dismiss();
                        BRMToast.showToast(getActivity(), "请求失败");
                    }
                });
            }
            // Hidden right away, while the route request is still pending; if mController is null,
            // nothing opens at all.
            taskDetailRl.setVisibility(View.GONE);

        } else {//公交站
            tvTaskName.setText(model.title);//任务名称
            lineName.setText(model.via_line);//route
            typeName.setText("公交站");//type name
            tvTaskDistance.setText(model.getDistanceDesc());// 待采集任务详情 距离
            tvTaskPrice.setText(model.getGiftDesc());// 待采集任务详情 积分
            taskDetailRl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏地铁/公交站信息弹窗
     */
    public void hideTaskDetial() {
        // An empty taskid means no task is selected, and the map is redrawn that way.
        taskDetailRl.setVisibility(View.GONE);
        mapController.taskid = "";
        mapController.refreshTaskMap();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Must exist before the adapter and listeners below are built; initLazyView also uses it.
        mController = new TaskActivityController(_mActivity);

        View view = inflater.inflate(R.layout.fragment_activity_detail, container, false);
        titleBar = view.findViewById(R.id.title_activity_detail);
        titleBar.showSearchEdit(false);
        titleBar.showRight(false);
        titleBar.setOnTitleBarRightClickListener(this);
        titleBar.setOnSearchBarEnentListener(this);
        // 返回
        ImageView titleBarBack = titleBar.findViewById(R.id.title_bar_back);
        // Back goes through onBackPressedSupport, which finishes the page.
        titleBarBack.setOnClickListener(view1 -> onBackPressedSupport());

        viewPager = view.findViewById(R.id.activity_detail_vp);
        // The four pages are inflated without a parent, and the pager adapter attaches them. Their
        // order in viewList sets the tab positions 0 to 3.
        page1 = LayoutInflater.from(getActivity()).inflate(R.layout.page1, null);
        page2 = LayoutInflater.from(getActivity()).inflate(R.layout.page2, null);
        page2Va = page2.findViewById(R.id.va_page2);

        // 任务列表
        RecyclerView taskRcView = page2.findViewById(R.id.task_list_recyclerview);
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(getContext());
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        taskRcView.setLayoutManager(mLinearLayoutManager);
        mAdapter = new BRMTaskListAdapter(_mActivity);
        // The adapter reads its rows from mController, so adding or removing tasks on the
        // controller followed by reloadData updates the list.
        mAdapter.setDataSource(mController);
        mAdapter.setOnItemClickListener(new BRMTaskListAdapter.TaskItemClickListener() {
            @Override
            public void onTaskClainClick(final int position) {
                BRMLoadingView.getInstance().show();
                // With an empty list, the loading view is dismissed and nothing is claimed. Only
                // bus-line and bus-station tasks have a claim branch.
                if (mController.getData().size() == 0) {
                    BRMLoadingView.getInstance().dismiss();
                    return;
                }
                BRMTaskModel model = mController.getData().get(position);
                if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {//领取公交线路
                    // "1" claims a bus line and "0" claims a bus station, as the comment on the
                    // station branch notes.
                    mController.requestClaimTask(model, "1", new BRMTaskListController.ClaimTaskListener() {
                        @Override
                        public void onClaimTaskSuccess(final BRMTaskModel _model, int claimType) {
                            BRMLoadingView.getInstance().dismiss();
                            //  删除该任务从兴趣点列表表 并添加到采集中列表
                            BRMDataHelper dataHelper = new BRMDataHelper(_mActivity);
                            dataHelper.deleteTaskById(model);
                            dataHelper.insertOrUpdateUserTask(model);
                            dataHelper.close();
                            mController.removeTask(model);
                            mAdapter.reloadData();
                            BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);

                            // Opens line collection with the list's own model and detailtype 0,
                            // through the parent fragment.
                            Bundle args = new Bundle();
                            args.putSerializable("taskModel", model);
                            args.putInt("detailtype", 0);
                            BusLineCollectPage fragment = new BusLineCollectPage();
                            fragment.setArguments(args);
                            ((BRMBasePage) getParentFragment()).start(fragment);
                        }

                        @Override
                        public void onClaimTaskFail(int claimType, BRMTaskModel _model) {
                            BRMLoadingView.getInstance().dismiss();
                            BRMToast.showToast(getActivity(), "请求失败");
                        }

                        // Subway claim callbacks are left empty because this list claims only
                        // lines and stations.
                        @Override
                        public void onClaimSwTaskSucess(BRMTaskModel model) {

                        }

                        @Override
                        public void onClaimSwTaskFail() {

                        }
                    });
                } else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {// 领取公交站 0-公交站 1-公交路线
                    // The station claim updates only the in-memory list and the notification;
                    // unlike the line claim, it writes nothing to BRMDataHelper.
                    mController.requestClaimTask(model, "0", new BRMTaskListController.ClaimTaskListener() {
                        @Override
                        public void onClaimTaskSuccess(BRMTaskModel _model, int claimType) {
                            //  删除该任务从兴趣点列表表
                            mController.removeTask(model);
                            mAdapter.reloadData();
                            BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);

                            BRMLoadingView.getInstance().dismiss();
                            Bundle args = new Bundle();
                            args.putSerializable("taskModel", model);
                            args.putInt("detailtype", 0);
                            BusStationCollectPage fragment = new BusStationCollectPage();
                            fragment.setArguments(args);
                            ((BRMBasePage) getParentFragment()).start(fragment);
                        }

                        @Override
                        public void onClaimTaskFail(int claimType, BRMTaskModel _model) {
                            BRMLoadingView.getInstance().dismiss();
                            BRMToast.showToast(getActivity(), "请求失败");
                        }

                        @Override
                        public void onClaimSwTaskSucess(BRMTaskModel model) {

                        }

                        @Override
                        public void onClaimSwTaskFail() {

                        }
                    });
                }
            }

            // Row tap: a bus line goes through the route request to the line collection page, and
            // a bus station opens its detail fragment directly. No other type navigates.
            @Override
            public void onGoingNewDetail(BRMTaskModel model) {
                // 有关联关系的导航到不同页面
                if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) { //待领取点击导航到线路详情
                    if (null != mController) {
                        BRMLoadingView.getInstance().show();
                        // 接口拿线路站点信息
                        mController.requestStationRouteData(model, new BRMTaskListController.GetLineStopsListener() {
                            @Override
                            public void onGetDetailDataSuccess(BRMTaskModel _model, int claimType) {
                                // 正常导航 进入详情页
                                BRMLoadingView.getInstance().dismiss();
                                Bundle bundle = new Bundle();
                                bundle.putInt("detailtype", claimType);
                                bundle.putBoolean("isDetail", true);
                                bundle.putSerializable("taskModel", _model);
                                BusLineCollectPage busLineCollectPage = new BusLineCollectPage();
                                busLineCollectPage.setArguments(bundle);
                                ((BRMBasePage) getParentFragment()).startForResult(busLineCollectPage, 2001);
                            }

                            @Override
                            public void onGetDetailDataFail(int claimType, BRMTaskModel _model) {
                                BRMLoadingView.getInstance().dismiss();
                                BRMToast.showToast(getActivity(), "请求失败");
                            }
                        });
                    }
                } else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) { // 待领取点击导航到公交
                    Bundle args = new Bundle();
                    args.putSerializable("taskModel", model);
                    BusStationDetailFragment busStationDetailFragment = new BusStationDetailFragment();
                    busStationDetailFragment.setArguments(args);
                    // Started from this page for result code 2003, whereas the line pages are
                    // started from the parent fragment.
                    startForResult(busStationDetailFragment, 2003);
                }
            }

            @Override
            public void onGoingDetail(BRMTaskModel model) {
            }

            // Opens the collection guidelines in the web page, with the isLearning flag set.
            @Override
            public void onGotoLearning() {
                BRMWebPage webPage = new BRMWebPage();
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://bus-collect.example/exchangeScore/collectStandart/bus.html");
                bundle.putString("title", "采集规范");
                bundle.putBoolean("isLearning", true);
                webPage.setArguments(bundle);
                ((BRMBasePage) getParentFragment()).start(webPage);
            }

            @Override
            public void onAuthRealName() {
                // Opens identity verification through the parent fragment.
                VerifyPage page = new VerifyPage();
                ((BRMBasePage) getParentFragment()).start(page);
            }

        });
        mAdapter.setFooterView(mFootView);
        taskRcView.setAdapter(mAdapter);

        // 添加分割线
        BRMTaskListAdapter.BRMTaskListDivider divide = new BRMTaskListAdapter.BRMTaskListDivider(_mActivity);
        taskRcView.addItemDecoration(divide);

        mFootView = new BRMLoadMoreFootView(_mActivity);
        // 滑动事件监听
        taskRcView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int mLastVisibleItem;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                /** 保证只有在空闲状态的情况下才进行加载 */
                if (mLastVisibleItem + 1 == mAdapter.getItemCount() && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    BRMLoadingView.getInstance().show();
                    // Loading more uses requestActivityTasks; filter changes, pull-to-refresh and
                    // tab selection use refreshAllTasks.
                    mController.requestActivityTasks(activityId, spinner1BusPosition, spinner2BusPosition, activityTasksCallback);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Kept current on every scroll, so the idle check above sees the final position.
                mLastVisibleItem = mLinearLayoutManager.findLastVisibleItemPosition();
            }
        });

        Spinner spinnerSortType = page2.findViewById(R.id.spinner_sort_type);
        ArrayList<String> sortTypes = new ArrayList<>();
        sortTypes.add("距离近到远");
        sortTypes.add("积分高到低");
        // The spinner position, not the label, is what reaches the requests, so the label order
        // must match what the controller expects.
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getContext(), R.layout.spinner_item, (String[]) sortTypes.toArray(new String[]{}));
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSortType.setAdapter(adapter1);
        spinnerSortType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner1BusPosition = position;

                //统计项点击上传值
                Map<String, String> spinnerSortTypeClickProps = new HashMap<>();
                // Value that tells the shared statistic event which filter was touched; the
                // task-type spinner sends its own value.
                spinnerSortTypeClickProps.put("filterName", "0：排序方式");
                StatService.onEvent(BRMApplication.getInstance(), "10105", "待领任务列表-筛选项点击", 1, spinnerSortTypeClickProps);

                // Reloads only when the task tab has already been opened with activityStatus 1;
                // otherwise the index is simply stored for the next request.
                if (page2Visible && activityStatus == 1) {
                    BRMLoadingView.getInstance().show();
                    mController.refreshAllTasks(activityId, spinner1BusPosition, spinner2BusPosition, activityTasksCallback);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner spinnerTaskType = page2.findViewById(R.id.spinner_task_type);
        ArrayList<String> taskTypes = new ArrayList<>();
        taskTypes.add("默认");
        taskTypes.add("公交线");
        taskTypes.add("公交站");
        taskTypes.add("任务包");
        ArrayAdapter<String> adapter2 = new ArrayAdapter<>(getContext(), R.layout.spinner_item, (String[]) taskTypes.toArray(new String[]{}));
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTaskType.setAdapter(adapter2);
        spinnerTaskType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner2BusPosition = position;

                //统计项点击上传值
                Map<String, String> spinnerTaskTypeClickProps = new HashMap<>();
                spinnerTaskTypeClickProps.put("filterName", "1：任务类型");
                StatService.onEvent(BRMApplication.getInstance(), "10105", "待领任务列表-筛选项点击", 1, spinnerTaskTypeClickProps);

                if (page2Visible && activityStatus == 1) {
                    BRMLoadingView.getInstance().show();
                    mController.refreshAllTasks(activityId, spinner1BusPosition, spinner2BusPosition, activityTasksCallback);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSwipeRefreshLayout = page2.findViewById(R.id.task_list_refresh_layout);
        mSwipeRefreshLayout.setColorScheme(
                R.color.swipe_color_1, R.color.swipe_color_2,
                R.color.swipe_color_3, R.color.swipe_color_4);
        // Pull-to-refresh reloads without the activityStatus and page2Visible checks the spinners
        // apply.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            mController.refreshAllTasks(activityId, spinner1BusPosition, spinner2BusPosition, activityTasksCallback);
        });

        // One callback shared by tab selection, the filters, pull-to-refresh and paging. On
        // success it reloads the list and redraws the map markers from the adapter's data, so the
        // map and the list show the same tasks. Both branches stop both loading indicators.
        activityTasksCallback = new TaskActivityController.ActivityTasksCallback() {

            @Override
            public void onActivityTasksSuccess() {
                mAdapter.reloadData();
                mapController.refreshTaskMap(mAdapter.getmData());
                BRMLoadingView.getInstance().dismiss();
                mSwipeRefreshLayout.setRefreshing(false);
            }

            @Override
            public void onActivityTasksFail() {
                BRMLoadingView.getInstance().dismiss();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        };

        page3 = LayoutInflater.from(getActivity()).inflate(R.layout.page3, null);
        page4 = LayoutInflater.from(getActivity()).inflate(R.layout.page4, null);
        page4Va = page4.findViewById(R.id.va_page4);
        RecyclerView rvRanking = page4.findViewById(R.id.rv_ranking);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rvRanking.setLayoutManager(linearLayoutManager);
        // The ranking adapter is filled later by the ranking tab's response.
        adapter = new RvRankingAdapter(getActivity());
        rvRanking.setAdapter(adapter);

        //数据
        List<View> viewList = new ArrayList<>();
        viewList.add(page1);
        viewList.add(page2);
        viewList.add(page3);
        viewList.add(page4);

        // The pager shows the four prebuilt views and creates no fragments.
        pagerAdapter = new ActivityDetailPagerAdapter(viewList, getActivity());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Every selection sends a fresh request for that tab; nothing is cached between
            // visits.
            @Override
            public void onPageSelected(int position) {
                // Search and the map/list toggle appear only on the task tab.
                titleBar.showSearchEdit(position == 1);
                titleBar.showRight(position == 1);
                switch (position) {
                    //活动详情
                    case 0:
                        // Reloads the info on each visit; skipped when there is no activity id.
                        if (null != activityId) {
                            BRMLoadingView.getInstance().show();
                            mController.requestActivityInfo(activityId);
                        }
                        break;
                    //任务列表
                    case 1:
                        // Uses the status from the latest info response, or the argument value if
                        // no response has arrived yet.
                        switch (activityStatus) {
                            case 0:
                                page2Va.setDisplayedChild(0);
                                spinnerSortType.setEnabled(false);
                                spinnerTaskType.setEnabled(false);
                                break;
                            case 1:
                                page2Va.setDisplayedChild(1);
                                spinnerSortType.setEnabled(true);
                                spinnerTaskType.setEnabled(true);
                                // Filter changes may trigger reloads from now on.
                                page2Visible = true;
                                BRMLoadingView.getInstance().show();
                                mController.refreshAllTasks(activityId, spinner1BusPosition, spinner2BusPosition, activityTasksCallback);
                                break;
                            default:
                                page2Va.setDisplayedChild(2);
                                spinnerSortType.setEnabled(false);
                                spinnerTaskType.setEnabled(false);
                        }
                        break;
                    //活动进度
                    case 2:
                        BRMLoadingView.getInstance().show();
                        mController.requestActivityProgress(activityId, new TaskActivityController.ActivityProgressCallback() {
                            @Override
                            public void onProgressSuccess(JSONObject data) {
                                BRMLoadingView.getInstance().dismiss();
                                // Target and actual come in pairs: completion_rate with
                                // real_completion_rate, and pass_rate with real_pass_rate. optInt
                                // gives 0 for a missing key.
                                int realCompletionRate = data.optInt("completion_rate");
                                int realRealCompletionRate = data.optInt("real_completion_rate");
                                int realPassRate = data.optInt("pass_rate");
                                int realRealPassRate = data.optInt("real_pass_rate");

                                TextView tvFinishRate = page3.findViewById(R.id.activity_finish_rate);
                                tvFinishRate.setText(realRealCompletionRate + "%");

                                TextView tvFinishIcon = page3.findViewById(R.id.finish_rate);
                                // Example: target 80 and actual 85 show 85% with "已达成" on the
                                // ongoing background; actual 70 shows "未达成" on the not-started
                                // background. A target of 0 always counts as reached.
                                String finishText = (realRealCompletionRate >= realCompletionRate) ? "已达成" : "未达成";
                                tvFinishIcon.setText(finishText);
                                int finishDrawableRes = (realRealCompletionRate >= realCompletionRate) ? R.drawable.bg_activity_status_ongoing : R.drawable.bg_activity_status_not_started;
                                tvFinishIcon.setBackground(getActivity().getResources().getDrawable(finishDrawableRes));

                                TextView tvPassRate = page3.findViewById(R.id.activity_pass_rate);
                                tvPassRate.setText(realRealPassRate + "%");

                                TextView tvPassIcon = page3.findViewById(R.id.pass_rate);
                                String passText = (realRealPassRate >= realPassRate) ? "已达成" : "未达成";
                                tvPassIcon.setText(passText);
                                int passDrawableRes = (realRealPassRate >= realPassRate) ? R.drawable.bg_activity_status_ongoing : R.drawable.bg_activity_status_not_started;
                                tvPassIcon.setBackground(getActivity().getResources().getDrawable(passDrawableRes));

                                // The user's task counts for this activity: sent back, under
                                // review, and passed.
                                JSONObject taskCountData = data.optJSONObject("user_task_count");
                                TextView tvModify = page3.findViewById(R.id.my_task_modify);
                                tvModify.setText("" + taskCountData.optInt("exchange_back"));

                                TextView tvReviewing = page3.findViewById(R.id.my_task_reviewing);
                                tvReviewing.setText("" + taskCountData.optInt("exchanging"));

                                TextView tvPass = page3.findViewById(R.id.my_task_pass);
                                tvPass.setText("" + taskCountData.optInt("exchange_success"));

                                // Reinstalled on each successful response; opens the user's tasks
                                // filtered to this activity id.
                                page3.findViewById(R.id.my_tasks).setOnClickListener(v -> {
                                    Bundle args = new Bundle();
                                    args.putString("activity_model_id", activityId);
                                    ActivityMyTasksPage page = new ActivityMyTasksPage();
                                    page.setArguments(args);
                                    start(page);
                                });

                            }

                            @Override
                            public void onProgressFail() {
                                BRMLoadingView.getInstance().dismiss();
                            }
                        });
                        break;
                    //活动排名
                    case 3:
                        // The ranking is requested only when activityStatus is neither 0 nor 1;
                        // otherwise child 1 is shown.
                        switch (activityStatus) {
                            case 0:
                            case 1:
                                page4Va.setDisplayedChild(1);
                                break;
                            default:
                                page4Va.setDisplayedChild(0);
                                BRMLoadingView.getInstance().show();
                                mController.requestActivityRankings(activityId, new TaskActivityController.RankingCallback() {
                                    @Override
                                    public void onRankingSuccess(List<RankingModel> data, int rank) {
                                        BRMLoadingView.getInstance().dismiss();
                                        TextView tvMyRanking = page4.findViewById(R.id.my_ranking);
                                        // Example: rank 3 shows the sentence with a large bold 3
                                        // inserted into it.
                                        tvMyRanking.setText(Html.fromHtml(String.format("本次活动您的贡献位于第 <big><b>%d</b></big> 位", rank)));

                                        // The adapter receives both the list and the user's own
                                        // rank.
                                        adapter.setData(data, rank);
                                    }

                                    @Override
                                    public void onRankingFail() {
                                        BRMLoadingView.getInstance().dismiss();
                                    }
                                });
                        }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        TabLayout tabLayout = view.findViewById(R.id.activity_detail_tabLayout);
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        // setupWithViewPager rebuilds the tabs from the pager adapter, so the titles are set
        // afterwards, by index, in viewList order.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText("活动详情");
        tabLayout.getTabAt(1).setText("活动任务");
        tabLayout.getTabAt(2).setText("活动进度");
        tabLayout.getTabAt(3).setText("活动排名");
        // Grey text for unselected tabs and green for the selected tab.
        tabLayout.setTabTextColors(Color.parseColor("#999999"), Color.parseColor("#8bc932"));

        // 地图
        initMapView(view);
        return view;
    }

    @Override
    protected void initLazyView(@Nullable Bundle savedInstanceState) {
        // Registered before the first info request so its result reaches this page.
        mController.setActivityInfoCallback(this);
        mControllerMap = new BRMTaskListController(_mActivity, false, true);

        Bundle args = getArguments();
        if (null != args) {
            activityId = args.getString("activity_model_id");
            // Initial status used until the info response replaces it; Bundle.getInt returns 0
            // when the key is absent.
            activityStatus = args.getInt("activity_status");

            //请求数据
            BRMLoadingView.getInstance().show();
            mController.requestActivityInfo(activityId);
        }
        // Location and sensor events start arriving only after the page is set up; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
            // The map is hidden as well as paused. onResume shows and resumes it again.
            mapView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: the map is shown again, then resumed.
        if (mapView != null) {
            mapView.setVisibility(View.VISIBLE);
            mapView.onResume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 销毁地图
        if (mapView != null) {
            // Releases the map view's resources; the null check covers a page destroyed before its
            // view existed.
            mapView.onDestroy();
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();

        // Shown on every visible event while the stored flag is set. The dialog cannot be
        // cancelled by the user, and only its OK button clears the flag.
        if (SP.getPublic().getShowDialogState()) {
            View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_finish_learning, null);
            AlertDialog finishLearningdialog = new AlertDialog.Builder(getActivity()).setView(dialogView).setCancelable(false).create();
            Button ok = dialogView.findViewById(R.id.btn_ok);
            ok.setOnClickListener(view1 -> {
                finishLearningdialog.cancel();
                SP.getPublic().setShowDialogState(false);
            });
            finishLearningdialog.show();
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        // Always closes this page and reports the back press as handled.
        finish();
        return true;
    }

    @Override
    public void onActivityInfoSuccess(ActivityModel data) {
        // Also reached when the info tab is reselected, so all of these fields are refreshed.
        BRMLoadingView.getInstance().dismiss();
        model = data;
        // Affects the task and ranking tabs the next time they are selected, not a tab that is
        // already showing.
        activityStatus = model.getStatus();

        titleBar.setTitleString(model.getTitle());

        TextView activityName = page1.findViewById(R.id.activity_name);
        activityName.setText(model.getTitle());

        TextView activityTime = page1.findViewById(R.id.activity_time);
        activityTime.setText(model.getStartTime() + "~" + model.getEndTime());

        TextView activityFinishRate = page1.findViewById(R.id.activity_finish_rate);
        activityFinishRate.setText(model.getCompletionRate() + "%");

        TextView activityPassRate = page1.findViewById(R.id.activity_pass_rate);
        activityPassRate.setText(model.getPassRate() + "%");

        TextView activityCity = page1.findViewById(R.id.activity_city);
        activityCity.setText(model.getCity());

        TextView activityTaskNumber = page1.findViewById(R.id.activity_task_number);
        activityTaskNumber.setText(model.getTaskCount() + "");

        // Each bonus row appears only when its amount is above 0; for example, 500 shows "500 积分".
        // Nothing here hides a row again if a later response reports 0.
        if (model.getTotalAward() > 0) {
            page1.findViewById(R.id.ll_bonus_info1).setVisibility(View.VISIBLE);
            page1.findViewById(R.id.activity_bonus_points).setVisibility(View.VISIBLE);
            TextView activityBonusPoints = page1.findViewById(R.id.activity_bonus_points);
            activityBonusPoints.setText(model.getTotalAward() + " 积分");
        }

        if (model.getStationAward() > 0) {
            page1.findViewById(R.id.ll_bonus_info2).setVisibility(View.VISIBLE);
            page1.findViewById(R.id.activity_station_bonus_points).setVisibility(View.VISIBLE);
            TextView activityStationBonusPoints = page1.findViewById(R.id.activity_station_bonus_points);
            activityStationBonusPoints.setText(model.getStationAward() + " 积分");
        }

        if (model.getLineAward() > 0) {
            page1.findViewById(R.id.ll_bonus_info3).setVisibility(View.VISIBLE);
            page1.findViewById(R.id.activity_line_bonus_points).setVisibility(View.VISIBLE);
            TextView activityLineBonusPoints = page1.findViewById(R.id.activity_line_bonus_points);
            activityLineBonusPoints.setText(model.getLineAward() + " 积分");
        }
    }

    @Override
    public void onActivityInfoFail() {
        // Clears the loading view and leaves the previously shown info unchanged.
        BRMLoadingView.getInstance().dismiss();
    }

    @Override
    public void onSearchClick() {
        if (null == model) {
            return;
        }
        Bundle args = new Bundle();
        // model is set only by onActivityInfoSuccess, so a search before the info has loaded finds
        // it null and does nothing.
        args.putString("uuid", model.getUuid());

        ActivityTaskSearchPage searchPage = new ActivityTaskSearchPage();
        searchPage.setArguments(args);
        // Passes the activity's uuid and opens the search page for result code 111.
        startForResult(searchPage, 111);
    }

    @Override
    public void onRightClick() {
        updateTaskShow();
    }

    public void updateTaskShow() {
        // Swaps the map and the list. The right button then shows the icon and label of the other
        // view: showing the list, it offers "地图"; showing the map, it offers "列表".
        if (rlMap.getVisibility() == View.VISIBLE) {
            rlMap.setVisibility(View.GONE);
            rlList.setVisibility(View.VISIBLE);
            titleBar.setRightType(BRMTitleBar.TitleBarRightType.RIGHT_IMAGE_TYPE, R.drawable.task_map_ic, "地图");
        } else {
            rlMap.setVisibility(View.VISIBLE);
            rlList.setVisibility(View.GONE);
            titleBar.setRightType(BRMTitleBar.TitleBarRightType.RIGHT_IMAGE_TYPE, R.drawable.task_list_ic, "列表");
        }
    }
}

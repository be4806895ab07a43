/*
 * Shows one subway collection task on a map and lets the user claim it. onCreateView binds the
 * views, sets up the map, then reads the task from the arguments and drops one marker per gate
 * position. Location events arrive on the main thread through EventBus; they update the stored
 * position and the map's location layer, and the location button recenters on that position.
 * Claiming goes through BRMTaskListController, which answers through the ClaimTaskListener
 * callbacks. On subway success the task is returned as a fragment result with code 200 and the
 * page closes.
 */
package com.baidu.map.busrichman.basicwork.tasklist.page;

import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.collectdata.bean.GatePositionBean;
import com.baidu.map.busrichman.basicwork.mapview.BusRichManMapViewControl;
import com.baidu.map.busrichman.basicwork.mapview.MapViewFactory;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.map.busrichman.framework.utils.ScreenUtils;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registers for EventBus in initMapView and unregisters in onDestroy, and forwards resume, pause
 * and destroy to the MapView so the map follows the page lifecycle.
 */
public class SubwayDetailFragment extends BRMBasePage implements
        BRMTaskListController.ClaimTaskListener {

    /**
     * Bound to the main looper, so the delayed initlocation call in initLazyView runs on the UI
     * thread.
     */
    private Handler mHandle = new Handler(Looper.getMainLooper());
    private MyLocationData myLocationData;
    /**
     * Fixed heading passed to every MyLocationData built in onEventMainThread; no shown code
     * changes it.
     */
    private int mCurrentDirection = 90;
    private float mCurrentAccuracy;
    // 当前定位点
    private double mCurrentLat = 0.0;
    /**
     * Both stay 0.0 until the first BDLocation event, so tapping the location button before then
     * centers the map on 0,0.
     */
    private double mCurrentLng = 0.0;

    private TextView title;
    private TextView line_name;
    private TextView score;
    private TextView distance;
    private TextView task_type_name;
    private MapView mapView;
    private ImageView myLocation;
    private BusRichManMapViewControl control;
    private BRMBasePage parentFragment;
    private BRMTaskListController mController;
    private BRMTaskModel mModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: initUi assigns mapView and the text views, initMapView creates
        // control, and initData uses all of them.
        View root = inflater.inflate(R.layout.fragment_subway_detail, container, false);
        initUi(root);
        initMapView();
        initData();
        return root;
    }


    private void initData() {
        // The caller must put a serializable BRMTaskModel under the key "taskModel".
        Bundle args = getArguments();
        if (args != null) {
            mModel = (BRMTaskModel) args.getSerializable("taskModel");
            BRMTaskModel.Subway tasksubway = mModel.subway;
            // Only type 2 appends the gate string, so a type 2 task shows the station name
            // followed by getGates(), and any other type shows the station name alone.
            title.setText(tasksubway.station_name + (tasksubway.type == 2 ? mModel.getGates() : ""));

            line_name.setText(tasksubway.transfer_type.equals("0") ? tasksubway.line_name : tasksubway.line_name + ";" + tasksubway.transfer_line_name);
            distance.setText(mModel.getDistanceDescSw());
            score.setText(mModel.getGiftSw());
            // Centers the map on the task point, passing y before x.
            control.setMapToDefaultView(tasksubway.y, tasksubway.x);
            if (mModel != null && mModel.subway != null){
                task_type_name.setText(mModel.subway.getTypeString());
                BaiduMap mBaiduMap = mapView.getMap();
                //定义Marker图标
                BitmapDescriptor mark = BitmapDescriptorFactory
                        .fromBitmap(BitmapFactory.decodeResource(getResources(),
                                R.drawable.ic_marker));


                // Adds one marker with a drop animation per gate position; an empty list leaves
                // the map without markers.
                for (GatePositionBean gate : mModel.subway.gatePositons) {
                    //定义Maker坐标点
                    //构建MarkerOption，用于在地图上添加Marker
                    MarkerOptions option = new MarkerOptions()
                            .icon(mark)
                            .position(new LatLng(gate.latlng.lat, gate.latlng.lng));
                    option.animateType(MarkerOptions.MarkerAnimateType.drop);
                    // The returned Marker is not kept, so the markers can only be cleared through
                    // the map itself.
                    Marker mMarker = (Marker) mBaiduMap.addOverlay(option);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this call the destroyed fragment would still receive BDLocation events and touch
        // a destroyed MapView.
        EventBus.getDefault().unregister(this);
        mapView.onDestroy();
    }

    private void initMapView() {
        // Reserves 145 dp at the bottom edge of the map.
        mapView.setPadding(0, 0, 0, ScreenUtils.dip2px(145, getContext()));

        // 设置默认使用普通地图
        mapView.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // 设置地图指针
        MapViewFactory.getInstance().setMapView(mapView);
        // 显示地图上poi图标
        mapView.getMap().showMapPoi(true);
        mapView.showZoomControls(false); // 隐藏缩放控件

        // The control is created only once. The compass sits 50 dp in from the right edge and 60
        // dp down from the top.
        if (control == null) {
            control = new BusRichManMapViewControl(mapView);
            control.setCompassEnable(true);
            mapView.getMap().setCompassPosition(new Point(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(50, getContext()),
                    ScreenUtils.dip2px(60, getContext())));
        }
        // Must be paired with the unregister in onDestroy; registering the same subscriber twice
        // would make EventBus throw.
        EventBus.getDefault().register(this);

    }


    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        // Runs initlocation 200 ms after the lazy view setup.
        mHandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                initlocation();
            }
        },200);

    }

    private void initUi(View root) {
        LinearLayout mapBackLayout = (LinearLayout) root.findViewById(R.id.map_back_layout);
        ImageView mapBackImg = (ImageView) root.findViewById(R.id.map_back_icon);
        // The back layout and its icon both finish the page through onBackPressedSupport.
        mapBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedSupport();
            }
        });

        mapBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedSupport();
            }
        });

        title = (TextView)root. findViewById(R.id.tv_task_name);
        line_name = (TextView)root. findViewById(R.id.line_name);
        score = (TextView)root. findViewById(R.id.tv_task_price);
        distance = (TextView)root. findViewById(R.id.tv_task_distance);

        mapView = (MapView)root. findViewById(R.id.bmapView);
        myLocation = (ImageView) root.findViewById(R.id.my_location);
        myLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recenters on the last converted fix stored by onEventMainThread.
                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(mCurrentLat, mCurrentLng));
                mapView.getMap().setMapStatus(mapStatusUpdate);
            }
        });
        // This fragment is the controller's claim listener, so claim results come back through
        // onClaimTaskFail and onClaimSwTaskSucess.
        mController = new BRMTaskListController(_mActivity);
        LinearLayout claimLayout = (LinearLayout) root.findViewById(R.id.ll_collect_view_collect);
        mController.setClaimListener(this);
        claimLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Claims the task loaded in initData, passing "1" as the second argument.
                mController.requestClaimTaskSubway(mModel,"1");
            }
        });
        task_type_name = (TextView) root.findViewById(R.id.task_type_name);
    }


    @Override
    public boolean onBackPressedSupport() {
        // Returning true consumes the back press after the page is finished.
        finish();
        return true;
    }

    @Override
    public void onClaimTaskSuccess(BRMTaskModel model, int errorNo) {

    }

    @Override
    public void onClaimTaskFail(int errorNo, BRMTaskModel model) {
        // Error 7 removes the task from the controller's list and reports it as already claimed.
        // Error 8 reports that the claim limit was reached. Every other code shows the generic
        // claim error.
        BRMLoadingView.getInstance().dismiss();
        if (errorNo == 7) {
            if (model != null) {
                mController.removeTask(model);
            }
            BRMToast.showToast(_mActivity, R.string.task_has_been_claimed);
        } else if (errorNo == 8) {
            BRMToast.showToast(_mActivity, R.string.claim_fail_max_claim_count);
        } else {
            BRMToast.showToast(_mActivity, R.string.claim_error);
        }
    }

    /**
     *  领取地铁任务成功
     * @param subway 领取的任务
     */
    @Override
    public void onClaimSwTaskSucess(BRMTaskModel subway) {
        BRMLoadingView.getInstance().dismiss();
        // The caller receives the claimed task under "taskModel" and detailtype 0, with result
        // code 200.
        Bundle bundle = new Bundle();
        bundle.putSerializable("taskModel",subway);
        bundle.putInt("detailtype",0 );
        setFragmentResult(200,bundle);
        BRMToast.showToast(getActivity(),"领取成功");
        finish();
    }

    @Override
    public void onClaimSwTaskFail() {

    }
    /**
     * Runs on the main thread, so it can update the map directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BDLocation location) {
        double locationLatitude = location.getLatitude();
        double locationLongitude = location.getLongitude();
        LatLng latLng = new LatLng(locationLatitude, locationLongitude);
        // Converts the raw latitude and longitude with MapUtil.convertMC2LL. The result is what
        // the location button recenters on, and the fix radius becomes the accuracy circle.
        LatLng mLocation = MapUtil.convertMC2LL(latLng);
        mCurrentLat = mLocation.latitude;
        mCurrentLng = mLocation.longitude;
        mCurrentAccuracy = location.getRadius();
        // 构造定位数据
        myLocationData = new MyLocationData.Builder()
                .accuracy(mCurrentAccuracy)
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(mCurrentDirection)
                .latitude(mCurrentLat)
                .longitude(mCurrentLng).build();
        // 设置定位数据
        mapView.getMap().setMyLocationData(myLocationData);
    }

    private void initlocation() {
    }

}

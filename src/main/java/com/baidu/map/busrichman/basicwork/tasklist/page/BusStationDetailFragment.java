/*
 * Displays one bus-station task: its title, line, distance and reward, plus a map with a marker at
 * the task position and the user's live location. The task arrives as the serializable "taskModel"
 * argument. onCreateView must wire the views in initUi before initMapView and initData use them.
 * Tapping the collect area asks BRMTaskListController to claim the task, and the controller
 * reports back through the ClaimTaskListener callbacks. On success, the page opens
 * BusStationCollectPage through the parent page. Location and sensor events arrive over EventBus
 * only while the page is visible, and they keep the stored position and heading that feed the
 * map's location layer.
 */
package com.baidu.map.busrichman.basicwork.tasklist.page;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusStationCollectPage;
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
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 公交站任务详情页
 */

public class BusStationDetailFragment extends BRMBasePage implements BRMTaskListController.ClaimTaskListener {
    private TextView title;
    private TextView line_name;
    private TextView score;
    private TextView task_type;
    private TextView task_type_name;
    private TextView distance;
    private BRMTaskModel mModel;
    private MapView mapView;
    private BRMTaskListController mController;
    private BusRichManMapViewControl control;
    ImageView btnMyLocation;
    /**
     * Last converted position from a location event. It stays at 0.0/0.0 until the first event, so
     * the my-location button centres on that point before then.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLng = 0.0;
    /**
     * Previous sensor X reading, compared against each new reading to filter out small heading
     * changes.
     */
    private Double lastX = 0.0;
    /**
     * Accuracy radius from the last location event, kept so sensor updates can rebuild the
     * location data without a new fix.
     */
    private float mCurrentAccuracy;
    /**
     * Heading passed to the location layer. It stays at 90 until a sensor change larger than 1.0
     * arrives.
     */
    private int mCurrentDirection = 90;
    private MyLocationData myLocationData;
    private BRMBasePage  parentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subway_detail, container, false);
        task_type = view.findViewById(R.id.task_type);
        task_type_name = view.findViewById(R.id.task_type_name);
        task_type.setText("途径");
        task_type_name.setText("公交站");
        // Without a "taskModel" argument mModel stays null, and the later initMapView and initData
        // calls dereference it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mModel = (BRMTaskModel) bundle.getSerializable("taskModel");
        }
        initUi(view);
        initMapView();
        initData();
        return view;
    }

    private void initData() {
        title.setText(mModel.title);
        line_name.setText(mModel.via_line);
        distance.setText(mModel.getDistanceDesc());
        score.setText(mModel.getGiftDesc());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Baidu's MapView must receive the host's resume and pause calls to manage its rendering.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        // Turns off the location layer before destroying the MapView, while the map object is
        // still usable.
        mapView.getMap().setMyLocationEnabled(false);
        mapView.onDestroy();
        super.onDestroyView();
    }

    private void initMapView() {
        // Adds 145dp of bottom padding so the map's usable area, including centring, ends above
        // that strip.
        mapView.setPadding(0, 0, 0, ScreenUtils.dip2px(145, getContext()));

        mapView.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
        MapViewFactory.getInstance().setMapView(mapView);
        mapView.getMap().showMapPoi(true);
        mapView.showZoomControls(false);
        // The compass is configured only when no control exists yet. It is placed 50dp from the
        // right edge and 60dp from the top.
        if (control == null) {
            control = new BusRichManMapViewControl(mapView);
            control.setCompassEnable(true);
            mapView.getMap().setCompassPosition(new Point(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(50, getContext()), ScreenUtils.dip2px(60, getContext())));
        }
        // Passes position_y before position_x, the same order used to build the marker LatLng
        // below.
        control.setMapToDefaultView(mModel.position_y, mModel.position_x);
        Bitmap bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bus_station_nomal);
        // The station icon is shrunk by a factor of 0.3 before it becomes the marker bitmap.
        bitmap = MapController.scaleBitmap(bitmap, 0.3f);
        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);
        OverlayOptions options = new MarkerOptions()
                .position(MapUtil.convertMC2LL(new LatLng(mModel.position_y, mModel.position_x)))
                .icon(icon);
        mapView.getMap().addOverlay(options);


        // 我的位置
        mapView.getMap().setMyLocationEnabled(true);
        mapView.getMap().setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL,
                true, null));
        btnMyLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Centres the map on the position from the most recent location event, without
                // changing zoom.
                MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLng(new LatLng(mCurrentLat, mCurrentLng));
                mapView.getMap().setMapStatus(mapStatusUpdate);
            }
        });
    }

    private void initUi(View view) {
        LinearLayout mapBackLayout = view.findViewById(R.id.map_back_layout);
        ImageView mapBackIcon = view.findViewById(R.id.map_back_icon);
        mapBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedSupport();
            }
        });
        mapBackIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressedSupport();
            }
        });

        title = view.findViewById(R.id.tv_task_name);
        line_name = view.findViewById(R.id.line_name);
        score = view.findViewById(R.id.tv_task_price);
        distance = view.findViewById(R.id.tv_task_distance);
        mapView = view.findViewById(R.id.bmapView);
        // The controller reports claim results back to this page because of
        // setClaimListener(this), which is set before any click can trigger a request.
        mController = new BRMTaskListController(_mActivity);
        LinearLayout collectLayout = view.findViewById(R.id.ll_collect_view_collect);
        mController.setClaimListener(this);
        collectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //领取任务
                mController.requestClaimTask(mModel, "0");
            }
        });
        btnMyLocation = view.findViewById(R.id.my_location);
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }

    @Override
    public boolean onBackPressedSupport() {
        finish();
        return true;
    }

    @Override
    public void onClaimSwTaskSucess(BRMTaskModel model) {

    }

    @Override
    public void onClaimSwTaskFail() {

    }

    /**
     * Runs after a successful claim. It dismisses the loading view and starts the collect page
     * with the same model and detailtype 0. This requires the parent fragment to be a BRMBasePage,
     * because the cast otherwise fails. The detail page then finishes itself.
     */
    @Override
    public void onClaimTaskSuccess(BRMTaskModel model, int inspectDistance) {
        BRMLoadingView.getInstance().dismiss();
        BRMToast.showToast(getActivity(), "领取成功");
        Bundle bundle = new Bundle();
        bundle.putSerializable("taskModel", model);
        bundle.putInt("detailtype", 0);
        BusStationCollectPage frag = new BusStationCollectPage();
        frag.setArguments(bundle);
        ((BRMBasePage)getParentFragment()).start(frag);
        finish();
    }

    @Override
    public void onClaimTaskFail(int code, BRMTaskModel model) {
        BRMLoadingView.getInstance().dismiss();
        // 7: task already claimed, 8: claim count limit reached
        if (code == 7) {
            // Only a non-null model is removed from the controller. Codes other than 7 and 8 fall
            // through to the generic claim error toast.
            if (null != model) {
                mController.removeTask(model);
            }

            BRMToast.showToast(_mActivity, R.string.task_has_been_claimed);
        } else if (code == 8) {
            BRMToast.showToast(_mActivity, R.string.claim_fail_max_claim_count);
        } else {
            BRMToast.showToast(_mActivity, R.string.claim_error);
        }
    }

    /**
     * Runs on the main thread because it touches the map. It converts the fix, stores latitude,
     * longitude and accuracy for later sensor updates and the location button, and pushes new
     * location data using the current heading.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BDLocation location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        LatLng p = MapUtil.convertMC2LL(new LatLng(latitude, longitude));

        mCurrentLat = p.latitude;
        mCurrentLng = p.longitude;
        // 设置定位数据
        mCurrentAccuracy = location.getRadius();
        myLocationData = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(mCurrentDirection).latitude(mCurrentLat)
                .longitude(mCurrentLng).build();
        mapView.getMap().setMyLocationData(myLocationData);

    }

    /**
     * Uses EventBus's default posting thread, so it runs on whichever thread posts the event. The
     * heading updates only when X moves more than 1.0 from the previous event. For example, with
     * lastX 10.0, a reading of 10.8 is ignored, while 11.5 sets the direction to 11 by truncation.
     */
    @Subscribe
    public void onEventSensorChanged(SensorEvent event) {
        double x = event.values[SensorManager.DATA_X];
        if (Math.abs(x - lastX) > 1.0) {
            mCurrentDirection = (int) x;
            myLocationData = new MyLocationData.Builder()
                    .accuracy(mCurrentAccuracy)
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(mCurrentDirection).latitude(mCurrentLat)
                    .longitude(mCurrentLng).build();
            mapView.getMap().setMyLocationData(myLocationData);
        }
        // lastX is overwritten on every event, so a steady drift of under 1.0 per event never
        // changes the heading.
        lastX = x;
    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();

            // Registration here pairs with unregistration in onPageInVisible, so events are
            // handled only while the page is visible.
            EventBus.getDefault().register(this);

    }

    @Override
    public void onPageInVisible() {
        super.onPageInVisible();
        EventBus.getDefault().unregister(this);
    }
}

/*
 * Shows a route from a start point to a destination on a Baidu map and lets the user compare
 * walking, biking, transit and driving. On resume it requests all four route kinds, so each mode's
 * time label gets filled. Only the result for the mode in navigationMethod clears the map, draws
 * its overlay and fills the summary line. The start can be replaced by picking a place suggestion,
 * by swapping the two endpoints, or by the first location fix that arrives over EventBus. Sensor
 * and location events keep the my-location marker's heading and position current. The chosen route
 * can also be handed to an external map app through a URI intent.
 */
package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.SensorEvent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.location.BikingRouteOverlay;
import com.baidu.map.busrichman.framework.location.DrivingRouteOverlay;
import com.baidu.map.busrichman.framework.location.TransitRouteOverlay;
import com.baidu.map.busrichman.framework.location.WalkingRouteOverlay;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.map.busrichman.framework.utils.ScreenUtils;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.BikingRouteLine;
import com.baidu.mapapi.search.route.BikingRoutePlanOption;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteLine;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MapNavigationPage extends BRMBasePage implements View.OnClickListener {
    private View mRootView;
    private MapView mapView;
    private BaiduMap baiduMap;
    //定位数据
    private LatLng fromLatLng;
    private LatLng toLatLng;
    /**
     * Read once in initLocation; it is the city passed to transit searches and to place-suggestion
     * requests.
     */
    private String cityName;
    private String destinationName;

    ImageView btnChangeSrcDes;
    ImageView btnGoBack;
    Button driveNavIndicator;
    Button busNavIndicator;
    Button bicycleNavIndicator;
    Button walkingNavIndicator;
    /**
     * Radius from the last location event, reused when a sensor event rebuilds the location data
     * without a new fix.
     */
    private float mCurrentAccuracy;
    /**
     * Taken from the "is_first_point_valid" argument; when true, initUi shows a notice dialog
     * once.
     */
    private boolean isNeedNotice;

    private MyLocationData myLocationData;
    TextView driveNavTime;
    TextView busNavTime;
    TextView bicycleNavTime;
    TextView walkingNavTime;
    TextView curTimeAndDistance;

    private RoutePlanSearch mSearch;
    /**
     * Cleared by the first location event, so only that event moves the start point and recentres
     * the map.
     */
    private boolean isFirstLoc = true;
    /**
     * Route endpoints passed to every search; whoever changes fromLatLng or toLatLng must rebuild
     * the matching node too, as the swap and suggestion handlers do.
     */
    private PlanNode fromNode;
    private PlanNode toNode;

    private EditText etFromLoc;
    private TextView tvToLoc;
    /**
     * Placeholders in order are origin latitude, longitude and name, destination latitude,
     * longitude and name, then the mode; %f prints six decimals, so 39.9 becomes 39.900000.
     */
    private static final String INTENT_URI =
            "baidumap://map/direction?origin=%f,%f|%s&destination=%f,%f|%s&coord_type=bd09ll&mode=%s&src=com.baidu.collector";
    /**
     * These values are both the switch keys in searchRoute and the mode parameter of the external
     * URI, so changing one changes what the other app receives.
     */
    private static final String NAVIGATION_METHOD_DRIVING = "driving";
    private static final String NAVIGATION_METHOD_TRANSIT = "transit";
    private static final String NAVIGATION_METHOD_BIKING = "riding";
    private static final String NAVIGATION_METHOD_WALKING = "walking";
    /**
     * buildStyleText relies on this text ending with the minute count followed by exactly two
     * characters; changing the suffix breaks its span offsets.
     */
    private static final String CURRENT_TIME_AND_DISTANCE = "全程%d米, 预计%d分钟";
    private static final String USE_TIME = "%d分钟";


    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * page; route callbacks hand their view updates to it, and onDestroy drops any that are still
     * pending.
     */
    Handler handler = new Handler() {

    };
    // 算路参数
    private DrivingRoutePlanOption drivingRoutePlanOption;
    private TransitRoutePlanOption transitRoutePlanOption;
    private BikingRoutePlanOption bikingRoutePlanOption;
    private WalkingRoutePlanOption walkingRoutePlanOption;

    private ListPopupWindow mListPop;
    /**
     * Backed by listPopWindowData, so the popup shows whatever that list holds after
     * notifyDataSetChanged.
     */
    ArrayAdapter popWindowAdapter;
    SuggestionSearch mSuggestionSearch;

    /**
     * All four route handlers follow one pattern: skip null results, then on the handler's thread
     * take the first route line, convert its duration from seconds to whole minutes, update that
     * mode's time label, and redraw the map only if that mode is the one selected.
     */
    OnGetRoutePlanResultListener planResultListener = new OnGetRoutePlanResultListener() {
        //算路结果回调
        @Override
        public void onGetWalkingRouteResult(WalkingRouteResult walkRouteResult) {
            if (walkRouteResult != null && walkRouteResult.getRouteLines() != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int walkingDistance = walkRouteResult.getRouteLines().get(0).getDistance();
                        // Integer division truncates: a 150-second route shows 2 minutes, and
                        // anything under 60 seconds shows 0.
                        int walkingDuration = walkRouteResult.getRouteLines().get(0).getDuration() / 60;
                        walkingNavTime.setText(String.format(USE_TIME, walkingDuration));
                        // Results for unselected modes still update their labels but leave the map
                        // alone, so the four searches started on resume don't overwrite each
                        // other's overlays.
                        if (NAVIGATION_METHOD_WALKING.equals(navigationMethod)) {
                            // Clearing first removes the previous route and markers, so only one
                            // overlay is on the map.
                            baiduMap.clear();
                            curTimeAndDistance.setText(buildStyleText(walkingDistance, walkingDuration));
                            WalkingRouteOverlay overlay = new WalkingRouteOverlay(baiduMap);
                            overlay.setData(walkRouteResult.getRouteLines().get(0));
                            overlay.addToMap();
                            // Moves and zooms the camera so the whole route fits on screen.
                            overlay.zoomToSpan();
                        }
                    }
                });
            }
        }

        @Override
        public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {
            if (transitRouteResult != null && transitRouteResult.getRouteLines() != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int transitDistance = transitRouteResult.getRouteLines().get(0).getDistance();
                        int transitDuration = transitRouteResult.getRouteLines().get(0).getDuration() / 60;
                        busNavTime.setText(String.format(USE_TIME, transitDuration));
                        if (NAVIGATION_METHOD_TRANSIT.equals(navigationMethod)) {
                            baiduMap.clear();
                            curTimeAndDistance.setText(buildStyleText(transitDistance, transitDuration));
                            TransitRouteOverlay overlay = new TransitRouteOverlay(baiduMap);
                            overlay.setData(transitRouteResult.getRouteLines().get(0));
                            overlay.addToMap();
                            overlay.zoomToSpan();
                        }
                    }
                });
            }
        }

        // searchRoute issues no mass-transit or indoor searches, so these callbacks have nothing
        // to show.
        @Override
        public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {

        }

        @Override
        public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
            if (drivingRouteResult != null && drivingRouteResult.getRouteLines() != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int drivingDistance = drivingRouteResult.getRouteLines().get(0).getDistance();
                        int drivingDuration = drivingRouteResult.getRouteLines().get(0).getDuration() / 60;
                        driveNavTime.setText(String.format(USE_TIME, drivingDuration));
                        if (NAVIGATION_METHOD_DRIVING.equals(navigationMethod)) {
                            baiduMap.clear();
                            curTimeAndDistance.setText(buildStyleText(drivingDistance, drivingDuration));
                            DrivingRouteOverlay overlay = new DrivingRouteOverlay(baiduMap);
                            overlay.setData(drivingRouteResult.getRouteLines().get(0));
                            overlay.addToMap();
                            overlay.zoomToSpan();
                        }
                    }
                });
            }
        }

        @Override
        public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {
        }

        @Override
        public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {
            if (bikingRouteResult != null && bikingRouteResult.getRouteLines() != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        int bicycleDistance = bikingRouteResult.getRouteLines().get(0).getDistance();
                        int bicycleDuration = bikingRouteResult.getRouteLines().get(0).getDuration() / 60;
                        bicycleNavTime.setText(String.format(USE_TIME, bicycleDuration));
                        if (NAVIGATION_METHOD_BIKING.equals(navigationMethod)) {
                            baiduMap.clear();
                            curTimeAndDistance.setText(buildStyleText(bicycleDistance, bicycleDuration));
                            BikingRouteOverlay overlay = new BikingRouteOverlay(baiduMap);
                            overlay.setData(bikingRouteResult.getRouteLines().get(0));
                            overlay.addToMap();
                            overlay.zoomToSpan();
                        }
                    }
                });
            }
        }
    };
    // 方向传感器X方向的值
    private int mCurrentDirection = 0;
    /**
     * Last converted position, reused by the sensor handler so that a heading change does not move
     * the marker.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLng = 0.0;
    /**
     * Sensor value from the previous event, updated on every event and compared against the new
     * one.
     */
    private Double lastX = 0.0;
    /**
     * Selected travel mode; it is read by the result callbacks, updateIndicator and the external
     * URI, and the buttons change it.
     */
    private String navigationMethod = NAVIGATION_METHOD_WALKING;//默认是步行
    /**
     * Parallel to listPopWindowData: popup row i must match suggestion i, which the item click
     * handler relies on.
     */
    List<SuggestionResult.SuggestionInfo> listSuggestionResult = new ArrayList<>();
    List<String> listPopWindowData = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.page_mapnavigation, container, false);
        mapView = mRootView.findViewById(R.id.nav_mapview);
        baiduMap = mapView.getMap();
        initLocation();

        return mRootView;
    }

    @Override
    protected void initLazyView(@org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        Log.d(TAG, "initLazyView: ");
        Bundle bundle = getArguments();
        if (null != bundle) {
            toLatLng = bundle.getParcelable("toLatLng");
            Log.d(TAG, "initLazyView: 终点坐标" + toLatLng.toString());
            toNode = PlanNode.withLocation(toLatLng);
            destinationName = bundle.getString("desName");
            fromLatLng = bundle.getParcelable("fromLatLng");
            Log.d(TAG, "initLazyView: 起点坐标" + fromLatLng.toString());
            fromNode = PlanNode.withLocation(fromLatLng);
            isNeedNotice = bundle.getBoolean("is_first_point_valid");
        }

        // Arguments must be read before initUi, which puts destinationName in the destination
        // label and reads isNeedNotice.
        initUi(mRootView);
        initNavigation();

    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
            mapView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: ");
        // Registers the two @Subscribe handlers for sensor and location events; onDestroy
        // unregisters them.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume() {
        // Every resume runs all four searches again after 800 ms, so the time labels refresh and
        // the selected mode redraws.
        Log.d(TAG, "onResume: ");
        super.onResume();
        if (null != mapView) {
            mapView.onResume();
            mapView.setVisibility(View.VISIBLE);
        }
        mapView.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchRoute(NAVIGATION_METHOD_WALKING, fromNode, toNode);
                searchRoute(NAVIGATION_METHOD_BIKING, fromNode, toNode);
                searchRoute(NAVIGATION_METHOD_TRANSIT, fromNode, toNode);
                searchRoute(NAVIGATION_METHOD_DRIVING, fromNode, toNode);
            }
        }, 800);
        // Uses the indicator buttons set in initUi, so it needs initUi to have run before the
        // first resume.
        updateIndicator();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
        if (mSearch != null) {
            mSearch.destroy();
        }
        if (mSuggestionSearch != null) {
            mSuggestionSearch.destroy();
        }
        handler.removeCallbacksAndMessages(null);
        if (mapView != null) {
            mapView.onDestroy();
        }
        EventBus.getDefault().unregister(this);
        baiduMap.setMyLocationEnabled(false);
        baiduMap.clear();
        mapView = null;
    }

    @Override
    public boolean onBackPressedSupport() {
        // Closes the page and returns true, so the back press counts as handled.
        finish();
        return true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.walking_nav:
                baiduMap.clear();
                this.navigationMethod = NAVIGATION_METHOD_WALKING;
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchRoute(navigationMethod, fromNode, toNode);
                    }
                }, 100);
                break;
            case R.id.drive_nav:
                baiduMap.clear();
                this.navigationMethod = NAVIGATION_METHOD_DRIVING;
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchRoute(navigationMethod, fromNode, toNode);
                    }
                }, 100);
                break;
            case R.id.bus_nav:
                baiduMap.clear();
                this.navigationMethod = NAVIGATION_METHOD_TRANSIT;
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchRoute(navigationMethod, fromNode, toNode);
                    }
                }, 100);
                break;
            case R.id.bicycle_nav:
                baiduMap.clear();
                this.navigationMethod = NAVIGATION_METHOD_BIKING;
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchRoute(navigationMethod, fromNode, toNode);
                    }
                }, 100);
                break;
            case R.id.btn_change_src_des:
                // Swapping exchanges nodes, coordinates and the two visible texts together, then
                // searches again in the current mode right away.
                baiduMap.clear();

                PlanNode fromNodeTemp = fromNode;
                this.fromNode = toNode;
                this.toNode = fromNodeTemp;

                LatLng fromLatLngTemp = fromLatLng;
                this.fromLatLng = toLatLng;
                this.toLatLng = fromLatLngTemp;

                String fromLocTemp = etFromLoc.getText().toString();
                String toLocTemp = (String) tvToLoc.getText();
                tvToLoc.setText(fromLocTemp);
                etFromLoc.setText(toLocTemp);
                searchRoute(navigationMethod, fromNode, toNode);
                break;
            case R.id.btn_nav_with_bdmap:
                // The URI is built from the current coordinates, the typed start text,
                // destinationName and the selected mode.
                Intent intent = new Intent();
                String uri = String.format(INTENT_URI,
                        fromLatLng.latitude, fromLatLng.longitude, etFromLoc.getText().toString(),
                        toLatLng.latitude, toLatLng.longitude, destinationName,
                        navigationMethod);

                intent.setData(Uri.parse(uri));
                // The activity starts only if something can resolve the URI; otherwise a toast
                // appears instead.
                if (isAppAvailable(getActivity(), intent)) {
                    startActivity(intent);
                } else {
                    BRMToast.showToast(getActivity(), "暂时仅支持百度地图哦，请前往应用市场安装百度地图~");
                }
                break;
            case R.id.btn_go_back:
                onBackPressedSupport();
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onEventSensorChanged(SensorEvent sensorEvent) {
        double x = sensorEvent.values[0];
        // lastX is updated on every event, so steps of 0.6 at a time from 10.0 to 10.6 to 11.2
        // never trigger; a single jump from 10.6 to 11.7 does and sets the direction to 11.
        if (Math.abs(x - lastX) > 1.0) {
            // 此处设置开发者获取到的方向信息，顺时针0-360
            mCurrentDirection = (int) x;
            // Keeps the last known position and accuracy and changes only the heading.
            myLocationData = new MyLocationData.Builder()
                    .accuracy(mCurrentAccuracy)
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(mCurrentDirection)
                    .latitude(mCurrentLat)
                    .longitude(mCurrentLng)
                    .build();
            MapView map = mapView;
            map.getMap().setMyLocationData(myLocationData);
        }
        lastX = x;
    }

    /**
     * Binds every control, wires the click listeners and the start field's suggestion popup, and
     * fills the destination label.
     */
    private void initUi(View rootView) {
        View statusBack = mRootView.findViewById(R.id.status_bar);
        int statusBarHeight = ScreenUtils.getStatusBarHeight(getActivity());
        // Width -1 is MATCH_PARENT; the spacer's height equals the status bar height, so content
        // below it sits clear of the status bar.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                -1, statusBarHeight);
        statusBack.setLayoutParams(layoutParams);
        rootView.findViewById(R.id.drive_nav).setOnClickListener(this);
        rootView.findViewById(R.id.bus_nav).setOnClickListener(this);
        rootView.findViewById(R.id.bicycle_nav).setOnClickListener(this);
        rootView.findViewById(R.id.walking_nav).setOnClickListener(this);
        rootView.findViewById(R.id.btn_nav_with_bdmap).setOnClickListener(this);

        etFromLoc = (EditText) rootView.findViewById(R.id.et_from_loc);
        etFromLoc.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's Done action is consumed; other actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Trimming and newline removal apply only to the blank check; the untrimmed
                    // text is sent as the keyword.
                    if (!TextUtils.isEmpty(etFromLoc.getText().toString().trim().replace("\n", ""))) {
                        String token = etFromLoc.getText().toString();
                        mSuggestionSearch.requestSuggestion((new SuggestionSearchOption())
                                .keyword(token)
                                .city(cityName));
                    }
                    return true;
                }
                return false;
            }
        });

        // Popup anchored under the start field; modal, so a touch outside dismisses it.
        mListPop = new ListPopupWindow(getActivity());
        popWindowAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, listPopWindowData);
        mListPop.setAdapter(popWindowAdapter);
        mListPop.setWidth(
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mListPop.setHeight(
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mListPop.setAnchorView(etFromLoc);
        mListPop.setModal(true);

        mListPop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Picking a suggestion replaces the start text, fromLatLng and fromNode, then
                // searches the current mode.
                etFromLoc.setText(listSuggestionResult.get(i).getKey());
                fromLatLng = listSuggestionResult.get(i).getPt();
                fromNode = PlanNode.withLocation(listSuggestionResult.get(i).getPt());
                searchRoute(navigationMethod, fromNode, toNode);
                mListPop.dismiss();
            }
        });
        tvToLoc = (TextView) rootView.findViewById(R.id.tv_to_loc);
        tvToLoc.setText(destinationName);
        btnChangeSrcDes = (ImageView) rootView.findViewById(R.id.btn_change_src_des);
        btnGoBack = (ImageView) rootView.findViewById(R.id.btn_go_back);
        btnChangeSrcDes.setOnClickListener(this);
        btnGoBack.setOnClickListener(this);

        driveNavTime = (TextView) rootView.findViewById(R.id.drive_nav_time);
        busNavTime = (TextView) rootView.findViewById(R.id.bus_nav_time);
        bicycleNavTime = (TextView) rootView.findViewById(R.id.bicycle_nav_time);
        walkingNavTime = (TextView) rootView.findViewById(R.id.walking_nav_time);

        driveNavIndicator = (Button) rootView.findViewById(R.id.drive_nav_indicator);
        busNavIndicator = (Button) rootView.findViewById(R.id.bus_nav_indicator);
        bicycleNavIndicator = (Button) rootView.findViewById(R.id.bicycle_nav_indicator);
        walkingNavIndicator = (Button) rootView.findViewById(R.id.walking_nav_indicator);

        curTimeAndDistance = (TextView) rootView.findViewById(R.id.cur_time);

        // Shown once while building the UI, only when the argument flag was true; the button just
        // closes it.
        if (isNeedNotice) {
            new AlertDialog.Builder(getContext())
                    .setTitle("")
                    .setMessage("该任务存在首站延伸线，导航仅指引您到旧首站，请前往新首站开始采集！")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    })
                    .show();
        }
    }


    /**
     * One RoutePlanSearch serves all four route kinds; results come back by type to
     * planResultListener.
     */
    private void initNavigation() {
        Log.d(TAG, "initNavigation: ");
        mSearch = RoutePlanSearch.newInstance();
        mSearch.setOnGetRoutePlanResultListener(planResultListener);

        drivingRoutePlanOption = new DrivingRoutePlanOption();
        transitRoutePlanOption = new TransitRoutePlanOption();
        bikingRoutePlanOption = new BikingRoutePlanOption();
        walkingRoutePlanOption = new WalkingRoutePlanOption();

        mSuggestionSearch = SuggestionSearch.newInstance();
        mSuggestionSearch.setOnGetSuggestionResultListener(new OnGetSuggestionResultListener() {
            @Override
            public void onGetSuggestionResult(SuggestionResult res) {
                // Both lists are emptied before refilling, so a new response fully replaces the
                // previous suggestions.
                listSuggestionResult.clear();
                listPopWindowData.clear();
                if (res != null && res.getAllSuggestions() != null) {
                    for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
                        // Entries without a point are skipped, so every row the user can pick has
                        // coordinates for fromNode.
                        if (info.pt != null) {
                            listSuggestionResult.add(info);
                            listPopWindowData.add(info.getKey());
                        }
                    }
                    popWindowAdapter.notifyDataSetChanged();
                    mListPop.show();
                }
            }
        });
    }

    /**
     * Turns on the my-location layer with the default marker and direction shown, and reads the
     * city once for later searches.
     */
    private void initLocation() {
        Log.d(TAG, "initLocation: ");
        baiduMap.setMyLocationEnabled(true);
        baiduMap.setMyLocationConfigeration(new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL, true, null));
        cityName = BRMLocationManager.getInstance().getCurrentCityName();
        Log.d(TAG, "initLocation: city name is " + cityName);

    }

    /**
     * Refreshes the indicators first, then fills the reused option for that mode and starts an
     * asynchronous search; the result arrives in planResultListener. An unknown mode string
     * matches no case and sends nothing.
     */
    private void searchRoute(String navigationMethod, PlanNode fromNode, PlanNode toNode) {
        updateIndicator();
        switch (navigationMethod) {
            case NAVIGATION_METHOD_DRIVING:
                drivingRoutePlanOption.from(fromNode);
                drivingRoutePlanOption.to(toNode);
                mSearch.drivingSearch(drivingRoutePlanOption);
                break;
            case NAVIGATION_METHOD_TRANSIT:
                transitRoutePlanOption.from(fromNode);
                transitRoutePlanOption.to(toNode);
                // Only transit search takes a city, and it uses the one read in initLocation.
                transitRoutePlanOption.city(cityName);
                mSearch.transitSearch(transitRoutePlanOption);
                break;
            case NAVIGATION_METHOD_BIKING:
                bikingRoutePlanOption.from(fromNode);
                bikingRoutePlanOption.to(toNode);
                mSearch.bikingSearch(bikingRoutePlanOption);
                break;
            case NAVIGATION_METHOD_WALKING:
                walkingRoutePlanOption.from(fromNode);
                walkingRoutePlanOption.to(toNode);
                mSearch.walkingSearch(walkingRoutePlanOption);
                break;
        }
    }

    /**
     * Exactly one indicator is visible, the one matching navigationMethod; INVISIBLE keeps the
     * others' layout space.
     */
    private void updateIndicator() {
        driveNavIndicator.setVisibility(navigationMethod.equals(NAVIGATION_METHOD_DRIVING) ? View.VISIBLE : View.INVISIBLE);
        busNavIndicator.setVisibility(navigationMethod.equals(NAVIGATION_METHOD_TRANSIT) ? View.VISIBLE : View.INVISIBLE);
        bicycleNavIndicator.setVisibility(navigationMethod.equals(NAVIGATION_METHOD_BIKING) ? View.VISIBLE : View.INVISIBLE);
        walkingNavIndicator.setVisibility(navigationMethod.equals(NAVIGATION_METHOD_WALKING) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * For distance 1200 and time 15 the text is 15 characters long, so start = 15 - 2 - 2 = 11 and
     * the span covers the minute count and its two-character suffix.
     */
    private SpannableStringBuilder buildStyleText(int distance, int time) {
        String timeStr = String.valueOf(time);
        String allStr = String.format(CURRENT_TIME_AND_DISTANCE, distance, time);
        // 放大并加粗末尾的分钟数部分
        int start = allStr.length() - timeStr.length() - 2;
        int end = allStr.length();
        SpannableStringBuilder ssStr = new SpannableStringBuilder(allStr);
        // AbsoluteSizeSpan's size here is in pixels, since no dip flag is passed.
        ssStr.setSpan(new AbsoluteSizeSpan(45), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ssStr;
    }

    /**
     * 判断是否有应用能处理该 intent
     */
    private boolean isAppAvailable(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which is what an
        // implicit startActivity needs.
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BDLocation bRMLocation) {
        double latitude = bRMLocation.getLatitude();
        double longitude = bRMLocation.getLongitude();
        LatLng sourceLatLng = new LatLng(latitude, longitude);
        LatLng desLatLng = MapUtil.convertMC2LL(sourceLatLng);
        mCurrentLat = desLatLng.latitude;
        mCurrentLng = desLatLng.longitude;
        mCurrentAccuracy = bRMLocation.getRadius();
        myLocationData = new MyLocationData.Builder()
                .accuracy(mCurrentAccuracy)
                .direction(mCurrentDirection)
                .latitude(mCurrentLat)
                .longitude(mCurrentLng)
                .build();

        if (null != baiduMap) {
            baiduMap.setMyLocationData(myLocationData);
        }

        // Only the first fix replaces the start point with the current position and centres the
        // map there at zoom 15; it starts no search, so the next search uses the new start.
        if (isFirstLoc) {
            isFirstLoc = false;
            LatLng ll = new LatLng(mCurrentLat, mCurrentLng);
            fromLatLng = new LatLng(mCurrentLat, mCurrentLng);
            fromNode = PlanNode.withLocation(fromLatLng);
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(ll).zoom(15.0f);
            if (null != baiduMap) {
                baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
            }
        }
    }


}

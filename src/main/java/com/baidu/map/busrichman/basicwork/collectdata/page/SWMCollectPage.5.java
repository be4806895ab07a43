package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.graphics.Point;
import android.hardware.SensorEvent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.basicwork.mapview.BusRichManMapViewControl;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.utils.BRMSaveUtil;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.map.busrichman.framework.utils.ScreenUtils;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SWMCollectPage extends BRMBasePage implements View.OnClickListener {


    private String subwayTicketPrice = "";

    public static BRMTaskModel mModel;
    private BRMTitleBar brmTitleBar = null;

    private SubwayDBHelper dbHelper;

    private String tempFile = null;
    private int currentPhotoType = 0;//保存当前的照片type，用来判断返回照片的类别

    private int currentPositionGate = 0;//当前选中闸机的位置

    private EditText etSubwayPrice;
    private TextView transfer_info;
    private ImageView collectViewGPSStationEdit;
    private ImageView collectViewChangTipsEdit;
    private ImageView transferMemoTipEdit;

    private LatLng currentLatLng = null;
    private BitmapDescriptor bitmapDescriptor = null;
    private BitmapDescriptor bitmapDescriptorLine = null;
    private BitmapDescriptor bitmapDescriptorLineTwoWay = null;

    private MyLocationData myLocationData;
    private float mCurrentAccracy;
    private int mCurrentDirection = 90;
    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;
    private Double lastX = 0.0;


    private List<Overlay> gatePassWayOvList = new ArrayList<>();//存放gate经过箭头时的路线提示，切换位置删除上个位置

    private int swTaskType;//校正任务/信息采集任务

    private TextureMapView bmapView;
    private SubwayStation subwayStation;
    private View icSubwayTicketPrice;
    private RecyclerView stationRecycleview;
    private PhotoTypeAdapter stationPhotoAdapter;
    private RecyclerView gateListView;
    private GateAdapter gateAdapter;
    private RecyclerView gatePhotoListView;
    private PhotoTypeAdapter gatePhotoAdapter;
    private RecyclerView swLineRv;
    private SwLineAdapter swLineAdapter;
    private RecyclerView subwayTicketPhotoRecycleView;
    private PhotoAdapter subwayTicketPhotoAdapter;
    private GatePassAgeWayAdapter gatePassAgeWayAdapter;

    public interface RecyclerViewItemClick {
        void onItemClick();
    }

    private void checkCollectTips() {
        try {
            int ctSize = subwayStation.gateList.size();
            if (ctSize > 0) {
                if (currentPositionGate < ctSize) {
                    SubwayStation.Gate gate = subwayStation.gateList.get(currentPositionGate);
                    // Either field at -1 shows the tip; any exception from the lookup is only
                    // logged and the tip keeps its state.
                    if (gate.kind == -1 || gate.station_status == -1) {
                        collectViewChangTipsEdit.setVisibility(View.VISIBLE);
                    } else {
                        collectViewChangTipsEdit.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkCollectGPS() {
        try {
            int ctSize = subwayStation.gateList.size();
            if (ctSize > 0) {
                if (currentPositionGate < ctSize) {
                    SubwayStation.Gate gate = subwayStation.gateList.get(currentPositionGate);
                    // When no recorded position exists for this gate, the tip shows only while the
                    // gate still has 0,0 coordinates.
                    if (mModel.subway.gatePositons.size() <= currentPositionGate) {
                        if (gate.x == 0 && gate.y == 0) {
                            collectViewGPSStationEdit.setVisibility(View.VISIBLE);
                        } else {
                            collectViewGPSStationEdit.setVisibility(View.GONE);
                        }
                        return;
                    }
                    // The tip shows while the gate's x/y still equal the recorded position's
                    // lng/lat, that is, until a new spot is chosen; x pairs with longitude and y
                    // with latitude.
                    if (gate.x == mModel.subway.gatePositons.get(currentPositionGate).latlng.lng && gate.y == mModel.subway.gatePositons.get(currentPositionGate).latlng.lat) {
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

    private void checkEditTransferMemo() {
        // Without the transfer_check column there is no status to read, so the memo tip stays
        // hidden.
        boolean fieldExist = dbHelper.isFieldExist("subway_station", "transfer_check");
        if (!fieldExist) {
            transferMemoTipEdit.setVisibility(View.GONE);
        } else {
            int check = dbHelper.findSubwayCheckStatusById(subwayStation.id);
            // Status 1 hides the tip; any other value shows it.
            if (check == 1) {
                transferMemoTipEdit.setVisibility(View.GONE);
            } else {
                transferMemoTipEdit.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 将小时和分钟格式化为 HH:mm
     */
    private String getTimeOfhourandMinute(int t1, int t2) {
        StringBuffer sb = new StringBuffer();
        // Each value is zero-padded to two digits, so 9 and 5 give "09:05".
        sb.append(String.format("%02d", t1) + ":" + String.format("%02d", t2));
        return sb.toString();
    }

    private TextureMapView gate_conn_map;
    private ScrollView scrollView;
    private RelativeLayout map_rl;
    private RelativeLayout task_rl;
    private RecyclerView gatePassAgeWayListView;
    private View view2;
    private TextView title2;
    private Projection projection;

    private void initMapViewPassAgeWay() {

        gate_conn_map.setPadding(0, 0, 0, ScreenUtils.dip2px(145, getContext()));

        gate_conn_map.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
        gate_conn_map.getMap().showMapPoi(true);
        gate_conn_map.showZoomControls(true);

        gate_conn_map.getMap().setMyLocationEnabled(true);
        gate_conn_map.getMap().setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));

        BusRichManMapViewControl bMapViewControl = new BusRichManMapViewControl(gate_conn_map);
        bMapViewControl.setCompassEnable2(true);
        gate_conn_map.getMap().setCompassPosition(new Point(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(50, getContext()), ScreenUtils.dip2px(60, getContext())));

        //解决与scrollview的滚动冲突
        gate_conn_map.getMap().setOnMapTouchListener(new BaiduMap.OnMapTouchListener() {
            @Override
            public void onTouch(MotionEvent motionEvent) {
                // ACTION_DOWN stops the ScrollView from taking the gesture so the map can pan;
                // ACTION_UP hands scrolling back.
                switch (motionEvent.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        //通知ScrollView不要拦截触摸事件交给View处理
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        //让ScrollView可以拦截触摸事件
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }
        });
        // y is passed as latitude and x as longitude, matching how gate points are built.
        bMapViewControl.setMapToDefaultView2(mModel.subway.y, mModel.subway.x);
    }

    private void drawMapGatePassWay() {
        if (subwayStation.gateList.size() == 0) {
            return;
        }
        // Overlays of the previously selected gate are removed first so switching gates never
        // leaves old lines or markers on the map.
        if (gatePassWayOvList.size() > 0) {
            for (Overlay overlay : gatePassWayOvList) {
                overlay.remove();
            }
        }
        gatePassWayOvList.clear();

        // currentPositionGate must be a valid index here; only an empty gate list is guarded
        // above.
        SubwayStation.Gate gate = subwayStation.gateList.get(currentPositionGate);
        for (SubwayStation.Gate gateConnected : gate.correlationGates) {
            // Only a link stored on the connected gate under this gate's id with value 1 is drawn.
            Integer connection = gateConnected.correlationids.get(gate.id);
            if (connection != null && connection == 1) {
                BitmapDescriptor bitmapDescriptorLine2 = bitmapDescriptorLine;
                // If this gate also holds an entry for the connected gate, the link goes both ways
                // and gets the two-way texture.
                if (gate.correlationids.get(gateConnected.id) != null) {
                    bitmapDescriptorLine2 = bitmapDescriptorLineTwoWay;
                }

                //在地图上绘制线路
                List<LatLng> points = new ArrayList<LatLng>();
                points.add(new LatLng(gate.y, gate.x));
                points.add(new LatLng(gateConnected.y, gateConnected.x));
                //设置PolylineOption中的textureIndex
                List<Integer> index = new ArrayList<>();
                // Every point uses texture index 0, the single descriptor added below.
                for (int i = 0; i < points.size(); i++) {
                    index.add(0);
                }
                //线路纹理
                List<BitmapDescriptor> descriptors = new ArrayList<>();
                descriptors.add(bitmapDescriptorLine2);

                //绘制polyline的方法
                PolylineOptions options = new PolylineOptions().points(points)
                        .textureIndex(index)//设置纹理
                        .width(16)//设置宽度
                        .customTextureList(descriptors).dottedLine(true);

                // Each drawn link adds three overlays (line, start marker, end marker), all kept
                // in gatePassWayOvList for the next clearing.
                Overlay overlay = gate_conn_map.getMap().addOverlay(options);
                gatePassWayOvList.add(overlay);
                MarkerOptions markerOptionsStart = new MarkerOptions()
                        .position(points.get(0))
                        .icon(bitmapDescriptor)
                        .anchor(0.5f, 1)//图标底部中点对准坐标点
                        .flat(true);//设置是否平贴地图
                //线路起点添加图标
                Overlay overlayMarker = gate_conn_map.getMap().addOverlay(markerOptionsStart);
                gatePassWayOvList.add(overlayMarker);
                MarkerOptions markerOptionsEnd = new MarkerOptions()
                        .position(points.get(1))
                        .icon(bitmapDescriptor)
                        .anchor(0.5f, 1)//图标底部中点对准坐标点
                        .flat(true);//设置是否平贴地图
                //线路终点添加图标
                Overlay overlayMarker2 = gate_conn_map.getMap().addOverlay(markerOptionsEnd);
                gatePassWayOvList.add(overlayMarker2);

            }
        }
    }

    //计算从起点到终点的方位角（度）
    private double computeAzimuth(LatLng latLngStart, LatLng latLngEnd) {
        double lat1 = latLngStart.latitude;
        double lng1 = latLngStart.longitude;
        double lat2 = latLngEnd.latitude;
        double lng2 = latLngEnd.longitude;

        // Coordinates are turned into whole hundredths of an arc-second so that tiny floating
        // differences count as the same point; for example 39.9° gives 39.9 × 360000 = 14364000,
        // and the added 0.5 rounds rather than truncates for positive values.
        int s_lat1 = (int) (lat1 * 3600 * 100 + 0.5);
        int s_lat2 = (int) (lat2 * 3600 * 100 + 0.5);
        int s_lng1 = (int) (lng1 * 3600 * 100 + 0.5);
        int s_lng2 = (int) (lng2 * 3600 * 100 + 0.5);

        double radLat1 = Math.toRadians(lat1);
        double radLng1 = Math.toRadians(lng1);
        double radLat2 = Math.toRadians(lat2);
        double radLng2 = Math.toRadians(lng2);

        double angle = 0.0;
        // Two points that round to the same spot have no direction, so 0 is returned instead of
        // dividing by a zero arc below.
        if (s_lat1 == s_lat2 && s_lng1 == s_lng2) {
            return 0.0;
        }
        // On the same rounded longitude the bearing is 0 (north, or no latitude change) or 180
        // (south), which also avoids the asin step.
        if (s_lng1 == s_lng2) {
            if (s_lat1 > s_lat2)
                angle = 180;
        } else {
            double dLng = radLng2 - radLng1;
            //两点间的球面角距
            double arc = Math.acos(Math.sin(radLat2) * Math.sin(radLat1) + Math.cos(radLat2) * Math.cos(radLat1) * Math.cos(dLng));
            // asin only yields -90..90, so the quadrant step below maps the result onto 0..360
            // clockwise from north.
            angle = Math.toDegrees(Math.asin(Math.cos(radLat2) * Math.sin(dLng) / Math.sin(arc)));
            //按象限修正角度
            if (s_lat2 <= s_lat1 || s_lng2 <= s_lng1) {
                if ((s_lat2 < s_lat1 && s_lng2 < s_lng1) || (s_lat2 < s_lat1 && s_lng2 > s_lng1))
                    angle = 180 - angle;
                else if (s_lat2 > s_lat1 && s_lng2 < s_lng1)
                    angle += 360;
            }
        }
        return angle;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BDLocation bdLocation) {
        //坐标转换后更新定位数据
        LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
        // The located point is converted with convertMC2LL before use; the same data feeds both
        // maps.
        LatLng sourceLatLng = MapUtil.convertMC2LL(latLng);
        mCurrentLat = sourceLatLng.latitude;
        mCurrentLon = sourceLatLng.longitude;
        mCurrentAccracy = bdLocation.getRadius();
        myLocationData = new MyLocationData.Builder()
                .accuracy(mCurrentAccracy)
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(mCurrentDirection).latitude(mCurrentLat)
                .longitude(mCurrentLon)
                .build();
        // A failure while updating either map is only logged.
        try {
            bmapView.getMap().setMyLocationData(myLocationData);
            gate_conn_map.getMap().setMyLocationData(myLocationData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initMapView() {
        bmapView.setPadding(0, 0, 0, ScreenUtils.dip2px(145, getContext()));
        //设置默认显示普通图
        bmapView.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
        //显示POI
        bmapView.getMap().showMapPoi(true);
        //隐藏地图缩放控件
        bmapView.showZoomControls(false);

        BusRichManMapViewControl bMapViewControl = new BusRichManMapViewControl(bmapView);
        bMapViewControl.setCompassEnable2(true);
        bmapView.getMap().setCompassPosition(new Point(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(50, getContext()), ScreenUtils.dip2px(60, getContext())));
        bMapViewControl.setMapToDefaultView(mModel.subway.y, mModel.subway.x);
        //获取投影转换经纬度和屏幕
        projection = bmapView.getMap().getProjection();

        bmapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                currentLatLng = latLng;
                //地图点击
                updateGateOvShow(currentLatLng);
            }

            @Override
            public void onMapPoiClick(MapPoi mapPoi) {
                //POI兴趣点点击
                currentLatLng = mapPoi.getPosition();
                updateGateOvShow(currentLatLng);
            }
        });

        //定位图层显示方式
        bmapView.getMap().setMyLocationEnabled(true);
        bmapView.getMap().setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
        // Registering here makes this page receive the location and sensor events handled below.
        EventBus.getDefault().register(this);
    }

    /**
     * 传感器监听事件，用于改变自己的角度
     *
     * @param event
     */
    @Subscribe
    public void onEventSensorChanged(SensorEvent event) {
        double x = event.values[0];
        // Headings changing by one degree or less are ignored to avoid redrawing the location
        // marker on every small sensor update; only bmapView is refreshed.
        if (Math.abs(x - lastX) > 1.0) {
            // The heading is truncated to whole degrees.
            mCurrentDirection = (int) x;
            myLocationData = new MyLocationData.Builder()
                    .accuracy(mCurrentAccracy)
                    .direction(mCurrentDirection).latitude(mCurrentLat)
                    .longitude(mCurrentLon)
                    .build();
            bmapView.getMap().setMyLocationData(myLocationData);
            lastX = x;
        }
    }

    //从数据库读取站点数据
    private void findDataByDB(String id, String like_type) {
        subwayStation = new SubwayStation();
        dbHelper.findStationById(getActivity(), id, like_type, subwayStation);
        // An empty or null ticket price is normalized to "".
        if (TextUtils.isEmpty(subwayStation.ticketPrice)) {
            subwayTicketPrice = "";
        } else {
            subwayTicketPrice = subwayStation.ticketPrice;
        }
    }

    private void initUi(View contentView) {
        brmTitleBar = (BRMTitleBar) contentView.findViewById(R.id.collect_title_bar);
        String title = mModel.subway.station_name;
        brmTitleBar.setTitleString(title);

        transfer_info = (TextView) contentView.findViewById(R.id.transfer_info);

        if (subwayStation.transfer_type == 0) {
            transfer_info.setText("非换乘站");
        } else {
            String tran;
            if (subwayStation.transfer_type == 1) {
                tran = "站内换乘 ";
            } else {
                tran = "站外换乘";
            }
            transfer_info.setText(tran + " " + mModel.subway.transfer_line_name);
        }

        brmTitleBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                // The ticket price is saved on every back press, whether the map is closed or the
                // page finishes.
                saveSubwayTicketPrice();
                //如果在地图界面的话返回的是列表
                if (map_rl.getVisibility() == View.VISIBLE) {
                    //隐藏map
                    map_rl.setVisibility(View.GONE);
                    //显示可滑动列表
                    task_rl.setVisibility(View.VISIBLE);
                    pauseBmap();
                } else {
                    BRMSaveUtil.getInstance().setNeedRefresh(false);
                    hideSoftInput();
                    finish();
                }
            }
        });

        //站点照片
        stationRecycleview = (RecyclerView) contentView.findViewById(R.id.station_list);
        stationPhotoAdapter = new PhotoTypeAdapter(getActivity(), subwayStation.stationPhotoTypeList);
        stationRecycleview.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        stationRecycleview.setAdapter(stationPhotoAdapter);

        //闸机
        gateListView = (RecyclerView) contentView.findViewById(R.id.gate_list);
        gateAdapter = new GateAdapter(subwayStation.gateList, getActivity());
        gateListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        gateListView.setAdapter(gateAdapter);
        //gate photos
        gatePhotoListView = (RecyclerView) contentView.findViewById(R.id.gatePhoto_list);
        // The gate photo list gets an adapter only when at least one gate exists.
        if (subwayStation.gateList.size() > 0) {
            gatePhotoAdapter = new PhotoTypeAdapter(getActivity(), subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList);
            gatePhotoListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
            gatePhotoListView.setAdapter(gatePhotoAdapter);
        }


        //线路
        swLineRv = contentView.findViewById(R.id.pass_facility);
        swLineAdapter = new SwLineAdapter(getContext(), subwayStation.swLineList);
        swLineRv.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        swLineRv.setAdapter(swLineAdapter);

        //票价
        etSubwayPrice = (EditText) icSubwayTicketPrice.findViewById(R.id.et_subway_price);
        etSubwayPrice.setText(!TextUtils.isEmpty(subwayStation.ticketPrice) ? subwayStation.ticketPrice : "");
        // The cursor is placed at the end of the prefilled price.
        etSubwayPrice.setSelection(etSubwayPrice.getText().length());
        //票价最多保留一位小数
        etSubwayPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText below fires this watcher again; the second pass sees text that already
                // passes the checks and stops, so there is no loop.
                try {
                    String temp = s.toString();
                    int posDot = temp.indexOf(".");
                    // A dot typed first (index 0) is expanded to "0."; text with no dot (index -1)
                    // is left as is.
                    if (posDot <= 0) {
                        if (posDot == 0) {
                            etSubwayPrice.setText("0.");
                            etSubwayPrice.setSelection(etSubwayPrice.getText().length());
                            return;
                        } else {
                            return;
                        }
                    }
                    int length = temp.length();
                    // Digits after the dot; more than one drops the last typed character, so
                    // "3.25" becomes "3.2" and at most one decimal place is kept.
                    int numberDigit = length - posDot - 1;
                    if (numberDigit > 1) {
                        etSubwayPrice.setText(temp.substring(0, length - 1));
                        etSubwayPrice.setSelection(etSubwayPrice.getText().toString().length());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //存放票价照片
        subwayTicketPhotoRecycleView = (RecyclerView) icSubwayTicketPrice.findViewById(R.id.subway_price_photo);
        subwayTicketPhotoRecycleView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        setSubwayTicket();

        //联程 只有在有闸机的时候才展示
        List<SubwayStation.Gate> gatesPass = new ArrayList<>();
        // With no gates the connected-gate list stays empty.
        if (subwayStation.gateList.size() > 0) {
            gatesPass = subwayStation.gateList.get(currentPositionGate).correlationGates;
        }

        gatePassAgeWayListView = contentView.findViewById(R.id.connect_gate_list);
        view2 = contentView.findViewById(R.id.view2);
        title2 = contentView.findViewById(R.id.title2);
        gatePassAgeWayListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        gatePassAgeWayAdapter = new GatePassAgeWayAdapter(gatesPass, getActivity());
        gatePassAgeWayListView.setAdapter(gatePassAgeWayAdapter);
        // Drawn after the adapters are set up; it returns at once when there are no gates.
        drawMapGatePassWay();
    }


    /**
     * 设置票价照片列表
     */
    public void setSubwayTicket() {

        subwayTicketPhotoAdapter = new PhotoAdapter(getContext(), subwayStation.uploadTicketPhoto.photoPath, 22, subwayTicketPhotoRecycleView);
        subwayTicketPhotoRecycleView.setAdapter(subwayTicketPhotoAdapter);
        //点击票价照片项拍照
        subwayTicketPhotoAdapter.setitemClick(new RecyclerViewItemClick() {
            @Override
            public void onItemClick() {
                int size = subwayStation.uploadTicketPhoto.photoPath.size();
                // At most 6 ticket photos are allowed; further taps only show a message.
                if (size >= 6) {
                    BRMToast.showToast(getActivity(), "最多只能上传6张图片");
                } else {
                    // Type 22 marks the returned photo as a ticket photo, the same type given to
                    // the adapter.
                    currentPhotoType = 22;
                    swTaskType = 4;
                    // The temporary file name comes from the current time in milliseconds.
                    tempFile = System.currentTimeMillis() + ".png";
                    shoot(22);
                }
            }
        });
    }


}

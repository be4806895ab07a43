/*
 * Records a panoramic photo for one subway station gate, either its exit, its entrance or the
 * surrounding road, using a camera reached over Wi-Fi. Lazy init builds the views and the map,
 * reads the task arguments, opens or creates the per-station database folder, and shows any
 * existing photo in the VR panorama view. While the camera is connected, an MJPEG live preview
 * runs; a shot flows ShootTask → CaptureListener → LoadPhotoTask → saveImage, which writes the
 * file, updates the database and calls loadData to refresh. EventBus location and sensor events
 * drive the map's my-location marker, and leaving the page reports whether anything was saved.
 */
package com.baidu.map.busrichman.basicwork.panorama.page;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.SensorEvent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.collectdata.page.SWMCollectPage;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.basicwork.mapview.BusRichManMapViewControl;
import com.baidu.map.busrichman.basicwork.panorama.manager.DeviceWifiManager;
import com.baidu.map.busrichman.basicwork.panorama.network.HttpConnector;
import com.baidu.map.busrichman.basicwork.panorama.network.HttpDownloadListener;
import com.baidu.map.busrichman.basicwork.panorama.network.HttpEventListener;
import com.baidu.map.busrichman.basicwork.panorama.network.ImageData;
import com.baidu.map.busrichman.basicwork.panorama.view.MJpegInputStream;
import com.baidu.map.busrichman.basicwork.panorama.view.MJpegView;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.ExifUtil;
import com.baidu.map.busrichman.framework.utils.MRxUtils;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.map.busrichman.framework.utils.ScreenUtils;
import com.baidu.map.busrichman.framework.utils.ViewUtil;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 地铁全景数据采集
 */
public class SubwayExitPanoramaPage extends BRMBasePage implements View.OnClickListener {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int INIT_REQUEST_PERMISSIONS = 1;
    private View mView;
    private BRMTitleBar brmTitleBar;
    private MJpegView liveView;
    private ConstraintLayout clContent;
    private ImageView ivDash;
    private TextView tvTakeTips;
    private TextView tvReconnectTips;
    private ImageView ivRefreshPreview;
    private VrPanoramaView vrPanoramaView;
    private TextView tvEmpty;
    private TextView tvComplete;
    private TextView tvTakePhoto;
    private ImageView ivLocationGate;
    private TextureMapView gateMap;
    private BusRichManMapViewControl control;

    /**
     * Loop flag for the connectWifiOld polling thread; connectSuccess and onBackPressedSupport
     * clear it to stop the polling.
     */
    private boolean start = true;
    /**
     * True while a live preview is wanted; openLiveView and closeLiveView return early on it, and
     * the delayed restarts only fire while it is still true.
     */
    private boolean showLiveView = false;

    private DeviceWifiManager deviceWifiManager;

    /**
     * Only one preview task is kept here; every place that replaces it cancels the previous one
     * first.
     */
    private ShowLiveViewTask livePreviewTask = null;// 实时预览
    /**
     * Created when the fragment is constructed and used for the one-second delayed preview
     * restarts.
     */
    public Handler handler = new Handler();

    /**
     * File name only, relative to the station's image folder, of this gate's photo for this
     * photoType; empty means no photo yet, which greys the complete button and disables
     * completion.
     */
    private String currentPath = "";
    public BRMTaskModel model;
    /**
     * 23, 24 and 25 choose the exit, entrance and surrounding-road variants, both in the title and
     * in the tip page.
     */
    public int photoType;
    public SWMCollectPage.SubwayStation.Gate gate;
    private SWMCollectPage.SubwayStation subwayStation; //地铁信息
    private SubwayDBHelper dbHelper;
    private BitmapDescriptor bitmapDescriptor;
    /**
     * The single gate marker on the map; updateGateOvShow removes it before adding a new one.
     */
    private Overlay gateOv;
    private VrPanoramaView.Options paNormalOptions;
    private String cameraIpAddress;

    /**
     * Set after any save attempt and turned into RESULT_OK when the page is left.
     */
    private boolean shouldRefresh = false;

    /**
     * Heading in degrees for the my-location arrow; it stays 90 until the first sensor event moves
     * it.
     */
    private int mCurrentDirection = 90;// 放向角
    private double mCurrentLat = 0;// 纬度
    private double mCurrentLon = 0;// 经度
    private float mCurrentAccracy;// 精确度
    private MyLocationData myLocationData;
    /**
     * Heading last applied to the map, used to skip sensor changes of 1 degree or less.
     */
    private Double lastX = 0d;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls and detached from its old parent
        // first, because a view with a parent cannot be added to another container.
        if (mView == null) {
            mView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_subway_exit_panorama, null);
        } else {
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
        }

        ViewUtil.showLocationRightAlert(_mActivity, this);

        return mView;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        // Order matters: initView looks up gateMap and the views, initMapViewPassAgeWay creates
        // control, and initData then uses both to centre the map and load the photo.
        initView();
        initMapViewPassAgeWay();
        initData();
    }

    private void initView() {
        brmTitleBar = mView.findViewById(R.id.view_title);
        liveView = mView.findViewById(R.id.live_view);
        clContent = mView.findViewById(R.id.cl_content);
        ivDash = mView.findViewById(R.id.iv_dash);
        tvTakeTips = mView.findViewById(R.id.tv_take_tips);
        tvReconnectTips = mView.findViewById(R.id.tv_reconnect_tips);
        ivRefreshPreview = mView.findViewById(R.id.iv_refresh_preview);
        vrPanoramaView = mView.findViewById(R.id.vr_panorama);
        tvEmpty = mView.findViewById(R.id.tv_empty);
        tvComplete = mView.findViewById(R.id.tv_complete);
        tvTakePhoto = mView.findViewById(R.id.tv_take_photo);
        ivLocationGate = mView.findViewById(R.id.iv_location_gate);
        gateMap = mView.findViewById(R.id.map_gate);

        tvReconnectTips.setOnClickListener(this);
        ivRefreshPreview.setOnClickListener(this);
        tvComplete.setOnClickListener(this);
        tvTakePhoto.setOnClickListener(this);
        ivLocationGate.setOnClickListener(this);

        brmTitleBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                onBackPressedSupport();
            }
        });
        // Each photoType opens its own bundled HTML tip page; any other type makes the right
        // button do nothing.
        brmTitleBar.setOnTitleBarRightClickListener(new BRMTitleBar.OnTitleBarRightClickListener() {
            @Override
            public void onRightClick() {
                if(photoType == 23){
                    gotoTipPage("地铁口(出)","file:///android_asset/tips/地铁站(出)V1.html");
                }else if(photoType == 24){
                    gotoTipPage("地铁口(入)","file:///android_asset/tips/地铁站(入)V1 .html");
                }else if(photoType == 25){
                    gotoTipPage("周边道路","file:///android_asset/tips/周边信息V1.html");
                }
            }
        });
    }

    /**
     * Opens a BRMWebPage with the url and title in its arguments; when this page is nested, the
     * parent fragment starts it so it lands on the parent's stack.
     */
    private void gotoTipPage(String title, String str) {
        BRMWebPage page=new BRMWebPage();
        Bundle bundle=new Bundle();
        bundle.putString("url", str);
        bundle.putString("title", title);
        page.setArguments(bundle);
        if(getParentFragment() != null){
            ((BRMBasePage) getParentFragment()).start(page);
        }else{
            start(page);
        }
    }

    private void initData() {
        // EventBus throws if the same subscriber is registered twice, so registration is checked
        // first; onDestroy unregisters.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
        // Camera address read from resources; the preview and download tasks connect to it.
        cameraIpAddress = getResources().getString(R.string.theta_ip_address);
        deviceWifiManager = new DeviceWifiManager(getContext());

        Bundle args = getArguments();
        if (args != null) {
            model = (BRMTaskModel) args.getSerializable("model");
            photoType = args.getInt("photoType");
            gate = (SWMCollectPage.SubwayStation.Gate) args.getSerializable("gate");
        }
        // The station folder and database are set up only when the task carries a subway; dbHelper
        // stays null otherwise.
        if (model != null && model.subway != null) {
            initDB();
        }
        // Without a model the page stops here: no title, no panorama options, no map position and
        // no loadData.
        if (model == null) {
            return;
        }

        // {地铁名称}-{出入口名称}-{出入口or周边}
        String title = model.subway.station_name + "-" + gate.name + "-";
        // The dashed guide and the shooting tips are shown only for the exit and entrance types;
        // type 25 keeps their default visibility.
        if (photoType == 23) {
            title += "地铁口(出)";
            tvTakeTips.setVisibility(View.VISIBLE);
            ivDash.setVisibility(View.VISIBLE);
        } else if (photoType == 24) {
            tvTakeTips.setVisibility(View.VISIBLE);
            ivDash.setVisibility(View.VISIBLE);
            title += "地铁口(入)";
        } else {
            title += "周边道路";
        }
        brmTitleBar.setTitleString(title);

        // Photos are shown as a single mono panorama with the VR widget's fullscreen, info and
        // stereo buttons turned off.
        paNormalOptions = new VrPanoramaView.Options();
        paNormalOptions.inputType = VrPanoramaView.Options.TYPE_MONO;
        vrPanoramaView.setFullscreenButtonEnabled(false);
        vrPanoramaView.setInfoButtonEnabled(false);
        vrPanoramaView.setStereoModeButtonEnabled(false);

        // Three cases pick the map position: a surrounding-road gate with connection geometry, a
        // gate with non-zero x and y, or, failing both, the station itself with no marker. Any
        // exception, such as a WKT ParseException, is ignored and loadData still runs.
        try {
            if (photoType == 25 && !TextUtils.isEmpty(gate.connectGeom)) {
                // 周边道路：取连接几何的点位置
                WKTReader reader = new WKTReader();
                Geometry geometry = reader.read(gate.connectGeom);
                // getCoordinate gives one point of the parsed geometry; its y is passed as
                // latitude and its x as longitude.
                Coordinate coordinate = geometry.getCoordinate();
                // The marker position is converted with MapUtil.MCTOLL, while the map centre on
                // the next line takes the raw coordinate.
                updateGateOvShow(MapUtil.MCTOLL(new LatLng(coordinate.y, coordinate.x)));
                control.setMapToDefaultView2(coordinate.y, coordinate.x);
            } else if (gate.x != 0 && gate.y != 0) {
                // Here the gate's x and y go to the marker as longitude and latitude unconverted.
                updateGateOvShow(new LatLng(gate.y, gate.x));
                control.setMapToDefaultView3(gate.y, gate.x);
            } else {
                control.setMapToDefaultView2(model.subway.y, model.subway.x);
            }
        } catch (Exception e) {
        }

        loadData();
    }

    /**
     * Keeps at most one gate marker: the old overlay is removed, and the red marker bitmap is
     * decoded once and reused on later calls.
     */
    public void updateGateOvShow(LatLng latLng) {
        if (gateOv != null) {
            gateOv.remove();
        }
        if (bitmapDescriptor == null) {
            bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(
                    BitmapFactory.decodeResource(getResources(),R.drawable.ic_marker_red));
        }
        OverlayOptions oo = new MarkerOptions().position(latLng).icon(bitmapDescriptor);
        gateOv = gateMap.getMap().addOverlay(oo);
    }

    private void initMapViewPassAgeWay() {
        // Reserves 145 dp at the bottom of the map and turns on POIs, zoom controls and the
        // location layer with the default arrow.
        gateMap.setPadding(0, 0, 0, ScreenUtils.dip2px(145,getContext()));
        gateMap.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);//普通地图
        gateMap.getMap().showMapPoi(true);//是否显示地图中的poi
        gateMap.showZoomControls(true);
        gateMap.getMap().setMyLocationEnabled(true);// 开启定位图层
        gateMap.getMap().setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL,true,null));
        // The map control is made only once; the compass sits 50 dp in from the right edge and 60
        // dp down from the top.
        if(control == null){
            control = new BusRichManMapViewControl(gateMap);
            control.setCompassEnable2(true);//设置指南针
            gateMap.getMap().setCompassPosition(new Point(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(50, getContext()), ScreenUtils.dip2px(60, getContext())));
        }
    }

    /**
     * When currentPath is empty it is filled from the gate's photo list: for the entry whose
     * photoType matches, each path overwrites the last, so photoPath ["a.png","b.png"] yields
     * "b.png". Buttons and panorama then follow whether a path was found.
     */
    private void loadData() {
        if (TextUtils.isEmpty(currentPath)) {
            for (SWMCollectPage.SubwayStation.PhotoType type : gate.gatePhotoTypeList) {
                if (type.photoType == photoType) {
                   for(String filePath : type.photoPath){
                       currentPath = filePath;
                   }
                }
            }
        }

        // Grey complete button and "拍摄" when no photo exists; blue and "重新拍摄" once one does,
        // matching the check in the tv_complete click.
        if (TextUtils.isEmpty(currentPath)) {
            tvComplete.setBackgroundResource(R.drawable.bg_common_grey);
            tvTakePhoto.setText("拍摄");
        } else {
            tvComplete.setBackgroundResource(R.drawable.bg_common_blue);
            tvTakePhoto.setText("重新拍摄");
        }

        if (TextUtils.isEmpty(currentPath)) {
            tvEmpty.setVisibility(View.VISIBLE);
            vrPanoramaView.setVisibility(View.GONE);
        } else {
            tvEmpty.setVisibility(View.GONE);
            vrPanoramaView.setVisibility(View.VISIBLE);
            try {
                // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, halving memory for
                // large panoramas; a decode or load failure is swallowed and leaves the view as it
                // was.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap image = BitmapFactory.decodeFile(BRMSDCardUtils.APP_SUBWAY_PATH + model.subway.id + "/image/" + currentPath, options);
                vrPanoramaView.loadImageFromBitmap(image, paNormalOptions);
            }catch (Exception e){

            }
        }
    }

    private void initDB() {
        initFile();
    }

    /**
     * Lays out APP_SUBWAY_PATH/<subway id>/ with subway.db and an image folder. A new station
     * folder gets the image folder, the database file, its tables and initial data; an existing
     * folder without subway.db gets only the database; when both exist the helper just opens the
     * file. If createNewFile throws, dbHelper is left unset.
     */
    private void initFile() {
        File filePath = new File(BRMSDCardUtils.APP_SUBWAY_PATH);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }

        File file = new File(filePath, model.subway.id);
        if (!file.exists()) {
            file.mkdirs();

            File dbFile = new File(file, "subway.db");
            File imageFile = new File(file, "image");
            // The image folder is created only in this first-time branch.
            imageFile.mkdirs();
            try {
                if (!dbFile.exists()) {
                    dbFile.createNewFile();
                    dbHelper = new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH + model.subway.id + "/subway.db", getActivity(), model.subway);
                    dbHelper.createTable();
                    dbHelper.initData(model.subway);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            File dbFile = new File(file, "subway.db");
            if (!dbFile.exists()) {
                try {
                    dbFile.createNewFile();
                    dbHelper = new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH + model.subway.id + "/subway.db", getActivity(), model.subway);
                    dbHelper.createTable();
                    dbHelper.initData(model.subway);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                dbHelper = new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH + model.subway.id + "/subway.db", getActivity(), model.subway);
            }
        }
    }

    /**
     * Fills a fresh SubwayStation from the database for the given station and gate; stations of
     * type 5 use the overload with the extra true flag.
     */
    private void findDataByDB(String subwayId, String gateId) {
        subwayStation = new SWMCollectPage.SubwayStation();
        if(model.subway.type == 5){
            dbHelper.findStationById(getActivity(), subwayId, gateId, subwayStation, true);
        }else{
            dbHelper.findStationById(getActivity(), subwayId, gateId, subwayStation);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        gateMap.onPause();
        // Rendering errors on pause are ignored so the rest of the pause still completes.
        try{
            vrPanoramaView.pauseRendering();
        }catch (Exception e){}
    }

    @Override
    public void onResume() {
        super.onResume();
        gateMap.onResume();
        vrPanoramaView.resumeRendering();
        if (deviceWifiManager.isConnecting()) {
            clContent.setVisibility(View.VISIBLE);
            tvReconnectTips.setVisibility(View.GONE);
            tvTakePhoto.setBackgroundResource(R.drawable.bg_common_commit);

            if(!showLiveView){
                connectSuccess();
            }
        } else {
            clContent.setVisibility(View.GONE);
            tvReconnectTips.setVisibility(View.VISIBLE);
            tvTakePhoto.setBackgroundResource(R.drawable.bg_common_grey);
        }
        doRequestPermission();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the map and undoes the EventBus registration made in initData.
        gateMap.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_location_gate:
                // Centres on the last location seen in onEventMainThread; before any location
                // event this is latitude 0, longitude 0.
                MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(new LatLng(mCurrentLat, mCurrentLon));
                gateMap.getMap().setMapStatus(update);
                break;
            case R.id.tv_reconnect_tips:
                showConnectDialog();
                break;
            case R.id.tv_take_photo:
                // A second tap within 1000 ms only shows a toast.
                if(ViewUtil.isFastClick(1000)){
                    BRMToast.showToast(getContext(), "点击太快");
                    return;
                }
                // Shooting needs the camera connection; otherwise the connection dialog is shown
                // instead.
                if (deviceWifiManager.isConnecting()) {
                    new ShootTask().execute();
                } else {
                    showConnectDialog();
                }
                break;
            case R.id.tv_complete:
                // Completion works only once a photo exists; it leaves through
                // onBackPressedSupport so the fragment result is set.
                if (!TextUtils.isEmpty(currentPath)) {
                    onBackPressedSupport();
                }
                break;
            case R.id.iv_refresh_preview:
                if (deviceWifiManager.isConnecting()) {
                    // 动画效果
                    final Animation operatingAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
                    ivRefreshPreview.setAnimation(operatingAnim);
                    ivRefreshPreview.startAnimation(operatingAnim);
                    restartPreview();
                } else {
                    showConnectDialog();

                }
                break;
        }

    }

    /**
     * 连接相机
     */
    private void showConnectDialog() {
        // Reuses the common dialog layout: the cancel button is relabelled "自动连接" and runs
        // connectWifiOld, the ensure button "手动连接" opens the system Wi-Fi settings. The dialog
        // cannot be dismissed without choosing one.
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.dialog_common, null);
        ((TextView) inflate.findViewById(R.id.text_content)).setText("请打开全景设备后选择连接方式");
        ((TextView) inflate.findViewById(R.id.tv_cancel)).setText("自动连接");
        ((TextView) inflate.findViewById(R.id.tv_cancel)).setBackgroundResource(R.drawable.bg_ensure);
        ((TextView) inflate.findViewById(R.id.tv_cancel)).setTextColor(0xffffffff);
        ((TextView) inflate.findViewById(R.id.tv_ensure)).setText("手动连接");
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setView(inflate).create();
        inflate.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                connectWifiOld();
            }
        });
        inflate.findViewById(R.id.tv_ensure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent);
            }
        });
        dialog.show();
    }

    /**
     * Starts a background thread that calls connectOld once a second until it succeeds or start is
     * cleared by connectSuccess or onBackPressedSupport.
     */
    private void connectWifiOld() {
        start = true;
        deviceWifiManager.startScan();
        new Thread(new Runnable() {
            @Override
            public void run() {
                int reScanCount = 0;
                while (start) {
                    if (deviceWifiManager.connectOld()) {
                        connectSuccess();
                        start = false;
                        break;
                    } else {
                        try {
                            Thread.sleep(1000);
                            reScanCount++;
                            // A fresh scan is started after every 10 failed attempts, that is at
                            // counts 10, 20, 30 and so on, about every ten seconds.
                            if (reScanCount % 10 == 0) {
                                deviceWifiManager.startScan();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * May be called from the polling thread, so the work is posted to the UI thread. The
     * connection is checked again for the view state, and showLiveView is reset so openLiveView
     * starts a new preview task.
     */
    public void connectSuccess() {
        liveView.post(new Runnable() {
            public void run() {
                if (deviceWifiManager.isConnecting()) {
                    clContent.setVisibility(View.VISIBLE);
                    tvReconnectTips.setVisibility(View.GONE);
                    tvTakePhoto.setBackgroundResource(R.drawable.bg_common_commit);
                } else {
                    clContent.setVisibility(View.GONE);
                    tvReconnectTips.setVisibility(View.VISIBLE);
                    tvTakePhoto.setBackgroundResource(R.drawable.bg_common_grey);
                }
                start = false;
                showLiveView = false;

                initPreview();
            }
        });
    }


    private void initPreview() {
        // 实时预览
        openLiveView();
    }

    // 开启实时预览
    public void openLiveView() {
        // Makes the call idempotent while a preview is wanted; connectSuccess resets the flag to
        // force a restart.
        if (showLiveView) {
            return;
        }
        showLiveView = true;
        // A previous task is cancelled so only one stream is opened at a time.
        if (livePreviewTask != null) {
            livePreviewTask.cancel(true);
        }
        livePreviewTask = new ShowLiveViewTask();
        livePreviewTask.execute(cameraIpAddress);
    }

    // 关闭实时预览
    public void closeLiveView() {
        if (!showLiveView) {
            return;
        }
        // Clearing the flag also stops the delayed restarts scheduled by the stream end listener
        // and LoadPhotoTask.
        showLiveView = false;
        if (livePreviewTask != null) {
            livePreviewTask.cancel(true);
        }
        if (liveView != null) {
            liveView.stopPlay();
        }
    }

    // 重新打开实时预览
    public void restartPreview() {
        // Unlike openLiveView this ignores showLiveView and always starts a new task; playback is
        // stopped only when an older task existed.
        if (livePreviewTask != null) {
            livePreviewTask.cancel(true);
            liveView.stopPlay();
        }
        livePreviewTask = new ShowLiveViewTask();
        livePreviewTask.execute(cameraIpAddress);
    }

    /**
     * Opens the camera's live MJPEG stream in the background, retrying until it connects or is
     * cancelled, and hands the stream to liveView on the UI thread.
     */
    private class ShowLiveViewTask extends AsyncTask<String, String, MJpegInputStream> {

        @Override
        protected MJpegInputStream doInBackground(String... hosts) {

            MJpegInputStream mis = null;
            // The connection is retried every 500 ms until the task is cancelled. Setting i to
            // 100000 ends the loop after a success. 100000 attempts at 500 ms each bound the
            // retrying to about 13.9 hours.
            for (int i = 0; i < 100000 && !isCancelled(); i++) {
                try {
                    publishProgress("start Live view");
                    // Each attempt makes a new HttpConnector for the host given to execute; any
                    // failure lands in the catch below.
                    InputStream is = new HttpConnector(hosts[0]).getLivePreview();
                    mis = new MJpegInputStream(is);
                    i = 100000;
                } catch (Exception e) {
                    // Views may only be touched on the UI thread, so the spinning icon is stopped
                    // by posting to it.
                    ivRefreshPreview.post(new Runnable() {
                        @Override
                        public void run() {
                            if (ivRefreshPreview != null) {
                                ivRefreshPreview.clearAnimation();
                            }
                        }
                    });
                    try {
                        // cancel(true) interrupts this sleep; the exception is caught and the loop
                        // condition then sees isCancelled and ends.
                        Thread.sleep(500);
                    } catch (Exception et) {
                        et.printStackTrace();
                    }
                }
            }
            // Null when the task was cancelled before a stream opened.
            return mis;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            for (String s : progress) {
            }
        }

        @Override
        protected void onPostExecute(MJpegInputStream result) {
            // AsyncTask skips onPostExecute for a cancelled task, so a replaced task never sets
            // the view's source.
            if (result != null) {
                liveView.setSource(result);
                liveView.setOnKeepRunListener(new MJpegView.OnKeepRunListener() {
                    @Override
                    public void onEnd() {
                        // When the stream ends, a new preview is tried one second later, but only
                        // while showLiveView is still true.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (showLiveView) {
                                    restartPreview();
                                }
                            }
                        }, 1000);
                    }
                });
            }

            if (ivRefreshPreview != null) {
                ivRefreshPreview.clearAnimation();
            }
        }
    }

    //开始拍照
    private class ShootTask extends AsyncTask<Void, Void, HttpConnector.ShootResult> {
        @Override
        protected void onPreExecute() {
            liveView.post(new Runnable() {
                public void run() {
                    BRMLoadingView.getInstance().showAtTime(60000);
                }
            });
        }

        @Override
        protected HttpConnector.ShootResult doInBackground(Void... params) {
            // 暂停实时图像
            liveView.setSource(null);
            // 开始拍照
            CaptureListener listener = new CaptureListener();
            // Same address as cameraIpAddress, read again from resources.
            HttpConnector camera = new HttpConnector(getResources().getString(R.string.theta_ip_address));
            return camera.takePicture(listener);
        }

        @Override
        protected void onPostExecute(HttpConnector.ShootResult result) {
            if (result == HttpConnector.ShootResult.FAIL_CAMERA_DISCONNECTED) {
                //拍照失败：断开连接
            } else if (result == HttpConnector.ShootResult.FAIL_STORE_FULL) {
                //拍照失败：满存
            } else if (result == HttpConnector.ShootResult.FAIL_DEVICE_BUSY) {
                //拍照失败：忙碌
            } else if (result == HttpConnector.ShootResult.SUCCESS){
                //成功
            }

        }

        /**
         * Collects capture events: onObjectChanged stores the id of the newly captured file,
         * onCompleted starts the download only if such an id arrived, and onError hides the
         * loading overlay.
         */
        private class CaptureListener implements HttpEventListener {
            private boolean imageAdd = false;
            private String latestCapturedFileId;

            public CaptureListener() {
            }

            @Override
            public void onObjectChanged(String latestCapturedFileId) {
                this.imageAdd = true;
                this.latestCapturedFileId = latestCapturedFileId;
            }

            @Override
            public void onCompleted() {
                // If the capture completes without reporting a new file, no download starts and
                // the overlay is not dismissed here.
                if (imageAdd == true) {    // ステータス更新か判断
                    // 下载图片
                    liveView.post(new Runnable() {
                        public void run() {
                            // Posting to liveView creates and executes the download task from the
                            // UI thread.
                            LoadPhotoTask task = new LoadPhotoTask(cameraIpAddress, latestCapturedFileId);
                            task.execute();
                        }
                    });
                }
            }

            @Override
            public void onCheckStatus(boolean newStatus) {
            }

            public void onError(String msg) {
                liveView.post(new Runnable() {
                    public void run() {
                        BRMLoadingView.getInstance().dismiss();
                    }
                });
            }
        }
    }

    /**
     * Downloads the captured image by file id, tracking received bytes against the reported size,
     * then checks that the bytes decode and passes them to saveImage.
     */
    private class LoadPhotoTask extends AsyncTask<Void, Object, ImageData> {
        private String fileId;
        private String cameraIpAddress;
        private long receivedDataSize = 0;
        private long fileSize;

        public LoadPhotoTask(String cameraIpAddress, String fileId) {
            // The constructor shows the 60000 ms loading overlay again for the download phase.
            BRMLoadingView.getInstance().showAtTime(60000);
            this.cameraIpAddress = cameraIpAddress;
            this.fileId = fileId;
        }

        @Override
        protected void onPreExecute() {

        }

        // 图像下载
        protected ImageData doInBackground(Void... params) {
            try {
                // 图像下载
                publishProgress("start to download image" + fileId);
                HttpConnector camera = new HttpConnector(cameraIpAddress);
                ImageData imageData = camera.getImage(fileId, new HttpDownloadListener() {
                    public void onTotalSize(long size) {
                        fileSize = size;
                    }

                    public void onDataReceived(int difSize) {
                        receivedDataSize += difSize;
                        // A size of 0 is skipped so the percentage below never divides by zero.
                        if (fileSize == 0) {

                        } else {
                            // Computed in long before the cast: 3,000,000 of 12,000,000 bytes
                            // gives 300,000,000 / 12,000,000 = 25.
                            int progress = (int) (receivedDataSize * 100 / fileSize);
                            publishProgress(progress);
                        }
                    }
                });
                publishProgress("finish to download");
                return imageData;
            } catch (Throwable t) {
                // Any Throwable, errors included, ends with null, which onPostExecute reports as a
                // failed shot.
                publishProgress(Log.getStackTraceString(t));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object... objects) {
            for (Object o : objects) {
                if (o instanceof Integer) {
                } else if (o instanceof String) {
                }
            }
        }

        // 图像下载完毕后的回调，画面显示
        @Override
        protected void onPostExecute(ImageData result) {
            // The live preview is restarted one second after the download whatever its outcome, if
            // a preview is still wanted.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (showLiveView) {
                        restartPreview();
                    }
                }
            }, 1000);
            if (result != null) {
                byte[] imageByte = result.getRawData();
                // Missing raw data or bytes that do not decode to a bitmap both show the retry
                // toast and hide the overlay before anything is written.
                if(imageByte == null){
                    BRMToast.showToast(getContext(), "拍摄失败，请重试，连续多次失败请重启设备");
                    BRMLoadingView.getInstance().dismiss();
                    return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                Bitmap image = BitmapFactory.decodeByteArray(imageByte, 0, imageByte.length, options);
                if(image == null){
                    BRMToast.showToast(getContext(), "拍摄失败，请重试，连续多次失败请重启设备");
                    BRMLoadingView.getInstance().dismiss();
                    return;
                }
                // 拍照成功
                saveImage(result, imageByte, image);
            } else {
                liveView.post(new Runnable() {
                    @Override
                    public void run() {
                        BRMToast.showToast(getContext(), "拍摄失败，请重试，连续多次失败请重启设备");
                        BRMLoadingView.getInstance().dismiss();
                    }
                });
            }
        }
    }

    /**
     * 检测权限
     */
    private void doRequestPermission() {
        // From Android M on, collects location and storage permissions that are not yet granted;
        // with none missing it returns, otherwise an explanation dialog either requests them or
        // leaves the page. It runs on every onResume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> list = new ArrayList<>();
            if (getActivity() != null && getActivity().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                list.add("android.permission.ACCESS_FINE_LOCATION");
            }

            if (getActivity() != null && getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                list.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }

            if (list.size() <= 0) {
                return;
            }

            new AlertDialog.Builder(getActivity()).setTitle("做任务信息收集提示")
                    .setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" +
                            "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n" +
                            "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n")
                    .setCancelable(false).setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissions(list.toArray(new String[list.size()]), INIT_REQUEST_PERMISSIONS);
                }
            }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressedSupport();
                }
            }).create().show();
        }
    }


    /**
     * Checks the actual permission state instead of grantResults; if either storage or fine
     * location is still missing the page is left, otherwise location is restarted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case INIT_REQUEST_PERMISSIONS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean storage = getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
                    boolean privacy = getActivity().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
                    if (!storage || !privacy) {
                        onBackPressedSupport();
                    } else {
                        //存储权限授予，定位授予，重新定位
                        BRMLocationManager.getInstance().restartLoc();
                    }
                }
                break;
        }
    }

    /**
     * Runs the write on an io thread and the result on the main thread. The downloaded bytes are
     * written under a millisecond-based name, a previous photo is replaced, the database and EXIF
     * GPS are updated, and the view is reloaded.
     */
    private void saveImage(ImageData imageData, byte[] image, Bitmap bitmap) {
        // 保存图片，及信息
        MRxUtils.createObservable(new MRxUtils.Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    // Names take the form <milliseconds>.png, unique per save as long as two saves
                    // don't fall in the same millisecond; a same-named file is deleted before
                    // writing.
                    String name = System.currentTimeMillis() + ".png";
                    String path = BRMSDCardUtils.APP_SUBWAY_PATH + model.subway.id + "/image/" + name;
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream out = new FileOutputStream(file);
                    out.write(image);
                    out.close();

                    // Retaking replaces the photo once the new one is written: the old database
                    // row is removed, and the file is deleted only if that removal succeeded, so a
                    // row never points at a deleted file.
                    if (!TextUtils.isEmpty(currentPath)) {
                        String deleteImagePath = BRMSDCardUtils.APP_SUBWAY_PATH + model.subway.id + "/image/" + currentPath;
                        boolean deleteSuccess = dbHelper.deletePhoto(currentPath);
                        if (deleteSuccess) {// 删除数据库图片成功，删除文件
                            BRMSDCardUtils.deleteFile(deleteImagePath);
                        }
                    }
                    // currentPath changes on the io thread here; loadData reads it on the main
                    // thread in the subscriber.
                    currentPath = name;

                    // A photo row links the new name to this gate's id and photoType.
                    dbHelper.insertintoPhotoDb(name, gate.id, photoType);

                    // For entrance photos the device's current location, converted with MCTOLL,
                    // becomes the gate's position; both values must exceed 1, so a near-zero
                    // position is never stored.
                    if (photoType == 24) {
                        LatLng llMc = new LatLng(BRMLocationManager.getInstance().getCurrentLocation().latitude, BRMLocationManager.getInstance().getCurrentLocation().longitude);
                        LatLng gcj2Mc = MapUtil.MCTOLL(llMc);
                        if (gcj2Mc.longitude > 1 && gcj2Mc.latitude > 1) {
                            dbHelper.updateGateGpsDb(gcj2Mc, gate);
                        }
                    }

                    // The saved file's EXIF GPS tags are updated from the panorama path.
                    ExifUtil.updateGpsInfoByPanorama(BRMSDCardUtils.APP_SUBWAY_PATH + model.subway.id + "/image/" + name);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                // The overlay is dismissed and the view refreshed in every case; false reports
                // that saving failed.
                return true;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean toll) throws Exception {
                        // Set whether or not the save worked, so leaving the page reports
                        // RESULT_OK after any attempt.
                        shouldRefresh = true;

                        BRMLoadingView.getInstance().dismiss();
                        if (!toll) {
                            BRMToast.showToast(getContext(), "保存失败");
                        }

                        // Reloads with the new currentPath, showing the fresh panorama and
                        // switching the buttons to the retake state.
                        loadData();
                    }
                });
    }


    @Override
    public boolean onBackPressedSupport() {
        // Preview and rendering are torn down between showing and dismissing the loading overlay;
        // errors during teardown are ignored so the page still closes.
        BRMLoadingView.getInstance().show();
        try{
            vrPanoramaView.pauseRendering();
            vrPanoramaView.shutdown();
            if (livePreviewTask != null) {
                livePreviewTask.cancel(true);
            }
            if (liveView != null) {
                liveView.stopPlay();
            }
        }catch (Exception e){}
        // Stops the connectWifiOld polling thread if it is running.
        start = false;

        BRMLoadingView.getInstance().dismiss();

        Bundle bundle = new Bundle();
        // RESULT_OK tells the caller a save was attempted; otherwise RESULT_CANCELED.
        setFragmentResult(shouldRefresh? RESULT_OK : RESULT_CANCELED, bundle);
        pop();

        // Returning true consumes the back press after this page has popped itself.
        return true;
    }

    /**
     * Runs on the main thread; the location is converted with convertMC2LL and pushed to the map's
     * location layer with the current heading and accuracy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BDLocation location) {
        double locData_Latitude = location.getLatitude();
        double locData_Longitude = location.getLongitude();

        LatLng latLng = MapUtil.convertMC2LL(new LatLng(locData_Latitude,locData_Longitude));
        mCurrentLat = latLng.latitude;
        mCurrentLon = latLng.longitude;
        mCurrentAccracy = location.getRadius();

        myLocationData = new MyLocationData.Builder()
                .accuracy(mCurrentAccracy)
                // 此处设置开发者获取到的方向信息，顺时针0-360
                .direction(mCurrentDirection).latitude(mCurrentLat)
                .longitude(mCurrentLon).build();
        try{
            gateMap.getMap().setMyLocationData(myLocationData);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 方向改变时进行刷新
     *
     * @param sensorEvent
     */
    @Subscribe
    public void onEventSensorChanged(SensorEvent sensorEvent) {
        double x = sensorEvent.values[0];
        if (Math.abs(x - lastX) > 1.0) {
            mCurrentDirection = (int) x;
            myLocationData = new MyLocationData.Builder()
                    .accuracy(mCurrentAccracy)
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(mCurrentDirection).latitude(mCurrentLat)
                    .longitude(mCurrentLon).build();
            gateMap.getMap().setMyLocationData(myLocationData);
            lastX = x;
        }
    }

}

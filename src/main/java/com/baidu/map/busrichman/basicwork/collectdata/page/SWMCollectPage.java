package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.app.AlertDialog;
import android.hardware.SensorManager;
import com.google.android.material.tabs.TabLayout;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.hitomi.tilibrary.transfer.Transferee;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subway data-collection screen.
 */
public class SWMCollectPage extends BRMBasePage implements View.OnClickListener {
    /**
     * This is static, so every instance of the page shares one model. It stays set after the page
     * goes away, until something assigns it again.
     */
    public static BRMTaskModel mModel;
    private static final int INIT_REQUEST_PERMISSIONS = 1;
    private static final int INIT_REQUEST_PERMISSIONS_CAMERA = 2;
    private static final int QUALITY = 90;
    private static final int STATION_PHOTO_RESULT = 100;
    private static final int PICK_CODE = 2001;
    // Capture tip text per photo type
    Map<Integer, String> captureTipMap = new HashMap<Integer, String>() {{
        put(0, "");
        put(1, "");
        put(2, "请拍摄地铁站出入口的全貌和名称标牌");
        put(3, "");
        put(4, "请拍摄清晰、完整的站层图、平面图或街区图，部分细节单张照片无法记录请拍摄多张");
        put(5, "");
        put(6, "");
        put(7, "");
        put(8, "");
        put(9, "");
        put(10, "");
        put(11, "请拍摄地铁站出入口周边信息标牌（附近道路和地点的信息标牌）。");
        put(12, "请在出入口前正对出入口方向手机横屏，开始顺时针360度旋转一周，拍摄至少6张照片，保证照片内容连续性。");
        put(13, "若出入口连通建筑物内部，请拍摄对应建筑物的名称标牌和开放时间信息");
        put(14, "");
        put(15, "");
        put(16, "");
        put(17, "");
        put(18, "请拍摄清晰、完整的票价信息，部分细节单张照片无法记录请拍摄多张，若站内不存在可不拍摄。");
        put(19, "若出入口周边存在施工等围挡情况，请按说明在相应的位置进行拍摄");
        put(20, "出行设施拍摄需清晰拍摄设施全貌与指示引导！");
        put(21, "需清晰拍摄设施对应的屏蔽门、屏蔽门号与同侧线路信息");
        put(22, "");
        put(23, "");
        put(24, "");
        put(25, "");
        put(26, "");
        put(27, "");
    }};
    protected Transferee transferee;
    private TextureMapView bmapView;
    private LinearLayout collect_view_add_station;
    private ImageView mark_setting;
    private BRMTitleBar brmTitleBar = null;
    /**
     * Stays null until a file path is assigned, so readers must check for null first.
     */
    private String tempFile = null;
    private int currentPhotoType = 0;
    private int currentPositionGate = 0;
    private ListPopupWindow listPopupWindow;
    private int swTaskType;
    TabLayout tablayout;
    private GateAdapter gateAdapter;
    private RecyclerView gateListView;
    private GatePassAgeWayAdapter gatePassAgeWayAdapter;
    private RecyclerView gatePassAgeWayListView;
    private PhotoTypeAdapter stationPhotoAdapter;
    private RecyclerView stationRecycleview;
    private PhotoTypeAdapter gatePhotoAdapter;
    private RecyclerView gatePhotoListView;
    private SubwayStation subwayStation;
    private String openTime;
    private String closeTime;
    /**
     * Starts as an empty string rather than null, so reading it before any price is entered needs
     * no null check.
     */
    private String subwayTicketPrice = "";
    private SubwayDBHelper dbHelper;
    private boolean stationPhoto = true;
    private SwLineAdapter swLineAdapter;
    private RecyclerView swLineRv;
    /**
     * Public and mutable, so code outside this class can move the selected line index. Readers
     * should not assume only this page changes it.
     */
    public int swLineIndex = 0;
    /**
     * Public for the same reason as swLineIndex. It starts at 0, the first facility.
     */
    public int swFacilityIndex = 0;
    private ScrollView scrollView;
	private int offset = 0;
	private float mCurrentAccracy;
	private double mCurrentLon = 0.0;
	private double mCurrentLat = 0.0;
	/**
	 * Starts at 90 until a new direction is assigned.
	 */
	private int mCurrentDirection = 90;
	private MyLocationData myLocationData;
	private SensorManager mSensorManager;
	/**
	 * Null until a position is assigned, unlike mCurrentLat and mCurrentLon, which start at 0.0.
	 */
	private LatLng currentLatLng = null;
	private Projection projection;
	private Overlay gateOv = null;
	/**
	 * Created empty here, so the overlay list is never null even before any overlay is drawn.
	 */
	private List<Overlay> ninkOv = new ArrayList<>();
	TextView btn_memo = null;
	private BitmapDescriptor bitmapDescriptor = null;
	private BitmapDescriptor bitmapDescriptorLine = null;
	private BitmapDescriptor bitmapDescriptorLineTwoWay = null;
	private BitmapDescriptor bitmapDescriptorStart = null;
	private BitmapDescriptor bitmapDescriptorEnd = null;
	private AlertDialog markDialog = null;
	private Map<String,Integer> mChosenFacility = new HashMap<>();
	/**
	 * Same as ninkOv: starts as an empty list, not null, so it can be iterated before anything is
	 * added.
	 */
	private List<Overlay> gatePassWayOvList = new ArrayList<>();
	private View icSubwayTicketPrice;
	private RelativeLayout rlSubwayTicketPrice;
	private RecyclerView subwayTicketPhotoRecycleView;
	private PhotoAdapter subwayTicketPhotoAdapter;
	private RelativeLayout task_rl;
	private RelativeLayout gate_r;
	private RelativeLayout station_r;
	private AlertDialog add_gate_dialog;
	private LinearLayout map_back_layout;
	private EditText edit_memo_info;
	private TextView transfer_memo;
	private Button btn_commit_memo;
	private RelativeLayout map_rl;
	private TextureMapView gate_conn_map;
	private ImageView btn_edit_memo;
	private TextView transfer_info;
	private EditText etSubwayPrice;
	private LinearLayout ll_compont_buttons;
	RelativeLayout tab_rl2;
	TabLayout tabLayout2;
	private TextView title2;
	private View view2;
	RelativeLayout tab_rl;
	private ImageView gateMylocation;
	View vgMemo;
	private LinearLayout collect_view_change_station;
	private LinearLayout collect_view_delete_station;
	private LinearLayout collect_view_gps_station;
	private ImageView collectViewChangTipsEdit;
	private ImageView collectViewGPSStationEdit;
	private ImageView stationMylocation;
	private ImageView transferMemoTipEdit;
	private AlertDialog transfer_dialog;
	/**
	 * This is a boxed Double, not a primitive. It starts at 0.0, so unboxing it is safe unless
	 * null is assigned later.
	 */
	private Double lastX= 0.0 ;
	private RelativeLayout passFacility;
}

/*
 * Runs the collection screen for one subway station task. It opens or creates a per-task SQLite
 * file under the app's subway folder and loads it into a SubwayStation object graph. It then shows
 * station, gate, facility and ticket-price sections, each filled by adapters that read that graph.
 * Edits from the gate dialogs, memos, transfer info, gate connections and photos go to
 * SubwayDBHelper first; the graph is then reloaded with findDataByDB and the new lists are handed
 * to the adapters through updateData. Photo capture goes through shoot, which sets page-wide
 * fields that onActivityResult or onFragmentResult read when the picture comes back, and the
 * selected gate is the shared index currentPositionGate.
 */
package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.basicwork.mapview.BusRichManMapViewControl;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.storage.SP;
import com.baidu.map.busrichman.framework.utils.AES;
import com.baidu.map.busrichman.framework.utils.BRMBitmapUtils;
import com.baidu.map.busrichman.framework.utils.BRMMD5Util;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.BRMSaveUtil;
import com.baidu.map.busrichman.framework.utils.CameraUtil;
import com.baidu.map.busrichman.framework.utils.ExifUtil;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.map.busrichman.framework.utils.ScreenUtils;
import com.baidu.map.busrichman.framework.utils.ViewUtil;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Projection;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressBarIndicator;
import com.hitomi.tilibrary.transfer.TransferConfig;
import com.hitomi.tilibrary.transfer.Transferee;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Subway data-collection screen.
 * 地铁采集主页面
 * Collection screen for one subway station task. It switches between station, gate, facility and
 * optional ticket-price sections through two mirrored tab bars, and writes edits to the local
 * SubwayDBHelper as they are made.
 * Collection page for subway station gates: adding, verifying, deleting and
 * locating gates, plus the page lifecycle and the permission request dialog.
 */
public class SWMCollectPage extends BRMBasePage implements View.OnClickListener {
    /**
     * Static, so a newly created instance replaces it when onCreateView reads the "taskModel"
     * argument. Nested adapters and listeners read it directly, some as SWMCollectPage.mModel, to
     * build image paths, DB arguments and tab rules.
     */
    public static BRMTaskModel mModel;//采集模型
    /**
     * Holds the same value as the literal request code 1 that doRequestPermission passes to
     * requestPermissions and that onRequestPermissionsResult tests for.
     */
    private static final int INIT_REQUEST_PERMISSIONS = 1;
    /**
     * Holds the same value as the literal request code 2 used for the camera permission request
     * and its result branch.
     */
    private static final int INIT_REQUEST_PERMISSIONS_CAMERA = 2;
    /**
     * Holds the same value as the quality literal 90 that onActivityResult passes to
     * BRMBitmapUtils.compressImage.
     */
    private static final int QUALITY = 90;
    /**
     * Holds the same value as the literal 100 given to CameraUtil.gotoCameraIntent in shootCamera;
     * onActivityResult reopens the camera when a result arrives with that code.
     */
    private static final int STATION_PHOTO_RESULT = 100;
    /**
     * Holds the same value as the literal 2001 passed to pickPhotoIntent in pickPic and tested in
     * onActivityResult to copy the picked image.
     */
    private static final int PICK_CODE = 2001;
    // Capture tip text per photo type
    Map<Integer, String> captureTipMap = new HashMap<Integer, String>() {{
        // Keys are the numeric photo types that getPhotoType returns; an empty string means no
        // tip. shootCamera passes the value as "captureTip" to CameraPage. For example, 周边道路 maps
        // to 12, whose entry asks for at least six overlapping shots taken in a full clockwise
        // turn.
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
    /**
     * Full-screen image viewer that PhotoAdapter opens when a thumbnail is tapped; it is created
     * once in onCreateView from the hosting activity.
     */
    protected Transferee transferee;
    // TextureMapView
    private TextureMapView bmapView;
    // 加口删口核实 增加点位
    private LinearLayout collect_view_add_station;
    private ImageView mark_setting;
    private BRMTitleBar brmTitleBar = null;
    /**
     * Holds a bare file name, not a path. The full path is APP_SUBWAY_PATH + task id + "/image/" +
     * tempFile. onSaveInstanceState stores it so a camera result can still find the file after the
     * page is recreated.
     */
    private String tempFile = null;//拍照时使用的临时读写文件
    /**
     * Also saved across recreation. In onActivityResult the value 4 skips the extra recompression
     * step, and the value is passed to CameraPage as "swPhotoType".
     */
    private int currentPhotoType = 0;//照片点类型，保存当前的照片type，用来判断返回照片的类别
    /**
     * Index into subwayStation.gateList. Handlers read it only after checking that the list is
     * non-empty. refreshGate resets it to 0 after gates are added or deleted, while refreshGate2
     * keeps it.
     */
    private int currentPositionGate = 0;//出入口的位置（当前选中闸机的位置）
    private ListPopupWindow listPopupWindow;
    /**
     * The shutter handlers set it to 1 for station photos, 2 for gate photos and 3 for facility
     * photos, and the ticket slot sets it to 4. It goes to CameraPage as "swTaskType".
     */
    private int swTaskType;//地铁任务类型：校正任务/信息采集任务
    TabLayout tablayout;
    private GateAdapter gateAdapter;
    private RecyclerView gateListView;
    private GatePassAgeWayAdapter gatePassAgeWayAdapter;
    private RecyclerView gatePassAgeWayListView;
    private PhotoTypeAdapter stationPhotoAdapter;
    private RecyclerView stationRecycleview;
    private PhotoTypeAdapter gatePhotoAdapter;
    private RecyclerView gatePhotoListView;
    /**
     * Replaced by a fresh object on every findDataByDB call. Adapters keep references to its old
     * lists, so each reload must be followed by updateData or a new adapter, or they keep showing
     * stale data.
     */
    private SubwayStation subwayStation;//车站信息类
    private String openTime;
    private String closeTime;
    /**
     * Price as last read from the DB. saveSubwayTicketPrice compares the input box against it and
     * writes only when the text differs.
     */
    private String subwayTicketPrice = "";//地铁票价
    private SubwayDBHelper dbHelper;//车站数据库操作类
    /**
     * Decides whose id onActivityResult stores a returned photo under. When true it is the station
     * id; when false it is the selected gate's id. Shutter taps and the ticket slot overwrite it
     * before each shot.
     */
    private boolean stationPhoto = true;//是否是车站采集任务
    private SwLineAdapter swLineAdapter;//站内路线适配器
    private RecyclerView swLineRv;
    /**
     * 拍照参数
     * Public and mutable, so code outside this class can move the selected line index. Readers
     * should not assume only this page changes it.
     */
    public int swLineIndex = 0;//拍摄的路线index
    /**
     * Set from PhotoTypeAdapter.fatherFacilityIndex on each shutter tap and sent to CameraPage, so
     * a facility photo is tied to the right entry of a line.
     */
    public int swFacilityIndex = 0;//拍摄的设施index
    private ScrollView scrollView;
	/**
	 * Set to 120 when the scroll listener swaps in the second tab bar and to 0 when it swaps back.
	 */
	private int offset = 0;
	private float mCurrentAccracy;
	private double mCurrentLon = 0.0;
	private double mCurrentLat = 0.0;
	/**
	 * Heading in degrees fed to MyLocationData; stays at 90 until onEventSensorChanged reports a
	 * change larger than one degree.
	 */
	private int mCurrentDirection = 90;
	/**
	 * Last location record pushed to both maps; rebuilt on each location fix and on each heading
	 * change.
	 */
	private MyLocationData myLocationData;
	private SensorManager mSensorManager;
	/**
	 * Null until the point-picking map is tapped. map_back_layout's handler uses null to mean no
	 * new point was chosen, and the gps button clears it before each visit.
	 */
	private LatLng currentLatLng = null;
	private Projection projection;
	/**
	 * The single gate marker on bmapView; updateGateOvShow removes it before adding the next one,
	 * so at most one marker shows.
	 */
	private Overlay gateOv = null;
	private List<Overlay> ninkOv = new ArrayList<>();
	TextView btn_memo = null;
	private BitmapDescriptor bitmapDescriptor = null;
	private BitmapDescriptor bitmapDescriptorLine = null;
	private BitmapDescriptor bitmapDescriptorLineTwoWay = null;
	private BitmapDescriptor bitmapDescriptorStart = null;
	private BitmapDescriptor bitmapDescriptorEnd = null;
	private AlertDialog markDialog = null;
	/**
	 * Keyed by line name and set to 0 for every line of the station in onCreateView.
	 */
	private Map<String,Integer> mChosenFacility = new HashMap<>();
	private List<Overlay> gatePassWayOvList = new ArrayList<>();//存放gate经过箭头时的路线提示，切换位置删除上个位置
	private View icSubwayTicketPrice;
	private RelativeLayout rlSubwayTicketPrice;
	private RecyclerView subwayTicketPhotoRecycleView;
	private PhotoAdapter subwayTicketPhotoAdapter;
	private RelativeLayout task_rl;
	private RelativeLayout gate_r;//门相连关系的大布局
	private RelativeLayout station_r;
	// 加口弹窗
	private AlertDialog add_gate_dialog;
	private LinearLayout map_back_layout;
	private EditText edit_memo_info;
	private TextView transfer_memo;
	private Button btn_commit_memo;
	private RelativeLayout map_rl;
	private TextureMapView gate_conn_map;
	private ImageView btn_edit_memo;
	private TextView transfer_info;
	private EditText etSubwayPrice;//地铁票价输入框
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
	// 地铁采集，多地图采集修改按钮
	private ImageView collectViewChangTipsEdit;
	private ImageView collectViewGPSStationEdit;
	private ImageView stationMylocation;
	private ImageView transferMemoTipEdit;//换乘备注修改按钮
	private AlertDialog transfer_dialog; //更改换乘信息的弹窗
	/**
	 * Last compass reading that was applied. Readings that differ from it by one degree or less
	 * are ignored, so the location arrow is not rebuilt on sensor noise.
	 */
	private Double lastX= 0.0 ;
	private RelativeLayout passFacility;

    /**
     * Dispatches the four gate toolbar buttons: add, verify, delete and pick position. Each one
     * except add does nothing when the station has no gates.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.collect_view_add_station: {
                StatService.onEvent(BRMApplication.getInstance(), "10808", "拍摄出入口-加口按钮点击", 1);

                View view_add_gate = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_gate, null);
                final EditText gate_name = (EditText) view_add_gate.findViewById(R.id.gate_name);
                TextView station_name = (TextView) view_add_gate.findViewById(R.id.station_name);
                Button add_gate_commit = (Button) view_add_gate.findViewById(R.id.add_gate_commit);
                TextView dialog_title = (TextView) view_add_gate.findViewById(R.id.dialog_title);
                dialog_title.setText("加口");
                // Shows the station the new gate will belong to; its station_id is copied into the
                // gate on commit.
                station_name.setText("当前地铁站：" + subwayStation.name);
                final RadioGroup kind = (RadioGroup) view_add_gate.findViewById(R.id.kind);
                final RadioGroup gate_status = (RadioGroup) view_add_gate.findViewById(R.id.gate_status);

                add_gate_dialog = new AlertDialog.Builder(getActivity()).setView(view_add_gate).create();
                add_gate_dialog.show();
                // 周期关闭的RadioButton ，开始时间，关闭时间

                final LinearLayout time_ll = (LinearLayout) view_add_gate.findViewById(R.id.time_ll);

                // Only the "closed" status needs a closing period, so the date row is shown for
                // status_close and hidden for any other choice.
                gate_status.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        switch (checkedId) {
                            case R.id.status_close:
                                time_ll.setVisibility(View.VISIBLE);
                                break;
                            default:
                                time_ll.setVisibility(View.GONE);
                                break;
                        }
                    }
                });

                final TextView closeStartTime = (TextView) view_add_gate.findViewById(R.id.open_startTime);
                final TextView closeEndTime = (TextView) view_add_gate.findViewById(R.id.open_endTime);
                final TextView closeMemo = (TextView) view_add_gate.findViewById(R.id.close_memo);

                // Cleared before the dialog is used so a new gate without dates is saved with
                // empty strings, not with dates left over from an earlier dialog. closeTime holds
                // the period's start and openTime its end.
                closeTime = "";
                openTime = "";

                // 使用默认时区和语言环境获得一个日历。
                Calendar c = Calendar.getInstance();
                // 初始化日期的选择器
                c.setTime(new Date());
                // The pickers below open at today's date; these three values are only used as the
                // starting position.
                final int year = c.get(Calendar.YEAR);
                // DatePickerDialog expects a zero-based month
                final int month = c.get(Calendar.MONTH);
                final int day = c.get(Calendar.DAY_OF_MONTH);
                closeStartTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // The picker reports a zero-based month, hence month + 1; a picked
                                // month index of 2 is written as "03", giving the yyyy-MM-dd
                                // layout.
                                closeTime = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth);
                                closeStartTime.setText(closeTime);
                            }
                        }, year, month, day);
                        datePickerDialog.show();
                    }
                });

                closeEndTime.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                // Same formatting as the start date, stored in openTime and later
                                // copied to gate.closeEndTime.
                                openTime = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth);
                                closeEndTime.setText(openTime);
                            }
                        }, year, month, day);
                        datePickerDialog.show();
                    }
                });

                add_gate_commit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the gate from the dialog fields. getKindType and getGateStatus
                        // return -1 when no radio button is checked, which checkGate then rejects.
                        // Status 1 marks a gate added on the device.
                        SubwayStation.Gate gate = new SubwayStation.Gate();
                        gate.kind = -1;
                        gate.station_status = -1;
                        gate.name = gate_name.getText().toString().trim();
                        gate.kind = gateAdapter.getKindType(kind.getCheckedRadioButtonId());
                        gate.station_status = gateAdapter.getGateStatus(gate_status.getCheckedRadioButtonId());
                        gate.status = 1;
                        gate.station_id = subwayStation.station_id;
                        gate.closeStartTime = closeTime;
                        gate.closeEndTime = openTime;
                        gate.closeMemo = closeMemo.getText().toString();
                        // checkGate needs a non-empty name, a kind and a status; the closing dates
                        // and memo are optional and not validated.
                        if (checkGate(gate)) {
                            dbHelper.insertintoGateDb(gate);
                            // refreshGate reloads the station from the DB and moves the selection
                            // back to the first gate, because the list has changed size.
                            gateAdapter.refreshGate();
                        } else {
                            BRMToast.showToast(getActivity(), "请填写完整出入口信息");
                        }
                        // The dialog closes on both paths, so input that fails the check is thrown
                        // away and the user must reopen it.
                        add_gate_dialog.cancel();
                    }
                });
                break;
            }
            case R.id.collect_view_change_station: {
                StatService.onEvent(BRMApplication.getInstance(), "10809", "地铁任务采集-核实按钮点击", 1);
                // Verify edits the gate selected when the button is tapped.
                if (subwayStation.gateList.size() > 0) {
                    // The position, list and old gate are captured when the dialog opens. A commit
                    // therefore targets this gate even if the selection changes while the dialog
                    // is open.
                    final int position = currentPositionGate;
                    final List<SubwayStation.Gate> list = subwayStation.gateList;
                    final SubwayStation.Gate oldGate = list.get(position);
                    View view_edit_gate = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_gate, null);
                    TextView dialog_title = (TextView) view_edit_gate.findViewById(R.id.dialog_title);
                    dialog_title.setText("核实出入口");
                    final EditText gate_name2 = (EditText) view_edit_gate.findViewById(R.id.gate_name);
                    final TextView station_name2 = (TextView) view_edit_gate.findViewById(R.id.station_name);
                    final Button add_gate_commit2 = (Button) view_edit_gate.findViewById(R.id.add_gate_commit);
                    station_name2.setText("当前地铁站：" + subwayStation.name);
                    final RadioGroup kind2 = (RadioGroup) view_edit_gate.findViewById(R.id.kind);
                    final RadioGroup gate_status2 = (RadioGroup) view_edit_gate.findViewById(R.id.gate_status);
                    final LinearLayout time_ll = (LinearLayout) view_edit_gate.findViewById(R.id.time_ll);

                    // Prefills from the stored gate. getKindTypeGroupId and getGateStatusGroupid
                    // return -1 for an unknown value, and RadioGroup.check(-1) clears the group,
                    // so such a gate opens with nothing selected.
                    gate_name2.setText(oldGate.name);
                    kind2.check(gateAdapter.getKindTypeGroupId(oldGate.kind));
                    gate_status2.check(gateAdapter.getGateStatusGroupid(oldGate.station_status));
                    // 2: gate is closed
                    if (oldGate.station_status == 2) {
                        time_ll.setVisibility(View.VISIBLE);
                    }
                    // Same rule as in the add dialog: the closing-period row is shown only while
                    // status_close is checked.
                    gate_status2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            switch (checkedId) {
                                case R.id.status_close:
                                    time_ll.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    time_ll.setVisibility(View.GONE);
                                    break;
                            }
                        }
                    });
                    final TextView closeStartTime2 = (TextView) view_edit_gate.findViewById(R.id.open_startTime);
                    final TextView closeEndTime2 = (TextView) view_edit_gate.findViewById(R.id.open_endTime);
                    final TextView closeMemo = (TextView) view_edit_gate.findViewById(R.id.close_memo);

                    // 配置原始的时间点
                    if (oldGate.closeStartTime != null && !oldGate.closeStartTime.isEmpty())
                        closeStartTime2.setText(oldGate.closeStartTime);
                    if (oldGate.closeEndTime != null && !oldGate.closeEndTime.isEmpty())
                        closeEndTime2.setText(oldGate.closeEndTime);
                    if (oldGate.closeMemo != null && !oldGate.closeMemo.isEmpty())
                        closeMemo.setText(oldGate.closeMemo);

                    // Seeded with the stored values so a commit without touching the pickers
                    // writes the existing dates back unchanged. Either may be null if the stored
                    // gate had null.
                    closeTime = oldGate.closeStartTime;
                    openTime = oldGate.closeEndTime;
                    // 使用默认时区和语言环境获得一个日历。
                    Calendar c = Calendar.getInstance();
                    // 初始化日期的选择器
                    c.setTime(new Date());
                    final int year = c.get(Calendar.YEAR);
                    // DatePickerDialog expects a zero-based month
                    final int month = c.get(Calendar.MONTH);
                    final int day = c.get(Calendar.DAY_OF_MONTH);
                    closeStartTime2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    closeTime = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth);
                                    closeStartTime2.setText(closeTime);
                                }
                            }, year, month, day);
                            datePickerDialog.show();
                        }
                    });

                    closeEndTime2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                    openTime = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth);
                                    closeEndTime2.setText(openTime);
                                }
                            }, year, month, day);
                            datePickerDialog.show();
                        }
                    });

                    // 打开弹窗
                    add_gate_dialog = new AlertDialog.Builder(getActivity()).setView(view_edit_gate).create();
                    add_gate_dialog.show();

                    add_gate_commit2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SubwayStation.Gate gate = new SubwayStation.Gate();
                            // Reuses the stored id so updateGateDb rewrites that row rather than
                            // creating a new gate.
                            gate.id = list.get(position).id;
                            gate.name = gate_name2.getText().toString().trim();
                            gate.kind = gateAdapter.getKindType(kind2.getCheckedRadioButtonId());
                            gate.station_status = gateAdapter.getGateStatus(gate_status2.getCheckedRadioButtonId());
                            gate.status = oldGate.status;
                            // 1: newly added, 2: changed
                            if (gate.status != 1)
                                gate.status = 2;
                            gate.station_id = subwayStation.station_id;

                            gate.closeStartTime = closeTime;
                            gate.closeEndTime = openTime;
                            gate.closeMemo = closeMemo.getText().toString();

                            if (checkGate(gate)) {
                                // The refresh only runs when the DB reports success. refreshGate2
                                // keeps currentPositionGate, the connection lines are redrawn, and
                                // the verify button's tip icon is re-evaluated.
                                if (dbHelper.updateGateDb(gate)) {
                                    BRMToast.showToast(getActivity(), "修改成功");
                                    gateAdapter.refreshGate2();
                                    drawMapGatePassWay();
                                    checkCollectTips();
                                }
                            } else {
                                BRMToast.showToast(getActivity(), "请填写完整信息");
                            }
                            add_gate_dialog.cancel();
                        }
                    });
                }
                break;
            }
            // Deletion requires a reason. Whitespace-only text counts as empty and only shows a
            // toast.
            case R.id.collect_view_delete_station:
                StatService.onEvent(BRMApplication.getInstance(), "10807", "拍摄出入口-删口按钮点击", 1);

                if (subwayStation.gateList.size() > 0) {
                    View view_delete_gate = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_delete_gate, null);
                    TextView station_name3 = (TextView) view_delete_gate.findViewById(R.id.station_name);
                    Button delete_gate_commit = (Button) view_delete_gate.findViewById(R.id.delete_gate_commit);
                    Button delete_gate_cancel = (Button) view_delete_gate.findViewById(R.id.cancel_delete_gate);
                    final EditText gate_memo = (EditText) view_delete_gate.findViewById(R.id.gate_memo);
                    station_name3.setText("当前地铁站：" + subwayStation.name);
                    final AlertDialog dialog2 = new AlertDialog.Builder(getActivity()).setView(view_delete_gate).create();
                    dialog2.show();

                    delete_gate_commit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (gate_memo.getText() != null && gate_memo.getText().toString().trim().length() > 0) {
                                // The gate id is read from currentPositionGate at commit time.
                                // After the DB call succeeds, the gate's photo paths are looked up
                                // and each file is removed from storage, then refreshGate resets
                                // the selection to the first gate.
                                if (dbHelper.delteGateByid(subwayStation.gateList.get(currentPositionGate).id, gate_memo.getText().toString())) {
                                    // get all picturePaths
                                    List<String> paths = dbHelper.findPathByid(subwayStation.id, subwayStation.gateList.get(currentPositionGate).id);
                                    for (String path : paths) {
                                        Log.d("deleteFile", "path: " + path);
                                        BRMSDCardUtils.deleteFile(path);
                                    }
                                    gateAdapter.refreshGate();
                                }
                            } else {
                                BRMToast.showToast(getActivity(), "必须填写删除原因");
                            }
                            dialog2.cancel();
                        }
                    });

                    delete_gate_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog2.cancel();
                        }
                    });
                }
                break;
            // Switches to the full-screen point-picking map. The connection map is paused while
            // bmapView is resumed, so only the visible map renders.
            case R.id.collect_view_gps_station:
                StatService.onEvent(BRMApplication.getInstance(), "10810", "拍摄出入口-选点按钮点击", 1);

                if (subwayStation.gateList.size() > 0) {
                    task_rl.setVisibility(View.GONE);
                    map_rl.setVisibility(View.VISIBLE);
                    gate_conn_map.onPause();
                    bmapView.setVisibility(View.VISIBLE);
                    bmapView.onResume();
                    // Cleared so that leaving without tapping follows the "not dragged" branch of
                    // map_back_layout's handler.
                    currentLatLng = null;
                    if (subwayStation.gateList.size() > 0) {
                        SubwayStation.Gate gate = subwayStation.gateList.get(currentPositionGate);

                        // Gates store latitude in y and longitude in x, so LatLng takes y first.
                        LatLng latLng = new LatLng(gate.y, gate.x);
                        updateGateOvShow(latLng);
                    }
                }
                break;
            default:
        }
    }

    /**
     * Keeps at most one gate marker on bmapView by removing the previous overlay before adding the
     * marker at the new point.
     */
    public void updateGateOvShow(LatLng latLng) {
        // 取消上次的覆盖物
        if (gateOv != null)
            gateOv.remove();

        //构建MarkerOption，用于在地图上添加Marker
        MarkerOptions option = new MarkerOptions()
                .position(latLng)
                .icon(bitmapDescriptor);

        //在地图上添加Marker，并显示
        gateOv = bmapView.getMap().addOverlay(option);
    }

    /**
     * task_rl is null when onCreateView returned early without a view, and then nothing else is
     * touched. Permissions are re-checked on every resume. Each map is resumed only when its
     * layout is showing: the connection map on the gate tab, bmapView while picking.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (task_rl == null) {
            return;
        }
        //申请定位和存储权限
        doRequestPermission();

        if (task_rl.getVisibility() == View.VISIBLE) {
            if ("拍摄出入口".equals(tablayout.getTabAt(tablayout.getSelectedTabPosition()).getText().toString())) {
                gate_conn_map.onResume();
            }
        }
        if (map_rl.getVisibility() == View.VISIBLE) {
            bmapView.onResume();
        }
    }

    /**
     * gate_conn_map is null when no view was built; otherwise both map views are paused together.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (gate_conn_map == null) {
            return;
        }
        gate_conn_map.onPause();
        bmapView.onPause();
    }

    /**
     * The map views are destroyed only if the view was built. The EventBus registration made in
     * initMapView is undone here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gate_conn_map != null) {
            gate_conn_map.onDestroy();
            bmapView.onDestroy();
        }
        //卸载绑定EventBus
        EventBus.getDefault().unregister(this);
    }

    /**
     * Collects the missing location and storage permissions from API 23 on. If any are missing, a
     * non-cancelable consent dialog appears: agreeing requests them with code 1, and refusing
     * leaves the page through onBackPressedSupport.
     */
    private void doRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> applyList = new ArrayList<>();
            if (this.getActivity() != null && this.getActivity().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                applyList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (this.getActivity() != null && this.getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                applyList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            int size = applyList.size();
            if (size > 0) {
                final String[] permissions = applyList.toArray(new String[applyList.size()]);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this.getActivity());
                alertDialog.setTitle("做任务信息收集提示")
                        .setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n"
                                + "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n"
                                + "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n")
                        .setCancelable(false)
                        .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SWMCollectPage.this.requestPermissions(permissions, 1);
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onBackPressedSupport();
                            }
                        });
                alertDialog.create().show();
            }
        }
    }

    /**
     * Returns true when the camera may be used, that is below API 23 or once CAMERA is granted.
     * Otherwise it shows the consent dialog, requests CAMERA with code 2 and returns false, so
     * shoot stops and the user has to tap the shutter again after granting.
     */
    private boolean doRequestCameraPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> needUsePermissions = new ArrayList<>();
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                needUsePermissions.add(Manifest.permission.CAMERA);
            }
            if(needUsePermissions.size() > 0){
                BRMToast.showToast(getActivity(),"需要拍照权限！");
                new AlertDialog.Builder(getActivity()).setTitle("做任务信息收集提示")
                        .setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" +
                                "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n" +
                                "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n")
                        .setCancelable(false).
                        setPositiveButton("同意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(needUsePermissions.toArray(
                                        new String[needUsePermissions.size()]),2);
                            }
                        }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressedSupport();
                    }
                }).create().show();
                return false;
            }
        }
        return true;
    }

    /**
     * Re-reads the real permission state rather than grantResults. For code 1 both storage and
     * location must be granted or the page is left; on success location is restarted so BDLocation
     * events begin reaching onEventMainThread. For code 2 a granted camera only shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 1){
            if (Build.VERSION.SDK_INT >= 23) {
                boolean canReadAndWrite =
                        (getActivity().checkSelfPermission
                                (Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                PackageManager.PERMISSION_GRANTED);
                boolean canAccessLoc =
                        (getActivity().checkSelfPermission
                                (Manifest.permission.ACCESS_FINE_LOCATION) ==
                                PackageManager.PERMISSION_GRANTED);
                if (!(canReadAndWrite && canAccessLoc)){
                    onBackPressedSupport();
                    return;
                }
                //权限设置完毕，开启定位
                BRMLocationManager.getInstance().restartLoc();
            }
        }else if(requestCode == 2){
            if(Build.VERSION.SDK_INT >= 23){
                boolean canTakePhoto = (getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED);
                if(canTakePhoto){
                    BRMToast.showToast(getActivity(),"授权成功");
                }
            }
        }
    }
    /**
     * Maps a photo title to the numeric type used as key by captureTipMap, PhotoAdapter's slot
     * limits, checkGate2 and the DB. The mapping is not in label order: 新路 gives 14, 关联建筑物信息 gives
     * 13, and 出行设施 gives 20.
     */
    public static int getPhotoType(String photoType){
        // unknown labels fall back to the "其他" type
        int resultType = 15;
        switch (photoType) {
            case "地铁线":
                resultType = 0;
                break;
            case "地铁站":
                resultType = 1;
                break;
            case "地铁口":
                resultType = 2;
                break;
            case "公交站":
                resultType = 3;
                break;
            case "站层图、平面图或街区图":
                resultType = 4;
                break;
            case "客服中心":
                resultType = 5;
                break;
            case "银行ATM":
                resultType = 6;
                break;
            case "自动售票机":
                resultType = 7;
                break;
            case "自动充值机":
                resultType = 8;
                break;
            case "便利店":
                resultType = 9;
                break;
            case "卫生间":
                resultType = 10;
                break;
            case "周边信息标牌":
                resultType = 11;
                break;
            case "周边道路":
                resultType = 12;
                break;
            case "新路":
                resultType = 14;
                break;
            case "关联建筑物信息":
                resultType = 13;
                break;
            case "屏蔽门与同侧线路信息":
                resultType = 21;
                break;
            case "AED":
                resultType = 16;
                break;
            case "母婴室":
                resultType = 17;
                break;
            case "施工等场景说明信息图片":
                resultType = 19;
                break;
            case "票价信息":
                resultType = 18;
                break;
            case "地铁票价信息":
                resultType = 22;
                break;
            case "地铁口(出)":
                resultType = 23;
                break;
            case "地铁口(入)":
                resultType = 24;
                break;
            case "周边道路全景":
                resultType = 25;
                break;
            case "名称和运营时间":
                resultType = 26;
                break;
            case "出行设施":
                resultType = 20;
                break;
            case "其他":
                resultType = 15;
                break;
            case "周边设施信息":
                resultType = 27;
                break;
        }
        return resultType;
    }
    /**
     * Stores the fields a camera round trip depends on; onCreateView restores them before building
     * anything, so a result arriving after recreation is filed correctly.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempFile",tempFile);
        outState.putInt("currentPhotoType",currentPhotoType);
        outState.putBoolean("stationPhoto",stationPhoto);
        outState.putInt("swTaskType",swTaskType);
    }

    /**
     * True when the text has more lines than the field may show at once, meaning the field needs
     * to scroll by itself.
     */
    private boolean canVerticalScroll(EditText editText) {
        return editText.getLineCount() > editText.getMaxLines();
    }

    /**
     * Order matters: saved state is restored first, then the model is read and initDB opens the
     * DB. Only then is the station loaded and the views built from it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            tempFile = savedInstanceState.getString("tempFile");
            currentPhotoType = savedInstanceState.getInt("currentPhotoType");
            stationPhoto = savedInstanceState.getBoolean("stationPhoto");
            swTaskType = savedInstanceState.getInt("swTaskType");
        }
        //增加提示
        if(!SP.getPublic().getBoolean("subway_tip",false)){
            SP.getPublic().put("subway_tip",true);
            AlertDialog.Builder dialog=new AlertDialog.Builder(getActivity())
                    .setTitle("做任务信息收集提示")
                    .setMessage("为了正常采集地铁站点信息我们需要收集以下信息：\n1.采集界面需要收集用户的实时定位\n" +
                            "2.采集页面需要使用到摄像头拍摄站点照片收集站点照片信息\n")
                    .setCancelable(false)
                    .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) { }
                    })
                    .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            SWMCollectPage.this.onBackPressedSupport();
                        }
                    });
            dialog.create().show();
        }
        Bundle mArguments = getArguments();
        if (mArguments != null) {
            mModel = (BRMTaskModel) mArguments.getSerializable("taskModel");
        }
        // Everything below reads subwayStation, which initDB and findDataByDB fill from mModel.
        // When the model or the database is missing, finish() is called and no view is built.
        if (mModel != null) {
            initDB(mModel);
        }
        if (mModel == null || dbHelper == null) {
            BRMToast.showToast(_mActivity, "任务加载失败");
            finish();
            return null;
        }

        // The marker icon and the two line textures (one-way and two-way) are loaded once and
        // reused by every overlay the maps draw.
        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker));
        bitmapDescriptorLine = BitmapDescriptorFactory.fromAsset("texture_road_routine.png");
        bitmapDescriptorLineTwoWay = BitmapDescriptorFactory.fromAsset("texture_road_routine_two_way.png");
        bitmapDescriptorEnd = BitmapDescriptorFactory.fromResource(R.drawable.icon_arrive_end);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        bitmapDescriptorStart = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_marker, opts));
        transferee = Transferee.getDefault(getActivity());
        if (mModel != null) {
            // Loads the station graph. Every line then gets a 0 entry in mChosenFacility, keyed by
            // line name.
            findDataByDB(mModel.subway.id, mModel.subway.station_id);
            for (SubwayStation.SwLine swLine : subwayStation.swLineList) {
                mChosenFacility.put(swLine.swLineName, 0);
            }
        }
        Log.d("aaaaaaaaaa", "" + subwayStation);
        View mRootView = inflater.inflate(R.layout.fragment_swmcollect_page, container, false);
        collect_view_change_station = (LinearLayout) mRootView.findViewById(R.id.collect_view_change_station);
        collectViewChangTipsEdit = (ImageView) mRootView.findViewById(R.id.collect_view_chang_tips_edit);
        collectViewGPSStationEdit = (ImageView) mRootView.findViewById(R.id.collect_view_gps_station_edit);
        transferMemoTipEdit = (ImageView) mRootView.findViewById(R.id.transfer_memo_Tip_edit);
        // The three tip icons are found just above, so these checks can run before the rest of the
        // layout is wired.
        checkCollectTips();
        checkCollectGPS();
        checkEditTransferMemo();
        collect_view_add_station = (LinearLayout) mRootView.findViewById(R.id.collect_view_add_station);
        collect_view_delete_station = (LinearLayout) mRootView.findViewById(R.id.collect_view_delete_station);
        collect_view_gps_station = (LinearLayout) mRootView.findViewById(R.id.collect_view_gps_station);

        collect_view_change_station.setOnClickListener(this);
        collect_view_add_station.setOnClickListener(this);
        collect_view_delete_station.setOnClickListener(this);
        collect_view_gps_station.setOnClickListener(this);

        map_rl = (RelativeLayout) mRootView.findViewById(R.id.map_rl);
        task_rl = (RelativeLayout) mRootView.findViewById(R.id.task_rl);
        bmapView = (TextureMapView) mRootView.findViewById(R.id.bmapView);
        map_back_layout = (LinearLayout) mRootView.findViewById(R.id.map_back_layout);
        stationMylocation = mRootView.findViewById(R.id.my_location_station);
        // Centres the point-picking map on the last location fix. Before any fix arrives,
        // mCurrentLat and mCurrentLon are still 0.0.
        stationMylocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng gpsLatLng = new LatLng(mCurrentLat, mCurrentLon);//目标定位点
                MapStatusUpdate msUpdate = MapStatusUpdateFactory.newLatLng(gpsLatLng);
                bmapView.getMap().setMapStatus(msUpdate);
            }
        });
        map_back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map_rl.setVisibility(View.GONE);
                task_rl.setVisibility(View.VISIBLE);
                //出入口地图退出的时候更新数据库
                if (subwayStation.gateList.size() > 0) {
                    // currentLatLng is non-null only after the map was dragged. It is cleared
                    // after saving so that the next visit starts as "not dragged". A new gate still
                    // at 0,0 stays there, unpicked, until a spot is tapped.
                    if (currentLatLng != null) {
                        // A tapped point is saved to the DB and to the in-memory gate, the tip
                        // icon and connection lines are refreshed, and currentLatLng is cleared.
                        dbHelper.updateGateGpsDb(currentLatLng, subwayStation.gateList.get(currentPositionGate));
                        subwayStation.gateList.get(currentPositionGate).x = currentLatLng.longitude;
                        subwayStation.gateList.get(currentPositionGate).y = currentLatLng.latitude;
                        checkCollectGPS();
                        currentLatLng = null;
                        drawMapGatePassWay();
                    } else if (subwayStation.gateList.get(currentPositionGate).x != 0 || subwayStation.gateList.get(currentPositionGate).y != 0) {//没有拖动过
                        // Without a tap, a gate that already has coordinates is confirmed by
                        // adding 1e-14 to each value. checkCollectGPS shows the tip only when the
                        // gate still equals the task's position exactly, so this small shift
                        // clears it. Near longitude 116 the step between doubles is about 1.4e-14,
                        // so the sum rounds to the next double and the equality no longer holds.
                        subwayStation.gateList.get(currentPositionGate).x = subwayStation.gateList.get(currentPositionGate).x + 0.00000000000001;
                        subwayStation.gateList.get(currentPositionGate).y = subwayStation.gateList.get(currentPositionGate).y + 0.00000000000001;
                        dbHelper.updateGateGpsDb(new LatLng(subwayStation.gateList.get(currentPositionGate).y,
                                subwayStation.gateList.get(currentPositionGate).x),
                                subwayStation.gateList.get(currentPositionGate));
                        checkCollectGPS();
                        drawMapGatePassWay();
                    }
                }

                // Hides and pauses bmapView, and resumes the connection map if the gate tab is
                // selected.
                pauseBmap();
            }
        });
        // Must run after bmapView is found. It also registers this page with EventBus, which
        // onDestroy undoes.
        initMapView();
        gate_conn_map = (TextureMapView) mRootView.findViewById(R.id.gate_conn_map);
        gateMylocation = mRootView.findViewById(R.id.gate_my_location);
        // Hidden at start; the second tab bar's gate branch shows it unless the task type is 2.
        gateMylocation.setVisibility(View.GONE);
        //定位到我当前位置
        gateMylocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng gpsLatLng = new LatLng(mCurrentLat, mCurrentLon);//目标定位点
                MapStatusUpdate msUpdate = MapStatusUpdateFactory.newLatLng(gpsLatLng);
                gate_conn_map.getMap().setMapStatus(msUpdate);
            }
        });
        //初始化出入口地图
        initMapViewPassAgeWay();

        //备注
        vgMemo = mRootView.findViewById(R.id.subway_bottom);
        ll_compont_buttons = (LinearLayout) mRootView.findViewById(R.id.ll_compont_buttons);
        btn_memo = (TextView) mRootView.findViewById(R.id.btn_memo);
        edit_memo_info = (EditText) mRootView.findViewById(R.id.edit_memo);
        btn_commit_memo = (Button) mRootView.findViewById(R.id.btn_commit_memo);
        edit_memo_info.setText(subwayStation.memo);
        // The pattern classes match a newline, comma or '|', or any character outside the Basic
        // Multilingual Plane (most emoji) or an unpaired surrogate. When one appears, a dialog
        // opens 800 ms later and confirming it clears the whole memo, not only the offending
        // character.
        edit_memo_info.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String editable = s.toString();
                if (!TextUtils.isEmpty(editable)) {
                    Pattern emoji = Pattern.compile("[\n,|]");
                    Pattern emoji2 = Pattern.compile("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]");
                    if (emoji.matcher(editable).find() || emoji2.matcher(editable).find()) {
                        edit_memo_info.postDelayed(() -> {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle("提示");
                            builder.setMessage("备注不能包含特殊字符");
                            builder.setCancelable(false);
                            builder.setPositiveButton("确定", (dialog, which) -> edit_memo_info.setText(""));
                            builder.show();
                        }, 800);

                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The memo button shows the saved station memo when there is one; otherwise it keeps the
        // layout's prompt text.
        if (subwayStation.memo != null && !subwayStation.memo.isEmpty()) {
            btn_memo.setText(subwayStation.memo);
        }

        btn_memo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the station section the memo is edited in a dialog with three fields. They
                // are stored as one string "floor;phone;memo".
                if (station_r.getVisibility() == View.VISIBLE) {
                    StatService.onEvent(BRMApplication.getInstance(), "10703", "拍摄地铁站-备注点击", 1);
                    View v2 = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_memo_station, null);
                    String floor = "";
                    String phone="";
                    String memo="";
                    // The string is split into the three fields only when it has exactly three
                    // parts. Any other memo, such as a free-text one without two semicolons, goes
                    // whole into the memo field.
                    if(subwayStation.memo!=null&&!subwayStation.memo.isEmpty()&&subwayStation.memo.split(";").length==3){
                        floor = subwayStation.memo.split(";")[0];
                        phone = subwayStation.memo.split(";")[1];
                        memo = subwayStation.memo.split(";")[2];
                    }else if(subwayStation.memo!=null){
                        memo=subwayStation.memo;
                    }
                    final EditText et_floor = (EditText) v2.findViewById(R.id.et_floor);
                    et_floor.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // 如果当前EditText可以在垂直方向进行滚动的话请求当前父布局不要拦截该事件
                            if (v.getId() == R.id.et_station_note) {
                                if (canVerticalScroll(et_floor)) {
                                    v.getParent().requestDisallowInterceptTouchEvent(true);
                                    if (event.getAction() == MotionEvent.ACTION_UP) {
                                        v.getParent().requestDisallowInterceptTouchEvent(false);
                                    }
                                }
                            }
                            // An ACTION_UP whose x falls within the right-hand drawable's width of
                            // the right edge counts as a tap on the arrow. The arrow flips to
                            // pull_up, the keyboard hides and the 地上/地下 list opens; returning true
                            // stops the field from taking the tap.
                            if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= et_floor.getWidth() - et_floor.getCompoundDrawables()[2].getBounds().width()) {
                                et_floor.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.pull_up), null);
                                hideSoftInput();
                                showListPopupWindow(et_floor);
                                return true;
                            }
                            return false;
                        }
                    });
                    EditText et_phone = (EditText) v2.findViewById(R.id.et_phone);
                    EditText et_memo = (EditText) v2.findViewById(R.id.et_memo);
                    Button save = (Button) v2.findViewById(R.id.memo_save);
                    et_floor.setText(floor);
                    et_phone.setText(phone);
                    et_memo.setText(memo);
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setView(v2)
                            .create();
                    alertDialog.show();
                    save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty field is stored as a single space, so every part stays
                            // non-empty and the string splits back into three. Floor "地上", empty
                            // phone and memo "x" give "地上; ;x".
                            String string = (!et_floor.getText().toString().isEmpty() ? et_floor.getText().toString() : " ") + ";" +
                                    (!et_phone.getText().toString().isEmpty() ? et_phone.getText().toString() : " ") + ";" +
                                    (!et_memo.getText().toString().isEmpty() ? et_memo.getText().toString() : " ");
                            // Strips supplementary and lone surrogate characters before the text
                            // is saved. Going through edit_memo_info keeps the saved and displayed
                            // values the same.
                            String replaceAll = string.replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", "");
                            edit_memo_info.setText(replaceAll);
                            if (dbHelper.updateGateOrStationMemo(edit_memo_info.getText().toString(), subwayStation.id, "subway_station")) {
                                BRMToast.showToast(getActivity(), "保存成功");
                                subwayStation.memo = edit_memo_info.getText().toString();
                                if (!subwayStation.memo.isEmpty()) {
                                    btn_memo.setText(subwayStation.memo);
                                } else {
                                    btn_memo.setText(R.string.subway_station_memo_tip);
                                }
                            } else {
                                BRMToast.showToast(getActivity(), "保存失败");
                            }
                            hideSoftInput();
                            alertDialog.dismiss();
                        }
                    });
                } else {
                    // On other sections the memo is edited inline: the button and toolbar are
                    // swapped for the edit box and commit button, and the keyboard is shown.
                    StatService.onEvent(BRMApplication.getInstance(), "10806", "拍摄出入口-问题与建议点击", 1);
                    edit_memo_info.setEnabled(true);
                    btn_commit_memo.setVisibility(View.VISIBLE);
                    ll_compont_buttons.setVisibility(View.GONE);
                    edit_memo_info.setVisibility(View.VISIBLE);
                    btn_memo.setVisibility(View.GONE);
                    edit_memo_info.setFocusable(true);
                    showSoftInput(edit_memo_info);
                }
            }
        });
        // The save target is chosen from which section is visible. Station and facility sections
        // write the station memo; the gate section writes the selected gate's memo and only when a
        // gate exists.
        btn_commit_memo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_memo_info.setEnabled(false);
                btn_commit_memo.setVisibility(View.GONE);
                // The gate toolbar returns only on the gate tab, matching what the tab listeners
                // show.
                if ("拍摄出入口".equals(tablayout.getTabAt(tablayout.getSelectedTabPosition()).getText().toString())) {
                    ll_compont_buttons.setVisibility(View.VISIBLE);
                }
                edit_memo_info.setVisibility(View.GONE);
                btn_memo.setVisibility(View.VISIBLE);
                //memo保存数据库
                if (station_r.getVisibility() == View.VISIBLE) {
                    if (dbHelper.updateGateOrStationMemo(edit_memo_info.getText().toString(), subwayStation.id, "subway_station")) {
                        BRMToast.showToast(getActivity(), "保存成功");
                        subwayStation.memo = edit_memo_info.getText().toString();
                        if (!subwayStation.memo.isEmpty()) {
                            btn_memo.setText(subwayStation.memo);
                        } else {
                            btn_memo.setText(R.string.subway_station_memo_tip);
                        }
                    } else {
                        BRMToast.showToast(getActivity(), "保存失败");
                    }
                    hideSoftInput();
                } else if (gate_r.getVisibility() == View.VISIBLE) {
                    if (subwayStation.gateList.size() > 0) {
                        if (dbHelper.updateGateOrStationMemo(edit_memo_info.getText().toString(),
                                subwayStation.gateList.get(currentPositionGate).id, "subway_gate")) {
                            subwayStation.gateList.get(currentPositionGate).memo = edit_memo_info.getText().toString();
                            BRMToast.showToast(getActivity(), "保存成功");
                            if (!subwayStation.gateList.get(currentPositionGate).memo.isEmpty()) {
                                btn_memo.setText(subwayStation.gateList.get(currentPositionGate).memo);
                            } else {
                                // Placeholder for an empty gate memo, built from the gate's name.
                                btn_memo.setText("留下" + subwayStation.gateList.get(currentPositionGate).name + "的问题与建议");
                            }
                        } else {
                            BRMToast.showToast(getActivity(), "保存失败");
                        }
                    }
                    hideSoftInput();
                } else if (passFacility.getVisibility() == View.VISIBLE) {
                    if (dbHelper.updateGateOrStationMemo(edit_memo_info.getText().toString(), subwayStation.id, "subway_station")) {
                        BRMToast.showToast(getActivity(), "保存成功");
                        subwayStation.memo = edit_memo_info.getText().toString();
                        if (!subwayStation.memo.isEmpty()) {
                            btn_memo.setText(subwayStation.memo);
                        } else {
                            btn_memo.setText("请记录出行设施拍摄的问题与建议");
                        }
                    } else {
                        BRMToast.showToast(getActivity(), "保存失败");
                    }
                    hideSoftInput();
                }
            }
        });

        transfer_memo = (TextView) mRootView.findViewById(R.id.transfer_memo);
        // Edits whether the station is a transfer station. transfer_type 0 is no transfer, 1 is
        // in-station and 2 is out-of-station, matching the three radio buttons.
        transfer_memo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatService.onEvent(BRMApplication.getInstance(), "10601", "地铁任务采集-换乘情况核实按钮", 1);
                final View v2 = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_transfer, null);
                final RadioGroup radioGroup = (RadioGroup) v2.findViewById(R.id.check_transfer_type);
                final EditText transfer_memo_edit = (EditText) v2.findViewById(R.id.transfer_memo_edit);
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // The memo box is disabled when 'no transfer' is chosen, since that case
                        // needs no text.
                        transfer_memo_edit.setEnabled(checkedId != R.id.transfer_no);
                    }
                });
                radioGroup.check(subwayStation.transfer_type == 0 ? R.id.transfer_no : (subwayStation.transfer_type == 1 ? R.id.transfer_in : R.id.transfer_out));
                transfer_memo_edit.setText(subwayStation.transfer_memo);
                Button transfer_commit = (Button) v2.findViewById(R.id.transfer_commit);
                transfer_dialog = new AlertDialog.Builder(getActivity())
                        .setView(v2)
                        .create();
                transfer_dialog.show();
                transfer_commit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        subwayStation.transfer_memo = transfer_memo_edit.getText().toString().trim();
                        subwayStation.transfer_type = (radioGroup.getCheckedRadioButtonId() == R.id.transfer_no ? 0 : (radioGroup.getCheckedRadioButtonId() == R.id.transfer_in ? 1 : 2));

                        // A transfer station must have a memo; 'no transfer' may be saved with an
                        // empty one.
                        if (subwayStation.transfer_memo.isEmpty() && subwayStation.transfer_type != 0) {
                            BRMToast.showToast(getActivity(), "必须填写换乘信息");
                        } else {
                            //sqlite数据库更新换乘
                            if (dbHelper.updateTransferTypeandMemo(subwayStation.transfer_memo, subwayStation.transfer_type)) {
                                checkEditTransferMemo();
                                BRMToast.showToast(getActivity(), "修改成功");
                                if (subwayStation.transfer_type == 0) {
                                    transfer_info.setText("非换乘站");
                                } else {
                                    transfer_info.setText((subwayStation.transfer_type == 1 ? "站内换乘 " : "站外换乘") + " " + SWMCollectPage.mModel.subway.transfer_line_name);
                                }
                                transfer_dialog.cancel();
                            }
                        }
                    }
                });
            }
        });
        //构建tab
        tablayout = (TabLayout) mRootView.findViewById(R.id.tablayout);
        tablayout.addTab(tablayout.newTab().setText("拍摄地铁站"));
        tablayout.addTab(tablayout.newTab().setText("拍摄出入口"));
        tablayout.addTab(tablayout.newTab().setText("拍摄出行设施"));
        if (subwayStation.uploadTicketPrice == 1) {
            tablayout.addTab(tablayout.newTab().setText("地铁票价"));
        }
        tabLayout2 = (TabLayout) mRootView.findViewById(R.id.tablayout2);
        tabLayout2.addTab(tabLayout2.newTab().setText("拍摄地铁站"));
        tabLayout2.addTab(tabLayout2.newTab().setText("拍摄出入口"));
        tabLayout2.addTab(tabLayout2.newTab().setText("拍摄出行设施"));
        if (subwayStation.uploadTicketPrice == 1) {
            tabLayout2.addTab(tabLayout2.newTab().setText("地铁票价"));
        }
        tab_rl = (RelativeLayout) mRootView.findViewById(R.id.tab_rl);
        tab_rl2 = (RelativeLayout) mRootView.findViewById(R.id.tab_rl2);
        station_r = (RelativeLayout) mRootView.findViewById(R.id.station_r);
        gate_r = (RelativeLayout) mRootView.findViewById(R.id.gate_r);
        passFacility = (RelativeLayout) mRootView.findViewById(R.id.pass_facility_r);
        rlSubwayTicketPrice = mRootView.findViewById(R.id.rl_subway_ticket);
        icSubwayTicketPrice = mRootView.findViewById(R.id.subway_price_il);
        // Shows one section for the chosen label and then selects the same position in tabLayout2.
        // Selecting a tab that is already selected reports a reselection, not a selection, so the
        // two listeners do not keep calling each other.
        tablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String text = tab.getText().toString();
                if ("拍摄地铁站".equals(text)) {
                    StatService.onEvent(BRMApplication.getInstance(), "10602", "地铁任务采集-拍摄地铁站tab点击", 1);
                    btn_memo.setText(R.string.subway_station_memo_tip);
                    edit_memo_info.setText(subwayStation.memo);
                    edit_memo_info.clearFocus();
                    btn_commit_memo.setVisibility(View.GONE);
                    gate_r.setVisibility(View.GONE);
                    passFacility.setVisibility(View.GONE);
                    rlSubwayTicketPrice.setVisibility(View.GONE);
                    station_r.setVisibility(View.VISIBLE);
                    hideSoftInput();
                    ll_compont_buttons.setVisibility(View.GONE);
                    vgMemo.setVisibility(View.VISIBLE);
                } else if ("拍摄出入口".equals(text)) {
                    StatService.onEvent(BRMApplication.getInstance(), "10603", "地铁任务采集-拍摄出入口tab点击", 1);
                    edit_memo_info.setEnabled(false);
                    edit_memo_info.setVisibility(View.GONE);
                    btn_commit_memo.setVisibility(View.GONE);
                    btn_memo.setVisibility(View.VISIBLE);
                    if (subwayStation.gateList.size() > 0) {
                        // The prompt names the gate. A non-empty stored memo then replaces it, and
                        // the edit box is loaded with that memo.
                        btn_memo.setText("留下" + subwayStation.gateList.get(currentPositionGate).name + "的问题与建议");
                        if (!subwayStation.gateList.get(currentPositionGate).memo.isEmpty()) {
                            btn_memo.setText(subwayStation.gateList.get(currentPositionGate).memo);
                        }
                        edit_memo_info.setText(subwayStation.gateList.get(currentPositionGate).memo);
                        edit_memo_info.clearFocus();
                        btn_commit_memo.setVisibility(View.GONE);
                    }
                    gate_r.setVisibility(View.VISIBLE);
                    station_r.setVisibility(View.GONE);
                    passFacility.setVisibility(View.GONE);
                    rlSubwayTicketPrice.setVisibility(View.GONE);

                    hideSoftInput();
                    ll_compont_buttons.setVisibility(View.VISIBLE);
                    // The connection map lives in the gate section, so it is resumed whenever that
                    // tab is chosen.
                    gate_conn_map.onResume();
                    vgMemo.setVisibility(View.VISIBLE);
                } else if ("拍摄出行设施".equals(text)) {
                    gate_r.setVisibility(View.GONE);
                    station_r.setVisibility(View.GONE);
                    passFacility.setVisibility(View.VISIBLE);
                    rlSubwayTicketPrice.setVisibility(View.GONE);
                    vgMemo.setVisibility(View.GONE);
                } else {
                    gate_r.setVisibility(View.GONE);
                    station_r.setVisibility(View.GONE);
                    passFacility.setVisibility(View.GONE);
                    rlSubwayTicketPrice.setVisibility(View.VISIBLE);
                    vgMemo.setVisibility(View.GONE);
                }
                tabLayout2.getTabAt(tab.getPosition()).select();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Mirror listener for the second bar shown while scrolled down. It sets section visibility
        // much like the first and, on the gate tab, also decides the my-location button's
        // visibility. It ends by selecting the same position in the first bar.
        tabLayout2.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String text = tab.getText().toString();
                if ("拍摄地铁站".equals(text)) {
                    edit_memo_info.setEnabled(false);
                    edit_memo_info.setVisibility(View.GONE);
                    btn_commit_memo.setVisibility(View.GONE);
                    btn_memo.setVisibility(View.VISIBLE);
                    gate_r.setVisibility(View.GONE);
                    rlSubwayTicketPrice.setVisibility(View.GONE);
                    station_r.setVisibility(View.VISIBLE);
                    hideSoftInput();
                    ll_compont_buttons.setVisibility(View.GONE);
                    btn_memo.setText(R.string.subway_station_memo_tip);
                    edit_memo_info.setText(subwayStation.memo);
                    edit_memo_info.clearFocus();
                    btn_commit_memo.setVisibility(View.GONE);
                } else if ("拍摄出入口".equals(text)) {
                    if (subwayStation.gateList.size() > 0) {
                        btn_memo.setText("留下" + subwayStation.gateList.get(currentPositionGate).name + "的问题与建议");
                        if (!subwayStation.gateList.get(currentPositionGate).memo.isEmpty()) {
                            btn_memo.setText(subwayStation.gateList.get(currentPositionGate).memo);
                        }
                        edit_memo_info.setText(subwayStation.gateList.get(currentPositionGate).memo);
                        edit_memo_info.clearFocus();
                        btn_commit_memo.setVisibility(View.GONE);
                    }

                    gate_r.setVisibility(View.VISIBLE);
                    station_r.setVisibility(View.GONE);
                    rlSubwayTicketPrice.setVisibility(View.GONE);
                    hideSoftInput();
                    ll_compont_buttons.setVisibility(View.VISIBLE);
                    gate_conn_map.onResume();
                    if (SWMCollectPage.mModel.subway.type == 2) { //不展示我的位置icon
                        gateMylocation.setVisibility(View.GONE);
                    } else {
                        gateMylocation.setVisibility(View.VISIBLE);
                    }
                } else if ("拍摄出行设施".equals(text)) {
                    gate_r.setVisibility(View.GONE);
                    station_r.setVisibility(View.GONE);
                    passFacility.setVisibility(View.VISIBLE);
                    rlSubwayTicketPrice.setVisibility(View.GONE);
                    edit_memo_info.setEnabled(false);
                    edit_memo_info.setVisibility(View.GONE);
                    btn_commit_memo.setVisibility(View.GONE);
                    btn_memo.setText("请记录出行设施拍摄的问题与建议");
                } else {
                    gate_r.setVisibility(View.GONE);
                    station_r.setVisibility(View.GONE);
                    passFacility.setVisibility(View.GONE);
                    rlSubwayTicketPrice.setVisibility(View.VISIBLE);
                    edit_memo_info.setEnabled(false);
                    edit_memo_info.setVisibility(View.GONE);
                    btn_commit_memo.setVisibility(View.GONE);
                    btn_memo.setText("请记录出行设施拍摄的问题与建议");
                }
                // Keeps the first bar in step; the same reselection rule ends the exchange here.
                tablayout.getTabAt(tab.getPosition()).select();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        collect_view_gps_station.setVisibility(View.VISIBLE);

        scrollView = mRootView.findViewById(R.id.scroll_rl);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    Log.d("scroll: ", "scrollY: " + scrollY);
                    // For task types 1 and 4 the bars swap when scrollY passes 200 and swap back
                    // below 130. The gap stops flicker: at scrollY 150 the current bar stays
                    // either way.
                    if (mModel.subway.type == 1 || mModel.subway.type == 4) {
                        if (scrollY > 200
                                && tabLayout2.getVisibility() == View.GONE) {
                            tabLayout2.setVisibility(View.VISIBLE);
                            tab_rl2.setVisibility(View.VISIBLE);
                            tablayout.setVisibility(View.GONE);
                            tab_rl.setVisibility(View.GONE);
                            offset = 120;
                        }
                        if (scrollY < 130
                                && tabLayout2.getVisibility() == View.VISIBLE) {
                            tabLayout2.setVisibility(View.GONE);
                            tab_rl2.setVisibility(View.GONE);
                            tablayout.setVisibility(View.VISIBLE);
                            tab_rl.setVisibility(View.VISIBLE);
                            offset = 0;
                        }
                    }
                }
            });
        }

        // Must come after the ticket-price include is found, since initUi reads its input box and
        // photo list.
        initUi(mRootView);
        ViewUtil.showLocationRightAlert(_mActivity, this);

        //根据SubType判断展示采集的数量
        if (mModel != null && mModel.subway != null) {
            if (mModel.subway.type == 1) {
                tablayout.removeTabAt(2);
                tabLayout2.removeTabAt(2);
            } else if (mModel.subway.type == 2) {
                tablayout.removeTabAt(2);
                tabLayout2.removeTabAt(2);
                tablayout.removeTabAt(0);
                tabLayout2.removeTabAt(0);
                gate_conn_map.setVisibility(View.GONE);
                gatePassAgeWayListView.setVisibility(View.GONE);
                view2.setVisibility(View.GONE);
                title2.setVisibility(View.GONE);
                gateMylocation.setVisibility(View.GONE);
            } else if (mModel.subway.type == 3) {
                tablayout.removeTabAt(1);
                tabLayout2.removeTabAt(1);
                tablayout.removeTabAt(0);
                tabLayout2.removeTabAt(0);
            }
            tablayout.getTabAt(0).select();
            tabLayout2.getTabAt(0).select();
        } else {
            gateMylocation.setVisibility(View.GONE);
        }

        return mRootView;
    }

    /**
     * Shows the edit hint on the verify button while the selected gate still lacks a kind or
     * status (-1). Any exception is only logged, so a bad index leaves the icon as it was.
     */
    private void checkCollectTips() {
        try {
            int ctSize = subwayStation.gateList.size();
            if (ctSize > 0) {
                if (currentPositionGate < ctSize) {
                    SubwayStation.Gate gate = subwayStation.gateList.get(currentPositionGate);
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

    /**
     * Shows the position hint while the selected gate still sits exactly on the task-supplied
     * position at the same index. When the task has no position for that index, the hint shows
     * while the gate is at 0,0. For example, gate index 3 with two task positions and x = y = 0
     * shows the hint.
     */
    private void checkCollectGPS() {
        try {
            int ctSize = subwayStation.gateList.size();
            if (ctSize > 0) {
                if (currentPositionGate < ctSize) {
                    SubwayStation.Gate gate = subwayStation.gateList.get(currentPositionGate);
                    if (mModel.subway.gatePositons.size() <= currentPositionGate) {
                        if (gate.x == 0 && gate.y == 0) {
                            collectViewGPSStationEdit.setVisibility(View.VISIBLE);
                        } else {
                            collectViewGPSStationEdit.setVisibility(View.GONE);
                        }
                        return;
                    }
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
        // Checks for the column first because an older DB file may lack it. Without the column the
        // hint stays hidden; with it, the hint shows until the stored check value is 1.
        boolean fieldExist = dbHelper.isFieldExist("subway_station", "transfer_check");
        if (!fieldExist) {
            transferMemoTipEdit.setVisibility(View.GONE);
        } else {
            int check = dbHelper.findSubwayCheckStatusById(subwayStation.id);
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
        // Zero-pads both parts; hour 9 and minute 5 become "09:05".
        StringBuffer sb = new StringBuffer();
        sb.append(String.format("%02d", t1) + ":" + String.format("%02d", t2));
        return sb.toString();
    }

    private void initMapViewPassAgeWay() {

        // The 145 dp bottom padding keeps the map's controls clear of the bottom area. The compass
        // is placed 50 dp from the right edge and 60 dp from the top.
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
        // Centres on the task's station; latitude (y) goes first.
        bMapViewControl.setMapToDefaultView2(mModel.subway.y, mModel.subway.x);
    }

    /**
     * Clears the previous connection overlays and then draws one dotted line for each candidate
     * gate whose correlationids maps the selected gate's id to 1. The two-way texture is used when
     * the selected gate also has any entry for the other gate. A marker goes at each end, and
     * every overlay is kept in gatePassWayOvList for the next clear.
     */
    private void drawMapGatePassWay() {
        if (subwayStation.gateList.size() == 0) {
            return;
        }
        if (gatePassWayOvList.size() > 0) {
            for (Overlay overlay : gatePassWayOvList) {
                overlay.remove();
            }
        }
        gatePassWayOvList.clear();

        SubwayStation.Gate gate = subwayStation.gateList.get(currentPositionGate);
        for (SubwayStation.Gate gateConnected : gate.correlationGates) {
            Integer connection = gateConnected.correlationids.get(gate.id);
            if (connection != null && connection == 1) {
                BitmapDescriptor bitmapDescriptorLine2 = bitmapDescriptorLine;
                if (gate.correlationids.get(gateConnected.id) != null) {
                    bitmapDescriptorLine2 = bitmapDescriptorLineTwoWay;
                }

                //在地图上绘制线路
                List<LatLng> points = new ArrayList<LatLng>();
                points.add(new LatLng(gate.y, gate.x));
                points.add(new LatLng(gateConnected.y, gateConnected.x));
                //设置PolylineOption中的textureIndex
                List<Integer> index = new ArrayList<>();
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
        // Compares points in hundredths of an arcsecond, so 1 degree is 360000 units and nearby
        // points count as equal. The same point gives 0, and a north-south pair gives 0 or 180.
        // Otherwise a spherical angle is taken from the arc distance. From (0,0) to (0,1) the arc
        // is 1 degree and asin(sin 1° / sin 1°) gives 90, which no quadrant rule changes, so due
        // east is 90.
        double lat1 = latLngStart.latitude;
        double lng1 = latLngStart.longitude;
        double lat2 = latLngEnd.latitude;
        double lng2 = latLngEnd.longitude;

        int s_lat1 = (int) (lat1 * 3600 * 100 + 0.5);
        int s_lat2 = (int) (lat2 * 3600 * 100 + 0.5);
        int s_lng1 = (int) (lng1 * 3600 * 100 + 0.5);
        int s_lng2 = (int) (lng2 * 3600 * 100 + 0.5);

        double radLat1 = Math.toRadians(lat1);
        double radLng1 = Math.toRadians(lng1);
        double radLat2 = Math.toRadians(lat2);
        double radLng2 = Math.toRadians(lng2);

        double angle = 0.0;
        if (s_lat1 == s_lat2 && s_lng1 == s_lng2) {
            return 0.0;
        }
        if (s_lng1 == s_lng2) {
            if (s_lat1 > s_lat2)
                angle = 180;
        } else {
            double dLng = radLng2 - radLng1;
            //两点间的球面角距
            double arc = Math.acos(Math.sin(radLat2) * Math.sin(radLat1) + Math.cos(radLat2) * Math.cos(radLat1) * Math.cos(dLng));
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

    /**
     * Location fixes arrive through EventBus on the main thread. Each one goes through
     * MapUtil.convertMC2LL and updates the stored position, accuracy and both maps' location
     * layers. Map errors are only logged, so a fix that arrives after the maps are gone does not
     * crash.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BDLocation bdLocation) {
        //坐标转换后更新定位数据
        LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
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
        try {
            bmapView.getMap().setMyLocationData(myLocationData);
            gate_conn_map.getMap().setMyLocationData(myLocationData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the point-picking map. A tap on empty map or on a POI becomes currentLatLng and
     * moves the single gate marker there. The location layer and EventBus registration happen
     * here, so location events start only after this call.
     */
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
        EventBus.getDefault().register(this);
    }

    /**
     * 传感器监听事件，用于改变自己的角度
     *
     * @param event
     */
    @Subscribe
    public void onEventSensorChanged(SensorEvent event) {
        // values[0] is the heading. Only a change of more than one degree rebuilds the location
        // record. Only bmapView is updated; the connection map gets headings with the next
        // location fix.
        double x = event.values[0];
        if (Math.abs(x - lastX) > 1.0) {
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
        // Builds a new graph on every call instead of updating the old one, then copies the ticket
        // price so an empty value becomes "".
        subwayStation = new SubwayStation();
        dbHelper.findStationById(getActivity(), id, like_type, subwayStation);
        if (TextUtils.isEmpty(subwayStation.ticketPrice)) {
            subwayTicketPrice = "";
        } else {
            subwayTicketPrice = subwayStation.ticketPrice;
        }
    }

    /**
     * Builds the title, transfer label, back handling and all lists from subwayStation, so it must
     * run after findDataByDB.
     */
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
                // The typed price is saved before leaving. Back first closes the point-picking map
                // if it is open; otherwise the page finishes.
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
        // Shares the station's gate list until refreshGate replaces it.
        gateAdapter = new GateAdapter(subwayStation.gateList, getActivity());
        gateListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        gateListView.setAdapter(gateAdapter);
        //gate photos
        gatePhotoListView = (RecyclerView) contentView.findViewById(R.id.gatePhoto_list);
        // The gate photo adapter exists only when a gate exists. refreshGate and refreshGate2
        // create it later if gates are added.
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
        // The cursor is placed at the end of the stored price so typing continues it.
        etSubwayPrice.setText(!TextUtils.isEmpty(subwayStation.ticketPrice) ? subwayStation.ticketPrice : "");
        etSubwayPrice.setSelection(etSubwayPrice.getText().length());
        //票价最多保留一位小数
        etSubwayPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps at most one digit after the dot. "12.34" (dot at 2, two digits) is cut to
                // "12.3"; that setText runs the watcher again, which then finds one digit and
                // stops. A dot typed first, as "." or ".5", becomes "0.".
                try {
                    String temp = s.toString();
                    int posDot = temp.indexOf(".");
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
        if (subwayStation.gateList.size() > 0) {
            gatesPass = subwayStation.gateList.get(currentPositionGate).correlationGates;
        }

        gatePassAgeWayListView = contentView.findViewById(R.id.connect_gate_list);
        view2 = contentView.findViewById(R.id.view2);
        title2 = contentView.findViewById(R.id.title2);
        gatePassAgeWayListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        gatePassAgeWayAdapter = new GatePassAgeWayAdapter(gatesPass, getActivity());
        gatePassAgeWayListView.setAdapter(gatePassAgeWayAdapter);
        drawMapGatePassWay();
    }


    /**
     * 设置票价照片列表
     */
    public void setSubwayTicket() {

        // Rebuilt after every photo result because findDataByDB replaces uploadTicketPhoto. Type
        // 22 gives the adapter six slots.
        subwayTicketPhotoAdapter = new PhotoAdapter(getContext(), subwayStation.uploadTicketPhoto.photoPath, 22, subwayTicketPhotoRecycleView);
        subwayTicketPhotoRecycleView.setAdapter(subwayTicketPhotoAdapter);
        //点击票价照片项拍照
        subwayTicketPhotoAdapter.setitemClick(new RecyclerViewItemClick() {
            @Override
            public void onItemClick() {
                // Six photos is the limit here as well; at six the adapter shows no add slot, and
                // the check also covers a tap that reaches this point.
                int size = subwayStation.uploadTicketPhoto.photoPath.size();
                if (size >= 6) {
                    BRMToast.showToast(getActivity(), "最多只能上传6张图片");
                } else {
                    // Type 22 marks the returned photo as a ticket photo, the same type given to
                    // the adapter; like other station photos it is saved under the station id.
                    currentPhotoType = 22;
                    swTaskType = 4;
                    stationPhoto = true;
                    tempFile = System.currentTimeMillis() + ".png";
                    shoot(22);
                }
            }
        });
    }

    /**
     * 检查出入口采集信息
     *
     * @param gate
     * @return true:信息完整
     */
    private boolean checkGate(SubwayStation.Gate gate) {
        // Name, kind and status must all be set; the result does not depend on photos, dates or
        // position.
        SubwayStation.Gate g = gate;
        boolean result = true;
        if (g.name.isEmpty() || g.kind == -1 || g.station_status == -1) {
            result = false;
        }
        return result;
    }

    /**
     * 检查出入口采集信息(include 出入口照片)
     *
     * @param gate
     * @return true:信息完整
     */
    private boolean checkGate2(SubwayStation.Gate gate) {
        // Stricter than checkGate: it also needs at least one 地铁口 photo (type 2) and at least six
        // 周边道路 photos (type 12). It drives the gate's done tick and decides whether two gates may
        // be connected.
        SubwayStation.Gate g = gate;
        boolean result = true;
        if (g.name.isEmpty() || g.kind == -1 || g.station_status == -1) {
            result = false;
        }
        for (SubwayStation.PhotoType pt : g.gatePhotoTypeList) {
            if (pt.photoType == 2 && (pt.photoPath.size() == 0)) {
                result = false;
            }
            if (pt.photoType == 12 && (pt.photoPath.size() < 6)) {
                result = false;
            }
        }
        return result;
    }

    /**
     * 拍摄照片
     *
     * @param photoType
     */
    private void shootCamera(int photoType) {

        // Defaults to true, so the rule dialog shows until the user taps 已知晓 once.
        boolean showTip = SP.getPublic().getBoolean("subway_photo_tip", true);

        // For 周边道路 on task type 2 the first time, the rule dialog leads to the system camera with
        // request code 100. onActivityResult then files the photo and reopens the camera for the
        // next shot.
        if (photoType == 12 && showTip && mModel.subway.type == 2) {
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.item_photo_rule, null);
            TextView info = (TextView) layout.findViewById(R.id.info);
            info.setText("背对出入口，从右侧旋转拍照，至少6张，方位间隔至少45度");
            ImageView image = (ImageView) layout.findViewById(R.id.image);
            info.setTextColor(Color.RED);
            image.setImageResource(R.drawable.near_road_0);
            AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("拍照规范提示").setView
                    (layout).setNegativeButton("取消", null).setPositiveButton("已知晓", new DialogInterface
                    .OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SP.getPublic().put("subway_photo_tip", false);
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    currentPhotoType = photoType;
                    tempFile = System.currentTimeMillis() + ".png";
                    File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" +
                            tempFile);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    CameraUtil cu = new CameraUtil();
                    cu.gotoCameraIntent(getActivity(), SWMCollectPage.this, file, 100);
                }
            }).create();
            dialog.show();
            return;
        }
        // Normal route: the photo's state goes to CameraPage in a bundle and comes back through
        // onFragmentResult with request code 10001.
        currentPhotoType = photoType;
        tempFile = System.currentTimeMillis() + ".png";
        File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + tempFile);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        //跳转拍照
        Bundle data = new Bundle();
        data.putSerializable("model", mModel);
        data.putString("captureTip", captureTipMap.get(currentPhotoType));
        data.putBoolean("stationPhoto", stationPhoto);
        data.putInt("swTaskType", swTaskType);
        data.putInt("swPhotoType", currentPhotoType);
        data.putInt("currentPositionGate", currentPositionGate);
        data.putInt("swLineIndex", swLineIndex);
        data.putInt("swFacilityIndex", swFacilityIndex);
        data.putSerializable("swStation", subwayStation);
        // Facility photos (type 20) allow two per slot and screen-door photos (type 21) allow six;
        // other types send no limit.
        if (currentPhotoType == 20) {
            data.putInt("maxPhotoSize", 2);
        } else if (currentPhotoType == 21) {
            data.putInt("maxPhotoSize", 6);
        }
        CameraPage cp = new CameraPage();
        cp.setArguments(data);
        startForResult(cp, 10001);
    }

    /**
     * 拍照入口
     *
     * @param photoType
     */
    private void shoot(final int photoType) {
        // 申请相机权限
        if (!doRequestCameraPermission()) {
            return;
        }
        // Only the construction (19) and ticket (22) photo types may come from the gallery. The
        // other types go straight to the camera after the permission check.
        if (photoType != 19 && photoType != 22) {
            shootCamera(photoType);
            return;
        }
        // 底部弹框：选择拍照或相册
        final Context context = getActivity();
        final Dialog mChosePhotoDialog = new Dialog(getContext(), R.style.umeng_socialize_popup_dialog_anim);
        View viewKind;
        viewKind = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bottom_select, null);
        int width = context.getResources().getDisplayMetrics().widthPixels;
        mChosePhotoDialog.addContentView(viewKind, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        mChosePhotoDialog.getWindow().setGravity(Gravity.BOTTOM);
        mChosePhotoDialog.setCancelable(true);
        mChosePhotoDialog.setCancelable(true);
        mChosePhotoDialog.setCanceledOnTouchOutside(true);
        mChosePhotoDialog.show();
        View fromCamera = viewKind.findViewById(R.id.fromCamera);
        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChosePhotoDialog.dismiss();
                // The ticket camera path fills the bundle itself so it can force swTaskType 4 and
                // a six-photo limit; it does not set stationPhoto.
                if (photoType == 22) {
                    // 直接进入拍照页面，最多6张
                    currentPhotoType = 22;
                    swTaskType = 4;
                    tempFile = System.currentTimeMillis() + ".png";
                    File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + tempFile);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    //跳转拍照
                    Bundle data = new Bundle();
                    data.putSerializable("model", mModel);
                    data.putString("captureTip", captureTipMap.get(currentPhotoType));
                    data.putBoolean("stationPhoto", stationPhoto);
                    data.putInt("swTaskType", swTaskType);
                    data.putInt("swPhotoType", currentPhotoType);
                    data.putInt("currentPositionGate", currentPositionGate);
                    data.putInt("swLineIndex", swLineIndex);
                    data.putInt("swFacilityIndex", swFacilityIndex);
                    data.putSerializable("swStation", subwayStation);
                    data.putInt("maxPhotoSize", 6);
                    CameraPage cp = new CameraPage();
                    cp.setArguments(data);
                    startForResult(cp, 10001);
                    return;
                }
                shootCamera(photoType);
            }
        });
        View cancle = viewKind.findViewById(R.id.cancle);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mChosePhotoDialog.dismiss();
            }
        });
        View fromGallery = viewKind.findViewById(R.id.fromGallery);
        fromGallery.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mChosePhotoDialog.dismiss();
                pickPic(photoType);
            }
        });
    }

    /**
     * 相册
     *
     * @param photoType
     */
    private void pickPic(int photoType) {
        // The picked image is copied under a new name in onActivityResult, so tempFile and the
        // type are set before the picker opens.
        currentPhotoType = photoType;
        tempFile = System.currentTimeMillis() + ".png";
        File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + tempFile);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        CameraUtil cu = new CameraUtil();
        cu.pickPhotoIntent(getActivity(), this, 2001, false, 1, 1);
    }

    private void initDB(final BRMTaskModel model) {
        initFile(model);
    }

    /**
     * Opens the task's DB file under APP_SUBWAY_PATH/<task id>/subway.db, creating folders as
     * needed. A new file gets its tables and is seeded from the task's subway data; an existing
     * file is only opened. If creating the file throws, dbHelper stays null and onCreateView
     * reports the failure.
     */
    private void initFile(BRMTaskModel model) {
        File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        File file2 = new File(file, mModel.subway.id);
        if (!file2.exists()) {
            file2.mkdirs();
            File file3 = new File(file2, "subway.db");
            File file4 = new File(file2, "image");
            file4.mkdirs();
            try {
                if (!file3.exists()) {
                    file3.createNewFile();
                    dbHelper = new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/subway.db", getActivity(), mModel.subway);
                    dbHelper.createTable();
                    dbHelper.initData(mModel.subway);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            File file3 = new File(file2, "subway.db");
            if (!file3.exists()) {
                try {
                    file3.createNewFile();
                    dbHelper = new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/subway.db", getActivity(), mModel.subway);
                    dbHelper.createTable();
                    dbHelper.initData(mModel.subway);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                dbHelper = new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/subway.db", getActivity(), mModel.subway);
            }
        }
    }

    @Override
    public boolean onBackPressedSupport() {
        saveSubwayTicketPrice();
        if (map_rl.getVisibility() == View.VISIBLE) {
            map_rl.setVisibility(View.GONE);
            task_rl.setVisibility(View.VISIBLE);
            pauseBmap();
        } else {
            BRMSaveUtil.getInstance().setNeedRefresh(false);
            finish();
        }
        return true;
    }

    /**
     * 保存票价
     */
    public void saveSubwayTicketPrice() {
        // Writes only when the text differs from the price loaded at the last findDataByDB, and
        // only if the DB and model exist.
        if (etSubwayPrice.getText().toString() != null && (!subwayTicketPrice.equals(etSubwayPrice.getText()
                .toString()))) {
            if (dbHelper != null && mModel != null) {
                dbHelper.updateSubwayTicketPrice(etSubwayPrice.getText().toString(), mModel.subway.id);
            }
        }
    }

    /**
     * 暂停地图
     */
    public void pauseBmap() {
        // Closes the point-picking map and hands rendering back to the connection map when the
        // gate tab is selected.
        bmapView.onPause();
        bmapView.setVisibility(View.GONE);
        if ("拍摄出入口".equals(tablayout.getTabAt(tablayout.getSelectedTabPosition()).getText().toString())) {
            gate_conn_map.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            //照片
            String picPath = BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + tempFile;

            final File file = new File(picPath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (requestCode == 2001) {
                BRMToast.showToast(getActivity(), "照片选择成功");
                ArrayList<String> mSelectPath = data.getStringArrayListExtra("picker_result"); //选择的图片
                try {
                    BRMBitmapUtils.compressImage(mSelectPath.get(0).toString(), picPath, 90);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            //保存
            try {
                // Type 4 (station plans) skips this second compression; other types are
                // recompressed in place at quality 90.
                if (currentPhotoType != 4) {
                    BRMBitmapUtils.compressImage(picPath, picPath, 90);
                }
                // Station and ticket photos are stored under the station id, gate photos under the
                // selected gate's id.
                if (stationPhoto) {
                    //车站拍摄
                    dbHelper.insertintoPhotoDb(tempFile, mModel.subway.station_id, currentPhotoType);
                } else {
                    dbHelper.insertintoPhotoDb(tempFile, subwayStation.gateList.get(currentPositionGate).id,
                            currentPhotoType);
                }
                findDataByDB(mModel.subway.id, mModel.subway.station_id);
                stationPhotoAdapter.updateData(subwayStation.stationPhotoTypeList);
                stationPhotoAdapter.notifyDataSetChanged();
                gateAdapter.refreshGate2();
                if (subwayStation.gateList.size() > 0) {
                    gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList);
                    gatePhotoAdapter.notifyDataSetChanged();
                }
                setSubwayTicket();
                ExifUtil.updateGpsInfo(picPath);
            } catch (Exception e) {
                e.printStackTrace();
                // A failed save is reported to the analytics helper, and the page stays on its
                // current data.
                MTJUtils.markImageSavaFail(getActivity(), "公交");
            }

            //跳转拍照页面
            if (requestCode == 100) {
                BRMToast.showToast(getActivity(), "拍照成功");
                shootCamera(currentPhotoType);
                BRMToast.showToast(getActivity(), "可继续拍照");
            }

        }
    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle bundle) {
        if (requestCode == 10001
                && resultCode == 20000) {
            findDataByDB(mModel.subway.id, mModel.subway.station_id);
            stationPhotoAdapter.updateData(subwayStation.stationPhotoTypeList);
            stationPhotoAdapter.notifyDataSetChanged();
            gateAdapter.refreshGate2();
            if (subwayStation.gateList.size() > 0) {
                gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList);
                gatePhotoAdapter.notifyDataSetChanged();
            }
            swLineAdapter.updateData(subwayStation.swLineList);
            swLineAdapter.notifyDataSetChanged();
            setSubwayTicket();
        }
    }

    @Override
    public void onPageInVisible() {
        super.onPageInVisible();
        hideSoftInput();
    }

    @Override
    public void onSupportVisible() {
        super.onSupportVisible();
    }

    /**
     * Edits the linked-building details of the selected gate: name, floor, times and memo. Stored
     * values prefill the fields, and saving writes the gate through updateGateDb.
     */
    private void showDialog() {
        if (subwayStation.gateList.size() == 0) {
            BRMToast.showToast(getActivity(), "没有出入口信息");
            return;
        }
        View viewKind = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_update_gate_market, null);
        markDialog = new AlertDialog.Builder(getActivity()).setView(viewKind).create();
        final EditText markname = (EditText) viewKind.findViewById(R.id.mark_name);
        final EditText markfloor = (EditText) viewKind.findViewById(R.id.gate_floor);
        final TextView markStartTime = (TextView) viewKind.findViewById(R.id.mark_startTime);
        final TextView markEndTime = (TextView) viewKind.findViewById(R.id.mark_endTime);
        final EditText markMemo = (EditText) viewKind.findViewById(R.id.mark_memo);
        final SubwayStation.Gate gate = subwayStation.gateList.get(currentPositionGate);
        if (gate.markname != null && (!gate.markname.isEmpty())) {
            markname.setText(gate.markname);
        }
        if (gate.floor != null && (!gate.floor.isEmpty())) {
            markfloor.setText(gate.floor);
        }
        if (gate.markStartTime != null && (!gate.markStartTime.isEmpty())) {
            markStartTime.setText(gate.markStartTime);
        }
        if (gate.markEndTime != null && (!gate.markEndTime.isEmpty())) {
            markEndTime.setText(gate.markEndTime);
        }
        if (gate.marketMemo != null && (!gate.marketMemo.isEmpty())) {
            markMemo.setText(gate.marketMemo);
        }
        Button btn = (Button) viewKind.findViewById(R.id.gate_mark_save);

        markStartTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String timeText = markStartTime.getText().toString();
                int hour = 0;
                int min = 0;
                // Only a 5-character "HH:mm" value is parsed; any other text opens the picker at
                // 00:00.
                if (timeText.length() == 5 && timeText.contains(":")) {
                    String[] time = timeText.split(":");
                    hour = Integer.parseInt(time[0]);
                    min = Integer.parseInt(time[1]);
                }
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), TimePickerDialog
                        .THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) { // 修改日期时间文本
                        String time = getTimeOfhourandMinute(hourOfDay, minute);
                        markStartTime.setText(time);
                    }

                }, hour, min, true) {
                    // Clearing focus before the dialog's own click handling lets a value still
                    // being typed into the picker be applied before onTimeSet runs.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog instanceof TimePickerDialog) {
                            ((TimePickerDialog) dialog).getWindow().getDecorView().clearFocus();
                        }
                        super.onClick(dialog, which);
                    }

                };
                timePickerDialog.show(); // 显示定时器控件
            }
        });
        markEndTime.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String timeText = markEndTime.getText().toString();
                int hour = 0;
                int min = 0;
                if (timeText.length() == 5 && timeText.contains(":")) {
                    String[] time = timeText.split(":");
                    hour = Integer.parseInt(time[0]);
                    min = Integer.parseInt(time[1]);
                }
                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), TimePickerDialog
                        .THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) { // 修改日期时间文本
                        String time = getTimeOfhourandMinute(hourOfDay, minute);
                        markEndTime.setText(time);
                    }

                }, hour, min, true) {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog instanceof TimePickerDialog) {
                            ((TimePickerDialog) dialog).getWindow().getDecorView().clearFocus();
                        }
                        super.onClick(dialog, which);
                    }

                };
                timePickerDialog.show(); // 显示定时器控件
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                gate.markname = markname.getText().toString();
                gate.floor = markfloor.getText().toString();
                // A picked "HH:mm" value is 5 characters and is copied. Text of 9 or more
                // characters leaves the gate's stored time unchanged.
                if (markStartTime.getText().toString().length() < 9) {
                    gate.markStartTime = markStartTime.getText().toString();
                }
                if (markEndTime.getText().toString().length() < 9) {
                    gate.markEndTime = markEndTime.getText().toString();
                }
                gate.marketMemo = markMemo.getText().toString();
                if (dbHelper.updateGateDb(gate)) {
                    BRMToast.showToast(getActivity(), "保存成功");
                }
                markDialog.cancel();
            }
        });
        markDialog.show();
    }

    /**
     * Offers the two floor values, above ground and below ground. Choosing one fills the field,
     * and any dismissal turns the arrow back to pull_down.
     */
    private void showListPopupWindow(EditText editText) {
        String[] list = new String[]{"地上", "地下"};
        listPopupWindow = new ListPopupWindow(getContext());
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getContext(), R.layout.simple_list_item, list);
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editText.setText(list[position]);
                listPopupWindow.dismiss();
                hideSoftInput();
            }
        });

        listPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                editText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.pull_down), null);

            }
        });
        listPopupWindow.setAnchorView(editText);
        listPopupWindow.setModal(true);

        listPopupWindow.show();
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }

    /**
     * One row per subway line. Each row holds a horizontal list of numbered facilities and a
     * vertical list of photo types for the selected facility.
     */
    public class SwLineAdapter extends RecyclerView.Adapter<SwLineAdapter.ViewHolder> {
        public Context context;
        List<SubwayStation.SwLine> swLineList;

        public void updateData(List<SubwayStation.SwLine> swLineList) {
            this.swLineList = swLineList;
        }

        public SwLineAdapter(Context context, List<SubwayStation.SwLine> swLineList) {
            this.context = context;
            this.swLineList = swLineList;
        }


        @Override
        public SwLineAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_sw_line, parent, false);
            ViewHolder viewHild = new ViewHolder(view);

            return viewHild;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setData(swLineList.get(position), position);
        }

        @Override
        public int getItemCount() {
            return swLineList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView lineName;
            private final View llDelFacility;
            private final View llAddFacility;
            public RecyclerView rvFacility, rvPhotoType;
            public PassFacilityAdapter passFacilityAdapter;
            public PhotoTypeAdapter photoTypeAdapter;
            private TextView tvFacilityMemo;

            SubwayStation.SwLine swLine;
            int curFacilityIndex = 0;

            public ViewHolder(View itemView) {
                super(itemView);
                lineName = (TextView) itemView.findViewById(R.id.item_line_name);
                llDelFacility = itemView.findViewById(R.id.ll_del);
                llAddFacility = itemView.findViewById(R.id.ll_add);
                rvFacility = (RecyclerView) itemView.findViewById(R.id.rv_facility);
                rvPhotoType = (RecyclerView) itemView.findViewById(R.id.rv_photo_type);
                llAddFacility.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new facility inherits the first facility's memo because all facilities
                        // of a line share one memo. It gets a fresh id, is inserted into the DB
                        // and receives one photo type per entry of R.array.pass_photo, each typed
                        // through getPhotoType and marked gateOrStation 3.
                        SubwayStation.PassFacility facility = new SubwayStation.PassFacility();
                        facility.id = BRMMD5Util.getOnlyId();
                        String oldFacilityMemo = "";
                        if (swLine.facilityList.size() > 0) {
                            oldFacilityMemo = swLine.facilityList.get(0).facilityMemo;
                        }
                        facility.facilityMemo = oldFacilityMemo;
                        dbHelper.insertFacility(swLine.swLineName, facility.id, oldFacilityMemo);

                        String[] passPhotos = context.getResources().getStringArray(R.array.pass_photo);

                        for (String passPhoto : passPhotos) {
                            SubwayStation.PhotoType photoType = new SubwayStation.PhotoType();
                            photoType.title = passPhoto;
                            photoType.photoType = getPhotoType(passPhoto);
                            photoType.photoPath = new ArrayList<>();
                            photoType.gateOrStation = 3;
                            facility.photoTypes.add(photoType);
                        }
                        swLine.facilityList.add(facility);
                        // The photo list still shows the current facility; the new one is reached
                        // by tapping its number.
                        passFacilityAdapter.notifyDataSetChanged();
                        photoTypeAdapter.notifyDataSetChanged();
                    }
                });
                llDelFacility.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One facility must remain. Deleting another removes the selected one and
                        // selects the one before it: with three facilities, deleting index 2
                        // selects index 1, and deleting index 0 selects the new first.
                        if (swLine.facilityList.size() <= 1) {
                            BRMToast.showToast(context, "该设施拍摄项不允许删除");
                        } else {
                            //数据库删除
                            dbHelper.deleteFacility(swLine.swLineName,
                                    swLine.facilityList.get(curFacilityIndex).id);
                            swLine.facilityList.remove(curFacilityIndex);
                            if (curFacilityIndex == 0) {
                                selectFacility(0);
                                // curSelection is set after selectFacility so the highlight redraw
                                // that follows marks the same item.
                                passFacilityAdapter.curSelection = 0;
                            } else {
                                int temp = curFacilityIndex;
                                selectFacility(curFacilityIndex - 1);
                                passFacilityAdapter.curSelection = temp - 1;
                            }
                            passFacilityAdapter.notifyDataSetChanged();
                        }

                    }
                });
                tvFacilityMemo = (TextView) itemView.findViewById(R.id.facility_memo);
                // The saved memo is copied to every facility of the line and stored once per line
                // name. An empty memo leaves the label showing its previous text.
                tvFacilityMemo.setOnClickListener(v -> {
                    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_memo_facility, null);
                    Button btn_save_facility = (Button) dialogView.findViewById(R.id.btn_save_facility);
                    EditText et_facility_memo = (EditText) dialogView.findViewById(R.id.et_facility_memo);
                    et_facility_memo.setText(swLine.facilityList.get(curFacilityIndex).facilityMemo);
                    if (!TextUtils.isEmpty(swLine.facilityList.get(curFacilityIndex).facilityMemo)) {
                        et_facility_memo.setSelection(swLine.facilityList.get(curFacilityIndex).facilityMemo.length());
                    }
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setView(dialogView)
                            .create();
                    dialog.show();
                    btn_save_facility.setOnClickListener(v1 -> {
                        String memo = et_facility_memo.getText().toString();
                        //同一线路的所有设施共用一个备注
                        for (SubwayStation.PassFacility f : swLine.facilityList) {
                            f.facilityMemo = memo;
                        }
                        if (!TextUtils.isEmpty(memo)) {
                            tvFacilityMemo.setText(memo);
                        }
                        dbHelper.updateFacilityMemo(memo, swLine.swLineName);
                        dialog.dismiss();
                    });
                });
            }

            /**
             * Both inner adapters are recreated on every bind, using this holder's
             * curFacilityIndex. A holder rebound to another line starts again at its first facility.
             */
            public void setData(SubwayStation.SwLine swLine, int position) {
                // The facility index is kept only when the holder is rebound to the same line
                // name.
                if (this.swLine == null || !TextUtils.equals(this.swLine.swLineName, swLine.swLineName)) {
                    curFacilityIndex = 0;
                }
                this.swLine = swLine;
                lineName.setText(swLine.swLineName);
                passFacilityAdapter =
                        new PassFacilityAdapter(swLine.facilityList, context, this, curFacilityIndex);
                rvFacility.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                rvFacility.setAdapter(passFacilityAdapter);

                photoTypeAdapter =
                        new PhotoTypeAdapter(context, swLine.facilityList.get(curFacilityIndex).photoTypes, position, curFacilityIndex);
                rvPhotoType.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                rvPhotoType.setAdapter(photoTypeAdapter);
                String oldFacilityMemo = "";
                if (swLine.facilityList.size() > 0) {
                    oldFacilityMemo = swLine.facilityList.get(0).facilityMemo;
                }
                if (!TextUtils.isEmpty(oldFacilityMemo)) {
                    tvFacilityMemo.setText(oldFacilityMemo);
                }
            }

            /**
             * Swaps the photo list to the chosen facility and records its index in the adapter, so
             * later shutter taps send the right swFacilityIndex.
             */
            public void selectFacility(int position) {
                curFacilityIndex = position;
                photoTypeAdapter.updateData(swLine.facilityList.get(curFacilityIndex).photoTypes,position);
                photoTypeAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Numbered facility buttons for one line. The selected one is highlighted, and a tick shows
     * when every photo type of a facility has a photo.
     */
    public class PassFacilityAdapter extends RecyclerView.Adapter<PassFacilityAdapter.ViewHolder> {

        public List<SubwayStation.PassFacility> passFacilitylist;
        public Context context;
        SwLineAdapter.ViewHolder swLineVH;
        public int curSelection;

        public PassFacilityAdapter(List<SubwayStation.PassFacility> passFacilitylist, Context context, SwLineAdapter.ViewHolder swLineVH, int curSelection) {
            this.passFacilitylist = passFacilitylist;
            this.context = context;
            this.swLineVH = swLineVH;
            this.curSelection = curSelection;
        }


        @Override
        public PassFacilityAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_gate2, parent, false);
            ViewHolder viewHild = new ViewHolder(view);

            return viewHild;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setData(passFacilitylist.get(position), position);
            // A tap on an already selected number does nothing; otherwise the row's photo list is
            // switched and all numbers are redrawn.
            holder.itemView.setOnClickListener(v -> {
                int position1 = position;
                if (position1 != curSelection) {
                    curSelection = position1;
                    swLineVH.selectFacility(position1);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return passFacilitylist.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView facilityName;
            ImageView facilityOk;

            public ViewHolder(View itemView) {
                super(itemView);
                facilityName = (TextView) itemView.findViewById(R.id.gate_name);
                facilityOk = (ImageView) itemView.findViewById(R.id.gate_ok);
            }

            public void setData(SubwayStation.PassFacility passFacility, int position) {
                // Numbers are 1-based for display; index 0 shows "1".
                facilityName.setText(position + 1 + "");
                if (position == curSelection) {
                    facilityName.setBackgroundResource(R.drawable.item_gate_bg_press);
                    facilityName.setTextColor(Color.WHITE);
                } else {
                    facilityName.setBackgroundResource(R.drawable.item_gate_bg_nomal);
                    facilityName.setTextColor(Color.parseColor("#333333"));
                }
                if (checkFacility(passFacility)) {
                    facilityOk.setVisibility(View.VISIBLE);
                } else {
                    facilityOk.setVisibility(View.GONE);
                }
            }

            /**
             * A facility is complete only if it has photo types and each has at least one photo;
             * an empty type list counts as incomplete.
             */
            private boolean checkFacility(SubwayStation.PassFacility passFacility) {
                if (passFacility.photoTypes.size() == 0) {
                    return false;
                }
                for (SubwayStation.PhotoType photoType : passFacility.photoTypes) {
                    if (photoType.photoPath.size() == 0) {
                        return false;
                    }
                }
                return true;
            }
        }
    }


    /**
     * 照片适配器
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {
        /**
         * Photo type for these thumbnails. Types 2 and 12 also refresh the gate list on delete,
         * since checkGate2 counts them.
         */
        public int photoType;
        public List<String> paths;
        public Context context;

        /**
         * Slot limit: 10 by default, 2 for type 20, 6 for types 21 and 22. The list shows one add
         * slot until the limit is reached.
         */
        public int count = 10;
        public RecyclerViewItemClick itemClick;
        public TransferConfig image_config;//大图浏览配置
        public RecyclerView recyclerView;

        public PhotoAdapter(Context context, List<String> paths, int photoType, RecyclerView recyclerView) {
            this.context = context;
            this.paths = paths;
            this.photoType = photoType;
            if (photoType == 20) {
                count = 2;
            } else if (photoType == 21) {
                count = 6;
            } else if (photoType == 22) {
                count = 6;
            }
            this.recyclerView = recyclerView;
            updateCofing();
        }

        public void updateData(List<String> paths) {
            this.paths = paths;
            updateCofing();
        }

        /**
         * Rebuilds the viewer's source list as "file:/" + absolute path for each name. It is
         * called after every change so viewer indexes match list positions.
         */
        public void updateCofing() {
            List<String> objectList = new ArrayList<>();
            for (String path : paths) {

                objectList.add("file:/" + BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + path);
            }
            image_config = TransferConfig.build()
                    .setSourceImageList(objectList)
                    .setThumbnailImageList(objectList)
                    .setMissPlaceHolder(R.mipmap.ic_empty_photo)
                    .setErrorPlaceHolder(R.mipmap.ic_empty_photo)
                    .setProgressIndicator(new ProgressBarIndicator())
                    .setIndexIndicator(new NumberIndexIndicator())
                    .setJustLoadHitImage(true)
                    .bindRecyclerView(recyclerView, R.id.image);
        }

        public void setitemClick(RecyclerViewItemClick itemClick) {
            this.itemClick = itemClick;
        }


        @Override
        public PhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
            PhotoAdapter.ViewHolder viewHild = new PhotoAdapter.ViewHolder(view, viewType);
            return viewHild;
        }

        /**
         * Positions past the stored names show the add slot, whose tap calls the owner's
         * itemClick. Filled slots open the viewer on tap and offer deletion through the delete
         * icon or a long press.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            if (paths.isEmpty() || position >= paths.size() || paths.get(position).isEmpty()) {
                holder.setData(null);
                holder.itemView.setOnLongClickListener(null);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClick.onItemClick();
                    }
                });
            } else {
                holder.setData(paths.get(position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The list can shrink after binding, so a stale position falls back to the
                        // add action instead of opening the viewer.
                        if (position < paths.size()) {
                            image_config.setNowThumbnailIndex(position);
                            transferee.apply(image_config).show();
                        } else {
                            itemClick.onItemClick();
                        }
                    }
                });
                holder.delte_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //图片完整路径
                        String image_path = BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + paths.get(position);
                        // The DB row is removed first; the file and list entry are removed only
                        // when that succeeds.
                        if (dbHelper.deletePhoto(paths.get(position))) {
                            BRMSDCardUtils.deleteFile(image_path);
                            BRMToast.showToast(getActivity(), "删除成功");
                            paths.remove(position);
                            updateCofing();
                            notifyDataSetChanged();
                            int typeid = photoType;
                            // Gate photos of types 2 and 12 decide checkGate2, so the gate list is
                            // refreshed to update its done tick.
                            if (photoType == 12 ||
                                    photoType == 2) {
                                gateAdapter.refreshGate2();
                            }
                        }
                    }

                });
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                        popupMenu.getMenuInflater().inflate(R.menu.photo_menu, popupMenu.getMenu());
                        popupMenu.show();
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.delete_photo) {
                                    //图片完整路径
                                    String image_path = BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + paths.get(position);
                                    // Same deletion as the delete icon, but without the gate list
                                    // refresh.
                                    if (dbHelper.deletePhoto(paths.get(position))) {
                                        BRMSDCardUtils.deleteFile(image_path);
                                        BRMToast.showToast(getActivity(), "删除成功");
                                        paths.remove(position);
                                        updateCofing();
                                        notifyDataSetChanged();
                                        int typeid = photoType;
                                    }
                                }
                                return false;
                            }
                        });
                        return false;
                    }
                });

            }

        }

        @Override
        public int getItemCount() {
            // Example: three photos with a limit of 6 give four items, the last being the add
            // slot; six photos give exactly six.
            if (paths.size() == count) {
                return count;
            } else {
                return paths.size() + 1;
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView delte_photo;
            private ImageView imageView;

            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                // Binds the image and delete icon used by setData.
                if (viewType == 0) {
                    imageView = (ImageView) itemView.findViewById(R.id.image);
                    delte_photo = (ImageView) itemView.findViewById(R.id.delete_photo);
                } else {
                    imageView = (ImageView) itemView.findViewById(R.id.add_image);
                }
            }

            /**
             * A null path hides the delete icon and shows the placeholder image. Otherwise the
             * file is decoded in RGB_565, which takes 2 bytes per pixel instead of 4; decode
             * errors are only logged.
             */
            public void setData(String path) {
                String newPath = "";
                if (imageView == null) {
                    return;
                }

                if (path == null) {
                    delte_photo.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.ic_photo_default);
                    return;
                } else {
                    delte_photo.setVisibility(View.VISIBLE);
                }

                try {
                    newPath = BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + path;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bmp = BitmapFactory.decodeFile(newPath, options);
                    imageView.setImageBitmap(bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * One row per photo type, each with its own PhotoAdapter. Facility rows are built with the
     * line and facility index, which shutter taps copy into the page before shooting.
     */
    public class PhotoTypeAdapter extends RecyclerView.Adapter<PhotoTypeAdapter.ViewHolder>{
        static final int TYPE_IMAGE = 1;
        static final int TYPE_MEMO = 2;

        RecyclerViewItemClick itemClick;
        Context context;
        List<SubwayStation.PhotoType> list;
        int fatherLineIndex;
        int fatherFacilityIndex;

        public PhotoTypeAdapter(Context context, List<SubwayStation.PhotoType> list) {
            this.list = list;
            this.context = context;
        }

        public PhotoTypeAdapter(Context context, List<SubwayStation.PhotoType> list, int fatherLineIndex, int fatherFacilityIndex) {
            this.list = list;
            this.context = context;
            this.fatherLineIndex = fatherLineIndex;
            this.fatherFacilityIndex = fatherFacilityIndex;
        }

        public void updateData(List<SubwayStation.PhotoType> list){
            this.list = list;

        }

        public void updateData(List<SubwayStation.PhotoType> list,int fatherFacilityIndex){
            this.list = list;
            this.fatherFacilityIndex = fatherFacilityIndex;

        }

        @Override
        public int getItemViewType(int position) {
            // Returns TYPE_MEMO only for a position equal to the list size when the list is
            // non-empty; every position below that is an image row.
            if (position == list.size() && list.size() > 0){
                return TYPE_MEMO;
            }
            return TYPE_IMAGE;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == TYPE_IMAGE){
                view = LayoutInflater.from(context).inflate(R.layout.item_photo_type, parent, false);
            }else {
                view = LayoutInflater.from(context).inflate(R.layout.item_memo, parent, false);
            }
            return new ViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position){
            //如果没有备注，就都显示拍照选项；否则即有一个额外的备注项
            if (list.size() > 0){
                if (getItemViewType(position) == TYPE_IMAGE){
                    holder.setData(list.get(position));
                }else {//如果本身有备注，那么就在列表的最后一个显示
                    holder.initMemo(list.get(position -1));
                }
            }

        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public RecyclerView recyclerView;
            public TextView typetile;
            public ImageView photo_helper;
            public PhotoAdapter photoAdapter;
            public View linkBuilding;//关联建筑物字段

            public EditText edit_memo;
            public Button btn_commit;

            public ViewHolder(View view, int viewType) {
                super(view);
                if (viewType == TYPE_IMAGE){
                    recyclerView = (RecyclerView) view.findViewById(R.id.phtoto_list);
                    typetile = (TextView) view.findViewById(R.id.type_title);
                    photo_helper = (ImageView) view.findViewById(R.id.photo_helper);
                    linkBuilding = view.findViewById(R.id.ll_link_building);
                }else{
                    edit_memo = (EditText) view.findViewById(R.id.edit_memo);
                    btn_commit = (Button) view.findViewById(R.id.btn_commit_memo);
                }

            }

            /**
             * Type 13 (linked building) rows show an extra entry that opens showDialog for the
             * selected gate.
             */
            public void setData(final SubwayStation.PhotoType photoType) {
                typetile.setText(photoType.title);
                if (photoType.photoType == 13){
                    linkBuilding.setVisibility(View.VISIBLE);
                    linkBuilding.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StatService.onEvent(BRMApplication.getInstance(), "10805", "拍摄出入口-关联建筑物信息去填写按钮点击", 1);
                            showDialog();
                        }
                    });
                }else {
                    linkBuilding.setVisibility(View.GONE);
                }

                // Records which help icon was tapped, with a cellName built from the title. It
                // then opens PhotoRuleFragment for the title through the parent fragment when this
                // page is nested.
                photo_helper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //这部分埋点数据
                        Map<String, String> map = new HashMap<>();
                        if (photoType.gateOrStation == 0){
                            switch (photoType.title){
                                case "站层图、平面图或街区图":
                                    map.put("cellName", "0:"+photoType.title);
                                    break;
                                case "客服中心":
                                    map.put("cellName", "1："+photoType.title);
                                    break;
                                case "银行ATM":
                                    map.put("cellName", "2："+photoType.title);
                                    break;
                                case "自动售票机":
                                    map.put("cellName", "3："+photoType.title);
                                    break;
                                case "自动充值机":
                                    map.put("cellName", "4："+photoType.title);
                                    break;
                                case "便利店":
                                    map.put("cellName", "5："+photoType.title);
                                    break;
                                case "卫生间":
                                    map.put("cellName", "6："+photoType.title);
                                    break;
                                case "AED":
                                    map.put("cellName", "7："+photoType.title);
                                    break;
                                case "母婴室":
                                    map.put("cellName", "8："+photoType.title);
                                    break;
                                case "票价信息":
                                    map.put("cellName", "9："+photoType.title);
                                    break;
                            }
                            StatService.onEvent(BRMApplication.getInstance(), "10702", "拍摄地铁站-指引问号点击", 1 );
                        }else {
                            switch (photoType.title){
                                case "地铁口":
                                    map.put("cellName", "0："+photoType.title);
                                    break;
                                case "周边信息标牌":
                                    map.put("cellName", "1："+photoType.title);
                                    break;
                                case "周边道路":
                                    map.put("cellName", "2："+photoType.title);
                                    break;
                                case "施工等场景说明信息图片":
                                    map.put("cellName", "3："+photoType.title);
                                    break;
                                case "关联建筑物信息":
                                    map.put("cellName", "4："+photoType.title);
                                    break;
                            }
                            StatService.onEvent(BRMApplication.getInstance(), "10804", "拍摄出入口-指引问号点击", 1, map);
                        }

                        BRMLoadingView.getInstance().show();
                        //跳转规则指引页面
                        PhotoRuleFragment fragment = new PhotoRuleFragment();

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("typeTitle", photoType.title);
                        fragment.setArguments(bundle);

                        if (getParentFragment() != null) {
                            ((BRMBasePage) getParentFragment()).start(fragment);
                        } else {
                            start(fragment);
                        }
                    }
                });


                // A new thumbnail adapter is built on every bind so it reflects the current
                // photoPath list.
                photoAdapter = new PhotoAdapter(context, photoType.photoPath, photoType.photoType, recyclerView);
                photoAdapter.setitemClick(new RecyclerViewItemClick() {
                    @Override
                    public void onItemClick() {
                        // Records the shutter tap for analytics and sets the page-wide photo state
                        // for the row's owner. Station rows use 1, gate rows 2, and any other row
                        // 3. It then starts shooting with the row's type.
                        int typeCode = photoType.photoType;
                        Map<String, String> map = new HashMap<>();
                        if (photoType.gateOrStation == 0){
                            //拍摄地铁站-拍照按钮点击（数据来源字段 cellName：0（未选择指引问号）：站层图、平面图或街区图，1：客服中心，2：银行ATM，3：自动售票机，4：自动充值机，5：便利店，6：卫生间，7：AED，8：母婴室, 9:票价信息
                            switch (typeCode){
                                case 4:
                                    map.put("cellName", "0:站层图、平面图或街区图");
                                    break;
                                case 5:
                                    map.put("cellName", "1："+ "客服中心");
                                    break;
                                case 6:
                                    map.put("cellName", "2："+ "银行ATM");
                                    break;
                                case 7:
                                    map.put("cellName", "3："+ "自动售票机");
                                    break;
                                case 8:
                                    map.put("cellName", "4："+ "自动充值机");
                                    break;
                                case 9:
                                    map.put("cellName", "5："+ "便利店");
                                    break;
                                case 10:
                                    map.put("cellName", "6："+ "卫生间");
                                    break;
                                case 16:
                                    map.put("cellName", "7："+ "AED");
                                    break;
                                case 17:
                                    map.put("cellName", "8："+ "母婴室");
                                    break;
                                case 18:
                                    map.put("cellName", "9："+ "票价信息");
                                    break;
                            }
                            StatService.onEvent(BRMApplication.getInstance(), "10701", "拍摄地铁站-拍照按钮点击", 1, map);
                        // stationPhoto and swTaskType are page-wide state set on each shutter tap
                        // (and by the ticket slot), so the last tap decides how the next shot is treated.
                        stationPhoto = true;
                        swTaskType = 1;
                        }else if(photoType.gateOrStation == 1){
                            //拍摄出入口-拍摄按钮点击（数据来源字段 cellName：0（未选择指引问号）：地铁口，1：周边信息标牌，2：周边道路，3：施工等场景说明信息图片,4:关联建筑物信息）
                            switch (typeCode){
                                case 2:
                                    map.put("cellName", "0："+ "地铁口");
                                    break;
                                case 11:
                                    map.put("cellName", "1：" + "周边信息标牌");
                                    break;
                                case 12:
                                    map.put("cellName", "2：" + "周边道路");
                                    break;
                                case 19:
                                    map.put("cellName", "3：" + "施工等场景说明信息图片");
                                    break;
                                case 13:
                                    map.put("cellName", "4：" + "关联建筑物信息");
                                    break;
                            }
                            StatService.onEvent(BRMApplication.getInstance(), "10803", "拍摄出入口-拍摄按钮点击", 1, map);
                            stationPhoto = false;
                            swTaskType = 2;
                        }else {
                            swTaskType = 3;
                        }
                            // Copied for every tap. Rows made with the two-argument constructor
                            // carry 0 for both.
                            swLineIndex = fatherLineIndex;
                            swFacilityIndex = fatherFacilityIndex;
                            shoot(typeCode);
                    }
                });
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setAdapter(photoAdapter);
            }

            /**
             * Station rows edit the station memo and other rows the selected gate's memo, each
             * saved to its own table.
             */
            public void initMemo(SubwayStation.PhotoType photoType) {
                if (photoType.gateOrStation == 0){
                    edit_memo.setText(subwayStation.memo);

                    btn_commit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dbHelper.updateGateOrStationMemo(edit_memo.getText().toString(), subwayStation.id,
                                    "subway_station")){
                                BRMToast.showToast(getActivity(), "保存成功");
                                subwayStation.memo = edit_memo.getText().toString();
                            }else {
                                BRMToast.showToast(getActivity(), "保存失败");
                            }
                            hideSoftInput();
                        }
                    });
                }else {
                    edit_memo.setText(subwayStation.gateList.get(currentPositionGate).memo);

                    btn_commit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dbHelper.updateGateOrStationMemo(edit_memo.getText().toString(),
                                    subwayStation.gateList.get(currentPositionGate).id, "subway_gate")){
                                subwayStation.gateList.get(currentPositionGate).memo = edit_memo.getText().toString();
                                BRMToast.showToast(getActivity(), "保存成功");
                            }else {
                                BRMToast.showToast(getActivity(), "保存失败");
                            }
                            hideSoftInput();
                        }
                    });
                }

            }
        }
    }


    //定义一个item间的点击事件
    public interface RecyclerViewItemClick{
        /**
         * Called when an empty or add slot in a PhotoAdapter is tapped; the owner decides how to
         * start a shot.
         */
        public void onItemClick();
    }

    /**
     * Horizontal list of gate names. The selected gate is marked as activated, and a tick shows
     * when checkGate2 passes.
     */
    public class GateAdapter extends RecyclerView.Adapter<GateAdapter.ViewHolder> {
        public List<SubwayStation.Gate> list;
        public Context context;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView textView;
            private ImageView item_gate_ok;

            public ViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.gate_name);
                item_gate_ok = (ImageView) itemView.findViewById(R.id.gate_ok);
            }

            public void setData(SubwayStation.Gate gate, int position) {
                textView.setText(gate.name);
                textView.setActivated(position == currentPositionGate);
                if (checkGate2(gate)) {
                    item_gate_ok.setVisibility(View.VISIBLE);   // 显示图标
                }
                else {
                    item_gate_ok.setVisibility(View.GONE);      // 隐藏图标
                }
            }
        }

        public GateAdapter(List<SubwayStation.Gate> list, Context context) {
            this.list = list;
            this.context = context;
        }

        public void updateData(List<SubwayStation.Gate> list) {
            this.list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_gate, parent, false);
            return new GateAdapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.setData(list.get(position), position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatService.onEvent(BRMApplication.getInstance(), "10801", "拍摄出入口-出入口列表点击", 1);
                    // Selecting a gate updates the tip icons, the memo text, the connection
                    // candidates and map lines, and the gate photo list. On the gate section the
                    // memo shows the gate's own memo; otherwise it shows the first link memo or a
                    // prompt with the gate's name.
                    currentPositionGate = position;
                    if (subwayStation.gateList.size() > 0) {
                        checkCollectTips();
                        checkCollectGPS();
                        if (gate_r.getVisibility() == View.VISIBLE) {
                            if (!subwayStation.gateList.get(currentPositionGate).memo.isEmpty()) {
                                btn_memo.setText(subwayStation.gateList.get(currentPositionGate).memo);
                            } else {
                                btn_memo.setText("留下" + subwayStation.gateList.get(currentPositionGate).name + "的问题与建议");
                            }
                            edit_memo_info.setText(subwayStation.gateList.get(currentPositionGate).memo);
                        }
                        else {
                            edit_memo_info.setText("");

                            if (subwayStation.gateList.get(currentPositionGate).gateLinkList.size() > 0 && !subwayStation.gateList.get(currentPositionGate).gateLinkList.get(0).memo.isEmpty()) {
                                btn_memo.setText(subwayStation.gateList.get(currentPositionGate).gateLinkList.get(0).memo);
                                edit_memo_info.setText(subwayStation.gateList.get(currentPositionGate).gateLinkList.get(0).memo);
                            } else {
                                btn_memo.setText("留下" + subwayStation.gateList.get(currentPositionGate).name + "的新路问题与建议");
                            }
                        }
                        gatePassAgeWayAdapter.updateData(subwayStation.gateList.get(currentPositionGate).correlationGates);
                    }
                    gatePassAgeWayAdapter.notifyDataSetChanged();
                    drawMapGatePassWay();
                    gateAdapter.notifyDataSetChanged();
                    gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList);
                    gatePhotoAdapter.notifyDataSetChanged();

                }
            });
        }

        /**
         * Used after a gate is added or deleted. The selection goes back to 0 because the old
         * index may no longer exist: deleting index 2 of three gates leaves only indices 0 and 1.
         */
        public void refreshGate() {

            // 重新查询出入口状态
            findDataByDB(mModel.subway.id, mModel.subway.station_id);

            gateAdapter.updateData(subwayStation.gateList);
            gateAdapter.notifyDataSetChanged();

            if (subwayStation.gateList.size() > 0) {

                if (gatePhotoAdapter != null) {

                    currentPositionGate = 0;
                    gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList);
                    gatePhotoAdapter.notifyDataSetChanged();
                    gatePassAgeWayAdapter.updateData(subwayStation.gateList.get(currentPositionGate).correlationGates);
                    gatePassAgeWayAdapter.notifyDataSetChanged();
                }
                else {
                    currentPositionGate = 0;
                    gatePhotoAdapter = new PhotoTypeAdapter(getActivity(), subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList);
                    gatePhotoListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                    gatePhotoListView.setAdapter(gatePhotoAdapter);
                }
            } else {
                currentPositionGate = 0;
                gatePhotoAdapter.updateData(new ArrayList<SubwayStation.PhotoType>());
                gatePhotoAdapter.notifyDataSetChanged();
                gatePassAgeWayAdapter.updateData(new ArrayList<SubwayStation.Gate>());
                gatePassAgeWayAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Used after edits and photos where the gate count is unchanged, so currentPositionGate is
         * kept. It is reset to 0 only when the photo adapter has to be created or the list is
         * empty.
         */
        public void refreshGate2() {

            // 重新查询出入口状态
            findDataByDB(mModel.subway.id, mModel.subway.station_id);

            gateAdapter.updateData(subwayStation.gateList);
            gateAdapter.notifyDataSetChanged();

            if (subwayStation.gateList.size() > 0) {

                if (gatePhotoAdapter != null) {

                    gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList);
                    gatePhotoAdapter.notifyDataSetChanged();
                }
                else {
                    currentPositionGate = 0;
                    gatePhotoAdapter = new PhotoTypeAdapter(getActivity(), subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList);
                    gatePhotoListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                    gatePhotoListView.setAdapter(gatePhotoAdapter);
                }
            }
            else {
                currentPositionGate = 0;
                if (gatePhotoAdapter != null) {
                    gatePhotoAdapter.updateData(new ArrayList<SubwayStation.PhotoType>());
                    gatePhotoAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Maps the checked status button to a stored value: open 0, status_doing 1, closed 2,
         * nothing checked -1.
         */
        public int getGateStatus(int checkid) {
            int ret = -1;
            switch (checkid) {
                case R.id.status_open:
                    ret = 0;
                    break;
                case R.id.status_doing:
                    ret = 1;
                    break;
                case R.id.status_close:
                    ret = 2;
                    break;
            }
            return ret;
        }

        /**
         * Inverse of getGateStatus; an unknown value gives -1.
         */
        public int getGateStatusGroupid(int status) {
            int ret = -1;
            switch (status) {
                case 0:
                    ret = R.id.status_open;
                    break;
                case 1:
                    ret = R.id.status_doing;
                    break;
                case 2:
                    ret = R.id.status_close;
                    break;
            }
            return ret;
        }

        /**
         * Maps the checked kind button to a stored value: kind_in 1, kind_out 2, kind_toway 3,
         * nothing checked -1.
         */
        public int getKindType(int checkid) {
            int ret = -1;
            switch (checkid) {
                case R.id.kind_in:
                    ret = 1;
                    break;
                case R.id.kind_out:
                    ret = 2;
                    break;
                case R.id.kind_toway:
                    ret = 3;
                    break;
            }
            return ret;
        }

        /**
         * Inverse of getKindType; an unknown value gives -1, which clears the radio group.
         */
        public int getKindTypeGroupId(int kindType) {
            int ret = -1;
            switch (kindType) {
                case 1:
                    ret = R.id.kind_in;
                    break;
                case 2:
                    ret = R.id.kind_out;
                    break;
                case 3:
                    ret = R.id.kind_toway;
                    break;
            }
            return ret;
        }
    }

    /**
     * Lists the candidate gates for the selected gate. A candidate is highlighted when its
     * correlationids maps the selected gate's id to 1.
     */
    public class GatePassAgeWayAdapter extends RecyclerView.Adapter<GatePassAgeWayAdapter.ViewHolder> {
        public List<SubwayStation.Gate> passAagewaylist;
        public Context context;

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView gate_name = null;

            public ViewHolder(View itemView) {
                super(itemView);
                gate_name = (TextView) itemView.findViewById(R.id.gate_name);
            }

            public void setData(SubwayStation.Gate gate) {
                SubwayStation.Gate pGate = subwayStation.gateList.get(currentPositionGate);
                gate_name.setText(gate.name);
                if (gate.correlationids.get(pGate.id) != null && gate.correlationids.get(pGate.id) == 1 ) {
                    gate_name.setBackgroundResource(R.drawable.item_gate_bg_press);
                    gate_name.setTextColor(Color.WHITE);
                } else {
                    gate_name.setBackgroundResource(R.drawable.item_gate_bg_nomal);
                    gate_name.setTextColor(Color.parseColor("#333333"));
                }
            }
        }

        public void updateData(List<SubwayStation.Gate> list) {
            this.passAagewaylist = list;
        }

        public GatePassAgeWayAdapter(List<SubwayStation.Gate> list, Context context) {
            this.passAagewaylist = list;
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_gate2, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.setData(passAagewaylist.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatService.onEvent(BRMApplication.getInstance(), "10802", "拍摄出入口-与之相连地铁口点击", 1);
                    SubwayStation.Gate pGate = subwayStation.gateList.get(currentPositionGate);
                    final SubwayStation.Gate clickGate = pGate.correlationGates.get(position);
                    // 只有两个出入口都已完成时才能切换连接关系
                    if (checkGate2(clickGate) && checkGate2(pGate)) {
                        if (clickGate.correlationids.containsKey(pGate.id)) {
                            clickGate.correlationids.remove(pGate.id);
                        } else {
                            clickGate.correlationids.put(pGate.id, 1);
                            pGate.correlationids.put(clickGate.id, 1);
                        }
                        gatePassAgeWayAdapter.updateData(pGate.correlationGates);
                        gatePassAgeWayAdapter.notifyDataSetChanged();
                        // 更新数据库
                        dbHelper.updateSubwayPassAgeWay(pGate);
                        dbHelper.updateSubwayPassAgeWay(clickGate);
                        drawMapGatePassWay();
                    } else {
                        BRMToast.showToast(getActivity(), "只能连接已完成的地铁口");
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return passAagewaylist.size();
        }
    }

    /**
     * Serializable so the whole graph can go to CameraPage in a bundle. The setters decrypt their
     * input with AES; direct field writes in this page store plain text.
     */
    public static class SubwayStation implements Serializable {
        public String id;
        public String station_id;
        public String name;
        public String memo;
        public List<Gate> gateList;
        public List<PhotoType> stationPhotoTypeList;
        public List<SwLine> swLineList;
        public int uploadTicketPrice = 0;
        public PhotoType uploadTicketPhoto;
        public String transfer_memo;
        public int transfer_type;
        public String ticketPrice = "";

        public void setName(String name) throws Exception {
            this.name = AES.decryptString(name);
        }

        public void setMemo(String memo) throws Exception {
            this.memo = AES.decryptString(memo);
        }

        /**
         * x holds longitude and y latitude. kind and station_status stay -1 until chosen, which
         * checkGate rejects.
         */
        public static class Gate implements Serializable, Cloneable {
            public String id;
            public String station_id;
            public int status;
            public String name;
            public String memo;
            public int kind = -1;
            // 出入口状态
            public int station_status = -1;
            public String floor = "";
            public String indoor = "";
            public List<PhotoType> gatePhotoTypeList;
            public List<GateLink> gateLinkList;
            public List<PhotoType> gateNinkPhotoTypeList;
            public double x;
            public double y;
            public String connectMarketName = "";
            public String connectGeom = "";
            public Map<String, Integer> correlationids;// 与之连通门的关系，key为门id，value为1表示有连接
            public List<Gate> correlationGates;
            public String markname = "";
            public String surroundingFacilitiesInfo = "";
            public String marketMemo = "";    /// marketMemo 自定义标注的 说明
            public String markStartTime = "";
            public String markEndTime = "";
            // 临时关闭相关
            public String closeStartTime = "";
            public String closeEndTime = "";
            public String closeMemo = "";

            public void setName(String name) throws Exception {
                this.name = AES.decryptString(name);
            }

            public void setMemo(String memo) throws Exception {
                this.memo = AES.decryptString(memo);
            }

            /**
             * True when the indoor field is non-empty.
             */
            public boolean isIntDoor() {
                return !TextUtils.isEmpty(indoor);
            }

            /**
             * Link record whose memo the gate list shows when the gate section is hidden.
             */
            public static class GateLink implements Serializable {
                public String id;
                public String memo = "";
                public List<String> photoPath = new ArrayList<String>();
                public String geom;

                public void setMemo(String memo) throws Exception {
                    this.memo = AES.decryptString(memo);
                }
            }
        }

        /**
         * photoPath holds file names relative to the task's image folder. gateOrStation is 0 for
         * station rows and 1 for gate rows; facility rows built here use 3.
         */
        public static class PhotoType implements Serializable {
            public String title;
            public List<String> photoPath;
            public Map<String, LatLng> photoPoint;
            public int photoType;
            public int gateOrStation;

            /**
             * Stored paths are decrypted before they are added to the list.
             */
            public void addPath(String path) throws Exception {
                String aesPath = AES.decryptString(path);
                photoPath.add(aesPath);
            }

            public void addPoint(String path, LatLng point) throws Exception {
                String aesPath = AES.decryptString(path);
                photoPoint.put(aesPath, point);
            }

            @Override
            public String toString() {
                return "PhotoType{" +
                        "title='" + title + '\'' +
                        ", photoPath=" + photoPath +
                        ", photoType=" + photoType+
                        ", gateOrStation=" + gateOrStation+
                        ", photoPoint=" + photoPoint+
                        '}';
            }
        }

        /**
         * Facilities of one line, matched to DB rows by swLineName.
         */
        public static class SwLine implements Serializable {
            public List<PassFacility> facilityList = new ArrayList<PassFacility>();
			public String swLineName;

            @Override
            public String toString() {
                return "SwLine{" +
                        "facilityList=" + facilityList +
                        ", swLineName='" + swLineName + '\'' +
                        '}';
            }

        }

        /**
         * Its setter stores the memo as given, without the decryption the other setters apply.
         */
        public static class PassFacility implements Serializable {
            public String id;
            public String facilityMemo = "";
            public List<PhotoType> photoTypes = new ArrayList<PhotoType>();

            @Override
            public String toString() {
                return "PassFacility{" +
                        "id='" + id + '\'' +
                        ", photoTypes=" + photoTypes +
                        '}';
            }

            public void setMemo(String memo) throws Exception {
                this.facilityMemo = memo;
            }
        }

        /**
         * Prints only the ids and station photo types, which the page logs in onCreateView.
         */
        @Override
        public String toString() {
            return id+" station_id:"+station_id + " stationPhotoTypeList:" + stationPhotoTypeList;
        }
    }
}

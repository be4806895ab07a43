package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.storage.SP;
import com.baidu.map.busrichman.framework.utils.ViewUtil;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import com.hitomi.tilibrary.transfer.Transferee;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Collection screen for one subway station task. It switches between station, gate, facility and
 * optional ticket-price sections through two mirrored tab bars, and writes edits to the local
 * SubwayDBHelper as they are made.
 */
public class SWMCollectPage extends BRMBasePage implements View.OnClickListener {
    private ImageView transferMemoTipEdit;//换乘备注修改按钮
    private ImageView collectViewGPSStationEdit, collectViewChangTipsEdit;//地铁采集，多地图采集修改按钮

    private LinearLayout collect_view_change_station, collect_view_gps_station, collect_view_add_station, collect_view_delete_station,
            map_back_layout;
    private RelativeLayout map_rl, task_rl;
    RelativeLayout tab_rl, tab_rl2;
    private TextureMapView bmapView, gate_conn_map;
    private RecyclerView gatePassAgeWayListView;
    private RelativeLayout station_r, gate_r, passFacility, rlSubwayTicketPrice;
    View vgMemo;
    private View icSubwayTicketPrice;
    private ScrollView scrollView;
    private EditText edit_memo_info;
    private LinearLayout ll_compont_buttons;
    private TextView title2, transfer_memo, transfer_info;
    private ImageView stationMylocation, gateMylocation;
    private Button btn_commit_memo;
    private String tempFile = null;
    private int currentPhotoType = 0;
    protected Transferee transferee;

    private int currentPositionGate = 0;
    /**
     * Static, so the last opened task stays visible to code that reads SWMCollectPage.mModel. It
     * is reassigned only when the arguments carry a "taskModel"; otherwise the previous value is
     * kept.
     */
    public static BRMTaskModel mModel;

    private SubwayDBHelper dbHelper;
    private LatLng currentLatLng = null;
    private AlertDialog transfer_dialog; //更改换乘信息的弹窗
    TextView btn_memo = null;
    private BitmapDescriptor bitmapDescriptor = null;
    private BitmapDescriptor bitmapDescriptorLine = null;
    private BitmapDescriptor bitmapDescriptorLineTwoWay = null;
    private BitmapDescriptor bitmapDescriptorStart = null;
    private BitmapDescriptor bitmapDescriptorEnd = null;
    private Map<String, Integer> mChosenFacility = new HashMap<>();

    TabLayout tabLayout2, tablayout;

    private View view2;
    /**
     * Set to 120 while the second tab bar is shown and to 0 otherwise, in step with the scroll
     * threshold below.
     */
    private int offset = 0;

    private int swTaskType;
    private SubwayStation subwayStation;

    private double mCurrentLat = 0.0;
    private double mCurrentLon = 0.0;

    private boolean stationPhoto = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restores the pending photo state and task type so that a capture started before the page
        // was recreated can still be matched to its target.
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
                            // Rejecting closes the page. Accepting only dismisses the dialog, and
                            // the flag was already written.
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
        // When the model is missing, finish() is called, but the rest of this method still runs.
        if (mModel != null) {
            initDB(mModel);
        } else {
            BRMToast.showToast(_mActivity, "任务加载失败");
            finish();
        }

        bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker));
        bitmapDescriptorLine = BitmapDescriptorFactory.fromAsset("texture_road_routine.png");
        bitmapDescriptorLineTwoWay = BitmapDescriptorFactory.fromAsset("texture_road_routine_two_way.png");
        bitmapDescriptorEnd = BitmapDescriptorFactory.fromResource(R.drawable.icon_arrive_end);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Built from the same drawable as bitmapDescriptor, but as a separate object with default
        // decode options, so start markers do not share an instance with generic markers.
        bitmapDescriptorStart = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_marker, opts));
        transferee = Transferee.getDefault(getActivity());
        if (mModel != null) {
            findDataByDB(mModel.subway.id, mModel.subway.station_id);
            // Every line starts with a facility count of 0, keyed by line name. A duplicate line
            // name keeps a single entry.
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
        // These three checks run right after their edit icons are found and before any listeners
        // exist. They must stay below the findViewById calls they depend on.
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
        stationMylocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng gpsLatLng = new LatLng(mCurrentLat, mCurrentLon);//目标定位点
                MapStatusUpdate msUpdate = MapStatusUpdateFactory.newLatLng(gpsLatLng);
                bmapView.getMap().setMapStatus(msUpdate);
            }
        });
        // Leaving the gate map writes the gate position back to the DB and to the in-memory gate,
        // so the list and the passageway drawing match what was saved.
        map_back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                map_rl.setVisibility(View.GONE);
                task_rl.setVisibility(View.VISIBLE);
                //出入口地图退出的时候更新数据库
                if (subwayStation.gateList.size() > 0) {
                    // currentLatLng is non-null only after the map was dragged. It is cleared
                    // after saving so that the next visit starts as "not dragged".
                    if (currentLatLng != null) {
                        dbHelper.updateGateGpsDb(currentLatLng, subwayStation.gateList.get(currentPositionGate));
                        subwayStation.gateList.get(currentPositionGate).x = currentLatLng.longitude;
                        subwayStation.gateList.get(currentPositionGate).y = currentLatLng.latitude;
                        checkCollectGPS();
                        currentLatLng = null;
                        drawMapGatePassWay();
                    } else {//没有拖动过
                        subwayStation.gateList.get(currentPositionGate).x = subwayStation.gateList.get(currentPositionGate).x + 0.00000000000001;
                        subwayStation.gateList.get(currentPositionGate).y = subwayStation.gateList.get(currentPositionGate).y + 0.00000000000001;
                        // The LatLng argument order is (latitude, longitude), so y goes first and
                        // x second.
                        dbHelper.updateGateGpsDb(new LatLng(subwayStation.gateList.get(currentPositionGate).y,
                                subwayStation.gateList.get(currentPositionGate).x),
                                subwayStation.gateList.get(currentPositionGate));
                        checkCollectGPS();
                        drawMapGatePassWay();
                    }
                }

                // Pauses the station map once the task view is shown again.
                pauseBmap();
            }
        });
        initMapView();
        gate_conn_map = (TextureMapView) mRootView.findViewById(R.id.gate_conn_map);
        gateMylocation = mRootView.findViewById(R.id.gate_my_location);
        // Hidden at first. The mirrored tab bar shows it on the gate tab unless the task type is
        // 2.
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
        edit_memo_info.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String editable = s.toString();
                if (!TextUtils.isEmpty(editable)) {
                    // Rejects newlines, commas and '|' in the memo, presumably because these
                    // characters would collide with whatever format the stored memo is packed
                    // into.
                    Pattern emoji = Pattern.compile("[\n,|]");
                    // Matches UTF-16 surrogate characters, which covers characters outside the BMP
                    // such as most emoji.
                    Pattern emoji2 = Pattern.compile("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]");
                    if (emoji.matcher(editable).find() || emoji2.matcher(editable).find()) {
                        // The warning is delayed by 800 ms so it appears after typing settles.
                        // Confirming it clears the whole memo, not just the offending characters.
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

        if (subwayStation.memo != null && !subwayStation.memo.isEmpty()) {
            btn_memo.setText(subwayStation.memo);
        }

        btn_memo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (station_r.getVisibility() == View.VISIBLE) {
                    StatService.onEvent(BRMApplication.getInstance(), "10703", "拍摄地铁站-备注点击", 1);
                    View v2 = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_memo_station, null);
                    String floor = "";
                    String phone="";
                    String memo="";
                    // A station memo is stored as "floor;phone;memo". Only an exact three-part
                    // split fills the three fields. Any other value, including one with more
                    // semicolons, goes entirely into the memo field.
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
                            // This treats a tap-release on the right compound drawable as a
                            // dropdown tap. It needs a right drawable; getCompoundDrawables()[2]
                            // is null without one.
                            if (event.getAction() == MotionEvent.ACTION_UP && event.getX() >= et_floor.getWidth() - et_floor.getCompoundDrawables()[2].getBounds().width()) {
                                // Swaps the right drawable for the pull-up icon while the floor
                                // list popup is open.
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
                            // Empty parts are written as a single space, so the saved string
                            // always holds exactly two ';' and splits into three parts when read
                            // back. For example, floor "B1", empty phone and memo "ok" give "B1;
                            // ;ok".
                            String string = (!et_floor.getText().toString().isEmpty() ? et_floor.getText().toString() : " ") + ";" +
                                    (!et_phone.getText().toString().isEmpty() ? et_phone.getText().toString() : " ") + ";" +
                                    (!et_memo.getText().toString().isEmpty() ? et_memo.getText().toString() : " ");
                            // Surrogate characters are stripped here instead of being rejected.
                            // Because of the space placeholders, the stored memo is never empty on
                            // this path.
                            String replaceAll = string.replaceAll("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]", "");
                            edit_memo_info.setText(replaceAll);
                            // The in-memory memo and the button text change only after the DB
                            // write succeeds. On failure, edit_memo_info still shows the new text.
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
        btn_commit_memo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit_memo_info.setEnabled(false);
                btn_commit_memo.setVisibility(View.GONE);
                // The component buttons come back only when the gate tab is selected, which
                // matches the tab handlers that show them only for gates.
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
                    // With no gates there is nothing to save, but the inline editor is still
                    // closed and the keyboard is hidden.
                    if (subwayStation.gateList.size() > 0) {
                        if (dbHelper.updateGateOrStationMemo(edit_memo_info.getText().toString(),
                                subwayStation.gateList.get(currentPositionGate).id, "subway_gate")) {
                            subwayStation.gateList.get(currentPositionGate).memo = edit_memo_info.getText().toString();
                            BRMToast.showToast(getActivity(), "保存成功");
                            if (!subwayStation.gateList.get(currentPositionGate).memo.isEmpty()) {
                                btn_memo.setText(subwayStation.gateList.get(currentPositionGate).memo);
                            } else {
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
        transfer_memo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatService.onEvent(BRMApplication.getInstance(), "10601", "地铁任务采集-换乘情况核实按钮", 1);
                final View v2 = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_transfer, null);
                final RadioGroup radioGroup = (RadioGroup) v2.findViewById(R.id.check_transfer_type);
                final EditText transfer_memo_edit = (EditText) v2.findViewById(R.id.transfer_memo_edit);
                // The memo field is enabled only for transfer options, and it is registered before
                // check() so the initial state is applied too.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        transfer_memo_edit.setEnabled(checkedId != R.id.transfer_no);
                    }
                });
                // transfer_type maps 0 to "no transfer", 1 to the in-station button and any other
                // value to the out-of-station button.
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
                        // Read back in the same order: no transfer gives 0, in-station gives 1,
                        // anything else gives 2.
                        subwayStation.transfer_type = (radioGroup.getCheckedRadioButtonId() == R.id.transfer_no ? 0 : (radioGroup.getCheckedRadioButtonId() == R.id.transfer_in ? 1 : 2));

                        // A transfer type other than 0 requires a non-blank memo after trimming.
                        // In that case the dialog stays open. The fields were already assigned,
                        // though, so the in-memory station keeps the rejected values.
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
                                // The dialog closes only after a successful DB update. A failed
                                // update leaves it open with no message.
                                transfer_dialog.cancel();
                            }
                        }
                    }
                });
            }
        });
        //构建tab
        tablayout = (TabLayout) mRootView.findViewById(R.id.tablayout);
        // Both tab bars get identical tabs in identical order, because each one selects the other
        // by position.
        tablayout.addTab(tablayout.newTab().setText("拍摄地铁站"));
        tablayout.addTab(tablayout.newTab().setText("拍摄出入口"));
        tablayout.addTab(tablayout.newTab().setText("拍摄出行设施"));
        // The ticket-price tab exists only when uploadTicketPrice == 1. The tab handlers treat any
        // unmatched label as this tab.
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
        tablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Sections are chosen by tab label, not by position, because the positions shift
                // after removeTabAt below.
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
                        // The placeholder is set first and then replaced by the gate memo if that
                        // memo is non-empty. The gate memo must not be null here.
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
                    // Resumes the gate map whenever the gate section is shown.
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
                // Keeps the second bar in sync. Selecting an already selected tab calls
                // onTabReselected, which does nothing, so the two listeners do not call each other
                // endlessly.
                tabLayout2.getTabAt(tab.getPosition()).select();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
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
                // The mirror sync for the first bar. It relies on both bars holding the same tab
                // count, which the removals below preserve by removing from both.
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
        // View.setOnScrollChangeListener exists only from API 23, so on older devices the tab bar
        // never switches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    Log.d("scroll: ", "scrollY: " + scrollY);
                    // The sticky second tab bar applies only to task types 1 and 4.
                    if (mModel.subway.type == 1 || mModel.subway.type == 4) {
                        // The gap between showing above 200 and hiding below 130 keeps the bars
                        // from flickering when the scroll rests near one threshold.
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

        // initUi must run before the type-specific block, because that block uses views that
        // initUi sets up, such as gatePassAgeWayListView, view2 and title2.
        initUi(mRootView);
        ViewUtil.showLocationRightAlert(_mActivity, this);

        //根据SubType判断展示采集的数量
        if (mModel != null && mModel.subway != null) {
            if (mModel.subway.type == 1) {
                // Type 1 keeps the station and gate tabs, plus ticket if present.
                tablayout.removeTabAt(2);
                tabLayout2.removeTabAt(2);
            } else if (mModel.subway.type == 2) {
                // Type 2 keeps only the gate tab (plus ticket) and hides the passageway map, its
                // list and the location button.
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
                // Type 3 keeps only the facility tab (plus ticket).
                tablayout.removeTabAt(1);
                tabLayout2.removeTabAt(1);
                tablayout.removeTabAt(0);
                tabLayout2.removeTabAt(0);
            }
            // Selecting index 0 explicitly makes the first remaining section visible. It also
            // triggers the tab handler for types that removed the station tab.
            tablayout.getTabAt(0).select();
            tabLayout2.getTabAt(0).select();
        } else {
            gateMylocation.setVisibility(View.GONE);
        }

        return mRootView;
    }

}

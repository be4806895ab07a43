package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import com.google.android.material.tabs.TabLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Collection page for subway station gates: adding, verifying, deleting and
 * locating gates, plus the page lifecycle and the permission request dialog.
 */
public class SWMCollectPage extends BRMBasePage implements View.OnClickListener {

    private RelativeLayout map_rl;
    private RelativeLayout task_rl;

    // 加口删口核实 增加点位
    private LinearLayout collect_view_add_station;
    private LinearLayout collect_view_delete_station;
    private LinearLayout collect_view_gps_station;
    private LinearLayout collect_view_change_station;

    private GateAdapter gateAdapter;

    private SubwayStation subwayStation;
    private SubwayDBHelper dbHelper;

    private int currentPositionGate = 0;

    // TextureMapView
    private TextureMapView gate_conn_map, bmapView;

    TabLayout tablayout;
    private View view2;

    private Overlay gateOv = null;
    private BitmapDescriptor bitmapDescriptor = null;

    // 加口弹窗
    private AlertDialog add_gate_dialog;
    private String closeTime;
    private String openTime;

    @Override
    public void onClick(View v) {
        // Each case below logs its own analytics event, then acts on the gate at
        // currentPositionGate. Delete, verify and locate do nothing while the station has no
        // gates.
        switch (v.getId()) {
            case R.id.collect_view_add_station: {
                StatService.onEvent(BRMApplication.getInstance(), "10808", "拍摄出入口-加口按钮点击", 1);

                View view_add_gate = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_gate, null);
                final EditText gate_name = (EditText) view_add_gate.findViewById(R.id.gate_name);
                TextView station_name = (TextView) view_add_gate.findViewById(R.id.station_name);
                Button add_gate_commit = (Button) view_add_gate.findViewById(R.id.add_gate_commit);
                TextView dialog_title = (TextView) view_add_gate.findViewById(R.id.dialog_title);
                dialog_title.setText("加口");
                station_name.setText("当前地铁站：" + subwayStation.name);
                final RadioGroup kind = (RadioGroup) view_add_gate.findViewById(R.id.kind);
                final RadioGroup gate_status = (RadioGroup) view_add_gate.findViewById(R.id.gate_status);

                add_gate_dialog = new AlertDialog.Builder(getActivity()).setView(view_add_gate).create();
                add_gate_dialog.show();
                // 周期关闭的RadioButton ，开始时间，关闭时间

                final LinearLayout time_ll = (LinearLayout) view_add_gate.findViewById(R.id.time_ll);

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

                // Both dates are cleared on every open, so values from an earlier dialog are never
                // carried into a new gate.
                closeTime = "";
                openTime = "";

                // 使用默认时区和语言环境获得一个日历。
                Calendar c = Calendar.getInstance();
                // 初始化日期的选择器
                c.setTime(new Date());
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
                                // The picker reports a zero-based month, so one is added before
                                // formatting; picking 3 March gives month 2 and the text
                                // "2024-03-03" style value with both parts padded to two digits.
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
                                openTime = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth);
                                closeEndTime.setText(openTime);
                            }
                        }, year, month, day);
                        datePickerDialog.show();
                    }
                });

                // The add dialog always closes after a commit, whether the gate was saved or only
                // rejected with a toast.
                add_gate_commit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SubwayStation.Gate gate = new SubwayStation.Gate();
                        // Kind and status start at -1 and are then overwritten from the radio
                        // groups, so -1 remains only where the adapter itself returns it for an
                        // unchecked group.
                        gate.kind = -1;
                        gate.station_status = -1;
                        gate.name = gate_name.getText().toString().trim();
                        gate.kind = gateAdapter.getKindType(kind.getCheckedRadioButtonId());
                        gate.station_status = gateAdapter.getGateStatus(gate_status.getCheckedRadioButtonId());
                        // Status 1 marks a newly added gate; the verify flow keeps this value so a
                        // new gate is never relabelled as changed.
                        gate.status = 1;
                        gate.station_id = subwayStation.station_id;
                        // Only a gate that passes checkGate is written; after the insert the
                        // adapter reloads the list so the new gate shows up.
                        if (checkGate(gate)) {
                            dbHelper.insertintoGateDb(gate);
                            gateAdapter.refreshGate();
                        } else {
                            BRMToast.showToast(getActivity(), "请填写完整出入口信息");
                        }
                        add_gate_dialog.cancel();
                    }
                });
                break;
            }
            case R.id.collect_view_change_station: {
                StatService.onEvent(BRMApplication.getInstance(), "10809", "地铁任务采集-核实按钮点击", 1);
                if (subwayStation.gateList.size() > 0) {
                    // The selected index and the list are captured now, so the commit edits the
                    // gate that was selected when the dialog opened, even if the selection moves
                    // later.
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

                    // The form is filled from the stored gate so an unchanged submit writes the
                    // same kind, status and name back.
                    gate_name2.setText(oldGate.name);
                    kind2.check(gateAdapter.getKindTypeGroupId(oldGate.kind));
                    gate_status2.check(gateAdapter.getGateStatusGroupid(oldGate.station_status));
                    // 2: gate is closed
                    if (oldGate.station_status == 2) {
                        // The date row is shown up front for a closed gate, because setting the
                        // checked button above happens before the change listener is attached and
                        // would not reveal it.
                        time_ll.setVisibility(View.VISIBLE);
                    }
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
                    // The close date fields reuse the open_startTime and open_endTime ids from the
                    // shared layout.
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

                    // The shared fields start from the stored dates, so a gate whose dates are not
                    // touched keeps them, including null.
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
                            // The new Gate carries the old id, so updateGateDb targets the
                            // existing row rather than creating one.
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
                                // The list, map overlay and tips refresh only when the update
                                // reports success; a failed update shows nothing and just closes
                                // the dialog.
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
                            // A deletion reason is required; an empty or blank memo closes the
                            // dialog with a toast and changes nothing.
                            if (gate_memo.getText() != null && gate_memo.getText().toString().trim().length() > 0) {
                                // currentPositionGate is read when the button is pressed, not when
                                // the dialog opened, so the gate deleted is whichever is selected
                                // at that moment.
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
            case R.id.collect_view_gps_station:
                StatService.onEvent(BRMApplication.getInstance(), "10810", "拍摄出入口-选点按钮点击", 1);

                if (subwayStation.gateList.size() > 0) {
                    // Switching to the map view pauses the embedded gate map and resumes the full
                    // map, so only one map renders at a time.
                    task_rl.setVisibility(View.GONE);
                    map_rl.setVisibility(View.VISIBLE);
                    gate_conn_map.onPause();
                    bmapView.setVisibility(View.VISIBLE);
                    bmapView.onResume();
                    if (subwayStation.gateList.size() > 0) {
                        SubwayStation.Gate gate = subwayStation.gateList.get(currentPositionGate);

                        // LatLng takes latitude first, so the gate's y is passed as latitude and x
                        // as longitude.
                        LatLng latLng = new LatLng(gate.y, gate.x);
                        updateGateOvShow(latLng);
                    }
                }
                break;
            default:
        }
    }

    /**
     * Places a single marker for the gate being located; the previous marker is removed first so
     * repeated calls never leave more than one on the map.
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
     * Permissions are checked on every resume, so a user returning from settings is prompted again
     * if anything is still missing.
     */
    @Override
    public void onResume() {
        super.onResume();
        //申请定位和存储权限
        doRequestPermission();

        // The embedded map is resumed only while the task view shows the gate photo tab; the full
        // map is resumed only while it is visible. This mirrors onPause, which pauses both
        // unconditionally.
        if (task_rl.getVisibility() == View.VISIBLE) {
            if ("拍摄出入口".equals(tablayout.getTabAt(tablayout.getSelectedTabPosition()).getText().toString())) {
                gate_conn_map.onResume();
            }
        }
        if (map_rl.getVisibility() == View.VISIBLE) {
            bmapView.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        gate_conn_map.onPause();
        bmapView.onPause();
    }

    /**
     * Both map views are destroyed with the page and the EventBus registration is dropped so
     * events stop reaching this page.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        gate_conn_map.onDestroy();
        bmapView.onDestroy();
        //卸载绑定EventBus
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runtime permissions exist only from Android 6.0 on; earlier versions grant them at install
     * time, so nothing is asked there.
     */
    private void doRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> applyList = new ArrayList<>();
            // With no activity attached, neither permission is listed and no dialog is shown.
            if (this.getActivity() != null && this.getActivity().checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                applyList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (this.getActivity() != null && this.getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                applyList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            int size = applyList.size();
            // The explanation dialog appears only when at least one permission is missing; it
            // cannot be dismissed by tapping outside, so the user must agree or refuse.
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
                                // Request code 1 is used for this permission request.
                                SWMCollectPage.this.requestPermissions(permissions, 1);
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Refusing leaves the page, since collection cannot proceed
                                // without location and storage.
                                onBackPressedSupport();
                            }
                        });
                alertDialog.create().show();
            }
        }
    }
}

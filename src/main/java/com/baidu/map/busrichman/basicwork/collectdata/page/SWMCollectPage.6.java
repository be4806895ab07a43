package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import com.google.android.material.tabs.TabLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.storage.SP;
import com.baidu.map.busrichman.framework.utils.BRMBitmapUtils;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.BRMSaveUtil;
import com.baidu.map.busrichman.framework.utils.CameraUtil;
import com.baidu.map.busrichman.framework.utils.ExifUtil;
import com.baidu.mapapi.map.TextureMapView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 地铁采集主页面
 */
public class SWMCollectPage extends BRMBasePage implements View.OnClickListener {

    public static BRMTaskModel mModel;//采集模型
    private int swTaskType;//地铁任务类型
    private boolean stationPhoto = true;//是否是车站采集任务

    private SubwayStation subwayStation;//车站信息类
    private SubwayDBHelper dbHelper;//车站数据库操作类
    private String tempFile = null;//拍照时使用的临时读写文件
    private int currentPhotoType = 0;//照片点类型
    private int currentPositionGate = 0;//出入口的位置
    private SwLineAdapter swLineAdapter;//站内路线适配器
    private EditText etSubwayPrice;//地铁票价输入框
    private String subwayTicketPrice = "";//地铁票价


    /**
     * 拍照参数
     */
    public int swLineIndex = 0;//拍摄的路线index
    public int swFacilityIndex = 0;//拍摄的设施index

    private RelativeLayout map_rl;
    private RelativeLayout task_rl;


    /**
     * 检查出入口采集信息
     *
     * @param gate
     * @return true:信息完整
     */
    private boolean checkGate(SubwayStation.Gate gate) {
        // A gate counts as complete only when it has a non-empty name and both kind and
        // station_status differ from -1, which marks them as unset.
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
        SubwayStation.Gate g = gate;
        boolean result = true;
        if (g.name.isEmpty() || g.kind == -1 || g.station_status == -1) {
            result = false;
        }
        // Besides the basic fields, photo type 2 needs at least one photo and photo type 12 needs
        // at least six. For example, five type-12 photos make the gate incomplete.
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

        boolean showTip = SP.getPublic().getBoolean("subway_photo_tip", true);

        // The rule tip appears only for photo type 12 on a subway of type 2, and only until the
        // user taps "已知晓". After that the preference is false and later calls skip straight to the
        // camera page.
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
                    // Clearing the flag here, inside the acknowledge button, means that cancelling
                    // the tip keeps it showing on the next attempt.
                    SP.getPublic().put("subway_photo_tip", false);
                    new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    currentPhotoType = photoType;
                    // The file name is a millisecond timestamp kept in tempFile. onActivityResult
                    // rebuilds the photo path from this same field, so it must be set before the
                    // camera intent is launched and not changed until the result arrives.
                    tempFile = System.currentTimeMillis() + ".png";
                    File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" +
                            tempFile);
                    if (!file.getParentFile().exists()) {
                        file.getParentFile().mkdirs();
                    }
                    CameraUtil cu = new CameraUtil();
                    // Request code 100 comes back to onActivityResult. That handler calls
                    // shootCamera again so the user can keep shooting the same photo type.
                    cu.gotoCameraIntent(getActivity(), SWMCollectPage.this, file, 100);
                }
            }).create();
            dialog.show();
            return;
        }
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
        // The per-type photo limit is passed only for types 20 (2 photos) and 21 (6 photos). Every
        // other type leaves maxPhotoSize out of the arguments.
        if (currentPhotoType == 20) {
            data.putInt("maxPhotoSize", 2);
        } else if (currentPhotoType == 21) {
            data.putInt("maxPhotoSize", 6);
        }
        CameraPage cp = new CameraPage();
        cp.setArguments(data);
        // CameraPage reports back through onFragmentResult with request code 10001. The lists are
        // reloaded from the database only when the result code is 20000.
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
        // Only types 19 and 22 offer a choice between camera and gallery. Every other type opens
        // the camera directly.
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
                // Type 22 skips shootCamera and forces swTaskType to 4 with a limit of 6 photos.
                // The field keeps the value 4 for every later shot on this page.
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
        currentPhotoType = photoType;
        tempFile = System.currentTimeMillis() + ".png";
        File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + tempFile);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        CameraUtil cu = new CameraUtil();
        // Request code 2001 returns to onActivityResult. There the first picked image is
        // compressed into the tempFile path prepared above.
        cu.pickPhotoIntent(getActivity(), this, 2001, false, 1, 1);
    }

    private void initDB(final BRMTaskModel model) {
        initFile(model);
    }

    /**
     * The database is created and seeded from mModel.subway only when subway.db does not exist
     * yet. If the file already exists it is only opened, so existing collected data is kept. If
     * createNewFile throws, dbHelper stays null.
     */
    private void initFile(BRMTaskModel model) {
        File file = new File(BRMSDCardUtils.APP_SUBWAY_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        // Each subway task gets its own directory named by its id. The directory holds subway.db
        // and an image folder.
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
        // The ticket price is saved before either branch, so it is stored whether the map is being
        // closed or the page is finishing.
        saveSubwayTicketPrice();
        // Back first closes the map overlay and returns to the task view. Only a second back press
        // finishes the page. Returning true means the system never handles back itself.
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
        // The price is written only when the text differs from subwayTicketPrice. It is also
        // skipped when dbHelper has not been created.
        if (etSubwayPrice.getText().toString() != null && (!subwayTicketPrice.equals(etSubwayPrice.getText()
                .toString()))) {
            if (dbHelper != null && mModel != null) {
                dbHelper.updateSubwayTicketPrice(etSubwayPrice.getText().toString(), mModel.subway.id);
            }
        }
    }

    TabLayout tablayout;

    /**
     * 暂停地图
     */
    public void pauseBmap() {
        bmapView.onPause();
        bmapView.setVisibility(View.GONE);
        // The gate connection map is resumed only when the selected tab's label is exactly
        // "拍摄出入口".
        if ("拍摄出入口".equals(tablayout.getTabAt(tablayout.getSelectedTabPosition()).getText().toString())) {
            gate_conn_map.onResume();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored, so nothing is inserted into the photo table.
        if (resultCode == Activity.RESULT_OK) {
            //照片
            String picPath = BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + tempFile;

            final File file = new File(picPath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // For a gallery pick, the chosen image is copied into the tempFile path at quality 90.
            // From then on it follows the same save path as a camera shot.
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
                // Every type except 4 is recompressed in place at quality 90.
                if (currentPhotoType != 4) {
                    BRMBitmapUtils.compressImage(picPath, picPath, 90);
                }
                // Station photos are stored under the station id. Gate photos are stored under the
                // id of the gate at currentPositionGate, so that index must still point at the
                // gate the photo was taken for.
                if (stationPhoto) {
                    //车站拍摄
                    dbHelper.insertintoPhotoDb(tempFile, mModel.subway.station_id, currentPhotoType);
                } else {
                    dbHelper.insertintoPhotoDb(tempFile, subwayStation.gateList.get(currentPositionGate).id,
                            currentPhotoType);
                }
                // After inserting, the station data is reloaded from the database and every
                // adapter is refreshed. The gate photo list is refreshed only when at least one
                // gate exists, because get(currentPositionGate) needs a gate to read.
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
        // Only a CameraPage result with code 20000 reloads the lists. Unlike onActivityResult,
        // this also refreshes the station's line list.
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

    private View view2;

    private TextureMapView gate_conn_map;
    private AlertDialog markDialog = null;

    private void showDialog() {
        // With no gates there is nothing to edit, so the dialog is not shown.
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
        // The dialog edits the gate at currentPositionGate. Only non-empty stored values are
        // copied into the fields, so empty ones keep the layout's placeholder text.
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
                // Only text in the 5-character "HH:mm" form is parsed. For example "07:30" opens
                // the picker at 7 and 30. Any other text opens it at 00:00.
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
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing focus before the base click handler commits a value typed into
                        // the picker's text field before the set callback reads it.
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
                // Time text of 9 characters or more is not written back, and the gate keeps its
                // previous value. A short picked time such as "07:30" always passes.
                if (markStartTime.getText().toString().length() < 9) {
                    gate.markStartTime = markStartTime.getText().toString();
                }
                if (markEndTime.getText().toString().length() < 9) {
                    gate.markEndTime = markEndTime.getText().toString();
                }
                gate.marketMemo = markMemo.getText().toString();
                // The success toast appears only when the database update reports true. The dialog
                // closes either way.
                if (dbHelper.updateGateDb(gate)) {
                    BRMToast.showToast(getActivity(), "保存成功");
                }
                markDialog.cancel();
            }
        });
        markDialog.show();
    }

    private TextureMapView bmapView;
    private PhotoTypeAdapter stationPhotoAdapter;
    private GateAdapter gateAdapter;
    private PhotoTypeAdapter gatePhotoAdapter;

}

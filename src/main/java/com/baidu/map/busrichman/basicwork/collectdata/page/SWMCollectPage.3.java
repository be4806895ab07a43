package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import java.util.ArrayList;

public class SWMCollectPage extends BRMBasePage implements View.OnClickListener{
    private int swTaskType;
    private String tempFile = null;
    private int currentPhotoType = 0;
    private boolean stationPhoto = true;
    /**
     * Returns true when the camera may be used now. It returns false while the consent dialog is
     * open, and the real answer then arrives later in onRequestPermissionsResult.
     */
    private boolean doRequestCameraPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> needUsePermissions = new ArrayList<>();
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                needUsePermissions.add(Manifest.permission.CAMERA);
            }
            // The list can only hold CAMERA, so a non-empty list means the camera permission is
            // missing.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The result is read again through checkSelfPermission instead of grantResults. It
        // therefore reflects the current state even if the arrays are empty.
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
                // Storage and location are both required. Losing either one closes the page
                // instead of starting location.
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
                // A denial is silent here. The page stays open, and the next
                // doRequestCameraPermission call asks again.
                if(canTakePhoto){
                    BRMToast.showToast(getActivity(),"授权成功");
                }
            }
        }
    }
    /**
     * Switching on a String throws NullPointerException when photoType is null, so callers must
     * pass a label. The numeric codes do not follow the order of the cases: "新路" is 14 while
     * "关联建筑物信息" is 13, and 16 to 27 are scattered. Change a case's value only together with
     * whatever reads these codes.
     */
    public static int getPhotoType(String photoType){
        // unknown labels fall back to the "其他" type
        int resultType = 15;
        // Matching is exact, so a label that differs by a space or uses full-width brackets, such
        // as "地铁口（出）", falls through to 15.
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
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These key strings are what the values are stored under. Restoring them needs the exact
        // same names.
        outState.putString("tempFile",tempFile);
        outState.putInt("currentPhotoType",currentPhotoType);
        outState.putBoolean("stationPhoto",stationPhoto);
        outState.putInt("swTaskType",swTaskType);
    }

    private boolean canVerticalScroll(EditText editText) {
        // This is true only when the text needs more lines than the field shows. A field with
        // exactly maxLines lines does not count.
        return editText.getLineCount() > editText.getMaxLines();
    }
}

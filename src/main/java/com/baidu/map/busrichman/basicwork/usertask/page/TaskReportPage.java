/*
 * Lets a user report an error on a task, as either a line report (taskType 0) or a station report
 * (other values), with a report type, a memo and one to five photos, and uploads it. Photos live
 * as files in the "image/" folder under APP_REPORT_PATH. The reportImages list mirrors that folder
 * and is shared with ImageAdapter, which shows the thumbnails plus a trailing add slot. The add
 * slot calls shoot(), which leads to the camera page (results read back in onFragmentResult) or
 * the gallery picker (results copied in onActivityResult). Commit uploads every file in the
 * folder. The whole report folder is wiped when the page starts, when the user leaves with back,
 * and after a successful upload, so photos never carry over from one report to the next.
 */
package com.baidu.map.busrichman.basicwork.usertask.page;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.collectdata.page.CameraPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.PhotoRuleFragment;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMRequestParams;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.utils.BRMBitmapUtils;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.BRMSaveUtil;
import com.baidu.map.busrichman.framework.utils.CameraUtil;
import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressBarIndicator;
import com.hitomi.tilibrary.transfer.TransferConfig;
import com.hitomi.tilibrary.transfer.Transferee;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class TaskReportPage extends BRMBasePage implements View.OnClickListener {

    /**
     * Cap on photos per report: shoot() refuses once it is reached, pickPic() asks for at most the
     * remaining count, and the adapter hides its add slot at this size.
     */
    private static final int MAX_PHOTO = 5;
    /**
     * Compression quality passed to BRMBitmapUtils.compressImage when a captured temp photo is
     * saved into the image folder.
     */
    private static final int QUALITY = 90;
    /**
     * Request code for the gallery picker, matched in onActivityResult.
     */
    private static final int PICK_CODE = 2001;
    private static final int LINE_REPORT_MAX_PHOTO_SIZE = 5;
    /**
     * Request code for CameraPage through startForResult; onFragmentResult accepts it only
     * together with result code 20000.
     */
    private static final int LINE_REPORT_CAPTURE_REQUEST_CODE = 10002;
    private static final String LINE_REPORT_CAPTURE_TIP = "请上传1~5张线路报错信息相关照片";
    private static final String STATION_REPORT_CAPTURE_TIP = "请上传1~5张站点报错信息相关照片";
    private static final int LINE_REPORT_SHOOT_TYPE = 3;
    /**
     * Request code handed to the activity's runtime permission request for the camera.
     */
    private static final int INIT_REQUEST_PERMISSIONS_CAMERA = 2;

    private RadioGroup reportTypeGroup; // 报错类型
    private RecyclerView recyclerView;
    private EditText reportMemo; //报错信息
    private Button reportCommit;
    private ImageView help_report_stop;
    private ImageView help_report_taskIterator;
    /**
     * Absolute image paths, the same list instance the adapter holds, so changing it here and
     * notifying the adapter refreshes the strip.
     */
    private List<String> reportImages;

    /**
     * Read from the "task_id" argument; sent as task_id on upload and used to delete the local
     * task afterwards.
     */
    private String taskid = null;
    /**
     * From the "task_type" argument; 0 picks line wording for the tip and confirm text, any other
     * value picks station wording, and 1 also relabels the stop radio and the error_type sent.
     */
    private int taskType = 0;
    /**
     * Temp capture path set by camera(); the requestCode 2000 branch of onActivityResult
     * compresses it into the image folder, then deletes it.
     */
    private String currentPath = null;
    private ImageAdapter imageAdapter;

    /**
     * Image viewer taken in onCreateView, opened on thumbnail taps and dismissed in onDestroy.
     */
    Transferee transferee;

    /**
     * Does nothing unless the camera permission check passes and fewer than MAX_PHOTO photos
     * exist; otherwise shows a bottom sheet whose buttons each dismiss it before opening the
     * camera or the gallery.
     */
    public void shoot() {
        if (doRequestCameraPermission() && reportImages.size() < MAX_PHOTO) {
            final Dialog bottomDialog = new Dialog(getContext(), R.style.umeng_socialize_popup_dialog_anim);
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bottom_select, null);
            // The content is given the full screen width so the sheet spans the bottom edge.
            int widthPixels = getResources().getDisplayMetrics().widthPixels;
            bottomDialog.addContentView(contentView, new ViewGroup.LayoutParams(widthPixels, ViewGroup.LayoutParams.WRAP_CONTENT));
            Window window = bottomDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            bottomDialog.setCancelable(true);
            bottomDialog.setCancelable(true);
            bottomDialog.setCanceledOnTouchOutside(true);
            bottomDialog.show();

            contentView.findViewById(R.id.fromCamera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomDialog.dismiss();
                    camera();
                }
            });
            contentView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomDialog.dismiss();
                }
            });
            contentView.findViewById(R.id.fromGallery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bottomDialog.dismiss();
                    pickPic();
                }
            });
        }
    }
    /**
     * Returns true below API 23 or when CAMERA is already granted. Otherwise it shows a toast and
     * a dialog the user cannot cancel, then returns false at once because the dialog answers
     * later. "Agree" asks the activity for the permission; "refuse" leaves the page through
     * onBackPressedSupport, which also deletes the report files. After granting, the user must tap
     * the add slot again.
     */
    private boolean doRequestCameraPermission(){
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissionsList = new ArrayList<>();
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(Manifest.permission.CAMERA);
            }
            if (permissionsList.size() > 0) {
                BRMToast.showToast(getActivity(), "需要拍照权限！");
                // A final copy is needed so the anonymous click listener can capture the list.
                final ArrayList<String> permissions = permissionsList;
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("做任务信息收集提示")
                        .setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" +
                                "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n" +
                                "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n")
                        .setCancelable(false)
                        .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //请求权限
                                getActivity().requestPermissions(permissions.toArray(new String[permissions.size()]), INIT_REQUEST_PERMISSIONS_CAMERA);
                            }
                        })
                        .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                onBackPressedSupport();
                            }
                        })
                        .create();
                dialog.show();

                return false;
            }
        }
        return true;
    }
    /**
     * Temp file named by the current millisecond; camera() creates its parent folder before use.
     */
    public String getReportTempPath(){
        return BRMSDCardUtils.APP_REPORT_PATH + "temp/" + System.currentTimeMillis() + ".png";
    }

    /**
     * Permanent image file named by the current millisecond inside the folder that getReportImages
     * and getReportFiles read.
     */
    public String getReportImagePath(){
        return BRMSDCardUtils.APP_REPORT_PATH + "image/" + System.currentTimeMillis() + ".png";
    }

    /**
     * Lists the image folder as absolute paths in whatever order listFiles gives; returns an empty
     * array when the folder does not exist.
     */
    public String[] getReportImages(){
        String reportPath = BRMSDCardUtils.APP_REPORT_PATH + "image/";
        File dir = new File(reportPath);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            String[] paths = new String[files.length];
            int index = 0;
            for (File file : files) {
                paths[index++] = file.getAbsolutePath();
            }
            return paths;
        }else {
            return new String[0];
        }
    }
    /**
     * Prepares a temp path and its folder, then opens CameraPage with the current photos, the
     * shoot type, the photo cap and the tip chosen by taskType. The page's answer comes back in
     * onFragmentResult.
     */
    public void camera() {
        //打开照相机
        currentPath = getReportTempPath();
        File outFile = new File(currentPath);
        if (!outFile.getParentFile().exists()){
            outFile.getParentFile().mkdirs();
        }
        CameraPage page = new CameraPage();
        Bundle bundle = new Bundle();
        // Existing photos are passed along so the camera page starts from what is already in the
        // folder.
        bundle.putStringArray("paths",getReportImages());
        bundle.putInt("shootType", LINE_REPORT_SHOOT_TYPE);
        bundle.putInt("maxPhotoSize", LINE_REPORT_MAX_PHOTO_SIZE);
        bundle.putString("captureTip", this.taskType == 0
                ? LINE_REPORT_CAPTURE_TIP
                : STATION_REPORT_CAPTURE_TIP);
        page.setArguments(bundle);
        startForResult(page,LINE_REPORT_CAPTURE_REQUEST_CODE);
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        // The camera page saves its photos into the image folder itself, so the list is rebuilt
        // from the folder rather than appended to. updateConfig runs before the notify so viewer
        // indices match the new list.
        if (requestCode == LINE_REPORT_CAPTURE_REQUEST_CODE && resultCode == 20000) {
            //拍照之后返回了数据
            reportImages.clear();
            reportImages.addAll(Arrays.asList(getReportImages()));
            imageAdapter.updateConfig();
            imageAdapter.notifyDataSetChanged();
        }
    }

    public void pickPic() {
        // Asks for MAX_PHOTO minus the current count, e.g. with 2 photos the picker allows 3 more;
        // shoot() only gets here when the count is below the cap.
        new CameraUtil().pickPhotoIntent(getActivity(), this, PICK_CODE, false, MAX_PHOTO - reportImages.size(), 1);
    }

    /**
     * Reads the task arguments, binds the views and listeners, relabels the stop radio for
     * taskType 1 and calls initData last, since it needs recyclerView to be bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        transferee = Transferee.getDefault(getActivity());
        // Arguments must be present; a missing "task_type" reads as 0 and gives line wording.
        taskid = getArguments().getString("task_id");
        taskType = getArguments().getInt("task_type");

        View contentView = inflater.inflate(R.layout.fragment_task_report_page, container, false);
        View mTitleBarWrapper = contentView.findViewById(R.id.task_list_title_bar);
        this.reportTypeGroup = contentView.findViewById(R.id.group_report);
        this.recyclerView = contentView.findViewById(R.id.report_images);
        this.reportMemo = contentView.findViewById(R.id.report_memo);
        this.reportCommit = contentView.findViewById(R.id.btn_report_commit);
        this.help_report_stop = contentView.findViewById(R.id.help_report_stop);
        this.help_report_taskIterator = contentView.findViewById(R.id.help_report_taskIterator);
        help_report_taskIterator.setOnClickListener(this);
        help_report_stop.setOnClickListener(this);
        this.reportCommit.setOnClickListener(this);

        BRMTitleBar mBar=(BRMTitleBar) mTitleBarWrapper;
        mBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                onBackPressedSupport();
            }
        });
        if(taskType == 1) {
            ((RadioButton)contentView.findViewById(R.id.radio_stop)).setText("站点不存在");
        }
        initData();
        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the viewer if it is still showing when the page is destroyed.
        transferee.dismiss();
    }

    private void initData() {
        // Deletes any leftover report files first, so a new page always starts with an empty list
        // that matches an empty folder.
        deleteReport();
        reportImages = new ArrayList<>();
        imageAdapter = new ImageAdapter(getActivity(), reportImages, recyclerView);
        // Thumbnails scroll horizontally in one row.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(imageAdapter);
    }

    @Override
    public boolean onBackPressedSupport() {
        deleteReport();
        finish();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the commit button is handled here; it asks for confirmation, and only "confirm"
        // starts the upload, while "cancel" just closes the dialog.
        if (v.getId() == R.id.btn_report_commit) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("提示")
                    .setMessage(this.taskType == 0 ? "确认提交该线路报错信息" : "确认提交该站点报错信息")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            commitReportinfo();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).create().show();

        }
    }

    /**
     * Shows the shared loading view and opens PhotoRuleFragment with the given title. If this page
     * sits inside a parent page, the parent starts it; otherwise this page does.
     */
    private void switchPage(String typeTitle) {
        BRMLoadingView.getInstance().show();
        Bundle bundle = new Bundle();
        bundle.putSerializable("typeTitle", typeTitle);
        PhotoRuleFragment fragment = new PhotoRuleFragment();
        fragment.setArguments(bundle);
        if (getParentFragment() != null) {
            ((BRMBasePage) getParentFragment()).start(fragment);
        } else {
            start(fragment);
        }
    }


    /**
     * Checks come first: it needs at least one file in the image folder (not just in the list) and
     * a location whose latitude is not 0. The button is then disabled until a response arrives, so
     * a second upload cannot start.
     */
    public void commitReportinfo() {
        File[] images = getReportFiles();
        if (images == null || images.length == 0) {
            BRMToast.showToast(getActivity(), "请拍摄报错原因照片");
            return;
        }
        if (BRMLocationManager.getInstance().getCurrentLocation().latitude==0) {
            BRMToast.showToast(getActivity(), "没有定位，无法报错");
            return;
        }
        this.reportCommit.setEnabled(false);

        BRMHttpClient client = new BRMHttpClient();
        Map<String, String> params = new HashMap<>();
        params.put("qt", "line_error_upload");
        params.put("task_id", this.taskid);
        // A memo that is null or only whitespace is sent as an empty string; any other memo is
        // sent untrimmed.
        if (reportMemo.getText() == null || reportMemo.getText().toString().trim().length() <= 0) {
            params.put("memo", "");
        } else {
            params.put("memo", reportMemo.getText().toString());
        }
        // The stop radio maps to the station-missing label when taskType is 1 and to the
        // line-stopped label otherwise; any other choice, including none checked, sends the
        // duplicate-task label.
        params.put("error_type", reportTypeGroup.getCheckedRadioButtonId() == R.id.radio_stop ? this.taskType == 1 ? "站点不存在" : "线路停运" : "任务重复");
        params.put("qt", "line_error_upload");

        BRMRequestParams requestParams = new BRMRequestParams();
        try {
            // Files go in the "error_picture[]" field; a FileNotFoundException is only logged and
            // the request is still sent.
            requestParams.put("error_picture[]", images);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        client.postWithFile(new BRMHttpRequest(BRMUrlDefine.MAIN_URL, requestParams, params), new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject responseBody) {
                Log.d("commitReportinfo:" , responseBody.toString());
                TaskReportPage.this.reportCommit.setEnabled(true);
                try {
                    if (responseBody != null && responseBody.getInt("errno") == 0) {
                        BRMToast.showToast(TaskReportPage.this.getActivity(), "提交成功");
                        BRMSaveUtil.getInstance().setNeedRefresh(true);
                        deleteReport();
                        commitEndDeleteTask();
                        finish();
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
                                0);
                    } else {
                        BRMToast.showToast(TaskReportPage.this.getActivity(), "提交失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BRMToast.showToast(TaskReportPage.this.getActivity(), "提交失败");
                }

            }
            @Override
            protected void onFailure(int statusCode, Throwable error, Object responseBody) {
                TaskReportPage.this.reportCommit.setEnabled(true);
                try {
                    MTJUtils.logNetworkError(getActivity(), "line_error_upload/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    protected void initLazyView(@Nullable Bundle saveInstanceState) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2000) {
                String temp = getReportImagePath();
                try {
                    if (currentPath != null) {
                        Log.d("path: ", temp);
                        BRMBitmapUtils.compressImage(currentPath, temp, QUALITY);
                        deleteTemp(currentPath);
                        reportImages.add(temp);
                        imageAdapter.updateConfig();
                        imageAdapter.notifyDataSetChanged();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if (requestCode == PICK_CODE) {
                try {
                    // A null data intent throws here, and the catch below swallows it.
                    ArrayList<String> pathList = data.getStringArrayListExtra("picker_result");

                    if (pathList != null && pathList.size() > 0) {
                        for (String path : pathList) {
                            String copyTarget = getReportImagePath();
                            File file = new File(copyTarget);
                            // Any file already at the target name is deleted before the copy.
                            if (file.exists()) {
                                file.delete();
                            }
                            BRMSDCardUtils.copyFile(new File(path), file, true);
                            reportImages.add(copyTarget);
                            imageAdapter.updateConfig();
                        }
                    }
                    // One notify after the loop refreshes the strip for every copied file.
                    imageAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void deleteTemp(String path) {
        File temp = new File(path);
        temp.delete();
    }

    private void deleteReport() {
        // Removes the whole report root, both the temp and the image folders.
        BRMSDCardUtils.deleteDir(new File(BRMSDCardUtils.APP_REPORT_PATH));
    }
    /**
     * Removes the finished task's stored record through BRMTaskModel, then deletes its track
     * folder.
     */
    private void commitEndDeleteTask() {
        BRMTaskModel taskModel = new BRMTaskModel();
        taskModel.taskID = this.taskid;
        taskModel.deleteTaskByID(this._mActivity);
        BRMSDCardUtils.deleteDir(new File(taskModel.trackPath()));
    }

    /**
     * Returns null when the folder is missing; commitReportinfo treats null and empty alike.
     */
    private File[] getReportFiles() {
        File dir = new File(BRMSDCardUtils.APP_REPORT_PATH + "image");
        if (dir.exists()) {
            return dir.listFiles();
        }
        return null;
    }
    /**
     * Shows one cell per path, plus an add cell while below maxCount. It rebuilds the viewer
     * config whenever the list changes, so tapped positions map to the right image.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
        List<String> paths;
        Context context;
        public TransferConfig imageConfig;
        RecyclerView rv;

        public ImageAdapter(Context context, List<String> list, RecyclerView rv) {
            this.context = context;
            this.paths = list;
            this.rv = rv;
            this.updateConfig();
        }

        int maxCount = MAX_PHOTO;


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
            return new ViewHolder(root, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int pos) {
            // Positions past the list, or an empty path, get the placeholder that opens shoot().
            if (paths.isEmpty() || pos >= paths.size() || (paths.get(pos).isEmpty())) {
                // trailing placeholder slot opens the photo picker
                holder.setData(null);
                holder.imageView.setOnClickListener(view -> shoot());
            } else {
                holder.setData(paths.get(pos));
                // The captured position stays valid because every change calls
                // notifyDataSetChanged, which rebinds all cells.
                int finalPos = pos;
                holder.imageView.setOnClickListener(view -> {
                    imageConfig.setNowThumbnailIndex(finalPos);
                    transferee.apply(imageConfig).show();
                });
                // Deletes the file from disk, so the folder used by commit stays in step with the
                // list, then removes the entry and rebuilds the config.
                holder.deletePhoto.setOnClickListener(view -> {
                    String path = paths.get(finalPos);
                    File file = new File(path);
                    if (file.exists())
                        file.delete();
                    paths.remove(finalPos);
                    updateConfig();
                    notifyDataSetChanged();
                });
            }
        }

        @Override
        public int getItemCount() {
            // With 3 photos this gives 4 cells, the last being the add slot; with 5 it gives 5 and
            // no add slot.
            return paths.size() == maxCount ? paths.size() : paths.size() + 1;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private ImageView deletePhoto;

            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                deletePhoto = itemView.findViewById(R.id.delete_photo);
            }

            /**
             * A null path shows the default icon and hides the delete button; otherwise the file
             * is decoded at full size and shown.
             */
            public void setData(String path) {
                if (path == null) {
                    deletePhoto.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.ic_photo_default);
                } else {
                    deletePhoto.setVisibility(View.VISIBLE);
                    imageView.setImageBitmap(BitmapFactory.decodeFile(path));
                }
            }
        }

        /**
         * Turns each path into a "file:/" URI for the viewer and binds it to the strip's
         * R.id.image views for thumbnails. It must run after every list change, or viewer indices
         * drift from the list.
         */
        public void updateConfig() {
            List<String> list = new ArrayList<>();
            for (String path : paths) {
                list.add("file:/" + path);
            }
            imageConfig = TransferConfig.build()
                    .setSourceImageList(list)
                    .setThumbnailImageList(list)
                    .setMissPlaceHolder(R.mipmap.ic_empty_photo)
                    .setErrorPlaceHolder(R.mipmap.ic_empty_photo)
                    .setProgressIndicator(new ProgressBarIndicator())
                    .setIndexIndicator(new NumberIndexIndicator())
                    .setJustLoadHitImage(true)
                    .bindRecyclerView(rv, R.id.image);


        }

    }
}

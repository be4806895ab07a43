/*
 * Runs one bus-station collection task as a page. It loads the task's station record from a
 * per-task database file under BRMSDCardUtils.APP_BUS_STATION_PATH. The user can rename the
 * station, place it on two map views, photograph two photo groups kept in folders image1 and
 * image2, write a note, and upload. The shared BusStation object, reloaded by findDataByDB after
 * photo changes, feeds PhotoTypeAdapter, and each of its rows hosts a horizontal PhotoAdapter.
 * Location and orientation arrive as EventBus events while the page is visible and drive the
 * my-location layer of both maps. Upload first sends photos without a task-matching server name on
 * a single worker thread, then posts the station form with the comma-joined names.
 */
package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.hardware.SensorEvent;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.database.BusStationDBHelper;
import com.baidu.map.busrichman.basicwork.mapview.BusRichManMapViewControl;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.page.MapController;
import com.baidu.map.busrichman.basicwork.usertask.page.BRMUserTaskController;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMRequestParams;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.storage.SP;
import com.baidu.map.busrichman.framework.utils.BRMBitmapUtils;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.BRMSaveUtil;
import com.baidu.map.busrichman.framework.utils.ExifUtil;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.map.busrichman.framework.utils.ScreenUtils;
import com.baidu.map.busrichman.framework.utils.UiThreadUtil;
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
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextureMapView;
import com.baidu.mapapi.model.LatLng;
import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressBarIndicator;
import com.hitomi.tilibrary.transfer.TransferConfig;
import com.hitomi.tilibrary.transfer.Transferee;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several fields used early (map views, location fields, marker icons) are declared near the end
 * of the class; they stay null or 0.0 until initView and the location events fill them.
 */
public class BusStationCollectPage extends BRMBasePage {
    /**
     * Request code checked by onActivityResult for a direct camera capture saved under tempFile;
     * the CameraPage flow started from PhotoTypeAdapter uses BUS_STATION_CAPTURE_REQUEST_CODE
     * instead.
     */
    private static final int STATION_PHOTO_RESULT = 100;
    /**
     * Passed to requestPermissions when the user agrees in the dialog shown by
     * doRequestCameraPermission.
     */
    private static final int INIT_REQUEST_PERMISSIONS_CAMERA = 2;
    /**
     * Request code for CameraPage started with startForResult; onFragmentResult reacts only when
     * it comes back together with result code 20000.
     */
    private static final int BUS_STATION_CAPTURE_REQUEST_CODE = 1003;

    BRMTitleBar brmTitleBar;
    EditText etRename;
    Button btnUploadTask;
    TextView tvFailDesc;
    ScrollView mScrollView;
    /**
     * Outer list of photo groups; photo deletes and capture results redraw it.
     */
    PhotoTypeAdapter stationPhotoAdapter;
    /**
     * Assigned inside initFile; it stays null if creating the database file throws, and
     * onCreateView then finishes the page.
     */
    BusStationDBHelper dbHelper;
    /**
     * Current station record. findDataByDB replaces the object rather than updating it, so code
     * must read this field again instead of keeping an older reference.
     */
    BusStation busStation;
    BRMHttpClient client;
    private RelativeLayout station_rl;
    private RecyclerView station_list;
    public static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * File name (timestamp plus ".png") chosen when the add cell is tapped; onActivityResult
     * rebuilds the full path from it and currentPhotoType.
     */
    private String tempFile = null;
    /**
     * Photo group of the last add tap: 1 means folder image1, any other value image2. Both result
     * callbacks read it, so it must be set before the camera starts.
     */
    private int currentPhotoType = 0;
    /**
     * Set from PhotoType.gateOrStation on each add tap: true when that value is 0, false
     * otherwise.
     */
    private boolean stationPhoto = false;

    protected Transferee transferee;
    /**
     * Task passed in under the "taskModel" argument; it supplies the task id used in every folder
     * path and the progress checked through getProccessUpload.
     */
    BRMTaskModel mModel;
    /**
     * Task's own position, taken from position_y and position_x in onCreateView. It is in the form
     * MapUtil.convertMC2LL accepts, so it is converted before being drawn as a marker.
     */
    double mInitLat = 0;
    double mInitLng = 0;

    /**
     * Handler bound to the looper of the thread that constructs the page. It carries the delayed
     * empty-name warning and the results posted back from the upload worker thread.
     */
    MyHandler mHandler = new MyHandler(getActivity());
    /**
     * Empty-name warning posted by the rename watcher 800 ms after the field becomes empty.
     * Confirming resets the field and title bar to mModel.title; the setText call fires the
     * watcher again, which stores that title in busStation.name.
     */
    Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("提示");
            builder.setMessage("站点名称不能为空");
            builder.setCancelable(false);
            builder.setPositiveButton("确定",(dialog, which) -> {
                etRename.setText(mModel.title);
                brmTitleBar.setTitleString(mModel.title);
            });
            // 提示弹窗
            builder.show();

        }
    };

    /**
     * Horizontal list for one photo group: one cell per file name in paths, followed by a final
     * add cell. Names are relative to the group folder, image1 when photoType is 1 and image2
     * otherwise. Example: three names give four items, positions 0 to 2 show photos and position 3
     * is the add tile.
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {
        public Context context;
        public List<String> paths;
        public int photoType;
        public TransferConfig image_config;
        public RecyclerView recyclerView;
        /**
         * Invoked when the trailing add cell is tapped; it must be set through setitemClick before
         * that cell can be clicked.
         */
        public SWMCollectPage.RecyclerViewItemClick itemClick;


        public PhotoAdapter(Context context, List<String> paths, int photoType, RecyclerView recyclerView) {
            this.context = context;
            this.paths = paths;
            this.photoType = photoType;
            this.recyclerView = recyclerView;
            updateCofing();
        }

        /**
         * Rebuilds the full-screen viewer config from paths, prefixing each name with "file:/" and
         * the group folder. It must run after every change to paths so viewer indices match list
         * positions; bindRecyclerView ties the thumbnails to the R.id.image view of each cell.
         */
        public void updateCofing() {
            List<String> temp = new ArrayList<>();
            for (String path : paths) {
                temp.add("file:/" + BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/" + ((photoType == 1) ? "image1" : "image2") + "/" + path);
            }
            image_config = TransferConfig.build()
                    .setSourceImageList(temp)
                    .setThumbnailImageList(temp)
                    .setMissPlaceHolder(R.mipmap.ic_empty_photo)
                    .setErrorPlaceHolder(R.mipmap.ic_empty_photo)
                    .setProgressIndicator(new ProgressBarIndicator())
                    .setIndexIndicator(new NumberIndexIndicator())
                    .setJustLoadHitImage(true)
                    .bindRecyclerView(recyclerView, R.id.image);
        }


        @Override
        public int getItemViewType(int position) {
            // The last position is always the add cell, because getItemCount adds one to the photo
            // count.
            if (position == (getItemCount() - 1)) {
                return 1;
            } else {
                return 0;
            }
        }

        public void setitemClick(SWMCollectPage.RecyclerViewItemClick itemClick) {
            this.itemClick = itemClick;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // View type 0 inflates a photo cell with a delete icon and type 1 the add cell;
            // ViewHolder looks up different view ids for each.
            View itemView = null;
            switch (viewType) {
                case 0:
                    itemView = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
                    break;
                case 1:
                    itemView = LayoutInflater.from(context).inflate(R.layout.item_photo_add, parent, false);
                    break;
            }
            return new ViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // Photo cells get view, delete and long-press handlers. The lambdas capture this
            // position, which stays valid because every change calls notifyDataSetChanged and
            // rebinds all cells.
            if (getItemViewType(position) == 0) {
                holder.setData(paths.get(position));
                holder.itemView.setOnClickListener((view) -> {
                    // Opens the viewer at the index of the tapped photo.
                    image_config.setNowThumbnailIndex(position);
                    transferee.apply(image_config).show();
                });
                holder.deletePhoto.setOnClickListener(view -> {
                    String deletePath = BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/" + ((photoType == 1) ? "image1" : "image2") + "/" + paths.get(position);
                    Log.d("delete_path", deletePath);
                    // Order matters here. The database row goes first, and nothing else happens if
                    // deletePhoto returns false. removePicture reads the file's EXIF before
                    // deleteFile removes it. The outer adapter still holds the old PhotoType list,
                    // whose photoPath is this same paths object, so removing from paths is what it
                    // shows after the redraw.
                    if (dbHelper.deletePhoto(photoType, paths, position)) {
                        removePicture(deletePath);
                        BRMSDCardUtils.deleteFile(deletePath);
                        BRMToast.showToast(getActivity(), "删除成功");
                        findDataByDB(busStation.taskid);
                        paths.remove(position);
                        updateCofing();
                        stationPhotoAdapter.notifyDataSetChanged();
                        notifyDataSetChanged();

                        // Upload button turns green only when getProccessUpload returns exactly
                        // 100, gray otherwise; the same rule is repeated wherever photos or the
                        // position change.
                        btnUploadTask.setBackgroundColor(getResources().getColor((mModel.getProccessUpload() == 100)
                                ? R.color.normal_green
                                : R.color.normal_disable_gray));
                    }
                });
                // Long press offers the same delete through a popup menu. Both listeners return
                // false, so neither event is reported as consumed.
                holder.itemView.setOnLongClickListener(view -> {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), view);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.photo_menu, popupMenu.getMenu());
                    popupMenu.show();
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.delete_photo) {
                                // Same delete sequence as the delete icon handler above.
                                String deletePath = BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/" + ((photoType == 1) ? "image1" : "image2") + "/" + paths.get(position);
                                Log.d("delete_path", deletePath);
                                if (dbHelper.deletePhoto(photoType, paths, position)) {
                                    removePicture(deletePath);
                                    BRMSDCardUtils.deleteFile(deletePath);
                                    BRMToast.showToast(getActivity(), "删除成功");
                                    findDataByDB(busStation.taskid);
                                    paths.remove(position);
                                    updateCofing();
                                    stationPhotoAdapter.notifyDataSetChanged();
                                    notifyDataSetChanged();

                                    btnUploadTask.setBackgroundColor(getResources().getColor((mModel.getProccessUpload() == 100)
                                            ? R.color.normal_green
                                            : R.color.normal_disable_gray));
                                }
                            }
                            return false;
                        }
                    });
                    return false;
                });
            } else {
                // The add cell only forwards to itemClick, which PhotoTypeAdapter sets to start
                // the camera flow.
                holder.itemView.setOnClickListener(view -> itemClick.onItemClick());
            }
        }

        @Override
        public int getItemCount() {
            return paths.size() + 1;
        }

        /**
         * Photo cells look up image and delete_photo; the add cell only looks up add_image, so
         * deletePhoto stays null there.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public ImageView imageView;
            public ImageView deletePhoto;

            public ViewHolder(@NonNull View itemView, int viewType) {
                super(itemView);
                if (viewType == 0) {
                    imageView = itemView.findViewById(R.id.image);
                    deletePhoto = itemView.findViewById(R.id.delete_photo);
                } else {
                    imageView = itemView.findViewById(R.id.add_image);
                }
            }

            /**
             * Decodes the whole file on the bind call, using RGB_565 to take two bytes per pixel
             * instead of four. A failed decode returns null and leaves the image empty rather than
             * throwing.
             */
            public void setData(String path) {
                if (imageView != null) {
                    try {
                        String imagePath = BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/" + ((photoType == 1) ? "image1" : "image2") + "/" + path;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath, options));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Vertical list of photo groups built from busStation.stationPhotoTypelist. Each row shows a
     * title, a done indicator, a help link and its own PhotoAdapter, and every position uses
     * TYPE_IMAGE.
     */
    public class PhotoTypeAdapter extends RecyclerView.Adapter<PhotoTypeAdapter.ViewHolder> {
        static final int TYPE_IMAGE = 1;
        SWMCollectPage.RecyclerViewItemClick itemClick;
        List<PhotoType> list;
        Context context;

        public PhotoTypeAdapter(Context context, List<PhotoType> list) {
            Log.d("bbbbb", list.size() + "");
            this.list = list;
            this.context = context;
        }

        /**
         * Only swaps the list reference; callers must follow it with notifyDataSetChanged, as the
         * result callbacks do.
         */
        public void updateData(List<PhotoType> newlist) {
            this.list = newlist;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_photo_type, parent, false);
            return new ViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // getItemViewType always returns TYPE_IMAGE, so this test reduces to a non-empty list.
            if (list.size() > 0 && getItemViewType(position) == TYPE_IMAGE) {
                holder.setData(list.get(position));
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_IMAGE;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public PhotoAdapter photoAdapter;
            public TextView typetile;
            public RecyclerView recyclerView;
            public ImageView photo_helper;
            public ImageView mPhotoCheckIndicator;
            public TextView tvTip;

            public ViewHolder(@NonNull View itemView, int viewType) {
                super(itemView);
                if (viewType == TYPE_IMAGE) {
                    recyclerView = itemView.findViewById(R.id.phtoto_list);
                    typetile = itemView.findViewById(R.id.type_title);
                    photo_helper = itemView.findViewById(R.id.photo_helper);
                    mPhotoCheckIndicator = itemView.findViewById(R.id.photo_check_indicator);
                    tvTip = itemView.findViewById(R.id.tv_tip);
                }
            }

            /**
             * Chooses the group by comparing the title text: "拍摄站桩与站牌" selects folder image1 and
             * shows the tip line, and any other title selects image2 without it. A new
             * PhotoAdapter is made on each bind, so group contents come from data.photoPath as
             * last loaded.
             */
            public void setData(PhotoType data) {
                typetile.setText(data.title);
                if (data.title.equals("拍摄站桩与站牌")) {
                    photo_helper.setOnClickListener(view -> {
                        gotoTipPage("拍摄站桩与站牌", "file:///android_asset/tips/拍摄站桩与站牌.html");
                    });
                    File file = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/" + "image1/");
                    // The check mark appears once image1 holds at least one file; a missing folder
                    // counts as empty.
                    if (file.exists()) {
                        if (file.listFiles().length > 0) {
                            mPhotoCheckIndicator.setVisibility(View.VISIBLE);
                        } else {
                            mPhotoCheckIndicator.setVisibility(View.INVISIBLE);
                        }
                    }else{
                        mPhotoCheckIndicator.setVisibility(View.INVISIBLE);
                    }
                    tvTip.setVisibility(View.VISIBLE);
                    SpannableString spannableString = new SpannableString("站桩与站牌拍摄是重点审核内容，极大地影响审核通过率，请根据 操作指引 完成拍摄。");
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            gotoTipPage("拍摄站桩与站牌", "file:///android_asset/tips/拍摄站桩与站牌.html");
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(Color.parseColor("#005CE6")); // 设置文本颜色
                            ds.setUnderlineText(true); // 设置下划线
                        }
                    };
                    // 设置文本和点击事件
                    spannableString.setSpan(clickableSpan, 30, 34, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // LinkMovementMethod is what lets the ClickableSpan receive taps. The span set
                    // above covers offsets 30 to 34, the four link characters between the two
                    // spaces, and those offsets must move if the sentence changes.
                    tvTip.setText(spannableString);
                    tvTip.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    photo_helper.setOnClickListener(view -> {
                        gotoTipPage("拍摄站点周边", "file:///android_asset/tips/拍摄站点周边.html");
                    });
                    File file = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/" + "image2/");
                    if (file.exists()) {
                        // The surroundings group needs at least six files before the check mark
                        // shows, matching the capture tip below; five files leave it hidden.
                        if (file.listFiles().length >= 6) {
                            mPhotoCheckIndicator.setVisibility(View.VISIBLE);
                        } else {
                            mPhotoCheckIndicator.setVisibility(View.INVISIBLE);
                        }
                    }else{
                        mPhotoCheckIndicator.setVisibility(View.INVISIBLE);
                    }
                    tvTip.setVisibility(View.GONE);
                }
                photoAdapter = new PhotoAdapter(context, data.photoPath, data.photoType, recyclerView);
                photoAdapter.setitemClick(() -> {
                    // Nothing starts until camera permission is held. When it is missing the
                    // dialog is shown, and the user has to tap the add cell again after granting.
                    if (doRequestCameraPermission()) {
                        if (data.gateOrStation == 0) {
                            stationPhoto = true;
                        } else {
                            stationPhoto = false;
                        }
                        currentPhotoType = data.photoType;
                        // New name for this capture, kept in tempFile for onActivityResult.
                        tempFile = System.currentTimeMillis() + ".png";
                        File toFile;
                        if (currentPhotoType == 1) {
                            toFile = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/" + "image1/" + tempFile);
                        } else {
                            toFile = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/" + "image2/" + tempFile);
                        }
                        // The group folder may have been removed by clearData, so it is recreated
                        // before the camera writes into it.
                        if (!toFile.getParentFile().exists()) {
                            toFile.getParentFile().mkdirs();
                        }

                        CameraPage cameraPage = new CameraPage();
                        Bundle bundle = new Bundle();
                        // Existing names come from the comma-separated busStation fields and are
                        // turned into full paths for CameraPage; an empty field leaves paths null.
                        // Example: "a.png,b.png" in group 1 becomes two paths ending in
                        // image1/a.png and image1/b.png.
                        String[] paths = null;
                        if (currentPhotoType == 1) {
                            if (!Objects.equals(busStation.bus_station_img, "")) {
                                paths = busStation.bus_station_img.split(",");
                            }
                        } else {
                            if (!Objects.equals(busStation.bus_stop_img, "")) {
                                paths = busStation.bus_stop_img.split(",");
                            }
                        }
                        if (paths != null && paths.length > 0) {
                            // 拼接新数据
                            for (int i = 0; i < paths.length; i++) {
                                String directoryPath = currentPhotoType == 1 ? "image1" : "image2";
                                paths[i] = BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/" + directoryPath + "/" + paths[i];
                            }
                        }
                        // Group 1 allows up to 100 photos with shoot type 4 and the surroundings
                        // group up to 30 with shoot type 5; CameraPage reads these keys.
                        if (currentPhotoType == 1) {
                            bundle.putString("captureTip", "要求拍摄站桩和线路图，保证公交信息完整、清晰。");
                            bundle.putInt("maxPhotoSize", 100);
                            bundle.putInt("shootType", 4);
                        } else {
                            bundle.putString("captureTip", "以站牌/站台为中心，360度拍摄站点周边情况，至少6张");
                            bundle.putInt("maxPhotoSize", 30);
                            bundle.putInt("shootType", 5);
                        }
                        bundle.putStringArray("paths", paths);
                        bundle.putString("taskId", mModel.taskID);
                        bundle.putString("busStationImagePath", BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/" + ((currentPhotoType == 1) ? "image1" : "image2") + "/");
                        cameraPage.setArguments(bundle);
                        // The result comes back through onFragmentResult, not onActivityResult.
                        startForResult(cameraPage, BUS_STATION_CAPTURE_REQUEST_CODE);
                    }
                });
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setAdapter(photoAdapter);
            }
        }
    }

    /**
     * One photo group. title drives the branch in setData, photoType selects folder image1 (1) or
     * image2, photoPath holds file names relative to that folder, and gateOrStation feeds
     * stationPhoto.
     */
    public static class PhotoType {
        public String title;
        public int photoType;
        public List<String> photoPath;
        public int gateOrStation;
    }

    /**
     * In-memory station record filled by BusStationDBHelper.findStationById. bus_station_position
     * holds "longitude,latitude" in the same form as the task position. bus_station_img and
     * bus_stop_img are comma-separated file names.
     */
    public static class BusStation {
        public String taskid;
        public String name;
        /**
         * Defaults to an empty string before findStationById fills the object.
         */
        public String memo = "";
        public String bus_station_img;
        public String bus_stop_img;
        public String bus_near_img;
        public int type;
        public String bus_station_position;
        public String bus_stop_position;
        public String bus_near_position;
        public List<PhotoType> stationPhotoTypelist;
        public List<PhotoType> nearPhotoTypelist;
        public String bus_station;
        public String bus_stop;
        public String bus_near;

        @Override
        public String toString() {
            return "BusStation{" +
                    "taskid='" + taskid + '\'' +
                    ", name='" + name + '\'' +
                    ", memo='" + memo + '\'' +
                    ", bus_station_img='" + bus_station_img + '\'' +
                    ", bus_stop_img='" + bus_stop_img + '\'' +
                    ", bus_near_img='" + bus_near_img + '\'' +
                    ", type=" + type +
                    ", bus_station_position='" + bus_station_position + '\'' +
                    ", bus_stop_position='" + bus_stop_position + '\'' +
                    ", bus_near_position='" + bus_near_position + '\'' +
                    ", stationPhotoTypelist=" + stationPhotoTypelist +
                    ", nearPhotoTypelist=" + nearPhotoTypelist +
                    ", bus_station='" + bus_station + '\'' +
                    ", bus_stop='" + bus_stop + '\'' +
                    ", bus_near='" + bus_near + '\'' +
                    '}';
        }
    }

    /**
     * Holds the activity only through a WeakReference, so a pending message does not keep it
     * reachable.
     */
    private static class MyHandler extends Handler {
        WeakReference<Activity> activity;

        MyHandler(Activity activity) {
            this.activity = new WeakReference<>(activity);
        }
    }

    /**
     * One worker thread with a queue of up to 1000 tasks, so upload batches from repeated taps run
     * one at a time in submission order. A submission beyond the queue bound is rejected by the
     * default policy with an exception.
     */
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(1000));

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }

    /**
     * Builds the page after onCreateView has loaded busStation. initAutoMapView must run before
     * initManualMapView, because it creates bitmapDescriptorAuto and mLocationCheckIndicator,
     * which the manual map's marker code uses. initBottomView assigns btnUploadTask, which map and
     * photo handlers use only when they fire later.
     */
    public void initView(View parentView) {
        Log.d(TAG, "initView: station manual choose position " + busStation.bus_station_position);

        initTitleBar(parentView);

        mScrollView = parentView.findViewById(R.id.sv);

        station_rl = parentView.findViewById(R.id.station_rl);
        station_list = parentView.findViewById(R.id.station_list);
        station_rl.setVisibility(View.VISIBLE);
        stationPhotoAdapter = new PhotoTypeAdapter(getActivity(), busStation.stationPhotoTypelist);
        station_list.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        station_list.setAdapter(stationPhotoAdapter);
        initHeadView(parentView);
        initAutoMapView(parentView);
        initManualMapView(parentView);
        initBottomView(parentView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        // The flag is stored before the dialog is shown, so it appears only once while the stored
        // flag remains, even if the page closes without an answer. Refusing leaves the page
        // through onBackPressedSupport.
        if (!SP.getPublic().getBoolean("bus_station_tip", false)) {
            SP.getPublic().put("bus_station_tip", true);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity())
                    .setTitle("做任务信息收集提示")
                    .setMessage("为了正常采集公交站点信息我们需要收集以下信息：\n" +
                            "1.采集界面需要收集用户的实时定位\n" +
                            "2.采集页面需要使用到摄像头拍摄站点照片收集站点照片信息\n").setCancelable(false);

            builder.setPositiveButton("同意",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            }).setNegativeButton("拒绝",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressedSupport();
                }
            }).create().show();
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            mModel = (BRMTaskModel) bundle.getSerializable("taskModel");
        }
        // Without a task model or its database the page shows a toast, finishes and builds no
        // view.
        if (mModel != null) {
            Log.d(TAG, "onCreateView: taskID " + mModel.taskID);
            // position_y feeds the latitude and position_x the longitude.
            mInitLat = mModel.position_y;
            mInitLng = mModel.position_x;
            initDB(mModel);
        }
        if (mModel == null || dbHelper == null) {
            BRMToast.showToast(_mActivity, "任务加载失败");
            finish();
            return null;
        }
        if (mModel != null) {
            findDataByDB(mModel.taskID);
        }
        // The stored position is "longitude,latitude"; example "100.5,20.25" gives latitude 20.25
        // and longitude 100.5. The display form is derived with convertMC2LL, so both fields are
        // set together.
        if (!TextUtils.isEmpty(busStation.bus_station_position)) {
            mManualMCLatLng = new LatLng(Double.parseDouble(busStation.bus_station_position.split(",")[1]),
                    Double.parseDouble(busStation.bus_station_position.split(",")[0])
            );
            mManualLatLng = MapUtil.convertMC2LL(mManualMCLatLng);
        }
        View viewBT = inflater.inflate(R.layout.fragment_bus_station_page, container, false);
        initView(viewBT);
        // Viewer used by PhotoAdapter cells to show photos full-screen.
        transferee = Transferee.getDefault(getActivity());
        return viewBT;
    }

    /**
     * Replaces busStation with a fresh object on every call, keeping the name and note typed but
     * not yet saved. Adapters holding the old photo lists must be given the new ones through
     * updateData.
     */
    final void findDataByDB(String taskID) {
        BusStation edited = busStation;
        busStation = new BusStation();
        // findStationById fills the new object in place, including its photo group lists.
        dbHelper.findStationById(getActivity(), taskID, busStation);
        if (edited != null) {
            busStation.name = edited.name;
            busStation.memo = edited.memo;
        }
    }

    /**
     * Only prepares the folder; dbHelper is assigned inside initFile and stays null if creating
     * the database file throws.
     */
    private void initDB(BRMTaskModel taskModel) {
        initFile(taskModel);

    }

    /**
     * Ensures the root folder and the task folder exist. A new task folder gets image1, image2 and
     * a fresh database with its table and initial data from the model. An existing folder without
     * a database gets the same fresh database. When a database is present, the photo tables for
     * both groups are re-synced from the files on disk.
     */
    private void initFile(BRMTaskModel model) {
        File file = new File(BRMSDCardUtils.APP_BUS_STATION_PATH);
        if (!file.exists()) {
            file.mkdirs();
        }
        File mDir = new File(file, mModel.taskID);
        if (!mDir.exists()) {
            mDir.mkdirs();

            File db = new File(mDir, "bus_station.db");
            File file1 = new File(mDir, "image1");
            File file2 = new File(mDir, "image2");
            file1.mkdirs();
            file2.mkdirs();
            try {
                if (!db.exists()) {
                    db.createNewFile();
                    dbHelper = new BusStationDBHelper(BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/bus_station.db", getActivity());
                    dbHelper.createTable();
                    dbHelper.initData(mModel);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            File db = new File(mDir, "bus_station.db");
            if (!db.exists()) {
                try {
                    db.createNewFile();
                    dbHelper = new BusStationDBHelper(BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/bus_station.db", getActivity());
                    dbHelper.createTable();
                    dbHelper.initData(mModel);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                dbHelper = new BusStationDBHelper(BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/bus_station.db", getActivity());
                // Files may have been added or removed on disk since the database was last
                // written, so the photo rows are rebuilt from the folder contents.
                updateDbPhotos(1);
                updateDbPhotos(2);
            }
        }
    }

    /**
     * Stores only the last path segment of each file; for example ".../image1/a.png" becomes
     * "a.png". An absent folder passes an empty array.
     */
    private void updateDbPhotos(int type) {
        String[] station_files = getBusImages(type);
        String[] items = new String[station_files.length];
        for (int i = 0; i < station_files.length; i++) {
            String[] item = station_files[i].split("/");
            items[i] = item[item.length - 1];
        }
        dbHelper.insertintoPhotoDb(items, mModel.taskID, type);

    }

    /**
     * Returns absolute paths in the order CameraPage.orderFileByName gives, or an empty array when
     * the group folder is absent.
     */
    private String[] getBusImages(int type) {
        File file = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/" + ((type == 1) ? "image1" : "image2") + "/");
        if (file.exists()) {
            File[] images = CameraPage.orderFileByName(BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/" + ((type == 1) ? "image1" : "image2") + "/");
            int i = 0;
            String[] bus_images = new String[images.length];
            for (File image : images) {
                bus_images[i] = image.getAbsolutePath();
                i++;
            }
            return bus_images;
        }
        return new String[0];
    }

    /**
     * Returns true at once below API 23 or when the camera permission is already held. Otherwise
     * it shows a toast and an explanation dialog and returns false, leaving the request to the
     * user's answer. Agreeing calls requestPermissions with INIT_REQUEST_PERMISSIONS_CAMERA;
     * refusing leaves the page.
     */
    private boolean doRequestCameraPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> permissionList = new ArrayList<String>();
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA);
            }
            if (permissionList.size() > 0) {
                BRMToast.showToast(getActivity(), "需要拍照权限！");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle("做任务信息收集提示")
                        .setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" +
                                "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n" +
                                "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n").setCancelable(false);
                // 添加同意按钮

                builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(permissionList.toArray(new String[permissionList.size()]),
                                INIT_REQUEST_PERMISSIONS_CAMERA);
                    }
                }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressedSupport();
                    }
                }).create().show();
                // 提示弹窗

                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles a direct camera capture: compresses the file in place at quality 90, reloads the
        // station, hands the new group list to the adapter, then writes GPS EXIF. An exception is
        // logged and recorded through MTJUtils instead of being shown.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == STATION_PHOTO_RESULT) {
                BRMToast.showToast(getActivity(), "拍照成功");
                // The path is rebuilt from currentPhotoType and tempFile, both set by the last add
                // tap.
                final String finalpath = BRMSDCardUtils.APP_BUS_STATION_PATH + mModel.taskID + "/" + ((currentPhotoType == 1) ? "image1" : "image2") + "/" + tempFile;
                try {
                    BRMBitmapUtils.compressImage(finalpath, finalpath, 90);
                    findDataByDB(mModel.taskID);
                    stationPhotoAdapter.updateData(busStation.stationPhotoTypelist);
                    stationPhotoAdapter.notifyDataSetChanged();
                    ExifUtil.updateGpsInfo(finalpath);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    MTJUtils.markImageSavaFail(getActivity(), "地铁");
                }
            }
        }
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        // CameraPage reports success with result code 20000. The group just shot is re-synced from
        // its folder before the reload, so the database matches what the camera wrote.
        if (requestCode == BUS_STATION_CAPTURE_REQUEST_CODE && resultCode == 20000) {
            updateDbPhotos(currentPhotoType);
            findDataByDB(mModel.taskID);
            stationPhotoAdapter.updateData(busStation.stationPhotoTypelist);
            stationPhotoAdapter.notifyDataSetChanged();

            btnUploadTask.setBackgroundColor(getResources().getColor((mModel.getProccessUpload() == 100)
                    ? R.color.normal_green
                    : R.color.normal_disable_gray));
        }
    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();
        if (getView() == null) {
            return;
        }
        // Registered only while visible and with a view, so location and sensor events arrive only
        // while the map views exist; onPageInVisible unregisters.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPageInVisible() {
        super.onPageInVisible();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An empty-name warning still pending would be built on a page that is gone.
        mHandler.removeCallbacks(mRunnable);
    }

    @Override
    public boolean onBackPressedSupport() {
        if (mManualMapRL.getVisibility() == View.VISIBLE) {
            mManualMapRL.setVisibility(View.GONE);
            if (mManualLatLng != null) {
                addAutoMapOv(mManualLatLng);
            }
            mScrollView.setVisibility(View.VISIBLE);
            return true;
        }

        // 在销毁前将站点名称更新至数据库中
        dbHelper.updateStationName(busStation);
        dbHelper.updateStationMemo(busStation);
        dbHelper.updateStationPosition(busStation);

        // 设置统一保存工具类的needRefresh为true，在父页面可见时刷新数据
        BRMSaveUtil.getInstance().setNeedRefresh(true);
        finish();
        return true;
    }

    /**
     * The title bar back action goes through onBackPressedSupport, so it saves the same fields as
     * the system back key.
     */
    private void initTitleBar(View parentView) {
        BRMTitleBar collect_title_bar = parentView.findViewById(R.id.collect_title_bar);
        brmTitleBar = collect_title_bar;
        collect_title_bar.setTitleString(busStation.name);
        collect_title_bar.setOnTitleBarEventListener(() -> {
            onBackPressedSupport();
        });
    }

    /**
     * Sets up the help link, the list of lines passing the station taken from
     * mModel.getBusStationLine, and the rename field.
     */
    private void initHeadView(View parentView) {
        View photoHelper = parentView.findViewById(R.id.photo_helper);
        photoHelper.setOnClickListener(view -> {
            gotoTipPage("站点名称", "file:///android_asset/tips/站点名称.html");
        });
        // 子标题部分
        View ll_sub_title = parentView.findViewById(R.id.ll_sub_title);
        TextView tv_vie_line_title = parentView.findViewById(R.id.tv_vie_line_title);
        TextView tv_cross_line = parentView.findViewById(R.id.tv_cross_line);
        TextView tv_cross_line1 = parentView.findViewById(R.id.tv_cross_line1);
        TextView tv_cross_line2 = parentView.findViewById(R.id.tv_cross_line2);
        TextView tv_cross_line3 = parentView.findViewById(R.id.tv_cross_line3);
        // Lines are separated by ";". An empty value gives zero lines, and the heading then shows
        // a count of 0.
        String lines[] = {};
        if (!TextUtils.isEmpty(mModel.getBusStationLine())) {
            lines = mModel.getBusStationLine().split(";");
        }
        tv_vie_line_title.setText(String.format("途径路线%d条", lines.length));
        // One-element array so the post callbacks can set the flag from inside lambdas.
        boolean isOverFlow[] = new boolean[1];
        if (lines.length >= 1) {
            tv_cross_line.setVisibility(View.VISIBLE);
            tv_cross_line.setText(lines[0]);
            // Measured after layout via post: the flag is set when the text view's last line was
            // ellipsized.
            tv_cross_line.post(() -> {
                if (tv_cross_line.getLayout() != null && tv_cross_line.getLayout().getEllipsisCount(tv_cross_line.getLineCount() - 1) > 0) {
                    isOverFlow[0] = true;
                }
            });
        }
        if (lines.length >= 2) {
            tv_cross_line1.setVisibility(View.VISIBLE);
            tv_cross_line1.setText(lines[1]);
            tv_cross_line1.post(() -> {
                if (tv_cross_line1.getLayout() != null && tv_cross_line1.getLayout().getEllipsisCount(tv_cross_line1.getLineCount() - 1) > 0) {
                    isOverFlow[0] = true;
                }
            });
        }
        if (lines.length >= 3) {
            tv_cross_line2.setVisibility(View.VISIBLE);
            tv_cross_line2.setText(lines[2]);
            tv_cross_line2.post(() -> {
                if (tv_cross_line2.getLayout() != null && tv_cross_line2.getLayout().getEllipsisCount(tv_cross_line2.getLineCount() - 1) > 0) {
                    isOverFlow[0] = true;
                }
            });
        }
        // The fourth text view only becomes visible; its text is left as the layout defines it.
        if (lines.length >= 4) {
            tv_cross_line3.setVisibility(View.VISIBLE);
        }
        String[] finalLines = lines;
        ll_sub_title.setOnClickListener(view -> {
            // The full list pops up when there are three or more lines or any shown line was cut.
            // Example: "1;2" with short names does nothing, while "1;2;3" always opens it. Width
            // -1 is MATCH_PARENT.
            if (finalLines.length >= 3 || isOverFlow[0]) {
                ListPopupWindow listPop = new ListPopupWindow(getContext());
                listPop.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.pop_list_item, finalLines));
                listPop.setWidth(-1);
                listPop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                listPop.setOnItemClickListener((adapterView, view1, i, l) -> {
                    listPop.dismiss();
                });
                listPop.setAnchorView(ll_sub_title);
                listPop.setModal(true);
                listPop.show();
            }
        });

        etRename = parentView.findViewById(R.id.edit_text);
        etRename.setText(busStation.name);
        // Pressing done saves the current name and hides the keyboard. Returning false lets the
        // default IME action run as well.
        etRename.setOnEditorActionListener((textView, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                dbHelper.updateStationName(busStation);
                hideSoftInput();
            }
            return false;
        });
        etRename.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String str = charSequence.toString();
                Log.d(TAG, "onTextChanged: ");
                // Each change cancels any pending warning, so the dialog only appears when the
                // field stays empty for 800 ms. An empty field does not clear busStation.name,
                // which keeps the last non-empty text.
                mHandler.removeCallbacks(mRunnable);

                if (!TextUtils.isEmpty(str)) {
                    busStation.name = charSequence.toString();
                    brmTitleBar.setTitleString(busStation.name);
                    Log.d(TAG, "onTextChanged: " + busStation.name);
                } else {
                    //监听到文本框为空
                    mHandler.postDelayed(mRunnable, 800);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Restores the task's original title; setText triggers the watcher, which copies it into
        // busStation.name.
        parentView.findViewById(R.id.btn_reset_title).setOnClickListener(view -> {
            etRename.setText(mModel.title);
            etRename.setSelection(mModel.title.length());
            brmTitleBar.setTitleString(mModel.title);
        });
    }

    /**
     * Small map inside the scroll view that shows the task position and the chosen station point.
     */
    TextureMapView mAutoLocationMap;

    private void initAutoMapView(View parentView) {
        parentView.findViewById(R.id.location_photo_helper).setOnClickListener(
                view -> gotoTipPage("站点位置", "file:///android_asset/tips/站点位置.html"));
        mAutoLocationMap = parentView.findViewById(R.id.location_map);
        // Uses the latest location from onEventMainThread as the station point; before any
        // location event these fields are still 0.0. The position is stored as longitude then
        // latitude through removeEInDouble and saved immediately.
        parentView.findViewById(R.id.ll_auto_choose_location).setOnClickListener(view -> {
            mManualLatLng = new LatLng(mCurrentLat, mCurrentLng);
            mManualMCLatLng = new LatLng(mCurrentMCLat, mCurrentMCLng);
            busStation.bus_station_position = ExifUtil.removeEInDouble(mManualMCLatLng.longitude)
                    + "," + ExifUtil.removeEInDouble(mManualMCLatLng.latitude);
            dbHelper.updateStationPosition(busStation);
            MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(mManualLatLng);
            mAutoLocationMap.getMap().setMapStatus(update);
            addAutoMapOv(mManualLatLng);
            btnUploadTask.setBackgroundColor(getResources().getColor((mModel.getProccessUpload() == 100)
                    ? R.color.normal_green
                    : R.color.normal_disable_gray));

        });
        // Opens the full-screen manual map over the page and hides the scroll view; back or
        // map_back_layout reverses this.
        parentView.findViewById(R.id.tv_manual_choose_location).setOnClickListener(view -> {
            mManualMapRL.setVisibility(View.VISIBLE);
            if (mManualLatLng != null) {
                addManualMapOv(mManualLatLng);
            }
            mScrollView.setVisibility(View.GONE);
        });
        int dip145 = ScreenUtils.dip2px(145, getContext());
        mAutoLocationMap.setPadding(0, 0, 0, dip145);
        mAutoLocationMap.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mAutoLocationMap.getMap().showMapPoi(true);//地图显示出poi点
        mAutoLocationMap.showZoomControls(true);//地图显示缩放、比例尺
        mAutoLocationMap.getMap().setMyLocationEnabled(true);//使图层支持定位功能
        mAutoLocationMap.getMap().setMyLocationConfigeration(new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL,//定位图层显示方式
                true,//是否允许显示方向信息
                null));//用户自定义定位图标
        BusRichManMapViewControl busRichManMapViewControl = new BusRichManMapViewControl(mAutoLocationMap);
        busRichManMapViewControl.setCompassEnable2(true);
        mAutoLocationMap.getMap().setCompassPosition(new Point(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(50, getContext()),
                ScreenUtils.dip2px(60, getContext())));
        // While a finger is down the scroll view may not intercept, so vertical drags pan the map
        // instead of scrolling the page; lifting the finger restores scrolling.
        mAutoLocationMap.getMap().setOnMapTouchListener(motionEvent -> {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mScrollView.requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    mScrollView.requestDisallowInterceptTouchEvent(false);
                    break;
            }
        });
        // Centres on the saved point when one exists, passing mManualMCLatLng rather than the
        // converted form, the same form as mInitLat and mInitLng.
        if (mManualLatLng != null) {
            busRichManMapViewControl.setMapToDefaultView2(mManualMCLatLng.latitude, mManualMCLatLng.longitude);
        } else {
            busRichManMapViewControl.setMapToDefaultView2(mInitLat, mInitLng);
        }
        // 站点显示标志
        bitmapDescriptorAuto =
                BitmapDescriptorFactory.fromBitmap(MapController.scaleBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.bus_station_nomal), (float) 0.3));
        // bitmapDescriptorAuto, the station icon scaled to 0.3, marks the task's own position;
        // bitmapDescriptorManual marks the chosen point on both maps.
        bitmapDescriptorManual = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker));
        LatLng point1 = new LatLng(mInitLat, mInitLng);
        OverlayOptions options = new MarkerOptions().position(MapUtil.convertMC2LL(point1)).icon(bitmapDescriptorAuto);
        mAutoLocationMap.getMap().addOverlay(options);

        parentView.findViewById(R.id.iv_my_location).setOnClickListener(view -> {
            MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(new LatLng(mCurrentLat, mCurrentLng));
            mAutoLocationMap.getMap().setMapStatus(update);
        });
        // Assigned here before addAutoMapOv, which makes it visible.
        mLocationCheckIndicator = parentView.findViewById(R.id.location_check_indicator);
        if (mManualLatLng != null) {
            addAutoMapOv(mManualLatLng);
        }
    }

    /**
     * Opens a local HTML help page in BRMWebPage. When this page is nested, the parent page starts
     * it so it is stacked at the parent's level.
     */
    private void gotoTipPage(String title, String url) {
        BRMWebPage washingMachinePage = new BRMWebPage();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        washingMachinePage.setArguments(bundle);
        if (getParentFragment() != null) {
            ((BRMBasePage) getParentFragment()).start(washingMachinePage);
        } else {
            start(washingMachinePage);
        }
    }

    /**
     * Keeps at most one chosen-point marker on the small map by removing the previous overlay
     * first, then shows the location check mark.
     */
    private void addAutoMapOv(LatLng point1) {
        if (mAutoLocationOv != null) {
            mAutoLocationOv.remove();
        }
        OverlayOptions options = new MarkerOptions().position(point1).icon(bitmapDescriptorManual);
        mAutoLocationOv = mAutoLocationMap.getMap().addOverlay(options);
        mLocationCheckIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * Full-screen manual map container; its visibility decides what back does.
     */
    RelativeLayout mManualMapRL;
    TextureMapView mManualLocationMap;

    /**
     * Centres with setMapToDefaultView on the task position, unlike the small map, which prefers
     * the saved point.
     */
    private void initManualMapView(View parentView) {
        mManualMapRL = parentView.findViewById(R.id.map_rl);
        mManualLocationMap = parentView.findViewById(R.id.bmapView);
        int dip145 = ScreenUtils.dip2px(145, getContext());
        mManualLocationMap.setPadding(0, 0, 0, dip145);
        mManualLocationMap.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mManualLocationMap.getMap().showMapPoi(true);//地图显示出poi点
        mManualLocationMap.showZoomControls(true);//地图显示缩放、比例尺
        mManualLocationMap.getMap().setMyLocationEnabled(true);//使图层支持定位功能
        mManualLocationMap.getMap().setMyLocationConfigeration(new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.NORMAL,//定位图层显示方式
                true,//是否允许显示方向信息
                null));//用户自定义定位图标

        BusRichManMapViewControl busRichManMapViewControl = new BusRichManMapViewControl(mManualLocationMap);
        busRichManMapViewControl.setCompassEnable2(true);
        mManualLocationMap.getMap().setCompassPosition(new Point(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dip2px(50, getContext()),
                ScreenUtils.dip2px(60, getContext())));
        busRichManMapViewControl.setMapToDefaultView(mInitLat, mInitLng);
        LatLng point1 = new LatLng(mInitLat, mInitLng);
        OverlayOptions options = new MarkerOptions().position(MapUtil.convertMC2LL(point1)).icon(bitmapDescriptorAuto);
        mManualLocationMap.getMap().addOverlay(options);
        parentView.findViewById(R.id.map_back_layout).setOnClickListener(view -> {
            mManualMapRL.setVisibility(View.GONE);
            if (mManualLatLng != null) {
                addAutoMapOv(mManualLatLng);
            }
            mScrollView.setVisibility(View.VISIBLE);
        });
        parentView.findViewById(R.id.my_location_station).setOnClickListener(view -> {
            MapStatusUpdate update = MapStatusUpdateFactory.newLatLng(new LatLng(mCurrentLat, mCurrentLng));
            mManualLocationMap.getMap().setMapStatus(update);
        });
        // A map tap and a POI tap both set the chosen point. The tapped coordinates are kept for
        // display, converted with convertLL2MC for storage, saved as "longitude,latitude" and
        // marked.
        mManualLocationMap.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                mManualLatLng = latLng;
                mManualMCLatLng = MapUtil.convertLL2MC(latLng);
                busStation.bus_station_position = ExifUtil.removeEInDouble(mManualMCLatLng.longitude)
                        + "," + ExifUtil.removeEInDouble(mManualMCLatLng.latitude);
                dbHelper.updateStationPosition(busStation);
                addManualMapOv(mManualLatLng);
                btnUploadTask.setBackgroundColor(getResources().getColor((mModel.getProccessUpload() == 100)
                        ? R.color.normal_green
                        : R.color.normal_disable_gray));
            }

            @Override
            public void onMapPoiClick(MapPoi mapPoi) {
                mManualLatLng = mapPoi.getPosition();
                mManualMCLatLng = MapUtil.convertLL2MC(mapPoi.getPosition());
                busStation.bus_station_position = ExifUtil.removeEInDouble(mManualMCLatLng.longitude)
                        + "," + ExifUtil.removeEInDouble(mManualMCLatLng.latitude);
                dbHelper.updateStationPosition(busStation);
                addManualMapOv(mManualLatLng);
                btnUploadTask.setBackgroundColor(getResources().getColor((mModel.getProccessUpload() == 100)
                        ? R.color.normal_green
                        : R.color.normal_disable_gray));
            }
        });

    }

    /**
     * Same single-marker rule as addAutoMapOv, applied to the full-screen map.
     */
    private void addManualMapOv(LatLng point1) {
        if (mManualLocationOv != null) {
            mManualLocationOv.remove();
        }
        OverlayOptions options = new MarkerOptions().position(point1).icon(bitmapDescriptorManual);
        mManualLocationOv = mManualLocationMap.getMap().addOverlay(options);
        mLocationCheckIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * True when the note holds more lines than its limit (5, set in initBottomView), that is, when
     * it has content to scroll.
     */
    private boolean canVerticalScroll(EditText editText) {
        if (editText.getLineCount() > editText.getMaxLines()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Countdown for the clear dialog's confirm button. It is written on the UI thread by posts
     * from the Timer thread and reset to 5 each time the dialog opens.
     */
    volatile int timeCount = 5;

    /**
     * Sets up the note field, the audit failure message, the clear action and the upload button.
     */
    private void initBottomView(View parentView) {
        EditText etTaskNote = parentView.findViewById(R.id.et_bus_task_note);
        etTaskNote.setHorizontallyScrolling(false);
        etTaskNote.setMaxLines(5);
        if (!TextUtils.isEmpty(busStation.memo)) {
            etTaskNote.setText(busStation.memo);
            etTaskNote.setSelection(busStation.memo.length());
        }
        etTaskNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke updates memo in memory only; onBackPressedSupport and the upload
                // button write it to the database.
                busStation.memo = s.toString();
                Log.d(TAG, "onTextChanged: " + busStation.memo);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        etTaskNote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only when the note can scroll does it keep the parent scroll view from taking
                // the drag; on finger up the parent may intercept again. Returning false leaves
                // normal EditText handling in place.
                if (v.getId() == R.id.et_bus_task_note && canVerticalScroll(etTaskNote)) {
                    //禁止父类中的ScrollView滑动
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        //开放父类中的ScrollView滑动
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                }
                return false;
            }
        });
        tvFailDesc = parentView.findViewById(R.id.tv_fail_desc);
        //审核失败提示
        if (!TextUtils.isEmpty(mModel.auditNote)) {
            tvFailDesc.setVisibility(View.VISIBLE);
            tvFailDesc.setText(mModel.auditNote);
            tvFailDesc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean isFirstRunning = true;

                @Override
                public void onGlobalLayout() {
                    if (!isFirstRunning) {
                        return;
                    }
                    Layout layout = tvFailDesc.getLayout();
                    if (layout != null) {
                        int lines = layout.getLineCount();
                        if (lines < 3) return;
                        if (layout.getEllipsisCount(lines - 1) == 0) return;
                        String text = tvFailDesc.getText().toString();
                        // substring throws when fewer than ten characters follow; the exception is
                        // logged and the full text is set unchanged.
                        try {
                            text = text.substring(0, layout.getLineVisibleEnd(1) + 10).concat(" ...查看更多>>");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        tvFailDesc.setText(text);
                        tvFailDesc.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
                                dialog.setCancelable(true);
                                dialog.show();
                                Window window = dialog.getWindow();
                                //拿到Window后window.setContentView 真正设置弹框内容
                                window.setContentView(R.layout.faildialog_layout);
                                TextView infoText = window.findViewById(R.id.tv_fail_detail);
                                infoText.setText(mModel.auditNote);
                            }
                        });
                        isFirstRunning = false;
                    }
                }
            });
        }

        parentView.findViewById(R.id.bus_station_clear).setOnClickListener(view -> {
            View confirmDialog = LayoutInflater.from(getContext()).inflate(R.layout.dialog_clear_data, null);
            TextView tvContent = (TextView) confirmDialog.findViewById(R.id.tv_tip_dialog_content);
            tvContent.setText("此操作将清空任务中全部的采集数据（站点位置、拍摄的站牌照片、拍摄的站点周边照片），任务将恢复到采集初始状态，数据清除后无法找回，是否确认执行此操作？");
            AlertDialog clearDialog = new AlertDialog.Builder(getContext())
                    .setView(confirmDialog).setCancelable(false)
                    .create();
            Button cancelBtn = confirmDialog.findViewById(R.id.btn_cancel);
            Button enterBtn = confirmDialog.findViewById(R.id.btn_enter);
            // Confirm stays disabled for a countdown. The timer first fires after one second and
            // takes 5 down to 0 over five ticks; the sixth tick cancels the timer and enables the
            // button, about six seconds after opening.
            timeCount = 5;
            enterBtn.setEnabled(false);
            enterBtn.setText("确定（" + (timeCount) + "）");
            // 添加定时器
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so UI changes are posted to the UI
                    // thread.
                    UiThreadUtil.runOnUiThread(() -> {
                        if (timeCount > 0) {
                            timeCount--;
                            enterBtn.setText("确定（" + (timeCount) + "）");
                        } else {
                            timer.cancel();
                            enterBtn.setEnabled(true);
                            enterBtn.setText("确定");
                        }
                    });

                }
            };

            timer.schedule(timerTask, 1000, 1000);

            cancelBtn.setOnClickListener(view1 -> {
                clearDialog.cancel();
                timer.cancel();
            });
            // Confirm can only be pressed after the timer has cancelled itself; it deletes the
            // task folder and leaves the page.
            enterBtn.setOnClickListener(view1 -> {
                clearData();
                clearDialog.cancel();
                finish();
            });
            clearDialog.show();
        });

        btnUploadTask = parentView.findViewById(R.id.bus_station_upload);
        // Saves name, memo and position first, so uploadTaskBusStation, which reads the station
        // back from the database, sends the latest values.
        btnUploadTask.setOnClickListener(view -> {
            // 先更新数据库
            dbHelper.updateStationName(busStation);
            dbHelper.updateStationMemo(busStation);
            dbHelper.updateStationPosition(busStation);

            // 只有当任务进度达到 100% 时才予以提交
            if (mModel.getProccessUpload() == 100) {
                View confirmDialog = LayoutInflater.from(getContext()).inflate(R.layout.dialog_upload_notice1, null);
                AlertDialog uploadDialog = new AlertDialog.Builder(getContext())
                        .setView(confirmDialog).setCancelable(false)
                        .create();

                TextView tv_tip_dialog_content = confirmDialog.findViewById(R.id.tv_tip_dialog_content);
                String content = "任务仅一次修改机会， 第二次打回即为审核不通过，无法获取积分，";
                SpannableString spannableString = new SpannableString(content);
                // The red bold style covers only this warning sentence; the text appended
                // afterwards has no spans.
                spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                tv_tip_dialog_content.setText(spannableString);
                tv_tip_dialog_content.append("上传前请务必按要求确认照片拍摄清晰，对照途径线路核实站点线路情况，如发现新的线路请备注（详见采集规范）。是否确认上传？");
                confirmDialog.findViewById(R.id.btn_ok).setOnClickListener(view1 -> {
                    // Starts the two-stage upload: photos on the worker thread, then the station
                    // form.
                    requestUploadTaskBusStation(mModel);
                    uploadDialog.cancel();
                });
                confirmDialog.findViewById(R.id.btn_dismiss).setOnClickListener(view1 -> uploadDialog.cancel());
                uploadDialog.show();
            } else {
                // 提示创建后不满 100% 不予以提交
                new AlertDialog.Builder(getContext()).setTitle("提醒")
                        .setMessage(mModel.busStation_uploadTip).setPositiveButton("确定", null)
                        .create().show();
            }
        });
        btnUploadTask.setBackgroundColor(getResources().getColor((mModel.getProccessUpload() == 100)
                ? R.color.normal_green
                : R.color.normal_disable_gray));
    }


    /**
     * Lists both folders on the calling thread, shows the loading view, then on the single worker
     * thread uploads each photo whose getBosPictureName result is empty or lacks the task id. The
     * first failed upload posts a dismiss and a toast and stops the batch. When all pass,
     * uploadTaskBusStation runs through mHandler.
     */
    public synchronized void requestUploadTaskBusStation(BRMTaskModel model) {
        File file1 = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + model.taskID + "/" + "image1");
        File file2 = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + model.taskID + "/" + "image2");
        File[] files1 = file1.listFiles();
        File[] files2 = file2.listFiles();
        BRMLoadingView.getInstance().show();

        threadPoolExecutor.execute(() -> {
            for (File file : files1) {
                String bosImageName = BRMUserTaskController.getBosPictureName(file.getAbsolutePath());
                boolean isChange = true;
                // && binds tighter than ||, so this reads: empty, or non-empty and not containing
                // the task id. A name that already contains the id counts as uploaded and is
                // skipped.
                if (TextUtils.isEmpty(bosImageName) || !TextUtils.isEmpty(bosImageName) && !bosImageName.contains(model.taskID)) {
                    isChange = uploadPicture(file.getAbsolutePath(), model.taskID);
                    if (!isChange) {
                        mHandler.post(() -> {
                            BRMLoadingView.getInstance().dismiss();
                            BRMToast.showToast(_mActivity, "图片上传异常，请稍后重试:");
                        });
                        return;
                    }
                }

            }
            for (File file : files2) {
                String bosImageName = BRMUserTaskController.getBosPictureName(file.getAbsolutePath());
                boolean isChange = true;
                if (TextUtils.isEmpty(bosImageName) || !TextUtils.isEmpty(bosImageName) && !bosImageName.contains(model.taskID)) {
                    isChange = uploadPicture(file.getAbsolutePath(), model.taskID);
                    if (!isChange) {
                        mHandler.post(() -> {
                            BRMLoadingView.getInstance().dismiss();
                            BRMToast.showToast(_mActivity, "图片上传异常，请稍后重试:");
                        });
                        return;
                    }
                }
            }
            mHandler.post(() -> {
                BRMLoadingView.getInstance().dismiss();
                uploadTaskBusStation(mModel);
            });
        });
    }

    /**
     * Reads the station through a separate BusStationDBHelper on the same file and rebuilds the
     * picture name lists from the folders. Any photo still without a task-matching server name
     * aborts with a toast. Otherwise the form is posted, and on errno 0 the page marks its parent
     * for refresh and finishes.
     */
    private void uploadTaskBusStation(BRMTaskModel model) {
        File file1 = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + model.taskID + "/" + "image1");
        File file2 = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + model.taskID + "/" + "image2");
        BusStation station = new BusStation();
        File file = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + model.taskID + "/" + "bus_station.db");
        BusStationDBHelper dbHelper = new BusStationDBHelper(file.getAbsolutePath(), BRMApplication.getInstance());
        dbHelper.findStationById(getContext(), model.taskID, station);
        File[] files1 = file1.listFiles();
        File[] files2 = file2.listFiles();
        StringBuilder sb1 = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();

        for (int index = 0; index < files1.length; index++) {
            String bosImageName = BRMUserTaskController.getBosPictureName(files1[index].getAbsolutePath());
            if (TextUtils.isEmpty(bosImageName) || !TextUtils.isEmpty(bosImageName) && !bosImageName.contains(model.taskID)) {
                mHandler.post(() -> {
                    BRMLoadingView.getInstance().dismiss();
                    BRMToast.showToast(_mActivity, "图片上传异常，请稍后重试:");
                });
                return;
            } else {
                sb1.append(bosImageName);
            }
            // Stopping at the last index keeps a trailing comma off. Example: names a and b give
            // "a,b", and an empty folder gives an empty string.
            if (index == (files1.length - 1)) break;
            sb1.append(",");
        }
        for (int index = 0; index < files2.length; index++) {
            String bosImageName = BRMUserTaskController.getBosPictureName(files2[index].getAbsolutePath());
            if (TextUtils.isEmpty(bosImageName) || !TextUtils.isEmpty(bosImageName) && !bosImageName.contains(model.taskID)) {
                mHandler.post(() -> {
                    BRMLoadingView.getInstance().dismiss();
                    BRMToast.showToast(_mActivity, "图片上传异常，请稍后重试:");
                });
                return;
            } else {
                sb2.append(bosImageName);
            }
            if (index == (files2.length - 1)) break;
            sb2.append(",");
        }
        if (client == null) {
            client = new BRMHttpClient();
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("qt", "upload_station_task");
        params.put("bus_station_picture", sb1.toString());
        params.put("bus_stop_picture", sb2.toString());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("task_id", model.taskID + "");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("type", station.type + "");
        params.put("bus_station_position", station.bus_station_position);
        params.put("name", station.name);
        params.put("memo", station.memo);
        BRMRequestParams brmRequestParams = new BRMRequestParams();
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, brmRequestParams, params);
        client.postWithFile(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                Log.d(TAG, "response: upload task" + response);
                try {
                    // errno 0 means the upload was accepted. A positive errno or a JSON error
                    // shows a failure toast and keeps the page open, while a negative errno falls
                    // through both branches with no toast.
                    if (response != null && response.getInt("errno") == 0) {
                        Log.d(TAG, "onSuccess: ");
                        BRMToast.showToast(getContext(), "上传成功");
                        // 设置统一保存工具类的needRefresh为true，在主页可见时自动刷新数据
                        BRMSaveUtil.getInstance().setNeedRefresh(true);
                        finish();
                    } else if (response != null && response.getInt("errno") > 0) {
                        Log.d(TAG, "fail: ");
                        BRMToast.showToast(getContext(), "上传失败");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    BRMToast.showToast(getContext(), "上传失败");
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object response) {
                Log.d(TAG, "onFailure: ");
                BRMToast.showToast(getContext(), "上传失败");
            }
        });
    }

    /**
     * Posts one file with the current city, location and token; it is called from the upload
     * worker thread. syncPostWithFile is used so the handler has run before isSuc[0] is read, and
     * the one-element array lets the anonymous handler set the result. On errno 0 the returned
     * content is passed with the path to ExifUtil.updateGpsInfo.
     */
    private boolean uploadPicture(String pathName, String taskId) {

        final boolean[] isSuc = {false};
        File file = new File(pathName);
        if (client == null) {
            client = new BRMHttpClient();
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("qt", "upload_picture");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("y", BRMLocationManager.getInstance().getCurrentLocation().latitude + "");
        params.put("x", BRMLocationManager.getInstance().getCurrentLocation().longitude + "");
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("task_id", taskId + "");

        BRMRequestParams brmRequestParams = new BRMRequestParams();
        try {
            file.exists();
            Log.d(TAG, "file exists: ");
            // put declares FileNotFoundException; when it is thrown, the request is still built
            // and sent without the file part.
            brmRequestParams.put("file_name", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, brmRequestParams, params);
        client.syncPostWithFile(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        String bosImageName = response.getString("content");
                        ExifUtil.updateGpsInfo(pathName, bosImageName);
                        isSuc[0] = true;
                    } else if (response != null && response.getInt("errno") > 0) {

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object response) {

            }
        });
        return isSuc[0];
    }

    /**
     * Asks the server to delete a photo, using the EXIF Model tag of the local file as file_name,
     * so it must run while the file still exists. The request is asynchronous and its result is
     * ignored, so local deletion goes ahead either way.
     */
    final void removePicture(String pathName) {
        if (client == null) {
            client = new BRMHttpClient();
        }
        String model = "";
        // 从图片中读取model
        try {
            ExifInterface exif = new ExifInterface(pathName);
            model = exif.getAttribute(ExifInterface.TAG_MODEL);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("qt", "delete_picture");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("y", BRMLocationManager.getInstance().getCurrentLocation().latitude + "");
        params.put("x", BRMLocationManager.getInstance().getCurrentLocation().longitude + "");
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("task_id", mModel.taskID + "");
        params.put("file_name", model + "");

        BRMRequestParams brmRequestParams = new BRMRequestParams();
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, brmRequestParams, params);
        client.postWithFile(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {

                    } else if (response != null && response.getInt("errno") > 0) {

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object response) {

            }
        });
    }

    /**
     * Removes the whole task folder from mModel.pathBusStation(), database and photos included,
     * when it exists, then marks the parent for refresh; the caller finishes the page.
     */
    private void clearData() {
        File file = new File(mModel.pathBusStation());
        if (file.exists()) {
            BRMSDCardUtils.deleteDir(file);
        }

        // 设置统一保存工具类的needRefresh为true，在主页可见时自动刷新数据
        BRMSaveUtil.getInstance().setNeedRefresh(true);
    }


    /**
     * Location events are delivered on the main thread. The event's latitude and longitude are
     * kept in the MC fields used for storage and converted with convertMC2LL for display. Both
     * maps' my-location layers get the converted point with the current direction and accuracy
     * radius.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BDLocation location) {
        // The GPS icon is set on every fix, so it shows that a location has arrived.
        brmTitleBar.setRightType(BRMTitleBar.TitleBarRightType.RIGHT_IMAGE_TYPE, R.drawable.gps_hint, " GPS");
        mCurrentMCLat = location.getLatitude();
        mCurrentMCLng = location.getLongitude();
        LatLng latLng = new LatLng(mCurrentMCLat, mCurrentMCLng);
        LatLng gcjLoc = MapUtil.convertMC2LL(latLng);
        mCurrentLat = gcjLoc.latitude;
        mCurrentLng = gcjLoc.longitude;

        mCurrentAccuracy = location.getRadius();
        myLocationData = new MyLocationData.Builder()
                .accuracy(location.getRadius())
                .direction(mCurrentDirection)
                .latitude(mCurrentLat)
                .longitude(mCurrentLng)
                .build();
        mAutoLocationMap.getMap().setMyLocationData(myLocationData);
        mManualLocationMap.getMap().setMyLocationData(myLocationData);
    }

    private MyLocationData myLocationData;

    /**
     * Display-form coordinates from the latest fix; 0.0 until the first location event.
     */
    private double mCurrentLat = 0.0;
    private double mCurrentLng = 0.0;
    /**
     * Latest fix in the event's own form; the automatic choice copies these into mManualMCLatLng.
     */
    private double mCurrentMCLat = 0.0;
    private double mCurrentMCLng = 0.0;
    private float mCurrentAccuracy;// 精度
    /**
     * Previous sensor reading, compared with the next one to filter out small changes.
     */
    private Double lastX = 0.0;
    /**
     * Heading in whole degrees passed to both my-location layers; it starts at 90.
     */
    private int mCurrentDirection = 90;

    /**
     * Subscribed with the default thread mode, so it runs on the posting thread. The heading
     * changes only when consecutive readings differ by more than 1, and lastX always takes the new
     * reading. Example: 90.0, then 90.6 gives no update, then 91.8 differs by 1.2 from 90.6, so
     * the direction becomes 91.
     */
    @Subscribe
    public void onEventSensorChanged(SensorEvent event) {
        // 方向传感器返回的是角度
        double x = event.values[0];
        if (Math.abs(x - lastX) > 1.0) {
            mCurrentDirection = (int) x;
            myLocationData = new MyLocationData.Builder()
                    .accuracy(mCurrentAccuracy)// 设置定位数据的精度信息，单位：米
                    .direction(mCurrentDirection)//传感器的方向
                    .latitude(mCurrentLat)
                    .longitude(mCurrentLng).build();
            mAutoLocationMap.getMap().setMyLocationData(myLocationData);
            mManualLocationMap.getMap().setMyLocationData(myLocationData);
            Log.d(TAG, "onEventSensorChanged: ");
        }
        lastX = x;
    }

    /**
     * Created in initAutoMapView; null before it runs.
     */
    private BitmapDescriptor bitmapDescriptorAuto = null;
    private BitmapDescriptor bitmapDescriptorManual = null;
    /**
     * Current chosen-point markers, replaced by addAutoMapOv and addManualMapOv so each map shows
     * only one.
     */
    private Overlay mAutoLocationOv = null;
    private Overlay mManualLocationOv = null;
    private ImageView mLocationCheckIndicator;
    /**
     * Chosen station point in display form, with mManualMCLatLng as its stored form. Both are set
     * together by the restore in onCreateView, the automatic choice and map taps; a null
     * mManualLatLng means no point has been chosen yet.
     */
    LatLng mManualLatLng;
    LatLng mManualMCLatLng;

}

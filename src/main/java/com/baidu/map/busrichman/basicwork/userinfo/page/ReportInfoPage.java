/*
 * Builds and submits an error-report form: location fields, a server-supplied list of issue
 * subtypes, a memo, a phone number (plus a QQ number for two type ids), and up to five photos,
 * which are uploaded as a multipart request. onCreateView reads the page arguments, wires the
 * views in initTypeView and fetches the subtypes; parseResponse turns the reply into typeItemList
 * and initData attaches both adapters. Edits to watched fields, subtype choices, and photo adds or
 * reloads all call checkInput, which only toggles the commit button's activated flag;
 * commitReportinfo then runs stricter checks before posting. Photos live as files under the report
 * image directory, the paths list is shared by reference with ImageAdapter, and the whole report
 * directory is deleted on back or after a successful upload.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.collectdata.page.CameraPage;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.basicwork.utils.VerifyPhoneNumUtil;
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
import com.baidu.map.busrichman.framework.utils.CameraUtil;
import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressBarIndicator;
import com.hitomi.tilibrary.transfer.TransferConfig;
import com.hitomi.tilibrary.transfer.Transferee;
import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;
import com.lljjcoder.citywheel.CityConfig;
import com.lljjcoder.style.citypickerview.CityPickerView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements TextWatcher itself so that every watched field funnels into checkInput through
 * onTextChanged, and OnClickListener for the city field only.
 */
public class ReportInfoPage extends BRMBasePage implements View.OnClickListener, TextWatcher {

    private TextView reportCity;
    private EditText reportLine;
    private EditText reportStation;
    private EditText reportInfoMemo;
    private EditText reportPhoneNumber;
    private ReportInfoTypeAdapter reportInfoTypeAdapter;
    private ImageAdapter imageAdapter;
    private LinearLayout ll_reporthead;
    private LinearLayout ll_report_station;
    private RecyclerView typeListView;
    private Button report_commit;
    private BRMTitleBar task_list_title_bar;
    /**
     * Stays null until parseResponse runs; getCheckReportTypes iterates it inside a try, so a null
     * list yields an empty string and counts as "no subtype chosen".
     */
    private List<TypeItem> typeItemList = null;

    /**
     * typeid is the first-level question type from the page arguments and is sent with both the
     * subtype request and the upload.
     */
    private String typeid;
    private String typetitle;
    private int type_level;

    /**
     * JPEG/PNG quality passed to BRMBitmapUtils.compressImage when a temp camera file is
     * compressed into the image directory.
     */
    private static final int QUALITY = 90;
    /**
     * Upper bound on photos, passed to CameraPage and used to compute how many images the gallery
     * picker may still return.
     */
    private static final int MAX_PHOTO = 5;
    private static final int INIT_REQUEST_PERMISSIONS_CAMERA = 2;

    public static final String EXTRA_IMAGE_PATH_LIST = "extra_image_path_list";

    /**
     * The same list instance is handed to ImageAdapter, so adds and removals done through the
     * adapter are what checkInput sees when it tests paths.size().
     */
    private List<String> paths = new ArrayList<>();
    /**
     * Set by camera() to a fresh temp file path; the request-code-2000 branch of onActivityResult
     * compresses from it.
     */
    private String currentPath = null;
    private static final int PICK_CODE = 2001;

    /**
     * Image viewer used by ImageAdapter thumbnails; created in onCreateView and dismissed in
     * onDestroy.
     */
    protected Transferee transferee;
    CityPickerView mPicker;
    EditText reportQQ;
    private RecyclerView imagesRecyclerView;

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }

    /**
     * Without arguments the page finishes but still returns its view; with arguments but a null
     * type_id no view is wired and no subtypes are fetched, so the form stays inert.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_info_page, container, false);
        // Created before any early path so onDestroy can dismiss it without a null check.
        transferee = Transferee.getDefault(getActivity());

        if(getArguments()!=null){
            typeid = getArguments().getString("type_id");
            typetitle = getArguments().getString("type_title");
            type_level = getArguments().getInt("type_level");
            if(typeid!=null) {
                initTypeView(view);
                getReportTypes();
            }
        }else{
            finish();
        }
        // The city picker is created and its data loaded on every creation, independent of the
        // arguments, because the city field's click handler uses it unconditionally.
        mPicker = new CityPickerView();
        //预先加载仿iOS滚轮实现的全部数据
        mPicker.init(getActivity());
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        transferee.dismiss();
    }

    /**
     * True only for the two listed type ids; this flag alone drives the alternative hints, the QQ
     * row, QQ validation in both checkInput and commitReportinfo, and the "phone|QQ" value sent on
     * upload.
     */
    private boolean isSubway() {
        return "10004".equals(typeid) || "10005".equals(typeid);
    }

    /**
     * Looks up and configures every form view; must run before initEditChangeListener and before
     * any checkInput call, since those use the fields assigned here.
     */
    private void initTypeView(View view) {
        BRMTitleBar title_bar = (BRMTitleBar) view.findViewById(R.id.task_list_title_bar);
        title_bar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                onBackPressedSupport();
            }
        });

        typeListView = (RecyclerView) view.findViewById(R.id.report_type_list);
        imagesRecyclerView = (RecyclerView) view.findViewById(R.id.info_image_list);

        // Same view id as title_bar above, so both variables refer to one title bar.
        task_list_title_bar = (BRMTitleBar) view.findViewById(R.id.task_list_title_bar);
        task_list_title_bar.setTitleString(typetitle);

        reportCity = (TextView) view.findViewById(R.id.report_city);
        reportCity.setOnClickListener(this);
        reportLine = (EditText) view.findViewById(R.id.report_line);
        if (isSubway()) {
            reportLine.setHint("输入线路名，如地铁2号线");
        }
        reportStation = (EditText) view.findViewById(R.id.report_station);
        if (isSubway()) {
            reportStation.setHint("输入站点名，如中科路");
        }
        reportInfoMemo = (EditText) view.findViewById(R.id.report_info_memo);
        reportPhoneNumber = (EditText) view.findViewById(R.id.report_phone);

        ll_reporthead = (LinearLayout) view.findViewById(R.id.ll_report_head);
        ll_report_station = (LinearLayout) view.findViewById(R.id.ll_station);

        report_commit = (Button) view.findViewById(R.id.report_commit);
        // Activated means "form looks complete" and is owned by checkInput; it starts false so the
        // first tap only shows the fill-in toast until the inputs pass.
        report_commit.setActivated(false);

        // Levels 0 and 1 keep the header and show the station row only when the title contains
        // "站点"; level 2 hides the whole header, which also drops city and line from checkInput;
        // other levels keep the layout's defaults.
        if (type_level == 0 || type_level == 1) {
            if (typetitle.contains("站点")) {
                ll_report_station.setVisibility(View.VISIBLE);
            } else {
                ll_report_station.setVisibility(View.GONE);
            }
        } else if (type_level == 2) {
            ll_reporthead.setVisibility(View.GONE);
        }

        // Subtypes are laid out in a two-column vertical grid; photos in a single horizontal
        // strip.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2, LinearLayoutManager.VERTICAL, false);
        typeListView.setLayoutManager(gridLayoutManager);
        imagesRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        // Activated and enabled are separate: activated reflects checkInput, while enabled is
        // switched off during an upload, so a disabled button ignores taps entirely.
        report_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (report_commit.isActivated()) {
                    commitReportinfo();
                } else {
                    BRMToast.showToast(getActivity(), "请将报错内容填写完整");
                }
            }
        });

        // The QQ row is forced visible only for subway types; otherwise it keeps whatever
        // visibility the layout gives it.
        View ll_your_qq = view.findViewById(R.id.ll_your_qq);
        reportQQ = (EditText) view.findViewById(R.id.report_qq);
        if (isSubway()) {
            ll_your_qq.setVisibility(View.VISIBLE);
            reportQQ.setVisibility(View.VISIBLE);
        }
        initEditChangeListener();
    }

    /**
     * The station field is watched but not counted by checkInput, so editing it only re-runs the
     * same checks; the QQ field is watched only when isSubway holds.
     */
    private void initEditChangeListener() {
        reportCity.addTextChangedListener(this);
        reportLine.addTextChangedListener(this);
        reportStation.addTextChangedListener(this);
        reportInfoMemo.addTextChangedListener(this);
        reportPhoneNumber.addTextChangedListener(this);
        if (isSubway()) {
            reportQQ.addTextChangedListener(this);
        }
    }

    /**
     * Counts each missing required input and activates the button only when the count is zero.
     * Example: header visible, city filled, line empty, one subtype chosen, memo filled, no
     * photos, phone filled, not subway gives hintStatus 2, so the button stays inactive.
     */
    public void checkInput() {
        int hintStatus = 0;
        // City and line count only while the header is visible, which type_level 2 prevents.
        if (ll_reporthead.getVisibility() == View.VISIBLE) {
            if (reportCity.getText().toString().isEmpty()) hintStatus++;
            if (reportLine.getText().toString().isEmpty()) hintStatus++;
        }

        // Empty both when nothing is checked and when typeItemList has not been loaded yet.
        if (getCheckReportTypes().isEmpty()) hintStatus++;
        if (reportInfoMemo.getText().toString().isEmpty()) hintStatus++;
        // Uses the in-memory list, not the files on disk that commitReportinfo later checks.
        if (paths.size() == 0) hintStatus++;
        if (reportPhoneNumber.getText().toString().isEmpty()) hintStatus++;
        if (isSubway() && TextUtils.isEmpty(reportQQ.getText())) hintStatus++;

        Log.d("checkInput:", "" + hintStatus);
        if (hintStatus > 0) {
            report_commit.setActivated(false);
        } else {
            report_commit.setActivated(true);
        }
    }

    /**
     * Posts qt=question_type with the first-level type; errno 0 leads to parseResponse and
     * initData, any other errno shows a toast, and a transport failure is only logged, leaving the
     * subtype grid and photo strip without adapters.
     */
    public void getReportTypes() {
        BRMHttpClient httpClient = new BRMHttpClient();
        HashMap<String, String> reportParam = new HashMap<>();

        reportParam.put("qt", "question_type");
        reportParam.put("first_question_type", typeid);

        new BRMRequestParams();
        BRMHttpRequest reportUploadRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, reportParam, null);
        httpClient.post(reportUploadRequest, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    // getInt throws if errno is absent; the catch below swallows it, so such a
                    // reply shows nothing.
                    if (response.getInt("errno") == 0) {
                        parseResponse(response);
                    } else {
                        BRMToast.showToast(getActivity(), "报错类型初请求失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object response) {
                try {
                    // Network failures are reported with the request name as a prefix so they can
                    // be told apart from upload failures.
                    MTJUtils.logNetworkError(getActivity(), "question_type/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 解析数据
     * */
    private void parseResponse(JSONObject response) {
        // Expects "content" to be an object mapping subtype id to title and a top-level
        // "check_type". Items follow the key iteration order and only the first is pre-checked,
        // e.g. content {"a":"x","b":"y"} gives (a,x,true) and (b,y,false), so a radio list opens
        // with one choice made.
        try {
            // A new list replaces the old reference; the adapter built in initData binds to this
            // new list, and the radio handler reads typeItemList directly, so both must stay the
            // same instance.
            typeItemList = new ArrayList<>();
            JSONObject object = response.getJSONObject("content");
            int check_type = response.getInt("check_type");
            Iterator<String> iterator = object.keys();
            int i = 0;
            while (iterator.hasNext()) {
                String key = (String) iterator.next();

                TypeItem typeItem = new TypeItem(key, object.getString(key), i == 0 ? true : false);
                typeItemList.add(typeItem);
                i++;
            }
            // Adapters are attached only after the whole reply parsed; an exception part way
            // leaves a partial list and no adapters at all.
            initData(check_type);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示数据
     */
    private void initData(int check_type) {
        // check_type selects the widget in ReportInfoTypeAdapter.ViewHolder: 0 gives single-choice
        // radios, other values give checkboxes.
        reportInfoTypeAdapter = new ReportInfoTypeAdapter(typeItemList, getActivity(), check_type);
        typeListView.setAdapter(reportInfoTypeAdapter);
        // The shared list is cleared before the photo adapter is built, so a reload starts from an
        // empty strip.
        paths.clear();
        imageAdapter = new ImageAdapter(getActivity(), paths, imagesRecyclerView);
        imagesRecyclerView.setAdapter(imageAdapter);
    }

    /**
     * Deletes the whole report directory, photos included, before finishing; this also runs from
     * the title bar back button and from refusing the permission dialog.
     */
    @Override
    public boolean onBackPressedSupport() {
        deleteReport();
        finish();
        return true;
    }

    /**
     * Only the city field is registered with this listener; the picker shows province, city and
     * district wheels, none of them cyclic.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.report_city:
                CityConfig cityConfig = new CityConfig.Builder()
                        .setCityWheelType(CityConfig.WheelType.PRO_CITY_DIS)
                        .provinceCyclic(false)
                        .cityCyclic(false)
                        .districtCyclic(false)
                        .build();
                mPicker.setConfig(cityConfig);
                mPicker.showCityPicker();

                // The selection is written as "province-city-district", e.g. names A, B and C give
                // "A-B-C"; setText already fires the watcher, and checkInput is called again
                // explicitly.
                mPicker.setOnCityItemClickListener(new OnCityItemClickListener() {
                    @Override
                    public void onSelected(ProvinceBean province, CityBean city, DistrictBean district) {
                        super.onSelected(province, city, district);

                        reportCity.setText(province.getName() + "-" + city.getName() + "-" + district.getName());
                        checkInput();
                    }
                });
                break;
        }
    }

    /**
     * Reached from the empty add slot in ImageAdapter; it stops silently when the permission check
     * fails or five photos are present, otherwise it shows a bottom sheet offering camera, gallery
     * or cancel.
     */
    public void shoot(){

        if (doRequestCameraPermission()) {
            if (paths.size() < 5) {

                final Dialog dialog = new Dialog(getContext(), R.style.umeng_socialize_popup_dialog_anim);
                View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bottom_select,null);
                DisplayMetrics display = ReportInfoPage.this.getResources().getDisplayMetrics();
                // The sheet's content is sized to the full screen width and pinned to the bottom
                // of the window.
                dialog.addContentView(view , new ViewGroup.LayoutParams(display.widthPixels,  ViewGroup.LayoutParams.WRAP_CONTENT));
                dialog.getWindow().setGravity(Gravity.BOTTOM);

                dialog.setCancelable(true);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();


                View fromCamera = view.findViewById(R.id.fromCamera);
                fromCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        camera();
                    }
                });

                View cancel = view.findViewById(R.id.cancle);
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                View fromGallery = view.findViewById(R.id.fromGallery);
                fromGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        pickPic();
                    }
                });
            }
        }
    }

    /**
     * Below API 23 it always returns true. From API 23, a missing camera grant shows a toast and a
     * non-cancelable explanation dialog and returns false, so this call to shoot ends; "agree"
     * asks the activity for the permission with code INIT_REQUEST_PERMISSIONS_CAMERA, and "refuse"
     * runs the back path, deleting the report and closing the page.
     */
    private boolean doRequestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList permissionsNeeded = new ArrayList();
            if (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.CAMERA);
            }

            if (permissionsNeeded.size() > 0) {
                BRMToast.showToast(getActivity(), "需要拍照权限！");
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("做任务信息收集提示").setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" +
                        "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n" +
                        "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n").setCancelable(false).setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        getActivity().requestPermissions(((ArrayList<String>) permissionsNeeded).toArray(new String[((ArrayList<String>) permissionsNeeded).size()]), INIT_REQUEST_PERMISSIONS_CAMERA);
                    }
                }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ReportInfoPage.this.onBackPressedSupport();
                    }
                }).create();
                dialog.show();
                return false;
            }
        }
        return true;
    }

    /**
     * File names come from the current time in milliseconds; temp files go under "temp/", kept
     * images under "image/".
     */
    public String getReportTempPath(){
        return BRMSDCardUtils.APP_REPORT_PATH + "temp/" + System.currentTimeMillis() + ".png";
    }

    public String getReportImagePath(){
        return BRMSDCardUtils.APP_REPORT_PATH + "image/" + System.currentTimeMillis() + ".png";
    }

    /**
     * Creates the temp directory, then opens CameraPage with the images already on disk, the photo
     * limit and a capture tip; the result arrives in onFragmentResult under request code 10003.
     */
    public void camera(){

        currentPath = getReportTempPath();
        File f = new File(currentPath);
        if(!f.getParentFile().exists()){
            f.getParentFile().mkdirs();
        }

        CameraPage cameraPage = new CameraPage();
        Bundle bundle = new Bundle();
        bundle.putStringArray("paths",getReportImages());
        bundle.putInt("shootType",6);
        bundle.putInt("maxPhotoSize",MAX_PHOTO);
        bundle.putString("captureTip","请拍摄清晰、完整的照片（照片限制5张。）");
        cameraPage.setArguments(bundle);
        startForResult(cameraPage,10003);
    }

    /**
     * Returns absolute paths of every file in the image directory, or an empty array when the
     * directory does not exist yet.
     */
    public String[] getReportImages() {
        String[] path = new String[0];
        File file = new File(BRMSDCardUtils.APP_REPORT_PATH + "image/");
        if(file.exists()){
            File[] files = file.listFiles();
            path = new String[files.length];
            int i = 0;
            for (File f:files) {
                path[i++] = f.getAbsolutePath();
            }
        }
        return path;
    }

    /**
     * On request 10003 with result 20000 the list is rebuilt from the image directory rather than
     * from returned data. updateConfig runs before the refresh so the viewer's image list matches
     * the new positions.
     */
    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        if(requestCode == 10003 && resultCode == 20000){
            paths.clear();
            paths.addAll(Arrays.asList(getReportImages()));
            imageAdapter.updateConfig();
            checkInput();
            imageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The picker may return only the remaining slots, e.g. two photos already present lets it
     * return three more.
     */
    public void pickPic(){
        new CameraUtil().pickPhotoIntent(getActivity(), ReportInfoPage.this,PICK_CODE,false, MAX_PHOTO - paths.size(), 1);

    }

    /**
     * Only RESULT_OK is handled; cancelled or failed results leave the photo list unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            // Compresses the temp file at currentPath into a new image path, removes the temp
            // file, and adds the result through the adapter so the viewer config is rebuilt.
            if (requestCode == 2000) {
                String path = getReportImagePath();
                try {
                    if(currentPath != null) {
                        Log.d("path: ",path);
                        BRMBitmapUtils.compressImage(currentPath, path, QUALITY);
                        deleteTemp(currentPath);
                        imageAdapter.addPath(path);
                        checkInput();
                        imageAdapter.notifyDataSetChanged();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else if (requestCode == PICK_CODE) {
                try {
                    // Each picked file is copied into the image directory under a new time-based
                    // name, so the report directory holds its own copies that deleteReport can
                    // remove.
                    ArrayList<String> list = data.getStringArrayListExtra("picker_result");
                    if(list!=null&&list.size()>0) {
                        for (String path : list) {
                            String src = path;
                            String dst = getReportImagePath();

                            File temp = new File(dst);
                            if (temp.exists()) {
                                temp.delete();
                            }

                            BRMSDCardUtils.copyFile(new File(src), temp, true);
                            imageAdapter.addPath(dst);
                        }
                    }
                    // Runs even when the picker returned nothing, keeping the button state in step
                    // with the list.
                    checkInput();
                    imageAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void deleteTemp(String temp){
        File f = new File(temp);
        f.delete();
    }

    /**
     * Removes everything under the report path, both temp and image folders, which is why back and
     * a successful upload both leave no photos behind.
     */
    private void deleteReport(){
        BRMSDCardUtils.deleteDir(new File(BRMSDCardUtils.APP_REPORT_PATH));
    }

    /**
     * Returns null when the image directory is missing; callers treat null and an empty array
     * alike.
     */
    private File[] getReportFiles(){
        File file = new File(BRMSDCardUtils.APP_REPORT_PATH + "image");
        if(file.exists()){
            return file.listFiles();
        }

        return null;
    }

    /**
     *
     * 提交报错信息，包含文字，照片提交
     *
     */
    public void commitReportinfo() {
        // Checks run in order: photos on disk, phone format, QQ format for subway types, then a
        // non-zero latitude; the first failure shows its toast and returns with the button still
        // enabled.
        if (getReportFiles() == null || getReportFiles().length == 0) {
            BRMToast.showToast(getActivity(), "请拍摄报错原因照片");
            return;
        }
        if (!VerifyPhoneNumUtil.checkCellphone(reportPhoneNumber.getText().toString())) {
            BRMToast.showToast(getActivity(), "手机号码格式错误");
            return;
        }

        if (isSubway() && !VerifyPhoneNumUtil.checkQQNumber(reportQQ.getText().toString())) {
            BRMToast.showToast(getActivity(), "QQ号码格式错误");
            return;
        }

        if (BRMLocationManager.getInstance().getCurrentLocation().latitude == 0) {
            BRMToast.showToast(getActivity(), "没有定位，无法报错");
            return;
        }
        // Disabled for the duration of the request so repeated taps cannot send duplicate uploads;
        // both callbacks re-enable it.
        report_commit.setEnabled(false);
        BRMHttpClient httpClient = new BRMHttpClient();
        HashMap<String, String> reportParam = new HashMap<>();

        reportParam.put("qt", "information_upload");
        reportParam.put("city_name", reportCity.getText().toString());
        reportParam.put("line_name", reportLine.getText().toString());
        reportParam.put("station_name", reportStation.getText().toString());

        // Checked subtype ids each followed by a comma, e.g. items a and b checked give "a,b,".
        reportParam.put("second_question_type", getCheckReportTypes());

        reportParam.put("first_question_type", typeid);

        {
            // Subway types send phone and QQ joined by a bar, e.g. "p|q"; other types send the
            // phone alone.
            String strTel = reportPhoneNumber.getText().toString();
            if (isSubway()) {
                strTel = strTel + "|" + reportQQ.getText().toString();
            }
            reportParam.put("phone",strTel);

        }
        reportParam.put("content", reportInfoMemo.getText().toString());
        // parameters
        BRMRequestParams pathParam = new BRMRequestParams();
        try {
            // Every file in the image directory is attached under "picture[]"; a
            // FileNotFoundException is only logged and the request is still sent.
            pathParam.put("picture[]", getReportFiles());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        BRMHttpRequest reportUploadRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, pathParam, reportParam);

        // On errno 0 the page shows success, deletes the report files, finishes and hides the soft
        // keyboard; any other errno or a parse error shows a failure toast, while a transport
        // failure is only logged.
        httpClient.postWithFile(reportUploadRequest, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                Log.d("commitReportinfo:", response.toString());
                report_commit.setEnabled(true);
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        BRMToast.showToast(getActivity(), "提交成功");
                        deleteReport();
                        ReportInfoPage.this.finish();

                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
                    } else {
                        BRMToast.showToast(getActivity(), "提交失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    BRMToast.showToast(getActivity(), "提交失败");
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object response) {
                report_commit.setEnabled(true);
                try {
                    MTJUtils.logNetworkError(getActivity(), "information_upload/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     *
     * 获取选中项的typeid用上报
     *
     */
    private String getCheckReportTypes() {
        StringBuffer typesstr = new StringBuffer();
        try {
            for (TypeItem item : typeItemList) {
                if (item.isCheck) {
                    typesstr.append(item.typeid + ",");
                }
            }
            if (typesstr.length() > 0) {
                typesstr.substring(0, typesstr.length());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String string = typesstr.toString();
        Log.d("getCheckReportTypes:", string);
        return string;
    }

    /*****************************横向列表适配器*****************************************/
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
        Context context;
        List<String> paths;
        RecyclerView rv;
        int maxCount = 5;
        /**
         * Rebuilt after every list change so thumbnail indices passed to the viewer match current
         * positions.
         */
        public TransferConfig imageConfig;

        public ImageAdapter(Context context, List<String> paths, RecyclerView rv) {
            this.context = context;
            this.paths = paths;
            this.rv = rv;
            updateConfig();
        }

        public void addPath(String path){
            paths.add(path);
            updateConfig();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
            return new ViewHolder(v, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            // Any position past the last path, or an empty path string, becomes the add cell that
            // opens the source dialog.
            if(!paths.isEmpty()&&position<paths.size()&&!paths.get(position).isEmpty()) {
                holder.setData(paths.get(position));
                holder.imageView.setOnClickListener(view -> {

                    // Opens the viewer at the tapped photo using the config built from the current
                    // list.
                    imageConfig.setNowThumbnailIndex(position);
                    transferee.apply(imageConfig).show();

                });

                // Deletes the file and the list entry for the position captured at bind time;
                // notifyDataSetChanged rebinds every cell, so later cells get their new positions
                // before they can be tapped again.
                holder.deletePhoto.setOnClickListener(view -> {
                    String path = paths.get(position);
                    File f = new File(path);
                    if (f.exists()) f.delete();
                    paths.remove(position);
                    updateConfig();
                    notifyDataSetChanged();
                });
            }else{
                holder.setData(null);
                holder.imageView.setOnClickListener(view -> {
                    shoot();
                });
            }
        }

        /**
         * Example: three paths give four cells (three photos and the add cell); five paths give
         * five cells and no add cell.
         */
        @Override
        public int getItemCount() {
            return paths.size() == maxCount?maxCount:paths.size() + 1;
        }

        /**
         * Each path is prefixed with "file:/" for the viewer and the config is bound to the
         * strip's image view id so open and close animations start from the right thumbnail.
         */
        public void updateConfig(){
            List<Object> thumbnailList = new ArrayList<>();
            for(String p:paths){
                thumbnailList.add("file:/"+p);
            }
            imageConfig = TransferConfig.build()
                    .setSourceImageList(thumbnailList)
                    .setThumbnailImageList(thumbnailList)
                    .setMissPlaceHolder(R.mipmap.ic_empty_photo)
                    .setErrorPlaceHolder(R.mipmap.ic_empty_photo)
                    .setProgressIndicator(new ProgressBarIndicator())
                    .setIndexIndicator(new NumberIndexIndicator())
                    .setJustLoadHitImage(true)
                    .bindRecyclerView(rv, R.id.image);

        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView imageView;
            private ImageView deletePhoto;

            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.image);
                deletePhoto = (ImageView) itemView.findViewById(R.id.delete_photo);
            }

            /**
             * A null path shows the default add icon and hides the delete button; otherwise the
             * file is decoded at full size into the cell.
             */
            public void setData(String resId) {
                if(resId == null) {
                    deletePhoto.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.ic_photo_default);
                }else{
                    deletePhoto.setVisibility(View.VISIBLE);
                    Bitmap bitmap = BitmapFactory.decodeFile(resId);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /*****************************类别列表适配器*****************************************/
    public class ReportInfoTypeAdapter extends
            RecyclerView.Adapter<ReportInfoTypeAdapter.ViewHolder> {
        private List<TypeItem> list;
        private Context context;
        /**
         * Copied into each new ViewHolder, so every row uses the same selector type.
         */
        public int checkType = 0;

        public ReportInfoTypeAdapter(List<TypeItem> typeContents, Context context, int type) {
            list = typeContents;
            this.context = context;
            checkType = type;
        }

        @Override
        public ReportInfoTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                   final int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_report_info_type, parent,
                    false);
            ReportInfoTypeAdapter.ViewHolder vh = new ReportInfoTypeAdapter.ViewHolder(v, checkType);
            return vh;
        }

        @Override
        public void onBindViewHolder(ReportInfoTypeAdapter.ViewHolder holder, final int position) {
            holder.setData(list.get(position), position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private CheckBox checkBox = null;
            private RadioButton radio = null;
            private int checkType;

            /**
             * Both selectors are hidden first, then exactly one is shown: the radio for 0, the
             * checkbox otherwise.
             */
            public ViewHolder(View itemView, int type) {
                super(itemView);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
                radio = (RadioButton) itemView.findViewById(R.id.radio);
                checkBox.setVisibility(View.GONE);
                radio.setVisibility(View.GONE);
                checkType = type;
                if (checkType == 0) {
                    radio.setVisibility(View.VISIBLE);
                } else {
                    checkBox.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Writes the item's state into the row's widget and installs a listener that updates
             * the item at this position.
             */
            public void setData(final TypeItem item, final int position) {

                if (checkType == 1) {
                    checkBox.setOnCheckedChangeListener(null);
                    checkBox.setChecked(item.isCheck);
                    checkBox.setText(item.title);
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            // The flag is toggled rather than set from the callback argument, so
                            // it tracks the view only while each change fires exactly once;
                            // setChecked during rebind runs while the listener is cleared, so no
                            // listener fires for it.
                            list.get(position).isCheck = !list.get(position).isCheck;
                            checkInput();
                        }
                    });
                } else {
                    // A radio click marks this item, clears all others, then update rebinds every
                    // row so the other radios show unchecked; typeItemList is the same list the
                    // adapter holds.
                    radio.setChecked(item.isCheck);
                    radio.setText(item.title);
                    radio.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            typeItemList.get(position).isCheck = true;
                            for (int i = 0; i < typeItemList.size(); i++) {
                                if (i != position) {
                                    typeItemList.get(i).isCheck = false;
                                }
                            }
                            checkInput();
                            update();
                        }
                    });
                }
            }
        }
    }

    /**
     * Full rebind of the subtype grid, used after a radio choice changes several items at once.
     */
    public void update() {
        reportInfoTypeAdapter.notifyDataSetChanged();
    }

    /**
     * isCheck is the single source of selection state, written by the row listeners and read by
     * getCheckReportTypes.
     */
    public class TypeItem {
        public String typeid;
        public String title;
        public boolean isCheck;

        public TypeItem() {

        }

        public TypeItem(String id, String t, boolean check) {
            this.typeid = id;
            this.title = t;
            this.isCheck = check;
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Every keystroke in a watched field recomputes the commit button's state.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        checkInput();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}

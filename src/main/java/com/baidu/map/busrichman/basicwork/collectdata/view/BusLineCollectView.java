/*
 * Drives the bus-line collection screen. It inflates a sliding drawer with three tabs (line info,
 * stations, other info), binds them to the BRMTaskModel passed to setData, and writes user edits
 * back into that model and through BRMDataHelper. The owning page calls setTitleBar,
 * setmRenameLayout and setData before setUpUI, and registListoners starts a one-second GPS check
 * that onDetoryView stops. Station work flows from the horizontal picker's selected callback and
 * the handle-view callbacks into model.rstops, and each change is followed by model.synchro and an
 * adapter refresh. Photos come back from CameraPage or a gallery picker into three ImageAdapter
 * lists, location fixes arrive over EventBus and are appended to the track on a single worker
 * thread, and upload, clear, recovery and claim requests go through BRMHttpClient.
 */
package com.baidu.map.busrichman.basicwork.collectdata.view;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.map.alertview.AlertView;
import com.baidu.map.alertview.OnItemClickListener;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.collectdata.CollectViewClickInterface;
import com.baidu.map.busrichman.basicwork.collectdata.adapter.BRMCollectAdapter;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusLineCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.CameraPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.OnClaimSuccess;
import com.baidu.map.busrichman.basicwork.collectdata.page.PhotoRuleFragment;
import com.baidu.map.busrichman.basicwork.database.BRMDataHelper;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.LocationChangeListener;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.location.BRMPoint;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMRequestParams;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.notification.BRMNotificationEvent;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.utils.BMNetworkUtil;
import com.baidu.map.busrichman.framework.utils.BRMBitmapUtils;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.BRMSaveUtil;
import com.baidu.map.busrichman.framework.utils.CameraUtil;
import com.baidu.map.busrichman.framework.utils.ExifUtil;
import com.baidu.map.busrichman.framework.utils.LogUtils;
import com.baidu.map.busrichman.framework.utils.MRxUtils;
import com.baidu.map.busrichman.framework.utils.UiThreadUtil;
import com.baidu.map.busrichman.framework.utils.ViewUtil;
import com.baidu.mobstat.StatService;
import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressBarIndicator;
import com.hitomi.tilibrary.transfer.TransferConfig;
import com.hitomi.tilibrary.transfer.Transferee;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class BusLineCollectView implements BRMCollectHandleView.CollectHandleViewListener, BRMAddStationDialogView.OnAddStationListener, BRMHorizontalPickerView.OnSelectedListener, LocationChangeListener, Serializable, View.OnClickListener {
    /**
     * True when the task is only being viewed rather than collected. In that mode setUpUI shows
     * just the station tab and makes the title bar's right button claim the task, the GPS timer
     * skips its checks, and incoming fixes are not written to the track.
     */
    private boolean isDetail = false;
    /**
     * Request code that onActivityResult compares in its not-OK branch. When it matches and the
     * selected first or last station has no photos, the station's collected state is undone.
     */
    private static final int CAMERA_REQUEST_CODE = 2000;
    /**
     * Last point written to the track. A fix that equals it is skipped, so repeated identical
     * fixes are stored only once. It is read and replaced only inside the locObj block on the
     * executor thread.
     */
    private BRMPoint mLastSavePoint = new BRMPoint();
    /**
     * Whether this view has already added itself as a location-change listener. onCollectClick,
     * startCamera and onActivityResult test it so the listener is added only once. onDetoryView
     * sets it back to false.
     */
    private boolean begincollect = false;
    /**
     * Temporary capture path taken from model.pathOfTemp() each time startCamera runs. Its parent
     * directory is created before the camera page opens.
     */
    public String currentTempPath;
    /**
     * Gallery request code. It has the same value, 2, as the literal that onActivityResult checks
     * for picker results.
     */
    private static final int PICK_PHOTO_REQUESTCODE = 2;
    /**
     * GPS check timer, created only by registListoners while the field is null and cancelled and
     * cleared by onDetoryView.
     */
    private Timer timer = null;
    /**
     * Photo target for the capture or pick in progress: 0 is the current station, 1 the
     * operating-time and price photos, 2 the refund photos. It is set before the camera or picker
     * opens and read again by onActivityResult and onFragmentResult to pick which list to refresh.
     */
    public int shootType = 0;
    /**
     * GPS warning dialog built in registListoners. The timer shows it on every tenth failed check
     * and cancels it as soon as a fix is accepted.
     */
    private AlertDialog tipdialog = null;
    /**
     * Number of consecutive one-second ticks without an accepted fix. It is reset to 0 on a good
     * fix and by registListoners. Every multiple of 10 triggers the warning and a location
     * restart, so a fix lost for 25 seconds triggers at ticks 10 and 20.
     */
    volatile long count = 0;
    /**
     * Seconds left before the clear-data confirm button is enabled. clear() resets it to 5 each
     * time its dialog opens.
     */
    volatile int timeCount = 4;
    /**
     * Latest deletion reason shown for a deleted station. The delete dialog overwrites it,
     * selected() refreshes it from the note field when leaving a deleted station, and
     * stationNoteDialog writes it back into the note field.
     */
    String deleteNoteBak = "站点不存在";
    /**
     * Handler for the keyboard and navigation-bar notifications registered in registListoners.
     * KEYBOARD_HIDE closes the rename overlay. Any other registered name that carries a map
     * repositions the rename panel as a full-width bar sitting on the bottom edge of the reported
     * frame height.
     */
    private BRMNotificationEvent mFrameChangeEvent = new BRMNotificationEvent() {
        @Override
        public void onEventMainThread(String s, HashMap<String, Object> stringObjectHashMap) {
            super.onEventMainThread(s, stringObjectHashMap);
            if (s.equals("KEYBOARD_HIDE")) {
                if (isShowRenameLayout) {
                    isShowRenameLayout = false;
                    mRenameLayout.setVisibility(View.GONE);
                }
            } else {
                if (stringObjectHashMap != null) {
                    // FRAME_HEIGHT is expected in every map sent with these notifications. Its
                    // value is read through toString and parsed as an int, in pixels.
                    int frameHeight = Integer.parseInt(stringObjectHashMap.get("FRAME_HEIGHT").toString());
                    RelativeLayout.LayoutParams renamePannelLP = (RelativeLayout.LayoutParams) mRenamePannel.getLayoutParams();
                    // 40 dp converted to pixels for the current display. At a density of 3 this
                    // gives 120 px.
                    int mRenameAlertViewHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
                    // frombtn is set to 0 only by onChangeStationClick, so the panel is placed
                    // only for station renames. For a frame height of 1200 px and a 120 px bar,
                    // topMargin becomes 1080 and the bar sits flush on the frame's lower edge.
                    if (frombtn == 0) {
                        renamePannelLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        renamePannelLP.height = mRenameAlertViewHeight;
                        renamePannelLP.leftMargin = 0;
                        renamePannelLP.topMargin = frameHeight - mRenameAlertViewHeight;
                        mRenamePannel.setLayoutParams(renamePannelLP);
                        mRenamePannel.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };
    private Context context;
    private BusLineCollectPage page;

    /**
     * Tab index kept across drawer open and close: 0 is line info, 1 is stations, 2 is other info.
     * It starts at 1, so the first time the drawer opens the station tab is shown, and setSlideUI
     * re-applies it on every opening.
     */
    private int selectTab = 1;

    /**
     * Builds and wires all views at once. The task model is not set yet, so anything that reads
     * model must wait until setData and setUpUI have run.
     */
    public BusLineCollectView(Context context, BusLineCollectPage page) {
        this.context = context;
        this.page = page;
        initView();
    }

    /**
     * Looks up every view and attaches the click, editor-action and touch listeners that need no
     * model data. The text watchers that copy into the model are added later, in setUpUI, after
     * setData.
     */
    private void initView() {
        // Shared full-screen image viewer bound to the page's activity. ImageAdapter thumbnail
        // clicks open it and onDestroy dismisses it.
        transferee = Transferee.getDefault(page.getActivity());

        rootView = View.inflate(context, R.layout.include_fragment_bus_line_collect_detail, null);

        slidingDrawer = rootView.findViewById(R.id.slide_view);
        ivSlideStatus = rootView.findViewById(R.id.iv_slide_status);

        llTab = rootView.findViewById(R.id.ll_tab);
        llTabLine = rootView.findViewById(R.id.ll_tab_line);
        llTabLine.setOnClickListener(this);
        tvTabLine = rootView.findViewById(R.id.tv_tab_line);
        lineLine = rootView.findViewById(R.id.v_line_line);
        llTabStation = rootView.findViewById(R.id.ll_tab_station);
        llTabStation.setOnClickListener(this);
        tvTabStation = rootView.findViewById(R.id.tv_tab_station);
        lineStation = rootView.findViewById(R.id.v_line_station);
        llTabOther = rootView.findViewById(R.id.ll_tab_other);
        llTabOther.setOnClickListener(this);
        tvTabOther = rootView.findViewById(R.id.tv_tab_other);
        lineOther = rootView.findViewById(R.id.v_line_other);

        llTopInfo = rootView.findViewById(R.id.ll_top_info);
        tvTaskName = rootView.findViewById(R.id.tv_task_name);
        tvOriginName = rootView.findViewById(R.id.tv_task_oriention);
        tvDistanceTome = rootView.findViewById(R.id.tv_task_distance);
        tvPrice = rootView.findViewById(R.id.tv_task_price);
        tvTotalDistance = rootView.findViewById(R.id.tv_task_total_distance);
        tvTotalStop = rootView.findViewById(R.id.tv_task_total_station);
        llOpenStatus = rootView.findViewById(R.id.ll_open_status);
        tvOpenStatusType = rootView.findViewById(R.id.tv_open_status_type);
        tvOpenStatusStationCount = rootView.findViewById(R.id.tv_open_status_station_count);
        tvOpenStatusDes = rootView.findViewById(R.id.tv_open_status_des);

        scrollView = rootView.findViewById(R.id.scrollView);
        cvLineInfo = rootView.findViewById(R.id.cv_line_info);
        etBusNameNote = rootView.findViewById(R.id.et_line_name_note);
        // Pressing Done on the line-name field saves the trimmed, newline-free title into the
        // model, the title bar and the database, then closes the keyboard. A title that is empty
        // after trimming returns false, so nothing is saved and the IME keeps its default
        // behaviour.
        etBusNameNote.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String title = null;
                    if (etBusNameNote != null) {
                        title = etBusNameNote.getText().toString().trim().replace("\n", "");
                    }
                    if (title != null && title.length() <= 0) {
                        return false;
                    }
                    model.title = title;
                    titleBar.setTitleString(title);
                    // A new BRMDataHelper is created for each save and, in this handler, is not
                    // closed afterwards.
                    BRMDataHelper brmDataHelper = new BRMDataHelper(context);
                    brmDataHelper.updateModeTitle(model);
                    BRMToast.showToast(context, R.string.rename_success);
                    page.hideSoftInput();
                    return true;
                }
                return false;
            }
        });
        rootView.findViewById(R.id.btn_line_name_restore).setOnClickListener(this);
        // 运营时间和票价信息帮助
        rootView.findViewById(R.id.tv_line_time_help).setOnClickListener(this);
        // Horizontal strip for the operating-time and price photos. Its adapter is attached in
        // setUpUI.
        timeImageList = rootView.findViewById(R.id.bus_time_photos);
        LinearLayoutManager timeManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        timeImageList.setLayoutManager(timeManager);
        etBusTimePriceNote = rootView.findViewById(R.id.et_time_price_note);
        etBusTimePriceNote.setHorizontallyScrolling(false);//可以换行
        etBusTimePriceNote.setMaxLines(4);//最大换行数
        // On Done, a note that is not blank is cleaned before saving: newlines, commas and pipes
        // are removed, then any UTF-16 surrogate character, then outer spaces. The cleaned text is
        // written back to the field and into model.busTimePriceNote. For example, "6:00,|22:00"
        // becomes "6:0022:00". Done is consumed even when the note is blank.
        etBusTimePriceNote.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!TextUtils.isEmpty(etBusTimePriceNote.getText().toString().trim().replace("\n", ""))) {
                        String startPrice = etBusTimePriceNote.getText().toString().replaceAll("[\n,|]", "");
                        startPrice = filterEmoji(startPrice, "").trim();
                        etBusTimePriceNote.setText(startPrice);
                        model.busTimePriceNote = startPrice;
                        page.hideSoftInput();
                    }
                    return true;
                }
                return false;
            }

        });
        // While the note has more lines than its limit of 4, the parent ScrollView is asked not to
        // steal the touch so the note can scroll itself, and it is released again on ACTION_UP.
        // Returning false still lets the EditText handle the touch normally.
        etBusTimePriceNote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.et_time_price_note) {
                    if (canVerticalScroll(etBusTimePriceNote)) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
                return false;
            }
        });

        cvStation = rootView.findViewById(R.id.cv_station);
        mStationsView = rootView.findViewById(R.id.collect_station_view);
        llStationCollectInfo = rootView.findViewById(R.id.ll_station_collect_info);
        // Picking a station in the horizontal picker calls selected(), which rebuilds the whole
        // station panel.
        mStationsView.setOnSelectedListener(this);
        mHandleView = rootView.findViewById(R.id.collect_handle_view);
        // The handle view's camera, collect, add, delete and rename buttons come back through the
        // CollectHandleViewListener methods of this class.
        mHandleView.setOnCollectHandleViewClickListener(this);
        rvStationPhotos = rootView.findViewById(R.id.rv_station_photos);
        LinearLayoutManager photoManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        rvStationPhotos.setLayoutManager(photoManager);
        // Row holding three mutually exclusive board-check choices. It applies only to the first
        // and last valid stations and is stored on the model as plain text by getStopCheckString.
        rlStopCheck = rootView.findViewById(R.id.rl_stop_check);
        tvStopCheck1 = rootView.findViewById(R.id.tv_stop_check_1);
        tvStopCheck1.setOnClickListener(this);
        tvStopCheck2 = rootView.findViewById(R.id.tv_stop_check_2);
        tvStopCheck2.setOnClickListener(this);
        tvStopCheck3 = rootView.findViewById(R.id.tv_stop_check_3);
        tvStopCheck3.setOnClickListener(this);
        // tv1 to tv5 act as a single-choice tag group for the station note. getPre turns the
        // chosen tag into a prefix, and selected() reads that prefix back from a saved mark name.
        tv1 = rootView.findViewById(R.id.tv1);
        tv1.setOnClickListener(this);
        tv2 = rootView.findViewById(R.id.tv2);
        tv2.setOnClickListener(this);
        tv3 = rootView.findViewById(R.id.tv3);
        tv3.setOnClickListener(this);
        tv4 = rootView.findViewById(R.id.tv4);
        tv4.setOnClickListener(this);
        tv5 = rootView.findViewById(R.id.tv5);
        tv5.setOnClickListener(this);
        etStationNote = rootView.findViewById(R.id.et_station_note);
        // On Done, the station note is cleaned the same way as the other notes and stored as the
        // current station's mark name with the selected tag's prefix. With tv2 selected and
        // "moved", the mark becomes "#甩站#moved". With no current station, only the field text is
        // updated.
        etStationNote.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!TextUtils.isEmpty(etStationNote.getText().toString().trim().replace("\n", ""))) {
                        String taskNote = etStationNote.getText().toString().replaceAll("[\n,|]", "");
                        taskNote = filterEmoji(taskNote, "").trim();
                        etStationNote.setText(taskNote);
                        BRMTaskModel.BRMStation brmStation = mAdapter.getCurrentModel();
                        if (brmStation != null) {
                            brmStation.setMarkName(getPre() + taskNote);
                        }
                        page.hideSoftInput();
                    }
                    return true;
                }
                return false;
            }
        });
        cvOtherInfo = rootView.findViewById(R.id.cv_other_info);
        rootView.findViewById(R.id.tv_other_price_help).setOnClickListener(this);
        etRefundNote = rootView.findViewById(R.id.et_other_refund_note);
        etTaskNote = rootView.findViewById(R.id.et_other_task_note);

        etTaskNote.setHorizontallyScrolling(false);//可以换行
        etTaskNote.setMaxLines(4);//最大换行数
        // Same Done cleaning as the time-and-price note, but the result goes into
        // model.busTaskNote.
        etTaskNote.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!TextUtils.isEmpty(etTaskNote.getText().toString().trim().replace("\n", ""))) {
                        String startPrice = etTaskNote.getText().toString().replaceAll("[\n,|]", "");
                        startPrice = filterEmoji(startPrice, "").trim();
                        etTaskNote.setText(startPrice);
                        model.busTaskNote = startPrice;
                        page.hideSoftInput();
                    }
                    return true;
                }
                return false;
            }

        });
        // Same scroll hand-off as the time-and-price note: the parent stops intercepting only
        // while the task note overflows its four lines.
        etTaskNote.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getId() == R.id.et_other_task_note) {
                    if (canVerticalScroll(etTaskNote)) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                    }
                }
                return false;
            }
        });
        // Horizontal strip for refund receipt photos. Its adapter is attached in setUpUI.
        rvPriceList = rootView.findViewById(R.id.rv_other_price_photo);
        LinearLayoutManager priceManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        rvPriceList.setLayoutManager(priceManager);
        tvFailDesc = rootView.findViewById(R.id.tv_fail_desc);
        rootView.findViewById(R.id.btn_upload_task).setOnClickListener(this);
        rootView.findViewById(R.id.btn_clear_data).setOnClickListener(this);
        rootView.findViewById(R.id.btn_recovery_data).setOnClickListener(this);

        // Opening the drawer swaps the compact top summary for the tab bar, re-applies the
        // remembered tab, shows the status line and tells slideListener it opened.
        slidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                ivSlideStatus.setBackground(context.getResources().getDrawable(R.drawable.sliding_drawer_close));
                setSlideUI(true);
                llOpenStatus.setVisibility(View.VISIBLE);
                if (slideListener != null) {
                    slideListener.slide(true);
                }
            }
        });

        // Closing the drawer first hides the soft keyboard, then restores the top summary, hides
        // the status line and tells slideListener it closed.
        slidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                page.hideSoftInput();
                ivSlideStatus.setBackground(context.getResources().getDrawable(R.drawable.sliding_drawer_open));
                setSlideUI(false);
                llOpenStatus.setVisibility(View.GONE);
                if (slideListener != null) {
                    slideListener.slide(false);
                }
            }
        });

    }

    /**
     * Switches between the tab bar and the top summary. Only the open state re-applies selectTab,
     * so the remembered tab survives while the drawer is closed.
     */
    private void setSlideUI(boolean show) {
        if (show) {
            llTab.setVisibility(View.VISIBLE);
            llTopInfo.setVisibility(View.GONE);
            selectTab(selectTab);
        } else {
            llTab.setVisibility(View.GONE);
            llTopInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the index, then shows one underline, one highlighted label and one content card. Any
     * value other than 0 or 1 shows the other-info tab. Only the station tab scrolls the content
     * back to the top.
     */
    private void selectTab(int i) {
        selectTab = i;
        if (i == 0) {
            lineLine.setVisibility(View.VISIBLE);
            lineStation.setVisibility(View.GONE);
            lineOther.setVisibility(View.GONE);

            tvTabLine.setTextColor(context.getResources().getColor(R.color.text_nomal_green));
            tvTabStation.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            tvTabOther.setTextColor(context.getResources().getColor(R.color.colorPrimary));

            cvLineInfo.setVisibility(View.VISIBLE);
            cvStation.setVisibility(View.GONE);
            cvOtherInfo.setVisibility(View.GONE);
        } else if (i == 1) {
            lineLine.setVisibility(View.GONE);
            lineStation.setVisibility(View.VISIBLE);
            lineOther.setVisibility(View.GONE);

            tvTabLine.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            tvTabStation.setTextColor(context.getResources().getColor(R.color.text_nomal_green));
            tvTabOther.setTextColor(context.getResources().getColor(R.color.colorPrimary));

            cvLineInfo.setVisibility(View.GONE);
            cvStation.setVisibility(View.VISIBLE);
            cvOtherInfo.setVisibility(View.GONE);

            scrollView.scrollTo(0, 0);
        } else {
            lineLine.setVisibility(View.GONE);
            lineStation.setVisibility(View.GONE);
            lineOther.setVisibility(View.VISIBLE);

            tvTabLine.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            tvTabStation.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            tvTabOther.setTextColor(context.getResources().getColor(R.color.text_nomal_green));

            cvLineInfo.setVisibility(View.GONE);
            cvStation.setVisibility(View.GONE);
            cvOtherInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Call after setTitleBar and setUpUI. It builds the GPS warning dialog, registers for keyboard
     * and navigation-bar notifications, and starts a timer that fires at once and then every 1000
     * ms. Each tick posts its work to the UI thread because Timer runs on its own background
     * thread.
     */
    public void registListoners() {
        count = 0;
        tipdialog = new AlertDialog.Builder(page.getActivity()).setTitle("GPS提示")
                .setMessage("无GPS信号，影响轨迹采集，请调整")
                .create();

        BRMNotificationCenter.defaultCenter().register("KEYBOARD_HIDE", mFrameChangeEvent);
        BRMNotificationCenter.defaultCenter().register("KEYBOARD_SHOW", mFrameChangeEvent);
        BRMNotificationCenter.defaultCenter().register("NAVIGATIOBBAR_SHOW", mFrameChangeEvent);
        BRMNotificationCenter.defaultCenter().register("NAVIGATIONBAR_HIDE", mFrameChangeEvent);

        // Guards against a second timer when the method is called again before onDetoryView.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    UiThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Checks are skipped in detail mode and until a title bar has been
                            // set.
                            if (titleBar != null && !isDetail) {
                                try {
                                    // When the location process is not running, a log request is
                                    // sent and a Location_Error broadcast goes out every second
                                    // until it comes back.
                                    if (!BRMLocationManager.getInstance().isCurrentProcessAlive()) {
                                        if (!isDetail) {
                                            LogUtils.sendRequest(1);
                                            Intent intent = new Intent("android.intent.action.Location_Error");
                                            intent.putExtra("msg", "hello receiver.");
                                            context.sendBroadcast(intent);
                                        }
                                    }
                                    BRMPoint brmPoint = BRMLocationManager.getInstance().getCurrentLocation();
                                    // A fix is accepted only when its location type is one of
                                    // three accepted codes, the manager has started and the point
                                    // passes BRMPoint.isValid. An accepted fix clears the failure
                                    // count, restores the plain GPS badge, makes sure EventBus
                                    // delivery is registered and closes any warning.
                                    if ((brmPoint.loctype == 61 || brmPoint.loctype == 161 || brmPoint.loctype == 66) && BRMLocationManager.getInstance().isHasStarted() && BRMPoint.isValid(brmPoint)) {
                                        count = 0;
                                        titleBar.setRightType(BRMTitleBar.TitleBarRightType.RIGHT_IMAGE_TYPE, R.drawable.gps_hint, " GPS");
                                        // The view (not this Runnable) is registered again.
                                        if (!EventBus.getDefault().isRegistered(BusLineCollectView.this)) {
                                            EventBus.getDefault().register(BusLineCollectView.this);
                                        }
                                        if (tipdialog.isShowing()) {
                                            tipdialog.cancel();
                                        }
                                    } else {
                                        // Counted misses act only on multiples of 10. At tick 10
                                        // the warning opens if hidden, the badge switches to the
                                        // failure text and location is restarted; ticks 11 to 19
                                        // do nothing, and tick 20 repeats the cycle.
                                        count++;
                                        if (!tipdialog.isShowing()) {
                                            if (count % 10 == 0) {
                                                tipdialog.show();
                                            }
                                        }
                                        if (count % 10 == 0) {
                                            titleBar.setRightType(BRMTitleBar.TitleBarRightType.RIGHT_IMAGE_TYPE, R.drawable.gps_hint, " GPS失败");
                                            BRMLocationManager.getInstance().restartLoc();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    });
                }
            }, 0, 1000);
        }
    }

    /**
     * Requires setData and setTitleBar to have run. It registers for EventBus location events,
     * sets up the tabs for detail or collect mode, fills the summary texts from the model, seeds
     * and watches the editors, and creates the three photo adapters and the station adapter.
     */
    public void setUpUI(boolean isDetail) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        this.isDetail = isDetail;
        if (isDetail) {
            llTabLine.setVisibility(View.GONE);
            llTabStation.setVisibility(View.VISIBLE);
            llTabOther.setVisibility(View.GONE);
            llStationCollectInfo.setVisibility(View.GONE);
        } else {
            llTabLine.setVisibility(View.VISIBLE);
            llTabStation.setVisibility(View.VISIBLE);
            llTabOther.setVisibility(View.VISIBLE);
            llStationCollectInfo.setVisibility(View.VISIBLE);
            // Check marks on the tabs are drawn only in collect mode, since detail mode hides the
            // line tab.
            checkCompleteProgress();
        }

        //设置模型对应的UI状态
        tvTaskName.setText(getTitle(model.lineFullName, model.title));
        tvOriginName.setText(model.getStationDesc());
        tvDistanceTome.setText(model.getDistanceDesc());
        tvPrice.setText(model.getGiftDesc());
        tvTotalDistance.setText(model.getTypeDesc());
        tvTotalStop.setText(model.getStopsDesc());

        tvOpenStatusType.setText(model.getTypeDesc());
        tvOpenStatusStationCount.setText(model.getStopsDesc());
        tvOpenStatusDes.setText(getOpenStatusDes(model.lineFullName));

        // Original title kept for the restore button, which puts it back into the name field and
        // the title bar.
        originalBusName = model.title;
        etBusNameNote.setText(model.title);
        etBusNameNote.setSelection(model.title.length());
        // Every keystroke copies the raw, untrimmed text into model.title. The database is updated
        // later by the Done handler or by onBackPressedSupport.
        etBusNameNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                model.title = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A default note is built only when the note is an empty string, not when it is null. With
        // start "06:00", end "22:00" and price "2" it becomes "时间06:00-22:00, 全程票价2". If the time
        // or the price part is missing, that part is left out.
        if (model.busTimePriceNote != null && model.busTimePriceNote.isEmpty()) {
            if (!model.busStartTime.isEmpty() && !model.busEndTime.isEmpty()) {
                model.busTimePriceNote += "时间" + model.busStartTime + "-" + model.busEndTime + ", ";
            }
            if (!model.busTotalPrice.isEmpty()) {
                model.busTimePriceNote += "全程票价" + model.busTotalPrice;
            }
        }
        etBusTimePriceNote.setText(model.busTimePriceNote != null && model.busTimePriceNote.isEmpty() ? "" : model.busTimePriceNote);
        etBusTimePriceNote.setSelection(etBusTimePriceNote.getText().length());
        // Each change first cancels any pending warning. Text containing a newline, comma, pipe or
        // surrogate character schedules the warning 800 ms later, so it appears only after the
        // user pauses. Clean text is copied straight into the model, and empty text leaves the
        // model's note unchanged.
        etBusTimePriceNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mHandler.removeCallbacks(mRunnable3);
                String taskNote = s.toString();
                if (!TextUtils.isEmpty(taskNote)) {
                    Pattern p = Pattern.compile("[\n,|]");
                    Pattern pattern = Pattern.compile("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]");

                    if (p.matcher(taskNote).find() || pattern.matcher(taskNote).find()) {
                        // 有特殊字符
                        mHandler.postDelayed(mRunnable3, 800);
                    } else {
                        model.busTimePriceNote = s.toString();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The saved time-photo paths are loaded into the list that the adapter below keeps by
        // reference, so later in-place updates to timeimagePaths reach the adapter.
        String[] timePics = model.pathOfTimePiclist();
        if (timePics != null && timePics.length > 0) {
            for (String path : timePics) {
                timeimagePaths.add(path);
            }
        }

        // Type 2 raises this adapter's limit to 10, and its empty slot opens the time-and-price
        // capture, shoot(1).
        timeImageAdapter = new ImageAdapter(timeimagePaths, context, 2, timeImageList);
        timeImageList.setAdapter(timeImageAdapter);

        // Detail mode lists model.stops and collect mode lists model.rstops. Both branches first
        // copy the photo flag and picture name from stops to rstops by index, stopping at the
        // shorter list: with 5 stops and 3 rstops, only the first 3 are copied.
        mAdapter = new BRMCollectAdapter(context, model);
        mStationsView.setAdapter(mAdapter);
        if (isDetail) {
            int i = 0;
            for (BRMTaskModel.BRMStation stations : model.stops) {
                if (i < model.rstops.size()) {
                    model.rstops.get(i).is_take_picture = stations.is_take_picture;
                    model.rstops.get(i).picture_name = stations.picture_name;
                    i++;
                }
            }
            mAdapter.setStations(model.stops);
        } else {
            int i = 0;
            for (BRMTaskModel.BRMStation stations : model.stops) {
                if (i < model.rstops.size()) {
                    model.rstops.get(i).is_take_picture = stations.is_take_picture;
                    model.rstops.get(i).picture_name = stations.picture_name;
                    i++;
                }
            }
            mAdapter.setStations(model.rstops);
        }
        // Tapping a station inside the adapter scrolls the picker to it, which in turn fires
        // selected().
        mAdapter.setCollectViewClick(new CollectViewClickInterface() {
            @Override
            public void onClick(int index) {
                mStationsView.smoothToPosition(index);
            }
        });
        // The station photo list starts with the first-station photos. selected() replaces it when
        // another station is picked.
        String[] paths = model.pathOfStartPiclist();
        if (paths != null && paths.length > 0) {
            for (String path : paths) {
                imagePaths.add(path);
            }
        }

        // Type 0 keeps the default limit of 5. Its empty slot opens the station camera, and
        // deleting its last photo undoes the station's collection.
        imageAdapter = new ImageAdapter(imagePaths, context, 0, rvStationPhotos);
        rvStationPhotos.setAdapter(imageAdapter);

        // Uses the same 800 ms warning pattern, with mRunnable4, for the station note. Clean text
        // is stored as the current station's mark name with the tag prefix. Clearing the field
        // leaves only the prefix, or an empty mark when no tag is chosen.
        etStationNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                BRMTaskModel.BRMStation brmStation = mAdapter.getCurrentModel();
                mHandler.removeCallbacks(mRunnable4);
                String taskNote = s.toString();
                if (!TextUtils.isEmpty(taskNote)) {
                    Pattern p = Pattern.compile("[\n,|]");
                    Pattern pattern = Pattern.compile("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]");

                    if (p.matcher(taskNote).find() || pattern.matcher(taskNote).find()) {
                        // 有特殊字符
                        mHandler.postDelayed(mRunnable4, 800);
                    } else {
                        if (brmStation != null) {
                            brmStation.setMarkName(getPre() + s);
                        }
                    }
                } else {
                    brmStation.setMarkName(getPre() + s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        stationNoteDialog = new AlertDialog.Builder(page.getActivity()).setTitle("提示")
                .setMessage("删站备注不能为空")
                .setCancelable(false)
                .setPositiveButton("确定", (di, i) -> {
                    etStationNote.setText(deleteNoteBak);
                })
                .create();
        // The refund price field shows busStartPrice, or nothing when it is null or empty.
        etRefundNote.setText(model.busStartPrice != null && !model.busStartPrice.isEmpty() ? model.busStartPrice : "");
        etRefundNote.setSelection(etRefundNote.getText().length());
        // With no dot, or a dot at position 0, the whole text is parsed and a value at or below 2
        // schedules the no-refund warning. With a dot, anything past one decimal place is cut off
        // by dropping the last character, so "3.45" becomes "3.4". Text such as "." fails to parse
        // and is caught. The warning's OK button clears the field.
        etRefundNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int befor, int count) {
                try {
                    mHandler.removeCallbacks(mRunnable);
                    String startPrice = s.toString();
                    int posDot = startPrice.indexOf(".");
                    if (posDot <= 0) {
                        if (!"".equals(etRefundNote.getText().toString())) {
                            float price = Float.parseFloat(startPrice);
                            if (price <= 2.0f) {
                                mHandler.postDelayed(mRunnable, 800);
                            }
                        }
                        return;
                    }
                    if (startPrice.length() - posDot - 1 > 1) {
                        // setText triggers this watcher again for the shortened text. The rest of
                        // this call still parses the untrimmed string.
                        etRefundNote.setText(startPrice.substring(0, startPrice.length() - 1));
                        etRefundNote.setSelection(etRefundNote.getText().toString().length());
                    }
                    float price = Float.parseFloat(startPrice);
                    if (price <= 2.0f) {
                        mHandler.postDelayed(mRunnable, 800);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etTaskNote.setText(model.busTaskNote != null && !model.busTaskNote.isEmpty() ? model.busTaskNote : "");
        etTaskNote.setSelection(etTaskNote.getText().length());
        // Same 800 ms special-character warning, using mRunnable2, for the task note. Clean text
        // goes straight into model.busTaskNote.
        etTaskNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mHandler.removeCallbacks(mRunnable2);
                String taskNote = s.toString();
                if (!TextUtils.isEmpty(taskNote)) {
                    Pattern p = Pattern.compile("[\n,|]");
                    Pattern pattern = Pattern.compile("[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]");

                    if (p.matcher(taskNote).find() || pattern.matcher(taskNote).find()) {
                        // 有特殊字符
                        mHandler.postDelayed(mRunnable2, 800);
                    } else {
                        model.busTaskNote = s.toString();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Refund photos use adapter type 1 with the default limit of 5, and an empty slot opens
        // the refund capture, shoot(2).
        String[] priceImages = model.pathOfPricePiclist();
        if (priceImages != null && priceImages.length > 0) {
            for (String path : priceImages) {
                priceimagePath.add(path);
            }
        }

        priceimageAdapter = new ImageAdapter(priceimagePath, context, 1, rvPriceList);
        rvPriceList.setAdapter(priceimageAdapter);

        // When an audit note exists it is shown, and a layout listener shortens it. The listener
        // returns early without clearing its flag while the text has fewer than three lines or the
        // last line is not ellipsized, so it checks again on later layouts. Once it truncates, it
        // stops for good.
        if (!TextUtils.isEmpty(model.auditNote)) {
            tvFailDesc.setVisibility(View.VISIBLE);
            tvFailDesc.setText(model.auditNote);
            tvFailDesc.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                boolean isfirstRunning = true;

                @Override
                public void onGlobalLayout() {
                    if (!isfirstRunning) {
                        return;
                    }
                    Layout layout = tvFailDesc.getLayout();
                    if (layout != null) {
                        int lineCount = layout.getLineCount();
                        if (lineCount < 3) {
                            return;
                        }
                        int index = lineCount - 1;
                        int eclipsisCount = layout.getEllipsisCount(index);
                        if (eclipsisCount == 0) {
                            return;
                        }
                        final String detailString = tvFailDesc.getText().toString();
                        String newStr = detailString;
                        try {
                            // The text is cut 58 characters before the visible end of the last
                            // line and "...查看更多>>" is appended. If that index is out of range, the
                            // exception is caught and the full text is kept.
                            newStr = detailString.substring(0, layout.getLineVisibleEnd(index) - 58).concat(" ...查看更多>>");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        tvFailDesc.setText(newStr);
                        // Tapping the shortened note opens a dialog with the complete audit note
                        // in faildialog_layout.
                        tvFailDesc.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AlertDialog dialog = new AlertDialog.Builder(context).create();
                                dialog.setCancelable(true);
                                dialog.show();
                                Window window = dialog.getWindow();
                                window.setContentView(R.layout.faildialog_layout);
                                TextView textView = window.findViewById(R.id.tv_fail_detail);
                                textView.setText(model.auditNote);
                            }
                        });
                        isfirstRunning = false;
                    }
                }
            });
        } else {
            tvFailDesc.setVisibility(View.GONE);
        }

        // In detail mode the title bar's right button claims the task and shows the loading view.
        // In collect mode it shows the GPS badge instead and has no click action.
        if (isDetail) {
            titleBar.setOnTitleBarRightClickListener(new BRMTitleBar.OnTitleBarRightClickListener() {
                @Override
                public void onRightClick() {
                    requestClaimTask(model);
                    BRMLoadingView.getInstance().show();
                }
            });
        } else {
            titleBar.setRightType(BRMTitleBar.TitleBarRightType.RIGHT_IMAGE_TYPE, R.drawable.gps_hint, " GPS");
            titleBar.setOnTitleBarRightClickListener(null);
        }
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Listener called after a successful claim, from either claim request.
     */
    public void setOnClaimSuccessListener(OnClaimSuccess onClaimSuccessListener) {
        this.doClaimSuccess = onClaimSuccessListener;
    }

    /**
     * Wires the rename overlay that the page supplies. A tap on the overlay hides the keyboard.
     * The confirm button renames and closes the overlay. Done or Enter in the field renames and
     * hides the keyboard, and the overlay then closes on the KEYBOARD_HIDE notification.
     */
    public void setmRenameLayout(RelativeLayout mRenameLayout) {
        this.mRenameLayout = mRenameLayout;
        this.mRenameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.hideSoftInput();
            }
        });
        mRenamePannel = (RelativeLayout) this.mRenameLayout.findViewById(R.id.collect_rename_edit_layout);
        this.mRenameFinish = (Button) this.mRenameLayout.findViewById(R.id.collect_rename_confirm);
        this.mRenameFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.hideSoftInput();
                onRenameFinish();
                if (isShowRenameLayout) {
                    isShowRenameLayout = false;
                    mRenameLayout.setVisibility(View.GONE);
                }
            }
        });
        mRenameEditText = (EditText) this.mRenameLayout.findViewById(R.id.collect_rename_edit_text);
        mRenameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null for IME actions that do not come from a key, so the Done action
                // is checked by its id and an Enter key by its key code.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    page.hideSoftInput();
                    onRenameFinish();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Claim-success callback, set through setOnClaimSuccessListener.
     */
    private OnClaimSuccess doClaimSuccess;
    private RelativeLayout rlStopCheck;
    private TextView tvStopCheck1;
    private TextView tvStopCheck2;
    private TextView tvStopCheck3;
    private ImageView ivSlideStatus;

    public void setTitleBar(BRMTitleBar titleBar) {
        this.titleBar = titleBar;
    }

    public void setSlideListener(SlideListener slideListener) {
        this.slideListener = slideListener;
    }

    private BRMTitleBar titleBar;
    private SlideListener slideListener;

    private LinearLayout llOpenStatus;
    private TextView tvOpenStatusType;
    private TextView tvOpenStatusStationCount;
    private TextView tvOpenStatusDes;

    public void setRefreshListener(RefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    private RefreshListener refreshListener;

    /**
     * Opens or closes the drawer in code. The drawer's open and close listeners then update the
     * tabs, the summary and slideListener as for a user swipe.
     */
    public void setSlideStatus(boolean open) {
        if (slidingDrawer != null) {
            if (open) {
                slidingDrawer.open();
            } else {
                slidingDrawer.close();
            }
        }
    }

    /**
     * Told each time the drawer finishes opening or closing.
     */
    public interface SlideListener {
        void slide(boolean open);
    }

    /**
     * refresh follows station collect, delete and rename changes on the UI thread. refreshLocation
     * is called for each new track point from the executor's worker thread, not the UI thread.
     */
    public interface RefreshListener {
        void refresh();

        void refreshLocation(BRMPoint bdLocation);
    }

    /**
     * Must run before setUpUI and before any station action, since nearly every method reads
     * model.
     */
    public void setData(BRMTaskModel model) {
        this.model = model;
    }

    /**
     * This undoes registListoners: it removes the notification listeners, drops pending note
     * warnings and stops the GPS timer. EventBus is released separately in onDestroy.
     */
    public void onDetoryView() {
        mHandler.removeCallbacksAndMessages(null);
        BRMNotificationCenter.defaultCenter().unregister("KEYBOARD_HIDE", mFrameChangeEvent);
        BRMNotificationCenter.defaultCenter().unregister("KEYBOARD_SHOW", mFrameChangeEvent);
        BRMNotificationCenter.defaultCenter().unregister("NAVIGATIOBBAR_SHOW", mFrameChangeEvent);
        BRMNotificationCenter.defaultCenter().unregister("NAVIGATIONBAR_HIDE", mFrameChangeEvent);
        // Lets the next collect or capture add the location listener again.
        begincollect = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Stops EventBus location delivery and closes the image viewer. Kept separate from
     * onDetoryView.
     */
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        transferee.dismiss();
    }

    /**
     * Copies the three note editors and, when it is not empty, the line name into the model, then
     * synchronises, saves price and time, closes the helper and flags the task list for refresh.
     * It then closes an open popup or dialog. Every path returns true.
     */
    public boolean onBackPressedSupport() {
        BRMDataHelper brmDataHelper = new BRMDataHelper(context);
        model.busTimePriceNote = etBusTimePriceNote.getText().toString();
        model.busTaskNote = etTaskNote.getText().toString();
        model.busStartPrice = etRefundNote.getText().toString();
        if (!etBusNameNote.getText().toString().isEmpty()) {
            model.title = etBusNameNote.getText().toString();
            brmDataHelper.updateModeTitle(model);
        }
        model.synchro(context);
        brmDataHelper.updateModePriceAndTime(model);
        brmDataHelper.close();
        BRMSaveUtil.getInstance().setNeedRefresh(true);
        if (window != null && window.isShowing()) {
            window.dismiss();
        }
        if (mDeleteAlertView != null && mDeleteAlertView.isShowing()) {
            mDeleteAlertView.dismiss();
            return true;
        }
        if (mAddStationDialog != null && mAddStationDialog.isShowing()) {
            mAddStationDialog.dismiss();
            return true;
        }
        return true;
    }

    /**
     * Draws a 20 dp check icon on the line and station tabs when the model reports that section
     * complete, and removes it otherwise. Any exception is ignored and leaves the icons unchanged.
     */
    public void checkCompleteProgress() {
        try {
            int pxLen = context.getResources().getDimensionPixelSize(R.dimen.dp_20);
            if (model.checkBusLineLineInfoComplete()) {
                tvTabLine.setCompoundDrawables(null, null, getCompoundDrawable(context, R.drawable.ic_cb_check, pxLen, pxLen), null);
            } else {
                tvTabLine.setCompoundDrawables(null, null, null, null);
            }
            if (model.checkBusLineStationInfoComplete()) {
                tvTabStation.setCompoundDrawables(null, null, getCompoundDrawable(context, R.drawable.ic_cb_check, pxLen, pxLen), null);
            } else {
                tvTabStation.setCompoundDrawables(null, null, null, null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Bounds are set by hand because setCompoundDrawables draws a drawable at its current bounds,
     * and a freshly loaded drawable has none.
     */
    public static Drawable getCompoundDrawable(Context ctx, int drawableId, int w, int h) {
        Drawable drawable = ctx.getResources().getDrawable(drawableId);
        drawable.setBounds(0, 0, w, h);
        return drawable;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // setText also runs the name watcher, so model.title returns to the original. The
            // database is not updated here; that happens on Done or on back.
            case R.id.btn_line_name_restore:
                StatService.onEvent(BRMApplication.getInstance(), "10507", "公交任务采集-线路名称还原按钮点击", 1);
                etBusNameNote.setText(originalBusName);
                titleBar.setTitleString(originalBusName);
                break;
            case R.id.btn_upload_task:
                upload();
                break;
            case R.id.btn_clear_data:
                clear();
                break;
            case R.id.btn_recovery_data:
                recovery();
                break;
            case R.id.tv_line_time_help:
                StatService.onEvent(BRMApplication.getInstance(), "10510", "公交任务采集-运营时间和票价信息指引问号点击", 1);
                switchPage("运营时间和票价信息");
                break;
            case R.id.tv_other_price_help:
                StatService.onEvent(BRMApplication.getInstance(), "10512", "公交任务采集-票价报销指引问号点击", 1);
                switchPage("票价报销");
                break;
            // Switching tabs also redraws the completion check marks.
            case R.id.ll_tab_line:
                selectTab(0);
                checkCompleteProgress();
                break;
            case R.id.ll_tab_station:
                selectTab(1);
                checkCompleteProgress();
                break;
            case R.id.ll_tab_other:
                selectTab(2);
                checkCompleteProgress();
                break;
            // The three board choices work as a radio group that can be cleared: tapping the
            // selected one deselects it. The result is stored as the start check at the first
            // valid station, as the end check at the last valid station, and not at all for other
            // stations. Tapping the second choice at the first station stores "站牌与实地不一致".
            case R.id.tv_stop_check_1:
            case R.id.tv_stop_check_2:
            case R.id.tv_stop_check_3:
                if (v.isSelected()) {
                    v.setSelected(false);
                } else {
                    tvStopCheck1.setSelected(R.id.tv_stop_check_1 == v.getId());
                    tvStopCheck2.setSelected(R.id.tv_stop_check_2 == v.getId());
                    tvStopCheck3.setSelected(R.id.tv_stop_check_3 == v.getId());
                }
                if (mAdapter.isFirstValidStation(currentStationIndex)) {
                    model.setStartStationCheck(getStopCheckString());
                } else if (mAdapter.isEndValidStation(currentStationIndex)) {
                    model.setEndStationCheck(getStopCheckString());
                }
                break;
            // The tag buttons form a single-choice group that can be cleared, and each change
            // rebuilds the mark name from getPre() plus the note. On a deleted station, clearing a
            // tag is allowed but choosing a new one returns early, and the note stays disabled.
            case R.id.tv1:
            case R.id.tv2:
            case R.id.tv3:
            case R.id.tv4:
            case R.id.tv5:
                BRMTaskModel.BRMStation brmStation = mAdapter.getCurrentModel();
                if (brmStation.deleteStatus != 1) {
                    etStationNote.setEnabled(true);
                }
                if (v.isSelected()) {
                    v.setSelected(false);
                    brmStation.setMarkName(getPre() + etStationNote.getText());
                } else {
                    if (brmStation.deleteStatus == 1) {
                        return;
                    }

                    tv1.setSelected(R.id.tv1 == v.getId());
                    tv2.setSelected(R.id.tv2 == v.getId());
                    tv3.setSelected(R.id.tv3 == v.getId());
                    tv4.setSelected(R.id.tv4 == v.getId());
                    tv5.setSelected(R.id.tv5 == v.getId());
                    etStationNote.setEnabled(true);
                    brmStation.setMarkName(getPre() + etStationNote.getText());
                }
                break;
        }


    }

    public void updateShoottip(int type) {
    }

    /**
     * Opens PhotoRuleFragment with the guide title. The fragment is started from the parent page
     * when this page is nested, otherwise from this page.
     */
    private void switchPage(String typeTitle) {
        BRMLoadingView.getInstance().show();
        Bundle bundle = new Bundle();
        bundle.putSerializable("typeTitle", typeTitle);
        PhotoRuleFragment fragment = new PhotoRuleFragment();
        fragment.setArguments(bundle);
        if (page.getParentFragment() != null) {
            ((BRMBasePage) page.getParentFragment()).start(fragment);
        } else {
            page.start(fragment);
        }
    }

    /**
     * Saves the refund price to the model and database first. At 100 percent progress it shows a
     * checklist dialog whose OK button uploads when the network is connected. Below 100 it only
     * shows model.uploadTip, and nothing happens when that tip is empty.
     */
    private void upload() {
        model.busStartPrice = etRefundNote.getText().toString();
        BRMDataHelper brmDataHelper = new BRMDataHelper(context);
        brmDataHelper.updateModePriceAndTime(model);
        StatService.onEvent(BRMApplication.getInstance(), "10514", "公交任务采集-上传按钮点击", 1);
        if (model.getProccess() == 100) {
            View uploadNoticeView = LayoutInflater.from(context).inflate(R.layout.dialog_upload_notice1, null);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(uploadNoticeView)
                    .setCancelable(false)
                    .create();
            TextView tip = uploadNoticeView.findViewById(R.id.tv_tip_dialog_content);
            // Builds the checklist from four spans: a bold heading, then three rules whose key
            // phrase is red and bold. In rule 1 the span covers characters 4 to 7, "下发区间".
            SpannableString noticeT = new SpannableString("为避免打回！！！！！\n");
            noticeT.setSpan(new StyleSpan(Typeface.BOLD), 0, noticeT.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip.setText(noticeT);
            SpannableString noticeA = new SpannableString("1）请按下发区间采集 \n");
            noticeA.setSpan(new ForegroundColorSpan(Color.RED), 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            noticeA.setSpan(new StyleSpan(Typeface.BOLD), 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip.append(noticeA);
            SpannableString noticeB = new SpannableString("2）核对站名、运营时间、票价与站牌是否一致，不一致请备注\n");
            noticeB.setSpan(new ForegroundColorSpan(Color.RED), 4, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            noticeB.setSpan(new StyleSpan(Typeface.BOLD), 4, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip.append(noticeB);
            SpannableString noticeC = new SpannableString("3）核实站点位置，站点间距过小或与原数据差距过大将会打回，特殊情况请备注");
            noticeC.setSpan(new ForegroundColorSpan(Color.RED), 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            noticeC.setSpan(new StyleSpan(Typeface.BOLD), 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tip.append(noticeC);

            uploadNoticeView.findViewById(R.id.btn_ok).setOnClickListener((View v) -> {
                if (BMNetworkUtil.isNetworkConnected(context)) {
                    if (BMNetworkUtil.isNetworkConnected(context)) {
                        requestUploadTask(this.model);
                    } else {
                        BRMToast.showToast(context, "网络不可用");
                    }
                } else {
                    BRMToast.showToast(context, "网络不可用");
                }
                dialog.cancel();
            });

            uploadNoticeView.findViewById(R.id.btn_dismiss).setOnClickListener(view -> {
                dialog.cancel();
            });
            dialog.show();
        } else {
            if (!model.uploadTip.equals("")) {

                AlertDialog adialog = new AlertDialog.Builder(context)
                        .setTitle("提醒")
                        .setMessage(model.uploadTip)
                        .setPositiveButton("确定", null)
                        .create();
                adialog.show();
            }
        }
    }

    /**
     * Checks in order that time photos exist, a title exists, first and last photos both exist,
     * and that refund photos exist when a refund price was entered. The first failed check toasts
     * and dismisses the loading view. Only then is the multipart request built.
     */
    private synchronized void requestUploadTask(BRMTaskModel taskModel) {
        if (taskModel.pathOfTimePicFilelist().length == 0) {
            BRMToast.showToast(context, "必须采集运营时间和票价拍摄照片");
            BRMLoadingView.getInstance().dismiss();
            return;
        }
        if (taskModel.title.isEmpty()) {
            BRMToast.showToast(context, "必须填写线路名称");
            BRMLoadingView.getInstance().dismiss();
            return;
        }
        if (taskModel.pathOfStartPicFilelist().length == 0 || taskModel.pathOfEndPicFilelist().length == 0) {
            BRMToast.showToast(context, "首末站必须拍照");
            BRMLoadingView.getInstance().dismiss();
            return;
        }
        if (!taskModel.busStartPrice.isEmpty() && taskModel.pathOfPricePiclist().length == 0) {
            BRMToast.showToast(context, "票价报销必须拍照");
            BRMLoadingView.getInstance().dismiss();
            return;
        }

        BRMHttpClient c = new BRMHttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("qt", "upload_task");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("task_id", "" + taskModel.taskID);
        // The track must be written to the upload temp file before pathOfUploadTempFile is
        // attached as the "trail" part, so a failed write stops the upload.
        Boolean success = taskModel.saveTrackDataToFile(context);
        if (!success) {
            BRMToast.showToast(context, "轨迹处理失败，请重试");
            BRMLoadingView.getInstance().dismiss();
            return;
        }
        BRMRequestParams fileParams = new BRMRequestParams();
        try {
            fileParams.put("s_pic[]", taskModel.pathOfStartPicFilelist());
            fileParams.put("e_pic[]", taskModel.pathOfEndPicFilelist());
            fileParams.put("m_pic[]", taskModel.pathOfMidPicFilelist());
            fileParams.put("price_time_pictures[]", taskModel.pathOfTimePicFilelist());
            fileParams.put("refund_picture[]", taskModel.pathOfPricePicFilelist());
            // Text fields are added only when they are not empty, so the server receives no empty
            // notes or price.
            if (!taskModel.busTimePriceNote.isEmpty()) {
                params.put("price_time_note", taskModel.busTimePriceNote);
            }
            if (!taskModel.busTaskNote.isEmpty()) {
                params.put("line_note", taskModel.busTaskNote);
            }
            if (!taskModel.busStartPrice.isEmpty()) {
                params.put("start_price", taskModel.busStartPrice);
            }
            if (!taskModel.title.isEmpty()) {
                params.put("task_name", taskModel.title);
            }
            if (!TextUtils.isEmpty(taskModel.startStationBoardValid)) {
                params.put("start_station_board_valid", taskModel.startStationBoardValid);
            }
            if (!TextUtils.isEmpty(taskModel.endStationBoardValid)) {
                params.put("end_station_board_valid", taskModel.endStationBoardValid);
            }
            fileParams.put("trail", new File(taskModel.pathOfUploadTempFile()), "cvs", "trail");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, fileParams, params);
        // Horizontal progress dialog that cannot be cancelled. It is shown from onStart and
        // dismissed on success or failure.
        progressDialog = new ProgressDialog(page.getContext());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        c.postWithFile(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject rjson) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                BRMToast.showToast(page.getContext(), "上传成功");
                BRMSaveUtil.getInstance().setNeedRefresh(true);
                page.finish();
            }

            @Override
            protected void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                double progress = (double) bytesWritten / totalSize * 100;
                if (progress - lastprogres >= 1 || lastprogres == 0) {
                    lastprogres = progress;
                    if (progressDialog != null) {
                        progressDialog.setProgress((int) progress);
                    }
                }
            }

            @Override
            protected void onStart() {
                super.onStart();
                progressDialog.show();
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errMsg) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                BRMToast.showToast(page.getContext(), "上传失败");
            }
        });
    }

    /**
     * Shared by upload and recovery. closeProgressDialog dismisses whichever one is current.
     */
    ProgressDialog progressDialog;

    /**
     * Asks for confirmation with the confirm button locked for five seconds. Confirming asks the
     * server to delete the trail; only on success is local data removed and the page finished,
     * while a failure toast keeps the dialog open.
     */
    private void clear() {
        StatService.onEvent(BRMApplication.getInstance(), "10515", "公交任务采集-清空采集数据点击", 1);
        View clearView = LayoutInflater
                .from(context)
                .inflate(R.layout.dialog_clear_data, null);
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setView(clearView)
                .setCancelable(false)
                .create();

        Button btnCancel = clearView.findViewById(R.id.btn_cancel);
        Button btnEnter = clearView.findViewById(R.id.btn_enter);
        ProgressBar progressBar = clearView.findViewById(R.id.progress_bar);

        timeCount = 5;
        btnEnter.setEnabled(false);
        progressBar.setVisibility(View.GONE);
        btnEnter.setText("确定（" + timeCount + "）");

        // A local timer, separate from the GPS timer field. It starts after 1 s and ticks every 1
        // s: five ticks count 5 down to 0, and the sixth enables the button. Cancel stops it.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                UiThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (timeCount > 0) {
                            timeCount--;
                            btnEnter.setText("确定（" + timeCount + "）");
                        } else {
                            timer.cancel();
                            btnEnter.setEnabled(true);
                            btnEnter.setText("确定");
                        }
                    }
                });
            }
        }, 1000, 1000);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                timer.cancel();
            }
        });

        btnEnter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BRMHttpClient http = new BRMHttpClient();
                Map<String, String> params = new HashMap<String, String>();
                params.put("qt", "delete_trail");
                params.put("token", BRMAccountModel.getInstance().getToken());
                params.put("task_id", model.taskID);

                BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
                http.post(request, new BRMHttpResponseHandler() {
                    @Override
                    protected void onSuccess(int statusCode, JSONObject rjson) {
                        // The response is handled on the UI thread. Local deletion runs
                        // synchronously between showing and hiding the progress bar.
                        UiThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.VISIBLE);
                                clearData();
                                progressBar.setVisibility(View.GONE);
                                alertDialog.cancel();
                                page.finish();
                            }
                        });
                    }

                    @Override
                    protected void onFailure(int statusCode, Throwable error, Object errMsg) {
                        UiThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BRMToast.showToast(context, "网络连接失败");
                            }
                        });
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Removes the task's track directory when it exists, deletes the task record and flags the
     * list for refresh.
     */
    private void clearData() {
        File taskDir = new File(model.trackPath());
        if (taskDir.exists()) {
            BRMSDCardUtils.deleteDir(taskDir);
        }
        model.deleteTaskByID(context);
        BRMSaveUtil.getInstance().setNeedRefresh(true);
    }

    /**
     * Fetches the server copy of the task. errno 0 with content builds a model from the first
     * entry and passes it to downloadData, which closes the dialog later. errno 4 means nothing
     * was uploaded. Every other outcome, including exceptions, shows a network error and closes
     * the dialog here.
     */
    public void recovery() {
        progressDialog = new ProgressDialog(page.getContext());
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在恢复数据");
        progressDialog.show();
        BRMHttpClient http = new BRMHttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("qt", "re_collect_task");
        params.put("task_id", model.taskID);

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        http.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject rjson) {
                try {
                    if (rjson != null && rjson.getInt("errno") == 0) {
                        JSONArray jsonArray = rjson.getJSONArray("content");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            BRMTaskModel model = new BRMTaskModel(jsonArray.getJSONObject(0), "re_collect_task");
                            downloadData(model);
                        } else {
                            BRMToast.showToast(context, "网络异常，请稍后重试");
                            closeProgressDialog();
                        }
                    } else if (rjson != null && rjson.getInt("errno") == 4) {
                        BRMToast.showToast(context, "该任务还没上传过数据");
                        closeProgressDialog();
                    } else {
                        BRMToast.showToast(context, "网络异常，请稍后重试");
                        closeProgressDialog();
                    }
                } catch (Exception e) {
                    try {
                        BRMToast.showToast(context, "网络异常，请稍后重试");
                        closeProgressDialog();
                    } catch (Exception e1) {
                    }
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errMsg) {
                try {
                    BRMToast.showToast(context, "网络异常，请稍后重试");
                    closeProgressDialog();
                } catch (Exception e1) {
                }
            }
        });
    }

    /**
     * 恢复数据
     */
    public void downloadData(BRMTaskModel model) {
        // Runs on an io thread and works only when the fetched task id matches the current one. It
        // replaces each local photo folder with the server's photos, rebuilds the trail from rgeo
        // and checks that every station is collected or deleted. Any missing or failed part makes
        // the result false, but the page still finishes either way.
        MRxUtils.createObservable(() -> {
            boolean result = false;
            try {
                if (TextUtils.equals(model.taskID, this.model.taskID)) {
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append("下载失败原因：");
                    result = true;
                    if (!TextUtils.isEmpty(model.startPic)) {
                        // The folder is emptied and recreated before downloading, so old and
                        // restored photos never mix.
                        File dir = new File(model.trackStartPicPath());
                        if (dir.exists()) {
                            BRMSDCardUtils.deleteDir(dir);
                        }
                        dir.mkdirs();
                        String[] chars = model.startPic.split(",");
                        if (chars.length > 0) {
                            for (String pic : chars) {
                                if (!model.savePic(pic, model.pathOfStartPic())) {
                                    stringBuffer.append("首站图片下载失败");
                                    result = false;
                                    break;
                                }
                            }
                        } else {
                            stringBuffer.append("首站图片为空  ");
                            result = false;
                        }
                    } else {
                        stringBuffer.append("首站图片为空  ");
                        result = false;
                    }
                    if (!TextUtils.isEmpty(model.endPic)) {
                        File dir = new File(model.trackEndPicPath());
                        if (dir.exists()) {
                            BRMSDCardUtils.deleteDir(dir);
                        }
                        dir.mkdirs();
                        String[] chars = model.endPic.split(",");
                        for (String pic : chars) {
                            if (!model.savePic(pic, model.pathOfEndPic())) {
                                stringBuffer.append("末站图片下载失败");
                                result = false;
                                break;
                            }
                        }
                    } else {
                        stringBuffer.append("末站图片为空  ");
                        result = false;
                    }
                    // Middle-station photos are optional: an empty map does not fail the restore,
                    // but any failed download does.
                    if (model.midPic.size() > 0) {
                        File dir = new File(model.trackMidPicPath());
                        if (dir.exists()) {
                            BRMSDCardUtils.deleteDir(dir);
                        }
                        dir.mkdirs();
                        Iterator<String> keys = model.midPic.keySet().iterator();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (!model.savePic(model.midPic.get(key), model.pathOfMidPic(key))) {
                                stringBuffer.append("中间站图片下载失败  ");
                                result = false;
                                break;
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(model.timePic)) {
                        File dir = new File(model.trackTimePicPath());
                        if (dir.exists()) {
                            BRMSDCardUtils.deleteDir(dir);
                        }

                        String[] chars = model.timePic.split(",");
                        for (String pic : chars) {
                            if (!model.savePic(pic, model.pathOfTimePic())) {
                                stringBuffer.append("运营时间照片下载失败  ");
                                result = false;
                                break;
                            }
                        }
                    } else {
                        stringBuffer.append("运营时间和运营票价照片为空  ");
                        result = false;
                    }
                    // Refund photos are optional in the same way; only a failed download fails the
                    // restore.
                    if (!TextUtils.isEmpty(model.pricePic)) {
                        File dir = new File(model.trackPricePicPath());
                        if (dir.exists()) {
                            BRMSDCardUtils.deleteDir(dir);
                        }
                        String[] chars = model.pricePic.split(",");
                        for (String pic : chars) {
                            if (!model.savePic(pic, model.pathOfPricePic())) {
                                stringBuffer.append("报销票价信息照片下载失败  ");
                                result = false;
                                break;
                            }
                        }
                    }

                    // The old trail file is deleted and the valid points of rgeo are turned back
                    // into track lines and appended. An empty rgeo fails the restore.
                    if (model.rgeo.size() > 0) {
                        ArrayList<String> trackList = new ArrayList<>();
                        BRMSDCardUtils.deleteFile(model.trackPath() + "trail");
                        for (BRMPoint point : model.rgeo) {
                            if (point.isValid()) {
                                String trackInfo = model.constructPointInfo(point);
                                if (trackInfo != null && !trackInfo.isEmpty()) {
                                    trackList.add(trackInfo);
                                }
                            }
                        }
                        if (!model.appendTrackArrayList(trackList)) {
                            stringBuffer.append("轨迹写入异常,请重试  ");
                            result = false;
                        }
                    } else {
                        stringBuffer.append("轨迹打回为空  ");
                        result = false;
                    }

                    // Each restored station must have a valid point unless it is marked deleted.
                    // An empty station list fails the restore.
                    if (model.rstops.size() > 0) {
                        for (BRMTaskModel.BRMStation item : model.rstops) {
                            if (!item.sPoint.isValid() && item.deleteStatus != 1) {
                                stringBuffer.append("已采集站点信息同步失败  ");
                                result = false;
                                break;
                            }
                        }
                    } else {
                        stringBuffer.append("已采集站点信息同步失败  ");
                        result = false;
                    }
                    // The restored data is synchronised even when an earlier step failed. The
                    // collected reasons are only logged.
                    model.synchro(context);
                    Log.e("fadfadfads", stringBuffer.toString());
                }
            } catch (Exception e) {
                result = false;
            }
            return result;
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((ret) -> {
                    if (ret) {
                        BRMToast.showToast(context, "数据恢复成功");
                        closeProgressDialog();
                    } else {
                        BRMToast.showToast(context, "数据恢复失败");
                        closeProgressDialog();
                    }
                    BRMSaveUtil.getInstance().setNeedRefresh(true);
                    page.finish();
                });
    }

    /**
     * Can be called when no dialog exists or it is already closed. Exceptions from dismiss are
     * ignored.
     */
    private void closeProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Inserts a user-added station named by the dialog, flagged to take one photo under a
     * millisecond timestamp name. With the current station at index 3, direction true inserts at 4
     * and false at 3, pushing the current one down. It saves and scrolls to the new station
     * without a toast.
     */
    @Override
    public void onSaveAndInsertClick(String stationName, boolean direction) {
        BRMTaskModel.BRMStation newStation = new BRMTaskModel.BRMStation();
        newStation.isUserAdded = true;
        newStation.sName = stationName;
        newStation.is_take_picture = 1;
        newStation.picture_name = String.valueOf(System.currentTimeMillis());
        int pos = model.rstops.indexOf(mAdapter.getCurrentModel());
        if (direction) {
            pos = pos + 1;
        }
        model.rstops.add(pos, newStation);
        mAdapter.setStations(model.rstops);
        model.synchro(context);
        mStationsView.smoothToPosition(pos);
    }

    /**
     * Same insertion as onSaveAndInsertClick, but it also shows the add-success toast.
     */
    @Override
    public void onSaveClick(String stationName, boolean direction) {
        BRMTaskModel.BRMStation newStation = new BRMTaskModel.BRMStation();
        newStation.isUserAdded = true;
        newStation.sName = stationName;
        newStation.is_take_picture = 1;
        newStation.picture_name = String.valueOf(System.currentTimeMillis());
        int pos = model.rstops.indexOf(mAdapter.getCurrentModel());
        if (direction) {
            pos = pos + 1;
        }
        model.rstops.add(pos, newStation);
        mAdapter.setStations(model.rstops);
        model.synchro(context);
        BRMToast.showToast(context, R.string.add_station_success);
        mStationsView.smoothToPosition(pos);
    }

    @Override
    public void onCheckTaskClick() {

    }

    /**
     * Ignored when the location-permission alert is shown or the station is deleted. No station
     * after the first valid one can be collected until that one is. The camera state takes a photo
     * and the collect state records the current GPS point; a station that already has data asks
     * before redoing it.
     */
    @Override
    public void onCollectClick(BRMCollectHandleView.CollectState mCollectState) {
        if (ViewUtil.showLocationRightAlert((Activity) context, page)) {
            return;
        }
        BRMTaskModel.BRMStation brmStation = mAdapter.getCurrentModel();
        if (brmStation.deleteStatus == 1) {
            return;
        }
        if (!mAdapter.isFirstValidStation(mAdapter.getSelectedPosition())) {
            int selectIndex = mAdapter.getFirstIndex();
            if (!model.getIsCollect(model.rstops.get(selectIndex))) {
                BRMToast.showToast(context, R.string.must_collect_first_station);
                return;
            }
        }
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        switch (mCollectState) {
            case COLLECT_STATE_CAMERA:
                if (model.getIsCollect(mAdapter.getCurrentModel())) {
                    showReCollectAlert(true);
                } else {
                    startCamera(0);
                }
                break;
            case COLLECT_STATE_COLLECT:
                // Tracking starts with the first GPS collect; begincollect keeps the listener from
                // being added twice.
                if (!begincollect) {
                    BRMLocationManager.getInstance().addLocationChangeListener(this);
                    begincollect = true;
                }
                if (model.getIsCollect(mAdapter.getCurrentModel())) {
                    showReCollectAlert(false);
                } else {
                    collectGPS(false, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Button index 0 is the single "是" button, which redoes the photo or GPS collect. Cancelling
     * or choosing "否" does nothing.
     */
    private void showReCollectAlert(final boolean camera) {
        mReCollectAlert = new AlertView("该点已有数据", "是否重新踩点", "否", null, new String[]{"是"},
                context,
                AlertView.Style.Alert,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        if (position == 0) {
                            if (camera) {
                                startCamera(0);
                            } else {
                                collectGPS(false, true);
                            }
                        }
                    }
                }
        ).setCancelable(true);
        mReCollectAlert.show();
    }

    private AlertView mReCollectAlert;

    /**
     * With a valid current location it stamps the time, marks the station collected, stores the
     * point, saves and then toasts and refreshes. It moves to the next station only when the
     * selection is not position 0, stopLoc is false and continueCollect is true, so startCamera's
     * call never advances. With no valid location it toasts and restarts location.
     */
    private void collectGPS(boolean stopLoc, boolean continueCollect) {
        Log.d(getClass().getName(), "采集定位:" + stopLoc);
        if (BRMPoint.isValid(BRMLocationManager.getInstance().getCurrentLocation())) {
            BRMTaskModel.BRMStation brmStation = mAdapter.getCurrentModel();
            int pos = model.rstops.indexOf(brmStation);
            BRMTaskModel.BRMStation newStation = model.rstops.get(pos);
            newStation.collectTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            newStation.isHasCollect = true;
            newStation.sPoint = BRMLocationManager.getInstance().getCurrentLocation();
            mAdapter.setStations(model.rstops);
            model.synchro(context);
            if (mAdapter.getSelectedPosition() != 0 && !stopLoc && continueCollect) {
                collectNext();
            }
            BRMToast.showToast(context, R.string.collect_success);
            if (refreshListener != null) {
                refreshListener.refresh();
            }
            if (stopLoc) {
                BRMLocationManager.getInstance().removeLocationChangeListener(this);
            }
        } else {
            BRMToast.showToast(context, R.string.collect_fail);
            BRMLocationManager.getInstance().restartLoc();
        }
    }

    /**
     * Scrolling the picker to the next position triggers selected() for it.
     */
    public void collectNext() {
        mStationsView.smoothToPosition(mAdapter.getSelectedPosition() + 1);
    }

    /**
     * Undoes a collect: the station is marked not collected, but its time and point are
     * overwritten with now and the current location. It does nothing when there is no current
     * station or it is not in rstops.
     */
    private void collectRemove() {
        BRMTaskModel.BRMStation brmStation = mAdapter.getCurrentModel();
        if (brmStation != null) {
            int pos = model.rstops.indexOf(brmStation);
            if (pos != -1) {
                BRMTaskModel.BRMStation newStation = model.rstops.get(pos);
                newStation.collectTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                newStation.isHasCollect = false;
                newStation.sPoint = BRMLocationManager.getInstance().getCurrentLocation();
                mAdapter.setStations(model.rstops);
                model.synchro(context);
                if (refreshListener != null) {
                    refreshListener.refresh();
                }
            }
        }
    }

    /**
     * Deletion needs more than two stations, a station not already deleted, and neither valid end.
     * If the station is a photo stop and the next one is not, the photo duty moves on: deleting
     * photo stop 4 before plain stop 5 gives stop 5 the flag and picture name.
     */
    @Override
    public void onDeleteStationClick() {
        if (model.rstops.size() <= 2) {
            BRMToast.showToast(context, R.string.cannot_delete);
            return;
        }
        BRMTaskModel.BRMStation brmStation = mAdapter.getCurrentModel();
        if (brmStation.deleteStatus == 1) {
            return;
        }
        if (brmStation.isvalidFirst || brmStation.isvalidEnd) {
            BRMToast.showToast(context, "首末站不允许删除");
            return;
        }

        if (mAdapter.isTaskPhoto(currentStationIndex) &&
                (currentStationIndex + 1 < model.rstops.size()) &&
                !mAdapter.isTaskPhoto(currentStationIndex + 1)) {

            model.rstops.get(currentStationIndex + 1).is_take_picture = brmStation.is_take_picture;
            model.rstops.get(currentStationIndex + 1).picture_name = brmStation.picture_name;
        }

        // A user-added station is removed from rstops at once, without the reason dialog. Photo
        // folders are deleted first when it sits at position 0 or the last position.
        if (brmStation.isUserAdded) {
            if (mAdapter.getSelectedPosition() == 0) {
                BRMSDCardUtils.deleteDir(new File(model.trackStartPicPath()));
                updateImagePath(model.pathOfStartPiclist());
                imageAdapter.notifyDataSetChanged();
            } else if (mAdapter.getSelectedPosition() == model.rstops.size() - 1) {
                BRMSDCardUtils.deleteDir(new File(model.trackEndPicPath()));
                updateImagePath(model.pathOfEndPiclist());
                imageAdapter.notifyDataSetChanged();
            }
            if (brmStation.isvalidFirst && new File(model.trackStartPicPath()).exists()) {
                BRMSDCardUtils.deleteDir(new File(model.trackStartPicPath()));
            } else if (brmStation.isvalidEnd && new File(model.trackEndPicPath()).exists()) {
                BRMSDCardUtils.deleteDir(new File(model.trackEndPicPath()));
            }
            brmStation.isHasCollect = true;
            brmStation.sPoint = BRMLocationManager.getInstance().getCurrentLocation();
            brmStation.setMarkName("新增站点删除");
            brmStation.deleteStatus = 1;
            model.rstops.remove(brmStation);
            mAdapter.setStations(model.rstops);
            model.synchro(context);
            BRMToast.showToast(context, R.string.delete_success);
            if (refreshListener != null) {
                refreshListener.refresh();
            }
            return;
        }


        // Original stations stay in the list and are only marked deleted with a reason chosen in
        // this dialog.
        StringBuffer alertMsg = new StringBuffer("是否删除“");
        alertMsg.append(brmStation.sName);
        alertMsg.append("”站");
        mDeleteAlertView = new AlertDialog.Builder(context).create();
        mDeleteAlertView.setCancelable(false);
        mDeleteAlertView.show();
        Window window = mDeleteAlertView.getWindow();
        // AlertDialog blocks the keyboard by default when built without an EditText. Clearing
        // these flags lets the reason field in the custom content receive input.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setContentView(R.layout.delect_alert_station);
        final CheckBox cb1 = (CheckBox) window.findViewById(R.id.del_cb);
        final CheckBox cb5 = (CheckBox) window.findViewById(R.id.del_cb4);
        final EditText etDeleteStationNote = (EditText) window.findViewById(R.id.et_delete_station_note);
        etDeleteStationNote.setEnabled(false);
        TextView tvDelName = (TextView) window.findViewById(R.id.tv_del_name);
        tvDelName.setText(alertMsg);
        final TextView tvCancelBtn = (TextView) window.findViewById(R.id.tv_cancel_btn);
        final TextView okBtn = (TextView) window.findViewById(R.id.tv_ok_btn);
        etDeleteStationNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The OK label turns dark once a reason is typed, unless the first checkbox is
                // ticked. The first checkbox already darkens it through its own listener.
                if (!"".equals(s.toString()) && cb1.isChecked() == false) {
                    okBtn.setTextColor(0xff333333);
                } else {
                    okBtn.setTextColor(context.getResources().getColor(R.color.text_normal_light_color));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        tvCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeleteAlertView.cancel();
            }
        });
        disableOkbtn(cb1, cb5, okBtn);
        cb1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    okBtn.setTextColor(0xff333333);
                } else {
                    disableOkbtn(cb1, cb5, okBtn);
                }
            }
        });

        // The second reason unlocks the free-text field. Unchecking it clears and locks the field
        // again.
        cb5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    etDeleteStationNote.setEnabled(true);
                } else {
                    disableOkbtn(cb1, cb5, okBtn);
                    etDeleteStationNote.setText("");
                    etDeleteStationNote.setEnabled(false);
                }
            }
        });

        // At least one checkbox is required, and the second alone also needs typed text. The
        // reason is built as "站点不存在", then "，" plus the second label, then "，" plus the text, and
        // a leading "，" is stripped. Second reason plus "closed" gives "label，closed".
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (cb1.isChecked() || cb5.isChecked()) {
                    StringBuilder msg = new StringBuilder();
                    if (cb5.isChecked() && "".equals(etDeleteStationNote.getText().toString()) && !cb1.isChecked()) {
                        BRMToast.showToast(context, "请填写原因");
                        return;
                    }
                    if (cb1.isChecked()) {
                        msg.append("站点不存在");
                    }
                    if (cb5.isChecked()) {
                        msg.append("，" + cb5.getText());
                    }
                    if (!"".equals(etDeleteStationNote.getText().toString())) {
                        msg.append("，" + etDeleteStationNote.getText().toString());
                    }
                    if (mAdapter.getSelectedPosition() == 0) {
                        BRMSDCardUtils.deleteDir(new File(model.trackStartPicPath()));
                        updateImagePath(model.pathOfStartPiclist());
                        imageAdapter.notifyDataSetChanged();
                    } else if (mAdapter.getSelectedPosition() == model.rstops.size() - 1) {
                        BRMSDCardUtils.deleteDir(new File(model.trackEndPicPath()));
                        updateImagePath(model.pathOfEndPiclist());
                        imageAdapter.notifyDataSetChanged();
                    }
                    if (brmStation.isvalidFirst && new File(model.trackStartPicPath()).exists()) {
                        BRMSDCardUtils.deleteDir(new File(model.trackStartPicPath()));
                    } else if (brmStation.isvalidEnd && new File(model.trackEndPicPath()).exists()) {
                        BRMSDCardUtils.deleteDir(new File(model.trackEndPicPath()));
                    }
                    // The deleted station counts as collected. Its tags are cleared, the note is
                    // locked and shows the reason, and the deletion time is stamped before saving.
                    brmStation.isHasCollect = true;
                    if (!TextUtils.isEmpty(msg.toString()) && msg.toString().startsWith("，")) {
                        deleteNoteBak = msg.substring(1, msg.toString().length());
                    } else {
                        deleteNoteBak = msg.toString();
                    }
                    tv1.setSelected(false);
                    tv2.setSelected(false);
                    tv3.setSelected(false);
                    tv4.setSelected(false);
                    tv5.setSelected(false);
                    etStationNote.setEnabled(false);
                    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                    brmStation.collectTime = time;
                    brmStation.setMarkName(deleteNoteBak);
                    brmStation.deleteStatus = 1;
                    etStationNote.setText(deleteNoteBak);
                    mAdapter.setStations(model.rstops);
                    model.synchro(context);
                    mDeleteAlertView.dismiss();
                    BRMToast.showToast(context, R.string.delete_success);
                    if (refreshListener != null) {
                        refreshListener.refresh();
                    }
                } else {
                    BRMToast.showToast(context, "请至少选择一个删除原因");
                }
            }
        });
    }

    /**
     * Greys the OK label only when neither reason is ticked. It never darkens it; the checkbox and
     * text listeners do that.
     */
    public void disableOkbtn(final CheckBox cb1, final CheckBox cb5, TextView okBtn) {
        if (!cb1.isChecked() && !cb5.isChecked()) {
            okBtn.setTextColor(context.getResources().getColor(R.color.text_normal_light_color));
        }
    }

    /**
     * Nothing happens for positions before the first valid or after the last valid station. The
     * add dialog is created once and reused. At the first valid station it is restricted with code
     * 1, at the last with code 2.
     */
    @Override
    public void onAddStationClick() {
        BRMTaskModel.BRMStation brmStation = mAdapter.getCurrentModel();
        int clickIndex = mAdapter.getSelectedPosition();
        if (mAdapter.endInvalid(clickIndex) || mAdapter.beginInvalid(clickIndex)) {
            return;
        }
        if (mAddStationDialog == null) {
            mAddStationDialog = new BRMAddStationDialogView(context);
            mAddStationDialog.setOnAddStationListener(this);
        }
        mAddStationDialog.show(brmStation.sName);
        if (mAdapter.isFirstValidStation(clickIndex)) {
            mAddStationDialog.setAddUnUsable(1);
        }
        if (mAdapter.isEndValidStation(clickIndex)) {
            mAddStationDialog.setAddUnUsable(2);
        }
    }

    private BRMAddStationDialogView mAddStationDialog;
    private AlertDialog mDeleteAlertView;

    /**
     * Opens the rename overlay filled with the current station name and the cursor at the end.
     * frombtn 0 lets the next keyboard notification place the edit panel above the keyboard.
     */
    @Override
    public void onChangeStationClick() {
        BRMTaskModel.BRMStation brmStation = mAdapter.getCurrentModel();
        isShowRenameLayout = true;
        frombtn = 0;
        mRenameLayout.setVisibility(View.VISIBLE);
        mRenameEditText.setText(brmStation.sName);
        mRenameEditText.setSelection(brmStation.sName.length());
        page.showSoftInput(mRenameEditText);
    }

    /**
     * Rebuilds the station panel for pos. A deleted station being left first saves its note into
     * deleteNoteBak. Then the handle-view state, the photo strip with its limit (5 for first and
     * last, 1 for a photo stop) and the note with its tag are restored.
     */
    @Override
    public void selected(View view, final int pos) {
        BRMTaskModel.BRMStation brmStation = mAdapter.getCurrentModel();
        if (brmStation.deleteStatus == 1) {
            if (!etStationNote.getText().toString().isEmpty()) {
                deleteNoteBak = etStationNote.getText().toString();
            }
        }
        mAdapter.setSelectedPosition(pos);
        scrollView.scrollTo(0, 0);
        // The picker's first child is assumed to hold one BRMStationView per station in adapter
        // order, so child index equals position.
        ViewGroup contentView = (ViewGroup) mStationsView.getChildAt(0);
        for (int index = 0; index < contentView.getChildCount(); ++index) {
            BRMCollectAdapter.BRMStationView subView = (BRMCollectAdapter.BRMStationView) contentView.getChildAt(index);
            if (pos == index) {
                subView.setSelected(true);
            } else {
                subView.setSelected(false);
            }
        }

        BRMTaskModel.BRMStation brmStationdelete = mAdapter.getmData().get(pos);
        if (mAdapter.getmData().get(pos).deleteStatus == 1) {
            if (mAdapter.beginInvalid(pos) || mAdapter.endInvalid(pos)) {
                mHandleView.setState(BRMCollectHandleView.CollectState.COLLECT_STATE_CAMERA);
                mHandleView.setDisableAddStation();
            } else {
                mHandleView.setState(BRMCollectHandleView.CollectState.COLLECT_STATE_COLLECT);
            }
            rvStationPhotos.setVisibility(View.GONE);
        } else {
            if (mAdapter.isFirstValidStation(pos) || mAdapter.isEndValidStation(pos) || mAdapter.isTaskPhoto(pos)) {
                rvStationPhotos.setVisibility(View.VISIBLE);
                mHandleView.setState(BRMCollectHandleView.CollectState.COLLECT_STATE_CAMERA);
                rlStopCheck.setVisibility(View.VISIBLE);
                if (mAdapter.isFirstValidStation(pos)) {
                    updateImagePath(model.pathOfStartPiclist());
                    imageAdapter.count = 5;
                    updateShoottip(0);
                    imageAdapter.notifyDataSetChanged();
                }
                if (mAdapter.isEndValidStation(pos)) {
                    updateImagePath(model.pathOfEndPiclist());
                    imageAdapter.count = 5;
                    updateShoottip(2);
                    imageAdapter.notifyDataSetChanged();
                }
                if (mAdapter.isTaskPhoto(pos)) {
                    updateImagePath(mAdapter.getPhotoNames());
                    imageAdapter.count = 1;
                    updateShoottip(1);
                    imageAdapter.notifyDataSetChanged();
                }
            } else {
                updateShoottip(3);
                mHandleView.setState(BRMCollectHandleView.CollectState.COLLECT_STATE_COLLECT);
                rlStopCheck.setVisibility(View.VISIBLE);
                rvStationPhotos.setVisibility(View.GONE);
            }
        }

        // A deleted station disables the handle view. Every other station re-enables it along with
        // the add button.
        if (brmStationdelete.deleteStatus == 1) {
            mHandleView.setDisableStyle();
        } else {
            mHandleView.setEnableAddStation();
            mHandleView.setEnableStyle();
        }

        imageAdapter.notifyDataSetChanged();
        currentStationIndex = pos;
        String mark = brmStationdelete.getMarkName();
        tv1.setSelected(false);
        tv2.setSelected(false);
        tv3.setSelected(false);
        tv4.setSelected(false);
        tv5.setSelected(false);
        etStationNote.setText("");
        // A deleted station shows its mark read-only and returns before the board-check section,
        // which keeps its previous visibility. Otherwise the tag prefix selects its button and is
        // cut off: "#漏采#", "#甩站#" and "#其他#" are 4 characters, "#临时绕行#" is 6 and "#依据报站采集#" is 8.
        if (!TextUtils.isEmpty(mark)) {
            if (brmStationdelete.deleteStatus == 1) {
                etStationNote.setEnabled(false);
                etStationNote.setText(mark);
                return;
            } else {
                etStationNote.setEnabled(true);
                if (mark.startsWith("#漏采#")) {
                    tv1.setSelected(true);
                    etStationNote.setText(mark.substring(4));
                } else if (mark.startsWith("#甩站#")) {
                    tv2.setSelected(true);
                    etStationNote.setText(mark.substring(4));
                } else if (mark.startsWith("#临时绕行#")) {
                    tv3.setSelected(true);
                    etStationNote.setText(mark.substring(6));
                } else if (mark.startsWith("#依据报站采集#")) {
                    tv4.setSelected(true);
                    etStationNote.setText(mark.substring(8));
                } else if (mark.startsWith("#其他#")) {
                    tv5.setSelected(true);
                    etStationNote.setText(mark.substring(4));
                } else {
                    etStationNote.setText(mark);
                }
            }
        } else {
            etStationNote.setEnabled(true);
            etStationNote.setText("");
        }

        // Board checks are restored for the first and last valid stations from the model's stored
        // strings. An empty or unknown string leaves all three unselected. Other stations hide the
        // row but keep its space.
        if (mAdapter.isFirstValidStation(pos) || mAdapter.isEndValidStation(pos)) {
            rlStopCheck.setVisibility(View.VISIBLE);
            tvStopCheck1.setSelected(false);
            tvStopCheck2.setSelected(false);
            tvStopCheck3.setSelected(false);
            if (mAdapter.isFirstValidStation(pos)) {
                if (!TextUtils.isEmpty(model.startStationBoardValid)) {
                    switch (model.startStationBoardValid) {
                        case "站牌与实地不一致":
                            tvStopCheck2.setSelected(true);
                            break;
                        case "无站牌":
                            tvStopCheck3.setSelected(true);
                            break;
                        case "站牌与实地一致":
                            tvStopCheck1.setSelected(true);
                            break;
                    }
                }
            } else {
                if (!TextUtils.isEmpty(model.endStationBoardValid)) {
                    switch (model.endStationBoardValid) {
                        case "站牌与实地不一致":
                            tvStopCheck2.setSelected(true);
                            break;
                        case "无站牌":
                            tvStopCheck3.setSelected(true);
                            break;
                        case "站牌与实地一致":
                            tvStopCheck1.setSelected(true);
                            break;
                    }
                }
            }
        } else {
            rlStopCheck.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Refills the shared list in place, so the adapter, which holds the same list object, sees the
     * new photos, and then rebuilds its viewer configuration.
     */
    private void updateImagePath(String[] paths) {
        imagePaths.clear();
        for (String path : paths) {
            imagePaths.add(path);
        }
        imageAdapter.updatePaths(paths);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Same in-place refill for refund photos, but without notifying. Callers call
     * notifyDataSetChanged themselves.
     */
    private void updatePriceImagePath(String[] paths) {
        priceimagePath.clear();
        for (String path : paths) {
            priceimagePath.add(path);
        }
        priceimageAdapter.updatePaths(paths);
    }

    public void updateTimeImagePath(String[] paths) {
        timeimagePaths.clear();
        for (String path : paths) {
            timeimagePaths.add(path);
        }
        timeImageAdapter.updatePaths(paths);
    }

    /**
     * Full-width parentheses are turned into ASCII ones, so "（北）" is saved as "(北)". An empty name
     * is ignored. Otherwise the current station is renamed in rstops, saved, and listeners are
     * refreshed.
     */
    private void onRenameFinish() {
        String title = null;
        if (mRenameEditText != null) {
            title = mRenameEditText.getText().toString().trim().replace("\n", "").replace("（", "(").replace("）", ")");
        }
        if (title != null && title.length() <= 0) {
            return;
        }

        BRMTaskModel.BRMStation brmStation = mAdapter.getCurrentModel();

        int pos = model.rstops.indexOf(brmStation);
        model.rstops.get(pos).sName = title;
        mAdapter.setStations(model.rstops);
        model.synchro(context);
        BRMToast.showToast(context, R.string.rename_success);
        if (refreshListener != null) {
            refreshListener.refresh();
        }
    }

    /**
     * A task that has a pack name is claimed through its pack, any other task on its own. The
     * loading view shown here is dismissed in every response path of either request.
     */
    public void doCliamClick(BRMTaskModel taskModel) {
        BRMLoadingView.getInstance().show();
        if (!"".equals(taskModel.packName)) {
            requestClaimGroupTask(taskModel);
        } else {
            requestClaimTask(taskModel);
        }
    }

    public void onSupportVisible() {
    }

    public void onSupportInvisible() {

    }

    public void onPause() {
    }


    /**
     * The pack is claimed using backupPackId. errno 0 shows the collect controls, reloads the
     * stations, calls the success listener and posts SET_USER_TASK_NEED_UPDATE. errno 7 and 8 have
     * their own messages, and any other errno, a missing body or a parse error gives the generic
     * claim error.
     */
    public void requestClaimGroupTask(BRMTaskModel taskModel) {
        BRMHttpClient c = new BRMHttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("qt", "claim_pack_task");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("pack_id", "" + taskModel.backupPackId);
        params.put("version", BRMApplication.PROTOCOL_VERSION);

        BRMHttpRequest r = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        c.post(r, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject rjson) {
                try {
                    if (rjson != null && rjson.getInt("errno") == 0) {
                        BRMLoadingView.getInstance().dismiss();
                        Toast.makeText(context, "领取成功", Toast.LENGTH_SHORT).show();
                        mHandleView.setVisibility(View.VISIBLE);
                        titleBar.setRightType(BRMTitleBar.TitleBarRightType.RIGHT_IMAGE_TYPE, R.drawable.gps_hint, " GPS");
                        mAdapter.setStations(model.rstops);
                        doClaimSuccess.onSuccess();
                        BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);
                    } else if (rjson != null && rjson.getInt("errno") >= 0) {
                        BRMLoadingView.getInstance().dismiss();
                        int errno = rjson.getInt("errno");
                        if (errno == 7) {
                            BRMToast.showToast(context, R.string.task_has_been_claimed);
                        } else if (errno == 8) {
                            BRMToast.showToast(context, R.string.claim_fail_max_claim_count);
                        } else {
                            BRMToast.showToast(context, R.string.claim_error);
                        }
                    } else {
                        BRMLoadingView.getInstance().dismiss();
                        BRMToast.showToast(context, R.string.claim_error);
                    }
                } catch (Exception e) {
                    BRMLoadingView.getInstance().dismiss();
                    BRMToast.showToast(context, R.string.claim_error);
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errMsg) {
                BRMLoadingView.getInstance().dismiss();
                Toast.makeText(context, "订阅失败", Toast.LENGTH_SHORT).show();
                try {
                    MTJUtils.logNetworkError(context, "claim_pack_task/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same claim handling as the pack request, but for a single task, with stops_and_geos set to
     * "0".
     */
    public void requestClaimTask(BRMTaskModel taskModel) {
        BRMHttpClient c = new BRMHttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("qt", "claim_task");
        params.put("stops_and_geos", "0");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("task_id", taskModel.taskID);
        params.put("version", BRMApplication.PROTOCOL_VERSION);

        BRMHttpRequest r = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        c.post(r, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject rjson) {
                try {
                    if (rjson != null && rjson.getInt("errno") == 0) {
                        BRMLoadingView.getInstance().dismiss();
                        Toast.makeText(context, "领取成功", Toast.LENGTH_SHORT).show();
                        mHandleView.setVisibility(View.VISIBLE);
                        titleBar.setRightType(BRMTitleBar.TitleBarRightType.RIGHT_IMAGE_TYPE, R.drawable.gps_hint, " GPS");
                        mAdapter.setStations(model.rstops);
                        doClaimSuccess.onSuccess();
                        BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);

                    } else if (rjson != null && rjson.getInt("errno") >= 0) {
                        BRMLoadingView.getInstance().dismiss();
                        int errno = rjson.getInt("errno");
                        if (errno == 7) {
                            BRMToast.showToast(context, R.string.task_has_been_claimed);
                        } else if (errno == 8) {
                            BRMToast.showToast(context, R.string.claim_fail_max_claim_count);
                        } else {
                            BRMToast.showToast(context, R.string.claim_error);
                        }
                    } else {
                        BRMLoadingView.getInstance().dismiss();
                        BRMToast.showToast(context, R.string.claim_error);
                    }
                } catch (Exception e) {
                    BRMLoadingView.getInstance().dismiss();
                    BRMToast.showToast(context, R.string.claim_error);
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errMsg) {
                BRMLoadingView.getInstance().dismiss();
                Toast.makeText(context, "订阅失败", Toast.LENGTH_SHORT).show();
                try {
                    MTJUtils.logNetworkError(context, "claim_task/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * When camera permission is granted, opens a bottom sheet offering camera, gallery or cancel
     * for the given shoot type. Without permission the permission dialog opens instead and nothing
     * else happens.
     */
    public void shoot(int shootType) {
        if (doRequestCameraPermission()) {
            Context ctx = context;
            Dialog mCameraDialog = new Dialog(ctx, R.style.umeng_socialize_popup_dialog_anim);
            View contentView = LayoutInflater.from(ctx).inflate(R.layout.dialog_bottom_select, null);
            int screenWidth = ctx.getResources().getDisplayMetrics().widthPixels; // 屏幕宽度
            // set the dialog to bottom
            mCameraDialog.addContentView(contentView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            Window win = mCameraDialog.getWindow();
            win.setGravity(Gravity.BOTTOM);
            mCameraDialog.setCancelable(true);
            mCameraDialog.setCancelable(true);
            mCameraDialog.setCanceledOnTouchOutside(true);
            mCameraDialog.show();

            contentView.findViewById(R.id.fromCamera).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCameraDialog.dismiss();
                    startCamera(shootType);
                }
            });
            contentView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCameraDialog.dismiss();
                }
            });
            contentView.findViewById(R.id.fromGallery).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCameraDialog.dismiss();
                    pickPic(shootType);
                }
            });
        }
    }

    /**
     * The picker may return only the remaining slots: the limit is 10 for time photos and 5 for
     * the others, so with 3 time photos it allows 7. shootType is stored for onActivityResult.
     */
    public void pickPic(int shootType) {

        int maxCount = shootType == 1 ? 10 : 5;
        String[] paths = shootType == 1 ? model.pathOfTimePiclist() : model.pathOfPricePiclist();
        CameraUtil<BusLineCollectPage> cameraUtil = new CameraUtil<>();
        cameraUtil.pickPhotoIntent(page.getActivity(), page, PICK_PHOTO_REQUESTCODE, false, (maxCount - paths.length), 1);
        this.shootType = shootType;
    }

    /**
     * Prepares CameraPage arguments per shoot type: the limit, existing photos and instructions.
     * For stations, stationType is 0 for the first, 2 for the last and 1 for a middle photo stop,
     * which also gets its single target path. An uncollected station records its GPS point first
     * without advancing.
     */
    private void startCamera(int shootType) {
        if (doRequestCameraPermission()) {
            if (!begincollect) {
                BRMLocationManager.getInstance().addLocationChangeListener(this);
                begincollect = true;
            }

            currentTempPath = model.pathOfTemp();
            File tempFile = new File(currentTempPath);
            if (!tempFile.getParentFile().exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempFile.getParentFile().mkdirs();
            }
            this.shootType = shootType;
            int maxCount = 5;
            String[] photos = model.pathOfStartPiclist();
            String captureTip = "";
            Bundle bundle = new Bundle();
            int photoIndex = -1;
            if (this.shootType == 0) {
                maxCount = 5;
                photoIndex = 0;
                if (mAdapter.isFirstValidStation(mAdapter.getSelectedPosition())) {
                    photos = model.pathOfStartPiclist();
                    photoIndex = 0;
                    captureTip = "请拍摄清晰、完整的任务线路站牌。若无站牌请在站点位置拍摄车辆或站台的照片。（照片限制5张。）";
                } else if (mAdapter.isEndValidStation(mAdapter.getSelectedPosition())) {
                    photos = model.pathOfEndPiclist();
                    photoIndex = 2;
                    captureTip = "请拍摄清晰、完整的任务线路站牌。若无站牌请在站点位置拍摄车辆或站台的照片。（照片限制5张。）";
                } else {
                    maxCount = 1;
                    photoIndex = 1;
                    photos = mAdapter.getPhotoNames();
                    bundle.putString("path", mAdapter.getPhotoName());
                    captureTip = "请从车内拍摄站牌或拍摄车厢内部。（照片限制1张。）";
                }
                bundle.putInt("stationType", photoIndex);
                if (!model.getIsCollect(mAdapter.getCurrentModel())) {
                    collectGPS(false, false);
                }
            } else if (this.shootType == 1) {
                maxCount = 10;
                photos = model.pathOfTimePiclist();
                captureTip = "请拍摄清晰、完整的运营时间和票价信息（多存在于站牌）。若照片无法体现，请拍摄车辆等采集相关照片，并询问相关人员、在备注中说明情况。（照片限制10张。）";
            } else if (this.shootType == 2) {
                maxCount = 5;
                photos = model.pathOfPricePiclist();
                captureTip = "请拍摄清晰、完整的票价报销凭证。（每个任务含有2元车票，票价小于等于2元无需报销。照片限制5张。）";
            }
            bundle.putInt("shootType", shootType);
            bundle.putInt("maxPhotoSize", maxCount);
            bundle.putStringArray("paths", photos);
            bundle.putSerializable("model", model);
            bundle.putString("captureTip", captureTip);
            CameraPage cameraPage = new CameraPage();
            cameraPage.setArguments(bundle);
            // The page is opened for a result with code 10000. onFragmentResult uses shootType to
            // decide which list to refresh.
            page.startForResult(cameraPage, 10000);
        }
    }

    private List<String> timeimagePaths = new ArrayList<>();
    private ImageAdapter timeImageAdapter;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private TextView tv4;
    private TextView tv5;
    /**
     * Index of the selected station, -1 until selected() first runs. The board-check and delete
     * logic read it.
     */
    private int currentStationIndex = -1;
    private List<String> imagePaths = new ArrayList<>();
    private List<String> priceimagePath = new ArrayList<>();
    private RecyclerView timeImageList;

    private ImageAdapter imageAdapter;

    /**
     * Photo strip adapter. It shows each path plus one empty add slot until count is reached. Type
     * 0 is station photos (limit 5, or 1 set by selected()), 1 is refund photos (5) and 2 is
     * time-and-price photos (10). The paths list is shared with the outer class.
     */
    public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
        public int count = 5;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rootView = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
            return new ViewHolder(rootView);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // Positions without a path act as the add slot: the placeholder is shown and a tap
            // opens the capture for this strip's type.
            if (paths.isEmpty() || (position >= paths.size()) || paths.get(position).isEmpty()) {
                holder.setData(null);
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (type == 0) {
                            StatService.onEvent(BRMApplication.getInstance(), "10506", "公交任务采集-采集拍照按钮点击", 1);
                            startCamera(0);
                        } else if (type == 1) {
                            StatService.onEvent(BRMApplication.getInstance(), "10511", "公交任务采集-票价报销拍照按钮点击", 1);
                            shoot(2);
                        } else if (type == 2) {
                            StatService.onEvent(BRMApplication.getInstance(), "10509", "公交任务采集-运营时间和票价信息拍照按钮点击", 1);
                            shoot(1);
                        }

                    }
                });
            } else {
                holder.setData(paths.get(position));
                // A tap on a photo opens the viewer at that index. The fallback branch re-opens
                // capture when the position is past the list.
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (position < paths.size()) {
                            imageConfig.setNowThumbnailIndex(position);
                            transferee.apply(imageConfig).show();
                        } else {
                            if (type == 1) {
                                shoot(2);
                            } else if (type == 2) {
                                shoot(1);
                            }
                        }
                    }
                });
                // Deleting a photo removes its file and its path, rebuilds the viewer
                // configuration and refreshes. When the last station photo goes, the station's
                // collected state is undone.
                holder.deletePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = paths.get(position);
                        File photoFile = new File(name);
                        if (photoFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            photoFile.delete();
                        }
                        paths.remove(position);
                        updateCofing();
                        notifyDataSetChanged();

                        // 站点照片全部删除后取消该站的采集状态
                        if (paths.size() == 0 && type == 0) {
                            collectRemove();
                        }
                    }
                });
            }
        }

        /**
         * The decoded bitmap is freed when its row is recycled. setData decodes a fresh one on the
         * next bind.
         */
        @Override
        public void onViewRecycled(ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder.bitmap != null && !holder.bitmap.isRecycled()) {
                holder.bitmap.recycle();
            }
        }

        @Override
        public int getItemViewType(int position) {
            return super.getItemViewType(position);
        }

        /**
         * Adds one add slot until the limit is reached. With count 5, three photos give 4 items
         * and five give 5. With count 1 and no photo there is one empty slot.
         */
        @Override
        public int getItemCount() {
            if (paths.size() == count) {
                return count;
            }
            return paths.size() + 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private List<String> paths;
        private Context context;
        private int type = 0;
        public RecyclerView recyclerView;
        public TransferConfig imageConfig;

        /**
         * Type 2 raises the limit to 10. Other types keep 5 until selected() changes it.
         */
        public ImageAdapter(List<String> paths, Context context, int type, RecyclerView recyclerView) {
            this.paths = paths;
            this.context = context;
            this.type = type;
            if (type == 2) {
                count = 10;
            }
            this.recyclerView = recyclerView;
            updateCofing();
        }

        public ImageAdapter(List<String> paths, Context context, RecyclerView recyclerView) {
            this.paths = paths;
            this.context = context;
            this.recyclerView = recyclerView;
            updateCofing();
        }

        /**
         * Rebuilds the viewer configuration from the shared list. Callers refill that list before
         * calling.
         */
        public void updatePaths(String[] paths) {
            List imagesList = new ArrayList();
            for (String path : paths) {
                imagesList.add(path);
            }
            updateCofing();
        }

        /**
         * Each path gets a "file:/" prefix for the viewer. Binding to the RecyclerView's image
         * views lets the viewer open from the tapped thumbnail.
         */
        public void updateCofing() {
            List imagesList = new ArrayList();
            for (String path : paths) {
                imagesList.add("file:/" + path);
            }
            imageConfig = TransferConfig.build()
                    .setSourceImageList(imagesList)
                    .setThumbnailImageList(imagesList)
                    .setMissPlaceHolder(R.mipmap.ic_empty_photo)
                    .setErrorPlaceHolder(R.mipmap.ic_empty_photo)
                    .setProgressIndicator(new ProgressBarIndicator())
                    .setIndexIndicator(new NumberIndexIndicator())
                    .setJustLoadHitImage(true)
                    .bindRecyclerView(recyclerView, R.id.image);
        }

        /**
         * The click set in the constructor is replaced on every bind by onBindViewHolder.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {


            public Bitmap bitmap = null;
            private ImageView imageView;
            private ImageView deletePhoto;

            public ViewHolder(View itemView) {
                super(itemView);
                imageView = (ImageView) itemView.findViewById(R.id.image);
                deletePhoto = (ImageView) itemView.findViewById(R.id.delete_photo);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (type == 0) {
                            StatService.onEvent(BRMApplication.getInstance(), "10506", "公交任务采集-采集拍照按钮点击", 1);
                            startCamera(0);
                        } else if (type == 1) {
                            StatService.onEvent(BRMApplication.getInstance(), "10511", "公交任务采集-票价报销拍照按钮点击", 1);
                            shoot(2);
                        } else if (type == 2) {
                            StatService.onEvent(BRMApplication.getInstance(), "10509", "公交任务采集-运营时间和票价信息拍照按钮点击", 1);
                            shoot(1);
                        }

                    }
                });
            }

            /**
             * A null path shows the default add image with no delete button. A real path is
             * decoded to a reduced bitmap and kept so onViewRecycled can free it.
             */
            public void setData(String path) {
                if (path == null) {
                    deletePhoto.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.ic_photo_default);
                } else {
                    deletePhoto.setVisibility(View.VISIBLE);
                    bitmap = getBitmapRgb565(path);
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    protected Transferee transferee;

    private ImageAdapter priceimageAdapter;

    private BRMTaskModel model;

    private EditText mRenameEditText;
    private Button mRenameFinish;
    private EditText etBusNameNote;
    private View rootView;
    private ScrollView scrollView;
    private RelativeLayout mRenameLayout;
    private RelativeLayout mRenamePannel;
    private boolean isShowRenameLayout;
    private TextView tvOriginName;
    private EditText etTaskNote;
    private EditText etBusTimePriceNote;
    private EditText etStationNote;
    private EditText etRefundNote;
    AlertDialog stationNoteDialog;
    private TextView tvPrice;


    private String originalBusName;
    private RecyclerView rvStationPhotos;
    private RecyclerView rvPriceList;
    private View lineLine;
    private View lineStation;
    private View lineOther;
    private LinearLayout llTab;
    private LinearLayout llTabLine;
    private TextView tvTabLine;
    private LinearLayout llTabStation;
    private TextView tvTabStation;
    private LinearLayout llTabOther;
    private TextView tvTabOther;
    private TextView tvTaskName;
    private TextView tvDistanceTome;
    private TextView tvTotalDistance;
    private TextView tvTotalStop;
    private LinearLayout llTopInfo;
    private ConstraintLayout cvLineInfo;
    private ConstraintLayout cvStation;
    private ConstraintLayout cvOtherInfo;
    private LinearLayout llStationCollectInfo;
    private BRMCollectHandleView mHandleView;
    private TextView tvFailDesc;
    public BRMCollectAdapter mAdapter;
    private BRMHorizontalPickerView mStationsView;
    private SlidingDrawer slidingDrawer;
    private PopupWindow window;


    private static final int MAX_PIC_TIME_AND_PRICE = 10;
    private static final int MAX_PIC_REFUND = 5;
    private static final int INIT_REQUEST_PERMISSIONS_CAMERA = 2;


    /**
     * Lock for mLastSavePoint and the track writes done on the executor thread.
     */
    private Object locObj = new Object();

    @Override
    public void onLocationChange(BRMPoint point) {

    }

    /**
     * Code 2 matches the camera permission request. Only a grant gives feedback; the user then has
     * to tap the capture action again.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 2) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (page.getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                } else {
                    BRMToast.showToast(page.getActivity(), "授权成功");
                }
            }

        }
    }


    /**
     * Any OK result registers location tracking. Gallery picks (code 2) are each copied to a new
     * price or time photo path chosen by shootType, replacing any file already there, and their
     * GPS tags are updated. A non-OK camera result undoes the collect when the first or last
     * station has no photos.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            if (!begincollect) {
                BRMLocationManager.getInstance().addLocationChangeListener(this);
                begincollect = true;
            }
            if (requestCode == 2) {
                try {
                    ArrayList<String> tmpPhotos = data.getStringArrayListExtra("picker_result");
                    if (tmpPhotos != null && tmpPhotos.size() > 0) {
                        for (String p : tmpPhotos) {
                            String path = "";
                            if (this.shootType == 2) {
                                path = model.pathOfPricePic();
                            } else {
                                path = model.pathOfTimePic();
                            }
                            File file = new File(path);
                            if (file.exists()) {
                                file.delete();
                            }

                            BRMSDCardUtils.copyFile(new File(p), file, true);
                            ExifUtil.updateGpsInfo(path);
                        }

                    }
                    if (shootType == 2) {

                        updatePriceImagePath(model.pathOfPricePiclist());
                        priceimageAdapter.notifyDataSetChanged();
                    } else {
                        updateTimeImagePath(model.pathOfTimePiclist());
                        timeImageAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (requestCode == CAMERA_REQUEST_CODE) {
                String[] pics = new String[0];
                if (mAdapter.isFirstValidStation(mAdapter.getSelectedPosition())) {
                    pics = model.pathOfStartPiclist();
                } else {
                    if (mAdapter.isEndValidStation(mAdapter.getSelectedPosition())) {
                        pics = model.pathOfEndPiclist();
                    }
                }

                if (pics.length == 0) {
                    collectRemove();
                }

            }
        }
    }


    /**
     * Refreshes the list that matches shootType. A first or last station with no photos is
     * uncollected. A middle photo stop advances to the next station when its photo file exists and
     * is uncollected otherwise. Time and refund lists are just reloaded.
     */
    public void onFragmentResult() {
        if (shootType == 0) {
            if (mAdapter.isFirstValidStation(mAdapter.getSelectedPosition())) {

                updateImagePath(model.pathOfStartPiclist());
                if (model.pathOfStartPiclist().length == 0) {

                    collectRemove();
                }
            } else {
                if (mAdapter.isEndValidStation(mAdapter.getSelectedPosition())) {

                    updateImagePath(model.pathOfEndPiclist());
                    if (model.pathOfEndPiclist().length == 0) {

                        collectRemove();
                    }
                } else {
                    String path = mAdapter.getPhotoName();
                    updateImagePath(new String[]{path});
                    if (new File(path).exists()) {
                        collectNext();
                    } else {

                        collectRemove();
                    }
                }


            }
            mAdapter.setStations(model.rstops);
        } else if (shootType == 1) {
            updateTimeImagePath(model.pathOfTimePiclist());
            timeImageAdapter.notifyDataSetChanged();
        } else if (shootType == 2) {
            updatePriceImagePath(model.pathOfPricePiclist());
            priceimageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Checks the tags in order, so the first selected one wins. selected() recognises these exact
     * prefixes when it parses a mark back.
     */
    private String getPre() {
        if (tv1.isSelected()) {
            return "#漏采#";
        }
        if (tv2.isSelected()) {
            return "#甩站#";
        }
        if (tv3.isSelected()) {
            return "#临时绕行#";
        }
        if (tv4.isSelected()) {
            return "#依据报站采集#";
        }
        if (tv5.isSelected()) {
            return "#其他#";
        }
        return "";
    }


    /**
     * Each runnable forwards a distinct message code to mHandler. Watchers post them with an 800
     * ms delay and cancel them on every keystroke.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(1111);
        }
    };

    private Runnable mRunnable2 = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(2222);
        }
    };

    private Runnable mRunnable3 = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(3333);
        }
    };

    private Runnable mRunnable4 = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(4444);
        }
    };


    /**
     * Last progress percentage shown by the upload dialog. onProgress compares new values against
     * it.
     */
    double lastprogres = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this view. 1111 warns
     * that a refund at or below 2 is not needed and clears the price. 2222, 3333 and 4444 warn
     * about special characters and, on OK, clean the task note, the time-and-price note or the
     * station note.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (1111 == msg.what) {
                AlertDialog.Builder builder = new AlertDialog.Builder(page.getActivity());
                builder.setTitle("提示");
                builder.setMessage("票价小于等于2元无需报销");
                builder.setCancelable(false);//设置在外部点击无效 点返回也无效
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        etRefundNote.setText("");
                    }
                });
                builder.show();
            } else if (2222 == msg.what) {
                AlertDialog.Builder builder = new AlertDialog.Builder(page.getActivity());
                builder.setTitle("提示");
                builder.setMessage("备注不能包含特殊字符");
                builder.setCancelable(false);//设置在外部点击无效 点返回也无效
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String taskNote = etTaskNote.getText().toString().replaceAll("[\n,|]", "");
                        taskNote = filterEmoji(taskNote, "").trim();
                        etTaskNote.setText(taskNote);
                        model.busTaskNote = taskNote;
                    }
                });
                builder.show();
            } else if (3333 == msg.what) {
                AlertDialog.Builder builder = new AlertDialog.Builder(page.getActivity());
                builder.setTitle("提示");
                builder.setMessage("备注不能包含特殊字符");
                builder.setCancelable(false);//设置在外部点击无效 点返回也无效

                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String startPrice = etBusTimePriceNote.getText().toString().replaceAll("[\n,|]", "");
                        startPrice = filterEmoji(startPrice, "").trim();
                        etBusTimePriceNote.setText(startPrice);
                        model.busTimePriceNote = startPrice;
                    }
                });
                builder.show();
            } else if (4444 == msg.what) {
                AlertDialog.Builder builder = new AlertDialog.Builder(page.getActivity());
                builder.setTitle("提示");
                builder.setMessage("备注不能包含特殊字符");
                builder.setCancelable(false);//设置在外部点击无效 点返回也无效
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String taskNote = etStationNote.getText().toString().replaceAll("[\n,|]", "");
                        taskNote = filterEmoji(taskNote, "").trim();
                        etStationNote.setText(taskNote);
                        BRMTaskModel.BRMStation brmStation = mAdapter.getCurrentModel();
                        brmStation.setMarkName(taskNote);

                    }
                });
                builder.show();
            }
        }
    };

    /**
     * Maps the selected board check to the text stored on the model, or an empty string when none
     * is selected.
     */
    private String getStopCheckString() {
        String extra = "";
        if (tvStopCheck1.isSelected()) {
            extra = "站牌与实地一致";
        } else if (tvStopCheck2.isSelected()) {
            extra = "站牌与实地不一致";
        } else if (tvStopCheck3.isSelected()) {
            extra = "无站牌";
        }
        return extra;
    }

    /**
     * Takes the text after the last '-' and drops the final character. For "5路(A站-B站)" this gives
     * "B站" and returns title + "(开往B站)". With no '-' the index is -1, so everything but the last
     * character is used.
     */
    private String getTitle(String lineFullName, String title) {
        if (TextUtils.isEmpty(lineFullName)) {
            return title;
        }
        int index = lineFullName.lastIndexOf("-");
        int end = lineFullName.length() - 1;
        String direction = lineFullName.substring(index + 1, end);
        return String.format(title + "(开往%s)", direction);
    }

    /**
     * Same extraction as getTitle, but returns only "开往" plus the direction, or an empty string
     * for an empty name.
     */
    public String getOpenStatusDes(String lineFullName) {
        if (TextUtils.isEmpty(lineFullName)) {
            return "";
        }
        int index = lineFullName.lastIndexOf("-");
        int end = lineFullName.length() - 1;
        String direction = lineFullName.substring(index + 1, end);
        return String.format("开往%s", direction);
    }

    public Bitmap getBitmapRgb565(String path) {
        return BRMBitmapUtils.getSmallBitmap(path);
    }

    /**
     * True once the text wraps to more lines than the field's maximum, 4 for both note fields.
     */
    private boolean canVerticalScroll(EditText editText) {
        return editText.getLineCount() > editText.getMaxLines();
    }


    /**
     * 过滤emoji 或者 其他非文字类型的字符
     */
    public static String filterEmoji(String source, String slipStr) {

        // Replaces every UTF-16 surrogate character, which covers emoji and other supplementary
        // characters, with slipStr. Callers pass "", so "ok😀" becomes "ok".
        if (source.isEmpty()) {
            return source;
        }
        String emojiStr = "[\\ud800\\udc00-\\udbff\\udfff\\ud800-\\udfff]";
        source = source.replaceAll(emojiStr, slipStr);
        return source;
    }

    /**
     * On API 23 and above, a missing camera permission shows a toast and an explanation dialog and
     * returns false so the caller stops. Agreeing requests the permission with code 2; refusing
     * runs onBackPressedSupport, which saves the editors. Below API 23 it always returns true.
     */
    private boolean doRequestCameraPermission() {
        int mRequestCode = INIT_REQUEST_PERMISSIONS_CAMERA;
        if (Build.VERSION.SDK_INT >= 23) {

            ArrayList<String> permissions = new ArrayList<String>();

            if (page.getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            if (permissions.size() > 0) {
                BRMToast.showToast(page.getActivity(), "需要拍照权限！");
                AlertDialog.Builder builder = new AlertDialog.Builder(page.getActivity());
                builder.setTitle("做任务信息收集提示");
                builder.setMessage("为了正常采集公交和地铁，我们需要收集以下信息：\n" + "1.采集界面需要开启位置信息和存储权限，收集您的实时定位和轨迹用于获得公交站点位置和线路走向；\n" +
                        "2.采集页面需要开启相机权限，使用摄像头拍摄公交、地铁站点相关照片；\n");
                builder.setCancelable(false);//设置在外部点击无效 点返回也无效
                builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        page.getActivity().requestPermissions(permissions.toArray(new String[permissions.size()]), mRequestCode);
                    }
                });
                builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressedSupport();
                    }

                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return false;

            }
        }
        return true;
    }


    /**
     * Source of the rename request. onChangeStationClick sets it to 0, the only value for which
     * the notification handler positions the edit panel.
     */
    private int frombtn;

    /**
     * EventBus delivers each fix on the main thread. A null fix toasts and restarts location.
     * Otherwise the point is built off the main thread: latitude, longitude and radius are cast to
     * int, and the fix's location type is kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final BDLocation bdLocation) {
        Log.d(getClass().getName(), "轨迹记录: onLocationChange");
        if (bdLocation == null) {
            BRMToast.showToast(page.getActivity(), "定位异常，正在重启定位");
            BRMLocationManager.getInstance().restartLoc();
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {

                BRMPoint brmPoint = new BRMPoint((int) bdLocation.getLatitude(), (int) bdLocation.getLongitude(), (int) bdLocation.getRadius());
                brmPoint.loctype = bdLocation.getLocType();
                synchronized (locObj) {
                    // In detail mode or with no model nothing is written. A point is appended only
                    // when it differs from the last saved one, is valid and encodes to a non-empty
                    // line; it then joins rgeo, is passed to refreshLocation on this worker thread
                    // and is written to the track file.
                    if (isDetail) {
                        Log.d(getClass().getName(), "轨迹记录: isDetail || location == null");
                        return;
                    }
                    if (model == null) {
                        return;
                    }
                    if (!brmPoint.equals(mLastSavePoint) && BRMPoint.isValid(brmPoint)) {
                        String trackInfo = model.constructPointInfo(brmPoint);
                        if (trackInfo != null && !trackInfo.isEmpty()) {
                            mLastSavePoint = brmPoint;
                            model.rgeo.add(brmPoint);
                            if (refreshListener != null) {
                                refreshListener.refreshLocation(brmPoint);
                            }
                            model.appendTrackArrayList(trackInfo);
                            Log.d(getClass().getName(), "轨迹记录:" + trackInfo);
                        }
                    }
                }
            }
        });
    }

    /**
     * A single worker runs the fixes in arrival order, so track lines keep their order. The queue
     * holds up to 10000 pending fixes, and with the default abort policy a further execute throws
     * RejectedExecutionException.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(10000));

}

/*
 * Feeds the "my tasks" RecyclerView. setData takes a raw task list and applies the search text. It
 * then folds extra ongoing tasks behind a show-more row and inserts an empty placeholder when the
 * list does not start with an ongoing task. Last, it applies the status, verify, type and priority
 * tags held by the base adapter. getViewType maps each resulting row to one of five layouts, and
 * onBindBRMViewHolder wires the upload, give-up, navigation, report and modify controls to the
 * listeners set on the adapter. A modify tap sends one of four server requests that pull a
 * finished task back for rework; the bus and bus-station paths restore pictures, track and stops
 * on a single-thread executor before calling onNotPassClickSucess or onNotPassClickFail.
 */
package com.baidu.map.busrichman.basicwork.usertask.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.database.BusStationDBHelper;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.usertask.page.BRMUserTaskController;
import com.baidu.map.busrichman.basicwork.utils.ZipUtil;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMRecyclerViewAdapter;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.location.BRMPoint;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.utils.BMNetworkUtil;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.ViewUtil;
import com.baidu.mobstat.StatService;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BRMUserTaskAdapter extends BRMRecyclerViewAdapter<BRMTaskModel> {
    /**
     * View-type codes returned by getViewType and switched on in onCreateBRMViewHolder; they only
     * need to be distinct from one another.
     */
    private static final int ONGING_TAG = 2000;
    private static final int FINISH_TAG = 2001;
    private static final int SHOW_MOR_TAG = 2002;
    private static final int NO_ONGOING = 2003;
    private static final int FINISH_MODIFY = 2004;
    public BRMUserTaskController brmUserTaskController;
    /**
     * Gate checked before any modify-button request is sent. It is dereferenced without a null
     * check, so it must be set before a FINISH_MODIFY row can be tapped.
     */
    private UserTaskRequestPermission userTaskRequestPermission;
    private final LayoutInflater mInflater;
    private final Context mContext;
    /**
     * Receives item taps, uploads, give-ups and rework results. requestReportTaskDoataNotPass,
     * requestTaskDoataNotPassSw and the bus-station rework path call it without checking for null,
     * so it must be set before a modify tap.
     */
    private UserTaskItemOnClickListener mItemOnClickListener;
    private OnNavigationListener onNavigationListener = null;
    private OnReportListener onReportListener = null;
    /**
     * Set by handleTaskData when a placeholder row was inserted at index 0; getViewType reads it
     * to render that row as the no-ongoing notice. Both flags keep their previous value when
     * setData receives an empty list, because handleTaskData only assigns them for a non-empty
     * result.
     */
    private boolean isNoOngoingTask;
    /**
     * True when the last processed row is still ongoing, so nothing finished follows it.
     * getItemCount copies it into the inherited footer flag.
     */
    private boolean isNoFinishTask;
    /**
     * Number of ongoing rows shown while collapsed. The next ongoing row is kept as the show-more
     * row, so the literal index 3 used in getViewType and onBindBRMViewHolder must stay in step
     * with this value.
     */
    private static final int ONGING_NUM = 3;
    /**
     * Unfiltered list from the last setData call. It is kept so that expanding the ongoing section
     * can rerun the whole search, collapse and filter pipeline without fetching again.
     */
    private List<BRMTaskModel> mOriginTasks = new ArrayList<>();
    /**
     * Starts collapsed; only the show-more click sets it to open, and nothing in this class sets
     * it back.
     */
    private OngoingState mOngoingState = OngoingState.ONGOING_STTE_CLOSE;
    /**
     * Current search text, never null once set through setSearch. A change only takes effect on
     * the next setData call.
     */
    public String search = "";

    public void setUserTaskRequestPermission(UserTaskRequestPermission userTaskRequestPermission) {
        this.userTaskRequestPermission = userTaskRequestPermission;
    }

    public void setOnReportListener(OnReportListener onReportListener) {
        this.onReportListener = onReportListener;
    }

    public void setOnNavigationListener(OnNavigationListener onNavigationListener) {
        this.onNavigationListener = onNavigationListener;
    }


    /**
     * Whether ongoing tasks beyond ONGING_NUM are listed, or folded behind the show-more row.
     */
    public enum OngoingState {
        ONGOING_STTE_CLOSE,
        ONGOING_STTE_OPEN
    }

    /**
     * Receives a line-error report tap. groups is 0 when OngoingTaskViewHolder reports a bus task
     * and 1 when it reports a bus-station task.
     */
    public interface OnReportListener {
        void onReportClick(String taskId, int groups);
    }

    /**
     * Receives a navigation tap with the bound task; only bus and bus-station ongoing cards show
     * the navigation control.
     */
    public interface OnNavigationListener {
        void onNavigationClick(BRMTaskModel task);
    }

    /**
     * 任务列表ViewHolder点击事件
     */
    public interface UserTaskItemOnClickListener {
        /**
         * 点击Item主体内容事件处理
         *
         * @param task
         * @param holderName
         */
        void onOngoingItemClick(BRMTaskModel task, String holderName);

        /**
         * 点击进行中ViewHolder上传按钮
         *
         * @param task
         * @param position
         */
        void onUploadClick(BRMTaskModel task, int position);

        /**
         * 点击放弃控件
         *
         * @param task
         */
        void onGiveUpClick(BRMTaskModel task);


        /**
         * 已完成条目修改(任务下线处理)
         *
         * @param task
         */
        void onNotPassClickSucess(BRMTaskModel task);

        /**
         * 已完成条目修改(任务下线处理)
         *
         * @param task
         * @param msg
         */
        void onNotPassClickFail(BRMTaskModel task, String msg);

        /**
         * 已完成条目修改(线路报错场景)，需要本地请求刷新数据
         */
        void refreshTask();
    }

    /**
     * Shared by requestTaskDoataNotPassSw and closeProgressDialog. Each subway rework request
     * replaces it with a new dialog, so closeProgressDialog acts on the most recent one.
     */
    private ProgressDialog progressDialog;

    /**
     * Keeps the context for inflating rows and for building dialogs and toasts. It must be a
     * context able to host AlertDialog and ProgressDialog windows, such as an activity.
     */
    public BRMUserTaskAdapter(Context context) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
    }

    public void setController(BRMUserTaskController brmUserTaskController) {
        this.brmUserTaskController = brmUserTaskController;
    }


    //搜索词
    public void setSearch(String search) {
        // Null and empty input both become the empty string, which delDataWithSearch treats as "no
        // filter".
        if (TextUtils.isEmpty(search)) {
            this.search = "";
        } else {
            this.search = search;
        }
    }

    @Override
    public int getViewType(int postion) {
        // Position indexes the processed mData list. That list already holds the placeholder and
        // the show-more row chosen by handleTaskData.
        BRMTaskModel task = mData.get(postion);
        //当前没有进行中的任务
        if (isNoOngoingTask && mTaskStatusTag == 0 && postion == 0) {//第一条数据如果为当前没有进行中的任务
            return NO_ONGOING;

        }
        // While collapsed, index 3 is rendered as the show-more row, but only when the task there
        // is ongoing. A finished task that lands at index 3 falls through to the normal checks
        // below.
        if (postion == 3 && mOngoingState == OngoingState.ONGOING_STTE_CLOSE) {
            if (task.status == BRMTaskModel.TaskStatus.TASK_STATUS_ON_GOING
                    || (task.subway != null && task.subway.status == 1)) {
                return SHOW_MOR_TAG;
            }
        }
        // A task counts as ongoing if either its bus-side status is ongoing or its subway object
        // has status 1. Both are checked because subway tasks carry their state on the subway
        // object.
        if (task.status == BRMTaskModel.TaskStatus.TASK_STATUS_ON_GOING
                || (task.subway != null && task.subway.status == 1)) {//进行中任务
            return ONGING_TAG;
        }
        // Needs-modification rows (bus status or subway.status 5) get the layout with the modify
        // button. Every other finished state uses the plain finished layout.
        if (task.status == BRMTaskModel.TaskStatus.TASK_STATUS_VERIFY_NOT_PASS_MODIFY
                || (task.subway != null && task.subway.status == 5)) {//待修改样式
            return FINISH_MODIFY;
        }

        return FINISH_TAG;
    }

    @Override
    public int getItemCount() {
        // An empty list reports zero rows, so header and footer disappear too. Otherwise the
        // inherited footer flag is refreshed from isNoFinishTask before the base count is taken,
        // which relies on setData having run handleTaskData already.
        if (mData.size() == 0) {
            return 0;
        } else {
            isHiddenFooterView = isNoFinishTask;
            return super.getItemCount();
        }
    }

    @Override
    protected void setData(List<BRMTaskModel> tasks) {
        // Order matters here. The search runs first, then handleTaskData picks the show-more row
        // and the placeholder from the searched list, and only then are the tab filters applied.
        // The placeholder has neither taskID nor subway, so the ongoing-tab filter keeps it and
        // the finished-tab filter drops it.
        mOriginTasks = tasks;
        List<BRMTaskModel> delData = delDataWithSearch(tasks);
        // handleTaskData also sets isNoOngoingTask and isNoFinishTask, which getViewType and
        // getItemCount read during the next layout pass.
        List<BRMTaskModel> handleData = handleTaskData(delData);
        List<BRMTaskModel> filterData = filterUserTaskData(handleData);
        super.setData(filterData);
    }

    /**
     * 通过关键字,删选数据
     *
     * @param delData
     * @return
     */
    public List<BRMTaskModel> delDataWithSearch(List<BRMTaskModel> delData) {
        // Filters only when search text is set and the list is non-empty; otherwise the same list
        // object comes back unchanged.
        if (!TextUtils.isEmpty(search) && null != delData && delData.size() > 0) {
            List<BRMTaskModel> tmList = new ArrayList<>();
            try {
                // The first task's type picks the branch for the whole list. Non-subway lists
                // match on title, and subway lists match on subway.station_name.
                if (delData.get(0).taskType != BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                    for (int i = 0; i < delData.size(); i++) {
                        String title;
                        if (delData.get(i).title != null) {
                            title = delData.get(i).title;
                        } else {
                            title = "";
                        }
                        if (title.contains(search) || search.contains(title)) {
                            tmList.add(delData.get(i));
                        }
                    }
                } else {
                    for (int i = 0; i < delData.size(); i++) {
                        String sn;
                        if (delData.get(i).subway != null) {
                            sn = delData.get(i).subway.station_name;
                        } else {
                            sn = "";
                        }
                        // Subway tasks follow the same rule. A task without a subway object
                        // compares as the empty string and is kept. A null station_name throws
                        // NullPointerException, which the catch below turns into returning the
                        // unfiltered list.
                        if (sn.contains(search) || search.contains(sn)) {
                            tmList.add(delData.get(i));
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception abandons filtering and returns the input list as is, including the
                // partly built matches being discarded.
                return delData;
            }
            return tmList;
        }
        return delData;
    }

    /**
     * 任务排序
     *
     * @param dothSortData
     * @return
     */
    private List<BRMTaskModel> sortData(List<BRMTaskModel> dothSortData) {
        // Sorts in place and returns the same list object. As in the search, the first task's type
        // decides which fields are compared for every task.
        try {
            if (dothSortData != null && dothSortData.size() > 0) {
                if (dothSortData.get(0).taskType != BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                    // mTaskSortType comes from the base adapter: 0 sorts by ascending mdistance,
                    // and any other value sorts by descending mscore. Collections.sort is stable,
                    // so tasks with equal keys keep their incoming order.
                    if (mTaskSortType == 0) {
                        Collections.sort(dothSortData, (o1, o2) -> Integer.compare(o1.mdistance, o2.mdistance));
                    } else {
                        Collections.sort(dothSortData, (o1, o2) -> Integer.compare(o2.mscore, o1.mscore));
                    }
                } else {
                    if (mTaskSortType == 0) {//距离
                        // Subway tasks sort on subway.distance as a long. Every task in the list
                        // needs a subway object; a missing one throws, and the exception is
                        // swallowed below.
                        Collections.sort(dothSortData, (o1, o2) -> Long.compare(o1.subway.distance, o2.subway.distance));
                    } else {//积分
                        Collections.sort(dothSortData, new Comparator<BRMTaskModel>() {
                            @Override
                            public int compare(BRMTaskModel o1, BRMTaskModel o2) {
                                // Unparsable scores count as 0, and o2 is parsed first. With o1
                                // score "x" and o2 score "7", s2 becomes 7 and s1 stays 0, so o2
                                // sorts first. If o2's score fails, both stay 0 and the pair
                                // compares equal.
                                int s1 = 0;
                                int s2 = 0;
                                try {
                                    s2 = Integer.parseInt(o2.subway.score);
                                    s1 = Integer.parseInt(o1.subway.score);
                                } catch (Exception e) {

                                }
                                return Integer.compare(s2, s1);
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
        }
        // Errors from either branch are ignored, so the caller always gets its list back, sorted
        // or not.
        return dothSortData;
    }

    /**
     * Splits on mTaskStatusTag. A value of 0 keeps the ongoing tab's rows and sorts them. Any
     * other value keeps finished rows and narrows them by mVerifyStatusTag. Both paths then pass
     * through the type and priority filter.
     */
    private List<BRMTaskModel> filterUserTaskData(List<BRMTaskModel> dothFilterData) {
        List<BRMTaskModel> newData = new ArrayList<>();
        List<BRMTaskModel> newData1 = new ArrayList<>();
        if (mTaskStatusTag == 0) {
            for (BRMTaskModel task : dothFilterData) {
                // A task with neither taskID nor subway is the placeholder from handleTaskData. It
                // is kept so getViewType can show the no-ongoing notice at index 0.
                if (((task.taskID == null) && (task.subway == null))
                        || task.status == BRMTaskModel.TaskStatus.TASK_STATUS_ON_GOING
                        || (task.subway != null && task.subway.status == 1)) { //过滤完成任务
                    newData.add(task);
                }
            }
            // Sorting runs after handleTaskData, so the row at index 3 that getViewType renders as
            // show-more is whichever ongoing task the sort places there. The placeholder is sorted
            // along with the rest.
            newData = sortData(newData);//排序
        }
        //已完成
        else {
            for (BRMTaskModel task : dothFilterData) {
                // Finished rows exclude the placeholder. They need either a non-null bus status
                // other than ongoing, or a subway status other than 1.
                if (!(task.taskID == null && task.subway == null)
                        && ((task.status != null && task.status != BRMTaskModel.TaskStatus.TASK_STATUS_ON_GOING)
                        || (task.subway != null && task.subway.status != 1))) {//1：进行中，2：待审核，3：审核通过，4：审核不通过，5：待修改
                    newData.add(task);
                }
            }
            // mVerifyStatusTag narrows the finished rows. 0 keeps all of them; 1 keeps passed
            // tasks without a line error; 2 keeps tasks under review; 3 keeps tasks that did not
            // pass; 4 keeps tasks needing modification; 5 keeps passed tasks with a line error.
            // Any other value leaves an empty list.
            switch (mVerifyStatusTag) {
                case 0:
                    break;
                case 1:
                    // newData1 collects the rows for the chosen case and then replaces newData, so
                    // each case starts from the full finished list.
                    newData1.clear();
                    for (BRMTaskModel task : newData) {
                        if (((task.status == BRMTaskModel.TaskStatus.TASK_STATUS_VERIFY_PASS
                                || (task.subway != null && task.subway.status == 3)) && task.isLineError == 0)) {
                            newData1.add(task);
                        }
                    }
                    newData = newData1;
                    break;
                case 2:
                    newData1.clear();
                    for (BRMTaskModel task : newData) {
                        if (((task.status == BRMTaskModel.TaskStatus.TASK_STATUS_VERIFY_ING)
                                || (task.subway != null && task.subway.status == 2))) {
                            newData1.add(task);
                        }
                    }
                    newData = newData1;
                    break;
                case 3:
                    newData1.clear();
                    for (BRMTaskModel task : newData) {
                        if (task.status == BRMTaskModel.TaskStatus.TASK_STATUS_VERIFY_NOT_PASS
                                || (task.subway != null && task.subway.status == 4)) {
                            newData1.add(task);
                        }
                    }
                    newData = newData1;
                    break;
                case 4:
                    newData1.clear();
                    for (BRMTaskModel task : newData) {
                        if (task.status == BRMTaskModel.TaskStatus.TASK_STATUS_VERIFY_NOT_PASS_MODIFY
                                || (task.subway != null && task.subway.status == 5)) {
                            newData1.add(task);
                        }
                    }
                    newData = newData1;
                    break;
                case 5:
                    newData1.clear();
                    for (BRMTaskModel task : newData) {
                        if ((task.status == BRMTaskModel.TaskStatus.TASK_STATUS_VERIFY_PASS
                                || (task.subway != null && task.subway.status == 3))
                                && task.isLineError == 1) {
                            newData1.add(task);
                        }
                    }
                    newData = newData1;
                    break;
                default:
                    newData = newData1;
                    break;
            }
        }
        return filterUserTaskData1(newData);
    }

    /**
     * Applies mTaskTypeTag, then mTaskPriorityTag. Type 0 leaves the list alone. Type 1 keeps bus
     * tasks, 2 bus-station tasks and 3 pack tasks, while 4 and 5 keep only subway tasks of that
     * subway type. A tag above 5 matches no case, so newData stays empty and, the tag being
     * non-zero, replaces the input.
     */
    private List<BRMTaskModel> filterUserTaskData1(List<BRMTaskModel> dothFilterData) {
        List<BRMTaskModel> newData = new ArrayList<>();
        List<BRMTaskModel> newData1 = new ArrayList<>();
        switch (mTaskTypeTag) {
            case 0:
                break;
            case 1: //公交
                for (BRMTaskModel task : dothFilterData) {
                    // A bus task matches on taskType, and a subway task matches when subway.type
                    // equals the same code, so one tag covers both task families.
                    if (task.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS
                            || (task.subway != null && task.subway.type == 1)) {
                        newData.add(task);
                    }
                }
                break;
            case 2: //公交站牌
                for (BRMTaskModel task : dothFilterData) {
                    if (task.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION
                            || (task.subway != null && task.subway.type == 2)) {
                        newData.add(task);
                    }
                }
                break;
            case 3: //包任务
                for (BRMTaskModel task : dothFilterData) {
                    // A task is kept when it belongs to a pack (packId non-zero) or is a subway
                    // task of type 3; everything else is skipped.
                    if (task.packId == 0
                            && (task.subway == null || task.subway.type != 3)) {
                        continue;
                    }
                    newData.add(task);
                }
                break;
            case 4: //进出站
                for (BRMTaskModel task : dothFilterData) {
                    if ((task.subway != null && task.subway.type == 4)) {
                        newData.add(task);
                    }
                }
                break;
            case 5: //采集换乘
                for (BRMTaskModel task : dothFilterData) {
                    if ((task.subway != null && task.subway.type == 5)) {
                        newData.add(task);
                    }
                }
                break;
        }
        // newData replaces the input only when a type tag is active, because with tag 0 the switch
        // leaves newData empty.
        if (mTaskTypeTag != 0) {
            dothFilterData = newData;
        }
        // Priority tag 0 returns the type-filtered list. Any other value keeps only tasks whose
        // getTaskPriority() is "A", and equals is called on that result, so it must not be null
        // for any task that reaches here.
        switch (mTaskPriorityTag) {
            case 0:
                return dothFilterData;
            default:
                for (BRMTaskModel task : dothFilterData) {
                    if (task.getTaskPriority().equals("A"))
                        newData1.add(task);
                }
                return newData1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateBRMViewHolder(ViewGroup parent, int viewType) {
        // getViewType only yields these five codes; any other code would leave the holder null.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case ONGING_TAG:
                // Each layout is inflated with attachToRoot false, so the RecyclerView rather than
                // the inflater adds the view to parent.
                View ongoingView = mInflater.inflate(R.layout.view_user_task_ongoing_item, parent, false);
                holder = new OngoingTaskViewHolder(ongoingView);
                break;
            case FINISH_TAG:
                View finishView = mInflater.inflate(R.layout.view_user_task_finish_item, parent, false);
                holder = new FinishTaskViewHolder(finishView);
                break;
            case SHOW_MOR_TAG:
                View showMorView = mInflater.inflate(R.layout.view_show_more_task, parent, false);
                // Show-more and no-ongoing rows have no bound fields, so a plain BaseViewHolder is
                // enough. Their tag and click action come from onBindBRMViewHolder.
                holder = new BaseViewHolder(showMorView);
                break;
            case NO_ONGOING:
                View noOngoingView = mInflater.inflate(R.layout.view_no_ongoing_task, parent, false);
                holder = new BaseViewHolder(noOngoingView);
                break;
            case FINISH_MODIFY:
                View finishModifyView = mInflater.inflate(R.layout.view_user_task_finish_modify, parent, false);
                holder = new FinishTaskModifyViewHolder(finishModifyView);
                break;
        }
        return holder;
    }

    @Override
    public void onBindBRMViewHolder(RecyclerView.ViewHolder viewHolder, final int i) {
        // The task is stored as the row tag on every bind. Listeners that read view.getTag()
        // therefore see the current task after the holder is recycled.
        viewHolder.itemView.setTag(mData.get(i));
        // The row at index 3 of a collapsed list gets the expand action. That action switches to
        // open and reruns setData on the unfiltered list, which keeps every ongoing task and
        // applies search and filters again.
        if (mOngoingState == OngoingState.ONGOING_STTE_CLOSE && i == 3) {
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOngoingState = OngoingState.ONGOING_STTE_OPEN;
                    setData(mOriginTasks);
                }
            });
        }
        //进行中Holder
        if (viewHolder instanceof OngoingTaskViewHolder) {
            final OngoingTaskViewHolder holder = (OngoingTaskViewHolder) viewHolder;
            // itemContent carries its own tag because its click handler reads the task from the
            // clicked view instead of from a captured position.
            holder.itemContent.setTag(mData.get(i));
            final BRMTaskModel ongoingModel = mData.get(i);
            holder.setContent(ongoingModel);
            // The pack header shows only for bus and bus-station tasks that start a new pack:
            // packId must be non-zero and different from the previous row's. For consecutive rows
            // with packId 0, 7, 7, 9, the header shows on the second and fourth rows only.
            if (ongoingModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS || ongoingModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                if (ongoingModel.packId == 0 || (i > 0 && ongoingModel.packId == mData.get(i - 1).packId)) {
                    holder.packHead.setVisibility(View.GONE);
                } else {
                    holder.packHead.setVisibility(View.VISIBLE);
                }
            } else {
                holder.packHead.setVisibility(View.GONE);
            }
            // Attached on every bind, replacing the listener left from the holder's previous task.
            holder.itemContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemOnClickListener != null) {
                        // The holder class name tells the listener that the tap came from an
                        // ongoing card. requestTaskDoataNotPassSw calls the same method with
                        // FinishTaskModifyViewHolder's name.
                        mItemOnClickListener.onOngoingItemClick((BRMTaskModel) view.getTag(), OngoingTaskViewHolder.class.getSimpleName());
                    }
                }
            });

            // Captures ongoingModel and the position i from this bind; a later rebind replaces the
            // listener with fresh values.
            holder.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The analytics event is logged on every tap, even when no item listener is
                    // set.
                    StatService.onEvent(BRMApplication.getInstance(), "10404", "我的任务列表-上传按钮点击", 1);
                    if (mItemOnClickListener != null) {
                        // Below 100 percent upload progress, the tap only shows a reminder. An
                        // actual upload needs getProccessUpload() to be exactly 100.
                        if (ongoingModel.getProccessUpload() != 100) {
                            // Bus and subway tasks use uploadTip, and every other type uses
                            // busStation_uploadTip. An empty tip shows nothing.
                            if (ongoingModel.taskType != BRMTaskModel.TASK_TYPE.TYPE_SUBWAY
                                    && ongoingModel.taskType != BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                                if (!ongoingModel.busStation_uploadTip.equals("")) {
                                    new AlertDialog.Builder(mContext)
                                            .setTitle("提醒")
                                            .setMessage(ongoingModel.busStation_uploadTip)
                                            .setPositiveButton("确定", null)
                                            .create().show();
                                }
                            } else {
                                if (!ongoingModel.uploadTip.equals("")) {
                                    new AlertDialog.Builder(mContext)
                                            .setTitle("提醒")
                                            .setMessage(ongoingModel.uploadTip)
                                            .setPositiveButton("确定", null)
                                            .create().show();
                                }
                            }

                        } else {
                            //船新的提示  如果是地铁部分  取消弹窗逻辑
                            if (ongoingModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                                // Subway tasks upload at once without the confirmation dialog,
                                // provided the network is connected. The listener receives the
                                // adapter position captured at bind time.
                                if (BMNetworkUtil.isNetworkConnected(mContext)) {
                                    if (BMNetworkUtil.isNetworkConnected(mContext)) {
                                        mItemOnClickListener.onUploadClick(ongoingModel, i);
                                    } else {
                                        BRMToast.showToast(mContext, "网络不可用");
                                    }
                                } else {
                                    BRMToast.showToast(mContext, "网络不可用");
                                }

                            } else {
                                // Other task types must confirm first. The dialog is not
                                // cancelable, so only its OK or dismiss button closes it.
                                View view2 = LayoutInflater.from(mContext).inflate(R.layout.dialog_upload_notice1, null);
                                final AlertDialog alertDialog = new AlertDialog.Builder(mContext).setView(view2).setCancelable(false).create();
                                TextView tv_tip_dialog_content = (TextView) view2.findViewById(R.id.tv_tip_dialog_content);
                                if (ongoingModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                                    // The bus notice is built from separately styled pieces:
                                    // setText puts in the bold header, then append adds each
                                    // following SpannableString with its own spans intact.
                                    SpannableString spannableString = new SpannableString("为避免打回！！！！！\n");
                                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_tip_dialog_content.setText(spannableString);

                                    SpannableString string1 = new SpannableString("1）请按下发区间采集 \n");
                                    // Span ranges are character indices with an exclusive end, so
                                    // 4 to 8 styles the four characters at indices 4 through 7.
                                    // The bounds must be changed together with the text.
                                    string1.setSpan(new ForegroundColorSpan(Color.RED), 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    string1.setSpan(new StyleSpan(Typeface.BOLD), 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_tip_dialog_content.append(string1);

                                    SpannableString string2 = new SpannableString("2）核对站名、运营时间、票价与站牌是否一致，不一致请备注\n");
                                    // Here the red bold run covers indices 4 to 16, thirteen
                                    // characters. Any edit to this sentence must move the bounds
                                    // with it.
                                    string2.setSpan(new ForegroundColorSpan(Color.RED), 4, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    string2.setSpan(new StyleSpan(Typeface.BOLD), 4, 17, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_tip_dialog_content.append(string2);

                                    SpannableString string3 = new SpannableString("3）核实站点位置，站点间距过小或与原数据差距过大将会打回，特殊情况请备注");
                                    string3.setSpan(new ForegroundColorSpan(Color.RED), 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    string3.setSpan(new StyleSpan(Typeface.BOLD), 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_tip_dialog_content.append(string3);

                                } else if (ongoingModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                                    // For bus-station tasks the whole first sentence is red and
                                    // bold, and the plain instructions are appended after it
                                    // without styling.
                                    SpannableString spannableString = new SpannableString("2)任务仅一次修改机会， 第二次打回即为审核不通过，无法获取积分，");
                                    spannableString.setSpan(new ForegroundColorSpan(Color.RED), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tv_tip_dialog_content.setText(spannableString);
                                    tv_tip_dialog_content.append(
                                            "上传前请务必按要求确认照片拍摄清晰，对照途径线路核实站点线路情况，如发现新的线路请备注（详见采集规范）。是否确认上传？");

                                }
                                // OK re-checks the network and starts the upload through the
                                // listener. It always closes the dialog, whether or not the upload
                                // was started.
                                view2.findViewById(R.id.btn_ok).setOnClickListener(v -> {
                                    if (BMNetworkUtil.isNetworkConnected(mContext)) {
                                        if (BMNetworkUtil.isNetworkConnected(mContext)) {
                                            mItemOnClickListener.onUploadClick(ongoingModel, i);
                                        } else {
                                            BRMToast.showToast(mContext, "网络不可用");
                                        }
                                    } else {
                                        BRMToast.showToast(mContext, "网络不可用");
                                    }
                                    alertDialog.cancel();
                                });
                                view2.findViewById(R.id.btn_dismiss).setOnClickListener(v -> alertDialog.cancel());
                                alertDialog.show();
                            }
                        }
                    }
                }
            });
        }
        //已完成Holder
        else if (viewHolder instanceof FinishTaskViewHolder) {
            // Finished rows get no click handling here; only their content is bound.
            FinishTaskViewHolder holder = (FinishTaskViewHolder) viewHolder;
            holder.setContent(mData.get(i));
        } else if (viewHolder instanceof FinishTaskModifyViewHolder) {
            FinishTaskModifyViewHolder holder = (FinishTaskModifyViewHolder) viewHolder;
            holder.setContent(mData.get(i));
            BRMTaskModel modifyModel = mData.get(i);
            // modifyBtn is private in the nested holder but still reachable here, because Java
            // lets an outer class access private members of its nested classes.
            holder.modifyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rapid repeat taps are dropped, so one rework request is not sent twice.
                    if (ViewUtil.isFastClick()) {
                        return;
                    }
                    // Rework needs the host's permission check to pass; the request is then chosen
                    // by task type and line-error state. Bus and bus-station tasks with
                    // isLineError set both use the line-error request. Subway tasks always use the
                    // subway request keyed by subway.id rather than taskID.
                    if (userTaskRequestPermission.checkPermission()) {
                        if (modifyModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                            if (modifyModel.isLineError == 0) {//未出现线路报错
                                requestTaskDoataNotPass(modifyModel.taskID);
                            } else {//线路报错
                                requestReportTaskDoataNotPass(modifyModel.taskID);
                            }
                        } else if (modifyModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                            requestTaskDoataNotPassSw(modifyModel.subway.id);
                        } else if (modifyModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                            if (modifyModel.isLineError == 0) {//未出现线路报错
                                requestTaskDoataNotPassBusStation(modifyModel.taskID);
                            } else {//线路报错
                                requestReportTaskDoataNotPass(modifyModel.taskID);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Pulls a rejected bus task back for rework. It posts qt re_collect_task, rebuilds the task
     * from the first content entry, and then, on the worker thread, restores its pictures, track
     * and stops. A nonzero errno or empty content produces no listener callback at all.
     */
    private void requestTaskDoataNotPass(String taskId) {
        BRMLoadingView.getInstance().showAtTime(55000);
        BRMHttpClient asyncHttpClient = new BRMHttpClient();
        HashMap params = new HashMap();
        params.put("qt", "re_collect_task");
        params.put("task_id", taskId);

        // Only qt and task_id are sent here, unlike the bus-station request, which also adds
        // token, city, position and version.
        BRMHttpRequest brmHttpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        BRMHttpResponseHandler brmHttpResponseHandler = new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject jsonObj) {
                try {
                    if (jsonObj != null) {
                        // getInt throws JSONException when errno is missing; the catch reports
                        // that as a failure with a null task.
                        int error_no = jsonObj.getInt("errno");
                        if (error_no == 0) {
                            JSONArray taskJson = jsonObj.getJSONArray("content");
                            if (taskJson != null && taskJson.length() > 0) {
                                // Only the first entry of content is used, even if the server
                                // returns more.
                                final BRMTaskModel taskModel = new BRMTaskModel(taskJson.getJSONObject(0), "re_collect_task");
                                // The file work runs on the single-thread executor. The listener
                                // callbacks below therefore arrive on that worker thread, not the
                                // main thread, and rework jobs run one after another.
                                threadPoolExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The response is applied only when it is for the task
                                        // that was tapped; a different taskID ends the job without
                                        // any callback.
                                        if (TextUtils.equals(taskModel.taskID, taskId)) {
                                            boolean taskHasSuccess = true;
                                            StringBuffer sb = new StringBuffer();
                                            boolean syncSuccess;
                                            //删除首尾站图片
                                            //首站照片
                                            syncSuccess = false;
                                            // Start-station pictures are required. The folder is
                                            // recreated, then each comma-separated URL is saved,
                                            // and the first failed save stops the loop.
                                            // syncSuccess ends true only if at least one save ran
                                            // and none failed.
                                            if (!TextUtils.isEmpty(taskModel.startPic)) {
                                                File file = new File(taskModel.trackStartPicPath());
                                                if (file.exists()) {
                                                    BRMSDCardUtils.deleteDir(file);
                                                }
                                                file.mkdirs();
                                                String[] picArray = taskModel.startPic.split(",");
                                                // A value made only of commas splits to an empty
                                                // array; for example "," gives length 0. That case
                                                // also counts as missing pictures.
                                                if (picArray.length > 0) {
                                                    for (String url : picArray) {
                                                        if (taskModel.savePic(url, taskModel.pathOfStartPic())) {
                                                            syncSuccess = true;
                                                        } else {
                                                            sb.append("首站图片下载失败");
                                                            syncSuccess = false;
                                                            break;
                                                        }
                                                    }
                                                } else {
                                                    syncSuccess = false;
                                                    sb.append("首站图片为空  ");
                                                }
                                            } else {
                                                syncSuccess = false;
                                                sb.append("首站图片为空  ");
                                            }
                                            if (!syncSuccess) {
                                                taskHasSuccess = false;
                                            }
                                            //末站照片
                                            syncSuccess = true;
                                            // End-station pictures are also required. An empty
                                            // endPic fails the task, and a failed download stops
                                            // the loop and adds its message.
                                            if (!TextUtils.isEmpty(taskModel.endPic)) {
                                                File file = new File(taskModel.trackEndPicPath());
                                                if (file.exists()) {
                                                    BRMSDCardUtils.deleteDir(file);
                                                }
                                                file.mkdirs();
                                                String[] picArray = taskModel.endPic.split(",");
                                                for (String url : picArray) {
                                                    if (taskModel.savePic(url, taskModel.pathOfEndPic())) {
                                                        syncSuccess = true;
                                                    } else {
                                                        sb.append("末站图片下载失败");
                                                        syncSuccess = false;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                syncSuccess = false;
                                                sb.append("末站图片为空  ");
                                            }
                                            if (!syncSuccess) {
                                                taskHasSuccess = false;
                                            }

                                            //中间站照片
                                            syncSuccess = true;
                                            // Mid-station pictures are optional: an empty midPic
                                            // map leaves syncSuccess true. Each entry's key
                                            // chooses the local file through pathOfMidPic.
                                            if (taskModel.midPic.size() > 0) {
                                                File file = new File(taskModel.trackMidPicPath());
                                                if (file.exists()) {
                                                    BRMSDCardUtils.deleteDir(file);
                                                }
                                                file.mkdirs();
                                                for (String key : taskModel.midPic.keySet()) {
                                                    if (taskModel.savePic(taskModel.midPic.get(key), taskModel.pathOfMidPic(key))) {
                                                        syncSuccess = true;
                                                    } else {
                                                        sb.append("中间站图片下载失败  ");
                                                        syncSuccess = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!syncSuccess) {
                                                taskHasSuccess = false;
                                            }
                                            //运营时间截图
                                            syncSuccess = true;
                                            // The operating-time picture is required. Its old
                                            // folder is removed before the downloads start, and
                                            // the first failed save stops the loop.
                                            if (!TextUtils.isEmpty(taskModel.timePic)) {
                                                File file = new File(taskModel.trackTimePicPath());
                                                if (file.exists()) {
                                                    BRMSDCardUtils.deleteDir(file);
                                                }
                                                String[] picArray = taskModel.timePic.split(",");
                                                for (String url : picArray) {
                                                    if (taskModel.savePic(url, taskModel.pathOfTimePic())) {
                                                        syncSuccess = true;
                                                    } else {
                                                        sb.append("运营时间照片下载失败  ");
                                                        syncSuccess = false;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                syncSuccess = false;
                                                sb.append("运营时间和运营票价照片为空  ");
                                            }
                                            if (!syncSuccess) {
                                                taskHasSuccess = false;
                                            }
                                            //票价截图
                                            if (!TextUtils.isEmpty(taskModel.pricePic)) {
                                                // The fare picture is optional, and nothing happens
                                                // when pricePic is empty. A failed download still
                                                // marks the whole rework as failed.
                                                File file = new File(taskModel.trackPricePicPath());
                                                if (file.exists()) {
                                                    BRMSDCardUtils.deleteDir(file);
                                                }
                                                String[] picArray = taskModel.pricePic.split(",");
                                                for (String pirurl : picArray) {
                                                    if (!taskModel.savePic(pirurl, taskModel.pathOfPricePic())) {
                                                        sb.append("报销票价信息照片下载失败  ");
                                                        taskHasSuccess = false;
                                                        break;
                                                    }
                                                }
                                            }
                                            //轨迹打回操作
                                            if (taskModel.rgeo.size() > 0) {
                                                // The returned track must be non-empty. The old
                                                // trail file is deleted first; then only valid
                                                // points with non-empty JSON are written through
                                                // appendTrackArrayList. A track of three points with
                                                // one invalid point therefore writes two entries.
                                                ArrayList<String> tmList = new ArrayList<String>();
                                                String filePath = taskModel.trackPath() + "trail";
                                                BRMSDCardUtils.deleteFile(filePath);
                                                for (BRMPoint p : taskModel.rgeo) {
                                                    if (p.isValid()) {
                                                        String json = taskModel.constructPointInfo(p);
                                                        if (json != null && !json.isEmpty()) {
                                                            tmList.add(json);
                                                        }
                                                    }
                                                }
                                                syncSuccess = taskModel.appendTrackArrayList(tmList);
                                                if (!syncSuccess) {
                                                    sb.append("轨迹写入异常,请重试  ");
                                                    taskHasSuccess = false;
                                                }
                                            } else {
                                                sb.append("轨迹打回为空  ");
                                                taskHasSuccess = false;
                                            }
                                            //已采站点信息
                                            if (taskModel.rstops.size() > 0) {
                                                // Collected stops must exist. Each stop needs a
                                                // valid point unless it is marked deleted
                                                // (deleteStatus 1), and one bad stop fails the task.
                                                for (BRMTaskModel.BRMStation station : taskModel.rstops) {
                                                    if (!station.sPoint.isValid() && !(station.deleteStatus == 1)) {
                                                        sb.append("已采集站点信息同步失败  ");
                                                        taskHasSuccess = false;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                sb.append("已采集站点信息同步失败  ");
                                                taskHasSuccess = false;
                                            }
                                            // Only a fully successful restore runs synchro before
                                            // the success callback. On failure, the collected
                                            // messages go to onNotPassClickFail and synchro is not
                                            // called.
                                            if (taskHasSuccess) {
                                                taskModel.synchro(mContext);
                                                if (null != mItemOnClickListener) {                                        //打回成功
                                                    mItemOnClickListener.onNotPassClickSucess(taskModel);
                                                }
                                            } else {
                                                if (null != mItemOnClickListener) {     //打回失败
                                                    mItemOnClickListener.onNotPassClickFail(taskModel, sb.toString());
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed response reports failure with a null task, so the listener must
                    // accept null here.
                    if (null != mItemOnClickListener) {     //打回失败
                        mItemOnClickListener.onNotPassClickFail(null, "请求异常，请重试");
                    }
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object responseString) {
                // Transport failures only show a toast; the item listener is not told.
                BRMToast.showToast(mContext, "网络异常，请稍后重试");
            }
        };
        asyncHttpClient.post(brmHttpRequest, brmHttpResponseHandler);
    }

    /**
     * Requests qt re_line_error_task for a task flagged with a line error. On errno 0 it only asks
     * the listener to refresh; it downloads nothing and shows no loading view. Other errno values
     * are ignored, and a parse error is only logged.
     */
    private void requestReportTaskDoataNotPass(String taskId) {
        BRMHttpClient asyncHttpClient = new BRMHttpClient();
        HashMap params = new HashMap();
        params.put("qt", "re_line_error_task");
        params.put("task_id", taskId);

        BRMHttpRequest brmHttpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        BRMHttpResponseHandler brmHttpResponseHandler = new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject jsonObj) {

                try {
                    if (jsonObj != null) {
                        int error_no = jsonObj.getInt("errno");
                        if (error_no == 0) {
                            // Called without a null check, so mItemOnClickListener must already be
                            // set.
                            mItemOnClickListener.refreshTask();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object responseString) {
                BRMToast.showToast(mContext, "网络异常，请稍后重试");
            }
        };
        asyncHttpClient.post(brmHttpRequest, brmHttpResponseHandler);
    }

    /**
     * Pulls back a subway task. It shows a blocking progress dialog and posts re_collect_task with
     * page_type 3. For each returned task it downloads the collect_file zip and unpacks it beside
     * the download before opening the task.
     */
    private void requestTaskDoataNotPassSw(String taskId) {
        // Stored in the shared field so the download callbacks can close it through
        // closeProgressDialog.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在下载数据");
        progressDialog.show();
        BRMHttpClient adduserqueueHttpClient = new BRMHttpClient();
        HashMap params = new HashMap();
        params.put("qt", "re_collect_task");
        params.put("task_id", taskId);
        params.put("page_type", "3");
        BRMHttpRequest brmHttpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        BRMHttpResponseHandler brmHttpResponseHandler = new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject jsonObj) {
                try {
                    if (jsonObj != null) {
                        int error_no = jsonObj.getInt("errno");
                        if (error_no == 0) {
                            JSONArray taskJson = jsonObj.getJSONArray("content");
                            if (taskJson != null && taskJson.length() > 0) {
                                List<BRMTaskModel> taskList = new ArrayList<>();
                                for (int i = 0; i < taskJson.length(); i++) {
                                    // Every content entry becomes a task, using the constructor
                                    // form with the true argument.
                                    BRMTaskModel taskModel = new BRMTaskModel(taskJson.getJSONObject(i), true);
                                    taskList.add(taskModel);
                                }
                                for (final BRMTaskModel taskModel : taskList) {
                                    // Any old archive at APP_SUBWAY_PATH plus subway.id plus
                                    // ".zip" is removed first, so the downloader writes a fresh
                                    // file at that path.
                                    File file1 = new File(BRMSDCardUtils.APP_SUBWAY_PATH + taskModel.subway.id + ".zip");
                                    if (file1.exists()) {
                                        BRMSDCardUtils.deleteDir(file1);
                                    }

                                    // A separate AsyncHttpClient is created per task, so each
                                    // archive downloads on its own. With several tasks, the first
                                    // download to finish already closes the progress dialog.
                                    AsyncHttpClient client = new AsyncHttpClient();

                                    client.get(taskModel.subway.collect_file, new FileAsyncHttpResponseHandler(new File(BRMSDCardUtils.APP_SUBWAY_PATH + taskModel.subway.id + ".zip")) {

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                                            BRMToast.showToast(mContext, "文件下载异常，请稍后重试!");
                                            closeProgressDialog();
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, File file) {
                                            closeProgressDialog();
                                            // Only HTTP 200 with an existing file is unpacked,
                                            // into the archive's own folder. An unzip error shows
                                            // a toast and the task is not opened.
                                            if (statusCode == 200 && file.exists()) {
                                                try {
                                                    ZipUtil.upZipFile(file, file.getParent());
                                                    // Opens the restored task through the same listener
                                                    // method as an ongoing tap, marked with the modify
                                                    // holder's name.
                                                    mItemOnClickListener.onOngoingItemClick(taskModel, FinishTaskModifyViewHolder.class.getSimpleName());
                                                } catch (Exception e) {
                                                    BRMToast.showToast(mContext, "网络异常，请稍后重试!");
                                                }
                                            } else {
                                                BRMToast.showToast(mContext, "网络异常，请稍后重试!");
                                            }

                                        }
                                    });
                                }
                            } else {
                                // Each early-exit path both shows a toast and closes the dialog,
                                // so an empty, rejected or malformed response does not leave the
                                // blocking dialog up.
                                BRMToast.showToast(mContext, "网络异常，请稍后重试!");
                                closeProgressDialog();
                            }
                        } else {
                            BRMToast.showToast(mContext, "网络异常，请稍后重试!");
                            closeProgressDialog();
                        }
                    } else {
                        BRMToast.showToast(mContext, "网络异常，请稍后重试!");
                        closeProgressDialog();
                    }
                } catch (Exception e) {
                    BRMToast.showToast(mContext, "网络异常，请稍后重试!");
                    closeProgressDialog();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object responseString) {
                BRMToast.showToast(mContext, "网络异常，请稍后重试");
                closeProgressDialog();
            }
        };
        adduserqueueHttpClient.post(brmHttpRequest, brmHttpResponseHandler);

    }

    /**
     * Dismisses only a dialog that is still showing and swallows any exception from dismiss. It
     * can be called more than once.
     */
    private void closeProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Pulls back a bus-station task. It posts re_collect_task with page_type 1 plus token, city,
     * version and the current position, with y as latitude and x as longitude. Then, on the worker
     * thread, it rebuilds each returned task's picture folders and local database and reports per
     * task.
     */
    private void requestTaskDoataNotPassBusStation(String taskId) {
        Log.d("requestTaskDoataNotPassBusStation", taskId + "");
        BRMLoadingView.getInstance().showAtTime(55000);
        BRMHttpClient adduserqueueHttpClient = new BRMHttpClient();
        HashMap params = new HashMap();
        params.put("qt", "re_collect_task");
        params.put("task_id", taskId);
        params.put("page_type", "1");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        // getCurrentLocation() is dereferenced directly, so a location must be available by the
        // time the modify button is tapped.
        params.put("y", BRMLocationManager.getInstance().getCurrentLocation().latitude + "");
        params.put("x", BRMLocationManager.getInstance().getCurrentLocation().longitude + "");
        params.put("version", BRMApplication.PROTOCOL_VERSION);

        BRMHttpRequest brmHttpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        BRMHttpResponseHandler brmHttpResponseHandler = new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject jsonObj) {
                try {
                    if (jsonObj != null) {
                        int error_no = jsonObj.getInt("errno");
                        if (error_no == 0) {
                            // Unlike the bus path, every content entry is restored. An empty array
                            // still schedules a job, and that job reports nothing.
                            JSONArray busStationReciveJson = jsonObj.getJSONArray("content");
                            List<BRMTaskModel> taskList = new ArrayList<>();
                            for (int i = 0; i < busStationReciveJson.length(); i++) {
                                BRMTaskModel taskModel = new BRMTaskModel(busStationReciveJson.getJSONObject(i));
                                taskList.add(taskModel);
                            }

                            // The job runs on the single-thread executor, so its callbacks arrive
                            // on the worker thread and queue behind any bus rework still running.
                            threadPoolExecutor.execute(() -> {
                                // 一旦失败，后续任务也按失败回调
                                boolean successAdd = true;
                                StringBuilder sb = new StringBuilder();

                                for (final BRMTaskModel taskModel : taskList) {
                                    // Each task gets APP_BUS_STATION_PATH plus taskID as its
                                    // folder, with image1 for station pictures and image2 for
                                    // surrounding pictures. Existing folders are deleted and then
                                    // recreated empty.
                                    File fileFatherPath = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + taskModel.taskID);
                                    File fileStation = new File(fileFatherPath, "image1");
                                    File fileAround = new File(fileFatherPath, "image2");
                                    if (fileFatherPath.exists()) {
                                        BRMSDCardUtils.deleteDir(fileFatherPath);
                                    }
                                    if (fileStation.exists()) {
                                        BRMSDCardUtils.deleteDir(fileStation);
                                    }
                                    if (fileAround.exists()) {
                                        BRMSDCardUtils.deleteDir(fileAround);
                                    }
                                    // The parent folder is created first, and it must exist before
                                    // the picture folders and bus_station.db are placed in it.
                                    fileFatherPath.mkdirs();
                                    fileStation.mkdirs();
                                    fileAround.mkdirs();
                                    List<String> stationPic = new ArrayList<>();
                                    List<String> aroundPic = new ArrayList<>();
                                    // Only bus_type 1 carries picture URLs to restore. Other types
                                    // get empty folders and empty image fields, and they still
                                    // succeed unless an earlier task failed.
                                    if (taskModel.bus_type == 1) {
                                        if (!taskModel.bus_station.isEmpty()) {
                                            stationPic.addAll(Arrays.asList(taskModel.bus_station.split(",")));
                                        }
                                        if (!taskModel.bus_stop.isEmpty()) {
                                            aroundPic.addAll(Arrays.asList(taskModel.bus_stop.split(",")));
                                        }
                                    }
                                    StringBuilder sbSavedStationPic = new StringBuilder();
                                    for (String url : stationPic) {
                                        // URLs containing "null" are skipped without counting as
                                        // failures or adding a local name.
                                        if (url.contains("null")) continue;
                                        // The local name is the URL from its last "bus" up to
                                        // ".png", with "/" turned into "_". Example:
                                        // ".../bus/ab/1.png" becomes "bus_ab_1.png". A URL without
                                        // "bus" or ".png" counts as a failed download.
                                        int busIdx = url.lastIndexOf("bus");
                                        int pngIdx = url.indexOf(".png");
                                        if (busIdx < 0 || pngIdx < busIdx) {
                                            successAdd = false;
                                            sb.append("站点图片下载失败");
                                            break;
                                        }
                                        String picInLocal = url.substring(busIdx, pngIdx) + ".png";
                                        picInLocal = picInLocal.replace("/", "_");
                                        sbSavedStationPic.append(picInLocal);
                                        sbSavedStationPic.append(",");
                                        // The local name is recorded before the download, so a
                                        // failed save still leaves its name in the list. The first
                                        // failure stops the station loop.
                                        if (!taskModel.savePic(url, new File(fileStation, picInLocal).getAbsolutePath())) {
                                            successAdd = false;
                                            sb.append("站点图片下载失败");
                                            break;
                                        }
                                    }

                                    StringBuilder sbSavedAroundPic = new StringBuilder();
                                    for (String url : aroundPic) {
                                        // Surrounding pictures use the same naming, but a bad URL
                                        // or failed save does not stop the loop, so the remaining
                                        // pictures are still tried.
                                        if (url.contains("null")) continue;
                                        int busIdx = url.lastIndexOf("bus");
                                        int pngIdx = url.indexOf(".png");
                                        if (busIdx < 0 || pngIdx < busIdx) {
                                            successAdd = false;
                                            sb.append("周边图片下载失败");
                                            continue;
                                        }
                                        String picInLocal = url.substring(busIdx, pngIdx) + ".png";
                                        picInLocal = picInLocal.replace("/", "_");
                                        sbSavedAroundPic.append(picInLocal);
                                        sbSavedAroundPic.append(",");
                                        if (!taskModel.savePic(url, new File(fileAround, picInLocal).getAbsolutePath())) {
                                            successAdd = false;
                                            sb.append("周边图片下载失败");
                                        }
                                    }
                                    // Drops the trailing comma: names a and b collected as "a,b,"
                                    // become "a,b". With no names, the field becomes the empty
                                    // string.
                                    taskModel.bus_station_img = sbSavedStationPic.length() > 0 ? sbSavedStationPic.substring(0, sbSavedStationPic.length() - 1) : "";
                                    taskModel.bus_stop_img = sbSavedAroundPic.length() > 0 ? sbSavedAroundPic.substring(0, sbSavedAroundPic.length() - 1) : "";
                                    // The task database is created and seeded with the task only
                                    // when the file does not exist yet. An IOException is logged,
                                    // and the task is still reported below.
                                    File file = new File(fileFatherPath, "bus_station.db");
                                    if (!file.exists()) {
                                        try {
                                            file.createNewFile();
                                            BusStationDBHelper busStationDBHelper = new BusStationDBHelper(BRMSDCardUtils.APP_BUS_STATION_PATH + taskModel.taskID + "/bus_station.db",
                                                    mContext);
                                            busStationDBHelper.createTable();
                                            busStationDBHelper.initData(taskModel);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Called once per task on the worker thread, without a null
                                    // check on the listener.
                                    if (successAdd) {
                                        mItemOnClickListener.onNotPassClickSucess(taskModel);
                                    } else {
                                        mItemOnClickListener.onNotPassClickFail(taskModel, sb.toString());
                                    }
                                }
                            });

                        }
                    }
                } catch (JSONException e) {
                    if (null != mItemOnClickListener) {     //打回失败
                        mItemOnClickListener.onNotPassClickFail(null, "请求异常，请重试");
                    }
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object responseString) {
                BRMToast.showToast(mContext, "网络异常，请稍后重试");
            }
        };
        adduserqueueHttpClient.post(brmHttpRequest, brmHttpResponseHandler);
    }

    volatile int timeCount = 4;

    /**
     * A single worker thread with a bounded queue of 1000 jobs, so rework jobs run strictly one at
     * a time in submission order. Core threads do not time out by default, so the worker stays
     * alive between jobs. Under the default policy, a job arriving while the queue is full is
     * rejected with RejectedExecutionException.
     */
    ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0L,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(1000));


    /**
     * Header and footer views arrive already built, so they are wrapped in a plain holder with no
     * binding.
     */
    @Override
    public RecyclerView.ViewHolder onCreateHeaderHolder(ViewGroup parent, View view) {
        return new BaseViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterHolder(ViewGroup parent, View view) {
        return new BaseViewHolder(view);
    }

    /**
     * 正在进行中的Item的ViewHolder
     */
    class OngoingTaskViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitleTV;              //输入标题
        private TextView mTitleTagTV;              //站点类型
        private View mLLSubTitle;
        private TextView tvVieLineTitle;
        private TextView mSubTitle;             //输入副标题1
        private TextView mSubTitle1;             //输入副标题1
        private TextView mSubTitle2;             //输入副标题2
        private TextView mSubTitle3;             //输入副标题3
        private TextView mDistance;             //距离内容
        private TextView mGift;                 //积分x1.5
        private LinearLayout llBusLineStopContainer;
        private TextView mType;                 //进行中
        private TextView mStops;                //已采集1/20站 5%
        private TextView mExpTime;              //过期时间，任务标签
        private TextView mTaskActivity;         //任务活动标签
        private Button mButton;                 //任务标签，进行中红色按钮
        private TextView mFailAudit;            //审核失败原因
        private TextView taskType;
        private TextView taskNavigation;
        private TextView task_report;
        private TextView taskDiscard;
        private ImageView ivTaskPriority;
        public RelativeLayout itemContent;
        /**
         * Group header shown above the first row of each pack. onBindBRMViewHolder decides its
         * visibility after setContent has run.
         */
        private RelativeLayout packHead;
        private TextView title;
        private TextView taskSubTitle;
        private TextView taskDistance;
        private TextView taskGift;
        private TextView taskStationCount;

        /**
         * Looks up every child view once, so binding only sets text, visibility and listeners.
         */
        public OngoingTaskViewHolder(View itemView) {
            super(itemView);
            mTitleTV = (TextView) itemView.findViewById(R.id.user_task_title);
            mTitleTagTV = itemView.findViewById(R.id.user_task_title_tag);
            mLLSubTitle = itemView.findViewById(R.id.ll_sub_title);
            tvVieLineTitle = itemView.findViewById(R.id.tv_vie_line_title);
            mSubTitle = (TextView) itemView.findViewById(R.id.user_task_sub_title);
            mSubTitle1 = (TextView) itemView.findViewById(R.id.user_task_sub_title1);
            mSubTitle2 = (TextView) itemView.findViewById(R.id.user_task_sub_title2);
            mSubTitle3 = (TextView) itemView.findViewById(R.id.user_task_sub_title3);
            mDistance = (TextView) itemView.findViewById(R.id.user_task_distance);
            mGift = (TextView) itemView.findViewById(R.id.user_task_gift);
            llBusLineStopContainer = (LinearLayout) itemView.findViewById(R.id.third_content);
            mType = (TextView) itemView.findViewById(R.id.user_task_type);
            mStops = (TextView) itemView.findViewById(R.id.user_task_station_count);
            mExpTime = (TextView) itemView.findViewById(R.id.user_task_exp_time);
            mTaskActivity = (TextView) itemView.findViewById(R.id.tv_task_activity);
            mButton = (Button) itemView.findViewById(R.id.user_task_btn);
            mFailAudit = (TextView) itemView.findViewById(R.id.user_fail_task_audit);
            taskType = (TextView) itemView.findViewById(R.id.my_task_type);
            taskNavigation = (TextView) itemView.findViewById(R.id.task_navigation);
            task_report = (TextView) itemView.findViewById(R.id.task_report);
            taskDiscard = (TextView) itemView.findViewById(R.id.task_discard);
            ivTaskPriority = itemView.findViewById(R.id.iv_high_priority);
            packHead = (RelativeLayout) itemView.findViewById(R.id.group_head);
            title = (TextView) itemView.findViewById(R.id.pack_name);
            taskSubTitle = (TextView) itemView.findViewById(R.id.task_sub_title);
            taskDistance = (TextView) itemView.findViewById(R.id.task_distance);
            taskGift = (TextView) itemView.findViewById(R.id.task_gift);
            taskStationCount = (TextView) itemView.findViewById(R.id.task_station_count);
            itemContent = (RelativeLayout) itemView.findViewById(R.id.item_content);
        }

        /**
         * Builds a bus title from name plus the part of fullBusName after its last hyphen, minus
         * the final character. For "12-East Gate)" and name "12", the result is "12" followed by
         * the bracketed destination label wrapping "East Gate". Without a hyphen, the whole string
         * except its last character is used. name becomes part of the format pattern, so a % in it
         * is read as a format specifier.
         */
        private String getTitle(String fullBusName, String name) {
            if (TextUtils.isEmpty(fullBusName)) {
                return name;
            }
            String tadName = fullBusName.substring(fullBusName.lastIndexOf("-") + 1, fullBusName.length() - 1);
            return String.format(name + "(开往%s)", tadName);
        }

        /**
         * Binds one ongoing card. The upload label and the navigation, report and discard controls
         * are reset first because holders are reused across task types. Each branch then shows
         * only what its type needs.
         */
        public void setContent(final BRMTaskModel task) {
            //1. 组包
            title.setText(task.packName);
            taskSubTitle.setText(task.getGroupStationDesc());
            taskDistance.setText(task.getDistanceDesc());
            taskStationCount.setText(task.getGroupTaskCount());
            taskGift.setText(task.getGiftGroupDesc());
            taskType.setText(task.getTaskType());
            mButton.setText("上传");
            taskNavigation.setVisibility(View.GONE);
            task_report.setVisibility(View.GONE);
            taskDiscard.setVisibility(View.GONE);
            //3.独立公交任务
            if (task.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                // Bus tasks show all three actions, and the report action passes group 0 to
                // onReportListener.
                taskNavigation.setVisibility(View.VISIBLE);
                llBusLineStopContainer.setVisibility(View.VISIBLE);
                taskNavigation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onNavigationListener != null) {
                            onNavigationListener.onNavigationClick(task);
                        }
                    }
                });
                task_report.setVisibility(View.VISIBLE);
                task_report.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        StatService.onEvent(BRMApplication.getInstance(), "10405", "我的任务列表-线路报错按钮点击", 1);
                        if (onReportListener != null) {
                            onReportListener.onReportClick(task.taskID, 0);
                        }
                    }
                });
                taskDiscard.setVisibility(View.VISIBLE);
                taskDiscard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Discarding asks for confirmation, and for a pack task the message warns
                        // that the whole pack is given up. The confirm button needs both a
                        // connection and an item listener; if either is missing it shows the
                        // no-network toast.
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setIcon(android.R.drawable.ic_popup_sync);
                        builder.setTitle("放弃任务");
                        builder.setMessage(task.packId == 0 ? "确定要放弃该任务？" : "此任务为包任务，确定要放弃整个任务包任务？");
                        builder.setCancelable(true);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StatService.onEvent(BRMApplication.getInstance(), "10406", "我的任务列表-放弃任务按钮点击", 1);
                                if (BMNetworkUtil.isNetworkConnected(mContext) && mItemOnClickListener != null) {
                                    //放弃任务增加loading
                                    BRMLoadingView.getInstance().show();
                                    mItemOnClickListener.onGiveUpClick(task);
                                } else {
                                    //无网络时的引导提示
                                    BRMToast.showToast(mContext, R.string.no_net_tip);
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });
                mTitleTV.setText(getTitle(task.getTaskFullName(), task.title));
                mSubTitle.setVisibility(View.VISIBLE);
                mSubTitle.setText(task.getStationDesc());
                mDistance.setText(task.getDistanceDesc());
                mGift.setText(task.getGiftDesc());
                mType.setText(task.getTypeDesc());
                // The progress line shows collected stops over userStopCount() and a percentage,
                // for example "已采5/20站 25%" when the model reports 5, 20 and 25.
                mStops.setText("已采" + task.getHasCollect() + "/" + task.userStopCount() + "站 " + task.getProccess() + "%");
                // A green button marks 100 percent collected and a gray one anything less. This
                // check is separate from getProccessUpload(), which the upload tap checks.
                if (task.getProccess() == 100) {
                    mButton.setBackgroundResource(R.drawable.button_border_green_style);
                } else {
                    mButton.setBackgroundResource(R.drawable.button_border_gray_style);
                }
                if (!TextUtils.isEmpty(task.expTime)) {
                    mExpTime.setText(task.expTime + "过期");
                }
                if (!TextUtils.isEmpty(task.taskActivity)) {
                    mTaskActivity.setText(task.getTaskActivity());
                } else {
                    mTaskActivity.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(task.auditNote)) {
                    mFailAudit.setVisibility(View.VISIBLE);
                    mFailAudit.setText(task.auditNote);
                } else {
                    mFailAudit.setVisibility(View.GONE);
                }
                //百分比进度条
                if (task.progress != 0) {
                    mButton.setText(String.format("%d%%", task.progress));
                }
                tvVieLineTitle.setVisibility(View.GONE);
                mTitleTagTV.setVisibility(View.GONE);
                mSubTitle1.setVisibility(View.GONE);
                mSubTitle2.setVisibility(View.GONE);
                mSubTitle3.setVisibility(View.GONE);
                // Priority "A" shows the marker. INVISIBLE rather than GONE keeps the marker's
                // space, so the layout does not shift between rows.
                if ("A".equals(task.getTaskPriority())) {
                    ivTaskPriority.setVisibility(View.VISIBLE);
                } else {
                    ivTaskPriority.setVisibility(View.INVISIBLE);
                }
            }
            //4. 公交站牌任务
            else if (task.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                // Bus-station cards hide the stop container and every subtitle first, then show
                // one subtitle per route line below.
                llBusLineStopContainer.setVisibility(View.GONE);
                mSubTitle.setVisibility(View.GONE);
                mSubTitle1.setVisibility(View.GONE);
                mSubTitle2.setVisibility(View.GONE);
                mSubTitle3.setVisibility(View.GONE);
                taskNavigation.setVisibility(View.VISIBLE);
                taskNavigation.setOnClickListener(v -> {
                    if (onNavigationListener != null) {
                        onNavigationListener.onNavigationClick(task);
                    }
                });
                task_report.setVisibility(View.VISIBLE);
                task_report.setOnClickListener(v -> {

                    StatService.onEvent(BRMApplication.getInstance(), "10405", "我的任务列表-线路报错按钮点击", 1);
                    if (onReportListener != null) {
                        // Same report action as for bus tasks, but with group 1.
                        onReportListener.onReportClick(task.taskID, 1);
                    }
                });
                taskDiscard.setVisibility(View.VISIBLE);
                taskDiscard.setOnClickListener(v -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setIcon(android.R.drawable.ic_popup_sync);
                    builder.setTitle("放弃任务");
                    builder.setMessage(task.packId == 0 ? "确定要放弃该任务？" : "此任务为包任务，确定要放弃整个任务包任务？");
                    builder.setCancelable(true);
                    builder.setCancelable(true);
                    builder.setPositiveButton("确定", (dialog, which) -> {
                        StatService.onEvent(BRMApplication.getInstance(), "10406", "我的任务列表-放弃任务按钮点击", 1);
                        if (BMNetworkUtil.isNetworkConnected(mContext) && mItemOnClickListener != null) {
                            //放弃任务增加loading
                            BRMLoadingView.getInstance().show();
                            mItemOnClickListener.onGiveUpClick(task);
                        } else {
                            //无网络时的引导提示
                            BRMToast.showToast(mContext, R.string.no_net_tip);
                        }
                    });
                    builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                    builder.show();

                });
                mTitleTV.setText(task.title);
                mTitleTagTV.setVisibility(View.VISIBLE);
                mTitleTagTV.setText(task.busStationType);
                // Route lines come from getBusStationLine() split on ";". "A;B;C;D" gives four
                // lines and a label count of 4; the first three become subtitle text and a fourth
                // subtitle view is made visible.
                String[] busLines = new String[0];
                if (!TextUtils.isEmpty(task.getBusStationLine())) {
                    busLines = task.getBusStationLine().split(";");
                }
                tvVieLineTitle.setText(String.format("途径路线%d条", busLines.length));
                // A one-element array, so the posted lambdas can set it. It becomes true once any
                // shown subtitle ends in an ellipsis.
                final boolean[] endEllipsized = new boolean[1];
                if (busLines.length >= 1) {
                    mSubTitle.setVisibility(View.VISIBLE);
                    mSubTitle.setText(busLines[0]);
                    // Posted so it runs after layout, when getLayout() exists and the ellipsis
                    // count of the last line is known. Before layout, getLayout() can be null,
                    // which the check covers.
                    mSubTitle.post(() -> {
                        if (mSubTitle.getLayout() != null
                                && mSubTitle.getLayout().getEllipsisCount(mSubTitle.getLineCount() - 1) > 0) {
                            endEllipsized[0] = true;
                        }
                    });
                }
                if (busLines.length >= 2) {
                    mSubTitle1.setVisibility(View.VISIBLE);
                    mSubTitle1.setText(busLines[1]);
                    mSubTitle1.post(() -> {
                        if (mSubTitle1.getLayout() != null
                                && mSubTitle1.getLayout().getEllipsisCount(mSubTitle1.getLineCount() - 1) > 0) {
                            endEllipsized[0] = true;
                        }
                    });
                }
                if (busLines.length >= 3) {
                    mSubTitle2.setVisibility(View.VISIBLE);
                    mSubTitle2.setText(busLines[2]);
                    mSubTitle2.post(() -> {
                        if (mSubTitle2.getLayout() != null
                                && mSubTitle2.getLayout().getEllipsisCount(mSubTitle2.getLineCount() - 1) > 0) {
                            endEllipsized[0] = true;
                        }
                    });
                }
                if (busLines.length >= 4) {
                    mSubTitle3.setVisibility(View.VISIBLE);

                }
                final String[] finalBusLines = busLines;
                // Tapping the first subtitle opens a full-width popup listing every route line,
                // but only when there are at least three lines or a line was cut off. Tapping an
                // entry just closes it; with two short lines nothing opens.
                mSubTitle.setOnClickListener(v -> {
                    if (finalBusLines.length >= 3 || endEllipsized[0]) {
                        ListPopupWindow listPopupWindow = new ListPopupWindow(mContext);
                        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, R.layout.simple_list_item1, finalBusLines);
                        listPopupWindow.setAdapter(arrayAdapter);
                        listPopupWindow.setWidth(ListPopupWindow.MATCH_PARENT);
                        listPopupWindow.setHeight(ListPopupWindow.WRAP_CONTENT);
                        listPopupWindow.setOnItemClickListener((parent, view, position, id) -> listPopupWindow.dismiss());
                        listPopupWindow.setAnchorView(mLLSubTitle);
                        listPopupWindow.setModal(true);
                        listPopupWindow.show();
                    }
                });

                mDistance.setText(task.getDistanceDesc());
                mGift.setText(task.getGiftDesc());
                // Bus-station cards have no type or stop count, so both are cleared to remove text
                // left from a reused holder.
                mType.setText("");
                mStops.setText("");
                if (task.getProccess() == 100) {
                    mButton.setBackgroundResource(R.drawable.button_border_green_style);
                } else {
                    mButton.setBackgroundResource(R.drawable.button_border_gray_style);
                }
                if (!TextUtils.isEmpty(task.expTime)) {
                    mExpTime.setText(task.expTime + "过期");
                }
                if (!TextUtils.isEmpty(task.taskActivity)) {
                    mTaskActivity.setText(task.getTaskActivity());
                } else {
                    mTaskActivity.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(task.auditNote)) {
                    mFailAudit.setVisibility(View.VISIBLE);
                    mFailAudit.setText(task.auditNote);
                } else {
                    mFailAudit.setVisibility(View.GONE);
                }
                if ("A".equals(task.getTaskPriority())) {
                    ivTaskPriority.setVisibility(View.VISIBLE);
                } else {
                    ivTaskPriority.setVisibility(View.INVISIBLE);
                }


            } else {
                //5. 地铁任务
                llBusLineStopContainer.setVisibility(View.VISIBLE);
                // Subway tasks get only the discard action, without the pack warning; navigation
                // and report stay hidden from the reset above.
                taskDiscard.setVisibility(View.VISIBLE);
                taskDiscard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setIcon(android.R.drawable.ic_popup_sync);
                        builder.setTitle("放弃任务");
                        builder.setMessage("确定要放弃该任务？");
                        builder.setCancelable(true);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                StatService.onEvent(BRMApplication.getInstance(), "10406", "我的任务列表-放弃任务按钮点击", 1);
                                if (BMNetworkUtil.isNetworkConnected(mContext) && mItemOnClickListener != null) {
                                    //放弃任务增加loading
                                    BRMLoadingView.getInstance().show();
                                    mItemOnClickListener.onGiveUpClick(task);
                                } else {
                                    //无网络时的引导提示
                                    BRMToast.showToast(mContext, R.string.no_net_tip);
                                }
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });
                BRMTaskModel.Subway subway = task.subway;
                tvVieLineTitle.setVisibility(View.GONE);
                // Type-2 subway tasks append getGates() to the station name. task.subway must be
                // non-null in this branch.
                mTitleTV.setText(subway.station_name + (task.subway.type == 2 ? task.getGates() : ""));
                mSubTitle.setVisibility(View.VISIBLE);
                mSubTitle.setText("");
                mDistance.setText(task.getDistanceDescSw());
                mGift.setText(task.getGiftSw());
                mType.setText("线路");
                mStops.setText(task.getStopsString());
                if (task.getProccess() == 100) {
                    mButton.setBackgroundResource(R.drawable.button_border_green_style);
                } else {
                    mButton.setBackgroundResource(R.drawable.button_border_gray_style);
                }
                //不一定有过期时间
                if (!TextUtils.isEmpty(subway.expTime)) {
                    // The expired marker is appended only when isHasExpSw() is true; an empty
                    // expTime leaves the view's text as it was.
                    mExpTime.setText(subway.expTime + "过期" + (task.isHasExpSw() ? Html.fromHtml("<font color=\"#f1524b\">已过期</font>") : ""));
                }
                if (!TextUtils.isEmpty(subway.auditNote)) {
                    mFailAudit.setVisibility(View.VISIBLE);
                    mFailAudit.setText(subway.auditNote);
                } else {
                    mFailAudit.setVisibility(View.GONE);
                }
            }
            //百分比进度条
            if (task.progress != 0) {
                // Runs for every task type. A non-zero progress replaces the upload label with a
                // percentage, so 40 shows as "40%", where %% is the literal percent sign.
                mButton.setText(String.format("%d%%", task.progress));
            }
        }
    }


    /**
     * 已完成任务的ViewHolder
     */
    static class FinishTaskViewHolder extends RecyclerView.ViewHolder {
        private TextView packName;
        private TextView packInfo;
        private TextView mTitleTV;              //输入标题
        private TextView mSubTitle;             //输入副标题
        private TextView mGift;                 //积分x1.5
        private TextView mType;                 //进行中
        private TextView mStops;                //已采集1/20站
        private TextView mUploadTime;           //上传时间
        private TextView mProccess;
        private TextView mFailAudit;             //审核失败原因
        private TextView mTaskActivity;         //任务活动标签

        /**
         * Static, so it has no access to adapter state; all its content comes from the task passed
         * to setContent.
         */
        public FinishTaskViewHolder(View itemView) {
            super(itemView);
            mTitleTV = (TextView) itemView.findViewById(R.id.user_finish_task_title);
            mSubTitle = (TextView) itemView.findViewById(R.id.user_finish_task_sub_title);
            mGift = (TextView) itemView.findViewById(R.id.user_finish_task_gift);
            mType = (TextView) itemView.findViewById(R.id.user_finish_task_type);
            mStops = (TextView) itemView.findViewById(R.id.user_finish_task_station_count);
            mUploadTime = (TextView) itemView.findViewById(R.id.user_finish_task_upload_time);
            mProccess = (TextView) itemView.findViewById(R.id.user_finish_task_proccess);
            mFailAudit = (TextView) itemView.findViewById(R.id.user_modify_task_audit);
            mTaskActivity = (TextView) itemView.findViewById(R.id.tv_task_activity);
            packName = (TextView) itemView.findViewById(R.id.pack_name);
            packInfo = (TextView) itemView.findViewById(R.id.pack_info);
        }

        /**
         * Bus tasks show pack name and info only when packId is non-zero, while subway tasks
         * always hide them.
         */
        public void setContent(final BRMTaskModel task) {
            if (task.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                if (task.packId == 0) {
                    packName.setVisibility(View.GONE);
                    packInfo.setVisibility(View.GONE);
                } else {
                    packName.setVisibility(View.VISIBLE);
                    packInfo.setVisibility(View.VISIBLE);
                    packName.setText(task.getPackName());
                    packInfo.setText(task.getGroupInfo());
                }
                mTitleTV.setText(task.title);
                mSubTitle.setText(task.getStationDesc());
                mGift.setText(task.getGiftDesc());
                mType.setText(task.getTypeDesc());
                mStops.setText(task.getStopsDesc());
                // An upload time longer than 15 characters is shown as its first 10 characters
                // plus the upload label. Shorter or null values leave the view unchanged.
                if (task.uploadTime != null && task.uploadTime.length() > 15) {
                    mUploadTime.setText(task.uploadTime.substring(0, 10) + " 上传");
                }
                mProccess.setText(task.getTaskProccessDesc());
                // The audit note shows when it is present and the task either is not in the passed
                // state or passed with a line error.
                if (!TextUtils.isEmpty(task.auditNote) && (task.status != BRMTaskModel.TaskStatus.TASK_STATUS_VERIFY_PASS
                        || task.isLineError == 1)) {
                    mFailAudit.setVisibility(View.VISIBLE);
                    mFailAudit.setText(task.auditNote);
                } else {
                    mFailAudit.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(task.taskActivity)) {
                    mTaskActivity.setText(task.getTaskActivity());
                } else {
                    mTaskActivity.setVisibility(View.GONE);
                }
            } else if (task.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                BRMTaskModel.Subway subway = task.subway;
                mTitleTV.setText(subway.station_name + (task.subway.type == 2 ? task.getGates() : ""));
                mSubTitle.setText("");
                mGift.setText(task.getGiftSw());
                mType.setText("线路");
                mStops.setText(task.getStopsString());
                if (subway.uploadTime != null && subway.uploadTime.length() > 15) {
                    mUploadTime.setText(subway.uploadTime.substring(0, 10) + " 上传");
                }
                mProccess.setText(task.getTaskProccessDescSw());
                // Subway audit notes show unless subway.status is 3, the passed state used by the
                // filters.
                if (!TextUtils.isEmpty(subway.auditNote) && task.subway.status != 3) {
                    mFailAudit.setVisibility(View.VISIBLE);
                    mFailAudit.setText(task.subway.auditNote);
                } else {
                    mFailAudit.setVisibility(View.GONE);
                }
                packName.setVisibility(View.GONE);
                packInfo.setVisibility(View.GONE);
            } else {
                mTitleTV.setText(task.title);
                // Bus-station finished rows use the route-line string as subtitle.
                mSubTitle.setText(task.getBusStationLine());
                mGift.setText(task.getGiftDesc());
                mType.setText(task.getTypeDesc());
                mStops.setText(task.getStopsDesc());
                if (task.uploadTime != null && task.uploadTime.length() > 15) {
                    mUploadTime.setText(task.uploadTime.substring(0, 10) + " 上传");
                }
                mProccess.setText(task.getTaskProccessDesc());
                // Bus-station notes hide once the task has passed; there is no line-error
                // exception in this branch.
                if (!TextUtils.isEmpty(task.auditNote) && task.status != BRMTaskModel.TaskStatus.TASK_STATUS_VERIFY_PASS) {
                    mFailAudit.setVisibility(View.VISIBLE);
                    mFailAudit.setText(task.auditNote);
                } else {
                    mFailAudit.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(task.taskActivity)) {
                    mTaskActivity.setText(task.getTaskActivity());
                } else {
                    mTaskActivity.setVisibility(View.GONE);
                }

            }
        }
    }

    /**
     * 已完成任务的ViewHolder
     * 审核不通过，修改报错的相关model数据
     */
    public static class FinishTaskModifyViewHolder extends RecyclerView.ViewHolder {
        private TextView packName;
        private TextView packInfo;
        private TextView mTitleTV;              //输入标题
        private TextView mSubTitle;             //输入副标题
        private TextView mGift;                 //积分x1.5
        private TextView mType;                 //进行中
        private TextView mStops;                //已采集1/20站
        private TextView mExperieTime;           //过期时间
        private TextView mProccess;
        private TextView mFailAudit;             //审核失败原因
        private TextView mTaskActivity;         //任务活动标签
        private TextView modifyBtn;             //修改按钮

        /**
         * Public and static. The adapter reads modifyBtn from it, and requestTaskDoataNotPassSw
         * uses its class name as the holder tag.
         */
        public FinishTaskModifyViewHolder(View itemView) {
            super(itemView);
            mTitleTV = (TextView) itemView.findViewById(R.id.user_finish_task_title);
            mSubTitle = (TextView) itemView.findViewById(R.id.user_finish_task_sub_title);
            mGift = (TextView) itemView.findViewById(R.id.user_finish_task_gift);
            mType = (TextView) itemView.findViewById(R.id.user_finish_task_type);
            mStops = (TextView) itemView.findViewById(R.id.user_finish_task_station_count);
            mExperieTime = (TextView) itemView.findViewById(R.id.user_finish_task_modify_time);
            mProccess = (TextView) itemView.findViewById(R.id.user_finish_task_proccess);
            mFailAudit = (TextView) itemView.findViewById(R.id.user_modify_task_audit);
            mTaskActivity = (TextView) itemView.findViewById(R.id.tv_task_activity);
            modifyBtn = (TextView) itemView.findViewById(R.id.user_modify_task_btn);
            packName = (TextView) itemView.findViewById(R.id.pack_name);
            packInfo = (TextView) itemView.findViewById(R.id.pack_info);
        }

        /**
         * Mirrors FinishTaskViewHolder, but shows the expiry description instead of the upload
         * time. It uses getTaskExprieTimeDesc() or its subway form, and only when the raw expiry
         * is longer than 15 characters.
         */
        public void setContent(final BRMTaskModel task) {
            if (task.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                if (task.packId == 0) {
                    packName.setVisibility(View.GONE);
                    packInfo.setVisibility(View.GONE);
                } else {
                    packName.setVisibility(View.VISIBLE);
                    packInfo.setVisibility(View.VISIBLE);
                    packName.setText(task.getPackName());
                    packInfo.setText(task.getGroupInfo());
                }
                mTitleTV.setText(task.title);
                mSubTitle.setText(task.getStationDesc());
                mGift.setText(task.getGiftDesc());
                mType.setText(task.getTypeDesc());
                mStops.setText(task.getStopsDesc());
                if (task.expTime != null && task.expTime.length() > 15) {
                    mExperieTime.setText(task.getTaskExprieTimeDesc());
                }
                mProccess.setText(task.getTaskProccessDesc());
                // The audit note is shown whenever it is present, since getViewType sends only
                // needs-modification tasks to this layout.
                if (!TextUtils.isEmpty(task.auditNote)) {
                    mFailAudit.setVisibility(View.VISIBLE);
                    mFailAudit.setText(task.auditNote);
                }
                if (!TextUtils.isEmpty(task.taskActivity)) {
                    mTaskActivity.setText(task.getTaskActivity());
                } else {
                    mTaskActivity.setVisibility(View.GONE);
                }
            } else if (task.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                BRMTaskModel.Subway subway = task.subway;
                mTitleTV.setText(subway.station_name + (task.subway.type == 2 ? task.getGates() : ""));
                mSubTitle.setText("");
                mGift.setText(task.getGiftSw());
                mType.setText("线路");
                mStops.setText(task.getStopsString());
                if (subway.expTime != null && subway.expTime.length() > 15) {
                    mExperieTime.setText(task.getTaskExprieTimeDescSw());
                }
                mProccess.setText(task.getTaskProccessDescSw());
                if (!TextUtils.isEmpty(subway.auditNote)
                ) {
                    mFailAudit.setVisibility(View.VISIBLE);
                    mFailAudit.setText(subway.auditNote);
                }
            } else {
                // Bus-station rows here use getStationDesc(), unlike the finished layout, which
                // shows the route-line string.
                mTitleTV.setText(task.title);
                mSubTitle.setText(task.getStationDesc());
                mGift.setText(task.getGiftDesc());
                mType.setText(task.getTypeDesc());
                mStops.setText(task.getStopsDesc());
                if (task.expTime != null && task.expTime.length() > 15) {
                    mExperieTime.setText(task.getTaskExprieTimeDesc());
                }
                mProccess.setText(task.getTaskProccessDesc());
                if (!TextUtils.isEmpty(task.auditNote)) {
                    mFailAudit.setVisibility(View.VISIBLE);
                    mFailAudit.setText(task.auditNote);
                }
                if (!TextUtils.isEmpty(task.taskActivity)) {
                    mTaskActivity.setText(task.getTaskActivity());
                } else {
                    mTaskActivity.setVisibility(View.GONE);
                }
            }
        }
    }

    public void setmItemOnClickListener(UserTaskItemOnClickListener mItemOnClickListener) {
        this.mItemOnClickListener = mItemOnClickListener;
    }

    /**
     * Builds the displayed list. When collapsed, it keeps the first three ongoing tasks and the
     * fourth ongoing task as the show-more row, and drops later ongoing tasks. Finished tasks
     * are always kept. It then inserts an empty placeholder at 0 if the first row is not ongoing,
     * and sets isNoFinishTask from the last row.
     */
    private List<BRMTaskModel> handleTaskData(List<BRMTaskModel> oldTaskData) {
        // Collapsing applies only while the ongoing section is closed. Only the bus-side status
        // counts as ongoing in the loop, and subway.status is not consulted there.
        boolean hiddenMoreTask;
        switch (mOngoingState) {
            case ONGOING_STTE_OPEN:
                hiddenMoreTask = false;
                break;
            default:
                hiddenMoreTask = true;
                break;
        }
        List<BRMTaskModel> newTaskData = new ArrayList<BRMTaskModel>();
        int ongoingIndex = 0;
        for (int i = 0; i < oldTaskData.size(); i++) {
            BRMTaskModel task = oldTaskData.get(i);
            boolean isOngoing = task.status == BRMTaskModel.TaskStatus.TASK_STATUS_ON_GOING;
            //只关注,进行中任务
            if (hiddenMoreTask && ongoingIndex >= ONGING_NUM && isOngoing) {
                // Trace for statuses O,O,O,O,O,F while closed: the first three ongoing tasks are
                // added and the counter reaches 3. The fourth is added as the show-more row and
                // the counter becomes 4. The fifth is skipped by continue, and F is added, giving
                // O,O,O,O,F.
                if (ongoingIndex == (ONGING_NUM)) {//只添加一个标记
                    newTaskData.add(task);
                } else {
                    continue;
                }
            } else {
                newTaskData.add(task);
            }
            if (isOngoing) {
                ongoingIndex++;
            }
        }

        //默认有进行中的任务
        if (newTaskData.size() > 0) {
            // The placeholder has no taskID or subway and is inserted at 0 when the first kept
            // task is not ongoing. For subway tasks the test is subway.status 1, so subway must be
            // non-null.
            BRMTaskModel firstTask = newTaskData.get(0);       //列表第一条任务
            if (firstTask.taskType != BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                if (firstTask.status != BRMTaskModel.TaskStatus.TASK_STATUS_ON_GOING) {
                    newTaskData.add(0, new BRMTaskModel());
                    isNoOngoingTask = true;
                } else {
                    isNoOngoingTask = false;
                }
            } else {
                if (firstTask.subway.status != 1) {
                    newTaskData.add(0, new BRMTaskModel());
                    isNoOngoingTask = true;
                } else {
                    isNoOngoingTask = false;
                }
            }
            // The last row decides isNoFinishTask: O,O,F gives false and O,O gives true. A subway
            // last row is tested on subway.status instead.
            BRMTaskModel lastTask = newTaskData.get(newTaskData.size() - 1);    //最后已完成一条任务
            if (lastTask.taskType != BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                if (lastTask.status == BRMTaskModel.TaskStatus.TASK_STATUS_ON_GOING) {
                    isNoFinishTask = true;
                } else {
                    isNoFinishTask = false;
                }
            } else {
                if (lastTask.subway.status == 1) {
                    isNoFinishTask = true;
                } else {
                    isNoFinishTask = false;
                }
            }

        }
        return newTaskData;
    }


    /**
     * Lets the host veto a modify tap; returning false drops the tap without any message.
     */
    public interface UserTaskRequestPermission {
        boolean checkPermission();
    }

}

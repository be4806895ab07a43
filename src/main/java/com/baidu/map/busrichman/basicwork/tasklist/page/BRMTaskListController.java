/*
 * Loads, pages and holds the task list that a recycler view adapter reads, and sends the detail
 * and claim requests for single tasks and task packs. Callers set the list flavour (bus or subway
 * flags, data type, sort key, priority), then call refreshPage or loadNextPage. Both go through
 * requestTaskData, which posts an issuing_task request and appends the parsed page to the shared
 * mTasks list that getData hands to the adapter. A LoadState field marks whether a fetch is in
 * flight, and each list answer sets it back to LOADED. Results and errors go out through three
 * listener interfaces and a pack callback set by the caller, and one lazily created HTTP client is
 * shared by every request.
 */
package com.baidu.map.busrichman.basicwork.tasklist.page;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMRecyclerViewAdapter;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's data source, so changes that the requests below make to mTasks show up
 * in what getData returns.
 */
public class BRMTaskListController implements BRMRecyclerViewAdapter.BRMAdaperDataSource {

    /**
     * Page size sent with each issuing_task request; the callbacks compare a page's count against
     * the literal 50, so a page shorter than this marks the list as having no next page.
     */
    private static final int PAGE_SIZE = 50;

    private Context mContext;

    /**
     * Shared list that both issuing_task branches append to, that refreshes and requestGroupInfo
     * clear, and that getData returns (unless the pack filter applies) and getTasks exposes.
     */
    private List<BRMTaskModel> mTasks = new ArrayList<>();
    private List<BRMTaskModel> mPackTasks = new ArrayList<>(); // mTasks中具有packID的列表
    private List<BRMTaskModel> mBusLineTasks = new ArrayList<>();

    /**
     * Zero-based page number for the bus list; refreshPage resets it, and it advances only when a
     * bus page answer is parsed.
     */
    private int mCurrentPage = 0;

    public static final String SORT_DISTANCE = "distance";
    public static final String SORT_SCORE = "score";
    /**
     * Sent as the sort parameter of both list requests and passed back to onTaskListLoadSuccess;
     * switchTab changes it.
     */
    private String mSortType = SORT_DISTANCE;

    /**
     * Null until the first load or refresh; loadNextPage and refreshPage set a REQUEST state
     * before calling requestTaskData.
     */
    private LoadState mCurrentState;
    /**
     * Whether the bus list may have more pages; requestTaskData sets it true before each fetch,
     * and a short page, a missing content array or errno 6 sets it false.
     */
    private boolean mIsHasNextPage = true;

    /**
     * Created on first use by any request method and reused for all later posts.
     */
    BRMHttpClient httpClient;

    // 地铁列表当前页数
    private int mCurrentPage2 = 0;
    // 地铁列表是否有下一页
    private boolean mIsHasNextPage2 = true;

    /**
     * REQUESTREFRESH and REQUESTLOAD are set by callers; requestTaskData turns them into
     * REFRESHING and LOADING while a request is out, and each answer sets LOADED.
     */
    public enum LoadState {
        REQUESTREFRESH, REFRESHING, REQUESTLOAD, LOADING, LOADED, NODATA
    }

    // 枚举当前所用列表页面adapter展示的内容
    public enum DataType {
        /**
         * Chooses the type parameter of the list request: bus and bus_station are sent as type 1
         * and 2 in the bus request, the subway values as 1 to 5 in the subway request, and nomal
         * sends no type. getData filters by pack only when this is nomal.
         */
        nomal,
        bus, // 公交列表
        bus_station, // 公交站列表
        subway, // 地铁出入口列表
        subway_gate, // 地铁出站口列表
        subway_facility, // 地铁设备列表
        subway_all,//地铁列表，包括出入口和设备
        subway_exit //地铁出口
    }

    private DataType dataType = DataType.nomal;

    //接口回调
    public interface TaskListControllerListener {
        /**
         * count is the number of tasks in the page just parsed, not the list total; it is 0 when
         * the bus answer has no content array.
         */
        void onTaskListLoadSuccess(int count, String sortType);

        /**
         * errCode is the server errno when it is positive, or -1 for a transport failure, parse
         * error, negative errno or null response.
         */
        void onTaskListLoadFail(int errCode);
    }

    public interface GetLineStopsListener {
        /**
         * type is 1 when the answer built the task's route geometry or stops, and 3 otherwise.
         */
        void onGetDetailDataSuccess(BRMTaskModel task, int type);

        void onGetDetailDataFail(int errCode, BRMTaskModel task);

    }

    public interface ClaimTaskListener {
        /**
         * Reports a bus or non-bus claim; type follows the same 1 or 3 rule as the detail
         * callback.
         */
        void onClaimTaskSuccess(BRMTaskModel task, int type);

        /**
         * Called by the subway claim when errno is 0 and the answer has content.
         */
        void onClaimSwTaskSucess(BRMTaskModel model);

        void onClaimSwTaskFail();

        /**
         * errCode is the server errno for a positive errno on bus task claims, and -1 in every
         * other failing case, including all subway claim failures.
         */
        void onClaimTaskFail(int errCode, BRMTaskModel task);
    }

    private TaskListControllerListener listener;
    private GetLineStopsListener mGetLineStopsListener;
    private ClaimTaskListener mClaimListener;
    // 任务优先级
    private String taskPriority = "";

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    /**
     * An empty value leaves priority_level out of both list requests.
     */
    public void setTaskPriority(String taskPriority) {
        this.taskPriority = taskPriority;
    }

    public DataType getDataType() {
        return dataType;
    }

    private boolean isSubway = false;//是否是地铁列表
    /**
     * With isMap set, requestTaskData sends both the bus and the subway request, and neither
     * answer counts as a refresh.
     */
    private boolean isMap = false;//是否是地图界面进入的列表页面

    /**
     * Builds a bus-list controller: isSubway and isMap stay false, so only the bus request is
     * sent.
     */
    public BRMTaskListController(Context context) {
        mContext = context;
    }

    /**
     * isSubway true with isMap false makes requestTaskData send only the subway request, paged by
     * mCurrentPage2.
     */
    public BRMTaskListController(Context context, boolean isSubway) {
        mContext = context;
        this.isSubway = isSubway;
    }

    public BRMTaskListController(Context context, boolean isSubway, boolean isMap) {
        mContext = context;
        this.isSubway = isSubway;
        this.isMap = isMap;
    }

    public void setBusPack(boolean busPack) {
        isBusPack = busPack;
    }

    /**
     * Read only by getData, which then returns just the tasks with a non-zero packId when dataType
     * is nomal.
     */
    private boolean isBusPack = false;//顺序模式下，是否只接受有packid的项

    /**
     * Rebuilds mPackTasks from mTasks on each call instead of keeping it in step, so removals and
     * new pages are picked up the next time this runs; the returned pack list is the same reused
     * object, changed in place by later calls. For example, with three tasks whose packId values
     * are 0, 7 and 9, the pack view returns the last two.
     */
    @Override
    public List<BRMTaskModel> getData() {
        if (!mPackTasks.isEmpty()) {
            mPackTasks.clear();
        }
        if (dataType == DataType.nomal && isBusPack) {
            for (int i = 0; i < mTasks.size(); i++) {
                BRMTaskModel model = mTasks.get(i);
                if (model.packId != 0)
                    mPackTasks.add(model);
            }
            return mPackTasks;
        }
        return mTasks;
    }

    /**
     * Asks for the next page of whichever list the flags select. Does nothing when mTasks is
     * empty, so the first page has to come from refreshPage, or when a fetch is in flight; it does
     * not check isHasNextPage, so the caller must.
     */
    public void loadNextPage() {

        if (mTasks.size() == 0)
            return;

        if (mCurrentState == LoadState.LOADING || mCurrentState == LoadState.REFRESHING)
            return;

        mCurrentState = LoadState.REQUESTLOAD;
        requestTaskData();
    }

    /**
     * Only checks, never requests: on API 23 and above it returns false if fine location or
     * external storage write permission is missing; below 23 it always returns true.
     */
    public boolean isHasPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            ArrayList<String> mPermissionList = new ArrayList<String>();
            //判断定位权限
            if (mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            //判断存储权限
            if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (mPermissionList.size() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reloads from page 0; without the permissions it returns with no request and no listener
     * call. Setting REQUESTREFRESH before requestTaskData overwrites any LOADING or REFRESHING
     * state, so a refresh still goes out while another fetch is in flight, and the refresh flag in
     * the callbacks makes each refresh answer replace the list rather than stack on it.
     */
    public void refreshPage() {
        if (!isHasPermission()) {
            return;
        }
        // mIsHasNextPage is not reset here because requestTaskData sets it true on every call; the
        // subway flag is reset only here.
        mCurrentPage = 0;
        mCurrentPage2 = 0;
        mIsHasNextPage2 = true;

        mCurrentState = LoadState.REQUESTREFRESH;
        requestTaskData();
    }

    /**
     * Loads the tasks of one pack into mTasks, replacing the current list. The pack callback gets
     * success only when errno is 0 and content is an array; a null response, non-zero errno or
     * transport failure gives the error callback, while errno 0 without content or a parse
     * exception gives neither.
     */
    public void requestGroupInfo(final int packId, final RequestGroupinfoBack requestGroupinfoBack){
        // Cleared before the request goes out, so the list stays empty if the request fails.
        mTasks.clear();
        if (httpClient == null) {
            httpClient = new BRMHttpClient();
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("qt", "pack_task_info");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("pack_id", packId + "");
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        // The current location goes out with latitude as y and longitude as x, the same mapping
        // the list requests use.
        params.put("y", BRMLocationManager.getInstance().getCurrentLocation().latitude + "");
        params.put("x", BRMLocationManager.getInstance().getCurrentLocation().longitude + "");

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);

        httpClient.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        JSONArray content = response.optJSONArray("content");
                        if (content != null) {
                            List<BRMTaskModel> tasks = new ArrayList<>();
                            for (int i = 0; i < content.length(); i++) {
                                BRMTaskModel task = new BRMTaskModel(content.getJSONObject(i));
                                // Each task keeps the pack id in backupPackId and gets packId 0
                                // and isClaim false, so getData's pack filter excludes these
                                // tasks.
                                task.backupPackId = packId;
                                task.packId = 0;
                                task.isClaim = false;
                                tasks.add(task);
                            }
                            BRMLog.d("load task success");

                            // Tasks are appended only after the whole array parses, so a bad
                            // element leaves mTasks as cleared above.
                            mTasks.addAll(tasks);
                            requestGroupinfoBack.onRequestGroupinfoBackSucess();
                        }
                    }else {
                        requestGroupinfoBack.onRequestGroupinfoBackErro();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object content) {

                // Transport failure reports the error with mTasks already empty.
                requestGroupinfoBack.onRequestGroupinfoBackErro();
            }
        });
    }

    /**
     * Pack callback shared by requestGroupInfo and requestClaimGroupTask.
     */
    public interface RequestGroupinfoBack{
         void onRequestGroupinfoBackSucess();
         void onRequestGroupinfoBackErro();
    }

    /**
     * The new sort is stored before refreshPage builds the request, so the refresh uses it; if
     * permissions are missing, the sort still changes and the state stays REQUESTREFRESH with
     * nothing sent.
     */
    public void switchTab(String sortType) {
        mCurrentState = LoadState.REQUESTREFRESH;
        mSortType = sortType;

        refreshPage();
    }

    public void setGetLineStopListeners(GetLineStopsListener controllerListener) {
        mGetLineStopsListener = controllerListener;
    }

    /**
     * Removes by equals from mTasks only; the pack view catches up on the next getData.
     */
    public void removeTask(BRMTaskModel task) {
        mTasks.remove(task);
    }

    public void setListener(TaskListControllerListener listener) {
        this.listener = listener;
    }

    public void setClaimListener(ClaimTaskListener claimListener) {
        mClaimListener = claimListener;
    }

    public LoadState getCurrentState() {
        return mCurrentState;
    }

    /**
     * Returns mTasks itself, not a copy, and ignores the pack filter that getData applies.
     */
    public List<BRMTaskModel> getTasks() {
        return mTasks;
    }

    /**
     * Fetches a task's stops and route geometry with load_task and builds them into the task
     * before reporting it. The content is parsed only when a detail listener is set; errno 0
     * without stops or task_line_geos still reports success with type 3.
     */
    public void requestStationRouteData(final BRMTaskModel task) {
        if (httpClient == null) {
            httpClient = new BRMHttpClient();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qt", "load_task");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("task_id", task.taskID);
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);

        httpClient.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                // 返回站点或路线的信息
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        // Type starts at 3 and becomes 1 if either the geometry or the stops
                        // build; for example, a null task_line_geos with a stops array that
                        // constructTaskStops accepts gives 1.
                        int type = 3;
                        if (mGetLineStopsListener != null) {
                            JSONObject content = response.getJSONObject("content");
                            if(content.has("stops") || content.has("task_line_geos")){
                                if (!content.isNull("task_line_geos")) {// 有道路线
                                    JSONArray routes = content.getJSONArray("task_line_geos");
                                    boolean result = task.constructTaskGeo(routes);
                                    if (result) {
                                        type = 1;
                                    }
                                }
                                if (!content.isNull("stops")) {
                                    JSONArray stops = content.getJSONArray("stops");
                                    boolean result = task.constructTaskStops(stops);
                                    if (result) {
                                        type = 1;
                                    }
                                }
                            }

                        }
                        if (mGetLineStopsListener != null) {
                            mGetLineStopsListener.onGetDetailDataSuccess(task, type);
                        }
                    } else {
                        mGetLineStopsListener.onGetDetailDataFail(response.getInt("errno"), task);
                    }
                } catch (JSONException e) {
                    // A parse error, including a missing content object, reports -1.
                    if (mGetLineStopsListener != null) {
                        mGetLineStopsListener.onGetDetailDataFail(-1, task);
                    }
                    e.printStackTrace();
                }

            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object content) {
                // Transport failures pass the HTTP status code as errCode, while the claim
                // requests pass -1.
                if (mGetLineStopsListener != null)
                    mGetLineStopsListener.onGetDetailDataFail(statusCode, task);
                try {
                    // The network error is logged under the query name; exceptions from logging
                    // are caught so they stay inside the callback.
                    MTJUtils.logNetworkError(mContext, "load_task" + "/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Claims a whole pack by id and reports through the pack callback, not the claim listener.
     */
    public void requestClaimGroupTask(final int packId, final RequestGroupinfoBack requestGroupinfoBack) {

        if (httpClient == null) {
            httpClient = new BRMHttpClient();
        }
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("qt", "claim_pack_task");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("pack_id", packId + "");
        params.put("version", BRMApplication.PROTOCOL_VERSION);

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);

        httpClient.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response.getInt("errno") == 0) {
                        requestGroupinfoBack.onRequestGroupinfoBackSucess();
                        return;
                    }else if (response.getInt("errno") >= 0) {
                        // Any positive errno is an error; a negative errno falls through below.
                        requestGroupinfoBack.onRequestGroupinfoBackErro();
                        return;
                    }
                    // A negative errno or a parse error reports the error only when a claim
                    // listener has been set, though the call goes to the pack callback.
                    if (mClaimListener != null)
                        requestGroupinfoBack.onRequestGroupinfoBackErro();
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mClaimListener != null)
                    requestGroupinfoBack.onRequestGroupinfoBackErro();
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object content) {
                // Transport failure reports the error whether or not a claim listener is set.
                requestGroupinfoBack.onRequestGroupinfoBackErro();
                try {
                    MTJUtils.logNetworkError(mContext, "claim_pack_task" + "/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Claims one task, sending stopsAndGeos with it. On errno 0 a non-bus task succeeds with type
     * 3 at once, while a bus task needs a claim listener and a content object, from which stops
     * and geometry are built into the task as in requestStationRouteData. A bus claim with errno 0
     * but no content object reports -1 through onClaimTaskFail.
     */
    public void requestClaimTask(final BRMTaskModel task, String stopsAndGeos) {

        if (httpClient == null) {
            httpClient = new BRMHttpClient();
        }
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("qt", "claim_task");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("task_id", task.taskID);
        params.put("stops_and_geos", stopsAndGeos);
        params.put("version", BRMApplication.PROTOCOL_VERSION);

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);

        httpClient.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response.getInt("errno") == 0) {
                        int type = 3;
                        if (task.taskType != BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                            mClaimListener.onClaimTaskSuccess(task, type);

                            return;
                        } else {
                            // 公交任务需解析返回的站点和路线
                            if (mClaimListener != null && response.has("content")) {
                                JSONObject content = response.getJSONObject("content");
                                if(content.has("stops") || content.has("task_line_geos")){
                                    if (!content.isNull("task_line_geos")) {// 有道路线
                                        JSONArray routes = content.getJSONArray("task_line_geos");
                                        boolean result = task.constructTaskGeo(routes);
                                        if (result) {
                                            type = 1;
                                        }
                                    }
                                    if (!content.isNull("stops")) {
                                        JSONArray stops = content.getJSONArray("stops");
                                        boolean result = task.constructTaskStops(stops);
                                        if (result) {
                                            type = 1;
                                        }
                                    }
                                }
                                mClaimListener.onClaimTaskSuccess(task, type);
                                return;
                            }
                        }
                    }else if (response.getInt("errno") >= 0) {
                        // A positive errno is passed on as the error code; a negative errno or a
                        // parse error ends in the -1 failure below.
                        if (mClaimListener != null)
                            mClaimListener.onClaimTaskFail(response.getInt("errno"), task);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (mClaimListener != null)
                    mClaimListener.onClaimTaskFail(-1, task);

            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object content) {
                mClaimListener.onClaimTaskFail(-1, task);

                try {
                    MTJUtils.logNetworkError(mContext, "claim_task" + "/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 认领地铁采集任务
    public void requestClaimTaskSubway(final BRMTaskModel task, String stopsAndGeos) {
        if (httpClient == null) {
            httpClient = new BRMHttpClient();
        }
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("qt", "claim_task");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        // Uses task.subway.id as the task id, with page_type 3, the same marker the subway list
        // request sends.
        params.put("task_id", task.subway.id);
        params.put("page_type", "3");
        params.put("version", BRMApplication.PROTOCOL_VERSION);

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);

        httpClient.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                if (response != null) {
                    try {
                        if (response.getInt("errno") == 0) {

                            // errno 0 counts as success only when content is present; without it
                            // the code falls through to the -1 failure.
                            if (response.has("content")) {
                                if (mClaimListener != null)
                                    mClaimListener.onClaimSwTaskSucess(task);
                                return;
                            }
                        }else if (response.getInt("errno") >= 0) {
                            // Unlike the bus claim, a positive errno is reported as -1, not the
                            // server code.
                            if (mClaimListener != null)
                                mClaimListener.onClaimTaskFail(-1, task);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                if (mClaimListener != null)
                    mClaimListener.onClaimTaskFail(-1, task);
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object content) {
                mClaimListener.onClaimTaskFail(-1, task);

                try {
                    MTJUtils.logNetworkError(mContext, "claim_task" + "/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Single fetch entry for both list kinds. A call made while LOADING or REFRESHING is dropped;
     * the answer, success or failure, moves the state back to LOADED.
     */
    private void requestTaskData() {
        if (mCurrentState == LoadState.LOADING || mCurrentState == LoadState.REFRESHING) {

            BRMLog.d("正在请求数据中，不要重复调用我，调也没用！！！");
            return;
        }
        // Only the bus flag is reset here, on every call including next-page loads; the subway
        // flag is reset in refreshPage.
        mIsHasNextPage = true;
        // The REQUEST state set by the caller becomes the matching in-flight state, which stops
        // loadNextPage until an answer sets LOADED.
        if (mCurrentState == LoadState.REQUESTREFRESH) {
            mCurrentState = LoadState.REFRESHING;
        } else if (mCurrentState == LoadState.REQUESTLOAD) {
            mCurrentState = LoadState.LOADING;
        }

        // A refresh empties the list at once, so getData returns an empty list until the first
        // answer arrives.
        if (mCurrentState == LoadState.REFRESHING) {
            mTasks.clear();
        }
        // Captured now because mCurrentState may change before the answer arrives. On the map page
        // both requests append and neither clears in its callback, so a refresh there relies on
        // the clear above.
        final boolean refresh = mCurrentState == LoadState.REFRESHING && !isMap;

        // With isMap both this block and the subway block below run, each with its own page
        // counter, and both answers append to mTasks and call the listener separately.
        if (isSubway == false || isMap) {

            if (httpClient == null) {
                httpClient = new BRMHttpClient();
            }

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("qt", "issuing_task");
            params.put("token", BRMAccountModel.getInstance().getToken());
            params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
            params.put("version", BRMApplication.PROTOCOL_VERSION);
            params.put("y", BRMLocationManager.getInstance().getCurrentLocation().latitude + "");
            params.put("x", BRMLocationManager.getInstance().getCurrentLocation().longitude + "");
            params.put("sort", mSortType);
            params.put("page", mCurrentPage + "");
            params.put("pageSize", PAGE_SIZE + "");
            if (dataType == DataType.bus) {
                params.put("type", 1 + "");//1->公交资源详情,2->公交站
            }
            if (dataType == DataType.bus_station) {
                params.put("type", 2 + "");//1->公交资源详情,2->公交站

            }
            if (!TextUtils.isEmpty(taskPriority)) {
                params.put("priority_level", taskPriority);
            }

            BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);

            httpClient.post(request, new BRMHttpResponseHandler() {
                @Override
                protected void onSuccess(int statusCode, JSONObject response) {
                    try {
                        // errno 0 with a content array parses every element into a task.
                        if (response != null && response.getInt("errno") == 0) {
                            JSONArray content = response.optJSONArray("content");
                            if (content != null) {
                                List<BRMTaskModel> tasks = new ArrayList<>();
                                for (int i = 0; i < content.length(); i++) {
                                    tasks.add(new BRMTaskModel(content.getJSONObject(i)));
                                }
                                BRMLog.d("load task success");

                                // A page under 50 ends the bus list: 50 tasks keep paging on, 37
                                // stop it.
                                if (tasks.size() < 50) {
                                    mIsHasNextPage = false;
                                }
                                if (refresh) { // 列表刷新的结果替换列表，重叠的刷新不会重复加入
                                    // mCurrentPage is set to 0 here so the increment below makes
                                    // it 1, the page after this first one.
                                    mTasks.clear();
                                    mCurrentPage = 0;
                                }
                                mTasks.addAll(tasks);
                                if (listener != null)
                                    listener.onTaskListLoadSuccess(tasks.size(), mSortType);//controller通知调用者请求数据成功
                                // The page counter advances only on success. A failure sets the
                                // state back to LOADED too, and the same page number is requested
                                // again.
                                mCurrentState = LoadState.LOADED;
                                mCurrentPage++;
                                return;
                            } else {
                                // A success without a content array still counts as a loaded,
                                // empty page: the listener gets 0, paging stops, and the page
                                // counter still advances.
                                List<BRMTaskModel> tasks = new ArrayList<>();
                                BRMLog.d("load task success");
                                mIsHasNextPage = false;
                                if (listener != null)
                                    listener.onTaskListLoadSuccess(tasks.size(), mSortType);//controller通知调用者请求数据成功
                                mCurrentState = LoadState.LOADED;
                                mCurrentPage++;
                                return;
                            }
                        } else {
                            // A null response skips this block and ends in the -1 failure below.
                            if (response != null) {
                                mCurrentState = LoadState.LOADED;
                                // errno 2 shows a login-expired toast and logs the account out
                                // after telling the listener.
                                if (response.getInt("errno") == 2) {
                                    if (listener != null)
                                        listener.onTaskListLoadFail(response.getInt("errno"));//Controller通知调用者请求数据发生了错误
                                    BRMToast.showToast(mContext, "登录已经过期，请重新登录！");
                                    BRMAccountModel.getInstance().loginOut();
                                    return;
                                } else if (response.getInt("errno") > 0) {
                                    // errno 6 ends paging only when a listener is set, since the
                                    // check sits inside that test.
                                    if (listener != null) {
                                        if (response.getInt("errno") == 6) {
                                            mIsHasNextPage = false;
                                        }
                                        listener.onTaskListLoadFail(response.getInt("errno"));//Controller通知调用者请求数据发生了错误
                                    }
                                    return;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Reached for a negative errno, a null response or a parse error.
                    mCurrentState = LoadState.LOADED;
                    if (listener != null)
                        listener.onTaskListLoadFail(-1);//Controller通知调用者请求数据发生了错误

                }

                @Override
                protected void onFailure(int statusCode, Throwable error, Object content) {
                    mCurrentState = LoadState.LOADED;
                    if (listener != null)
                        listener.onTaskListLoadFail(-1);//Controller通知调用者请求数据发生了错误
                }
            });

        }
        // 地铁列表或地图页面请求地铁任务
        if (isSubway || isMap) {

            if (httpClient == null) {
                httpClient = new BRMHttpClient();
            }

            // Same request as the bus branch, but paged by mCurrentPage2 and marked with page_type
            // 3; dataType maps to type as in the comment below.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("qt", "issuing_task");
            params.put("token", BRMAccountModel.getInstance().getToken());
            params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
            params.put("version", BRMApplication.PROTOCOL_VERSION);
            params.put("y", BRMLocationManager.getInstance().getCurrentLocation().latitude + "");
            params.put("x", BRMLocationManager.getInstance().getCurrentLocation().longitude + "");
            params.put("sort", mSortType);
            params.put("page", mCurrentPage2 + "");
            params.put("pageSize", PAGE_SIZE + "");
            params.put("page_type", "3");
            if (dataType == DataType.subway) {
                params.put("type", 1 + "");
            }
            if (dataType == DataType.subway_gate) {
                params.put("type", 2 + "");
            }
            if (dataType == DataType.subway_facility) {
                params.put("type", 3 + "");
            }
            /*
             * 地铁类型
             * 1->出入口
             * 2->出站口
             * 3->设备
             * 4->地铁列表（包括出入口和设备)
             * 5->出口
             * */
            if (dataType == DataType.subway_all) {
                params.put("type", 4 + "");
            }
            if (dataType == DataType.subway_exit) {
                params.put("type", 5 + "");
            }
            if (!TextUtils.isEmpty(taskPriority)) {
                params.put("priority_level", taskPriority);
            }

            BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);

            httpClient.post(request, new BRMHttpResponseHandler() {
                @Override
                protected void onSuccess(int statusCode, JSONObject response) {
                    try {
                        if (response != null && response.getInt("errno") == 0) {
                            // getJSONArray throws when content is missing or not an array, so here
                            // a missing content ends in the -1 failure rather than the empty
                            // success of the bus branch, and the null check below is never false.
                            JSONArray content = response.getJSONArray("content");
                            if (content != null) {
                                List<BRMTaskModel> tasks = new ArrayList<>();
                                for (int i = 0; i < content.length(); i++) {
                                    tasks.add(new BRMTaskModel(content.getJSONObject(i), true));
                                }
                                BRMLog.d("load task success");

                                // Short subway pages end paging through mIsHasNextPage2, leaving
                                // the bus flag alone.
                                if (tasks.size() < 50) {
                                    mIsHasNextPage2 = false;
                                }
                                // refresh is false on the map page, so only a subway-only list
                                // replaces mTasks here.
                                if (refresh) {
                                    mTasks.clear();
                                    mCurrentPage2 = 0;
                                }
                                mTasks.addAll(tasks);
                                if (listener != null)
                                    listener.onTaskListLoadSuccess(tasks.size(), mSortType);//controller通知调用者请求数据成功
                                mCurrentState = LoadState.LOADED;
                                mCurrentPage2++;
                                return;
                            }
                        }else {
                            if (response != null) {
                                mCurrentState = LoadState.LOADED;
                                if (response.getInt("errno") == 2) {
                                    if (listener != null)
                                        listener.onTaskListLoadFail(response.getInt("errno"));//Controller通知调用者请求数据发生了错误
                                    BRMToast.showToast(mContext, "登录已经过期，请重新登录！");
                                    BRMAccountModel.getInstance().loginOut();
                                    return;
                                } else if (response.getInt("errno") > 0) {
                                    // Error handling matches the bus branch, but errno 6 sets the
                                    // subway flag.
                                    if (listener != null) {
                                        if (response.getInt("errno") == 6) {
                                            mIsHasNextPage2 = false;
                                        }
                                        listener.onTaskListLoadFail(response.getInt("errno"));//Controller通知调用者请求数据发生了错误
                                    }
                                    return;
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Reached for a negative errno, a null response, a missing content array or a
                    // parse error.
                    mCurrentState = LoadState.LOADED;
                    if (listener != null)
                        listener.onTaskListLoadFail(-1);//Controller通知调用者请求数据发生了错误
                }
                @Override
                protected void onFailure(int statusCode, Throwable error, Object content) {
                    mCurrentState = LoadState.LOADED;
                    if (listener != null)
                        listener.onTaskListLoadFail(-1);//Controller通知调用者请求数据发生了错误
                }
            });

        }
    }

    /**
     * Reflects only the bus list's paging; read it after an answer, since each requestTaskData
     * call sets it true again.
     */
    public boolean isHasNextPage() {
        return mIsHasNextPage;
    }

    /**
     * Reflects the subway list's paging; once false it stays false until refreshPage resets it.
     */
    public boolean isHasNextPage2() {
        return mIsHasNextPage2;
    }

}

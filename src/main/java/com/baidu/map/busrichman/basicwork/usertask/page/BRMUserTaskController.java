/*
 * Holds the signed-in user's ongoing and uploaded collection tasks for a list screen and runs the
 * network calls that load, give up and upload them, with a bus flavour and a subway flavour chosen
 * by isSubway. A refresh fetches ongoing tasks, then the first page of uploaded tasks, stores them
 * in the shared list fields and reports through mHandler, which forwards results to the
 * UserTaskControllerListener. getData then hands the adapter a packId-grouped ongoing list
 * followed by uploaded tasks. The worker threads started here post their list updates and then a
 * message to mHandler, so each update is applied before the listener hears of it. Bus-station
 * uploads send photos one by one on a single-thread executor before the handler submits the
 * station record; line and subway uploads post files and report throttled progress to the
 * UploadTaskListener.
 */
package com.baidu.map.busrichman.basicwork.usertask.page;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusStationCollectPage;
import com.baidu.map.busrichman.basicwork.database.BRMDataHelper;
import com.baidu.map.busrichman.basicwork.database.BusStationDBHelper;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListController;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMRecyclerViewAdapter;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMRequestParams;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.ExifUtil;
import com.baidu.map.busrichman.framework.utils.MRxUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the adapter's data source: the adapter reads the combined list through getData, and
 * the other members fill, reorder and clear the lists behind it.
 */
public class BRMUserTaskController implements BRMRecyclerViewAdapter.BRMAdaperDataSource {
    /**
     * Shared HTTP client, created on first use by whichever request method runs first and reused
     * by later requests; only the subway upload builds a client of its own.
     */
    BRMHttpClient client;
    private static final String TAG = "BRMUserTaskController";

    // 线路任务列表
    private List<BRMTaskModel> mOnGoingTask = new ArrayList<BRMTaskModel>();
    /**
     * Uploaded tasks, shown after the ongoing ones; refreshSuccessTaskModel inserts at index 0, so
     * a task uploaded in this session appears first.
     */
    private List<BRMTaskModel> mUploadedTask = new ArrayList<BRMTaskModel>();
    /**
     * When true, getData returns only mLocalOngingTask; loadLocalData sets it and a successful
     * first-page refresh clears it.
     */
    private boolean isLocalData = false;
    /**
     * Ongoing tasks read from the local database by loadLocalData; they are cleared and refilled
     * on mHandler's thread, so the same list object stays in use.
     */
    private List<BRMTaskModel> mLocalOngingTask = new ArrayList<BRMTaskModel>();
    private List<BRMTaskModel> mLocalUploadedTask = new ArrayList<BRMTaskModel>();

    // 任务翻页
    private static final int PAGE_SIZE = 50;
    /**
     * Page index sent as "page" with uploaded-task requests: reset to 0 by refreshUserTask, set to
     * 1 when the first page succeeds and raised by one after each further page, so the refresh
     * asks for page 0 and the first next-page load for page 1.
     */
    private int mCurrentPage = 0;
    private int refreshOk = 0;
    /**
     * Returned by isHasNextPage; cleared when the first uploaded page holds fewer than PAGE_SIZE
     * tasks or when a next-page load fails with error code 6.
     */
    private boolean mIsHasNextPage = true;

    /**
     * Which task list to request; getValue is sent as the "status" parameter, 1 for ongoing and 2
     * for uploaded tasks.
     */
    public enum RequestType {
        ONGING_TASK(1),
        UPLOADED_TASK(2);

        int value;

        RequestType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    //放弃任务接口
    private GiveUpTaskInterface mGiveUpTask;

    /**
     * Receives the outcome of giveUpOnGoingTask and giveUpOnGoingTaskSw; while it is null those
     * methods skip the success callback together with the local file cleanup.
     */
    public void setGiveUpTask(GiveUpTaskInterface giveUpTask) {
        mGiveUpTask = giveUpTask;
    }

    /**
     * Builds a new list on every call. In local mode it holds only the local ongoing tasks;
     * otherwise mOnGoingTask is first reordered in place by packId, and the result is the ongoing
     * tasks followed by the uploaded tasks.
     */
    @Override
    public List getData() {
        List list = new ArrayList();
        if (isLocalData) {
            list.addAll(mLocalOngingTask);
        } else {
            // 按 packId 升序排序，再按 packId 分组
            Collections.sort(mOnGoingTask, new Comparator<BRMTaskModel>() {
                @Override
                public int compare(BRMTaskModel taskModel, BRMTaskModel taskModel2) {
                    // Subtracting the first packId from the second gives ascending order: packIds
                    // 2 and 5 give 3, which returns -1, so 2 sorts before 5. Collections.sort is
                    // stable, so tasks with equal packId keep their earlier relative order.
                    long deltaNum = (taskModel2.packId - taskModel.packId);
                    if (deltaNum > 0) {
                        return -1;
                    } else if (deltaNum == 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
            // LinkedHashMap keeps keys in first-seen order, so after the sort the groups come out
            // in ascending packId. Example: packIds [3,0,3,1] sort to [0,1,3,3] and group as 0, 1,
            // then both 3s.
            Map<Integer, List<BRMTaskModel>> orderTaskList = new LinkedHashMap<>();
            List<BRMTaskModel> taskValue = new ArrayList<>();
            taskValue.addAll(mOnGoingTask);
            for (BRMTaskModel model : taskValue) {
                if (orderTaskList.containsKey(model.packId)) {
                    List<BRMTaskModel> list2 = orderTaskList.get(model.packId);
                    list2.add(model);
                    orderTaskList.put(model.packId, list2);
                } else {
                    List<BRMTaskModel> list2 = new ArrayList<>();
                    list2.add(model);
                    orderTaskList.put(model.packId, list2);
                }
            }
            // The list is rebuilt in place, so later readers of mOnGoingTask, such as
            // refreshSuccessTaskModel, see the grouped order as well.
            mOnGoingTask.clear();
            for (Integer key : orderTaskList.keySet()) {
                List<BRMTaskModel> value = orderTaskList.get(key);
                mOnGoingTask.addAll(value);

            }
            // Ongoing tasks come first, then uploaded tasks in their stored order.
            list.addAll(mOnGoingTask);
            list.addAll(mUploadedTask);
        }

        return list;
    }

    /**
     * Public switch read by refreshUserTask and loadUploadedNextPage to pick the subway requests
     * instead of the bus ones.
     */
    public boolean isSubway = false;

    /**
     * Moves a just-uploaded task from the ongoing list to the head of the uploaded list. The
     * ongoing entry is matched by taskID, not by reference, so a different model object with the
     * same ID still removes it. The model is marked as verifying with the current time as
     * uploadTime; then the remaining ongoing tasks go through mergeServerData on a worker thread,
     * and the returned list replaces mOnGoingTask before the listener gets onFirstLoadTaskSuccess.
     * A null model does nothing.
     */
    public void refreshSuccessTaskModel(final BRMTaskModel model) {
        if (model == null)
            return;

        BRMTaskModel deleteModel = null;
        if (null != mOnGoingTask && mOnGoingTask.size() > 0) {
            for (BRMTaskModel taskModel : mOnGoingTask) {
                if (TextUtils.equals(taskModel.taskID, model.taskID)) {
                    deleteModel = taskModel;
                    break;
                }
            }

            // Removal waits until the loop has ended, because removing during the for-each would
            // throw ConcurrentModificationException.
            if (deleteModel != null) {
                mOnGoingTask.remove(deleteModel);
            }
        }

        if (null != mUploadedTask) {
            model.status = BRMTaskModel.TaskStatus.TASK_STATUS_VERIFY_ING;
            Date date = new Date(System.currentTimeMillis());
            // Formatted in the device's default time zone and locale.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            model.uploadTime = formatter.format(date);
            mUploadedTask.add(0, model);
            // The worker gets a copy, so mergeServerData never iterates the live list while
            // mHandler's thread may change it.
            final List<BRMTaskModel> ongoing = new ArrayList<>(mOnGoingTask);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BRMDataHelper helper = new BRMDataHelper(mContext);
                    final List<BRMTaskModel> merged = helper.mergeServerData(ongoing);
                    helper.close();
                    // The assignment is posted before the message is sent; both enter the same
                    // handler queue in order, so the merged list is in place when
                    // MSG_LOAD_FIRST_PAGE_SUCCESS reaches the listener.
                    mHandler.post(() -> mOnGoingTask = merged);
                    mHandler.sendEmptyMessage(MSG_LOAD_FIRST_PAGE_SUCCESS);
                }
            }).start();
        }
    }

    /**
     * Restarts paging and reloads from the server in two chained requests: ongoing tasks first,
     * then page 0 of uploaded tasks, requested only after the first succeeds. A failure in either
     * step goes to onFirstLoadTaskFail, or to onFirstLoadSubwayTaskFail on the subway path, and
     * success is reported through a different message for each path.
     */
    public void refreshUserTask() {
        mCurrentPage = 0;
        mIsHasNextPage = true;
        mCurrentPage2 = 0;
        mIsHasNextPage2 = true;
        // Both lists are emptied before the requests start, so getData returns no previous tasks
        // while they are in flight.
        mUploadedTask.clear();
        mOnGoingTask.clear();
        Log.d("aaaaaaaaaaaaaa", "refreshUserTask");
        if (isSubway) {
            requestUserTaskSw(RequestType.ONGING_TASK, new RequestListener() {
                @Override
                public void onLoadSuccess(List<BRMTaskModel> taskModels) {
                    // The server list replaces the field object rather than filling it.
                    mOnGoingTask = taskModels;
                    Log.d("aaaaaaaaaaaaaa", "requestUserTaskSw11111111111111");
                    requestUserTaskSw(RequestType.UPLOADED_TASK, new RequestListener() {
                        @Override
                        public void onLoadSuccess(List<BRMTaskModel> taskModels) {
                            Log.d("aaaaaaaaaaaaaa", "requestUserTaskSw22222222222222");
                            isLocalData = false;
                            // A short first page means there are no further uploaded pages: 30
                            // tasks is below PAGE_SIZE 50, so paging stops, while exactly 50
                            // leaves it on.
                            if (taskModels.size() < PAGE_SIZE) {
                                mIsHasNextPage = false;
                            }
                            // Subway uploaded tasks are appended without merging, into the list
                            // emptied at the start of the refresh.
                            mUploadedTask.addAll(taskModels);
                            mHandler.sendEmptyMessage(MSG_LOAD_FIRST_SW_PAGE_SUCCESS);
                        }

                        @Override
                        public void onLoadFail(int errorCode, Object content) {
                            mListener.onFirstLoadSubwayTaskFail(errorCode);
                        }
                    });
                }

                @Override
                public void onLoadFail(int errorCode, Object content) {
                    mListener.onFirstLoadSubwayTaskFail(errorCode);
                }
            });
        } else {
            requestUserTask(RequestType.ONGING_TASK, new RequestListener() {
                @Override
                public void onLoadSuccess(List<BRMTaskModel> taskModels) {
                    mOnGoingTask = taskModels;
                    Log.d("aaaaaaaaaaaaaa", "refreshUserTask111111111111   " + mOnGoingTask.size());
                    requestUserTask(RequestType.UPLOADED_TASK, new RequestListener() {
                        @Override
                        public void onLoadSuccess(List<BRMTaskModel> taskModels) {
                            isLocalData = false;
                            if (taskModels.size() < PAGE_SIZE) {
                                mIsHasNextPage = false;
                            }
                            mUploadedTask = taskModels;
                            BRMDataHelper helper = new BRMDataHelper(mContext);
                            // Only the ongoing list keeps mergeServerData's result; the return
                            // value of the call on mUploadedTask is not kept.
                            mOnGoingTask = helper.mergeServerData(mOnGoingTask);
                            Log.d("aaaaaaaaaaaaaa", "refreshUserTask33333333333333  " + mOnGoingTask.size());
                            helper.mergeServerData(mUploadedTask);
                            helper.close();
                            // Handled on mHandler's thread, which sets mCurrentPage to 1 before
                            // calling onFirstLoadTaskSuccess.
                            mHandler.sendEmptyMessage(MSG_LOAD_FIRST_PAGE_SUCCESS);
                        }

                        @Override
                        public void onLoadFail(int errorCode, Object content) {
                            mListener.onFirstLoadTaskFail(errorCode);
                        }
                    });
                }

                @Override
                public void onLoadFail(int errorCode, Object content) {
                    mListener.onFirstLoadTaskFail(errorCode);
                }
            });
        }
    }

    private int mCurrentPage2 = 0;
    private boolean mIsHasNextPage2 = true;

    /**
     * Fetches the uploaded page numbered by mCurrentPage and adds it to mUploadedTask. The subway
     * path appends the server tasks as they arrive; the bus path merges the old and new tasks
     * together and replaces the whole list, so earlier entries pass through mergeServerData again.
     * On both paths the list change is posted to mHandler before MSG_LOAD_NEXT_PAGE_SUCCESS, which
     * then advances the page counters.
     */
    public void loadUploadedNextPage() {
        if (isSubway) {
            requestUserTaskSw(RequestType.UPLOADED_TASK, new RequestListener() {
                @Override
                public void onLoadSuccess(final List<BRMTaskModel> resultTasks) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mHandler.post(() -> mUploadedTask.addAll(resultTasks));
                            mHandler.sendEmptyMessage(MSG_LOAD_NEXT_PAGE_SUCCESS);
                        }
                    }).start();

                }

                @Override
                public void onLoadFail(int errorCode, Object content) {
                    if (mListener != null) {
                        // Error code 6 switches paging off until the next refresh, so
                        // isHasNextPage reports false; other codes leave it on. The flags change
                        // only while a listener is set.
                        if (errorCode == 6) {
                            mIsHasNextPage = false;
                            mIsHasNextPage2 = false;
                        }
                        mListener.onLoadNextPageFail(errorCode);
                    }
                }
            });
        } else {
            requestUserTask(RequestType.UPLOADED_TASK, new RequestListener() {
                @Override
                public void onLoadSuccess(final List<BRMTaskModel> resultTasks) {
                    // Snapshot taken on the callback thread before the worker starts: the existing
                    // uploaded tasks followed by the new page.
                    final List<BRMTaskModel> accumulated = new ArrayList<>(mUploadedTask);
                    accumulated.addAll(resultTasks);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            BRMDataHelper helper = new BRMDataHelper(mContext);
                            final List<BRMTaskModel> modelList = helper.mergeServerData(accumulated);
                            // Clearing and refilling on mHandler's thread keeps the same list
                            // object and puts the change ahead of the success message sent below.
                            mHandler.post(() -> {
                                mUploadedTask.clear();
                                mUploadedTask.addAll(modelList);
                            });

                            helper.close();
                            mHandler.sendEmptyMessage(MSG_LOAD_NEXT_PAGE_SUCCESS);
                        }
                    }).start();

                }

                @Override
                public void onLoadFail(int errorCode, Object content) {
                    if (mListener != null) {
                        if (errorCode == 6) {
                            mIsHasNextPage = false;
                            mIsHasNextPage2 = false;
                        }
                        mListener.onLoadNextPageFail(errorCode);
                    }
                }
            });
        }
    }

    /**
     * 加载本地缓存数据
     */
    public void loadLocalData() {
        // Set before the worker starts, so getData switches to the local list at once; the list
        // itself is filled only on mHandler's thread.
        isLocalData = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                BRMDataHelper helper = new BRMDataHelper(mContext);
                List<BRMTaskModel.TaskStatus> status = new ArrayList<>();
                // Only tasks stored with the ongoing status are loaded; mLocalUploadedTask is not
                // filled here.
                status.add(BRMTaskModel.TaskStatus.TASK_STATUS_ON_GOING);
                List<BRMTaskModel> models = helper.getTaskByStatus(status);
                // Posting the refill before MSG_LOAD_LOCAL_TASK_SUCCESS means
                // onLoadLocalTaskFinish already sees the new contents.
                mHandler.post(() -> {
                    mLocalOngingTask.clear();
                    mLocalOngingTask.addAll(models);
                });

                mHandler.sendEmptyMessage(MSG_LOAD_LOCAL_TASK_SUCCESS);
            }
        }).start();
    }

    /**
     * Message codes for mHandler; workers and callbacks send them, and handleMessage turns each
     * into a listener call or the next upload step.
     */
    private static final int MSG_LOAD_FIRST_PAGE_SUCCESS = 2001;
    private static final int MSG_LOAD_FIRST_SW_PAGE_SUCCESS = 2003;
    private static final int MSG_LOAD_NEXT_PAGE_SUCCESS = 2002;
    private static final int MSG_LOAD_LOCAL_TASK_SUCCESS = 2000;
    private static final int UPLOAD_FINISH_FAIL = 2005;
    private static final int UPLOAD_FINISH_SUCCESS = 2004;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the controller; every message and posted runnable here runs on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOAD_LOCAL_TASK_SUCCESS:
                    if (mListener != null) {
                        mListener.onLoadLocalTaskFinish();
                    }
                    break;
                case MSG_LOAD_FIRST_PAGE_SUCCESS:
                    if (mListener != null) {
                        // Page counters move only while a listener is attached; without one,
                        // mCurrentPage keeps its value.
                        mCurrentPage = 1;
                        mListener.onFirstLoadTaskSuccess();
                    }
                    break;
                case MSG_LOAD_FIRST_SW_PAGE_SUCCESS:
                    if (mListener != null) {
                        mCurrentPage = 1;
                        mListener.onFirstLoadSWTaskSuccess();
                    }
                    break;
                case MSG_LOAD_NEXT_PAGE_SUCCESS:
                    if (mListener != null) {
                        // Advances past the page just loaded, so the following
                        // loadUploadedNextPage requests the next one.
                        mCurrentPage++;
                        mCurrentPage2++;
                        mListener.onLoadNextPageSuccess();
                    }
                    break;
                case UPLOAD_FINISH_SUCCESS:
                    // Every photo has been sent on the executor; the station record is now
                    // submitted from this thread, with the model carried in msg.obj.
                    uploadTaskBusStation((BRMTaskModel) msg.obj);
                    break;
                case UPLOAD_FINISH_FAIL:
                    // Code 4 is reported for every UPLOAD_FINISH_FAIL: a missing image folder, a
                    // failed photo upload, or a photo that still has no name containing the task
                    // ID.
                    mUploadListener.onUploadFail(4);
                    break;
            }
        }
    };

    /**
     * Outcome of a give-up request; giveFail receives the server's positive errno, or -1 for
     * transport and parse errors.
     */
    public interface GiveUpTaskInterface {
        void giveupSuccess();

        void giveFail(int errorCode);
    }

    /**
     * Callback for one task-list request; errno 5 arrives as onLoadSuccess with an empty list, and
     * content is either the server's JSON response or a message string with -1.
     */
    public interface RequestListener {
        void onLoadSuccess(List<BRMTaskModel> taskModels);

        void onLoadFail(int errorCode, Object content);
    }

    /**
     * Notifications to the list screen. Success and local-load callbacks arrive through mHandler's
     * thread; the failure callbacks are called directly from the HTTP response handlers.
     */
    public interface UserTaskControllerListener {
        void onFirstLoadTaskSuccess();

        void onFirstLoadSWTaskSuccess();

        void onFirstLoadTaskFail(int retCode);


        // 加载本地数据完成
        void onLoadLocalTaskFinish();

        // 分页数据加载完成
        void onLoadNextPageSuccess();

        // 第一页失败
        void onFirstLoadSubwayTaskFail(int retCode);

        //分页数据失败
        void onLoadNextPageFail(int retCode);
    }

    /**
     * Upload outcomes. Progress arrives as a whole percentage with the adapter position passed to
     * the upload call; onUploadFail(int) carries -1 or 4, and the two-argument form carries a
     * positive server errno with its errinfo text.
     */
    public interface UploadTaskListener {
        void onUploadProgressSw(int progress, int adapterItemPosition);

        void onUploadProgress(int progress, int adapterItemPosition);

        void onUploadSuccess(BRMTaskModel taskModel);

        void onUploadFail(int retCode);

        void onUploadFail(int error, String errorInfo);
    }

    /**
     * Values of the "qt" parameter, each selecting the server operation for one of the requests
     * below.
     */
    private static final String QT_GET_TASKS = "my_task";
    private static final int LOAD_NO_MORE_STATUS_ERRNO = 5;    // task的拉的接口，服务器没有更多数据一些返回值
    private static final int PAGE_TYPE_TASK = 1;    // 公交拉任务类型
    private static final int PAGE_TYPE_TASK_SW = 3;    // 地铁拉任务类型

    private static final String QT_GET_TASK_DETAIL = "load_task";
    private static final String QT_UPLOAD_TASK = "upload_task";
    private static final String QT_GIVE_UP_TASK = "give_up_task";
    private static final String QT_GIVE_UP_LINE_TASK = "give_up_pack_task";
    private static final String QT_UPLOAD_STATION_TASK = "upload_station_task";
    private static final String QT_UPLOAD_STATION_PIC = "upload_picture";


    Context mContext;
    UploadTaskListener mUploadListener;
    private UserTaskControllerListener mListener;
    private BRMUserTaskController brmUserTaskController;

    /**
     * Only stores the context; the HTTP client is created lazily and the lists and executor by
     * field initializers.
     */
    public BRMUserTaskController(Context context) {
        mContext = context;
    }

    /**
     * 第一页拉取后回掉给上层
     *
     * @param listener
     */
    public void setUserTaskListener(UserTaskControllerListener listener) {
        mListener = listener;
    }

    public void setUploadListener(UploadTaskListener uploadListener) {
        mUploadListener = uploadListener;
    }

    /**
     * Reflects only mIsHasNextPage, which a short first uploaded page or error code 6 clears.
     */
    public boolean isHasNextPage() {
        return mIsHasNextPage;
    }

    /**
     * 拉取任务列表
     */
    public void requestUserTask(final RequestType type, final RequestListener listener) {
        // Posts a my_task query for bus tasks with the current token, city and location.
        // Uploaded-task requests add page and pageSize and ongoing ones do not, so ongoing tasks
        // come back in one response. errno 0 parses each content entry into a task model; errno 5
        // is passed on as an empty success, so paging callers add nothing; any other errno, a
        // parse error or a transport error goes to onLoadFail.
        if (client == null) {
            client = new BRMHttpClient();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qt", QT_GET_TASKS);
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("page_type", PAGE_TYPE_TASK + "");
        // y carries latitude and x longitude; getCurrentLocation must return a location at call
        // time, since its fields are read directly.
        params.put("y", BRMLocationManager.getInstance().getCurrentLocation().latitude + "");
        params.put("x", BRMLocationManager.getInstance().getCurrentLocation().longitude + "");
        params.put("status", type.getValue() + "");

        if (type == RequestType.UPLOADED_TASK) {
            params.put("page", mCurrentPage + "");
            params.put("pageSize", PAGE_SIZE + "");
        }
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        client.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                BRMLog.d(TAG, "response:" + response);
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        JSONArray content = response.getJSONArray("content");

                        if (content != null) {
                            List<BRMTaskModel> taskList = new ArrayList<BRMTaskModel>();
                            for (int i = 0; i < content.length(); i++) {
                                JSONObject jsonObject = content.getJSONObject(i);
                                boolean isLinePack = false;
                                // Entries whose taskType is 2 use the two-argument constructor
                                // with true, the form the subway request uses for every entry;
                                // entries without taskType use the single-argument form.
                                if(jsonObject.has("taskType")){
                                    isLinePack = (jsonObject.getInt("taskType")==2);
                                }
                                if (isLinePack) {
                                    taskList.add(new BRMTaskModel(jsonObject, true));
                                } else {
                                    taskList.add(new BRMTaskModel(jsonObject));
                                }
                            }
                            listener.onLoadSuccess(taskList);
                        }
                    } else if (response != null && response.getInt("errno") == LOAD_NO_MORE_STATUS_ERRNO) {
                        // Having no more data is not treated as an error: the listener gets an
                        // empty list and appends nothing.
                        listener.onLoadSuccess(new ArrayList<BRMTaskModel>());
                    } else if (response != null) {
                        listener.onLoadFail(response.getInt("errno"), response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onLoadFail(-1, "json 解析失败");
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable e, Object errorResponse) {
                // Transport failures reuse -1 and the same message text as a parse failure.
                listener.onLoadFail(-1, "json 解析失败");
            }
        });
    }

    /**
     * 拉取任务列表
     */
    public void requestUserTaskSw(final RequestType type, final RequestListener listener) {
        // Same request as requestUserTask but with page_type 3, and every entry is parsed with the
        // two-argument constructor whatever its taskType.
        if (client == null) {
            client = new BRMHttpClient();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qt", QT_GET_TASKS);
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("y", BRMLocationManager.getInstance().getCurrentLocation().latitude + "");
        params.put("x", BRMLocationManager.getInstance().getCurrentLocation().longitude + "");
        params.put("status", type.getValue() + "");
        params.put("page_type", PAGE_TYPE_TASK_SW + "");

        if (type == RequestType.UPLOADED_TASK) {
            // Subway paging shares mCurrentPage with the bus list.
            params.put("page", mCurrentPage + "");
            params.put("pageSize", PAGE_SIZE + "");
        }
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        client.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                BRMLog.d(TAG, "response_mytask:" + response);
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        JSONArray content = response.getJSONArray("content");

                        if (content != null) {
                            List<BRMTaskModel> taskList = new ArrayList<BRMTaskModel>();
                            for (int i = 0; i < content.length(); i++) {
                                JSONObject jsonObject = content.getJSONObject(i);
                                taskList.add(new BRMTaskModel(jsonObject, true));
                            }
                            listener.onLoadSuccess(taskList);
                        }
                    } else if (response != null && response.getInt("errno") == LOAD_NO_MORE_STATUS_ERRNO) {
                        listener.onLoadSuccess(new ArrayList<BRMTaskModel>());
                    } else if (response != null) {
                        listener.onLoadFail(response.getInt("errno"), response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.onLoadFail(-1, "json 解析失败");
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable e, Object errorResponse) {
                listener.onLoadFail(-1, "json 解析失败");
            }
        });
    }

    /**
     * 放弃任务
     *
     * @param model
     */
    public void giveUpOnGoingTask(final BRMTaskModel model) {
        // Abandons a bus task on the server and, on success, deletes its local data. packId 0
        // means a single task, sent as task_id with give_up_task; any other packId abandons the
        // whole pack with give_up_pack_task and pack_id. The listener hears of success before the
        // files are removed.
        if (client == null) {
            client = new BRMHttpClient();
        }
        HashMap<String, String> params = new HashMap<String, String>();
        if (model.packId == 0) {
            params.put("qt", QT_GIVE_UP_TASK);
            params.put("task_id", model.taskID + "");
        } else {
            params.put("qt", QT_GIVE_UP_LINE_TASK);
            params.put("pack_id", model.packId + "");
        }
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("os", "android");
        params.put("version", BRMApplication.PROTOCOL_VERSION);

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, params);
        client.postWithFile(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        if (mGiveUpTask != null) {

                            mGiveUpTask.giveupSuccess();
                            // Bus-station tasks keep everything under one directory; line tasks
                            // also have a database row, a track file, three photo folders and an
                            // upload temp file to remove.
                            if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                                BRMSDCardUtils.deleteDir(new File(model.pathBusStation()));
                                BRMLoadingView.getInstance().dismiss();
                            } else {
                                model.deleteTaskByID(mContext);
                                BRMSDCardUtils.deleteFile(model.pathOfTrackFile());
                                BRMSDCardUtils.deleteDir(new File(model.trackStartPicPath()));
                                BRMSDCardUtils.deleteDir(new File(model.trackEndPicPath()));
                                BRMSDCardUtils.deleteDir(new File(model.trackMidPicPath()));
                                BRMSDCardUtils.deleteFile(model.pathOfUploadTempFile());
                                BRMLoadingView.getInstance().dismiss();
                            }
                        }
                    } else if (response != null && response.getInt("errno") > 0) {
                        BRMLoadingView.getInstance().dismiss();
                        mGiveUpTask.giveFail(response.getInt("errno"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mGiveUpTask != null)
                        mGiveUpTask.giveFail(-1);
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable e, Object errorResponse) {
                if (mGiveUpTask != null) {
                    mGiveUpTask.giveFail(-1);
                    BRMLoadingView.getInstance().dismiss();
                }
            }
        });
    }

    /**
     * 放弃任务地铁地铁
     *
     * @param model
     */
    public void giveUpOnGoingTaskSw(final BRMTaskModel model) {
        // Subway variant: the task is identified by subway.id rather than taskID, always uses
        // give_up_task with page_type 3, and on success removes the database row and the task's
        // folder under the subway data path.
        if (client == null) {
            client = new BRMHttpClient();
        }
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qt", QT_GIVE_UP_TASK);
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("os", "android");
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("task_id", model.subway.id + "");
        params.put("page_type", PAGE_TYPE_TASK_SW + "");

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, params);
        client.postWithFile(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        if (mGiveUpTask != null) {
                            mGiveUpTask.giveupSuccess();

                            BRMDataHelper helper = new BRMDataHelper(mContext);
                            helper.deleteTaskById(model);


                            BRMSDCardUtils.deleteDir(new File(BRMSDCardUtils.APP_SUBWAY_PATH + model.subway.id));
                            BRMLoadingView.getInstance().dismiss();
                        }
                    } else if (response != null && response.getInt("errno") > 0) {
                        mGiveUpTask.giveFail(response.getInt("errno"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mGiveUpTask != null)
                        mGiveUpTask.giveFail(-1);
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable e, Object errorResponse) {
                if (mGiveUpTask != null) {
                    mGiveUpTask.giveFail(-1);
                    BRMLoadingView.getInstance().dismiss();
                }
            }
        });
    }

    /**
     * 清除所有缓存数据
     */
    public void clear() {
        // Empties all four lists in place; page counters, paging flags and isLocalData keep their
        // values.
        mOnGoingTask.clear();
        mUploadedTask.clear();

        mLocalOngingTask.clear();
        mLocalUploadedTask.clear();
    }

    /**
     * 请求任务数据
     *
     * @param model
     */
    public void requestStationRouteData(final BRMTaskModel model, final BRMTaskListController.GetLineStopsListener mGetLineStopsListener) {
        // Loads one task's route detail with load_task and fills the model through
        // constructTaskGeo and constructTaskStopsUser. The retCode given to onGetDetailDataSuccess
        // is 3 unless either parser reports success, which makes it 1: stops that parse with no
        // task_line_geos still give 1, and neither part gives 3. A non-zero errno goes to
        // onGetDetailDataFail with that errno, a parse error with -1, and a transport error with
        // the HTTP status code.
        if (client == null) {
            client = new BRMHttpClient();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qt", QT_GET_TASK_DETAIL);
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("task_id", model.taskID);
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        client.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                int retCode = 3;// 3 无数据
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        if (mGetLineStopsListener != null) {
                            JSONObject content = response.getJSONObject("content");
                            // Checking has and isNull skips the geometry step for both a missing
                            // key and an explicit JSON null.
                            if (content.has("task_line_geos") && !content.isNull("task_line_geos")) {
                                JSONArray linesArray = content.getJSONArray("task_line_geos");
                                if (model.constructTaskGeo(linesArray)) {
                                    retCode = 1; // 1：网络请求成功并且先解析成功
                                }
                            }
                            // Only isNull is checked; in org.json it is true for a missing key as
                            // well as for JSON null, so both skip the stops step.
                            if (!content.isNull("stops")) {
                                JSONArray stopsArray = content.getJSONArray("stops");
                                Log.d("is_take_picture","constructTaskStopsUser");
                                if (model.constructTaskStopsUser(stopsArray)) {
                                    retCode = 1;
                                }
                            }
                        }
                        Log.d("load_task", "11111");
                        mGetLineStopsListener.onGetDetailDataSuccess(model, retCode);
                    } else {
                        mGetLineStopsListener.onGetDetailDataFail(response.getInt("errno"), model);
                    }
                } catch (JSONException e) {
                    if (mGetLineStopsListener != null) {
                        mGetLineStopsListener.onGetDetailDataFail(-1, model);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable e, Object errorResponse) {
                if (mGetLineStopsListener != null) {
                    mGetLineStopsListener.onGetDetailDataFail(statusCode, model);
                }
                try {
                    // The logging call is wrapped so an exception from it cannot escape the
                    // failure callback.
                    MTJUtils.logNetworkError(mContext, QT_GET_TASK_DETAIL + "/" + e.toString());
                } catch (Exception ec) {
                    ec.printStackTrace();
                }
            }
        });
    }

    /**
     * Percentage last reported to the upload listener, shared by requestUploadTask and
     * requestUploadTaskSw and reset to 0 before each of their uploads.
     */
    double lastprogres = 0;

    /**
     * Uploads a bus-station task in two steps. The photo folders image1 and image2 are listed on
     * the calling thread; the single-thread executor then sends, one after another, each photo
     * whose picture name does not contain the task ID, stopping at the first failure. When all
     * photos pass it sends UPLOAD_FINISH_SUCCESS so mHandler submits the station record; any
     * failure sends UPLOAD_FINISH_FAIL.
     */
    public synchronized void requestUploadTaskBusStation(final BRMTaskModel model, int position) {
        File image1 = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + model.taskID + "/image1");
        File image2 = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + model.taskID + "/image2");
        File[] fileImg1 = image1.listFiles();
        File[] fileImg2 = image2.listFiles();


        // 只上传还没有服务端图片名的照片
        threadPoolExecutor.execute(() -> {
            // One Message serves whichever outcome occurs; each path returns right after sending
            // it, so it is sent at most once.
            Message msg = Message.obtain();
            boolean ret = true;
            // listFiles returns null for a missing or unreadable folder, so a task lacking either
            // folder fails before any photo is sent.
            if (fileImg1 == null || fileImg2 == null) {
                msg.what = UPLOAD_FINISH_FAIL;
                mHandler.sendMessage(msg);
                return;
            }
            for (File file : fileImg1) {
                String bosPictureName = getBosPictureName(file.getAbsolutePath());
                // A photo is skipped once getBosPictureName returns text containing the task ID;
                // null, empty or other-task names are sent. For task ID 42, a name "42/a.jpg" is
                // skipped, while "7/a.jpg" or "" is uploaded.
                if (TextUtils.isEmpty(bosPictureName) || (!TextUtils.isEmpty(bosPictureName) && !bosPictureName.contains(model.taskID))) {
                    ret = uploadPicture(file.getAbsolutePath(), model.taskID);
                    if (!ret) {
                        msg.what = UPLOAD_FINISH_FAIL;
                        mHandler.sendMessage(msg);
                        return;
                    }
                }
            }
            for (File file : fileImg2) {
                String bosPictureName = getBosPictureName(file.getAbsolutePath());
                if (TextUtils.isEmpty(bosPictureName) || (!TextUtils.isEmpty(bosPictureName) && !bosPictureName.contains(model.taskID))) {
                    ret = uploadPicture(file.getAbsolutePath(), model.taskID);
                    if (!ret) {
                        msg.what = UPLOAD_FINISH_FAIL;
                        mHandler.sendMessage(msg);
                        return;
                    }
                }
            }
            msg.what = UPLOAD_FINISH_SUCCESS;
            msg.obj = model;
            mHandler.sendMessage(msg);
        });
    }

    /**
     * Derives a photo's picture name from its local path, or else from EXIF. The text after the
     * first "image" in the path is taken, skipping seven characters such as "image1/"; if it holds
     * underscores they become slashes, so ".../image1/42_a.jpg" yields "42/a.jpg". Without an
     * underscore the EXIF Model tag is returned instead, which is null when the tag is absent and
     * empty when the file cannot be read.
     */
    public static String getBosPictureName(String picName) {
        String bosPiceturName = picName.substring(picName.indexOf("image") + 7);
        if (bosPiceturName.contains("_")) {
            return bosPiceturName.replace("_", "/");
        }
        String name = "";
        try {
            ExifInterface exif = new ExifInterface(picName);
            name = exif.getAttribute(ExifInterface.TAG_MODEL);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return name;
    }

    ThreadPoolExecutor threadPoolExecutor;

    {
        // One worker and a queue bounded at 1000: uploads run one at a time in submission order,
        // and the default abort policy rejects a submission while 1000 are waiting. The keep-alive
        // of 0 does not stop the single core thread, which stays alive.
        threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>(1000));
    }


    /**
     * 上传任务
     *
     * @param model
     */
    private void uploadTaskBusStation(final BRMTaskModel model) {
        // Runs on mHandler's thread once the photos are up. It reads the station's type, position,
        // name and memo from the task's own bus_station.db, rebuilds both picture-name lists, and
        // refuses to submit if any photo still lacks a name containing the task ID. The names
        // travel as comma-separated text in bus_station_picture and bus_stop_picture.
        File image1 = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + model.taskID + "/image1");
        File image2 = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + model.taskID + "/image2");

        BusStationCollectPage.BusStation busStation = new BusStationCollectPage.BusStation();
        File dbFile = new File(BRMSDCardUtils.APP_BUS_STATION_PATH + model.taskID + "/bus_station.db");
        BusStationDBHelper helper = new BusStationDBHelper(dbFile.getAbsolutePath(), BRMApplication.getInstance());
        // busStation is read after this call, so the call is expected to fill the object passed
        // in.
        helper.findStationById(mContext, model.taskID, busStation);


        // The folders are listed again here, so the submitted names follow the files present now,
        // not those seen by the upload pass.
        File[] fileImg1 = image1.listFiles();
        File[] fileImg2 = image2.listFiles();

        StringBuilder imgName1 = new StringBuilder();
        // As in the upload pass, one Message is used and each failure returns right after sending
        // it.
        Message msg = Message.obtain();
        for (int i = 0; i < fileImg1.length; i++) {
            String bosPictureName = getBosPictureName(fileImg1[i].getAbsolutePath());
            if (TextUtils.isEmpty(bosPictureName) || (!TextUtils.isEmpty(bosPictureName) && !bosPictureName.contains(model.taskID))) {
                msg.what = UPLOAD_FINISH_FAIL;
                mHandler.sendMessage(msg);
                return;
            }
            imgName1.append(bosPictureName);
            // No comma follows the last name: names a, b and c give "a,b,c", and a single photo
            // gives its name alone.
            if (i == fileImg1.length - 1) continue;
            imgName1.append(",");
        }

        StringBuilder imgName2 = new StringBuilder();
        for (int i = 0; i < fileImg2.length; i++) {
            String bosPictureName = getBosPictureName(fileImg2[i].getAbsolutePath());
            if (TextUtils.isEmpty(bosPictureName) || (!TextUtils.isEmpty(bosPictureName) && !bosPictureName.contains(model.taskID))) {
                msg.what = UPLOAD_FINISH_FAIL;
                mHandler.sendMessage(msg);
                return;

            }
            imgName2.append(bosPictureName);
            if (i == fileImg2.length - 1) continue;
            imgName2.append(",");
        }

        if (client == null) {
            client = new BRMHttpClient();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qt", QT_UPLOAD_STATION_TASK);
        params.put("bus_station_picture", imgName1.toString());
        params.put("bus_stop_picture", imgName2.toString());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("task_id", model.taskID + "");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("type", busStation.type + "");
        params.put("bus_station_position", busStation.bus_station_position);
        params.put("name", busStation.name);
        params.put("memo", busStation.memo);

        BRMRequestParams requestParams = new BRMRequestParams();

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, requestParams, params);
        client.postWithFile(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        if (mUploadListener != null)
                            mUploadListener.onUploadSuccess(model);
                    } else if (response != null && response.getInt("errno") > 0) {
                        // A positive errno passes the server's errinfo text through to the
                        // listener.
                        mUploadListener.onUploadFail(response.getInt("errno"), response.getString("errinfo"));
                    }
                } catch (JSONException e) {
                    if (mUploadListener != null) {
                        // A JSONException can only come from a non-null response here, since a
                        // null response never reaches getInt, so its text can be shown.
                        BRMToast.showToast(mContext, response.toString());
                        mUploadListener.onUploadFail(-1);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable e, Object errorResponse) {
                if (errorResponse != null) {
                    BRMToast.showToast(mContext, errorResponse.toString());
                }
                if (mUploadListener != null)
                    mUploadListener.onUploadFail(-1);
            }
        });
    }

    /**
     * 同步上传单张站点照片，成功后把返回内容写入照片的 GPS 信息
     */
    private boolean uploadPicture(final String filePath, String taskId) {
        // Uploads one photo with upload_picture and blocks until syncPostWithFile returns,
        // reporting success only for errno 0. On success the response content is written into the
        // photo file through ExifUtil.updateGpsInfo. The one-element array lets the anonymous
        // handler set the value this method returns; it is read right after syncPostWithFile
        // returns, so only an outcome delivered before then counts and anything else returns
        // false.
        final boolean[] isSuc = {false};
        File file = new File(filePath);


        if (client == null) {
            client = new BRMHttpClient();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qt", QT_UPLOAD_STATION_PIC);
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("y", BRMLocationManager.getInstance().getCurrentLocation().latitude + "");
        params.put("x", BRMLocationManager.getInstance().getCurrentLocation().longitude + "");
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("task_id", taskId + "");


        BRMRequestParams requestParams = new BRMRequestParams();
        try {
            file.exists();
            Log.d(TAG, "file exists: ");
            requestParams.put("file_name", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }


        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, requestParams, params);
        client.syncPostWithFile(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        String content = response.getString("content");
                        ExifUtil.updateGpsInfo(filePath, content);
                        isSuc[0] = true;
                    } else if (response != null && response.getInt("errno") > 0) {
                        isSuc[0] = false;
                    }
                } catch (JSONException e) {
                    // A malformed response leaves isSuc false.
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable e, Object errorResponse) {

                isSuc[0] = false;
            }
        });
        return isSuc[0];
    }


    /**
     * Uploads a bus line task after local checks; each failed check toasts a message, dismisses
     * the loading view and returns without a request. It requires operating-time and fare photos,
     * a line name, start and end stop photos, and a fare photo when a start price is entered. It
     * then writes the track to a temporary file and posts the photo groups, the track as the
     * "trail" part and each non-empty text field.
     */
    public synchronized void requestUploadTask(final BRMTaskModel model, final int position) {
        // 校验是否有运营时间和票价照片
        if (model.pathOfTimePicFilelist().length == 0) {
            BRMToast.showToast(mContext, "必须采集运营时间和票价拍摄照片");
            BRMLoadingView.getInstance().dismiss();
            return;
        }

        // 校验线路名称
        if (model.title.isEmpty()) {
            BRMToast.showToast(mContext, "必须填写线路名称");
            BRMLoadingView.getInstance().dismiss();
            return;
        }

        // 校验是否有首末站照片
        if (model.pathOfStartPicFilelist().length == 0 || model.pathOfEndPicFilelist().length == 0) {
            BRMToast.showToast(mContext, "首末站必须拍照");
            BRMLoadingView.getInstance().dismiss();
            return;
        }

        // 填写了票价时必须有票价照片
        if (!model.busStartPrice.isEmpty() && model.pathOfPricePiclist().length == 0) {
            BRMToast.showToast(mContext, "票价报销必须拍照");
            BRMLoadingView.getInstance().dismiss();
            return;
        }

        if (client == null) {
            client = new BRMHttpClient();
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qt", QT_UPLOAD_TASK);
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("task_id", model.taskID + "");

        // 先生成轨迹上传临时文件
        if (!model.saveTrackDataToFile(mContext)) {
            BRMLoadingView.getInstance().dismiss();
            return;
        }
        BRMRequestParams requestParams = new BRMRequestParams();
        try {
            requestParams.put("s_pic[]", model.pathOfStartPicFilelist());
            requestParams.put("e_pic[]", model.pathOfEndPicFilelist());
            requestParams.put("m_pic[]", model.pathOfMidPicFilelist());
            requestParams.put("price_time_pictures[]", model.pathOfTimePicFilelist());
            requestParams.put("refund_picture[]", model.pathOfPricePicFilelist());

            // Optional notes are sent only when non-empty, so the server receives no key rather
            // than an empty value.
            if (!TextUtils.isEmpty(model.busTimePriceNote)) {
                params.put("price_time_note", model.busTimePriceNote);
            }
            if (!TextUtils.isEmpty(model.busStartPrice)) {
                params.put("start_price", model.busStartPrice);
            }
            if (!TextUtils.isEmpty(model.busTaskNote)) {
                params.put("line_note", model.busTaskNote);
            }
            if (!TextUtils.isEmpty(model.title)) {
                params.put("task_name", model.title);
            }
            if (!TextUtils.isEmpty(model.startStationBoardValid)) {
                params.put("start_station_board_valid", model.startStationBoardValid);
            }
            if (!TextUtils.isEmpty(model.endStationBoardValid)) {
                params.put("end_station_board_valid", model.endStationBoardValid);
            }
            requestParams.put("trail", new File(model.pathOfUploadTempFile()), "cvs", "trail");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Reset so the first progress callback of this upload is always reported.
        lastprogres = 0;

        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, requestParams, params);
        client.postWithFile(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        if (mUploadListener != null)
                            mUploadListener.onUploadSuccess(model);
                    } else if (response != null && response.getInt("errno") > 0) {
                        mUploadListener.onUploadFail(response.getInt("errno"), response.getString("errinfo"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mUploadListener != null)
                        mUploadListener.onUploadFail(-1);
                }
            }

            @Override
            protected void onProgress(long progress, long totalSize) {
                super.onProgress(progress, totalSize);
                // Progress as a percentage, reported after it rises by at least one point or while
                // nothing above 0 has been reported. With totalSize 2000: progress 10 gives 0.5
                // and is reported, 25 gives 1.25 and is skipped, 30 gives 1.5 and is reported. The
                // listener gets the percentage truncated to an int.
                final double v = 1.0 * progress / totalSize * 100;
                if (v - lastprogres >= 1 || lastprogres == 0) {
                    lastprogres = v;
                    Log.d("onProgress", " " + progress + " " + totalSize + " " + v);
                    if (mUploadListener != null)
                        mUploadListener.onUploadProgress((int) v, position);
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable e, Object errorResponse) {
                if (mUploadListener != null)
                    mUploadListener.onUploadFail(-1);
            }
        });
    }

    /**
     * Uploads a subway task as one zip archive. A non-cancelable progress dialog is shown first;
     * saveZipFile runs on an RxJava io thread and its result is handled on the Android main
     * thread, where a new client posts the archive as collect_file with its size in file_size.
     * Every outcome, zipping errors included, closes the dialog before notifying the listener, and
     * progress goes to onUploadProgressSw.
     */
    public synchronized void requestUploadTaskSw(final BRMTaskModel model, final int position) {
        // Each call replaces the field with a new dialog, so closeProgressDialog reaches only the
        // most recent one.
        progressDialog = new ProgressDialog(mContext);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMessage("正在上传数据");
        progressDialog.show();
        MRxUtils.createObservable((MRxUtils.Callable<File>) () -> model.saveZipFile(model.subway.id))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> {
                        if (file != null) {
                            lastprogres = 0;
                            // This upload uses its own client built with a constructor argument,
                            // not the shared client field.
                            BRMHttpClient client = new BRMHttpClient(30000000);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("qt", QT_UPLOAD_TASK);
                            params.put("token", BRMAccountModel.getInstance().getToken());
                            params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
                            params.put("page_type", PAGE_TYPE_TASK_SW + "");
                            params.put("version", BRMApplication.PROTOCOL_VERSION);
                            params.put("task_id", model.subway.id + "");
                            // file_size is the archive length in bytes, as File.length returns it.
                            params.put("file_size", file.length() + "");

                            BRMRequestParams requestParams = new BRMRequestParams();
                            try {
                                requestParams.put("collect_file", file, "cvs", file.getName());
                            } catch (FileNotFoundException e) {
                                closeProgressDialog();
                                if (mUploadListener != null)
                                    mUploadListener.onUploadFail(-1);
                                return;
                            }

                            BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, requestParams, params);
                            client.postWithFile(request, new BRMHttpResponseHandler() {
                                @Override
                                protected void onSuccess(int statusCode, JSONObject response) {
                                    closeProgressDialog();
                                    Log.d("requestUploadTaskSw", "response: " + response);
                                    try {
                                        if (response != null && response.getInt("errno") == 0) {
                                            if (mUploadListener != null)
                                                mUploadListener.onUploadSuccess(model);
                                        } else if (response != null && response.getInt("errno") > 0) {
                                            mUploadListener.onUploadFail(response.getInt("errno"), response.getString("errinfo"));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        if (mUploadListener != null) {
                                            BRMToast.showToast(mContext, response.toString());
                                            mUploadListener.onUploadFail(-1);
                                        }
                                    }
                                }

                                @Override
                                protected void onProgress(long progress, long totalSize) {
                                    super.onProgress(progress, totalSize);
                                    final double v = 1.0 * progress / totalSize * 100;
                                    if (v - lastprogres >= 1 || lastprogres == 0) {
                                        lastprogres = v;
                                        Log.d("onProgress", " " + progress + " " + totalSize + " " + v);
                                        if (mUploadListener != null)
                                            mUploadListener.onUploadProgressSw((int) v, position);
                                    }
                                }

                                @Override
                                protected void onFailure(int statusCode, Throwable e, Object errorResponse) {
                                    closeProgressDialog();
                                    if (errorResponse != null) {
                                        Log.d("requestUploadTaskSw", "errorResponse: " + errorResponse);
                                        BRMToast.showToast(mContext, errorResponse.toString());
                                    }
                                    if (mUploadListener != null)
                                        mUploadListener.onUploadFail(-1);
                                }
                            });
                        } else {
                            closeProgressDialog();
                            BRMToast.showToast(mContext, "压缩文件错误");
                            if (mUploadListener != null)
                                mUploadListener.onUploadFail(-1);
                        }
                }, e -> {
                    // RxJava 2 does not pass a null zip on: it arrives here as an error.
                    closeProgressDialog();
                    BRMToast.showToast(mContext, "压缩文件错误");
                    if (mUploadListener != null)
                        mUploadListener.onUploadFail(-1);
                });
    }

    private ProgressDialog progressDialog;

    /**
     * Dismisses the dialog only while it is showing; any exception from dismiss is swallowed, so
     * each upload outcome can call this without guarding.
     */
    final void closeProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }


    /**
     * Scans only the uploaded tasks and returns true at the first one whose status is
     * TASK_STATUS_VERIFY_NOT_PASS_MODIFY or whose subway part has status 5; an empty list gives
     * false.
     */
    public boolean checkModifyTask() {

        for (BRMTaskModel model : mUploadedTask) {
            if (model.status == BRMTaskModel.TaskStatus.TASK_STATUS_VERIFY_NOT_PASS_MODIFY ||
                    (model.subway != null && model.subway.status == 5)) {
                return true;
            }
        }
        return false;
    }
}

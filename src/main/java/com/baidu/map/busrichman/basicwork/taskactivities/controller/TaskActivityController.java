/*
 * Fetches reward-pool activity data from one main endpoint and passes the results to UI callbacks.
 * Each request method builds a parameter map and posts it through one shared, lazily created
 * BRMHttpClient. The map holds a "qt" selector, the account token, the protocol version and, in
 * most methods, the current coordinates. An anonymous response handler then parses the JSON
 * "errno"/"content" envelope. The activity list and the activity task list are paged and kept in
 * fields, so the refresh methods must reset the page counters and clear the lists before
 * requesting. The task list reaches a recycler adapter through getData, while the other lookups
 * keep no list state and report only through their listeners.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.controller;

import android.content.Context;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.basicwork.taskactivities.model.ActivityModel;
import com.baidu.map.busrichman.basicwork.taskactivities.model.NotificationModel;
import com.baidu.map.busrichman.basicwork.taskactivities.model.RankingModel;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListController;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMRecyclerViewAdapter;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动业务类
 */
public class TaskActivityController implements BRMRecyclerViewAdapter.BRMAdaperDataSource{

    /**
     * Page size sent with the activity list request. It is also the fullness test for paging: a
     * page that returns fewer than 50 items is treated as the last one.
     */
    public final static int ALL_ACTIVITIES_PAGE_SIZE = 50;
    /**
     * Page size sent with each activity task request.
     */
    public final static int TASKS_PAGE_SIZE = 50;
    /**
     * Next activity page to request, counted from 1. refreshAllActivities resets it to 1, and it
     * advances only after a full page arrives.
     */
    private int allActivitiesCurrentPage = 1;
    /**
     * Recomputed from the size of each activity page that arrives, and read through getHasNexPage.
     */
    private boolean allActivitiesHasNextPage = false;
    /**
     * Holds every activity page received since the last refresh. This same list instance is passed
     * to onAllActivitiesSuccess, so callers see later pages appended to the list they already
     * hold.
     */
    List<ActivityModel> allActivities = new ArrayList<ActivityModel>();
    /**
     * Context used for toasts and for network-error logging.
     */
    Context mContext;

    /**
     * Next task page to request, counted from 0 unlike the activity pages. refreshAllTasks resets
     * it to 0.
     */
    private int tasksCurrentPage = 0;
    /**
     * Controls whether tasksCurrentPage advances after a successful task page, and is returned by
     * getTasksHasNexPage.
     */
    private boolean tasksHasNextPage = true;
    /**
     * Tasks from every page since the last refresh. getData returns this list for every type
     * except 3.
     */
    private final List<BRMTaskModel> allTasks = new ArrayList<BRMTaskModel>();
    /**
     * Rebuilt from allTasks inside getData when the type is 3, and returned in its place.
     */
    private final List<BRMTaskModel> allPackTasks = new ArrayList<BRMTaskModel>();

    /**
     * Type of the most recent task request, recorded by requestActivityTasks and read by getData
     * to decide whether to filter.
     */
    int taskType = 0;

    /**
     * Listener for the paged activity list. On success it receives the whole accumulated list, not
     * only the newest page.
     */
    public interface AllActivitiesCallback {

        void onAllActivitiesFail();

        /**
         * hasNexPage carries the value of allActivitiesHasNextPage at the moment of delivery.
         */
        void onAllActivitiesSuccess(List<ActivityModel> allActivities, boolean hasNexPage);
    }

    /**
     * The success call carries no data, so the listener reads the tasks through getData.
     */
    public interface ActivityTasksCallback {

        void onActivityTasksFail();

        void onActivityTasksSuccess();

    }

    /**
     * Receives the raw "content" object of the progress response without any parsing.
     */
    public interface ActivityProgressCallback {

        void onProgressFail();

        void onProgressSuccess(JSONObject content);

    }

    /**
     * Receives the parsed message list, or a failure signal when the request or parsing fails.
     */
    public interface NotificationCallback {

        void onNotificationFail();

        void onNotificationSuccess(List<NotificationModel> notifications);

    }

    /**
     * Receives the single activity built from the first element of the response content.
     */
    public interface ActivityInfoCallback {

        void onActivityInfoFail();

        void onActivityInfoSuccess(ActivityModel activityInfo);
    }

    /**
     * Receives tasks parsed fresh from each response; they are not stored in this controller.
     */
    public interface MyTasksCallback {

        void onMyTasksFail();

        void onMyTasksSuccess(List<BRMTaskModel> myTasks);

    }

    /**
     * selfRank is the "user_ranking" value from the response, or 0 when that value is absent.
     */
    public interface RankingCallback {

        void onRankingFail();

        void onRankingSuccess(List<RankingModel> rankings, int selfRank);

    }

    /**
     * requestAllActivities reports every outcome it has to this listener.
     */
    public AllActivitiesCallback allActivitiesCallback;

    /**
     * Set by setActivityTasksCallback. requestActivityTasks reports to its own callback parameter,
     * not to this field.
     */
    public ActivityTasksCallback activityTasksCallback;

    /**
     * Created by whichever request method runs first, then shared by all later requests from this
     * controller.
     */
    BRMHttpClient httpClient;
    /**
     * Receiver for the results of requestActivityInfo.
     */
    private ActivityInfoCallback activityInfoCallback;

    public TaskActivityController(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Tells whether the last activity page was full, which means another requestAllActivities call
     * may return more items.
     */
    public boolean getHasNexPage() {
        return  this.allActivitiesHasNextPage;
    }

    public void setAllActivitiesCallback(AllActivitiesCallback callback) {
        this.allActivitiesCallback = callback;
    }

    /**
     * Starting again from page 1 with an empty list keeps activities that are already shown from
     * being appended a second time.
     */
    public void refreshAllActivities() {
        this.allActivitiesCurrentPage = 1;
        allActivities.clear();
        requestAllActivities();
    }

    /**
     * Requests the page in allActivitiesCurrentPage and appends the parsed items to allActivities.
     * Example: page 1 returns 50 items, so the flag becomes true and the counter moves to 2. A
     * later call that returns 20 items sets the flag to false and leaves the counter at 2.
     */
    public void requestAllActivities() {
        if (httpClient == null) {
            httpClient = new BRMHttpClient();
        }
        final Map<String, String> params = new HashMap<String, String>();
        // "bonus_pool" selects the activity list. requestActivityInfo sends the same selector,
        // narrowed by a uuid.
        params.put("qt", "bonus_pool");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        // Latitude goes in "y" and longitude in "x", the same way in every request that sends
        // coordinates.
        params.put("y", "" + BRMLocationManager.getInstance().getCurrentLocation().latitude);
        params.put("x", "" + BRMLocationManager.getInstance().getCurrentLocation().longitude);
        params.put("page", "" + allActivitiesCurrentPage);
        params.put("pageSize", "" + ALL_ACTIVITIES_PAGE_SIZE);

        final BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        httpClient.post(httpRequest, new BRMHttpResponseHandler() {

            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    // errno 0 means success and 2 means the login token expired. Any other
                    // positive code is reported as a failure.
                    if (response != null && response.getInt("errno") == 0) {
                        // optJSONArray returns null instead of throwing when content is missing or
                        // is not an array, which leads to the empty-content branch.
                        JSONArray activitiesArray = response.optJSONArray("content");
                        if (activitiesArray != null) {
                            List<ActivityModel> resultList = new ArrayList<ActivityModel>();
                            for (int i = 0; i < activitiesArray.length(); i++) {
                                // A malformed element makes getJSONObject throw. That drops the
                                // whole page, because only resultList holds it, and the catch
                                // block reports failure.
                                ActivityModel activity = new ActivityModel(activitiesArray.getJSONObject(i));
                                resultList.add(activity);
                            }

                            // A page shorter than the page size means the server has nothing more
                            // to send.
                            if (resultList.size() < ALL_ACTIVITIES_PAGE_SIZE) {
                                allActivitiesHasNextPage = false;
                            } else {
                                allActivitiesHasNextPage = true;
                            }
                            allActivities.addAll(resultList);
                            // The page number advances only after a full page, so a call made
                            // after a short page asks for the same page again.
                            if (allActivitiesHasNextPage) {
                                allActivitiesCurrentPage++;
                            }
                            // On success the callback gets the full accumulated list together with
                            // the paging flag.
                            if (allActivitiesCallback != null) {
                                allActivitiesCallback.onAllActivitiesSuccess(allActivities, allActivitiesHasNextPage);
                            }
                        } else {
                            // content为空
                            BRMToast.showToast(mContext, "content 为空 ");
                            if (allActivitiesCallback != null) {
                                allActivitiesCallback.onAllActivitiesFail();
                            }
                        }
                    } else if (response != null && response.getInt("errno") == 2) { // token过期
                        // On an expired token the user is logged out and no callback runs, in this
                        // method and in every other request here that checks for errno 2.
                        BRMToast.showToast(mContext, "登录已经过期，请重新登录！");
                        BRMAccountModel.getInstance().loginOut();
                    } else if (response != null && response.getInt("errno") > 0) {
                        // 后台返回的错误码
                        int errno = response.getInt("errno");
                        if (allActivitiesCallback != null) {
                            // In this method the error toast is shown only when a callback is
                            // registered.
                            BRMToast.showToast(mContext, "errno: " + errno + " response: " + response);
                            allActivitiesCallback.onAllActivitiesFail();
                        }
                    }


                } catch (JSONException e) {
                    // A JSONException from getInt or from parsing is reported as a failure, and
                    // nothing is added to allActivities.
                    if (allActivitiesCallback != null) {
                        allActivitiesCallback.onAllActivitiesFail();
                    }
                    e.printStackTrace();

                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                // Transport failures show the HTTP status and the raw error body before reporting
                // failure.
                BRMToast.showToast(mContext, "statusCode: " + statusCode + " errorResponse: " + errorResponse);
                if (allActivitiesCallback != null) {
                    allActivitiesCallback.onAllActivitiesFail();
                }
            }

        });
    }

    public void setActivityInfoCallback(ActivityInfoCallback callback) {
        this.activityInfoCallback = callback;
    }

    /**
     * uid 为所需请求的活动ID
     */
    public void requestActivityInfo(String uid) {
        if (httpClient == null) {
            httpClient = new BRMHttpClient();
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put("qt", "bonus_pool");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("y", "" + BRMLocationManager.getInstance().getCurrentLocation().latitude);
        params.put("x", "" + BRMLocationManager.getInstance().getCurrentLocation().longitude);
        // Page 1 with a page size of 1 asks for only the matching activity.
        params.put("page", "1");
        params.put("pageSize", "1");
        params.put("uuid", uid);

        final BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        httpClient.post(httpRequest, new BRMHttpResponseHandler() {

            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        JSONArray activitiesArray = response.optJSONArray("content");
                        if (activitiesArray != null) {
                            if (activityInfoCallback != null) {
                                // An empty content array makes getJSONObject(0) throw. That lands
                                // in the catch block, which reports failure.
                                activityInfoCallback.onActivityInfoSuccess(new ActivityModel(activitiesArray.getJSONObject(0)));
                            }
                        } else {
                            // content为空
                            BRMToast.showToast(mContext, "content 为空 ");
                            if (activityInfoCallback != null) {
                                activityInfoCallback.onActivityInfoFail();
                            }
                        }
                    } else if (response != null && response.getInt("errno") == 2) { // token过期
                        BRMToast.showToast(mContext, "登录已经过期，请重新登录！");
                        BRMAccountModel.getInstance().loginOut();
                    } else if (response != null && response.getInt("errno") > 0) {
                        // 后台返回的错误码
                        int errno = response.getInt("errno");
                        BRMToast.showToast(mContext, "errno: " + errno + " response: " + response);
                        if (activityInfoCallback != null) {
                            activityInfoCallback.onActivityInfoFail();
                        }
                    }


                } catch (JSONException e) {
                    // Unlike the list request, a parse failure here is also shown as a toast.
                    BRMToast.showToast(mContext, "JSONException " + e);
                    if (activityInfoCallback != null) {
                        activityInfoCallback.onActivityInfoFail();
                    }
                    e.printStackTrace();

                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                BRMToast.showToast(mContext, "statusCode: " + statusCode + " errorResponse: " + errorResponse);
                if (activityInfoCallback != null) {
                    activityInfoCallback.onActivityInfoFail();
                }
            }

        });
    }

    public boolean getTasksHasNexPage() {
        return this.tasksHasNextPage;
    }

    /**
     * Resets the task pager to page 0 and empties both task lists before requesting, so the
     * adapter starts from a fresh set of tasks.
     */
    public void refreshAllTasks(String uid, int sort, int type, ActivityTasksCallback callback) {
        this.tasksCurrentPage = 0;
        allTasks.clear();
        allPackTasks.clear();
        requestActivityTasks(uid, sort, type, callback);
    }

    @Override
    public List<BRMTaskModel> getData() {
        if (taskType == 3) {
            // 类型3时只返回打包任务
            allPackTasks.clear();
            Iterator ir = allTasks.iterator();
            while (ir.hasNext()) {
                BRMTaskModel model = (BRMTaskModel)ir.next();
                if (model.packId != 0) {
                    allPackTasks.add(model);
                }
            }
            return allPackTasks;
        }
        return allTasks;
    }

    /**
     * Removes the task from allTasks only. For type 3 the pack list loses the task at the next
     * rebuild in getData.
     */
    public void removeTask(BRMTaskModel model) {
        allTasks.remove(model);
    }

    public void setActivityTasksCallback(ActivityTasksCallback callback) {
        this.activityTasksCallback = callback;
    }

    /**
     * Requests the page in tasksCurrentPage and appends the parsed tasks to allTasks, which
     * callers read through getData. The parameter has the same name as the field, so the handler
     * reports to the callback passed in here.
     */
    public void requestActivityTasks(String uid, int sort, int type, final ActivityTasksCallback activityTasksCallback) {
        // Recorded before sending so that getData filters by the type just requested.
        this.taskType = type;
        if (httpClient == null) {
            httpClient = new BRMHttpClient();
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put("qt", "bonus_pool_task_list");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("y", "" + BRMLocationManager.getInstance().getCurrentLocation().latitude);
        params.put("x", "" + BRMLocationManager.getInstance().getCurrentLocation().longitude);
        params.put("uuid", uid);
        params.put("page", "" + tasksCurrentPage);
        params.put("pageSize", "" + TASKS_PAGE_SIZE);
        // A sort of 0 asks for distance order, and any other value asks for score order.
        params.put("sort", sort == 0 ? "distance" : "score");
        // Only types 1 and 2 are sent to the server. Other types, including 3, request unfiltered
        // tasks, and getData narrows type 3 locally.
        if (type == 1 || type == 2) {
            params.put("type", "" + type);
        }

        final BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        httpClient.post(httpRequest, new BRMHttpResponseHandler() {

            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        JSONArray tasksArray = response.optJSONArray("content");
                        if (tasksArray != null) {
                            List<BRMTaskModel> resultList = new ArrayList<BRMTaskModel>();
                            for (int i = 0; i < tasksArray.length(); i++) {
                                BRMTaskModel taskInfo = new BRMTaskModel(tasksArray.getJSONObject(i));
                                resultList.add(taskInfo);
                            }

                            // Appending keeps the earlier pages available to the adapter.
                            allTasks.addAll(resultList);
                            // tasksHasNextPage starts true and is not reassigned in this class, so
                            // each successful response moves the counter on, for example from page
                            // 0 to page 1.
                            if (tasksHasNextPage) {
                                tasksCurrentPage++;
                            }
                            // Success carries no data; the listener reads allTasks, or the pack
                            // subset, through getData.
                            if (activityTasksCallback != null) {
                                activityTasksCallback.onActivityTasksSuccess();
                            }
                        } else {
                            // content为空
                            BRMToast.showToast(mContext, "content 为空 ");
                            if (activityTasksCallback != null) {
                                activityTasksCallback.onActivityTasksFail();
                            }
                        }
                    } else if (response != null && response.getInt("errno") == 2) { // token过期
                        BRMToast.showToast(mContext, "登录已经过期，请重新登录！");
                        BRMAccountModel.getInstance().loginOut();
                    } else if (response != null && response.getInt("errno") > 0) {
                        // 后台返回的错误码
                        int errno = response.getInt("errno");
                        if (activityTasksCallback != null) {
                            BRMToast.showToast(mContext, "errno: " + errno + " response: " + response);
                            activityTasksCallback.onActivityTasksFail();
                        }
                    }


                } catch (JSONException e) {
                    BRMToast.showToast(mContext, "JSONException " + e);
                    if (activityTasksCallback != null) {
                        activityTasksCallback.onActivityTasksFail();
                    }
                    e.printStackTrace();

                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                BRMToast.showToast(mContext, "statusCode: " + statusCode + " errorResponse: " + errorResponse);
                if (activityTasksCallback != null) {
                    activityTasksCallback.onActivityTasksFail();
                }
            }

        });
    }

    /**
     * 请求进度条
     */
    public void requestActivityProgress(String activityID, final ActivityProgressCallback progressCallback) {
        if (httpClient == null) {
            httpClient = new BRMHttpClient();
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put("qt", "bonus_pool_info");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("y", "" + BRMLocationManager.getInstance().getCurrentLocation().latitude);
        params.put("x", "" + BRMLocationManager.getInstance().getCurrentLocation().longitude);
        params.put("uuid", activityID);

        final BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        httpClient.post(httpRequest, new BRMHttpResponseHandler() {

            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        // optJSONObject returns null when content is missing or is not an object,
                        // which leads to the failure branch.
                        JSONObject result = response.optJSONObject("content");
                        if (result != null) {
                            progressCallback.onProgressSuccess(result);
                        } else {
                            // content为空
                            BRMToast.showToast(mContext, "content 为空 ");
                            if (progressCallback != null) {
                                progressCallback.onProgressFail();
                            }
                        }
                    } else if (response != null && response.getInt("errno") == 2) { // token过期
                        BRMToast.showToast(mContext, "登录已经过期，请重新登录！");
                        BRMAccountModel.getInstance().loginOut();
                    } else if (response != null && response.getInt("errno") > 0) {
                        // 后台返回的错误码
                        int errno = response.getInt("errno");
                        if (progressCallback != null) {
                            BRMToast.showToast(mContext, "errno: " + errno + " response: " + response);
                            progressCallback.onProgressFail();
                        }
                    }

                } catch (JSONException e) {
                    BRMToast.showToast(mContext, "JSONException " + e);
                    if (progressCallback != null) {
                        progressCallback.onProgressFail();
                    }
                    e.printStackTrace();

                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                BRMToast.showToast(mContext, "statusCode: " + statusCode + " errorResponse: " + errorResponse);
                if (progressCallback != null) {
                    progressCallback.onProgressFail();
                }
            }

        });
    }

    /**
     * Fetches the user's own tasks for one activity. The results go only to the callback and are
     * never merged into allTasks.
     */
    public void requestActivityMyTasks(String activityID, final MyTasksCallback myTasksCallback) {
        if (httpClient == null) {
            httpClient = new BRMHttpClient();
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put("qt", "my_bonus_pool_task_list");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("y", "" + BRMLocationManager.getInstance().getCurrentLocation().latitude);
        params.put("x", "" + BRMLocationManager.getInstance().getCurrentLocation().longitude);
        params.put("uuid", activityID);

        final BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        httpClient.post(httpRequest, new BRMHttpResponseHandler() {

            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        // Each element is parsed into a BRMTaskModel in response order, and the
                        // new list is handed to the callback.
                        JSONArray taskArray = response.optJSONArray("content");
                        if (taskArray != null) {
                            List<BRMTaskModel> result = new ArrayList<BRMTaskModel>();
                            for (int i = 0; i < taskArray.length(); i++) {
                                BRMTaskModel activity = new BRMTaskModel(taskArray.getJSONObject(i));
                                result.add(activity);
                            }
                            if (myTasksCallback != null) {
                                myTasksCallback.onMyTasksSuccess(result);
                            }
                        } else {
                            // content为空
                            BRMToast.showToast(mContext, "content 为空 ");
                            if (myTasksCallback != null) {
                                myTasksCallback.onMyTasksFail();
                            }
                        }
                    } else if (response != null && response.getInt("errno") == 2) { // token过期
                        BRMToast.showToast(mContext, "登录已经过期，请重新登录！");
                        BRMAccountModel.getInstance().loginOut();
                    } else if (response != null && response.getInt("errno") > 0) {
                        // 后台返回的错误码
                        int errno = response.getInt("errno");
                        if (myTasksCallback != null) {
                            BRMToast.showToast(mContext, "errno: " + errno + " response: " + response);
                            myTasksCallback.onMyTasksFail();
                        }
                    }

                } catch (JSONException e) {
                    BRMToast.showToast(mContext, "JSONException " + e);
                    if (myTasksCallback != null) {
                        myTasksCallback.onMyTasksFail();
                    }

                    e.printStackTrace();

                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                BRMToast.showToast(mContext, "statusCode: " + statusCode + " errorResponse: " + errorResponse);
                if (myTasksCallback != null) {
                    myTasksCallback.onMyTasksFail();
                }
            }

        });
    }

    /**
     * Fetches the ranking board for one activity. The content holds an "all_ranking" array and the
     * user's own "user_ranking".
     */
    public void requestActivityRankings(String activityID, final RankingCallback rankingCallback) {
        if (httpClient == null) {
            httpClient = new BRMHttpClient();
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put("qt", "bonus_pool_ranking");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("y", "" + BRMLocationManager.getInstance().getCurrentLocation().latitude);
        params.put("x", "" + BRMLocationManager.getInstance().getCurrentLocation().longitude);
        params.put("uuid", activityID);

        final BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        httpClient.post(httpRequest, new BRMHttpResponseHandler() {

            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        JSONObject result = response.optJSONObject("content");
                        if (result != null) {
                            List<RankingModel> rankings = new ArrayList<RankingModel>();
                            JSONArray rankingArray = result.optJSONArray("all_ranking");
                            // Sets RankingModel's static count to 1 before this response's models
                            // are built, so every ranking request starts from the same value no
                            // matter what earlier responses did.
                            RankingModel.count = 1;
                            // A missing "all_ranking" array gives an empty list rather than a
                            // failure, because the null check ends the loop at once.
                            for (int i = 0; rankingArray != null && i < rankingArray.length(); i++) {
                                RankingModel ranking = new RankingModel(rankingArray.getJSONObject(i));
                                rankings.add(ranking);
                            }
                            if (rankingCallback != null) {
                                // optInt returns 0 when "user_ranking" is absent or is not a
                                // number.
                                rankingCallback.onRankingSuccess(rankings, result.optInt("user_ranking"));
                            }
                        } else {
                            // content为空
                            BRMToast.showToast(mContext, "content 为空 ");
                            if (rankingCallback != null) {
                                rankingCallback.onRankingFail();
                            }
                        }
                    } else if (response != null && response.getInt("errno") == 2) { // token过期
                        BRMToast.showToast(mContext, "登录已经过期，请重新登录！");
                        BRMAccountModel.getInstance().loginOut();
                    } else if (response != null && response.getInt("errno") > 0) {
                        // 后台返回的错误码
                        int errno = response.getInt("errno");
                        if (rankingCallback != null) {
                            BRMToast.showToast(mContext, "errno: " + errno + " response: " + response);
                            rankingCallback.onRankingFail();
                        }
                    }

                } catch (JSONException e) {
                    BRMToast.showToast(mContext, "JSONException " + e);
                    if (rankingCallback != null) {
                        rankingCallback.onRankingFail();
                    }

                    e.printStackTrace();

                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                BRMToast.showToast(mContext, "statusCode: " + statusCode + " errorResponse: " + errorResponse);
                if (rankingCallback != null) {
                    rankingCallback.onRankingFail();
                }
            }

        });
    }

    /**
     * Fetches messages with the "message" selector. Unlike the other requests it sends no activity
     * id, only the token, version and location.
     */
    public void requestActivityNotifications(final NotificationCallback callback) {
        if (httpClient == null) {
            httpClient = new BRMHttpClient();
        }
        final Map<String, String> params = new HashMap<String, String>();
        params.put("qt", "message");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("y", "" + BRMLocationManager.getInstance().getCurrentLocation().latitude);
        params.put("x", "" + BRMLocationManager.getInstance().getCurrentLocation().longitude);

        final BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        httpClient.post(httpRequest, new BRMHttpResponseHandler() {

            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response != null && response.getInt("errno") == 0) {
                        JSONArray result = response.optJSONArray("content");
                        if (result != null) {
                            List<NotificationModel> notifications = new ArrayList<NotificationModel>();
                            for (int i = 0; i < result.length(); i++) {
                                // Each element becomes a NotificationModel, and a malformed
                                // element fails the whole batch through the catch block.
                                NotificationModel notification = new NotificationModel(result.getJSONObject(i));
                                notifications.add(notification);
                            }
                            if (callback != null) {
                                callback.onNotificationSuccess(notifications);
                            }
                        } else {
                            // content为空
                            BRMToast.showToast(mContext, "content 为空 ");
                            if (callback != null) {
                                callback.onNotificationFail();
                            }
                        }
                    } else if (response != null && response.getInt("errno") == 2) { // token过期
                        BRMToast.showToast(mContext, "登录已经过期，请重新登录！");
                        BRMAccountModel.getInstance().loginOut();
                    } else if (response != null && response.getInt("errno") > 0) {
                        // 后台返回的错误码
                        int errno = response.getInt("errno");
                        if (callback != null) {
                            BRMToast.showToast(mContext, "errno: " + errno + " response: " + response);
                            callback.onNotificationFail();
                        }
                    }

                } catch (JSONException e) {
                    BRMToast.showToast(mContext, "JSONException " + e);
                    if (callback != null) {
                        callback.onNotificationFail();
                    }

                    e.printStackTrace();

                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                BRMToast.showToast(mContext, "statusCode: " + statusCode + " errorResponse: " + errorResponse);
                if (callback != null) {
                    callback.onNotificationFail();
                }
            }

        });
    }

    /**
     * Loads route geometry and stops for one task with the "load_task" selector and stores them on
     * the model through constructTaskGeo and constructTaskStops. The listener receives a result
     * code: 1 if either part was built, otherwise 3.
     */
    public void requestStationRouteData(final BRMTaskModel model, final BRMTaskListController.GetLineStopsListener mGetLineStopsListener){
        if(httpClient==null)
            httpClient = new BRMHttpClient();

        Map<String,String> params = new HashMap<String,String>();
        params.put("qt","load_task");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city",BRMLocationManager.getInstance().getCurrentCityName());
        params.put("task_id", model.taskID);
        params.put("version", BRMApplication.PROTOCOL_VERSION);

        BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL,params,null);
        httpClient.post(httpRequest, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                // 路线或站点解析成功时为 1，否则为 3
                int result = 3;
                try {
                    if (response != null && response.getInt("errno") == 0) {

                        if (mGetLineStopsListener != null) {
                            // getJSONObject throws when content is missing, and that path reports
                            // failure with code -1.
                            JSONObject content = response.getJSONObject("content");
                            // Example: if task_line_geos is null and the stops build, the result
                            // becomes 1. If neither key is present, the result stays 3.
                            if (content.has("stops") || content.has("task_line_geos")) {
                                // isNull is also true for explicit JSON nulls, so a key that is
                                // present but null is skipped and getJSONArray is never called on
                                // it.
                                if (!content.isNull("task_line_geos")) {
                                    JSONArray array = content.getJSONArray("task_line_geos");
                                    if (model.constructTaskGeo(array)) {
                                        result = 1;
                                    }
                                }
                                if (!content.isNull("stops")) {
                                    JSONArray array = content.getJSONArray("stops");
                                    if (model.constructTaskStops(array)) {
                                        result = 1;
                                    }
                                }
                            }
                        }
                        if (mGetLineStopsListener != null) {
                            // Success is reported even when nothing was built; in that case the
                            // result is 3.
                            mGetLineStopsListener.onGetDetailDataSuccess(model, result);
                        }
                    } else if (response != null) {
                        // A non-zero errno is passed to the listener as the failure code.
                        mGetLineStopsListener.onGetDetailDataFail(response.getInt("errno"), model);
                    }
                } catch (JSONException e) {
                    if (mGetLineStopsListener != null) {
                        // -1 marks a parse failure, so it can be told apart from the server's
                        // errno values.
                        mGetLineStopsListener.onGetDetailDataFail(-1, model);
                    }
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                if (mGetLineStopsListener != null) {
                    // A transport failure passes the HTTP status code as the failure code.
                    mGetLineStopsListener.onGetDetailDataFail(statusCode, model);
                }
                // The logging call is wrapped so that an exception raised while reporting the
                // network error cannot escape the handler.
                try {
                    MTJUtils.logNetworkError(mContext, "load_task" + "/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 领取任务。不同类型的任务处理方式不同
     */
    public void requestClaimTask(final BRMTaskModel model, String param, final BRMTaskListController.ClaimTaskListener mClaimListener){
        if(httpClient==null)
            httpClient = new BRMHttpClient();

        Map<String,String> params = new HashMap<String,String>();
        params.put("qt","claim_task");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("city",BRMLocationManager.getInstance().getCurrentCityName());
        params.put("task_id", model.taskID);
        params.put("stops_and_geos", param);
        params.put("version", BRMApplication.PROTOCOL_VERSION);

        BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL,params,null);
        httpClient.post(httpRequest, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response.getInt("errno") == 0) {
                        // 非公交任务直接回调成功
                        if (model.taskType != BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                            mClaimListener.onClaimTaskSuccess(model, 3);
                            return;
                        }

                        // A bus task whose success response has no content skips this block and
                        // falls through to the failure call with -1.
                        if (mClaimListener != null && response.has("content")) {
                            // 路线或站点解析成功时为 1，否则为 3
                            int result = 3;
                            JSONObject content = response.getJSONObject("content");
                            if (content.has("stops") || content.has("task_line_geos")) {
                                if (!content.isNull("task_line_geos")) {
                                    JSONArray array = content.getJSONArray("task_line_geos");
                                    if (model.constructTaskGeo(array)) {
                                        result = 1;
                                    }
                                }
                                if (!content.isNull("stops")) {
                                    JSONArray array = content.getJSONArray("stops");
                                    if (model.constructTaskStops(array)) {
                                        result = 1;
                                    }
                                }
                            }
                            mClaimListener.onClaimTaskSuccess(model, result);
                            return;
                        }
                    } else if (response.getInt("errno") >= 0) {
                        if (mClaimListener != null) {
                            mClaimListener.onClaimTaskFail(response.getInt("errno"), model);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after a JSONException, or for a bus task whose success response has no
                // content. Both cases report -1.
                if (mClaimListener != null) {
                    mClaimListener.onClaimTaskFail(-1, model);
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                // Transport failures here report -1, not the HTTP status that
                // requestStationRouteData reports.
                mClaimListener.onClaimTaskFail(-1, model);
                try {
                    // The network error is logged under the "claim_task" label together with the
                    // error text, inside a try block so that a logging failure stays contained.
                    MTJUtils.logNetworkError(mContext, "claim_task" + "/" + error.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}

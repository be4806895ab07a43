/*
 * Fetches task search results page by page from the main URL and keeps them in one growing list
 * that a BRMRecyclerViewAdapter reads through getData. startSearch posts the keyword with the
 * current location, token, page number and page size. A successful reply appends the parsed
 * BRMTaskModel objects, updates the paging state and calls the Callback, while error replies, JSON
 * errors and HTTP failures are reported through toasts and usually onFail. The page counter and
 * has-next flag carry over between calls, so repeated startSearch calls load further pages, and
 * refreshAllTasks rewinds them.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.controller;

import android.content.Context;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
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
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchController implements BRMRecyclerViewAdapter.BRMAdaperDataSource {
    /**
     * A page with fewer rows than this is taken to be the last one.
     */
    public static final int TASKS_PAGE_SIZE = 50;
    public Callback callback;
    /**
     * Zero-based page sent in the next request; it advances only after a full page arrives.
     */
    private int tasksCurrentPage = 0;
    /**
     * Starts false, which together with an empty list still lets the first startSearch send a
     * request.
     */
    private boolean tasksHasNextPage = false;
    BRMHttpClient httpClient;
    Context mContext;
    private final List<BRMTaskModel> allTasks = new ArrayList<BRMTaskModel>();

    public SearchController(Context context) {
        mContext = context;
    }

    public void refreshAllTasks(String keyword, int lng, int lat, final Callback callback) {
        // Rewinds to page 0 and empties the list so the next startSearch fetches from the start.
        // tasksHasNextPage is left as it is, but an empty list makes the request go out whatever
        // its value.
        tasksCurrentPage = 0;
        allTasks.clear();
    }

    @Override
    public List getData() {
        // Returns the live list, so removals and newly loaded pages reach the adapter without a
        // copy.
        return allTasks;
    }

    public void removeTask(BRMTaskModel task) {
        allTasks.remove(task);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void startSearch(String uuid, String keyword) {
        // Once the last page is loaded, this reports success at once without a request. An empty
        // list always sends a request, so a search with no results is sent again on every call.
        if (!tasksHasNextPage && !allTasks.isEmpty()) {
            if (callback != null)
                callback.onSuccess();
            return;
        }
        if (httpClient == null)
            httpClient = new BRMHttpClient();
        Map<String, String> params = new HashMap<String, String>();
        params.put("qt", "bonus_pool_task_list");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        // getCurrentLocation() is dereferenced directly, so a location must be available before
        // searching.
        params.put("y", "" + BRMLocationManager.getInstance().getCurrentLocation().latitude);
        params.put("x", "" + BRMLocationManager.getInstance().getCurrentLocation().longitude);
        params.put("uuid", uuid);
        params.put("page", "" + tasksCurrentPage);
        params.put("pageSize", TASKS_PAGE_SIZE + "");
        params.put("keyword", keyword);
        params.put("sort", "distance");
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        httpClient.post(request, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    // errno 0 means success. errno is read with getInt, so a reply without that
                    // key throws JSONException and ends in the catch block.
                    if (response != null && response.getInt("errno") == 0) {
                        JSONArray tasksArray = response.optJSONArray("content");
                        if (tasksArray != null) {
                            List<BRMTaskModel> currentPageTasks = new ArrayList<BRMTaskModel>();
                            for (int i = 0; i < tasksArray.length(); i++) {
                                JSONObject taskJson = tasksArray.getJSONObject(i);
                                BRMTaskModel task = new BRMTaskModel(taskJson);
                                currentPageTasks.add(task);
                            }

                            // With a page size of 50: page 0 returns 50 rows, so hasNextPage
                            // becomes true and the page moves to 1. Page 1 returns 20 rows, so
                            // hasNextPage turns false, the page stays 1, and later calls return
                            // early at the top.
                            if (currentPageTasks.size() < TASKS_PAGE_SIZE)
                                tasksHasNextPage = false;
                            else
                                tasksHasNextPage = true;
                            // Appends rather than replaces, so the list holds every page loaded
                            // since the last refresh.
                            allTasks.addAll(currentPageTasks);
                            if (tasksHasNextPage)
                                tasksCurrentPage++;
                            if (callback != null)
                                callback.onSuccess();
                        } else {
                            BRMToast.showToast(mContext, "content 为空 ");
                            if (callback != null)
                                callback.onFail();
                        }
                    } else if (response != null && response.getInt("errno") == 2) {
                        // errno 2 is handled as an expired login: the account is logged out and no
                        // callback method is called.
                        BRMToast.showToast(mContext, "登录已经过期，请重新登录！");
                        BRMAccountModel.getInstance().loginOut();
                    } else if (response != null && response.getInt("errno") > 0) {
                        int errnoInt = response.getInt("errno");
                        // Both the toast and onFail happen only when a callback is set.
                        if (callback != null) {
                            BRMToast.showToast(mContext, "errno: " + errnoInt + " response: " + response);
                            callback.onFail();

                        }
                    }
                } catch (JSONException ex) {
                    BRMToast.showToast(mContext, "JSONException " + ex);
                    if (callback != null)
                        callback.onFail();
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object response) {
                // On a transport failure, shows the status code and raw response, then calls
                // onFail.
                BRMToast.showToast(mContext, "statusCode: " + statusCode + " errorResponse: " + response);
                if (callback != null)
                    callback.onFail();
            }
        });
    }

    public interface Callback {
        void onSuccess();

        void onFail();
    }
}

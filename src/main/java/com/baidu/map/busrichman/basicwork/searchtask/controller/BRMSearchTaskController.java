/*
 * Runs keyword searches for tasks against the main endpoint and keeps the results in one list,
 * which a RecyclerView adapter reads through getData. requestSearchTask clears that list and the
 * page counters, then posts one or two requests depending on the search type. Private builders
 * create those requests and add the token, city, location, keyword and paging. Each response
 * handler parses the "content" array into BRMTaskModel objects, appends them to the shared list
 * and tells the registered listener how many arrived. Replies come back asynchronously, so when
 * two requests are in flight their batches join the list in arrival order.
 */
package com.baidu.map.busrichman.basicwork.searchtask.controller;

import android.content.Context;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.basicwork.searchtask.page.BRMSearchTaskPage;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's data source by handing out mTaskList, the same list that the search
 * handlers fill.
 */
public class BRMSearchTaskController implements BRMRecyclerViewAdapter.BRMAdaperDataSource {

    /**
     * Sent as pageSize on every request, so each batch holds at most 50 tasks.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Zero-based page index that all three request builders send as "page"; the bus and group
     * handlers move it forward after each parsed batch, and requestSearchTask sets it back to 0.
     */
    private int mCurrentPage = 0;
    /**
     * Reset by requestSearchTask and advanced only by the subway handler after a parsed batch.
     */
    private int mCurrentPage2 = 0;

    /**
     * Set through setSearchTaskListener; every onSuccess path checks it for null before notifying.
     */
    private SearchTaskListener mListener;

    /**
     * Used here only to show the login-expired toast.
     */
    private Context mContext;


    /**
     * Cleared at the start of each search and appended to by every success handler; getData
     * returns this same object, so the adapter sees each change.
     */
    private List<BRMTaskModel> mTaskList = new ArrayList<BRMTaskModel> ();

    public BRMSearchTaskController(Context context) {
        mContext = context;
    }

    /**
     * TYPE_NOMAL matches both of the first two conditions, so it sends a bus request and a subway
     * request whose results merge into one list. TYPE_BUS or TYPE_SUBWAY sends one of them, and
     * TYPE_GROUP sends only the group request. Any other type clears the list and sends nothing.
     */
    public void requestSearchTask(String keyword, BRMSearchTaskPage.SEARCHTYPE mSearchtype) {
        // The counters and list are reset before any request is posted, so the first reply always
        // lands in an empty list.
        mCurrentPage = 0;
        mCurrentPage2 = 0;
        mTaskList.clear();
        if (mSearchtype == BRMSearchTaskPage.SEARCHTYPE.TYPE_BUS || mSearchtype == BRMSearchTaskPage.SEARCHTYPE.TYPE_NOMAL) {
            searchTaskList(keyword, new BRMHttpResponseHandler() {
                @Override
                protected void onFailure(int statusCode, Throwable error, final Object content) {
                    // Transport failures go only to the base handler, and this handler does not
                    // notify the listener.
                    super.onFailure(statusCode, error, content);
                }

                @Override
                protected void onSuccess(int statusCode, final JSONObject response) {
                    try {
                        // errno 0 means success; a missing errno makes getInt throw JSONException,
                        // which ends in onRequestSearchFail below.
                        if (response != null && response.getInt("errno") == 0) {
                            // A missing "content" key makes getJSONArray throw JSONException,
                            // which also ends in the failure callback.
                            JSONArray menuList = response.getJSONArray("content");
                            if (menuList != null) {
                                List<BRMTaskModel> model = new ArrayList<BRMTaskModel>();
                                for (int i = 0; i < menuList.length(); i++) {
                                    // Bus results use the one-argument constructor; the subway
                                    // handler passes an extra true.
                                    BRMTaskModel temp = new BRMTaskModel(menuList.getJSONObject(i));
                                    model.add(temp);
                                }
                                // The count passed next is the size of this batch, not of the
                                // whole list: after 50 bus and 12 subway results the list holds
                                // 62, but the two callbacks report 50 and 12.
                                mTaskList.addAll(model);
                                if (mListener != null) {
                                    mListener.onRequestSearchSuccess(model.size());
                                }
                                // Moves the page forward only after a parsed batch, so a second
                                // request built from it asks for page 1 after page 0.
                                mCurrentPage++;
                                return;
                            }

                        } else {
                            // errno 2 fails the search, shows a login-expired toast and logs the
                            // account out; the return keeps the listener from hearing a second
                            // failure.
                            if (response != null && response.getInt("errno") == 2) {
                                if (mListener != null) {
                                    mListener.onRequestSearchFail();
                                }
                                BRMToast.showToast(mContext,"登录已经过期，请重新登录！");
                                BRMAccountModel.getInstance().loginOut();
                                return;
                            }
                            // errno 5 reports a zero-count success and returns, so the failure
                            // callback below is not fired.
                            if (response != null && response.getInt("errno") == 5) {
                                if (mListener != null) {
                                    mListener.onRequestSearchSuccess(0);
                                }
                                return;
                            }

                        }
                    } catch (JSONException e) {
                        // After a parse error, control falls through to the failure callback
                        // below.
                        e.printStackTrace();
                    }
                    // Reached for any errno other than 0, 2 or 5, and after a JSON parse error.
                    if (mListener != null) {
                        mListener.onRequestSearchFail();
                    }
                }

            });
        }

        if (mSearchtype == BRMSearchTaskPage.SEARCHTYPE.TYPE_SUBWAY || mSearchtype == BRMSearchTaskPage.SEARCHTYPE.TYPE_NOMAL) {
            // Subway search: same parsing as the bus handler, but the models are built with the
            // extra flag and the second counter advances.
            searchTaskListSw(keyword, new BRMHttpResponseHandler() {
                @Override
                protected void onFailure(int statusCode, Throwable error, final Object content) {
                    mListener.onRequestSearchFail();
                }

                @Override
                protected void onSuccess(int statusCode, final JSONObject response) {
                    try {
                        if (response != null && response.getInt("errno") == 0) {
                            JSONArray menuList = response.getJSONArray("content");
                            if (menuList != null) {
                                List<BRMTaskModel> model = new ArrayList<BRMTaskModel>();
                                for (int i = 0; i < menuList.length(); i++) {
                                    // The second argument true is what sets subway results apart
                                    // from bus and group ones at construction.
                                    BRMTaskModel temp = new BRMTaskModel(menuList.getJSONObject(i),true);
                                    model.add(temp);
                                }
                                mTaskList.addAll(model);
                                if (mListener != null) {
                                    mListener.onRequestSearchSuccess(model.size());
                                }
                                // This handler advances mCurrentPage2 and leaves mCurrentPage
                                // unchanged.
                                mCurrentPage2++;
                                return;
                            }

                        } else {
                            if (response != null && response.getInt("errno") == 2) {
                                if (mListener != null) {
                                    mListener.onRequestSearchFail();
                                }
                                BRMToast.showToast(mContext,"登录已经过期，请重新登录！");
                                BRMAccountModel.getInstance().loginOut();
                                return;
                            }
                            if (response != null && response.getInt("errno") == 5) {
                                if (mListener != null) {
                                    mListener.onRequestSearchSuccess(0);
                                }
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mListener != null) {
                        mListener.onRequestSearchFail();
                    }
                }

            });
        }

        // Group search sends search_type=1 and shares mCurrentPage with the bus handler, which is
        // safe because the two are never posted by the same call.
        if (mSearchtype == BRMSearchTaskPage.SEARCHTYPE.TYPE_GROUP) {
            searchTaskListByGroup(keyword, new BRMHttpResponseHandler() {
                @Override
                protected void onFailure(int statusCode, Throwable error, final Object content) {
                    super.onFailure(statusCode, error, content);
                }

                @Override
                protected void onSuccess(int statusCode, final JSONObject response) {
                    try {
                        if (response != null && response.getInt("errno") == 0) {
                            JSONArray menuList = response.getJSONArray("content");
                            if (menuList != null) {
                                List<BRMTaskModel> model = new ArrayList<BRMTaskModel>();
                                for (int i = 0; i < menuList.length(); i++) {
                                    BRMTaskModel temp = new BRMTaskModel(menuList.getJSONObject(i));
                                    model.add(temp);
                                }
                                mTaskList.addAll(model);
                                if (mListener != null) {
                                    mListener.onRequestSearchSuccess(model.size());
                                }
                                mCurrentPage++;
                                return;
                            }

                        } else {
                            if (response != null && response.getInt("errno") == 2) {
                                if (mListener != null) {
                                    mListener.onRequestSearchFail();
                                }
                                BRMToast.showToast(mContext,"登录已经过期，请重新登录！");
                                BRMAccountModel.getInstance().loginOut();
                                return;
                            }

                            if (response != null && response.getInt("errno") == 5) {
                                if (mListener != null) {
                                    mListener.onRequestSearchSuccess(0);
                                }
                                return;
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mListener != null) {
                        mListener.onRequestSearchFail();
                    }
                }

            });
        }
    }

    /**
     * Posts a bus-style search for the page held in mCurrentPage, which the bus and group handlers
     * advance after each parsed batch.
     */
    public void loadNextPage(String keyword) {
        searchTaskList(keyword, new BRMHttpResponseHandler() {
            @Override
            protected void onFailure(int statusCode, Throwable error, final Object content) {
                super.onFailure(statusCode, error, content);
            }

            @Override
            protected void onSuccess(int statusCode, final JSONObject response) {
            }
        });
    }

    /**
     * Builds a bus search for the current page. Token, city and coordinates are read when the call
     * is made, so they reflect the account and location at that moment. getCurrentLocation must
     * return non-null here, or the coordinate lines throw.
     */
    private void searchTaskList(String keyword, BRMHttpResponseHandler handler) {
        BRMHttpClient client = new BRMHttpClient();
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("qt", "search_task");
        parameters.put("token", BRMAccountModel.getInstance().getToken());
        parameters.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        parameters.put("version", BRMApplication.PROTOCOL_VERSION);
        // Latitude is sent as y and longitude as x, and string concatenation turns each double
        // into text.
        parameters.put("y", BRMLocationManager.getInstance().getCurrentLocation().latitude + "");
        parameters.put("x", BRMLocationManager.getInstance().getCurrentLocation().longitude + "");
        parameters.put("keyword", keyword);
        // A fresh search sends page=0 and pageSize=50.
        parameters.put("page", mCurrentPage + "");
        parameters.put("pageSize", PAGE_SIZE + "");
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, parameters, null);
        client.post(request, handler);
    }

    /**
     * Same as searchTaskList, plus search_type=1.
     */
    private void searchTaskListByGroup(String keyword, BRMHttpResponseHandler handler) {
        BRMHttpClient client = new BRMHttpClient();
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("qt", "search_task");
        parameters.put("token", BRMAccountModel.getInstance().getToken());
        parameters.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        parameters.put("version", BRMApplication.PROTOCOL_VERSION);
        parameters.put("y", BRMLocationManager.getInstance().getCurrentLocation().latitude + "");
        parameters.put("x", BRMLocationManager.getInstance().getCurrentLocation().longitude + "");
        parameters.put("keyword", keyword);
        parameters.put("page", mCurrentPage + "");
        parameters.put("pageSize", PAGE_SIZE + "");
        parameters.put("search_type", "1");
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, parameters, null);
        client.post(request, handler);
    }

    /**
     * Same as searchTaskList, plus page_type=3.
     */
    private void searchTaskListSw(String keyword, BRMHttpResponseHandler handler) {
        BRMHttpClient client = new BRMHttpClient();
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("qt", "search_task");
        parameters.put("token", BRMAccountModel.getInstance().getToken());
        parameters.put("city", BRMLocationManager.getInstance().getCurrentCityName());
        parameters.put("version", BRMApplication.PROTOCOL_VERSION);
        parameters.put("y", BRMLocationManager.getInstance().getCurrentLocation().latitude + "");
        parameters.put("x", BRMLocationManager.getInstance().getCurrentLocation().longitude + "");
        parameters.put("keyword", keyword);
        parameters.put("page", mCurrentPage + "");
        parameters.put("pageSize", PAGE_SIZE + "");
        parameters.put("page_type", "3");
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, parameters, null);
        client.post(request, handler);
    }

    /**
     * For search callbacks, count is the size of the batch just received, and it is 0 when errno
     * is 5.
     */
    public interface SearchTaskListener {
        void onRequestSearchSuccess(int count);

        void onRequestSearchFail();

        void onLoadNextPageFail();

        void onLoadNextPageSuccess();
    }

    public void setSearchTaskListener(SearchTaskListener listener) {
        mListener = listener;
    }

    /**
     * Returns the live list, not a copy, so appends and removals show up in the adapter on its
     * next refresh.
     */
    @Override
    public List getData() {
        return mTaskList;
    }

    /**
     * Removes the first element equal to model by equals; when the list has no such element,
     * nothing changes.
     */
    public void removeModel(BRMTaskModel model) {
        if(mTaskList.contains(model)){
            mTaskList.remove(model);
        }
    }
}

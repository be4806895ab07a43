/*
 * Hosts four child pages behind a bottom tab bar and a message button, and switches the visible
 * child when a tab is picked or when a "main_page_change_select" notification arrives. The
 * children are created once on a fresh start, or looked up again after a state restore, and mPages
 * keeps them in tab order so that a tab position is also an array index. Each time the page
 * becomes visible it asks the server for messages and hands the list back to itself through the
 * NotificationCallback methods. Those methods pick the message button's icon by comparing the
 * newest message time with the time saved when the button was last tapped. A flag set by
 * "SET_USER_TASK_NEED_UPDATE" holds back a reload request until the next tab change that lands on
 * index 1.
 */
package com.baidu.map.busrichman;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.baidu.map.busrichman.basicwork.taskactivities.controller.TaskActivityController;
import com.baidu.map.busrichman.basicwork.taskactivities.model.NotificationModel;
import com.baidu.map.busrichman.basicwork.taskactivities.page.NotificationPage;
import com.baidu.map.busrichman.basicwork.taskactivities.page.TaskActivityPage;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListPage;
import com.baidu.map.busrichman.basicwork.userinfo.page.BRMUserInfoController;
import com.baidu.map.busrichman.basicwork.userinfo.page.BRMUserInfoPage;
import com.baidu.map.busrichman.basicwork.usertask.page.BRMUserTaskPage;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMBottomBar;
import com.baidu.map.busrichman.framework.commonUI.BRMBottomTab;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.notification.BRMNotificationEvent;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.storage.SP;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BRMMainPage extends BRMBasePage implements TaskActivityController.NotificationCallback{
    /**
     * Holds the four children in tab order, so index i matches bottom bar position i. The order
     * here must match the order of the addItem calls in initLazyView.
     */
    private BRMBasePage[] mPages = new BRMBasePage[4];
    /**
     * Last selected tab position. It is read by onHiddenChanged and by the pending reload check
     * after each tab change.
     */
    private int mCurrentPageIndex = 0;
    /**
     * Set by the "SET_USER_TASK_NEED_UPDATE" notification. It is cleared once a "request_data"
     * update has been posted on a switch to index 1.
     */
    private boolean mIsNeedReloadUserTask = false;
    Button btnMsg ;
    /**
     * Create time of the first message in the last non-empty message result. It is saved to SP
     * when the message button is tapped and stays null until such a result arrives.
     */
    String latestNotificationTime;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        // With no saved state the children are created and loaded with index 0 shown. After a
        // restore the fragment manager already holds them, so they are looked up by class rather
        // than created a second time.
        if (savedInstanceState == null) {
            mPages[0] = new BRMTaskListPage();
            mPages[1] = new TaskActivityPage();
            mPages[2] = new BRMUserTaskPage();
            mPages[3] = new BRMUserInfoPage();
            loadMultipleRootFragment(R.id.fragment_content,0,mPages);
        } else {
            mPages[0] = findChildFragment(BRMTaskListPage.class);
            mPages[1] = findChildFragment(TaskActivityPage.class);
            mPages[2] = findChildFragment(BRMUserTaskPage.class);
            mPages[3] = findChildFragment(BRMUserInfoPage.class);
        }
        return view;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        btnMsg = getView().findViewById(R.id.btn_message);
        btnMsg.setOnClickListener(view -> {
            //打开消息列表
            SP.getPublic().setCheckNotificationTime(latestNotificationTime);
            start(new NotificationPage());
        });
        // 初始化底部导航条
        BRMBottomTab tabTaskList = new BRMBottomTab(_mActivity, R.drawable.tab_bar_task_list_un_select, R.drawable.tab_bar_task_list_select, "待领任务");
        BRMBottomTab tabActivity = new BRMBottomTab(_mActivity,R.drawable.baseline_access_time_24_1,R.drawable.baseline_access_time_24_2,"活动");
        BRMBottomTab tabUserTask = new BRMBottomTab(_mActivity,R.drawable.tab_bar_user_task_un_select,R.drawable.tab_bar_user_task_select,"我的任务");
        BRMBottomTab tabUserInfo = new BRMBottomTab(_mActivity,R.drawable.tab_bar_user_info_un_select,R.drawable.tab_bar_user_info_select,"设置");

        BRMBottomBar bottomBarIndex = (BRMBottomBar) getView().findViewById(R.id.bottomBar);
        bottomBarIndex.cleanItems();
        // The tabs are added in the same order as mPages: task list, activity, user task, user
        // info.
        bottomBarIndex.addItem(tabTaskList).addItem(tabActivity).addItem(tabUserTask).addItem(tabUserInfo);
        bottomBarIndex.setSelectPosition(0);
        bottomBarIndex.setOnTabChangeListener(new BRMBottomBar.OnTabChangeListener() {
            @Override
            public void onTabSelected(int position, int prePosition) {
                // Both positions are checked against the array length because both are used as
                // indexes into mPages below.
                if (position < mPages.length && prePosition < mPages.length) {
                    mCurrentPageIndex = position;
                    // The message button is hidden only on position 3. Positions 0, 2 and 3 each
                    // log a StatService event, and position 1 logs none.
                    if (position == 0) {
                       btnMsg.setVisibility(View.VISIBLE);
                       StatService.onEvent(BRMApplication.getInstance(), "10001", "首页-待领任务tab点击", 1);
                    } else if (position == 1) {
                        btnMsg.setVisibility(View.VISIBLE);
                        // 活动
                    } else if (position == 2) {
                        btnMsg.setVisibility(View.VISIBLE);
                        StatService.onEvent(BRMApplication.getInstance(), "10002", "首页-我的任务tab点击", 1);
                    } else if (position == 3) {
                        btnMsg.setVisibility(View.INVISIBLE);
                        StatService.onEvent(BRMApplication.getInstance(), "10003", "首页-设置tab点击", 1);
                    }
                    // Shows the new child and hides the previous one. For example, going from tab
                    // 0 to tab 2 shows mPages[2] and hides mPages[0].
                    showHideFragment(mPages[position],mPages[prePosition]);
                }

                // This check runs even when the position check above failed, in which case
                // mCurrentPageIndex keeps its old value. The flag is cleared before posting, so
                // one pending reload is sent only once.
                if (mIsNeedReloadUserTask && mCurrentPageIndex == 1)
                {
                    mIsNeedReloadUserTask = false;
                    HashMap<String, Object> poMap = new HashMap<String, Object>();
                    // The refresh_type value tells USER_TASK_PAGE_UPDATE listeners which refresh
                    // to run. This path sends "request_data", while onHiddenChanged sends
                    // "reload_data".
                    poMap.put("refresh_type","request_data");
                    BRMNotificationCenter.defaultCenter().postNotification("USER_TASK_PAGE_UPDATE", poMap);
                }
            }

            @Override
            public void onTabUnSelected(int position) {
            }

            @Override
            public void onTabReselected(int position) {
            }
        });

        // 设置我的任务需要更新
        BRMNotificationCenter.defaultCenter().register("SET_USER_TASK_NEED_UPDATE", new BRMNotificationEvent(){

            @Override
            public void onEventMainThread(String eventId, HashMap<String, Object> poMap) {
                // Only marks the flag; the update itself waits for a tab change to index 1.
                mIsNeedReloadUserTask = true;
            }
        });

        BRMNotificationCenter.defaultCenter().register("refresh_notifications", new BRMNotificationEvent() {
            @Override
            public void onEventMainThread(String eventId, HashMap<String, Object> poMap) {
                // Passes this page as the callback, so the result updates the message button icon.
                requestActivityNotifications(BRMMainPage.this);
            }
        });
        BRMNotificationCenter.defaultCenter().register("main_page_change_select", new BRMNotificationEvent() {
            @Override
            public void onEventMainThread(String eventId, HashMap<String, Object> poMap) {
                // The payload must hold an Integer under "position"; a missing key makes the
                // unboxing to int throw.
                int position = (int) poMap.get("position");
                BRMBottomBar bottomBarIndex = (BRMBottomBar) getView().findViewById(R.id.bottomBar);
                bottomBarIndex.setSelectPosition(position);

                if (position < mPages.length && 3 < mPages.length) {
                    mCurrentPageIndex = position;
                    if (position == 0) {
                        btnMsg.setVisibility(View.VISIBLE);
                        StatService.onEvent(BRMApplication.getInstance(), "10001", "首页-待领任务tab点击", 1);
                    } else if (position == 1) {
                        btnMsg.setVisibility(View.VISIBLE);
                    } else if (position == 2) {
                        btnMsg.setVisibility(View.VISIBLE);
                        StatService.onEvent(BRMApplication.getInstance(), "10002", "首页-我的任务tab点击", 1);
                    } else if (position == 3) {
                        btnMsg.setVisibility(View.INVISIBLE);
                        StatService.onEvent(BRMApplication.getInstance(), "10003", "首页-设置tab点击", 1);
                    }
                    // The child passed as the one to hide is always index 3, whichever tab was
                    // showing before.
                    showHideFragment(mPages[position],mPages[3]);
                }

                if (mIsNeedReloadUserTask && mCurrentPageIndex == 1)
                {
                    mIsNeedReloadUserTask = false;
                    HashMap<String, Object> poMap2 = new HashMap<String, Object>();
                    poMap2.put("refresh_type","request_data");
                    BRMNotificationCenter.defaultCenter().postNotification("USER_TASK_PAGE_UPDATE", poMap2);
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // When this page is shown again with index 1 selected, a "reload_data" update is posted at
        // once. Unlike the tab path, this does not depend on mIsNeedReloadUserTask.
        if (mCurrentPageIndex == 1 && hidden == false)
        {
            HashMap<String, Object> poMap = new HashMap<String, Object>();
            poMap.put("refresh_type","reload_data");
            BRMNotificationCenter.defaultCenter().postNotification("USER_TASK_PAGE_UPDATE", poMap);
        }
    }

    @Override
    public void onPageVisible(){
        super.onPageVisible();
        //请求数据
        requestActivityNotifications(this);
        requestUserScore();
    }


    /**
     * 请求消息数据
     * @param callback
     */
    public void requestActivityNotifications(final TaskActivityController.NotificationCallback callback) {
        BRMHttpClient client = new BRMHttpClient();
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Sends the token, the protocol version and the current coordinates as strings, with y as
        // latitude and x as longitude.
        params.put("qt", "message");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        params.put("y", "" + BRMLocationManager.getInstance().getCurrentLocation().latitude);
        params.put("x", "" + BRMLocationManager.getInstance().getCurrentLocation().longitude);
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        client.post(request, new BRMHttpResponseHandler(){
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    // errno 0 means success. Each content element becomes a NotificationModel in
                    // server order, and a missing content array is passed on as null, which
                    // onNotificationSuccess treats like an empty list.
                    if (response != null && response.getInt("errno") == 0) {
                        JSONArray content = response.optJSONArray("content");
                        if (content != null) {
                            List<NotificationModel> notificationList = new ArrayList<>();
                            for (int i = 0; i < content.length(); ++i) {
                                JSONObject notificationJson = content.getJSONObject(i);
                                NotificationModel notification = new NotificationModel(notificationJson);
                                notificationList.add(notification);
                            }
                            callback.onNotificationSuccess(notificationList);
                        } else {
                            callback.onNotificationSuccess(null);
                        }
                    } else if (response != null && response.getInt("errno") == 2) {
                        // 登录失效，退出登录
                        BRMToast.showToast(getActivity(), "登录已经过期，请重新登录！");
                        // errno 2 is handled as an expired login: the account is logged out after
                        // the toast, and the callback is not called.
                        BRMAccountModel.getInstance().loginOut();
                    } else if (response != null && response.getInt("errno") > 0) {
                        // Any other positive errno shows the raw response. A negative errno or a
                        // null response falls through with no toast and no callback, and a JSON
                        // error only toasts.
                        BRMToast.showToast(getActivity(), response.toString());
                    }
                } catch (JSONException e) {
                    BRMToast.showToast(getActivity(), e.toString());
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object response) {
                if (response != null) {
                    BRMToast.showToast(getActivity(), "message " + "请求失败 " + statusCode + " " + response );
                } else {
                    BRMToast.showToast(getActivity(), "message " + "请求失败 " + statusCode );
                }
                // The failure toast carries the status code, plus the response when there is one,
                // before the callback is told.
                callback.onNotificationFail();
            }
        });
    }

    @Override
    public void onNotificationSuccess(List<NotificationModel> notificationList) {
        // A null or empty list sets the plain icon and leaves latestNotificationTime as it was.
        if (notificationList == null || notificationList.size() == 0) {
            btnMsg.setBackground(_mActivity.getResources().getDrawable(R.drawable.message));
            return;
        }
        // Only the first element is compared, so the server's order decides which message counts
        // as newest. For example, a first create time of "T2" against a stored "T1" gives
        // message2; after the button is tapped "T2" is stored, and the same result then gives the
        // plain icon.
        NotificationModel notification = notificationList.get(0);
        latestNotificationTime = notification.getCreateTime();
        String checkNotificationTime = SP.getPublic().getCheckNotificationTime();
        if(!latestNotificationTime.equals(checkNotificationTime))
            btnMsg.setBackground(_mActivity.getResources().getDrawable(R.drawable.message2));
        else
            btnMsg.setBackground(_mActivity.getResources().getDrawable(R.drawable.message));
    }

    @Override
    public void onNotificationFail() {

    }

    /**
     *
     * 请求小鸟币金额
     * */
    public void requestUserScore() {

        BRMHttpClient client = new BRMHttpClient();
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Sends only the token and the protocol version, with no coordinates.
        params.put("qt", "user_score");
        params.put("token", BRMAccountModel.getInstance().getToken());
        params.put("version", BRMApplication.PROTOCOL_VERSION);
        BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params, null);
        client.post(request, new BRMHttpResponseHandler(){
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try {
                    // On errno 0 the content object is parsed into a BRMScore. JSON errors are
                    // only printed.
                    if (response != null && response.getInt("errno") == 0) {
                        JSONObject content = response.getJSONObject("content");
                        BRMUserInfoController.BRMScore brmScore = new BRMUserInfoController.BRMScore(content);
                    } else if (response != null){
                        int errno = response.getInt("errno");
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
}

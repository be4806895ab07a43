/*
 * Switches the app between a first page and the main page according to login state, and runs the
 * server login after a pass login succeeds. Both children are loaded at creation, and
 * BRMAccountModel.isLogin() decides which one is shown; later switches go through showHidePage,
 * driven by mType. A switch happens at once only when this page is resumed and not hidden;
 * otherwise mIsNeedShowHidePage defers it to onResume. A successful login stores the score, token
 * and bdid on the account model and posts notifications, while logout switches back and starts the
 * welcome activity.
 */
package com.baidu.map.busrichman;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.networkmodel.BRMLoginResult;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMFirstPage;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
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
import com.baidu.sapi2.result.GetUserInfoResult;

import java.util.HashMap;

import org.json.JSONObject;

public class BRMRootPage extends BRMBasePage {
    /**
     * Index 0 is the first page and index 1 the main page; showHidePage relies on this order.
     */
    private BRMBasePage[] mPages = new BRMBasePage[2];
    /**
     * Set when a switch is requested while this page is not resumed or is hidden. onResume
     * performs the switch and clears the flag.
     */
    private boolean mIsNeedShowHidePage = false;
    /**
     * Target of the next showHidePage call. The initial value makes showHidePage do nothing.
     */
    private ShowHideType mType = ShowHideType.Show_UnValiable;
    enum ShowHideType {
        Show_UnValiable,
        SHOW_FIRST_PAGE,
        SHOW_MAIN_PAGE,
    }

    private BRMNotificationEvent mLoginEvent = new BRMNotificationEvent(){

        @Override
        public void onEventMainThread(String eventId, HashMap<String, Object> poMap) {
            super.onEventMainThread(eventId, poMap);
            loginRequest();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_root, container, false);
        // On a fresh start the shown index comes from login state: 0 when logged out, 1 when
        // logged in. After a restore both children are looked up instead.
        if (savedInstanceState == null) {
            mPages[0] = new BRMFirstPage();
            mPages[1] = new BRMMainPage();
            Log.d("isLogin", BRMAccountModel.getInstance().isLogin() + "");
            if (!BRMAccountModel.getInstance().isLogin()) {
                loadMultipleRootFragment(R.id.root_layout, 0, mPages);
            } else {
                loadMultipleRootFragment(R.id.root_layout, 1, mPages);
            }
        } else {
            mPages[0] = findChildFragment(BRMFirstPage.class);
            mPages[1] = findChildFragment(BRMMainPage.class);
        }
        // Runs on both paths, so the login and logout handlers are registered whether the children
        // were created or restored.
        initNotification();

        return view;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Performs a switch requested by a login or logout that arrived while this page was not in
        // view; mType already holds the target.
        if (mIsNeedShowHidePage && !isHidden()) {
            showHidePage();
            mIsNeedShowHidePage = false;
        }
    }

    private BRMNotificationEvent mLoginoutEvent = new BRMNotificationEvent(){
        @Override
        public void onEventMainThread(String eventId, HashMap<String, Object> poMap) {
            super.onEventMainThread(eventId, poMap);
            // Switches now if this page is resumed and visible, and otherwise defers the switch to
            // onResume. Both branches target the first page.
            if (isResumed() && !isHidden()){
                // 直接切换页面
                mType = ShowHideType.SHOW_FIRST_PAGE;
                showHidePage();
            }
            else{
                // 标记级标记状态，等切换到前台或者resume状态的时候切换页面
                mIsNeedShowHidePage = true;
                mType = ShowHideType.SHOW_FIRST_PAGE;
            }

            // Whenever an activity is attached, it is finished and the welcome activity is
            // started, in addition to the page switch above.
            if (getActivity() != null){
                getActivity().finish();
                Intent intent = new Intent(getActivity(), BRMWelcomeActivity.class);
                startActivity(intent);
            }
        }
    };

    private void initNotification(){
        BRMNotificationCenter.defaultCenter().register("PASS_LOGIN_SUCCESS", mLoginEvent);
        BRMNotificationCenter.defaultCenter().register("ACCOUNT_LOGIM_OUT", mLoginoutEvent);
    }

    private void initMTJ(String uName){
        // Statistics start only for a non-empty user name, which is also set as the user id.
        if (uName !=null && uName.length() > 0){
            StatService.init(_mActivity, MTJUtils.getBaiduMTJAK(_mActivity), uName);
            //        百度移动统计
            StatService.setUserId(_mActivity, uName);
            StatService.setAuthorizedState(_mActivity, true);
            StatService.start(_mActivity);

        }

    }
    private void loginRequest() {
        Log.d("aaaaaaaaaaa", "loginRequest");
        // The loading view is dismissed on every exit path: a missing user name, a server reply,
        // loginFail on request failure, and loginFail on user info failure.
        BRMLoadingView.getInstance().show();
        BRMAccountModel.getInstance().getUserInfo(new BRMAccountModel.BRMUserInfoCallBack() {
            @Override
            public void onGetUserInfoSuccess(GetUserInfoResult getUserInfoResult) {
                // With no user name, nothing is sent and the loading view is dismissed.
                if (getUserInfoResult != null && getUserInfoResult.username != null) {
                    BRMHttpClient client = new BRMHttpClient();
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("qt", "login");
                    params.put("uname", getUserInfoResult.username);
                    params.put("bduss", BRMAccountModel.getInstance().getBduss());
                    params.put("version", BRMApplication.PROTOCOL_VERSION);
                    // The coordinates are put here as numbers, whereas the message request in
                    // BRMMainPage sends them as strings.
                    params.put("y", BRMLocationManager.getInstance().getCurrentLocation().latitude);
                    params.put("x", BRMLocationManager.getInstance().getCurrentLocation().longitude);

                    String url = BRMUrlDefine.MAIN_URL ;

                    BRMHttpRequest request = new BRMHttpRequest(url, params, null);
                    client.post(request, new BRMHttpResponseHandler() {
                        @Override
                        protected void onSuccess(int statusCode, JSONObject response) {

                            super.onSuccess(statusCode, response);
                            Log.d("login--token", "token_response received");
                            BRMLoadingView.getInstance().dismiss();

                            BRMLoginResult poLoginResult = new BRMLoginResult(response);

                            // errno 0 from BRMLoginResult means success; any other value leads to
                            // loginFail with the server's error info.
                            if (poLoginResult.getErrno() == 0) {

                                BRMAccountModel.getInstance().setScore(poLoginResult.getScore());
                                BRMAccountModel.getInstance().setToken(poLoginResult.getToken());
                                BRMAccountModel.getInstance().setBdid(poLoginResult.getBdid());

                                // Same visible-or-defer choice as in the logout handler, here
                                // targeting the main page.
                                if (isResumed() && !isHidden()){
                                    // 直接切换页面
                                    mType = ShowHideType.SHOW_MAIN_PAGE;
                                    showHidePage();
                                }
                                else{
                                    // 标记级标记状态，等切换到前台或者resume状态的时候切换页面
                                    mIsNeedShowHidePage = true;
                                    mType = ShowHideType.SHOW_MAIN_PAGE;
                                }
                                // 登录启动的地图更新toast
                                SP.getPublic().put("bus_line_tip", false);
                                SP.getPublic().put("subway_tip", false);
                                SP.getPublic().put("bus_station_tip", false);

                                // The second post sets BRMMainPage's pending user task reload
                                // flag.
                                BRMNotificationCenter.defaultCenter().postNotification("ACCOUNT_LOGIN_SUCCESS", null);
                                BRMNotificationCenter.defaultCenter().postNotification("SET_USER_TASK_NEED_UPDATE", null);
                            } else {
                                loginFail(poLoginResult.getErrinfo());
                            }
                        }

                        @Override
                        protected void onFailure(int statusCode, Throwable error, Object response) {
                            super.onFailure(statusCode, error, response);
                            loginFail();
                            try {
                                // Wrapped in try, so an exception while building or logging the
                                // message, including one from a null error, is only printed.
                                MTJUtils.logNetworkError(getActivity(), "login" + "/" + error.toString());
                            }
                            catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                    // Statistics start right after the request is sent, without waiting for the
                    // reply.
                    initMTJ(getUserInfoResult.username);
                } else {
                    BRMLoadingView.getInstance().dismiss();
                }
            }

            @Override
            public void onGetUserInfoFail(String s) {
                loginFail();
            }
        });
    }

    /**
     * Both loginFail overloads log the account out and dismiss the loading view. The toast is
     * shown only while the fragment is added, because getResources needs an attached fragment.
     */
    private void loginFail(String s) {
        BRMAccountModel.getInstance().loginOut();
        BRMLoadingView.getInstance().dismiss();
        if (isAdded())
            BRMToast.showToast(_mActivity, getResources().getString(R.string.login_fail_toast)+" "+s);
    }

    private void loginFail(){
        BRMAccountModel.getInstance().loginOut();
        BRMLoadingView.getInstance().dismiss();
        if (isAdded())
            BRMToast.showToast(_mActivity, getResources().getString(R.string.login_fail_toast));
    }

    /**
     * SHOW_FIRST_PAGE shows index 0 and hides index 1, and SHOW_MAIN_PAGE does the reverse. mType
     * is not reset afterwards, so a later deferred call repeats the last target.
     */
    private void showHidePage(){
        switch (mType){
            case SHOW_FIRST_PAGE:
                showHideFragment(mPages[0], mPages[1]);
                break;
            case SHOW_MAIN_PAGE:
                showHideFragment(mPages[1], mPages[0]);
                break;
            default:
                break;
        }
    }


}

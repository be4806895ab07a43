/*
 * Shows the personal-center page: a header with account data, the current city, score entries and
 * a list of items that each push another page onto the parent fragment or call into the account
 * and passport SDKs. Notification listeners are registered in onCreateView and unregistered in
 * onDestroyView, and views are looked up in initLazyView. Each time the page becomes visible, a
 * controller requests the user score; its callback stores the score, toggles the certification
 * entry and refreshes the header. Clicks are routed by view id through one switch. Reporting
 * entries are gated on real-name and adult status, and the account-deletion page returns a result
 * that can trigger logout.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.userinfo.view.BRMUserInfoHeader;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.notification.BRMNotificationEvent;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.page.TipPage;
import com.baidu.map.busrichman.framework.utils.PermissionPageUtils;
import com.baidu.mobstat.StatService;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.callback.AccountCenterCallback;
import com.baidu.sapi2.dto.AccountCenterDTO;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.result.AccountCenterResult;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人中心fragment
 */
public class BRMUserInfoPage extends BRMBasePage implements View.OnClickListener, BRMUserInfoController.UserScoreListener {
    /**
     * Null until initLazyView runs, so the notification callbacks, onPageVisible and
     * onGetScoreSuccess all check it before refreshing.
     */
    private BRMUserInfoHeader mHeaderView;

    private LinearLayout mLoginOut;
    private RelativeLayout mScoreInfo;
    private RelativeLayout mScoreChange;
    private RelativeLayout mAbout;

    private RelativeLayout mLocationCity;
    private TextView mCurrentCityName;
    private RelativeLayout mUseDoc;

    /**
     * Created on the first visible call after the views exist and reused afterwards, so its
     * listener is set only once.
     */
    private BRMUserInfoController mController;

    /**
     * Its visibility is decided by the showCenter flag in each score result.
     */
    private RelativeLayout btn_certification;
    private RelativeLayout btn_report;
    private RelativeLayout coreUserReport;
    private RelativeLayout user_agreentment;
    private RelativeLayout permission_setting;
    private RelativeLayout user_center;

    /**
     * The exact instances registered in initNotification are kept here so onDestroyView can
     * unregister those same objects.
     */
    private BRMNotificationEvent mLoginOutEvent;
    private BRMNotificationEvent mLoginSuccessEvent;
    private BRMNotificationEvent mLocationUpdateEvent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Listeners are registered each time the view is created, before the layout is inflated,
        // and removed when it is destroyed.
        initNotification();
        // The layout is not attached to the container here; all later lookups go through getView()
        // on this inflated view.
        return inflater.inflate(R.layout.fragment_userinfo, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The event names must match those used in initNotification character for character, or
        // the listener stays registered after the view is gone.
        BRMNotificationCenter.defaultCenter().unregister("ACCOUNT_LOGIM_OUT", mLoginOutEvent);
        BRMNotificationCenter.defaultCenter().unregister("ACCOUNT_LOGIN_SUCCESS", mLoginSuccessEvent);
        BRMNotificationCenter.defaultCenter().unregister("LOCATION_UPDATE", mLocationUpdateEvent);
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        mHeaderView = (BRMUserInfoHeader) getView().findViewById(R.id.user_info_head_view);
        mLoginOut = (LinearLayout) getView().findViewById(R.id.user_info_login_out);
        mLoginOut.setOnClickListener(this);

        mCurrentCityName = (TextView) getView().findViewById(R.id.user_info_current_city);
        // The city is shown only when it is non-empty and both location and storage permissions
        // are granted; otherwise the text stays empty, which lets the LOCATION_UPDATE listener
        // fill it in later.
        String cityName = BRMLocationManager.getInstance().getCurrentCityName();
        if (cityName != null && cityName.length() > 0) {
            if (isHasPermission()) {
                mCurrentCityName.setText(cityName);
            }
        }

        mLocationCity = (RelativeLayout) getView().findViewById(R.id.user_info_location_city);
        mLocationCity.setOnClickListener(this);

        mScoreChange = (RelativeLayout) getView().findViewById(R.id.user_info_score_change);
        mScoreInfo = (RelativeLayout) getView().findViewById(R.id.user_info_score_info);
        mScoreChange.setOnClickListener(this);
        mScoreInfo.setOnClickListener(this);

        mUseDoc = (RelativeLayout) getView().findViewById(R.id.user_info_doc);
        mUseDoc.setOnClickListener(this);

        // Its click listener is attached further down, together with the other list entries.
        mAbout = (RelativeLayout) getView().findViewById(R.id.user_info_about);

        user_center = (RelativeLayout) getView().findViewById(R.id.user_center);
        btn_certification = (RelativeLayout) getView().findViewById(R.id.btn_certification);
        btn_report = (RelativeLayout) getView().findViewById(R.id.btn_report);
        coreUserReport = (RelativeLayout) getView().findViewById(R.id.core_user_report);
        user_agreentment = (RelativeLayout) getView().findViewById(R.id.user_agreentment);
        permission_setting = (RelativeLayout) getView().findViewById(R.id.permission_setting);

        user_center.setOnClickListener(this);
        btn_certification.setOnClickListener(this);
        btn_report.setOnClickListener(this);
        coreUserReport.setOnClickListener(this);
        user_agreentment.setOnClickListener(this);
        permission_setting.setOnClickListener(this);
        mAbout.setOnClickListener(this);

        // The logout and verify entries are not kept in fields; onClick matches them by id only.
        getView().findViewById(R.id.btn_logout).setOnClickListener(this);
        getView().findViewById(R.id.verify_info).setOnClickListener(this);
    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();
        if (mHeaderView != null) {
            // Skipped while mHeaderView is null, that is, before initLazyView, so no request is
            // sent for a page whose views do not exist yet.
            if (mController == null) {
                mController = new BRMUserInfoController();
                mController.setListener(this);
            }

            // Sent on every visit, so returning to the page always refreshes the score; the answer
            // arrives later in onGetScoreSuccess or onGetScoreFail.
            mController.requestUserScore();

            // The header is refreshed right away with the cached data and again once the score
            // callback arrives.
            mHeaderView.refreshData();
        }
    }

    /**
     * Registers three listeners; both account events only refresh the header, and the location
     * event may fill in the city.
     */
    private void initNotification() {
        BRMNotificationCenter.defaultCenter().register("ACCOUNT_LOGIM_OUT", mLoginOutEvent = new BRMNotificationEvent() {
            @Override
            public void onEventMainThread(String eventName, HashMap<String, Object> userInfo) {
                //刷新用户头像信息
                if (mHeaderView != null) {
                    mHeaderView.refreshData();
                }
            }
        });
        BRMNotificationCenter.defaultCenter().register("ACCOUNT_LOGIN_SUCCESS", mLoginSuccessEvent = new BRMNotificationEvent() {
            @Override
            public void onEventMainThread(String eventName, HashMap<String, Object> userInfo) {
                //刷新用户头像信息
                if (mHeaderView != null) {
                    mHeaderView.refreshData();
                }
            }
        });

        //定位城市变化时，若当前城市为空则填入
        BRMNotificationCenter.defaultCenter().register("LOCATION_UPDATE", mLocationUpdateEvent = new BRMNotificationEvent() {
            @Override
            public void onEventMainThread(String eventName, HashMap<String, Object> userInfo) {
                String cityName = BRMLocationManager.getInstance().getCurrentCityName();
                // Fills the city only when the label is still empty, so a city already shown is
                // never replaced; unlike initLazyView, no permission check is made here.
                if (mCurrentCityName != null && TextUtils.isEmpty(mCurrentCityName.getText())) {
                    if (cityName != null && cityName.length() > 0) {
                        mCurrentCityName.setText(cityName);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Statistic attributes for this click; only the branches that pass it to StatService send
        // a "cellName" value.
        Map<String, String> map = new HashMap<>();
        switch (v.getId()) {
            case R.id.user_info_login_out:
                StatService.onEvent(BRMApplication.getInstance(), "10902", "设置-退出登录按钮点击", 1);
                // Records the statistic first and then ends the local session through the account
                // model.
                BRMAccountModel.getInstance().loginOut();
                break;
            case R.id.user_info_location_city:
                // This entry only records a statistic event and opens no page.
                StatService.onEvent(BRMApplication.getInstance(), "10901", "设置-列表点击", 1);
                break;
            case R.id.user_info_score_change://积分兑换
                //此项先修改为积分提现
                map.put("cellName", "0积分提现");
                StatService.onEvent(BRMApplication.getInstance(), "10901", "设置-列表点击", 1, map);
                // The score-exchange entry opens the withdrawal page in the parent fragment.
                ScoreWithdrawPage fragment = new ScoreWithdrawPage();
                ((BRMBasePage) getParentFragment()).start(fragment);
                break;
            case R.id.user_info_score_info://积分明细
                BRMWebPage scoreWebDetail = new BRMWebPage();
                Bundle bundle = new Bundle();
                map.put("cellName", "2积分明细");
                StatService.onEvent(BRMApplication.getInstance(), "10901", "设置-列表点击", 1);
                // The current token is appended to the score URL without encoding, as the value
                // after "token=".
                bundle.putString("url", BRMUrlDefine.SCORE_INFO + "token=" + BRMAccountModel.getInstance().getToken());
                bundle.putString("title", "积分明细");
                scoreWebDetail.setArguments(bundle);
                ((BRMBasePage) getParentFragment()).start(scoreWebDetail);
                break;
            case R.id.user_info_doc://使用教程
                map.put("cellName", "3使用教程");
                StatService.onEvent(BRMApplication.getInstance(), "10901", "设置-列表点击", 1, map);
                TipPage tipPage = new TipPage();
                ((BRMBasePage) getParentFragment()).start(tipPage);
                break;
            case R.id.user_info_about://关于
                map.put("cellName", "5关于");
                StatService.onEvent(BRMApplication.getInstance(), "10901", "设置-列表点击", 1, map);
                BRMAboutPage brmAboutPage = new BRMAboutPage();
                ((BRMBasePage) getParentFragment()).start(brmAboutPage);
                break;
            case R.id.user_center:
                map.put("cellName", "6账号中心");
                StatService.onEvent(BRMApplication.getInstance(), "10901", "设置-列表点击", 1, map);

                // Final because the SDK callback below reads its handleLogin field after
                // loadAccountCenter has run.
                final AccountCenterDTO centerDTO = new AccountCenterDTO();
                centerDTO.bduss = BRMAccountModel.getInstance().getBduss();
                PassportSDK.getInstance().loadAccountCenter(new AccountCenterCallback() {

                    @Override
                    public void onBdussChange() {
                        super.onBdussChange();
                        Log.e(TAG, "onBdussChange()");
                    }

                    @Override
                    public void onFinish(AccountCenterResult accountCenterResult) {
                        // When handleLogin is set on the DTO and the result code is -10001, a web
                        // login with the username login type is started. Success posts
                        // PASS_LOGIN_SUCCESS, and failure shows a toast with the code and message.
                        if (centerDTO.handleLogin && accountCenterResult.getResultCode() == -10001) {
                            final PassportSDK passportSDK = PassportSDK.getInstance();
                            final WebLoginDTO webLoginDTO = new WebLoginDTO();
                            webLoginDTO.loginType = "extra_login_with_username"; // 登录框类型
                            passportSDK.startLogin(new WebAuthListener() {
                                @Override
                                public void onSuccess(WebAuthResult webAuthResult) {
                                    BRMNotificationCenter.defaultCenter().postNotification("PASS_LOGIN_SUCCESS", null);
                                }

                                @Override
                                public void onFailure(WebAuthResult webAuthResult) {
                                    Toast.makeText(_mActivity, String.format("登录失败(%d:%s)", webAuthResult.getResultCode(),
                                            webAuthResult.getResultMsg()), Toast.LENGTH_SHORT).show();
                                }
                            }, webLoginDTO);
                        }

                        Log.d(TAG, "loadAccountCenter()---onFinish()是否帐号注销" + accountCenterResult.isAccountDestory + "是否帐号冻结"
                                + accountCenterResult.isAccountFreeze);
                        // Checked independently of the login branch above. A destroyed account
                        // ends the local session, while a frozen one is only logged.
                        if (accountCenterResult.isAccountDestory) {
                            BRMAccountModel.getInstance().loginOut();
                        }
                    }

                    @Override
                    public void onSocialBind(String s) {

                    }
                }, centerDTO);
                break;
            case R.id.permission_setting:
                map.put("cellName", "4权限设置");
                StatService.onEvent(BRMApplication.getInstance(), "10901", "设置-列表点击", 1, map);
                // Hands off to the helper, which opens a system permission screen for the hosting
                // activity.
                PermissionPageUtils utils = new PermissionPageUtils(this.getActivity());
                utils.jumpPermissionPage();
                break;
            case R.id.user_agreentment:
                StatService.onEvent(BRMApplication.getInstance(), "10901", "设置-列表点击", 1);
                BRMWebPage agreementWeb = new BRMWebPage();
                Bundle agreementBundle = new Bundle();
                // The agreement is loaded from an HTML file bundled in the app's assets.
                agreementBundle.putString("url", "file:///android_asset/agreement/agreement.htm");
                agreementBundle.putString("title", "用户协议及隐私政策");
                agreementWeb.setArguments(agreementBundle);
                ((BRMBasePage) getParentFragment()).start(agreementWeb);
                break;
            case R.id.btn_certification:
                StatService.onEvent(BRMApplication.getInstance(), "10901", "设置-列表点击", 1);

                BRMWebPage webPage = new BRMWebPage();

                Bundle args = new Bundle();
                // The token is appended as a query parameter, so the web page receives the current
                // session identity.
                args.putString("url", "https://busreport.example/exchangeScore/officialCertification.html?token="
                        + BRMAccountModel.getInstance().getToken());
                args.putString("title", "官方证明");
                webPage.setArguments(args);

                ((BRMBasePage) getParentFragment()).start(webPage);
                break;
            case R.id.btn_report:
                // The status query is issued before the checks, and the checks read whatever the
                // account model holds at that moment. The same order is used in the
                // core_user_report case.
                BRMAccountModel.getInstance().getIdAuthStatus();
                // Without real-name authentication, a dialog is shown whose button closes it and
                // opens VerifyPage. The return skips both the statistic event and the report page.
                if (!BRMAccountModel.getInstance().isRealNameAuth()) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_goto_auth_real_name, null);
                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setView(view).setCancelable(false).create();
                    view.findViewById(R.id.btn_enter).setOnClickListener(v1 -> {
                        alertDialog.cancel();
                        ((BRMBasePage) getParentFragment()).start(new VerifyPage());
                    });
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                    return;
                }

                // An authenticated minor gets the same dialog layout with its text replaced and
                // the button relabelled, so that it only closes the dialog.
                if (!BRMAccountModel.getInstance().isAdult()) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_goto_auth_real_name, null);
                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setView(view).setCancelable(false).create();
                    ((TextView) view.findViewById(R.id.tv_tip_dialog_content)).setText("感谢参与！但未成年人无法参与该活动。期待再次相遇~");
                    Button btnCancel = view.findViewById(R.id.btn_enter);
                    btnCancel.setText("确认");
                    btnCancel.setOnClickListener(v1 -> alertDialog.cancel());
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                    return;
                }

                // The statistic is recorded only after both gates pass, so blocked attempts are
                // not counted.
                map.put("cellName", "8我要上报");
                StatService.onEvent(BRMApplication.getInstance(), "10901", "设置-列表点击", 1, map);
                ReportCheckTypePage page = new ReportCheckTypePage();
                ((BRMBasePage) getParentFragment()).start(page);
                break;
            // Applies the same real-name and adult gates as btn_report, then opens
            // CoreUserReportPage without a statistic event.
            case R.id.core_user_report:
                BRMAccountModel.getInstance().getIdAuthStatus();
                if (!BRMAccountModel.getInstance().isRealNameAuth()) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_goto_auth_real_name, null);
                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setView(view).setCancelable(false).create();
                    view.findViewById(R.id.btn_enter).setOnClickListener(v1 -> {
                        alertDialog.cancel();
                        ((BRMBasePage) getParentFragment()).start(new VerifyPage());
                    });
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                    return;
                }

                if (!BRMAccountModel.getInstance().isAdult()) {
                    View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_goto_auth_real_name, null);
                    final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).setView(view).setCancelable(false).create();
                    ((TextView) view.findViewById(R.id.tv_tip_dialog_content)).setText("感谢参与！但未成年人无法参与该活动。期待再次相遇~");
                    Button btnCancel = view.findViewById(R.id.btn_enter);
                    btnCancel.setText("确认");
                    btnCancel.setOnClickListener(v1 -> alertDialog.cancel());
                    alertDialog.setCanceledOnTouchOutside(true);
                    alertDialog.show();
                    return;
                }

                CoreUserReportPage coreUserReportPage = new CoreUserReportPage();
                ((BRMBasePage) getParentFragment()).start(coreUserReportPage);
                break;
            case R.id.btn_logout:
                map.put("cellName", "7账号注销");
                StatService.onEvent(BRMApplication.getInstance(), "10901", "设置-列表点击", 1, map);
                ((BRMBasePage) getParentFragment()).startForResult(new LogoutPage(), 1000);
                break;
            case R.id.verify_info:
                VerifyPage verifyPage = new VerifyPage();
                ((BRMBasePage) getParentFragment()).start(verifyPage);
                break;
        }
    }

    /**
     * User-info callbacks are ignored; this page only reacts to score results.
     */
    @Override
    public void onGetUserInfo(String userName, String position, String mail) {

    }

    @Override
    public void onGetScoreSuccess(BRMUserInfoController.BRMScore info) {
        if (info != null) {
            // The available score is stored as text in the account model, and the header is
            // refreshed afterwards.
            BRMAccountModel.getInstance().setScore(String.valueOf(info.avaScore));
            // Only a showCenter value of 1 shows the certification entry; any other value, for
            // example 0, hides it.
            if (info.showCenter == 1) {
                btn_certification.setVisibility(View.VISIBLE);
            } else {
                btn_certification.setVisibility(View.GONE);
            }

            if (mHeaderView != null) {
                mHeaderView.refreshData();
            }
        }
    }

    /**
     * Failures are ignored, so the previous score and certification visibility stay as they were.
     */
    @Override
    public void onGetScoreFail(int errorCode) {

    }

    @Override
    public void onScoreWithdrawResult(boolean isSuc) {

    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        // Only request 1000 with result 100 logs out. For example, backing out of LogoutPage with
        // another result code keeps the session.
        if (requestCode == 1000 && resultCode == 100) {
            BRMAccountModel.getInstance().loginOut();
        }
    }

    /**
     * Returns false when either the fine location or the external storage write permission is
     * missing. For example, location granted but storage denied gives a list of size 1, so the
     * result is false. Below API level 23, permissions are granted at install time, and the method
     * returns true without checking.
     */
    public boolean isHasPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> permissionItems = new ArrayList<String>();

            if (getActivity().checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionItems.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionItems.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (permissionItems.size() > 0) {
                return false;
            }
        }
        return true;
    }
}

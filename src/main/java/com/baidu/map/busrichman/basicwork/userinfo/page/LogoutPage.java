/*
 * Shows the account-cancellation screen, a title bar over two buttons whose taps are both routed
 * through onClick by view id. The close-service button opens RiskTipPage from the parent page with
 * request code 1000, and onFragmentResult passes a 100 result back up and closes this page when
 * that request returns with 100. The user-center button loads the passport account center with the
 * stored bduss, and its onFinish callback may start a web login, or log out and finish the
 * activity. The title-bar back button and the system back press both pop the fragment back stack.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.SapiAccountManager;
import com.baidu.sapi2.callback.AccountCenterCallback;
import com.baidu.sapi2.dto.AccountCenterDTO;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.result.AccountCenterResult;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

public class LogoutPage extends BRMBasePage implements View.OnClickListener {


    /**
     * Tag for the log lines written by the account-center callbacks.
     */
    private static final String TAG              = "LogoutPage";
    private              BRMTitleBar brmTitleBar;
    private              LinearLayout btn_close_server;
    private              LinearLayout btn_user_center;

    public static LogoutPage newInstance() {

        LogoutPage myCollectPage = new LogoutPage();
        return myCollectPage;
    }

    /**
     * Left empty because all view setup happens in onCreateView.
     */
    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.page_logout, container, false);

        // 初始化标题栏控件
        brmTitleBar = (BRMTitleBar) view.findViewById(R.id.collect_title_bar);
        brmTitleBar.setTitleString("账号注销");
        // The back arrow pops the back stack, the same action onBackPressedSupport takes.
        brmTitleBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                getFragmentManager().popBackStack();
            }
        });

        btn_close_server = view.findViewById(R.id.btn_close_server);
        btn_user_center = view.findViewById(R.id.btn_user_center);

        // Both buttons share this page as their listener, so onClick tells them apart by view id.
        btn_close_server.setOnClickListener(this);
        btn_user_center.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_close_server) {
            // 打开风险提示页面
            BRMBasePage parentFragment = (BRMBasePage) getParentFragment();
            // Requires the parent fragment to be a BRMBasePage; request code 1000 is the value
            // onFragmentResult matches.
            parentFragment.startForResult(new RiskTipPage(), 1000);

        } else if (id == R.id.btn_user_center) {
            // Declared final so the anonymous callback can read handleLogin after the load
            // finishes.
            final AccountCenterDTO centerDTO = new AccountCenterDTO();
            centerDTO.bduss = BRMAccountModel.getInstance().getBduss();
            PassportSDK.getInstance().loadAccountCenter(
                    new AccountCenterCallback() {

                        @Override
                        public void onBdussChange() {
                            super.onBdussChange();
                            // Logs the new session at error level whenever the SDK reports that
                            // bduss changed.
                            Log.e(TAG,
                                    "onBdussChange()" + SapiAccountManager.getInstance().getSession()
                                            .toString());
                        }

                        @Override
                        public void onFinish(AccountCenterResult result) {
                            // A web login with the username login type starts only when
                            // handleLogin is set and the result code is -10001; its success and
                            // failure callbacks do nothing.
                            if (centerDTO.handleLogin && result.getResultCode() == -10001) {
                                PassportSDK sdk = PassportSDK.getInstance();
                                // 设置登录参数
                                WebLoginDTO loginDTO = new WebLoginDTO();
                                loginDTO.loginType = "extra_login_with_username";
                                sdk.startLogin(new WebAuthListener() {
                                    @Override
                                    public void onSuccess(WebAuthResult result) {

                                    }

                                    @Override
                                    public void onFailure(WebAuthResult result) {

                                    }
                                }, loginDTO);
                            }
                            Log.d(TAG, "loadAccountCenter()" + "---onFinish()" + "是否帐号注销"
                                    + result.isAccountDestory + "是否帐号冻结" + result.isAccountFreeze);
                            // When the result reports the account destroyed, the stored login is
                            // cleared and the hosting activity is closed, ending the whole screen
                            // rather than only this page.
                            if (result.isAccountDestory && result.isAccountDestory) {
                                BRMAccountModel.getInstance().loginOut();
                                _mActivity.finish();
                            }
                        }

                        @Override
                        public void onSocialBind(String type) {
                        }

                    }, centerDTO);
        }

    }

    @Override
    public boolean onBackPressedSupport() {
        getFragmentManager().popBackStack();
        // Returning true marks the back press as handled, so it is not passed further up.
        return true;
    }

    @Override
    protected void onFragmentResult(int requestCode, int resultCode, Bundle data) {
        Log.d("onActivityResult", "requestCode: " + requestCode + " resultCode: " + resultCode);
        // Only request 1000 returning result 100 is acted on: an empty bundle is forwarded as
        // result 100, and this page finishes; other combinations are only logged.
        if (requestCode == 1000 && resultCode == 100) {
            setFragmentResult(100, new Bundle());
            finish();
        }
    }
}

/*
 * Shows a start page whose background depends on the clock, then asks the user to agree to
 * credential collection before opening the Passport web login. Login is triggered from the
 * lazy-init hook, not from view creation. Agreeing calls requestLogin and cancelling calls
 * finish(). On login success, a PASS_LOGIN_SUCCESS notification goes out through
 * BRMNotificationCenter. On failure, the page shows a toast and closes the hosting activity.
 */
package com.baidu.map.busrichman.basicwork.tasklist.page;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

public class BRMFirstPage extends BRMBasePage {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BRMLog.d("BRMFirstPage", "11111111111");
        View view = inflater.inflate(R.layout.fragment_first, container, false);
        return view;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {
    // Runs when the base page performs its lazy initialization, so the consent dialog appears
    // after the view exists rather than during onCreateView.
    login();
    }


    /**
     * setCancelable(false) blocks dismissal by back press or outside touch, so the dialog only
     * closes through one of its two buttons.
     */
    public void login() {
        new AlertDialog.Builder(getActivity())
                .setTitle("收集登录信息提示")
                .setMessage("为了您能正常验证登录您的账号我们需要收集以下信息：\n" +
                        "1.用户账号或用户手机号\n" +
                        "2.用户密码或用户手机验证码\n")
                .setPositiveButton("同意",
                        ((dialog, which) -> {
                            requestLogin();
                        }))
                .setNegativeButton("取消", ((dialog, which) -> {
                    finish();

                }))
                .setCancelable(false)
                .create()
                .show();


    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();
    }


    @Override
    public void onViewCreated( View view,  Bundle savedInstanceState) {
        // Compares the current time in epoch milliseconds against a fixed cutoff parsed from a
        // string. Before the cutoff the splash drawable is used, and from the cutoff onward the
        // other drawable is used.
        if (System.currentTimeMillis() < Long.parseLong("1710345599000")) {
            view.findViewById(R.id.first_page).setBackground(getActivity().getDrawable(R.drawable.splash));
        } else {
            view.findViewById(R.id.first_page).setBackground(getActivity().getDrawable(R.drawable.shanpingye));
        }


        super.onViewCreated(view, savedInstanceState);
    }



    private void requestLogin() {
        try {
            PassportSDK sapi = PassportSDK.getInstance();
            //登录dto
            WebLoginDTO webLoginDTO = new WebLoginDTO();
            // Selects the username login type for the Passport web login flow.
            webLoginDTO.loginType = "extra_login_with_username";
            sapi.startLogin(new WebAuthListener() {
                @Override
                public void onSuccess( WebAuthResult result) {

                    // Sends the notification with a null payload, so observers only learn that
                    // login succeeded.
                    BRMNotificationCenter.defaultCenter().postNotification("PASS_LOGIN_SUCCESS",null);
                }

                @Override
                public void onFailure( WebAuthResult result) {
                    // Shows the SDK's result code and message in a short toast, then closes the
                    // whole hosting activity rather than just this page.
                    Toast.makeText(_mActivity, String.format("\u767b\u5f55\u5931\u8d25(%d:%s)", result.getResultCode(), result.getResultMsg()), Toast.LENGTH_SHORT).show();
                    getActivity().finish();;
                }
            }, webLoginDTO);
        } catch (Exception e) {
            // Any exception while starting the SDK is only printed, which leaves this page on
            // screen with no login in progress.
            e.printStackTrace();
        }
    }
}

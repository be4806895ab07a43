/*
 * Shows a user's available and under-review score with their money equivalents, and drives a
 * withdrawal through a chain of dialogs. A BRMUserInfoController, created when the page first
 * becomes visible, is asked for the score on each visit and for the user's name, ID number and
 * Alipay account when the withdraw button is pressed. Its callbacks fill the views, pick which
 * dialog to show, or report the withdrawal result. Dialogs can open VerifyPage with a
 * "from_dialog" tag, and VerifyPage answers over EventBus with either a command string or the
 * uploaded details; the two subscriber methods turn these into a reopened dialog or a withdrawal
 * request.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.storage.DefaultUrlProvider;
import com.baidu.map.busrichman.framework.storage.SP;
import com.baidu.map.busrichman.framework.utils.ViewUtil;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ScoreWithdrawPage extends BRMBasePage implements BRMUserInfoController.UserScoreListener {
    /**
     * Public so that VerifyPage opens the same real-name verification web page.
     */
    public static final String URL = "https://wappass.baidu.com/wp/v3/ucenter/realnameverify" +
            "?tpl=mobimap&adapter=3&client=&okU=";
    private View mRootView;
    private BRMUserInfoController mController;
    private TextView avaScore, avaMoney, auditScore, auditMoney;
    /**
     * Last score delivered by onGetScoreSuccess; every withdrawal request sends its avaScore, and
     * it is null until the first score response arrives.
     */
    BRMUserInfoController.BRMScore brmScore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.page_score_withdraw, container, false);
        // Registered here and released in onDestroy, so VerifyPage's posts reach this page only
        // between view creation and destruction.
        EventBus.getDefault().register(this);
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void initLazyView(Bundle state) {
        BRMTitleBar titleBar = mRootView.findViewById(R.id.title_bar);
        titleBar.setOnTitleBarEventListener(this::onBackPressedSupport);

        avaScore = mRootView.findViewById(R.id.ava_score);
        avaMoney = mRootView.findViewById(R.id.ava_money);
        auditScore = mRootView.findViewById(R.id.audit_score);
        auditMoney = mRootView.findViewById(R.id.audit_money);

        Button bt = mRootView.findViewById(R.id.score_withdraw);
        // The result comes back through onGetUserInfo, which chooses between the not-verified
        // dialog, the confirmation dialog and a direct withdrawal; mController is assigned only in
        // onPageVisible.
        bt.setOnClickListener(view -> {
            // Returns early when ViewUtil.isFastClick reports a quick repeat tap, so one press
            // starts one user-info request.
            if (ViewUtil.isFastClick()) return;
            //请求用户信息，获取认证状态
            mController.requestUserInfo();
        });

        mRootView.findViewById(R.id.tv_collect_hint1).setOnClickListener(v -> {
            // Unlike the dialog links below, this web page is started through the parent fragment
            // rather than through this page.
            BRMWebPage codeWebPage = new BRMWebPage();
            Bundle bundle = new Bundle();
            bundle.putString("url", DefaultUrlProvider.getScoreTip());
            bundle.putString("title","积分提现");
            codeWebPage.setArguments(bundle);
            ((BRMBasePage) getParentFragment()).start(codeWebPage);
        });
    }

    /**
     * Shown when any of name, ID number or Alipay account is empty; both links pass the tag
     * "dialogInfoNotVerified", so on return VerifyPage can ask to reopen this dialog or post the
     * uploaded details for a withdrawal.
     */
    private void dialogInfoNotVerified() {
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_withdraw_1, null);
        // Not cancelable, so the dialog closes only through its own buttons.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                .create();

        view.findViewById(R.id.btn_dismiss).setOnClickListener(v -> alertDialog.dismiss());
        view.findViewById(R.id.bt_go_verify_pass).setOnClickListener(v -> {
            alertDialog.dismiss();
            gotoVerifyPage("dialogInfoNotVerified");
        });
        view.findViewById(R.id.tv_check_policy).setOnClickListener(v -> {
            alertDialog.dismiss();
            goPolicyPage("dialogInfoNotVerified");
        });
        alertDialog.show();
    }

    /**
     * Confirmation shown while the stored SP flag is true; its links pass "dialogConfirm", so
     * leaving VerifyPage reopens this dialog whether or not details were changed.
     */
    private void dialogConfirm(){
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_withdraw_2, null);
        ((TextView)view.findViewById(R.id.tv_tip_dialog_content)).setText(Html.fromHtml(getActivity().getString(R.string.money_withdraw_notice)));
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setCancelable(false)
                .create();

        view.findViewById(R.id.btn_dismiss).setOnClickListener(v -> alertDialog.dismiss());
        view.findViewById(R.id.btn_confirm_verify).setOnClickListener(v -> {
            alertDialog.dismiss();
            // Clearing the flag before the requests means later withdrawals skip this dialog and
            // go straight to requestWithdrawScore, even if the requests below throw.
            SP.getPublic().setShowConfirmDialog1(false);
            try {
                mController.requestWithdrawScore(brmScore.avaScore);
                // Only this confirmed path also calls requestAutoWithdraw; the direct path in
                // onGetUserInfo and the EventBus Map path request only the score withdrawal.
                mController.requestAutoWithdraw();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        view.findViewById(R.id.tv_modify_user_info).setOnClickListener(v -> {
            gotoVerifyPage("dialogConfirm");
            alertDialog.dismiss();
        });
        view.findViewById(R.id.tv_check_agreement).setOnClickListener(v -> {
            alertDialog.dismiss();
            goPolicyPage("dialogConfirm");

        });

        alertDialog.show();
    }

    @Override
    public boolean onBackPressedSupport() {
        finish();
        return true;
    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();
        // The controller is created and wired to this listener once, then reused; the score is
        // requested again on every visit, so returning from another page refreshes the numbers.
        if (mController == null) {
            mController = new BRMUserInfoController();
            mController.setListener(this);// 设置监听
        }
        mController.requestUserScore();
    }

    @Override
    public void onGetScoreSuccess(BRMUserInfoController.BRMScore brmScore) {
        this.brmScore = brmScore;
        avaScore.setText(String.valueOf(brmScore.avaScore));
        // Ten points equal one yuan: an avaScore of 125 is shown as "等于12.5元", and the audit score
        // is converted the same way.
        avaMoney.setText(String.format("等于%.1f元", (double)brmScore.avaScore / 10.0f));
        auditScore.setText(String.valueOf(brmScore.auditScore));
        auditMoney.setText(String.format("等于%.1f元", (double)brmScore.auditScore / 10.0f));
    }

    /**
     * Nothing is done on failure, so the views keep whatever values they last showed.
     */
    @Override
    public void onGetScoreFail(int errCode) {

    }

    @Override
    public void onScoreWithdrawResult(boolean success) {
        // On success the score is fetched again so the available amount reflects the withdrawn
        // points.
        if (success) {
            showDialog("申请成功", "发起提现成功，请耐心等待审核通过！");

            // 刷新分数
            mController.requestUserScore();
        } else {
            BRMToast.showToast(getActivity(), "积分提现失败");
        }

        // Called for both outcomes.
        hideSoftInput();
    }

    @Override
    public void onGetUserInfo(String name, String idcard, String alipay) {
        // 存在两个弹窗，不是授权弹窗就是确认信息弹窗
        // 如果存在信息不全，就说明未授权弹窗
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idcard) || TextUtils.isEmpty(alipay)) {
            dialogInfoNotVerified();
        } else {
            //如果没有弹出过确认窗口，就弹出
            boolean showConfirmDialog1 = SP.getPublic().getShowConfirmDialog1();
            if (showConfirmDialog1) {
                dialogConfirm();
            }
            //否则，直接提现
            else {
                // Any exception from the request is swallowed without logging, so the press then
                // has no visible effect.
                try {
                    mController.requestWithdrawScore(brmScore.avaScore);
                } catch (Exception e) {
                }
            }
        }

    }

    /**
     * VerifyPage reads the dialog name in its back handling to choose what to post back to this
     * page.
     */
    private void gotoVerifyPage(String fromDialog) {
        VerifyPage verifyPage = new VerifyPage();
        Bundle bundle = new Bundle();
        bundle.putString("from_dialog", fromDialog);
        verifyPage.setArguments(bundle);
        start(verifyPage);
    }

    private void showDialog(String title, String content) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(title);
        dialog.setMessage(content);
        dialog.setCancelable(false);
        dialog.setPositiveButton("确定", (dialogInterface, i) -> {
            dialogInterface.dismiss();
        });
        dialog.show();
    }

    /**
     * Opens the privacy-policy web page on this page's own stack, tagged with the dialog it came
     * from.
     */
    private void goPolicyPage(String fromDialog) {
        BRMWebPage codeWebPage = new BRMWebPage();
        Bundle bundle = new Bundle();
        bundle.putString("url", DefaultUrlProvider.getAgreementUrl());
        bundle.putString("title","隐私政策");
        bundle.putString("from_dialog",fromDialog);
        codeWebPage.setArguments(bundle);
        start(codeWebPage);
    }


    @Subscribe
    public void onShowConfirmDialog(String go) {
        if ("START_INFO_NOT_VERIFIED_DIALOG".equals(go)) {
            dialogInfoNotVerified();
        }
        if ("START_CONFIRM_DIALOG".equals(go)) {
            dialogConfirm();
        }
    }

    @Subscribe
    public void onWithdrawMoney(Map<String, String> map) {
        try {
            mController.updateUserInfo(map);
            mController.requestWithdrawScore(brmScore.avaScore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Shows the splash screen and drives startup. It makes the bars full-screen, picks a background,
 * shows a version label, then asks AgreementUtils whether the user agreement must be shown again.
 * Both outcomes of agreementListener end in initSdks followed by checkValidation; accepting the
 * dialog first records the acceptance flag and version. checkValidation continues only on a device
 * DeviceChecker accepts, where create starts location and opens BRMMainActivity after 1500 ms. The
 * back key is swallowed while this runs.
 */
package com.baidu.map.busrichman;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.persistence.BRMSystemCongfig;
import com.baidu.map.busrichman.framework.storage.SP;
import com.baidu.map.busrichman.framework.utils.AgreementUtils;
import com.baidu.map.busrichman.framework.utils.AndroidBug5497Workaround;
import com.baidu.map.busrichman.framework.utils.BRMCrashHandler;
import com.baidu.map.busrichman.framework.utils.DeviceChecker;
import com.baidu.map.busrichman.framework.utils.ImageHelper;
import com.baidu.mapapi.SDKInitializer;
import com.gyf.immersionbar.BarHide;
import com.gyf.immersionbar.ImmersionBar;

public class BRMWelcomeActivity extends Activity {

    /**
     * onUpdate receives the agreement version and shows the consent dialog for it; onNext skips
     * the dialog and goes straight to SDK setup and the device check.
     */
    private AgreementUtils.UpdateAgreementListener agreementListener = new AgreementUtils.UpdateAgreementListener() {
        @Override
        public void onUpdate(String version) {
            showAgreementDialog(version);
        }

        @Override
        public void onNext() {
            initSdks();
            checkValidation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brmwelcome);
        ImmersionBar.with(this)
                .fullScreen(true)
                .keyboardEnable(true)
                .navigationBarColor(R.color.white)
                .transparentStatusBar()
                .statusBarDarkFont(true)
                .hideBar(BarHide.FLAG_HIDE_BAR)
                .init();


        // Before a fixed epoch-millisecond constant the splash drawable is the background; from
        // that instant on, shanpingye is used instead.
        if (System.currentTimeMillis() < Long.parseLong("1742832000000"))
            findViewById(R.id.activity_brmwelcome).setBackground(getDrawable(R.drawable.splash));
        else
            findViewById(R.id.activity_brmwelcome).setBackground(getDrawable(R.drawable.shanpingye));

        ((TextView)findViewById(R.id.app_version)).setText(String.format("%s:%s","release","4.2.6"));
        AndroidBug5497Workaround.assistActivity(this);

        // Nothing else in onCreate starts the SDKs; the rest of startup waits for one of
        // agreementListener's callbacks.
        AgreementUtils.getInstance().isUpdateAgreement(agreementListener);
    }

    /**
     * The dialog is not cancelable, so the user must press a button. Enter stores APP_AGREEMENT
     * and the given version before running the same init path as onNext. Cancel finishes the
     * activity without initialising anything.
     */
    public void showAgreementDialog(String version) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_index_policy, null);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(view)
                .create();
        TextView content = view.findViewById(R.id.tip_head);
        content.setText(buildContent());
        // LinkMovementMethod is required for the ClickableSpans from buildContent to receive taps.
        content.setMovementMethod(LinkMovementMethod.getInstance());
        Button enter = view.findViewById(R.id.btn_enter);
        Button cancel = view.findViewById(R.id.btn_cancel);
        enter.setOnClickListener(v -> {
            dialog.dismiss();
            BRMSystemCongfig.getInstance().setBooleanValue("APP_AGREEMENT", true);
            SP.getPublic().put("agreement_version_key", version);
            initSdks();
            checkValidation();
        });
        cancel.setOnClickListener(v -> {
            dialog.dismiss();
            finish();
        });
        dialog.show();
    }

    /**
     * Returns the consent text with the two bracketed titles turned into blue, underlined links.
     * The spans are placed by fixed character offsets, so any edit to the text before or inside a
     * title must be matched by new offsets.
     */
    public SpannableString buildContent() {
        String content = "感谢您对于百度地图公交侠的信赖，在使用前您请务必阅读并同意《百度地图公交侠用户协议》和《百度地图公交侠隐私政策》，我们将按照政策和协议内容为您提供服务。" +
                "在您使用时，需要连接数据网络或者WLAN网络，产生的流量费请咨询当地运营商。\n" +
                "我们会收集您的存储等权限，为您提供有关的服务协议，您可以在系统设置中关闭授权，但会影响部分功能的使用。特向您说明如下：";
        SpannableString SS = new SpannableString(content);
        ClickableSpan guide = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showPolicy();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#5C8AEA"));
                ds.setUnderlineText(true);
            }
        };
        // Offsets 29 to 42 (end exclusive) cover the first bracketed title, from its opening 《 at
        // index 29 to its closing 》 at 41. A tap opens BRMAgreementActivity with no extra.
        SS.setSpan(guide, 29, 42, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ClickableSpan privacy = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showRules();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.parseColor("#5C8AEA"));
                ds.setUnderlineText(true);
            }
        };
        // Offsets 43 to 56 cover the second bracketed title, from 《 at 43 to 》 at 55. A tap opens
        // BRMAgreementActivity with isAgreement set to true.
        SS.setSpan(privacy, 43, 56, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return SS;
    }

    private void showPolicy() {
        startActivity(new Intent(this, BRMAgreementActivity.class));
    }

    private void showRules() {
        Intent intent = new Intent(this, BRMAgreementActivity.class);
        intent.putExtra("isAgreement", true);
        startActivity(intent);
    }

    /**
     * Starts high-accuracy location only if it is not already running. It then waits 1500 ms on
     * the decor view before opening the main screen and finishing. If that launch throws, a toast
     * is shown and the splash stays open.
     */
    public void create() {
        if (!BRMLocationManager.getInstance().isHasStarted()){
            BRMLocationManager.getInstance().startLoc(BRMLocationManager.BRMLocationMode.Hight_Accuracy, false);
        }

        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    Intent intent = new Intent(BRMWelcomeActivity.this, BRMMainActivity.class);
                    startActivity(intent);
                    finish();
                }catch (Exception e){
                    BRMToast.showToast(getApplicationContext(), "初始化失败");
                }
            }
        }, 1500);
    }

    /**
     * DeviceChecker.ERROR is shown in the failure message, and the dialog's only button closes the
     * activity.
     */
    private void checkValidation() {
        if (DeviceChecker.isRealDevice(this)) {
            create();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setPositiveButton("确定",(dialog, which)->finish());
            builder.setMessage("校验失败: " + DeviceChecker.ERROR);
            builder.setTitle("请联系客服");
            builder.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed, so the splash cannot be left while the dialog or the delayed launch is
        // pending.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Runs the same way from both agreement paths. A failure in location manager init is only
     * printed, so checkValidation still runs afterwards.
     */
    public void initSdks() {
        ImageHelper.initImageLoader(this);
        BRMAccountModel.getInstance().initSapiAccountManager();
        SDKInitializer.initialize(this.getApplicationContext());
        BRMCrashHandler.getInstance().init(this.getApplicationContext());
        try {
            BRMLocationManager.getInstance().initManager(BRMApplication.getInstance().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

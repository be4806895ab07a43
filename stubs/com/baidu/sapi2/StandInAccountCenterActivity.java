// Part of the passport SDK stand-in: the account centre opened by PassportSDK.loadAccountCenter, built in code.
// It shows the signed-in account; "注销账号" reports the account destroyed, leaving it otherwise reports no change.
package com.baidu.sapi2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StandInAccountCenterActivity extends Activity {
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        TextView account = new TextView(this);
        SapiAccount session = SapiAccountManager.getInstance().getSession();
        account.setText(session == null ? "未登录" : "帐号：" + session.displayname);
        Button destroy = new Button(this);
        destroy.setText("注销账号");
        destroy.setEnabled(session != null);
        destroy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(true);
                finish();
            }
        });
        layout.addView(account);
        layout.addView(destroy);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            answer(false);
        }
        super.onDestroy();
    }

    private void answer(boolean destroyed) {
        if (!answered) {
            answered = true;
            PassportSDK.getInstance().finishAccountCenter(destroyed);
        }
    }
}

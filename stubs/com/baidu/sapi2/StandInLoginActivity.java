// Part of the passport SDK stand-in: the sign-in screen opened by PassportSDK.startLogin, built in code.
// It asks a user name; leaving it without a name counts as a failed sign-in.
package com.baidu.sapi2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StandInLoginActivity extends Activity {
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        TextView prompt = new TextView(this);
        prompt.setText("请输入用户名");
        final EditText nameInput = new EditText(this);
        nameInput.setSingleLine(true);
        Button loginButton = new Button(this);
        loginButton.setText("登录");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                answer(nameInput.getText().toString());
                finish();
            }
        });
        layout.addView(prompt);
        layout.addView(nameInput);
        layout.addView(loginButton);
        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            answer(null);
        }
        super.onDestroy();
    }

    private void answer(String name) {
        if (!answered) {
            answered = true;
            PassportSDK.getInstance().finishLogin(name);
        }
    }
}

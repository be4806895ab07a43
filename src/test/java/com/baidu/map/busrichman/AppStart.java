package com.baidu.map.busrichman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.baidu.map.busrichman.basicwork.tasklist.page.NewCoursePage;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.sapi2.StandInLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app from its launcher as Android does (the Application first), with the backend stand-in on
 * this machine, and saves each screen it reaches under target/screens/. Run it with
 * {@code mvn -B test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void walkFromLauncherToMainPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLog.stream = System.out;
        Host.prepare(app);
        Host.locateAt(app, 39.9087, 116.3975);

        BRMWelcomeActivity welcome = Robolectric.buildActivity(BRMWelcomeActivity.class).setup().get();
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
        Host.screenshot(welcome, "1-consent");
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.btn_enter).performClick();
        shadowOf(app.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Host.screenshot(welcome, "2-welcome");

        Intent toMain = shadowOf(welcome).getNextStartedActivity();
        assertEquals(BRMMainActivity.class.getName(), toMain.getComponent().getClassName());
        BRMMainActivity main = Robolectric.buildActivity(BRMMainActivity.class, toMain).setup().get();
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        Host.screenshot(main, "3-first-page");

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
        Intent toLogin = shadowOf(app).getNextStartedActivity();
        assertEquals(StandInLoginActivity.class.getName(), toLogin.getComponent().getClassName());
        StandInLoginActivity login = Robolectric.buildActivity(StandInLoginActivity.class, toLogin).setup().get();
        LinearLayout form = (LinearLayout) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("tester");
        Host.screenshot(login, "4-sign-in");
        ((Button) form.getChildAt(2)).performClick();

        assertTrue(Host.runUntil(() -> BRMAccountModel.getInstance().getToken() != null
                && !BRMAccountModel.getInstance().getToken().isEmpty(), 10000));
        Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), NewCoursePage.class) != null, 5000);
        Host.screenshot(main, "5-first-run-course");
        main.onBackPressed();
        shadowOf(app.getMainLooper()).idleFor(1, TimeUnit.SECONDS);

        BRMMainPage mainPage = Host.findPage(main.getSupportFragmentManager().getFragments(), BRMMainPage.class);
        assertTrue(mainPage.isVisible());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) mainPage.getView().findViewById(R.id.bottomBar)).getChildAt(1);
        String[] names = {"6-tab-task-list", "7-tab-activities", "8-tab-my-tasks", "9-tab-me"};
        for (int i = 0; i < names.length; i++) {
            tabs.getChildAt(i).performClick();
            Host.runUntil(() -> false, 1500);
            Host.screenshot(main, names[i]);
        }
    }
}

package com.baidu.map.busrichman;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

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
        // Sends Robolectric's log to standard output, so the app's logging shows in the test
        // output.
        ShadowLog.stream = System.out;
        BRMMainActivity main = Host.launch("tester", true);

        BRMMainPage mainPage = Host.findPage(main.getSupportFragmentManager().getFragments(), BRMMainPage.class);
        assertTrue(mainPage.isVisible());
        // The bottom bar's second child holds the four tab buttons, in the same order as the
        // names.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) mainPage.getView().findViewById(R.id.bottomBar)).getChildAt(1);
        String[] names = {"6-tab-task-list", "7-tab-activities", "8-tab-my-tasks", "9-tab-me"};
        for (int i = 0; i < names.length; i++) {
            tabs.getChildAt(i).performClick();
            // This condition never holds. The call only runs the main looper for 1.5 s so the tab
            // can load before the shot, and its false result is ignored.
            Host.runUntil(() -> false, 1500);
            Host.screenshot(main, names[i]);
        }
    }
}

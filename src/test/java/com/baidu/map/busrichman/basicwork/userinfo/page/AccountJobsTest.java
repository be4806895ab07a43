/*
 * Drives the settings tab of BRMMainActivity through three account jobs: logging out, the account
 * centre, and deleting the app-service traces together with the server account. Each test launches
 * the app under its own user, opens the tab with openMe and clicks views by id with tap, which
 * idles the main looper afterwards. Started activities are read from the application's queue of
 * started activities through started. The tests end by checking that the session is gone, the
 * token is cleared and the main activity is finishing.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.BRMMainPage;
import com.baidu.map.busrichman.BRMWelcomeActivity;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.sapi2.StandInAccountCenterActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/** The account jobs of the settings tab: log out, the account centre, and deleting the app-service traces. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void logOutEndsTheSessionAndRestartsAtWelcome() throws Exception {
        BRMMainActivity main = Host.launch("logout-user", false);
        // A single click on logout ends the session; no confirmation step is clicked.
        tap(openMe(main), R.id.user_info_login_out);

        assertFalse(BRMAccountModel.getInstance().isLogin());
        assertNull(BRMAccountModel.getInstance().getToken());
        assertTrue(main.isFinishing());
        assertNotNull(started(BRMWelcomeActivity.class));
    }

    @Test
    public void accountCentreShowsTheAccountAndADestroyedOneIsLoggedOut() throws Exception {
        BRMMainActivity main = Host.launch("centre-user", false);
        tap(openMe(main), R.id.user_center);

        // The centre activity is created with the very intent the app started.
        StandInAccountCenterActivity centre = Robolectric.buildActivity(StandInAccountCenterActivity.class,
                started(StandInAccountCenterActivity.class)).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) centre.findViewById(android.R.id.content)).getChildAt(0);
        // The first child must show the account name.
        assertEquals("帐号：centre-user", ((TextView) screen.getChildAt(0)).getText().toString());
        assertTrue(BRMAccountModel.getInstance().isLogin());
        // Clicking the second child marks the account as destroyed, after which the app logs out
        // and restarts at the welcome screen, as after a normal logout.
        screen.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(BRMAccountModel.getInstance().isLogin());
        assertNull(BRMAccountModel.getInstance().getToken());
        assertTrue(main.isFinishing());
        assertNotNull(started(BRMWelcomeActivity.class));
    }

    @Test
    public void deletingServiceTracesClearsLocalDataAndTheServerAccount() throws Exception {
        BRMMainActivity main = Host.launch("leaving-user", false);
        String token = BRMAccountModel.getInstance().getToken();
        // Creates a file in each app directory first, so that their removal can be checked.
        File[] traces = {new File(BRMSDCardUtils.APP_SUBWAY_PATH + "3001/subway.db"),
                new File(BRMSDCardUtils.APP_TRACK_PATH + "log.txt"), new File(BRMSDCardUtils.APP_CRASH_PATH + "crash.log"),
                new File(BRMSDCardUtils.APP_SD_ROOT_PATH + "brm_task.db")};
        for (File trace : traces) {
            trace.getParentFile().mkdirs();
            trace.createNewFile();
        }
        BRMUserInfoPage me = openMe(main);
        // Deletion passes through three steps: the logout page, a risk tip, and finally an alert
        // whose positive button confirms.
        tap(me, R.id.btn_logout);
        tap(page(main, LogoutPage.class), R.id.btn_close_server);
        tap(page(main, RiskTipPage.class), R.id.btn_enter);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The server call is asynchronous, so the test waits up to 5 s for the activity to finish.
        assertTrue(Host.runUntil(main::isFinishing, 5000));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        for (File trace : traces) {
            assertFalse(trace.getPath(), trace.exists());
        }
        // The whole subway directory must go, not only the file inside it.
        assertFalse(new File(BRMSDCardUtils.APP_SUBWAY_PATH).exists());
        assertFalse(BRMAccountModel.getInstance().isLogin());
        // Reads the server URL from the publicSP preferences under mainurl, then asks for a score
        // with the old token. An errno of 2 shows the server rejects that token.
        String mainUrl = RuntimeEnvironment.getApplication().getSharedPreferences("publicSP", 0).getString("mainurl", null);
        try (InputStream in = new URL(mainUrl + "?qt=user_score&token=" + token).openStream();
             Scanner reply = new Scanner(in, "UTF-8")) {
            assertEquals("the server no longer knows the account", 2,
                    new JSONObject(reply.useDelimiter("\\A").next()).getInt("errno"));
        }
    }

    static BRMUserInfoPage openMe(BRMMainActivity main) throws Exception {
        BRMMainPage mainPage = page(main, BRMMainPage.class);
        ((ViewGroup) ((ViewGroup) mainPage.getView().findViewById(R.id.bottomBar)).getChildAt(1)).getChildAt(3).performClick();
        BRMUserInfoPage me = page(main, BRMUserInfoPage.class);
        // Waits up to 3 s until verify_info has a click listener, taken as the sign that the tab
        // has bound its data.
        assertTrue(Host.runUntil(() -> me.getView().findViewById(R.id.verify_info).hasOnClickListeners(), 3000));
        return me;
    }

    static <T extends Fragment> T page(BRMMainActivity main, Class<T> type) throws Exception {
        // Polls for up to 3 s; after a timeout, the lookup below may return null.
        Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), type) != null, 3000);
        return Host.findPage(main.getSupportFragmentManager().getFragments(), type);
    }

    static void tap(Fragment page, int id) {
        page.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An activity of that class that the app started (others started meanwhile are passed over). */
    static Intent started(Class<?> type) {
        return started(type.getName());
    }

    /** A started activity whose class name or action is {@code name}. */
    static Intent started(String name) {
        Intent intent;
        // Each call takes entries off the queue. Intents started before the match are therefore
        // dropped, and a later call cannot see them.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (name.equals(intent.getAction())
                    || intent.getComponent() != null && name.equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}

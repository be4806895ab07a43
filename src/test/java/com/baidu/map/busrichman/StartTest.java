/*
 * Checks the start-up flow under Robolectric: consent handling across repeated starts, refusal of
 * a device without a light sensor, sign-in through Host.launch and the main page's four bottom
 * tabs. setUp prepares a fresh app and a GPS fix for every test. welcome() builds the welcome
 * screen and waits until it either shows a dialog or starts the next activity.
 */
package com.baidu.map.busrichman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.baidu.map.busrichman.basicwork.taskactivities.page.TaskActivityPage;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMFirstPage;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListPage;
import com.baidu.map.busrichman.basicwork.userinfo.page.BRMUserInfoPage;
import com.baidu.map.busrichman.basicwork.usertask.page.BRMUserTaskPage;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** The start's jobs: the agreement, the device check, signing in and the main page's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.prepare(app);
        Host.locateAt(app, 39.9087, 116.3975);
    }

    private BRMWelcomeActivity welcome() throws Exception {
        BRMWelcomeActivity welcome = Robolectric.buildActivity(BRMWelcomeActivity.class).setup().get();
        // Waits for either outcome, since the consent dialog appears only until consent has been
        // given.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null || shadowOf(welcome).peekNextStartedActivity() != null, 5000);
        return welcome;
    }

    @Test
    public void consentIsAskedUntilGivenAndDecliningClosesTheApp() throws Exception {
        BRMWelcomeActivity first = welcome();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        // Declining finishes the welcome screen.
        assertTrue(first.isFinishing());

        // Clearing the shadow's dialog record makes getLatestDialog see only dialogs shown from
        // here on.
        ShadowDialog.reset();
        BRMWelcomeActivity second = welcome();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        // Two seconds on the clock let the delayed start of the main activity run.
        shadowOf(app.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(BRMMainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());

        ShadowDialog.reset();
        BRMWelcomeActivity third = welcome();
        shadowOf(app.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        // Consent given once is remembered: the third start shows no dialog and goes straight to
        // the main activity.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(BRMMainActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDeviceWithoutLightSensorIsRefused() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Removing the light sensor that Host.applyPhone added makes the device check fail.
        shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_LIGHT));
        BRMWelcomeActivity welcome = welcome();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        shadowOf(app.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        AlertDialog refusal = (AlertDialog) ShadowDialog.getLatestDialog();
        // The refusal text is asserted exactly, and no activity may start afterwards.
        assertEquals("校验失败: 1001", shadowOf(refusal).getMessage().toString());
        assertNull(shadowOf(welcome).getNextStartedActivity());
        refusal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
        // Confirming the refusal closes the welcome screen.
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void signingInReachesTheMainPage() throws Exception {
        BRMMainActivity main = Host.launch("tester", false);

        // After sign-in the token is non-empty and the score is "120" as the backend returns it.
        assertFalse(BRMAccountModel.getInstance().getToken().isEmpty());
        assertEquals("120", BRMAccountModel.getInstance().getScore());
        assertTrue(page(main, BRMMainPage.class).isVisible());
        // The main page is shown while the first page stays hidden behind it.
        assertTrue(page(main, BRMFirstPage.class).isHidden());
    }

    @Test
    public void theFourTabsShowTheirPages() throws Exception {
        BRMMainActivity main = Host.launch("tester", false);
        BRMMainPage mainPage = page(main, BRMMainPage.class);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) mainPage.getView().findViewById(R.id.bottomBar)).getChildAt(1);
        Class<?>[] pages = {BRMTaskListPage.class, TaskActivityPage.class, BRMUserTaskPage.class, BRMUserInfoPage.class};
        // Each click must leave exactly its own page visible and all three others not.
        for (int i = pages.length - 1; i >= 0; i--) {
            tabs.getChildAt(i).performClick();
            shadowOf(app.getMainLooper()).idle();
            for (Class<?> other : pages) {
                assertEquals(other == pages[i], page(main, other.asSubclass(Fragment.class)).isVisible());
            }
            // The message button is hidden only on the fourth tab and visible on the other three.
            assertEquals(i == 3 ? View.INVISIBLE : View.VISIBLE, mainPage.getView().findViewById(R.id.btn_message).getVisibility());
        }
    }

    private static <T extends Fragment> T page(BRMMainActivity main, Class<T> type) {
        return Host.findPage(main.getSupportFragmentManager().getFragments(), type);
    }
}

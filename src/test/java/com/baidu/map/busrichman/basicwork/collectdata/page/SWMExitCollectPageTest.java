/*
 * Runs the subway exit page through three cases. A claimed task checks an exit into the local
 * subway.db, joins the panorama camera's Wi-Fi and stores its shot. Backing out while the camera
 * is unreachable must leave AsyncTask's serial queue free. Deleting the second of two gates must
 * keep the page open. The first case uses SWMCollectPageTest helpers to claim the task and dismiss
 * its dialog. The other two open the page directly on a hand-built two-gate task through
 * startTwoGates. joinCameraWifi only fakes the SSID. Waiting goes through Host.runUntil or idling
 * the main looper.
 */
package com.baidu.map.busrichman.basicwork.collectdata.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.BRMRootPage;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.panorama.page.SubwayExitPanoramaPage;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.utils.AES;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.stubs.PanoramaCameraStandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Job 19: an exit panorama task claimed from the task list; the exit checked and its outside shot with the
 * 360° camera (the stand-in at theta_ip_address), whose Wi-Fi the user joins in the system settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SWMExitCollectPageTest {

    @Test
    public void collectAnExitWithThePanoramaCamera() throws Exception {
        BRMMainActivity main = Host.launch("metro19", false);
        // The camera server on port 18080 starts before the claim and is stopped in finally, so a
        // failed assertion does not leave the port bound.
        PanoramaCameraStandIn camera = PanoramaCameraStandIn.start(18080);
        try {
            SWMExitCollectPage page = SWMCollectPageTest.claimSubway(main, "王府井", "出入口全景", SWMExitCollectPage.class);
            SWMCollectPageTest.positive();
            View root = page.getView();
            // Exit data is written to the subway.db under the 3002 folder, which the queries below
            // read.
            String db = BRMSDCardUtils.APP_SUBWAY_PATH + "3002/subway.db";

            // the exit checked: open, an entrance, on 1F
            root.findViewById(R.id.collect_view_change_station).performClick();
            View check = ShadowDialog.getLatestDialog().findViewById(R.id.add_gate_commit).getRootView();
            check.findViewById(R.id.kind_in).performClick();
            check.findViewById(R.id.status_open).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((Spinner) check.findViewById(R.id.spinner_exit_floor)).setSelection(4, false);
            shadowOf(Looper.getMainLooper()).idle();
            check.findViewById(R.id.add_gate_commit).performClick();
            // rows joins columns with |. The gate name is stored encrypted, so its ciphertext is
            // swapped back to plain text before the whole row is compared.
            assertEquals("C口|1|0|1F|2|", SWMCollectPageTest.rows(db, "select name, kind, station_status, floor, status from subway_gate")
                    .replace(AES.encryptString("C口"), "C口"));

            // 地铁口(出) opens the panorama screen; not on the camera's Wi-Fi yet, the user joins it in the settings
            RecyclerView types = root.findViewById(R.id.rv_gate_photo);
            RecyclerView exitPhotos = types.getChildAt(0).findViewById(R.id.phtoto_list);
            exitPhotos.getChildAt(0).performClick();
            Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), SubwayExitPanoramaPage.class) != null, 3000);
            View panorama = Host.findPage(main.getSupportFragmentManager().getFragments(), SubwayExitPanoramaPage.class).getView();
            // Off the camera's Wi-Fi, the reconnect tip is shown. Confirming its dialog must start
            // the system Wi-Fi settings.
            assertEquals(View.VISIBLE, panorama.findViewById(R.id.tv_reconnect_tips).getVisibility());
            panorama.findViewById(R.id.tv_reconnect_tips).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_ensure).performClick();
            assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
            joinCameraWifi(main);
            // Pausing and resuming the activity after the SSID is set makes the page check the
            // connection again, which then shows its content.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
            Host.runUntil(() -> panorama.findViewById(R.id.cl_content).getVisibility() == View.VISIBLE, 3000);

            // the shot: taken, polled, downloaded and stored for exit C
            TextView shoot = panorama.findViewById(R.id.tv_take_photo);
            shoot.performClick();
            assertTrue(Host.runUntil(() -> "重新拍摄".equals(shoot.getText().toString()), 20000));
            // The shot is the type 23 photo row of exit BJ_WFJ_C. Its first column is the
            // encrypted file name.
            String name = AES.decryptString(SWMCollectPageTest.rows(db, "select name from subway_photo where subway_id = 'BJ_WFJ_C' and type = 23").split("\\|")[0]);
            byte[] jpeg = Files.readAllBytes(new File(BRMSDCardUtils.APP_SUBWAY_PATH + "3002/image/" + name).toPath());
            // The first two bytes are read little-endian: FF then D8 give 0xD8FF, the JPEG start
            // marker.
            assertEquals(0xD8FF, (jpeg[1] & 0xFF) << 8 | jpeg[0] & 0xFF);

            panorama.findViewById(R.id.tv_complete).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(Host.findPage(main.getSupportFragmentManager().getFragments(), SubwayExitPanoramaPage.class));
            assertEquals(2, ((RecyclerView) types.getChildAt(0).findViewById(R.id.phtoto_list)).getAdapter().getItemCount());
        } finally {
            camera.stop();
        }
    }

    @Test
    public void leavingTheShotWhileTheCameraIsUnreachableFreesTheTaskQueue() throws Exception {
        SWMExitCollectPage page = startTwoGates();
        BRMMainActivity main = (BRMMainActivity) page.getActivity();
        joinCameraWifi(main);
        RecyclerView exitPhotos = ((RecyclerView) page.getView().findViewById(R.id.rv_gate_photo)).getChildAt(0).findViewById(R.id.phtoto_list);
        exitPhotos.getChildAt(0).performClick();
        // no camera answers, so the preview keeps retrying until the user leaves
        Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), SubwayExitPanoramaPage.class) != null, 3000);
        Host.runUntil(() -> false, 1500);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        assertTrue(queued.await(3, TimeUnit.SECONDS));
    }

    @Test
    public void deletingTheLastGateInTheListKeepsThePageOpen() throws Exception {
        // Picks the second of two gates and deletes it with a memo. The page must stay added and
        // the gate list must drop to one entry.
        SWMExitCollectPage page = startTwoGates();
        View root = page.getView();

        // the second of two gates picked and deleted
        RecyclerView gates = root.findViewById(R.id.rv_gate_list);
        gates.getChildAt(1).performClick();
        root.findViewById(R.id.collect_view_delete_station).performClick();
        View delete = ShadowDialog.getLatestDialog().findViewById(R.id.delete_gate_commit).getRootView();
        ((EditText) delete.findViewById(R.id.gate_memo)).setText("不存在");
        delete.findViewById(R.id.delete_gate_commit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isAdded());
        assertEquals(1, gates.getAdapter().getItemCount());
    }

    /** The exit page opened on a task of two gates at 东单, as a claimed task opens it. */
    private static SWMExitCollectPage startTwoGates() throws Exception {
        Host.prepare(RuntimeEnvironment.getApplication());
        Host.giveKey();
        BRMMainActivity main = Robolectric.buildActivity(BRMMainActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putSerializable("taskModel", new BRMTaskModel(new JSONObject("{'id':'t5-gates','type':5,'station_id':'BJ_DD','station_name':'东单',"
                + "'line_name':'地铁1号线','gates':'A口;D口','gates_id':'BJ_DD_A;BJ_DD_D'}"), true));
        SWMExitCollectPage page = new SWMExitCollectPage();
        page.setArguments(args);
        Host.findPage(main.getSupportFragmentManager().getFragments(), BRMRootPage.class).start(page);
        Host.runUntil(() -> page.getView() != null, 3000);
        SWMCollectPageTest.positive();
        return page;
    }

    private static void joinCameraWifi(BRMMainActivity main) {
        // Only the SSID of the connection info is set.
        WifiInfo cameraWifi = ShadowWifiInfo.newInstance();
        shadowOf(cameraWifi).setSSID("THETAYN10113497.OSC");
        shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(cameraWifi);
    }
}

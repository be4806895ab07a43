/*
 * Exercises the update check against a local backend that serves
 * target/backend-files/apk/busrichman-4.2.7.apk. checkUpdate on a built main activity shows a tip
 * dialog. The update button first opens the unknown-sources setting, then downloads the APK into
 * APP_SD_ROOT_PATH, starts an install intent and finishes the activity. A second test deletes the
 * APK after the tip appears so that the download fails, and a third feeds JSON replies straight to
 * parse and checks version conversion.
 */
package com.baidu.map.busrichman.framework.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class UpdateControllerTest {

    @Test
    public void downloadsAndInstallsANewerVersion() throws Exception {
        Host.prepare(RuntimeEnvironment.getApplication());
        // The app's folders are fixed when BRMSDCardUtils loads, possibly in an earlier test: external storage follows them.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(BRMSDCardUtils.APP_SD_ROOT_PATH).getParent().getParent().getParent().getParent());
        // This file stands for a newer release on the backend. The finally block deletes it so
        // other tests do not find an update.
        File apk = new File("target/backend-files/apk/busrichman-4.2.7.apk");
        apk.getParentFile().mkdirs();
        byte[] bytes = "a newer build of the app".getBytes("UTF-8");
        Files.write(apk.toPath(), bytes);
        try {
            BRMMainActivity main = Robolectric.buildActivity(BRMMainActivity.class).setup().get();
            new UpdateController().checkUpdate(main);
            // The wait ends only when the latest dialog is the tip with an update button, not some
            // earlier dialog.
            assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_update) != null, 5000));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("修复已知问题，优化采集体验", ((android.widget.TextView) dialog.findViewById(R.id.content)).getText().toString().trim());
            assertTrue(dialog.findViewById(R.id.btn_exit).isEnabled());
            dialog.findViewById(R.id.btn_update).performClick();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).getNextStartedActivity().getAction());
            // The activity finishes after the download, and only then is the install intent read.
            assertTrue(Host.runUntil(main::isFinishing, 5000));
            Intent install = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The download is saved under APP_SD_ROOT_PATH with the name from the intent's last
            // path segment, and it must be byte for byte the served file.
            assertArrayEquals(bytes, Files.readAllBytes(new File(BRMSDCardUtils.APP_SD_ROOT_PATH, install.getData().getLastPathSegment()).toPath()));
        } finally {
            apk.delete();
        }
    }

    @Test
    public void aFailedDownloadClosesTheProgressAndOffersTheUpdateAgain() throws Exception {
        Host.prepare(RuntimeEnvironment.getApplication());
        File apk = new File("target/backend-files/apk/busrichman-4.2.7.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "a newer build of the app".getBytes("UTF-8"));
        BRMMainActivity main = Robolectric.buildActivity(BRMMainActivity.class).setup().get();
        new UpdateController().checkUpdate(main);
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_update) != null, 5000));
        Dialog tip = ShadowDialog.getLatestDialog();
        // Deleting the file after the tip appears but before the click makes only the download
        // fail, not the version check.
        apk.delete();
        tip.findViewById(R.id.btn_update).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // After the failure the progress dialog closes and the tip is still open, so the update
        // can be started again.
        assertTrue(Host.runUntil(() -> !progress.isShowing() && tip.isShowing(), 5000));
    }

    @Test
    public void readsTheVersionReply() throws Exception {
        UpdateController controller = new UpdateController();
        // Both an errno 0 reply with empty content and an errno 2 reply give null.
        assertNull(controller.parse(new JSONObject("{errno:0,content:{}}")));
        assertNull(controller.parse(new JSONObject("{errno:2,errinfo:'登录已过期'}")));
        // size stays a string, "12.50", and force_update 1 makes isForceUpdate true.
        UpdateModel model = controller.parse(new JSONObject("{errno:0,content:{download_url:'http://127.0.0.1/a.apk',size:'12.50',"
                + "description:'<p>新版</p>',version:'4.3.0',force_update:1}}"));
        assertEquals("http://127.0.0.1/a.apk", model.getUrl());
        assertEquals("12.50", model.getSize());
        assertTrue(model.isForceUpdate());
        // The parts are compared as numbers, so 4.10.0 ranks above 4.9.12, which a plain string
        // comparison would get wrong.
        assertTrue(UpdateModel.versionStr2Int("4.10.0") > UpdateModel.versionStr2Int("4.9.12"));
        // 40207 equals 4×10000 + 2×100 + 7.
        assertEquals(40207, UpdateModel.versionStr2Int("4.2.7"));
    }
}

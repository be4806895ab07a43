/*
 * Checks that a subway upload whose zip step fails reports a failure rather than uploading. The
 * test creates the task folder, puts an empty regular file where the task's zip path points, and
 * records onUploadFail calls through a dynamic-proxy listener. It then expects the code -1, the
 * zip-error toast, and no dialog left showing.
 */
package com.baidu.map.busrichman.basicwork.usertask.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The subway upload's error path: a task folder that cannot be zipped (storage full, say). */
@RunWith(RobolectricTestRunner.class)
public class BRMUserTaskControllerTest {

    @Test
    public void subwayUploadThatCannotZipReportsTheFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Host.prepare(activity);
        BRMTaskModel task = new BRMTaskModel(new JSONObject("{id:'t5nozip',station_name:'王府井',type:2,status:1,"
                + "content:{station_geos:{s_x:1,s_y:1}}}"), true);
        new File(BRMSDCardUtils.APP_SUBWAY_PATH + "t5nozip").mkdirs();
        File zips = new File(task.zipPath());
        // Any directory at the zip path is removed and replaced by an empty file, which
        // createNewFile must succeed in making; the upload runs into this state.
        BRMSDCardUtils.deleteDir(zips);
        assertTrue(zips.createNewFile());
        List<Integer> failures = new ArrayList<>();
        BRMUserTaskController controller = new BRMUserTaskController(activity);
        // The proxy answers every listener method with null and keeps only the first argument of
        // onUploadFail.
        controller.setUploadListener((BRMUserTaskController.UploadTaskListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{BRMUserTaskController.UploadTaskListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onUploadFail")) {
                        failures.add((Integer) args[0]);
                    }
                    return null;
                }));
        try {
            controller.requestUploadTaskSw(task, 0);
            assertTrue(Host.runUntil(() -> !failures.isEmpty(), 5000));
        } finally {
            // The file is removed even when the wait fails, so it is not left behind for later
            // runs.
            zips.delete();
        }
        assertEquals(-1, (int) failures.get(0));
        assertEquals("压缩文件错误", ShadowToast.getTextOfLatestToast());
        // The latest dialog must no longer be showing once the failure is reported.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}

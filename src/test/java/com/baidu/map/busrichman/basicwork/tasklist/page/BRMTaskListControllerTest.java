/*
 * Drives BRMTaskListController directly against the server that DefaultUrlProvider names, with the
 * test class registered as its listener, so each success callback adds to loads and each failure
 * records its code. Before each test, signIn prepares the host, fixes the location and fetches a
 * fresh token with a login query. Every later request carries that token. The tests wait on the
 * two counters with Host.runUntil, then compare the controller's task ids, sorted, with the ids
 * the backend returns for the first page of 50.
 */
package com.baidu.map.busrichman.basicwork.tasklist.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.storage.DefaultUrlProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/** The list controller against the backend stand-in: overlapping refreshes, paging, an expired login. */
@RunWith(RobolectricTestRunner.class)
public class BRMTaskListControllerTest implements BRMTaskListController.TaskListControllerListener {
    /**
     * The query for the first page of issuing tasks, 50 per page; backendIds adds the token to it.
     */
    private static final String OPEN = "qt=issuing_task&page=0&pageSize=50";
    /**
     * loads counts success callbacks; failure holds the last error code and stays 0 until a
     * failure arrives.
     */
    private int loads, failure;

    @Before
    public void signIn() throws Exception {
        Host.prepare(RuntimeEnvironment.getApplication());
        Host.locateAt(RuntimeEnvironment.getApplication(), 39.9087, 116.3975);
        // The whole login reply is read as one string, because the \A delimiter makes Scanner
        // return everything. Its token is then stored in the account model, so the controller's
        // requests go out signed in.
        try (InputStream in = new URL(DefaultUrlProvider.getMainUrl() + "?qt=login&uname=ruler&bduss=b").openStream()) {
            BRMAccountModel.getInstance().setToken(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getString("token"));
        }
    }

    @Override
    public void onTaskListLoadSuccess(int count, String sortType) {
        loads++;
    }

    @Override
    public void onTaskListLoadFail(int errCode) {
        failure = errCode;
    }

    private BRMTaskListController controller(boolean subway) {
        BRMTaskListController c = new BRMTaskListController(RuntimeEnvironment.getApplication(), subway);
        c.setListener(this);
        return c;
    }

    /**
     * The ids are sorted so that comparing them with backendIds ignores whatever order the current
     * sort tab produced.
     */
    private static List<String> ids(BRMTaskListController c) {
        List<String> ids = new ArrayList<>();
        for (BRMTaskModel m : c.getData()) {
            ids.add(m.taskID);
        }
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void overlappingRefreshesKeepOneCopyOfEachTask() throws Exception {
        BRMTaskListController c = controller(false);
        // Two refreshes with a tab switch between them leave two requests in flight, and their
        // answers together must not duplicate any task.
        c.refreshPage();
        c.switchTab(BRMTaskListController.SORT_SCORE);
        c.refreshPage();
        assertTrue(Host.runUntil(() -> loads > 0, 5000));
        // Keeps the loop running another 500 ms after the first success, so a late second answer
        // also lands before the check.
        Host.runUntil(() -> false, 500);
        assertEquals(BRMTaskListPageTest.backendIds(OPEN), ids(c));
        assertFalse("a short page is the last one", c.isHasNextPage());
    }

    @Test
    public void anExpiredLoginSignsTheUserOut() throws Exception {
        BRMAccountModel.getInstance().setToken("expired");
        controller(false).refreshPage();
        // Waits up to 5 s for the failure callback to report code 2 for the unknown token.
        assertTrue(Host.runUntil(() -> failure == 2, 5000));
        assertEquals("登录已经过期，请重新登录！", ShadowToast.getTextOfLatestToast());
        // Besides the toast, the failure must also clear the stored token.
        assertNull(BRMAccountModel.getInstance().getToken());
    }
}

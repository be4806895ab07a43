/*
 * Tests BRMDataHelper's local task table. Before each test, signIn writes a session uid to shared
 * preferences and clears the table, so each row belongs to the uid stored when it is inserted. The
 * merge test retitles a claimed line locally, then merges a server list of three kinds of task and
 * checks that both the local title and the server fields survive. The status test inserts rows
 * under two uids with past, future and empty expiry times. It then reads them back by status for
 * one uid, and again after the session is cleared. bus builds every server row from one JSON
 * template.
 */
package com.baidu.map.busrichman.basicwork.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel.TaskStatus;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The local task table behind "my tasks": merging the server's rows and the rows read when the server fails. */
@RunWith(RobolectricTestRunner.class)
public class BRMDataHelperTest {
    private Context app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
        // The account manager is set up before any helper call reads the session written next.
        BRMAccountModel.getInstance().initSapiAccountManager();
        signInAs("t5-user-a");
        // Clearing here keeps rows from earlier tests out of each test's counts.
        new BRMDataHelper(app).clearData();
    }

    @Test
    public void mergeKeepsEveryKindOfTaskAndTheLocalTitle() throws Exception {
        BRMTaskModel claimed = bus("1001", 1, 1, "2099-01-01 00:00:00");
        new BRMDataHelper(app).insertOrUpdateUserTask(claimed);
        claimed.title = "1路 东行";
        // The title is changed only through updateModeTitle, so the merge below must take it from
        // the local row.
        new BRMDataHelper(app).updateModeTitle(claimed);

        BRMTaskModel line = bus("1001", 1, 1, "2099-01-01 00:00:00");
        // isLineError is set only on the incoming server row and is asserted to come through the
        // merge.
        line.isLineError = 1;
        BRMTaskModel station = bus("2002", 2, 1, "2099-01-01 00:00:00");
        BRMTaskModel subway = new BRMTaskModel(new JSONObject("{id:'3003',station_name:'天安门东',type:2,status:1,"
                + "content:{station_geos:{s_x:12958950,s_y:4825900}}}"), true);
        List<BRMTaskModel> merged = new BRMDataHelper(app).mergeServerData(Arrays.asList(line, station, subway));

        // All three kinds are kept, in the order they were passed in.
        assertEquals(3, merged.size());
        BRMTaskModel mergedLine = merged.get(0);
        assertEquals("1路 东行", mergedLine.title);
        assertEquals(TaskStatus.TASK_STATUS_ON_GOING, mergedLine.status);
        assertEquals(2, mergedLine.stops.size());
        assertEquals("A", mergedLine.getTaskPriority());
        assertEquals("北京春季采集奖金池", mergedLine.getTaskActivity());
        assertEquals(1, mergedLine.isLineError);
        assertEquals(BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION, merged.get(1).taskType);
        assertEquals("3003", merged.get(2).subway.id);
    }

    @Test
    public void localRowsAreTheSignedInUsersUnexpiredOnesOfTheAskedStatus() throws Exception {
        BRMDataHelper helper = new BRMDataHelper(app);
        helper.insertOrUpdateUserTask(bus("1001", 1, 1, "2099-01-01 00:00:00"));
        // This row's expiry time is in the past, so it must not come back.
        helper.insertOrUpdateUserTask(bus("1002", 1, 1, "2000-01-01 00:00:00"));
        // Status 3 with an empty expiry time; it is returned by the VERIFY_PASS query below, so an
        // empty expiry does not exclude a row.
        helper.insertOrUpdateUserTask(bus("1003", 1, 3, ""));
        // These two rows belong to a second uid and must not show up once the first uid is signed
        // in again.
        signInAs("t5-user-b");
        helper.insertOrUpdateUserTask(bus("1004", 1, 3, ""));
        helper.insertOrUpdateUserTask(bus("1005", 1, 1, "2099-01-01 00:00:00"));
        signInAs("t5-user-a");

        List<BRMTaskModel> ongoing = helper.getTaskByStatus(Collections.singletonList(TaskStatus.TASK_STATUS_ON_GOING));
        assertEquals(Collections.singletonList("1001"), ids(ongoing));
        assertEquals("1路", ongoing.get(0).title);
        assertEquals(2, ongoing.get(0).stops.size());
        // The stop keeps the raw s_y value 4825760 as its latitude, unconverted.
        assertEquals(4825760, ongoing.get(0).stops.get(0).sPoint.latitude, 0);
        assertEquals(Arrays.asList("1001", "1003"), ids(new BRMDataHelper(app).getTaskByStatus(
                Arrays.asList(TaskStatus.TASK_STATUS_ON_GOING, TaskStatus.TASK_STATUS_VERIFY_PASS))));

        // With no session stored, the query returns nothing, whatever rows the table holds.
        app.getSharedPreferences("sapi_stand_in_session", Context.MODE_PRIVATE).edit().clear().commit();
        assertTrue(helper.getTaskByStatus(Collections.singletonList(TaskStatus.TASK_STATUS_ON_GOING)).isEmpty());
    }

    /** The signed-in session as the sign-in stand-in keeps it. */
    private void signInAs(String uid) {
        // commit writes synchronously, so the helper sees the new uid on its next call.
        app.getSharedPreferences("sapi_stand_in_session", Context.MODE_PRIVATE).edit()
                .putString("uid", uid).putString("bduss", "bduss-" + uid).commit();
    }

    /** A row of the server's my_task reply: type 1 a bus line, 2 a bus station. */
    private static BRMTaskModel bus(String id, int type, int status, String expTime) throws Exception {
        return new BRMTaskModel(new JSONObject("{id:'" + id + "',name:'1路',start:'天安门西',end:'王府井',stopCount:2,"
                + "stops:[{s_name:'天安门西',s_x:12957420,s_y:4825760},{s_name:'王府井',s_x:12959790,s_y:4825810}],score:30,money:'3.0',distance:120,tag:0,status:" + status + ",type:" + type + ",expTime:'" + expTime + "',"
                + "priorityLevel:'A',bonus_name:'北京春季采集奖金池',lineName:'1路(天安门西-王府井)'}"));
    }

    private static List<String> ids(List<BRMTaskModel> tasks) {
        List<String> ids = new ArrayList<>();
        for (BRMTaskModel task : tasks) {
            ids.add(task.taskID);
        }
        // Sorting makes the comparisons independent of the order the helper returns rows in.
        Collections.sort(ids);
        return ids;
    }
}

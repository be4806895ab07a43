/*
 * Exercises BRMUserTaskAdapter's filtering without inflating any rows. Each call to shown sets the
 * five spinner indices, reloads, and reads back the ids of the rows kept. Bus and subway tasks are
 * built from small JSON rows. The adapter pulls them through a lambda that reads the tasks field,
 * so reassigning the field changes what the next reload sees.
 */
package com.baidu.map.busrichman.basicwork.usertask.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The filters of "my tasks": status tab, verify status, type, priority, sort and the search box. */
@RunWith(RobolectricTestRunner.class)
public class BRMUserTaskAdapterTest {
    private final BRMUserTaskAdapter adapter = new BRMUserTaskAdapter(RuntimeEnvironment.getApplication());
    private List<BRMTaskModel> tasks = new ArrayList<>();

    @Test
    public void busFiltersSortAndSearch() throws Exception {
        // The controller's order: ongoing tasks, then the uploaded ones.
        tasks = Arrays.asList(bus("L1", 1, 1, 900, 60, "A", 0, 0), bus("S1", 2, 1, 100, 50, "", 0, 0), bus("P", 1, 3, 0, 0, "", 0, 0),
                bus("E", 1, 3, 0, 0, "", 1, 0), bus("V", 1, 2, 0, 0, "", 0, 0), bus("N", 1, 4, 0, 0, "", 0, 0),
                bus("M", 1, 5, 0, 0, "", 1, 0), bus("K", 1, 3, 0, 0, "", 0, 11));
        adapter.setDataSource(() -> tasks);

        // Status 0 keeps the two status-1 tasks, L1 and S1. Sort 0 puts S1 (distance 100, score
        // 50) before L1 (distance 900, score 60), and sort 1 reverses them. Priority 1 keeps only
        // L1, the one with priority A, and type 2 keeps only the station task S1.
        assertEquals("S1 L1", shown(0, 0, 0, 0, 0));
        assertEquals("L1 S1", shown(0, 0, 0, 0, 1));
        assertEquals("L1", shown(0, 0, 0, 1, 0));
        assertEquals("S1", shown(0, 0, 2, 0, 0));
        // Status 1 keeps every other task in input order. Verify 1 keeps status-3 tasks without a
        // line error (P, K), verify 2 to 4 pick statuses 2, 4 and 5, and verify 5 picks E, a
        // status-3 task with a line error. Type 3 keeps K, the only task with a non-zero pack id.
        assertEquals("P E V N M K", shown(1, 0, 0, 0, 0));
        assertEquals("P K", shown(1, 1, 0, 0, 0));
        assertEquals("V", shown(1, 2, 0, 0, 0));
        assertEquals("N", shown(1, 3, 0, 0, 0));
        assertEquals("M", shown(1, 4, 0, 0, 0));
        assertEquals("E", shown(1, 5, 0, 0, 0));
        assertEquals("K", shown(1, 0, 3, 0, 0));

        adapter.setSearch("S");
        assertEquals("S1", shown(0, 0, 0, 0, 0));
        // No ongoing task matches E, so the list holds only a placeholder row with a null task id;
        // the same search on the uploaded tab finds E.
        adapter.setSearch("E");
        assertEquals("", shown(0, 0, 0, 0, 0));
        assertNull(adapter.getmData().get(0).taskID);
        assertEquals("E", shown(1, 0, 0, 0, 0));
    }

    @Test
    public void subwayFiltersAndSort() throws Exception {
        tasks = Arrays.asList(subway("A", 1, 2, 500, "30"), subway("B", 1, 5, 20, "x"), subway("C", 5, 1, 0, "40"),
                subway("D", 3, 3, 0, "10"));
        adapter.setDataSource(() -> tasks);

        // Status 0 keeps A and B, both status 1. Sort 0 puts B (distance 20) first; sort 1 puts A
        // (score 30, against B's x) first. Type 2 keeps A.
        assertEquals("B A", shown(0, 0, 0, 0, 0));
        assertEquals("A B", shown(0, 0, 0, 0, 1));
        assertEquals("A", shown(0, 0, 2, 0, 0));
        // Status 1 keeps C (status 5) and D (status 3). Verify 4 keeps C, type 3 keeps D, and the
        // search matches D by its station name.
        assertEquals("C D", shown(1, 0, 0, 0, 0));
        assertEquals("C", shown(1, 4, 0, 0, 0));
        assertEquals("D", shown(1, 0, 3, 0, 0));
        adapter.setSearch("站D");
        assertEquals("D", shown(1, 0, 0, 0, 0));
    }

    /** The ids of the rows shown under the given spinner indices (the placeholder row has none). */
    private String shown(int status, int verify, int type, int priority, int sort) {
        adapter.setDataFilterTag(status, verify, type, priority, sort);
        adapter.reloadData();
        StringBuilder ids = new StringBuilder();
        for (BRMTaskModel task : adapter.getmData()) {
            // Subway rows keep their id in the subway part and bus rows in taskID; a null id marks
            // the placeholder row, which is left out.
            String id = task.subway != null ? task.subway.id : task.taskID;
            if (id != null) {
                ids.append(ids.length() > 0 ? " " : "").append(id);
            }
        }
        return ids.toString();
    }

    /** A my_task row: type 1 line, 2 station; status as the server sends it. */
    private static BRMTaskModel bus(String id, int type, int status, int distance, int score, String priority, int lineError,
                                    int packId) throws Exception {
        // org.json accepts single quotes and unquoted keys here; only the fields the filters read
        // vary, while the rest stay fixed.
        return new BRMTaskModel(new JSONObject("{id:'" + id + "',name:'" + id + "',start:'" + id + "',end:'终点',stopCount:2,"
                + "score:" + score + ",money:'1',distance:" + distance + ",tag:0,status:" + status + ",type:" + type
                + ",isLineError:" + lineError + ",packId:" + packId + ",priorityLevel:'" + priority + "',bonus_name:'',lineName:''}"));
    }

    private static BRMTaskModel subway(String id, int status, int type, int distance, String score) throws Exception {
        // The true argument makes the model read the row as a subway task.
        return new BRMTaskModel(new JSONObject("{id:'" + id + "',station_name:'站" + id + "',type:" + type + ",status:" + status
                + ",distance:" + distance + ",score:'" + score + "',content:{station_geos:{s_x:1,s_y:1}}}"), true);
    }
}

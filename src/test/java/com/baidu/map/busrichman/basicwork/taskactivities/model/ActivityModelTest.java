/*
 * Builds ActivityModel from a full server JSON object and checks that toString shows each value
 * under the model's own name, such as name as title, station_add as stationAward and line_add as
 * lineAward. Then it builds one from an empty object and checks the empty title and how each
 * status code maps to a label and a badge drawable.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.model;

import static org.junit.Assert.assertEquals;

import com.baidu.map.busrichman.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityModelTest {

    @Test
    public void serverFieldsAndStatusMapToWhatTheCardShows() throws Exception {
        ActivityModel model = new ActivityModel(new JSONObject("{\"uuid\":\"a1\",\"name\":\"奖金池\",\"city_name\":\"北京市\",\"city_id\":131,"
                + "\"start_time\":\"2024-03-01\",\"end_time\":\"2024-04-01\",\"task_count\":4,\"pass_rate\":80,\"real_pass_rate\":50,"
                + "\"completion_rate\":60,\"real_completion_rate\":25,\"status\":2,\"total_award\":5000,\"station_add\":2,\"line_add\":5}"));
        assertEquals("ActivityModel{uuid='a1', title='奖金池', city='北京市', cityId=131, startTime='2024-03-01', endTime='2024-04-01', "
                + "taskCount=4, passRate=80, realPassRate=50, completionRate=60, realCompletionRate=25, status=2, totalAward=5000, "
                + "stationAward=2, lineAward=5}", model.toString());

        ActivityModel bare = new ActivityModel(new JSONObject("{}"));
        assertEquals("", bare.getTitle());
        // Codes 0, 1 and 2 get their own labels, while 7 falls into the same finished label and
        // badge as 2.
        int[] statuses = {0, 1, 2, 7};
        String[] texts = {"未开始", "进行中", "已结束", "已结束"};
        int[] badges = {R.drawable.bg_activity_status_not_started, R.drawable.bg_activity_status_ongoing,
                R.drawable.bg_activity_status_finished, R.drawable.bg_activity_status_finished};
        // Before any setStatus, the empty model shows the same not-started label as code 0.
        assertEquals(texts[0], bare.getStatusText());
        for (int i = 0; i < statuses.length; i++) {
            bare.setStatus(statuses[i]);
            assertEquals(texts[i], bare.getStatusText());
            assertEquals(badges[i], bare.getBackground());
        }
    }
}

/*
 * Holds one reward activity's data: title, city, time range, task count, declared and real pass
 * and completion rates, a status code and award amounts. It is built either from positional
 * arguments or from a JSON object. The status code drives both the status text and the background
 * drawable through matching switches, so the two always agree for any value. Nine static sample
 * instances, and a list holding them, supply ready-made data.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.model;

import com.baidu.map.busrichman.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements Serializable so instances can go through Java serialization; every field is a String
 * or an int, both of which serialize directly.
 */
public class ActivityModel implements Serializable {
    private String title;
    private String city;
    /**
     * Start and end times are kept as the raw strings given and are never parsed, so any format
     * passes through unchanged.
     */
    private String startTime;
    private String endTime;
    private String uuid;
    private int cityId;
    private int taskCount;
    /**
     * Rates are whole numbers stored as given; nothing here clamps them to a range or checks the
     * declared values against the real ones.
     */
    private int passRate;
    private int realPassRate;
    private int completionRate;
    private int realCompletionRate;
    /**
     * Read by getStatusText and getBackground; only 0 and 1 get their own branch, and every other
     * value counts as ended.
     */
    private int status;
    private int totalAward;
    private int stationAward;
    private int lineAward;



    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public int getTaskCount() {
        return taskCount;
    }

    public void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public int getPassRate() {
        return passRate;
    }

    public void setPassRate(int passRate) {
        this.passRate = passRate;
    }

    public int getRealPassRate() {
        return realPassRate;
    }

    public void setRealPassRate(int realPassRate) {
        this.realPassRate = realPassRate;
    }

    public int getCompletionRate() {
        return completionRate;
    }

    public void setCompletionRate(int completionRate) {
        this.completionRate = completionRate;
    }

    public int getRealCompletionRate() {
        return realCompletionRate;
    }

    public void setRealCompletionRate(int realCompletionRate) {
        this.realCompletionRate = realCompletionRate;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Any status other than 0 or 1 falls to the default branch, so 2, a negative value or an
     * unknown code all read as ended; for example, status 5 returns the ended text.
     */
    public String getStatusText() {
        // 0未开始，1进行中，2已结束
        switch (status) {
            case 1:
                return "进行中";
            case 0:
                return "未开始";
            default:
                return "已结束";
        }
    }
    /**
     * Returns a drawable resource id, not a drawable, and mirrors the cases of getStatusText.
     * Status 1 therefore pairs the ongoing background with the ongoing text, and any unlisted
     * value gets the finished background.
     */
    public int getBackground() {
        switch (status) {
            case 1:
                return R.drawable.bg_activity_status_ongoing;
            case 0:
                return R.drawable.bg_activity_status_not_started;
            default:
                return R.drawable.bg_activity_status_finished;
        }
    }
    public void setStatus(int status) {
        this.status = status;
    }

    public int getTotalAward() {
        return totalAward;
    }

    public void setTotalAward(int totalAward) {
        this.totalAward = totalAward;
    }

    public int getStationAward() {
        return stationAward;
    }

    public void setStationAward(int stationAward) {
        this.stationAward = stationAward;
    }

    public int getLineAward() {
        return lineAward;
    }

    public void setLineAward(int lineAward) {
        this.lineAward = lineAward;
    }

    /**
     * Prints all fifteen fields with string values quoted; a null string appears as null inside
     * the quotes.
     */
    @Override
    public String toString() {
        return "ActivityModel{" +
                "uuid='" + uuid + '\'' +
                ", title='" + title + '\'' +
                ", city='" + city + '\'' +
                ", cityId=" + cityId +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                ", taskCount=" + taskCount +
                ", passRate=" + passRate +
                ", realPassRate=" + realPassRate +
                ", completionRate=" + completionRate +
                ", realCompletionRate=" + realCompletionRate +
                ", status=" + status +
                ", totalAward=" + totalAward +
                ", stationAward=" + stationAward +
                ", lineAward=" + lineAward +
                '}';
    }



    /**
     * The argument order differs from the field declaration order: uuid comes first, cityId
     * follows city, and the times come after that. Callers such as the samples below must follow
     * this signature, not the field list.
     */
    public ActivityModel(String uuid, String title, String city, int cityId, String startTime, String endTime, int taskCount, int passRate, int realPassRate, int completionRate, int realCompletionRate, int status, int totalAward, int stationAward, int lineAward) {
        this.uuid = uuid;
        this.title = title;
        this.city = city;
        this.cityId = cityId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.taskCount = taskCount;
        this.passRate = passRate;
        this.realPassRate = realPassRate;
        this.completionRate = completionRate;
        this.realCompletionRate = realCompletionRate;
        this.status = status;
        this.totalAward = totalAward;
        this.stationAward = stationAward;
        this.lineAward = lineAward;
    }

    /**
     * optString and optInt return a default instead of throwing when a key is missing or has the
     * wrong type, so a partial object still builds. A missing status becomes 0 and so reads as not
     * started.
     */
    public ActivityModel(JSONObject object) {
        this.uuid = object.optString("uuid");
        // The display title comes from the "name" key, and the city label comes from "city_name".
        this.title = object.optString("name");
        this.city = object.optString("city_name");
        this.cityId = object.optInt("city_id");
        this.startTime = object.optString("start_time");
        this.endTime = object.optString("end_time");
        this.taskCount = object.optInt("task_count");
        this.passRate = object.optInt("pass_rate");
        this.realPassRate = object.optInt("real_pass_rate");
        this.completionRate = object.optInt("completion_rate");
        this.realCompletionRate = object.optInt("real_completion_rate");
        this.status = object.optInt("status");
        this.totalAward = object.optInt("total_award");
        // The two award parts come from the "station_add" and "line_add" keys, whose names differ
        // from the fields they fill.
        this.stationAward = object.optInt("station_add");
        this.lineAward = object.optInt("line_add");
    }


    /**
     * The nine samples share every value except uuid, title suffix and status. Status cycles 0, 1,
     * 2, so each display state appears three times. These are public, non-final statics shared by
     * every user of the class.
     */
    public static ActivityModel example1 = new ActivityModel(
            "1", "采集任务奖金池-1", "上海",111, "2023-03-08", "2023-04-08",
            59,80,20,50,10, 0, 5000,5,5
    );
    public static ActivityModel example2 = new ActivityModel(
            "2", "采集任务奖金池-2", "上海",111, "2023-03-08", "2023-04-08",
            59,80,20,50,10, 1, 5000,5,5
    );
    public static ActivityModel example3 = new ActivityModel(
            "3", "采集任务奖金池-3", "上海",111, "2023-03-08", "2023-04-08",
            59,80,20,50,10, 2, 5000,5,5
    );
    public static ActivityModel example4 = new ActivityModel(
            "4", "采集任务奖金池-4", "上海",111, "2023-03-08", "2023-04-08",
            59,80,20,50,10, 0, 5000,5,5
    );
    public static ActivityModel example5 = new ActivityModel(
            "5", "采集任务奖金池-5", "上海",111, "2023-03-08", "2023-04-08",
            59,80,20,50,10, 1, 5000,5,5
    );
    public static ActivityModel example6 = new ActivityModel(
            "6", "采集任务奖金池-6", "上海",111, "2023-03-08", "2023-04-08",
            59,80,20,50,10, 2, 5000,5,5
    );
    public static ActivityModel example7 = new ActivityModel(
            "7", "采集任务奖金池-7", "上海",111, "2023-03-08", "2023-04-08",
            59,80,20,50,10, 0, 5000,5,5
    );
    public static ActivityModel example8 = new ActivityModel(
            "8", "采集任务奖金池-8", "上海",111, "2023-03-08", "2023-04-08",
            59,80,20,50,10, 1, 5000,5,5
    );
    public static ActivityModel example9 = new ActivityModel(
            "9", "采集任务奖金池-9", "上海",111, "2023-03-08", "2023-04-08",
            59,80,20,50,10, 2, 5000,5,5
    );
    /**
     * Wraps Arrays.asList in a new ArrayList, so this list can grow or shrink on its own. Its
     * elements are the same objects as example1 to example9, so editing an entry through the list
     * also changes the object behind that static field.
     */
    public static List<ActivityModel> examples = new ArrayList<>(Arrays.asList(example1, example2, example3, example4, example5, example6, example7, example8, example9));


}

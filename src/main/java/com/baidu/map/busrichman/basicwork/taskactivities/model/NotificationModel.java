package com.baidu.map.busrichman.basicwork.taskactivities.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the notification list. The content is HTML; type "bonus_pool" carries the
 * activity_model_id in type_param.
 */
public class NotificationModel {
    private String title;
    private String htmlContent;
    private String createTime;
    private String type;
    private String typeParam;

    /**
     * Throws when title, content or create_time is missing; type and type_param may be absent.
     */
    public NotificationModel(JSONObject object) throws JSONException {
        title = object.getString("title");
        htmlContent = object.getString("content");
        createTime = object.getString("create_time");
        // optString returns "" rather than null for a missing key, so type and type_param are
        // never null and can be compared with equals directly.
        type = object.optString("type");
        typeParam = object.optString("type_param");
    }

    public String getTitle() {
        return title;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    /**
     * Format "yyyy-MM-dd HH:mm:ss".
     */
    public String getCreateTime() {
        return createTime;
    }

    public String getType() {
        return type;
    }

    /**
     * Holds the activity_model_id as text when type is "bonus_pool"; empty when the message has
     * none.
     */
    public String getTypeParam() {
        return typeParam;
    }
}

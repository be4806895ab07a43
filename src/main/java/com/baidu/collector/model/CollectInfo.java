package com.baidu.collector.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of "my collections": a stop (stopName) or a stop photo (lineName), saved here or sent.
 * status: -1 not submitted, -2 repeat, -3 failed, 0 submitted, 3 passed.
 */
public class CollectInfo {

	public String stopName;
	public String lineName;
	public String time;
	public int status;
	public String strStatus;
	/**
	 * jsonArrayToList never sets fileName, so it stays null for sent items.
	 */
	public String fileName;

	/**
	 * The sent items of the collections list: each with stop_name or line_name, time, status and
	 * status_text. Null for no array.
	 */
	public static List<CollectInfo> jsonArrayToList(JSONArray array) {
		if (array == null) {
			return null;
		}
		List<CollectInfo> list = new ArrayList<CollectInfo>();
		// Entries that are not JSON objects are skipped. A missing key gives an empty string, and
		// a missing or non-numeric status gives 0, which reads as submitted.
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			if (object != null) {
				CollectInfo info = new CollectInfo();
				info.stopName = object.optString("stop_name");
				info.lineName = object.optString("line_name");
				info.time = object.optString("time");
				info.status = object.optInt("status");
				info.strStatus = object.optString("status_text");
				list.add(info);
			}
		}
		return list;
	}
}

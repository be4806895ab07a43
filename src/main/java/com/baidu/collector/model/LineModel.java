package com.baidu.collector.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A bus line passing a stop.
 */
public class LineModel implements Serializable {

	private String line_name;

	public LineModel(String lineName) {
		line_name = lineName;
	}

	public String getLine_name() {
		return line_name;
	}

	/**
	 * The "content" array of the line search: objects with line_name. Null for no array.
	 */
	public static List<LineModel> jsonArrayToList(JSONArray array) {
		if (array == null) {
			return null;
		}
		List<LineModel> list = new ArrayList<LineModel>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			// Entries that are not objects, or whose line_name is missing or empty, are skipped,
			// so every returned line has a non-empty name.
			if (object != null && object.optString("line_name").length() > 0) {
				list.add(new LineModel(object.optString("line_name")));
			}
		}
		return list;
	}
}

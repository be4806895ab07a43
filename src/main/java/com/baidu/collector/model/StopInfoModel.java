package com.baidu.collector.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * One collected stop (name, fix, passing lines) or one stop photo (line, city), taken at time.
 */
public class StopInfoModel implements Serializable {

	public String stopName;
	public long time;
	public LocationModel location;
	public ArrayList<LineModel> passing_lines;
	public String lineName;
	public String cityName;

	/**
	 * The saved stop's file: its upload text and ".txt", so the file name alone holds the stop.
	 */
	public String getFileName() {
		return getUploadString() + ".txt";
	}

	/**
	 * "stop_latitude,longitude_time", then "_line,line..." when lines pass the stop.
	 */
	public String getUploadString() {
		// stopName and location must be set, or this throws NullPointerException. Example: stop
		// "A" at 1.5,2.5 with lines "7" and "9" gives "A_1.5,2.5_" plus the 14-digit time plus
		// "_7,9".
		StringBuilder builder = new StringBuilder(stopName).append("_")
				.append(location.latitude).append(",").append(location.longitude)
				.append("_").append(getTimeFormat());
		// With no passing lines, the string ends at the time and has no trailing underscore.
		if (passing_lines != null && passing_lines.size() > 0) {
			builder.append("_");
			for (int i = 0; i < passing_lines.size(); i++) {
				builder.append(i == 0 ? "" : ",").append(passing_lines.get(i).getLine_name());
			}
		}
		return builder.toString();
	}

	/**
	 * The photo's file under the image folder: "line_city_time.jpg".
	 */
	public String getPhotoPath() {
		// A null line or city appears as the text "null" in the name.
		return lineName + "_" + cityName + "_" + getTimeFormat() + ".jpg";
	}

	public String getTimeFormat() {
		// The time has fourteen digits, from year down to second, in the device's default time
		// zone. A new formatter is made per call, so no SimpleDateFormat instance is shared across
		// threads.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(time));
	}
}

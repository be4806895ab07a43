package com.baidu.map.busrichman.framework.utils;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * This is a data structure to contain Exif info about a photo image.
 */
public class ExifInfo {
    /**
     * Plain fields in EXIF rational string form, copied into an ExifInterface by
     * ExifUtil.inflateExifInfo; null or empty fields are skipped there.
     */
    public String gpsDateStamp;         // Format: yyyy:MM:dd
    public String gpsTimeStamp;         // Format: HH/1:mm/1:ss/1
    public String gpsLatitude;          // Format: dd/1,mm/1,ssss/1000 ; dd = degree, mm = minute, ssss = second
    public String gpsLatitudeRef;       // Format: N or S
    public String gpsLongitude;         // Format: dd/1,mm/1,ssss/1000 ; dd = degree, mm = minute, ssss = second
    public String gpsLongitudeRef;      // Format: E or W
    public String gpsAltitude;          // Format: nnnn/1 ; in meters, nnnn = altitude
    public String gpsAltitudeRef;       // Format: 0 or 1 : 0 = Sea level, 1 = Sea level reference (negative value)
    public String orientation;
    public String datetime;             // Format yyyy:MM:dd HH:mm:ss
    public String make;
    public String model;
    public String iso;                  // is used only for API-11 and higher
    public String apertrue;             // is used only for API-11 and higher
    public String exposureTime;         // is used only for API-11 and higher
    public String flash;
    public String whiteBalance;

    @Override
    public String toString() {
        return "ExifInfo [gpsDateStamp=" + gpsDateStamp + ", gpsTimeStamp=" + gpsTimeStamp + ", gpsLatitude="
                + gpsLatitude + ", gpsLatitudeRef=" + gpsLatitudeRef + ", gpsLongitude=" + gpsLongitude
                + ", gpsLongitudeRef=" + gpsLongitudeRef + ", gpsAltitude=" + gpsAltitude + ", gpsAltitudeRef="
                + gpsAltitudeRef + ", orientation=" + orientation + ", datetime=" + datetime + ", make=" + make
                + ", model=" + model + ", iso=" + iso + ", apertrue=" + apertrue + ", exposureTime=" + exposureTime
                + ", flash=" + flash + ", whiteBalance=" + whiteBalance + "]";
    }

    /**
     * A null location leaves all GPS fields untouched. GPS dates use UTC and the default locale.
     */
    public void setGpsLocation(Location gpsLocation) {
        if (gpsLocation == null) {
            return;
        }

        long milliSecs = gpsLocation.getTime();
        Date date = new Date(milliSecs);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        gpsDateStamp = sdf.format(date);

        sdf = new SimpleDateFormat("HH/1:mm/1:ss/1", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        gpsTimeStamp = sdf.format(date);

        double latitude = gpsLocation.getLatitude();
        double longitude = gpsLocation.getLongitude();
        // convert gives "deg:min:sec.fraction". Seconds are truncated to thousandths; e.g. 39.915
        // gives about "39/1,54/1,54000/1000". The sign is dropped here and carried by the Ref
        // field.
        String[] latitudeDMS = Location.convert(Math.abs(latitude), Location.FORMAT_SECONDS).split(":");
        String latitudeMs = latitudeDMS[2].replace(',', '.');
        double latitudeMsNum = Double.parseDouble(latitudeMs);
        gpsLatitude = latitudeDMS[0] + "/1," + latitudeDMS[1] + "/1," + (int)(latitudeMsNum*1000) + "/1000";
        // Exactly 0 yields "S", and below, "W".
        gpsLatitudeRef = latitude > 0 ? "N" : "S";

        String[] longitudeDMS = Location.convert(Math.abs(longitude), Location.FORMAT_SECONDS).split(":");
        String longitudeMs = longitudeDMS[2].replace(',', '.');
        double longitudeMsNum = Double.parseDouble(longitudeMs);
        gpsLongitude = longitudeDMS[0] + "/1," + longitudeDMS[1] + "/1," + (int)(longitudeMsNum*1000) + "/1000";
        gpsLongitudeRef = longitude > 0 ? "E" : "W";

        double altitude = gpsLocation.getAltitude();
        // Altitude is truncated to whole meters; the sign goes to the Ref ("1" for below sea
        // level).
        gpsAltitude = (int)Math.abs(altitude) + "/1";
        gpsAltitudeRef = altitude >= 0 ? "0" : "1";
    }

    public void setOrientation(int degree) {
        orientation = String.valueOf(degree);
    }

    public void setDateTime(long milliSecs) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());
        datetime = sdf.format(new Date(milliSecs));
    }

    public void setMake(String make) {
        this.make = make;
    }

    public void setModel(String model) {
        this.model = model;
    }
}

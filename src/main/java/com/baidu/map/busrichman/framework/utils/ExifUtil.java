/*
 * Stamps a saved photo with the current position and heading as EXIF tags. The public update
 * methods read the BD09 position and compass values from BRMLocationManager and pass the
 * coordinates through MapUtil.MCTOLL. They then fill an ExifInfo, copy it onto an ExifInterface
 * with inflateExifInfo, and call saveAttributes to rewrite the file. The Make tag carries the
 * unconverted coordinates as longitude,latitude in plain decimal.
 */
package com.baidu.map.busrichman.framework.utils;

import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.mapapi.model.LatLng;

import java.math.BigDecimal;

public class ExifUtil {

    /**
     * Only sets tags on the interface; nothing reaches disk until the caller runs saveAttributes.
     * A null argument makes the call do nothing.
     */
    public static void inflateExifInfo(ExifInfo exifInfo, ExifInterface exif) {
        if (exifInfo == null || exif == null) {
            return;
        }

        setAttribute(exif,ExifInterface.TAG_GPS_DATESTAMP, exifInfo.gpsDateStamp);
        setAttribute(exif,ExifInterface.TAG_GPS_TIMESTAMP, exifInfo.gpsTimeStamp);
        setAttribute(exif,ExifInterface.TAG_GPS_LATITUDE, exifInfo.gpsLatitude);
        setAttribute(exif,ExifInterface.TAG_GPS_LATITUDE_REF, exifInfo.gpsLatitudeRef);
        setAttribute(exif,ExifInterface.TAG_GPS_LONGITUDE, exifInfo.gpsLongitude);
        setAttribute(exif,ExifInterface.TAG_GPS_LONGITUDE_REF, exifInfo.gpsLongitudeRef);
        setAttribute(exif,ExifInterface.TAG_GPS_ALTITUDE, exifInfo.gpsAltitude);
        setAttribute(exif,ExifInterface.TAG_GPS_ALTITUDE_REF, exifInfo.gpsAltitudeRef);
        if (exifInfo.orientation!=null){
            Log.d("inflateExifInfo", exifInfo.orientation);
        }

        setAttribute(exif,ExifInterface.TAG_ORIENTATION, exifInfo.orientation);
        setAttribute(exif,ExifInterface.TAG_DATETIME, exifInfo.datetime);
        setAttribute(exif,ExifInterface.TAG_MAKE, exifInfo.make);
        setAttribute(exif,ExifInterface.TAG_MODEL, exifInfo.model);
        setAttribute(exif,ExifInterface.TAG_FLASH, exifInfo.flash);
        setAttribute(exif,ExifInterface.TAG_WHITE_BALANCE, exifInfo.whiteBalance);

        // F-number, ISO and exposure time are written only when SDK_INT is 11 or higher.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            setAttribute(exif, ExifInterface.TAG_F_NUMBER, exifInfo.apertrue);
            setAttribute(exif, ExifInterface.TAG_ISO_SPEED_RATINGS, exifInfo.iso);
            setAttribute(exif, ExifInterface.TAG_EXPOSURE_TIME, exifInfo.exposureTime);
        }
    }

    private static void setAttribute(ExifInterface exif, String key, String value) {
        // Null or empty values are skipped, so a tag already in the file keeps its value instead
        // of being blanked.
        if (!TextUtils.isEmpty(value)) {
            exif.setAttribute(key, value);
        }
    }

    public static void updateGpsInfo(String filePath) {
        ExifInfo exifInfo = new ExifInfo();
        //use BD09LL to EXIF
        double latitude = BRMLocationManager.getInstance().getBd09Location().getLatitude();
        double longitude = BRMLocationManager.getInstance().getBd09Location().getLongitude();
        // The lookup and conversion sit outside any try, so a failure here propagates to the
        // caller, unlike file errors further down.
        LatLng latLng = MapUtil.MCTOLL(new LatLng(latitude, longitude));
        // Only latitude and longitude are set, so setGpsLocation writes altitude 0/1 with
        // reference 0.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        //3D磁场转换
        int mCurrentDirection =0;
        int orientation =0;
        // If a read throws, any field not yet read stays 0 and the stamp still goes ahead.
        try {
            mCurrentDirection = BRMLocationManager.getInstance().mCurrentDirection;
            orientation = BRMLocationManager.getInstance().orientation;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Log.d("inflateExifInfo0000", mCurrentDirection + "");
            // Adding 360 before subtracting keeps the remainder non-negative while orientation
            // exceeds the heading by at most 360. For example, heading 10 and orientation 90 give
            // (370 - 90) % 360 = 280.
            mCurrentDirection += 360;
            exifInfo.setOrientation((mCurrentDirection - orientation) % 360);

            exifInfo.setDateTime(System.currentTimeMillis());
            exifInfo.setGpsLocation(location);
            // Make receives the original BD09 values, not the converted latLng that goes into the
            // GPS tags.
            exifInfo.setMake(removeEInDouble(longitude) + "," + removeEInDouble(latitude));
            ExifInterface exifInterface = new ExifInterface(filePath);
            inflateExifInfo(exifInfo, exifInterface);
            // Any exception from opening or saving the file is printed and swallowed, so the
            // caller gets no signal.
            exifInterface.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public  static void updateGpsInfoByPanorama(String filePath){
        ExifInfo exifInfo = new ExifInfo();

        //use BD09LL to EXIF
        double latitude = BRMLocationManager.getInstance().getBd09Location().getLatitude();
        double longitude = BRMLocationManager.getInstance().getBd09Location().getLongitude();
        LatLng latLng = MapUtil.MCTOLL(new LatLng(latitude, longitude));

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);

        try {
            // Panorama shots always get orientation 0 instead of a heading-derived value.
            exifInfo.setOrientation(0);
            exifInfo.setDateTime(System.currentTimeMillis());
            exifInfo.setGpsLocation(location);
            exifInfo.setMake(removeEInDouble(longitude)+","+removeEInDouble(latitude));
            ExifInterface exifInterface = new ExifInterface(filePath);
            inflateExifInfo(exifInfo, exifInterface);
            exifInterface.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public  static void updateGpsInfo(String filePath,String model){
        try {
            ExifInterface exifInterface = new ExifInterface(filePath);
            // Unlike setAttribute, this writes the given model without an empty check and leaves
            // every other tag as it is.
            exifInterface.setAttribute(ExifInterface.TAG_MODEL,model);
            exifInterface.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String removeEInDouble(double e){
        // Going through the double's string form and then toPlainString removes exponent notation:
        // 1.0E-4 becomes 0.00010 and 1.0E7 becomes 10000000. NaN or infinity makes the BigDecimal
        // constructor throw NumberFormatException.
        BigDecimal big = new BigDecimal(e+"");
        return big.toPlainString();
    }
}

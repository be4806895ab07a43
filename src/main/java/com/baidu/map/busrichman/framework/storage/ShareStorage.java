/*
 * Wraps one named SharedPreferences file, opened in private mode, with typed put and get overloads
 * plus named helpers for course, learning, permission, notice and withdraw-dialog flags. Each
 * write uses apply, which updates memory at once and saves to disk in the background without
 * reporting failure. SharedPreferences has no double type, so doubles are stored as text, and
 * put(Object) also stores its value's toString text. Each getter either takes a default or uses a
 * fixed one for a missing key.
 */
package com.baidu.map.busrichman.framework.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareStorage {

    public static final String SP_KEY_NEWCOURSE = "newcourse";
    public static final String SP_KEY_LEARNING = "learning";
    public static final String SP_KEY_GPS_PERMISSION = "gps_permission";
    public static final String SP_KEY_CAMERA_PERMISSION = "camera_permission";
    public static final String SP_KEY_SDCARD_PERMISSION = "sdcard_permission";

    public static final String SP_LAST_TIME_CHECK_NOTIFICATION = "last_time_check_notification";
    public static final String SP_KEY_SHOW_FINISH_LEARNING_DIALOG = "show_finish_learning";
    public static final String SP_KEY_DO_NOT_SHOW_NOTICE_TODAY = "do_not_show_notice_today";
    public static final String SP_KEY_DO_NOT_SHOW_NOTICE_DATE = "do_not_show_notice_date";

    public static final String SHOW_WITHDRAW_CONFIRM_DIALOG = "show_withdraw_confirm_dialog";
    public static final String SHOW_WITHDRAW_CONFIRM_DIALOG1 = "show_withdraw_confirm_dialog1";

    private SharedPreferences storage;

    public ShareStorage(Context context, String sharePreferenceName) {
        storage = context.getSharedPreferences(sharePreferenceName, Context.MODE_PRIVATE);
    }

    public void clear() {
        storage.edit().clear().apply();
    }

    public void put(String key, Object value) {
        // A boxed Integer such as Integer.valueOf(5) picks this overload before put(String, int),
        // because overload resolution tries matches without unboxing first. The value is then
        // stored as the string 5, and getInt on that key would throw ClassCastException. A null
        // value throws NullPointerException at toString.
        storage.edit().putString(key, value.toString()).apply();
    }

    public void put(String key, int value) {
        storage.edit().putInt(key, value).apply();
    }

    public void put(String key, float value) {
        storage.edit().putFloat(key, value).apply();
    }

    public void put(String key, boolean value) {
        storage.edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        storage.edit().putString(key, value).apply();
    }

    public void put(String key, long value) {
        storage.edit().putLong(key, value).apply();
    }

    public void put(String key, double value) {
        // For example, 1.5 is stored as the text 1.5 and parsed back by getDouble.
        storage.edit().putString(key, Double.valueOf(value).toString()).apply();
    }

    public String getString(String key) {
        // A missing key gives an empty string, never null.
        return storage.getString(key, "");
    }

    public String getString(String key, String defaultString) {
        return storage.getString(key, defaultString);
    }

    public boolean getBoolean(String key, boolean defaultB) {
        return storage.getBoolean(key, defaultB);
    }

    public int getInt(String key, int defaultI) {
        return storage.getInt(key, defaultI);
    }

    public float getFloat(String key, float defaultF) {
        return storage.getFloat(key, defaultF);
    }

    public double getDouble(String key, double defaultD) {
        // A missing key gives null here, so the default is returned. A stored non-numeric string
        // makes parseDouble throw NumberFormatException.
        String d = storage.getString(key, null);
        return null != d ? Double.parseDouble(d) : defaultD;
    }

    public long getLong(String key, long defaultL) {
        return storage.getLong(key, defaultL);
    }

    /**
     * Each save helper only ever writes true. These flags go back to false only when the file is
     * cleared.
     */
    public void saveGpsPermission(){
        put(SP_KEY_GPS_PERMISSION,true);
    }

    public void saveCameraPermission(){
        put(SP_KEY_CAMERA_PERMISSION,true);
    }

    public void saveSdcardPermission(){
        put(SP_KEY_SDCARD_PERMISSION,true);
    }

    public void saveCourseState(){
        put(SP_KEY_NEWCOURSE,true);
    }

    public boolean getCourseState(){
        return getBoolean(SP_KEY_NEWCOURSE,false);
    }

    public void saveLearningState(){
        put(SP_KEY_LEARNING, true);
    }

    public boolean getLearningState(){
        return getBoolean(SP_KEY_LEARNING, false);
    }

    /**
     * 设置最近一次查看启动通知的时间
     *
     * @param checkNotificationTime 最近一次查看启动通知的时间，格式为yyyy-MM-dd HH:mm:ss
     */
    public void setCheckNotificationTime(String checkNotificationTime) {
        put(SP_LAST_TIME_CHECK_NOTIFICATION, checkNotificationTime);
    }

    /**
     * 获取最近一次查看启动通知的时间
     *
     * @return 最近一次查看启动通知的时间
     */
    public String getCheckNotificationTime() {
        // Until a time is set, this returns a fixed timestamp in the same format as the documented
        // pattern.
        return getString(SP_LAST_TIME_CHECK_NOTIFICATION, "2023-01-01 09:50:56");
    }

    /**
     * 设置是否显示“完成学习”的弹窗
     *
     * @param state true 表示显示，false 表示不显示
     */
    public void setShowDialogState(boolean state) {
        put(SP_KEY_SHOW_FINISH_LEARNING_DIALOG, state);
    }

    /**
     * 获取是否显示“完成学习”的弹窗标志位
     *
     * @return true表示显示，false 表示不显示
     */
    public boolean getShowDialogState() {
        return getBoolean(SP_KEY_SHOW_FINISH_LEARNING_DIALOG, false);
    }

    /**
     * 设置是否“今日不再提醒”选项的状态
     *
     * @param state true 表示不显示，false 表示可以显示
     */
    public void setDoNotShowNoticeToday(boolean state) {
        put(SP_KEY_DO_NOT_SHOW_NOTICE_TODAY, state);
    }

    /**
     * 获取是否“今日不再提醒”的选项状态
     *
     * @return true表示不再显示，false 表示可以显示
     */
    public boolean getDoNotShowNoticeToday() {
        return getBoolean(SP_KEY_DO_NOT_SHOW_NOTICE_TODAY, false);
    }

    /**
     * 设置 “今日不再提醒” 选项的日期
     *
     * @param date 日期
     */
    public void setDoNotShowNoticeDate(String date) {
        put(SP_KEY_DO_NOT_SHOW_NOTICE_DATE, date);
    }

    /**
     * 获取 “今日不再提醒” 选项的日期
     *
     * @return 日期
     */
    public String getDoNotShowNoticeDate() {
        return getString(SP_KEY_DO_NOT_SHOW_NOTICE_DATE, "");
    }

    public void setShowConfirmDialog(boolean state){
        put(SHOW_WITHDRAW_CONFIRM_DIALOG, state);
    }

    public boolean getShowConfirmDialog(){
        // Defaults to true, so it reads true until a false has been stored.
        return getBoolean(SHOW_WITHDRAW_CONFIRM_DIALOG, true);
    }

    public void setShowConfirmDialog1(boolean state){
        put(SHOW_WITHDRAW_CONFIRM_DIALOG1, state);
    }

    public boolean getShowConfirmDialog1(){
        // Uses its own key, independent of SHOW_WITHDRAW_CONFIRM_DIALOG, with the same true
        // default.
        return getBoolean(SHOW_WITHDRAW_CONFIRM_DIALOG1, true);
    }

    /**
     * Reads any boolean key with a false default. Passing one of the SP_KEY_*_PERMISSION keys
     * returns true once the matching save method has run.
     */
    public boolean getPermisssion(String key){
        return getBoolean(key,false);
    }
}

/*
 * Keeps the logged-in user's details in a private SharedPreferences file through static methods.
 * init must run first, because every read and write goes through the stored Context, and a null
 * one throws NullPointerException. String reads fall back to "" and flag reads to false when a key
 * is absent.
 */
package com.baidu.collector.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.collector.model.UserModel;

public class UserUtil {
	/**
	 * 登陆用户信息保存本地sp名
	 */
	private final static String USER_SP_NAME = "user_info";
	
	private final static String SP_KEY_UID = "uid";
	private final static String SP_KEY_USERNAME = "username";
	private final static String SP_KEY_PASSWORD = "password";
	private final static String SP_KEY_ACCOUNT = "account";
	private final static String SP_KEY_AUTO_LOGIN = "auto_login";
	private final static String SP_KEY_SAVE_PASSWORD = "save_password";
	
	/**
	 * Shared by every method and set only by init.
	 */
	private static Context mContext;
	
	
	public static void init(Context context){
		mContext = context;
	}
	
	public static String getUID() {
		return getUserInfo(SP_KEY_UID);
	}
	
	public static String getUsername() {
		return getUserInfo(SP_KEY_USERNAME);
	}
	
	public static String getPassword() {
		return getUserInfo(SP_KEY_PASSWORD);
	}
	
	public static String getAccount() {
		return getUserInfo(SP_KEY_ACCOUNT);
	}
	
	public static boolean isAutoLogin() {
		return getUserInfo(SP_KEY_AUTO_LOGIN, false);
	}
	
	public static boolean isSavePassword() {
		return getUserInfo(SP_KEY_SAVE_PASSWORD, false);
	}
	
	private static String getUserInfo(String key) {
		// Mode 0 is MODE_PRIVATE, so only this app can read the file.
		SharedPreferences sp = mContext.getSharedPreferences(USER_SP_NAME, 0);
		return sp.getString(key, "");
	}
	
	private static boolean getUserInfo(String key, boolean defaultValue) {
		SharedPreferences sp = mContext.getSharedPreferences(USER_SP_NAME, 0);
		return sp.getBoolean(key, defaultValue);
	}
	
	//保存用户信息
	public static void saveUserInfo(UserModel user) {
		// A null user writes nothing.
		if (user != null) {
			SharedPreferences sp = mContext.getSharedPreferences(USER_SP_NAME, 0);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(SP_KEY_UID, user.getUid());
			editor.putString(SP_KEY_USERNAME, user.getUsername());
			editor.putString(SP_KEY_ACCOUNT, user.getAccount());
	        // commit writes to storage before returning, so a read that follows sees the new
	        // values.
	        editor.commit();
		}
	}
	
	//清空用户信息
	public static void clearAllUserInfo() {
		SharedPreferences sp = mContext.getSharedPreferences(USER_SP_NAME, 0);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(SP_KEY_UID);
		editor.remove(SP_KEY_USERNAME);
		editor.remove(SP_KEY_PASSWORD);
		editor.remove(SP_KEY_ACCOUNT);
        // The auto-login and save-password flags are not removed, so they survive this call.
        editor.commit();
	}
}

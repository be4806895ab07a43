/*
 * Wraps one SharedPreferences file named system_config in a process-wide singleton that reads and
 * writes int, long, boolean and string settings. initSystemConfig must run once with a Context
 * before getInstance is used, or getInstance returns null. Every accessor first checks its key
 * through printKeyError. A null or empty key is logged, and the call returns a sentinel
 * (ERROR_INT, ERROR_STRING, false or the caller's default) without touching storage. Writes use
 * commit, so they finish synchronously, and the boolean and string setters return whether the
 * commit succeeded.
 */
package com.baidu.map.busrichman.framework.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.map.busrichman.framework.debug.BRMLog;

/*底层采用SharePrefence实现来存储一些用户系统的配置信息，当再次进入时不会丢失*/
public class BRMSystemCongfig {
	/**
	 * Stays null until initSystemConfig runs; after that, the same instance serves every caller.
	 */
	private static BRMSystemCongfig systemCongfig;
	private SharedPreferences sharedPreferences;
	private Context mContext;
	private static String SHARE_PREFERENCE_NAME = "system_config";
	
	/**
	 * Returned by the int and long getters for a null or empty key, so a stored value of -10234
	 * looks the same as a key error.
	 */
	public static final int ERROR_INT = -10234;
	public static final String ERROR_STRING = "ERROR_STRING";
	private static String TAG = "BRMSystemCongfig";
	
	private BRMSystemCongfig(Context context){
		sharedPreferences = null;
		this.mContext = context;
		sharedPreferences = mContext.getSharedPreferences(SHARE_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}
	
	/*用于启动时初始化系统设置*/
	public static void initSystemConfig(Context context){
		// The outer check skips locking once the instance exists. The inner check stops two
		// threads that both passed the outer check from creating two instances. A Context passed
		// after the first call is ignored.
		if(systemCongfig == null){
			synchronized(BRMSystemCongfig.class){
				if(systemCongfig == null){
					systemCongfig = new BRMSystemCongfig(context);
				}
			}
		}
	}

	/*获取系统设置对象*/
	public static BRMSystemCongfig getInstance(){
		return systemCongfig;
	}
	
	/*set方法存入一个int值*/
	public void setIntValue(String key, int value){
		if(!printKeyError(key)){
			return;
		}
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(key,value);
		// commit writes synchronously, but this method discards its success result.
		editor.commit();
	}
	
	/*get方法取出一个int值*/
	/*如果key无效就取得ERROR_INT*/
	public int getIntvalue(String key, int defaultValue){
		if(!printKeyError(key)){
			return ERROR_INT;
		}
		
		int result = sharedPreferences.getInt(key, defaultValue);

		return result;
	}
	
	/*set方法存入一个long值*/
	public void setLongValue(String key, long value){
		if(!printKeyError(key)){
			return;
		}
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putLong(key,value);
		editor.commit();
	}
	
	/*get方法取出一个long值*/
	/*如果key无效就取得ERROR_INT*/
	public long getLongvalue(String key, long defaultValue){
		if(!printKeyError(key)){
			// The int sentinel is widened to long, so callers compare against -10234L.
			return ERROR_INT;
		}
		
		long result = sharedPreferences.getLong(key, defaultValue);

		return result;
	}
	
	/*set方法存入一个引导标致值(里面已经使用了commit方法)*/
	public boolean setBooleanGuideValue(String key, boolean value){
		boolean result = false;
		if(!printKeyError(key)){
			return result;
		}
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key,value);
		result = editor.commit();
		
		return result;
	}

	/*get方法取出一个引导标致值*/
	public boolean getBooleanGuideValue(String key, boolean defaultValue){
		boolean result = false;
		if(!printKeyError(key)){
			// Returns false for a bad key whatever defaultValue is; getBooleanValue returns the
			// caller's default in that case instead.
			return result;
		}
		
		result = sharedPreferences.getBoolean(key, defaultValue);

		return result;
	}
	
	/*set方法存入一个string值*/
	public boolean setStringValue(String key, String value){
		boolean result = false;
		if(!printKeyError(key)){
			return result;
		}
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		result = editor.commit();
		
		return result;
	}
	
	/*get方法取出一个string值*/
	/*如果key无效就取得ERROR_STRING*/
	public String getStringValue(String key, String defaultValue){
		if(!printKeyError(key)){
			return ERROR_STRING;
		}
		
		String result = sharedPreferences.getString(key, defaultValue);

		return result;
	}
	
	/**
	 * Same read as getBooleanGuideValue except that a null or empty key yields defaultValue rather
	 * than false.
	 */
	public boolean getBooleanValue(String key, boolean defaultValue){
		if(!printKeyError(key)){
			return defaultValue;
		}
		
		boolean result = sharedPreferences.getBoolean(key, defaultValue);
		
		return result;
	}
	
	public boolean setBooleanValue(String key, boolean value){
		if(!printKeyError(key)){
			return false;
		}
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(key,value);
		return editor.commit();
		
	}

	/**
	 * Returns true only for a non-null key with at least one character. The name says print, but
	 * the method is the validity gate every accessor relies on.
	 */
	private boolean printKeyError(String key){
		if(key == null){
			// Here the key is null, so the logged message contains the text null.
			BRMLog.e(TAG, "The key - '"+key+"' should not be null");
			return false;
		}
		if(key.length() <= 0){
			BRMLog.e(TAG, "The key - '"+key+"' length should not be 0");
			return false;
		}
		return true;
	}

}

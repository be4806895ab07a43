/*
 * Gathers location inputs on Android: the latest GPS fix and the number of satellites used in it,
 * plus the serving cell's MCC, MNC, LAC and cell id. start resets the cached values and registers
 * cell, GPS-status and GPS-location listeners. Those inner classes write straight into the outer
 * fields, which the getters read as formatted strings. stop unregisters everything and drops the
 * managers, so start must run again before new data arrives. GPS points can also be passed to
 * converter for output in another coordinate system.
 */
package com.baidu.collector.utils;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/* CELL
Cellid : 基站ID
Lac    : 区域码
Mcc    : 国家代码
Mnc    : 网络ID
*/


public class GisPlug {
	 /**
	  * Minimum milliseconds between GPS updates requested in start.
	  */
	 private static final long MIN_SCAN_SPAN       = 1000;
	 private static final long MAX_SCAN_SPAN       = 5*1000;
	 private static final int WIFI_SCAN_SPAN_MIN  = 2000;
	
	 private static final long WIFI_VALID_TIME     = 30*1000;
	 private static final double EPSILON     		= 0.0001;
	 private static final int MIN_GPS_NUM           = 1;
	 private static final int MAX_WIFI_NUM          = 5;
	 private static final int MAX_SCAN_NUM          = 10;
	 private static final int INVALID_CELLID       	= 0;
	 private static final int SCAN_WAIT_SPAN       	= 2000;
	 private static final int SCAN_NUM_LEVEL       	= 50;
    
    /**
     * Product name, capped at 32 characters by setProdName.
     */
    private  String mProdName         				= "baidumap";
    private  GpsStatusListener mGpsStatusListener 	= null;
    private  LocationListener mGpsListener        	= null;
    private  GpsStatus mGpsStatus;
    private  Context mContext;
    private  Location mGpsLocation;  			// 当前gps信息
    private  Location mLastGpsLocation; 			// 上次gps信息
    private  List<ScanResult> mOrginWifiList; 	// 当前wifi
    
    private  List<ScanResult> mWifiList     		= null;
    private  List<ScanResult> mLastWifiList 		= null;
    private  TelephonyManager mTeleman      		= null;

    private  CellStateListener mCellListener;
    
    // WIFI 参数
    private  long  mLastWifiTime 			= 0;
    private  long  mLastWifiScanTime   		= 0; // Wifi扫描时间
    

    private  boolean mIsExit           			= true;
    private  boolean mIsTimerRunning   			= false;
    /**
     * Satellites used in the last fix, rewritten on every satellite-status event; public so
     * callers read it directly.
     */
    public   int  mGpsSatellitesNum   			= 0;
    private  long mGpsTime;          		// 当前gps时间
    private  long mLastGpsTime;      		// 上次gps时间
    private  long mWifiScanTime;       	// Wifi扫描时间

    private  boolean mIsChange         			= false;   // GPS是否发生变化
    private  String  mOrginData;
    private  String  mStrData;             				//CELL串
    private  String  mImei;                				//手机IMEI号

    private  LocationManager mLocationManager 	= null;
    private  Handler mTimerHandler              = null;
    private  Runnable mTimerRunnable            = null;
    private  int     mLastLac           			= 0;		// 上次的lac
    private  int     mLastCid           			= 0;		// 上次基站值
    private  int     mLac               			= 0;		// lac
    private  int     mCid               			= 0;		// 基站ID 
    private  int     mMcc               			= 0;		// 国家号	
    private  int     mMnc               			= 0;		// 网络号 cmcc 0 cucc 1  
    /**
     * Static, so the reflection handles loaded once by initCdmaMethod are shared by every
     * instance.
     */
    private  static Method mMethodCid 				= null;
    private  static Method mMethodLac 				= null;
    private  static Class<?> mCdmaClass 			= null;
   
    public GisPlug(Context context){
    	mContext = context;
    }

	/**
	 * Clears cached GPS, Wi-Fi and cell values, then registers listeners, and always returns 0.
	 * The cell listener is registered only while mTeleman is null, which holds on the first start
	 * and after stop.
	 */
	public int start(String strProd){
        setProdName(strProd);

        mIsExit            	= false;
        mIsTimerRunning    	= false;
        mIsChange          	= false;
        mGpsLocation       	= null;
        mWifiList          	= null;
        mLac               	= 0;
        mCid               	= 0;
        mMcc               	= 0;
        mMnc               	= 0;
        mLastGpsLocation   	= null;
        mLastLac           	= 0;
        mLastCid           	= 0;
        mLastWifiList      	= null;
        mLastWifiTime      	= 0;
        mLastWifiScanTime  	= 0;
    
        
        // 基站
        if(null == mTeleman)
        {
        	mTeleman = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        	if(null != mTeleman)
        	{
        		mCellListener = new CellStateListener();
        		mTeleman.listen(mCellListener,PhoneStateListener.LISTEN_CELL_LOCATION);
        		mImei      = mTeleman.getDeviceId();
        	}  		
        }

        //GPS
        mLocationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        if(null != mLocationManager)
        {
	        mGpsSatellitesNum = 0;
	        mGpsStatus = null;
	        // A fresh status object that the status listener later refills in place.
	        mGpsStatus = mLocationManager.getGpsStatus(null);
	        mGpsStatusListener = new GpsStatusListener();	
	        mLocationManager.addGpsStatusListener(mGpsStatusListener);
	        mGpsListener = new MyLocationListener();	
	        
	        // No distance threshold; callbacks run on the calling thread's Looper.
	        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER ,MIN_SCAN_SPAN,0, mGpsListener);	   	       
        }	
  	        
        if (null == mTimerHandler){ 	     
        	// new Handler() binds to the calling thread's Looper, so start must run on a thread
        	// that has one.
        	mTimerHandler = new Handler();
        }
        return 0;
	}      

   
    /* 结束 */
	public void stop(){
        // Removal errors are logged and do not stop the reset; mIsExit true marks the instance
        // stopped.
        if(mTeleman != null)
        {
            if(mCellListener !=null)
            {
                mTeleman.listen(mCellListener, PhoneStateListener.LISTEN_NONE);
            }
        }	
        if(mLocationManager!=null)
        {
                try{
                if(mGpsStatusListener!=null)
                    mLocationManager.removeGpsStatusListener(mGpsStatusListener);
                if(mGpsListener!=null)
                    mLocationManager.removeUpdates(mGpsListener);
                }catch(Exception ex){Log.d("Exception:",ex.getMessage());}
                mLocationManager = null;
                mGpsStatusListener = null;
        }
                mTeleman            = null;
                mIsChange           = false;
                mOrginData          = null;
                // Pending timer callbacks are removed before the handler reference is dropped.
                if(mTimerHandler!=null){
                try{
                if(mTimerRunnable!=null)
                    mTimerHandler.removeCallbacks(mTimerRunnable);
                }catch(Exception ex){Log.d("stop:",ex.getMessage());}
                }
                mIsTimerRunning     = false;
                mTimerHandler       = null;
                mTimerRunnable      = null;
                mIsExit                         = true;
    }

    
    /* 获取数据 */
    public String getOrginData(){
            return mOrginData;
    }
    /* 清空数据 */
    public void  setOrginDataNull(){
            mOrginData = null;
    }
    // GPS信息 
    public String getOrginGps(){			// wgs84
            if(mGpsLocation == null){
                    return null;
            }
            else{
                    // Longitude first, five decimals, joined by '|': 116.40739, 39.90419 gives
                    // &ll=116.40739|39.90419.
                    return String.format("&ll=%.5f|%.5f",
                    mGpsLocation.getLongitude(),
                    mGpsLocation.getLatitude() );
            }
    }
    
    /* GPS状态  */
    public boolean IsGPSEnabled()
	{
		if(null != mLocationManager)
		{
			if(mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
			{
				return true;
			}
		}
		return false;
	}
    
    // 获取坐标
    public boolean IsGPSOK()		// wgs84 
	{
		// A fix counts only when both coordinates exceed 1 degree, which also rejects 0,0 and any
		// western or southern position.
		if(null == mGpsLocation)
		{
			return false;
		}
		else
		{
			if(mGpsLocation.getLongitude()>1 && mGpsLocation.getLatitude()>1)
			{
				return true;
			}
		}
		return false;
	}
    
    /* GPS状态监听 */
    private class GpsStatusListener implements GpsStatus.Listener
    {
        public void onGpsStatusChanged(int event) {
            switch (event) {
            //第一次定位
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                break;
            //卫星状态改变
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            {
                // Counts only satellites flagged usedInFix, not all visible ones; an existing
                // status object is refilled rather than reallocated.
                int nSatelliteCount=0;
                if(mGpsStatus==null)
                    mGpsStatus=mLocationManager.getGpsStatus(null);
                else
                    mLocationManager.getGpsStatus(mGpsStatus);    
                final Iterable<GpsSatellite> sats = mGpsStatus.getSatellites();
                final Iterator<GpsSatellite> iterator = sats.iterator(); 
                while (iterator.hasNext()) {
                    final GpsSatellite sat = iterator.next();
                    if(sat.usedInFix())
                        nSatelliteCount++;
                }  
                mGpsSatellitesNum=nSatelliteCount;
                break;
            }
            //定位启动
            case GpsStatus.GPS_EVENT_STARTED:
                break;
            //定位结束
            case GpsStatus.GPS_EVENT_STOPPED:
                // The next satellite event then fetches a fresh status.
                mGpsStatus=null;
                break;
             }
        }    	
    };
    
	private class   MyLocationListener   implements   LocationListener
	{
		
		//位置发生改变时调用
		public void onLocationChanged(Location location) {
			if(null == location)
			{
			}
			else
			{
				// Records wall-clock receipt time, not the fix's own timestamp.
				mGpsLocation = location;
				mGpsTime = System.currentTimeMillis(); // 当前GPS时间 
			}
		}
		//GPS关闭时触发
		public void onProviderDisabled(String provider) {
			// Clearing the fix makes every getter report no position until the next update.
			mGpsLocation = null;			
		}
		//GPS开启时触发
		public void onProviderEnabled(String provider) {
		}
		//GPS状态发生变化时触发
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
	        case LocationProvider.AVAILABLE:
	            break;
	        case LocationProvider.OUT_OF_SERVICE:
	            mGpsLocation = null;
	            break;
	        case LocationProvider.TEMPORARILY_UNAVAILABLE:
	            break;
	         }
		}

	};
    
    
    /* GPS: wgs84 */
    
    public String GetBaiduGPS(){	//百度
        // Gives "0,0" with no fix or a coordinate below 1; otherwise the converter's x and y
        // truncated to integers.
        if(mGpsLocation == null){
              return new String("0,0");
        }else{
        	double x = mGpsLocation.getLongitude();
        	double y = mGpsLocation.getLatitude();
        	
        	if(x<1 || y<1){
        		return new String("0,0");
        	}
        	else{
            	converter baiduConverter=new converter();
            	dpoint_t OldPt=new dpoint_t(),
            	NewPt=new dpoint_t();
            	
            	OldPt.x=x;
            	OldPt.y=y;
            	NewPt=baiduConverter.GPS_to_Baidu(OldPt);
            	return String.format("%d,%d", (int)NewPt.x,(int)NewPt.y);
        	}
        }
    }
    
    public String  getCellData(){
	   
	        String strData = "";
	        
	        // Unknown is reported only when both LAC and cell id are at most 0; otherwise the
	        // output is mcc,mnc,lac,cid, for example 460,0,4173,12345.
	        if(mLac <= 0 && mCid <= 0){
	                strData = strData + "-1,-1,-1,-1";
	        }
	        else{
	                strData = strData + String.format("%d,%d,%d,%d", mMcc, mMnc,mLac, mCid);
	        }
	        return strData;
    }
    
    public void setProdName(String strProdName)
	{
		// null keeps the current name; a 40-character name keeps its first 32.
		if(null != strProdName)
		{
			int nLen = strProdName.length();
			if(nLen < 32)
			{	
				mProdName = strProdName;	
			}
			else
			{
				mProdName = strProdName.substring(0, 32);
			}
		}
	}
    
	

/////////////////////////////////////
/* 基站 */

private  class  CellStateListener extends PhoneStateListener
{
	public CellStateListener()
	{
		super();	
	}
	/**
	 * GSM locations give LAC and cell id directly; other types are read by reflection, and only
	 * when they are CDMA locations.
	 */
	public void onCellLocationChanged(CellLocation location)
	{
		if(location != null)
		{
			if(location instanceof GsmCellLocation)
			{
	   			mLac = ((GsmCellLocation)location).getLac();
	   			mCid = ((GsmCellLocation)location).getCid();
				
			}
			else
			{
				try 
	   			{
	       			int ver = Integer.parseInt(android.os.Build.VERSION.SDK);
	       		
	       			// The order matters. initCdmaMethod runs only while mCdmaClass is unset, and
	       			// its -1 short-circuits before isInstance could run on null. An old SDK or a
	       			// non-CDMA location returns without touching MCC or MNC.
	       			if ((ver < 5) || (null==mCdmaClass && -1 == initCdmaMethod()) || !mCdmaClass.isInstance(location))
	       			{      			
	       				return;    
	       			}
	       			// The base-station id stands in for the cell id, and the network id for the
	       			// LAC.
	       			Object invoke = mMethodCid.invoke(location);
	       			if (invoke instanceof Integer)
	       			{
	       				mCid = (Integer) invoke;
	       			}
	       			Object invokeLac = mMethodLac.invoke(location);
	       			if (invokeLac instanceof Integer)
	       			{
	       				mLac = (Integer) invokeLac;
	       			}
	   			}catch(Exception e)
	   			{
	   				// A reflection failure keeps earlier values and skips the operator lookup.
	   				e.printStackTrace();
	   				return;
	   			}	
			}
			
			// The operator string is split by position: 46001 gives MCC 460 and MNC 1. Shorter
			// strings leave 0 for the missing part.
			String strTmp = mTeleman.getNetworkOperator();
			if(null != strTmp && strTmp.length() > 0)
			{
				if(strTmp.length() >= 3){
					mMcc = Integer.valueOf(strTmp.substring(0,3));
				} else {
					mMcc = 0;
				}
				
				if(strTmp.length() >= 5){
					mMnc = Integer.valueOf(strTmp.substring(3,5));
				} else {
					mMnc = 0;
				}
			}
			else
			{
				mMcc = 0;
				mMnc = 0;
			} 
			
			try
		    {
		    	// For CDMA the system id replaces the MNC just parsed; if that fails, the parsed
		    	// value stays.
		    	if ((null!=mCdmaClass) && mCdmaClass.isInstance(location))
		    	{
		    		int systemId = (Integer) mCdmaClass.getMethod("getSystemId").invoke(location);
		    		mMnc = systemId;
 		    	}
		    }
		    catch(Exception e)
		    {
		    }
		}
	}
}

	/**
	 * Returns 0 once the CDMA class and both getters resolve, -1 if any lookup fails.
	 */
	private int initCdmaMethod()
	{
	   	int nRet = 0;
		try {
	    		mCdmaClass = Class.forName("android.telephony.cdma.CdmaCellLocation");
	    		mMethodCid = mCdmaClass.getMethod("getBaseStationId");
	    		mMethodLac = mCdmaClass.getMethod("getNetworkId");
	   	}
	    	catch(Exception e)
	    	{
	       		e.printStackTrace();
	    		nRet = -1;
	    	}
	    	return nRet;
	}
	
	/**
	 * Needs no started listeners; joins the converted x and y with a comma at full double
	 * precision instead of truncating to integers like the instance getter.
	 */
	public static String convert(double longitude, double latitude)
	{
		converter gc=new converter();
		dpoint_t OldPt=new dpoint_t(), NewPt=new dpoint_t();
		OldPt.x=longitude;
		OldPt.y=latitude;
		NewPt=gc.GPS_to_Baidull(OldPt);
		
		String string = String.valueOf(NewPt.x)+","+NewPt.y;
		return	string;
	}
}

/*
 * Collects a stop name and the current GPS fix, then passes them as a StopInfoModel to
 * StopLineActivity and closes itself. GPSUtil is set up in onCreate, its listeners are added in
 * onResume and removed in onPause, and it is torn down in onDestroy. Every location, provider and
 * GPS-status callback goes through updateGpsInfo, which updates the status views and records
 * currentLocation and locateSuccess. The send button's state is then set by onGPSOrTextChange,
 * which the name field's watcher also calls.
 */
package com.baidu.collector;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.baidu.collector.business.TaskListener;
import com.baidu.collector.model.LocationModel;
import com.baidu.collector.model.StopInfoModel;
import com.baidu.collector.utils.GPSUtil;
import com.baidu.commons.LogUtil;

public class StopInfoActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Key for the StopInfoModel in the Intent extras; it is public static so the receiving
	 * activity can read the same key.
	 */
	public static String stop_key = "stop_info";
	
	TextView gpsStatusTv;
	
	View returnBtn, topIcon;
	
	EditText stopNameEt;
	
	View sendBtn;
	
	StopInfoModel currentStopInfo;
	
	int[] tips = { R.string.stop_info_upload_success,
			R.string.stop_error1, R.string.stop_error2, R.string.stop_error3,
			R.string.stop_error4 };

	
	View gpsSuccessImg;
	
	GifView gettingLocation;
	
	/**
	 * Set only by updateGpsInfo, and true only when GPS is enabled and GPSUtil returned a non-null
	 * location.
	 */
	boolean locateSuccess;
	
	/**
	 * Holds the last non-null fix; updateGpsInfo never clears it, so it keeps the old value after
	 * the fix is lost while locateSuccess goes false.
	 */
	LocationModel currentLocation;
	
	ProgressDialog progressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_info);
        // GPSUtil must be set up here, before onResume registers the listeners.
        GPSUtil.init(this);
        initViews();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		GPSUtil.addListener(stopInfoListener);
		GPSUtil.addGPSListener(gpsListener);
		// Refreshes the UI at once, rather than waiting for the first GPS callback.
		updateGpsInfo();
	}

	@Override
	protected void onPause(){
		super.onPause();
		GPSUtil.removeListener(stopInfoListener);
		GPSUtil.removeGPSListener(gpsListener);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		GPSUtil.uninit();
	}
	
	private void initViews(){
		gpsSuccessImg = findViewById(R.id.stop_info_img);
		gpsStatusTv = (TextView) findViewById(R.id.stop_info_gps_status_tv);
		stopNameEt = (EditText)findViewById(R.id.stop_info_stop_name_et);
		sendBtn = findViewById(R.id.stop_info_send_btn);
		returnBtn = findViewById(R.id.stop_info_return_btn);
		topIcon = findViewById(R.id.stop_info_top_icon);
		gettingLocation = (GifView)findViewById(R.id.stop_info_getting_location);
		gettingLocation.setGifImage(R.drawable.icon_load);
		gettingLocation.setShowDimension(25, 25);
		sendBtn.setOnClickListener(this);
		returnBtn.setOnClickListener(this);
		topIcon.setOnClickListener(this);
		stopNameEt.addTextChangedListener(watcher);
	}
	
	public void onClick(View v) {
		if (v == sendBtn) {
				// The trimmed check rejects a name of only spaces, even though onGPSOrTextChange
				// enables the button for it because it tests the untrimmed text.
				if(TextUtils.isEmpty(stopNameEt.getText().toString().trim())){
					showToast(getString(R.string.stop_name_not_null));
				}else if(currentLocation == null){
					showToast(getString(R.string.gps_searching));
				}else{		
					createCurrentStopInfo();
					Intent intent = new Intent();
					intent.setClass(this, StopLineActivity.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable(stop_key, currentStopInfo);
					intent.putExtras(bundle);
					startActivity(intent);
					// Finishing here means pressing back in StopLineActivity does not return to
					// this screen.
					finish();
				}
		} else if(v == returnBtn){
			finish();
		}else if (v == topIcon){
			finish();
		}
	}
	
	private void createCurrentStopInfo(){
		String stopName = stopNameEt.getText().toString().trim();
		StopInfoModel stopInfo = new StopInfoModel();
		stopInfo.stopName = stopName;
		stopInfo.time = System.currentTimeMillis();		
		// Coming from onClick, currentLocation is always non-null here, so the fallback to
		// GPSUtil's location runs only if this method is called from elsewhere.
		if(currentLocation != null){
			stopInfo.location = new LocationModel(currentLocation);
		}else{
			LocationModel model = new LocationModel();
			stopInfo.location = GPSUtil.getcurrentLocation();
		}
		currentStopInfo = stopInfo;
	}
	
	private void updateGpsInfo(){
		LogUtil.print("updategpsinnfo");
		boolean gpsEnable = GPSUtil.isGPSEnable();
		String statusString = null;
		if(gpsEnable == true){
			LocationModel model = GPSUtil.getcurrentLocation();
			if(model != null){
				statusString = getString(R.string.gps_success);
				gpsStatusTv.setText(statusString);
				gettingLocation.setVisibility(View.INVISIBLE);
				gpsSuccessImg.setVisibility(View.VISIBLE);
				currentLocation = model;
				locateSuccess = true;
				onGPSOrTextChange();
			}else{
				String temp;
				// A satellite count of -1 is shown as GPS not started; any other count shows the
				// searching text and the loading animation.
				if(GPSUtil.getSatelliteNum() == -1){
					temp = getResources().getString(R.string.gps_not_start);
				}else{
					temp = "定位中…… ";
					gettingLocation.setVisibility(View.VISIBLE);
				}				
				gpsStatusTv.setText(temp);
				gpsSuccessImg.setVisibility(View.INVISIBLE);
				locateSuccess = false;
				onGPSOrTextChange();
			}			
		} else{
			gpsStatusTv.setText(getString(R.string.gps_not_start));
			gpsSuccessImg.setVisibility(View.INVISIBLE);
			gettingLocation.setVisibility(View.INVISIBLE);
			locateSuccess = false;
			onGPSOrTextChange();
		}
	}
	
	/**
	 * The send button is enabled only when there is a fix and the name field is non-empty. For
	 * example, with text "A" and locateSuccess false it stays disabled.
	 */
	private void onGPSOrTextChange(){
		if(locateSuccess){
			if(TextUtils.isEmpty(stopNameEt.getText().toString()))
				sendBtn.setEnabled(false);
			else
				sendBtn.setEnabled(true);
		}else{
			sendBtn.setEnabled(false);
		}
	}
	
	/**
	 * Re-evaluates the send button after each edit to the stop name.
	 */
	TextWatcher watcher = new TextWatcher(){

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		public void afterTextChanged(Editable s) {
			onGPSOrTextChange();			
		}		
	};
	
	/**
	 * All four callbacks simply re-read GPSUtil's state through updateGpsInfo.
	 */
	LocationListener stopInfoListener = new LocationListener(){

		public void onLocationChanged(Location location) {
			updateGpsInfo();
			
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			updateGpsInfo();
		}

		public void onProviderEnabled(String provider) {
			LogUtil.print("enable");
			updateGpsInfo();
		}

		public void onProviderDisabled(String provider) {
			LogUtil.print("disable");
			updateGpsInfo();
		}		
	};
	
	/**
	 * Satellite and status events go through the same refresh, so the searching/not-started text
	 * follows the satellite count.
	 */
	GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			updateGpsInfo();
		}
	};
	
	public void showToast(String content) {
		Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
	}
		
	public void dismissProgressDialog(){
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Task callback: a null result shows the failure text, otherwise the success text formatted
	 * with obj. Both this path and onError close the activity.
	 */
	class SaveStopInfoListener implements TaskListener {

		public void onSuccess(Object obj) {
			if(obj == null){
				showToast(getString(R.string.save_fail_tips));	
			}
			else{
				showToast(getString(R.string.save_success_tips, obj));
			}		
			finish();
		}

		public void onError(Object obj) {
			showToast(getString(R.string.save_fail_tips));
			finish();
		}
		
	}
}

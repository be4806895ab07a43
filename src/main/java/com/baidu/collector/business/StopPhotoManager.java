/*
 * Saves and uploads stop photos in background tasks. Each public method puts its input into fields
 * of the shared instance and then starts an AsyncTask; unlike the record tasks, these read the
 * fields inside doInBackground. A single photo is saved by copying the shared camera.jpg under
 * imageDir to a per-record name, and it is uploaded from camera.jpg itself. A batch upload sends
 * one POST per photo, sorts each index into right, repeat or wrong lists, and deletes the local
 * image of each accepted photo. While the isUploading flag is set, new upload calls are dropped.
 */
package com.baidu.collector.business;

import android.os.AsyncTask;

import com.baidu.collector.model.CollectInfo;
import com.baidu.collector.model.StopInfoModel;
import com.baidu.collector.utils.Config;
import com.baidu.collector.utils.UserUtil;
import com.baidu.commons.FileUtil;
import com.baidu.commons.LogUtil;
import com.baidu.commons.NetUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StopPhotoManager {

	private static StopPhotoManager instance;
	private static final String CONTENT = "content";
	private static final String USERID = "userid";
	private static final String USERNAME = "username";
	private static final String KICKNAME = "kickname";
	private static final String TYPE = "type";

	private boolean isUploading;

	String url = Config.URL_UPLOAD_PHOTO;
	/**
	 * Fixed camera image path; both the save copy and the single upload read from it.
	 */
	String defaultPhotoPath = Config.imageDir + "camera.jpg";

	private StopInfoModel currentStopInfo;
	
	/**
	 * Each map holds a CollectInfo under "collectInfo" and its Integer index under "index";
	 * UploadStopPhotosTask casts the values to these types.
	 */
	private List<Map<String,Object>> selectedPhotos;
	
	private List<Integer> selectedIndexes;

	public static StopPhotoManager getInstance() {
		if (instance == null) {
			instance = new StopPhotoManager();
		}
		return instance;
	}
	
	/**
	 * Always returns false; the copied path or the failure arrives through the listener.
	 */
	public boolean saveStopPhoto(StopInfoModel stopInfo, TaskListener listener) {
		boolean result = false;
		currentStopInfo = stopInfo;
		new SaveStopPhotoTask(listener).execute();
		return result;
	}

	public void uploadStopPhoto(StopInfoModel stopInfo, TaskListener listener) {
		if (isUploading) {
			
		} else {
			isUploading = true;
			currentStopInfo = stopInfo;
			new UploadStopPhotoTask(listener).execute();
		}
	}
	
	public void uploadStopPhotos(List<Map<String,Object>> selectedPhotos, List<Integer> selectedIndexes, TaskListener listener) {
		if (isUploading) {
			
		} else {
			isUploading = true;
			this.selectedPhotos = selectedPhotos;
			this.selectedIndexes = selectedIndexes;
			new UploadStopPhotosTask(listener).execute();
		}
	}

	class SaveStopPhotoTask extends AsyncTask<Object, Object, Object> {

		TaskListener listener;

		public SaveStopPhotoTask(TaskListener listener) {
			this.listener = listener;
		}

		@Override
		protected Object doInBackground(Object... params) {
			String newPhotoPath = Config.imageDir + currentStopInfo.getPhotoPath();
			// Returns the new path when the copy succeeds and null otherwise; onPostExecute turns
			// null into onError(null).
			boolean result = FileUtil.copy(defaultPhotoPath, newPhotoPath);
			if (!result) {
				newPhotoPath = null;
			}
			return newPhotoPath;

		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (listener != null) {
				if (result == null) {
					listener.onError(result);
				} else {
					listener.onSuccess(result);
				}
			}
		}
	}

	class UploadStopPhotoTask extends AsyncTask<Object, Object, Object> {

		TaskListener listener;

		public UploadStopPhotoTask(TaskListener listener) {
			this.listener = listener;
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected Object doInBackground(Object... params) {
			// The upload name is lineName_cityName_time. The same string is sent as the content
			// field and, with ".jpg" added, as the uploaded file's name.
			String content = currentStopInfo.lineName + "_"
					+ currentStopInfo.cityName + "_"
					+ currentStopInfo.getTimeFormat();
			
			LogUtil.print("content1:" + content);
			HashMap<String, String> fileParams = new HashMap<String, String>();
			fileParams.put(USERID, UserUtil.getUID());
			fileParams.put(USERNAME, UserUtil.getAccount());
			fileParams.put(KICKNAME, UserUtil.getUsername());
			
			fileParams.put(CONTENT, content);
			fileParams.put(TYPE, "photo");

			
			LogUtil.print("content:" + content);
			// The file sent is camera.jpg itself, not the copy made by saveStopPhoto.
			NetUtil.Response response = NetUtil.post(url, fileParams,
					defaultPhotoPath, content + ".jpg",null);

			if (response != null) {
				LogUtil.print("response:" + response);
				LogUtil.printLog("response:" + response.strContent);
			}
			// Cleared before onPostExecute runs, so a new upload can start before this listener is
			// told.
			isUploading = false;
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			NetUtil.Response response = (NetUtil.Response)result;
			if(listener != null) {
				if (response != null && response.responseCode == 200) {
					listener.onSuccess(response.strContent);
				} else {
					listener.onError(response);
				}
			}
		}
	}

	class UploadStopPhotosTask extends AsyncTask<Object, Object, Object> {

		TaskListener listener;

		public UploadStopPhotosTask(TaskListener listener) {
			this.listener = listener;
		}

		@SuppressWarnings("rawtypes")
		@Override
		protected Object doInBackground(Object... params) {
			List<Integer> right_uploaded = new ArrayList<Integer>();
			List<Integer> repeat_uploaded = new ArrayList<Integer>();
			List<Integer> wrong_uploaded = new ArrayList<Integer>();
			// One request per photo, so a failure marks only that photo and the later photos are
			// still sent.
			for(int i=0; i<selectedPhotos.size(); i++) {
				CollectInfo currentPhoto = (CollectInfo) selectedPhotos.get(i).get("collectInfo");
				Integer index = (Integer) selectedPhotos.get(i).get("index");
				String content = currentPhoto.fileName;
				LogUtil.print("content1:" + content);
				HashMap<String, String> fileParams = new HashMap<String, String>();
				fileParams.put(USERID, UserUtil.getUID());
				fileParams.put(USERNAME, UserUtil.getAccount());
				fileParams.put(KICKNAME, UserUtil.getUsername());
				
				fileParams.put(CONTENT, content);
				fileParams.put(TYPE, "photo");
				
				LogUtil.print("content:" + content);
				// Each photo is read from imageDir under its fileName plus ".jpg".
				NetUtil.Response response = NetUtil.post(url, fileParams,
						Config.imageDir + content + ".jpg", content + ".jpg",null);
				
				if (response != null) {
					LogUtil.print("response:" + response);
					LogUtil.print("response:" + response.strContent);
					if(response.responseCode == 200) {
						JSONObject object;
						try {
							object = new JSONObject(response.strContent);
							// A body with no error member counts as 0, that is, accepted. A
							// non-JSON body, a non-200 status or a null response all put the index
							// in wrong_uploaded.
							int errorno = object.optInt("error", 0);
							LogUtil.printLog(errorno+"");
							if(errorno == 0) {
								// Only accepted photos lose their local image; repeated and failed
								// ones stay on disk.
								FileUtil.removeFile(Config.imageDir + currentPhoto.fileName + ".jpg");
								right_uploaded.add(index);
							} else if(errorno == 3) {
								repeat_uploaded.add(index);
							} else {
								wrong_uploaded.add(index);
							}
						} catch (JSONException e) {
							wrong_uploaded.add(index);
							e.printStackTrace();
						}
						
					} else {
						wrong_uploaded.add(index);
					}
				} else {
					wrong_uploaded.add(index);
				}
			}
			Map<String,Object> return_result = new HashMap<String,Object>();
			return_result.put("right_uploaded",right_uploaded);
			return_result.put("repeat_uploaded",repeat_uploaded);
			return_result.put("wrong_uploaded",wrong_uploaded);
			// Cleared only after every photo has been tried.
			isUploading = false;
			return return_result;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			@SuppressWarnings("unchecked")
			Map<String,Object> return_result = (Map<String,Object>) result;
			if(listener != null) {
				if (return_result == null) {
					listener.onError(null);
				} else {
					listener.onSuccess(return_result);
				}
			}
		}
	}
}

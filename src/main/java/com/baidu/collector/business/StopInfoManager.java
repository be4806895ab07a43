/*
 * Runs stop-record work off the main thread: saving a record as a local file, deleting local
 * record or image files, uploading one or several records, and looking up bus lines for a stop
 * name. Each public method first stores its input in a field of the shared instance, then builds
 * an AsyncTask. The task's field initializers copy those fields when it is built, so a later call
 * does not change a task that already exists. Both upload methods share the isUploading flag,
 * which is set on the calling thread and cleared in the background once the POST returns. Results
 * reach the caller through TaskListener from onPostExecute.
 */
package com.baidu.collector.business;

import android.os.AsyncTask;
import android.util.Log;

import com.baidu.collector.model.CollectInfo;
import com.baidu.collector.model.LocationModel;
import com.baidu.collector.model.StopInfoModel;
import com.baidu.collector.utils.ClientEncoder;
import com.baidu.collector.utils.Config;
import com.baidu.collector.utils.UserUtil;
import com.baidu.commons.FileUtil;
import com.baidu.commons.LogUtil;
import com.baidu.commons.NetUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopInfoManager {

	private static StopInfoManager instance;
	/**
	 * Appended to the stop name to form the search word sent under WORD in GetStopLinesTask.
	 */
	private static final String BUS_SUFFIX = "-公交车站"; 
	/**
	 * Query keys for the stop-line search request sent by GetStopLinesTask.
	 */
	private static final String CITY = "c";
	private static final String WORD = "wd";
	private static final String NEWMAP = "newmap";
	private static final String IE = "ie";
	private static final String FROM = "from";
	private static final String T = "t";
	private static final String QT = "qt";
	private static final String B = "b";
	
	
	/**
	 * Form keys for the upload POST; CONTENT is also the base of the indexed keys built by the
	 * batch upload.
	 */
	private static final String CONTENT = "content";
	private static final String USERID = "userid";
	private static final String USERNAME = "username";
	private static final String KICKNAME = "kickname";
	private static final String TYPE = "type";
	/**
	 * Key for the single-record upload; the batch upload builds content[0], content[1] and so on
	 * from CONTENT instead.
	 */
	private static final String STOPINFO = "content[]";
	

	/**
	 * Set when an upload starts and cleared by the task's doInBackground; while it is true, both
	 * upload methods return without starting a task or calling the listener.
	 */
	private boolean isUploading;

	String url = Config.URL_UPLOAD_INFO;

	/**
	 * Hand-off slot, set by saveStopInfo or uploadStopInfo just before the task is built and
	 * copied by that task's field initializer.
	 */
	private StopInfoModel currentStopInfo;
	
	/**
	 * Paired by position with selectedIndexes: entry i of that list is the index sent with entry i
	 * of this one.
	 */
	private List<CollectInfo> selectedInfos;
	
	private List<Integer> selectedIndexes;
	
	private List<String> removedFileNames;

	/**
	 * Creates the one shared manager on first use, so all callers share the hand-off fields and
	 * the upload flag.
	 */
	public static StopInfoManager getInstance() {
		if (instance == null) {
			instance = new StopInfoManager();
		}
		return instance;
	}
	
	/**
	 * Always returns false; the outcome of the save arrives only through the listener.
	 */
	public boolean saveStopInfo(StopInfoModel stopInfo, TaskListener listener) {
		boolean result = false;
		currentStopInfo = stopInfo;
		new SaveStopInfoTask(listener).execute();
		return result;
	}
	
	/**
	 * Always returns true; whether every file was removed arrives through the listener. A
	 * remove_type of 0 resolves names under stopInfoDir, and 1 resolves them under imageDir.
	 */
	public boolean removeLocalStopInfo(List<String> fileNames, TaskListener listener, int remove_type) {
		boolean result = true;
		removedFileNames = fileNames;
		new RemoveLocalStopInfoTask(listener,remove_type).execute();
		return result;
	}

	/**
	 * A call made while another upload is running is dropped without telling its listener.
	 */
	public void uploadStopInfo(StopInfoModel stopInfo, TaskListener listener) {
		if (isUploading) {
			
		} else {
			isUploading = true;
			currentStopInfo = stopInfo;
			new UploadStopInfoTask(listener).execute();
		}
	}
	
	/**
	 * selectedIndexes must have at least as many entries as selectedInfos, because the task reads
	 * them by the same position.
	 */
	public void uploadStopInfos(List<CollectInfo> selectedInfos, List<Integer> selectedIndexes, TaskListener listener) {
		if (isUploading) {
			
		} else {
			isUploading = true;
			this.selectedInfos = selectedInfos;
			this.selectedIndexes = selectedIndexes;
			new UploadStopInfosTask(listener).execute();
		}
	}
	
	/**
	 * Not guarded by isUploading; each call starts its own two-request lookup.
	 */
	public void getStopLines(String stopName, LocationModel location, TaskListener listener) {
		new GetStopLinesTask(listener,stopName,location).execute();
	}

	class SaveStopInfoTask extends AsyncTask<Object, Object, Object> {

		TaskListener listener;

		/**
		 * Copied when the task is built, so it holds the record passed to the saveStopInfo call
		 * that created it.
		 */
		StopInfoModel currentStopInfo = StopInfoManager.this.currentStopInfo;

		public SaveStopInfoTask(TaskListener listener) {
			this.listener = listener;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Returns the full path on success and null when the file could not be created;
			// onPostExecute turns null into onError(null).
			String fileName = Config.stopInfoDir + currentStopInfo.getFileName();
			Log.v("fileName", fileName);
			boolean result = FileUtil.createNewFile(fileName, true);
			if (!result) {
				fileName = null;
			}
			return fileName;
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
	
	class RemoveLocalStopInfoTask extends AsyncTask<Object, Object, Object> {

		TaskListener listener;
		
		int remove_type;
		
		public RemoveLocalStopInfoTask(TaskListener listener,int remove_type) {
			this.listener = listener;
			this.remove_type = remove_type;
		}

		@Override
		protected Object doInBackground(Object... params) {
			boolean remove_flag = true;
			// Keeps going after a failure so that every file is tried; the result is false if any
			// one removal failed, and true for an empty list.
			for(int i=0; i<removedFileNames.size(); i++) {
				String filepath = null;
				if(remove_type == 0) {
					filepath = Config.stopInfoDir + removedFileNames.get(i);
				} else if(remove_type == 1) {
					 filepath = Config.imageDir + removedFileNames.get(i);
				}
				LogUtil.printLog(filepath);
				if(!FileUtil.removeFile(filepath)) {
					remove_flag = false; 
				}
			}
			return remove_flag;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (listener != null) {
				if (!(Boolean)result) {
					listener.onError(result);
				} else {
					listener.onSuccess(result);
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	class UploadStopInfoTask extends AsyncTask<Object, Object, Object> {
		
		TaskListener listener;

		/**
		 * Copied at construction, like in SaveStopInfoTask.
		 */
		StopInfoModel currentStopInfo = StopInfoManager.this.currentStopInfo;

		public UploadStopInfoTask(TaskListener listener) {
			this.listener = listener;
		}
		
		@Override
		protected Object doInBackground(Object... params) {

			String content = currentStopInfo.getUploadString();
			LogUtil.printLog("content1:" + content);
			// The record text goes through ClientEncoder and is then URL-encoded with the platform
			// default charset before it is put in the form.
			content = URLEncoder.encode(ClientEncoder.encode(content));
			HashMap<String, String> fileParams = new HashMap<String, String>();
			fileParams.put(USERID, UserUtil.getUID());
			fileParams.put(USERNAME, UserUtil.getAccount());
			fileParams.put(KICKNAME, UserUtil.getUsername());
			
			fileParams.put(STOPINFO, content);
			fileParams.put(TYPE, "stop");

			LogUtil.printLog("content:" + content);
			
			LogUtil.printLog("here1");
			NetUtil.Response response = NetUtil.post(url, fileParams, null, null, null);
			LogUtil.printLog("here2");
			if (response != null) {
				LogUtil.print("response:" + response);
				LogUtil.print("response:" + response.strContent);
			} else {
				LogUtil.print("...null");
			}
			// Cleared on the background thread, so a new upload can start before onPostExecute has
			// told this listener.
			isUploading = false;
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			NetUtil.Response response = (NetUtil.Response)result;
			if(listener != null) {
				// Only HTTP 200 counts as success, and the listener then gets the body text;
				// otherwise it gets the response object or null.
				if (response != null && response.responseCode == 200) {
					listener.onSuccess(response.strContent);
				} else {
					listener.onError(response);
				}
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	class UploadStopInfosTask extends AsyncTask<Object, Object, Object> {
		
		TaskListener listener;

		List<CollectInfo> selectedInfos = StopInfoManager.this.selectedInfos;

		List<Integer> selectedIndexes = StopInfoManager.this.selectedIndexes;

		public UploadStopInfosTask(TaskListener listener) {
			this.listener = listener;
		}
		
		@Override
		protected Object doInBackground(Object... params) {

			HashMap<String, String> fileParams = new HashMap<String, String>();
			fileParams.put(USERID, UserUtil.getUID());
			fileParams.put(USERNAME, UserUtil.getAccount());
			fileParams.put(KICKNAME, UserUtil.getUsername());
			
			// Each record becomes one form entry, content[i] = fileName + "_" + index. For
			// example, file "a" with index 5 at position 0 gives content[0] as the encoded form of
			// "a_5".
			for(int i=0; i<selectedInfos.size(); i++) {
				String content = selectedInfos.get(i).fileName + "_" + selectedIndexes.get(i);
				LogUtil.printLog("content1:" + content);
				content = URLEncoder.encode(ClientEncoder.encode(content).toString());
				fileParams.put(CONTENT + "[" + i + "]", content);
			}
			fileParams.put(TYPE, "stop");

			NetUtil.Response response = NetUtil.post(url, fileParams, null, null, null);
			if (response != null) {
				LogUtil.print("response:" + response);
				LogUtil.print("response:" + response.strContent);
			} else {
				LogUtil.print("...null");
			}
			isUploading = false;
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			NetUtil.Response response = (NetUtil.Response)result;
			if(listener != null) {
				if (response != null && response.responseCode == 200) {
					try {
						LogUtil.printLog(response.strContent);
						List<Integer> right_uploaded = new ArrayList<Integer>();
						List<Integer> repeat_uploaded = new ArrayList<Integer>();
						List<Integer> wrong_uploaded = new ArrayList<Integer>();
						// The body is parsed as a JSON array of objects, each carrying an id that
						// was sent and an error code.
						JSONArray array = new JSONArray(response.strContent);
						for(int i=0; i<array.length(); i++) {
							JSONObject object = array.getJSONObject(i);
							int index = object.optInt("id");
							int errorno = object.optInt("error");
							// optInt yields 0 when error is missing, so such an entry counts as
							// accepted. Accepted ids have their local .txt record deleted, code 3
							// goes to repeat_uploaded, and any other code goes to wrong_uploaded
							// once per id.
							if(errorno == 0) {
								right_uploaded.add(new Integer(index));
								// Maps the returned id back to a position. For example, with
								// selectedIndexes [4, 9] and id 9, indexOf gives 1, so the record
								// at selectedInfos.get(1) is deleted.
								int list_index = selectedIndexes.indexOf(new Integer(index));
								String filePath = Config.stopInfoDir + selectedInfos.get(list_index).fileName + ".txt";
								FileUtil.removeFile(filePath);
							} else if(errorno == 3) {
								repeat_uploaded.add(new Integer(index));
							} else {
								if(!wrong_uploaded.contains(new Integer(index))) {
									wrong_uploaded.add(new Integer(index));
								}
							}
						}
						// The listener receives a map from these three keys to the Integer id
						// lists.
						Map<String,Object> return_result = new HashMap<String,Object>();
						return_result.put("right_uploaded",right_uploaded);
						return_result.put("repeat_uploaded",repeat_uploaded);
						return_result.put("wrong_uploaded",wrong_uploaded);
						listener.onSuccess(return_result);
						return;
					} catch (JSONException e) {
						e.printStackTrace();
						// When the body is not a JSON array, the listener still gets onSuccess,
						// with null as its argument.
						listener.onSuccess(null);
					}
				} else {
					listener.onError(response);
				}
			}
		}
	}
	
	@SuppressWarnings("rawtypes")
	class GetStopLinesTask extends AsyncTask<Object, Object, Object> {
		
		TaskListener listener;

		String stopName;

		LocationModel location;
		
		public GetStopLinesTask(TaskListener listener, String stopName, LocationModel location) {
			this.listener = listener;

			this.stopName = stopName;

			this.location = location;
		}
		
		@Override
		protected Object doInBackground(Object... params) {

			HashMap<String, String> fileParams = new HashMap<String, String>();
			String cityCode = null;
			
			// First request: reverse-geocode the location to a city code.
			String url_geocoder = Config.mapApi + "geocoder";

			fileParams.put("output", "json");

			// Sent as latitude,longitude, for example "39.9,116.4".
			fileParams.put("location",
					new StringBuilder().append(location.latitude).append(",")
							.append(location.longitude).toString());

			NetUtil.Response response = NetUtil.get(url_geocoder, fileParams, null);
			
			if (response != null && response.responseCode == 200) {
				try {
					JSONObject object = new JSONObject(response.strContent);
					// status is compared ignoring case; the result member is read as a string and
					// then parsed again as an object.
					if (object.optString("status").equalsIgnoreCase("ok")) {
						cityCode = new JSONObject(object.optString("result"))
								.optString("cityCode");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// fall back to the default city code when geocoding fails
			if (cityCode == null) {
				cityCode = "131";
			}
			
			// The same map is reused for the second request, so output and location are cleared
			// from it first.
			fileParams.clear();
			// Second request: a search for the stop name plus suffix in the chosen city, sent to
			// Config.mapApi itself.
			fileParams.put(QT, "s");
			fileParams.put(CITY, cityCode);
			fileParams.put(WORD, stopName + BUS_SUFFIX);
			fileParams.put(NEWMAP, "1");
			fileParams.put(IE,"utf-8");
			fileParams.put(FROM, "webmap");
			fileParams.put(T, "1359112363533");
			response = NetUtil.get(Config.mapApi, fileParams, null);

			if (response != null) {
				LogUtil.print("response:" + response);
				LogUtil.print("response:" + response.strContent);
			} else {
				LogUtil.print("...null");
			}
			return response;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			NetUtil.Response response = (NetUtil.Response)result;
			if(listener != null) {
				// On HTTP 200 the listener gets the raw search body; otherwise it gets the
				// response or null.
				if (response != null && response.responseCode == 200) {
					listener.onSuccess(response.strContent);
				} else {
					listener.onError(response);
				}
			}
		}
	}

}

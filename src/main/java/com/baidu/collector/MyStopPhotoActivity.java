/*
 * Shows the user's stop photos in a list and lets the user submit or delete some of them in an
 * edit mode. On creation a background task first scans the local image directory for unsent
 * photos, then requests the user's photo records from the server. Both become rows in photoInfos,
 * each a map holding a CollectInfo under "collectInfo" and a Boolean under "editable". The adapter
 * draws the rows, and for statuses -1, -2 and -3 it draws checkboxes that add or remove row
 * positions in selected. Upload and delete results come back through listeners that rewrite
 * statuses or drop rows, then reset the selection.
 */
package com.baidu.collector;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.collector.business.StopInfoManager;
import com.baidu.collector.business.StopPhotoManager;
import com.baidu.collector.business.TaskListener;
import com.baidu.collector.model.ArrayListWithListener;
import com.baidu.collector.model.CollectInfo;
import com.baidu.collector.utils.Config;
import com.baidu.collector.utils.UserUtil;
import com.baidu.commons.LogUtil;
import com.baidu.commons.NetUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must run as a child of a MyCollectsActivity: onResume, onPause and changeBottomButtons cast
 * getParent() to that type and call it, so hosting it elsewhere fails at those calls.
 */
public class MyStopPhotoActivity extends BaseActivity implements OnClickListener {
	ListView listView;
	View loadingView,noDataView;
	View topIcon,returnBtn;
	CheckBox select_all_check;
	TextView select_all_tv;
	Button edit_my_stop_photo_btn;
	MyPhotoAdapter adapter;
	
	/**
	 * Server endpoint for the user's records; GetDataTask sends it a GET with username, user id,
	 * type "photo" and limit.
	 */
	String url = Config.URL_MY_COLLECT;
	 
	//照片信息列表
	List<Map<String, Object>> photoInfos = new ArrayList<Map<String, Object>>();
	
	//选中项的位置
	List<Integer> selected = new ArrayListWithListener<Integer>();
	
	/**
	 * True while the list is in edit mode; set only by the edit button and cleared by cancel, and
	 * submit and remove do nothing while it is false.
	 */
	boolean editting;
	/**
	 * Becomes true only when getView draws a row whose status is -1, -2 or -3, so the edit button
	 * offers edit mode only after such a row has been drawn; initData resets it.
	 */
	boolean hasEditableData;
	
	/**
	 * Query parameter names used by GetDataTask.
	 */
	private static final String USERNAME = "username";
	private static final String USERID = "userid";
	private static final String TYPE = "type";
	private static final String LIMIT = "limit";
	
	//刷新任务相关变量
	boolean isGettingData;
	
	/**
	 * Number of records asked of the server per request; local unsent photos are not limited by
	 * it.
	 */
	int limit = 20;
	/**
	 * Non-cancelable dialog shown by submit and closed by dismissProgressDialog when the upload
	 * listener reports back.
	 */
	ProgressDialog progressDialog;
	
	//站点信息显示相关
	int passColor;
	/**
	 * Status text colors used by getView: passColor for status 3, notSubmitColor for -1,
	 * repeatColor for both -2 and -3, submitColor for every other status, including 0 after an
	 * accepted upload.
	 */
	int notSubmitColor;
	int submitColor;
	int repeatColor;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_stop_photo);
		
		// initViews must run before initData because the load callbacks and getNotSubmitPhotoInfo
		// use the adapter and views it creates.
		initViews();
		initColors();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Hands the selected list to the parent while this screen is resumed and withdraws it
		// again in onPause.
		addSelectedListener();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		removeSelectedListener();
	}

	private void initColors() {
		passColor = getResources().getColor(R.color.blue);
		notSubmitColor = getResources().getColor(R.color.gray);
		submitColor = Color.BLACK;
		repeatColor = Color.RED;
	}
	/////////////////////////
	// 初始化界面及数据相关 //
	/////////////////////////
	private void initViews() {
		listView = (ListView)findViewById(R.id.my_collect);
		topIcon  = findViewById(R.id.collects_top_icon);
		returnBtn = findViewById(R.id.collects_return_btn);
		loadingView = findViewById(R.id.colloects_loading_tips);
		noDataView = findViewById(R.id.collects_no_data);
		
		select_all_check  = (CheckBox) findViewById(R.id.my_stop_photo_select_all_check);
		select_all_tv = (TextView) findViewById(R.id.my_stop_photo_select_all_tv);
		edit_my_stop_photo_btn = (Button) findViewById(R.id.edit_my_stop_photo_btn);
		
		adapter = new MyPhotoAdapter(this);
		listView.setAdapter(adapter);
		
		returnBtn.setOnClickListener(this);
		topIcon.setOnClickListener(this);
		select_all_check.setOnClickListener(this);
		edit_my_stop_photo_btn.setOnClickListener(this);
	}
	
	private void addSelectedListener() {
		((MyCollectsActivity)getParent()).addSelectedListener(selected);
	}
	
	private void removeSelectedListener() {
		((MyCollectsActivity)getParent()).removeSelectedListener(selected);
	}
	
	/**
	 * 从本地获取未提交的照片信息
	 */
	public void getNotSubmitPhotoInfo() {
		String path = Config.imageDir;
		File file = new File(path);
		// A missing directory or a null listing from file.list() yields no local rows.
		if(file.exists()) {
			String[] filenames = file.list();
			// The pattern only needs three underscore-separated parts before a final "jpg" (the
			// dot there matches any character); the split below keeps names with exactly three
			// parts.
			Pattern pattern = Pattern.compile(".+_.+_.+.jpg");
			if(filenames != null) {
				List<Map<String, Object>> morePhotoInfos = new ArrayList<Map<String, Object>>();
				for(String name : filenames) {
					if (pattern.matcher(name).matches()) {
						// Example: "L1_x_t.jpg" becomes "L1_x_t", splits into three parts, and
						// gives line name "L1" and time "t"; the middle part is not stored.
						// "a_b_c_d.jpg" matches the pattern but splits into four parts and is
						// skipped.
						name = name.substring(0, name.indexOf(".jpg"));
						String[] param = name.split("_");
						if(param.length == 3) {
							HashMap<String, Object>photoInfoMap=new HashMap<String, Object>();
							
							CollectInfo collectInfo = new CollectInfo();
							collectInfo.lineName = param[0];
							collectInfo.time = param[2];
							// fileName keeps the name without ".jpg"; the delete dialog appends
							// the extension again to name the file.
							collectInfo.fileName = name;
							// Status -1 marks a local, unsent photo; getView draws it in the
							// not-submitted color and makes it selectable.
							collectInfo.status = -1;
							collectInfo.strStatus = "未提交";
							
							photoInfoMap.put("collectInfo", collectInfo);
							// Rows start non-editable; changeStopPhotoList flips every row when
							// edit mode changes.
							photoInfoMap.put("editable", false);
							
							morePhotoInfos.add(photoInfoMap);
						}
					}
				}
				// This method runs inside doInBackground, so the rows reach photoInfos on the UI
				// thread, before the server rows are added in onSuccess.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						photoInfos.addAll(morePhotoInfos);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
	
	private void initData() {
		// Reset before loading; getView sets it back to true when it draws a selectable row.
		hasEditableData = false;
		getData();
	}

	//////////////////
	// 获取数据相关  //
	//////////////////
	private void getData() {
		// isGettingData blocks a second load until onPostExecute clears it.
		if(!isGettingData) {
			isGettingData = true;
			new GetDataTask(new GetDataListener()).execute();
		}
	}
	
	class GetDataListener implements TaskListener {
		
		@Override
		public void onSuccess(Object obj) {
			try {
				// obj is the response body string; an empty body skips parsing but still updates
				// the views below.
				if(!TextUtils.isEmpty((String)obj)) {
					JSONObject result = new JSONObject((String)obj);
					// A missing error_no counts as 0, meaning success; any other value leaves the
					// list unchanged.
					int errorNo = result.optInt("error_no", 0);
					if(errorNo == 0) {
						JSONArray res = result.optJSONArray("res");
						
						// Server rows are appended after the local rows and keep whatever status
						// CollectInfo.jsonArrayToList gives them.
						List<CollectInfo> datas = CollectInfo.jsonArrayToList(res);
						if(datas != null && datas.size() > 0) {
							for(int i = 0; i < datas.size(); i++) {
								HashMap<String, Object>temp=new HashMap<String, Object>();
								temp.put("collectInfo", datas.get(i));
								temp.put("editable", false);
								photoInfos.add(temp);
							}
						}
						adapter.notifyDataSetChanged();
						
						LogUtil.print("...:"+photoInfos.size());
					}
				}
			} catch (JSONException e) {
				// A parse failure is only logged; the view updates below still run, so the loading
				// view disappears.
				LogUtil.print("...exception");
				e.printStackTrace();
			}
			
			// The list or the no-data view is shown depending on whether any local or server row
			// exists; the edit button is enabled only when rows exist and is never disabled here.
			loadingView.setVisibility(View.INVISIBLE);
			if(photoInfos.size() > 0) {
				listView.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.INVISIBLE);
			} else {
				listView.setVisibility(View.INVISIBLE);
				noDataView.setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
			if(photoInfos.size() != 0) {
				edit_my_stop_photo_btn.setEnabled(true);
			}
		}
		
		@Override
		public void onError(Object obj) {
			// Reached when the request returned no response at all; local rows already loaded are
			// still shown before the failure toast.
			adapter.notifyDataSetChanged();
			loadingView.setVisibility(View.INVISIBLE);
			if(photoInfos.size() > 0) {
				listView.setVisibility(View.VISIBLE);
				noDataView.setVisibility(View.INVISIBLE);
			} else {
				listView.setVisibility(View.INVISIBLE);
				noDataView.setVisibility(View.VISIBLE);
			}
			if(photoInfos.size() != 0) {
				edit_my_stop_photo_btn.setEnabled(true);
			}
			Toast.makeText(MyStopPhotoActivity.this, getString(R.string.get_record_fail), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs the local scan and the server request off the UI thread, then hands the result to the
	 * listener on the UI thread.
	 */
	class GetDataTask extends AsyncTask<Object, Object, Object> {
		TaskListener listener;

		public GetDataTask(TaskListener listener) {
			this.listener = listener;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The local scan runs first, so its rows are posted to the UI thread before the
			// network request starts.
			getNotSubmitPhotoInfo();
			HashMap<String, String> param = new HashMap<String, String>();
			param.put(USERNAME, String.valueOf(UserUtil.getAccount()));
			param.put(USERID, String.valueOf(UserUtil.getUID()));
			param.put(TYPE, "photo");
			param.put(LIMIT, String.valueOf(limit));
			
			// Blocking GET; a null response goes to onError, anything else to onSuccess.
			NetUtil.Response content = NetUtil.get(url, param, null);
			
			if (content == null) {
				LogUtil.print("null");
			} else {
				LogUtil.print("content:" + content.strContent);
			}
			return content;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			
			NetUtil.Response response = (NetUtil.Response) result;
			// Cleared before calling the listener, so a later getData is not blocked even if the
			// listener throws.
			isGettingData = false;
			if (response == null) {
				listener.onError(response);
			} else {
				listener.onSuccess(response.strContent);
			}
		}
	}

	////////////////////
	// UI 交互相关     //
	////////////////////
	@Override
	public void onClick(View v) {
		// The return button and the top icon both just close the screen.
		if (v == returnBtn) {
			finish();
		} else if (v == topIcon) {
			finish();
		}  else if(v == edit_my_stop_photo_btn) {
			// Edit mode is entered only if a selectable row has been drawn; pressing again while
			// already editing does nothing unless hasEditableData is false.
			if(!editting && hasEditableData) {
				editting = true;
				changeStopPhotoList();
				changeBottomButtons();
			} else if(!hasEditableData) {
				showHasNoEditableData();
			}
		} else if(v == select_all_check) {
			if(select_all_check.isChecked()) {
				// Clearing first keeps positions unique. Checking selects every row with status
				// -1, -2 or -3, not only the visible ones; for example statuses [-1, 0, -3] give
				// selected [0, 2].
				selected.clear();
				for(int i = 0; i < photoInfos.size(); i++) {
					CollectInfo collectInfo = (CollectInfo) photoInfos.get(i).get("collectInfo");
					if(collectInfo.status == -1 || collectInfo.status == -2 || collectInfo.status == -3) {
						selected.add(i);
					}
				}
			} else {
				selected.clear();
			}
			// Redraw so each row's checkbox reflects the new contents of selected.
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Copies the edit flag into every row's "editable" entry; getView shows a checkbox only where
	 * that entry is true and the status is -1, -2 or -3.
	 */
	private void changeStopPhotoList() {
		if(editting) {
			for(int i = 0; i < photoInfos.size(); i++) {
				photoInfos.get(i).put("editable", true);
			}
		} else {
			for(int i = 0; i < photoInfos.size(); i++) {
				photoInfos.get(i).put("editable", false);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Tells the parent the edit state and shows or hides the select-all controls to match.
	 */
	private void changeBottomButtons() {
		if(editting) {
			((MyCollectsActivity)getParent()).setEditting(true);
			
			select_all_check.setVisibility(View.VISIBLE);
			select_all_tv.setVisibility(View.VISIBLE);
		} else {
			((MyCollectsActivity)getParent()).setEditting(false);
			
			select_all_check.setVisibility(View.INVISIBLE);
			select_all_tv.setVisibility(View.INVISIBLE);
		}
		
	}
	//提交
	public void submit() {
		// Builds one map per selected position with the row's CollectInfo and its position under
		// "index", in selection order.
		if(editting) {
			List<Map<String, Object>> selectedPhotos = new ArrayList<Map<String,Object>>();
			for(int i = 0; i < selected.size(); i++) {
				HashMap<String, Object> tempMap = new HashMap<String, Object>();
				tempMap.put("collectInfo", photoInfos.get(selected.get(i)).get("collectInfo"));
				tempMap.put("index", new Integer(selected.get(i)));
				selectedPhotos.add(tempMap);
			}
			
			// The dialog cannot be cancelled, so it stays until the upload listener calls
			// dismissProgressDialog.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("正在提交...");
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			// The live selected list is passed along with the per-row maps.
			StopPhotoManager.getInstance().uploadStopPhotos(selectedPhotos, selected, new UploadStopPhotosListener());
		}
	}

	/**
	 * 根据上传结果更改UI的状态 
	 * @param result
	 */
	private void updateLines(Map<String, Object> result) {
		// The three lists hold row positions in photoInfos, so they must be applied before any row
		// is removed or reordered.
		List<Integer> right_uploaded = (ArrayList<Integer>)result.get("right_uploaded");
		List<Integer> repeat_uploaded = (ArrayList<Integer>)result.get("repeat_uploaded");
		List<Integer> wrong_uploaded = (ArrayList<Integer>)result.get("wrong_uploaded");
		
		// Accepted uploads become status 0, which getView draws in the submitted color without a
		// checkbox, so they can no longer be selected.
		for(int i = 0; i < right_uploaded.size(); i++) {
			CollectInfo collectInfo = (CollectInfo) photoInfos.get(right_uploaded.get(i)).get("collectInfo");
			collectInfo.status = 0;
			collectInfo.strStatus = "已提交";
		}
		
		// Repeats become -2 and failures -3; both stay selectable, so they can be sent again or
		// deleted.
		for(int i = 0; i < repeat_uploaded.size(); i++) {
			CollectInfo collectInfo = (CollectInfo) photoInfos.get(repeat_uploaded.get(i)).get("collectInfo");
			collectInfo.status = -2;
			collectInfo.strStatus = "重复提交";
		}
		
		for(int i = 0; i < wrong_uploaded.size(); i++) {
			CollectInfo collectInfo = (CollectInfo) photoInfos.get(wrong_uploaded.get(i)).get("collectInfo");
			collectInfo.status = -3;
			collectInfo.strStatus = "提交失败";
		}
		
		// The selection is emptied so no old positions carry over after the statuses change.
		selected.clear();
		adapter.notifyDataSetChanged();
	}
	
	private void showBatchUploadResultDialog(Map<String, Object> result) {
		List<Integer> right_uploaded = (ArrayList<Integer>)result.get("right_uploaded");
		List<Integer> repeat_uploaded = (ArrayList<Integer>)result.get("repeat_uploaded");
		List<Integer> wrong_uploaded = (ArrayList<Integer>)result.get("wrong_uploaded");
		
		int right_num = right_uploaded.size();
		int wrong_num = wrong_uploaded.size();
		int repeat_num = repeat_uploaded.size();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.tips));
		
		// With no failures and no repeats the success text is shown. With no failures but some
		// repeats, the too-many text is shown when nothing succeeded, else the partial too-many
		// text. With failures, the fail text is shown when nothing succeeded and nothing repeated,
		// and the partial-success text when something succeeded. Example: right 2, repeat 1, wrong
		// 0 gives the partial too-many text.
		if(wrong_num == 0) {
			if(repeat_num == 0) {
				builder.setMessage(getString(R.string.message_stop_info_upload_success));
			} else {
				if(right_num == 0) {
					builder.setMessage(getString(R.string.message_stop_info_too_more));
				} else {
					builder.setMessage(getString(R.string.message_stop_info_part_too_more));
				}
			}
			builder.setPositiveButton(getString(R.string.know), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			if(right_num == 0 && repeat_num == 0) {
				builder.setMessage(getString(R.string.message_stop_info_fail));
			} else {
				if(right_num != 0) {
					builder.setMessage(getString(R.string.message_stop_info_part_success));
				}
			}
			builder.setPositiveButton(getString(R.string.know), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
		// Both result dialogs can only be closed with their button.
		builder.setCancelable(false);
		builder.create().show();
	}
	
	/**
	 * Does nothing when no dialog has been created or it is no longer showing.
	 */
	public void dismissProgressDialog() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Shown when the upload listener reports an error; it offers only a back button.
	 */
	public void showNetErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.tips));
		builder.setMessage(getString(R.string.error_for_network2));
		builder.setNegativeButton(getString(R.string.go_back), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}
	
	/**
	 * Shown by the edit button when no selectable row has been drawn.
	 */
	private void showHasNoEditableData() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.tips));
		builder.setMessage(getString(R.string.no_edittable_data));
		builder.setPositiveButton(getString(R.string.know), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}
	
	/**
	 * Only the end of an upload does anything: it calls cancel to leave edit mode, while a start
	 * call has no effect.
	 */
	private void onStartAndEndUpload(boolean isStart) {
		if(!isStart) {
			cancel();
		}
	}
	
	class UploadStopPhotosListener implements TaskListener {

		@Override
		public void onSuccess(Object obj) {
			//解析返回值，得到正确提交、重复提交、错误提交的分别有哪些
			Map<String, Object> result = (HashMap<String, Object>) obj;
			
			// The progress dialog is closed before the result is applied and shown.
			dismissProgressDialog();
			//把界面上对应位置status、strStatus等变量值改变
			updateLines(result);
			//显示提交结果信息
			showBatchUploadResultDialog(result);
			// Every finished upload, success or error, leaves edit mode, which also clears the
			// selection and unchecks select all.
			onStartAndEndUpload(false);
		}

		@Override
		public void onError(Object obj) {
			
			dismissProgressDialog();
			//提示网络错误对话框
			showNetErrorDialog();
			onStartAndEndUpload(false);
		}
	}
	
	//////////////////
	// 删除功能相关  //
	//////////////////
	
	public void remove() {
		// Deletion asks for confirmation only in edit mode with at least one selected row;
		// otherwise nothing happens.
		if(editting) {
			if(selected.size() != 0) {
				showConfirmDeleteDialog();
			}
		}
	}
	
	private void showConfirmDeleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.confirm_delete_message));
		builder.setMessage(getString(R.string.confirm_delete_message));
		
		builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				final List<String> removedFileNames = new ArrayList<String>();		
				// File names are collected from the last selected entry to the first, each as the
				// row's fileName plus ".jpg".
				for(int i = selected.size(); i > 0; i--) {
					removedFileNames.add(((CollectInfo) photoInfos.get(selected.get(i - 1)).get("collectInfo")).fileName + ".jpg");
				}
				
				// Rows leave photoInfos only when this manager's listener reports success.
				StopInfoManager.getInstance().removeLocalStopInfo(removedFileNames, new RemoveLocalStopInfoListener(), 1);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getString(R.string.go_back), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	class RemoveLocalStopInfoListener implements TaskListener {

		@Override
		public void onSuccess(Object obj) {
			// Walks selected from its end, removes that row, then lowers every remaining position
			// greater than the removed one so the rest still name the same rows in any selection
			// order. Example: selected [4, 1] removes row 1 first, turns 4 into 3, then removes
			// row 3, the former row 4.
			for(int i = selected.size(); i > 0; i--) {
				Integer temp = selected.get(i - 1);
				photoInfos.remove(temp.intValue());
				// remove with an int argument drops the entry at that slot, not an element equal
				// to it.
				selected.remove(i - 1);
				for(int j = 0; j < selected.size(); j++) {
					if(selected.get(j) > temp.intValue()) {
						selected.set(j, selected.get(j) - 1);
					}
				}
			}
			adapter.notifyDataSetChanged();
			Toast.makeText(MyStopPhotoActivity.this, "删除成功", Toast.LENGTH_SHORT).show();
			// Only the select-all checkbox is reset; edit mode stays on after a delete.
			unSetSelectAll();
		}

		@Override
		public void onError(Object obj) {
			// On failure the rows and the selection are left unchanged.
			Toast.makeText(MyStopPhotoActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Leaves edit mode: empties selected, unchecks select all, marks every row non-editable and
	 * restores the bottom controls through the parent.
	 */
	public void cancel() {
		editting = false;
		selected.clear();
		unSetSelectAll();
		changeStopPhotoList();
		changeBottomButtons();
	}
	
	private void unSetSelectAll() {
		select_all_check.setChecked(false);
	}

	////////////////////////////
	// 列表界面的适配器相关     //
	////////////////////////////
	class MyPhotoAdapter extends BaseAdapter {
		Context mContext;
		LayoutInflater inflater;
		
		public MyPhotoAdapter(Context context) {
			mContext = context;
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// The row count reads photoInfos directly, so each change to that list is followed by
			// notifyDataSetChanged.
			return photoInfos.size();
		}

		@Override
		public Object getItem(int position) {
			// No item or id is provided; getView reads photoInfos by position instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			// Recycled rows keep their holder in the view tag, so the three child views are looked
			// up only when a row is first inflated.
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.collect_info_item, null);
				viewHolder = new ViewHolder();
				viewHolder.nameTv = (TextView) convertView.findViewById(R.id.collect_info_item_name);
				viewHolder.statusTv = (TextView) convertView.findViewById(R.id.collect_info_item_status);
				viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.collect_info_item_choose);
				
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			CollectInfo collectInfo = (CollectInfo) photoInfos.get(position).get("collectInfo");
			viewHolder.nameTv.setText(collectInfo.lineName);
			viewHolder.statusTv.setText(collectInfo.strStatus);
			
			// Statuses -3, -2 and -1 are the selectable rows; each of these branches also sets
			// hasEditableData, which the edit button checks.
			if(collectInfo.status == -3) {
				hasEditableData = true;
				
				viewHolder.statusTv.setTextColor(repeatColor);
				final Integer positionInteger = new Integer(position);
				if((Boolean) photoInfos.get(position).get("editable")) {
					viewHolder.checkbox.setVisibility(View.VISIBLE);

					// The listener is set again on every bind so it captures this row's position
					// rather than the one a recycled view showed before.
					viewHolder.checkbox.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(!selected.contains(positionInteger)) {
								// Passing the Integer object makes remove drop that value rather
								// than the element at that index.
								selected.add(positionInteger);
							} else {
								selected.remove(positionInteger);
							}
						}
					});
				} else {
					viewHolder.checkbox.setVisibility(View.INVISIBLE);
				}
				// The checked state is always set from selected, because a recycled checkbox may
				// still show the previous row's state.
				if(selected.contains(positionInteger)) {
					viewHolder.checkbox.setChecked(true);
				} else {
					viewHolder.checkbox.setChecked(false);
				}
			} else if(collectInfo.status == -2){
				// Repeat-submitted rows get the same red color and selectable handling as failed
				// ones.
				hasEditableData = true;
				
				viewHolder.statusTv.setTextColor(repeatColor);
				final Integer positionInteger = new Integer(position);
				if((Boolean) photoInfos.get(position).get("editable")) {
					viewHolder.checkbox.setVisibility(View.VISIBLE);

					viewHolder.checkbox.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(!selected.contains(positionInteger)) {
								selected.add(positionInteger);
							} else {
								selected.remove(positionInteger);
							}
						}
					});
				} else {
					viewHolder.checkbox.setVisibility(View.INVISIBLE);
				}
				if(selected.contains(positionInteger)) {
					viewHolder.checkbox.setChecked(true);
				} else {
					viewHolder.checkbox.setChecked(false);
				}
			} else if(collectInfo.status == -1) {
				// Local unsent rows are drawn gray but are selectable like the others.
				hasEditableData = true;
				
				viewHolder.statusTv.setTextColor(notSubmitColor);
				final Integer positionInteger = position;
				if((Boolean) photoInfos.get(position).get("editable")) {
					viewHolder.checkbox.setVisibility(View.VISIBLE);

					viewHolder.checkbox.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							if(!selected.contains(positionInteger)) {
								selected.add(positionInteger);
							} else {
								selected.remove(positionInteger);
							}
						}
					});
				} else {
					viewHolder.checkbox.setVisibility(View.INVISIBLE);
				}
				if(selected.contains(positionInteger)) {
					viewHolder.checkbox.setChecked(true);
				} else {
					viewHolder.checkbox.setChecked(false);
				}
			} else if(collectInfo.status == 3) {
				viewHolder.statusTv.setTextColor(passColor);
				viewHolder.checkbox.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.statusTv.setTextColor(submitColor);
				viewHolder.checkbox.setVisibility(View.INVISIBLE);
			}
			
			return convertView;
		}
		
		/**
		 * Caches a row's child views and is stored as the row view's tag.
		 */
		class ViewHolder {
			TextView nameTv;
			TextView statusTv;
			CheckBox checkbox;
		}

	}
}

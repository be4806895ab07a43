/*
 * Lets the user pick which bus lines pass a stop, then save the stop with those lines or upload
 * it. On create, the stop arrives as a serialized extra, and when a network is present the known
 * lines are requested through StopInfoManager. GetStopLinesListener appends the returned lines to
 * lines_data, the list of row maps that CheckboxAdapter renders. Lines the user types are inserted
 * at the top. Checkbox clicks toggle the shared map and post checkboxClicked to myHandler, which
 * re-enables or disables the send button. Save and send both first copy the checked rows into
 * stopInfo.passing_lines, and their listeners report the outcome in toasts or dialogs.
 */
package com.baidu.collector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ant.liao.GifView;
import com.baidu.collector.business.StopInfoManager;
import com.baidu.collector.business.TaskListener;
import com.baidu.collector.model.LineModel;
import com.baidu.collector.model.LocationModel;
import com.baidu.collector.model.StopInfoModel;
import com.baidu.collector.viewholder.CheckboxViewHolder;
import com.baidu.commons.EnvironmentUtil;
import com.baidu.commons.LogUtil;
import com.baidu.map.busrichman.BRMMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopLineActivity extends Activity implements View.OnClickListener{
	ImageView return_btn;// 返回按钮
	TextView stop_line_stopname_tv;// 站点名称
	TextView get_lines_fail_tv;
	ListView stop_lines;
	TextView getting_lines_tv;
	TextView no_lines_got_tv;
	TextView no_network_hint_tv;
	/**
	 * Assigned only in initViews, so it reflects the network state when the screen opened;
	 * setSendBtn relies on it.
	 */
	boolean is_network_usable;
	GifView gettingLocation;
	EditText add_line_et;
	Button add_line_btn;
	Button send_stop_line_btn;
	Button save_stop_line_btn;
	ImageView refresh_stop_lines;
	public static final int LINE_ADDED=0;
	public static final int LINE_FROM_BAIDU=1;
	/**
	 * Each row map holds "line_name" (String), "line_check" (Boolean) and "type" (LINE_ADDED or
	 * LINE_FROM_BAIDU); the adapter and every selection loop read these exact keys.
	 */
	List<HashMap<String, Object>> lines_data = new ArrayList<HashMap<String, Object>>();
	boolean line_selected=false;
	/**
	 * Set once the line request returns a parsed list, so ConnectionChangeReceiver only
	 * re-requests lines while nothing has been loaded.
	 */
	boolean has_draw_data=false;
	int addedLineColor;
	int baiduMapLineColor;
	ArrayList<LineModel> selectedLines;
	ProgressDialog progressDialog;
	StopInfoModel stopInfo;
	CheckboxAdapter adapter;
	/**
	 * Name of the line most recently added by hand; saveLastLine persists it so the next visit can
	 * prefill the input.
	 */
	String currentLastLine="";
	SharedPreferences sp=null;
	final String LINE_INFO="line_info";
	/**
	 * Message code posted by the adapter's checkbox listener; handleMessage maps it to a recount
	 * of the checked rows.
	 */
	public static final int checkboxClicked=-19897687;
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case checkboxClicked:
				onSelectedLineChanged();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_line);
		// Must run before initViews, because getLastLine reads sp while the views are set up.
		sp=getSharedPreferences(LINE_INFO, 0);
		initViews();
		initColors();
	}

	private void initColors() {
		addedLineColor=Color.RED;
		baiduMapLineColor=Color.BLACK;
		
	}

	private void initViews() {
		stop_line_stopname_tv=(TextView)findViewById(R.id.stop_line_stopname_tv);
		
		stop_lines=(ListView)findViewById(R.id.stop_lines);
		
		no_network_hint_tv=(TextView)findViewById(R.id.no_network_hint_tv);
		get_lines_fail_tv=(TextView)findViewById(R.id.get_lines_fail_tv);
		getting_lines_tv=(TextView)findViewById(R.id.getting_lines_tv);
		gettingLocation=(GifView)findViewById(R.id.stop_line_getting_line);
		gettingLocation.setGifImage(R.drawable.icon_load);
		gettingLocation.setShowDimension(40, 40);
		no_lines_got_tv=(TextView)findViewById(R.id.no_lines_got_tv);
		return_btn = (ImageView) findViewById(R.id.stop_line_return_btn);
		
		add_line_et=(EditText)findViewById(R.id.add_line_et);
		
		// Prefills the input with the last line stored by saveLastLine, and seeds currentLastLine
		// so an unchanged value is not written again.
		String last_line=getLastLine();
		if (!last_line.equals("")) {
			add_line_et.setText(last_line);
			currentLastLine=last_line;
		}
		add_line_btn=(Button)findViewById(R.id.add_line_btn);
		send_stop_line_btn=(Button)findViewById(R.id.send_stop_line_btn);
		save_stop_line_btn=(Button)findViewById(R.id.save_stop_line_btn);
		refresh_stop_lines=(ImageView)findViewById(R.id.refresh_stop_lines);
		
		Intent intent=getIntent();
		stopInfo=(StopInfoModel) (intent.getSerializableExtra(StopInfoActivity.stop_key));
		stop_line_stopname_tv.setText("请选择目前经过 "+stopInfo.stopName+" 的公交线路");
		//判断网络状况
		if (EnvironmentUtil.isNetworkAvailable()) {
			is_network_usable=true;
			setLineStatus(2);
		} else {
			is_network_usable=false;
			setLineStatus(1);
		}
		showLines();
		
		return_btn.setOnClickListener(this);
		add_line_btn.setOnClickListener(this);
		send_stop_line_btn.setOnClickListener(this);
		save_stop_line_btn.setOnClickListener(this);
		refresh_stop_lines.setOnClickListener(this);
	}

	private String getLastLine() {
		String result="";
		try {
			result=sp.getString("last_line", "");
		} catch (Exception e) {
			
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		if (v == add_line_btn) {
			// With no network the list started hidden, so adding a line must reveal it and hide
			// the hint.
			if (!is_network_usable) {
				stop_lines.setVisibility(View.VISIBLE);
				no_network_hint_tv.setVisibility(View.INVISIBLE);
			}
			String lineName=add_line_et.getText().toString().trim();
			if (!TextUtils.isEmpty(lineName)) {
				addLine(lineName);//现在线路是被添加到数据顶部的
				add_line_et.setText("");
				// A hand-added line is checked from the start, so recounting here can enable
				// sending without a checkbox click.
				onSelectedLineChanged();
			}
		} else if(v==send_stop_line_btn){
			sendStopInfo();
		} else if (v == save_stop_line_btn) {
			saveStopInfo();
		} else if (v == return_btn) {
			finish();
		}else if (v == refresh_stop_lines) {
			if (EnvironmentUtil.isNetworkAvailable()) {
				refresh_stop_lines();
			} else {
				showToast("请打开网络连接");
			}
		}
	}
	
	private void refresh_stop_lines(){
		// Clears the old rows before showLines requests fresh ones, so results are not appended
		// twice; the flag is recomputed on the next checkbox change.
		line_selected=false;
		lines_data.clear();
		setLineStatus(2);
		showLines();
	}

	private void saveStopInfo() {
		createCurrentStopInfo();
		saveLastLine();
		StopInfoManager.getInstance().saveStopInfo(stopInfo, new SaveStopInfoListener());
	}
	private void saveLastLine(){
		// Writes only a non-empty name that differs from the stored one, which avoids a needless
		// commit when the user reused the prefilled line.
		if (!currentLastLine.equals("")) {
			if (!currentLastLine.equals(getLastLine())) {
				SharedPreferences.Editor editor=sp.edit();
				editor.putString("last_line", currentLastLine);
				editor.commit();
			}
		}
	}
	private void sendStopInfo(){
		createCurrentStopInfo();
		saveLastLine();
		LogUtil.print("stopinfo:"+stopInfo.location);
		// The dialog cannot be cancelled and onStartAndEndUpload(true) disables input, so nothing
		// changes until UploadStopInfoListener dismisses it and re-enables the controls.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		StopInfoManager.getInstance().uploadStopInfo(stopInfo, new UploadStopInfoListener());
		onStartAndEndUpload(true);
	}
	public void showNetErrorDialog() {
		AlertDialog.Builder normalDialog = new AlertDialog.Builder(StopLineActivity.this);
		normalDialog.setTitle(getString(R.string.tips));
		normalDialog.setMessage(getString(R.string.error_for_network2));
		normalDialog.setPositiveButton(getString(R.string.save),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveStopInfo();
					}
				});
		normalDialog.setNegativeButton(getString(R.string.go_back),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		normalDialog.setCancelable(false);
		normalDialog.create().show();
	}

	/**
	 * type is the "error" value from the upload reply. 0 reports success and 3 shows the "too
	 * many" message, and both close the screen when acknowledged. Any other value offers saving
	 * locally instead.
	 */
	private void showUploadResultDialog(int type) {
		AlertDialog.Builder normalDialog = new AlertDialog.Builder(StopLineActivity.this);
		normalDialog.setTitle(getString(R.string.tips));
		
		if (type==0||type==3) {
			if (type==0) {
				normalDialog.setMessage(getString(R.string.message_stop_info_upload_success));
			} else {
				normalDialog.setMessage(getString(R.string.message_stop_info_too_more));
			}
			normalDialog.setPositiveButton(getString(R.string.know),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
		} else {
			normalDialog.setMessage(getString(R.string.message_stop_info_fail));
			normalDialog.setPositiveButton(getString(R.string.save),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							saveStopInfo();
						}
					});
			normalDialog.setNegativeButton(getString(R.string.go_back),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
		}
		normalDialog.setCancelable(false);
		normalDialog.create().show();
	}
	private void gotoMainActivity(){
		Intent intent=new Intent();
		intent.setClass(this, BRMMainActivity.class);
		startActivity(intent);
	}
	private void onStartAndEndUpload(boolean startOrEnd) {
		if (startOrEnd) {
			add_line_et.setEnabled(false);
			add_line_btn.setEnabled(false);
			send_stop_line_btn.setEnabled(false);
			save_stop_line_btn.setEnabled(false);
		} else {
			add_line_et.setEnabled(true);
			add_line_btn.setEnabled(true);
			send_stop_line_btn.setEnabled(true);
			save_stop_line_btn.setEnabled(true);
		}
	}
	private void createCurrentStopInfo() {
		// Rebuilt on each save or send from the checked rows. For rows [A checked, B unchecked, C
		// checked], passing_lines becomes [A, C].
		selectedLines=new ArrayList<LineModel>();
		for (int i = 0; i < lines_data.size(); i++) {
			if ((Boolean)lines_data.get(i).get("line_check")) {
				selectedLines.add(new LineModel((String) lines_data.get(i).get("line_name")));
			}
		}
		stopInfo.passing_lines=selectedLines;
	}

	private void showLines() {
		// Offline, no request is made and the list stays empty, but the adapter is still attached
		// so lines added by hand show up.
		if (EnvironmentUtil.isNetworkAvailable()) {
			setGettingLines(true);
			LocationModel currentLocation=stopInfo.location;
			StopInfoManager.getInstance().getStopLines(stopInfo.stopName,currentLocation,
					new GetStopLinesListener());
		}
		// Always builds a new adapter over the same lines_data list, so later inserts only need
		// notifyDataSetChanged.
		adapter = new CheckboxAdapter(
				this, lines_data,R.layout.line_list,
				new String[] { "line_name", "line_check","type" },
				new int[] { R.id.line_name, R.id.line_check });
		stop_lines.setAdapter(adapter);
	}

	/**
	 * Disables adding and saving while a request is pending, so rows cannot be inserted while the
	 * reply is being appended.
	 */
	private void setGettingLines(boolean isGetting){
		if (isGetting) {
			add_line_btn.setEnabled(false);
			save_stop_line_btn.setEnabled(false);
		} else {
			add_line_btn.setEnabled(true);
			save_stop_line_btn.setEnabled(true);
		}
	}
	/**
	 * Index 0 puts the new line above the fetched ones, and type LINE_ADDED makes getView color it
	 * addedLineColor.
	 */
	private void addLine(String lineName) {
		setLineStatus(LINE_ADDED);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("line_name", lineName);
		map.put("line_check", Boolean.valueOf(true));
		map.put("type", LINE_ADDED);
		lines_data.add(0, map);
		currentLastLine=lineName;
		adapter.notifyDataSetChanged();
	}

	/**
	 * Scans until the first checked row; with no rows, or none checked, send stays disabled.
	 */
	private void onSelectedLineChanged(){
		line_selected=false;
		for (int i = 0; i < lines_data.size(); i++) {
			if ((Boolean)lines_data.get(i).get("line_check")) {
				line_selected=true;
				break;
			}
		}
		setSendBtn();
		
	}
	
	private void setSendBtn(){
		// Sending needs both a checked line and the network state recorded on entry.
		if (line_selected && is_network_usable) {
			send_stop_line_btn.setEnabled(true);
		} else {
			send_stop_line_btn.setEnabled(false);
		}
	}
	/**
	 * Status picks one view to show: 0 shows the list, 1 the fetch-failure text, 2 the loading
	 * text and animation, 3 the no-lines text. Every other view is hidden.
	 */
	private void setLineStatus(int status){
		if (status==LINE_ADDED) {
			stop_lines.setVisibility(View.VISIBLE);
			
		} else {
			stop_lines.setVisibility(View.INVISIBLE);
		}
		if (status==1) {
			get_lines_fail_tv.setVisibility(View.VISIBLE);
		}else {
			get_lines_fail_tv.setVisibility(View.INVISIBLE);
		}
		if (status==2) {
			getting_lines_tv.setVisibility(View.VISIBLE);
			gettingLocation.setVisibility(View.VISIBLE);
		} else {
			getting_lines_tv.setVisibility(View.INVISIBLE);
			gettingLocation.setVisibility(View.INVISIBLE);
		}
		if (status==3) {
			no_lines_got_tv.setVisibility(View.VISIBLE);
		} else {
			no_lines_got_tv.setVisibility(View.INVISIBLE);
		}
	}
	public void showToast(String content) {
		Toast.makeText(StopLineActivity.this, content, Toast.LENGTH_SHORT)
				.show();
	}

	public void dismissProgressDialog() {
		// progressDialog is created only in sendStopInfo, so it can still be null when an upload
		// callback runs.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Renders lines_data rows as a name plus a checkbox. The "line_check" value in each shared map
	 * is the selection state that the activity later reads.
	 */
	public class CheckboxAdapter extends BaseAdapter {
		private Context context = null;
		private LayoutInflater inflater = null;
		private List<HashMap<String, Object>> list = null;
		private String[] keyString = null;
		public HashMap<Integer, Boolean> isSelected;
		private String itemString = null;
		private int[] idValue = null;

		public CheckboxAdapter(Context context, List<HashMap<String, Object>> data,
				int resource, String[] from, int[] to) {
			this.context = context;
			this.list = data;
			// Copies the key and id arrays. keyString[0] is the name key and keyString[2] the type
			// key used in getView.
			keyString = new String[from.length];
			idValue = new int[to.length];
			System.arraycopy(from, 0, keyString, 0, from.length);
			System.arraycopy(to, 0, idValue, 0, to.length);
			inflater = LayoutInflater.from(context);
			
			init();
		}

		public void init() {
			isSelected = new HashMap<Integer, Boolean>();
			for (int i = 0; i < list.size(); i++) {
				isSelected.put(i, false);
			}
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A fresh holder is filled on each call, with views looked up again even when
			// convertView is reused.
			final CheckboxViewHolder holder=new CheckboxViewHolder();
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.line_list, null);
			}
			
			holder.tv = (TextView) convertView.findViewById(R.id.line_name);
			holder.cb = (CheckBox) convertView.findViewById(R.id.line_check);
			convertView.setTag(holder);
			//设置显示内容
			HashMap<String, Object> itemMap = (HashMap<String, Object>) list.get(position);
			// Text color follows the row source: red for hand-added lines, black for fetched ones,
			// as set in initColors.
			if ((Integer) (itemMap.get(keyString[2]))==LINE_ADDED) {
				holder.tv.setTextColor(addedLineColor);
			}else if ((Integer)(itemMap.get(keyString[2]))==LINE_FROM_BAIDU) {
				holder.tv.setTextColor(baiduMapLineColor);
			}
			itemString = (String) itemMap.get(keyString[0]);
			holder.tv.setText(itemString);
			// Sets the checkbox from the map each time, so a recycled view shows this row's state
			// rather than the previous row's.
			holder.cb.setChecked((Boolean) list.get(position).get("line_check"));
			holder.cb.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles the value in the shared map and not only the widget, because
					// createCurrentStopInfo and onSelectedLineChanged read the map.
					if ((Boolean) (list.get(position)).get("line_check")) {
						list.get(position).put("line_check", false);
					}else {
						list.get(position).put("line_check", true);
					}
					Message message = new Message();
					message.what = checkboxClicked;
					myHandler.sendMessage(message);
				}
			});
			return convertView;
		}
	}
	class ConnectionChangeReceiver extends BroadcastReceiver {
		private final String TAG = ConnectionChangeReceiver.class
				.getSimpleName();

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG, "网络状态改变");
			boolean success = EnvironmentUtil.isNetworkAvailable();

			if (success) {
				// Re-requests lines only while none have been loaded yet.
				if (!has_draw_data) {
					showLines();
				}
			} else {
				Toast.makeText(context,
						context.getString(R.string.no_network_hint),
						Toast.LENGTH_LONG).show();
			}
		}
	}
	//加载经过站点的线路信息
	class GetStopLinesListener implements TaskListener{

		@Override
		public void onSuccess(Object obj) {
			try {
				// An empty reply changes nothing except re-enabling the buttons at the end.
				if (!TextUtils.isEmpty((String) obj)) {
					JSONObject jsonObj = new JSONObject(
							(String) obj);
					// A missing "error_no" counts as 0, so the "content" array is still read.
					int error_no = jsonObj.optInt("error_no",0);
					if (error_no==0) {
						JSONArray nearbyContent = jsonObj.optJSONArray("content");
						List<LineModel> infos=LineModel.jsonArrayToList(nearbyContent);
						if (infos!=null) {
							has_draw_data=true;
							for (int i = 0; i < infos.size(); i++) {
								HashMap<String, Object> map = new HashMap<String, Object>();
								map.put("line_name", infos.get(i).getLine_name());
								// Fetched lines start unchecked and are appended below any lines
								// added by hand.
								map.put("line_check", false);
								map.put("type", LINE_FROM_BAIDU);
								lines_data.add(map);
							}
						}
						if (infos==null || infos.size()==0) {
							setLineStatus(3);
						} else {
							// LINE_ADDED has the value 0, which setLineStatus treats as "show the
							// list".
							setLineStatus(LINE_ADDED);
						}
						adapter.notifyDataSetChanged();
						LogUtil.print("...:"+lines_data.size());
					}
				}
			} catch (Exception e) {
				// Any parse or cast failure shows the no-lines text, and the buttons are still
				// re-enabled below.
				setLineStatus(3);
			}
			setGettingLines(false);
		}

		@Override
		public void onError(Object obj) {
			LogUtil.printLog("error");
			// Status 2 shows the loading text and animation again, while the buttons are
			// re-enabled.
			setLineStatus(2);
			setGettingLines(false);
		}
		
	}
	class SaveStopInfoListener implements TaskListener{

		@Override
		public void onSuccess(Object result) {
			if (result == null) {
				showToast(getString(R.string.save_fail_tips));
			} else {
				// The result is passed as the format argument of the success string.
				showToast(getString(R.string.save_success_tips, result));
			}
			// Closes the screen after either toast, because this is the success callback.
			finish();
		}

		@Override
		public void onError(Object e) {
			showToast(getString(R.string.save_fail_tips));
		}
	}
	class UploadStopInfoListener implements TaskListener{

		@Override
		public void onSuccess(Object obj) {
			int errorno=0;
			try {
				JSONArray res = new JSONArray((String) obj);
				// The result code is the "error" field of the reply array's first object, with 0
				// when that field is absent.
				errorno = res.getJSONObject(0).optInt("error");
				dismissProgressDialog();
				showUploadResultDialog(errorno);
			} catch (JSONException e2) {
				e2.printStackTrace();
				dismissProgressDialog();
				showNetErrorDialog();
			}
			// Input is re-enabled whatever the reply was, undoing onStartAndEndUpload(true) from
			// sendStopInfo.
			onStartAndEndUpload(false);
		}

		@Override
		public void onError(Object obj) {
			dismissProgressDialog();
			showNetErrorDialog();
			onStartAndEndUpload(false);
		}
	}
}

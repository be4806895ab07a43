/*
 * Lets the user photograph a stop with the camera app, pick a city from a list loaded from an
 * asset file, type a line name, and then upload the record or save it locally through
 * StopPhotoManager. The camera writes temp.jpg; handlePhoto copies it to camera.jpg in the
 * background, shows it and sets photoPath. onCityOrLineChange enables send and save only when a
 * photo, a real city entry and a line name are all present. Sending stores the chosen city index,
 * checks the network, and routes the server's JSON reply into a result dialog.
 */
package com.baidu.collector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.baidu.collector.business.StopPhotoManager;
import com.baidu.collector.business.TaskListener;
import com.baidu.collector.model.StopInfoModel;
import com.baidu.collector.utils.Config;
import com.baidu.collector.utils.ImageUtil;
import com.baidu.commons.EnvironmentUtil;
import com.baidu.commons.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StopPhotoActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	static final int TAKE_PHOTO = 100;
	static final String SP_KEY_CITY_INDEX = "city";
	/**
	 * Asset file read line by line; each line becomes one spinner entry in file order.
	 */
	static final String CITY_LIST = "citylist3.txt";

	/**
	 * Rebuilt from the current inputs on every send or save, so it is a snapshot taken at that
	 * moment.
	 */
	StopInfoModel currentStopInfo;
	ProgressDialog progressDialog;
	ImageView photo;
	Button takephotoBtn;
	Spinner citySP;
	EditText lineNameEt;
	View sendBtn;
	View returnBtn;
	View saveBtn;
	View topIcon;

	/**
	 * Filled by the background load in initCityList; indexed by spinner position in
	 * createCurrentStopInfo.
	 */
	String[] citys;
	ArrayAdapter adapter;

	/**
	 * Stays empty until a copy to camera.jpg succeeds, which keeps send and save disabled until a
	 * photo exists.
	 */
	String photoPath;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.takephoto);

		initViews();
		// Runs once at creation as well as after each camera result, so an existing temp.jpg is
		// shown on entry.
		handlePhoto();
	}

	private void handlePhoto() {

		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				// The file copy runs off the UI thread; only its boolean outcome reaches
				// onPostExecute.
				boolean result = ImageUtil.imageWriteTo(Config.imageDir
						+ "temp.jpg", Config.imageDir + "camera.jpg");

				if (result) {
					photoPath = Config.imageDir + "camera.jpg";
				}

				return result;
			}

			protected void onPostExecute(Object result) {

				// On a failed copy nothing changes: the image stays hidden and the buttons keep
				// their state.
				if ((Boolean) result) {
					Bitmap bitmap = BitmapFactory.decodeFile(Config.imageDir
							+ "camera.jpg");
					photo.setImageBitmap(bitmap);
					photo.setVisibility(View.VISIBLE);
					takephotoBtn.setText(getString(R.string.take_photo_again));
					// photoPath has just changed, so the button gate must be evaluated again.
					onCityOrLineChange();
				}
			}
		}.execute();

	}

	private void initViews() {
		photo = (ImageView) findViewById(R.id.takephoto_img);
		takephotoBtn = (Button) findViewById(R.id.takephoto_rep_btn);
		citySP = (Spinner) findViewById(R.id.takephoto_city_sn);
		lineNameEt = (EditText) findViewById(R.id.takephoto_line_name_et);
		sendBtn = findViewById(R.id.takephoto_send_btn);
		saveBtn = findViewById(R.id.takephoto_save_btn);
		returnBtn = findViewById(R.id.takephoto_return_btn);
		topIcon = findViewById(R.id.takephoto_top_icon);

		// Loads asynchronously, so the spinner has no adapter for a moment after initViews
		// returns.
		initCityList();

		takephotoBtn.setOnClickListener(this);
		lineNameEt.addTextChangedListener(watcher);
		sendBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		returnBtn.setOnClickListener(this);
		topIcon.setOnClickListener(this);

		citySP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				onCityOrLineChange();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	public void initCityList() {
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				boolean result = false;
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(getAssets().open(CITY_LIST)));

					List<String> temp = new ArrayList<String>();

					String str = null;
					// Reads until end of stream; an empty file yields a zero-length array and an
					// empty spinner.
					while ((str = reader.readLine()) != null) {
						temp.add(str);
					}

					citys = new String[temp.size()];
					temp.toArray(citys);

					result = true;

				} catch (IOException e) {
					e.printStackTrace();
				}

				return result;
			}

			protected void onPostExecute(Object result) {
				if ((Boolean) result) {
					adapter = new ArrayAdapter(StopPhotoActivity.this,
							android.R.layout.simple_spinner_item, citys);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					citySP.setAdapter(adapter);

					SharedPreferences sp = getSharedPreferences("user_info",
							Context.MODE_PRIVATE);
					// Falls back to position 0 when no index was stored; saveCityInfo never stores
					// 0.
					int index = sp.getInt(SP_KEY_CITY_INDEX, 0);
					citySP.setSelection(index);

					// Selection changes are delivered later by the spinner, so the gate is also
					// run here directly.
					onCityOrLineChange();
				}
			}
		}.execute();
	}

	@Override
	public void onClick(View v) {

		if (v == takephotoBtn) {

			gotoTakephoto();

		} else if (v == sendBtn) {
			// Stored before the network check, so the city choice is kept even when nothing is
			// sent.
			saveCityInfo();

			// Wi-Fi uploads at once; other connections ask for confirmation first; with no
			// connection the user is only told to save instead.
			if (EnvironmentUtil.isWifi()) {
				uploadPhoto();
			} else {
				if (EnvironmentUtil.isNetworkAvailable()) {
					showWifiTipsDialog();
				} else {
					showToast("没有网络连接，可以先保存");
				}
			}

		} else if (v == saveBtn) {
			saveCityInfo();
			savePhoto();
		} else if (v == returnBtn) {
			finish();
		} else if (v == topIcon) {
			finish();
		}
	}

	private void gotoTakephoto() {
		Intent takePictureFromCameraIntent = new Intent(
				"android.media.action.IMAGE_CAPTURE");
		takePictureFromCameraIntent.putExtra("isHasAPic", true);
		// The "output" extra asks the camera app to write the full image to temp.jpg, which
		// handlePhoto later reads.
		takePictureFromCameraIntent.putExtra("output",
				Uri.fromFile(new File(Config.imageDir + "temp.jpg")));
		takePictureFromCameraIntent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());

		startActivityForResult(takePictureFromCameraIntent, TAKE_PHOTO);
	}

	private void uploadPhoto() {
		createCurrentStopInfo();

		// Not cancelable, so it stays up until a listener calls dismissProgressDialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		StopPhotoManager.getInstance().uploadStopPhoto(currentStopInfo,
				new UploadStopPhotoListener());

		// Locks the inputs while the request runs; the return button and top icon remain usable.
		onStartAndEndUpload(true);
	}

	private void savePhoto() {
		createCurrentStopInfo();

		StopPhotoManager.getInstance().saveStopPhoto(currentStopInfo,
				new SaveStopPhotoListener());
	}

	private void createCurrentStopInfo() {
		StopInfoModel stopInfo = new StopInfoModel();

		String lineName = lineNameEt.getText().toString().trim();
		// The city comes from the position in citys, which matches the adapter order.
		String cityName = citys[citySP.getSelectedItemPosition()];

		stopInfo.lineName = lineName;
		stopInfo.cityName = cityName;
		// Capture time in milliseconds since the epoch.
		stopInfo.time = System.currentTimeMillis();

		currentStopInfo = stopInfo;
	}

	public void showNetErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.tips));

		builder.setMessage(getString(R.string.error_for_network2));

		// After a failed upload, the positive button keeps the record by saving it locally.
		builder.setPositiveButton(getString(R.string.save),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						savePhoto();
					}
				});

		builder.setNegativeButton(getString(R.string.go_back),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.setCancelable(false);

		AlertDialog alert = builder.create();

		alert.show();
	}

	private void showUploadResultDialog(int type) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.tips));

		// 0: uploaded, 3: uploaded too often; anything else is a failure
		if (type == 0 || type == 3) {

			if (type == 0) {
				builder.setMessage(getString(R.string.message_stop_photo_upload_success));
			} else {
				builder.setMessage(getString(R.string.message_stop_photo_too_more));
			}

			builder.setPositiveButton(getString(R.string.know),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							finish();
						}
					});
		} else {

			builder.setMessage(getString(R.string.message_stop_info_fail));

			// Failure offers a local save or a return to the form, and the form's inputs are
			// re-enabled by the caller.
			builder.setPositiveButton(getString(R.string.save),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							savePhoto();
						}
					});

			builder.setNegativeButton(getString(R.string.go_back),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
		}

		// Not cancelable, so the user has to choose one of the buttons.
		builder.setCancelable(false);

		AlertDialog alert = builder.create();

		alert.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// -1 is Activity.RESULT_OK; a cancelled capture leaves the current photo untouched.
		if (resultCode == -1) {
			if (requestCode == TAKE_PHOTO) {
				handlePhoto();
				LogUtil.print(".................");
			}
		} else {
			LogUtil.print("not ok");
		}
	}

	private void showWifiTipsDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.warm_tips));

		builder.setMessage(getString(R.string.send_wifi_tips));

		builder.setPositiveButton(getString(R.string.continue_),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						uploadPhoto();
					}
				});

		builder.setNegativeButton(getString(R.string.go_back),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.setCancelable(false);

		AlertDialog alert = builder.create();

		alert.show();
	}

	private void saveCityInfo() {
		int index = citySP.getSelectedItemPosition();

		// Position 0 is the entry that onCityOrLineChange treats as no city, so it is never saved.
		if (index > 0) {
			SharedPreferences sp = getSharedPreferences("user_info",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(SP_KEY_CITY_INDEX, index);
			editor.commit();
		}
	}

	private void onStartAndEndUpload(boolean isStart) {
		if (isStart) {
			takephotoBtn.setEnabled(false);
			lineNameEt.setEnabled(false);
			sendBtn.setEnabled(false);
			saveBtn.setEnabled(false);
			citySP.setEnabled(false);
		} else {
			takephotoBtn.setEnabled(true);
			lineNameEt.setEnabled(true);
			sendBtn.setEnabled(true);
			saveBtn.setEnabled(true);
			citySP.setEnabled(true);
		}
	}

	private void showSuccessDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.tips));

		builder.setMessage(getString(R.string.stop_photo_upload_success));

		builder.setPositiveButton(getString(R.string.know),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		AlertDialog alert = builder.create();

		alert.show();
	}

	public void showToast(String content) {
		Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
	}

	class SaveStopPhotoListener implements TaskListener {

		@Override
		public void onSuccess(Object obj) {

			// The object passed on success is formatted into the message; both outcomes close the
			// activity.
			showToast(getString(R.string.save_success_tips, obj));
			finish();
		}

		@Override
		public void onError(Object obj) {
			showToast(getString(R.string.save_fail_tips));
			finish();
		}

	}

	class UploadStopPhotoListener implements TaskListener {

		@Override
		public void onSuccess(Object obj) {
			String result = (String) obj;

			try {
				JSONObject json = new JSONObject(result);
				// A reply without an "error" key counts as 0, which is success.
				int errorno = json.optInt("error", 0);

				LogUtil.printLog(String.valueOf(errorno));

				json.optString("info", "");

				// Dismissed before the result dialog so the two do not overlap.
				dismissProgressDialog();

				showUploadResultDialog(errorno);
			} catch (JSONException e) {
				e.printStackTrace();
				// An unparsable reply is handled as a network error, which shows the save-or-back
				// dialog.
				onError(obj);
			}

			onStartAndEndUpload(false);

		}

		@Override
		public void onError(Object obj) {
			dismissProgressDialog();
			showNetErrorDialog();
			onStartAndEndUpload(false);
		}

	}

	TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Only the final text matters here, so the other two callbacks are empty.
		@Override
		public void afterTextChanged(Editable s) {
			onCityOrLineChange();
		}
	};

	public void onCityOrLineChange() {

		// ArrayAdapter item ids equal positions, so position 0 counts as no city. For example,
		// with a photo taken, city at position 2 and line name "5", both buttons are enabled. With
		// an empty name, both are disabled.
		if (TextUtils.isEmpty(photoPath) || citySP.getSelectedItemId() <= 0
				|| TextUtils.isEmpty(lineNameEt.getText().toString())) {

			sendBtn.setEnabled(false);
			saveBtn.setEnabled(false);

		} else {
			sendBtn.setEnabled(true);
			saveBtn.setEnabled(true);
		}
	}

	public void dismissProgressDialog() {
		// progressDialog is null until the first upload, hence the null check.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}

/*
 * Shows the user's collected stop records in one list that merges unsubmitted local text files
 * with records fetched from the server, and lets the user tick rows to upload or delete. On
 * creation a GetDataTask scans the local folder and then issues an HTTP GET; local rows are posted
 * to stopInfos from the background thread, and server rows are appended by GetDataListener on the
 * UI thread. Every row is a map holding a CollectInfo and an editable flag, and the integers in
 * selected are positions in stopInfos, so upload results and deletions are applied by position.
 * Edit mode starts from the edit button and ends through cancel(), which also runs after every
 * upload, and the mode is mirrored to the parent MyCollectsActivity that must host this screen.
 */
package com.baidu.collector;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.collector.business.StopInfoManager;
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

public class MyStopInfoActivity extends BaseActivity implements View.OnClickListener {
    View returnBtn;
    Button edit_my_stop_btn;
    CheckBox select_all_check;
    TextView select_all_tv;
    ListView listView;
    MyPhotoAdapter adapter;
    /**
     * Rows shown by the adapter, in display order; each map holds a "collectInfo" CollectInfo and
     * an "editable" Boolean. Positions in this list are what selected, the upload result lists and
     * the delete loop refer to, so rows must not be reordered or inserted while a selection or
     * request is pending.
     */
    List<Map<String, Object>> stopInfos = new ArrayList<Map<String, Object>>();
    private static final String USERNAME = "username";
    private static final String USERID = "userid";
    private static final String TYPE = "type";
    private static final String LIMIT = "limit";
    /**
     * Sent as the limit query parameter, capping how many server records one GET asks for; the
     * local file scan is not limited by it.
     */
    int limit = 20;
    String url = Config.URL_MY_COLLECT;
    View topIcon;
    /**
     * Set by getData before GetDataTask starts and cleared in onPostExecute, so a second call
     * while a fetch is running is ignored instead of appending the same rows again.
     */
    boolean isGettingData;
    View loadingView;
    View noDataView;
    ProgressDialog progressDialog;
    int passColor;
    int notSubmitColor;
    int repeatColor;
    int submitColor;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_stop_info);
        // Views and the adapter must exist before initData starts the fetch, because its callbacks
        // update the adapter, listView and the loading and no-data views.
        initViews();
        initColors();
        initData();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Registers selected with the parent each time this screen becomes visible; onPause
        // removes the same list, keeping the two calls paired.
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
        // ARGB literals: fully opaque black for submitted rows, and fully opaque red, used both
        // for repeat rows (status -2) and failed rows (status -3).
        submitColor = 0xff000000;
        repeatColor = 0xffff0000;
    }

    private void initViews() {
        listView = (ListView)findViewById(R.id.my_collect);
        returnBtn = findViewById(R.id.collects_return_btn);
        topIcon = findViewById(R.id.collects_top_icon);
        loadingView = findViewById(R.id.colloects_loading_tips);
        noDataView = findViewById(R.id.collects_no_data);
        edit_my_stop_btn = (Button)findViewById(R.id.edit_my_stop_btn);
        select_all_check = (CheckBox)findViewById(R.id.my_stop_info_select_all_check);
        select_all_tv = (TextView)findViewById(R.id.my_stop_info_select_all_tv);
        
        returnBtn.setOnClickListener(this);
        topIcon.setOnClickListener(this);
        edit_my_stop_btn.setOnClickListener(this);
        select_all_check.setOnClickListener(this);
        
        adapter = new MyPhotoAdapter(this);
        listView.setAdapter(adapter);
        
        // The screen starts outside edit mode, so every row's editable flag begins false and the
        // edit button is the only way in.
        editting = false;
    }
    
    /*
     * ------------------编辑----------------------
     */
    boolean editting;
    /**
     * Positions into stopInfos of the rows ticked in edit mode. The row checkboxes and select-all
     * fill it, submit and the delete dialog read it, and updateLines, cancel and the delete
     * listener clear or rewrite it.
     */
    List<Integer> selected = new ArrayListWithListener<Integer>();
    
    private void addSelectedListener() {
        ((MyCollectsActivity)this.getParent()).addSelectedListener(selected);
    }
    
    private void removeSelectedListener() {
        ((MyCollectsActivity)this.getParent()).removeSelectedListener(selected);
    }
    
    /**
     * Builds one unsubmitted row for each local file whose name matches the pattern and splits
     * into three or four underscore parts. Example: StopA_x_1530.txt becomes fileName
     * StopA_x_1530, split into [StopA, x, 1530], so stopName is StopA and time is 1530; the second
     * part is not used. Names with five or more parts are skipped, and nothing is added when the
     * folder is missing or cannot be listed.
     */
    public void getNotSubmitStopInfo() {
        String path = Config.stopInfoDir;
        File file = new File(path);
        if(file.exists()) {
            String[] fileNames = file.list();
            Pattern pattern = Pattern.compile(".+_.+_.+.txt");
            if(fileNames != null) {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                for(String name : fileNames) {
                    if(pattern.matcher(name).matches()) {
                        name = name.substring(0, name.indexOf(".txt"));
                        String[] param = name.split("_");
                        if(param.length == 3 || param.length == 4) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            CollectInfo info = new CollectInfo();
                            info.stopName = param[0];
                            info.time = param[2];
                            // Status -1 marks a local, unsubmitted row: getView shows its checkbox
                            // in edit mode, and select-all picks it.
                            info.status = -1;
                            info.strStatus = "未提交";
                            // Stored without the .txt suffix; the delete dialog appends it again
                            // when naming the files to remove.
                            info.fileName = name;
                            map.put("collectInfo", info);
                            map.put("editable", false);
                            list.add(map);
                        }
                    }
                }
                // Local rows are appended on the UI thread before the server rows, which are added
                // in the listener after this task finishes. So unsubmitted files always come first.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopInfos.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
    
    /*
     * ------------------基本数据处理----------------------
     */
    private void initData() {
        // Reset before fetching; getView sets it to true as soon as it binds a row with status -1,
        // -2 or -3, so it reflects rows already drawn rather than the whole list.
        hasEditableData = false;
        getData();
    }
    
    private void getData() {
        if(!isGettingData) {
            isGettingData = true;
            new GetDataTask(new GetDataListener()).execute();
        }
    }
    
    @Override
    public void onClick(View v) {
        if(v == topIcon) {
            this.finish();
        }
        else if(v == returnBtn) {
            this.finish();
        }
        else if(v == edit_my_stop_btn) {
            // Edit mode is entered only after rows with an editable status have been drawn;
            // pressing again while already editing does nothing, and without such rows a dialog
            // explains why.
            if(!editting && hasEditableData) {
                editting = true;
                // Rows are flagged editable before the parent's buttons switch, so the list
                // redraws with checkboxes on every row whose status allows one.
                changeStopInfoList();
                changeBottomButtons();
                
            } else if(!hasEditableData){
                showHasNoEditableData();
            }
        }
        else if(v == select_all_check) {
            // Rebuilds selected from scratch with every row whose status is -1, -2 or -3, the same
            // statuses for which getView shows a checkbox; unchecking empties it. Example:
            // statuses [0, -1, 3, -3] select positions 1 and 3.
            if(select_all_check.isChecked()) {
                selected.clear();
                for(int i=0; i<stopInfos.size(); i++) {
                    CollectInfo info = (CollectInfo)stopInfos.get(i).get("collectInfo");
                    if(info.status == -1 || info.status == -2 || info.status == -3) {
                        selected.add(new Integer(i));
                    }
                }
            } else {
                selected.clear();
            }
            // Redraws so each visible checkbox reads its checked state back from selected.
            adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Sets the flag on every row, including rows that never show a checkbox, since getView only
     * consults it for statuses -1, -2 and -3.
     */
    private void changeStopInfoList() {
        if(editting) {
            for(int i=0; i<stopInfos.size(); i++) {
                stopInfos.get(i).put("editable", true);
            }
        } else {
            for(int i=0; i<stopInfos.size(); i++) {
                stopInfos.get(i).put("editable", false);
            }
        }
        adapter.notifyDataSetChanged();
    }
    
    private void changeBottomButtons() {
        if(editting) {
            ((MyCollectsActivity)this.getParent()).setEditting(true);
            select_all_check.setVisibility(View.VISIBLE);
            select_all_tv.setVisibility(View.VISIBLE);
        } else {
            ((MyCollectsActivity)this.getParent()).setEditting(false);
            select_all_check.setVisibility(View.INVISIBLE);
            select_all_tv.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Does nothing outside edit mode. Rows are resolved from selected at call time and the same
     * list is handed to the manager; updateLines later treats the returned index lists as
     * stopInfos positions. The progress dialog cannot be cancelled and is closed only by
     * UploadStopInfosListener.
     */
    public void submit() {
        if(editting) {
            List<CollectInfo> selectedInfos = new ArrayList<CollectInfo>(); 
            for(int i=0; i<selected.size(); i++) {
                selectedInfos.add((CollectInfo)stopInfos.get(selected.get(i).intValue()).get("collectInfo"));
            }
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("正在提交...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            StopInfoManager.getInstance().uploadStopInfos(selectedInfos, selected, new UploadStopInfosListener());
        }
    }
    
    /**
     * Picks the message from the three result counts. No failures and no repeats gives full
     * success; no failures with repeats gives the too-many message when nothing succeeded,
     * otherwise the partial one; with failures, no successes and no repeats gives the failure
     * message, and any success gives partial success. Example: right 2, repeat 1, wrong 0 shows
     * the partial too-many message.
     */
    private void showBatchUploadResultDialog(Map<String, Object> result) {
        List<Integer> right_uploaded = (ArrayList<Integer>)result.get("right_uploaded");
        List<Integer> repeat_uploaded = (ArrayList<Integer>)result.get("repeat_uploaded");
        List<Integer> wrong_uploaded = (ArrayList<Integer>)result.get("wrong_uploaded");
        int right_num = right_uploaded.size();
        int wrong_num = wrong_uploaded.size();
        int repeat_num = repeat_uploaded.size();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tips));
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
            builder.setPositiveButton(getString(R.string.know), new android.content.DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            if(right_num==0 && repeat_num==0) {
                builder.setMessage(getString(R.string.message_stop_info_fail));
            } else {
                if(right_num != 0)
                    builder.setMessage(getString(R.string.message_stop_info_part_success));
            }
            builder.setPositiveButton(getString(R.string.know), new android.content.DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        
        // Not cancelable, so the dialog closes only through its button.
        builder.setCancelable(false);
        builder.create().show();
    }
    
    private void showHasNoEditableData() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tips));
        builder.setMessage(getString(R.string.no_edittable_data));
        builder.setPositiveButton(getString(R.string.know), new android.content.DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }
    
    /**
     * Applies upload results by position: right rows become status 0, repeat rows -2 and wrong
     * rows -3, so repeat and failed rows stay selectable for another attempt while submitted rows
     * lose their checkbox. Example: right [0], wrong [2] sets row 0 to 0 and row 2 to -3.
     */
    private void updateLines(Map<String, Object> result) {
        List<Integer> right_uploaded = (ArrayList<Integer>)result.get("right_uploaded");
        List<Integer> repeat_uploaded = (ArrayList<Integer>)result.get("repeat_uploaded");
        List<Integer> wrong_uploaded = (ArrayList<Integer>)result.get("wrong_uploaded");
        for(int i=0; i<right_uploaded.size(); i++) {
            CollectInfo info = (CollectInfo)stopInfos.get(right_uploaded.get(i).intValue()).get("collectInfo");
            info.status = 0;
            info.strStatus = "已提交";
        }
        for(int i=0; i<repeat_uploaded.size(); i++) {
            CollectInfo info = (CollectInfo)stopInfos.get(repeat_uploaded.get(i).intValue()).get("collectInfo");
            info.status = -2;
            info.strStatus = "重复提交";
        }
        for(int i=0; i<wrong_uploaded.size(); i++) {
            CollectInfo info = (CollectInfo)stopInfos.get(wrong_uploaded.get(i).intValue()).get("collectInfo");
            info.status = -3;
            info.strStatus = "提交失败";
        }
        // The selection is emptied here, ahead of the cancel() that follows, so the redraw below
        // already shows every box unticked.
        selected.clear();
        adapter.notifyDataSetChanged();
    }
    
    public void showNetErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.tips));
        builder.setMessage(getString(R.string.error_for_network2));
        builder.setPositiveButton(getString(R.string.know), new android.content.DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }
    
    /**
     * Only the end of an upload has an effect, leaving edit mode through cancel(); a start call
     * does nothing.
     */
    private void onStartAndEndUpload(boolean isStart) {
        if(!isStart) 
            cancel();
    }
    
    /**
     * Guarded so both upload callbacks can call it even when the dialog is absent or already
     * closed.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
    
    public void remove() {
        // Asks for confirmation only in edit mode with at least one row ticked; otherwise the call
        // is ignored.
        if(editting && selected.size() != 0) {
            showConfirmDeleteDialog();
        }
    }
    
    private void showConfirmDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.confirm_delete_message));
        builder.setMessage(getString(R.string.confirm_delete_message));
        builder.setPositiveButton(getString(R.string.confirm), new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<String> removedFileNames = new ArrayList<String>();
                // File names are gathered from the last selected entry to the first, each with the
                // .txt suffix restored; type 0 is passed through unchanged to StopInfoManager.
                for(int i=selected.size(); i>0; i--) {
                    removedFileNames.add(((CollectInfo)stopInfos.get(selected.get(i-1).intValue()).get("collectInfo")).fileName+".txt");
                }
                int type = 0;
                StopInfoManager.getInstance().removeLocalStopInfo(removedFileNames, new RemoveLocalStopInfoListener(),type);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.go_back), new android.content.DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Unlike the other dialogs this one stays cancelable, and backing out leaves the selection
        // and edit mode untouched.
        builder.create().show();
    }
    
    public void cancel() {
        // editting is cleared first because changeStopInfoList and changeBottomButtons both branch
        // on it; the selection and select-all box are reset before rows are redrawn without
        // checkboxes.
        editting = false;
        selected.clear();
        unSetSelectAll();
        changeStopInfoList();
        changeBottomButtons();
    }
    
    private void unSetSelectAll() {
        select_all_check.setChecked(false);
    }
    
    /*
     * -----------------------内部类------------------
     */
    class GetDataListener implements TaskListener {

        @Override
        public void onSuccess(Object obj) {
            try {
                if (!TextUtils.isEmpty((String) obj)) {
                    LogUtil.printLog("onsuccess:" + obj);
                    JSONObject result = new JSONObject((String) obj);
                    // optInt falls back to 0, so a body without error_no counts as success.
                    int errorNo = result.optInt("error_no",0);
                    if(errorNo == 0){
                        
                        JSONArray array = result.optJSONArray("res");
                        // When the conversion yields null no rows are added, but the adapter is
                        // still refreshed.
                        List<CollectInfo> infos = CollectInfo.jsonArrayToList(array);
                        if(infos != null) {
                            for(int i=0; i<infos.size(); i++) {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("collectInfo", infos.get(i));
                                map.put("editable", false);
                                stopInfos.add(map);
                            }
                        }
                        adapter.notifyDataSetChanged();
                        LogUtil.print("...:"+stopInfos.size());
                    }
                }
            } catch (JSONException e) {
                LogUtil.print("...exception");
                e.printStackTrace();
            }
            // Whatever happened above, the loading tip is hidden and either the list or the
            // no-data view is shown, depending on whether any local or server rows exist.
            loadingView.setVisibility(View.INVISIBLE);
            if(stopInfos.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.INVISIBLE);
            } else {
                listView.setVisibility(View.INVISIBLE);
                noDataView.setVisibility(View.VISIBLE);
            }
            
            adapter.notifyDataSetChanged();
            // Editing is enabled once at least one row exists, whether it came from a file or the
            // server.
            if(stopInfos.size() != 0) {
                edit_my_stop_btn.setEnabled(true);
            }
        }

        @Override
        public void onError(Object obj) {
            // Reached with a null response; local rows already posted are still shown, and a short
            // toast (duration 0 is Toast.LENGTH_SHORT) reports the failed fetch.
            adapter.notifyDataSetChanged();
            loadingView.setVisibility(View.INVISIBLE);
            if(stopInfos.size() > 0) {
                listView.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.INVISIBLE);
            } else {
                listView.setVisibility(View.INVISIBLE);
                noDataView.setVisibility(View.VISIBLE);
            }
            if(stopInfos.size() != 0) {
                edit_my_stop_btn.setEnabled(true);
            }
            Toast.makeText(MyStopInfoActivity.this, getString(R.string.get_record_fail), 0).show();
        }
    }
    
    /**
     * Runs the local scan and the HTTP GET off the UI thread, then hands the outcome to its
     * listener on the UI thread.
     */
    class GetDataTask extends AsyncTask<Object, Object, Object> {
        TaskListener listener;
        public GetDataTask(TaskListener listener) {
            this.listener = listener;
        }
        
        @Override
        protected Object doInBackground(Object... params) {
            // This runs on the background thread; the local rows reach stopInfos on the UI thread.
            getNotSubmitStopInfo();
            HashMap<String, String> param = new HashMap<String, String>();
            param.put(USERNAME, String.valueOf(UserUtil.getAccount()));
            param.put(USERID, String.valueOf(UserUtil.getUID()));
            param.put(TYPE, "stop");
            param.put(LIMIT, String.valueOf(limit));
            // A null result goes to onError in onPostExecute; any non-null Response, whatever its
            // content, is passed to onSuccess as strContent.
            NetUtil.Response response = NetUtil.get(url, param, null);
            if (response == null) {
                LogUtil.print("null");
            } else {
                LogUtil.printLog("content:"+response.strContent);
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            NetUtil.Response response = (NetUtil.Response)result;
            // Cleared before dispatch so getData accepts a new request as soon as this one
            // finishes.
            isGettingData = false;
            if(response == null) {
                listener.onError(response);
            } else {
                listener.onSuccess(response.strContent);
            }
        }
    }
    
    /**
     * Binds rows straight from stopInfos by position; getItem and getItemId carry no data, so
     * callers must read stopInfos directly.
     */
    class MyPhotoAdapter extends BaseAdapter {

        Context mContext;
        LayoutInflater inflater;

        public MyPhotoAdapter(Context context) {
            mContext = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return stopInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row view is inflated only when none is offered for reuse; its child views are
            // cached in a ViewHolder tag.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.collect_info_item, null);
                viewHolder = new ViewHolder();
                viewHolder.nameTv = (TextView)convertView.findViewById(R.id.collect_info_item_name);
                viewHolder.statusTv = (TextView)convertView.findViewById(R.id.collect_info_item_status);
                viewHolder.checkbox = (CheckBox)convertView.findViewById(R.id.collect_info_item_choose);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }
            CollectInfo info = (CollectInfo)stopInfos.get(position).get("collectInfo");
            viewHolder.nameTv.setText(info.stopName);
            viewHolder.statusTv.setText(info.strStatus);
            // Statuses -3, -2 and -1 are the selectable ones: each sets hasEditableData, shows a
            // checkbox only when the row's editable flag is true, and takes the checked state from
            // selected. A fresh click listener is attached on every bind, so a recycled checkbox
            // toggles the position it now shows.
            if(info.status == -3) {
                hasEditableData = true;
                viewHolder.statusTv.setTextColor(repeatColor);
                // Boxed once so contains and remove(Object) match by value; passing an int to
                // remove would call remove(int index) and drop the wrong entry.
                final Integer positionInteger = new Integer(position);
                if((Boolean)stopInfos.get(position).get("editable")) {
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                    viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            if(!selected.contains(positionInteger)) {
                                selected.add(positionInteger);
                            }else {
                                selected.remove(positionInteger);
                            }
                        }
                    });
                } else {
                    viewHolder.checkbox.setVisibility(View.INVISIBLE);
                }
                if(selected.contains(positionInteger)) {
                    viewHolder.checkbox.setChecked(true);
                } else  {
                    viewHolder.checkbox.setChecked(false);
                }
            } else if(info.status == -2) {
                hasEditableData = true;
                viewHolder.statusTv.setTextColor(repeatColor);
                
                final Integer positionInteger = new Integer(position);
                if((Boolean)stopInfos.get(position).get("editable")) {
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                    viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            if(!selected.contains(positionInteger)) {
                                selected.add(positionInteger);
                            }else {
                                selected.remove(positionInteger);
                            }
                        }
                    });
                } else {
                    viewHolder.checkbox.setVisibility(View.INVISIBLE);
                }
                if(selected.contains(positionInteger)) {
                    viewHolder.checkbox.setChecked(true);
                } else  {
                    viewHolder.checkbox.setChecked(false);
                }
            } else if(info.status == -1) {
                hasEditableData = true;
                viewHolder.statusTv.setTextColor(notSubmitColor); 
                
                final Integer positionInteger = new Integer(position);
                if((Boolean)stopInfos.get(position).get("editable")) {
                    viewHolder.checkbox.setVisibility(View.VISIBLE);
                    viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            if(!selected.contains(positionInteger)) {
                                selected.add(positionInteger);
                            }else {
                                selected.remove(positionInteger);
                            }
                        }
                    });
                } else {
                    viewHolder.checkbox.setVisibility(View.INVISIBLE);
                }
                if(selected.contains(positionInteger)) {
                    viewHolder.checkbox.setChecked(true);
                } else  {
                    viewHolder.checkbox.setChecked(false);
                }
            } else if(info.status == 3) {
                // Status 3 gets the pass colour, while 0 and any other status get black; neither
                // can be selected.
                viewHolder.statusTv.setTextColor(passColor); 
                viewHolder.checkbox.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.statusTv.setTextColor(submitColor);
                viewHolder.checkbox.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
        
        class ViewHolder {
            TextView nameTv;
            TextView statusTv;
            CheckBox checkbox;
        }
    }
    
    /**
     * True once any row with status -1, -2 or -3 has been bound; after initData nothing in this
     * class sets it back to false, even when such rows are deleted or uploaded.
     */
    boolean hasEditableData;
    
    class UploadStopInfosListener implements TaskListener {

        @Override
        public void onSuccess(Object obj) {
            if (obj == null) {
                onError(obj);
                return;
            }
            Map<String, Object> result = (HashMap<String, Object>)obj;
            dismissProgressDialog();
            updateLines(result);
            showBatchUploadResultDialog(result);
            onStartAndEndUpload(false);
        }

        @Override
        public void onError(Object obj) {
            dismissProgressDialog();
            showNetErrorDialog();
            onStartAndEndUpload(false);
        }
        
    }
    
    class RemoveLocalStopInfoListener implements TaskListener {
        @Override
        public void onSuccess(Object obj) {
            // Remove rows from the end of the selection, shifting the remaining selected indices down
            for(int i=selected.size(); i>0; i--) {
                Integer temp = selected.get(i-1);
                stopInfos.remove(temp.intValue());
                // This is the int overload, removing by index within selected rather than by
                // value.
                selected.remove(i-1);
                for(int j=0; j<selected.size(); j++) {
                    if(selected.get(j).intValue()>temp.intValue()) {
                        selected.set(j, selected.get(j).intValue() - 1);
                    }
                }
            }
            adapter.notifyDataSetChanged();
            Toast.makeText(MyStopInfoActivity.this, "删除成功", 0).show();
            unSetSelectAll();
        }

        @Override
        public void onError(Object obj) {
            // The rows and the selection are left as they were, so the user can try again.
            Toast.makeText(MyStopInfoActivity.this, "删除失败", 0).show();
        }
        
    }
}

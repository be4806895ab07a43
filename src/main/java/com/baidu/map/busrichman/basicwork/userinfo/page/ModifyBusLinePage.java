/*
 * Walks the user through choosing a city, then a bus line in that city, then two of that line's
 * stops, and sends a createTask request whose description lists the two chosen stops under
 * stationMove. Pressing the keyboard's done action in a field runs a search, and the results fill
 * a list below it. Picking a result stores the name and clears everything that depends on it. The
 * picked name is looked up in cityMap or lineMap to get the id that the next request needs.
 * StopAdapter keeps the chosen start and end indices. updateStopInterval shows them and calls
 * checkInput, which sets whether the commit button is activated.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.lljjcoder.style.citylist.Toast.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改线路
 */

public class ModifyBusLinePage extends BRMBasePage implements View.OnClickListener, TextWatcher {
  private View mRootView;

  /**
   * The line field stays disabled until a city is picked from the list, so a line search always
   * runs after a city has been chosen.
   */
  EditText etCityName,etLineName;
  CheckBox cbSelectAll;
  LinearLayout ll4,ll5;
  ListView lvCity,lvLine;
  RecyclerView rvStops;
  StopAdapter stopAdapter;
  ArrayAdapter cityPopAdapter,linePopAdapter;
  TextView tvStopInterval;
  Button commit;
  List<String> cityPopData = new ArrayList<>();//城市提示list
  /**
   * Keyed by the display name, so when the server returns two ids with the same name, the later
   * one wins while cityPopData holds the name twice.
   */
  Map<String, String> cityMap = new HashMap<>();//城市名-id
  String currentCity;
  List<String> linePopData = new ArrayList<>();//线路提示list
  /**
   * Line name to the line id, which is sent as guid for the stop query and as line_guid on upload.
   */
  Map<String, String> lineMap = new HashMap<>();
  String currentLine;
  /**
   * Shared with StopAdapter, which keeps this same list object, so clearing or filling it here
   * changes what the grid shows once it is notified.
   */
  List<String> stopList = new ArrayList<>();//站点list

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.page_modify_bus_line,container,false);
    return mRootView;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void initLazyView(Bundle savedInstanceState) {
    BRMTitleBar titleBar = mRootView.findViewById(R.id.task_list_title_bar);
    titleBar.setOnTitleBarEventListener(this::onBackPressedSupport);

    etCityName = mRootView.findViewById(R.id.et_city_name);
    etCityName.setOnClickListener(this);
    etCityName.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // While the flag is set, emptying the field does not reset anything downstream. The flag
        // is cleared only when the field is tapped (onClick), or for the line field when a city
        // search succeeds.
        if(doNotListenCityFlag){return;}
        // Clearing the city makes the chosen line and stops meaningless, so all of them are reset
        // and both result lists are hidden.
        if(TextUtils.isEmpty(s.toString())){
          currentCity = null;
          cityPopData.clear();
          cityMap.clear();

          currentLine = null;
          lineMap.clear();
          linePopData.clear();
          linePopAdapter.notifyDataSetChanged();
          etLineName.setText("");
          etLineName.setEnabled(false);

          stopList.clear();
          stopAdapter.selectAllStops(false);
          stopAdapter.notifyDataSetChanged();

          cbSelectAll.setChecked(false);
          cbSelectAll.setVisibility(View.INVISIBLE);

          ll4.setVisibility(View.INVISIBLE);
          ll5.setVisibility(View.INVISIBLE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    etCityName.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        // Text made only of spaces or newlines is not searched, but the untrimmed text is what
        // gets sent.
        if (!TextUtils.isEmpty(etCityName.getText().toString().trim().replace("\n", ""))) {
          String s = etCityName.getText().toString();
          requestCityList(s);
        }
        return true;
      }
      return false;
    });

    etLineName = mRootView.findViewById(R.id.et_line_name);
    etLineName.setEnabled(false);
    etLineName.setOnClickListener(this);
    etLineName.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Same guard as the city field. Emptying the line resets only the stops and the line list,
        // and keeps the chosen city.
        if(doNotListenLineFlag) {return;}
        if(TextUtils.isEmpty(s.toString())){
          currentLine = null;
          lineMap.clear();
          linePopData.clear();

          stopList.clear();
          stopAdapter.selectAllStops(false);
          stopAdapter.notifyDataSetChanged();

          cbSelectAll.setChecked(false);
          cbSelectAll.setVisibility(View.INVISIBLE);

          ll5.setVisibility(View.INVISIBLE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
    etLineName.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        if (!TextUtils.isEmpty(etLineName.getText().toString().trim().replace("\n", ""))) {
          String s = etLineName.getText().toString();
          // Turns the picked city name into its id, for example name "A" mapped to id "12" sends
          // city_id=12.
          String city = cityMap.get(currentCity);
          requestLineList(city,s);
        }
        return true;
      }
      return false;
    });

    tvStopInterval = mRootView.findViewById(R.id.tv_stop_interval);
    cbSelectAll = mRootView.findViewById(R.id.cb_select_all_stops);
    // The box's new checked state is applied to the whole stop list, choosing the first and last
    // stop or clearing both.
    cbSelectAll.setOnClickListener(view -> stopAdapter.selectAllStops(cbSelectAll.isChecked()));
    commit = mRootView.findViewById(R.id.report_commit);
    commit.setOnClickListener(this);

    rvStops = mRootView.findViewById(R.id.rv_stop);
    stopAdapter = new StopAdapter(stopList);
    // Stops are shown as check boxes in two columns.
    rvStops.setLayoutManager(new GridLayoutManager(getContext(),2));
    rvStops.setAdapter(stopAdapter);


    ll4 = mRootView.findViewById(R.id.ll4);
    lvCity = mRootView.findViewById(R.id.lv1);

    ll5 = mRootView.findViewById(R.id.ll5);
    lvLine = mRootView.findViewById(R.id.lv2);

    // Both adapters wrap cityPopData and linePopData directly, so later list updates only need
    // notifyDataSetChanged.
    initCityPopWindow();
    initLinePopWindow();
  }

  private void initCityPopWindow(){
    cityPopAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, cityPopData);
    lvCity.setAdapter(cityPopAdapter);
    lvCity.setOnItemClickListener((adapterView, view, i, l) -> {
      // Set before setText so that edits caused by this pick are not taken as the user clearing
      // the city.
      doNotListenCityFlag = true;
      currentCity = cityPopData.get(i);
      etCityName.setText(currentCity);
      ll4.setVisibility(View.INVISIBLE);

      // Makes the field non-focusable so the keyboard cannot edit the picked name. Tapping the
      // field (onClick) restores focus and editing.
      etCityName.setFocusable(false);
      etCityName.setFocusableInTouchMode(false);

      currentLine = null;
      lineMap.clear();
      linePopData.clear();
      etLineName.setText("");
      // The line field is enabled only after a city is picked, because requestLineList needs that
      // city's id.
      etLineName.setEnabled(true);

      stopList.clear();
      stopAdapter.selectAllStops(false);
      stopAdapter.notifyDataSetChanged();

      cbSelectAll.setChecked(false);
      cbSelectAll.setVisibility(View.INVISIBLE);
    });
  }

  /**
   * Both start false, so each text watcher is active until a pick from its result list sets its
   * flag.
   */
  boolean doNotListenCityFlag,doNotListenLineFlag;//默认false即可
  private void initLinePopWindow(){
    linePopAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, linePopData);
    lvLine.setAdapter(linePopAdapter);
    lvLine.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        doNotListenLineFlag = true;
        // The tapped row's position indexes linePopData directly, since the adapter shows that
        // list unchanged.
        currentLine = linePopData.get(arg2);
        etLineName.setText(currentLine);
        ll5.setVisibility(View.INVISIBLE);

        etLineName.setFocusable(false);
        etLineName.setFocusableInTouchMode(false);

        stopList.clear();
        stopAdapter.selectAllStops(false);
        stopAdapter.notifyDataSetChanged();

        cbSelectAll.setChecked(false);
        cbSelectAll.setVisibility(View.INVISIBLE);

        // Runs after currentLine is set, because requestStops reads lineMap.get(currentLine) for
        // the guid.
        requestStops();
      }
    });
  }

  @Override
  public boolean onBackPressedSupport() {
    finish();
    return true;
  }

  @Override
  public void onClick(View v) {
    // Tapping a field makes it editable again and turns its empty-text reset back on, undoing what
    // a pick from the list did.
    int id = v.getId();
    if(id == R.id.et_city_name){
      etCityName.setFocusableInTouchMode(true);
      etCityName.setFocusable(true);
      etCityName.requestFocus();
      doNotListenCityFlag = false;
    }else if(id == R.id.et_line_name){
      etLineName.setFocusableInTouchMode(true);
      etLineName.setFocusable(true);
      etLineName.requestFocus();
      doNotListenLineFlag = false;
    }else if(id == R.id.report_commit){
      // The button is activated by checkInput only when city, line and stop interval are all
      // non-empty, so upload always has both stop indices set.
      if(v.isActivated()){
        try {
          upload();
        } catch (JSONException e) {
          // A JSON error while building the request is rethrown unchecked, because onClick cannot
          // declare checked exceptions.
          throw new RuntimeException(e);
        }
      }
    }
  }

  /**
   * Checks are ordered city, line, interval, and the first empty one leaves the button inactive.
   */
  private void checkInput(){
    if(TextUtils.isEmpty(etCityName.getText())){
      commit.setActivated(false);
      return;
    }
    if(TextUtils.isEmpty(etLineName.getText())){
      commit.setActivated(false);
      return;
    }
    if(TextUtils.isEmpty(tvStopInterval.getText())){
      commit.setActivated(false);
      return;
    }
    commit.setActivated(true);
  }

  private void requestCityList(String cityName){
    BRMHttpClient client = new BRMHttpClient();
    HashMap<String, String> params = new HashMap<>();
    params.put("qt", "city_list");
    params.put("token", BRMAccountModel.getInstance().getToken());
    params.put("version", BRMApplication.PROTOCOL_VERSION);
    params.put("city_name", cityName);
    BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params);
    client.get(request, new BRMHttpResponseHandler() {
      @Override
      protected void onSuccess(int status, JSONObject response) {
        try {
          if (response != null) {
            // Only errno 0 changes state. Any other errno is ignored without a message.
            if (response.getInt("errno") == 0) {
              currentCity = null;
              cityPopData.clear();
              cityMap.clear();
              // The line watcher is turned back on first, so the setText("") below also clears the
              // chosen line and stops through that watcher.
              doNotListenLineFlag = false;
              etLineName.setText("");
              etLineName.setEnabled(false);
              linePopAdapter.notifyDataSetChanged();

              JSONObject content = response.getJSONObject("content");

              // content is an object keyed by city id with the name as value, so the list holds
              // names in key order and cityMap maps each name back to its id.
              Iterator<String> ids = content.keys();
              while (ids.hasNext()){
                String id = ids.next();
                String name = content.getString(id);
                cityPopData.add(name);
                cityMap.put(name,id);
              }

              // Shows the result list even when content is empty, which leaves an empty list on
              // screen.
              ll4.setVisibility(View.VISIBLE);
              cityPopAdapter.notifyDataSetChanged();
            }
          }
        }catch (Exception e){
          e.printStackTrace();
          // Any parsing error, such as a missing errno or content key, ends up here with a toast.
          ToastUtils.showLongToast(BRMApplication.getInstance(),"搜索城市失败");
        }
      }
      @Override
      protected void onFailure(int status, Throwable error, Object response) {
        ToastUtils.showLongToast(BRMApplication.getInstance(),"搜索失败");
      }
    });
  }

  private void requestLineList(String city,String keyword){
    BRMHttpClient client = new BRMHttpClient();
    HashMap<String, String> params = new HashMap<>();
    params.put("qt", "getLineByKeyword");
    params.put("token", BRMAccountModel.getInstance().getToken());
    params.put("version", BRMApplication.PROTOCOL_VERSION);
    // city is null if the current city name is not in cityMap, and is sent as it is.
    params.put("city_id", city);
    params.put("keyword", keyword);
    BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params);
    client.get(request, new BRMHttpResponseHandler() {
      @Override
      protected void onSuccess(int status, JSONObject response) {
        try {
          if (response != null) {
            if (response.getInt("errno") == 0) {
              currentLine = null;
              linePopData.clear();
              lineMap.clear();
              // A new line search drops the stops and selection of the previous line.
              stopList.clear();
              stopAdapter.selectAllStops(false);
              stopAdapter.notifyDataSetChanged();
              cbSelectAll.setChecked(false);
              cbSelectAll.setVisibility(View.INVISIBLE);
              JSONObject content = response.getJSONObject("content");

              Iterator<String> ids = content.keys();
              while (ids.hasNext()){
                String id = ids.next();
                String name = content.getString(id);
                linePopData.add(name);
                lineMap.put(name,id);
              }

              // Parsed like the city list: line id keys with line name values, and the name mapped
              // back to its id.
              ll5.setVisibility(View.VISIBLE);
              linePopAdapter.notifyDataSetChanged();
            }
          }
        } catch (Exception e) {
          ToastUtils.showLongToast(BRMApplication.getInstance(),"搜索无结果");
        }
      }
      @Override
      protected void onFailure(int status, Throwable error, Object response) {
        ToastUtils.showLongToast(BRMApplication.getInstance(),"搜索失败");
      }
    });
  }

  private void requestStops(){
    BRMHttpClient client = new BRMHttpClient();
    HashMap<String, String> params = new HashMap<>();
    params.put("qt", "stationByLine");
    params.put("token", BRMAccountModel.getInstance().getToken());
    params.put("version", BRMApplication.PROTOCOL_VERSION);
    // currentLine was just set from a row of linePopData, whose names all come from lineMap keys.
    params.put("guid", lineMap.get(currentLine));
    BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params);
    client.get(request, new BRMHttpResponseHandler() {
      @Override
      protected void onSuccess(int status, JSONObject response) {
        try {
          if (response != null) {
            if (response.getInt("errno") == 0) {
              // Unlike the city and line queries, content here is an array of objects, each
              // carrying a stop name.
              JSONArray content = response.getJSONArray("content");
              stopList.clear();
              // Clears start and end before new stops arrive, so old indices cannot point past the
              // new list.
              stopAdapter.selectAllStops(false);
              for (int i = 0; i < content.length(); i++) {
                JSONObject o = content.getJSONObject(i);
                stopList.add(o.getString("name"));
              }

              stopAdapter.notifyDataSetChanged();

              cbSelectAll.setChecked(false);
              // The select-all box is shown only once a stop list has loaded.
              cbSelectAll.setVisibility(View.VISIBLE);
            }
          }
        } catch (Exception e) {
          ToastUtils.showLongToast(BRMApplication.getInstance(),"搜索无结果");
        }
      }
      @Override
      protected void onFailure(int status, Throwable error, Object response) {
        ToastUtils.showLongToast(BRMApplication.getInstance(),"搜索失败");
      }
    });
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {

  }

  @Override
  public void afterTextChanged(Editable s) {
    // Re-evaluates the commit button after any change to a text this page watches.
    checkInput();
  }

  private void upload() throws JSONException {
    BRMHttpClient client = new BRMHttpClient();
    HashMap<String, String> params = new HashMap<>();
    params.put("qt", "createTask");
    params.put("token", BRMAccountModel.getInstance().getToken());
    params.put("version", BRMApplication.PROTOCOL_VERSION);

    // Ids come from the maps filled by the searches, looked up by the picked names.
    params.put("city_id", cityMap.get(currentCity));
    params.put("question_type", "2");
    params.put("line_name", currentLine);
    params.put("line_guid", lineMap.get(currentLine));
    params.put("inferior_type", "1");

    params.put("claim", "1");
    // Indices in the adapter start at 0. For example start index 0 and end index 4 become 1 and 5
    // here, and the names are read back with start - 1 and end - 1.
    int start = stopAdapter.start + 1;//站点序号从1开始
    int end = stopAdapter.end + 1;
    // Builds a JSON array holding one escaped JSON string. stationMove maps the key "number:name "
    // (with a trailing space) to that number for each stop, for example {"1:A ":1,"5:E ":5}, and
    // the rename, remove and add sections are left empty.
    String des = String.format("[\"{\\\"stationFix\\\":{\\\"stationMove\\\":{\\\"%d:%s \\\":%d,\\\"%d:%s \\\":%d},\\\"stationRename\\\":{},\\\"stationRemove\\\":{},\\\"stationAdd\\\":[]}}\"]",
        start, stopList.get(start - 1), start, end, stopList.get(end - 1), end);
    params.put("description", des);
    BRMHttpRequest request = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, params);
    client.get(request, new BRMHttpResponseHandler() {
      @Override
      protected void onSuccess(int successCode, JSONObject response) {
        if (response != null) {
          try {
            if (response.getInt("errno") == 0) {
              ToastUtils.showLongToast(BRMApplication.getInstance(),"新增成功");
              // On success the page closes through the same path as the back key.
              ModifyBusLinePage.this.onBackPressedSupport();

            } else if (response.getInt("errno") == 30505) {
              // errno 30505 gets its own message. Other non-zero codes show nothing.
              ToastUtils.showLongToast(BRMApplication.getInstance(),"采集线路任务已存在");
            }
          } catch (Exception e) {
            ToastUtils.showLongToast(BRMApplication.getInstance(),"新增失败");
          }
        }
      }

      @Override
      protected void onFailure(int status, Throwable error, Object response) {
        ToastUtils.showLongToast(BRMApplication.getInstance(),"网络异常");
      }
    });
  }

  /**
   * Shows every stop as a check box and tracks at most two checked stops. start and end are
   * indices into the shared list, with -1 meaning not chosen, and checkedNo counts 0, 1 or 2 of
   * them.
   */
  class StopAdapter extends RecyclerView.Adapter<StopAdapter.Holder>{
    public int start = -1;
    public int end = -1;
    public int checkedNo = 0;
    List<String> stopList;
    public StopAdapter(List<String> stopList){
      this.stopList = stopList;
    }

    /**
     * Select all sets start to the first stop and end to the last. For a list of 5 that is 0 and
     * 4, and for an empty list end becomes -1, so the interval text stays empty.
     */
    public void selectAllStops(boolean select){
      if(select){
        start = 0;
        end = stopList.size() - 1;
        checkedNo = 2;
      }else {
        start = -1;
        end = -1;
        checkedNo = 0;
      }
      updateStopInterval(start,end);
      notifyDataSetChanged();
    }

    /**
     * Keeps start at or below end. With nothing checked, checking 3 sets start=3. Checking 1 next
     * gives start=1, end=3. With both set, checking 0 moves start to 0, and checking 2 or 6 moves
     * end there.
     */
    public void updateInterval(boolean selected,int index){
      if(selected){
        if(checkedNo == 0){
          start = index;
          checkedNo = 1;
        }else if(checkedNo == 1){
          if(index > start){
            end = index;
          }else {
            // The first checked stop becomes the end when the new one comes before it.
            end = start;
            start = index;
          }
          checkedNo = 2;
        }else {
          // With two chosen, a stop before start replaces start and any other stop replaces end,
          // so the displaced endpoint shows unchecked on the next bind.
          if(index < start){
            start = index;
          }else {
            end = index;
          }
        }
      }else {
        // Unchecking one of two endpoints keeps the other as start. For example start=1, end=4,
        // unchecking 1 leaves start=4, end=-1.
        if(checkedNo == 2){
          if(index == start){
            start = end;
          }
          end = -1;
        }else if(checkedNo == 1){
          start = -1;
          end = -1;
        }
        // Safe because a check box can only be unchecked if it showed checked, which means it was
        // start or end and checkedNo was at least 1.
        checkedNo--;
      }
      // Keeps the select-all box in step, so it is checked only when the first and last stops are
      // the chosen pair.
      updateCbStatus(start,end);
      updateStopInterval(start,end);
      notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_stop,parent,false);
      return new Holder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
      // The position is passed along so the holder can report which index its box stands for.
      holder.setContent(stopList.get(position),position);
    }

    @Override
    public int getItemCount() {
      return stopList.size();
    }

    class Holder extends RecyclerView.ViewHolder {
      CheckBox cb;
      int index;
      public Holder(@NonNull View itemView) {
        super(itemView);
        cb = itemView.findViewById(R.id.cb_stop);

        // Uses the index saved by the last bind, because holders are reused for different rows.
        cb.setOnClickListener(view -> updateInterval(cb.isChecked(),index));
      }

      public void setContent(String name,int position){
        index = position;
        // Only the two endpoints show as checked, and stops between them stay unchecked.
        cb.setChecked(position == start || position == end);
        // Labels are numbered from 1, for example position 0 named A shows "1:A".
        cb.setText(position + 1 + ":" + name);
      }
    }
  }

  private void updateCbStatus(int start,int end){
    // For a one-stop list, selecting that stop as start alone does not count, because end is still
    // -1.
    if(start == 0 && end == stopList.size() - 1){
      cbSelectAll.setChecked(true);
    }else {
      cbSelectAll.setChecked(false);
    }
  }

  /**
   * @param start 起始站点索引。-1代表未选中
   * @param end 终点站点索引。-1代表未选中
   */
  public void updateStopInterval(int start,int end){
    // Both ends are needed to build the text. Otherwise the text is emptied, which also keeps the
    // commit button inactive.
    if(start != -1 && end != -1){
      tvStopInterval.setText(start  + 1 + ":" + stopList.get(start) + "-" +
          (end + 1) + ":" + stopList.get(end));
    }else {
      tvStopInterval.setText("");
    }

    // The commit button's state is updated here each time the interval changes, whether through a
    // stop box or select all.
    checkInput();
  }
}

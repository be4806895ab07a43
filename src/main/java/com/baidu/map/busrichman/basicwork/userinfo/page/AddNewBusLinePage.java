/*
 * Form page for reporting a new bus line by city, line name, start station and end station. Typing
 * in the city field queries the city_list service and fills a candidate list. Choosing a candidate
 * sets currentCity, locks the field, and leaves its city id in cityMap. checkInput activates the
 * commit button only when every field is filled and a city was picked from the latest result. A
 * commit sends a createTask request that embeds the two stations, and a success closes the page.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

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

import org.json.JSONObject;

public class AddNewBusLinePage  extends BRMBasePage implements View.OnClickListener, TextWatcher {

    private View mRootView;

    EditText etCity;//城市

    EditText etLineName; //线路名称

    EditText etStartStation; //起点站

    EditText etEndStation; //终点站

    Button commit; //提交
    /**
     * Set true when a candidate is picked so the setText that follows does not start another
     * search; cleared when the city field is tapped again.
     */
    boolean doNotListenFlag = false; //是否不监听TextWatcher
    ListView lvPopWindow; //城市候选列表
    /**
     * Container of the candidate list; shown after a successful search, hidden when the text
     * empties or a city is chosen.
     */
    LinearLayout ll5;
    ArrayAdapter popWindowAdapter;

    /**
     * Backs popWindowAdapter directly, so it is cleared and refilled in place rather than
     * replaced, and the adapter must be notified after each change.
     */
    List<String> listPopWindowData = new ArrayList<>();
    /**
     * Set only by picking a candidate and reset to null by every new search result, so typing a
     * name without picking keeps commit inactive.
     */
    String currentCity; //当前城市

    /**
     * Maps a displayed city name to the key from the city_list response; upload looks up city_id
     * here through currentCity. When two keys share a name, the later key wins.
     */
    Map<String,String> cityMap = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = LayoutInflater.from(getActivity()).inflate(R.layout.page_add_new_bus_line, container, false);

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

        BRMTitleBar reportTitleBar = (BRMTitleBar) mRootView.findViewById(R.id.task_list_title_bar);

        ll5 = (LinearLayout) mRootView.findViewById(R.id.ll5);
        lvPopWindow = (ListView)mRootView.findViewById(R.id.lv_test);
        etCity = (EditText) mRootView.findViewById(R.id.et_city_name);
        etCity.setOnClickListener(this);

        etCity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Without this check, the setText after a pick would search again with the chosen
                // name and reopen the list.
                if(doNotListenFlag){
                    return;
                }
                // Only an empty field clears the list; other text is trimmed and stripped of
                // newlines before the search.
                if(TextUtils.isEmpty(s.toString())){
                    listPopWindowData.clear();
                    ll5.setVisibility(View.INVISIBLE);
                }else {
                    // A request goes out on every change, and each response clears and refills the
                    // same list, so the response that arrives last decides what is shown.
                    requestCityList(s.toString().trim().replace("\n",""));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etCity.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE){
                // The Done key searches only when the trimmed text is non-empty, and returning
                // true consumes the action.
                if (!TextUtils.isEmpty(etCity.getText().toString().trim().replace("\n",""))){
                    requestCityList(etCity.getText().toString());
                }
                return true;
            }else {
                return false;
            }

        });
        etLineName = (EditText)mRootView.findViewById(R.id.et_line_name);
        // The three remaining fields share this page's TextWatcher, whose afterTextChanged re-runs
        // checkInput.
        etLineName.addTextChangedListener(this);
        etStartStation = (EditText) mRootView.findViewById(R.id.start_station);
        etStartStation.addTextChangedListener(this);
        etEndStation = (EditText) mRootView.findViewById(R.id.end_station);
        etEndStation.addTextChangedListener(this);
        commit = (Button) mRootView.findViewById(R.id.report_commit);
        commit.setOnClickListener(this);

        reportTitleBar.setOnTitleBarEventListener(this::onBackPressedSupport);

        // Needs lvPopWindow and etCity, which are looked up above.
        initPopWindow();
    }

    private void initPopWindow() {
        popWindowAdapter = new ArrayAdapter(getActivity(),
                android.R.layout.simple_list_item_1, listPopWindowData);
        lvPopWindow.setAdapter(popWindowAdapter);
        lvPopWindow.setOnItemClickListener((parent, view, position, id) -> {
            // position indexes listPopWindowData, which the adapter displays, so the picked name
            // is a key in cityMap.
            currentCity = listPopWindowData.get(position);
            // Set before setText so the city watcher ignores this change.
            doNotListenFlag = true;
            etCity.setText(currentCity);
            // The field stops taking input until a tap on it runs onClick, which restores focus
            // and searching.
            etCity.setFocusable(false);
            etCity.setFocusableInTouchMode(false);
            ll5.setVisibility(View.INVISIBLE);
            // The picked city may be the last missing input, so the button state is recomputed
            // here.
            checkInput();
        });
    }

    @Override
    public boolean onBackPressedSupport() {

        // Also reached after a successful upload, which closes the form.
        finish();

        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.et_city_name:
                // Re-enables editing after a pick locked the field, and clearing doNotListenFlag
                // lets the next edit search again.
                etCity.setFocusableInTouchMode(true);
                etCity.setFocusable(true);
                etCity.requestFocus();
                doNotListenFlag = false;
                break;
            case R.id.report_commit:
                // Sends only when checkInput leaves the button activated.
                checkInput();
                if (commit.isActivated()) {
                    upload(etStartStation.getText().toString(),etEndStation.getText().toString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检查输入,切换按钮状态
     */
    private void checkInput() {
        // Text alone is not enough, because currentCity is non-null only after a candidate was
        // picked from the latest search result.
        if (TextUtils.isEmpty(etCity.getText())||TextUtils.isEmpty(currentCity)){
            commit.setActivated(false);
            return;
        }
        if (TextUtils.isEmpty(etLineName.getText())) {
            commit.setActivated(false);
            return;
        }
        if (TextUtils.isEmpty(etStartStation.getText())) {
            commit.setActivated(false);
            return;
        }
        if (TextUtils.isEmpty(etEndStation.getText())) {
            commit.setActivated(false);
            return;
        }
        // The button is marked activated rather than disabled, so taps on an incomplete form still
        // reach onClick, which reads this state back.
        commit.setActivated(true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after each edit of the line name or either station.
        checkInput();
    }

    //上报指示
    private void upload(String etText, String etDescribe) {
        // etText is the start station and etDescribe the end station, as onClick passes them.
        // city_id comes from cityMap through currentCity, so it relies on a pick from the latest
        // search.
        BRMHttpClient mHttpClient = new BRMHttpClient();
        HashMap<String, String> extraParams = new HashMap<>();
        extraParams.put("qt", "createTask");
        extraParams.put("token", BRMAccountModel.getInstance().getToken());
        extraParams.put("version", BRMApplication.PROTOCOL_VERSION);
        extraParams.put("city_id",cityMap.get(currentCity));
        extraParams.put("question_type","3");
        extraParams.put("line_name",etLineName.getText().toString());
        extraParams.put("inferior_type","1");
        extraParams.put("claim","1");
        // description is a JSON array holding one string that itself encodes JSON, and viaStation
        // joins both stations with a semicolon. For start A and end B it reads
        // ["{\"lineOpen\":{\"startStation\":\"A\",\"endStation\":\"B\",\"viaStation\":\"A;B\"}}"].
        extraParams.put("description",String.format("[\"{\\\"lineOpen\\\":{\\\"startStation\\\":\\\"%s\\\",\\\"endStation\\\":\\\"%s\\\",\\\"viaStation\\\":\\\"%s;%s\\\"}}\"]",etText,etDescribe,etText,etDescribe));

        BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, extraParams);

        mHttpClient.get(httpRequest, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                if (response != null) {
                    try {
                        // errno 0 shows success and leaves the page, and 30506 reports that the
                        // task already exists. Any other errno or a null response shows nothing,
                        // while a parse error shows the failure toast.
                        if (response.getInt("errno") == 0) {
                            ToastUtils.showLongToast(BRMApplication.getInstance(), "上传成功");
                            onBackPressedSupport();
                        } else if (response.getInt("errno") == 30506) {
                            ToastUtils.showLongToast(BRMApplication.getInstance(), "采集线路任务已存在");
                        }
                    } catch (Exception e) {
                        ToastUtils.showLongToast(BRMApplication.getInstance(), "上传失败");
                    }

                }

            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                ToastUtils.showLongToast(BRMApplication.getInstance(), "上传失败");
            }

        });
    }

    /**
     * Sends the typed text as city_name. In the content object of the response, each value is a
     * name to show and each key is the id that upload later sends as city_id.
     */
    private void requestCityList(String cityName){
        BRMHttpClient mHttpClient = new BRMHttpClient();
        HashMap<String, String> extraParams = new HashMap<>();
        extraParams.put("qt", "city_list");
        extraParams.put("token", BRMAccountModel.getInstance().getToken());
        extraParams.put("version", BRMApplication.PROTOCOL_VERSION);
        extraParams.put("city_name",cityName);

        BRMHttpRequest httpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, extraParams);

        mHttpClient.get(httpRequest, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                try{
                    if (response != null && response.getInt("errno") == 0) {
                        // A new result drops the earlier pick, so commit stays inactive until a
                        // candidate from this result is picked.
                        currentCity = null;
                        cityMap.clear();
                        listPopWindowData.clear();
                        JSONObject jsonContent = response.getJSONObject("content");
                        Iterator it = jsonContent.keys();
                        String key;
                        while (it.hasNext()){
                            key = (String)it.next();
                            String v = jsonContent.getString(key);
                            listPopWindowData.add(v);
                            cityMap.put(v,key);
                        }
                        // Shown even when content is empty, which leaves an empty list visible.
                        ll5.setVisibility(View.VISIBLE);
                        popWindowAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // A missing content object or a non-string value ends up here.
                    ToastUtils.showLongToast(BRMApplication.getInstance(), "搜索城市失败");
                }

            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object errorResponse) {
                ToastUtils.showLongToast(BRMApplication.getInstance(), "搜索城市失败");
            }

        });
    }
}

/*
 * Lets the user pick a report category from three grids (bus, subway and app) filled by a
 * question_type request. onCreateView binds the views and starts getReportType. Its success
 * handler calls parseResponse to rebuild the three TypeItem lists, then gives each grid a
 * CheckTypeAdapter tagged 0, 1 or 2. Clicking a cell shows a coming-soon dialog, opens
 * ReportInfoPage with the type's id, title and level, or, for the entry with type "0", opens
 * ReportListPage. The help icon opens a bundled HTML page in BRMWebPage.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.network.BRMHttpClient;
import com.baidu.map.busrichman.framework.network.BRMHttpRequest;
import com.baidu.map.busrichman.framework.network.BRMHttpResponseHandler;
import com.baidu.map.busrichman.framework.network.BRMRequestParams;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.page.BRMWebPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportCheckTypePage extends BRMBasePage implements View.OnClickListener {

    private RecyclerView busTypeList;
    private RecyclerView subwayTypeList;
    private RecyclerView appTypeList;
    /**
     * These stay null until parseResponse assigns them, and initListViewAndAdapter skips a null
     * list.
     */
    private List<TypeItem> busTypes;
    private List<TypeItem> subwayTypes;
    private List<TypeItem> appTypes;
    private ImageView help_report;

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_report_check_type_page, container, false);
        busTypeList = (RecyclerView)rootView.findViewById(R.id.bus_type_list);
        subwayTypeList = (RecyclerView)rootView.findViewById(R.id.subway_type_list);
        help_report = (ImageView)rootView.findViewById(R.id.help_report);
        help_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BRMWebPage brmWebPage = new BRMWebPage();
                Bundle bundle = new Bundle();
                // BRMWebPage receives the page through its url and title arguments.
                bundle.putString("url", "file:///android_asset/agreement/上报规范.html");
                bundle.putString("title", "上报规范");
                brmWebPage.setArguments(bundle);
                ((BRMBasePage) getParentFragment()).start(brmWebPage);
            }
        });
        appTypeList = (RecyclerView)rootView.findViewById(R.id.app_type_list);
        BRMTitleBar titlteBar = (BRMTitleBar)rootView.findViewById(R.id.task_list_title_bar);
        titlteBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                onBackPressedSupport();
            }
        });
        // The request starts only after all three RecyclerViews are found, because its reply
        // configures them.
        getReportType();
        return rootView;
    }

    private void initListViewAndAdapter(RecyclerView recyclerView, List<TypeItem> typeItems, int type) {
        if (typeItems == null) {
            return;
        }
        Log.d("initListViewAndAdapter", typeItems.size()+"");
        // The grid uses three columns when there are more than two items, otherwise two. For
        // example, 5 items give 3 columns in 2 rows, and 2 items give 2 columns.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), typeItems.size() > 2 ? 3 : 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The type value picks each cell's background and is passed on as type_level.
        CheckTypeAdapter checkTypeAdapter = new CheckTypeAdapter(typeItems, getActivity(), type);
        recyclerView.setAdapter(checkTypeAdapter);
    }

    @Override
    public void onClick(View v) {
        ReportInfoPage reportNewPage = new ReportInfoPage();
        Bundle bundle = new Bundle();
        bundle.putInt("type_id", v.getId());
        ((BRMBasePage) getParentFragment()).start(reportNewPage);
    }

    @Override
    public boolean onBackPressedSupport() {
        finish();
        return true;
    }

    public void getReportType() {
        BRMHttpClient httpClient = new BRMHttpClient();
        Map<String, Object> params = new HashMap<>();
        params.put("qt", "question_type");
        // Sent as a POST with empty BRMRequestParams and qt=question_type in the map.
        httpClient.post(new BRMHttpRequest(BRMUrlDefine.MAIN_URL, new BRMRequestParams(), params), new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int statusCode, JSONObject response) {
                Log.d("getReportType: ", response.toString());
                try {
                    // A missing errno throws, and the catch below only prints the stack trace, so
                    // the grids stay empty.
                    if (response.getInt("errno") == 0) {
                        parseResponse(response);
                        // The grids are tagged 0, 1 and 2, matching the three backgrounds and
                        // type_level values in the adapter.
                        initListViewAndAdapter(busTypeList, busTypes, 0);
                        initListViewAndAdapter(subwayTypeList, subwayTypes, 1);
                        initListViewAndAdapter(appTypeList, appTypes, 2);

                    } else {
                        BRMToast.showToast(getActivity(), "报错类型初请求失败");
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int statusCode, Throwable error, Object response) {
                try {
                    // Network failures are only logged through MTJUtils under a question_type/
                    // prefix; the user sees nothing.
                    MTJUtils.logNetworkError(getActivity(), "question_type/" + error.toString());
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void parseResponse(JSONObject response) {
        try {
            // Lists are replaced rather than cleared. If the bus, subway or app array is missing,
            // getJSONArray throws before any list is filled, so all three stay empty and the
            // feedback entry is not added.
            busTypes = new ArrayList<>();
            subwayTypes = new ArrayList<>();
            appTypes = new ArrayList<>();
            JSONObject content = response.getJSONObject("content");
            JSONArray bus = content.getJSONArray("bus");
            JSONArray subway = content.getJSONArray("subway");
            JSONArray app = content.getJSONArray("app");
            initTypesList(bus, busTypes);
            initTypesList(subway, subwayTypes);
            initTypesList(app, appTypes);
            // An extra app entry with status 1 passes the coming-soon check, and its type "0"
            // routes the click to ReportListPage instead of ReportInfoPage.
            appTypes.add(new TypeItem("0", "我的反馈记录", 1));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private void initTypesList(JSONArray jsonArray, List<TypeItem> typeItems) {
        try {
            // A malformed element ends the loop, keeping the elements parsed before it and
            // skipping the rest of that array.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                String type = json.getString("type");
                String title = json.getString("title");
                int status = json.getInt("status");
                TypeItem typeItem = new TypeItem(type, title, status);
                typeItems.add(typeItem);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * One grid cell: type is the server id, where "0" selects the feedback-record list; content is
     * the label; status 0 makes the cell show the coming-soon dialog.
     */
    public class TypeItem {
        public String type;
        public String content;
        public int status;
        public TypeItem(String type, String content, int status) {
            this.type = type;
            this.content = content;
            this.status = status;
        }
    }

    /**
     * Binds one grid's TypeItems to cells; its type field, 0 to 2, picks the background and the
     * type_level sent on to ReportInfoPage.
     */
    public class CheckTypeAdapter extends RecyclerView.Adapter<CheckTypeAdapter.ViewHolder> {
        private List<TypeItem> list = null;
        private Context context;
        private int type = 0;

        public CheckTypeAdapter(List<TypeItem> list, Context context, int type){
            this.list = list;
            this.context = context;
            this.type = type;
        }

        @Override
        public CheckTypeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_checktype , parent , false);

            return new ViewHolder(view);
        }
        @Override
        public void onBindViewHolder(CheckTypeAdapter.ViewHolder holder, int position) {
            /**
             * 绑定数据和点击监听
             */
            holder.setData(list.get(position));

        }
        @Override
        public int getItemCount() {
            return list.size();
        }
        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView textView;
            public ViewHolder(View itemView) {
                super(itemView);
                textView = (TextView)itemView.findViewById(R.id.type_title);
            }

            public void setData(TypeItem text) {
                textView.setText(text.content);
                // Any type outside 0 to 2 keeps the background from the item layout.
                switch (type) {
                    case 0:
                        textView.setBackgroundResource(R.drawable.report_type_bg);
                        break;
                    case 1:
                        textView.setBackgroundResource(R.drawable.report_type_bg2);
                        break;
                    case 2:
                        textView.setBackgroundResource(R.drawable.report_type_bg3);
                        break;
                    default:
                }
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only status 0 blocks navigation; every other status value goes through
                        // to a page.
                        if(text.status == 0){
                            new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("功能即将上线").setNegativeButton("关闭",null).create().show();
                            return;
                        }
                        // Any type other than "0" opens ReportInfoPage with the id, label and grid
                        // level as arguments.
                        if (!text.type.equals("0")) {
                            ReportInfoPage reportNewPage = new ReportInfoPage();
                            Bundle bundle = new Bundle();
                            bundle.putString("type_id", text.type);
                            bundle.putString("type_title", text.content);
                            bundle.putInt("type_level", type);
                            reportNewPage.setArguments(bundle);
                            ((BRMBasePage) getParentFragment()).start(reportNewPage);
                        } else {
                            ReportListPage reportNewPage = new ReportListPage();
                            ((BRMBasePage) getParentFragment()).start(reportNewPage);
                        }
                    }
                });
            }
        }
    }
}

/*
 * Shows the user's submitted error reports as a paged list filtered by an upload-date range, with
 * totals for report count and score. onCreateView wires the views, sets both dates to today and
 * fetches page 1. Picking an end date, pulling to refresh, or scrolling to the footer calls
 * getReportList, which posts to MAIN_URL. Each current reply goes through parseRespose, which
 * appends rows to reportModeList and may clear isHasNextPage, and then through initViewData, which
 * redraws. reportModeList is the one list shared with ReportListAdapter, and isHasNextPage also
 * decides whether the adapter shows a trailing progress row.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的页面 - 报错列表页
 */

public class ReportListPage extends BRMBasePage {

    /**
     * Rows requested per page. A reply with fewer rows than this marks the last page: 7 rows on
     * page 3 means there is no page 4.
     */
    private final static int PAGE_SIZE = 20;
    private RecyclerView report_list;
    private SwipeRefreshLayout report_list_refresh_layout;
    private TextView report_startTime, report_endTime;
    private LinearLayoutManager layoutManager;
    private ReportListAdapter reportListAdapter;
    /**
     * Created once in onCreateView and handed to the adapter, so clearing or appending here
     * changes what the adapter shows after notifyDataSetChanged.
     */
    private List<ReportMode> reportModeList;
    /**
     * Each successful page reply replaces these totals rather than adding to them, and optInt
     * turns a missing key into 0.
     */
    private int all_score = 0;
    private int all_num = 0;
    private TextView report_allnum, report_allScore;
    /**
     * Starts true and is reset to true whenever the list restarts at page 1. parseRespose sets it
     * false on a short page, which stops scroll loading and also drops the footer row.
     */
    private boolean isHasNextPage = true;
    private int currentPage = 1;
    /**
     * Index of the last visible row. It is refreshed on every scroll event and read when scrolling
     * stops.
     */
    private int mLastVisibleItem = 0;
    /**
     * Set on each paged request and cleared only by the reply matching requestSeq, so a second
     * scroll-triggered load cannot start while one is pending.
     */
    private boolean isLoading = false;
    /**
     * Counter stamped onto each paged request. Only the reply whose stamp equals the latest value
     * is applied.
     */
    private int requestSeq = 0;
    /**
     * Dates in yyyy-MM-dd form. If either one is empty, the range filter is left out of the
     * request.
     */
    private String startTime ="";
    private String endTime ="";

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_list_page, container, false);
        BRMTitleBar titleBar = (BRMTitleBar) view.findViewById(R.id.task_list_title_bar);
        titleBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                onBackPressedSupport();
            }
        });
        report_list = (RecyclerView) view.findViewById(R.id.report_list);
        report_list_refresh_layout = (SwipeRefreshLayout) view.findViewById(R.id.report_list_refresh_layout);
        report_startTime = (TextView) view.findViewById(R.id.report_starttime);
        report_endTime = (TextView) view.findViewById(R.id.report_endtime);
        report_allnum = (TextView) view.findViewById(R.id.all_report_num);
        report_allScore = (TextView) view.findViewById(R.id.all_report_score);

        reportModeList = new ArrayList<>();
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        report_list.setLayoutManager(layoutManager);
        reportListAdapter = new ReportListAdapter(reportModeList, getActivity());
        report_list.setAdapter(reportListAdapter);

        // Both bounds default to today, so the first load covers only reports uploaded today.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        startTime = simpleDateFormat.format(new Date());
        endTime = simpleDateFormat.format(new Date());
        report_startTime.setText(startTime);
        report_endTime.setText(endTime);

        // The first load asks for page 1 and sets requestSeq to 1.
        getReportList(startTime,endTime,currentPage);

        // Both pickers always open on the date captured here, not on the last date picked.
        Calendar myCalendar = Calendar.getInstance();
        myCalendar.setTime(new Date());
        int year = myCalendar.get(Calendar.YEAR);
        int month = myCalendar.get(Calendar.MONTH);
        int day = myCalendar.get(Calendar.DAY_OF_MONTH);

        report_startTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // DatePicker months run 0 to 11, hence the +1; monthOfYear 2 with day 5
                        // gives the -03-05 part.
                        String text = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                        startTime = text;

                        report_startTime.setText(startTime);
                        // Only the end label is blanked. endTime keeps its old value, and nothing
                        // reloads until an end date is picked, which then fetches with the new
                        // start.
                        report_endTime.setText("");
                    }
                }, year,month,day).show();


            }
        });
        report_endTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        String text = String.format("%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
                        endTime = text;
                        report_endTime.setText(endTime);
                        // Restarting at page 1 needs the paging state reset and the shared list
                        // emptied first, because replies append rather than replace.
                        isHasNextPage = true;
                        currentPage=1;
                        reportModeList.clear();
                        reportListAdapter.notifyDataSetChanged();
                        getReportList(startTime,endTime,currentPage);
                    }
                }, year,month,day).show();
            }
        });

        report_list_refresh_layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // This is the same reset as after picking an end date. The spinner stops when the
                // matching reply arrives.
                isHasNextPage = true;
                currentPage = 1;
                reportModeList.clear();
                reportListAdapter.notifyDataSetChanged();
                getReportList(startTime, endTime, currentPage);
            }
        });

        report_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Fires only when scrolling stops with the last adapter row in view. With 20 rows
                // and more pages pending, getItemCount is 21, so when index 20 (the footer) is
                // visible, 20+1 == 21 and page 2 is requested.
                if (newState ==RecyclerView.SCROLL_STATE_IDLE && (mLastVisibleItem+1 ==reportListAdapter.getItemCount())){
                    if (isHasNextPage && !isLoading) {
                        // The page number is advanced before the request is sent.
                        currentPage++;
                        loadNextPage();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                mLastVisibleItem = layoutManager.findLastVisibleItemPosition();
            }
        });
        return view;
    }

    private void loadNextPage() {
        getReportList(startTime,endTime,currentPage);

    }

    /**
     * Posts one page request with qt, an optional upload_time, page and page_size. Bumping
     * requestSeq first makes every older pending reply stale. For example, page 2 goes out with
     * seq 2, then a refresh sends seq 3; when page 2's reply arrives, 2 != 3 and it returns early
     * instead of appending to the emptied list.
     */
    public void getReportList(String starttime, String endtime, int page) {
        BRMHttpClient httpClient = new BRMHttpClient();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qt", "my_information_upload");

        if (!(starttime.isEmpty() || endtime.isEmpty())) {
            // The range is sent as the two dates joined by a comma, start first.
            params.put("upload_time", starttime + "," + endtime);
        }
        params.put("page", ""+page);
        params.put("page_size", ""+PAGE_SIZE);
        isLoading = true;
        final int seq = ++requestSeq;

        BRMRequestParams brmRequestParams = new BRMRequestParams();
        BRMHttpRequest brmHttpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, brmRequestParams, params);
        httpClient.post(brmHttpRequest, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int code, JSONObject obj) {
                // A stale reply leaves isLoading and the spinner to the current request.
                if (seq != requestSeq) {
                    return;
                }
                isLoading = false;
                // The spinner is stopped on every current reply, whether it succeeds or fails.
                report_list_refresh_layout.setRefreshing(false);
                Log.d("getReportType: ", obj.toString());
                try {
                    // Only errno 0 counts as success. A missing or non-integer errno throws into
                    // the catch below, so nothing is appended or redrawn.
                    int error = obj.getInt("errno");
                    if (error == 0) {
                        parseRespose(obj);
                        // Redrawing after parsing makes the new rows and the totals appear
                        // together.
                        initViewData();

                    } else {
                        BRMToast.showToast(getActivity(), "报错类型初请求失败");
                    }
                } catch (Exception e) {
                    report_list_refresh_layout.setRefreshing(false);
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int i, Throwable throwable, Object o) {
                if (seq != requestSeq) {
                    return;
                }
                isLoading = false;
                report_list_refresh_layout.setRefreshing(false);
                try {
                    // Network failures are only logged for statistics. The list keeps what it had
                    // and no toast is shown.
                    MTJUtils.logNetworkError(getActivity(), "my_information_upload/" + throwable.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
    /**
     * Requests the report list with only qt: no date range, no paging, and requestSeq and
     * isLoading are left untouched, so its reply is always applied. Parsed rows are appended to
     * whatever the list already holds.
     */
    public void getReportList() {
        BRMHttpClient httpClient = new BRMHttpClient();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("qt", "my_information_upload");

        BRMRequestParams brmRequestParams = new BRMRequestParams();
        BRMHttpRequest brmHttpRequest = new BRMHttpRequest(BRMUrlDefine.MAIN_URL, brmRequestParams, params);
        httpClient.post(brmHttpRequest, new BRMHttpResponseHandler() {
            @Override
            protected void onSuccess(int code, JSONObject obj) {
                report_list_refresh_layout.setRefreshing(false);
                Log.d("getReportType: ", obj.toString());
                try {
                    int error = obj.getInt("errno");
                    if (error == 0) {
                        parseRespose(obj);
                        initViewData();

                    } else {
                        BRMToast.showToast(getActivity(), "报错类型初请求失败");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onFailure(int i, Throwable throwable, Object o) {
                report_list_refresh_layout.setRefreshing(false);
                try {
                    MTJUtils.logNetworkError(getActivity(), "my_information_upload/" + throwable.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public boolean onBackPressedSupport() {
        // Ends the page through finish and returns true so the back press counts as handled. The
        // title-bar back button also routes here.
        this.finish();
        return true;
    }

    /**
     * reportModeList is the same list the adapter was built with. notifyDataSetChanged redraws
     * every row, including any change to the footer.
     */
    private void initViewData() {
        reportListAdapter.list = reportModeList;
        reportListAdapter.notifyDataSetChanged();
        report_allnum.setText("" + all_num);
        report_allScore.setText("" + all_score);
    }

    /**
     * Appends each object in content as one row, in reply order. Any exception is printed and
     * swallowed, and isHasNextPage is then left unchanged. A missing content array adds nothing; a
     * failure mid-loop keeps the rows already added.
     */
    private void parseRespose(JSONObject jsonObject) {
        try {
            JSONArray items = jsonObject.getJSONArray("content");
            all_num = jsonObject.optInt("all_num");
            all_score = jsonObject.optInt("all_score");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ReportMode reportMode = resultReportMode(item);
                reportModeList.add(reportMode);
            }
            if (items.length() < PAGE_SIZE) {
                isHasNextPage = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads fields in order. A missing key yields an empty string, or 0 for status.
     */
    private ReportMode resultReportMode(JSONObject jsonObject) {
        ReportMode mode = new ReportMode();
        try {
            mode.report_id = jsonObject.optString("id");
            mode.reportCity = jsonObject.optString("city_name");
            // Joins the two question types with a dash. If both keys are missing, the text is just
            // the dash.
            mode.report_type = jsonObject.optString("first_question_type") +"—"+jsonObject.optString("second_question_type");
            mode.report_line = jsonObject.optString("line_name");
            mode.report_station = jsonObject.optString("station_name");
            mode.report_score = jsonObject.optString("score");
            mode.report_time = jsonObject.optString("upload_time");
            mode.audit_note = jsonObject.optString("audit_note");
            mode.status = jsonObject.optInt("status");

        } catch (Exception e) {
            e.printStackTrace();
        }

        return mode;
    }

    /**
     * Binds reportModeList rows, plus a trailing progress row while more pages may exist.
     */
    public class ReportListAdapter extends RecyclerView.Adapter<ReportListAdapter.ViewHolder> {
        private List<ReportMode> list;
        private Context context;
        private int TYPE_NEXT = 1;
        private int TYPE_CONTENT = 2;

        public ReportListAdapter(List<ReportMode> list, Context context) {
            this.list = list;
            this.context = context;
        }

        @Override
        public int getItemViewType(int position) {
            // Position list.size() is one past the last data row. It exists only as the footer
            // that getItemCount counts.
            if (position == list.size()) {
                return TYPE_NEXT;
            } else {
                return TYPE_CONTENT;
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ViewHolder viewHolder;
            if (viewType == TYPE_CONTENT) {
                View view = LayoutInflater.from(context).inflate(R.layout.item_report, parent, false);
                viewHolder = new ViewHolder(view, viewType);
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.item_progress, parent, false);
                viewHolder = new ViewHolder(view, viewType);

            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Footer holders have no text views looked up, so only content rows are filled.
            if (getItemViewType(position) == TYPE_CONTENT) {
                holder.setData(list.get(position));
            }

        }

        @Override
        public int getItemCount() {
            // An empty list shows no footer even when more pages may exist. For example, 0 rows
            // gives 0; 20 rows with more pages gives 21; 12 rows on the last page gives 12.
            if (isHasNextPage) {
                //多一个底部进度条
                if (list.size() == 0) {
                    return list.size();
                } else {
                    return list.size() + 1;
                }

            } else {
                return list.size();
            }

        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView reportId, reportType, reportLine, reportCity, reportStation, reportScore, reportTime, reportMemo, reportState;
            public LinearLayout stationLl, lineLl;

            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                // Footer holders keep every view field null; only the item_report views are looked
                // up.
                if (viewType == TYPE_CONTENT) {
                    reportId = (TextView) itemView.findViewById(R.id.report_id);
                    reportType = (TextView) itemView.findViewById(R.id.report_type);
                    reportLine = (TextView) itemView.findViewById(R.id.report_line);
                    reportCity = (TextView) itemView.findViewById(R.id.report_city);
                    reportStation = (TextView) itemView.findViewById(R.id.report_station);
                    reportScore = (TextView) itemView.findViewById(R.id.report_score);
                    reportTime = (TextView) itemView.findViewById(R.id.report_time);
                    reportMemo = (TextView) itemView.findViewById(R.id.report_memo);
                    reportState = (TextView) itemView.findViewById(R.id.report_state);
                    stationLl = (LinearLayout) itemView.findViewById(R.id.station_ll);
                    lineLl = (LinearLayout) itemView.findViewById(R.id.line_ll);

                }
            }


            public void setData(ReportMode reportMode) {
                reportId.setText(reportMode.report_id);
                reportCity.setText(reportMode.reportCity);
                reportType.setText(reportMode.report_type);
                // The line, station and audit-note rows are hidden when their value is empty.
                // Visibility is set in both branches because holders are reused for other reports.
                if (!reportMode.report_line.isEmpty()) {
                    lineLl.setVisibility(View.VISIBLE);
                    reportLine.setText(reportMode.report_line);
                } else {
                    lineLl.setVisibility(View.GONE);
                }
                if (!reportMode.report_station.isEmpty()) {
                    stationLl.setVisibility(View.VISIBLE);
                    reportStation.setText(reportMode.report_station);
                } else {
                    stationLl.setVisibility(View.GONE);
                }
                reportScore.setText(reportMode.report_score);
                reportTime.setText(reportMode.report_time);
                if (!reportMode.audit_note.isEmpty()) {
                    reportMemo.setVisibility(View.VISIBLE);
                    reportMemo.setText(reportMode.audit_note);
                } else {
                    reportMemo.setVisibility(View.GONE);
                }
                // Status 1 to 4 picks the state text and a matching color for both state and
                // score. Any other status leaves the state text and colors as set by the layout or
                // by an earlier binding of this reused holder.
                switch (reportMode.status) {
                    case 1:
                        reportState.setText("审核中");
                        reportState.setTextColor(Color.parseColor("#F59A23"));
                        reportScore.setTextColor(Color.parseColor("#F59A23"));
                        break;
                    case 2:
                        reportState.setText("已采纳，无任务下发");
                        reportState.setTextColor(Color.parseColor("#86C832"));
                        reportScore.setTextColor(Color.parseColor("#86C832"));
                        break;
                    case 3:
                        reportState.setTextColor(Color.parseColor("#86C832"));
                        reportScore.setTextColor(Color.parseColor("#86C832"));
                        reportState.setText("已采纳，任务已下发");
                        break;
                    case 4:
                        reportState.setTextColor(Color.parseColor("#D9001B"));
                        reportScore.setTextColor(Color.parseColor("#D9001B"));
                        reportState.setText("未采纳");
                        break;
                }


            }
        }
    }

    /**
     * One parsed report. Its strings are kept as the server sent them, and status selects the
     * label and colors in setData.
     */
    public class ReportMode {
        public String report_id, reportCity, report_type, report_line, report_station, report_score, report_time,audit_note;
        public int status;

    }
}

/*
 * Shows a list of task activities with four status tabs, pull-to-refresh and load-more on scroll.
 * onCreateView binds the views and the refresh listener, and initLazyView then creates the adapter
 * and the controller and makes the first request. Results come back through onAllActivitiesSuccess
 * or onAllActivitiesFail, which stop the spinners. Success hands the list to
 * TaskAdapter.updateData, which re-applies the tab that is currently selected. A tab tap only
 * filters the list already held, with no request. The refresh listener and the scroll listener
 * both use mController, which is only assigned in initLazyView.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.page;

import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.taskactivities.controller.TaskActivityController;
import com.baidu.map.busrichman.basicwork.taskactivities.model.ActivityModel;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.page.BRMBasePage;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own tab clicks and receives the controller's results through
 * AllActivitiesCallback.
 */
public class TaskActivityPage extends BRMBasePage implements View.OnClickListener, TaskActivityController.AllActivitiesCallback {

    private RecyclerView listActivities;
    SwipeRefreshLayout mSwipeRefreshLayout;
    TaskAdapter taskAdapter;

    private TaskActivityController mController;

    TextView tvAll;
    TextView tvNotStarted;
    TextView tvOngoing;
    TextView tvFinished;

    /**
     * Tags 1 to 3 match an activity whose getStatus() is one less (0 to 2); tag 0 means no
     * filtering.
     */
    public static final int ALL_ACTIVITIES_TAG = 0;
    public static final int NOT_STARTED_ACTIVITIES_TAG = 1;
    public static final int ONGOING_ACTIVITIES_TAG = 2;
    public static final int FINISHED_ACTIVITIES_TAG = 3;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_task_actvity, parent, false);

        tvAll = rootView.findViewById(R.id.tab_all_activities);
        tvNotStarted = rootView.findViewById(R.id.tab_not_started_activities);
        tvOngoing = rootView.findViewById(R.id.tab_ongoing_activities);
        tvFinished = rootView.findViewById(R.id.tab_finished_activities);

        // All four tabs share onClick, which tells them apart by view id.
        tvAll.setOnClickListener(this);
        tvNotStarted.setOnClickListener(this);
        tvOngoing.setOnClickListener(this);
        tvFinished.setOnClickListener(this);

        listActivities = rootView.findViewById(R.id.task_activity_list);
        // The scroll listener casts the layout manager to LinearLayoutManager, so it has to stay
        // of this type.
        listActivities.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        mSwipeRefreshLayout = rootView.findViewById(R.id.sr);
        mSwipeRefreshLayout.setColorScheme(R.color.swipe_color_1, R.color.swipe_color_2,
                R.color.swipe_color_3, R.color.swipe_color_4);

        // The spinner started here is stopped by onAllActivitiesSuccess or onAllActivitiesFail.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            BRMNotificationCenter.defaultCenter().postNotification("refresh_notifications", null);
            mController.refreshAllActivities();
        });

        return rootView;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        // The adapter starts empty, so getItemCount returns 1 and only the footer shows.
        taskAdapter = new TaskAdapter();
        listActivities.setAdapter(taskAdapter);
        listActivities.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Records the direction of the last onScrolled call, because onScrollStateChanged gets
            // no dy.
            private boolean isSlidingUpward = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                LinearLayoutManager LayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = LayoutManager.getItemCount();
                // totalItemCount includes the footer: with 10 activities it is 11, and paging
                // starts only when position 10, the footer, is fully visible.
                int lastVisibleItemPosition = LayoutManager.findLastCompletelyVisibleItemPosition();
                // 判断是否滚动到底部并且是向上滑动
                //加载更多, 调用上拉加载数据的方法
                if (newState == RecyclerView.SCROLL_STATE_IDLE && lastVisibleItemPosition == totalItemCount - 1 && isSlidingUpward) {

                    // With no next page, the footer switches to its end view instead of starting a
                    // request.
                    if (mController.getHasNexPage()) {
                        loadMore();
                    } else {
                        taskAdapter.setLoadState(TaskAdapter.LOADING_END);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 大于0表示正在向上滑动，小于等于0表示停止或向下滑动
                isSlidingUpward = dy > 0;
            }

            // The footer shows the loading state first, so the spinner appears while the request
            // runs; the success callback then replaces that state.
            public void loadMore() {
                taskAdapter.setLoadState(TaskAdapter.LOADING);
                mController.requestAllActivities();
            }
        });
        // The callback is registered before the first request so that the result reaches this
        // page.
        mController = new TaskActivityController(_mActivity);
        mController.setAllActivitiesCallback(this);
        // The overlay is dismissed in both the success and the failure callback.
        BRMLoadingView.getInstance().show();
        mController.requestAllActivities();
        // Highlights the All tab, which matches the adapter's default mFilterTag.
        updateTabBackground(R.id.tab_all_activities);
    }

    @Override
    public void onAllActivitiesSuccess(List<ActivityModel> activities, boolean isHasNestPage) {
        // The given list becomes the adapter's whole data set and is not appended to what it
        // already held; the current tab's filter is then applied to it.
        taskAdapter.updateData(activities);
        mSwipeRefreshLayout.setRefreshing(false);
        BRMLoadingView.getInstance().dismiss();
        // When more pages exist, LOADING_COMPLETE keeps the footer blank but in place; otherwise
        // LOADING_END shows the end view.
        if (isHasNestPage) {
            taskAdapter.setLoadState(TaskAdapter.LOADING_COMPLETE);
        } else {
            taskAdapter.setLoadState(TaskAdapter.LOADING_END);
        }
    }

    @Override
    public void onAllActivitiesFail() {
        BRMLoadingView.getInstance().dismiss();
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();
    }

    @Override
    public void onClick(View view) {
        // Each tab filters the data already held and restyles the tabs; neither step makes a
        // request.
        switch (view.getId()) {
            case R.id.tab_all_activities:
                taskAdapter.filterData(ALL_ACTIVITIES_TAG);
                updateTabBackground(R.id.tab_all_activities);
                break;
            case R.id.tab_finished_activities:
                taskAdapter.filterData(FINISHED_ACTIVITIES_TAG);
                updateTabBackground(R.id.tab_finished_activities);
                break;
            case R.id.tab_not_started_activities:
                taskAdapter.filterData(NOT_STARTED_ACTIVITIES_TAG);
                updateTabBackground(R.id.tab_not_started_activities);
                break;
            case R.id.tab_ongoing_activities:
                taskAdapter.filterData(ONGOING_ACTIVITIES_TAG);
                updateTabBackground(R.id.tab_ongoing_activities);
                break;

            default:
                break;
        }
    }

    /**
     * The chosen tab gets white text and the selected state, which its background can react to;
     * every other tab gets tab_select_color and is deselected.
     */
    private void updateTabBackground(int id) {
        int white = getActivity().getResources().getColor(R.color.white);
        int selectColor = getActivity().getResources().getColor(R.color.tab_select_color);

        tvAll.setSelected(id == R.id.tab_all_activities);
        tvAll.setTextColor(id == R.id.tab_all_activities ? white : selectColor);
        tvNotStarted.setSelected(id == R.id.tab_not_started_activities);
        tvNotStarted.setTextColor(id == R.id.tab_not_started_activities ? white : selectColor);
        tvOngoing.setSelected(id == R.id.tab_ongoing_activities);
        tvOngoing.setTextColor(id == R.id.tab_ongoing_activities ? white : selectColor);
        tvFinished.setSelected(id == R.id.tab_finished_activities);
        tvFinished.setTextColor(id == R.id.tab_finished_activities ? white : selectColor);
    }

    class TaskAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * There are only two view types, and the footer is always the last position.
         */
        private static final int TYPE_ITEM = 1;
        private static final int TYPE_FOOTER = 2;
        public static final int LOADING = 1;
        public static final int LOADING_COMPLETE = 2;
        public static final int LOADING_END = 3;

        // 上拉加载更多状态-默认为2
        private int loadState = 2;
        /**
         * allActivities keeps the very list reference passed to updateData, while
         * currentActivities is the adapter's own list that is cleared and refilled by filterData.
         */
        private List<ActivityModel> allActivities = new ArrayList<>();
        private final List<ActivityModel> currentActivities = new ArrayList<>();

        /**
         * Kept so that updateData can re-apply the tab the user last chose.
         */
        private int mFilterTag = ALL_ACTIVITIES_TAG;

        /**
         * allActivities is still empty here, so currentActivities starts empty too.
         */
        public TaskAdapter() {
            currentActivities.addAll(allActivities);
        }

        public TaskAdapter(List<ActivityModel> allActivities) {
            this.allActivities = allActivities;
            currentActivities.addAll(allActivities);
        }

        /**
         * Rebuilds currentActivities from allActivities; for example, an activity with status 1
         * gives 1 + 1 = 2 and is kept only under ONGOING_ACTIVITIES_TAG.
         */
        public void filterData(int filterTag) {
            mFilterTag = filterTag;
            currentActivities.clear();
            if (filterTag == ALL_ACTIVITIES_TAG) {
                currentActivities.addAll(allActivities);
            } else {
                for (ActivityModel activity : allActivities) {
                    if (activity.getStatus() + 1 == filterTag) {
                        currentActivities.add(activity);
                    }
                }
            }

            // Rebinds every row, including the footer.
            notifyDataSetChanged();
        }

        /**
         * Any filter the user chose survives a refresh or a load-more.
         */
        public void updateData(List<ActivityModel> activities) {
            allActivities = activities;
            filterData(mFilterTag);
        }

        //onCreateViewHolder 创建每个条目的时候调用
        //实现不同的样式。
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Stays null for an unknown type, but getItemViewType only ever returns TYPE_ITEM or
            // TYPE_FOOTER.
            RecyclerView.ViewHolder holder = null;
            if (viewType == TYPE_ITEM) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_activity, viewGroup, false);
                holder = new MyViewHolder(view);
            } else if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_refresh_footer, viewGroup, false);
                holder = new FootViewHolder(view);
            }
            return holder;
        }

        //绑定数据到itemview
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Item positions run from 0 to size - 1 because the footer takes the final slot, so
            // position indexes currentActivities directly.
            if (holder instanceof MyViewHolder) {
                ((MyViewHolder) holder).setContent(currentActivities.get(position));
            } else if (holder instanceof FootViewHolder) {
                FootViewHolder footViewHolder = (FootViewHolder) holder;
                // LOADING_COMPLETE uses INVISIBLE so the footer keeps its height; LOADING_END uses
                // GONE for the progress views and shows llEnd instead.
                switch (loadState) {
                    case LOADING: // 正在加载
                        footViewHolder.pbLoading.setVisibility(View.VISIBLE);
                        footViewHolder.tvLoading.setVisibility(View.VISIBLE);
                        footViewHolder.llEnd.setVisibility(View.GONE);
                        break;
                    case LOADING_COMPLETE: // 加载完成
                        footViewHolder.pbLoading.setVisibility(View.INVISIBLE);
                        footViewHolder.tvLoading.setVisibility(View.INVISIBLE);
                        footViewHolder.llEnd.setVisibility(View.GONE);
                        break;
                    case LOADING_END: // 加载到底
                        footViewHolder.pbLoading.setVisibility(View.GONE);
                        footViewHolder.tvLoading.setVisibility(View.GONE);
                        footViewHolder.llEnd.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;

                }
            }
        }

        @Override
        public int getItemCount() {
            // The extra 1 is the footer, so even an empty filter result shows one row.
            return currentActivities.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            //如果当前position+1 等于 数量，说明是最后一项，需要显示 尾部
            if (position + 1 == getItemCount()) {
                return TYPE_FOOTER;
            } else {
                return TYPE_ITEM;
            }
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private View view;
            private final TextView activityTitle;
            private final TextView activityStatus;
            private final TextView activityCity;
            private final TextView activityDate;

            public MyViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;
                activityTitle = itemView.findViewById(R.id.task_activity_title);
                activityStatus = view.findViewById(R.id.task_activity_status);
                activityCity = view.findViewById(R.id.task_activity_city);
                activityDate = view.findViewById(R.id.task_activity_date);
            }

            private void setContent(ActivityModel activity) {
                activityTitle.setText(activity.getTitle());
                // Appending "" turns whatever getStatusText returns into a String for setText.
                activityStatus.setText(activity.getStatusText() + "");
                // getBackground supplies a drawable resource id, which is resolved through the
                // host activity's resources.
                activityStatus.setBackground(getActivity().getResources().getDrawable(activity.getBackground()));
                activityCity.setText(activity.getCity());
                // The first ten characters of each time are shown, so both times must be at least
                // 10 characters long or substring throws.
                activityDate.setText(activity.getStartTime().substring(0, 10)
                        + " ~ " + activity.getEndTime().substring(0, 10));

                // The listener is set again on every bind, so a recycled row opens the activity it
                // now shows.
                view.setOnClickListener(view -> {
                    Bundle bundle = new Bundle();
                    // The detail page gets the activity's uuid and status as fragment arguments.
                    bundle.putString("activity_model_id", activity.getUuid());
                    bundle.putInt("activity_status", activity.getStatus());

                    ActivityDetailPage activityDetailPage = new ActivityDetailPage();
                    // The detail page is opened through the parent fragment, which must be a
                    // BRMBasePage for the cast to succeed.
                    activityDetailPage.setArguments(bundle);
                    ((BRMBasePage) getParentFragment()).start(activityDetailPage);
                });
            }
        }

        private class FootViewHolder extends RecyclerView.ViewHolder {

            ProgressBar pbLoading;
            TextView tvLoading;
            LinearLayout llEnd;

            FootViewHolder(View view) {
                super(view);
                // These three views are the ones whose visibility onBindViewHolder switches for
                // each loadState.
                pbLoading = view.findViewById(R.id.pb_loading);
                tvLoading = view.findViewById(R.id.tv_loading);
                llEnd = view.findViewById(R.id.ll_end);
            }
        }

        /**
         * 设置上拉加载状态
         *
         * @param loadState 1.正在加载 2.加载完成 3.加载到底
         */
        public void setLoadState(int loadState) {
            // Rebinds the whole list so that the footer picks up the new state.
            this.loadState = loadState;
            notifyDataSetChanged();
        }
    }
}

/*
 * Shows the tasks a user holds within one activity as a vertical list. onCreateView inflates the
 * layout, wires the title bar's back icon to close the page and attaches an empty Adapter.
 * initLazyView then shows the loading view, reads the activity id from the arguments and asks
 * TaskActivityController for the tasks. Both callbacks dismiss the loading view, and on success
 * the list goes to the adapter, which rebinds every row. The success callback uses the adapter, so
 * onCreateView must run before the request.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.page;

import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.taskactivities.controller.TaskActivityController;
import com.baidu.map.busrichman.basicwork.taskactivities.model.ActivityModel;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.page.BRMBasePage;

import java.util.ArrayList;
import java.util.List;

public class ActivityMyTasksPage extends BRMBasePage {

    BRMTitleBar titleBar;
    Adapter adapter;
    private TaskActivityController controller;
    /**
     * Read from the page arguments under "activity_model_id"; it is the only input passed to the
     * task request.
     */
    private String activityId;
    private ActivityModel model;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        rootView = inflater.inflate(R.layout.fragment_activity_my_tasks, container, false);
        titleBar = rootView.findViewById(R.id.title_my_tasks);
        ImageView back = titleBar.findViewById(R.id.title_bar_back);
        // The back icon goes through onBackPressedSupport, so the on-screen back and the system
        // back take the same path.
        back.setOnClickListener(v -> onBackPressedSupport());
        RecyclerView taskRv = rootView.findViewById(R.id.activity_my_task_rv);
        taskRv.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Starts with an empty list, so the page shows zero rows until the request succeeds.
        taskRv.setAdapter(adapter = new Adapter());
        return rootView;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

        // A single shared loading view from getInstance, shown before the request is sent.
        BRMLoadingView.getInstance().show();
        controller = new TaskActivityController(_mActivity);


        Bundle extras = getArguments();
        // Without arguments no request is made and the list stays empty.
        if (extras != null) {
            activityId = extras.getString("activity_model_id");
            controller.requestActivityMyTasks(activityId, new TaskActivityController.MyTasksCallback() {
                @Override
                public void onMyTasksSuccess(List<BRMTaskModel> taskModels) {
                    BRMLoadingView.getInstance().dismiss();
                    // Replaces the whole list; new rows are not merged with earlier data.
                    adapter.setData(taskModels);
                }

                @Override
                public void onMyTasksFail() {
                    // On failure the adapter keeps its current list, which is empty on first load.
                    BRMLoadingView.getInstance().dismiss();
                }
            });
        }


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
    public boolean onBackPressedSupport() {
        // Returning true marks the back event as handled once finish() closes the page.
        finish();
        return true;
    }

    /**
     * Keeps a reference to the list it is given rather than a copy, so later changes to that list
     * appear only after a notify call.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.TaskViewHolder> {
        private List<BRMTaskModel> taskModels;
        private int myRanking;

        public Adapter() {
            this.taskModels = new ArrayList<>();
        }

        public Adapter(List<BRMTaskModel> taskModels) {
            this.taskModels = taskModels;
        }
        /**
         * notifyDataSetChanged redraws every row, since no item-level difference is computed.
         */
        public void setData(List<BRMTaskModel> taskModels) {
            this.taskModels = taskModels;
            this.notifyDataSetChanged();
        }

        @NonNull
        @Override
        public TaskViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_task_item1, parent, false);
            return new TaskViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull Adapter.TaskViewHolder holder, int position) {
            BRMTaskModel model = taskModels.get(position);
            holder.setData(taskModels.get(position));
        }

        @Override
        public int getItemCount() {
            return taskModels.size();
        }

        /**
         * Looks up every child view once in the constructor, so setData only sets text and
         * visibility on the cached references.
         */
        public class TaskViewHolder extends RecyclerView.ViewHolder {
            public TextView btnPackInfo;
            public View itemView;
            public ImageView ivPriority;
            private TextView mTitleTV;
            private TextView mTitleTagTV;

            private TextView mSubTitle;
            private TextView mSubTitle1;
            private TextView mSubTitle2;
            private TextView mSubTitle3;

            private TextView mDistance;
            private TextView mTaskGift;
            private TextView mTaskType;
            private TextView mStationCount;
            private TextView typeString;
            private LinearLayout taskCountLL;
            private TextView mTaskActivity;
            TextView mProcess;

            public TaskViewHolder(View itemV) {
                super(itemV);
                itemView = itemV;
                mTitleTV = itemView.findViewById(R.id.task_title);
                mTitleTagTV = itemView.findViewById(R.id.task_title_tag);
                mSubTitle = itemView.findViewById(R.id.task_sub_title);
                mSubTitle1 = itemView.findViewById(R.id.task_sub_title1);
                mSubTitle2 = itemView.findViewById(R.id.task_sub_title2);
                mSubTitle3 = itemView.findViewById(R.id.task_sub_title3);
                mSubTitle = itemView.findViewById(R.id.task_sub_title);

                mDistance = itemView.findViewById(R.id.task_distance);
                mTaskGift = itemView.findViewById(R.id.task_gift);
                mTaskType = itemView.findViewById(R.id.task_type);
                mStationCount = itemView.findViewById(R.id.task_station_count);
                typeString = itemView.findViewById(R.id.type_string);
                taskCountLL = itemView.findViewById(R.id.task_count_ll);
                mTaskActivity = itemView.findViewById(R.id.task_activity_title);

                mProcess = itemView.findViewById(R.id.user_finish_task_proccess);

                ivPriority = itemView.findViewById(R.id.iv_high_priority);
            }

            /**
             * Holders are recycled across both task types, so each branch sets the visibility of
             * every view it shares with the other. For example, a station row can leave mSubTitle1
             * visible, and the bus branch must hide it again.
             */
            public void setData(BRMTaskModel taskModel) {
                // Bus-line rows put the station description in the single subtitle and show the
                // task-count row, which the station branch hides.
                if (taskModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {

                    mTitleTagTV.setVisibility(View.GONE);
                    mSubTitle1.setVisibility(View.GONE);
                    mSubTitle2.setVisibility(View.GONE);
                    mSubTitle3.setVisibility(View.GONE);

                    mTitleTV.setText(taskModel.title);
                    mSubTitle.setText(taskModel.getStationDesc());
                    mDistance.setText(taskModel.getDistanceDesc());
                    mTaskGift.setText(taskModel.getGiftDesc());
                    mTaskType.setText(taskModel.getTypeDesc());
                    mStationCount.setText(taskModel.getStopsDesc());
                    typeString.setText("公交线");
                    taskCountLL.setVisibility(View.VISIBLE);
                    // Only priority "A" shows the icon. INVISIBLE rather than GONE keeps its
                    // space, so the row does not shift. Calling equals on the literal means a null
                    // priority simply hides the icon.
                    if ("A".equals(taskModel.getTaskPriority())) {
                        ivPriority.setVisibility(View.VISIBLE);
                    } else {
                        ivPriority.setVisibility(View.INVISIBLE);
                    }
                    // TextUtils.isEmpty treats null and an empty value alike, so in either case
                    // the activity label is removed from the layout.
                    if (!TextUtils.isEmpty(taskModel.getTaskActivity())) {
                        mTaskActivity.setVisibility(View.VISIBLE);
                        mTaskActivity.setText(taskModel.getTaskActivity());
                    } else {
                        mTaskActivity.setVisibility(View.GONE);
                    }
                    // Progress text comes from the same getter for both task types.
                    mProcess.setText(taskModel.getTaskProccessDesc());
                } else if (taskModel.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                    mTitleTV.setText(taskModel.title);
                    mTitleTagTV.setVisibility(View.VISIBLE);
                    mTitleTagTV.setText(taskModel.busStationType);
                    // Lines are separated by ';'. For "12;45" the split gives two entries: the
                    // heading plus 12 goes in the main subtitle, 45 goes in mSubTitle1, and the
                    // last two rows are hidden.
                    String[] buses = taskModel.getBusStationLine().split(";");
                    // A value made only of separators, such as ";", splits into zero elements;
                    // this block is then skipped and the main subtitle is not rewritten.
                    if (buses.length >= 1) {
                        mSubTitle.setText("途经线路：" + "\n" + buses[0]);
                    }
                    if (buses.length >= 2) {
                        mSubTitle1.setVisibility(View.VISIBLE);
                        mSubTitle1.setText(buses[1]);
                    } else {
                        mSubTitle1.setVisibility(View.GONE);
                    }
                    if (buses.length >= 3) {
                        mSubTitle2.setVisibility(View.VISIBLE);
                        mSubTitle2.setText(buses[2]);
                    } else {
                        mSubTitle2.setVisibility(View.GONE);
                    }
                    // A fourth or later entry only toggles the last row's visibility; its text is
                    // not set in this method.
                    if (buses.length >= 4) {
                        mSubTitle3.setVisibility(View.VISIBLE);
                    } else {
                        mSubTitle3.setVisibility(View.GONE);
                    }
                    mDistance.setText(taskModel.getDistanceDesc());
                    mTaskGift.setText(taskModel.getGiftDesc());
                    mTaskType.setText(taskModel.getTypeDesc());
                    mStationCount.setText(taskModel.getStopsDesc());
                    typeString.setText("公交站");
                    // Station rows have no task count, so that row is hidden.
                    taskCountLL.setVisibility(View.GONE);
                    if ("A".equals(taskModel.getTaskPriority())) {
                        ivPriority.setVisibility(View.VISIBLE);
                    } else {
                        ivPriority.setVisibility(View.INVISIBLE);
                    }
                    if (!TextUtils.isEmpty(taskModel.getTaskActivity())) {
                        mTaskActivity.setVisibility(View.VISIBLE);
                        mTaskActivity.setText(taskModel.getTaskActivity());
                    } else {
                        mTaskActivity.setVisibility(View.GONE);
                    }
                    mProcess.setText(taskModel.getTaskProccessDesc());
                }
            }


        }
    }
}

/*
 * Binds task models into a RecyclerView where each row is either a single task or a task pack,
 * chosen by whether the model's packId is zero. Single rows fill their fields according to task
 * kind: bus line, bus station or subway. Their claim button runs a chain of checks (real-name
 * status, adulthood, bus-rule training) before handing the click to the registered
 * TaskItemClickListener. Pack rows own a nested BRMTaskListAdapter and BRMTaskListController: one
 * button expands or collapses the pack's tasks, and another claims the whole pack, removing it
 * from this list on success. Each pack holder copies the listener into its nested adapter when the
 * holder is built, so a listener set later does not reach those nested adapters. A divider
 * decoration adds bottom space after the last row.
 */
package com.baidu.map.busrichman.basicwork.tasklist.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListController;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMRecyclerViewAdapter;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.storage.SP;

/**
 * Rows come from the base adapter's mData. The position given to onBindBRMViewHolder and
 * getViewType indexes mData directly, while claim clicks report getRealPosition of the holder
 * instead.
 */
public class BRMTaskListAdapter extends BRMRecyclerViewAdapter<BRMTaskModel> {
    /**
     * View-type codes returned by getViewType and tested in onCreateBRMViewHolder, the holder
     * constructor and onBindBRMViewHolder. TYPE_ITEM means packId is 0, and TYPE_GROUP means any
     * other packId.
     */
    private static final int TYPE_ITEM = 101;
    private static final int TYPE_GROUP = 102;
    private static final int remindViewID = 10001;
    private static final int sortTabID = 10002;
    /**
     * Receives claim, detail, training and real-name callbacks. When it is null, clicks on
     * single-task rows are ignored. Its current value is copied into each pack holder's nested
     * adapter when that holder is constructed.
     */
    private TaskItemClickListener mItemClickListener;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Keeps the context for dialogs, toasts and holders, and builds one inflater that is reused
     * for every row layout.
     */
    public BRMTaskListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateBRMViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if (viewType == TYPE_ITEM) {
            view = mInflater.inflate(R.layout.view_task_item, viewGroup, false);
        } else {
            view = mInflater.inflate(R.layout.view_task_item_group, viewGroup, false);
        }
        return new TaskViewHolder(view, viewType, mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderHolder(ViewGroup viewGroup, View view) {
        //这是一个ViewHolder
        return new RemindViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterHolder(ViewGroup viewGroup, View view) {
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindBRMViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final BRMTaskModel model = mData.get(position);
        if (getViewType(position) == TYPE_ITEM) {
            final TaskViewHolder taskHolder = (TaskViewHolder) viewHolder;
            taskHolder.setData(mData.get(position));
            taskHolder.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Checks run in a fixed order: real-name auth, then adulthood, then bus-rule
                    // training for bus-line tasks only. The first failing check shows its dialog
                    // and stops, so only a user who passes every check reaches the claim callback.
                    if (mItemClickListener != null) {
                        BRMAccountModel.getInstance().getIdAuthStatus();
                        if (!BRMAccountModel.getInstance().isRealNameAuth()) {//跳转实名认证
                            View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_goto_auth_real_name, null);
                            // The builder makes the dialog non-cancelable, but
                            // setCanceledOnTouchOutside(true) below turns cancelable back on in
                            // Dialog. As a result, back presses and outside taps also dismiss it
                            // without calling onAuthRealName.
                            AlertDialog dialog = (new AlertDialog.Builder(mContext)).setView(dialogView).setCancelable(false).create();
                            Button btn = (Button) dialogView.findViewById(R.id.btn_enter);
                            // The dialog is closed before the callback runs.
                            btn.setOnClickListener(v -> {
                                dialog.cancel();
                                mItemClickListener.onAuthRealName();
                            });
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        } else if (!BRMAccountModel.getInstance().isAdult()) {//提示未成年不能参与
                            // Reuses the real-name dialog layout, replacing its message and button
                            // label. The button only closes the dialog, and no callback fires.
                            View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_goto_auth_real_name, null);
                            AlertDialog dialog = (new AlertDialog.Builder(mContext)).setView(dialogView).setCancelable(false).create();
                            TextView textView = (TextView) dialogView.findViewById(R.id.tv_tip_dialog_content);
                            textView.setText("感谢参与！但未成年人无法参与该活动。期待再次相遇~");
                            Button btn = (Button) dialogView.findViewById(R.id.btn_enter);
                            btn.setText("确认");
                            btn.setOnClickListener(v -> dialog.cancel());
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        } else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS && !SP.getPublic().getLearningState()) {//跳转规则培训
                            View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_goto_learning, null);
                            AlertDialog dialog = (new AlertDialog.Builder(mContext)).setView(dialogView).setCancelable(false).create();
                            Button btnCancel = (Button) dialogView.findViewById(R.id.btn_cancel);
                            Button btnEnter = (Button) dialogView.findViewById(R.id.btn_enter);
                            // Cancel only closes the dialog; only the enter button triggers
                            // onGotoLearning.
                            btnCancel.setOnClickListener(v -> dialog.cancel());
                            btnEnter.setOnClickListener(v -> {
                                        dialog.cancel();
                                        mItemClickListener.onGotoLearning();
                                    }
                            );
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();
                        } else {//跳转抢单
                            // getRealPosition is evaluated at click time from the holder, so it
                            // reflects where the row sits then rather than the position captured
                            // at bind.
                            mItemClickListener.onTaskClainClick(getRealPosition(viewHolder));
                        }
                    }
                }
            });
            // Tapping anywhere else on the row opens the detail view for the bound model, without
            // any of the account checks above.
            taskHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItemClickListener != null) {
                        mItemClickListener.onGoingNewDetail(model);
                    }
                }
            });
        } else if (getViewType(position) == TYPE_GROUP) {
            final TaskViewHolder taskViewHolder = (TaskViewHolder) viewHolder;
            taskViewHolder.setGroupData(mData.get(position));
            taskViewHolder.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Same order of checks as task rows, but without the training step. Here the
                    // adult dialog keeps the layout's own button label.
                    BRMAccountModel.getInstance().getIdAuthStatus();
                    if (!BRMAccountModel.getInstance().isRealNameAuth()) {//跳转实名认证
                        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_goto_auth_real_name, null);
                        AlertDialog dialog = (new AlertDialog.Builder(mContext)).setView(dialogView).setCancelable(false).create();
                        Button btn = (Button) dialogView.findViewById(R.id.btn_enter);
                        btn.setOnClickListener(v -> {
                            dialog.cancel();
                            mItemClickListener.onAuthRealName();
                        });
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    } else if (!BRMAccountModel.getInstance().isAdult()) {//提示未成年不能参与
                        View dialogView = LayoutInflater.from(mContext).inflate(R.layout.dialog_goto_auth_real_name, null);
                        AlertDialog dialog = (new AlertDialog.Builder(mContext)).setView(dialogView).setCancelable(false).create();
                        TextView textView = (TextView) dialogView.findViewById(R.id.tv_tip_dialog_content);
                        textView.setText("感谢参与！但未成年人无法参与该活动。期待再次相遇~");
                        Button btn = (Button) dialogView.findViewById(R.id.btn_enter);
                        btn.setOnClickListener(v -> dialog.cancel());
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    } else {//整组领取接口
                        // Claims every task in the pack at once through this holder's own
                        // controller, keyed by the model's packId.
                        taskViewHolder.brmTaskListController.requestClaimGroupTask(model.packId, new BRMTaskListController.RequestGroupinfoBack() {
                            @Override
                            public void onRequestGroupinfoBackSucess() {
                                // remove(Object) drops this model by equality rather than by
                                // position, so the right row is removed even if it has moved since
                                // bind. notifyDataSetChanged then rebinds every row.
                                mData.remove(model);
                                notifyDataSetChanged();
                                BRMToast.showToast(mContext, "领取成功");
                            }

                            @Override
                            public void onRequestGroupinfoBackErro() {
                                BRMToast.showToast(mContext, "领取失败");
                            }
                        });
                    }
                }
            });
            taskViewHolder.btnPackInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isShowPack lives on the model and is reset to collapsed whenever the pack
                    // row is rebound.
                    if (!model.isShowPack) {
                        // Expanding fetches the pack's tasks into the holder's controller. The
                        // label and the flag change only on success, so a failed request leaves
                        // the row collapsed and the next tap retries.
                        taskViewHolder.brmTaskListController.requestGroupInfo(model.packId, new BRMTaskListController.RequestGroupinfoBack() {
                            @Override
                            public void onRequestGroupinfoBackSucess() {
                                taskViewHolder.btnPackInfo.setText("点击收起详情");
                                model.isShowPack = true;
                                taskViewHolder.brmTaskListAdapter.reloadData();
                            }

                            @Override
                            public void onRequestGroupinfoBackErro() {
                                BRMToast.showToast(mContext, "请求失败");
                            }
                        });
                    } else {
                        taskViewHolder.btnPackInfo.setText("点击查看详情");
                        // Collapsing makes no request; it empties the controller's task list and
                        // reloads the nested list.
                        taskViewHolder.brmTaskListController.getTasks().clear();
                        model.isShowPack = false;
                        taskViewHolder.brmTaskListAdapter.reloadData();
                    }
                }
            });
        }
    }

    @Override
    public int getViewType(int position) {
        if (mData.get(position).packId == 0) {
            return TYPE_ITEM;
        } else {
            return TYPE_GROUP;
        }
    }

    /**
     * 创建ViewHolder
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder {
        /**
         * Hides the base holder's itemView field, but both constructors set it to the same view.
         */
        public View itemView;
        /**
         * The holder's own context. It is set only by the three-argument constructor and is used
         * to build the nested list's layout manager, adapter and controller.
         */
        private Context mContext;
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
        private TextView type_string;
        private TextView mTaskActivity;
        private LinearLayout task_count_ll;
        public Button mButton;
        /**
         * recyclerView, brmTaskListAdapter, btnPackInfo and brmTaskListController are assigned
         * only for pack holders; task holders leave them null.
         */
        private RecyclerView recyclerView;
        public BRMTaskListAdapter brmTaskListAdapter;
        public ImageView ivPriority;
        public TextView btnPackInfo;
        public BRMTaskListController brmTaskListController;

        /**
         *
         * @param itemView 子布局
         * @param viewType 业务id
         */
        public TaskViewHolder(View itemView,int viewType,Context context) {
            super(itemView);
            this.itemView = itemView;
            mContext = context;
            // The two layouts share some ids but not all. The title tag and extra subtitle lines
            // exist only for task rows, and the pack button and nested list only for pack rows. So
            // setData needs a task holder and setGroupData needs a pack holder, which
            // onBindBRMViewHolder ensures by testing the same view type.
            if (viewType == TYPE_ITEM) {
                mTitleTV = (TextView) itemView.findViewById(R.id.task_title);
                mTitleTagTV = (TextView) itemView.findViewById(R.id.task_title_tag);
                mSubTitle = (TextView) itemView.findViewById(R.id.task_sub_title);
                mSubTitle1 = (TextView) itemView.findViewById(R.id.task_sub_title1);
                mSubTitle2 = (TextView) itemView.findViewById(R.id.task_sub_title2);
                mSubTitle3 = (TextView) itemView.findViewById(R.id.task_sub_title3);
                mDistance = (TextView) itemView.findViewById(R.id.task_distance);
                mTaskGift = (TextView) itemView.findViewById(R.id.task_gift);
                mTaskType = (TextView) itemView.findViewById(R.id.task_type);
                mStationCount = (TextView) itemView.findViewById(R.id.task_station_count);
                type_string = (TextView) itemView.findViewById(R.id.type_string);
                mButton = (Button) itemView.findViewById(R.id.task_btn);
                task_count_ll = (LinearLayout) itemView.findViewById(R.id.task_count_ll);
                ivPriority = (ImageView) itemView.findViewById(R.id.iv_high_priority);
                mTaskActivity = (TextView) itemView.findViewById(R.id.task_activity_title);
            } else {
                mTitleTV = (TextView) itemView.findViewById(R.id.pack_name);
                mSubTitle = (TextView) itemView.findViewById(R.id.task_sub_title);
                mDistance = (TextView) itemView.findViewById(R.id.task_distance);
                mTaskGift = (TextView) itemView.findViewById(R.id.task_gift);
                mTaskType = (TextView) itemView.findViewById(R.id.task_type);
                mStationCount = (TextView) itemView.findViewById(R.id.task_station_count);
                type_string = (TextView) itemView.findViewById(R.id.type_string);
                mButton = (Button) itemView.findViewById(R.id.task_btn);
                task_count_ll = (LinearLayout) itemView.findViewById(R.id.task_count_ll);
                btnPackInfo = (TextView) itemView.findViewById(R.id.btn_pack_info);
                ivPriority = (ImageView) itemView.findViewById(R.id.iv_high_priority);
                recyclerView = (RecyclerView) itemView.findViewById(R.id.task_list_recyclerview);
                recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
                // Each pack holder gets its own adapter and controller, so expanded tasks and
                // requests belong to the holder rather than to a particular pack.
                brmTaskListAdapter = new BRMTaskListAdapter(this.mContext);
                // mItemClickListener here is the outer adapter's field, read once at construction.
                brmTaskListAdapter.setOnItemClickListener(mItemClickListener);
                brmTaskListController = new BRMTaskListController(mContext);
                // The controller is the nested adapter's data source, which is why clearing its
                // tasks and then calling reloadData empties the nested list.
                brmTaskListAdapter.setDataSource(brmTaskListController);
                recyclerView.setAdapter(brmTaskListAdapter);
                mTaskActivity = (TextView) itemView.findViewById(R.id.task_activity_title);
            }
        }

        /**
         * Looks up only the task-row views, with no context, priority icon or nested list.
         */
        public TaskViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            mTitleTV = (TextView) itemView.findViewById(R.id.task_title);
            mTitleTagTV = (TextView) itemView.findViewById(R.id.task_title_tag);
            mSubTitle = (TextView) itemView.findViewById(R.id.task_sub_title);
            mSubTitle1 = (TextView) itemView.findViewById(R.id.task_sub_title1);
            mSubTitle2 = (TextView) itemView.findViewById(R.id.task_sub_title2);
            mSubTitle3 = (TextView) itemView.findViewById(R.id.task_sub_title3);
            mSubTitle = (TextView) itemView.findViewById(R.id.task_sub_title);
            mDistance = (TextView) itemView.findViewById(R.id.task_distance);
            mTaskGift = (TextView) itemView.findViewById(R.id.task_gift);
            mTaskType = (TextView) itemView.findViewById(R.id.task_type);
            mStationCount = (TextView) itemView.findViewById(R.id.task_station_count);
            type_string = (TextView) itemView.findViewById(R.id.type_string);
            mButton = (Button) itemView.findViewById(R.id.task_btn);
            task_count_ll = (LinearLayout) itemView.findViewById(R.id.task_count_ll);
            mTaskActivity = (TextView) itemView.findViewById(R.id.task_activity_title);
        }

        /**
         * Appends the terminal taken from lineFullName: the text after the last '-' with the final
         * character dropped. Example: "1路(A-B)" gives "B", so the title "1路" becomes "1路(开往B)".
         * With no '-', the start index is 0 and all but the last character is used. A '-' as the
         * last character puts the start past the end, so substring throws. An empty or null
         * lineFullName returns title unchanged.
         */
        private String getTitle(String lineFullName, String title) {
            if (TextUtils.isEmpty(lineFullName)) {
                return title;
            }
            String lastStation = lineFullName.substring(lineFullName.lastIndexOf("-") + 1, lineFullName.length() - 1);
            return String.format(title + "(开往%s)", lastStation);
        }

        /**
         * Fills pack-row views from pack-level getters. Priority "A" shows the icon; any other
         * value hides it with INVISIBLE, so the layout keeps its space. An empty activity text
         * uses GONE, which frees that line.
         */
        public void setGroupData(BRMTaskModel model) {
            mTitleTV.setText(model.packName);
            mSubTitle.setText(model.getGroupStationDesc());
            mDistance.setText(model.getDistanceDesc());
            mTaskGift.setText(model.getGiftGroupDesc());
            mTaskType.setText("任务包");
            mStationCount.setText(model.getGroupTaskCount());
            type_string.setText("任务包");
            task_count_ll.setVisibility(View.VISIBLE);
            if ("A".equals(model.getTaskPriority())) {
                ivPriority.setVisibility(View.VISIBLE);
            } else {
                ivPriority.setVisibility(View.INVISIBLE);
            }
            if (!TextUtils.isEmpty(model.getTaskActivity())) {
                mTaskActivity.setVisibility(View.VISIBLE);
                mTaskActivity.setText(model.getTaskActivity());
            } else {
                mTaskActivity.setVisibility(View.GONE);
            }
            // Together with emptying the nested adapter's own list below, this stops a recycled
            // pack holder from showing tasks fetched for a different pack.
            model.isShowPack = false;
            btnPackInfo.setText("点击查看详情");
            brmTaskListAdapter.getmData().clear();
            brmTaskListAdapter.notifyDataSetChanged();
        }

        /**
         * Each task kind sets the visibility of the views it depends on, because a recycled holder
         * may last have shown a different kind.
         */
        public void setData(BRMTaskModel model) {
            if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                mTitleTagTV.setVisibility(View.GONE);
                mSubTitle1.setVisibility(View.GONE);
                mSubTitle2.setVisibility(View.GONE);
                mSubTitle3.setVisibility(View.GONE);
                // Bus-line titles get the terminal suffix built by getTitle.
                mTitleTV.setText(getTitle(model.lineFullName, model.title));
                mSubTitle.setText(model.getStationDesc());
                mDistance.setText(model.getDistanceDesc());
                mTaskGift.setText(model.getGiftDesc());
                mTaskType.setText(model.getTypeDesc());
                mStationCount.setText(model.getStopsDesc());
                type_string.setText("公交线");
                task_count_ll.setVisibility(View.VISIBLE);
                // When the task is not claimable, the claim button keeps its layout space as
                // INVISIBLE.
                mButton.setVisibility(model.isClaim ? View.VISIBLE : View.INVISIBLE);
                if ("A".equals(model.getTaskPriority())) {
                    ivPriority.setVisibility(View.VISIBLE);
                } else {
                    ivPriority.setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(model.getTaskActivity())) {
                    mTaskActivity.setVisibility(View.VISIBLE);
                    mTaskActivity.setText(model.getTaskActivity());
                } else {
                    mTaskActivity.setVisibility(View.GONE);
                }
            } else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                mTitleTV.setText(model.title);
                mTitleTagTV.setVisibility(View.VISIBLE);
                mTitleTagTV.setText(model.busStationType);
                String busStationLine = model.getBusStationLine();
                // split drops trailing empty strings, so "1路;2路;" gives two parts. An empty line
                // string still yields one empty part, so the first subtitle shows just the prefix.
                String[] split = busStationLine.split(";");
                // All extra lines are hidden first and shown again only for the parts that exist.
                mSubTitle1.setVisibility(View.GONE);
                mSubTitle2.setVisibility(View.GONE);
                mSubTitle3.setVisibility(View.GONE);
                if (split.length >= 1) {
                    mSubTitle.setText("途经线路：\n" + split[0]);
                }
                if (split.length >= 2) {
                    mSubTitle1.setVisibility(View.VISIBLE);
                    mSubTitle1.setText(split[1]);
                }
                if (split.length >= 3) {
                    mSubTitle2.setVisibility(View.VISIBLE);
                    mSubTitle2.setText(split[2]);
                }
                // 超过三条线路时只显示第四行的占位
                if (split.length >= 4) {
                    mSubTitle3.setVisibility(View.VISIBLE);
                }
                mDistance.setText(model.getDistanceDesc());
                mTaskGift.setText(model.getGiftDesc());
                mTaskType.setText(model.getTypeDesc());
                mStationCount.setText(model.getStopsDesc());
                type_string.setText("公交站");
                // Station rows hide the count block entirely, although its text is still set.
                task_count_ll.setVisibility(View.GONE);
                mButton.setVisibility(model.isClaim ? View.VISIBLE : View.INVISIBLE);
                if ("A".equals(model.getTaskPriority())) {
                    ivPriority.setVisibility(View.VISIBLE);
                } else {
                    ivPriority.setVisibility(View.INVISIBLE);
                }
                if (!TextUtils.isEmpty(model.getTaskActivity())) {
                    mTaskActivity.setVisibility(View.VISIBLE);
                    mTaskActivity.setText(model.getTaskActivity());
                } else {
                    mTaskActivity.setVisibility(View.GONE);
                }
            } else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                BRMTaskModel.Subway subway = model.subway;
                // Gate text is appended only when subway.type is 2; otherwise the title is the
                // station name alone.
                mTitleTV.setText(subway.station_name + (model.subway.type == 2 ? model.getGates() : ""));
                mSubTitle.setText("");
                mTitleTagTV.setVisibility(View.GONE);
                mSubTitle1.setVisibility(View.GONE);
                mSubTitle2.setVisibility(View.GONE);
                mSubTitle3.setVisibility(View.GONE);
                mDistance.setText(model.getDistanceDescSw());
                mTaskGift.setText(model.getGiftSw());
                mTaskType.setText("线路");
                // A transfer_type of "0" selects getStopsString2, and any other value uses
                // getStopsString. Because equals is called on the field, transfer_type must be
                // non-null here.
                mStationCount.setText(model.subway.transfer_type.equals("0") ? model.getStopsString2() : model.getStopsString());
                type_string.setText(model.subway.getTypeString());
                task_count_ll.setVisibility(View.VISIBLE);
                mButton.setVisibility(model.isClaim ? View.VISIBLE : View.INVISIBLE);
            }

        }
    }

    /**
     * Header rows only log taps; no listener callback fires.
     */
    class RemindViewHolder extends RecyclerView.ViewHolder {
        public RemindViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BRMLog.d("RemindView click");
                }
            });
        }
    }

    //分割线
    public static class BRMTaskListDivider extends RecyclerView.ItemDecoration {
        /**
         * Attribute array used to read the theme's list divider drawable at index 0.
         */
        public static final int[] ATRRS = {android.R.attr.listDivider};
        private Drawable mDivider;
        private Context mContext;

        public BRMTaskListDivider(Context context) {
            mContext = context;
            // The TypedArray is recycled as soon as the drawable has been read from it.
            TypedArray typedArray = context.obtainStyledAttributes(ATRRS);
            mDivider = typedArray.getDrawable(0);
            typedArray.recycle();
        }


        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            int position = parent.getChildAdapterPosition(view);
            if (position == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics());
            }
        }


    }

    /**
     * Replaces the listener for this adapter's rows. Nested pack adapters keep the listener they
     * copied when their holder was built.
     */
    public void setOnItemClickListener(TaskItemClickListener listener) {
        mItemClickListener = listener;
    }

    /**
     * onTaskClainClick receives a position from getRealPosition, and the detail callbacks receive
     * the bound model. The training and real-name callbacks fire from the dialogs' enter buttons.
     */
    public interface TaskItemClickListener {
        void onTaskClainClick(int position);

        //跳转任务详情
        void onGoingDetail(BRMTaskModel model);

        //跳转新任务详情
        void onGoingNewDetail(BRMTaskModel model);

        //跳转公交培训
        void onGotoLearning();

        //跳转实名认证
        void onAuthRealName();
    }
}

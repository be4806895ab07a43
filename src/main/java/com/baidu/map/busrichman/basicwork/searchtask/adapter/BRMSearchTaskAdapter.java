/*
 * Shows task models in a list where packId 0 marks a single task row and any other packId a task
 * pack row. A single row's claim button must pass real-name, adult and, for bus tasks, learning
 * checks, each showing a dialog and stopping on failure, before the claim goes to the
 * SearchTaskAdapterListener. Pack rows pass the same identity checks, then claim the whole pack
 * through a controller in their holder and leave this list on success. Each pack holder nests
 * another adapter of this class, fed by that controller, to list the pack's tasks when expanded.
 */
package com.baidu.map.busrichman.basicwork.searchtask.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListController;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.commonUI.BRMRecyclerViewAdapter;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.storage.SP;

public class BRMSearchTaskAdapter extends BRMRecyclerViewAdapter<BRMTaskModel> {

    /**
     * View type codes returned by getViewType and tested in onCreateBRMViewHolder to pick the
     * single-task or pack layout.
     */
    private final static int TYPE_ITEM = 101;
    private final static int TYPE_GROUP = 102;

    /**
     * Used to inflate rows and dialogs and to show toasts; pack holders also pass it to their
     * nested adapter and controller.
     */
    private Context mContext;

    public BRMSearchTaskAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderHolder(ViewGroup parent, View headerView) {
        return null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterHolder(ViewGroup parent, View footerView) {
        return null;
    }

    /**
     * Any view type other than TYPE_ITEM gets the pack layout, and the holder constructor looks up
     * ids by the same test, so the inflated layout and the ids it searches always match.
     */
    @Override
    public RecyclerView.ViewHolder onCreateBRMViewHolder(ViewGroup parent, final int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        if (viewType == TYPE_ITEM) {
            view = inflater.inflate(R.layout.view_task_item, parent, false);
        } else {
            view = inflater.inflate(R.layout.view_task_item_group, parent, false);
        }
        TaskViewHolder holder = new TaskViewHolder(view, viewType, mContext);
        return holder;
    }


    @Override
    public void onBindBRMViewHolder(RecyclerView.ViewHolder holder, final int realPosition) {
        // model is captured when the row is bound and is used by the bus check and the pack
        // handlers, while the claim and detail handlers read mData at realPosition when the click
        // happens.
        final BRMTaskModel model = mData.get(realPosition);
        if (getViewType(realPosition) == TYPE_ITEM) {
            TaskViewHolder taskHolder = (TaskViewHolder) holder;
            taskHolder.setData(mData.get(realPosition));
            taskHolder.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BRMAccountModel.getInstance().getIdAuthStatus();
                    // Checks run in a fixed order: real-name, then adult, then the bus learning
                    // state. Each failing check shows its dialog and returns, so onClaimClick is
                    // reached only when every check that applies has passed.
                    if (!BRMAccountModel.getInstance().isRealNameAuth()) {
                        //未实名认证
                        View inflate = LayoutInflater.from(mContext).inflate(R.layout
                                .dialog_goto_auth_real_name, null);
                        final AlertDialog noRealNameDialog = new AlertDialog.Builder
                                (mContext).setView(inflate).setCancelable(false).create();
                        Button btnEnter = (Button) inflate.findViewById(R.id.btn_enter);
                        // Cancels the dialog first, then hands control to the listener's real-name
                        // authentication flow.
                        btnEnter.setOnClickListener(v1 -> {
                            noRealNameDialog.cancel();
                            mListener.onAuthRealName();
                        });

                        noRealNameDialog.setCanceledOnTouchOutside(true);
                        noRealNameDialog.show();
                        return;
                    }

                    if(!BRMAccountModel.getInstance().isAdult()) {
                        // Minors see the same dialog layout with its message and button label
                        // replaced; here the button only closes the dialog and nothing is claimed.
                        View inflate = LayoutInflater.from(mContext).inflate(R.layout
                                .dialog_goto_auth_real_name, null);
                        final AlertDialog noRealNameDialog = new AlertDialog.Builder
                                (mContext).setView(inflate).setCancelable(false).create();

                        TextView ivTitle = (TextView) inflate.findViewById(R.id.tv_tip_dialog_content);

                        ivTitle.setText("感谢参与！但未成年人无法参与该活动。期待再次相遇~");

                        Button btnEnter = (Button) inflate.findViewById(R.id.btn_enter);
                        btnEnter.setText("确认");
                        btnEnter.setOnClickListener(v1 -> noRealNameDialog.cancel());

                        noRealNameDialog.setCanceledOnTouchOutside(true);
                        noRealNameDialog.show();
                        return;
                    }

                    // Only bus tasks need the learning state read from public SP storage; bus
                    // station and subway tasks go straight to the claim.
                    if(BRMTaskModel.TASK_TYPE.TYPE_BUS == model.taskType) {
                        //如果是公交任务，判断学习过没
                        if(!SP.getPublic().getLearningState()) {
                            //没有进入学习过,弹出框引导进入学习
                            View view = LayoutInflater.from(mContext).inflate(R.layout
                                    .dialog_goto_learning, null);
                            final AlertDialog dgl = new AlertDialog.Builder
                                    (mContext).setView(view).setCancelable(false).create();
                            Button btnCancel = view.findViewById(R.id.btn_cancel);
                            Button btnEnter = view.findViewById(R.id.btn_enter);
                            // Cancel just closes the dialog, and enter closes it and asks the
                            // listener to open learning, so either way this click claims nothing.
                            btnCancel.setOnClickListener(v1 -> dgl.cancel());
                            btnEnter.setOnClickListener(v1 -> {
                                dgl.cancel();
                                if(null != mListener) {
                                    mListener.onGoToLearning();
                                }
                            });

                            dgl.show();
                            return;
                        }
                    }

                    //未进行限制的领取
                    if (null != mListener) {
                        mListener.onClaimClick(mData.get(realPosition));
                    }
                }
            });
            // Tapping the row outside the claim button opens the task detail; presses on the
            // button go to its own listener instead.
            taskHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != mListener) {
                        mListener.onGoDetailClick(mData.get(realPosition));
                    }
                }
            });
        } else if (getViewType(realPosition) == TYPE_GROUP) {
            // Pack rows get the same real-name and adult checks but no learning check, and they
            // claim through the holder's controller rather than the listener.
            final TaskViewHolder taskViewHolder = (TaskViewHolder) holder;
            taskViewHolder.setGroupData(mData.get(realPosition));
            taskViewHolder.mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BRMAccountModel.getInstance().getIdAuthStatus();
                    if (!BRMAccountModel.getInstance().isRealNameAuth()) {
                        //未实名认证
                        View inflate = LayoutInflater.from(mContext).inflate(R.layout
                                .dialog_goto_auth_real_name, null);
                        final AlertDialog noRealNameDialog = new AlertDialog.Builder
                                (mContext).setView(inflate).setCancelable(false).create();
                        Button btnEnter = (Button) inflate.findViewById(R.id.btn_enter);
                        btnEnter.setOnClickListener(v1 -> {
                            noRealNameDialog.cancel();
                            mListener.onAuthRealName();
                        });
                        noRealNameDialog.setCanceledOnTouchOutside(true);
                        noRealNameDialog.show();
                        return;
                    }

                    if(!BRMAccountModel.getInstance().isAdult()) {
                        View inflate = LayoutInflater.from(mContext).inflate(R.layout
                                .dialog_goto_auth_real_name, null);
                        final AlertDialog noRealNameDialog = new AlertDialog.Builder
                                (mContext).setView(inflate).setCancelable(false).create();

                        TextView ivTitle = (TextView) inflate.findViewById(R.id.tv_tip_dialog_content);

                        ivTitle.setText("感谢参与！但未成年人无法参与该活动。期待再次相遇~");

                        Button btnEnter = (Button) inflate.findViewById(R.id.btn_enter);
                        btnEnter.setText("确认");
                        btnEnter.setOnClickListener(v1 -> noRealNameDialog.cancel());

                        noRealNameDialog.setCanceledOnTouchOutside(true);
                        noRealNameDialog.show();
                        return;
                    }

                    // The claim request uses the pack's packId. On success the pack model is
                    // removed from this list with List.remove(Object) and the whole list is
                    // redrawn; on failure only a toast shows.
                    taskViewHolder.brmTaskListController.requestClaimGroupTask(model.packId,
                            new BRMTaskListController.RequestGroupinfoBack() {
                                @Override
                                public void onRequestGroupinfoBackSucess() {
                                    mData.remove(model);
                                    notifyDataSetChanged();
                                    BRMToast.showToast(BRMSearchTaskAdapter.this.mContext,
                                            "领取成功");

                                }

                                @Override
                                public void onRequestGroupinfoBackErro() {
                                    BRMToast.showToast(BRMSearchTaskAdapter.this.mContext,
                                            "领取失败");

                                }
                            });
                }
            });

            taskViewHolder.btnPackInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isShowPack is stored on the model and reset to collapsed whenever the pack
                    // row is rebound. Expanding fetches the pack's tasks first,
                    // and the label and flag change only after the request succeeds.
                    if (!model.isShowPack) {
                        taskViewHolder.brmTaskListController.requestGroupInfo(model.packId,
                                new BRMTaskListController.RequestGroupinfoBack() {
                                    @Override
                                    public void onRequestGroupinfoBackSucess() {
                                        taskViewHolder.btnPackInfo.setText("点击收起详情");
                                        // The flag flips only in the success callback, so a failed
                                        // request leaves the pack collapsed and a later tap sends
                                        // the request again.
                                        model.isShowPack = true;
                                        // The nested adapter's data source is this holder's
                                        // controller, set in the holder constructor.
                                        taskViewHolder.brmTaskListAdapter.reloadData();
                                    }

                                    @Override
                                    public void onRequestGroupinfoBackErro() {
                                        BRMToast.showToast(BRMSearchTaskAdapter.this.mContext,
                                                "请求失败");
                                    }
                                });
                    } else {
                        taskViewHolder.btnPackInfo.setText("点击查看详情");
                        // Collapsing needs no request: it empties the controller's task list,
                        // which backs the nested adapter, then reloads so the nested list shows
                        // nothing.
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
        BRMTaskModel model = mData.get(position);
        // Only a packId of exactly 0 means a single task; any other value, for example 5 or -1,
        // gives TYPE_GROUP and the pack layout.
        return model.packId == 0 ? TYPE_ITEM : TYPE_GROUP;
    }


    /**
     * Non-static inner class, so it reads the outer adapter's mListener. One class serves both
     * layouts, and the pack-only fields (btnPackInfo, recyclerView, nested adapter, controller)
     * stay null in single-task holders.
     */
    public class TaskViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        private Context mContext;
        private TextView mTitleTV;
        private TextView mSubTitle;
        private TextView mDistance;
        private TextView mTaskGift;
        private TextView mTaskType;
        private TextView mStationCount;
        public Button mButton;
        private TextView typeString;
        private RecyclerView recyclerView;
        public BRMSearchTaskAdapter brmTaskListAdapter;
        public BRMTaskListController brmTaskListController;
        public TextView btnPackInfo;
        private LinearLayout taskCountll;

        /**
         * This constructor looks up only the single-task views and leaves mContext and the pack
         * fields null; onCreateBRMViewHolder uses the three-argument constructor.
         */
        public TaskViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            mTitleTV = itemView.findViewById(R.id.task_title);
            mSubTitle = itemView.findViewById(R.id.task_sub_title);
            mDistance = itemView.findViewById(R.id.task_distance);
            mTaskGift = itemView.findViewById(R.id.task_gift);
            mTaskType = itemView.findViewById(R.id.task_type);
            mStationCount = itemView.findViewById(R.id.task_station_count);
            typeString = itemView.findViewById(R.id.type_string);
            mButton = itemView.findViewById(R.id.task_btn);
            taskCountll = (LinearLayout) itemView.findViewById(R.id.task_count_ll);
        }

        /**
         * viewType selects which ids to look up: TYPE_ITEM binds the task views, and anything else
         * binds the pack views plus a nested vertical list.
         */
        public TaskViewHolder(View itemView, int viewType, Context context) {
            super(itemView);
            this.itemView = itemView;
            mContext = context;
            if (viewType == TYPE_ITEM) {
                mTitleTV = itemView.findViewById(R.id.task_title);
                mSubTitle = itemView.findViewById(R.id.task_sub_title);
                mDistance = itemView.findViewById(R.id.task_distance);
                mTaskGift = itemView.findViewById(R.id.task_gift);
                mTaskType = itemView.findViewById(R.id.task_type);
                mStationCount = itemView.findViewById(R.id.task_station_count);
                typeString = itemView.findViewById(R.id.type_string);
                mButton = itemView.findViewById(R.id.task_btn);
                taskCountll = (LinearLayout) itemView.findViewById(R.id.task_count_ll);
            } else {
                // Pack rows take their title from pack_name instead of task_title.
                mTitleTV = itemView.findViewById(R.id.pack_name);
                mSubTitle = itemView.findViewById(R.id.task_sub_title);
                mDistance = itemView.findViewById(R.id.task_distance);
                mTaskGift = itemView.findViewById(R.id.task_gift);
                mTaskType = itemView.findViewById(R.id.task_type);
                mStationCount = itemView.findViewById(R.id.task_station_count);
                typeString = itemView.findViewById(R.id.type_string);
                mButton = itemView.findViewById(R.id.task_btn);
                taskCountll = (LinearLayout) itemView.findViewById(R.id.task_count_ll);
                btnPackInfo = itemView.findViewById(R.id.btn_pack_info);
                recyclerView = itemView.findViewById(R.id.task_list_recyclerview);
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                // Each pack holder owns its own nested adapter and controller, so two visible
                // packs keep separate task lists.
                brmTaskListAdapter = new BRMSearchTaskAdapter(mContext);
                brmTaskListController = new BRMTaskListController(context);
                // Copies the outer mListener as it is right now; a later setSearchAdapterListener
                // call does not reach nested adapters that already exist, so set the listener
                // before any rows are created.
                brmTaskListAdapter.setSearchAdapterListener(mListener);
                // The nested adapter reads its rows from this controller, which the pack detail
                // button's handlers drive.
                brmTaskListAdapter.setDataSource(brmTaskListController);
                recyclerView.setAdapter(brmTaskListAdapter);
            }
        }

        /**
         * Runs on every pack bind, resetting the model to collapsed and emptying the nested
         * adapter's data, so a recycled holder starts collapsed with an empty nested list.
         */
        public void setGroupData(BRMTaskModel model) {
            mTitleTV.setText(model.packName);
            mSubTitle.setText(model.getGroupStationDesc());
            mDistance.setText(model.getDistanceDesc());
            mTaskGift.setText(model.getGiftGroupDesc());
            mTaskType.setText("任务包");
            mStationCount.setText(model.getGroupTaskCount());
            typeString.setText("任务包");
            taskCountll.setVisibility(View.VISIBLE);
            model.isShowPack = false;
            btnPackInfo.setText("点击查看详情");
            brmTaskListAdapter.getmData().clear();
            brmTaskListAdapter.notifyDataSetChanged();
        }

        /**
         * Fills the row by task type; a task type other than bus, bus station or subway changes no
         * view.
         */
        public void setData(BRMTaskModel model) {
            if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                mTitleTV.setText(model.title);
                mSubTitle.setText(model.getStationDesc());
                mDistance.setText(model.getDistanceDesc());
                mTaskGift.setText(model.getGiftDesc());
                mTaskType.setText(model.getTypeDesc());
                mStationCount.setText(model.getStopsDesc());
                typeString.setText("公交线");
                taskCountll.setVisibility(View.VISIBLE);
                // Each branch shows the claim button only when isClaim is set. INVISIBLE keeps
                // the button's space in the layout, unlike GONE.
                mButton.setVisibility(model.isClaim ? View.VISIBLE : View.INVISIBLE);
            } else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION) {
                mTitleTV.setText(model.title);
                mSubTitle.setText(model.getBusStationLine());
                mDistance.setText(model.getDistanceDesc());
                mTaskGift.setText(model.getGiftDesc());
                mTaskType.setText(model.getTypeDesc());
                mStationCount.setText(model.getStopsDesc());
                typeString.setText("公交站");
                // Bus station rows hide the count row with GONE, which removes its space; bus and
                // subway rows show it.
                taskCountll.setVisibility(View.GONE);
                mButton.setVisibility(model.isClaim ? View.VISIBLE : View.INVISIBLE);
            } else if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY) {
                BRMTaskModel.Subway subway = model.subway;
                // Subway type 2 appends the gate text to the station name; any other type shows
                // the name alone.
                mTitleTV.setText(subway.station_name + (model.subway.type == 2 ?
                        model.getGates() : ""));
                mSubTitle.setText("");
                mDistance.setText(model.getDistanceDescSw());
                mTaskGift.setText(model.getGiftSw());
                mTaskType.setText("线路");
                // A transfer_type of "0" picks getStopsString2; any other value picks
                // getStopsString.
                mStationCount.setText(model.subway.transfer_type.equals("0") ? model.getStopsString2() : model.getStopsString());
                typeString.setText(model.subway.getTypeString());
                taskCountll.setVisibility(View.VISIBLE);
                mButton.setVisibility(model.isClaim ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Null until setSearchAdapterListener is called; the claim, detail and learning paths test it
     * for null before calling it.
     */
    private SearchTaskAdapterListener mListener;

    public void setSearchAdapterListener(SearchTaskAdapterListener listener) {
        this.mListener = listener;
    }

    /**
     * Callbacks to the hosting screen: open a task's detail, claim a task, start real-name
     * authentication, and open learning.
     */
    public interface SearchTaskAdapterListener {
        void onGoDetailClick(BRMTaskModel task);

        void onClaimClick(BRMTaskModel task);

        void onAuthRealName();

        void onGoToLearning();
    }

    // Drawable分割线
    public static class BRMTaskListDivider extends RecyclerView.ItemDecoration {
        /**
         * Attribute list for obtainStyledAttributes, reading the theme's listDivider drawable at
         * index 0.
         */
        public static final int[] ATRRS = new int[]{android.R.attr.listDivider};

        private Drawable mDivider;
        private Context mContext;

        public BRMTaskListDivider(Context context) {
            mContext = context;
            // The TypedArray is recycled as soon as the drawable has been read, as the platform
            // requires.
            final TypedArray a = context.obtainStyledAttributes(ATRRS);
            mDivider = a.getDrawable(0);
            a.recycle();
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            super.getItemOffsets(outRect, view, parent, state);
            // Only the last adapter position gets extra bottom space, added to the offset from
            // super: 8dp converted to pixels and truncated, for example 16 px at density 2.0 or 21
            // px at density 2.625 (8 × 2.625 = 21.0).
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom += (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        8, mContext.getResources().getDisplayMetrics());
            }
        }
    }
}

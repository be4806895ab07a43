/*
 * Shows a list that mixes header rows with personal-info collection rows in a RecyclerView.
 * setData swaps in a list held by the caller and refreshes the view. getItemViewType returns 0 for
 * a PersonInfoCollectHeadBean and 1 for anything else, and onCreateViewHolder maps those types to
 * the head or item layout. onBindViewHolder fills only item rows, casting each element to
 * PersonInfoCollectBean, and passes a row's jump URI to the CollectInfoListener when its link text
 * is tapped. Header rows are inflated but never bound.
 */
package com.baidu.map.busrichman.basicwork.userinfo.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.userinfo.model.PersonInfoCollectBean;
import com.baidu.map.busrichman.basicwork.userinfo.model.PersonInfoCollectHeadBean;

import java.util.List;

public class PersonInfoCollectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, and null until setData runs; getItemCount reports zero until
     * then.
     */
    private List<Object> lists;
    private Context context;
    private CollectInfoListener listener;

    public PersonInfoCollectAdapter(Context context, CollectInfoListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setData(List<Object> lists) {
        this.lists = lists;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(final int position) {
        // Every element that is not a head bean gets type 1 and is later cast to
        // PersonInfoCollectBean, so the list may only hold these two kinds.
        if (lists.get(position) instanceof PersonInfoCollectHeadBean) {
            return 0;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_persion_info_collect_head, parent, false);
            return new PersonInfoCollectHeadViewHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_persion_info_collect, parent, false);
        return new PersonInfoCollectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof PersonInfoCollectViewHolder) {
            PersonInfoCollectViewHolder holder1 = (PersonInfoCollectViewHolder)holder;
            final PersonInfoCollectBean bean = (PersonInfoCollectBean)lists.get(position);
            holder1.tvTitle.setText(bean.secondType);
            holder1.tvUsePurpose.setText(bean.usePurpose);
            holder1.tvUseScenarios.setText(bean.useScenarios);
            // A count of 3 gives "已收集3条".
            String count = String.format("已收集%d条", bean.count);
            holder1.tvCount.setText(count);
            // An empty jump URI shows "-", and the click handler below then does nothing.
            if (!TextUtils.isEmpty(bean.jumpUri)) {
                holder1.tvClick.setText("去查看>");
            }else {
                holder1.tvClick.setText("-");
            }
            // Each bind sets a new listener that replaces the one from the view's previous bean,
            // so a recycled row never opens an old URI.
            holder1.tvClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(bean.jumpUri)) {
                        listener.onCollectInfoClick(bean.jumpUri);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return lists == null ? 0 : lists.size();
    }


    class PersonInfoCollectHeadViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout llContainer;

        public PersonInfoCollectHeadViewHolder(View itemView) {
            super(itemView);
            this.llContainer = (LinearLayout)itemView.findViewById(R.id.ll_container);
        }
    }

    class PersonInfoCollectViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle;
        public TextView tvUsePurpose;
        public TextView tvUseScenarios;
        public TextView tvCount;
        public TextView tvClick;

        public PersonInfoCollectViewHolder(View itemView) {
            super(itemView);
            this.tvTitle = (TextView)itemView.findViewById(R.id.tv_title);
            this.tvUsePurpose = (TextView)itemView.findViewById(R.id.tv_use_purpose);
            this.tvUseScenarios = (TextView)itemView.findViewById(R.id.tv_use_scenarios);
            this.tvCount = (TextView)itemView.findViewById(R.id.tv_count);
            this.tvClick = (TextView)itemView.findViewById(R.id.tv_click);
        }
    }

    /**
     * Receives the non-empty jump URI of the tapped row.
     */
    public interface CollectInfoListener {
        void onCollectInfoClick(String webViewUri);
    }
}

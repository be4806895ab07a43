/*
 * Binds a list of RankingModel rows into item_ranking views for a RecyclerView and highlights the
 * row whose rank equals the user's own rank. setData swaps in a new list and rank together and
 * refreshes every row. Each holder looks up its three text views once and fills them in
 * setContent, which reads resources from the row's own context.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.adapter;

import android.content.Context;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.taskactivities.model.RankingModel;

import java.util.ArrayList;
import java.util.List;

public class RvRankingAdapter extends RecyclerView.Adapter<RvRankingAdapter.MyViewHolder> {
    private List<RankingModel> rankingList;
    private Context context;
    /**
     * Rank of the current user; any row whose getRanking() equals it gets the highlight
     * background. It stays 0 until setData is called.
     */
    private int myRanking;

    /**
     * This constructor leaves context null; setContent resolves colors from the row's own view.
     */
    public RvRankingAdapter(List<RankingModel> modelList){
        rankingList = modelList;
    }

    public RvRankingAdapter(Context context){
        this.context = context;
        // Starts with an empty list, so getItemCount returns 0 before setData.
        this.rankingList = new ArrayList<>();
    }

    public void setData(List<RankingModel> rankingList, int ranking){
        // Replaces the whole list by reference and redraws every row; no diff is computed.
        this.rankingList = rankingList;
        myRanking = ranking;
        notifyDataSetChanged();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the XML layout params apply.
        View view = LayoutInflater.from(context).inflate(R.layout.item_ranking, parent, false);
        MyViewHolder viewHolder = new MyViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        holder.setContent(rankingList.get(position));
    }

    @Override
    public int getItemCount() {
        return rankingList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private final TextView rank;
        private final TextView name;
        private final TextView passTasks;

        public MyViewHolder(View view) {
            super(view);
            this.view = view;
            rank = (TextView) view.findViewById(R.id.ranking);
            name = (TextView) this.view.findViewById(R.id.user_name);
            passTasks = (TextView) this.view.findViewById(R.id.finished_tasks_no);
        }

        private void setContent(RankingModel rankModel){
            Context context = view.getContext();
            // Numbers are turned into strings with + "" because setText(int) would treat them as
            // string resource ids.
            rank.setText(rankModel.getRanking() + "");
            // getRankingColor gives a color resource id, which is resolved to a color value here.
            rank.setTextColor(context.getResources().getColor(rankModel.getRankingColor()));
            name.setText(rankModel.getUserName());
            passTasks.setText(rankModel.getPassCount() + "");
            // Both branches set a background because holders are recycled; a highlighted row
            // reused for another rank must go back to white.
            if (rankModel.getRanking() == myRanking){
                view.setBackground(context.getResources().getDrawable(R.drawable.bg_activity_status_ongoing1));
            }else{
                view.setBackgroundColor(context.getResources().getColor(R.color.white));
            }
        }
    }
}

/*
 * A RecyclerView adapter base that places an optional header before and an optional footer after a
 * de-duplicated item list. Adapter positions shift by one when a header is present; header and
 * footer get their own view types and holders. Every other position goes to the subclass's
 * abstract create, bind and view-type methods with its data index. Data arrives through setData or
 * reloadData.
 */
package com.baidu.map.busrichman.framework.commonUI;

import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.map.busrichman.framework.debug.BRMLog;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class BRMRecyclerViewAdapter<T> extends RecyclerView.Adapter<RecyclerView
        .ViewHolder> {
    private final static String TAG="BRMRecyclerViewAdapter";
    /**
     * Reserved view types; subclasses' getViewType must return other values, since
     * onBindViewHolder skips any position whose type equals one of these.
     */
    public static final int TYPE_HEADER=122000;
    public static final int TYPE_FOTTER=122001;
    private View mHeaderView;
    private View mFooterView;
    private BRMAdaperDataSource mDataSource;
    /**
     * Hides the footer only from getItemCount; the footer view itself stays set.
     */
    protected boolean isHiddenFooterView;
    public interface BRMAdaperDataSource{
        List getData();
    }

    protected List<T> mData=new ArrayList<>();
    public void setHeaderView(View headerView) {
        mHeaderView=headerView;
        notifyDataSetChanged();
    }

    public void setFooterView(View footerView) {
        mFooterView=footerView;
        notifyDataSetChanged();
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public View getFooterView() {
        return mFooterView;
    }

    /**
     * Copies data into mData rather than keeping the caller's list, then drops duplicates and
     * refreshes everything.
     */
    protected void setData(List<T> data){
        mData.clear();
        mData.addAll(data);
        removeDuplicate(mData);
        notifyDataSetChanged();
    }

    /**
     * 集合去重
     * @param data 集合
     */
    private void removeDuplicate(List<T>data) {
        // LinkedHashSet keeps the first occurrence of each equal element in its original order,
        // e.g. [a, b, a, c] becomes [a, b, c].
        LinkedHashSet<T> set = new LinkedHashSet<>(data.size());
        set.addAll(data);
        data.clear();
        data.addAll(set);

    }

    /**
     * 数据重载；必须在主线程中调用
     */
    public void reloadData(){
        // Off the main thread, or with a null data source or null list, the call only logs an
        // error and the current data stays.
        if(Looper.myLooper()!=Looper.getMainLooper()){
            BRMLog.e(TAG,"reloadData must be call on MainLooper");
            return;
        }
        if(null==mDataSource){
            BRMLog.e(TAG,"reloadData's dataSource is null");
            return;
        }
        List<T> list=mDataSource.getData();
        if(null!=list){
            setData(list);
        }else{
            BRMLog.e(TAG,"reload data error");
        }
    }

    protected int getRealPosition(RecyclerView.ViewHolder holder){
        int pos=holder.getLayoutPosition();
        return mHeaderView !=null?pos-1:pos;
    }
    public int getRealPosition(int pos){
        // Position 0 maps to 0 even with a header; onBindViewHolder never passes a header position
        // here.
        if(pos==0)
            return 0;
        return mHeaderView !=null?pos-1:pos;
    }
    @Override
    public int getItemViewType(int position) {
        // Example with header, footer and 3 items: position 0 is the header, 1 to 3 ask
        // getViewType(0 to 2), and 4 is the footer.
        if(mHeaderView ==null&&mFooterView ==null){
            return getViewType(position);
        }
        if(position==0&&mHeaderView !=null){
            return TYPE_HEADER;
        }
        if((position==mData.size()&&mHeaderView ==null&&mFooterView !=null)
                ||(position==(mData.size()+1)&&mHeaderView !=null&&mFooterView !=null)){
            return TYPE_FOTTER;
        }
        if(mHeaderView !=null){
            return getViewType(position-1);
        }
        return getViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType==TYPE_HEADER&&null!=mHeaderView){
            return onCreateHeaderHolder(parent,mHeaderView);
        }
        if(viewType==TYPE_FOTTER&&null!=mFooterView){
            return onCreateFooterHolder(parent,mFooterView);
        }
        return onCreateBRMViewHolder(parent,viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(getItemViewType(position)==TYPE_HEADER||getItemViewType(position)==TYPE_FOTTER)
            return;
        onBindBRMViewHolder(holder,getRealPosition(position));
    }

    @Override
    public int getItemCount() {
        // Data size plus one for a header and one for a visible footer, e.g. 3 items with both
        // gives 5.
        int count=mData.size();
        if(mHeaderView !=null){
            count++;
        }
        if(mFooterView !=null&&!isHiddenFooterView){
            count++;
        }
        return count;
    }

    public abstract RecyclerView.ViewHolder onCreateHeaderHolder(ViewGroup parent,View
            headerView);
    public abstract RecyclerView.ViewHolder onCreateFooterHolder(ViewGroup parent,View
            footerView);
    public abstract RecyclerView.ViewHolder onCreateBRMViewHolder(ViewGroup parent,int viewType);
    public abstract void onBindBRMViewHolder(RecyclerView.ViewHolder holder,int position);
    public abstract int getViewType(int position);

    public void setDataSource(BRMAdaperDataSource dataSource) {
        mDataSource=dataSource;
    }
    protected int mTaskStatusTag=0;
    protected int mVerifyStatusTag=0;
    protected int mTaskTypeTag=0;
    protected int mTaskPriorityTag=0;
    protected int mTaskSortType=0;

    /**
     * Returns the live backing list, so changes made through it skip de-duplication and need their
     * own notify call.
     */
    public List<T> getmData() {
        return mData;
    }

    /**
     * Stores filter and sort tags for subclasses; no refresh is triggered.
     */
    public void setDataFilterTag(int taskStatusTag, int verifyStatusTag, int taskTypeTag,int taskPriorityTag, int taskSortType) {
        mTaskStatusTag = taskStatusTag;
        mVerifyStatusTag = verifyStatusTag;
        mTaskTypeTag = taskTypeTag;
        mTaskPriorityTag = taskPriorityTag;
        mTaskSortType = taskSortType;
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder{
        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }
}

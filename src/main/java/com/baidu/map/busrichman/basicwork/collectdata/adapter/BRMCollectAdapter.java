/*
 * Shows a horizontal strip of bus stations, building a fresh BRMStationView for each row in
 * getView. Each row is labeled with its 1-based number and name and gets the task model's collect
 * flag. Clicks on a row are forwarded with its position to the registered
 * CollectViewClickInterface. A separately tracked selected position drives getCurrentModel and the
 * photo path methods. A deleteStatus of 1 marks a station invalid, and the four scanning methods
 * work out the leading and trailing runs of invalid stations, with the last two also recording
 * firstIndex and lastIndex.
 */
package com.baidu.map.busrichman.basicwork.collectdata.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.collectdata.CollectViewClickInterface;
import com.baidu.map.busrichman.basicwork.collectdata.view.BRMCollectHandleView;
import com.baidu.map.busrichman.basicwork.collectdata.view.TextViewVertical;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel.BRMStation;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BRMCollectAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Index into mData of the current station; setStations clamps it to the list, but
     * setSelectedPosition stores any value unchecked.
     */
    public int mSelectedPosition = 0;
    /**
     * Starts as an empty list; setStations replaces the reference with the caller's list, and
     * getmData hands out this same list.
     */
    private List<BRMStation> mData = new ArrayList<>();
    private BRMTaskModel model;
    private CollectViewClickInterface collectViewClickInterface;
    /**
     * Written only by isFirstValidStation and isEndValidStation when they return true, so both
     * stay 0 until those run.
     */
    private int firstIndex = 0;
    private int lastIndex = 0;

    public BRMCollectAdapter(Context context, BRMTaskModel model) {
        this.mContext = context;
        this.model = model;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    /**
     * A null listener is ignored, so the previously registered one stays in place.
     */
    public void setCollectViewClick(CollectViewClickInterface collectViewClickInterface) {
        if (collectViewClickInterface != null) {
            this.collectViewClickInterface = collectViewClickInterface;
        }
    }

    /**
     * Returns no item; stations are read through getmData or getCurrentModel.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * One station cell, fixed at 80dp wide and full parent height; setData must run before
     * setSelected, because setSelected reads the station's deleteStatus.
     */
    public class BRMStationView extends FrameLayout {
        private BRMStation mStation;
        private TextView mStationNum;
        private TextViewVertical mStationName;
        private View mLeftLine;
        private View mRightLine;
        private View itemView;
        private BRMCollectHandleView brmCollectHandleView;
        private boolean mIsHasCollect;

        /**
         * The position is captured when the view is built, so a click reports the row index this
         * view was created for.
         */
        public BRMStationView(final Context context, final int poistion) {
            this(context);
            itemView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (collectViewClickInterface != null) {
                        collectViewClickInterface.onClick(poistion);
                    }
                }
            });
        }


        public BRMStationView(Context context) {
            super(context);
            // Converts 80dp to pixels with the display density, e.g. 80dp at density 2.0 gives
            // 160px.
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
            setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            // Inflating with attachToRoot true returns the root, so itemView is this view itself,
            // and its click listener covers the whole cell.
            itemView = LayoutInflater.from(context).inflate(R.layout.view_station_item, this, true);
            mStationNum = (TextView) itemView.findViewById(R.id.station_item_num);
            mStationName = (TextViewVertical) itemView.findViewById(R.id.station_item_name);
            mLeftLine = (View) itemView.findViewById(R.id.station_left_line);
            mRightLine = (View) itemView.findViewById(R.id.station_right_line);
            // The context is cast to BRMMainActivity, so this view can only be built with that
            // activity, and the handle view is looked up in the activity's layout.
            brmCollectHandleView = (BRMCollectHandleView) ((BRMMainActivity) context).findViewById(R.id.collect_handle_view);
        }

        /**
         * Selected cells get a 36dp number badge with text size 19, and unselected cells a 25dp
         * badge with size 14; the badge size is changed on the existing layout params object.
         */
        public void setSelected(boolean selected) {
            super.setSelected(selected);
            if (selected) {
                Resources resources = itemView.getResources();
                ViewGroup.LayoutParams stationNumLayoutParams = mStationNum.getLayoutParams();
                stationNumLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        36f, resources.getDisplayMetrics());
                stationNumLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        36f, resources.getDisplayMetrics());
                mStationNum.setTextSize(19);
                // A deleted station takes the delete style before the collect flag is checked, so
                // a station that is both deleted and collected looks deleted.
                if (mStation.deleteStatus == 1) {
                    mStationNum.setBackgroundDrawable(itemView.getContext().getResources().getDrawable(R.drawable.station_delete_style));
                    mStationNum.setTextColor(resources.getColor(R.color.white));
                    mStationName.setTextColor(resources.getColor(R.color.normal_background_color));
                } else {
                    if (mIsHasCollect) {
                        mStationNum.setBackgroundDrawable(itemView.getContext().getResources().getDrawable(R.drawable.station_large_collect_style));
                        mStationNum.setTextColor(resources.getColor(R.color.white));
                    } else {
                        mStationNum.setBackgroundDrawable(itemView.getContext().getResources().getDrawable(R.drawable.station_large_style));
                        mStationNum.setTextColor(resources.getColor(R.color.normal_green));
                    }
                    mStationName.setTextColor(resources.getColor(R.color.normal_green));
                }
            } else {
                Resources resources = itemView.getResources();
                ViewGroup.LayoutParams stationNumLayoutParams = mStationNum.getLayoutParams();
                stationNumLayoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        25f, resources.getDisplayMetrics());
                stationNumLayoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        25f, resources.getDisplayMetrics());
                if (mStation.deleteStatus == 1) {
                    mStationNum.setBackgroundDrawable(itemView.getContext().getResources().getDrawable(R.drawable.station_delete_style));
                    mStationNum.setTextColor(resources.getColor(R.color.white));
                    mStationName.setTextColor(resources.getColor(R.color.normal_background_color));
                } else {
                    if (mIsHasCollect) {
                        mStationNum.setBackgroundDrawable(itemView.getContext().getResources().getDrawable(R.drawable.station_small_collect_style));
                        mStationNum.setTextColor(resources.getColor(R.color.white));
                    } else {
                        mStationNum.setBackgroundDrawable(itemView.getContext().getResources().getDrawable(R.drawable.station_small_style));
                        mStationNum.setTextColor(resources.getColor(R.color.normal_green));
                    }
                    // Only unselected valid stations use the normal text color for the name;
                    // selected valid stations use green.
                    mStationName.setTextColor(resources.getColor(R.color.text_normal_color));
                }
                mStationNum.setTextSize(14);
            }

        }


        /**
         * IsCollect must not be null, because it is unboxed into the primitive field.
         */
        public void setData(BRMStation station, int position, Boolean IsCollect) {
            mIsHasCollect = IsCollect;
            mStation = station;
            // Shows the number 1-based, e.g. position 0 shows "1".
            mStationNum.setText((position + 1) + "");
            mStationName.setText(station.sName);
            // The connector line on the left is hidden for the first cell and the one on the right
            // for the last, so a single-item list shows neither.
            if (position == 0) {
                mLeftLine.setVisibility(INVISIBLE);
            } else {
                mLeftLine.setVisibility(VISIBLE);
            }

            if (position == mData.size() - 1) {
                mRightLine.setVisibility(INVISIBLE);
            } else {
                mRightLine.setVisibility(VISIBLE);
            }

        }

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, and no selection styling is applied here.
        BRMStationView view = new BRMStationView(mContext, position);
        BRMStation station = mData.get(position);
        view.setData(station, position, model.getIsCollect(station));
        return view;
    }

    /**
     * No bounds check: getCurrentModel returns null for an out-of-range value, but the photo
     * methods index mData directly.
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        Log.d("setSelectedPosition", position + "");
    }

    // 获得当前选中的站点对应的模型
    public BRMStation getCurrentModel() {
        if (mSelectedPosition < mData.size() && mSelectedPosition >= 0) {
            return mData.get(mSelectedPosition);
        }
        return null;
    }

    public List<BRMStation> getmData() {
        return mData;
    }

    public void setStations(List<BRMStation> stations) {
        mData = stations;
        // E.g. a selected index of 5 with a new list of 3 becomes 2; an empty list gives -1, for
        // which getCurrentModel returns null.
        if (mSelectedPosition >= mData.size())
            mSelectedPosition = mData.size() - 1;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public boolean isTaskPhoto(int position) {
        return mData.get(position).is_take_picture == 1;
    }

    /**
     * 获取当前站牌返回获得的图片名字
     */
    public String getPhotoName() {

        // Deletes the file at the path without the .png extension, if it exists, before returning
        // the same base path with .png appended.
        File file = new File(model.trackMidPicPath() + mData.get(mSelectedPosition).picture_name);
        if (file.exists()) {
            file.delete();
        }

        return model.trackMidPicPath() + mData.get(mSelectedPosition).picture_name + ".png";
    }

    /**
     * 获取当前站牌返回获得的所有图片名字
     */
    public String[] getPhotoNames() {
        // Returns an empty array when the png for the selected station is absent, otherwise a
        // one-element array with the same path getPhotoName builds.
        File file = new File(model.trackMidPicPath() + mData.get(mSelectedPosition).picture_name + ".png");
        if (!file.exists()) {
            return new String[]{};
        }


        return new String[]{model.trackMidPicPath() + mData.get(mSelectedPosition).picture_name + ".png"};
    }

    /**
     * @param index 当前所在位置（第几个）
     * @return 开始时。true:是无效站点；false：有效站点
     */
    public boolean beginInvalid(int index) {

        // Index 0 is invalid as soon as it is deleted; on an empty list this get throws.
        if (index == 0 && mData.get(index).deleteStatus == 1) {
            return true;//第0个就是无效
        }

        // A middle deleted station counts as invalid only if every station before it also lacks
        // deleteStatus 0, e.g. statuses [1,1,0] at index 1 give true and [0,1,0] give false; the
        // last index never reaches this branch.
        if (index > 0 && index < mData.size() - 1 && mData.get(index).deleteStatus == 1) {

            for (int i = 0; i < index; i++) {
                if (mData.get(i).deleteStatus == 0) {
                    return false;//前面还有一个有效站点，则index位置也为有效站点
                }

            }

            //运行到此说明前面已到头且都是无效站点，index为第一个有效站点的前一个，为无效站点
            return true;
        }


        return false;
    }


    /**
     * @param index 当前所在位置（第几个）
     * @return 结束时。true:是无效；false：有效站点
     */
    public boolean endInvalid(int index) {

        // The last station is invalid whenever it is deleted.
        if (index == mData.size() - 1 && mData.get(index).deleteStatus == 1) {
            return true;//最后一个且无效，
        }
        // A middle deleted station is invalid only if no later station has deleteStatus 0, e.g.
        // [0,1,1] at index 1 gives true; a deleted index 0 that is not last falls through to
        // false.
        if (index > 0 && index < mData.size() - 1) {
            int size = mData.size() - 1;
            if (mData.get(index).deleteStatus == 1) {
                for (int i = size; i > index; i--) {
                    if (mData.get(i).deleteStatus == 0) {
                        return false;//后面还有一个有效站点，则index位置也为有效站点
                    }

                }

                //运行到此说明后面已到头且都是无效站点，index在最后一个有效站点之后，为无效站点
                return true;
            }

        }

        return false;
    }


    /**
     * @param index 当前所在位置（第几个）
     * @return 第一个有效站点。true：是第一个；false：不是第一个
     */
    public boolean isFirstValidStation(int index) {
        // Out-of-range indexes, including every index on an empty list, return false without
        // touching the fields.
        if (index < 0 || index > mData.size() - 1) {
            return false;
        }
        boolean condition = false;
        //先判断是不是有效站点
        if (mData.get(index).deleteStatus == 0) {
            for (int i = 0; i < index; i++) {
                if (mData.get(i).deleteStatus == 0) {
                    return condition;
                }
            }
            condition = true;
        }

        if (condition == true) {
            // Only ever sets the flag to true; an earlier true flag on another station is not
            // cleared here.
            mData.get(index).isvalidFirst = true;
            firstIndex = index;
        }
        return condition;
    }

    /**
     * @param index 当前所在位置（第几个）
     * @return 最后一个有效站点。true：是最后一个；false：不是第最后一个
     */
    public boolean isEndValidStation(int index) {
        if (index < 0 || index > mData.size() - 1) {
            return false;
        }
        boolean condition = false;
        //先判断是不是有效站点
        if (mData.get(index).deleteStatus == 0) {
            int size = mData.size() - 1;
            for (int i = size; i > index; i--) {
                if (mData.get(i).deleteStatus == 0) {
                    return condition;
                }
            }
            condition = true;
        }

        if (condition == true) {
            mData.get(index).isvalidEnd = true;
            lastIndex = index;
        }
        return condition;
    }


}

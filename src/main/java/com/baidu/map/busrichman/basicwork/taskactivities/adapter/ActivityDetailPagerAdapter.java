/*
 * Serves a fixed list of pre-built pages to a ViewPager. It adds the view at a position when the
 * pager asks for it and removes it when that page is destroyed. The view itself is the key object,
 * so isViewFromObject is a plain identity check.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.adapter;

import android.content.Context;
import androidx.viewpager.widget.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * viewpager的适配器,用于作业活动详情页
 *
 */
public class ActivityDetailPagerAdapter extends PagerAdapter {

    private List<View> viewList = null;
    private Context context = null;

    public ActivityDetailPagerAdapter(List<View> viewList, Context context) {
        // The caller's list is kept by reference, so page count and content follow it, and any
        // change must be reported with notifyDataSetChanged.
        this.viewList = viewList;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A view can have only one parent, so each page has to be removed in destroyItem before it
        // can be added again.
        container.addView(viewList.get(position));
        return viewList.get(position);
    }

    @Override
    public int getCount() {
        return viewList.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(viewList.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }


}

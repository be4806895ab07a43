/*
 * Shows two guide images, one per tab, in a swipeable pager below a title bar whose back button
 * closes the page. The layout is inflated in onCreateView and the views are bound in initLazyView.
 * That method builds the pager's image views first, then links the tab bar to the pager and titles
 * the tabs by position. System back also closes the page.
 */
package com.baidu.map.busrichman.framework.page;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;

import java.util.ArrayList;
import java.util.List;

public class TipPage extends BRMBasePage {

    private BRMTitleBar mTitleBar;
    private ViewPager   viewPager;
    private TabLayout tabLayout;
    private ImageViewPageAdapter viewPagerAdapter;
    /**
     * Holds one inflated view per entry of imageids, in the same order; the adapter reads this
     * same list.
     */
    List<View> list = new ArrayList<>();

    /**
     * Array order is page order and tab order: index 0 pairs with the first tab title and index 1
     * with the second.
     */
    private int[] imageids = {
            R.drawable.line,
            R.drawable.station
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tip, container, false);
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        mTitleBar = (BRMTitleBar) getView().findViewById(R.id.web_title_bar);
        mTitleBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                finish();
            }
        });

        viewPager =(ViewPager)getView().findViewById(R.id.view_pager);
        // Must run before setupWithViewPager, because the tabs are built from the adapter this
        // sets.
        initUI();
        tabLayout = (TabLayout) getView().findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab());
        tabLayout.addTab(tabLayout.newTab());
        // Linking to a pager that has an adapter rebuilds the tabs from its page count, two here,
        // so getTabAt(0) and getTabAt(1) below are non-null.
        tabLayout.setupWithViewPager(viewPager);

        // The adapter supplies no page titles, so the titles are set after linking, by index, to
        // match imageids.
        tabLayout.getTabAt(0).setText("线路采集攻略");
        tabLayout.getTabAt(1).setText("站点采集攻略");
        // Gray for unselected tabs, green for the selected one.
        tabLayout.setTabTextColors(Color.parseColor("#999999"), Color.parseColor("#8bc932"));

    }



    private void initUI() {
        // Clearing first keeps a repeated call from appending a second set of views.
        list.clear();
        for (int i = 0; i < imageids.length; i++) {

            // Inflated without a parent because instantiateItem adds each view to the pager
            // itself.
            View view_image = LayoutInflater.from(getActivity()).inflate(R.layout.view_image1, null);
            ImageView imageView = (ImageView) view_image.findViewById(R.id.image1);
            imageView.setImageResource(imageids[i]);
            list.add(view_image);
        }
        viewPagerAdapter = new ImageViewPageAdapter(list, getActivity());
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int arg0) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });

    }


    @Override
    public boolean onBackPressedSupport() {
        // Returning true marks the back press as handled after popping this page.
        finish();
        return true;
    }

    private void onBack() {
    }



    /**
     * The pages are the prebuilt views themselves, so paging adds and removes those views rather
     * than creating new ones.
     */
    private class ImageViewPageAdapter extends PagerAdapter {

        private List<View> viewList = null;
        private Context context = null;

        public ImageViewPageAdapter(List<View> viewList, Context context) {
            this.viewList = viewList;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewList.get(position));
            // The view itself is returned as the page key, which isViewFromObject matches by
            // identity.
            return viewList.get(position);
        }

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes a view only when its position is still inside the list.
            if(position<viewList.size()) {
                container.removeView(viewList.get(position));
            }
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

}

/*
 * Shows a guide as a swipeable ViewPager of eight images and closes the page once the user swipes
 * past the last image. The adapter reports one page more than there are images. For that extra
 * position it returns the last view without adding anything, and selecting that position calls
 * finish().
 */
package com.baidu.map.busrichman.basicwork.tasklist.page;

import android.content.Context;
import android.os.Bundle;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.page.BRMBasePage;

import java.util.ArrayList;
import java.util.List;

/**
 * 引导页面
 */
public class NewCoursePage extends BRMBasePage {
	private ViewPager viewPager;
	private ImageViewPageAdapter viewPagerAdapter;
	/**
	 * The array order is the page order.
	 */
	private int[] imageids = new int[] { R.drawable.course_1, R.drawable.course_2, R.drawable.course_3,
			R.drawable.course_4, R.drawable.course_5, R.drawable.course_6, R.drawable.course_7, R.drawable.course_8 };
	/**
	 * The adapter holds this same list object, so the page and adapter both read its size.
	 */
	List<View> list = new ArrayList<View>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.page_newcourse, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.view_group);
		initUi();
		return view;
	}

	/**
	 * 构造page页面并显示
	 */
	private void initUi() {
		// Cleared first, so recreating the view does not double the pages.
		list.clear();
		for (int i : imageids) {
			View tempView=LayoutInflater.from(getActivity()).inflate(R.layout.view_image, null);
			ImageView image = (ImageView) tempView.findViewById(R.id.image);
			image.setImageResource(i);
			list.add(tempView);
		}
		viewPagerAdapter = new ImageViewPageAdapter(list, getActivity());
		viewPager.setAdapter(viewPagerAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			// Only the extra page has position equal to list.size(). With eight images that is
			// position 8, which closes the page.
			@Override
			public void onPageSelected(int position) {
				// 滑过最后一张图片后关闭页面
				if (position == list.size()) {
					finish();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	@Override
	protected void initLazyView(Bundle savedInstanceState) {

	}

	private class ImageViewPageAdapter extends PagerAdapter {

		private List<View> viewList = null;
		private Context context = null;

		public ImageViewPageAdapter(List<View> viewList, Context context) {
			this.viewList = viewList;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// For the extra position it returns the previous view without adding it to the
			// container, so no new page content appears. For example, position 8 returns view 7.
			if (position == viewList.size()) {
				return viewList.get(position-1);
			}
			container.addView(viewList.get(position));
			return viewList.get(position);
		}

		@Override
		public int getCount() {
			// The extra position gives the swipe past the last image somewhere to land.
			return viewList.size()+1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The extra position added nothing to the container, so nothing is removed for it.
			if (position < viewList.size()) {
				container.removeView(viewList.get(position));
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

}

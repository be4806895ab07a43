/*
 * Auto-scrolling banner carousel with page dots. The pager holds seven pages, and the first and
 * last are copies of pages 5 and 1. Swiping past either end lands on a copy, and onPageSelected
 * then jumps to the matching real page without animation, so the five real pages loop without end.
 * scrollTask moves forward one page every 3 s on mHandle; it is started in initView and restarted
 * or stopped when the view is attached to or detached from the window. Tapping a page sends the
 * URL and title at the same position to the ScrollHeaderClickListener.
 */
package com.baidu.map.busrichman.basicwork.tasklist.view;

import android.content.Context;
import android.os.Handler;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.mobstat.StatService;

import java.util.ArrayList;
import java.util.List;

public class BRMTaskListHeaderView extends FrameLayout implements ViewPager.OnPageChangeListener  {

    /**
     * Position 0 repeats position 5 and position 6 repeats position 1, so the ends of the pager
     * show the same image as the real page they jump to.
     */
    private static final int[] PIC_LIST = {
            R.drawable.main_guide_3,
            R.drawable.banner0,
            R.drawable.main_guide_0,
            R.drawable.main_guide_qun,
            R.drawable.main_guide_rule,
            R.drawable.main_guide_3,
            R.drawable.banner0
    };

    /**
     * Indexed by pager position together with PIC_LIST and the URL array; all three must keep the
     * same length and order.
     */
    private static final String[] M_TITLE_LIST = {
            "采集规范",
            "采集标准变更",
            "App我要上报",
            "邀您入群",
            "使用攻略",
            "采集规范",
            "采集标准变更"
    };

    private static final int PIC_COUNT = PIC_LIST.length;
    private String[] mUrlList;
    private List<View> mImageVs = new ArrayList<>();
    private List<View> mDots = new ArrayList<>();
    private ViewPager mViewPager;
    private LinearLayout mDotsLayout = null;
    /**
     * Pager position of the shown real page, kept between 1 and PIC_COUNT - 2; its dot is at index
     * mCurrentIndex - 1.
     */
    private int mCurrentIndex =  1;
    /**
     * Created without a looper, so it posts to the thread that builds the view.
     */
    private Handler mHandle = new Handler();
    private ScrollHeaderClickListener mScrollHeaderClickListener;

    public BRMTaskListHeaderView(Context context) {
        super(context);
        initView();
    }

    public BRMTaskListHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public BRMTaskListHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        mInflater.inflate(R.layout.view_task_list_header, this, true);
        mViewPager = (ViewPager) findViewById(R.id.task_list_header_view_pager);
        mDotsLayout = (LinearLayout) findViewById(R.id.task_list_header_dots);

        // 添加图片
        for (int i = 0; i < PIC_COUNT; i++) {
            ImageView imageView = new ImageView(getContext());
            // All seven image views are created once up front and reused by the adapter.
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            imageView.setImageResource(PIC_LIST[i]);
            mImageVs.add(imageView);
        }

        // 添加点
        for (int i = 0; i < PIC_COUNT - 2; i++) {
            View view = mInflater.inflate(R.layout.view_dot, this, false);
            // The size is 8 dp converted to pixels; the margins below are raw pixels.
            int ps = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    8, getResources().getDisplayMetrics());
            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(ps, ps);
            params.setMargins(4, 0, 4, 0);
            if (i == 0) {
                view.setBackgroundResource(R.drawable.dot_focus_style);
            } else {
                view.setBackgroundResource(R.drawable.dot_normal_style);
            }

            view.setLayoutParams(params);
            mDots.add(view);
            mDotsLayout.addView(view);
        }

        mViewPager.setAdapter(new HeaderAdapter());
        // 最开始坐标为1
        mViewPager.setCurrentItem(1);
        mViewPager.setFocusable(true);
        mViewPager.addOnPageChangeListener(this);
        // The first auto-scroll; onAttachedToWindow removes this post before posting again, so two
        // timers never run.
        mHandle.postDelayed(scrollTask, 3000);

    }


    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        int newIndex = 0;
        newIndex = i;
        // Example with PIC_COUNT 7: selecting 0 maps to real page 5, and selecting 6 maps to real
        // page 1. Positions 1 to 5 keep their own index.
        if (i == 0) {
            newIndex = PIC_COUNT - 2;
        } else if (i == PIC_COUNT - 1) {
            newIndex = 1;
        }

        // Dots
        View oldView = mDots.get(mCurrentIndex - 1);
        View newView = mDots.get(newIndex - 1);
        oldView.setBackgroundResource(R.drawable.dot_normal_style);
        newView.setBackgroundResource(R.drawable.dot_focus_style);
        mCurrentIndex = newIndex;
        // Only a copy page differs from its real index. The 300 ms delay lets the swipe settle
        // before the jump without animation, which fires onPageSelected again with matching
        // indexes and so stops there.
        if (i != newIndex) {
            final int handleIndex = newIndex;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    mViewPager.setCurrentItem(handleIndex, false);
                }
            }, 300);
        }

    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    public class HeaderAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PIC_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The position's prebuilt view is added to the container directly, and that same view
            // is the key checked in isViewFromObject.
            container.addView(mImageVs.get(position));
            mImageVs.get(position).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mScrollHeaderClickListener != null){
                        if(mUrlList == null){
                            // Built lazily on the first tap. Positions 1 and 6 hold the title text
                            // instead of a URL constant, and the listener gets it as is.
                            mUrlList = new String[]{BRMUrlDefine.PHOTO_ORDER, "采集标准变更", BRMUrlDefine.USER_DOC,
                            BRMUrlDefine.GROUP_DOC,BRMUrlDefine.PKG_USAGE,BRMUrlDefine.PHOTO_ORDER, "采集标准变更"};
                        }
                        mScrollHeaderClickListener.onHeaderClick(mUrlList[position],M_TITLE_LIST[position]);
                        // 轮播图点击
                        StatService.onEvent(BRMApplication.getInstance(), "10107", "待领任务列表-轮播图点击", 1);
                    }
                }
            });
            return mImageVs.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            // % binds tighter than +, so this is mCurrentIndex + 1. From real page 5 that reaches
            // copy 6, and onPageSelected wraps it back to 1.
            int index = mCurrentIndex + 1 % PIC_COUNT;
            mViewPager.setCurrentItem(index);
            // Reschedules itself every 3 s while the view is attached.
            mHandle.postDelayed(scrollTask, 3000);
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears any pending post first so reattaching never stacks a second timer.
        mHandle.removeCallbacks(scrollTask);
        mHandle.postDelayed(scrollTask, 3000);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so the handler stops posting to a detached view.
        mHandle.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }


    public void setScrollHeaderClickListener(ScrollHeaderClickListener listener){
        mScrollHeaderClickListener =  listener;
    }
    // Header click interface
    public interface ScrollHeaderClickListener{
        /**
         * Receives the URL and title for the tapped page position.
         */
        public void onHeaderClick(String url,String title);
    }

}

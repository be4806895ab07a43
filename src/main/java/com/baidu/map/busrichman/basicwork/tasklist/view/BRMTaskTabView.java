/*
 * Tab header with a distance tab, a score tab and a button that opens a popup menu. Clicking a tab
 * only tells the listener which tab was hit; the highlight changes only when the caller then calls
 * setIsLeftSelected. The popup menu is built fresh from a menu resource on every tap of
 * pop_button.
 */
package com.baidu.map.busrichman.basicwork.tasklist.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.baidu.map.busrichman.R;

public class BRMTaskTabView extends FrameLayout {
    /**
     * Starts true, so the first highlighted tab comes from the layout's own text colors until the
     * selection changes.
     */
    private boolean mIsLeftSelected = true;
    private TextView mDistanceTv;
    private TextView mScoreTv;
    public ImageView pop_button;
    public TextView check_type;
    private TabItemClickListener tabItemClickListener;
    private Context mContext;

    public BRMTaskTabView(Context context) {
        super(context);
        mContext = context;
        initUI();
    }

    private void initUI() {
        LayoutInflater inflatr = LayoutInflater.from(mContext);
        inflatr.inflate(R.layout.view_task_tab_layout, this);
        mDistanceTv = (TextView) findViewById(R.id.task_tab_distence_tab);
        mScoreTv = (TextView) findViewById(R.id.task_tab_score_tab);
        pop_button = (ImageView) findViewById(R.id.pop_button);
        check_type = (TextView) findViewById(R.id.check_type);
    }

    @SuppressLint("ResourceAsColor")
    public void setIsLeftSelected(boolean isLeftSelected) {
        // Returns early when the state is unchanged, so calling it with true before any change
        // does nothing.
        if(mIsLeftSelected == isLeftSelected){
            return;
        }
        mIsLeftSelected = isLeftSelected;
        // Left means the distance tab: the selected tab gets tab_select_color and the other gets
        // tab_un_select_color.
        if (mIsLeftSelected) {
            mDistanceTv.setTextColor(getResources().getColor(R.color.tab_select_color));
            mScoreTv.setTextColor(getResources().getColor(R.color.tab_un_select_color));
        } else {
            mScoreTv.setTextColor(getResources().getColor(R.color.tab_select_color));
            mDistanceTv.setTextColor(getResources().getColor(R.color.tab_un_select_color));
        }
    }

    public boolean isLeftSelected() {
        return mIsLeftSelected;
    }

    public enum TabSwitch {
        Tab_distance,
        Tab_score
    }

    /**
     * Call after construction with a non-null listener; each click calls it directly with
     * Tab_distance or Tab_score.
     */
    public void setOnItemClick(final TabItemClickListener tabItemClickListener) {
        this.tabItemClickListener = tabItemClickListener;

        mDistanceTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tabItemClickListener.onItemTabClickListener(BRMTaskTabView.TabSwitch.Tab_distance);
            }
        });
        mScoreTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                tabItemClickListener.onItemTabClickListener(BRMTaskTabView.TabSwitch.Tab_score);
            }
        });
    }

    /**
     * Each tap creates a new PopupMenu anchored to the button, inflates menuid and attaches
     * itemClickListener before showing it.
     */
    public void setOnMenuItemClick(final int menuid, final PopupMenu.OnMenuItemClickListener itemClickListener) {
        pop_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(mContext, view);
                popupMenu.inflate(menuid);
                popupMenu.setOnMenuItemClickListener(itemClickListener);
                popupMenu.show();
            }
        });

    }

    public interface TabItemClickListener {
        void onItemTabClickListener(TabSwitch item);

    }
}

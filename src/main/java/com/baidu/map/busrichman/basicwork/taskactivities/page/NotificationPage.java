/*
 * Lists activity notifications. onCreateView builds the title bar, a ViewAnimator and a
 * RecyclerView backed by the inner Adapter. initLazyView then asks TaskActivityController for
 * notifications and hands them to the adapter. The ViewAnimator shows child 0 for a non-empty list
 * and child 1 for an empty or null list or a failed request. Tapping a row opens
 * ActivityDetailPage only for the bonus_pool type.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.page;

import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.basicwork.taskactivities.controller.TaskActivityController;
import com.baidu.map.busrichman.basicwork.taskactivities.model.NotificationModel;
import com.baidu.map.busrichman.framework.page.BRMBasePage;

import java.util.ArrayList;
import java.util.List;

public class NotificationPage extends BRMBasePage {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigns viewAnimator and adapter, which the request callbacks in initLazyView use later.
        View rootView = inflater.inflate(R.layout.fragment_notification, container, false);
        BRMTitleBar titleBar = (BRMTitleBar)rootView.findViewById(R.id.title_notification);
        ImageView backBtn = (ImageView)titleBar.findViewById(R.id.title_bar_back);
        backBtn.setOnClickListener(v -> {
            onBackPressedSupport();
        });
        viewAnimator = (ViewAnimator) rootView.findViewById(R.id.va);
        RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.notification_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {
        controller = new TaskActivityController(_mActivity);
        // Both the success and the failure callback dismiss the loading view shown here.
        BRMLoadingView.getInstance().show();
        controller.requestActivityNotifications(new TaskActivityController.NotificationCallback() {
            @Override
            public void onNotificationSuccess(List<NotificationModel> notifications) {
                BRMLoadingView.getInstance().dismiss();
                // Example: three notifications show child 0 with three rows, while an empty or
                // null list shows child 1 and leaves the adapter unchanged.
                if (notifications != null && notifications.size() > 0) {
                    viewAnimator.setDisplayedChild(0);
                    adapter.setData(notifications);
                } else {
                    viewAnimator.setDisplayedChild(1);
                }
            }

            @Override
            public void onNotificationFail() {
                BRMLoadingView.getInstance().dismiss();
                viewAnimator.setDisplayedChild(1);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPageVisible() {
        super.onPageVisible();
    }

    @Override
    public boolean onBackPressedSupport() {
        finish();
        return true;
    }

    private TaskActivityController controller;
    Adapter adapter;
    ViewAnimator viewAnimator;
    /**
     * Holds the caller's list by reference rather than a copy. The no-argument constructor starts
     * with an empty list, so getItemCount is 0 before any data arrives.
     */
    class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
        private List<NotificationModel> notifications;
        public Adapter(List<NotificationModel>  list) {
            notifications = list;
        }

        public Adapter() {
            notifications = new ArrayList<>();
        }

        public void setData(List<NotificationModel> list) {
            // The list must not be null, because getItemCount calls size() on it. initLazyView
            // passes only non-empty lists.
            notifications = list;
            notifyDataSetChanged();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_notification, parent, false);
            MyViewHolder holder = new MyViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            holder.setContent(notifications.get(position));
        }

        @Override
        public int getItemCount() {
            return notifications.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private View view;
            private final TextView title;
            private final TextView content;
            private final TextView time;

            public MyViewHolder(View v) {
                super(v);
                view = v;
                title = (TextView) view.findViewById(R.id.notification_title);
                content = (TextView) view.findViewById(R.id.notification_content);
                time = (TextView) view.findViewById(R.id.notification_time);
            }

            private void setContent(final NotificationModel notification) {
                title.setText(notification.getTitle());
                // The content is parsed as HTML, so tags in getHtmlContent render as formatting
                // instead of appearing as text.
                content.setText(Html.fromHtml(notification.getHtmlContent()));
                time.setText(notification.getCreateTime());
                // The listener is reattached on every bind, so a recycled row acts on the
                // notification it currently shows.
                view.setOnClickListener(v -> {
                    if("bonus_pool".equals(notification.getType())) {
                        Bundle args = new Bundle();
                        // The notification's type parameter is passed to the detail page as
                        // "activity_model_id". start is the enclosing page's method, so the detail
                        // page is pushed from NotificationPage.
                        args.putString("activity_model_id", notification.getTypeParam());
                        ActivityDetailPage page = new ActivityDetailPage();
                        page.setArguments(args);
                        start(page);
                    }
                });
            }
        }
    }
}

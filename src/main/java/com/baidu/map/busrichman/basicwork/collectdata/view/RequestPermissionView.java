/*
 * Shows a checklist of permission rows, one per drawable in imageids, matched by index with the
 * permission_titles and permission_messages string arrays. bindActivity builds the rows and wires
 * the buttons; it needs the views of requestpermission_view, which only the two-argument
 * constructor inflates. Tapping a row flips its check mark in a PermissionMode list shared with
 * the adapter. The exit button hides the view and reports null, while the enter button hides it
 * and reports the list with each row's current check state.
 */
package com.baidu.map.busrichman.basicwork.collectdata.view;

import android.app.Activity;
import android.content.Context;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.map.busrichman.R;

import java.util.ArrayList;
import java.util.List;

public class RequestPermissionView extends LinearLayout {
    PermissionViewListener permissionViewListener;
    private LinearLayout permissionLayout;
    private RecyclerView list;
    private Activity activity;

    /**
     * Its length sets the number of rows; both string arrays need at least this many entries, or
     * the indexing in initPermissionLayout throws ArrayIndexOutOfBoundsException.
     */
    private int[] imageids = new int[]{
            R.drawable.ic_gps_point,
            R.drawable.ic_sdcard
    };
    private List<PermissionMode> permissionModes;
    private PermissionAdapter permissionAdapter;

    public RequestPermissionView(Context context) {
        super(context);
    }

    public RequestPermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.requestpermission_view, this);
    }

    public RequestPermissionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run before any button press; each call builds a new list and adapter, which resets
     * every row to checked.
     */
    public void bindActivity(Activity activity) {
        this.activity = activity;
        initPermissionLayout(activity);
    }

    private void initPermissionLayout(Context context) {
        list = (RecyclerView) findViewById(R.id.permission_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        list.setLayoutManager(linearLayoutManager);

        permissionModes = new ArrayList<>();
        String[] titles = context.getResources().getStringArray(R.array.permission_titles);
        String[] messages = context.getResources().getStringArray(R.array.permission_messages);
        // i walks the string arrays in step with the drawables, so row k gets drawable k, title k
        // and message k.
        int i = 0;
        for (int imageId : imageids) {
            // Every row starts checked, overriding the field's false default.
            PermissionMode permissionMode = new PermissionMode(imageId, titles[i], true, messages[i]);
            i++;
            permissionModes.add(permissionMode);
        }
        permissionAdapter = new PermissionAdapter(context, permissionModes);
        list.setAdapter(permissionAdapter);


        Button btnExit = (Button) findViewById(R.id.btn_exit);
        Button btnEnter = (Button) findViewById(R.id.btn_enter);
        // Both buttons hide the view before notifying, and they call the listener given to
        // setPermissionViewListener directly.
        btnExit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestPermissionView.this.setVisibility(GONE);
                // null tells the listener that the user left without confirming.
                permissionViewListener.onPermissionClick(null);
            }
        });
        btnEnter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestPermissionView.this.setVisibility(GONE);
                // The adapter holds this same list object, so the check states passed here are the
                // ones the user toggled.
                permissionViewListener.onPermissionClick(permissionModes);
            }
        });
    }

    /**
     * Binds each PermissionMode to an item_permission row, reading the list it was given so that
     * toggles land in the list the enter button reports.
     */
    class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.ViewHolder> {

        public List<PermissionMode> list;
        public Context context;

        public PermissionAdapter(Context context, List<PermissionMode> list) {
            this.list = list;
            this.context = context;
        }

        @Override
        public PermissionAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_permission, viewGroup, false);
            ViewHolder holder = new ViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(PermissionAdapter.ViewHolder viewHolder, final int position) {
            viewHolder.setData(list.get(position));
            viewHolder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    list.get(position).isCheck = !list.get(position).isCheck;
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Looks up the row's four child views once per holder, so rebinding only calls setters.
         */
        class ViewHolder extends RecyclerView.ViewHolder {

            public ImageView image;
            public ImageView checked;
            public TextView title;
            public TextView textMessage;
            public ViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image);
                checked = (ImageView) itemView.findViewById(R.id.checked_img);
                title = (TextView) itemView.findViewById(R.id.title);
                textMessage = (TextView) itemView.findViewById(R.id.tv_message);


            }

            public void setData(PermissionMode data) {
                image.setImageResource(data.drawableId);
                checked.setImageResource(data.isCheck ? R.drawable.check_permission_checked :R.drawable.check_permission_nomal);
                title.setText(data.title);
                textMessage.setText(data.message);
            }
        }
    }

    /**
     * Inner, non-static class, so each instance belongs to an enclosing RequestPermissionView and
     * can only be created through one.
     */
    public class PermissionMode {
        public int drawableId;
        public String title;
        public String message;
        public boolean isCheck = false;

        public PermissionMode(int drawableId, String title, boolean isCheck, String message) {
            this.drawableId = drawableId;
            this.title = title;
            this.isCheck = isCheck;
            this.message = message;
        }
    }


    /**
     * Called once per button press, with either null or the row list.
     */
    public interface PermissionViewListener {
        void onPermissionClick(List<PermissionMode> permissionModes);
    }

    public void setPermissionViewListener(PermissionViewListener permissionViewListener) {
        this.permissionViewListener = permissionViewListener;
    }
}

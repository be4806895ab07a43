package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.utils.BRMMD5Util;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressBarIndicator;
import com.hitomi.tilibrary.transfer.TransferConfig;
import com.hitomi.tilibrary.transfer.Transferee;
import java.util.ArrayList;
import java.util.List;

public class SWMCollectPage extends BRMBasePage implements View.OnClickListener {

    private View view2;
    public static BRMTaskModel mModel;

    private SubwayDBHelper dbHelper;
    private ListPopupWindow listPopupWindow;
    private GateAdapter gateAdapter;


    public interface RecyclerViewItemClick {
        void onItemClick();
    }

    protected Transferee transferee;

    /**
     * The popup offers the two fixed choices shown in the list. Picking one fills the field,
     * closes the popup and hides the keyboard.
     */
    private void showListPopupWindow(EditText editText) {
        String[] list = new String[]{"地上", "地下"};
        listPopupWindow = new ListPopupWindow(getContext());
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getContext(), R.layout.simple_list_item, list);
        listPopupWindow.setAdapter(adapter);
        listPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editText.setText(list[position]);
                listPopupWindow.dismiss();
                hideSoftInput();
            }
        });

        // The drop-down arrow is set again on every dismissal, whether the popup closed by a pick
        // or by a touch outside.
        listPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                editText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        getResources().getDrawable(R.drawable.pull_down), null);

            }
        });
        listPopupWindow.setAnchorView(editText);
        // The popup is modal, so touches outside it close it instead of reaching the views
        // underneath.
        listPopupWindow.setModal(true);

        listPopupWindow.show();
    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }

    public class SwLineAdapter extends RecyclerView.Adapter<SwLineAdapter.ViewHolder> {
        public Context context;
        List<SubwayStation.SwLine> swLineList;

        public void updateData(List<SubwayStation.SwLine> swLineList) {
            this.swLineList = swLineList;
        }

        public SwLineAdapter(Context context, List<SubwayStation.SwLine> swLineList) {
            this.context = context;
            this.swLineList = swLineList;
        }


        @Override
        public SwLineAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_sw_line, parent, false);
            ViewHolder viewHild = new ViewHolder(view);

            return viewHild;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setData(swLineList.get(position), position);
        }

        @Override
        public int getItemCount() {
            return swLineList.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView lineName;
            private final View llDelFacility;
            private final View llAddFacility;
            public RecyclerView rvFacility, rvPhotoType;
            public PassFacilityAdapter passFacilityAdapter;
            public PhotoTypeAdapter photoTypeAdapter;
            private TextView tvFacilityMemo;

            SubwayStation.SwLine swLine;
            int curFacilityIndex = 0;

            public ViewHolder(View itemView) {
                super(itemView);
                lineName = (TextView) itemView.findViewById(R.id.item_line_name);
                llDelFacility = itemView.findViewById(R.id.ll_del);
                llAddFacility = itemView.findViewById(R.id.ll_add);
                rvFacility = (RecyclerView) itemView.findViewById(R.id.rv_facility);
                rvPhotoType = (RecyclerView) itemView.findViewById(R.id.rv_photo_type);
                llAddFacility.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new facility copies the memo of the first facility, because all
                        // facilities of one line share a single memo. It is stored in the database
                        // right away under the line name.
                        SubwayStation.PassFacility facility = new SubwayStation.PassFacility();
                        facility.id = BRMMD5Util.getOnlyId();
                        String oldFacilityMemo = "";
                        if (swLine.facilityList.size() > 0) {
                            oldFacilityMemo = swLine.facilityList.get(0).facilityMemo;
                        }
                        facility.facilityMemo = oldFacilityMemo;
                        dbHelper.insertFacility(swLine.swLineName, facility.id, oldFacilityMemo);

                        // Each new facility gets one photo slot per title in the pass_photo
                        // resource array. Every slot starts with an empty path list and
                        // gateOrStation set to 3.
                        String[] passPhotos = context.getResources().getStringArray(R.array.pass_photo);

                        for (String passPhoto : passPhotos) {
                            SubwayStation.PhotoType photoType = new SubwayStation.PhotoType();
                            photoType.title = passPhoto;
                            photoType.photoType = getPhotoType(passPhoto);
                            photoType.photoPath = new ArrayList<>();
                            photoType.gateOrStation = 3;
                            facility.photoTypes.add(photoType);
                        }
                        swLine.facilityList.add(facility);
                        passFacilityAdapter.notifyDataSetChanged();
                        photoTypeAdapter.notifyDataSetChanged();
                    }
                });
                llDelFacility.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // At least one facility must remain on each line, because setData and
                        // selectFacility read the entry at curFacilityIndex.
                        if (swLine.facilityList.size() <= 1) {
                            BRMToast.showToast(context, "该设施拍摄项不允许删除");
                        } else {
                            //数据库删除
                            dbHelper.deleteFacility(swLine.swLineName,
                                    swLine.facilityList.get(curFacilityIndex).id);
                            swLine.facilityList.remove(curFacilityIndex);
                            // After a removal, the selection moves to the previous facility, or
                            // stays at 0 when the first one was removed. The photo list is
                            // switched before curSelection is updated to match.
                            if (curFacilityIndex == 0) {
                                selectFacility(0);
                                passFacilityAdapter.curSelection = 0;
                            } else {
                                int temp = curFacilityIndex;
                                selectFacility(curFacilityIndex - 1);
                                passFacilityAdapter.curSelection = temp - 1;
                            }
                            passFacilityAdapter.notifyDataSetChanged();
                        }

                    }
                });
                tvFacilityMemo = (TextView) itemView.findViewById(R.id.facility_memo);
                tvFacilityMemo.setOnClickListener(v -> {
                    View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_memo_facility, null);
                    Button btn_save_facility = (Button) dialogView.findViewById(R.id.btn_save_facility);
                    EditText et_facility_memo = (EditText) dialogView.findViewById(R.id.et_facility_memo);
                    // The dialog starts with the current facility's memo, and the cursor is placed
                    // at the end of any existing text.
                    et_facility_memo.setText(swLine.facilityList.get(curFacilityIndex).facilityMemo);
                    if (!TextUtils.isEmpty(swLine.facilityList.get(curFacilityIndex).facilityMemo)) {
                        et_facility_memo.setSelection(swLine.facilityList.get(curFacilityIndex).facilityMemo.length());
                    }
                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setView(dialogView)
                            .create();
                    dialog.show();
                    btn_save_facility.setOnClickListener(v1 -> {
                        String memo = et_facility_memo.getText().toString();
                        //同一线路的所有设施共用一个备注
                        for (SubwayStation.PassFacility f : swLine.facilityList) {
                            f.facilityMemo = memo;
                        }
                        // An empty memo is still saved, but the label keeps its previous text.
                        if (!TextUtils.isEmpty(memo)) {
                            tvFacilityMemo.setText(memo);
                        }
                        dbHelper.updateFacilityMemo(memo, swLine.swLineName);
                        dialog.dismiss();
                    });
                });
            }

            /**
             * Both inner adapters are recreated on every bind, using this holder's
             * curFacilityIndex. A recycled holder can therefore open on a facility index left over
             * from another line.
             */
            public void setData(SubwayStation.SwLine swLine, int position) {
                this.swLine = swLine;
                lineName.setText(swLine.swLineName);
                passFacilityAdapter =
                        new PassFacilityAdapter(swLine.facilityList, context, this, curFacilityIndex);
                rvFacility.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                rvFacility.setAdapter(passFacilityAdapter);

                photoTypeAdapter =
                        new PhotoTypeAdapter(context, swLine.facilityList.get(curFacilityIndex).photoTypes, position, curFacilityIndex);
                rvPhotoType.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                rvPhotoType.setAdapter(photoTypeAdapter);
                String oldFacilityMemo = "";
                if (swLine.facilityList.size() > 0) {
                    oldFacilityMemo = swLine.facilityList.get(0).facilityMemo;
                }
                if (!TextUtils.isEmpty(oldFacilityMemo)) {
                    tvFacilityMemo.setText(oldFacilityMemo);
                }
            }

            /**
             * Switching facility only swaps the photo-type list shown below. The facility strip's
             * highlight is managed separately through curSelection.
             */
            public void selectFacility(int position) {
                curFacilityIndex = position;
                photoTypeAdapter.updateData(swLine.facilityList.get(curFacilityIndex).photoTypes,position);
                photoTypeAdapter.notifyDataSetChanged();
            }
        }
    }

    public class PassFacilityAdapter extends RecyclerView.Adapter<PassFacilityAdapter.ViewHolder> {

        public List<SubwayStation.PassFacility> passFacilitylist;
        public Context context;
        SwLineAdapter.ViewHolder swLineVH;
        public int curSelection;

        public PassFacilityAdapter(List<SubwayStation.PassFacility> passFacilitylist, Context context, SwLineAdapter.ViewHolder swLineVH, int curSelection) {
            this.passFacilitylist = passFacilitylist;
            this.context = context;
            this.swLineVH = swLineVH;
            this.curSelection = curSelection;
        }


        @Override
        public PassFacilityAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_gate2, parent, false);
            ViewHolder viewHild = new ViewHolder(view);

            return viewHild;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            holder.setData(passFacilitylist.get(position), position);
            holder.itemView.setOnClickListener(v -> {
                int position1 = position;
                // Clicking the facility that is already selected does nothing. Any other click
                // switches the photo list and rebinds the whole strip so that only one item is
                // highlighted.
                if (position1 != curSelection) {
                    curSelection = position1;
                    swLineVH.selectFacility(position1);
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return passFacilitylist.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView facilityName;
            ImageView facilityOk;

            public ViewHolder(View itemView) {
                super(itemView);
                facilityName = (TextView) itemView.findViewById(R.id.gate_name);
                facilityOk = (ImageView) itemView.findViewById(R.id.gate_ok);
            }

            public void setData(SubwayStation.PassFacility passFacility, int position) {
                // Facilities are labelled by their 1-based position, not by id, so the labels
                // renumber after a deletion.
                facilityName.setText(position + 1 + "");
                if (position == curSelection) {
                    facilityName.setBackgroundResource(R.drawable.item_gate_bg_press);
                    facilityName.setTextColor(Color.WHITE);
                } else {
                    facilityName.setBackgroundResource(R.drawable.item_gate_bg_nomal);
                    facilityName.setTextColor(Color.parseColor("#333333"));
                }
                if (checkFacility(passFacility)) {
                    facilityOk.setVisibility(View.VISIBLE);
                } else {
                    facilityOk.setVisibility(View.GONE);
                }
            }

            /**
             * A facility counts as complete only when it has at least one photo type and every
             * type holds at least one photo. A facility with no types is never complete.
             */
            private boolean checkFacility(SubwayStation.PassFacility passFacility) {
                if (passFacility.photoTypes.size() == 0) {
                    return false;
                }
                for (SubwayStation.PhotoType photoType : passFacility.photoTypes) {
                    if (photoType.photoPath.size() == 0) {
                        return false;
                    }
                }
                return true;
            }
        }
    }


    /**
     * 照片适配器
     */
    public class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.ViewHolder> {
        public int photoType;
        public List<String> paths;
        public Context context;

        public int count = 10;
        public RecyclerViewItemClick itemClick;
        public TransferConfig image_config;//大图浏览配置
        public RecyclerView recyclerView;

        public PhotoAdapter(Context context, List<String> paths, int photoType, RecyclerView recyclerView) {
            this.context = context;
            this.paths = paths;
            this.photoType = photoType;
            // The photo limit depends on the photo type: type 20 allows 2, types 21 and 22 allow
            // 6, and every other type keeps the default of 10.
            if (photoType == 20) {
                count = 2;
            } else if (photoType == 21) {
                count = 6;
            } else if (photoType == 22) {
                count = 6;
            }
            this.recyclerView = recyclerView;
            updateCofing();
        }

        /**
         * The new list replaces the old one and the viewer configuration is rebuilt. Callers still
         * have to notify the adapter themselves.
         */
        public void updateData(List<String> paths) {
            this.paths = paths;
            updateCofing();
        }

        /**
         * This rebuilds the full-screen viewer configuration from the current paths. It must be
         * called whenever paths is replaced or changed, or the viewer shows the wrong images. Each
         * entry gets a "file:/" prefix in front of the subway image directory of the current task.
         */
        public void updateCofing() {
            List<String> objectList = new ArrayList<>();
            for (String path : paths) {

                objectList.add("file:/" + BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + path);
            }
            image_config = TransferConfig.build()
                    .setSourceImageList(objectList)
                    .setThumbnailImageList(objectList)
                    .setMissPlaceHolder(R.mipmap.ic_empty_photo)
                    .setErrorPlaceHolder(R.mipmap.ic_empty_photo)
                    .setProgressIndicator(new ProgressBarIndicator())
                    .setIndexIndicator(new NumberIndexIndicator())
                    .setJustLoadHitImage(true)
                    .bindRecyclerView(recyclerView, R.id.image);
        }

        public void setitemClick(RecyclerViewItemClick itemClick) {
            this.itemClick = itemClick;
        }


        @Override
        public PhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
            PhotoAdapter.ViewHolder viewHild = new PhotoAdapter.ViewHolder(view, viewType);
            return viewHild;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // A position at or past the end of paths is the trailing add slot. An empty path
            // string is also shown as a blank cell that opens the capture action instead of the
            // viewer.
            if (paths.isEmpty() || position >= paths.size() || paths.get(position).isEmpty()) {
                holder.setData(null);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClick.onItemClick();
                    }
                });
            } else {
                holder.setData(paths.get(position));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Position is captured at bind time. If paths shrank since then, the click
                        // falls back to the add action instead of opening the viewer on a stale
                        // index.
                        if (position < paths.size()) {
                            image_config.setNowThumbnailIndex(position);
                            transferee.apply(image_config).show();
                        } else {
                            itemClick.onItemClick();
                        }
                    }
                });
                holder.delte_photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //图片完整路径
                        String image_path = BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + paths.get(position);
                        // The database row is removed first. The file, the list entry and the
                        // viewer configuration change only when that delete reports success, so a
                        // failed delete leaves everything as it was.
                        if (dbHelper.deletePhoto(paths.get(position))) {
                            BRMSDCardUtils.deleteFile(image_path);
                            BRMToast.showToast(getActivity(), "删除成功");
                            paths.remove(position);
                            // The viewer's image list is rebuilt from paths after the removal, so
                            // viewer indices keep matching adapter positions.
                            updateCofing();
                            notifyDataSetChanged();
                            int typeid = photoType;
                            // Only photo types 12 and 2 affect the gate list, so only their
                            // deletions ask the gate adapter to refresh.
                            if (photoType == 12 ||
                                    photoType == 2) {
                                gateAdapter.refreshGate2();
                            }
                        }
                    }

                });
                // The long-press menu deletes a photo in the same order as the delete button:
                // database first, then the file and the list entry. It always returns false, so
                // the event is not marked as handled.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                        popupMenu.getMenuInflater().inflate(R.menu.photo_menu, popupMenu.getMenu());
                        popupMenu.show();
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                if (item.getItemId() == R.id.delete_photo) {
                                    //图片完整路径
                                    String image_path = BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + paths.get(position);
                                    if (dbHelper.deletePhoto(paths.get(position))) {
                                        BRMSDCardUtils.deleteFile(image_path);
                                        BRMToast.showToast(getActivity(), "删除成功");
                                        paths.remove(position);
                                        updateCofing();
                                        notifyDataSetChanged();
                                        int typeid = photoType;
                                    }
                                }
                                return false;
                            }
                        });
                        return false;
                    }
                });

            }

        }

        @Override
        public int getItemCount() {
            // The list always shows one extra cell as the "add photo" slot until the limit is
            // reached. With count 6, three photos give four cells and six photos give exactly six
            // cells, so no add slot remains.
            if (paths.size() == count) {
                return count;
            } else {
                return paths.size() + 1;
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            private ImageView delte_photo;
            private ImageView imageView;

            public ViewHolder(View itemView, int viewType) {
                super(itemView);
                // View type 0 binds the photo and delete views. Any other type binds only the add
                // image, so delte_photo stays null for those holders.
                if (viewType == 0) {
                    imageView = (ImageView) itemView.findViewById(R.id.image);
                    delte_photo = (ImageView) itemView.findViewById(R.id.delete_photo);
                } else {
                    imageView = (ImageView) itemView.findViewById(R.id.add_image);
                }
            }

            public void setData(String path) {
                String newPath = "";
                // If no image view was found in the layout, there is nothing to show and the
                // holder is left unchanged.
                if (imageView == null) {
                    return;
                }

                // A null path means the cell is a placeholder: the delete button is hidden and the
                // default picture is shown.
                if (path == null) {
                    delte_photo.setVisibility(View.GONE);
                    imageView.setImageResource(R.drawable.ic_photo_default);
                    return;
                } else {
                    delte_photo.setVisibility(View.VISIBLE);
                }

                try {
                    newPath = BRMSDCardUtils.APP_SUBWAY_PATH + mModel.subway.id + "/image/" + path;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // RGB_565 uses two bytes per pixel instead of four, which halves the bitmap
                    // memory for photos without transparency.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bmp = BitmapFactory.decodeFile(newPath, options);
                    imageView.setImageBitmap(bmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

}

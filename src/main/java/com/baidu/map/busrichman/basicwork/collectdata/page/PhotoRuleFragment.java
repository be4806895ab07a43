/*
 * Shows a photo guide for one capture type: the title passed in the arguments selects a string
 * array of descriptions and a list of sample drawables. onCreateView calls getPhotoTypeDrawableId
 * first, which fills the two shared lists, and only then builds the grid, the full-screen viewer
 * config and the text summary from them. The grid adapter and the viewer both read from the same
 * lists, so a grid position is also the index of the image the viewer opens on. A second,
 * RecyclerView-based adapter interleaves description rows with photo rows using a three-position
 * layout.
 */
package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.basicview.BRMTitleBar;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.hitomi.tilibrary.style.index.NumberIndexIndicator;
import com.hitomi.tilibrary.style.progress.ProgressBarIndicator;
import com.hitomi.tilibrary.transfer.TransferConfig;
import com.hitomi.tilibrary.transfer.Transferee;

import java.util.ArrayList;
import java.util.List;

/**
 * Page holding one photo-type guide. Its list fields stay null until getPhotoTypeDrawableId
 * matches the title, and everything built in onCreateView depends on them.
 */
public class PhotoRuleFragment extends BRMBasePage {
    private TextView content;
    private GridView gridView;
    private RecyclerView recyclerView;
    /**
     * Built once in onCreateView and reused by every item click, which only updates its current
     * index before showing it again.
     */
    TransferConfig transferConfig;
    protected Transferee transferee;
    /**
     * Descriptions read from the string array chosen by the type title. Consecutive equal entries
     * form a run that describes a group of photos.
     */
    private List<String> imageInfoList = null;
    /**
     * Drawable resource ids in display order. The grid position, the viewer index and the list
     * index all refer to the same entry here.
     */
    private List<Integer> imageDrawableIdList = null;
    private PhotoRuleFragment.ImageAdapter imageAdapter = null;

    @Override
    public boolean onBackPressedSupport() {
        // Returning true consumes the back press after closing the page, so the press goes no
        // further.
        finish();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_photo_rule, container, false);
        content = view.findViewById(R.id.content);
        gridView = view.findViewById(R.id.image_list);
        recyclerView = view.findViewById(R.id.recycleview_rule);
        // The arguments must carry a typeTitle. Switching on a null string throws
        // NullPointerException inside getPhotoTypeDrawableId.
        String typeTitle = getArguments().getString("typeTitle");
        BRMTitleBar titleBar = view.findViewById(R.id.collect_title_bar);
        titleBar.setTitleString(typeTitle);
        titleBar.setOnTitleBarEventListener(new BRMTitleBar.OnTitleBarEventListener() {
            @Override
            public void onBackClick() {
                finish();
            }

        });

        // Must run before the check below, because it is the only place the two lists are filled.
        getPhotoTypeDrawableId(typeTitle);
        // An unknown title leaves both lists null, so the page shows only the title bar, with an
        // empty grid and no text.
        if (imageInfoList!=null&&imageInfoList.size()>0&&imageDrawableIdList!=null&&imageDrawableIdList.size()>0){
            gridView.setAdapter( new PhotoRuleFragment.ImageAdapter(getActivity(),imageDrawableIdList));
            // Drawable-id mode makes the viewer load images from imageDrawableIdList rather than
            // URLs. bindListView gives it the grid and the id of the image view inside each grid
            // item.
            transferConfig = TransferConfig.build()
                    .setIsImageDrawableId(true)
                    .setImageInfoList(imageInfoList)
                    .setSourceImageDrawableIdList(imageDrawableIdList)
                    .setMissPlaceHolder(R.mipmap.ic_empty_photo)
                    .setErrorPlaceHolder(R.mipmap.ic_empty_photo)
                    .setProgressIndicator(new ProgressBarIndicator())
                    .setIndexIndicator(new NumberIndexIndicator())
                    .setJustLoadHitImage(true)
                    .bindListView(gridView, R.id.image);

            transferee = Transferee.getDefault(getActivity());
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The clicked grid position is also the index into imageDrawableIdList, so the
                    // viewer opens on the tapped photo.
                    transferConfig.setNowThumbnailIndex(position);
                    transferee.apply(transferConfig).show();

                }
            });
            // Builds one text line per run of equal descriptions. Only adjacent duplicates
            // collapse: ["A","A","B"] gives "A\nB\n", while ["A","B","A"] keeps all three lines.
            StringBuffer stringBuffer = new StringBuffer();
            int index = 0;
            // The empty starting value means the first entry is appended unless it is itself
            // empty.
            String record = "";
            for(;index<imageInfoList.size();index++) {
                if(imageInfoList.get(index).equals(record)) {
                    continue;
                } else {
                    stringBuffer.append(imageInfoList.get(index));
                    stringBuffer.append("\n");
                    record = imageInfoList.get(index);
                }
            }
            content.setText(stringBuffer.toString());
        }
        // Dismissed on every path, including an unknown title, so a loading view shown before this
        // page opened does not stay up.
        BRMLoadingView.getInstance().dismiss();
        return view;
    }

    /**
     * Maps a type title to a description array id and a fixed set of drawables. Only a matching
     * title replaces the two fields, with new lists each time. Otherwise they keep whatever they
     * held, which is null on a fresh page.
     */
    public void getPhotoTypeDrawableId(String photoType){
        String[] photoDescribe  = null;
        int describeId = -1;
        Integer[] drawableId =  null;

        // Titles are matched exactly, by String.equals. Any other spelling falls to the default
        // branch and loads nothing.
        switch (photoType){
            case "地铁口":
                describeId = R.array.gate_photo_info;
                drawableId = new Integer[]{
                        R.drawable.gate_1,R.drawable.gate_2,R.drawable.gate_3,R.drawable.gate_4,R.drawable.gate_5,R.drawable.gate_6,
                        R.drawable.gate_7,R.drawable.gate_8,R.drawable.gate_9,R.drawable.gate_10,R.drawable.gate_11,R.drawable.gate_12,
                        R.drawable.gate_13,R.drawable.gate_14,R.drawable.gate_15,R.drawable.gate_16,R.drawable.gate_17
                };
                break;
            case "新路":
                describeId = R.array.gate_nink_info;
                drawableId = new Integer[]{
                        R.drawable.gate_nink
                };
                break;
            case "周边道路":
                describeId = R.array.nearroad_photo_info;
                drawableId = new Integer[]{
                        R.drawable.near_road_0,R.drawable.near_road_1,R.drawable.near_road_2,R.drawable.gate_18,R.drawable.gate_19
                };
                break;
            case "关联建筑物信息":
                describeId = R.array.gate_market_info;
                drawableId = new Integer[]{
                        R.drawable.market_1,R.drawable.market_2
                };
                break;
            case "出行设施":
                describeId = R.array.passway_facilities;
                drawableId = new Integer[]{
                        R.drawable.passway_facility_1,R.drawable.passway_facility_2,R.drawable.passway_facility_3,R.drawable.passway_facility_4,R.drawable.passway_facility_5,R.drawable.passway_facility_6
                };
                break;
            case "周边信息标牌":
                describeId = R.array.near_photo_info;
                drawableId = new Integer[]{
                        R.drawable.near_info_1,R.drawable.near_info_2
                };
                break;
            case "自动售票机":
                describeId = R.array.tvm_photo_info;
                drawableId = new Integer[]{
                        R.drawable.tvm_1,R.drawable.tvm_2
                };
                break;
            case "自动充值机":
                describeId = R.array.sbdm_photo_info;
                drawableId = new Integer[]{
                        R.drawable.sbdm_1,R.drawable.sbdm_2
                };
                break;
            case "银行ATM":
                describeId = R.array.atm_photo_info;
                drawableId = new Integer[]{
                        R.drawable.atm_1,R.drawable.atm_2
                };
                break;
            case "母婴室":
                describeId = R.array.baby_photo_info;
                drawableId = new Integer[]{
                        R.drawable.baby_1,R.drawable.baby_2
                };
                break;
            case "AED":
                describeId = R.array.aed_photo_info;
                drawableId = new Integer[]{
                        R.drawable.aed_1,R.drawable.aed_2
                };
                break;
            case "卫生间":
                describeId = R.array.wc_photo_info;
                drawableId = new Integer[]{
                        R.drawable.wc1,R.drawable.wc2
                };
                break;
            case "便利店":
                describeId = R.array.store_photo_info;
                drawableId = new Integer[]{
                        R.drawable.station_store_1,R.drawable.station_store_2
                };
                break;
            case "施工等场景说明信息图片":
                describeId = R.array.construction_photo;
                drawableId = new Integer[]{
                        R.drawable.construction_1,R.drawable.construction_2,R.drawable.construction_3,R.drawable.construction_4,R.drawable.construction_5
                };
                break;
            case "站层图、平面图或街区图":
                describeId = R.array.station_photo_info;
                drawableId = new Integer[]{
                        R.drawable.subway_station_1,R.drawable.subway_station_2,R.drawable.subway_station_3,R.drawable.subway_station_4
                };
                break;
            case "屏蔽门与同侧线路信息":
                describeId = R.array.platform_screen_door;
                drawableId = new Integer[]{
                        R.drawable.platform_screen_door_1,R.drawable.platform_screen_door_2,R.drawable.platform_screen_door_3
                };
                break;
            case "站牌正反面":
                describeId = R.array.bus_card_info;
                drawableId = new Integer[]{
                        R.drawable.bus_card_1,R.drawable.bus_card_2,R.drawable.bus_card_3,R.drawable.bus_card_4,R.drawable.bus_card_5,
                        R.drawable.bus_card_6,R.drawable.bus_card_7,R.drawable.bus_card_8
                };
                break;
            case "拍摄站点周边":
                describeId = R.array.station_nearby_photos;
                drawableId = new Integer[]{
                        R.drawable.station_nearby_photo_1,R.drawable.station_nearby_photo_2,R.drawable.station_nearby_photo_3,
                        R.drawable.station_nearby_photo_4,R.drawable.station_nearby_photo_5,R.drawable.station_nearby_photo_6,
                        R.drawable.station_nearby_photo_7,R.drawable.station_nearby_photo_8,R.drawable.station_nearby_photo_9,
                        R.drawable.station_nearby_photo_10,R.drawable.station_nearby_photo_11,R.drawable.station_nearby_photo_12,
                        R.drawable.station_nearby_photo_13,R.drawable.station_nearby_photo_14
                };
                break;
            case "拍摄站桩与站牌":
                describeId = R.array.station_photos;
                drawableId = new Integer[]{
                        R.drawable.station_photo_1,R.drawable.station_photo_2,R.drawable.station_photo_3,
                        R.drawable.station_photo_4,R.drawable.station_photo_5,R.drawable.station_photo_6,
                        R.drawable.station_photo_7,R.drawable.station_photo_8,R.drawable.station_photo_9,
                        R.drawable.station_photo_10, R.drawable.station_photo_11
                };
                break;
            case "站台":
                describeId = R.array.bus_station_info;
                drawableId = new Integer[]{
                        R.drawable.bus_station1,R.drawable.bus_station2
                };
                break;
            case "站点名称":
                describeId = R.array.station_name;
                drawableId = new Integer[]{
                        R.drawable.station_name_1,R.drawable.station_name_2,R.drawable.station_name_3, R.drawable.station_name_4,
                        R.drawable.station_name_5, R.drawable.station_name_6, R.drawable.station_name_7, R.drawable.ic_place_holder
                };
                break;
            case "站点位置":
                describeId = R.array.station_location;
                drawableId = new Integer[]{
                        R.drawable.station_location_1,R.drawable.station_location_2,R.drawable.station_location_3,R.drawable.station_location_4,
                        R.drawable.station_location_5,R.drawable.station_location_6,R.drawable.station_location_7, R.drawable.station_location_8,
                        R.drawable.ic_place_holder
                };
                break;
            case "站点周边":
                describeId = R.array.bus_station_near_info;
                drawableId = new Integer[]{
                        R.drawable.bus_station_near_1
                };
                break;
            case "票价报销":
                describeId = R.array.bus_price_photo;
                drawableId = new Integer[]{
                        R.drawable.bus_price1,R.drawable.bus_price2,R.drawable.bus_price3,R.drawable.bus_price4,R.drawable.bus_price5,
                        R.drawable.bus_price6
                };
                break;
            case "票价信息":
                describeId = R.array.price_photo_info;
                drawableId = new Integer[]{
                        R.drawable.price_1
                };
                break;
            case "运营时间和票价信息":
                describeId = R.array.bus_time_photo;
                drawableId = new Integer[]{
                        R.drawable.bus_time1,R.drawable.bus_time2,R.drawable.bus_time3,R.drawable.bus_time4,R.drawable.bus_time5,
                        R.drawable.bus_time6,R.drawable.bus_time7,R.drawable.bus_time8,R.drawable.bus_time9,R.drawable.bus_time10,
                        R.drawable.bus_time11,R.drawable.bus_time12,R.drawable.bus_time13,R.drawable.bus_time14,R.drawable.bus_time15
                };
                break;
            case "客服中心":
                describeId = R.array.service_center;
                drawableId = new Integer[]{
                        R.drawable.service_center1,R.drawable.service_center2
                };
                break;
            // With no match, describeId stays -1 and drawableId stays null, which the check below
            // uses to skip loading.
            default:
                break;
        }

            // The two arrays are copied independently, and their lengths may differ.
            // ImageAdapter.setData guards against positions past the description list.
            if (describeId != -1 && drawableId != null) {
                // Resolved through the page's resources, so the page must be attached when this is
                // called.
                photoDescribe =  getResources().getStringArray(describeId);
                imageInfoList = new ArrayList<>();
                imageDrawableIdList = new ArrayList<>();

                for (String item:photoDescribe
                ) {
                    imageInfoList.add(item);
                }

                for (Integer item:drawableId
                ) {
                    imageDrawableIdList.add(item);
                }
            }

    }

    @Override
    protected void initLazyView(Bundle savedInstanceState) {

    }

    /**
     * Grid adapter over drawable ids. Each cell shows the decoded image plus a caption taken from
     * imageInfoList at the same position.
     */
    public class ImageAdapter extends BaseAdapter{
        Context context;
        List<Integer> ids;
        public ImageAdapter(Context context,List<Integer> ids){
            this.context = context;
            this.ids = ids;
        }

        @Override
        public int getCount() {
            // The cell count comes only from the id list, so photos without a matching description
            // still get a cell.
            return ids.size();
        }

        @Override
        public Integer getItem(int i) {
            return ids.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the drawable resource id itself as the stable item id.
            return ids.get(i);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A fresh cell is inflated and gets a ViewHolder stored in its tag. Recycled cells
            // reuse that holder and skip the findViewById lookups.
            if (convertView==null){
                convertView = LayoutInflater.from(context).inflate(R.layout.item_photo_rule,viewGroup,false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            else{
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.setData(position);
            return convertView;
        }


        public class ViewHolder {
            ImageView imageView;
            TextView info;

            public ViewHolder(View view) {
                imageView = (ImageView) view.findViewById(R.id.image);
                info = (TextView) view.findViewById(R.id.info);
            }

            public void setData(Integer pos) {
                // RGB_565 uses two bytes per pixel instead of four and drops the alpha channel,
                // which halves the memory per decoded sample image.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // Decodes the full drawable on every bind. Nothing is cached, so scrolling back
                // decodes again.
                Bitmap bm = BitmapFactory.decodeResource(getResources(), ids.get(pos), options);
                ThumbnailUtils.extractThumbnail(bm,100,100);
                imageView.setImageBitmap(bm);

                // Only the first photo of a run with the same description shows the text
                info.setText("");
                // Positions past the end of the description list keep the empty caption. With 3
                // descriptions and 5 photos, cells 3 and 4 show no text.
                if(pos < imageInfoList.size()) {
                    if(pos > 0){
                        if(!imageInfoList.get(pos).equals(imageInfoList.get(pos-1)))
                            info.setText(imageInfoList.get(pos));
                    } else {
                        info.setText(imageInfoList.get(pos));
                    }

                }
            }
        }
    }

    /**
     * Interleaves descriptions and photos in one list. It assumes each description is followed by
     * two photos, except after the last description. Counts and lookups read the page's
     * imageInfoList and imageDrawableIdList, not the lists passed to the constructor.
     */
    public class ImageRecyAdapter extends RecyclerView.Adapter<ImageRecyAdapter.ViewHolder>{

        List<Integer> ids;
        List<String> info;
        Context context;

        public ImageRecyAdapter(Context context, List<Integer> ids,List<String> info) {
            this.context = context;
            this.ids = ids;
            this.info = info;
        }

        // Type 1 is a description row, type 2 a photo; a description is at every third position
        @Override
        public int getItemViewType(int position) {
            // With 3 descriptions, positions 0, 3 and 6 are text rows (6 <= (3-1)*3). Positions 1,
            // 2, 4, 5, 7, 8 and beyond are photo rows.
            if(position == 0) {
                return 1;
            } else {
                if(position <= ((imageInfoList.size() - 1) * 3) && position % 3 == 0) {
                    return 1;
                } else {
                    return 2;
                }
            }
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Passes the type recomputed from the position, which matches the type used when the
            // holder was created.
            viewHolder.setData(position,getItemViewType(position));
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The adapter position is used directly as the viewer index, so text rows also
                    // count toward it.
                    transferConfig.setNowThumbnailIndex(position);
                    transferee.apply(transferConfig).show();

                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view;
            ViewHolder viewHolder;
            // Text rows and photo rows inflate different layouts, and the holder only looks up the
            // view its type needs.
            if (viewType == 1){
                view = LayoutInflater.from(context).inflate(R.layout.item_text,viewGroup,false);
                viewHolder = new ViewHolder(view,1);
            }
            else {
                view = LayoutInflater.from(context).inflate(R.layout.item_photo,viewGroup,false);
                viewHolder = new ViewHolder(view,2);
            }
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            // Counts one row per photo plus one row per description.
            return imageDrawableIdList.size() + imageInfoList.size();
        }


        public class ViewHolder extends RecyclerView.ViewHolder{
            public TextView textView;
            public ImageView imageView;

            public ViewHolder(View itemView,int viewType) {
                super(itemView);
                // Only one of the two fields is set, so setData must receive the same view type
                // the holder was created with.
                if (viewType == 1)
                    textView = (TextView) itemView.findViewById(R.id.info_photo);
                else
                    imageView = (ImageView)itemView.findViewById(R.id.image);
            }

            public void setData(int pos, int viewType) {
                if (viewType == 1){
                    // A text row at position p shows description p / 3, for example position 6
                    // shows description 2.
                    textView.setText(imageInfoList.get(pos / 3));
                }
                else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    Bitmap bm;
                    // Inside the interleaved range, the number of text rows up to pos is
                    // subtracted. Position 4 maps to photo 4 - (1 + 1) = 2, and position 8 maps to
                    // photo 8 - (2 + 1) = 5.
                    if(pos <= imageInfoList.size() * 3) {
                        bm = BitmapFactory.decodeResource(getResources(), imageDrawableIdList.get(pos - (pos / 3 + 1)), options);
                    } else {
                        // Past the interleaved range, every description row is already behind pos.
                        // With 3 descriptions, position 10 maps to photo 10 - 3 = 7.
                        bm = BitmapFactory.decodeResource(getResources(), imageDrawableIdList.get(pos - imageInfoList.size()), options);
                    }

                    ThumbnailUtils.extractThumbnail(bm,100,100);
                    imageView.setImageBitmap(bm);
                }
            }
        }
    }

}

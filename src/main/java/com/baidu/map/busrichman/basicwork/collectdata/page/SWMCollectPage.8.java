package com.baidu.map.busrichman.basicwork.collectdata.page;
import android.content.Context;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.basicview.BRMLoadingView;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.mobstat.StatService;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SWMCollectPage extends BRMBasePage implements View.OnClickListener {
    private SubwayStation subwayStation;
    private SubwayDBHelper dbHelper;
    private Button btn_commit_memo;
    /*************************************过程中用到的变量***********************************/
    private int currentPositionGate = 0;
    private boolean stationPhoto = true;
    private int swTaskType;

    public int swLineIndex = 0;
    public int swFacilityIndex = 0;


    /**
     * Rows are photo categories of one station or gate, each with a horizontal photo strip; an
     * extra memo row type is defined for the end of the list.
     */
    public class PhotoTypeAdapter extends RecyclerView.Adapter<PhotoTypeAdapter.ViewHolder>{
        static final int TYPE_IMAGE = 1;
        static final int TYPE_MEMO = 2;

        RecyclerViewItemClick itemClick;
        Context context;
        List<SubwayStation.PhotoType> list;
        int fatherLineIndex;
        int fatherFacilityIndex;

        public PhotoTypeAdapter(Context context, List<SubwayStation.PhotoType> list) {
            this.list = list;
            this.context = context;
        }

        public PhotoTypeAdapter(Context context, List<SubwayStation.PhotoType> list, int fatherLineIndex, int fatherFacilityIndex) {
            this.list = list;
            this.context = context;
            this.fatherLineIndex = fatherLineIndex;
            this.fatherFacilityIndex = fatherFacilityIndex;
        }

        /**
         * Only the list is replaced; the caller must still notify the adapter to refresh.
         */
        public void updateData(List<SubwayStation.PhotoType> list){
            this.list = list;

        }

        /**
         * The line index stays as set at construction; only the facility index changes.
         */
        public void updateData(List<SubwayStation.PhotoType> list,int fatherFacilityIndex){
            this.list = list;
            this.fatherFacilityIndex = fatherFacilityIndex;

        }

        @Override
        public int getItemViewType(int position) {
            // A memo row is typed only for the index equal to list.size() on a non-empty list;
            // with getItemCount returning list.size(), that index is never requested, so every
            // bound row is an image row.
            if (position == list.size() && list.size() > 0){
                return TYPE_MEMO;
            }
            return TYPE_IMAGE;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if (viewType == TYPE_IMAGE){
                view = LayoutInflater.from(context).inflate(R.layout.item_photo_type, parent, false);
            }else {
                view = LayoutInflater.from(context).inflate(R.layout.item_memo, parent, false);
            }
            return new ViewHolder(view, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position){
            //如果没有备注，就都显示拍照选项；否则即有一个额外的备注项
            if (list.size() > 0){
                if (getItemViewType(position) == TYPE_IMAGE){
                    holder.setData(list.get(position));
                }else {//如果本身有备注，那么就在列表的最后一个显示
                    // The memo row sits one past the last photo type, so it reads the previous
                    // entry only to learn whether it belongs to a station or to a gate.
                    holder.initMemo(list.get(position -1));
                }
            }

        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public RecyclerView recyclerView;
            public TextView typetile;
            public ImageView photo_helper;
            public PhotoAdapter photoAdapter;
            public View linkBuilding;//关联建筑物字段

            public EditText edit_memo;
            public Button btn_commit;

            /**
             * Only the views of the given type are looked up, so image fields are null in memo
             * holders and memo fields are null in image holders.
             */
            public ViewHolder(View view, int viewType) {
                super(view);
                if (viewType == TYPE_IMAGE){
                    recyclerView = (RecyclerView) view.findViewById(R.id.phtoto_list);
                    typetile = (TextView) view.findViewById(R.id.type_title);
                    photo_helper = (ImageView) view.findViewById(R.id.photo_helper);
                    linkBuilding = view.findViewById(R.id.ll_link_building);
                }else{
                    edit_memo = (EditText) view.findViewById(R.id.edit_memo);
                    btn_commit = (Button) view.findViewById(R.id.btn_commit_memo);
                }

            }

            public void setData(final SubwayStation.PhotoType photoType) {
                typetile.setText(photoType.title);
                // Type 13 is the linked-building entry, the only row with the extra link button;
                // other rows hide it because views are recycled.
                if (photoType.photoType == 13){
                    linkBuilding.setVisibility(View.VISIBLE);
                    linkBuilding.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            StatService.onEvent(BRMApplication.getInstance(), "10805", "拍摄出入口-关联建筑物信息去填写按钮点击", 1);
                            showDialog();
                        }
                    });
                }else {
                    // Hiding must be explicit, since a recycled holder may still show the button
                    // from a type 13 row.
                    linkBuilding.setVisibility(View.GONE);
                }

                photo_helper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //这部分埋点数据
                        Map<String, String> map = new HashMap<>();
                        // The cellName prefix numbers match the list in the shutter handler below;
                        // an unlisted title leaves the map empty.
                        if (photoType.gateOrStation == 0){
                            switch (photoType.title){
                                case "站层图、平面图或街区图":
                                    map.put("cellName", "0:"+photoType.title);
                                    break;
                                case "客服中心":
                                    map.put("cellName", "1："+photoType.title);
                                    break;
                                case "银行ATM":
                                    map.put("cellName", "2："+photoType.title);
                                    break;
                                case "自动售票机":
                                    map.put("cellName", "3："+photoType.title);
                                    break;
                                case "自动充值机":
                                    map.put("cellName", "4："+photoType.title);
                                    break;
                                case "便利店":
                                    map.put("cellName", "5："+photoType.title);
                                    break;
                                case "卫生间":
                                    map.put("cellName", "6："+photoType.title);
                                    break;
                                case "AED":
                                    map.put("cellName", "7："+photoType.title);
                                    break;
                                case "母婴室":
                                    map.put("cellName", "8："+photoType.title);
                                    break;
                                case "票价信息":
                                    map.put("cellName", "9："+photoType.title);
                                    break;
                            }
                            // The station-side event is sent without the map, so cellName built
                            // above is reported only for gates.
                            StatService.onEvent(BRMApplication.getInstance(), "10702", "拍摄地铁站-指引问号点击", 1 );
                        }else {
                            switch (photoType.title){
                                case "地铁口":
                                    map.put("cellName", "0："+photoType.title);
                                    break;
                                case "周边信息标牌":
                                    map.put("cellName", "1："+photoType.title);
                                    break;
                                case "周边道路":
                                    map.put("cellName", "2："+photoType.title);
                                    break;
                                case "施工等场景说明信息图片":
                                    map.put("cellName", "3："+photoType.title);
                                    break;
                                case "关联建筑物信息":
                                    map.put("cellName", "4："+photoType.title);
                                    break;
                            }
                            // Gate-side help taps carry the cellName map.
                            StatService.onEvent(BRMApplication.getInstance(), "10804", "拍摄出入口-指引问号点击", 1, map);
                        }

                        // The loading view is shown before the rule page is pushed; the pushed
                        // page must hide it.
                        BRMLoadingView.getInstance().show();
                        //跳转规则指引页面
                        PhotoRuleFragment fragment = new PhotoRuleFragment();

                        Bundle bundle = new Bundle();
                        // The rule page receives the display title, not the numeric type code.
                        bundle.putSerializable("typeTitle", photoType.title);
                        fragment.setArguments(bundle);

                        // When this page is hosted inside another page, the rule page is started
                        // from the parent so it stacks on the outer page.
                        if (getParentFragment() != null) {
                            ((BRMBasePage) getParentFragment()).start(fragment);
                        } else {
                            start(fragment);
                        }
                    }
                });


                // A new PhotoAdapter is created on every bind, so photo lists never share state
                // across recycled rows.
                photoAdapter = new PhotoAdapter(context, photoType.photoPath, photoType.photoType, recyclerView);
                photoAdapter.setitemClick(new RecyclerViewItemClick() {
                    @Override
                    public void onItemClick() {
                        // The photo type code chosen here is what shoot receives; the cellName
                        // label below is only for statistics, and codes outside each switch send
                        // the event without a cellName.
                        int typeCode = photoType.photoType;
                        Map<String, String> map = new HashMap<>();
                        if (photoType.gateOrStation == 0){
                            //拍摄地铁站-拍照按钮点击（数据来源字段 cellName：0（未选择指引问号）：站层图、平面图或街区图，1：客服中心，2：银行ATM，3：自动售票机，4：自动充值机，5：便利店，6：卫生间，7：AED，8：母婴室, 9:票价信息
                            switch (typeCode){
                                case 4:
                                    map.put("cellName", "0:站层图、平面图或街区图");
                                    break;
                                case 5:
                                    map.put("cellName", "1："+ "客服中心");
                                    break;
                                case 6:
                                    map.put("cellName", "2："+ "银行ATM");
                                    break;
                                case 7:
                                    map.put("cellName", "3："+ "自动售票机");
                                    break;
                                case 8:
                                    map.put("cellName", "4："+ "自动充值机");
                                    break;
                                case 9:
                                    map.put("cellName", "5："+ "便利店");
                                    break;
                                case 10:
                                    map.put("cellName", "6："+ "卫生间");
                                    break;
                                case 16:
                                    map.put("cellName", "7："+ "AED");
                                    break;
                                case 17:
                                    map.put("cellName", "8："+ "母婴室");
                                    break;
                                case 18:
                                    map.put("cellName", "9："+ "票价信息");
                                    break;
                            }
                            StatService.onEvent(BRMApplication.getInstance(), "10701", "拍摄地铁站-拍照按钮点击", 1, map);
                        // stationPhoto and swTaskType are page-wide state set on each shutter tap,
                        // so the last tapped row decides how the next shot is treated.
                        stationPhoto = true;
                        swTaskType = 1;
                        }else if(photoType.gateOrStation == 1){
                            //拍摄出入口-拍摄按钮点击（数据来源字段 cellName：0（未选择指引问号）：地铁口，1：周边信息标牌，2：周边道路，3：施工等场景说明信息图片,4:关联建筑物信息）
                            switch (typeCode){
                                case 2:
                                    map.put("cellName", "0："+ "地铁口");
                                    break;
                                case 11:
                                    map.put("cellName", "1：" + "周边信息标牌");
                                    break;
                                case 12:
                                    map.put("cellName", "2：" + "周边道路");
                                    break;
                                case 19:
                                    map.put("cellName", "3：" + "施工等场景说明信息图片");
                                    break;
                                case 13:
                                    map.put("cellName", "4：" + "关联建筑物信息");
                                    break;
                            }
                            StatService.onEvent(BRMApplication.getInstance(), "10803", "拍摄出入口-拍摄按钮点击", 1, map);
                            stationPhoto = false;
                            swTaskType = 2;
                        }else {
                            // Any gateOrStation other than 0 or 1 sends no statistics event and
                            // leaves stationPhoto as it was.
                            swTaskType = 3;
                        }
                            // The indices captured at adapter construction or updateData are
                            // copied to the page before shooting, so a nested adapter must be
                            // built with the line and facility indices of its parent row.
                            swLineIndex = fatherLineIndex;
                            swFacilityIndex = fatherFacilityIndex;
                            shoot(typeCode);
                    }
                });
                recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                recyclerView.setAdapter(photoAdapter);
            }

            /**
             * Station memos edit subwayStation.memo; gate memos edit the gate at
             * currentPositionGate, which must be a valid index into gateList.
             */
            public void initMemo(SubwayStation.PhotoType photoType) {
                if (photoType.gateOrStation == 0){
                    edit_memo.setText(subwayStation.memo);

                    btn_commit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The in-memory memo is updated only after the database write reports
                            // success, so a failed save keeps the old value.
                            if (dbHelper.updateGateOrStationMemo(edit_memo.getText().toString(), subwayStation.id,
                                    "subway_station")){
                                BRMToast.showToast(getActivity(), "保存成功");
                                subwayStation.memo = edit_memo.getText().toString();
                            }else {
                                BRMToast.showToast(getActivity(), "保存失败");
                            }
                            // The keyboard is hidden whether or not the save succeeded.
                            hideSoftInput();
                        }
                    });
                }else {
                    // The gate is read at bind time, while the click handler reads
                    // currentPositionGate again on click, so changing that index in between saves
                    // into a different gate than the one shown.
                    edit_memo.setText(subwayStation.gateList.get(currentPositionGate).memo);

                    btn_commit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dbHelper.updateGateOrStationMemo(edit_memo.getText().toString(),
                                    subwayStation.gateList.get(currentPositionGate).id, "subway_gate")){
                                subwayStation.gateList.get(currentPositionGate).memo = edit_memo.getText().toString();
                                BRMToast.showToast(getActivity(), "保存成功");
                            }else {
                                BRMToast.showToast(getActivity(), "保存失败");
                            }
                            hideSoftInput();
                        }
                    });
                }

            }
        }
    }


    //定义一个item间的点击事件
    public interface RecyclerViewItemClick{
        public void onItemClick();
    }

}

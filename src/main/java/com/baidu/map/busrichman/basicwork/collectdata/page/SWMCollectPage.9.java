package com.baidu.map.busrichman.basicwork.collectdata.page;

import android.content.Context;
import android.graphics.Color;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.page.BRMBasePage;
import com.baidu.map.busrichman.framework.utils.AES;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mobstat.StatService;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SWMCollectPage extends BRMBasePage implements View.OnClickListener {
    public static BRMTaskModel mModel;
    private RelativeLayout gate_r;//门相连关系的大布局
    private EditText edit_memo_info;
    private RecyclerView gatePhotoListView;
    private GateAdapter gateAdapter;
    private SubwayStation subwayStation;
    private int currentPositionGate = 0;
    private PhotoTypeAdapter gatePhotoAdapter;
    private GatePassAgeWayAdapter gatePassAgeWayAdapter;
    private SubwayDBHelper dbHelper;
    TextView btn_memo = null;

    public class GateAdapter extends RecyclerView.Adapter<GateAdapter.ViewHolder> {
        public List<SubwayStation.Gate> list;
        public Context context;

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView textView;
            private ImageView item_gate_ok;

            public ViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.gate_name);
                item_gate_ok = (ImageView) itemView.findViewById(R.id.gate_ok);
            }

            public void setData(SubwayStation.Gate gate, int position) {
                textView.setText(gate.name);
                // The activated state marks the selected row; notifyDataSetChanged after a tap
                // rebinds every row so the old highlight goes away.
                textView.setActivated(position == currentPositionGate);
                // The tick icon follows checkGate2 for each gate on every bind, so it updates
                // whenever the list is notified.
                if (checkGate2(gate)) {
                    item_gate_ok.setVisibility(View.VISIBLE);   // 显示图标
                }
                else {
                    item_gate_ok.setVisibility(View.GONE);      // 隐藏图标
                }
            }
        }

        public GateAdapter(List<SubwayStation.Gate> list, Context context) {
            this.list = list;
            this.context = context;
        }

        public void updateData(List<SubwayStation.Gate> list) {
            this.list = list;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_gate, parent, false);
            return new GateAdapter.ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.setData(list.get(position), position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatService.onEvent(BRMApplication.getInstance(), "10801", "拍摄出入口-出入口列表点击", 1);
                    // The position is fixed when the row is bound. The field is assigned first
                    // because every following step reads the selection through
                    // currentPositionGate.
                    currentPositionGate = position;
                    if (subwayStation.gateList.size() > 0) {
                        checkCollectTips();
                        checkCollectGPS();
                        // The memo source depends on which panel is showing. With gate_r visible
                        // it is the gate's own memo; otherwise it is the first GateLink's memo,
                        // and an empty list or blank memo falls back to a prompt naming the gate.
                        if (gate_r.getVisibility() == View.VISIBLE) {
                            if (!subwayStation.gateList.get(currentPositionGate).memo.isEmpty()) {
                                btn_memo.setText(subwayStation.gateList.get(currentPositionGate).memo);
                            } else {
                                btn_memo.setText("留下" + subwayStation.gateList.get(currentPositionGate).name + "的问题与建议");
                            }
                            edit_memo_info.setText(subwayStation.gateList.get(currentPositionGate).memo);
                        }
                        else {
                            // The edit box is cleared first so a previous gate's text never
                            // remains when the first link has no memo.
                            edit_memo_info.setText("");

                            if (subwayStation.gateList.get(currentPositionGate).gateLinkList.size() > 0 && !subwayStation.gateList.get(currentPositionGate).gateLinkList.get(0).memo.isEmpty()) {
                                btn_memo.setText(subwayStation.gateList.get(currentPositionGate).gateLinkList.get(0).memo);
                                edit_memo_info.setText(subwayStation.gateList.get(currentPositionGate).gateLinkList.get(0).memo);
                            } else {
                                btn_memo.setText("留下" + subwayStation.gateList.get(currentPositionGate).name + "的新路问题与建议");
                            }
                        }
                        // The connected-gate list, map overlay, gate highlight and photo list are
                        // all refreshed from the new selection in this order.
                        gatePassAgeWayAdapter.updateData(subwayStation.gateList.get(currentPositionGate).correlationGates);
                    }
                    gatePassAgeWayAdapter.notifyDataSetChanged();
                    drawMapGatePassWay();
                    gateAdapter.notifyDataSetChanged();
                    gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList);
                    gatePhotoAdapter.notifyDataSetChanged();

                }
            });
        }

        /**
         * Reloads the station from the database and always moves the selection back to the first
         * gate. With no gates, the photo and connected-gate lists are emptied.
         */
        public void refreshGate() {

            // 重新查询出入口状态
            findDataByDB(mModel.subway.id, mModel.subway.station_id);

            // The gate list is swapped in before the selection index is used, so the index is read
            // against the freshly loaded list.
            gateAdapter.updateData(subwayStation.gateList);
            gateAdapter.notifyDataSetChanged();

            if (subwayStation.gateList.size() > 0) {

                if (gatePhotoAdapter != null) {

                    currentPositionGate = 0;
                    gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList);
                    gatePhotoAdapter.notifyDataSetChanged();
                    gatePassAgeWayAdapter.updateData(subwayStation.gateList.get(currentPositionGate).correlationGates);
                    gatePassAgeWayAdapter.notifyDataSetChanged();
                }
                else {
                    currentPositionGate = 0;
                    // The photo adapter and its vertical layout manager are created only once, on
                    // the first refresh that finds gates; later refreshes just replace the data.
                    gatePhotoAdapter = new PhotoTypeAdapter(getActivity(), subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList);
                    gatePhotoListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                    gatePhotoListView.setAdapter(gatePhotoAdapter);
                }
            } else {
                currentPositionGate = 0;
                gatePhotoAdapter.updateData(new ArrayList<SubwayStation.PhotoType>());
                gatePhotoAdapter.notifyDataSetChanged();
                gatePassAgeWayAdapter.updateData(new ArrayList<SubwayStation.Gate>());
                gatePassAgeWayAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Same reload as refreshGate, but it keeps the current selection index when the photo
         * adapter already exists. It does not touch the connected-gate list.
         */
        public void refreshGate2() {

            // 重新查询出入口状态
            findDataByDB(mModel.subway.id, mModel.subway.station_id);

            gateAdapter.updateData(subwayStation.gateList);
            gateAdapter.notifyDataSetChanged();

            if (subwayStation.gateList.size() > 0) {

                if (gatePhotoAdapter != null) {

                    gatePhotoAdapter.updateData(subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList);
                    gatePhotoAdapter.notifyDataSetChanged();
                }
                else {
                    currentPositionGate = 0;
                    gatePhotoAdapter = new PhotoTypeAdapter(getActivity(), subwayStation.gateList.get(currentPositionGate).gatePhotoTypeList);
                    gatePhotoListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
                    gatePhotoListView.setAdapter(gatePhotoAdapter);
                }
            }
            else {
                currentPositionGate = 0;
                // Here the photo adapter may not have been created yet, so it is only cleared when
                // present.
                if (gatePhotoAdapter != null) {
                    gatePhotoAdapter.updateData(new ArrayList<SubwayStation.PhotoType>());
                    gatePhotoAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Maps a radio button id to a stored status: open 0, doing 1, close 2. Any other id gives
         * -1. getGateStatusGroupid is the exact inverse.
         */
        public int getGateStatus(int checkid) {
            int ret = -1;
            switch (checkid) {
                case R.id.status_open:
                    ret = 0;
                    break;
                case R.id.status_doing:
                    ret = 1;
                    break;
                case R.id.status_close:
                    ret = 2;
                    break;
            }
            return ret;
        }

        /**
         * Reverse of getGateStatus; a status outside 0 to 2 (such as the default -1) gives -1,
         * meaning no button is checked.
         */
        public int getGateStatusGroupid(int status) {
            int ret = -1;
            switch (status) {
                case 0:
                    ret = R.id.status_open;
                    break;
                case 1:
                    ret = R.id.status_doing;
                    break;
                case 2:
                    ret = R.id.status_close;
                    break;
            }
            return ret;
        }

        /**
         * Maps a radio button id to a kind: in 1, out 2, toway 3, otherwise -1. getKindTypeGroupId
         * is the inverse.
         */
        public int getKindType(int checkid) {
            int ret = -1;
            switch (checkid) {
                case R.id.kind_in:
                    ret = 1;
                    break;
                case R.id.kind_out:
                    ret = 2;
                    break;
                case R.id.kind_toway:
                    ret = 3;
                    break;
            }
            return ret;
        }

        /**
         * An unset kind (-1, the Gate default) or any unknown value returns -1.
         */
        public int getKindTypeGroupId(int kindType) {
            int ret = -1;
            switch (kindType) {
                case 1:
                    ret = R.id.kind_in;
                    break;
                case 2:
                    ret = R.id.kind_out;
                    break;
                case 3:
                    ret = R.id.kind_toway;
                    break;
            }
            return ret;
        }
    }

    public class GatePassAgeWayAdapter extends RecyclerView.Adapter<GatePassAgeWayAdapter.ViewHolder> {
        public List<SubwayStation.Gate> passAagewaylist;
        public Context context;

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView gate_name = null;

            public ViewHolder(View itemView) {
                super(itemView);
                gate_name = (TextView) itemView.findViewById(R.id.gate_name);
            }

            public void setData(SubwayStation.Gate gate) {
                // Rows are highlighted relative to whichever gate is currently selected in the
                // gate list, not relative to the adapter's own list.
                SubwayStation.Gate pGate = subwayStation.gateList.get(currentPositionGate);
                gate_name.setText(gate.name);
                // A missing key yields null, so the null test runs before comparing with 1;
                // unboxing a null Integer would throw a NullPointerException.
                if (gate.correlationids.get(pGate.id) != null && gate.correlationids.get(pGate.id) == 1 ) {
                    gate_name.setBackgroundResource(R.drawable.item_gate_bg_press);
                    gate_name.setTextColor(Color.WHITE);
                } else {
                    gate_name.setBackgroundResource(R.drawable.item_gate_bg_nomal);
                    gate_name.setTextColor(Color.parseColor("#333333"));
                }
            }
        }

        public void updateData(List<SubwayStation.Gate> list) {
            this.passAagewaylist = list;
        }

        public GatePassAgeWayAdapter(List<SubwayStation.Gate> list, Context context) {
            this.passAagewaylist = list;
            this.context = context;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_gate2, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.setData(passAagewaylist.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatService.onEvent(BRMApplication.getInstance(), "10802", "拍摄出入口-与之相连地铁口点击", 1);
                    SubwayStation.Gate pGate = subwayStation.gateList.get(currentPositionGate);
                    // The row position indexes into the selected gate's correlationGates, the same
                    // list this adapter was last given through updateData.
                    final SubwayStation.Gate clickGate = pGate.correlationGates.get(position);
                    // 只有两个出入口都已完成时才能切换连接关系
                    if (checkGate2(clickGate) && checkGate2(pGate)) {
                        // If the tapped gate already holds the selected gate's id, that one entry
                        // is removed from the tapped gate's map. Otherwise the link is written
                        // into both gates' maps with value 1.
                        if (clickGate.correlationids.containsKey(pGate.id)) {
                            clickGate.correlationids.remove(pGate.id);
                        } else {
                            clickGate.correlationids.put(pGate.id, 1);
                            pGate.correlationids.put(clickGate.id, 1);
                        }
                        gatePassAgeWayAdapter.updateData(pGate.correlationGates);
                        gatePassAgeWayAdapter.notifyDataSetChanged();
                        // 更新数据库
                        dbHelper.updateSubwayPassAgeWay(pGate);
                        dbHelper.updateSubwayPassAgeWay(clickGate);
                        drawMapGatePassWay();
                    } else {
                        BRMToast.showToast(getActivity(), "只能连接已完成的地铁口");
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return passAagewaylist.size();
        }
    }

    public static class SubwayStation implements Serializable {
        public String id;
        public String station_id;
        public String name;
        public String memo;
        public List<Gate> gateList;
        public List<PhotoType> stationPhotoTypeList;
        public List<SwLine> swLineList;
        /**
         * Defaults to 0 and ticketPrice defaults to "", so an unfilled station has no upload flag
         * and no price text.
         */
        public int uploadTicketPrice = 0;
        public PhotoType uploadTicketPhoto;
        public String transfer_memo;
        public int transfer_type;
        public String ticketPrice = "";

        /**
         * Incoming names are decrypted before they are stored. A decryption failure propagates to
         * the caller and leaves the field unchanged.
         */
        public void setName(String name) throws Exception {
            this.name = AES.decryptString(name);
        }

        public void setMemo(String memo) throws Exception {
            this.memo = AES.decryptString(memo);
        }

        public static class Gate implements Serializable, Cloneable {
            public String id;
            public String station_id;
            public int status;
            public String name;
            public String memo;
            /**
             * -1 means no kind chosen yet, so the kind lookup yields no radio button.
             */
            public int kind = -1;
            // 出入口状态
            public int station_status = -1;
            public String floor = "";
            public String indoor = "";
            public List<PhotoType> gatePhotoTypeList;
            public List<GateLink> gateLinkList;
            public List<PhotoType> gateNinkPhotoTypeList;
            public double x;
            public double y;
            public String connectMarketName = "";
            public String connectGeom = "";
            /**
             * Only entries with value 1 are drawn as connected; an absent key means there is no
             * link.
             */
            public Map<String, Integer> correlationids;// 与之连通门的关系，key为门id，value为1表示有连接
            public List<Gate> correlationGates;
            public String markname = "";
            public String surroundingFacilitiesInfo = "";
            public String marketMemo = "";    /// marketMemo 自定义标注的 说明
            public String markStartTime = "";
            public String markEndTime = "";
            // 临时关闭相关
            public String closeStartTime = "";
            public String closeEndTime = "";
            public String closeMemo = "";

            /**
             * The gate name and memo are stored decrypted. Callers must pass the encrypted form.
             */
            public void setName(String name) throws Exception {
                this.name = AES.decryptString(name);
            }

            public void setMemo(String memo) throws Exception {
                this.memo = AES.decryptString(memo);
            }

            /**
             * A gate counts as indoor whenever the indoor string is non-empty; the default ""
             * means it is not indoor.
             */
            public boolean isIntDoor() {
                return !TextUtils.isEmpty(indoor);
            }

            public static class GateLink implements Serializable {
                public String id;
                public String memo = "";
                public List<String> photoPath = new ArrayList<String>();
                public String geom;

                /**
                 * The GateLink memo defaults to "" so isEmpty checks work before any memo is set.
                 */
                public void setMemo(String memo) throws Exception {
                    this.memo = AES.decryptString(memo);
                }
            }
        }

        public static class PhotoType implements Serializable {
            public String title;
            public List<String> photoPath;
            public Map<String, LatLng> photoPoint;
            public int photoType;
            public int gateOrStation;

            /**
             * The path is decrypted before it is added. photoPath must already be initialised by
             * the caller, since this class leaves it unset.
             */
            public void addPath(String path) throws Exception {
                String aesPath = AES.decryptString(path);
                photoPath.add(aesPath);
            }

            /**
             * The decrypted path is the key. Adding the same path again replaces its earlier
             * point.
             */
            public void addPoint(String path, LatLng point) throws Exception {
                String aesPath = AES.decryptString(path);
                photoPoint.put(aesPath, point);
            }

            @Override
            public String toString() {
                return "PhotoType{" +
                        "title='" + title + '\'' +
                        ", photoPath=" + photoPath +
                        ", photoType=" + photoType+
                        ", gateOrStation=" + gateOrStation+
                        ", photoPoint=" + photoPoint+
                        '}';
            }
        }

        public static class SwLine implements Serializable {
            public List<PassFacility> facilityList = new ArrayList<PassFacility>();
			public String swLineName;

            @Override
            public String toString() {
                return "SwLine{" +
                        "facilityList=" + facilityList +
                        ", swLineName='" + swLineName + '\'' +
                        '}';
            }

        }

        public static class PassFacility implements Serializable {
            public String id;
            public String facilityMemo = "";
            public List<PhotoType> photoTypes = new ArrayList<PhotoType>();

            @Override
            public String toString() {
                return "PassFacility{" +
                        "id='" + id + '\'' +
                        ", photoTypes=" + photoTypes +
                        '}';
            }

            /**
             * Unlike the other memo setters, this stores the value as given, without decryption.
             */
            public void setMemo(String memo) throws Exception {
                this.facilityMemo = memo;
            }
        }

        @Override
        public String toString() {
            return id+" station_id:"+station_id + " stationPhotoTypeList:" + stationPhotoTypeList;
        }
    }
}

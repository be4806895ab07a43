/*
 * Holds one collection task, which is a bus line, a bus station or a subway task, and builds it
 * from server JSON through one of three constructors chosen by the shape of that JSON. The
 * constructor sets taskType, and most methods branch on it: subway methods read the nested Subway
 * object, while bus-line methods read stops, rstops and the picture folders under trackPath().
 * Track points and stations become comma-separated lines, mostly AES-encrypted, written into a
 * per-task folder named by the MD5 of taskID. getProccess and getProccessUpload check the
 * collected data in a fixed order and leave the first unmet condition as a tip in uploadTip or
 * busStation_uploadTip. saveTrackDataToFile then merges the track and the stations into one upload
 * file.
 */
package com.baidu.map.busrichman.basicwork.tasklist.model;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.basicwork.collectdata.bean.GatePositionBean;
import com.baidu.map.busrichman.basicwork.database.BRMDataHelper;
import com.baidu.map.busrichman.basicwork.database.BusStationDBHelper;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.basicwork.utils.MTJUtils;
import com.baidu.map.busrichman.basicwork.utils.ZipUtil;
import com.baidu.map.busrichman.framework.commonUI.BRMToast;
import com.baidu.map.busrichman.framework.debug.BRMDebug;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.location.BRMPoint;
import com.baidu.map.busrichman.framework.utils.AES;
import com.baidu.map.busrichman.framework.utils.BRMMD5Util;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.IOUitls;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Serializable, so every field added here, including the nested Subway and BRMStation
 * types, must be serializable too, or serializing the whole model fails with
 * NotSerializableException.
 */
public class BRMTaskModel implements Serializable {
    /**
     * Marker passed as basetaskName. The two-argument BRMStation constructor reads the r_-prefixed
     * keys only when basetaskName equals this value; otherwise the station stays empty.
     */
    public static final String FROM = "re_collect_task";

    /**
     * JSON keys read by the constructors. Several fields are read with literal keys instead, such
     * as "name", "auditNote", "memo" and "priorityLevel", so renaming a constant here does not
     * change those reads.
     */
    public static final String ID = "id";
    public static final String TASKID_TEXT = "taskid";
    public static final String TITLE_TEXT = "title";
    public static final String STARTTEXT = "start";
    public static final String STOPSTEXT = "stops";
    public static final String USERSTOPS = "rstops";

    public static final String GEOS = "geos";
    /**
     * File name of the raw track file inside trackPath(). appendTrackArrayList and
     * appendTrackLineToFile append to it, and pathOfTrackFile points to it.
     */
    public static final String TRAIL = "trail";

    public static final String MONEY = "money";
    public static final String TAG_TEXT = "tag";
    public static final String SCORE = "score";
    public static final String STATUSTEXT = "status";
    public static final String DISTANCE = "distance";
    public static final String AUDIT_TIME = "auditTime";
    public static final String AUDITNOTE_TEXT = "auditnote";
    public static final String ENDTEXT = "end";


    private static final int MAXSIZE = 4194304;

    public static final String START_PRICE = "start_price";
    public static final String TOTAL_PRICE = "total_price";
    public static final String TIME_PRICE_NOTE = "time_price_note";
    public static final String TASK_NOTE = "task_note";

    public static final String START_PIC = "startPic.png";
    public static final String END_PIC = "endPic.png";
    /**
     * Name of the merged upload file that saveTrackDataToFile writes into trackPath(). It is
     * deleted and rewritten on each successful save.
     */
    public static final String UPLOAD_FIlE_TEMP = "trail_temp.txt";
    public static final String CLAIM_TIME = "claimTime";
    public static final String MODIFY_TIME = "modifyTime";
    /**
     * Key read by the first constructor for uploadTime. The user-line constructor reads the same
     * field from "updateTime" instead.
     */
    public static final String UPDATE_TIME = "uploadTime";
    public static final String EXP_TIME = "expTime";
    public static final String END_TIME = "end_time";
    public static final String STOP_COUNT = "stopCount";
    public static final String START_TIME = "start_time";


    public static final String START_STATION_BOARD_VALID = "start_station_board_valid";
    public static final String END_STATION_BOARD_VALID = "end_station_board_valid";
    public static final String EXPAND_PARAM = "expandParam";

    public static final String USERID = "uidMD5";

    /**
     * These three are read by getString as the last steps of both bus constructors. A missing key
     * throws there, so that value and any after it keep these defaults, while every field parsed
     * before stays set.
     */
    public String taskActivity = "";
    public String lineFullName = "";
    /**
     * Only the first constructor reads this field. A value of 2 also switches taskType to
     * TYPE_BUS_STATION and copies start into title.
     */
    public int type;                // 1 为公交线路，2 为公交站点
    /**
     * Part of the identity used by equals and hashCode for non-subway tasks, together with taskID.
     */
    public String taskName;         //任务点名称

    /**
     * Read by getTaskProccessDesc only when status is TASK_STATUS_VERIFY_PASS. There, 0 and 1 pick
     * one of two pass labels, and any other value gives null.
     */
    public int isLineError;
    /**
     * Selects the branch taken in equals, hashCode, getTaskType and the progress checks. Each
     * constructor sets it before reading other fields, so it holds its final value even when
     * parsing stops partway.
     */
    public TASK_TYPE taskType = TASK_TYPE.TYPE_BUS;
    public String taskID;
    public String title;
    public String start;
    public String end;

    /**
     * Fallback count used by getstopCount and userStopCount when the matching list is null or
     * empty. synchro overwrites it with rstops.size() before storing.
     */
    public int stopCount;
    /**
     * stops is the reference station list and rstops the user-collected one. The first constructor
     * puts the same BRMStation objects into both, so a change to a station through one list shows
     * through the other. constructTaskStops gives each list its own copies.
     */
    public List<BRMStation> stops;
    public List<BRMStation> rstops;

    public int mscore;
    /**
     * Amount held as an integer string. getGiftDesc parses it and divides by 100, so "350" shows
     * as 3.5.
     */
    public String mMoney;
    /**
     * Distance in meters. getDistanceDesc switches to kilometers from 1000 upward.
     */
    public int mdistance;
    /**
     * In getTypeDesc, 0 gives the section label and any other value gives the full-line label.
     */
    public int tag;
    /**
     * Set through TaskStatus.valurOf, which maps unknown integer codes to TASK_STATUS_CAN_CLAIM.
     */
    public TaskStatus status;
    public String clainTime;
    public String uploadTime;
    public String auditTime;
    public String auditNote;
    public String expTime;
    /**
     * Set to the local clock by the first constructor and again by synchro; it is never read from
     * JSON.
     */
    public long modifyTime;
    /**
     * Both start as empty lists, so geosToJSONArray and constructTaskGeo work before any parsing.
     * The constructors replace them only when the matching JSON array is present and non-null.
     */
    public List<BRMPoint> geo = new ArrayList<BRMPoint>();
    public List<BRMPoint> rgeo = new ArrayList<BRMPoint>();

    //地铁任务
    public Subway subway;

    /**
     * Both must be non-empty for getProccess and checkBusLineStationInfoComplete to pass.
     * setStartStationCheck and setEndStationCheck fill them.
     */
    public String startStationBoardValid = "";
    public String endStationBoardValid = "";

    // upload tip
    public String uploadTip = "";

    //公交建站任务
    public String bus_station_img = "";
    public String bus_stop_img = "";
    public String bus_near_img = "";
    public String bus_station = "";
    public String bus_stop = "";
    public String bus_near = "";
    public String bus_station_position = "";
    public String bus_stop_position = "";
    public String bus_near_position = "";
    public String via_line;      // 换乘线路
    public String busStationType;    // 站点类型
    /**
     * position_y is read together with position_x, but the check only looks for the position_x
     * key.
     */
    public double position_x;
    public double position_y;
    public int bus_type = 1;    // 施划点标记类型
    public String bus_memo = "";  // 备注
    public boolean isShowPack;

    // 打包任务属性
    public int packId = 0;              //套餐ID
    public int backupPackId = 0;        //备份的分包ID
    public String packName = "";        //套餐名称
    public int taskCount = 0;           //套餐下任务数
    public String packCompletePer="";   //套餐完成度
    /**
     * getGroupInfo and getGiftGroupDesc divide both scores by 10 for the amounts they show, so a
     * score of 50 appears as 5.0.
     */
    public double packBaseScore=0;  //基础分（分）
    public double packBonusScore=0; //最高奖励（分）
    public String packStartName;    //起点名称
    public String packEndName;      //终点名称
    public int isUrgent = 0;        //是否加急
    public boolean isClaim = true; //是否可以领取
    public List<BRMTaskModel> groupItemList = new ArrayList<BRMTaskModel>(); //套餐下的任务list
    public int progress = 0;    // 上传进度
    // ==========================================================================================
    public int dbID;    // 注意：关联了数据库 id
    /**
     * Filled only by the user-collected-line constructor, from startPic, endPic and
     * refund_picture.
     */
    public String startPic;
    public String endPic;
    /**
     * Copied key by key from the middlePic JSON object. After the user-line constructor it is
     * never null, even when middlePic is absent.
     */
    public Map<String, String> midPic;
    public String midName;
    public String pricePic;
    /**
     * Built by the user-line constructor as a comma-joined list of the timePic, pricePic and
     * price_time_pictures values, skipping empty ones.
     */
    public String timePic;

    public String busStartPrice = "";
    public String busTimePriceNote = "";
    public String busTotalPrice = "";
    public String busStartTime = "";
    public String busEndTime = "";
    public String busTaskNote = "";
    /**
     * Tip for bus-station tasks, kept apart from uploadTip. While it is non-empty, getProccess
     * returns 0 early without reopening the station database.
     */
    public String busStation_uploadTip = "";
    // ==========================================================================================

    public Map<Integer, String> stopTrack; //线下 需要进行站点关联
    public String lineTrack;
    public String taskPriority = "";

    /**
     * Leaves stops and rstops null. Callers must set them before calling methods that iterate
     * them, such as getHasCollect, synchro or stopsToJSONArray.
     */
    public BRMTaskModel() {
    }

    /**
     * Parses a server bus task. Keys read with getString or getInt are required. The first missing
     * one throws JSONException, which is caught and printed, so every later field keeps its
     * default. Both station lists are created right after stopCount is read, so they are non-null
     * once id, name, start, end and stopCount are present.
     */
    public BRMTaskModel(JSONObject json) {
        if (json != null) {
            try {
                taskType = TASK_TYPE.TYPE_BUS;
                taskID = json.getString(ID);
                title = json.getString("name");
                start = json.getString(STARTTEXT);
                end = json.getString(ENDTEXT);
                stopCount = json.getInt(STOP_COUNT);
                stops = new ArrayList<BRMStation>();
                rstops = new ArrayList<BRMStation>();
                if (json.has(STOPSTEXT) && !json.isNull(STOPSTEXT)) {
                    JSONArray stopArray = json.getJSONArray(STOPSTEXT);
                    for (int i = 0; i < stopArray.length(); i++) {
                        BRMStation station = new BRMStation(stopArray.getJSONObject(i));
                        stops.add(station);
                        rstops.add(station);
                    }
                }
                // geo is replaced only when the key is present and non-null; otherwise it keeps
                // its initial empty list.
                if (json.has("task_line_geos") && !json.isNull("task_line_geos")) {
                    geo = new ArrayList<BRMPoint>();
                    JSONArray jsonArray = json.optJSONArray("task_line_geos");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        BRMPoint point = new BRMPoint(jsonArray.optJSONObject(i));
                        geo.add(point);
                    }
                }

                mscore = json.getInt(SCORE);
                mMoney = json.getString(MONEY);
                mdistance = json.getInt(DISTANCE);
                tag = json.getInt(TAG_TEXT);
                status = TaskStatus.valurOf(json.getInt(STATUSTEXT));
                clainTime = json.optString(CLAIM_TIME);
                uploadTime = json.optString(UPDATE_TIME);
                auditTime = json.optString(AUDIT_TIME);
                auditNote = json.optString("auditNote");
                expTime = json.optString(EXP_TIME);
                modifyTime = System.currentTimeMillis();
                if (json.has("type")) {
                    type = json.optInt("type");
                    // For a station task the title becomes the start name. A non-empty rename read
                    // further down still overrides it.
                    if (type == 1) {
                        taskType = TASK_TYPE.TYPE_BUS;
                    } else if (type == 2) {
                        taskType = TASK_TYPE.TYPE_BUS_STATION;
                        title = start;
                    }
                }

                if (json.has("viaLine")) {
                    via_line = json.optString("viaLine");
                }
                if (json.has("stationType")) {
                    // A stationType of 1 gives the new-station label; any other present value
                    // gives the verify-station label.
                    busStationType = json.optInt("stationType") == 1 ? "新增站点" : "核实站点";
                }
                if (json.has("position_x")) {
                    position_x = Double.parseDouble(json.optString("position_x"));
                    position_y = Double.parseDouble(json.optString("position_y"));
                }
                if (json.has("packId")) {
                    packId = json.optInt("packId");
                    packName = json.optString("packName");
                    taskCount = json.optInt("taskCount");
                    packCompletePer = json.optString("packCompletePer");
                    packBaseScore = json.optDouble("packBaseScore");
                    packBonusScore = json.optDouble("packBonusScore");
                    packStartName = json.optString("packStartName");
                    packEndName = json.optString("packEndName");
                    isUrgent = json.optInt("isUrgent");
                }
                // When bus_station_picture is also present, the block after isLineError overwrites
                // bus_station, bus_stop, bus_station_position and bus_type, so that key wins.
                if (json.has("busStation_img")) {
                    bus_station_img = json.optString("busStation");
                    bus_stop_img = json.optString("busStop");
                    bus_near_img = json.optString("busNear");
                    bus_station = json.optString("busStation_img");
                    bus_stop = json.optString("busStop_img");
                    bus_near = json.optString("busNear_img");
                    bus_station_position = json.optString("busStation_position");
                    bus_stop_position = json.optString("busStop_position");
                    bus_near_position = json.optString("busNear_position");
                    bus_type = json.optInt("bus_type");
                }
                if (json.has("isLineError")) {
                    isLineError = json.optInt("isLineError");
                }
                if (json.has("bus_station_picture")) {
                    bus_station = json.optString("bus_station_picture");
                    bus_stop = json.optString("bus_stop_picture");
                    bus_station_position = json.optString("bus_station_position");
                    bus_type = json.optInt("bus_type");
                }

                if (json.has("rename")) {
                    // An empty rename leaves the title as set above.
                    if (!TextUtils.isEmpty(json.getString("rename"))) {
                        title = json.getString("rename");
                    }
                }
                if (json.has("memo")) {
                    bus_memo = json.optString("memo");
                }
                // These three required keys come last, so a missing one does not undo any field
                // parsed above.
                taskPriority = json.getString("priorityLevel");
                taskActivity = json.getString("bonus_name");
                lineFullName = json.getString("lineName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //**********用户采集线构造函数**********
    public BRMTaskModel(JSONObject json, String basetaskName) {
        // Parses a user-collected line. Most fields use opt* reads, so absent keys give 0 or an
        // empty string. Only id, priorityLevel, bonus_name and lineName use getString and can stop
        // parsing early. stops and rstops are created only when the stops and r_stops arrays are
        // present, so either can stay null.
        if (json != null) {
            taskType = TASK_TYPE.TYPE_BUS;
            try {
                taskID = json.getString(ID);
                title = json.optString("name");

                start = json.optString(STARTTEXT);
                end = json.optString(ENDTEXT);
                stopCount = json.optInt(STOP_COUNT);
                if (json.has(STOPSTEXT) && !json.isNull(STOPSTEXT)) {
                    JSONArray stopArray = json.optJSONArray(STOPSTEXT);

                    stops = new ArrayList<BRMStation>();
                    for (int i = 0; i < stopArray.length(); i++) {
                        BRMStation station = new BRMStation(stopArray.optJSONObject(i));
                        stops.add(station);
                    }
                }
                if (json.has("r_stops") && !json.isNull("r_stops")) {
                    JSONArray userstopArray = json.optJSONArray("r_stops");
                    rstops = new ArrayList<BRMStation>();
                    for (int i = 0; i < userstopArray.length(); i++) {
                        // The stations are filled only when basetaskName equals FROM. Any other
                        // value yields stations with a null name and a default point.
                        BRMStation station = new BRMStation(userstopArray.optJSONObject(i), basetaskName);
                        rstops.add(station);
                    }
                }
                if (json.has("task_line_geos") && !json.isNull("task_line_geos")) {
                    geo = new ArrayList<BRMPoint>();
                    JSONArray jsonArray = json.optJSONArray("task_line_geos");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        BRMPoint point = new BRMPoint(jsonArray.optJSONObject(i));
                        geo.add(point);
                    }
                }
                if (json.has("usertask_line_geos") && !json.isNull("usertask_line_geos")) {
                    rgeo = new ArrayList<BRMPoint>();
                    JSONArray rgeoArray = json.optJSONArray("usertask_line_geos");
                    // Before the points are parsed, the raw array is logged to a file on a
                    // background thread.
                    saveRegoLog(rgeoArray);
                    for (int i = 0; i < rgeoArray.length(); i++) {
                        BRMPoint point = new BRMPoint(rgeoArray.optJSONObject(i), basetaskName);
                        rgeo.add(point);
                    }
                }
                mscore = json.optInt(SCORE);
                mMoney = json.optString(MONEY);
                mdistance = json.optInt(DISTANCE);
                tag = json.optInt(TAG_TEXT);
                auditNote = json.optString("auditNote");
                clainTime = json.optString(CLAIM_TIME);
                uploadTime = json.optString("updateTime");
                auditTime = json.optString(AUDIT_TIME);
                expTime = json.optString(EXP_TIME);
                status = TaskStatus.valurOf(json.optInt(STATUSTEXT));
                startPic = json.optString("startPic");
                endPic = json.optString("endPic");
                midPic = new HashMap<>();
                JSONObject midJson = json.optJSONObject("middlePic");
                if (midJson != null) {
                    Iterator<String> temp = midJson.keys();
                    while (temp.hasNext()) {
                        String key = temp.next();
                        String value = midJson.getString(key);
                        midPic.put(key, value);
                    }
                }

                midName = json.optString("middleKey");
                pricePic = json.optString("refund_picture");
                timePic = "";
                if (!json.optString("timePic").isEmpty()) {
                    timePic = json.optString("timePic");
                }
                // The three picture sources are joined in order with commas. For example, timePic
                // "a", pricePic "b" and an empty price_time_pictures give "a,b".
                if (!json.optString("pricePic").isEmpty()) {
                    if (timePic.isEmpty()) {
                        timePic = json.optString("pricePic");
                    } else {
                        timePic += "," + json.optString("pricePic");
                    }
                }
                if (!json.optString("price_time_pictures").isEmpty()) {
                    if (timePic.isEmpty()) {
                        timePic = json.optString("price_time_pictures");
                    } else {
                        timePic += "," + json.optString("price_time_pictures");
                    }
                }
                busStartPrice = json.optString("startPrice");
                busTimePriceNote = json.optString("price_time_note");
                busTotalPrice = json.optString("totalPrice");
                busStartTime = json.optString("startTime");
                busEndTime = json.optString("endTime");
                // A note is composed only when price_time_note is empty. The time part is added
                // only when both start and end times are present, and the price part only when
                // totalPrice is non-empty, so a missing time pair leaves just the price part.
                if (busTimePriceNote != null && busTimePriceNote.isEmpty()) {
                    if (!busStartTime.isEmpty() && !busEndTime.isEmpty()) {
                        busTimePriceNote += "时间" + busStartTime + "-" + busEndTime + ", ";
                    }
                    if (!busTotalPrice.isEmpty()) {
                        busTimePriceNote += "全程票价" + busTotalPrice;
                    }
                }
                busTaskNote = json.optString("line_note");
                // Overrides the title read from name. When taskName is absent, the title becomes
                // an empty string.
                title = json.optString("taskName");
                taskPriority = json.getString("priorityLevel");
                taskActivity = json.getString("bonus_name");
                lineFullName = json.getString("lineName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 地铁任务
     */
    public BRMTaskModel(JSONObject tunnelJson, boolean isTunnel) {
        // With isTunnel false nothing is set, so taskType stays TYPE_BUS and subway stays null.
        // Any exception, including a missing content object below, is caught, and the Subway
        // fields set so far are kept.
        if (isTunnel) {
            taskType = TASK_TYPE.TYPE_SUBWAY;
            if (tunnelJson != null) {
                try {
                    subway = new Subway();
                    subway.id = tunnelJson.optString("id");
                    subway.line_name = tunnelJson.optString("line_name");
                    subway.station_id = tunnelJson.optString("station_id");
                    subway.station_name = tunnelJson.optString("station_name");
                    subway.transfer_type = tunnelJson.optString("transfer_type");
                    subway.transfer_memo = tunnelJson.optString("transfer_memo");
                    subway.transfer_line_name = tunnelJson.optString("transfer_line_name");
                    subway.gates = tunnelJson.optString("gates");
                    subway.gateids = tunnelJson.optString("gates_id");
                    subway.gatePositons.clear();
                    if (tunnelJson.has("gate_position")) {
                        JSONArray ja = tunnelJson.getJSONArray("gate_position");
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            Subway.Latlng latlng = new Subway.Latlng();
                            // Gate coordinates are converted with MapUtil.MCTOLL. The LatLng is
                            // built with y first because LatLng takes latitude first.
                            double tx = jo.optDouble("s_x");
                            double ty = jo.optDouble("s_y");
                            LatLng p = MapUtil.MCTOLL(new LatLng(ty, tx));
                            latlng.lat = p.latitude;
                            latlng.lng = p.longitude;
                            GatePositionBean b = new GatePositionBean();
                            b.latlng = latlng;
                            b.connectGeom = jo.optString("connect_geom");
                            b.indoor = jo.optString("indoor");
                            b.connectMarketName = jo.optString("name");
                            subway.gatePositons.add(b);
                        }
                    }
                    subway.score = tunnelJson.optString("score");
                    subway.distance = tunnelJson.optLong("distance");
                    subway.createTime = tunnelJson.optString("createTime");
                    subway.claimTime = tunnelJson.optString("claimTime");
                    subway.auditTime = tunnelJson.optString("auditTime");
                    subway.uploadTime = tunnelJson.optString("uploadTime");
                    subway.status = tunnelJson.optInt("status");
                    subway.type = tunnelJson.optInt("type");

                    // When content or station_geos is missing, this line throws
                    // NullPointerException. The catch then leaves x, y and every later Subway
                    // field at their defaults.
                    JSONObject stationGeos = tunnelJson.optJSONObject("content").optJSONObject("station_geos");
                    subway.x = stationGeos.optDouble("s_x");
                    subway.y = stationGeos.optDouble("s_y");

                    subway.auditNote = tunnelJson.optString("auditNote");
                    subway.expTime = tunnelJson.optString("expTime");
                    subway.collect_file = tunnelJson.optString("collect_file");
                    subway.uploadTicketPrice = tunnelJson.optInt("upload_ticket_price");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

    }

    public void setStartStationCheck(String start) {
        this.startStationBoardValid = start;
    }

    public void setEndStationCheck(String end) {
        this.endStationBoardValid = end;
    }

    public String getTaskFullName() {
        return this.lineFullName;
    }

    public String getTaskActivity() {
        return this.taskActivity;
    }

    public String getTaskPriority() {
        return this.taskPriority;
    }

    /**
     * Subway tasks compare only subway.id; other tasks compare taskID and taskName. Only this
     * object's taskType picks the branch, so a subway model must be compared with another subway
     * model whose subway field is non-null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BRMTaskModel model = (BRMTaskModel) o;

        //代表地铁
        if (taskType == TASK_TYPE.TYPE_SUBWAY) {
            return Objects.equals(this.subway.id, model.subway.id);
        }
        return Objects.equals(taskID, model.taskID) &&
                Objects.equals(taskName, model.taskName);
    }

    /**
     * Hashes the same fields that equals compares for each task type, so equal models get equal
     * hashes in sets and maps.
     */
    @Override
    public int hashCode() {
        //代表地铁
        if (taskType == TASK_TYPE.TYPE_SUBWAY) {
            return Objects.hash(subway.id);
        }
        return Objects.hash(taskID, taskName);
    }

    /**
     * Appends the raw user track array to a log file named from taskID and the current time. The
     * write runs on a new thread, so the constructor returns without waiting for file I/O, and
     * failures are only printed.
     */
    private void saveRegoLog(final JSONArray rgeoArray) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    BRMSDCardUtils.saveToSDCard(BRMSDCardUtils.APP_LOG_PATH, taskID + "_" + System.currentTimeMillis() + "_rgeo.txt",
                            rgeoArray.toString() + "\n", true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public void setStopCount(int stopCount) {
        this.stopCount = stopCount;
    }

    /**
     * Prefers the size of stops and falls back to stopCount only for a null or empty list. For
     * example, 12 listed stations give 12 whatever stopCount holds.
     */
    public int getstopCount() {
        return (stops != null && stops.size() > 0) ? stops.size() : stopCount;
    }

    /**
     * Same rule as getstopCount, applied to rstops.
     */
    public int userStopCount() {
        return (rstops != null && rstops.size() > 0) ? rstops.size() : stopCount;
    }

    /**
     * With at least two stops, start and end are overwritten with the first and last station names
     * before they are joined with a hyphen. stops must be non-null.
     */
    public String getStationDesc() {
        if (stops.size() >= 2) {
            start = stops.get(0).sName;
            end = stops.get(stops.size() - 1).sName;
        }
        return start + "-" + end;
    }

    public String getBusStationLine() {
        return via_line;
    }

    /**
     * For example, 2345 meters shows as 2.35 kilometers with two decimals, while 999 stays in
     * meters.
     */
    public String getDistanceDescSw() {
        if (subway.distance >= 1000) {
            return "距我" + String.format("%.2f", ((double) subway.distance) / 1000.0d) + "公里";
        } else {
            return "距我" + subway.distance + "米";
        }

    }

    /**
     * Subway types 1 to 4 map to fixed labels, and any other value, including 5, maps to the
     * panorama-gate label. Subway.getTypeString holds the same mapping.
     */
    public String getTaskType() {
        if (taskType == TASK_TYPE.TYPE_SUBWAY) {
            if (subway.type == 1) {
                return "地铁站";
            } else if (subway.type == 2) {
                return "地铁口";
            } else if (subway.type == 3) {
                return "地铁设施";
            } else if (subway.type == 4) {
                return "地铁综合";
            } else {
                return "出入口全景";
            }
        } else if (taskType == TASK_TYPE.TYPE_BUS) {
            return "公交线";

        } else if (taskType == TASK_TYPE.TYPE_BUS_STATION) {
            return "公交站";
        }
        return "";

    }

    public String getDistanceDesc() {
        if (mdistance >= 1000) {
            return "距我" + String.format("%.2f", ((double) mdistance) / 1000.0d) + "公里";
        } else {
            return "距我" + mdistance + "米";
        }

    }

    /**
     * mMoney is parsed as an integer and divided by 100.0, so "350" shows as 3.5 next to the
     * score.
     */
    public Spanned getGiftDesc() {
        return Html.fromHtml("共<font color=\"#ff3b00\">" + Integer.valueOf(mMoney) / 100.0 + "</font>元/" + mscore + "积分");

    }

    public Spanned getPackName() {
        String pName = "<font color=\"#8bc932\">" + packName + "</font>";
        return Html.fromHtml(pName);
    }

    /**
     * Joins the task-count text, the completion text and packBonusScore divided by 10. For
     * example, 80 shows as 8.0.
     */
    public Spanned getGroupInfo() {
        String gInfo = getGroupTaskCount() +
                " 包完成度<font color=\"#8bc932\">" + packCompletePer + "</font>" +
                "  最高奖励<font color=\"#8bc932\">" + packBonusScore / 10.0 + "</font>元";
        return Html.fromHtml(gInfo);
    }

    /**
     * Shows each pack score twice: once divided by 10 as money and once raw as points. For
     * example, a base score of 50 gives 5.0 and 50.
     */
    public Spanned getGiftGroupDesc() {
        String gInfo = "共<font color=\"#ff3b00\">" + packBaseScore / 10.0 + "</font>元/" + packBaseScore + "积分" +
                "+<font color=\"#ff3b00\">" + packBonusScore / 10.0 + "</font>元/" + packBonusScore + "积分";
        return Html.fromHtml(gInfo);
    }

    /**
     * An empty score shows a network message instead of being parsed. Otherwise the score is
     * divided by 10.0, so "120" shows as 12.0.
     */
    public Spanned getGiftSw() {
        if (subway.score == null || subway.score.isEmpty()) {
            return Html.fromHtml("<font color=\"#ff3b00\">网络不通畅，暂无法展示积分明细。请检查网络后刷新</font>");
        }
        return Html.fromHtml("共<font color=\"#ff3b00\">" + Integer.valueOf(subway.score) / 10.0 + "</font>元/" + subway.score + "积分");

    }

    /**
     * A station counts only if it is one of the objects in rstops. contains relies on BRMStation's
     * equals, which is not overridden, so only the same instance matches. A first or last station
     * also needs at least one file in the task-wide start or end picture folder; any other station
     * needs only isHasCollect.
     */
    public boolean getIsCollect(BRMStation st) {
        if (!rstops.contains(st)) {
            return false;
        } else if (st.isvalidFirst && st.isHasCollect && pathOfStartPiclist().length > 0) {
            return true;
        } else if (st.isvalidEnd && st.isHasCollect && pathOfEndPiclist().length > 0) {
            return true;
        } else {
            return !st.isvalidEnd && !st.isvalidFirst && st.isHasCollect;
        }
    }

    /**
     * Maps status to a label. TASK_STATUS_EXP returns null, and so does a verify-pass whose
     * isLineError is neither 0 nor 1, so callers must accept null.
     */
    public Spanned getTaskProccessDesc() {
        Spanned str = null;
        switch (status) {
            case TASK_STATUS_CAN_CLAIM: {
                str = Html.fromHtml("可领取");
                break;
            }
            case TASK_STATUS_EXP: {
                break;
            }
            case TASK_STATUS_ON_GOING: {
                str = Html.fromHtml("<font color=\"#f1524b\">进行中</font>");
                break;
            }
            case TASK_STATUS_VERIFY_ING: {
                str = Html.fromHtml("<font color=\"#f1524b\">审核中</font>");
                break;
            }
            case TASK_STATUS_VERIFY_NOT_PASS: {
                str = Html.fromHtml("<font color=\"#f1524b\">审核未通过</font>");
                break;
            }
            case TASK_STATUS_VERIFY_NOT_PASS_MODIFY: {
                str = Html.fromHtml("<font color=\"#f1524b\">审核未通过可修改</font>");
                break;
            }
            case TASK_STATUS_VERIFY_PASS: {
                if (isLineError == 0) {
                    str = Html.fromHtml("<font color=\"#8bc932\">审核通过</font>");
                } else if (isLineError == 1) {
                    str = Html.fromHtml("<font color=\"#8bc932\">报错生效</font>");
                }
                break;
            }
            default:
                str = null;
                break;
        }
        return str;
    }

    /**
     * subway.status codes 0 to 5 and 7 have labels; 6 and every other code return null.
     */
    public Spanned getTaskProccessDescSw() {
        int state = subway.status;
        Spanned str = null;
        switch (state) {
            case 0: {
                str = Html.fromHtml("待采集");
                break;
            }
            case 1: {
                str = Html.fromHtml("<font color=\"#f1524b\">采集中</font>");
                break;
            }
            case 2: {
                str = Html.fromHtml("<font color=\"#f1524b\">待审核</font>");
                break;
            }
            case 3: {
                str = Html.fromHtml("<font color=\"#8bc932\">审核通过</font>");
                break;
            }
            case 4: {
                str = Html.fromHtml("<font color=\"#f1524b\">审核不通过</font>");
                break;
            }
            case 5: {
                str = Html.fromHtml("<font color=\"#f1524b\">审核未通过可修改</font>");
                break;
            }
            case 7: {
                str = Html.fromHtml("<font color=\"#f1524b\">审核中</font>");
                break;
            }
            default:
                str = null;
                break;
        }
        return str;
    }

    public Spanned getTaskExprieTimeDesc() {
        // Returns null when expTime is null or empty.
        if (!TextUtils.isEmpty(expTime)) {
            return Html.fromHtml("修改过期时间 <font color=\"#f1524b\">" + expTime + "</font>");
        } else {
            return null;
        }
    }

    public Spanned getTaskExprieTimeDescSw() {
        if (!TextUtils.isEmpty(subway.expTime)) {
            return Html.fromHtml("修改过期时间 <font color=\"#f1524b\">" + subway.expTime + "</font>");
        } else {
            return null;
        }

    }

    public String getTypeDesc() {
        if (tag == 0) {
            return "区间";
        } else {
            return "全程";
        }

    }

    /**
     * Returns true for TASK_STATUS_EXP, or when expTime parses as yyyy-MM-dd HH:mm:ss in the
     * device time zone and lies before now. For example, a time one minute ago returns true. A
     * time that cannot be parsed counts as not expired.
     */
    public boolean isHasExp() {
        if (status == TaskStatus.TASK_STATUS_EXP) {
            return true;
        } else if (!TextUtils.isEmpty(expTime)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date expDate;
            try {
                expDate = dateFormat.parse(expTime);
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            if (expDate.before(new Date())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same test as isHasExp, combining the model's status field with subway.expTime.
     */
    public boolean isHasExpSw() {
        if (status == TaskStatus.TASK_STATUS_EXP) {
            return true;
        } else if (!TextUtils.isEmpty(subway.expTime)) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date expDate;
            try {
                expDate = dateFormat.parse(subway.expTime);
            } catch (ParseException e) {
                e.printStackTrace();
                return false;
            }
            if (expDate.before(new Date())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public String getStopsDesc() {
        return "共" + getstopCount() + "站";
    }

    public String getGroupTaskCount() {
        return "共" + taskCount + "条任务";
    }

    public String getGroupStationDesc() {
        return "";
    }

    /**
     * Joins line_name and transfer_line_name with ';', strips newlines from the transfer part,
     * then drops repeated names with a LinkedHashSet that keeps first-seen order. For example, "1"
     * and "2;1" give "1;2;". The result always ends with ';'.
     */
    public String getStopsString() {
        String linename = subway.line_name.trim() + ";" + subway.transfer_line_name.trim().replaceAll("\n", "");
        String[] split = linename.split(";");
        Set<String> set = new LinkedHashSet<>();
        Collections.addAll(set, split);
        String formatName = "";
        for (String s : set) {
            formatName += s + ";";
        }
        return formatName;
    }

    public String getStopsString2() {
        String linename = subway.line_name.trim();
        return linename;
    }

    /**
     * 更新数据库
     */
    public void synchro(Context context) {
        // Before the write, stopCount is reset to the number of user stations and modifyTime to
        // now, so the stored row matches the current lists. rstops must be non-null. The helper is
        // opened for this single insert-or-update and closed right after.
        stopCount = rstops.size();
        modifyTime = System.currentTimeMillis();
        BRMDataHelper helper = new BRMDataHelper(context);
        helper.insertOrUpdateUserTask(this);
        helper.close();
    }

    public void deleteTaskByID(Context context) {
        // Opens a fresh helper for one delete and closes it afterwards.
        BRMDataHelper helper = new BRMDataHelper(context);
        helper.deleteTaskById(this);
        helper.close();
    }

    public JSONArray stopsToJSONArray() {
        JSONArray jArr = new JSONArray();
        // Each station is written with the keys its one-argument constructor reads.
        for (BRMStation station : stops) {
            JSONObject jObj = station.convertToJSON();
            jArr.put(jObj);
        }
        return jArr;
    }

    public JSONArray userstopsToJSONArray() {
        JSONArray jArr = new JSONArray();
        for (BRMStation station : rstops) {
            JSONObject jObj = station.convertToJSON();
            jArr.put(jObj);
        }
        return jArr;
    }

    public JSONArray geosToJSONArray() {
        JSONArray jArr = new JSONArray();
        // geo must be non-null; it starts as an empty list, and the constructors only ever replace
        // it with a new list.
        for (BRMPoint p : geo) {
            JSONObject jObj = p.convertToJSON();
            jArr.put(jObj);
        }
        return jArr;
    }

    /**
     * Builds one track line from the time (the point's own, or now when blank), longitude,
     * latitude, radius, the literal "line" and fixed fields, then encrypts it with
     * AES.encryptString and adds a newline. A negative radius or any exception returns an empty
     * string, which writes nothing when appended.
     */
    public String constructPointInfo(BRMPoint point) {
        try {
            if (point.radius < 0) {
                return "";
            }
            StringBuilder Linebuilde;
            if (TextUtils.isEmpty(point.time) == false && point.time.trim().length() > 0) {
                Linebuilde = new StringBuilder(point.time + ",");
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String time = sdf.format(new Date());
                Linebuilde = new StringBuilder(time + ",");
            }
            Linebuilde.append(point.longitude + ",");
            Linebuilde.append(point.latitude + ",");
            Linebuilde.append(point.radius + ",");
            Linebuilde.append("line,");
            Linebuilde.append("460,");
            Linebuilde.append("0,");
            Linebuilde.append("42269,");
            Linebuilde.append("179472134");
            String lineText = Linebuilde.toString();
            return AES.encryptString(lineText) + "\n";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Appends each line to the TRAIL file and returns true only if every write succeeded. Each
     * write runs before ret && tmp is evaluated, so all lines are attempted even after a failure.
     * An empty list returns false without writing.
     */
    public boolean appendTrackArrayList(ArrayList<String> trackArray) {
        if (trackArray.size() <= 0) {
            BRMLog.e("write", "size <= 0");
            return false;
        }
        boolean ret = true;
        for (String line : trackArray) {
            boolean tmp = BRMSDCardUtils.saveToSDCard(trackPath(), TRAIL, line, true);
            ret = ret && tmp;
        }
        return ret;
    }



    /**
     * Appends the string unchanged to TRAIL. The caller supplies any newline and encryption.
     */
    public void appendTrackArrayList(String trackStr) {
        Log.d("CollectSubChildView", "111111轨迹写入:" + trackStr);
        BRMLog.d("写入line数据:" + trackStr);
        BRMSDCardUtils.saveToSDCard(trackPath(), TRAIL, trackStr, true);
    }

    /**
     * Uses the same field layout as constructPointInfo, but always stamps the current time, writes
     * the line unencrypted and skips the negative-radius check.
     */
    public void appendTrackLineToFile(BRMPoint point) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = sdf.format(new Date());
        StringBuilder sb = new StringBuilder(time + ",");
        sb.append(point.longitude + ",");
        sb.append(point.latitude + ",");
        sb.append(point.radius + ",");
        sb.append("line,");
        sb.append("460,");
        sb.append("0,");
        sb.append("42269,");
        sb.append("179472134");
        sb.append("\n");
        BRMLog.d("写入line数据:" + sb.toString());
        BRMSDCardUtils.saveToSDCard(trackPath(), TRAIL, sb.toString(), true);
    }

    /**
     * Returns 100 when the task is ready to upload; otherwise it returns 0 or a partial percentage
     * and stores the reason in uploadTip for bus lines and subway tasks, or in
     * busStation_uploadTip for bus stations. Subway and bus-station tasks are judged by a check
     * string from their local database, where an empty string means complete.
     */
    public int getProccess() {
        if (taskType == TASK_TYPE.TYPE_SUBWAY) {
            //过期
            if (isHasExpSw()) {
                uploadTip = "已过期";
                return 0;
            }
            String fileCol = BRMSDCardUtils.APP_SUBWAY_PATH + subway.id + "/subway.db";
            if (!new File(fileCol).exists()) {
                uploadTip = "未作业";
                return 0;
            } else {
                // A tip left by an earlier call returns 0 straight away without reopening the
                // database. The tip must be cleared, as getProccessUpload does, before a fresh
                // check.
                if (uploadTip.equals("")) {
                } else {
                    return 0;
                }
                // The check query depends on subway.type; 4 and any value other than 1, 2, 3 and 5
                // use the combined check.
                SubwayDBHelper mHelper = new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH + subway.id + "/subway.db", BRMApplication.getInstance(), subway);
                String res;
                if (subway.type == 1) {
                    res = mHelper.findCheckDBProcess(this, subway.id, subway.station_id);
                } else if (subway.type == 2) {
                    res = mHelper.findCheckDBProcessGate(subway.id, subway.station_id);
                } else if (subway.type == 3) {
                    res = mHelper.findCheckDBProcessFacility(subway.id, subway.station_id);
                } else if (subway.type == 5) {
                    res = mHelper.findCheckDBProcessPanoramaGate(subway.id, subway.station_id);
                } else {
                    res = mHelper.findCheckDBProcessAll(this, subway.id, subway.station_id);
                }
                if (res.equals("")) {
                    return 100;
                } else {
                    uploadTip = res;
                    return 0;
                }

            }
        } else if (taskType == TASK_TYPE.TYPE_BUS_STATION) {
            if (isHasExp()) {
                busStation_uploadTip = "已过期";
                return 0;
            }
            String fileCol = BRMSDCardUtils.APP_BUS_STATION_PATH + taskID + "/bus_station.db";
            File file2 = new File(fileCol);
            if (file2.exists()) {
                // As in the subway branch, a tip left by an earlier call returns 0 before the
                // database is opened.
                if (busStation_uploadTip.equals("")) {
                } else {
                    return 0;
                }
                BusStationDBHelper helpers = new BusStationDBHelper(file2.getAbsolutePath(), BRMApplication.getInstance());
                String res = helpers.findCheckDBProcess(taskID);
                if (res.equals("")) {
                    return 100;
                } else {
                    busStation_uploadTip = res;
                    return 0;
                }
            } else {
                busStation_uploadTip = "未作业";
                return 0;
            }
        }
        // The order of checks decides which tip the user sees. This size check skips a null
        // rstops, which the null check below then reports.
        if (rstops != null && rstops.size() > 200) {
            uploadTip = "站点总数过多或间距过近，请备注说明";
            return 0;
        }

        // The empty if body works as a negated test: only a non-null, non-empty rstops gets past
        // this point.
        if (null != rstops && rstops.size() != 0) {
        } else {
            BRMDebug.assertDebug(false, "stops is null or size is 0!!!");
            uploadTip = "站点信息未采集";
            return 0;
        }

        // Counts the files in time_piclist, or the single operating_time_picture.png when that
        // folder does not exist.
        if (pathOfTimePicFilelist().length == 0) {
            uploadTip = "运营时间票价未采集";
            return 0;
        }
        // Both the first and the last board flags must be set; if either is empty, checking stops
        // here.
        if (TextUtils.isEmpty(startStationBoardValid) || TextUtils.isEmpty(endStationBoardValid)) {
            uploadTip = "首末站牌有效性未核实";
            return 0;
        }
        // Partial progress is an integer percentage. For example, 7 of 10 stations gives 70, and 1
        // of 3 gives 33.
        int label = getHasCollect();
        if (label == rstops.size()) {
            return 100;
        } else {
            uploadTip = "站点信息未采集完全";
            return label * 100 / rstops.size();
        }
    }
    /**
     * Checks only the time and price pictures, and sets the same tip that getProccess uses.
     */
    public boolean checkBusLineLineInfoComplete() {
        if (pathOfTimePicFilelist().length == 0) {
            uploadTip = "运营时间票价未采集";
            return false;
        }
        return true;
    }

    /**
     * Runs the station checks of getProccess in the same order but returns a boolean. When
     * stations are merely incomplete, it returns false without setting a tip.
     */
    public boolean checkBusLineStationInfoComplete() {
        if (rstops != null && rstops.size() > 200) {
            uploadTip = "站点总数过多或间距过近，请备注说明";
            return false;
        }

        if (null != rstops && rstops.size() != 0) {
        } else {
            BRMDebug.assertDebug(false, "stops is null or size is 0!!!");
            uploadTip = "站点信息未采集";
            return false;
        }

        if (TextUtils.isEmpty(startStationBoardValid) || TextUtils.isEmpty(endStationBoardValid)) {
            uploadTip = "首末站牌有效性未核实";
            return false;
        }
        int label = getHasCollect();
        if (label == rstops.size()) {
            return true;
        } else {
            return false;
        }
    }

    // 与相邻站点距离小于 500 米的站点所占比例
    private float stationDistancePercentage(List<BRMStation> stations) {
        // Counts the stations whose nearer neighbour lies under 500 m, then divides by the list
        // size; a missing neighbour at either end counts as infinitely far. For example, four
        // stations spaced 300, 800 and 300 m all have a neighbour within 500 m, giving 4/4 = 1.0.
        // Points are converted with MapUtil.convertMC2LL before DistanceUtil measures them. An
        // empty list gives NaN from 0f/0.
        int count = 0;
        for (int i = 0; i < stations.size(); ++i) {
            LatLng point = MapUtil.convertMC2LL(stations.get(i).sPoint.getLatLng());
            double leftDist = Double.MAX_VALUE;
            if (i - 1 >= 0) {
                leftDist = DistanceUtil.getDistance(point, MapUtil.convertMC2LL(stations.get(i - 1).sPoint.getLatLng()));
            }
            double rightDist = Double.MAX_VALUE;
            if (i + 1 < stations.size()) {
                rightDist = DistanceUtil.getDistance(point, MapUtil.convertMC2LL(stations.get(i + 1).sPoint.getLatLng()));
            }
            double dist = Math.min(leftDist, rightDist);
            if (dist < 500) {
                count++;
            }
        }
        return (float) count / stations.size();
    }

    /**
     * Clears both tips first, so the checks start fresh. Unlike getProccess, subway tasks are not
     * checked for expiry here, and bus lines skip the 200-station and board checks but must have a
     * track file of at least 200 characters.
     */
    public int getProccessUpload() {
        uploadTip = "";
        busStation_uploadTip = "";

        if (taskType == TASK_TYPE.TYPE_SUBWAY) {
            String fileCol = BRMSDCardUtils.APP_SUBWAY_PATH + subway.id + "/subway.db";
            if (!new File(fileCol).exists()) {
                uploadTip = "未作业";
                return 0;
            } else {
                if (uploadTip.equals("")) {
                } else {
                    return 0;
                }
                SubwayDBHelper mHelper = new SubwayDBHelper(BRMSDCardUtils.APP_SUBWAY_PATH + subway.id + "/subway.db", BRMApplication.getInstance(), subway);
                String res;
                if (subway.type == 1) {
                    res = mHelper.findCheckDBProcess(this, subway.id, subway.station_id);
                } else if (subway.type == 2) {
                    res = mHelper.findCheckDBProcessGate(subway.id, subway.station_id);
                } else if (subway.type == 3) {
                    res = mHelper.findCheckDBProcessFacility(subway.id, subway.station_id);
                } else if (subway.type == 5) {
                    res = mHelper.findCheckDBProcessPanoramaGate(subway.id, subway.station_id);
                } else {
                    res = mHelper.findCheckDBProcessAll(this, subway.id, subway.station_id);
                }
                if (res.equals("")) {
                    return 100;
                } else {
                    uploadTip = res;
                    return 0;
                }

            }
        } else if (taskType == TASK_TYPE.TYPE_BUS) {
        } else {
            // Reached for every task type other than subway and bus line.
            if (isHasExp()) {
                busStation_uploadTip = "已过期";
                return 0;
            }
            String fileCol = BRMSDCardUtils.APP_BUS_STATION_PATH + taskID + "/bus_station.db";
            File file2 = new File(fileCol);
            if (file2.exists()) {
                if (busStation_uploadTip.equals("")) {
                } else {
                    return 0;
                }
                BusStationDBHelper helpers = new BusStationDBHelper(file2.getAbsolutePath(), BRMApplication.getInstance());
                String res = helpers.findCheckDBProcess(taskID);
                if (res.equals("")) {
                    return 100;
                } else {
                    busStation_uploadTip = res;
                    return 0;
                }
            } else {
                busStation_uploadTip = "未作业";
                return 0;
            }
        }

        if (null != rstops && rstops.size() != 0) {
        } else {
            BRMDebug.assertDebug(false, "stops is null or size is 0!!!");
            uploadTip = "站点信息未采集";
            return 0;
        }

        if (pathOfTimePicFilelist().length == 0) {
            uploadTip = "运营时间票价未采集";
            return 0;
        }

        // The track is read back as text and measured in characters, not points. Under 200
        // characters is reported as too few track points.
        String trackStr = BRMSDCardUtils.txt2String(BRMApplication.getContext(), new File(pathOfTrackFile()));

        if (trackStr == null || trackStr.length() < 200) {
            uploadTip = "轨迹点少";
            return 0;
        }

        int label = getHasCollect();
        if (label == rstops.size()) {
            return 100;
        } else {
            uploadTip = "站点信息未采集完全";
            return label * 100 / rstops.size();
        }
    }

    /**
     * rstops must be non-null. Each station is judged by getIsCollect, so the picture folders are
     * read again for every station.
     */
    public int getHasCollect() {
        int count = 0;
        for (BRMStation station : rstops) {
            if (getIsCollect(station)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Zips the whole subway folder for the given id into tempzip/<id>.zip, creating tempzip first.
     * Returns null when ZipUtil reports failure.
     */
    public File saveZipFile(String taskId) {
        List<File> list = new ArrayList<>();
        list.add(new File(BRMSDCardUtils.APP_SUBWAY_PATH + taskId));
        File zipFile = new File(pathTempZip(taskId));
        if (!zipFile.getParentFile().exists()) {
            zipFile.getParentFile().mkdirs();
        }
        if (ZipUtil.zipFiles(list, zipFile, "")) {
            return zipFile;
        } else {
            return null;
        }
    }


    /**
     * Requires getProccess to return 100, then builds the upload file: the raw track text, a
     * newline, then one encrypted line per user station. At least two stations must produce a
     * non-empty line. The old temp file is deleted first because saveToSDCard is called in append
     * mode and would otherwise add to the previous content.
     */
    public boolean saveTrackDataToFile(Context context) {
        int progress = getProccess();
        if (progress != 100) {
            BRMToast.showToast(context, "请勾选首末站牌有效性");
            return false;
        }
        String trackStr = BRMSDCardUtils.txt2String(context, new File(pathOfTrackFile()));
        if (trackStr == null || trackStr.length() < 200) {
            BRMToast.showToast(context, "轨迹处理失败，请重试");
            return false;
        }

        try {
            StringBuilder fileBuilder = new StringBuilder(trackStr + "\n");
            // add station
            int count = 0;
            for (BRMStation st : rstops) {
                BRMDebug.assertDebug(st.isHasCollect, st.sName + "没有采集完成");
                String str = st.constructStopInfo();
                fileBuilder.append(str);
                if (str != null && !str.isEmpty()) {
                    count++;
                }
            }
            if (count < 2) { //至少两个站点的信息才行
                BRMToast.showToast(context, "轨迹处理失败，请重试");
                return false;
            }
            BRMLog.d("track file :" + fileBuilder.toString());
            BRMSDCardUtils.deleteFile(pathOfUploadTempFile());
            return BRMSDCardUtils.saveToSDCard(trackPath(), UPLOAD_FIlE_TEMP, fileBuilder.toString(), true);
        } catch (Exception e) {
            e.printStackTrace();
            BRMToast.showToast(context, "轨迹处理失败，请重试");
            MTJUtils.logNetworkError(context, e.toString());
        }

        return false;
    }

    /**
     * Per-task folder keyed by the MD5 of taskID. Every track file and picture folder below lives
     * under it, so a different taskID points at a different set of files.
     */
    public String trackPath() {
        return BRMSDCardUtils.APP_TRACK_PATH + BRMMD5Util.MD5(taskID) + "/";
    }

    public String trackStartPicPath() {
        return BRMSDCardUtils.APP_TRACK_PATH + BRMMD5Util.MD5(taskID) + "/start_piclist/";
    }

    public String trackEndPicPath() {
        return BRMSDCardUtils.APP_TRACK_PATH + BRMMD5Util.MD5(taskID) + "/end_piclist/";
    }

    public String trackPricePicPath() {
        return BRMSDCardUtils.APP_TRACK_PATH + BRMMD5Util.MD5(taskID) + "/price_piclist/";
    }

    public String trackTimePicPath() {
        return BRMSDCardUtils.APP_TRACK_PATH + BRMMD5Util.MD5(taskID) + "/time_piclist/";
    }

    public String trackMidPicPath() {
        return BRMSDCardUtils.APP_TRACK_PATH + BRMMD5Util.MD5(taskID) + "/mid_piclist/";
    }

    public String zipPath() {
        return BRMSDCardUtils.APP_SUBWAY_PATH + "tempzip/";
    }

    public String pathOfTrackFile() {
        return trackPath() + TRAIL;
    }

    public String pathOfUploadTempFile() {
        return trackPath() + UPLOAD_FIlE_TEMP;
    }

    public String pathTempZip(String taskId) {
        return zipPath() + taskId + ".zip";
    }

    public String pathSubwayStation() {
        return BRMSDCardUtils.APP_SUBWAY_PATH + subway.id;
    }

    public String pathBusStation() {
        return BRMSDCardUtils.APP_BUS_STATION_PATH + taskID;
    }

    /**
     * Each call builds a new file name from the current millisecond, so two calls in the same
     * millisecond return the same path.
     */
    public String pathOfStartPic() {
        BRMLog.d("图片路径:" + trackPath());
        return trackStartPicPath() + System.currentTimeMillis() + ".png";
    }

    public String pathOfOperatingTimePic() {
        BRMLog.d("图片路径:" + trackPath());
        return trackPath() + "operating_time_picture.png";
    }

    public String pathOfTimePic() {
        return trackTimePicPath() + System.currentTimeMillis() + ".png";
    }

    public String pathOfPricePic() {
        BRMLog.d("图片路径:" + trackPath());
        return trackPricePicPath() + System.currentTimeMillis() + ".png";
    }

    /**
     * Returns the absolute path of every file in the folder, or an empty array when the folder is
     * absent. The order is whatever File.listFiles gives, which is not specified.
     */
    public String[] pathOfStartPiclist() {
        BRMLog.d("图片路径:" + trackPath());
        File fileList = new File(trackStartPicPath());
        if (fileList.exists()) {
            File[] files = fileList.listFiles();
            String[] strings = new String[files.length];
            int i = 0;
            for (File file : files) {
                strings[i++] = file.getAbsolutePath();
            }
            return strings;
        } else {
            return new String[0];
        }
    }

    public String[] pathOfPricePiclist() {
        BRMLog.d("图片路径:" + trackPath());
        File fileList = new File(trackPricePicPath());
        if (fileList.exists()) {
            File[] files = fileList.listFiles();
            String[] strings = new String[files.length];
            int i = 0;
            for (File file : files) {
                strings[i++] = file.getAbsolutePath();
            }
            return strings;
        } else {
            return new String[0];
        }
    }

    /**
     * Falls back to the single operating_time_picture.png at the task root only when time_piclist
     * does not exist. An existing but empty folder gives an empty array without that fallback.
     */
    public String[] pathOfTimePiclist() {
        BRMLog.d("图片路径:" + trackPath());
        File fileList = new File(trackTimePicPath());
        if (fileList.exists()) {
            File[] files = fileList.listFiles();
            String[] strings = new String[files.length];
            int i = 0;
            for (File file : files) {
                strings[i++] = file.getAbsolutePath();
            }
            return strings;
        } else {
            File timeFile = new File(pathOfOperatingTimePic());
            if (timeFile.exists()) {
                return new String[]{pathOfOperatingTimePic()};
            } else {
                return new String[0];
            }
        }
    }

    public File[] pathOfStartPicFilelist() {
        BRMLog.d("图片路径:" + trackPath());
        File fileList = new File(trackStartPicPath());
        if (fileList.exists()) {
            return fileList.listFiles();
        } else {
            return new File[0];
        }
    }

    /**
     * Returns the same files as pathOfStartPicFilelist, read from the same folder.
     */
    public File[] pathOfStartPicFilelistNames() {
        BRMLog.d("图片路径:" + trackPath());
        File fileList = new File(trackStartPicPath());
        if (fileList.exists()) {
            return fileList.listFiles();
        } else {
            return new File[0];
        }
    }

    public File[] pathOfEndPicFilelist() {
        BRMLog.d("图片路径:" + trackPath());
        File fileList = new File(trackEndPicPath());
        if (fileList.exists()) {
            return fileList.listFiles();
        } else {
            return new File[0];
        }
    }

    public File[] pathOfMidPicFilelist() {
        BRMLog.d("图片路径:" + trackPath());
        File fileList = new File(trackMidPicPath());
        if (fileList.exists()) {
            return fileList.listFiles();
        } else {
            return new File[0];
        }
    }

    public File[] pathOfPricePicFilelist() {
        BRMLog.d("图片路径:" + trackPath());
        File fileList = new File(trackPricePicPath());
        if (fileList.exists()) {
            return fileList.listFiles();
        } else {
            return new File[0];
        }
    }

    /**
     * Same fallback rule as pathOfTimePiclist, returning File objects instead of paths.
     */
    public File[] pathOfTimePicFilelist() {
        BRMLog.d("图片路径:" + trackPath());
        File fileList = new File(trackTimePicPath());
        if (fileList.exists()) {
            return fileList.listFiles();
        } else {
            File timeFile = new File(pathOfOperatingTimePic());
            if (timeFile.exists()) {
                return new File[]{timeFile};
            } else {
                return new File[0];
            }
        }
    }

    /**
     * Same listing rule as pathOfStartPiclist, applied to the end-picture folder; getIsCollect
     * uses its length for last stations.
     */
    public String[] pathOfEndPiclist() {
        BRMLog.d("图片路径:" + trackPath());
        File fileList = new File(trackEndPicPath());
        if (fileList.exists()) {
            File[] files = fileList.listFiles();
            String[] strings = new String[files.length];
            int i = 0;
            for (File file : files) {
                strings[i++] = file.getAbsolutePath();
            }
            return strings;
        } else {
            return new String[0];
        }
    }

    public String[] pathOfMidPiclist() {
        BRMLog.d("图片路径:" + trackPath());
        File fileList = new File(trackMidPicPath());
        if (fileList.exists()) {
            File[] files = fileList.listFiles();
            String[] strings = new String[files.length];
            int i = 0;
            for (File file : files) {
                strings[i++] = file.getAbsolutePath();
            }
            return strings;
        } else {
            return new String[0];
        }
    }

    public String pathOfEndPic() {
        return trackEndPicPath() + System.currentTimeMillis() + ".png";
    }

    public String pathOfMidPic() {
        return trackMidPicPath() + System.currentTimeMillis() + ".png";
    }

    /**
     * The same name always maps to the same file, so saving under it again replaces the earlier
     * picture.
     */
    public String pathOfMidPic(String name) {
        return trackMidPicPath() + name + ".png";
    }

    public String pathOfTemp() {
        return trackPath() + "temp/temp.png";
    }

    /**
     * Downloads picUrl to savePath with a 5 second connect timeout. The result is true only when
     * the response is 200 and a file exists at savePath afterwards. Any exception returns false,
     * and the finally block disconnects the connection and closes the stream.
     */
    public boolean savePic(String picUrl, String savePath) {
        Log.d("savePic", "picurl: " + picUrl + " path: " + savePath);
        BufferedInputStream fis = null;
        boolean isComplete = false;
        HttpURLConnection client = null;
        try {
            URL url = new URL(picUrl);
            client = (HttpURLConnection) url.openConnection();
            client.setConnectTimeout(5 * 1000);
            if (client.getResponseCode() == HttpURLConnection.HTTP_OK) {
                client.connect();
                client.getContentLength();
                fis = new BufferedInputStream(client.getInputStream());
                IOUitls.writeToFile(savePath, fis);
                isComplete = new File(savePath).exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (client != null) {
                client.disconnect();
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {

                }
            }
        }
        return isComplete;
    }

    /**
     * Replaces both station lists with separate BRMStation copies built from jArray. It returns
     * true only when every entry has non-empty s_x and s_y and none parses to a zero coordinate.
     * The lists are replaced even when it returns false. A null stops or an empty array returns
     * false and leaves both lists untouched. rstops must be non-null when stops is.
     */
    public boolean constructTaskStops(JSONArray jArray) throws JSONException {
        boolean valid = false;
        if (null == stops || jArray.length() <= 0) {
            return valid;
        }
        stops.clear();
        rstops.clear();

        for (int i = 0; i < jArray.length(); ++i) {
            BRMStation station = new BRMStation(jArray.getJSONObject(i));
            BRMStation rStation = new BRMStation(jArray.getJSONObject(i));
            stops.add(station);
            rstops.add(rStation);

        }
        // noValidPoint returns true when every entry has non-empty s_x and s_y.
        if (noValidPoint(jArray)) {
            for (int i = 0; i < jArray.length(); ++i) {
                BRMStation station = new BRMStation(jArray.getJSONObject(i));
                if (station.sPoint.latitude == 0 || station.sPoint.longitude == 0) {
                    return false;
                }
            }
            valid = true;
        }
        return valid;
    }

    /**
     * Same as constructTaskStops, except that only stops is replaced and rstops keeps its
     * stations.
     */
    public boolean constructTaskStopsUser(JSONArray jArray) throws JSONException {
        boolean valid = false;
        if (null == stops || jArray.length() <= 0) {
            return valid;
        }
        stops.clear();
        for (int i = 0; i < jArray.length(); ++i) {
            BRMStation station = new BRMStation(jArray.getJSONObject(i));
            BRMStation userStation = new BRMStation(jArray.getJSONObject(i));
            stops.add(station);
        }
        if (noValidPoint(jArray)) {
            for (int i = 0; i < jArray.length(); ++i) {
                BRMStation station = new BRMStation(jArray.getJSONObject(i));
                if (station.sPoint.latitude == 0 || station.sPoint.longitude == 0) {
                    return false;
                }
            }
            valid = true;
        }
        return valid;
    }

    /**
     * geo is cleared and rebuilt only when every entry has coordinates; otherwise it is left
     * unchanged. Coordinates are read with optInt, so a fractional value such as 12.7 becomes 12.
     */
    public boolean constructTaskGeo(JSONArray jArray) throws JSONException {
        boolean valid = false;
        valid = noValidPoint(jArray);
        if (valid) {
            geo.clear();
            for (int i = 0; i < jArray.length(); ++i) {
                JSONObject pointObject = jArray.getJSONObject(i);
                BRMPoint geoPoint = new BRMPoint(pointObject.optInt("s_y", 0), pointObject.optInt("s_x", 0));
                geo.add(geoPoint);
            }
        }
        return valid;
    }

    /**
     * Returns true only for a non-empty array in which every object has non-empty s_x and s_y.
     * getString throws JSONException when one of those keys is missing, and the exception reaches
     * the caller.
     */
    private boolean noValidPoint(JSONArray jArray) throws JSONException {
        boolean valid = false;
        boolean validByNumber = true;
        if (jArray.length() > 0) {
            for (int i = 0; i < jArray.length(); ++i) {
                JSONObject pointObject = jArray.getJSONObject(i);
                if (TextUtils.isEmpty(pointObject.getString("s_x")) ||
                        TextUtils.isEmpty(pointObject.getString("s_y"))) {
                    validByNumber = false;
                    break;
                }
            }

        } else {
            validByNumber = false;
        }
        valid = validByNumber;
        return valid;
    }

    /**
     * Returns true as soon as any user station is marked collected. rstops must be non-null.
     */
    public boolean hasUserStationCollect() {
        boolean stationFlag = false;
        for (BRMStation station : rstops) {
            if (station.isHasCollect) {
                stationFlag = true;
                break;
            }
        }
        return stationFlag;
    }

    /**
     * For gate-type subway tasks, turns the comma-separated gates into ';'-separated text after "
     * - ", cutting the trailing ';' with substring. For example, "A,B" gives " - A;B".
     */
    public String getGates() {
        String gate_str = "";
        if (subway != null && subway.type == 2) {
            String[] split = subway.gates.split(",");
            for (String s : split) {
                gate_str += s + ";";
            }
            return " - " + gate_str.substring(0, gate_str.length() - 1);
        }
        return "";
    }

    @Override
    public String toString() {
        return taskType + "_" + mdistance;
    }

    /**
     * Holds a subway task as filled by the subway constructor. x and y keep the station's raw s_x
     * and s_y, without the conversion applied to gate positions.
     */
    public static class Subway implements Serializable {
        public String id;
        public String line_name;
        public String station_id;
        public String station_name = "";
        public String transfer_type;
        public String transfer_memo;
        public String transfer_line_name;
        public String gates;
        public String gateids = "";
        /**
         * Starts empty, so the subway constructor can clear it and append gates without a null
         * check.
         */
        public ArrayList<GatePositionBean> gatePositons = new ArrayList<>();
        public String score = "";//当除以10就是实际的价格
        public long distance;
        public String createTime;
        public String claimTime = "";
        public String auditTime = "";
        public String uploadTime = "";
        public int type = 1; // 任务类型
        public String claim_user = "";
        public String claim_user_id = "";
        public int audit_result = 0;
        public String auditNote = "";
        public String expTime = "";
        /**
         * Codes 0 to 5 and 7 have labels in getTaskProccessDescSw; any other code shows no label.
         */
        public int status;
        public double x, y;
        public String collect_file = "";
        public int uploadTicketPrice = 0;

        public String getTypeString() {
            return type == 1 ? "地铁站" : type == 2 ? "地铁口" : type == 3 ? "地铁设施" : type == 4 ? "地铁综合" : "出入口全景";
        }

        @Override
        public String toString() {
            return "Subway{" +
                    "id='" + id + '\'' +
                    ", line_name='" + line_name + '\'' +
                    ", station_id='" + station_id + '\'' +
                    ", station_name='" + station_name + '\'' +
                    ", transfer_type='" + transfer_type + '\'' +
                    ", transfer_memo='" + transfer_memo + '\'' +
                    ", transfer_line_name='" + transfer_line_name + '\'' +
                    ", gates='" + gates + '\'' +
                    ", gateids='" + gateids + '\'' +
                    ", gatePositons=" + gatePositons +
                    ", score='" + score + '\'' +
                    ", distance=" + distance +
                    ", createTime='" + createTime + '\'' +
                    ", claimTime='" + claimTime + '\'' +
                    ", auditTime='" + auditTime + '\'' +
                    ", uploadTime='" + uploadTime + '\'' +
                    ", type=" + type +
                    ", status=" + status +
                    ", x=" + x +
                    ", y=" + y +
                    ", claim_user='" + claim_user + '\'' +
                    ", claim_user_id='" + claim_user_id + '\'' +
                    ", audit_result=" + audit_result +
                    ", auditNote='" + auditNote + '\'' +
                    ", expTime='" + expTime + '\'' +
                    ", collect_file='" + collect_file + '\'' +
                    '}';
        }

        /**
         * Latitude and longitude of a gate, after conversion by MapUtil.MCTOLL in the subway
         * constructor.
         */
        public static class Latlng implements Serializable {
            public double lat, lng;

            @Override
            public String toString() {
                return "Latlng{" +
                        "lat=" + lat +
                        ", lng=" + lng +
                        '}';
            }
        }
    }


    /**
     * A station on a line, with its name, point, collection state and first or last board flags.
     * It does not override equals, so list lookups such as rstops.contains match only the same
     * instance.
     */
    public static class BRMStation implements Serializable {
        public String sName;
        public BRMPoint sPoint = new BRMPoint();
        public String collectTime = "";
        public boolean isHasCollect = false;
        /**
         * Free-text note. constructStopInfo replaces ASCII commas in it with full-width ones, so
         * the note cannot add fields to the comma-separated stop line.
         */
        private String markname = "";
        public int deleteStatus = 0;
        public boolean isvalidFirst = false;
        public boolean isvalidEnd = false;
        public String modifytime = "";
        public int is_take_picture = 0;// 站点上传时的判断标
        public String picture_name = "";// 站点直营拍摄
        public boolean isUserAdded = false;// 标识用户新增站点

        public BRMStation() {
        }

        /**
         * s_name, s_x and s_y are required. A missing one stops parsing and leaves later fields at
         * their defaults. Coordinates are read with getInt, so fractional values are truncated.
         */
        public BRMStation(JSONObject json) {
            if (json != null) {
                try {
                    sName = json.getString("s_name");
                    is_take_picture = json.optInt("is_take_picture");
                    picture_name = json.optString("picture_name");
                    sPoint = new BRMPoint(json.getInt("s_y"), json.getInt("s_x"));
                    collectTime = json.optString("s_time");
                    isHasCollect = json.optBoolean("s_ishascollect");
                    markname = json.optString("note");
                    deleteStatus = json.optInt("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        //**************用户采集线构造函数
        public BRMStation(JSONObject json, String basetaskName) {
            // Fills nothing unless basetaskName equals FROM. In that case it reads the r_-prefixed
            // keys, always marks the station collected and copies r_time into modifytime as well.
            // Any exception is caught and ignored.
            try {
                if (TextUtils.equals(basetaskName, BRMTaskModel.FROM)) {
                    sName = json.getString("r_name");
                    sPoint = new BRMPoint(json.getInt("r_y"), json.getInt("r_x"));
                    is_take_picture = json.optInt("is_take_picture");
                    picture_name = json.optString("picture_name");
                    isHasCollect = true;
                    collectTime = json.optString("r_time");
                    markname = json.optString("r_note");
                    deleteStatus = json.optInt("r_status");
                    modifytime = json.optString("r_time");
                }

            } catch (Exception e) {

            }
        }

        public void setMarkName(String name) {
            this.markname = name;
        }

        public String getMarkName() {

            return markname;
        }

        /**
         * Builds the encrypted stop line from collect time, longitude, latitude, fixed fields, the
         * note, the name and deleteStatus. The note and name are cleaned in place, with ',' and
         * '|' turned into full-width forms, so the station keeps the replaced text afterwards. Any
         * exception returns an empty string, which saveTrackDataToFile does not count as a
         * station.
         */
        public String constructStopInfo() {
            try {
                StringBuilder builder = new StringBuilder(collectTime + ",");
                builder.append(sPoint.longitude + ",");
                builder.append(sPoint.latitude + ",");
                builder.append("15,");
                builder.append("stop,");
                builder.append("460,");
                builder.append("0,");
                builder.append("42269,");
                builder.append("179444849");
                builder.append(",");

                markname = markname.replace(",", "，");
                builder.append(markname + ",");
                sName = sName.replace("|", "｜");
                builder.append(sName + ",");
                builder.append(deleteStatus);
                String lineText = builder.toString();
                return AES.encryptString(lineText) + "\n";
            } catch (Exception e) {
                e.printStackTrace();
                MTJUtils.logNetworkError(BRMApplication.getInstance(), e.toString());
                return "";
            }
        }

        /**
         * Writes the keys the one-argument constructor reads, with s_x holding the longitude and
         * s_y the latitude.
         */
        public JSONObject convertToJSON() {

            JSONObject obj = new JSONObject();
            try {
                obj.put("s_name", sName);
                obj.put("s_x", sPoint.longitude);
                obj.put("s_y", sPoint.latitude);
                obj.put("is_take_picture", is_take_picture);
                obj.put("picture_name", picture_name);
                obj.put("s_time", collectTime);
                obj.put("s_ishascollect", isHasCollect);
                obj.put("note", markname);
                obj.put("status", deleteStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return obj;
        }

        @Override
        public String toString() {
            return "BRMStation{" +
                    "sName='" + sName + '\'' +
                    ", sPoint=" + sPoint +
                    ", collectTime='" + collectTime + '\'' +
                    ", isHasCollect=" + isHasCollect +
                    ", markname='" + markname + '\'' +
                    ", deleteStatus=" + deleteStatus +
                    ", isvalidFirst=" + isvalidFirst +
                    ", isvalidEnd=" + isvalidEnd +
                    ", modifytime='" + modifytime + '\'' +
                    ", is_take_picture=" + is_take_picture +
                    ", picture_name='" + picture_name + '\'' +
                    ", isUserAdded=" + isUserAdded +
                    '}';
        }
    }

    /**
     * Chooses the branch taken by the progress checks, equality and the label methods.
     */
    public static enum TASK_TYPE {TYPE_BUS, TYPE_SUBWAY, TYPE_BUS_STATION}

    /**
     * Each constant carries the integer code used in the status field of the JSON.
     */
    public static enum TaskStatus {
        TASK_STATUS_EXP(-1), TASK_STATUS_CAN_CLAIM(0), TASK_STATUS_ON_GOING(1),
        TASK_STATUS_VERIFY_ING(2), TASK_STATUS_VERIFY_PASS(3), TASK_STATUS_VERIFY_NOT_PASS(4),
        TASK_STATUS_VERIFY_NOT_PASS_MODIFY(5);

        int value;

        private TaskStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps a code to a constant. Any code outside -1 to 5 becomes TASK_STATUS_CAN_CLAIM, so
         * getTaskProccessDesc shows unknown statuses as claimable.
         */
        public static TaskStatus valurOf(int value) {
            switch (value) {
                case -1:
                    return TASK_STATUS_EXP;
                case 0:
                    return TASK_STATUS_CAN_CLAIM;
                case 1:
                    return TASK_STATUS_ON_GOING;
                case 2:
                    return TASK_STATUS_VERIFY_ING;
                case 3:
                    return TASK_STATUS_VERIFY_PASS;
                case 4:
                    return TASK_STATUS_VERIFY_NOT_PASS;
                case 5:
                    return TASK_STATUS_VERIFY_NOT_PASS_MODIFY;
                default:
                    return TASK_STATUS_CAN_CLAIM;
            }
        }
    }
}

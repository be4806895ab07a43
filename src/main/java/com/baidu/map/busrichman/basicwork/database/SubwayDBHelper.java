/*
 * Stores and reads back the field data of one subway-station collection task in a local SQLite
 * database of six tables: station, gates, photos, passageways, gate links and facility cells.
 * initData seeds the tables from a BRMTaskModel.Subway after createTable, and the insert, update
 * and delete methods then record what the collector enters. findStationById rebuilds an
 * SWMCollectPage.SubwayStation, with its photo lists, lines, facility cells, gates and gate
 * correlations, from those rows. The findCheckDBProcess family reloads the station that way and
 * returns newline-separated problem messages, where an empty string means no check failed. Each
 * method gets its handle from the shared open helper, and several close the database when they
 * finish.
 */
package com.baidu.map.busrichman.basicwork.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.collectdata.page.SWMCollectPage;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.utils.AES;
import com.baidu.map.busrichman.framework.utils.BRMMD5Util;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.mapapi.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubwayDBHelper {
    /**
     * Created once in the constructor and shared by every method; each method asks it for the
     * writable database again instead of keeping a handle.
     */
    private SubwayDBOpenHelper subwayDBOpenHelper = null;
    /**
     * Maps facility photo type numbers 20 and 21 to the titles used in facility check messages;
     * any other type looks up null, and StringBuilder.append writes that as the text "null".
     */
    Map<Integer, String> photoTypeString = new HashMap<Integer, String>() {
        {
            put(20, "出行设施");
            put(21, "屏蔽门与同侧线路信息");
        }
    };
    /**
     * Task model from the constructor, read only by getStopsString to build the list of line
     * names; initData's own parameter is used for everything else it writes.
     */
    private BRMTaskModel.Subway subway;

    /**
     * The dbPath is passed to the open helper as the database name with schema version 4; nothing
     * is opened until a method first asks the helper for the writable database.
     */
    public SubwayDBHelper(String dbPath, Context context, BRMTaskModel.Subway subway) {
        subwayDBOpenHelper = new SubwayDBOpenHelper(context, dbPath, null,
                4);
        this.subway = subway;
    }

    // 创建站点、出入口、照片、通道、链接、设施六张表（已存在的表不再创建）
    public void createTable() {
        // Opening the writable database here also creates the file when it does not exist yet, so
        // the table scan below works on a new path.
        SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();

        // 健全性校验，检测所要创建的表是否已经存在，如果不存在，才需要创建表
        boolean isSubwayStationExist = false;
        boolean isSubwayGateExist = false;
        boolean isSubwayPhotoExist = false;
        boolean isSubwayPassagewayExist = false;
        boolean issubwayLinkExist = false;
        boolean isSubwayFacilityExist = false;

        // Every table name is read from sqlite_master and compared with all six names, so only
        // missing tables are created below. An existing table keeps whatever columns it already
        // has, which is why isFieldExist probes for transfer_check before it is written.
        String sql = "select name from sqlite_master where type=\'table\' order by name";
        Cursor cursor = database.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            String tableName = cursor.getString(0);
            if ("subway_station".equals(tableName)) {
                isSubwayStationExist = true;
            }
            if ("subway_gate".equals(tableName)) {
                isSubwayGateExist = true;
            }
            if ("subway_photo".equals(tableName)) {
                isSubwayPhotoExist = true;
            }
            if ("subway_passageway".equals(tableName)) {
                isSubwayPassagewayExist = true;
            }
            if ("subway_link".equals(tableName)) {
                issubwayLinkExist = true;
            }
            if ("subway_facility".equals(tableName)) {
                isSubwayFacilityExist = true;
            }
        }

        if (!isSubwayStationExist) {
            // The station table has no key or unique constraint; initData writes one row whose id
            // and task_id both take the task's id, and several update methods then change every
            // row in the table without a where clause.
            database.execSQL("CREATE TABLE subway_station(\n" +
                    "id text not null,\n" +
                    "task_id  text not null,\n" +
                    "task_date text not null,\n" +
                    "city text not null,\n" +
                    "station_id  text not null,\n" +
                    "type number not null,\n" +
                    "transfer_type number default 0,\n" +
                    "transfer_memo text ,\n" +
                    "transfer_check number  default 0,\n" +
                    "name text not null,\n" +
                    "x number(17,6) not null,\n" +
                    "y number(17,6) not null,\n" +
                    "status number  default 0,\n" +
                    "line_id text not null,\n" +
                    "line_name text not null,\n" +
                    "memo text ,\n" +
                    "money text not null,\n" +
                    "score text not null,\n" +
                    "claim_time text ,\n" +
                    "claim_user text ,\n" +
                    "claim_user_id text,\n" +
					"upload_time text,\n" +
                    "upload_ticket_price number default 0,\n" +
                    "ticket_price text,\n" +
                    "audit_result number);");
        }
        if (!isSubwayGateExist) {
            // The status column defaults to 0; the value 4 is what delteGateByid writes and what
            // findStationById filters out, so rows are marked rather than removed.
            database.execSQL("CREATE TABLE subway_gate(\n" +
                    "id text not null,\n" +
                    "name text not null,\n" +
                    "kind number not null,\n" +
                    "station_status number not null,\n" +
                    "x number(17,6) not null,\n" +
                    "y number(17,6) not null,\n" +
                    "status number default 0,\n" +
                    "station_id text not null,\n" +
                    "market_name text  ,\n" +
                    "floor text ,\n" +
                    "close_starttime text,\n" +
                    "close_endtime text,\n" +
                    "close_memo text,\n" +
                    "market_starttime text,\n" +
                    "market_endtime text,\n" +
                    "market_memo text,\n" +
                    "indoor text,\n" +
                    "connect_market_name text,\n" +
                    "connect_geom text,\n" +
                    "surrounding_facilities_info text,\n" +
                    "memo text );");
        }
        if (!isSubwayPhotoExist) {
            // subway_id holds the owner of the photo, which is the station id, a gate id or a
            // facility cell id; swline is filled only for facility photos, and name is the stored
            // photo file name.
            database.execSQL("CREATE TABLE subway_photo(\n" +
                    "id text not null,\n" +
                    "subway_id text not null,\n" +
                    "type number not null,\n" +
                    "x number(17,6) ,\n" +
                    "y number(17,6) ,\n" +
                    "name text not null,\n" +
                    "swline text not null,\n" +
                    "memo text not null);");
        }
        if (!isSubwayPassagewayExist) {
            // One row per gate, joined to subway_gate by gate_id; correlation_id and
            // correlation_name hold semicolon-separated lists built by updateSubwayPassAgeWay.
            database.execSQL("CREATE TABLE subway_passageway(\n" +
                    "id text not null,\n" +
                    "gate_id text not null,\n" +
                    "correlation_id text ,\n" +
                    "correlation_name text);");
        }
        if (!issubwayLinkExist) {
            // Gate link rows are matched by gate_id; insertOrUpdateGateLink keeps them in step
            // with the first link of a gate.
            database.execSQL("CREATE TABLE subway_link(\n" +
                    "id text not null,\n" +
                    "gate_id text not null,\n" +
                    "geom text ,\n" +
                    "memo text );");
        }
        if (!isSubwayFacilityExist) {
            // Each row is one facility cell under a line name; its id is the subway_id of that
            // cell's photos.
            database.execSQL("CREATE TABLE subway_facility(\n" +
                    "id text not null,\n" +
                    "memo text,\n" +
                    "subway_line text not null);");
        }
    }

    /**
     * Keeps the link rows of one gate in step with the first GateLink in gate.gateLinkList:
     * existing rows are updated, a new row with a fresh id is inserted when none exist, and an
     * empty list deletes them. Any exception, including a null list, is printed and reported as
     * false.
     */
    public boolean insertOrUpdateGateLink(SWMCollectPage.SubwayStation.Gate gate) {
        boolean updateOrInsertState = true;
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            // The cursor is used only for its row count, which chooses between update and insert;
            // the update then rewrites every link row carrying this gate_id.
            Cursor cursor = database.query("subway_link", null, "gate_id = ?", new String[]{gate.id},
                    null, null, null);
            if (gate.gateLinkList.size() > 0) {
                // Only the first element is stored; further links in the list are not written.
                SWMCollectPage.SubwayStation.Gate.GateLink gateLink = gate.gateLinkList.get(0);
                AesContentValues values = new AesContentValues();
                values.put("geom", gateLink.geom);
                values.put("memo", gateLink.memo);
                if (cursor.getCount() > 0) {
                    database.update("subway_link", values.cv(), "gate_id = ?", new String[]{gate.id});
                } else {
                    values.put("id", BRMMD5Util.getOnlyId());
                    values.put("gate_id", gate.id);
                    database.insert("subway_link", null, values.cv());
                }
            } else {
                // An empty list removes all link rows of the gate, so a later findStationById
                // returns an empty gateLinkList for it.
                database.delete("subway_link", "gate_id = ?", new String[]{gate.id});
            }
        } catch (Exception e) {
            e.printStackTrace();
            updateOrInsertState = false;
        }
        return updateOrInsertState;
    }

    /**
     * Writes into this gate's passageway row the ids and names of the other gates that point at
     * it. A gate counts when its correlationids map holds this gate's id with value 1, the shape
     * findStationById builds. Returns true when the statement ran, even if no row matched, and
     * false only on an exception.
     */
    public boolean updateSubwayPassAgeWay(SWMCollectPage.SubwayStation.Gate gate) {
        boolean updateOrInsertState = false;
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            String allcorrelationid = "";
            String allcorrelationname = "";
            for (SWMCollectPage.SubwayStation.Gate gate1 : gate.correlationGates) {
                // The null test comes first because comparing a null Integer with 1 would unbox it
                // and throw.
                if (gate1.correlationids.get(gate.id) != null && gate1.correlationids.get(gate.id) == 1) {
                    // Example: correlationGates [B, C] where only B maps this gate to 1 gives "B;"
                    // and "nameB;", and the trim below leaves "B" and "nameB". With no match both
                    // stay empty and the row's lists are cleared.
                    allcorrelationid += gate1.id + ";";
                    allcorrelationname += gate1.name + ";";
                }
            }
            // Both strings grow together in the loop, so the trailing semicolon is stripped from
            // each only when entries were added.
            if (allcorrelationid.length() > 0 && allcorrelationname.length() > 0) {
                allcorrelationid = allcorrelationid.substring(0, allcorrelationid.length() - 1);
                allcorrelationname = allcorrelationname.substring(0, allcorrelationname.length() - 1);
            }

            AesContentValues contentValues = new AesContentValues();
            contentValues.put("correlation_id", allcorrelationid);
            contentValues.put("correlation_name", allcorrelationname);
            database.update("subway_passageway", contentValues.cv(), "gate_id = ?", new String[]{gate.id});
            updateOrInsertState = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateOrInsertState;
    }

    /**
     * Seeds the tables for a new task: one station row, one gate row plus one passageway row per
     * gate name, and one facility row per distinct line. No transaction wraps the inserts, so an
     * exception part way keeps the rows already written; the exception is only printed. Calling it
     * again adds a second set of rows, since no table has a unique key.
     */
    public void initData(BRMTaskModel.Subway subway) {
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            // 插入站点数据
            AesContentValues contentValues = new AesContentValues();
            // The station row's id is the task id; findStationById and the check methods look the
            // station up by this value.
            contentValues.put("id", subway.id);
            contentValues.put("task_id", subway.id);
            contentValues.put("task_date", subway.createTime);
            contentValues.put("city", BRMLocationManager.getInstance().getCurrentCityName());
            contentValues.put("station_id", subway.station_id);
            contentValues.put("type", subway.type);
            contentValues.put("transfer_type", subway.transfer_type);
            contentValues.put("transfer_memo", subway.transfer_memo);
            contentValues.put("name", subway.station_name);

            // 站点的x和y是墨卡托坐标，需要转成经纬度
            LatLng llLatLng = new LatLng(subway.y, subway.x);
            // The model's x and y go into LatLng as latitude y and longitude x, and the converted
            // result is stored as x = longitude and y = latitude.
            llLatLng = MapUtil.MCTOLL(llLatLng);
            contentValues.put("x", llLatLng.longitude);
            contentValues.put("y", llLatLng.latitude);
            contentValues.put("status", subway.status);
            contentValues.put("line_id", "");
            contentValues.put("line_name", subway.line_name);
            contentValues.put("memo", "");
            // Both money and score are filled from subway.score.
            contentValues.put("money", subway.score);
            contentValues.put("score", subway.score);
            // claim_time记录为存入时的当前时间
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // claim_time is the device clock at seeding time in yyyy-MM-dd HH:mm:ss form, not a
            // value from the model.
            String time = simpleDateFormat.format(new Date());
            contentValues.put("claim_time", time);
            contentValues.put("claim_user", subway.claim_user);
			contentValues.put("claim_user_id", subway.claim_user_id);
			contentValues.put("upload_time", subway.uploadTime);
            contentValues.put("audit_result", subway.audit_result);
            contentValues.put("upload_ticket_price", subway.uploadTicketPrice);
            contentValues.put("ticket_price", "");
            database.insert("subway_station", null, contentValues.cv());

            // 插入出入口数据，同时在通道表生成对应的记录
            if (null != subway.gates && !subway.gates.equals("")) {
                String[] gates = subway.gates.split(";");
                int i = 0;
                for (String gate : gates) {
                    AesContentValues drawables_values = new AesContentValues();
                    String uuid_key = "";
                    if (null != subway.gateids && !subway.gateids.equals("")) {
                        // The id list is split again on each pass; a missing or exhausted list
                        // falls back to a fresh id from BRMMD5Util.getOnlyId.
                        if (i < subway.gateids.split(";").length) {
                            uuid_key = subway.gateids.split(";")[i];
                            drawables_values.put("id", uuid_key);
                        } else {
                            uuid_key = BRMMD5Util.getOnlyId();
                            drawables_values.put("id", uuid_key);
                        }
                    } else {
                        uuid_key = BRMMD5Util.getOnlyId();
                        drawables_values.put("id", uuid_key);
                    }
                    drawables_values.put("name", gate);
                    // -1 marks kind and station_status as not chosen yet; the check methods report
                    // a gate while either is still -1.
                    drawables_values.put("kind", -1);
                    drawables_values.put("station_status", -1);

                    // 取出每个门对应的gps坐标
                    if (null != subway.gatePositons && subway.gatePositons.size() > i) {
                        // Gate positions are stored as given, without the MCTOLL conversion
                        // applied to the station position above.
                        BRMTaskModel.Subway.Latlng gatePointLatlng = subway.gatePositons.get(i).latlng;
                        double x = gatePointLatlng.lng;
                        double y = gatePointLatlng.lat;
                        drawables_values.put("x", gatePointLatlng.lng);
                        drawables_values.put("y", gatePointLatlng.lat);
                        drawables_values.put("indoor", subway.gatePositons.get(i).indoor);
                        drawables_values.put("connect_market_name", subway.gatePositons.get(i).connectMarketName);
                        drawables_values.put("connect_geom", subway.gatePositons.get(i).connectGeom);
                    } else {
                        // Gates without a handed-out position get empty text in x and y;
                        // findStationById reads them back with getDouble as 0, which the position
                        // checks treat as a point never picked.
                        drawables_values.put("x", "");
                        drawables_values.put("y", "");
                        drawables_values.put("indoor", "");
                        drawables_values.put("connect_market_name", "");
                        drawables_values.put("connect_geom", "");
                    }

                    drawables_values.put("surrounding_facilities_info", "");
                    drawables_values.put("status", 0);
                    drawables_values.put("station_id", subway.station_id);
                    drawables_values.put("memo", "");
                    database.insert("subway_gate", null, drawables_values.cv());

                    // 通道表 correlation_id 和  correlation_name也是空
                    AesContentValues content_values = new AesContentValues();
                    // The passageway row points at the same uuid_key as the gate row, so
                    // updateSubwayPassAgeWay and findStationById can find it by gate_id.
                    content_values.put("id", BRMMD5Util.getOnlyId());
                    content_values.put("gate_id", uuid_key);
                    content_values.put("correlation_id", "");
                    content_values.put("correlation_name", "");
                    database.insert("subway_passageway", null, content_values.cv());
                    i++;
                }
            }

            // getStopsString reads the constructor's subway, not this method's parameter, so both
            // should describe the same task.
            String stops = getStopsString();
            // 目前如果存在重复的线路，将重复的线路去重
            String[] stations = stops.split(";");
            // The LinkedHashSet drops repeated names and keeps first-seen order; "L1;L2;L1" gives
            // facility rows for L1 and L2, in the same order findStationById later builds
            // swLineList.
            Set<String> removeDuplicats = new LinkedHashSet<String>();
            Collections.addAll(removeDuplicats, stations);
            for (String stationTemp : removeDuplicats) {
                contentValues = new AesContentValues();
                contentValues.put("id", BRMMD5Util.getOnlyId());
                contentValues.put("subway_line", stationTemp);
                contentValues.put("memo", "");
                database.insert("subway_facility", null, contentValues.cv());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the transfer type and memo on every station row, since the update has no where clause,
     * and sets transfer_check to 1 only when the table declares that column. Closes the database
     * afterwards and returns false only when an exception was printed.
     */
    public boolean updateTransferTypeandMemo(String memo, int transfer_type) {
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            AesContentValues contentValues = new AesContentValues();
            contentValues.put("transfer_type", transfer_type);
            contentValues.put("transfer_memo", memo);

            // Writing a column the table does not have would make the update fail, so the flag is
            // added only after the schema probe.
            if (isFieldExist("subway_station", "transfer_check")) {
                contentValues.put("transfer_check", 1);
            }

            database.update("subway_station", contentValues.cv(), null, null);
            database.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

    }

    /**
     * Reports whether the CREATE statement of tableName contains fieldName as text. The test is a
     * plain substring match, so "type" is found in a table that only has transfer_type; a missing
     * table gives a null statement and returns false.
     */
    public boolean isFieldExist(String tableName, String fieldName) {
        SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
        String sql = "select sql from sqlite_master where type = \'table\' and name = ?";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(tableName)});
        String resultStr = null;
        try {
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    resultStr = cursor.getString(cursor.getColumnIndex("sql"));
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return resultStr != null && resultStr.contains(fieldName);
    }

    /**
     * Overload for the normal collection page: passing false makes gates use the gate_photo title
     * array.
     */
    public void findStationById(Context context, String id, String subwayId,
                                SWMCollectPage.SubwayStation subwayStation) {
        findStationById(context, id, subwayId, subwayStation, false);
    }

    /**
     * Fills subwayStation from the tables in order: the station row, the ticket and station photo
     * lists, a map of gate correlations, the lines with their facility cells, and the gates not
     * marked 4 with their photos and links, then the correlation pass. The station row is looked
     * up by id while station photos use subwayId as owner. Exceptions are logged and swallowed, so
     * the caller may get a partly filled object; the database is closed at the end.
     */
    public void findStationById(Context context, String id, String subwayId,
                                SWMCollectPage.SubwayStation subwayStation, boolean panoramaPageEntry) {

        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            // 通过id查询subway_station数据，填充SubwayStation
            String sql = "select * from subway_station where id=?";
            Cursor cursor = database.rawQuery(sql, new String[]{id});
            // If several station rows share the id, the last one read wins, because each pass
            // overwrites the same fields.
            while (cursor.moveToNext()) {
                subwayStation.id = cursor.getString(cursor.getColumnIndex("id"));
                subwayStation.station_id = cursor.getString(cursor.getColumnIndex("station_id"));
                subwayStation.setName(cursor.getString(cursor.getColumnIndex("name")));
                subwayStation.transfer_type = cursor.getInt(cursor.getColumnIndex("transfer_type"));
                subwayStation.transfer_memo = cursor.getString(cursor.getColumnIndex("transfer_memo"));
                subwayStation.setMemo(cursor.getString(cursor.getColumnIndex("memo")));
                subwayStation.uploadTicketPrice = cursor.getInt(cursor.getColumnIndex("upload_ticket_price"));
                subwayStation.ticketPrice = cursor.getString(cursor.getColumnIndex("ticket_price"));
            }

            // 补充地铁票价图片
            SWMCollectPage.SubwayStation.PhotoType photoTypeTicket = new SWMCollectPage.SubwayStation.PhotoType();
            String ticketTile = "地铁票价信息";
            // The ticket photo list is keyed by this fixed title, turned into a type number by
            // SWMCollectPage.getPhotoType; gateOrStation is 0 for station photos, 1 for gate
            // photos and 3 for facility photos in this method.
            photoTypeTicket.title = ticketTile;
            photoTypeTicket.photoType = SWMCollectPage.getPhotoType(ticketTile);
            photoTypeTicket.gateOrStation = 0;

            photoTypeTicket.photoPath = new ArrayList<String>();
            // A failure in the ticket photo query is swallowed here so the rest of the station
            // still loads; uploadTicketPhoto is then set with an empty path list.
            try {
                Cursor cursor2 = database.rawQuery("select name from subway_photo where subway_id = ? and type = ?", new String[]{subwayId, photoTypeTicket.photoType + ""});
                while (cursor2.moveToNext()) {
                    String photoname = cursor2.getString(cursor2.getColumnIndex("name"));
                    photoTypeTicket.addPath(photoname);
                }
                cursor2.close();
            } catch (Exception e) {

            }
            subwayStation.uploadTicketPhoto = photoTypeTicket;

            // 从string数组里面去获取站点采编照片的信息
            String[] stationPhotoStrings = context.getResources().getStringArray(R.array.station_photo);
            subwayStation.stationPhotoTypeList = new ArrayList<SWMCollectPage.SubwayStation.PhotoType>();
            for (String s : stationPhotoStrings) {
                SWMCollectPage.SubwayStation.PhotoType photoType = new SWMCollectPage.SubwayStation.PhotoType();
                photoType.title = s;
                photoType.photoType = SWMCollectPage.getPhotoType(s);
                photoType.gateOrStation = 0;
                Cursor cursor2 = database.rawQuery("select name from subway_photo where subway_id = ? and type = ?", new String[]{subwayId, photoType.photoType + ""});
                photoType.photoPath = new ArrayList<String>();
                while (cursor2.moveToNext()) {
                    String photoname = cursor2.getString(cursor2.getColumnIndex("name"));
                    photoType.addPath(photoname);
                }
                cursor2.close();
                subwayStation.stationPhotoTypeList.add(photoType);
            }
            cursor.close();
            cursor = null;

            // 1、建立出入口id到关联出入口id列表的HashMap
            Map<String, List<String>> id_gate = new HashMap<String, List<String>>();
            Cursor tunnelCorsor = database.query("subway_passageway", null, null, null, null, null, null);
            while (tunnelCorsor.moveToNext()) {
                String gateId = tunnelCorsor.getString(tunnelCorsor.getColumnIndex("gate_id"));
                String allcorrelationIds = tunnelCorsor.getString(tunnelCorsor.getColumnIndex("correlation_id"));
                List<String> correlationgateList = new ArrayList<>();
                if (!allcorrelationIds.isEmpty()) {
                    String[] correlationids = allcorrelationIds.split(";");
                    for (String correlationid : correlationids) {
                        correlationgateList.add(correlationid);
                    }
                    id_gate.put(gateId, correlationgateList);
                }
            }
            tunnelCorsor.close();
            tunnelCorsor = null;

            subwayStation.swLineList = new ArrayList<SWMCollectPage.SubwayStation.SwLine>();
            // Same line list and de-duplication as initData, so each SwLine finds the facility
            // rows written under that exact name.
            String stops = getStopsString();
            // 目前如果存在重复的线路，将重复的线路去重
            String[] stations = stops.split(";");
            Set<String> removeDuplicats = new LinkedHashSet<String>();
            Collections.addAll(removeDuplicats, stations);
            for (String stationTemp : removeDuplicats) {
                SWMCollectPage.SubwayStation.SwLine swLine = new SWMCollectPage.SubwayStation.SwLine();
                swLine.swLineName = stationTemp;
                // Only entries 0 and 1 of R.array.pass_photo are used below, so the array needs at
                // least two titles.
                String[] passPhotoStrings = context.getResources().getStringArray(R.array.pass_photo);

                // 根据swLine，取到对应所有的subway_facility数据，其中一条数据表示一个cell
                sql = "SELECT * FROM subway_facility WHERE subway_line = ?;";
                // Each facility row becomes one PassFacility; its photos are matched on line name,
                // the facility id as owner, and type.
                Cursor facilitiesCorsor = database.rawQuery(sql, new String[]{swLine.swLineName});
                while (facilitiesCorsor.moveToNext()) {
                    // 制作一个PassFacility数据
                    SWMCollectPage.SubwayStation.PassFacility passFacility = new SWMCollectPage.SubwayStation.PassFacility();
                    passFacility.id = facilitiesCorsor.getString(facilitiesCorsor.getColumnIndex("id"));

                    String facilityMemo = facilitiesCorsor.getString(facilitiesCorsor.getColumnIndex("memo"));
                    if (!TextUtils.isEmpty(facilityMemo)) {
                        // The memo is decrypted only when present; empty or null memos leave
                        // facilityMemo as the object created it.
                        passFacility.facilityMemo = AES.decryptString(facilityMemo);
                    }

                    // Two photo lists per cell, one per pass_photo title;
                    // findCheckDBProcessFacility reports a cell for each of them that has no
                    // photos.
                    SWMCollectPage.SubwayStation.PhotoType photoType00 = new SWMCollectPage.SubwayStation.PhotoType();
                    photoType00.title = passPhotoStrings[0];
                    photoType00.photoType = SWMCollectPage.getPhotoType(passPhotoStrings[0]);
                    photoType00.photoPath = new ArrayList<String>();
                    photoType00.gateOrStation = 3;
                    Cursor cursor200 = database.rawQuery("select * from subway_photo where swline = ? and subway_id = ? and type = ?",
                            new String[]{swLine.swLineName, passFacility.id, SWMCollectPage.getPhotoType(passPhotoStrings[0]) + ""});
                    while (cursor200.moveToNext()) {
                        String path = cursor200.getString(cursor200.getColumnIndex("name"));
                        photoType00.addPath(path);
                    }
                    cursor200.close();
                    passFacility.photoTypes.add(photoType00);

                    SWMCollectPage.SubwayStation.PhotoType photoType0 = new SWMCollectPage.SubwayStation.PhotoType();
                    photoType0.title = passPhotoStrings[1];
                    photoType0.photoType = SWMCollectPage.getPhotoType(passPhotoStrings[1]);
                    photoType0.photoPath = new ArrayList<String>();
                    photoType0.gateOrStation = 3;
                    Cursor cursor20 = database.rawQuery("select * from subway_photo where swline = ? and subway_id = ? and type = ?",
                            new String[]{swLine.swLineName, passFacility.id, SWMCollectPage.getPhotoType(passPhotoStrings[1]) + ""});
                    while (cursor20.moveToNext()) {
                        String path = cursor20.getString(cursor20.getColumnIndex("name"));
                        photoType0.addPath(path);
                    }
                    cursor20.close();
                    passFacility.photoTypes.add(photoType0);

                    swLine.facilityList.add(passFacility);
                }
                facilitiesCorsor.close();
                facilitiesCorsor = null;

                subwayStation.swLineList.add(swLine);
            }

            // 取出未删除的出入口数据
            cursor = database.rawQuery("select * from subway_gate  where status!=? ", new String[]{"4"});
            subwayStation.gateList = new ArrayList<SWMCollectPage.SubwayStation.Gate>();
            while (cursor.moveToNext()) {
                SWMCollectPage.SubwayStation.Gate gate = new SWMCollectPage.SubwayStation.Gate();
                gate.id = cursor.getString(cursor.getColumnIndex("id"));
                gate.setName(cursor.getString(cursor.getColumnIndex("name")));
                gate.kind = cursor.getInt(cursor.getColumnIndex("kind"));
                gate.status = cursor.getInt(cursor.getColumnIndex("status"));
                gate.station_status = cursor.getInt(cursor.getColumnIndex("station_status"));
                gate.station_id = cursor.getString(cursor.getColumnIndex("station_id"));
                gate.setMemo(cursor.getString(cursor.getColumnIndex("memo")));
                // x and y are read as doubles; rows seeded with empty text and rows made by
                // insertintoGateDb both read back as 0.
                gate.x = cursor.getDouble(cursor.getColumnIndex("x"));
                gate.y = cursor.getDouble(cursor.getColumnIndex("y"));
                gate.markname = cursor.getString(cursor.getColumnIndex("market_name"));
                gate.floor = cursor.getString(cursor.getColumnIndex("floor"));
                gate.closeStartTime = cursor.getString(cursor.getColumnIndex("close_starttime"));
                gate.closeEndTime = cursor.getString(cursor.getColumnIndex("close_endtime"));
                gate.closeMemo = cursor.getString(cursor.getColumnIndex("close_memo"));
                gate.markStartTime = cursor.getString(cursor.getColumnIndex("market_starttime"));
                gate.markEndTime = cursor.getString(cursor.getColumnIndex("market_endtime"));
                gate.marketMemo = cursor.getString(cursor.getColumnIndex("market_memo"));
				
				
				gate.indoor = cursor.getString(cursor.getColumnIndex("indoor"));
				gate.connectMarketName = cursor.getString(cursor.getColumnIndex("connect_market_name"));
				gate.connectGeom = cursor.getString(cursor.getColumnIndex("connect_geom"));
				gate.surroundingFacilitiesInfo = cursor.getString(cursor.getColumnIndex("surrounding_facilities_info"));

                // 出入口照片
                gate.gatePhotoTypeList = new ArrayList<SWMCollectPage.SubwayStation.PhotoType>();
				
				// 接点链接图片
				gate.gateNinkPhotoTypeList = new ArrayList<SWMCollectPage.SubwayStation.PhotoType>();
				
				// 关联门
				gate.correlationGates = new ArrayList<SWMCollectPage.SubwayStation.Gate>();
				// 关联门id
				gate.correlationids = new HashMap<String, Integer>();

                // Panorama pages use the subway_exit_gate_photo titles, which
                // findCheckDBProcessPanoramaGate and isComplete then test; the normal page uses
                // gate_photo.
                String[] gate_pic = null;
				
				if(panoramaPageEntry){
					gate_pic = context.getResources().getStringArray(R.array.subway_exit_gate_photo);
				}else{
					gate_pic = context.getResources().getStringArray(R.array.gate_photo);
				}

                for (String s : gate_pic) {
                    SWMCollectPage.SubwayStation.PhotoType photoType = new SWMCollectPage.SubwayStation.PhotoType();
                    photoType.title = s;
                    photoType.photoType = SWMCollectPage.getPhotoType(s);
                    // Gate photos are owned by the gate id, so the same subway_photo table serves
                    // stations, gates and facility cells.
                    Cursor cursor2 = database.rawQuery("select name from subway_photo where subway_id = ? and type = ?", new String[]{gate.id, photoType.photoType + ""});
                    photoType.photoPath = new ArrayList<String>();
                    while (cursor2.moveToNext()) {
                        String photoname = cursor2.getString(cursor2.getColumnIndex("name"));
                        photoType.addPath(photoname);
                    }
                    cursor2.close();
                    photoType.gateOrStation = 1;
                    gate.gatePhotoTypeList.add(photoType);
                }
				
				String[] gate_link_pic = context.getResources().getStringArray(R.array.gate_link_type);
				for(String s: gate_link_pic){
					SWMCollectPage.SubwayStation.PhotoType photoType = new SWMCollectPage.SubwayStation.PhotoType();
					photoType.title = s;
					photoType.photoType = SWMCollectPage.getPhotoType(s);
					photoType.photoPath = new ArrayList<String>();
					photoType.photoPoint = new HashMap<String,LatLng>();
					photoType.gateOrStation = 1;
					
                    // Link photos also carry their position: column y becomes latitude and x
                    // longitude, stored per photo name through addPoint.
                    Cursor cursor3000 = database.rawQuery("select name,x,y from subway_photo where subway_id = ? and type = ?", new String[]{gate.id, photoType.photoType + ""});
                    while (cursor3000.moveToNext()) {
                        String photoname = cursor3000.getString(cursor3000.getColumnIndex("name"));
						double x_d = cursor3000.getDouble(cursor3000.getColumnIndex("x"));
						double y_d = cursor3000.getDouble(cursor3000.getColumnIndex("y"));
						photoType.addPath(photoname);
						photoType.addPoint(photoname, new LatLng(y_d,x_d));
                    }	
                    cursor3000.close();
					gate.gateNinkPhotoTypeList.add(photoType);				
				}
				gate.gateLinkList = new ArrayList<SWMCollectPage.SubwayStation.Gate.GateLink>();
				// Every link row of the gate is loaded, though insertOrUpdateGateLink keeps them
				// all equal to the first link.
				Cursor linkCorsor = database.query("subway_link", null, "gate_id = ?", new String[]{gate.id},
						null, null, null);
				while (linkCorsor.moveToNext()) {
					SWMCollectPage.SubwayStation.Gate.GateLink gateLink = new SWMCollectPage.SubwayStation.Gate.GateLink();
					gateLink.id = linkCorsor.getString(linkCorsor.getColumnIndex("id"));
					gateLink.geom = linkCorsor.getString(linkCorsor.getColumnIndex("geom"));
					gateLink.setMemo(linkCorsor.getString(linkCorsor.getColumnIndex("memo")));
					gate.gateLinkList.add(gateLink);
				}
				linkCorsor.close();
				subwayStation.gateList.add(gate);
				
            }
            cursor.close();
			// For each gate, correlationGates is rebuilt to hold every other loaded gate, and each
			// of those listed in the gate's passageway row gets correlationids[gate id] = 1.
			// Example: A's row lists B, so B.correlationids gets {A: 1} and A.correlationGates is
			// [B, C]; updateSubwayPassAgeWay(A) then finds B again and writes "B", which keeps the
			// round trip stable.
			for (SWMCollectPage.SubwayStation.Gate gate1 : subwayStation.gateList) {
                gate1.correlationGates.clear();
                // 2、取值O(1)
                List<String> test = id_gate.get(gate1.id);
                for (SWMCollectPage.SubwayStation.Gate gate2 : subwayStation.gateList) {
                    // A gate is never listed as correlated with itself.
                    if (gate1.id.equals(gate2.id)) {
                        continue;
                    } else {
                        if (test != null) {
                            for (String tempgatename : test) {
                                if (tempgatename.equals(gate2.id)) {
                                    gate2.correlationids.put(gate1.id, 1);
                                }
                            }
                        }
                        gate1.correlationGates.add(gate2);
                    }
                }
            }

            // Closing here means the next call reopens the database through the helper.
            database.close();
        } catch (Exception e) {
            Log.e("fadsfads", "dsfad" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Records a station or gate photo owned by id, with an empty swline. The position comes from
     * the location manager's current location run through MapUtil.MCTOLL, stored as x = longitude
     * and y = latitude. A failure, such as no current location, is printed and no row is written;
     * the database is then closed.
     */
    public void insertintoPhotoDb(String photoName, String id, int type) {
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            AesContentValues drawables_values = new AesContentValues();
            drawables_values.put("id", (BRMMD5Util.getOnlyId()));
            drawables_values.put("subway_id", (id));
            drawables_values.put("type", type);

            // 照片坐标记录为当前定位位置
            LatLng latLng = new LatLng(BRMLocationManager.getInstance().getCurrentLocation().latitude, BRMLocationManager.getInstance().getCurrentLocation().longitude);
            latLng = MapUtil.MCTOLL(latLng);
            drawables_values.put("x", latLng.longitude);
            drawables_values.put("y", latLng.latitude);
            drawables_values.put("name", photoName);
            drawables_values.put("memo", "");
            drawables_values.put("swline", "");
            database.insert("subway_photo", null, drawables_values.cv());
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above but stores swline, which findStationById needs to match facility
     * cell photos by line name together with the cell id passed as id.
     */
    public void insertintoPhotoDb(String photoName, String id, int type, String swline) {
        try {

            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            AesContentValues drawables_values = new AesContentValues();
            drawables_values.put("id", (BRMMD5Util.getOnlyId()));
            drawables_values.put("subway_id", (id));
            drawables_values.put("type", type);

            // 照片坐标记录为当前定位位置
            LatLng latLng = new LatLng(BRMLocationManager.getInstance().getCurrentLocation().latitude, BRMLocationManager.getInstance().getCurrentLocation().longitude);
            latLng = MapUtil.MCTOLL(latLng);
            drawables_values.put("x", latLng.longitude);
            drawables_values.put("y", latLng.latitude);
            drawables_values.put("name", photoName);
            drawables_values.put("memo", "");
            drawables_values.put("swline", swline);
            database.insert("subway_photo", null, drawables_values.cv());
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a gate entered during collection under a fresh id, at point 0,0, together with an empty
     * passageway row. The generated id is not written back to the gate object, so callers get it
     * by reloading through findStationById. market_name and the market hours are not set here, so
     * they stay null until updateGateDb.
     */
    public void insertintoGateDb(SWMCollectPage.SubwayStation.Gate gate) {
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            AesContentValues drawables_values_gate = new AesContentValues();
            String uuid_generate_gate = BRMMD5Util.getOnlyId();
            drawables_values_gate.put("id", uuid_generate_gate);
            drawables_values_gate.put("name", gate.name);
            drawables_values_gate.put("kind", gate.kind);
            drawables_values_gate.put("station_status", gate.station_status);
            // The 0 coordinates make the position checks report the gate unless a handed-out
            // position exists at its insertion index, until updateGateGpsDb stores a picked point.
            drawables_values_gate.put("x", 0.0f);
            drawables_values_gate.put("y", 0.0f);
            drawables_values_gate.put("status", gate.status);
            drawables_values_gate.put("station_id", gate.station_id);
            drawables_values_gate.put("memo", "");
            drawables_values_gate.put("floor", gate.floor);
            drawables_values_gate.put("close_starttime", gate.closeStartTime);
            drawables_values_gate.put("close_endtime", gate.closeEndTime);
            drawables_values_gate.put("close_memo", gate.closeMemo);
            
			drawables_values_gate.put("indoor", gate.indoor);
			drawables_values_gate.put("connect_market_name", gate.connectMarketName);
			drawables_values_gate.put("connect_geom", gate.connectGeom);
			drawables_values_gate.put("surrounding_facilities_info", gate.surroundingFacilitiesInfo);
			
            database.insert("subway_gate", null, drawables_values_gate.cv());

            // 通道表 correlation_id 和  correlation_name也是空
            AesContentValues drawables_values1 = new AesContentValues();
            drawables_values1.put("id", BRMMD5Util.getOnlyId());
            drawables_values1.put("gate_id", uuid_generate_gate);
            drawables_values1.put("correlation_id", "");
            drawables_values1.put("correlation_name", "");
            database.insert("subway_passageway", null, drawables_values1.cv());
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the editable fields of the gate with gate.id and returns true only when a row
     * matched. x, y and memo are not touched; they change through updateGateGpsDb and the memo
     * methods. Closes the database.
     */
    public boolean updateGateDb(SWMCollectPage.SubwayStation.Gate gate) {
        boolean updateState = false;
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            AesContentValues drawables_values_gate = new AesContentValues();
            drawables_values_gate.put("name", gate.name);
            drawables_values_gate.put("kind", gate.kind);
            drawables_values_gate.put("station_status", gate.station_status);
            drawables_values_gate.put("status", gate.status);
            drawables_values_gate.put("station_id", gate.station_id);
            drawables_values_gate.put("market_name", gate.markname);
            drawables_values_gate.put("floor", gate.floor);
            drawables_values_gate.put("market_starttime", gate.markStartTime);
            drawables_values_gate.put("market_endtime", gate.markEndTime);
            drawables_values_gate.put("market_memo", gate.marketMemo);
            drawables_values_gate.put("close_starttime", gate.closeStartTime);
            drawables_values_gate.put("close_endtime", gate.closeEndTime);
            drawables_values_gate.put("close_memo", gate.closeMemo);
            drawables_values_gate.put("indoor", gate.indoor);
            drawables_values_gate.put("connect_market_name", gate.connectMarketName);
            drawables_values_gate.put("connect_geom", gate.connectGeom);
            drawables_values_gate.put("surrounding_facilities_info", gate.surroundingFacilitiesInfo);
            int updateCount = database.update("subway_gate", drawables_values_gate.cv(), "id=?", new String[]{gate.id});
            if (0 < updateCount) {
                updateState = true;
            }
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateState;
    }

    /**
     * Moves every station row to the current location, converted with MapUtil.MCTOLL like the
     * photo positions; returns true when at least one row changed, and false on any exception.
     */
    public boolean updateStationGpsDb() {
        boolean updateState = false;
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            AesContentValues drawables_values_gate = new AesContentValues();
            LatLng latLng = new LatLng(BRMLocationManager.getInstance().getCurrentLocation().latitude, BRMLocationManager.getInstance().getCurrentLocation().longitude);
            latLng = MapUtil.MCTOLL(latLng);
            drawables_values_gate.put("x", latLng.longitude);
            drawables_values_gate.put("y", latLng.latitude);
            int updateCount = database.update("subway_station", drawables_values_gate.cv(), null, null);
            if (0 < updateCount) {
                updateState = true;
            }
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateState;
    }

    /**
     * Stores the given point as the gate's position without any conversion, longitude into x and
     * latitude into y; returns true only when the gate id matched a row.
     */
    public boolean updateGateGpsDb(LatLng help, SWMCollectPage.SubwayStation.Gate gate) {
        boolean updateState = false;
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            AesContentValues drawables_values_gate = new AesContentValues();
            drawables_values_gate.put("x", help.longitude);
            drawables_values_gate.put("y", help.latitude);
            int updateCount = database.update("subway_gate", drawables_values_gate.cv(), "id = ? ", new String[]{gate.id});
            if (0 < updateCount) {
                updateState = true;
            }
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateState;
    }

    // 依靠id把出入口标记为已删除，同时记录备注
    public boolean delteGateByid(String gateId, String pastMemo) {
        // The row stays, with status 4 and the memo, so it is hidden from findStationById but
        // still counted by gateInsertIndex. Its passageway row and photos are left as they are.
        boolean deleteState = false;
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            AesContentValues drawables_values_gate = new AesContentValues();
            // 已删除
            drawables_values_gate.put("status", 4);
            drawables_values_gate.put("memo", pastMemo);
            int updateCount = database.update("subway_gate", drawables_values_gate.cv(), "id=?", new String[]{gateId});
            if (0 < updateCount) {
                deleteState = true;
            }
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleteState;
    }

    /**
     * The caller supplies the cell id, which must equal the subway_id later used for that cell's
     * photos so findStationById can attach them.
     */
    public void insertFacility(String swLineName, String id, String memoTemp) {
        try {

            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            AesContentValues contentValues = new AesContentValues();
            contentValues.put("id", id);
            contentValues.put("subway_line", swLineName);
            contentValues.put("memo", memoTemp);
            database.insert("subway_facility", null, contentValues.cv());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes one facility cell, matching the first argument against subway_line and the second
     * against id, then deletes the photos stored under that line and id. The result counts only
     * deleted photos, so a cell with no photos returns false even though its row was removed.
     */
    public boolean deleteFacility(String station_id, String gate_id) {
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            database.delete("subway_facility", "subway_line = ? and id = ?", new String[]{station_id,
                    gate_id});

            int count = database.delete("subway_photo", "swline = ? and subway_id = ?", new String[]{station_id,
                    gate_id});
            return 0 < count;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    

    /**
     * Reloads the station with taskid as the station row id and subwayId as the owner of station
     * photos, then appends one line per failed rule. Returns an empty string when every rule
     * passes; an exception replaces all collected messages with the exception text.
     * findStationById swallows its own errors, so these rules may run on a partly filled station.
     */
    public String findCheckDBProcess(BRMTaskModel model, String taskid, String subwayId) {
        String addCount = "";
        try {
            // 1 换乘类型不为0时，换乘备注不能为空
            SWMCollectPage.SubwayStation subwayStation = new SWMCollectPage.SubwayStation();
            findStationById(BRMApplication.getInstance(), taskid, subwayId, subwayStation);
            // Only an empty memo fails here; a null memo passes this test.
            if (subwayStation.transfer_type != 0 && "".equals(subwayStation.transfer_memo)) {
                addCount += "换乘信息有误\n";
            }
            // Ticket price and ticket photo are required only when uploadTicketPrice is non-zero.
            if (subwayStation.uploadTicketPrice != 0) {
                if (TextUtils.isEmpty(subwayStation.ticketPrice)) {
                    addCount += "票价为空\n";
                }
                if (subwayStation.uploadTicketPhoto == null || subwayStation.uploadTicketPhoto.photoPath == null
                        || subwayStation.uploadTicketPhoto.photoPath.size() <= 0) {
                    addCount += "票价照片缺失\n";
                }
            }

            // 2 检查出入口数量、类型和照片
            if (subwayStation.gateList.size() == 0) {
                addCount += "在建地铁站的 gateList 为 0\n";
            }
            for (SWMCollectPage.SubwayStation.Gate gate : subwayStation.gateList) {
                if (gate.kind == -1) {
                    addCount += gate.name + "出入口类型漏选择\n";
                }
                for (SWMCollectPage.SubwayStation.PhotoType photoType : gate.gatePhotoTypeList) {
                    // Type numbers 2 and 12 are compared with the values
                    // SWMCollectPage.getPhotoType gave the gate_photo titles during loading.
                    if (photoType.photoType == 2 && photoType.photoPath.size() == 0) {
                        addCount += "在建地铁站的出入口数量 为 0\n";
                    }
                    if (photoType.photoType == 12 && photoType.photoPath.size() == 0) {
                        addCount += gate.name + "周边道路缺失照片\n";
                    }
                }
            }

            // 3 出入口坐标不能与任务下发的坐标完全相同，即要求手动选点
            for (int i = 0; i < subwayStation.gateList.size(); i++) {
                // Each gate is compared with the task position at its insertion index, because
                // gateList comes from an unordered query that also excludes gates with status 4.
                int p = gateInsertIndex(subwayStation.gateList.get(i).id);
                // A gate with a handed-out position at its insertion index fails when both stored
                // coordinates still equal that position exactly. Example: gate 0 seeded at lat
                // 39.9, lng 116.4 and never moved is reported, while a gate moved by
                // updateGateGpsDb passes. Gates without such a position fail when x or y is
                // exactly 0.
                if (p >= 0 && p < model.subway.gatePositons.size()) {
                    if (model.subway.gatePositons.get(p).latlng.lat == subwayStation.gateList.get(i).y && model.subway.gatePositons.get(p).latlng.lng == subwayStation.gateList.get(i).x) {
                        addCount += subwayStation.gateList.get(i).name + "没有手动选点\n";
                    }
                } else {
                    // 没有下发坐标的出入口，坐标不能为0
                    if (subwayStation.gateList.get(i).y == 0 || subwayStation.gateList.get(i).x == 0) {
                        addCount += subwayStation.gateList.get(i).name + "没有手动选点\n";
                    }
                }

            }

            // 4 每个出入口的周边道路照片不能少于6张
            for (SWMCollectPage.SubwayStation.Gate gate : subwayStation.gateList) {
                for (SWMCollectPage.SubwayStation.PhotoType photoType : gate.gatePhotoTypeList) {
                    // With no type-12 photos a gate is reported twice, once by the empty test
                    // above and once by this minimum of 6.
                    if (photoType.photoType == 12 && photoType.photoPath.size() < 6) {
                        addCount += gate.name + "周边道路照片数量少于6张\n";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            addCount = e.toString();
        }
        return addCount;
    }

    /**
     * Same station rules as findCheckDBProcess, then per gate the kind and the type-2 and type-12
     * photo lists; gate count and gate positions are not checked, so no task model is needed.
     */
    public String findCheckDBProcessGate(String taskid, String subwayId) {
        String addCount = "";
        try {
            // 1 换乘类型不为0时，换乘备注不能为空
            SWMCollectPage.SubwayStation subwayStation = new SWMCollectPage.SubwayStation();
            findStationById(BRMApplication.getInstance(), taskid, subwayId, subwayStation);
            if (subwayStation.transfer_type != 0 && "".equals(subwayStation.transfer_memo)) {
                addCount += "换乘信息有误\n";
            }
            if (subwayStation.uploadTicketPrice != 0) {
                if (TextUtils.isEmpty(subwayStation.ticketPrice)) {
                    addCount += "票价为空\n";
                }
                if (subwayStation.uploadTicketPhoto == null || subwayStation.uploadTicketPhoto.photoPath == null
                        || subwayStation.uploadTicketPhoto.photoPath.size() <= 0) {
                    addCount += "票价照片缺失\n";
                }
            }

            // 对于gateList，如果有错误，记录都是gate-入口名称记录
            for (SWMCollectPage.SubwayStation.Gate gate : subwayStation.gateList) {
                if (gate.kind == -1) {
                    addCount += gate.name + "出入口类型漏选择\n";
                }
                for (SWMCollectPage.SubwayStation.PhotoType photoType : gate.gatePhotoTypeList) {
                    if (photoType.photoType == 2 && photoType.photoPath.size() == 0) {
                        addCount += gate.name + "出入口缺失照片\n";
                    }
                    // A single test covers both no photos and fewer than 6 photos, so each gate
                    // gets at most one road message here.
                    if (photoType.photoType == 12 && photoType.photoPath.size() < 6) {
                        addCount += gate.name + "周边道路照片少于6张\n";
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            addCount = e.toString();
        }
        return addCount;
    }
	
		/**
		 * Loads the station with the panorama gate titles and checks each gate's name, state,
		 * kind, floor and surroundings text, then checkGate2. Because checkGate2 repeats the field
		 * tests, a gate missing for example its floor gets the floor message and the photo
		 * message. Returns an empty string when all gates pass, or the exception text on failure.
		 */
		public String findCheckDBProcessPanoramaGate(String taskid, String subwayId) {
        String addCount = "";
        try {
            SWMCollectPage.SubwayStation subwayStation = new SWMCollectPage.SubwayStation();
            findStationById(BRMApplication.getInstance(), taskid, subwayId, subwayStation,true);

			
            // 一个个出入口的检查
            for (SWMCollectPage.SubwayStation.Gate gate : subwayStation.gateList) {
				// This message carries no gate name, since the name itself is what is empty.
				if(TextUtils.isEmpty(gate.name)){
					addCount += "出入口名称不能为空\n";
				}
				if (gate.station_status == -1) {
                   addCount += "出入口状态不能为空\n";
                }
                if (gate.kind == -1) {
                    addCount += gate.name + "出入口类型漏选择\n";
                }
				if (TextUtils.isEmpty(gate.floor)) {
                    addCount += gate.name + "楼层不能为空\n";
                }
				if(TextUtils.isEmpty(gate.surroundingFacilitiesInfo)){
					addCount += gate.name + "周边设施信息不能为空\n";
				}
				if(checkGate2(gate) == false){
					addCount += gate.name + "照片缺失\n";
				}
            }
        } catch (Exception e) {
            e.printStackTrace();
            addCount = e.toString();
        }
        return addCount;
    }

	
	/**
	 * Returns false when any required field is empty or -1, or when isComplete reports any of the
	 * gate's photo lists as missing photos, and true otherwise.
	 */
	private boolean checkGate2(SWMCollectPage.SubwayStation.Gate gate){
		if (gate.name.isEmpty() 
			|| gate.kind == -1 
			|| gate.station_status == -1 
			|| TextUtils.isEmpty(gate.floor) 
			|| TextUtils.isEmpty(gate.surroundingFacilitiesInfo)) {
			return false;
		}
		
		for(SWMCollectPage.SubwayStation.PhotoType photoType : gate.gatePhotoTypeList){
			if (isComplete(gate, photoType)) {
				return false;
			}			
		}
		return true;
	}
	
	// 返回true表示该必拍照片类型缺少照片（室内出入口不要求25类照片）
	public boolean isComplete(SWMCollectPage.SubwayStation.Gate gate, SWMCollectPage.SubwayStation.PhotoType photoType) {
        // Only types 23, 24, 25, 26, 11 and 27 are required; any other type returns false.
        // Example: an empty type-24 list returns true, while an empty type-25 list returns false
        // when gate.isIntDoor() is true; a null path list counts as empty.
        if(photoType.photoType == 23 
		|| photoType.photoType == 24 
		|| photoType.photoType == 25 
		|| photoType.photoType == 26 
		|| photoType.photoType == 11
		|| photoType.photoType == 27) {
            if(photoType.photoPath == null || photoType.photoPath.size() <= 0) {
                if(gate.isIntDoor() && 25 == photoType.photoType){
                    return false;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the station transfer and ticket rules, then reports each facility cell photo list with
     * no photos. Cells are numbered from 1 within their line, so an empty type-21 list in the
     * second cell of line L2 yields "L2-设施2-" plus the title mapped from 21 and the missing-photo
     * text.
     */
    public String findCheckDBProcessFacility(String taskid, String subwayId) {
        StringBuilder addCount = new StringBuilder();
        try {
            // 1 换乘类型不为0时，换乘备注不能为空
            SWMCollectPage.SubwayStation subwayStation = new SWMCollectPage.SubwayStation();
            findStationById(BRMApplication.getInstance(), taskid, subwayId, subwayStation);
            if (subwayStation.transfer_type != 0
                    && "".equals(subwayStation.transfer_memo)) {
                addCount.append("换乘信息有误\n");
            }
            if (subwayStation.uploadTicketPrice != 0) {
                if (TextUtils.isEmpty(subwayStation.ticketPrice)) {
                    addCount.append("票价为空\n");
                }
                if (subwayStation.uploadTicketPhoto == null
                        || subwayStation.uploadTicketPhoto.photoPath == null
                        || subwayStation.uploadTicketPhoto.photoPath.size() <= 0) {
                    addCount.append("票价照片缺失\n");
                }
            }
            // 对于swline线路的检查
            for (SWMCollectPage.SubwayStation.SwLine swLine : subwayStation.swLineList) {
                // The loop runs from 1 so the printed cell number is 1-based, and reads the cell
                // at i - 1.
                for (int i = 1; i <= swLine.facilityList.size(); i++) {
                    for (SWMCollectPage.SubwayStation.PhotoType photoType : swLine.facilityList.get(i - 1).photoTypes) {
                        if (photoType.photoPath.size() == 0) {
                            addCount.append(swLine.swLineName);
                            addCount.append("-");
                            addCount.append("设施");
                            addCount.append(i);
                            addCount.append("-");
                            addCount.append(photoTypeString.get(photoType.photoType));
                            addCount.append("照片缺失");
                            addCount.append("\n");
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            addCount = new StringBuilder(e.toString());
        }
        return addCount.toString();
    }


    /**
     * Combines the rules of findCheckDBProcess with the facility rules of
     * findCheckDBProcessFacility in one StringBuilder, in that order, and returns an empty string
     * when all pass. An exception replaces everything collected so far with its text.
     */
    public String findCheckDBProcessAll(BRMTaskModel model, String taskid, String subwayId) {
        StringBuilder addCount = new StringBuilder();
        try {
            // 1 换乘类型不为0时，换乘备注不能为空
            SWMCollectPage.SubwayStation subwayStation = new SWMCollectPage.SubwayStation();
            findStationById(BRMApplication.getInstance(), taskid, subwayId, subwayStation);
            if (subwayStation.transfer_type != 0 && "".equals(subwayStation.transfer_memo)) {
                addCount.append("换乘信息有误\n");
            }
            if (subwayStation.uploadTicketPrice != 0) {
                if (TextUtils.isEmpty(subwayStation.ticketPrice)) {
                    addCount.append("票价为空\n");
                }
                if (subwayStation.uploadTicketPhoto == null || subwayStation.uploadTicketPhoto.photoPath == null
                        || subwayStation.uploadTicketPhoto.photoPath.size() <= 0) {
                    addCount.append("票价照片缺失\n");
                }
            }

            // 2 检查出入口数量、类型和照片
            if (subwayStation.gateList.size() == 0) {
                addCount.append("在建地铁站的 gateList 为 0\n");
            }
            for (SWMCollectPage.SubwayStation.Gate gate : subwayStation.gateList) {
                if (gate.kind == -1) {
                    addCount.append(gate.name);
                    addCount.append("出入口类型漏选择");
                    addCount.append("\n");
                }
                for (SWMCollectPage.SubwayStation.PhotoType photoType : gate.gatePhotoTypeList) {
                    if (photoType.photoType == 2 && photoType.photoPath.size() == 0) {
                        addCount.append("在建地铁站的出入口数量 为 0\n");
                    }
                    if (photoType.photoType == 12 && photoType.photoPath.size() == 0) {
                        addCount.append(gate.name);
                        addCount.append("周边道路缺失照片");
                        addCount.append("\n");
                    }
                }
            }

            // 3 出入口坐标不能与任务下发的坐标完全相同，即要求手动选点
            for (int i = 0; i < subwayStation.gateList.size(); i++) {
                // Same position rule as findCheckDBProcess: each gate is compared with the
                // handed-out position at its insertion index.
                int p = gateInsertIndex(subwayStation.gateList.get(i).id);
                if (p >= 0 && p < model.subway.gatePositons.size()) {
                    if (model.subway.gatePositons.get(p).latlng.lat == subwayStation.gateList.get(i).y && model.subway.gatePositons.get(p).latlng.lng == subwayStation.gateList.get(i).x) {
                        addCount.append(subwayStation.gateList.get(i).name);
                        addCount.append("没有手动选点");
                        addCount.append("\n");
                    }
                } else {
                    // 没有下发坐标的出入口，坐标不能为0
                    if (subwayStation.gateList.get(i).y == 0 || subwayStation.gateList.get(i).x == 0) {
                        addCount.append(subwayStation.gateList.get(i).name);
                        addCount.append("没有手动选点");
                        addCount.append("\n");
                    }
                }

            }

            // 4 每个出入口的周边道路照片不能少于6张
            for (SWMCollectPage.SubwayStation.Gate gate : subwayStation.gateList) {
                for (SWMCollectPage.SubwayStation.PhotoType photoType : gate.gatePhotoTypeList) {
                    if (photoType.photoType == 12 && photoType.photoPath.size() < 6) {
                        addCount.append(gate.name);
                        addCount.append("周边道路照片数量少于6张");
                        addCount.append("\n");
                    }
                }
            }

            // 对于swline线路的检查
            for (SWMCollectPage.SubwayStation.SwLine swLine : subwayStation.swLineList) {
                for (int i = 1; i <= swLine.facilityList.size(); i++) {
                    for (SWMCollectPage.SubwayStation.PhotoType photoType : swLine.facilityList.get(i - 1).photoTypes) {
                        if (photoType.photoPath.size() == 0) {
                            addCount.append(swLine.swLineName);
                            addCount.append("-");
                            addCount.append("设施");
                            addCount.append(i);
                            addCount.append("-");
                            addCount.append(photoTypeString.get(photoType.photoType));
                            addCount.append("照片缺失");
                            addCount.append("\n");
                        }
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
            addCount = new StringBuilder(e.toString());
        }
        return addCount.toString();
    }


    // 根据图片名删除对应的照片记录
    public boolean deletePhoto(String photoPath) {
        try {
            // 针对photoPath的加密处理
            photoPath = AES.encryptString(photoPath);
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            int state = database.delete("subway_photo", "name = ? ", new String[]{photoPath});
            return 0 < state;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 返回照片的本地路径，并删除对应的照片记录，操作不可逆
     */
    public List<String> findPathByid(String taskId, String subwayId) {
        // Paths are APP_SUBWAY_PATH + taskId + "/image/" + the decrypted name, for every photo
        // owned by subwayId. The delete runs only after all names were read; if reading or
        // decrypting throws, nothing is deleted and the paths gathered so far are returned.
        List<String> imagePathList = new ArrayList<>();
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            Cursor cursor = database.query("subway_photo", new String[]{"name"},
                    "subway_id=?", new String[]{subwayId},
                    null, null, null);
            while (cursor.moveToNext()) {
                String imageName = cursor.getString(cursor.getColumnIndex("name"));
                // 做完对imageName的解密后进行path的拼接
                imageName = AES.decryptString(imageName);
                imagePathList.add(BRMSDCardUtils.APP_SUBWAY_PATH + taskId + "/image/" + imageName);
            }
            database.delete("subway_photo", "subway_id=? ",
                    new String[]{subwayId});
        } catch (Exception e) {
            e.printStackTrace();
        }

        return imagePathList;
    }

    /**
     * Returns the transfer_check value of the last matching station row, or 0 when no row matches
     * or the query fails, for example when the table has no transfer_check column.
     */
    public int findSubwayCheckStatusById(String id) {
        int addCount = 0;
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            Cursor cursor = database.query("subway_station", new String[]{"transfer_check"},
                    "id=?", new String[]{id},
                    null, null, null);
            while (cursor.moveToNext()) {
                addCount = cursor.getInt(cursor.getColumnIndex("transfer_check"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return addCount;
    }

    /**
     * TABLE_NAME goes into the update as given and rows are matched on id, so it fits the station
     * and gate tables, which both have id and memo. The database stays open.
     */
    public boolean updateGateOrStationMemo(String memo, String id, String TABLE_NAME) {
        boolean updateState = false;
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            AesContentValues drawables_values = new AesContentValues();

            drawables_values.put("memo", memo);

            int updateCount = database.update(TABLE_NAME, drawables_values.cv(), "id=?", new String[]{id});
            if (0 < updateCount) {
                updateState = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateState;
    }

    /**
     * Sets the memo of every facility cell of the line, not one cell; findStationById decrypts the
     * stored memo when it reads it back.
     */
    public boolean updateFacilityMemo(String memo, String subwayLine) {
        boolean updateState = false;
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            AesContentValues drawables_values = new AesContentValues();

            drawables_values.put("memo", memo);

            int updateCount = database.update("subway_facility", drawables_values.cv(), "subway_line=?", new String[]{subwayLine});
            if (0 < updateCount) {
                updateState = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateState;
    }

    /**
     * Same as updateGateOrStationMemo but matched on gate_id, which suits subway_link and
     * subway_passageway; of these two only subway_link has a memo column.
     */
    public boolean updateGateOrStationMemo2(String memo, String id, String TABLE_NAME) {
        boolean updateState = false;
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            AesContentValues drawables_values = new AesContentValues();

            drawables_values.put("memo", memo);

            int updateCount = database.update(TABLE_NAME, drawables_values.cv(), "gate_id=?", new String[]{id});
            if (0 < updateCount) {
                updateState = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateState;
    }

    // Index of the gate among all gate rows in insertion order, deleted ones included. initData
    // inserts the i-th gate with the i-th handed-out position. Returns -1 when not found.
    private int gateInsertIndex(String gateId) {
        // Example: rows g1 marked 4, g2 and g3 in rowid order give g3 the index 2, so it is
        // compared with the third handed-out position even though gateList holds only two gates.
        // The full id list is scanned on each call, and the cursor is closed on every exit path.
        SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("select id from subway_gate order by rowid", null);
        try {
            for (int index = 0; cursor.moveToNext(); index++) {
                if (cursor.getString(0).equals(gateId)) {
                    return index;
                }
            }
            return -1;
        } finally {
            cursor.close();
        }
    }

    private String getStopsString() {
        // Joins the trimmed line name and the trimmed transfer line names with ";", removing
        // newlines from the transfer part. Example: "L1 " and "L2;\nL4" give "L1;L2;L4"; an empty
        // transfer part leaves "L1;", whose trailing empty entry String.split drops.
        return subway.line_name.trim() + ";" + subway.transfer_line_name.trim().replaceAll("\n", "");
    }
	
	
	/**
	 * Stores the memo argument as the station's ticket price for row subwayId; the check methods
	 * read it back as ticketPrice and report it when empty while uploadTicketPrice is non-zero.
	 * Returns true only when a row matched.
	 */
	public boolean updateSubwayTicketPrice(String memo, String subwayId){
		boolean updateState = false;
        try {
            SQLiteDatabase database = subwayDBOpenHelper.getWritableDatabase();
            AesContentValues drawables_values = new AesContentValues();

            drawables_values.put("ticket_price", memo);

            int updateCount = database.update("subway_station", drawables_values.cv(), "id=?", new String[]{subwayId});
            if (0 < updateCount) {
                updateState = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateState;
	}
	
}

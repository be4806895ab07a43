/*
 * Stores bus-station collection data in a SQLite table named bus_station, a row per task keyed by
 * task_id, opened through a BusStationDBOpenHelper. createTable has to run first so the table
 * exists. initData then inserts the row that the update methods and findStationById find by
 * task_id. The photo paths of each kind are kept in one column as a comma-joined string:
 * insertintoPhotoDb and deletePhoto write that string, and findStationById splits it into
 * PhotoType lists whose titles come from string-array resources. findCheckDBProcess reads a
 * station through findStationById and reports which required items are still missing.
 */
package com.baidu.map.busrichman.basicwork.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusStationCollectPage;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 公交站数据的数据库操作
 */
public class BusStationDBHelper {

    /**
     * The database version is fixed at 1, and the dbName the caller passes decides which database
     * file holds the rows.
     */
    public BusStationDBHelper(String dbName, Context context) {
        busStationDBOpenHelper = new BusStationDBOpenHelper(context, dbName, null, 1);
    }

    /**
     * Assigned in the constructor; every method asks it for a writable handle instead of keeping a
     * database open between calls.
     */
    private BusStationDBOpenHelper busStationDBOpenHelper = null;

    /**
     * 创建表（表不存在时）
     */
    public void createTable() {
        SQLiteDatabase db = busStationDBOpenHelper.getWritableDatabase();
        // Scans every table name in sqlite_master and creates bus_station only when it is absent,
        // so calling this again on an existing database leaves its rows alone.
        Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' order by name", null);
        boolean result = false;
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            if ("bus_station".equals(name)) {
                result = true;
            }
        }
        if (!result) {
            // The schema declares no primary key or unique constraint, so nothing in it stops two
            // rows from having the same task_id; only task_id and name must be non-null.
            db.execSQL(
                    "create table bus_station(\n" +
                            "task_id text not null,\n" +
                            "name text not null,\n" +
                            "memo text ,\n" +
                            "bus_station_img text ,\n" +
                            "bus_stop_img text,\n" +
                            "type number,\n" +
                            "bus_near_img text,\n" +
                            "bus_station_position text,\n" +
                            "bus_stop_position text,\n" +
                            "bus_near_position text)"
            );
        }
    }

    /**
     * 初始化公交系统基本内容设置，将BRMTaskModel数据插入数据库中。
     *
     * @param model 包含有公交系统拍照指定内容的类：站牌图片、停靠点片、周边设施。
     */
    public void initData(BRMTaskModel model) {
        // Errors never reach the caller: the return value of insert is ignored and any exception
        // is printed and swallowed, so a row rejected by the not-null task_id or name columns
        // simply does not appear.
        try {
            SQLiteDatabase db = busStationDBOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("task_id", model.taskID);
            values.put("name", model.title);
            values.put("memo", model.bus_memo);
            values.put("bus_station_img", model.bus_station_img);
            values.put("bus_stop_img", model.bus_stop_img);
            values.put("bus_near_img", model.bus_near_img);
            values.put("bus_station_position", model.bus_station_position);
            values.put("bus_stop_position", model.bus_stop_position);
            values.put("bus_near_position", model.bus_near_position);

            // The model's bus_type goes into the numeric type column, which findStationById later
            // reads back with getInt.
            values.put("type",
                    model.bus_type);
            db.insert(
                    "bus_station",
                    null,
                    values
            );
            // The handle is closed right after the single insert; the next call reopens it through
            // the helper.
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除照片
     * 从照片路径列表中去掉指定位置的照片，
     * 并把剩余的照片路径写回数据库中对应的照片项。
     *
     * @param photoType     照片类型：1 站牌照片，2 停靠点照片，3 周边照片。
     * @param stringList    所包含的照片地址表。
     * @param deletePostion 需要删除的照片的位置
     * @return db写数据库操作是否成功
     */
    public boolean deletePhoto(int photoType, List<String> stringList, int deletePostion) {
        // Works on a copy so the caller's list stays untouched; remove(int) drops by index, and an
        // out-of-range deletePostion throws IndexOutOfBoundsException here, before the try block,
        // so it reaches the caller.
        List<String> imgPathList = new ArrayList<String>();
        boolean isSucceed = false;
        imgPathList.addAll(stringList);
        imgPathList.remove(deletePostion);
        try {
            SQLiteDatabase db = busStationDBOpenHelper.getWritableDatabase();
            String columnName = null;
            String imgListString = "";
            // Maps the photo kind to its column: 1 for station-sign photos, 2 for stop photos, 3
            // for nearby photos.
            switch (photoType) {
                case 1:
                    columnName = "bus_station_img";
                    break;
                case 2:
                    columnName = "bus_stop_img";
                    break;
                case 3:
                    columnName = "bus_near_img";
                    break;
            }
            //把照片地址设置成符合要求的字符串。
            String tmpString;
            // Joins the remaining paths with commas and no trailing separator, e.g. [a, b, c] with
            // deletePostion 1 becomes "a,c"; deleting the only photo writes "", which
            // findStationById reads as no photos.
            for (int i = 0; i < imgPathList.size(); i++) {
                tmpString = imgPathList.get(i);
                if (i == 0) {
                    imgListString += tmpString;
                } else {
                    imgListString += "," + tmpString;
                }
            }
            ContentValues values = new ContentValues();
            values.put(columnName, imgListString);
            // Success means update reported at least one changed row; an exception leaves
            // isSucceed false.
            if (db.update("bus_station", values,
                    null, null) > 0) {
                isSucceed = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isSucceed;
    }

    /**
     * 通过taskid从数据库里找出该公交站相关信息，填入传入的BusStation实例中
     *
     * @param mainapplication Application的context
     * @param taskid          taskid，关键字。
     * @param busStation      公交站实例
     */
    public void findStationById(Context mainapplication, String taskid, BusStationCollectPage.BusStation busStation) {
        try {
            SQLiteDatabase db = busStationDBOpenHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery(
                    "select * from bus_station where task_id=?",
                    new String[]{taskid}
            );
            // Copies every column of the matching row into busStation; if several rows share the
            // task_id the last one read wins, and if none match, the fields keep whatever values
            // busStation already had.
            while (cursor.moveToNext()) {
                busStation.taskid = cursor.getString(
                        cursor.getColumnIndex("task_id"));
                busStation.name = cursor.getString(
                        cursor.getColumnIndex("name"));
                busStation.memo = cursor.getString(
                        cursor.getColumnIndex("memo"));
                busStation.bus_station_img = cursor.getString(
                        cursor.getColumnIndex("bus_station_img"));
                busStation.bus_stop_img = cursor.getString(
                        cursor.getColumnIndex("bus_stop_img"));
                busStation.type = cursor.getInt(
                        cursor.getColumnIndex("type"));
                busStation.bus_near_img = cursor.getString(
                        cursor.getColumnIndex("bus_near_img"));
                busStation.bus_station_position = cursor.getString(
                        cursor.getColumnIndex("bus_station_position"));
                busStation.bus_stop_position = cursor.getString(
                        cursor.getColumnIndex("bus_stop_position")
                );
                busStation.bus_near_position = cursor.getString(
                        cursor.getColumnIndex("bus_near_position")
                );
            }
            // Builds one PhotoType per title in R.array.bus_station_photo, so that resource
            // decides how many entries stationPhotoTypelist gets.
            String[] photoStringArr = mainapplication.getResources().getStringArray(R.array.bus_station_photo);
            ArrayList<BusStationCollectPage.PhotoType> photoTypelist = new ArrayList<BusStationCollectPage.PhotoType>();
            busStation.stationPhotoTypelist = photoTypelist;
            String title;
            int photoType = 0;
            for (int i = 0; i < photoStringArr.length; i++) {
                title = photoStringArr[i];
                BusStationCollectPage.PhotoType tmpPhotoType = new BusStationCollectPage.PhotoType();
                tmpPhotoType.title = title;
                tmpPhotoType.gateOrStation = 0;
                // 第一项为站牌照片，其余为停靠点照片
                if (photoType == 0) {
                    tmpPhotoType.photoType = 1;
                    tmpPhotoType.photoPath = new ArrayList<String>();
                    if (busStation.bus_station_img != null && !busStation.bus_station_img.isEmpty()) {
                        // A null or empty column yields an empty list; otherwise split(",")
                        // restores the paths that insertintoPhotoDb joined, e.g. "x.jpg,y.jpg"
                        // becomes [x.jpg, y.jpg].
                        String[] photoArray = busStation.bus_station_img.split(",");
                        for (String path : photoArray) {
                            tmpPhotoType.photoPath.add(path);
                        }
                    }
                } else {
                    // Every entry after the first gets its own list holding the full set of
                    // bus_stop_img paths, e.g. titles [A, B, C] with bus_stop_img "p,q" give B and
                    // C each [p, q].
                    tmpPhotoType.photoType = 2;
                    tmpPhotoType.photoPath = new ArrayList<String>();
                    if (busStation.bus_stop_img != null && !busStation.bus_stop_img.isEmpty()) {
                        String[] photoArray = busStation.bus_stop_img.split(",");
                        for (String path : photoArray) {
                            tmpPhotoType.photoPath.add(path);
                        }
                    }
                }
                busStation.stationPhotoTypelist.add(tmpPhotoType);
                photoType++;
            }
            // The nearby titles form a separate list marked with gateOrStation 1 instead of 0;
            // only its first entry is filled with bus_near_img paths, and later entries get no
            // photoPath assigned in this method.
            String[] photoNearStringArr = mainapplication.getResources().getStringArray(R.array.bus_near_photo);
            busStation.nearPhotoTypelist = new ArrayList<BusStationCollectPage.PhotoType>();
            photoType = 0;
            for (int i = 0; i < photoNearStringArr.length; i++) {
                title = photoNearStringArr[i];
                BusStationCollectPage.PhotoType tmpPhotoType = new BusStationCollectPage.PhotoType();
                tmpPhotoType.title = title;
                tmpPhotoType.gateOrStation = 1;
                // 只有第一项填入周边照片
                if (photoType == 0) {
                    tmpPhotoType.photoType = 3;
                    tmpPhotoType.photoPath = new ArrayList<String>();
                    if (busStation.bus_near_img != null && !busStation.bus_near_img.isEmpty()) {
                        String[] photoArray = busStation.bus_near_img.split(",");
                        for (String path : photoArray) {
                            tmpPhotoType.photoPath.add(path);
                        }
                    }
                }
                busStation.nearPhotoTypelist.add(tmpPhotoType);
                photoType++;
            }
            // The cursor and database are closed only after both lists are built; an exception
            // earlier skips these closes.
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 数据库查询公交实例的数据是否已经采集完成，
     * 并且返回未完成的内容。
     *
     * @param stationID 公交实例的id
     * @return 公交采集未完成的内容
     */
    public String findCheckDBProcess(String stationID) {
        // Each missing item adds one line ending in a newline; an empty result means all three
        // checks passed, and an exception returns whatever lines were gathered before it.
        String msg = "";
        try {
            BusStationCollectPage.BusStation busStation = new BusStationCollectPage.BusStation();
            // The application instance supplies the resources that findStationById needs for the
            // photo titles.
            findStationById(BRMApplication.getInstance(), stationID, busStation);
            // If findStationById found no row, the photo fields are still null and count as not
            // collected.
            if (TextUtils.isEmpty(busStation.bus_station_img)) {
                msg += "站点照片还未采集\n";
            }
            // A null or empty column fails the six-photo rule.
            if (TextUtils.isEmpty(busStation.bus_stop_img) || busStation.bus_stop_img.split(",").length < 6) {
                msg += "站点周边照片不能少于6张\n";
            }
            // Only the station position is checked; bus_stop_position and bus_near_position play
            // no part in this check.
            if (TextUtils.isEmpty(busStation.bus_station_position)) {
                msg += "位置信息尚未采集\n";
            }
            return msg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * 拍照后处理图片路径并写入到数据库中
     *
     * @param filePaths 需要写入数据库的所有需要的照片路径
     * @param        stationID  公交实例的id
     * @param photoType 需要写入到数据库的哪一个照片项：1 站牌照片，2 停靠点照片
     */
    public void insertintoPhotoDb(String[] filePaths, String stationID, int photoType) {
        try {
            // Joins filePaths with commas in order, e.g. {"a.jpg", "b.jpg"} becomes "a.jpg,b.jpg"
            // and an empty array becomes "", the same format deletePhoto writes and
            // findStationById splits.
            StringBuilder imgPathList = new StringBuilder();
            String columnName = "";
            // Photo kind 1 maps to the station-sign column and 2 to the stop column; this method
            // has no case for nearby photos.
            switch (photoType) {
                case 1:
                    columnName = "bus_station_img";
                    break;
                case 2:
                    columnName = "bus_stop_img";
                    break;
                default:
            }
            //把照片地址设置成符合要求的字符串。
            String tmpString;
            for (int i = 0; i < filePaths.length; i++) {
                if (i == 0) {
                    imgPathList.append(filePaths[i]);
                } else {
                    imgPathList.append(",");
                    tmpString = filePaths[i];
                    imgPathList.append(tmpString);
                }
            }
            SQLiteDatabase db = busStationDBOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // 将一个类型的所有照片路径合到一起插入
            values.put(columnName, imgPathList.toString());
            // Each photo write also sets type to 1, the value that updateStatinType uses for a bus
            // station.
            values.put("type", 1);
            // Replaces the whole column for rows matching stationID instead of appending, so
            // filePaths must hold every photo of that kind, not just the new ones.
            db.update("bus_station", values,
                    "task_id=?",
                    new String[]{stationID});

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交已修改的公交名称
     *
     * @param busStation 公交实例
     */
    public void updateStationName(BusStationCollectPage.BusStation busStation) {
        try {
            SQLiteDatabase db = busStationDBOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("name", busStation.name);
            // Rows are matched by busStation.taskid, so the instance must carry the task id, as
            // findStationById sets it; only the name column changes.
            db.update("bus_station",
                    values,
                    "task_id = ? ",
                    new String[]{busStation.taskid});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交修改过后的公交站地理位置
     *
     * @param busStation 公交实例
     */
    public void updateStationPosition(BusStationCollectPage.BusStation busStation) {
        try {
            SQLiteDatabase db = busStationDBOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Writes only the station position; bus_stop_position and bus_near_position are left
            // as they are.
            values.put("bus_station_position", busStation.bus_station_position);
            db.update("bus_station", values,
                    "task_id = ? ",
                    new String[]{busStation.taskid});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交修改过后的公交站备注信息
     *
     * @param busStation 公交实例
     */
    public void updateStationMemo(BusStationCollectPage.BusStation busStation) {
        try {
            SQLiteDatabase db = busStationDBOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // Only memo changes; a null memo is allowed because that column has no not-null
            // constraint.
            values.put("memo", busStation.memo);
            db.update("bus_station", values,
                    "task_id = ? ",
                    new String[]{busStation.taskid});
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 切换公交种类并重置type：
     * type==1时清空周边照片，否则清空站牌照片和停靠点照片。
     * @param        type 1->公交站 0->公交周边
     * @return 更改公交种类操作是否成功。
     */
    public boolean updateStatinType(int type) {
        boolean result = false;
        try {
            SQLiteDatabase db = busStationDBOpenHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("type", type);
            // Type 1 clears the nearby photos; any other value clears both the station-sign and
            // stop photos, and findStationById reads the empty strings back as empty photo lists.
            if (type == 1) {
                values.put("bus_near_img", "");
            } else {
                values.put("bus_station_img", "");
                values.put("bus_stop_img", "");
            }
            // Reports true when the update changed at least one row; an exception leaves the
            // result false.
            if (db.update("bus_station", values,
                    null, null) > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}

/*
 * Keeps the signed-in user's bus tasks in one SQLite table, user_task_list, where rows are tied to
 * the account by uidMD5 and found by the server taskid. Server task lists go through
 * mergeServerData, which for bus tasks calls insertOrUpdateModel: it either inserts a new row or
 * merges server fields into the stored row and writes it back. Readers rebuild BRMTaskModel
 * objects with convertCursorToTaskModel, which parses the JSON text of the stops, rstops and geos
 * columns. Methods that synchronize on locObj do not run their database work at the same time;
 * several of them also refuse to work while no user is logged in.
 */
package com.baidu.map.busrichman.basicwork.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;
import android.text.TextUtils;

import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.debug.BRMDebug;
import com.baidu.map.busrichman.framework.debug.BRMLog;
import com.baidu.map.busrichman.framework.location.BRMPoint;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户执行的任务数据库
 */
public class BRMDataHelper extends SQLiteOpenHelper {
    private static final String TAG = "BRMUserTaskSqlHelper";
    public static final String TB_NAME = "user_task_list";
    private static BRMDataHelper instance;

    /**
     * Monitor for the synchronized blocks of the task read and write methods below.
     */
    private static Object locObj = new Object();

    /**
     * Every column except id is varchar, so numeric values such as score, distance, tag, status
     * and modifyTime are stored as text and read back with getInt or getLong.
     */
    private static final String SQL = "CREATE TABLE IF NOT EXISTS " + TB_NAME
            + "(id integer primary key,"//由sqlite维护的自增表id
            + "taskid varchar," //服务器下发的taskid
            + "uidMD5 varchar," //与用户账号关联
            + "title varchar,"
            + "start varchar,"
            + "end varchar,"
            + "stopCount varchar,"
            + "stops varchar,"
            + "geos varchar,"
            + "rstops varchar,"
            + "score varchar,"
            + "money varchar,"
            + "distance varchar,"
            + "tag varchar,"
            + "claimTime varchar,"
            + "auditTime varchar,"
            + "uploadTime varchar,"
            + "expTime varchar,"
            + "status varchar,"
            + "auditnote varchar,"
            + "modifyTime varchar,"
            + "expandParam varchar,"

            //公交任务信息
            + "start_time varchar,"
            + "end_time varchar,"
            + "start_price varchar,"
            + "total_price varchar,"
            + "task_note varchar,"
            + "time_price_note varchar,"
            + "start_station_board_valid varchar," //起点是否可以上车打卡判断
            + "end_station_board_valid varchar"
            + ")";

    public BRMDataHelper(Context context) {
        // Opens the file from dbPath at schema version 1 with no cursor factory; this public
        // constructor makes a new helper rather than returning the shared instance.
        this(context, dbPath(), null, 1);
    }

    /** The task database lies in the app's folder on the SD card (RiskTipPage deletes it there). */
    private static String dbPath() {
        // Creates the folder first so that SQLite can create the database file there on first
        // open.
        new File(BRMSDCardUtils.APP_SD_ROOT_PATH).mkdirs();
        return BRMSDCardUtils.APP_SD_ROOT_PATH + "brm_task.db";
    }

    private BRMDataHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        BRMLog.d(TAG, "constructer" + version);
    }

    private BRMDataHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                                 DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    /**
     * Lazy singleton with a double check; the arguments matter only on the first call, and later
     * calls return the same helper whatever name or version they pass.
     */
    public static BRMDataHelper getInstance(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        if (instance == null) {
            synchronized (BRMDataHelper.class) {
                if (instance == null) {
                    instance = new BRMDataHelper(context, name, factory, version);
                }
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        BRMLog.d(TAG, "On Create");
        // Creates the full current schema; onUpgrade only has to add what older tables lack.
        sqLiteDatabase.execSQL(SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        BRMLog.d(TAG, oldVersion + ":" + newVersion);
        BRMLog.d(TAG, "Update db");
        // Upgrades drop no data; they only add the columns the old table lacks.
        updateTable(db, TB_NAME, newVersion);
    }

    private void updateTable(SQLiteDatabase db, String tableName, int version) {
        try {
            db.beginTransaction();
            // Reads the table's stored CREATE statement, to learn which columns it already has.
            String sql = "select sql from sqlite_master where tbl_name='" + TB_NAME + "' and type='table'";
            Cursor cursor = db.rawQuery(sql, null);
            // The query yields one row for the existing table, and moveToNext puts the cursor on
            // it before the sql column is read; if the read throws, the catch logs it and no
            // column is added.
            cursor.moveToNext();
            String createSql = cursor.getString(cursor.getColumnIndex("sql"));
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
            // A column counts as present if its name appears in that text bracketed, after a space
            // or after a comma. Example: "...,status varchar,auditnote varchar" contains
            // ",auditnote", so no ALTER runs. Each check below repeats this test for one column.
            if (!createSql.contains("[auditnote]")
                    && !createSql.contains(" auditnote") && !createSql.contains(",auditnote")) {
                String upSql = "alter table " + TB_NAME + " add column auditnote varchar";
                db.execSQL(upSql);
            }
            if (!createSql.contains("[geos]")
                    && !createSql.contains(" geos") && !createSql.contains(",geos")) {
                String upSql = "alter table " + TB_NAME + " add column geos varchar";
                db.execSQL(upSql);
            }
            if (!createSql.contains("[rstops]")
                    && !createSql.contains(" rstops") && !createSql.contains(",rstops")) {
                String upSql = "alter table " + TB_NAME + " add column rstops varchar";
                db.execSQL(upSql);
            }
            if (!createSql.contains("[task_note]")
                    && !createSql.contains(" task_note") && !createSql.contains(",task_note")) {
                String upSql = "alter table " + TB_NAME + " add column task_note varchar";
                db.execSQL(upSql);
            }
            if (!createSql.contains("[time_price_note]")
                    && !createSql.contains(" time_price_note") && !createSql.contains(",time_price_note")) {
                String upSql = "alter table " + TB_NAME + " add column time_price_note varchar";
                db.execSQL(upSql);
            }
            if (!createSql.contains("[start_station_board_valid]")
                    && !createSql.contains(" start_station_board_valid") && !createSql.contains(",start_station_board_valid")) {
                String upSql = "alter table " + TB_NAME + " add column start_station_board_valid varchar";
                db.execSQL(upSql);
            }
            if (!createSql.contains("[end_station_board_valid]")
                    && !createSql.contains(" end_station_board_valid") && !createSql.contains(",end_station_board_valid")) {
                String upSql = "alter table " + TB_NAME + " add column end_station_board_valid varchar";
                db.execSQL(upSql);
            }
            // Reached only when every ALTER succeeds; on any exception the message is logged and
            // endTransaction rolls back all the columns added so far.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            BRMLog.d(TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 插入或者更新任务，根据taskid
     *
     * @param task 要更新的任务
     * @return 更新成功与否
     */
    public boolean insertOrUpdateUserTask(BRMTaskModel task) {
        synchronized (locObj) {
            // While logged out nothing is written and false is returned.
            if (!BRMAccountModel.getInstance().isLogin()) {
                return false;
            }
            SQLiteDatabase db = getWritableDatabase();
            if (null == db) return false;
            try {
                // isForOwner true: an existing row also takes the server's title, stops, geo and
                // rstops (see mergeServerModelToDbModel).
                insertOrUpdateModel(task, db, true);
            } catch (SQLiteConstraintException e) {
                BRMLog.e("db error", e.toString());
                return false;
            }
        }
        return true;
    }

    /**
     * 根据状态获取任务
     *
     * @param statusList 要获取的状态list
     * @return 获取的任务
     */
    public List<BRMTaskModel> getTaskByStatus(List<BRMTaskModel.TaskStatus> statusList) {
        synchronized (locObj) {
            if (!BRMAccountModel.getInstance().isLogin()) {
                BRMDebug.assertDebug(false, "未登录不可调用！！");
                return new ArrayList<>();
            }
            List<BRMTaskModel> ret = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            if (null == db) return ret;
            String uidMD5 = BRMAccountModel.getInstance().getUidMd5();
            // The read runs in a transaction that is ended without being marked successful; it
            // writes nothing, so nothing is rolled back.
            db.beginTransaction();
            String getTaskByStatusSql = "select * from " + TB_NAME + " where uidMD5 =  ?" + " and (";
            for (BRMTaskModel.TaskStatus status : statusList) {
                getTaskByStatusSql = getTaskByStatusSql + " status =  " +
                        "'" + status.getValue() + "'" + " or";
            }
            // The loop leaves a trailing "or", which is cut off before the bracket closes. Example
            // with statuses a and b: "... and ( status = 'a' or status = 'b' )".
            getTaskByStatusSql = getTaskByStatusSql.substring(0, getTaskByStatusSql.length() - 2) + ")";
            BRMLog.d(TAG, "getTaskByStatus sql :" + getTaskByStatusSql);
            // uidMD5 is bound as a parameter, while the status values are placed in the text as
            // quoted literals.
            Cursor cursor = db.rawQuery(getTaskByStatusSql, new String[]{String.valueOf(uidMD5)});

            if (null != cursor && cursor.moveToFirst()) {
                cursor.moveToFirst();
                for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                    BRMTaskModel task = convertCursorToTaskModel(cursor);
                    // The table has no type column, so every row read here is tagged as a bus
                    // task.
                    task.taskType = BRMTaskModel.TASK_TYPE.TYPE_BUS;

                    //过滤掉采集任务
                    if (!task.isHasExp()) {
                        ret.add(task);
                    }
                }
            }
            cursor.close();
            db.endTransaction();
            // Closes the cursor, ends the transaction and then closes the database handle itself.
            db.close();
            return ret;
        }
    }

    /**
     * 合并账户的服务端数据和本地数据,保证每条数据出现1个taskid
     *
     * @param listModels 服务端数据
     * @return 合并后的数据
     */
    public List<BRMTaskModel> mergeServerData(List<BRMTaskModel> listModels) {
        synchronized (locObj) {
            ArrayList<BRMTaskModel> models = new ArrayList<>();
            // Copied first, so the loop works on a snapshot of the caller's list.
            models.addAll(listModels);

            if (!BRMAccountModel.getInstance().isLogin()) {
                BRMDebug.assertDebug(false, "未登录不可调用！！");
                return new ArrayList<>();
            }
            // Only logs; the merge still runs on the calling thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                BRMLog.e(TAG, "mergeServerData should not be called in mainLooper!");
            }

            List<BRMTaskModel> ret = new ArrayList<>();
            SQLiteDatabase db = getWritableDatabase();
            for (BRMTaskModel model : models) {
                // Only bus tasks are stored; tasks of other types are returned as the server sent them.
                if (model.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS) {
                    // isForOwner false: an existing row keeps its own title, stops, geo and rstops
                    // and takes the server's other fields. The returned model replaces the server
                    // one, so callers see the stored data; for a new row it is the server model
                    // itself.
                    BRMTaskModel dbModel = insertOrUpdateModel(model, db, false);
                    dbModel.taskType = BRMTaskModel.TASK_TYPE.TYPE_BUS;
                    ret.add(dbModel);
                } else {
                    ret.add(model);
                }
            }

            return ret;
        }
    }

    /**
     * 根据任务数据删除本地任务
     *
     * @param model 要删除的任务
     * @return 作用范围之内的记录就更改或删除得列数
     */
    public int deleteTaskById(BRMTaskModel model) {
        // A null model gives -1 before the lock is taken.
        if (null == model) return -1;
        synchronized (locObj) {
            SQLiteDatabase db = getWritableDatabase();

            // Deletes by taskid alone, across all users' rows, and returns the number of rows
            // removed.
            int ret = db.delete(TB_NAME, "taskid=?", new String[]{model.taskID});
            return ret;
        }
    }

    /**
     * 获取了某一用户的所有任务
     *
     * @param userMD5id 某一用户标识
     * @return 任务list
     */
    public List<BRMTaskModel> allTask(String userMD5id) {
        synchronized (locObj) {
            if (userMD5id == null) {
                return null;
            }
            // Builds light models that carry only taskID and title. Returns null for a null id, a
            // failed open or any exception.
            List<BRMTaskModel> taskModels = new ArrayList<>();
            SQLiteDatabase db = getReadableDatabase();
            if (null == db) return null;
            try {
                db.beginTransaction();
                String all_sql = "select * from " + TB_NAME + " where uidMD5 = ?";
                BRMLog.d(TAG, "allTask sql: " + all_sql);
                Cursor cursor = null;
                cursor = db.rawQuery(all_sql, new String[]{userMD5id});
                if (null != cursor && cursor.moveToFirst()) {
                    for (int i = 0; i < cursor.getCount(); i++) {
                        // Walks the rows by index and stops early if the cursor cannot reach a
                        // position.
                        if (!cursor.moveToPosition(i)) break;
                        String taskId = cursor.getString(cursor.getColumnIndex("taskid"));
                        String title = cursor.getString(cursor.getColumnIndex("title"));
                        BRMTaskModel model = new BRMTaskModel();
                        model.taskID = taskId;
                        model.title = title;
                        taskModels.add(model);
                    }
                }
                if (cursor != null) cursor.close();
            } catch (Exception ex) {
                BRMLog.d(TAG, "exception: " + ex.toString());
                return null;
            } finally {
                // Ends the transaction and closes the handle on every path, the early null return
                // included.
                db.endTransaction();
                db.close();
            }
            return taskModels;
        }
    }

    /**
     * 清除一切任务数据
     */
    public void clearData() {
        SQLiteDatabase db = getReadableDatabase();
        // A null where-clause deletes every row, for all users.
        db.delete(TB_NAME, null, null);
        db.close();
    }

    /**
     * 更新任务名
     *
     * @param model 要更新的模型
     */
    public void updateModeTitle(BRMTaskModel model) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues update = new ContentValues();
            update.put("title", model.title);
            // Matches by taskid only; a missing task changes no row, and exceptions are printed,
            // not thrown.
            db.update(TB_NAME, update, "taskid=?",
                    new String[]{String.valueOf(model.taskID)});

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新起始价格得时间段
     *
     * @param model 要更新的模型
     */
    public void updateModePriceAndTime(BRMTaskModel model) {
        try {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues update = new ContentValues();
            // Writes only these five bus-info columns; start_time, end_time and total_price keep
            // their stored values.
            update.put("start_price", model.busStartPrice);
            update.put("time_price_note", model.busTimePriceNote);
            update.put("task_note", model.busTaskNote);
            update.put("start_station_board_valid", model.startStationBoardValid);
            update.put("end_station_board_valid", model.endStationBoardValid);

            db.update(TB_NAME, update, "taskid=?",
                    new String[]{String.valueOf(model.taskID)});

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 根据相应数据库模型创建数据库操作模型
     *
     * @param model      服务端数据源
     * @param db         数据库
     * @param isForOwner 是否是本人的
     * @return 数据库模型
     */
    private BRMTaskModel insertOrUpdateModel(BRMTaskModel model, SQLiteDatabase db, boolean isForOwner) {
        // Starts as the server model, so after an insert the caller gets the same object back with
        // the pack fields copied onto itself.
        BRMTaskModel dbModel = model;
        String uidMD5 = BRMAccountModel.getInstance().getUidMd5();
        //本地存的是这个服务器端taskid对应的最新数据,如果重复的话，也按是同一条数据处理
        String getSameTaskId = "select * from " + TB_NAME + " where taskid = ?" +
                " and uidMD5 = ?";
        //防止上游的db被关闭！
        if (!db.isOpen()) {
            db = getWritableDatabase();
        }
        Cursor cTask = db.rawQuery(getSameTaskId,
                new String[]{String.valueOf(model.taskID), String.valueOf(uidMD5)});
        // A match means a row already exists for this task and this user; only the first matching
        // row is used.
        if (cTask.getCount() > 0) {
            cTask.moveToFirst();
            dbModel = convertCursorToTaskModel(cTask);
            cTask.close();
            // The stored row is merged with the server data, then written back by its local id.
            mergeServerModelToDbModel(model, dbModel, isForOwner);
            // These values cover the task, route, score, time and status columns; title and the
            // bus-info columns are not part of this update, so they keep their stored values.
            ContentValues values = new ContentValues();
            values.put("taskid", dbModel.taskID);
            values.put("uidMD5", BRMAccountModel.getInstance().getUidMd5());

            values.put("start", dbModel.start);
            values.put("end", dbModel.end);
            values.put("stopCount", dbModel.getstopCount());

            // Lists are stored as JSON array text, which convertCursorToTaskModel parses back.
            values.put("stops", dbModel.stopsToJSONArray().toString());
            values.put("geos", dbModel.geosToJSONArray().toString());
            values.put("rstops", dbModel.userstopsToJSONArray().toString());

            values.put("score", dbModel.mscore);
            values.put("money", dbModel.mMoney);
            values.put("distance", dbModel.mdistance);

            values.put("tag", dbModel.tag);

            values.put("claimTime", dbModel.clainTime);
            values.put("auditTime", dbModel.auditTime);
            values.put("uploadTime", dbModel.uploadTime);
            values.put("expTime", dbModel.expTime);
            // Status is stored as its value and read back through TaskStatus.valurOf.
            values.put("status", dbModel.status.getValue());
            values.put("auditnote", dbModel.auditNote);
            values.put("modifyTime", dbModel.modifyTime);

            // dbID comes from the id column of the matched row.
            String[] whereArgs = {String.valueOf(dbModel.dbID)};
            // A failed update is printed, and the merged model is still returned.
            try {
                db.update(TB_NAME, values, "id=?", whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cTask.close();
            ContentValues contentValues = new ContentValues();
            contentValues.put("taskid", model.taskID);
            contentValues.put("uidMD5", BRMAccountModel.getInstance().getUidMd5());
            contentValues.put("title", model.title);
            contentValues.put("start", model.start);
            contentValues.put("end", model.end);
            contentValues.put("stopCount", model.getstopCount());

            contentValues.put("stops", model.stopsToJSONArray().toString());
            contentValues.put("geos", model.geosToJSONArray().toString());
            contentValues.put("rstops", model.userstopsToJSONArray().toString());

            contentValues.put("score", model.mscore);
            contentValues.put("money", model.mMoney);
            contentValues.put("distance", model.mdistance);

            contentValues.put("tag", model.tag);

            contentValues.put("claimTime", model.clainTime);
            contentValues.put("auditTime", model.auditTime);
            contentValues.put("uploadTime", model.uploadTime);
            contentValues.put("expTime", model.expTime);
            contentValues.put("status", model.status.getValue());
            contentValues.put("auditnote", model.auditNote);
            // A new row gets the current time; an updated row keeps its stored modifyTime, since
            // the merge does not touch it.
            contentValues.put("modifyTime", System.currentTimeMillis());

            // New rows start with empty bus time, price and note fields; only the two boarding
            // flags come from the server model.
            contentValues.put("start_time", "");
            contentValues.put("end_time", "");
            contentValues.put("start_price", "");
            contentValues.put("total_price", "");
            contentValues.put("task_note", "");
            contentValues.put("time_price_note", "");
            contentValues.put("start_station_board_valid", model.startStationBoardValid);
            contentValues.put("end_station_board_valid", model.endStationBoardValid);

            // insertOrThrow raises on failure; insertOrUpdateUserTask turns a constraint failure
            // into false, while mergeServerData lets it reach its caller.
            db.insertOrThrow(TB_NAME, null, contentValues);
        }
        // The pack, priority and line fields have no columns, so in both branches they are copied
        // from the server model onto the returned object.
        dbModel.packId = model.packId;
        dbModel.packStartName = model.packStartName;
        dbModel.taskCount = model.taskCount;
        dbModel.packName = model.packName;
        dbModel.packEndName = model.packEndName;
        dbModel.packCompletePer = model.packCompletePer;
        dbModel.taskPriority = model.taskPriority;
        dbModel.lineFullName = model.lineFullName;
        dbModel.taskActivity = model.taskActivity;
        dbModel.isLineError = model.isLineError;

        return dbModel;
    }

    /**
     * 将服务端的数据合并到数据库模型
     *
     * @param serverModel      服务端的数据源
     * @param mergerDbOrServer 合并到数据库
     * @param isForOwner       是否是本人
     */
    private void mergeServerModelToDbModel(BRMTaskModel serverModel, BRMTaskModel mergerDbOrServer, boolean isForOwner) {
        // start and end always come from the server, for both owner and non-owner merges.
        mergerDbOrServer.start = serverModel.start;
        mergerDbOrServer.end = serverModel.end;
        if (isForOwner) {
            mergerDbOrServer.title = serverModel.title;//本人的title才更新
            mergerDbOrServer.stops.clear();
            mergerDbOrServer.stops.addAll(serverModel.stops);
            mergerDbOrServer.geo.clear();
            mergerDbOrServer.geo.addAll(serverModel.geo);
            mergerDbOrServer.rstops.clear();
            mergerDbOrServer.rstops.addAll(serverModel.rstops);
        }
        // When the merged model has no rstops but has stops, and the server sent rstops, the stops
        // are copied into rstops. Example: 3 stops and empty rstops give those 3 stops as rstops.
        if (mergerDbOrServer.rstops.size() == 0 && mergerDbOrServer.stops.size() > 0 && serverModel.rstops.size() > 0) {
            mergerDbOrServer.rstops.addAll(mergerDbOrServer.stops);
        }

        // Score, money, distance, tag, times, status and audit note always take the server values.
        mergerDbOrServer.mscore = serverModel.mscore;
        mergerDbOrServer.mMoney = serverModel.mMoney;
        mergerDbOrServer.mdistance = serverModel.mdistance;

        mergerDbOrServer.tag = serverModel.tag;

        mergerDbOrServer.clainTime = serverModel.clainTime;
        mergerDbOrServer.auditTime = serverModel.auditTime;
        mergerDbOrServer.uploadTime = serverModel.uploadTime;
        mergerDbOrServer.expTime = serverModel.expTime;
        mergerDbOrServer.status = serverModel.status;
        mergerDbOrServer.auditNote = serverModel.auditNote;

        // These pack scores are set on the model only; insertOrUpdateModel writes no column for
        // them.
        mergerDbOrServer.packBaseScore = serverModel.packBaseScore;
        mergerDbOrServer.packBonusScore = serverModel.packBonusScore;
        mergerDbOrServer.packId = serverModel.packId;
    }

    private BRMTaskModel convertCursorToTaskModel(Cursor cursor) {
        BRMTaskModel model = new BRMTaskModel();

        // id is SQLite's integer primary key, which the update in insertOrUpdateModel uses to find
        // the row.
        model.dbID = cursor.getInt(cursor.getColumnIndex("id"));
        model.taskID = cursor.getString(cursor.getColumnIndex("taskid"));
        model.title = cursor.getString(cursor.getColumnIndex("title"));
        model.start = cursor.getString(cursor.getColumnIndex("start"));
        model.end = cursor.getString(cursor.getColumnIndex("end"));
        model.setStopCount(cursor.getInt(cursor.getColumnIndex("stopCount")));
        String stopStation = cursor.getString(cursor.getColumnIndex("stops"));
        model.stops = new ArrayList<>();
        try {
            // Null or malformed text throws into the catch, leaving stops with whatever stations
            // were parsed before the failure; each list column is parsed on its own, so one bad
            // column does not stop the others.
            JSONArray jsonArray = new JSONArray(stopStation);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                BRMTaskModel.BRMStation station = new BRMTaskModel.BRMStation(json);
                model.stops.add(station);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String rstopStation = cursor.getString(cursor.getColumnIndex("rstops"));
        model.rstops = new ArrayList<>();
        try {
            // Rows with stops but an empty rstops value take their rstops from the stops text.
            if (!TextUtils.isEmpty(stopStation) && TextUtils.isEmpty(rstopStation)) {//兼容旧版本
                JSONArray jsonArray = new JSONArray(stopStation);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    BRMTaskModel.BRMStation station = new BRMTaskModel.BRMStation(json);
                    model.rstops.add(station);
                }
            } else {
                JSONArray jsonArray = new JSONArray(rstopStation);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json = jsonArray.getJSONObject(i);
                    BRMTaskModel.BRMStation station = new BRMTaskModel.BRMStation(json);
                    model.rstops.add(station);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String geos = cursor.getString(cursor.getColumnIndex("geos"));
        model.geo = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(geos);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                // Each geo entry holds s_x and s_y, and BRMPoint receives s_y first.
                BRMPoint point = new BRMPoint(json.getInt("s_y"), json.getInt("s_x"));
                model.geo.add(point);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // score, distance and tag are read as ints from text columns, while money stays text.
        model.mscore = cursor.getInt(cursor.getColumnIndex("score"));
        model.mMoney = cursor.getString(cursor.getColumnIndex("money"));
        model.mdistance = cursor.getInt(cursor.getColumnIndex("distance"));

        model.tag = cursor.getInt(cursor.getColumnIndex("tag"));

        model.clainTime = cursor.getString(cursor.getColumnIndex("claimTime"));
        // Only auditTime is looked up conditionally; it stays unset when the column is absent.
        int auditTime = cursor.getColumnIndex("auditTime");
        if (auditTime != -1) {
            model.auditTime = cursor.getString(auditTime);
        }
        model.uploadTime = cursor.getString(cursor.getColumnIndex("uploadTime"));
        model.expTime = cursor.getString(cursor.getColumnIndex("expTime"));
        model.status = BRMTaskModel.TaskStatus.valurOf(cursor.getInt(cursor.getColumnIndex("status")));
        model.auditNote = cursor.getString(cursor.getColumnIndex("auditnote"));
        // Read as a long, the milliseconds written at insert.
        model.modifyTime = cursor.getLong(cursor.getColumnIndex("modifyTime"));

        model.busStartTime = cursor.getString(cursor.getColumnIndex("start_time"));
        model.busEndTime = cursor.getString(cursor.getColumnIndex("end_time"));
        model.busStartPrice = cursor.getString(cursor.getColumnIndex("start_price"));
        model.busTotalPrice = cursor.getString(cursor.getColumnIndex("total_price"));
        model.busTaskNote = cursor.getString(cursor.getColumnIndex("task_note"));
        model.busTimePriceNote = cursor.getString(cursor.getColumnIndex("time_price_note"));

        model.startStationBoardValid = cursor.getString(cursor.getColumnIndex("start_station_board_valid"));
        model.endStationBoardValid = cursor.getString(cursor.getColumnIndex("end_station_board_valid"));
        return model;
    }

    /**
     * 更新通过了的任务，主要是更新上下车状态地
     *
     * @param model 通过了的任务模型
     */
    public void updatePassTask(BRMTaskModel model) {
        // Writes nothing: it copies the stored start and end boarding flags from this user's row
        // into the given model, and leaves the model's flags unchanged when no row matches.
        synchronized (locObj) {
            if (!BRMAccountModel.getInstance().isLogin()) {
                return;
            }
            SQLiteDatabase db = getWritableDatabase();
            if (null == db) return;
            try {
                String uidMD5 = BRMAccountModel.getInstance().getUidMd5();
                //本地存的是这个服务器端taskid对应的最新数据,如果重复的话，也按是同一条数据处理
                String getSameTaskId = "select * from " + TB_NAME + " where taskid = ?" +
                        " and uidMD5 = ?";
                //防止上游的db被关闭！
                if (!db.isOpen()) {
                    db = getWritableDatabase();
                }
                Cursor cTask = db.rawQuery(getSameTaskId,
                        new String[]{String.valueOf(model.taskID), String.valueOf(uidMD5)});
                if (cTask.getCount() > 0) {
                    cTask.moveToFirst();
                    BRMTaskModel dbModel = convertCursorToTaskModel(cTask);
                    model.startStationBoardValid = dbModel.startStationBoardValid;
                    model.endStationBoardValid = dbModel.endStationBoardValid;
                }
                cTask.close();

            } catch (Exception e) {
                // Any failure is logged, and the model keeps its own flags.
                BRMLog.e("db error", e.toString());
            }

        }

    }

}

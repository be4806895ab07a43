/*
 * Opens a caller-named SQLite database at a caller-given version through SQLiteOpenHelper; both
 * lifecycle hooks are empty, so opening never creates or alters a table.
 */
package com.baidu.map.busrichman.basicwork.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the bus-station task database; BusStationDBHelper creates its own tables.
 */
class BusStationDBOpenHelper extends SQLiteOpenHelper {

    BusStationDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * A higher version only records the new number; existing tables stay untouched.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

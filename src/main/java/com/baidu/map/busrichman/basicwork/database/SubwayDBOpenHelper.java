/*
 * Gives access through SQLiteOpenHelper to a subway database whose name and version the caller
 * picks; onCreate and onUpgrade do nothing, so no schema work happens on open.
 */
package com.baidu.map.busrichman.basicwork.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the subway task database; SubwayDBHelper creates its own tables.
 */
class SubwayDBOpenHelper extends SQLiteOpenHelper {

    SubwayDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Version changes leave every existing table as it was.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

package com.baidu.map.busrichman.basicwork.database;

import android.content.ContentValues;

import com.baidu.map.busrichman.framework.utils.AES;

/**
 * ContentValues for the subway tables that stores the "name" and "memo" columns AES-encrypted,
 * as their readers decrypt them; ids, geometry and the other columns stay plain.
 */
class AesContentValues {
    private final ContentValues values = new ContentValues();

    void put(String key, String value) throws Exception {
        // Only the exact keys "name" and "memo" are encrypted; other strings are stored as given.
        // Encryption errors reach the caller.
        values.put(key, "name".equals(key) || "memo".equals(key) ? AES.encryptString(value) : value);
    }

    /**
     * Numeric values are never encrypted.
     */
    void put(String key, int value) {
        values.put(key, value);
    }

    void put(String key, double value) {
        values.put(key, value);
    }

    void put(String key, float value) {
        values.put(key, value);
    }

    ContentValues cv() {
        return values;
    }
}

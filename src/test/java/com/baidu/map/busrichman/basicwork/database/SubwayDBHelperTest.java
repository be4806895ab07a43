package com.baidu.map.busrichman.basicwork.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

/** Photo names in a subway task's database are stored encrypted, found by their name and read back plain. */
@RunWith(RobolectricTestRunner.class)
public class SubwayDBHelperTest {

    @Test
    public void photoNamesAreStoredEncryptedAndFoundAgainByName() {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getCacheDir(), "3001/subway.db");
        file.getParentFile().mkdirs();
        SubwayDBHelper helper = new SubwayDBHelper(file.getPath(), context, null);
        helper.createTable();
        helper.insertintoPhotoDb("A口_1.jpg", "BJ_WFJ", 1);
        helper.insertintoPhotoDb("A口_2+站牌.jpg", "BJ_WFJ", 2);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor rows = db.rawQuery("select name, memo from subway_photo", null)) {
            assertEquals(2, rows.getCount());
            while (rows.moveToNext()) {
                assertFalse(rows.getString(0), rows.getString(0).contains("jpg"));
                assertEquals("", rows.getString(1));
            }
        }
        db.close();

        assertTrue(helper.deletePhoto("A口_1.jpg"));
        assertFalse(helper.deletePhoto("A口_1.jpg"));
        assertEquals(Collections.singletonList(BRMSDCardUtils.APP_SUBWAY_PATH + "3001/image/A口_2+站牌.jpg"),
                helper.findPathByid("3001", "BJ_WFJ"));
        assertTrue(helper.findPathByid("3001", "BJ_WFJ").isEmpty());
    }
}

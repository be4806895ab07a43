/*
 * Tests BusStationDBHelper against a fresh file: the table is created twice, a row is seeded, and
 * photos and a position are added step by step. After each step, findCheckDBProcess must return
 * exactly the missing-data messages that are still true.
 */
package com.baidu.map.busrichman.basicwork.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.baidu.map.busrichman.basicwork.collectdata.page.BusStationCollectPage.BusStation;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The per-task bus-station database: the row, its photo columns and what the upload still lacks. */
@RunWith(RobolectricTestRunner.class)
public class BusStationDBHelperTest {

    @Test
    public void keepsTheStationRowAndSaysWhatIsStillMissing() {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "2003/bus_station.db");
        file.getParentFile().mkdirs();
        BusStationDBHelper db = new BusStationDBHelper(file.getPath(), app);
        db.createTable();
        // A second createTable call must not fail on the existing table.
        db.createTable();
        // An id with no row yields all three missing-data messages.
        assertEquals("站点照片还未采集\n站点周边照片不能少于6张\n位置信息尚未采集\n", db.findCheckDBProcess("no-such-row"));
        BRMTaskModel task = new BRMTaskModel();
        task.taskID = "2003";
        task.title = "人民广场";
        db.initData(task);
        assertEquals("站点照片还未采集\n站点周边照片不能少于6张\n位置信息尚未采集\n", db.findCheckDBProcess("2003"));

        db.insertintoPhotoDb(new String[]{"1.png"}, "2003", 1);
        // One station photo (type 1) and five surrounding photos (type 2): the name and position
        // set next clear every message except the six-photo minimum.
        db.insertintoPhotoDb(new String[]{"2.png", "3.png", "4.png", "5.png", "6.png"}, "2003", 2);
        BusStation edit = new BusStation();
        edit.taskid = "2003";
        edit.name = "人民广场(西藏中路)";
        edit.bus_station_position = "13521400.5,3641000.25";
        db.updateStationName(edit);
        db.updateStationPosition(edit);
        assertEquals("站点周边照片不能少于6张\n", db.findCheckDBProcess("2003"));
        // This call stores six type-2 photos; the read below finds six, not eleven, so each insert
        // replaces that type's earlier list.
        db.insertintoPhotoDb(new String[]{"2.png", "3.png", "4.png", "5.png", "6.png", "7.png"}, "2003", 2);
        assertEquals("", db.findCheckDBProcess("2003"));

        BusStation read = new BusStation();
        db.findStationById(app, "2003", read);
        assertEquals("人民广场(西藏中路)", read.name);
        assertEquals("1.png", read.stationPhotoTypelist.get(0).photoPath.get(0));
        assertEquals(6, read.stationPhotoTypelist.get(1).photoPath.size());
        // Deleting index 0 leaves five surrounding photos, which brings the six-photo message
        // back.
        assertTrue(db.deletePhoto(2, read.stationPhotoTypelist.get(1).photoPath, 0));
        assertEquals("站点周边照片不能少于6张\n", db.findCheckDBProcess("2003"));
        assertTrue(db.updateStatinType(0));
        // Clearing type 1 brings back the station-photo message, while the saved position still
        // keeps the location message away.
        assertEquals("站点照片还未采集\n站点周边照片不能少于6张\n", db.findCheckDBProcess("2003"));
    }
}

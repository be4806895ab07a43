/*
 * Tests SubwayDBHelper on a per-test file that openTaskDatabase deletes and reseeds before each
 * test, from a Subway with untidy line names and more gates than gate ids. load reads the station
 * back through findStationById, so each test checks both the rows it writes and the model built
 * from them. rows from SWMCollectPageTest inspects tables directly. The tests cover seeding,
 * missing-data messages, passageway links, photo storage and deletion, and the mapping from photo
 * labels to type codes.
 */
package com.baidu.map.busrichman.basicwork.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.baidu.map.busrichman.basicwork.collectdata.page.SWMCollectPageTest.rows;

import android.content.Context;

import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.basicwork.collectdata.bean.GatePositionBean;
import com.baidu.map.busrichman.basicwork.collectdata.page.SWMCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.SWMCollectPage.SubwayStation;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.framework.utils.AES;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/** The per-task subway database the station and exit pages write to. */
@RunWith(RobolectricTestRunner.class)
public class SubwayDBHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private SubwayDBHelper helper;
    private String dbPath;

    @Before
    public void openTaskDatabase() throws Exception {
        Host.prepare(context);
        // Host preparation and the key are set before the helper is built, since stored names are
        // AES-encrypted.
        Host.giveKey();
        BRMTaskModel.Subway subway = new BRMTaskModel.Subway();
        subway.id = "db-rules";
        subway.station_id = "ST1";
        subway.station_name = "王府井";
        subway.type = 1;
        subway.transfer_type = "1";
        subway.transfer_memo = "";
        // The padded main line and the repeated, newline-ended transfer list should end up as just
        // two trimmed facility lines, main line first.
        subway.line_name = " 地铁1号线 ";
        subway.transfer_line_name = "地铁8号线;地铁1号线\n";
        subway.gates = "A口;B口;C口";
        // Three gates but two ids, so the third gate must get a generated id.
        subway.gateids = "G_A;G_B";
        subway.score = "50";
        subway.createTime = "2026-12-01 10:00:00";
        File file = new File(context.getFilesDir(), "subway-rules.db");
        // Deleting the file first gives every test a freshly seeded database.
        file.delete();
        dbPath = file.getPath();
        helper = new SubwayDBHelper(dbPath, context, subway);
        helper.createTable();
        helper.initData(subway);
    }

    private SubwayStation load() {
        SubwayStation station = new SubwayStation();
        helper.findStationById(context, "db-rules", "ST1", station);
        return station;
    }

    @Test
    public void seedsGatesByPositionPassagewaysAndOneFacilityPerLine() throws Exception {
        SubwayStation station = load();
        assertEquals(3, station.gateList.size());
        assertEquals(Arrays.asList("G_A", "G_B"), Arrays.asList(station.gateList.get(0).id, station.gateList.get(1).id));
        assertEquals("C口", station.gateList.get(2).name);
        // The generated id for the gate without one is 32 characters long.
        assertEquals(32, station.gateList.get(2).id.length());
        // One passageway row is seeded per gate, including the gate with the generated id.
        assertEquals("G_A|G_B|" + station.gateList.get(2).id + "|", rows(dbPath, "select gate_id from subway_passageway"));
        assertEquals("地铁1号线|地铁8号线|", rows(dbPath, "select subway_line from subway_facility"));
        assertEquals("地铁8号线", station.swLineList.get(1).swLineName);
        assertEquals(1, station.swLineList.get(1).facilityList.size());
        assertEquals(2, station.swLineList.get(1).facilityList.get(0).photoTypes.size());
        // a transfer station without its memo, each facility without its two photos
        assertEquals("换乘信息有误\n地铁1号线-设施1-出行设施照片缺失\n地铁1号线-设施1-屏蔽门与同侧线路信息照片缺失\n"
                + "地铁8号线-设施1-出行设施照片缺失\n地铁8号线-设施1-屏蔽门与同侧线路信息照片缺失\n", helper.findCheckDBProcessFacility("db-rules", "ST1"));
    }

    @Test
    public void aGateLeftAtItsHandedOutPointIsFlaggedAfterAnEarlierGateIsDeleted() throws Exception {
        BRMTaskModel model = new BRMTaskModel();
        model.subway = new BRMTaskModel.Subway();
        model.subway.id = "db-pos";
        model.subway.station_id = "ST1";
        model.subway.station_name = "王府井";
        model.subway.type = 1;
        model.subway.transfer_type = "0";
        model.subway.line_name = "地铁1号线";
        model.subway.transfer_line_name = "";
        model.subway.transfer_memo = "";
        model.subway.score = "50";
        model.subway.gates = "A口;B口;C口";
        model.subway.gateids = "G_A;G_B;G_C";
        // Three handed-out points, one per gate in list order, each 0.001 degrees apart.
        for (int k = 0; k < 3; k++) {
            GatePositionBean position = new GatePositionBean();
            position.latlng = new BRMTaskModel.Subway.Latlng();
            position.latlng.lat = 39.91 + k * 0.001;
            position.latlng.lng = 116.41 + k * 0.001;
            model.subway.gatePositons.add(position);
        }
        File file = new File(context.getFilesDir(), "subway-pos.db");
        file.delete();
        SubwayDBHelper positions = new SubwayDBHelper(file.getPath(), context, model.subway);
        positions.createTable();
        positions.initData(model.subway);
        // After G_A is removed, gates B and C move up in the list while their handed-out points do
        // not; both must still be flagged as not picked by hand.
        assertTrue(positions.delteGateByid("G_A", "已封闭拆除"));
        String missing = positions.findCheckDBProcess(model, "db-pos", "ST1");
        assertTrue(missing, missing.contains("B口没有手动选点") && missing.contains("C口没有手动选点"));
    }

    @Test
    public void linksAPassagewayAndMarksItOnTheListedGate() {
        SubwayStation station = load();
        SubwayStation.Gate a = station.gateList.get(0);
        SubwayStation.Gate b = station.gateList.get(1);
        // The link is marked on b's map under a's id, and then a is saved.
        b.correlationids.put(a.id, 1);
        assertTrue(helper.updateSubwayPassAgeWay(a));
        // The row saved for G_A names the linked gate by its id and its name.
        assertEquals("G_B|B口|", rows(dbPath, "select correlation_id, correlation_name from subway_passageway where gate_id = 'G_A'"));

        station = load();
        a = station.gateList.get(0);
        b = station.gateList.get(1);
        assertEquals(Integer.valueOf(1), b.correlationids.get(a.id));
        // The link is recorded on the listed gate only, not both ways.
        assertNull(a.correlationids.get(b.id));
        // A station with three gates gives a two link candidates.
        assertEquals(2, a.correlationGates.size());
    }

    @Test
    public void storesPhotosEncryptedAndDeletesThemByName() throws Exception {
        // Labels are turned into codes by getPhotoType: 2 for the exit, 12 for the road and 22 for
        // the ticket, which is stored under the station id.
        helper.insertintoPhotoDb("p1.png", "G_A", SWMCollectPage.getPhotoType("地铁口"));
        helper.insertintoPhotoDb("p2.png", "G_A", SWMCollectPage.getPhotoType("周边道路"));
        helper.insertintoPhotoDb("t1.png", "ST1", SWMCollectPage.getPhotoType("地铁票价信息"));
        SubwayStation station = load();
        assertEquals(Arrays.asList("p1.png"), station.gateList.get(0).gatePhotoTypeList.get(0).photoPath);
        // The road photo sits at index 2 of the gate's photo types.
        assertEquals(Arrays.asList("p2.png"), station.gateList.get(0).gatePhotoTypeList.get(2).photoPath);
        assertEquals(Arrays.asList("t1.png"), station.uploadTicketPhoto.photoPath);
        // The name column holds AES ciphertext, so the expected value is encrypted the same way.
        assertEquals("G_A|" + AES.encryptString("p1.png") + "|", rows(dbPath, "select subway_id, name from subway_photo where type = 2"));

        assertTrue(helper.deletePhoto("p1.png"));
        // A second delete of the same name finds no row and returns false.
        assertFalse(helper.deletePhoto("p1.png"));
        assertTrue(helper.delteGateByid("G_A", "已封闭拆除"));
        // Paths come back in full, under the task's image folder.
        assertEquals(Arrays.asList(BRMSDCardUtils.APP_SUBWAY_PATH + "db-rules/image/p2.png"), helper.findPathByid("db-rules", "G_A"));
        // The same call made again returns nothing, so the first call also cleared what it
        // returned.
        assertTrue(helper.findPathByid("db-rules", "G_A").isEmpty());
        station = load();
        // With G_A deleted, G_B becomes the first gate.
        assertEquals(Arrays.asList("G_B"), Arrays.asList(station.gateList.get(0).id));
        assertEquals(2, station.gateList.size());
    }

    @Test
    public void mapsPhotoLabelsToTypeCodes() {
        String[] labels = {"地铁口", "周边道路", "关联建筑物信息", "新路", "出行设施", "屏蔽门与同侧线路信息", "地铁票价信息",
                "地铁口(出)", "地铁口(入)", "周边道路全景", "名称和运营时间", "周边设施信息", "其他", "地铁口（出）"};
        // Full-width brackets in the last label are not matched to 23 and fall to 15, the same
        // code as "其他".
        int[] codes = {2, 12, 13, 14, 20, 21, 22, 23, 24, 25, 26, 27, 15, 15};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], codes[i], SWMCollectPage.getPhotoType(labels[i]));
        }
    }
}

/*
 * Parses task JSON as the server sends it through three BRMTaskModel constructors: the plain one
 * for bus lines, stations and packs, one with an extra name string for a claimed line, and one
 * with a boolean for subway gate tasks. Each case checks the display texts the model derives from
 * raw fields: stop counts, money and points, distance, pack reward and gates. The JSON uses
 * unquoted keys and single quotes, which Android's lenient org.json parser accepts.
 */
package com.baidu.map.busrichman.basicwork.tasklist.model;

import static org.junit.Assert.assertEquals;

import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The task list's rows as the server sends them: types, reward, distance text, packs and subway gates. */
@RunWith(RobolectricTestRunner.class)
public class BRMTaskModelTest {
    /**
     * Fields shared by the non-subway rows; the trailing comma lets the next field follow
     * directly.
     */
    private static final String COMMON = "status:0,tag:0,priorityLevel:'A',bonus_name:'春季奖金池',";

    @Test
    public void readsBusLinesStationsAndPacks() throws Exception {
        BRMTaskModel line = new BRMTaskModel(new JSONObject("{id:'1001',name:'1路',start:'天安门西',end:'东单路口西',stopCount:3,score:30,"
                + "money:'300',distance:1483,type:1," + COMMON + "lineName:'1路(天安门西-东单路口西)',stops:[{s_name:'天安门西',s_x:12957420,"
                + "s_y:4825760},{s_name:'王府井',s_x:12959790,s_y:4825810}],task_line_geos:[{s_x:12957420,s_y:4825760}]}"));
        assertEquals(BRMTaskModel.TASK_TYPE.TYPE_BUS, line.taskType);
        assertEquals("1路", line.title);
        // The count comes from the stops array, which has 2 entries, not from stopCount 3.
        assertEquals("共2站", line.getStopsDesc());
        // Joins the first and last stop names with a dash.
        assertEquals("天安门西-王府井", line.getStationDesc());
        // latitude holds s_y unchanged (4825760), with no coordinate conversion for bus geometry.
        assertEquals(4825760, line.geo.get(0).latitude, 0);
        // money '300' shows as 3.0元 (divided by 100), beside the score of 30 points.
        assertEquals("共3.0元/30积分", line.getGiftDesc().toString());
        // 1483 metres shows as 1.48 km, while 988 below shows in metres.
        assertEquals("距我1.48公里", line.getDistanceDesc());
        assertEquals("A", line.getTaskPriority());

        BRMTaskModel station = new BRMTaskModel(new JSONObject("{id:'2002',name:'王府井',start:'王府井',end:'王府井',stopCount:1,score:6,"
                + "money:'60',distance:988,type:2," + COMMON + "lineName:'1路',viaLine:'1路;52路',stationType:1,position_x:'12959790',"
                + "position_y:'4825810',rename:'王府井北'}"));
        assertEquals(BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION, station.taskType);
        // The title takes rename in place of name.
        assertEquals("王府井北", station.title);
        assertEquals("新增站点", station.busStationType);
        // The string position_x is parsed into a number.
        assertEquals(12959790, station.position_x, 0);
        assertEquals("距我988米", station.getDistanceDesc());
        // money '60' divided by 100 gives 0.6元.
        assertEquals("共0.6元/6积分", station.getGiftDesc().toString());

        BRMTaskModel pack = new BRMTaskModel(new JSONObject("{id:'P11',name:'前门-天安门任务包',start:'前门',end:'天安门东',stopCount:3,"
                + "score:30,money:'300',distance:1720,type:1," + COMMON + "lineName:'前门-天安门任务包',packId:11,taskCount:2,"
                + "packBaseScore:30,packBonusScore:10}"));
        assertEquals(11, pack.packId);
        assertEquals("共2条任务", pack.getGroupTaskCount());
        // The base shows as 3.0元 with 30.0 points and the bonus of 10 points as 1.0元. Pack points
        // are printed with a decimal, unlike the line's integer 30.
        assertEquals("共3.0元/30.0积分+1.0元/10.0积分", pack.getGiftGroupDesc().toString());
    }

    @Test
    public void aClaimedLineWithoutCollectedStopsIsNotReadyToUpload() throws Exception {
        // A claimed line built from only an id and a name has progress 0 and a tip saying its stop
        // data is not yet collected.
        BRMTaskModel line = new BRMTaskModel(new JSONObject("{id:'1001',name:'1路'}"), "1路");
        assertEquals(0, line.getProccess());
        assertEquals("站点信息未采集", line.uploadTip);
    }

    @Test
    public void readsSubwayTasksWithTheirGates() throws Exception {
        BRMTaskModel gate = new BRMTaskModel(new JSONObject("{id:'3003',station_name:'天安门东',line_name:'地铁1号线',transfer_type:'1',"
                + "transfer_line_name:'地铁2号线;地铁1号线',gates:'A口,D口',score:'20',distance:1250,type:2,status:0,"
                + "gate_position:[{s_x:12958900,s_y:4826000}],content:{station_geos:{s_x:12958950,s_y:4825900}}}"), true);
        assertEquals(BRMTaskModel.TASK_TYPE.TYPE_SUBWAY, gate.taskType);
        assertEquals("地铁口", gate.getTaskType());
        // The commas in 'A口,D口' become semicolons behind a " - " prefix.
        assertEquals(" - A口;D口", gate.getGates());
        // The task's own line comes first, then each other transfer line, each followed by a
        // semicolon, so 地铁1号线 is not listed twice.
        assertEquals("地铁1号线;地铁2号线;", gate.getStopsString());
        // A score of '20' shows as 2.0元, one yuan per ten points.
        assertEquals("共2.0元/20积分", gate.getGiftSw().toString());
        assertEquals("距我1.25公里", gate.getDistanceDescSw());
        // The expected value is the gate's s_y and s_x, passed as latitude and longitude to
        // MapUtil.MCTOLL.
        LatLng at = MapUtil.MCTOLL(new LatLng(4826000, 12958900));
        assertEquals(at.latitude, gate.subway.gatePositons.get(0).latlng.lat, 1e-9);
        assertEquals(at.longitude, gate.subway.gatePositons.get(0).latlng.lng, 1e-9);

        // With no gates and no score, getGates is empty and getGiftSw returns the network-failure
        // message.
        BRMTaskModel unpriced = new BRMTaskModel(new JSONObject("{id:'3001',type:1,content:{station_geos:{}}}"), true);
        assertEquals("", unpriced.getGates());
        assertEquals("网络不通畅，暂无法展示积分明细。请检查网络后刷新", unpriced.getGiftSw().toString());
    }
}

/*
 * Runs whole collecting jobs in the app under Robolectric, from task claim to upload, then checks
 * what the backend received. Each test logs a user in through start. It reaches a task page by
 * tapping the real task list, working through any consent or real-name dialogs with claim and
 * gates. Location is fed through moveTo, and photos go through shoot. Results are read from
 * target/backend-files or from the backend over HTTP. All timing goes through waitFor, which
 * advances the main looper in 50 ms steps, so every tap must be followed by a wait before its
 * effect can be read. The four nested shadows make camera2 capture hand each ImageReader the JPEG
 * that installCamera builds, so start must run before any camera page opens.
 */
package com.baidu.map.busrichman.basicwork.collectdata.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.*;
import android.hardware.camera2.params.*;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.map.busrichman.*;
import com.baidu.map.busrichman.basicwork.tasklist.adapter.BRMTaskListAdapter;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel.TASK_TYPE;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListPage;
import com.baidu.map.busrichman.basicwork.userinfo.page.*;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.location.BRMPoint;
import com.baidu.map.busrichman.framework.storage.DefaultUrlProvider;
import com.baidu.map.busrichman.framework.utils.*;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/** Collecting a bus line and a bus station, the camera screen, and the route to a line's first stop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {CollectJobsTest.Reader.class, CollectJobsTest.Frame.class,
        CollectJobsTest.Device.class, CollectJobsTest.Session.class})
public class CollectJobsTest {

    /** A walk west along the Bund in Shanghai (WGS84). */
    private static final double[][] WALK = {{31.2405, 121.4895}, {31.2385, 121.4855}, {31.2365, 121.4815}, {31.2345, 121.4775}, {31.2325, 121.474}};

    // Claims the first bus line with packId 0. It stands at one walk point per stop while
    // collecting that stop, shoots the timetable photo and uploads. It then checks the stored
    // photo folders, the trail's stop order and positions, and that a re-collect reply rebuilds
    // the same trail file byte for byte.
    @Test
    public void collectsABusLineAlongItsStopsAndUploadsIt() throws Exception {
        BRMMainActivity main = start("linecollector");
        BRMTaskModel line = claim(main, m -> m.taskType == TASK_TYPE.TYPE_BUS && m.packId == 0);
        BusLineCollectPage page = page(main, BusLineCollectPage.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A second dialog, the one with tv_ok_btn, only appears after looper work, so the loop
        // waits for it before clicking rather than reading the latest dialog at once.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok_btn) != null, 2000);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok_btn).performClick();
        View root = page.getView();
        root.findViewById(R.id.collect_first_photo_ok).performClick();
        root.findViewById(R.id.ll_tab_station).performClick();
        // Child 0 of the station view holds one child per stop, so n is the line's stop count. The
        // loop indexes WALK with it, so the line must have at most five stops.
        ViewGroup picker = (ViewGroup) ((ViewGroup) root.findViewById(R.id.collect_station_view)).getChildAt(0);
        int n = picker.getChildCount();
        for (int k = 0; k < n; k++) {
            moveTo(main, WALK[k][0], WALK[k][1]);
            // 1.5 s of looper time lets the new fix reach the app's location listeners before the
            // stop is picked.
            waitFor(() -> false, 1500);
            picker.getChildAt(k).performClick();
            waitFor(() -> false, 500);
            View decor = main.getWindow().getDecorView();
            // Drawing the decor view into an offscreen bitmap runs a full draw pass of the window
            // before the collect button is tapped.
            decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            root.findViewById(R.id.collect_view_collect).performClick();
            // Collecting a stop does not always open the camera. Only when CameraPage appears
            // within 1 s is one photo shot and the stop's first check box ticked.
            if (waitFor(() -> page(main, CameraPage.class) != null, 1000)) {
                shoot(main, 1, true);
                root.findViewById(R.id.tv_stop_check_1).performClick();
            }
        }
        root.findViewById(R.id.ll_tab_line).performClick();
        ((RecyclerView) root.findViewById(R.id.bus_time_photos)).getChildAt(0).findViewById(R.id.image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fromCamera).performClick();
        shoot(main, 1, true);
        root.findViewById(R.id.btn_upload_task).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // Upload counts as finished when the page is removed, and up to 10 s is allowed.
        assertTrue(waitFor(() -> !page.isAdded(), 10000));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        // File.list returns null when the directory does not exist, so null here means no crash
        // report was written.
        assertNull("the app crashed", new File(BRMSDCardUtils.APP_CRASH_PATH).list());

        // Uploads land per task under target/backend-files/task/<taskID>. Each of the three photo
        // folders must hold exactly one file: start photo, end photo and timetable.
        File sent = new File("target/backend-files/task/" + line.taskID);
        for (String part : new String[]{"s_pic", "e_pic", "price_time_pictures"}) {
            assertEquals(part, 1, new File(sent, part).list().length);
        }
        // The uploaded trail: the track points, then one line per stop (name at 10) collected where the track went.
        List<String> track = new ArrayList<>();
        Set<String> stops = new HashSet<>();
        for (String row : Files.readAllLines(new File(sent, "trail/trail").toPath())) {
            // Every row is AES-encrypted CSV in which f[1],f[2] are the position and f[4] the
            // kind. An empty row, the separator between track and stops, becomes five nulls so
            // that neither branch matches it.
            String[] f = row.isEmpty() ? new String[5] : AES.decryptString(row).split(",");
            if ("line".equals(f[4])) {
                track.add(f[1] + "," + f[2]);
            } else if ("stop".equals(f[4])) {
                // Stops must come in the task's stop order: the set's size so far indexes
                // line.stops. stops.add returns false on a repeated position, so each stop must
                // sit on a distinct track point.
                assertEquals(line.stops.get(stops.size()).sName, f[10]);
                assertTrue(track.contains(f[1] + "," + f[2]) && stops.add(f[1] + "," + f[2]));
            }
        }
        // One stop row per picker entry; with five stops, stops.size() must be 5.
        assertEquals(n, stops.size());
        // Re-collecting hands them back: the app rebuilds the same trail from the reply.
        BRMTaskModel back = new BRMTaskModel(backend("qt=re_collect_task&task_id=" + line.taskID).getJSONArray("content").getJSONObject(0), BRMTaskModel.FROM);
        StringBuilder rebuilt = new StringBuilder();
        for (BRMPoint p : back.rgeo) {
            rebuilt.append(back.constructPointInfo(p));
        }
        rebuilt.append("\n");
        for (BRMTaskModel.BRMStation stop : back.rstops) {
            rebuilt.append(stop.constructStopInfo());
        }
        assertEquals(new String(Files.readAllBytes(new File(sent, "trail/trail").toPath()), "UTF-8"), rebuilt.toString());
    }

    // Types a name and a note, shoots one photo of the first kind and six of the second, and picks
    // the position automatically. It uploads, then reads the task back with load_task to check
    // status 2, the texts, the photo counts and the position.
    @Test
    public void collectsABusStationWithPhotosPositionNameAndNote() throws Exception {
        BRMMainActivity main = start("stationcollector");
        BRMTaskModel station = claim(main, m -> m.taskType == TASK_TYPE.TYPE_BUS_STATION && m.packId == 0);
        BusStationCollectPage page = page(main, BusStationCollectPage.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // This fix at the last walk point is what the automatic location pick must reproduce in
        // the final assertion.
        moveTo(main, WALK[4][0], WALK[4][1]);
        waitFor(() -> false, 1500);
        View root = page.getView();
        // the name and note typed first stay through the photos
        ((EditText) root.findViewById(R.id.edit_text)).setText("人民广场(西藏中路)");
        ((EditText) root.findViewById(R.id.et_bus_task_note)).setText("站牌新换");
        RecyclerView kinds = root.findViewById(R.id.station_list);
        // Two photo kinds are shot; in each strip the last child is the add-photo slot.
        for (int kind = 0; kind < 2; kind++) {
            RecyclerView strip = kinds.getChildAt(kind).findViewById(R.id.phtoto_list);
            strip.getChildAt(strip.getChildCount() - 1).performClick();
            shoot(main, kind == 0 ? 1 : 6, true);
        }
        root.findViewById(R.id.ll_auto_choose_location).performClick();
        root.findViewById(R.id.bus_station_upload).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        assertTrue(waitFor(() -> !page.isAdded(), 10000));
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

        JSONObject sent = backend("qt=load_task&task_id=" + station.taskID).getJSONObject("content");
        assertEquals(2, sent.getInt("status"));
        assertEquals("人民广场(西藏中路)", sent.getString("rename"));
        assertEquals("站牌新换", sent.getString("memo"));
        assertEquals(1, sent.getString("bus_station_picture").split(",").length);
        assertEquals(6, sent.getString("bus_stop_picture").split(",").length);
        // The stored position is split as at[0],at[1] and fed to MCTOLL swapped, with at[1] as the
        // first coordinate. It is compared within 1e-4 against the walk fix passed through LLTOMC.
        String[] at = sent.getString("bus_station_position").split(",");
        assertNear(MapUtil.LLTOMC(new LatLng(WALK[4][0], WALK[4][1])), MapUtil.MCTOLL(new LatLng(Double.parseDouble(at[1]), Double.parseDouble(at[0]))), 1e-4);
    }

    // Opens the page directly on the first station task without claiming it. Clearing the name and
    // pressing back must still close the page within 1.5 s, with no dialog holding it open.
    @Test
    public void leavingAStationRightAfterClearingItsNameWarnsOfNothing() throws Exception {
        BRMMainActivity main = start("stationleaver");
        Bundle args = new Bundle();
        args.putSerializable("taskModel", models(busList(main)).stream().filter(m -> m.taskType == TASK_TYPE.TYPE_BUS_STATION).findFirst().get());
        BusStationCollectPage page = new BusStationCollectPage();
        page.setArguments(args);
        page(main, BRMRootPage.class).start(page);
        waitFor(() -> page.getView() != null, 3000);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditText) page.getView().findViewById(R.id.edit_text)).setText("");
        main.onBackPressed();
        waitFor(() -> false, 1500);
        assertFalse(page.isAdded());
    }

    @Test
    public void deletingAStationPhotoOnTheCameraScreenDeletesItOnTheServer() throws Exception {
        // Leaves the camera open after two shots (finish false). Each shot is uploaded at once
        // into target/backend-files/bus/<taskID>. Tapping delete on the first preview must drop
        // that folder from two files to one.
        BRMMainActivity main = start("stationdeleter");
        BRMTaskModel station = claim(main, m -> m.taskType == TASK_TYPE.TYPE_BUS_STATION && m.packId == 0);
        BusStationCollectPage page = page(main, BusStationCollectPage.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        RecyclerView strip = ((RecyclerView) page.getView().findViewById(R.id.station_list)).getChildAt(0).findViewById(R.id.phtoto_list);
        strip.getChildAt(strip.getChildCount() - 1).performClick();
        CameraPage camera = shoot(main, 2, false);
        File uploaded = new File("target/backend-files/bus/" + station.taskID);
        assertTrue(waitFor(() -> uploaded.list() != null && uploaded.list().length == 2, 5000));
        // Extra looper time lets the preview list bind its rows before child 0 is read.
        waitFor(() -> false, 500);
        ((RecyclerView) camera.getView().findViewById(R.id.rv_image_preview)).getChildAt(0).findViewById(R.id.delete_photo).performClick();
        assertTrue(waitFor(() -> uploaded.list().length == 1, 5000));
    }

    @Test
    public void takesPhotosOnTheCameraScreenUpToItsLimit() throws Exception {
        // Reaches the report flow through a bottom-bar entry and the report button, passing any
        // gates. It picks the first report type, opens the camera from the first image slot, and
        // shoots four photos. The volume-down key then adds a fifth, which hides the capture
        // button and brings a dialog whose positive button closes the camera with five images
        // listed.
        BRMMainActivity main = start("reporter");
        BRMMainPage mainPage = page(main, BRMMainPage.class);
        ((ViewGroup) ((ViewGroup) mainPage.getView().findViewById(R.id.bottomBar)).getChildAt(1)).getChildAt(3).performClick();
        waitFor(() -> false, 1000);
        gates(main, () -> mainPage.getView().findViewById(R.id.btn_report).performClick(), () -> page(main, ReportCheckTypePage.class) != null);
        RecyclerView types = page(main, ReportCheckTypePage.class).getView().findViewById(R.id.bus_type_list);
        assertTrue(waitFor(() -> types.getChildCount() > 0, 3000));
        types.getChildAt(0).findViewById(R.id.type_title).performClick();
        assertTrue(waitFor(() -> page(main, ReportInfoPage.class) != null, 3000));
        RecyclerView images = page(main, ReportInfoPage.class).getView().findViewById(R.id.info_image_list);
        images.getChildAt(0).findViewById(R.id.image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fromCamera).performClick();
        CameraPage camera = shoot(main, 4, false);
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        waitFor(() -> false, 1500);
        assertEquals(View.INVISIBLE, camera.getView().findViewById(R.id.btn_capture).getVisibility());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> !camera.isAdded() && images.getAdapter().getItemCount() == 5, 3000));

        // All five files must exist on disk, and each must carry EXIF coordinates.
        File[] shots = new File(BRMSDCardUtils.APP_REPORT_PATH + "image/").listFiles();
        assertEquals(5, shots.length);
        for (File shot : shots) {
            float[] at = new float[2];
            assertTrue(new ExifInterface(shot.getPath()).getLatLong(at));
            // This test sets no location of its own. Each EXIF position is compared within 1e-4
            // against LLTOMC of the fixed point 39.9087,116.3975.
            assertNear(MapUtil.LLTOMC(new LatLng(39.9087, 116.3975)), new LatLng(at[0], at[1]), 1e-4);
        }
    }

    @Test
    public void navigatesToTheFirstStopOfALine() throws Exception {
        // Opens the first bus line with packId 0 and opens the slide drawer. It taps the marker of
        // stop 0 and then the spot 60 dp right of it, which must open the navigation page aimed at
        // that stop. It checks walking and driving estimates, then the map-app hand-off before and
        // after a handler for baidumap: links is installed.
        BRMMainActivity main = start("navigator");
        RecyclerView bus = busList(main);
        int at = 0;
        // Linear scan for the first bus line with packId 0; if none exists, get throws
        // IndexOutOfBoundsException.
        while (models(bus).get(at).taskType != TASK_TYPE.TYPE_BUS || models(bus).get(at).packId != 0) {
            at++;
        }
        BRMTaskModel line = models(bus).get(at);
        row(bus, at).performClick();
        assertTrue(waitFor(() -> page(main, BusLineCollectPage.class) != null, 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 1000);
        ViewGroup drawer = page(main, BusLineCollectPage.class).getView().findViewById(R.id.slide_view);
        View handle = drawer.findViewById(R.id.slide_handle);
        tap(drawer, handle.getLeft() + handle.getWidth() / 2, handle.getTop() + handle.getHeight() / 2);
        waitFor(() -> false, 1000);
        // Keeps the last marker whose stationNumber is 0. If none has it, first stays null and
        // getPosition below throws.
        Marker first = null;
        for (Marker m : MapUtil.originerMarkers) {
            first = m.getExtraInfo().getInt("stationNumber") == 0 ? m : first;
        }
        MapView map = page(main, BusLineCollectPage.class).getView().findViewById(R.id.mapView);
        // The stop's map position is projected to screen pixels so that it can be hit with raw
        // touch events.
        Point p = map.getMap().getProjection().toScreenLocation(first.getPosition());
        tap(map, p.x, p.y);
        // The second tap, 60 dp right and 10 px up from the marker, must start MapNavigationPage
        // within 3 s.
        tap(map, p.x + (int) (60 * main.getResources().getDisplayMetrics().density), p.y - 10);
        assertTrue(waitFor(() -> page(main, MapNavigationPage.class) != null, 3000));
        View v = page(main, MapNavigationPage.class).getView();
        waitFor(() -> false, 1500);
        assertEquals(line.stops.get(0).sName, ((TextView) v.findViewById(R.id.tv_to_loc)).getText().toString());
        String walking = ((TextView) v.findViewById(R.id.cur_time)).getText().toString();
        v.findViewById(R.id.drive_nav).performClick();
        waitFor(() -> false, 500);
        String driving = ((TextView) v.findViewById(R.id.cur_time)).getText().toString();
        // Walking and driving summaries must share the text before 预计, and walking must take more
        // minutes. For example, 预计18分钟 against 预计6分钟 passes because 18 > 6.
        assertEquals(walking.replaceAll("预计.*", ""), driving.replaceAll("预计.*", ""));
        assertTrue(minutes(walking) > minutes(driving));

        v.findViewById(R.id.btn_nav_with_bdmap).performClick();
        // With no app handling the scheme, the button only shows a toast.
        assertEquals("暂时仅支持百度地图哦，请前往应用市场安装百度地图~", ShadowToast.getTextOfLatestToast());
        ComponentName maps = new ComponentName("com.baidu.BaiduMap", "com.baidu.BaiduMap.Navi");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("baidumap");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering an activity with a VIEW filter for the baidumap scheme makes the same button
        // start it instead, and the started intent's URI is then inspected.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(maps, filter);
        v.findViewById(R.id.btn_nav_with_bdmap).performClick();
        String uri = shadowOf(main).getNextStartedActivity().getDataString();
        assertTrue(uri, uri.contains("mode=driving"));
        // The regex keeps the two numbers between destination= and the first |, as
        // latitude,longitude.
        String[] to = uri.replaceAll(".*destination=([-.0-9]+),([-.0-9]+)\\|.*", "$1,$2").split(",");
        // The first stop's sPoint goes through MCTOLL and must match the URI destination within
        // 1e-5.
        LatLng stop = MapUtil.MCTOLL(new LatLng(line.stops.get(0).sPoint.latitude, line.stops.get(0).sPoint.longitude));
        assertNear(stop, new LatLng(Double.parseDouble(to[0]), Double.parseDouble(to[1])), 1e-5);
    }

    private static BRMMainActivity start(String user) throws Exception {
        // installCamera runs on every start, because CameraManager lists no camera until one is
        // added and a camera page opened earlier would find none.
        BRMMainActivity main = Host.launch(user, false);
        Context app = main.getApplicationContext();
        // The location SDK's service process runs beside the app, as on a phone.
        ActivityManager.RunningAppProcessInfo service = new ActivityManager.RunningAppProcessInfo("com.baidu.collector:remote", 2, null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(service));
        installCamera(app);
        return main;
    }

    /** Claims the first open task that matches on tab 0, through the real-name and training dialogs. */
    private static BRMTaskModel claim(BRMMainActivity main, Predicate<BRMTaskModel> match) throws Exception {
        RecyclerView bus = busList(main);
        for (BRMTaskModel m : new ArrayList<>(models(bus))) {
            if (match.test(m)) {
                gates(main, () -> row(bus, models(bus).indexOf(m)).findViewById(R.id.task_btn).performClick(),
                        () -> page(main, BusLineCollectPage.class) != null || page(main, BusStationCollectPage.class) != null);
                return m;
            }
        }
        throw new AssertionError("no open task to claim");
    }

    // Up to four rounds, and stops before tapping once through holds. Each round taps, then waits
    // 1.5 s. If still blocked, it presses btn_enter on the latest dialog. When that opens
    // VerifyPage, it fills and submits the form and waits up to 5 s for real-name auth. Otherwise
    // it backs out and confirms. It returns quietly even if never through, so callers check the
    // outcome themselves.
    private static void gates(BRMMainActivity main, Runnable tap, Callable<Boolean> through) throws Exception {
        for (int i = 0; i < 4 && !through.call(); i++) {
            tap.run();
            if (waitFor(through, 1500)) {
                return;
            }
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
            waitFor(() -> false, 500);
            VerifyPage verify = page(main, VerifyPage.class);
            if (verify != null) {
                View form = verify.getView();
                ((EditText) form.findViewById(R.id.et_name)).setText("李四");
                ((EditText) form.findViewById(R.id.et_id)).setText("310101199205061234");
                ((EditText) form.findViewById(R.id.et_alipay_account)).setText("13900139000");
                form.findViewById(R.id.bt_commit).performClick();
                waitFor(() -> BRMAccountModel.getInstance().isRealNameAuth() && !verify.isAdded(), 5000);
            } else {
                main.onBackPressed();
                waitFor(() -> false, 500);
                ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
            }
        }
    }

    private static RecyclerView busList(BRMMainActivity main) {
        // Tab 0 of the task list page holds the bus tasks.
        View lists = page(main, BRMTaskListPage.class).getView().findViewById(R.id.view_group);
        RecyclerView bus = ((ViewGroup) lists).getChildAt(0).findViewById(R.id.task_list_recyclerview);
        // Waits up to 5 s for data but returns the list even if it is still empty.
        waitFor(() -> !models(bus).isEmpty(), 5000);
        return bus;
    }

    private static List<BRMTaskModel> models(RecyclerView list) {
        return ((BRMTaskListAdapter) list.getAdapter()).getmData();
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling alone binds nothing until a layout pass runs, so layout is forced with the
        // current bounds before the view holder is looked up.
        list.scrollToPosition(position);
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tap(View view, int x, int y) {
        // Down and up at the same point, 10 ms apart in event time, then 300 ms of looper time so
        // click handlers run.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        waitFor(() -> false, 300);
    }

    private static int minutes(String summary) {
        // Keeps the digits between 预计 and a trailing 分钟. For example, 1.2公里 预计18分钟 gives 18. A
        // string not ending that way makes parseInt throw.
        return Integer.parseInt(summary.replaceAll(".*预计(\\d+)分钟", "$1"));
    }

    private static void assertNear(LatLng expected, LatLng actual, double delta) {
        assertEquals(expected.latitude, actual.latitude, delta);
        assertEquals(expected.longitude, actual.longitude, delta);
    }

    /** The phone gets a new GPS fix here (WGS84). */
    private static void moveTo(Context context, double lat, double lng) {
        // Wall time and elapsed realtime are both set to now, and accuracy to 8 m.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The preview shows, n photos are shot, then 完成 is tapped when asked. */
    private static CameraPage shoot(BRMMainActivity main, int n, boolean finish) throws Exception {
        // Waits for CameraPage, then signals surface availability by hand with a 1080x1440 size,
        // since no real surface is created. Each shot gets 1.1 s before and 0.4 s after the
        // capture click. With finish set, it taps finish and requires the camera page to close
        // within 3 s.
        assertTrue(waitFor(() -> page(main, CameraPage.class) != null, 3000));
        CameraPage camera = page(main, CameraPage.class);
        waitFor(() -> false, 300);
        TextureView preview = camera.getView().findViewById(R.id.camera_preview);
        preview.setSurfaceTexture(new SurfaceTexture(0));
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(preview.getSurfaceTexture(), 1080, 1440);
        for (int i = 0; i < n; i++) {
            waitFor(() -> false, 1100);
            camera.getView().findViewById(R.id.btn_capture).performClick();
            waitFor(() -> false, 400);
        }
        if (finish) {
            camera.getView().findViewById(R.id.tv_finish_camera).performClick();
            assertTrue(waitFor(() -> !camera.isAdded(), 3000));
            waitFor(() -> false, 300);
        }
        return camera;
    }

    private static <T extends Fragment> T page(BRMMainActivity main, Class<T> type) {
        // Delegates to Host.findPage over the activity's top-level fragments.
        return Host.findPage(main.getSupportFragmentManager().getFragments(), type);
    }

    /** Runs the main looper with the app's clock going on (delays, location ticks) until the condition holds. */
    private static boolean waitFor(Callable<Boolean> condition, long millis) {
        // The budget is wall-clock time while the looper moves 50 ms per round, so the app's clock
        // runs ahead of real time. Called with a condition that is always false, it is a plain
        // pause. An exception from the condition becomes an AssertionError.
        long end = System.currentTimeMillis() + millis;
        try {
            do {
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
                Thread.sleep(10);
            } while (System.currentTimeMillis() < end);
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static JSONObject backend(String query) throws Exception {
        // Calls the app's main backend URL with the logged-in user's token. The "\\A" delimiter
        // makes Scanner return the whole body as one token.
        String url = DefaultUrlProvider.getMainUrl() + "?" + query + "&token=" + BRMAccountModel.getInstance().getToken();
        try (InputStream in = new URL(url).openStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** The phone's back camera: 4:3 and 16:9 preview (0x22) and JPEG (0x21) sizes; its sensor sees a blue scene. */
    private static void installCamera(Context context) throws Exception {
        // Encodes a 640x480 solid frame as JPEG at quality 90 into Frame.jpeg, which every
        // captured image will return.
        Bitmap scene = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        scene.eraseColor(0xff3366cc);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        scene.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Frame.jpeg = jpeg.toByteArray();
        // StreamConfiguration and StreamConfigurationMap are built through their public
        // constructors by reflection. Only the first array, the output sizes, is filled; the other
        // arrays and the reprocess map are empty or null.
        Constructor<StreamConfiguration> size = StreamConfiguration.class.getConstructor(int.class, int.class, int.class, boolean.class);
        StreamConfiguration[] sizes = {size.newInstance(0x22, 1440, 1080, false), size.newInstance(0x22, 1920, 1080, false),
                size.newInstance(0x21, 640, 480, false), size.newInstance(0x21, 1280, 720, false)};
        StreamConfigurationDuration[] none = {};
        Class<?> s = StreamConfiguration[].class, d = StreamConfigurationDuration[].class;
        StreamConfigurationMap map = StreamConfigurationMap.class.getConstructor(s, d, d, s, d, d, s, d, d, s, d, d, s, d, d,
                HighSpeedVideoConfiguration[].class, ReprocessFormatsMap.class, boolean.class)
                .newInstance(sizes, none, none, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics spec = Shadow.extract(back);
        spec.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        spec.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        // The camera is registered under id 0, facing back.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", back);
    }

    /** A session asked for without a handler calls back on the caller's looper. */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
                throws CameraAccessException {
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** A still capture puts one frame on each image reader it targets. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            Collection<Surface> targets = ReflectionHelpers.callInstanceMethod(request, "getTargets");
            for (Surface target : targets) {
                if (target.getClass().getName().contains("ImageReader")) {
                    target.unlockCanvasAndPost(target.lockCanvas(null));
                }
            }
            return 1;
        }
    }

    /**
     * The camera's image readers, kept for the whole run: one finalized under another test's shadows would close a
     * native reader it never had and crash the JVM.
     */
    @Implements(android.media.ImageReader.class)
    public static class Reader extends ShadowImageReader {
        /**
         * Strong references to each ImageReader owning a surface; the list is static and never
         * cleared.
         */
        static final List<Object> KEPT = new ArrayList<>();

        @Implementation
        protected Surface nativeGetSurface() {
            KEPT.add(ReflectionHelpers.getField(this, "imageReader"));
            return super.nativeGetSurface();
        }
    }

    /** Each frame an image reader gets holds the sensor's JPEG. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        static byte[] jpeg;
        @RealObject
        private Object image;

        @Implementation
        protected Object[] nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> make = plane.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            make.setAccessible(true);
            Object[] planes = (Object[]) Array.newInstance(plane, 1);
            planes[0] = make.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg));
            return planes;
        }
    }
}

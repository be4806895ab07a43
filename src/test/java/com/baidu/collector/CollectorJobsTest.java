/*
 * Drives the stop collector's screens under Robolectric against the local backend that Host
 * starts. The tests enter a stop with its passing lines, photograph a stop, and submit or remove
 * saved collections from the My Collections tabs. Each then checks dialog messages, list rows,
 * files the backend wrote and the app's local folders. setUp resets the app through Host, places
 * the phone and empties the saved-stop folder before each test. Helpers build stop models, wait on
 * TaskListener callbacks and alert dialogs, and render list rows, and all asynchronous waits poll
 * through Host.runUntil with a 10 second limit.
 */
package com.baidu.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.collector.business.StopInfoManager;
import com.baidu.collector.business.TaskListener;
import com.baidu.collector.model.LineModel;
import com.baidu.collector.model.LocationModel;
import com.baidu.collector.model.StopInfoModel;
import com.baidu.collector.utils.Config;
import com.baidu.commons.NetUtil;
import com.baidu.map.busrichman.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** The older stop collector's screens, started by intent, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CollectorJobsTest {

    /** By Wangfujing in Beijing (WGS84), a stop of the seed's line 1路. */
    private static final double LAT = 39.9087, LNG = 116.4100;

    private Application app;

    @Before
    public void setUp() throws Exception {
        // prepare must come first: it clears the app's static singletons and points the app at the
        // backend before any screen is built.
        app = RuntimeEnvironment.getApplication();
        Host.prepare(app);
        Host.locateAt(app, LAT, LNG);
        // listFiles returns null when the folder does not exist yet, hence the empty array, so a
        // missing folder counts as already empty.
        File[] saved = new File(Config.stopInfoDir).listFiles();
        for (File file : saved == null ? new File[0] : saved) {
            file.delete();
        }
    }

    @Test
    public void collectsAStopWithThePassingLinesAndSendsIt() throws Exception {
        StopInfoActivity info = Robolectric.buildActivity(StopInfoActivity.class).setup().get();
        ((EditText) info.findViewById(R.id.stop_info_stop_name_et)).setText("王府井");
        // Send stays off right after the name is typed.
        assertFalse(info.findViewById(R.id.stop_info_send_btn).isEnabled());
        // A new fix is delivered and the main looper idled so the screen holds a location before
        // send is pressed.
        Host.locateAt(app, LAT, LNG);
        shadowOf(Looper.getMainLooper()).idle();
        info.findViewById(R.id.stop_info_send_btn).performClick();

        // The line screen is built from the exact intent the info screen started, so it receives
        // the stop that was just entered.
        StopLineActivity lines = Robolectric.buildActivity(StopLineActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        ListView list = lines.findViewById(R.id.stop_lines);
        // The passing lines arrive from the backend on another thread, so the adapter is polled
        // until it has rows.
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() > 0, 10000));
        // Sending lines needs at least one line checked first.
        assertFalse(lines.findViewById(R.id.send_stop_line_btn).isEnabled());
        // A null convertView makes the adapter inflate a fresh row, independent of what the
        // ListView has laid out.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("1路", ((TextView) row.findViewById(R.id.line_name)).getText().toString());
        row.findViewById(R.id.line_check).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        lines.findViewById(R.id.send_stop_line_btn).performClick();
        assertEquals(lines.getString(R.string.message_stop_info_upload_success), awaitDialogMessage());

        // Reads the backend's collected entries of type "stop" through the same query the app
        // uses, and checks the JSON holds the stop name and its one checked line.
        String sent = NetUtil.get(Config.URL_MY_COLLECT, new HashMap<>(query("stop")), null).strContent;
        assertTrue(sent, sent.contains("\"stop_name\":\"王府井\"") && sent.contains("\"lines\":\"1路\""));

        // A reply that holds no result closes the progress and offers to save the stop instead.
        lines.progressDialog = ProgressDialog.show(lines, null, "正在提交...");
        // UploadStopInfoListener is an inner class of the activity, so it is created through the
        // activity instance; "[]" is an empty JSON array.
        lines.new UploadStopInfoListener().onSuccess("[]");
        assertFalse(lines.progressDialog.isShowing());
        assertEquals(lines.getString(R.string.error_for_network2), awaitDialogMessage());
    }

    @Test
    public void photographsAStopAndUploadsItOnWifi() throws Exception {
        // City index 1 shows up as 北京市 in the file name the backend stores.
        StopPhotoActivity photo = photographed(1, "1路");
        photo.findViewById(R.id.takephoto_send_btn).performClick();
        assertEquals(photo.getString(R.string.message_stop_photo_upload_success), awaitDialogMessage());

        // The backend names the upload line_city_timestamp.jpg with a 14-digit timestamp; exactly
        // one must exist.
        assertEquals(1, new File("target/backend-files/collector").list((dir, name) -> name.matches("1路_北京市_\\d{14}\\.jpg")).length);
    }

    @Test
    public void aPhotoKeptForLaterIsSubmittedFromMyCollections() throws Exception {
        StopPhotoActivity photo = photographed(2, "71路");
        // Saving keeps the photo locally and closes the screen instead of uploading.
        photo.findViewById(R.id.takephoto_save_btn).performClick();
        assertTrue(Host.runUntil(photo::isFinishing, 10000));

        MyCollectsActivity collects = Robolectric.buildActivity(MyCollectsActivity.class).setup().get();
        collects.findViewById(R.id.my_collects_photo).performClick();
        // The photo list lives in tab "tab1" of My Collections, which Robolectric does not start
        // on its own.
        MyStopPhotoActivity photos = startTab(collects, "tab1", MyStopPhotoActivity.class);
        ListView list = photos.findViewById(R.id.my_collect);
        // Child count rather than adapter count is awaited, since the row is read only once the
        // list has laid it out.
        assertTrue(Host.runUntil(() -> list.getChildCount() > 0, 10000));
        assertEquals("71路 未提交", row(list, 0, R.id.collect_info_item_name) + " " + row(list, 0, R.id.collect_info_item_status));
        // Edit mode is entered before select-all so the rows can be chosen; submitting is done
        // from the parent activity's button.
        photos.findViewById(R.id.edit_my_stop_photo_btn).performClick();
        photos.findViewById(R.id.my_stop_photo_select_all_check).performClick();
        collects.findViewById(R.id.my_collects_submit).performClick();
        assertEquals(photos.getString(R.string.message_stop_info_upload_success), awaitDialogMessage());
        assertEquals("已提交", row(list, 0, R.id.collect_info_item_status));
        // City index 2 maps to 上海市 in the stored name.
        assertEquals(1, new File("target/backend-files/collector").list((dir, name) -> name.startsWith("71路_上海市_")).length);
        // After a successful submit the local photo is gone from Config.imageDir.
        assertEquals(0, new File(Config.imageDir).list((dir, name) -> name.startsWith("71路")).length);
    }

    @Test
    public void myCollectionsListSubmitsAndRemovesTheSavedStops() throws Exception {
        // 西单 is uploaded without being saved, so it shows up in the list only as an already
        // submitted entry.
        await(l -> StopInfoManager.getInstance().uploadStopInfo(stop("西单", 1000, "1路"), l));
        StopInfoModel withLines = stop("王府井", 2000, "1路", "52路"), withoutLines = stop("天安门东", 3000);
        await(l -> StopInfoManager.getInstance().saveStopInfo(withLines, l));
        await(l -> StopInfoManager.getInstance().saveStopInfo(withoutLines, l));

        MyCollectsActivity collects = Robolectric.buildActivity(MyCollectsActivity.class).setup().get();
        MyStopInfoActivity stops = startTab(collects, "tab0", MyStopInfoActivity.class);
        ListView list = stops.findViewById(R.id.my_collect);
        // Both counts are awaited: the adapter must hold all three entries and the list must have
        // laid them out, because later steps use getChildAt.
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() >= 3 && list.getChildCount() >= 3, 10000));
        // saved() keeps only rows with status -1, so this lists the two locally saved stops in
        // list order, both unsent.
        assertEquals("[王府井 " + withLines.getTimeFormat() + " 未提交, 天安门东 " + withoutLines.getTimeFormat() + " 未提交]", saved(stops));
        assertEquals("西单", row(list, 2, R.id.collect_info_item_name));
        assertEquals("已提交", row(list, 2, R.id.collect_info_item_status));

        stops.findViewById(R.id.edit_my_stop_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Submit is off in edit mode until a row is chosen.
        assertFalse(collects.findViewById(R.id.my_collects_submit).isEnabled());
        // Row 0 is 王府井, the stop with lines.
        list.getChildAt(0).findViewById(R.id.collect_info_item_choose).performClick();
        collects.findViewById(R.id.my_collects_submit).performClick();
        assertEquals(stops.getString(R.string.message_stop_info_upload_success), awaitDialogMessage());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已提交", row(list, 0, R.id.collect_info_item_status));
        // Only 天安门东's file remains in the saved-stop folder after 王府井 is submitted.
        assertEquals(1, new File(Config.stopInfoDir).list().length);

        stops.findViewById(R.id.edit_my_stop_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The count is taken before removal so the wait below can expect exactly one fewer row.
        int rows = list.getAdapter().getCount();
        list.getChildAt(1).findViewById(R.id.collect_info_item_choose).performClick();
        collects.findViewById(R.id.my_collects_remove).performClick();
        // Removal asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The file is deleted and the list reloaded asynchronously, so both are polled.
        assertTrue(Host.runUntil(() -> new File(Config.stopInfoDir).list().length == 0, 10000));
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() == rows - 1 && !saved(stops).contains("天安门东"), 10000));
    }

    @Test
    public void sentSavedStopsAreSplitIntoRightRepeatAndWrong() throws Exception {
        StopInfoModel sent = stop("东单路口西", 4000);
        await(l -> StopInfoManager.getInstance().uploadStopInfo(sent, l));
        // The stop is uploaded first and then also saved locally, which makes it a repeat when
        // submitted again.
        await(l -> StopInfoManager.getInstance().saveStopInfo(sent, l));
        StopInfoModel fresh = stop("王府井", 5000, "1路");
        await(l -> StopInfoManager.getInstance().saveStopInfo(fresh, l));
        List<com.baidu.collector.model.CollectInfo> infos = new ArrayList<>();
        // The third name matches no saved file, so the manager cannot upload it.
        for (String name : new String[]{fresh.getUploadString(), sent.getUploadString(), "王府井_未定位_" + fresh.getTimeFormat()}) {
            com.baidu.collector.model.CollectInfo info = new com.baidu.collector.model.CollectInfo();
            info.fileName = name;
            infos.add(info);
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> split = (Map<String, Object>) await(l -> StopInfoManager.getInstance().uploadStopInfos(infos, Arrays.asList(4, 7, 9), l));
        assertEquals(Arrays.asList(4), split.get("right_uploaded"));
        assertEquals(Arrays.asList(7), split.get("repeat_uploaded"));
        assertEquals(Arrays.asList(9), split.get("wrong_uploaded"));
        // The fresh stop's file is removed after its upload, while the repeated stop's file stays.
        assertEquals("[" + sent.getFileName() + "]", Arrays.toString(new File(Config.stopInfoDir).list()));
    }

    /** The photo screen with a city and a line chosen (send and save off until a photo is taken), then back from the camera. */
    private static StopPhotoActivity photographed(int cityIndex, String line) throws Exception {
        StopPhotoActivity photo = Robolectric.buildActivity(StopPhotoActivity.class).setup().get();
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in order, so this latch counts down
        // only after every task the screen queued while opening has run.
        CountDownLatch opened = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(opened::countDown);
        assertTrue(opened.await(10, TimeUnit.SECONDS));
        // Idling then delivers those tasks' results on the main thread before the spinner is
        // touched.
        shadowOf(Looper.getMainLooper()).idle();
        Spinner city = photo.findViewById(R.id.takephoto_city_sn);
        city.setSelection(cityIndex);
        ((EditText) photo.findViewById(R.id.takephoto_line_name_et)).setText(line);
        shadowOf(Looper.getMainLooper()).idle();
        // Both buttons must stay off while no photo exists.
        assertFalse(photo.findViewById(R.id.takephoto_send_btn).isEnabled() || photo.findViewById(R.id.takephoto_save_btn).isEnabled());

        // The take-photo button starts a camera intent, which Robolectric records but never runs.
        photo.findViewById(R.id.takephoto_rep_btn).performClick();
        File taken = new File(Config.imageDir + "temp.jpg");
        taken.getParentFile().mkdirs();
        // Stands for the camera: a 320×240 black JPEG is written to the temp path the screen reads
        // after the camera returns.
        ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", taken);
        // Hands RESULT_OK back to the screen for the camera intent it started, as if the photo had
        // been taken.
        shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(Host.runUntil(() -> photo.findViewById(R.id.takephoto_send_btn).isEnabled(), 10000));
        return photo;
    }

    /** Robolectric's TabHost starts no tab activities: the tab's screen, started in the tab activity as TabHost does. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T startTab(MyCollectsActivity collects, String tag, Class<T> type) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(type);
        // The parent is set before setup so the child activity's getParent() is the collections
        // activity during its whole lifecycle.
        shadowOf(controller.get()).setParent(collects);
        T child = controller.setup().get();
        // LocalActivityRecord is a hidden nested class, so it is built by reflection with the tab
        // tag and an intent for the child screen.
        Object record = ReflectionHelpers.callConstructor(Class.forName("android.app.LocalActivityManager$LocalActivityRecord"),
                ClassParameter.from(String.class, tag), ClassParameter.from(Intent.class, new Intent(collects, type)));
        ReflectionHelpers.setField(record, "activity", child);
        ((Map<String, Object>) ReflectionHelpers.getField(collects.getLocalActivityManager(), "mActivities")).put(tag, record);
        return child;
    }

    private static StopInfoModel stop(String name, long time, String... lines) {
        StopInfoModel stop = new StopInfoModel();
        stop.stopName = name;
        stop.time = time;
        stop.location = new LocationModel();
        stop.location.latitude = LAT;
        stop.location.longitude = LNG;
        // With no lines given, passing_lines is an empty list, never null.
        stop.passing_lines = new ArrayList<>();
        for (String line : lines) {
            stop.passing_lines.add(new LineModel(line));
        }
        return stop;
    }

    /**
     * Parameters of the collection query the test sends: empty user id and name, the entry type,
     * and at most 20 entries.
     */
    private static Map<String, String> query(String type) {
        Map<String, String> query = new HashMap<>();
        query.put("userid", "");
        query.put("username", "");
        query.put("type", type);
        query.put("limit", "20");
        return query;
    }

    private static String saved(MyStopInfoActivity stops) {
        List<String> rows = new ArrayList<>();
        for (Map<String, Object> row : stops.stopInfos) {
            com.baidu.collector.model.CollectInfo info = (com.baidu.collector.model.CollectInfo) row.get("collectInfo");
            // Status -1 marks a locally saved, unsent stop; submitted rows are skipped.
            if (info.status == -1) {
                rows.add(info.stopName + " " + info.time + " " + info.strStatus);
            }
        }
        return rows.toString();
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static Object await(Consumer<TaskListener> call) throws Exception {
        // Slot 1 stays null until a callback arrives: true for onSuccess, false for onError; slot
        // 0 holds the success object.
        Object[] result = new Object[2];
        call.accept(new TaskListener() {
            public void onSuccess(Object object) {
                result[0] = object;
                result[1] = true;
            }

            public void onError(Object object) {
                result[1] = false;
            }
        });
        assertTrue(Host.runUntil(() -> result[1] != null, 10000));
        // An onError callback fails here instead of timing out.
        assertEquals(true, result[1]);
        return result[0];
    }

    private static String awaitDialogMessage() throws Exception {
        // ProgressDialog extends AlertDialog, so it is excluded; otherwise the upload's progress
        // dialog would be taken for the result message.
        assertTrue(Host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null, 10000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }
}

/*
 * Drives the "my tasks" page of a main activity hosted by Robolectric. Each test launches with
 * Host.launch and usually claims a task from the task list page through claim. It then backs out
 * of the collect page with leave and opens the user-task page from the bottom bar. The page's
 * private RecyclerViews are read by reflection, and rows are found by the prefix of their visible
 * title, so every check goes through what the list shows. Spinners and tabs change through select
 * and tab, and each is followed by a short wait so the list can reload before the next assertion.
 * Backend effects are checked as files under target/backend-files.
 */
package com.baidu.map.busrichman.basicwork.usertask.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.BRMMainPage;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusLineCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.MapNavigationPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.SWMCollectPage;
import com.baidu.map.busrichman.basicwork.database.SubwayDBHelper;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListController;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListPage;
import com.baidu.map.busrichman.framework.location.BRMLocationManager;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.zip.ZipFile;

/** Tab 2 "我的任务": view and filter, upload, re-collect / continue / give up, report a line error. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BRMUserTaskPageTest {
    @Test
    public void viewMyTasksFilterAndSearch() throws Exception {
        BRMMainActivity main = Host.launch("tester", false);
        BRMUserTaskPage page = openMyTasks(main);
        // mRecyclerView is the bus-task list. It has no accessor here, so it is read by
        // reflection.
        RecyclerView bus = (RecyclerView) field(page, "mRecyclerView");
        // Waiting for the first load means that every later change in the rows comes from a filter
        // and not from the initial fetch.
        assertTrue(Host.runUntil(() -> !titles(bus).isEmpty(), 5000));
        select(page, R.id.spinner_task_status, 1);
        select(page, R.id.spinner_verify_status, 1);
        assertTrue(Host.runUntil(() -> titles(bus).equals(Collections.singletonList("东单路口西")), 5000));
        // Putting the verify spinner back to position 0 leaves the task-type spinner as the only
        // new filter in the next two checks.
        select(page, R.id.spinner_verify_status, 0);
        select(page, R.id.spinner_task_type, 1);
        assertTrue(Host.runUntil(() -> !titles(bus).contains("东单路口西"), 2000));
        select(page, R.id.spinner_task_type, 0);
        // Position 1 of the type spinner hides the row and position 0 brings it back, so position
        // 0 applies no type filter here.
        assertTrue(Host.runUntil(() -> titles(bus).contains("东单路口西"), 2000));

        ((EditText) page.getView().findViewById(R.id.et_search)).setText("东单");
        // The status spinner is still at position 1. The search therefore narrows that filtered
        // list, and it matches because "东单" is the start of the title.
        assertTrue(Host.runUntil(() -> titles(bus).equals(Collections.singletonList("东单路口西")), 2000));
    }

    @Test
    public void uploadCollectedSubwayTask() throws Exception {
        BRMMainActivity main = Host.launch("t5uploader", false);
        // With subway set to true, claim switches the task list to its second tab and takes the
        // last subway task whose type is 2.
        BRMTaskModel claimed = claim(main, true, m -> m.subway.type == 2);
        assertNotNull(find(main, SWMCollectPage.class));
        leave(main);
        BRMUserTaskPage page = openMyTasks(main);
        // Tab 1 of the user-task page lists subway tasks in a separate RecyclerView,
        // mRecyclerView2.
        tab(page, 1);
        RecyclerView sw = (RecyclerView) field(page, "mRecyclerView2");
        String title = "天安门东 - A口;D口";
        assertTrue(Host.runUntil(() -> shows(sw, title), 5000));
        // Each row's tag holds its BRMTaskModel, which gives the subway id and station id needed
        // to reach the local data.
        BRMTaskModel task = (BRMTaskModel) row(sw, title).getTag();

        // What the collect page saves: each gate's kind, its photo and six photos of the roads around.
        String dir = BRMSDCardUtils.APP_SUBWAY_PATH + task.subway.id;
        // The task's files live in one folder, APP_SUBWAY_PATH plus the subway id. Its subway.db
        // is opened here for writing.
        SubwayDBHelper db = new SubwayDBHelper(dir + "/subway.db", main, task.subway);
        SWMCollectPage.SubwayStation station = new SWMCollectPage.SubwayStation();
        // This fills station, including gateList, from the database so the loop below can touch
        // every gate.
        db.findStationById(main, task.subway.id, task.subway.station_id, station);
        for (SWMCollectPage.SubwayStation.Gate gate : station.gateList) {
            gate.kind = 1;
            db.updateGateDb(gate);
            // Index 0 is the gate's own photo, stored with type 2, and indexes 1 to 6 are road
            // photos with type 12. For a gate with id g this writes g_0.jpg through g_6.jpg, each
            // with a different first byte.
            for (int k = 0; k < 7; k++) {
                File photo = new File(dir, gate.id + "_" + k + ".jpg");
                Files.write(photo.toPath(), new byte[]{(byte) k, 1, 2});
                db.insertintoPhotoDb(photo.getAbsolutePath(), gate.id, k == 0 ? 2 : 12);
            }
        }
        row(sw, title).findViewById(R.id.user_task_btn).performClick();

        // The upload gets up to 10 seconds, longer than the other waits in this class.
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("任务上传成功"), 10000));
        // The backend keeps the upload as task/<id>/<id>.zip, and the archive must hold the
        // database under the folder <id>/subway.db.
        try (ZipFile zip = new ZipFile("target/backend-files/task/" + claimed.subway.id + "/" + claimed.subway.id + ".zip")) {
            assertNotNull(zip.getEntry(claimed.subway.id + "/subway.db"));
        }
        // A successful upload removes the task's local folder.
        assertFalse(new File(dir).exists());
        // After the upload the task is listed under status position 1, with the progress text
        // "待审核".
        select(page, R.id.spinner_task_status, 1);
        assertTrue(Host.runUntil(() -> shows(sw, title), 5000));
        assertEquals("待审核", ((TextView) row(sw, title).findViewById(R.id.user_finish_task_proccess)).getText().toString());
    }

    @Test
    public void recollectRejectedTaskContinueItAndGiveUpAnother() throws Exception {
        BRMMainActivity main = Host.launch("tester", false);
        // The bus-station task is claimed only so that a second row exists to give up later. The
        // "52路" task used below is not claimed in this test.
        BRMTaskModel station = claim(main, false, m -> m.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION);
        leave(main);
        BRMUserTaskPage page = openMyTasks(main);
        RecyclerView bus = (RecyclerView) field(page, "mRecyclerView");
        // This wait is not asserted, because onRefresh on the next line reloads the list anyway.
        Host.runUntil(() -> !titles(bus).isEmpty(), 5000);
        page.onRefresh();
        select(page, R.id.spinner_task_status, 1);
        assertTrue(Host.runUntil(() -> titles(bus).contains("52路"), 10000));

        // The modify button takes the task off the status-1 list, as the next check waits for.
        row(bus, "52路").findViewById(R.id.user_modify_task_btn).performClick();
        assertTrue(Host.runUntil(() -> !titles(bus).contains("52路"), 5000));
        select(page, R.id.spinner_task_status, 0);
        // Under status position 0 the task comes back with a title that goes on past "52路" with
        // "(". The prefix "52路(" therefore matches only that row.
        assertTrue(Host.runUntil(() -> shows(bus, "52路(") && shows(bus, station.title), 5000));

        row(bus, station.title).findViewById(R.id.task_discard).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("放弃成功"), 5000));
        // Giving up removes only the discarded station row. The re-collected line stays listed.
        assertTrue(Host.runUntil(() -> !shows(bus, station.title) && shows(bus, "52路("), 5000));

        row(bus, "52路(").findViewById(R.id.item_content).performClick();
        assertTrue(Host.runUntil(() -> find(main, BusLineCollectPage.class) != null, 5000));
        // The collect page gets the continued task as the serializable argument "taskModel".
        // Reading it back shows which task and stops were resumed.
        BRMTaskModel continued = (BRMTaskModel) find(main, BusLineCollectPage.class).getArguments().getSerializable("taskModel");
        assertEquals("1005", continued.taskID);
        assertEquals(4, continued.stops.size());
    }

    @Test
    public void reportLineErrorOnMyTask() throws Exception {
        BRMMainActivity main = Host.launch("t5reporter", false);
        // This picks a bus-line task whose packId is 0.
        BRMTaskModel line = claim(main, false, m -> m.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS && m.packId == 0);
        leave(main);
        BRMUserTaskPage page = openMyTasks(main);
        RecyclerView bus = (RecyclerView) field(page, "mRecyclerView");
        assertTrue(Host.runUntil(() -> shows(bus, line.title), 5000));
        // The backend stores each submitted report as one entry in task/<taskID>/error. Counting
        // the entries before and after makes the check independent of earlier runs.
        File sent = new File("target/backend-files/task/" + line.taskID + "/error");
        // A missing folder counts as zero reports.
        int before = sent.exists() ? sent.list().length : 0;
        row(bus, line.title).findViewById(R.id.task_report).performClick();
        assertTrue(Host.runUntil(() -> find(main, TaskReportPage.class) != null, 3000));
        TaskReportPage report = find(main, TaskReportPage.class);

        ((RadioButton) report.getView().findViewById(R.id.radio_stop)).setChecked(true);
        RecyclerView photos = report.getView().findViewById(R.id.report_images);
        // The image list fills asynchronously. The first slot must exist before it can be tapped.
        Host.runUntil(() -> photos.getChildCount() > 0, 2000);
        photos.getChildAt(0).findViewById(R.id.image).performClick();
        // Tapping a slot opens a chooser dialog. Its gallery button starts a picker activity for a
        // result.
        ShadowDialog.getLatestDialog().findViewById(R.id.fromGallery).performClick();
        // The picker intent is captured so that the same request can be answered with a result.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        File picture = new File(main.getExternalFilesDir(null), "stop.png");
        // The four bytes are the start of the PNG signature, which is enough for a file that only
        // has to exist as a picked path.
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // The picked paths travel back under "picker_result" as a string list.
        Intent picked = new Intent().putStringArrayListExtra("picker_result", new ArrayList<>(Collections.singletonList(picture.getPath())));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked);

        report.getView().findViewById(R.id.btn_report_commit).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("提交成功"), 5000));
        assertTrue(Host.runUntil(() -> find(main, TaskReportPage.class) == null, 3000));
        // Exactly one new report file confirms a single submission.
        assertEquals(before + 1, sent.list().length);

        select(page, R.id.spinner_task_status, 1);
        assertTrue(Host.runUntil(() -> titles(bus).contains(line.title), 5000));
        // A reported task shows "审核中" under status position 1.
        assertEquals("审核中", ((TextView) row(bus, line.title).findViewById(R.id.user_finish_task_proccess)).getText().toString());
    }

    @Test
    public void navigatingBeforeALocationFixAsksToWait() throws Exception {
        BRMMainActivity main = Host.launch("t5navigator", false);
        BRMTaskModel line = claim(main, false, m -> m.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS && m.packId == 0);
        leave(main);
        BRMUserTaskPage page = openMyTasks(main);
        RecyclerView bus = (RecyclerView) field(page, "mRecyclerView");
        assertTrue(Host.runUntil(() -> shows(bus, line.title), 5000));
        // No fix yet, as right after the app starts.
        Field fix = BRMLocationManager.class.getDeclaredField("bd09Location");
        fix.setAccessible(true);
        // The current fix is kept so that the finally block can put it back for the code that runs
        // after this test.
        Object located = fix.get(null);
        fix.set(null, null);
        try {
            row(bus, line.title).findViewById(R.id.task_navigation).performClick();
            // The navigation click and its toast need a short time to run before the latest toast
            // is read.
            Host.runUntil(() -> false, 300);
            assertEquals("定位中，请稍后重试", ShadowToast.getTextOfLatestToast());
            // Without a fix the navigation page is never opened.
            assertNull(find(main, MapNavigationPage.class));
        } finally {
            fix.set(null, located);
        }
    }

    /** Claims the last matching task of tab 0's list as its "领取" button does past the real-name and training gates. */
    private static BRMTaskModel claim(BRMMainActivity main, boolean subway, Predicate<BRMTaskModel> match) throws Exception {
        // The task list is the main page's first tab and is already in the fragment list after
        // launch.
        BRMTaskListPage list = find(main, BRMTaskListPage.class);
        if (subway) {
            tab(list, 1);
        }
        // Each tab of the list page has its own controller field, so the subway flag selects which
        // one is read.
        BRMTaskListController controller = (BRMTaskListController) field(list, subway ? "mController2" : "mController");
        assertTrue(Host.runUntil(() -> !controller.getTasks().isEmpty(), 5000));
        // The index passed to onTaskClainClick refers to this list: getTasks for subway and
        // getData for bus.
        List<?> tasks = subway ? controller.getTasks() : controller.getData();
        // Walking from the end means the last matching task is claimed.
        for (int i = tasks.size() - 1; i >= 0; i--) {
            BRMTaskModel model = (BRMTaskModel) tasks.get(i);
            if (match.test(model)) {
                list.onTaskClainClick(i);
                // The claim runs asynchronously and then opens a collect page, so this waits
                // before returning.
                Host.runUntil(() -> false, 1500);
                return model;
            }
        }
        // If no task matches the predicate, the calling test fails.
        throw new AssertionError("no task to claim");
    }

    /** Back from a collect page, confirming the leave when it asks. */
    private static void leave(BRMMainActivity main) throws Exception {
        main.onBackPressed();
        Host.runUntil(() -> false, 300);
        // The latest alert dialog may be an old one from an earlier step. The isShowing check
        // makes sure only a dialog open now is confirmed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        if (confirm != null && confirm.isShowing()) {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    private static BRMUserTaskPage openMyTasks(BRMMainActivity main) throws Exception {
        Host.runUntil(() -> false, 500);
        // The my-tasks button is reached by position: child 2 of the bar's child 1. A change in
        // the bottom bar's layout breaks this lookup.
        BRMMainPage mainPage = find(main, BRMMainPage.class);
        ((ViewGroup) ((ViewGroup) mainPage.getView().findViewById(R.id.bottomBar)).getChildAt(1)).getChildAt(2).performClick();
        Host.runUntil(() -> false, 1500);
        return find(main, BRMUserTaskPage.class);
    }

    private static void tab(Fragment page, int index) throws Exception {
        // Clicking the tab's own view selects it the way a tap does, so the page's tab listener
        // runs.
        TabLayout tabs = page.getView().findViewById(R.id.top_tabLayout);
        ((View) tabs.getTabAt(index).view).performClick();
        Host.runUntil(() -> false, 300);
    }

    private static void select(Fragment page, int spinner, int index) throws Exception {
        ((Spinner) page.getView().findViewById(spinner)).setSelection(index);
        // The wait gives the selection callback and the list reload time to run.
        Host.runUntil(() -> false, 200);
    }

    /** The titles of the rows shown. */
    private static List<String> titles(RecyclerView list) {
        // getChildCount covers only rows that are laid out. Rows scrolled out of view are missing
        // from the result.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(title(list.getChildAt(i)));
        }
        // Rows without either title view give an empty string and are dropped.
        titles.removeIf(String::isEmpty);
        return titles;
    }

    private static String title(View row) {
        TextView title = row.findViewById(R.id.user_task_title);
        // Rows of unfinished and finished tasks use different title ids. The first one found wins.
        title = title != null ? title : row.findViewById(R.id.user_finish_task_title);
        return title == null ? "" : title.getText().toString();
    }

    private static boolean shows(RecyclerView list, String title) {
        // Matching is by prefix, so a title given here can stand for a longer shown title.
        return titles(list).stream().anyMatch(shown -> shown.startsWith(title));
    }

    /** The row whose title starts with the given text. */
    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title(list.getChildAt(i)).startsWith(title)) {
                return list.getChildAt(i);
            }
        }
        // Fails the test when no laid-out row starts with the text.
        throw new AssertionError("no row " + title);
    }

    private static <T extends Fragment> T find(BRMMainActivity main, Class<T> page) {
        return Host.findPage(main.getSupportFragmentManager().getFragments(), page);
    }

    /**
     * getDeclaredField looks only at the runtime class, so a field declared in a superclass is not
     * found.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}

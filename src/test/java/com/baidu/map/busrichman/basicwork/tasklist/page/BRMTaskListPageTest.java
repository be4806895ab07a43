/*
 * Exercises the task list page end to end inside a BRMMainActivity that Host.launch starts under a
 * named user: listing and filtering, map markers, claiming past the real-name and training gates,
 * detail fragments, banner guides and the first-run course. Helpers find views by id and read the
 * task models held by each tab's RecyclerView adapter, turning them into ids for comparison.
 * Expected values come from backend, which queries the app's own server with the current token.
 * settle advances the main looper after each click so posted work and fragment transactions run,
 * and quiet waits after each test for pending HTTP threads.
 */
package com.baidu.map.busrichman.basicwork.tasklist.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.BRMMainPage;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusLineCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.SWMCollectPage;
import com.baidu.map.busrichman.basicwork.database.BRMDataHelper;
import com.baidu.map.busrichman.basicwork.tasklist.adapter.BRMTaskListAdapter;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.userinfo.page.VerifyPage;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.storage.DefaultUrlProvider;
import com.baidu.map.busrichman.framework.storage.SP;
import com.baidu.map.busrichman.framework.storage.ShareStorage;
import com.baidu.map.busrichman.framework.utils.MapUtil;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BRMTaskListPageTest {
    /**
     * Matches a bus-station task that does not belong to a pack (packId 0).
     */
    private static final Predicate<BRMTaskModel> STATION = m -> m.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS_STATION && m.packId == 0;
    private static final String OPEN = "qt=issuing_task&page=0&pageSize=50";
    /**
     * The activity of the current test; launch sets it, and find and the back presses use it.
     */
    private BRMMainActivity main;

    @Test
    public void browsesTheTaskListAndFiltersIt() throws Exception {
        BRMTaskListPage page = launch("browser");
        RecyclerView bus = list(page, 0);
        // The first tab lists exactly the backend's first page, ordered by ascending distance by
        // default.
        assertEquals(backendIds(OPEN), sortedIds(models(bus)));
        assertTrue(sorted(models(bus), m -> m.mdistance));
        // Position 1 of the sort spinner must order the list by descending score. The check
        // negates mscore so the ascending sorted helper can be reused, and the set of ids must not
        // change.
        pick(page, R.id.spinner_sort_type, 1);
        assertTrue(Host.runUntil(() -> sorted(models(bus), m -> -m.mscore) && sortedIds(models(bus)).equals(backendIds(OPEN)), 5000));

        // Position 2 of spinner_task_priority narrows the list to type=2 stations, and position 1
        // of spinner_task_type then narrows it to priority A. After each step the ids must equal
        // the backend's answer for the same filters.
        pick(page, R.id.spinner_task_priority, 2);
        assertTrue(Host.runUntil(() -> models(bus).stream().allMatch(STATION), 5000));
        assertEquals(backendIds(OPEN + "&type=2"), sortedIds(models(bus)));
        pick(page, R.id.spinner_task_type, 1);
        assertTrue(Host.runUntil(() -> models(bus).stream().allMatch(m -> "A".equals(m.getTaskPriority())), 5000));
        assertEquals(backendIds(OPEN + "&type=2&priority_level=A"), sortedIds(models(bus)));
    }

    @Test
    public void showsTasksOnTheMapAndTheTappedTasksDetail() throws Exception {
        BRMTaskListPage page = launch("mapper");
        View root = page.getView();
        // The right title-bar button switches the page to its map view.
        root.findViewById(R.id.title_bar_right_layout).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.task_map).getVisibility());
        settle();
        MapView map = root.findViewById(R.id.task_mapview);
        // Fixes the zoom before any marker is tapped.
        map.getMap().setMapStatus(MapStatusUpdateFactory.zoomTo(15));
        TextView name = root.findViewById(R.id.tv_task_name);
        BRMTaskModel station = models(list(page, 0)).stream().filter(STATION).findFirst().get();
        BRMTaskModel pack = models(list(page, 0)).stream().filter(m -> m.packId != 0).findFirst().get();
        JSONArray children = backend("qt=pack_task_info&pack_id=" + pack.packId);
        // Picks the pack's first child if its type is 2, otherwise the second child.
        JSONObject child = children.getJSONObject(children.getJSONObject(0).getInt("type") == 2 ? 0 : 1);

        // Tapping a lone station marker opens the detail panel with the station's title and its
        // type label.
        tap(map, station.position_x, station.position_y);
        assertEquals(View.VISIBLE, root.findViewById(R.id.task_detail_rl).getVisibility());
        assertEquals(station.title, name.getText().toString());
        assertEquals("公交站", text(root, R.id.type_name));

        double x = child.getDouble("position_x"), y = child.getDouble("position_y");
        String childName = child.getString("name");
        tap(map, x, y);
        // Until the pack marker itself is tapped, tapping a child's position leaves the earlier
        // detail shown.
        assertEquals("a pack's tasks are hidden until it is tapped", station.title, name.getText().toString());
        tap(map, pack.position_x, pack.position_y);
        // After the pack is tapped, its children appear asynchronously. The child is therefore
        // tapped again on every pass of the loop until the panel shows its name.
        assertTrue(Host.runUntil(() -> {
            tap(map, x, y);
            return name.getText().toString().equals(childName);
        }, 5000));
    }

    @Test
    public void claimsABusLinePastTheRealNameAndTrainingGates() throws Exception {
        // Takes the last bus-line task in the list that is not part of a pack.
        RecyclerView bus = list(launch("claimer"), 0);
        String id = models(bus).stream().filter(m -> m.taskType == BRMTaskModel.TASK_TYPE.TYPE_BUS && m.packId == 0)
                .reduce((a, b) -> b).get().taskID;

        // The first claim goes through a confirmation dialog and ends on VerifyPage, where a name,
        // an id number and an account are filled in.
        row(bus, id).findViewById(R.id.task_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        settle();
        VerifyPage verify = find(VerifyPage.class);
        View form = verify.getView();
        ((EditText) form.findViewById(R.id.et_name)).setText("张三");
        ((EditText) form.findViewById(R.id.et_id)).setText("110101199003071234");
        ((EditText) form.findViewById(R.id.et_alipay_account)).setText("13800138000");
        form.findViewById(R.id.bt_commit).performClick();
        // Passing verification marks the account as real-name verified and closes the form.
        assertTrue(Host.runUntil(() -> BRMAccountModel.getInstance().isRealNameAuth() && !verify.isAdded(), 5000));

        // The list may reload after the gate, so the test waits for the task to return before
        // looking up its row again.
        Host.runUntil(() -> ids(models(bus)).contains(id), 5000);
        row(bus, id).findViewById(R.id.task_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        settle();
        // The second claim stops at the training gate: a BRMWebPage opens and the learning state
        // is recorded.
        assertTrue(find(BRMWebPage.class).isVisible());
        assertTrue(SP.getPublic().getLearningState());
        main.onBackPressed();
        settle();
        // Backing out of the guide brings up a dialog, and its OK button returns to the list.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        Host.runUntil(() -> ids(models(bus)).contains(id), 5000);
        row(bus, id).findViewById(R.id.task_btn).performClick();
        // The third claim passes both gates and opens the collection page.
        assertTrue(Host.runUntil(() -> find(BusLineCollectPage.class) != null, 5000));
        // A claimed task leaves the list and the backend's open query, shows up in my_task with
        // status 1, and is saved in the local database under the user's md5 uid.
        assertFalse(ids(models(bus)).contains(id));
        assertFalse(backendIds(OPEN).contains(id));
        assertTrue(backendIds("qt=my_task&status=1").contains(id));
        BRMDataHelper db = new BRMDataHelper(main);
        assertTrue(ids(db.allTask(BRMAccountModel.getInstance().getUidMd5())).contains(id));
        db.close();
    }

    @Test
    public void showsATasksDetailBeforeClaimingIt() throws Exception {
        BRMTaskListPage page = launch("detailer");
        // The last station in the first tab that is not part of a pack.
        BRMTaskModel station = models(list(page, 0)).stream().filter(STATION).reduce((a, b) -> b).get();
        row(list(page, 0), station.taskID).performClick();
        settle();
        BusStationDetailFragment stationDetail = find(BusStationDetailFragment.class);
        View shown = stationDetail.getView();
        assertEquals(station.title, text(shown, R.id.tv_task_name));
        assertEquals(station.via_line, text(shown, R.id.line_name));
        // The price line must read the same as the text of the model's getGiftDesc.
        assertEquals(station.getGiftDesc().toString(), text(shown, R.id.tv_task_price));
        shown.findViewById(R.id.map_back_layout).performClick();
        settle();
        // The back layout must remove the detail fragment.
        assertFalse(stationDetail.isAdded());

        RecyclerView subway = subwayTab(page);
        // The subway tab's list arrives after the tab is opened, so the test waits for task 3004
        // to appear.
        assertTrue(Host.runUntil(() -> ids(models(subway)).contains("3004"), 5000));
        row(subway, "3004").performClick();
        settle();
        shown = find(SubwayDetailFragment.class).getView();
        assertEquals("人民广场", text(shown, R.id.tv_task_name));
        assertEquals("地铁1号线;地铁2号线", text(shown, R.id.line_name));
        assertEquals("地铁综合", text(shown, R.id.task_type_name));
        assertEquals("共4.5元/45积分", text(shown, R.id.tv_task_price));
        // Collecting from the subway detail claims the task: SWMCollectPage opens, and the backend
        // lists 3004 under page_type 3 and status 1.
        shown.findViewById(R.id.ll_collect_view_collect).performClick();
        assertTrue(Host.runUntil(() -> find(SWMCollectPage.class) != null, 5000));
        assertTrue(backendIds("qt=my_task&page_type=3&status=1").contains("3004"));
    }

    @Test
    public void opensTheGuidesFromTheBanner() throws Exception {
        ViewPager banner = launch("reader").getView().findViewById(R.id.task_list_header_view_pager);
        // Each slide pairs the title expected on the web page with the URL it must load.
        String[][] slides = {{"App我要上报", BRMUrlDefine.USER_DOC}, {"邀您入群", BRMUrlDefine.GROUP_DOC}};
        int[] images = {R.drawable.main_guide_0, R.drawable.main_guide_qun};
        for (int i = 0; i < slides.length; i++) {
            // The pager is set to index i + 2. The child to click is then chosen by the drawable
            // it was created from, not by its position among the pager's children.
            banner.setCurrentItem(i + 2, false);
            settle();
            for (int c = 0; c < banner.getChildCount(); c++) {
                if (shadowOf(((ImageView) banner.getChildAt(c)).getDrawable()).getCreatedFromResId() == images[i]) {
                    banner.getChildAt(c).performClick();
                }
            }
            settle();
            BRMWebPage web = find(BRMWebPage.class);
            assertEquals(slides[i][0], text(web.getView(), R.id.title_bar_title));
            // The web page's WebView is expected as its second child, and the URL it last loaded
            // must be the guide's.
            assertEquals(slides[i][1], shadowOf((WebView) ((ViewGroup) web.getView()).getChildAt(1)).getLastLoadedUrl());
            main.onBackPressed();
            settle();
            assertFalse(web.isAdded());
        }
    }

    @Test
    public void showsTheFirstRunCourseOnce() throws Exception {
        launch("newcomer");
        // For this user the course flag is already set at launch, so no course page is shown.
        assertTrue(SP.getPublic().getCourseState());
        assertNull(find(NewCoursePage.class));
        // Once the flag is cleared, switching to the second bottom tab and back opens the course.
        SP.getPublic().put(ShareStorage.SP_KEY_NEWCOURSE, false);
        // The bottom bar's second child holds the tab buttons.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) find(BRMMainPage.class).getView().findViewById(R.id.bottomBar)).getChildAt(1);
        tabs.getChildAt(1).performClick();
        tabs.getChildAt(0).performClick();
        settle();
        NewCoursePage course = find(NewCoursePage.class);
        ViewPager images = course.getView().findViewById(R.id.view_group);
        // The course stays added while the pager moves through indexes 1 to 7, and reaching index
        // 8 closes it.
        for (int i = 1; i <= 8; i++) {
            assertTrue(course.isAdded());
            images.setCurrentItem(i);
            settle();
        }
        assertFalse(course.isAdded());
        tabs.getChildAt(1).performClick();
        tabs.getChildAt(0).performClick();
        settle();
        // After the course has been run through, switching tabs no longer opens it.
        assertNull(find(NewCoursePage.class));
    }

    @After
    public void quiet() throws Exception {
        awaitAnswers();
    }

    /** Lets the app's pending answers arrive before the next test starts a fresh app. */
    public static void awaitAnswers() throws Exception {
        // Waits up to 5 s until no live thread has a stack frame from a com.loopj class; threads
        // with empty stacks are ignored. The result is not asserted, so a timeout only ends the
        // wait.
        Host.runUntil(() -> Thread.getAllStackTraces().values().stream()
                .noneMatch(t -> t.length > 0 && Arrays.stream(t).anyMatch(f -> f.getClassName().startsWith("com.loopj"))), 5000);
    }

    private BRMTaskListPage launch(String user) throws Exception {
        main = Host.launch(user, false);
        BRMTaskListPage page = find(BRMTaskListPage.class);
        // Waits up to 5 s for the first tab to fill; a timeout here is not an error.
        Host.runUntil(() -> !models(list(page, 0)).isEmpty(), 5000);
        return page;
    }

    private <T extends Fragment> T find(Class<T> pageClass) {
        return Host.findPage(main.getSupportFragmentManager().getFragments(), pageClass);
    }

    private static RecyclerView subwayTab(BRMTaskListPage page) {
        ((ViewGroup) ((ViewGroup) page.getView().findViewById(R.id.top_tabLayout)).getChildAt(0)).getChildAt(1).performClick();
        return list(page, 1);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, String id) {
        // Scrolls to the row and lets layout run so its view holder exists; an id that is not in
        // the list gives position -1.
        int position = ids(models(list)).indexOf(id);
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Pans the map to these Mercator coordinates and taps the marker drawn there. */
    private static void tap(MapView map, double x, double y) {
        // The coordinates are Mercator x/y, so the LatLng is built with y first and converted by
        // MapUtil.MCTOLL before panning.
        LatLng position = MapUtil.MCTOLL(new LatLng(y, x));
        map.getMap().setMapStatus(MapStatusUpdateFactory.newLatLng(position));
        Point at = map.getMap().getProjection().toScreenLocation(position);
        // The down and up events, 10 ms apart, land 12 pixels above the projected point and form
        // one tap.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at.x, at.y - 12, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, at.x, at.y - 12, 0));
        settle();
    }

    private static JSONArray backend(String query) throws Exception {
        // Queries the server the app uses and appends the current token, so the answers belong to
        // the signed-in user.
        String url = DefaultUrlProvider.getMainUrl() + "?" + query + "&token=" + BRMAccountModel.getInstance().getToken();
        try (InputStream in = new URL(url).openStream()) {
            // Only the content array of the reply is read.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("content");
        }
    }

    /** The ids (sorted) of the tasks the backend lists for this query. */
    public static List<String> backendIds(String query) throws Exception {
        JSONArray rows = backend(query);
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            ids.add(rows.getJSONObject(i).getString("id"));
        }
        Collections.sort(ids);
        return ids;
    }

    private static List<String> ids(List<BRMTaskModel> models) {
        List<String> ids = new ArrayList<>();
        for (BRMTaskModel m : models) {
            // Subway tasks are identified by their subway's id, all other tasks by taskID.
            ids.add(m.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY ? m.subway.id : m.taskID);
        }
        return ids;
    }

    private static List<String> sortedIds(List<BRMTaskModel> models) {
        List<String> ids = ids(models);
        Collections.sort(ids);
        return ids;
    }

    /**
     * True when the key never decreases along the list; empty and one-element lists pass.
     */
    private static boolean sorted(List<BRMTaskModel> models, ToIntFunction<BRMTaskModel> key) {
        for (int i = 1; i < models.size(); i++) {
            if (key.applyAsInt(models.get(i - 1)) > key.applyAsInt(models.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static void pick(BRMTaskListPage page, int spinnerId, int position) {
        ((Spinner) page.getView().findViewById(spinnerId)).setSelection(position);
        settle();
    }

    private static RecyclerView list(BRMTaskListPage page, int tab) {
        // view_group holds one child per tab, and each child has its own task_list_recyclerview.
        return ((ViewGroup) page.getView().findViewById(R.id.view_group)).getChildAt(tab).findViewById(R.id.task_list_recyclerview);
    }

    private static List<BRMTaskModel> models(RecyclerView list) {
        return ((BRMTaskListAdapter) list.getAdapter()).getmData();
    }

    private static void settle() {
        // Runs the main-looper tasks that fall due within the next 200 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}

/*
 * Runs the activity detail page end to end and holds helpers the other activity page tests reuse.
 * openActivities logs in, stores encrypted real-name data on the server and switches to the
 * activities tab. openActivity taps a card by title, selectTab clicks a tab and then idles, and
 * findRow finds an attached row by title prefix and kind label. api sends a raw query to the app's
 * configured server with the current token. The test checks the overview, the my-tasks tab and its
 * list, the ranking pane and the map toggle, then claims a station and confirms it through
 * qt=my_task.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.BRMMainPage;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusStationCollectPage;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.utils.AES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityDetailPageTest {

    @Test
    public void viewActivityDetailProgressRankingAndClaimAStationInIt() throws Exception {
        BRMMainActivity main = openActivities("tester");
        ActivityDetailPage detail = openActivity(main, "北京春季采集奖金池");
        View view = detail.getView();
        // Polls because the bonus text appears only after the detail data has loaded.
        assertTrue(Host.runUntil(() -> "5000 积分".contentEquals(((TextView) view.findViewById(R.id.activity_bonus_points)).getText()), 5000));
        assertEquals("北京市", ((TextView) view.findViewById(R.id.activity_city)).getText().toString());

        selectTab(view, 2);
        TextView passed = view.findViewById(R.id.my_task_pass);
        assertTrue(Host.runUntil(() -> "1".contentEquals(passed.getText()), 5000));
        // The my_tasks view is looked up from the window root rather than from the detail view.
        passed.getRootView().findViewById(R.id.my_tasks).performClick();
        Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), ActivityMyTasksPage.class) != null, 3000);
        ActivityMyTasksPage mine = Host.findPage(main.getSupportFragmentManager().getFragments(), ActivityMyTasksPage.class);
        RecyclerView myRows = mine.getView().findViewById(R.id.activity_my_task_rv);
        assertTrue(Host.runUntil(() -> findRow(myRows, "东单路口西", "公交站") != null, 5000));
        mine.getView().findViewById(R.id.title_bar_back).performClick();
        // Waits for the detail page to be visible again before switching tabs, so the later clicks
        // reach it.
        Host.runUntil(() -> detail.isVisible(), 3000);

        selectTab(view, 3);
        ViewAnimator ranking = view.getRootView().findViewById(R.id.va_page4);
        assertEquals(1, ranking.getDisplayedChild());

        selectTab(view, 1);
        // The first click switches to the map, and the second switches back so the task list can
        // be searched.
        view.findViewById(R.id.title_bar_right_layout).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.rv_map).getVisibility());
        view.findViewById(R.id.title_bar_right_layout).performClick();
        RecyclerView tasks = view.getRootView().findViewById(R.id.task_list_recyclerview);
        // A one-element array lets the lambda store the row it finds, since a captured local must
        // be effectively final.
        View[] row = new View[1];
        assertTrue(Host.runUntil(() -> (row[0] = findRow(tasks, "王府井", "公交站")) != null, 5000));
        row[0].findViewById(R.id.task_btn).performClick();
        assertTrue(Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), BusStationCollectPage.class) != null, 5000));
        // The claim must be recorded on the server: task 2002 appears in the qt=my_task reply.
        assertTrue(api("qt=my_task").contains("\"id\":\"2002\""));
    }

    /** Launches the app as {@code user} with real-name data on the server, and opens the activities tab. */
    static BRMMainActivity openActivities(String user) throws Exception {
        BRMMainActivity main = Host.launch(user, false);
        // The name, ID number and account are each sent through enc, which encrypts and then
        // URL-encodes them, with method=PUT.
        api("qt=operate_user_info&method=PUT&name=" + enc("张三") + "&idCard=" + enc("110101199001011234") + "&alipay=" + enc("zs@example.com"));
        BRMAccountModel.getInstance().getIdAuthStatus();
        // The result of runUntil is ignored, so a slow auth check does not fail here but shows up
        // in a later step.
        Host.runUntil(() -> BRMAccountModel.getInstance().isRealNameAuth(), 5000);
        BRMMainPage mainPage = Host.findPage(main.getSupportFragmentManager().getFragments(), BRMMainPage.class);
        ((ViewGroup) ((ViewGroup) mainPage.getView().findViewById(R.id.bottomBar)).getChildAt(1)).getChildAt(1).performClick();
        return main;
    }

    static ActivityDetailPage openActivity(BRMMainActivity main, String title) throws Exception {
        TaskActivityPage page = Host.findPage(main.getSupportFragmentManager().getFragments(), TaskActivityPage.class);
        RecyclerView list = page.getView().findViewById(R.id.task_activity_list);
        View[] card = new View[1];
        // A null kind makes findRow match activity cards by task_activity_title.
        assertTrue(Host.runUntil(() -> (card[0] = findRow(list, title, null)) != null, 5000));
        card[0].performClick();
        // If the page never appears, findPage may return null and the caller fails on its first
        // use.
        Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), ActivityDetailPage.class) != null, 3000);
        return Host.findPage(main.getSupportFragmentManager().getFragments(), ActivityDetailPage.class);
    }

    static void selectTab(View detail, int index) throws Exception {
        // Child 0 of the tab layout holds one child per tab, counted from 0, so index 2 is the
        // third tab.
        ViewGroup strip = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.activity_detail_tabLayout)).getChildAt(0);
        strip.getChildAt(index).performClick();
        // The condition never holds, so this only runs the app for 300 ms and lets the tab switch
        // settle.
        Host.runUntil(() -> false, 300);
    }

    /** The row whose title (task or activity) starts with {@code title} and whose kind label is {@code kind}. */
    static View findRow(RecyclerView rows, String title, String kind) {
        // Scans only the rows currently attached to the RecyclerView, not every adapter item, so
        // an off-screen task is not found.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            TextView name = row.findViewById(kind == null ? R.id.task_activity_title : R.id.task_title);
            TextView type = row.findViewById(R.id.type_string);
            // Uses a prefix match, so searching for 1路 would also accept a row titled 10路. When
            // kind is given, the row must also have a type_string label equal to it.
            if (name != null && name.getText().toString().startsWith(title) && (kind == null || type != null && kind.contentEquals(type.getText()))) {
                return row;
            }
        }
        return null;
    }

    static String api(String query) throws Exception {
        // The base URL comes from the publicSP preferences under mainurl, with an empty default.
        String url = RuntimeEnvironment.getApplication().getSharedPreferences("publicSP", 0).getString("mainurl", "");
        try (InputStream in = new URL(url + "?" + query + "&token=" + BRMAccountModel.getInstance().getToken()).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads until read returns -1 and then decodes the collected bytes as UTF-8.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static String enc(String text) throws Exception {
        // The encrypted text is URL-encoded so it survives as a query parameter value.
        return URLEncoder.encode(AES.encryptString(text), "UTF-8");
    }
}

/*
 * Opens the search page from the task list and compares its result rows with ids fetched straight
 * from the backend, in two searches. The first searches by task name; its expected set joins the
 * plain search query with the same query plus page_type=3. The second clears the box, taps the
 * type toggle so the hint switches to pack names, and searches with search_type=1. Both sides are
 * sorted before comparing, so only membership counts. The ids helper idles the main looper before
 * reading the adapter, so pending UI work is applied first.
 */
package com.baidu.map.busrichman.basicwork.searchtask.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.searchtask.adapter.BRMSearchTaskAdapter;
import com.baidu.map.busrichman.basicwork.searchtask.view.BRMSearchBar;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListPage;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListPageTest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BRMSearchTaskPageTest {

    @Test
    public void searchesTasksByNameAndByPack() throws Exception {
        BRMMainActivity main = Host.launch("searcher", false);
        Host.findPage(main.getSupportFragmentManager().getFragments(), BRMTaskListPage.class).getView()
                .findViewById(R.id.search_rl).performClick();
        // Idles the main looper so the click's page transition has run before the search page is
        // looked up.
        settle();
        BRMSearchTaskPage page = Host.findPage(main.getSupportFragmentManager().getFragments(), BRMSearchTaskPage.class);
        View root = page.getView();
        RecyclerView results = root.findViewById(R.id.search_task_recyclerview);
        BRMSearchBar bar = root.findViewById(R.id.search_task_search_bar);

        // The keyword is non-ASCII, so it is URL-encoded as UTF-8 before it goes into the first
        // page of up to 50 results.
        String keyword = "人民广场", query = "qt=search_task&page=0&pageSize=50&keyword=" + URLEncoder.encode(keyword, "UTF-8");
        List<String> expected = BRMTaskListPageTest.backendIds(query);
        // The expected rows are both backend answers joined and then sorted, to match the sorted
        // output of ids.
        expected.addAll(BRMTaskListPageTest.backendIds(query + "&page_type=3"));
        Collections.sort(expected);
        bar.mSearchView.setQuery(keyword, false);
        assertEquals(View.GONE, root.findViewById(R.id.serach_type_rl).getVisibility());
        root.findViewById(R.id.search_bar_search_btn).performClick();
        // The !expected.isEmpty() guard stops the check passing trivially when the backend returns
        // nothing and the list is still empty.
        assertTrue(Host.runUntil(() -> !expected.isEmpty() && ids(results).equals(expected), 5000));

        // The box is cleared before the type toggle is tapped, so the hint can be checked.
        bar.mSearchView.setQuery("", false);
        root.findViewById(R.id.type_group).performClick();
        assertEquals("搜索任务包名称", bar.mSearchView.getQueryHint().toString());
        bar.mSearchView.setQuery("前门", false);
        root.findViewById(R.id.search_bar_search_btn).performClick();
        List<String> packs = BRMTaskListPageTest.backendIds("qt=search_task&page=0&pageSize=50&search_type=1&keyword=" + URLEncoder.encode("前门", "UTF-8"));
        assertTrue(Host.runUntil(() -> !packs.isEmpty() && ids(results).equals(packs), 5000));
    }

    /**
     * Calls awaitAnswers from BRMTaskListPageTest after each test, the same helper that class
     * provides.
     */
    @After
    public void quiet() throws Exception {
        BRMTaskListPageTest.awaitAnswers();
    }

    /**
     * Subway rows are keyed by subway.id and every other row by taskID. The list is sorted so row
     * order on screen does not matter.
     */
    private static List<String> ids(RecyclerView results) {
        settle();
        List<String> ids = new ArrayList<>();
        for (BRMTaskModel m : ((BRMSearchTaskAdapter) results.getAdapter()).getmData()) {
            ids.add(m.taskType == BRMTaskModel.TASK_TYPE.TYPE_SUBWAY ? m.subway.id : m.taskID);
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Advances Robolectric's paused main looper by 200 ms, which runs tasks posted or delayed
     * within that time.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
}

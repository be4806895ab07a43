/*
 * Covers two flows through one activity's task search page, which openSearch reaches. The first
 * searches for a line, checks that an unmatched keyword empties the list and that searching again
 * brings the line back, then taps claim. The dialog that follows leads to a web page; after going
 * back and confirming a second dialog, the claim is tapped again, opens the line collection page
 * and leaves task 1001 in qt=my_task. The second flow opens a station row's detail page and starts
 * collecting from there.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.page;

import static com.baidu.map.busrichman.basicwork.taskactivities.page.ActivityDetailPageTest.api;
import static com.baidu.map.busrichman.basicwork.taskactivities.page.ActivityDetailPageTest.findRow;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusLineCollectPage;
import com.baidu.map.busrichman.basicwork.collectdata.page.BusStationCollectPage;
import com.baidu.map.busrichman.basicwork.searchtask.view.BRMSearchBar;
import com.baidu.map.busrichman.basicwork.tasklist.page.BusStationDetailFragment;
import com.baidu.map.busrichman.framework.page.BRMWebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityTaskSearchPageTest {

    @Test
    public void searchTasksInActivityLearnTheRulesAndClaimALine() throws Exception {
        BRMMainActivity main = ActivityDetailPageTest.openActivities("tester");
        View search = openSearch(main);
        SearchView keyword = ((BRMSearchBar) search.findViewById(R.id.search_task_search_bar)).mSearchView;
        // Passing true to setQuery submits the search at once, with no button click.
        keyword.setQuery("1路", true);
        RecyclerView rows = search.findViewById(R.id.search_task_recyclerview);
        View[] row = new View[1];
        assertTrue(Host.runUntil(() -> findRow(rows, "1路", "公交线") != null, 5000));
        keyword.setQuery("颐和园", true);
        // A keyword that matches no task in this activity must leave zero adapter items.
        assertTrue(Host.runUntil(() -> rows.getAdapter().getItemCount() == 0, 5000));
        keyword.setQuery("1路", true);
        assertTrue(Host.runUntil(() -> (row[0] = findRow(rows, "1路", "公交线")) != null, 5000));

        // The first tap opens a dialog, and its btn_enter leads to a web page.
        row[0].findViewById(R.id.task_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        assertTrue(Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), BRMWebPage.class) != null, 3000));
        main.onBackPressed();
        // Polls until the latest dialog has btn_ok, since right after going back the latest dialog
        // can still be the earlier one.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok) != null, 3000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

        // The row is found again instead of reusing row[0], because the list may have been rebound
        // while the test was away.
        assertTrue(Host.runUntil(() -> (row[0] = findRow(rows, "1路", "公交线")) != null, 3000));
        row[0].findViewById(R.id.task_btn).performClick();
        assertTrue(Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), BusLineCollectPage.class) != null, 5000));
        // The claim must be recorded on the server, with 1001 in the qt=my_task reply.
        assertTrue(api("qt=my_task").contains("\"id\":\"1001\""));
    }

    @Test
    public void aStationOpenedFromTheActivitySearchCanBeClaimedOnItsDetailPage() throws Exception {
        BRMMainActivity main = ActivityDetailPageTest.openActivities("tester");
        View search = openSearch(main);
        ((BRMSearchBar) search.findViewById(R.id.search_task_search_bar)).mSearchView.setQuery("王府井", true);
        RecyclerView rows = search.findViewById(R.id.search_task_recyclerview);
        View[] row = new View[1];
        assertTrue(Host.runUntil(() -> (row[0] = findRow(rows, "王府井", "公交站")) != null, 5000));

        // Tapping the row itself, not its task_btn, opens the station's detail page.
        row[0].performClick();
        assertTrue(Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), BusStationDetailFragment.class) != null, 3000));
        Host.findPage(main.getSupportFragmentManager().getFragments(), BusStationDetailFragment.class)
                .getView().findViewById(R.id.ll_collect_view_collect).performClick();
        assertTrue(Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), BusStationCollectPage.class) != null, 5000));
    }

    /** The search page of the activity "北京春季采集奖金池", opened from its task tab. */
    private static View openSearch(BRMMainActivity main) throws Exception {
        // Waits for the activity name so the detail page has loaded before the test switches to
        // the second tab and taps search.
        ActivityDetailPage detail = ActivityDetailPageTest.openActivity(main, "北京春季采集奖金池");
        TextView name = detail.getView().findViewById(R.id.activity_name);
        assertTrue(Host.runUntil(() -> "北京春季采集奖金池".contentEquals(name.getText()), 5000));
        ActivityDetailPageTest.selectTab(detail.getView(), 1);
        detail.getView().findViewById(R.id.search_rl).performClick();
        Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), ActivityTaskSearchPage.class) != null, 3000);
        return Host.findPage(main.getSupportFragmentManager().getFragments(), ActivityTaskSearchPage.class).getView();
    }
}

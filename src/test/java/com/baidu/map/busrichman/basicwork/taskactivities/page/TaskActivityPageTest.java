/*
 * Opens the activities tab and checks the list: four children, the three named activities, and a
 * visible ll_end in the fourth child. Each status tab must filter the list to two children, with
 * the named activity showing that tab's status label. The selected tab's text colour must also
 * differ from the pixel drawn behind it, measured by colorBehind, so the label can be seen.
 * Tapping the all tab brings back four children.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.page;

import static com.baidu.map.busrichman.basicwork.taskactivities.page.ActivityDetailPageTest.findRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.BRMMainPage;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TaskActivityPageTest {

    private static final String SPRING = "北京春季采集奖金池", WINTER = "北京冬季采集奖金池", SUMMER = "上海夏季采集奖金池";

    @Test
    public void browseActivitiesAndFilterThemByStatus() throws Exception {
        BRMMainActivity main = Host.launch("tester", false);
        BRMMainPage mainPage = Host.findPage(main.getSupportFragmentManager().getFragments(), BRMMainPage.class);
        ((ViewGroup) ((ViewGroup) mainPage.getView().findViewById(R.id.bottomBar)).getChildAt(1)).getChildAt(1).performClick();
        View page = Host.findPage(main.getSupportFragmentManager().getFragments(), TaskActivityPage.class).getView();
        RecyclerView list = page.findViewById(R.id.task_activity_list);
        assertTrue(Host.runUntil(() -> list.getChildCount() == 4, 5000));
        assertNotNull(findRow(list, SPRING, null));
        assertNotNull(findRow(list, WINTER, null));
        assertNotNull(findRow(list, SUMMER, null));
        assertEquals(View.VISIBLE, list.getChildAt(3).findViewById(R.id.ll_end).getVisibility());

        // Each row holds the tab's view id as a string, the activity expected under that tab and
        // its status label. The id is parsed back just below so all three fit in one String array.
        String[][] tabs = {{"" + R.id.tab_ongoing_activities, SPRING, "进行中"}, {"" + R.id.tab_not_started_activities, SUMMER, "未开始"},
                {"" + R.id.tab_finished_activities, WINTER, "已结束"}};
        for (String[] tab : tabs) {
            TextView label = page.findViewById(Integer.parseInt(tab[0]));
            label.performClick();
            // The condition never holds, so this only idles 200 ms for the filter to apply.
            Host.runUntil(() -> false, 200);
            assertEquals(2, list.getChildCount());
            assertEquals(tab[2], ((TextView) findRow(list, tab[1], null).findViewById(R.id.task_activity_status)).getText().toString());
            // Compares the label's text colour with the drawn pixel, so text the same colour as
            // its background fails.
            assertNotEquals("the selected tab's label must show", label.getCurrentTextColor(), colorBehind(main, label));
        }
        page.findViewById(R.id.tab_all_activities).performClick();
        Host.runUntil(() -> false, 200);
        assertEquals(4, list.getChildCount());
    }

    /** The colour the user sees at the left inside edge of the view, with its parents drawn under it. */
    private static int colorBehind(BRMMainActivity main, View view) {
        // Draws the whole decor view into a bitmap, which depends on the class's NATIVE graphics
        // mode producing real pixels.
        View decor = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Samples a tenth of the width in and halfway down. For a 100 by 40 view at window
        // position (20, 300), it reads pixel (30, 320).
        return screen.getPixel(at[0] + view.getWidth() / 10, at[1] + view.getHeight() / 2);
    }
}

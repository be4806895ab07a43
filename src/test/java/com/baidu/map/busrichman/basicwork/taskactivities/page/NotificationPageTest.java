/*
 * Follows the message entry on the main page through a read. Its background drawable is message2
 * while there are unread messages; tapping it opens a list with two notifications, and tapping the
 * first opens that activity's detail page. After two back presses the main page is visible again
 * and the entry shows message. icon reads the resource id a background was created from through
 * Robolectric's drawable shadow.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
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
public class NotificationPageTest {

    @Test
    public void readMessagesClearsTheUnreadMarkAndOpensTheActivity() throws Exception {
        BRMMainActivity main = Host.launch("tester", false);
        BRMMainPage mainPage = Host.findPage(main.getSupportFragmentManager().getFragments(), BRMMainPage.class);
        View message = mainPage.getView().findViewById(R.id.btn_message);
        // Polls because the unread state arrives only after the app's request returns.
        assertTrue(Host.runUntil(() -> icon(message) == R.drawable.message2, 5000));

        message.performClick();
        Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), NotificationPage.class) != null, 3000);
        NotificationPage page = Host.findPage(main.getSupportFragmentManager().getFragments(), NotificationPage.class);
        RecyclerView list = page.getView().findViewById(R.id.notification_list);
        // The list must have exactly two children before their texts are read.
        assertTrue(Host.runUntil(() -> list.getChildCount() == 2, 5000));
        View first = list.getChildAt(0);
        assertEquals("北京春季采集奖金池开始了", ((TextView) first.findViewById(R.id.notification_title)).getText().toString());
        // The content is trimmed before comparing, so surrounding whitespace does not matter.
        assertEquals("完成活动任务，瓜分 5000 积分", ((TextView) first.findViewById(R.id.notification_content)).getText().toString().trim());
        assertEquals("采集规范更新", ((TextView) list.getChildAt(1).findViewById(R.id.notification_title)).getText().toString());

        first.performClick();
        Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), ActivityDetailPage.class) != null, 3000);
        TextView name = Host.findPage(main.getSupportFragmentManager().getFragments(), ActivityDetailPage.class).getView().findViewById(R.id.activity_name);
        assertTrue(Host.runUntil(() -> "北京春季采集奖金池".contentEquals(name.getText()), 5000));

        // The first back closes the detail page and the second closes the notification list.
        main.onBackPressed();
        main.onBackPressed();
        // The main page must be visible and the unread mark cleared at the same time.
        assertTrue(Host.runUntil(() -> mainPage.isVisible() && icon(message) == R.drawable.message, 5000));
    }

    private static int icon(View view) {
        // Returns 0 when there is no background; Android resource ids are never 0, so the caller
        // keeps polling.
        return view.getBackground() == null ? 0 : shadowOf(view.getBackground()).getCreatedFromResId();
    }
}

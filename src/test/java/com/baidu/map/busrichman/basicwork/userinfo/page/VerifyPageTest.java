/*
 * Walks a fresh user through real-name verification from the 'me' tab: a rejected submission, an
 * accepted one, and reopening the page to see the saved details masked. Invalid input must leave
 * isRealNameAuth false. Valid input must set it, mark the user adult and close the page.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import static com.baidu.map.busrichman.basicwork.userinfo.page.AccountJobsTest.openMe;
import static com.baidu.map.busrichman.basicwork.userinfo.page.AccountJobsTest.page;
import static com.baidu.map.busrichman.basicwork.userinfo.page.AccountJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Real-name verification from the settings tab: checked, saved on the server, shown masked afterwards. */
@RunWith(RobolectricTestRunner.class)
public class VerifyPageTest {

    @Test
    public void realNameDetailsAreCheckedSavedAndShownMasked() throws Exception {
        BRMMainActivity main = Host.launch("verify-user", false);
        BRMUserInfoPage me = openMe(main);
        tap(me, R.id.verify_info);
        VerifyPage verify = page(main, VerifyPage.class);
        // Before verification the button shows the submit label.
        assertEquals("提交", text(verify, R.id.bt_commit));

        // The name passes, but a 17-digit id number and zhang@ fail. The toast lists the alipay
        // error and then the id error, each followed by a newline.
        fill(verify, "张三丰", "11010119900101123", "zhang@");
        tap(verify, R.id.bt_commit);
        assertEquals("支付宝账号格式不正确\n身份证号格式不正确\n", ShadowToast.getTextOfLatestToast());
        assertFalse(BRMAccountModel.getInstance().isRealNameAuth());

        fill(verify, "张三丰", "110101199001011234", "13812345678");
        tap(verify, R.id.bt_commit);
        assertTrue(Host.runUntil(() -> BRMAccountModel.getInstance().isRealNameAuth(), 5000));
        assertTrue(BRMAccountModel.getInstance().isAdult());
        // Success removes the verify page from its activity.
        assertTrue(Host.runUntil(() -> !verify.isAdded(), 3000));

        tap(me, R.id.verify_info);
        VerifyPage shown = page(main, VerifyPage.class);
        // When reopened, the page loads the stored details, switches the button to the modify
        // label and hides the name input.
        assertTrue(Host.runUntil(() -> "修改信息".equals(text(shown, R.id.bt_commit)), 5000));
        assertEquals(View.GONE, shown.getView().findViewById(R.id.et_name).getVisibility());
        // Masking keeps the last character of the name. For the 18-digit id it keeps the first 3
        // and last 4 digits with 11 stars between; for the 11-digit account it keeps the first 3
        // and last 4 digits with 4 stars between.
        assertEquals("**丰", text(shown, R.id.tv_name));
        assertEquals("110***********1234", text(shown, R.id.tv_id));
        assertEquals("138****5678", text(shown, R.id.tv_alipay_account));
    }

    private static void fill(VerifyPage page, String name, String id, String alipay) {
        ((EditText) page.getView().findViewById(R.id.et_name)).setText(name);
        ((EditText) page.getView().findViewById(R.id.et_id)).setText(id);
        ((EditText) page.getView().findViewById(R.id.et_alipay_account)).setText(alipay);
    }

    private static String text(VerifyPage page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }
}

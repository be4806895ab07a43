/*
 * Checks BRMUserInfoController on its own: how BRMScore parses a reply and writes flags into
 * BRMSystemCongfig, and how the controller's three requests report an unknown token. The second
 * test records each callback as a line in heard and waits for each answer before sending the next
 * request, so the list keeps the order of the requests.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.persistence.BRMSystemCongfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BRMUserInfoControllerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void readsTheScoreReplyAndKeepsTheCoreUserFlag() throws Exception {
        Host.prepare(context);
        // Besides its own fields, the parser maps show_official_certification to showCenter,
        // copies showUserAdd into show_add_task_button and copies bdid into ACCOUNT_BDID.
        BRMUserInfoController.BRMScore score = new BRMUserInfoController.BRMScore(new JSONObject(
                "{\"avaScore\":125,\"avaMoney\":12,\"auditScore\":30,\"auditMoney\":3,"
                        + "\"show_official_certification\":1,\"showUserAdd\":1,\"bdid\":\"10090001\"}"));
        assertEquals(125, score.avaScore);
        assertEquals(12, score.avaMoney);
        assertEquals(30, score.auditScore);
        assertEquals(3, score.auditMoney);
        assertEquals(1, score.showCenter);
        assertEquals(1, BRMSystemCongfig.getInstance().getIntvalue("show_add_task_button", 0));
        assertEquals("10090001", BRMSystemCongfig.getInstance().getStringValue("ACCOUNT_BDID", ""));

        // A reply without showUserAdd resets show_add_task_button to 0. Because the default passed
        // to getIntvalue is 1, the 0 shows that the key was written, not merely missing.
        new BRMUserInfoController.BRMScore(new JSONObject(
                "{\"avaScore\":0,\"avaMoney\":0,\"auditScore\":0,\"auditMoney\":0,\"show_official_certification\":0}"));
        assertEquals(0, BRMSystemCongfig.getInstance().getIntvalue("show_add_task_button", 1));
    }

    @Test
    public void anExpiredSessionFailsScoreAndWithdrawalAndReadsNoRealName() throws Exception {
        Host.prepare(context);
        // A token the server does not recognise.
        BRMAccountModel.getInstance().setToken("0ld5e55104");
        List<String> heard = new ArrayList<>();
        BRMUserInfoController controller = new BRMUserInfoController();
        controller.setListener(new BRMUserInfoController.UserScoreListener() {
            public void onGetScoreSuccess(BRMUserInfoController.BRMScore score) {
                heard.add("score " + score.avaScore);
            }

            public void onGetScoreFail(int errorCode) {
                heard.add("score failed " + errorCode);
            }

            public void onScoreWithdrawResult(boolean success) {
                heard.add("withdrawn " + success);
            }

            public void onGetUserInfo(String name, String idCard, String alipay) {
                heard.add("info [" + name + idCard + alipay + "]");
            }
        });
        controller.requestUserScore();
        assertTrue(Host.runUntil(() -> heard.size() == 1, 5000));
        controller.requestWithdrawScore(50);
        assertTrue(Host.runUntil(() -> heard.size() == 2, 5000));
        controller.requestUserInfo();
        assertTrue(Host.runUntil(() -> heard.size() == 3, 5000));
        // The score request fails with code 2 and the withdrawal reports false. The user-info call
        // returns empty strings for name, id card and account, so they join to nothing.
        assertEquals("[score failed 2, withdrawn false, info []]", heard.toString());
    }
}

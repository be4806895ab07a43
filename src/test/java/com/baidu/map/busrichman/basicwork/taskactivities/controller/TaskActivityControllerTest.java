/*
 * Calls each TaskActivityController request against the backend and reads the results through
 * callbacks that each add one short text per reply to the shared replies list. await(n) waits
 * until n replies have arrived, returns a copy and clears the list, so each assertion sees only
 * the latest request's replies. The order of steps matters: the last step sets an expired token,
 * after which the notification request must run neither callback, must show the login-expired
 * toast and must leave the account logged out.
 */
package com.baidu.map.busrichman.basicwork.taskactivities.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.basicwork.taskactivities.model.ActivityModel;
import com.baidu.map.busrichman.basicwork.taskactivities.model.NotificationModel;
import com.baidu.map.busrichman.basicwork.taskactivities.model.RankingModel;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskActivityControllerTest {

    /**
     * Shared by every callback and emptied by each await; a reply left over from one step would
     * otherwise show up in the next comparison.
     */
    private final List<Object> replies = new ArrayList<>();

    @Test
    public void activityRequestsReadTheRepliesAndAnExpiredTokenLogsOut() throws Exception {
        BRMMainActivity main = Host.launch("tester", false);
        TaskActivityController controller = new TaskActivityController(main);
        controller.setAllActivitiesCallback(new TaskActivityController.AllActivitiesCallback() {
            public void onAllActivitiesFail() {
                replies.add("fail");
            }

            public void onAllActivitiesSuccess(List<ActivityModel> all, boolean hasNextPage) {
                // For example, 3 activities with no next page become "3 end".
                replies.add(all.size() + (hasNextPage ? " more" : " end"));
            }
        });
        controller.requestAllActivities();
        assertEquals("[3 end]", await(1).toString());
        // A refresh must again report 3 activities and no next page, which getHasNexPage confirms
        // just below.
        controller.refreshAllActivities();
        assertEquals("[3 end]", await(1).toString());
        assertFalse(controller.getHasNexPage());

        controller.setActivityInfoCallback(new TaskActivityController.ActivityInfoCallback() {
            public void onActivityInfoFail() {
                replies.add("fail");
            }

            public void onActivityInfoSuccess(ActivityModel info) {
                // Joins title, status label and both awards, so stationAward 1 and lineAward 3
                // read "1/3".
                replies.add(info.getTitle() + " " + info.getStatusText() + " " + info.getStationAward() + "/" + info.getLineAward());
            }
        });
        controller.requestActivityInfo("act_bj_winter");
        assertEquals("[北京冬季采集奖金池 已结束 1/3]", await(1).toString());
        controller.requestActivityInfo("no_such_activity");
        // An unknown activity id must end in the fail callback, as exactly one reply.
        assertEquals("[fail]", await(1).toString());

        TaskActivityController.RankingCallback ranking = new TaskActivityController.RankingCallback() {
            public void onRankingFail() {
                replies.add("fail");
            }

            public void onRankingSuccess(List<RankingModel> rankings, int selfRank) {
                StringBuilder b = new StringBuilder();
                for (RankingModel r : rankings) {
                    // Marks the row with "=me" only when its user is tester and its ranking equals
                    // selfRank, so "1=me " means tester is ranked first.
                    b.append(r.getRanking()).append(r.getUserName().equals("tester") && r.getRanking() == selfRank ? "=me " : " ");
                }
                replies.add(b.toString());
            }
        };
        controller.requestActivityRankings("act_bj_spring", ranking);
        List<Object> first = await(1);
        controller.requestActivityRankings("act_bj_spring", ranking);
        // A repeated ranking request for the same activity must give exactly the same text.
        assertEquals(first, await(1));
        assertTrue(first.toString(), first.get(0).toString().startsWith("1") && first.get(0).toString().contains("=me"));

        TaskActivityController.NotificationCallback messages = new TaskActivityController.NotificationCallback() {
            public void onNotificationFail() {
                replies.add("fail");
            }

            public void onNotificationSuccess(List<NotificationModel> list) {
                // Checks that createTime never increases down the list, comparing the strings.
                for (int i = 1; i < list.size(); i++) {
                    assertTrue(list.get(i - 1).getCreateTime().compareTo(list.get(i).getCreateTime()) >= 0);
                }
                for (NotificationModel message : list) {
                    if ("bonus_pool".equals(message.getType())) {
                        // Reports only the first bonus_pool message, with its typeParam and the
                        // length of its createTime, so the reply does not depend on the actual
                        // time.
                        replies.add(message.getType() + ":" + message.getTypeParam() + " " + message.getCreateTime().length());
                        return;
                    }
                }
            }
        };
        controller.requestActivityNotifications(messages);
        assertEquals("[bonus_pool:act_bj_spring 19]", await(1).toString());

        // With this token the next request must fail its login check rather than reach either
        // notification callback.
        BRMAccountModel.getInstance().setToken("expired");
        controller.requestActivityNotifications(messages);
        assertTrue(Host.runUntil(() -> "登录已经过期，请重新登录！".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // An empty list shows that neither the success nor the fail callback ran.
        assertTrue(replies.isEmpty());
        assertFalse(BRMAccountModel.getInstance().isLogin());
    }

    /**
     * The result of runUntil is ignored: on timeout it returns whatever arrived, possibly nothing,
     * and the caller's assertEquals reports the mismatch. It copies before clearing so the
     * returned list is not emptied.
     */
    private List<Object> await(int count) throws Exception {
        Host.runUntil(() -> replies.size() >= count, 5000);
        List<Object> got = new ArrayList<>(replies);
        replies.clear();
        return got;
    }
}

/*
 * Drives the app's 'me' tab end to end under Robolectric. Each test signs in a named user, taps
 * views, and checks both what the screen shows and what the backend returns afterwards. openMe
 * launches the main activity, stores it in the shared field and switches to the tab, and every
 * other helper reads that field, so it must run first in each test. Pages are fragment lookups
 * that poll through Host.runUntil, and dialogs are found through ShadowDialog. api reads the
 * signed-in user's server state over HTTP using the stored server URL and token.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.baidu.map.busrichman.BRMApplication;
import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.BRMMainPage;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.page.TipPage;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

/** The jobs of the "me" tab: profile, score, withdrawal, guide, about, reports and line reports. */
@RunWith(RobolectricTestRunner.class)
public class BRMUserInfoPageTest {

    /**
     * Set by openMe and read by page, find, shownUrl, addGalleryPhoto and api; it stays null until
     * openMe runs, so those helpers need that call first.
     */
    private BRMMainActivity main;

    @Test
    public void showsProfileScoreHistoryAndCertification() throws Exception {
        BRMUserInfoPage me = openMe("tester");
        // The expected score is read from the server rather than fixed in the test, so the check
        // holds for whatever balance the backend has for this user.
        int score = api("qt=user_score").getJSONObject("content").getInt("avaScore");
        TextView desc = me.getView().findViewById(R.id.user_info_desc);
        // The label is filled after a network reply, hence the poll of up to 5 s rather than a
        // single read.
        assertTrue(Host.runUntil(() -> desc.getText().toString().equals("可用积分" + score), 5000));
        assertEquals("tester", text(me.getView(), R.id.user_info_username));
        String token = BRMAccountModel.getInstance().getToken();

        me.getView().findViewById(R.id.user_info_score_info).performClick();
        // The score history is a web page whose URL carries the current token; shownUrl waits for
        // the web view's last loaded URL before returning it.
        assertEquals("https://busjiucuo.map.baidu.com/exchangeScore/scoreList.html?token=" + token, shownUrl());
        main.onBackPressed();
        // Back returns to the tab; the certification button's visibility is polled rather than
        // read once before it is tapped.
        assertTrue(Host.runUntil(() -> me.getView().findViewById(R.id.btn_certification).getVisibility() == View.VISIBLE, 3000));
        me.getView().findViewById(R.id.btn_certification).performClick();
        assertEquals("https://busreport.example/exchangeScore/officialCertification.html?token=" + token, shownUrl());
    }

    @Test
    public void withdrawsTheWholeScoreAfterTheRealNameCheck() throws Exception {
        BRMUserInfoPage me = openMe("tester");
        JSONObject before = api("qt=user_score").getJSONObject("content");
        int score = before.getInt("avaScore");
        // The flow below needs a positive balance; with zero there would be nothing to withdraw.
        assertTrue("tester has points to withdraw", score > 0);
        me.getView().findViewById(R.id.user_info_score_change).performClick();
        ScoreWithdrawPage withdraw = page(ScoreWithdrawPage.class);
        View page = withdraw.getView();
        assertTrue(Host.runUntil(() -> text(page, R.id.ava_score).equals(String.valueOf(score)), 3000));
        // Money is the score divided by ten, shown with one decimal: a score of 125 gives 12.5.
        assertEquals(String.format("等于%.1f元", score / 10.0), text(page, R.id.ava_money));

        page.findViewById(R.id.score_withdraw).performClick();
        // Time of the first withdraw tap, used below to put the second tap more than 2.1 s after
        // it.
        long firstTap = System.currentTimeMillis();
        dialogButton(R.id.bt_go_verify_pass).performClick();
        VerifyPage verify = page(VerifyPage.class);
        // Gives an empty name, the id number 123 and the alipay value abc. The toast lists all
        // three problems in the order name, alipay account, id number, and the server's stored
        // name stays empty, so nothing was saved.
        fillRealName(verify, "", "123", "abc");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("姓名未填写\n支付宝账号格式不正确\n身份证号格式不正确"));
        assertEquals("", api("qt=operate_user_info&method=GET").getString("name"));
        // Valid details complete verification and carry on into the withdrawal. The audit score
        // then rises by the whole available score: for example, an audit score of 30 plus 125
        // available shows 155. The available score drops to 0 both on screen and on the server.
        fillRealName(verify, "张三", "110105199001011234", "13800138000");
        assertTrue(Host.runUntil(() -> text(page, R.id.audit_score).equals(String.valueOf(before.getInt("auditScore") + score)), 5000));
        assertEquals("0", text(page, R.id.ava_score));
        assertEquals("发起提现成功，请耐心等待审核通过！", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertEquals(0, api("qt=user_score").getJSONObject("content").getInt("avaScore"));

        // With the real name on file the next tap asks once for confirmation; nothing is left to withdraw.
        Host.runUntil(() -> System.currentTimeMillis() - firstTap > 2100, 3000);
        // The 2.1 s gap is waited out above without asserting on the wait's result.
        page.findViewById(R.id.score_withdraw).performClick();
        dialogButton(R.id.btn_confirm_verify).performClick();
        // Both toasts must appear: the withdrawal itself fails with no points left, while the
        // automatic-withdrawal setting still reports success.
        assertTrue(Host.runUntil(() -> ShadowToast.showedToast("积分提现失败") && ShadowToast.showedToast("自动提现设置成功"), 5000));
    }

    @Test
    public void opensUsageGuideAndAboutPersonalInfoLists() throws Exception {
        BRMUserInfoPage me = openMe("reader");
        me.getView().findViewById(R.id.user_info_doc).performClick();
        // The guide opens as a tip page with one tab per collection kind, lines first and stations
        // second.
        TabLayout guide = page(TipPage.class).getView().findViewById(R.id.tab_layout);
        assertEquals("线路采集攻略", guide.getTabAt(0).getText());
        assertEquals("站点采集攻略", guide.getTabAt(1).getText());
        main.onBackPressed();

        me.getView().findViewById(R.id.user_info_about).performClick();
        BRMAboutPage about = page(BRMAboutPage.class);
        assertEquals("版本：" + BRMApplication.APP_VERSION, text(about.getView(), R.id.about_version));
        about.getView().findViewById(R.id.bt_sdk_person_collect_info).performClick();
        assertTrue(page(SdkPersonInfoCollectListPage.class).isVisible());
        main.onBackPressed();
        about.getView().findViewById(R.id.bt_person_collect_info).performClick();
        View list = page(PersonInfoCollectListPage.class).getView();
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        // The personal-info list fills asynchronously. On the first tab it has three rows; the
        // second row is the account entry, whose count must be a positive number with no leading
        // zero.
        assertTrue(Host.runUntil(() -> rows.getChildCount() == 3, 3000));
        assertEquals("百度账号", text(rows.getChildAt(1), R.id.tv_title));
        assertTrue(text(rows.getChildAt(1), R.id.tv_count).matches("已收集[1-9][0-9]*条"));
        // The third row's link opens the real-name verification page.
        rows.getChildAt(2).findViewById(R.id.tv_click).performClick();
        assertTrue(page(VerifyPage.class).isVisible());
        main.onBackPressed();

        TabLayout tabs = list.findViewById(R.id.tab_layout);
        assertEquals("上报信息", tabs.getTabAt(2).getText());
        // Selecting the third tab reloads the list to two rows, and the second row links to the
        // report list.
        tabs.getTabAt(2).select();
        assertTrue(Host.runUntil(() -> rows.getChildCount() == 2, 3000));
        rows.getChildAt(1).findViewById(R.id.tv_click).performClick();
        assertTrue(page(ReportListPage.class).isVisible());
    }

    @Test
    public void reportsASubwayProblemWithAPhotoAndListsIt() throws Exception {
        BRMUserInfoPage me = openMe("reporter");
        // A user without a real name is first sent through the dialog into verification; only
        // after isRealNameAuth turns true does the report button open the type picker.
        me.getView().findViewById(R.id.btn_report).performClick();
        dialogButton(R.id.btn_enter).performClick();
        fillRealName(page(VerifyPage.class), "李四", "110105199001011234", "lisi@example.com");
        assertTrue(Host.runUntil(() -> BRMAccountModel.getInstance().isRealNameAuth(), 3000));
        me.getView().findViewById(R.id.btn_report).performClick();
        View types = page(ReportCheckTypePage.class).getView();
        types.findViewById(R.id.help_report).performClick();
        // Strips the asset URL prefix and opens that path from the app's assets; open throws if
        // the help page is not packaged, which fails the test.
        main.getAssets().open(shownUrl().substring("file:///android_asset/".length())).close();
        main.onBackPressed();
        RecyclerView subway = types.findViewById(R.id.subway_type_list);
        assertTrue(Host.runUntil(() -> subway.getChildCount() == 2, 3000));
        // Tapping the first subway type opens the report form, which must list two kinds.
        subway.getChildAt(0).findViewById(R.id.type_title).performClick();

        View form = page(ReportInfoPage.class).getView();
        RecyclerView kinds = form.findViewById(R.id.report_type_list);
        assertTrue(Host.runUntil(() -> kinds.getChildCount() == 2, 3000));
        form.findViewById(R.id.report_city).performClick();
        // The city picker dialog's content root holds the picker; the third child of its first
        // child group is tapped.
        ViewGroup picker = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) picker.getChildAt(0)).getChildAt(2).performClick();
        setText(form, R.id.report_line, "地铁1号线");
        setText(form, R.id.report_station, "王府井");
        setText(form, R.id.report_info_memo, "B口已封闭");
        // Phone and QQ are checked in that order at commit. A ten-digit phone is rejected first,
        // then a QQ number starting with 0; only 13800138000 together with 12345 is accepted.
        setText(form, R.id.report_phone, "1380013800");
        setText(form, R.id.report_qq, "01234");
        addGalleryPhoto(form.findViewById(R.id.info_image_list));
        form.findViewById(R.id.report_commit).performClick();
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
        setText(form, R.id.report_phone, "13800138000");
        form.findViewById(R.id.report_commit).performClick();
        assertEquals("QQ号码格式错误", ShadowToast.getTextOfLatestToast());
        setText(form, R.id.report_qq, "12345");
        form.findViewById(R.id.report_commit).performClick();
        // A successful commit closes the form, so the page vanishing from the fragment list is the
        // signal to check the server.
        assertTrue(Host.runUntil(() -> find(ReportInfoPage.class) == null, 5000));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        JSONObject sent = api("qt=my_information_upload&page=1&page_size=20").getJSONArray("content").getJSONObject(0);
        // The server keeps phone and QQ joined by a bar in one field, and exactly the one gallery
        // photo is uploaded.
        assertEquals("13800138000|12345", sent.getString("phone"));
        assertEquals(1, sent.getJSONArray("pictures").length());

        RecyclerView app = types.findViewById(R.id.app_type_list);
        // The last entry of the app type list opens the user's own reports, where the new report
        // shows its category and type joined by a dash, plus a pending state.
        app.getChildAt(app.getChildCount() - 1).findViewById(R.id.type_title).performClick();
        RecyclerView reports = page(ReportListPage.class).getView().findViewById(R.id.report_list);
        assertTrue(Host.runUntil(() -> reports.getChildCount() == 1, 3000));
        assertEquals("地铁站—出入口信息错误", text(reports.getChildAt(0), R.id.report_type));
        assertEquals("审核中", text(reports.getChildAt(0), R.id.report_state));
    }

    @Test
    public void addsANewLineAndReportsStopsOfALine() throws Exception {
        BRMUserInfoPage me = openMe("coreuser");
        me.getView().findViewById(R.id.verify_info).performClick();
        fillRealName(page(VerifyPage.class), "王五", "110105199001011234", "wangwu@example.com");
        assertTrue(Host.runUntil(() -> BRMAccountModel.getInstance().isRealNameAuth(), 3000));
        me.getView().findViewById(R.id.core_user_report).performClick();
        View core = page(CoreUserReportPage.class).getView();

        core.findViewById(R.id.line_report).performClick();
        View add = page(AddNewBusLinePage.class).getView();
        setText(add, R.id.et_city_name, "北京");
        // Selects the first city suggestion once the list has any.
        pick(add.findViewById(R.id.lv_test));
        setText(add, R.id.et_line_name, "新开1路");
        setText(add, R.id.start_station, "北京站东");
        setText(add, R.id.end_station, "虎坊桥");
        add.findViewById(R.id.report_commit).performClick();
        // Committing the new line closes its page once the server accepts it.
        assertTrue(Host.runUntil(() -> find(AddNewBusLinePage.class) == null, 5000));

        core.findViewById(R.id.station_report).performClick();
        View modify = page(ModifyBusLinePage.class).getView();
        // The done action sent below on the city box is followed by waiting for lv1 to fill; the
        // line name and lv2 follow the same pattern.
        setText(modify, R.id.et_city_name, "北京");
        ((EditText) modify.findViewById(R.id.et_city_name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        pick(modify.findViewById(R.id.lv1));
        setText(modify, R.id.et_line_name, "9");
        ((EditText) modify.findViewById(R.id.et_line_name)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        pick(modify.findViewById(R.id.lv2));
        RecyclerView stops = modify.findViewById(R.id.rv_stop);
        // The chosen line must show four stops.
        assertTrue(Host.runUntil(() -> stops.getChildCount() == 4, 3000));
        // Stops are ticked in reverse, fourth then second. The interval still reads from the lower
        // stop to the higher one, numbered from 1: children 1 and 3 give 2 and 4.
        stops.getChildAt(3).findViewById(R.id.cb_stop).performClick();
        stops.getChildAt(1).findViewById(R.id.cb_stop).performClick();
        assertEquals("2:崇文门-4:虎坊桥", text(modify, R.id.tv_stop_interval));
        modify.findViewById(R.id.report_commit).performClick();
        assertTrue(Host.runUntil(() -> find(ModifyBusLinePage.class) == null, 5000));

        // Both reports come back in order: the new line named with its two ends, then the stop
        // report covering stops 2 to 4 inclusive, hence a stop count of 3.
        JSONArray mine = api("qt=my_task").getJSONArray("content");
        assertEquals(2, mine.length());
        assertEquals("新开1路(北京站东-虎坊桥)", mine.getJSONObject(0).getString("lineName"));
        assertEquals("9路(崇文门-虎坊桥)", mine.getJSONObject(1).getString("lineName"));
        assertEquals(3, mine.getJSONObject(1).getInt("stopCount"));
    }

    /**
     * Signs in the user through Host.launch, keeps the activity, then taps the fourth child of the
     * bottom bar's second child to reach the 'me' tab. The runUntil whose condition never holds
     * only lets 300 ms pass before the page is looked up.
     */
    private BRMUserInfoPage openMe(String user) throws Exception {
        main = Host.launch(user, false);
        BRMMainPage mainPage = page(BRMMainPage.class);
        ((ViewGroup) ((ViewGroup) mainPage.getView().findViewById(R.id.bottomBar)).getChildAt(1)).getChildAt(3).performClick();
        Host.runUntil(() -> false, 300);
        return page(BRMUserInfoPage.class);
    }

    /**
     * Polls up to 3 s for a fragment of the class without asserting, then returns whatever find
     * yields at that moment.
     */
    private <T extends Fragment> T page(Class<T> type) throws Exception {
        Host.runUntil(() -> find(type) != null, 3000);
        return find(type);
    }

    /**
     * Searches the activity's current fragments through Host.findPage, with no waiting.
     */
    private <T extends Fragment> T find(Class<T> type) {
        return Host.findPage(main.getSupportFragmentManager().getFragments(), type);
    }

    private String shownUrl() throws Exception {
        // The WebView is the second child of the web page's root. Its last loaded URL is polled
        // for up to 3 s and then read.
        WebView web = (WebView) ((ViewGroup) page(BRMWebPage.class).getView()).getChildAt(1);
        Host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 3000);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static View dialogButton(int id) throws Exception {
        // Waits until the newest dialog is showing and contains the id, and fails the test after 3
        // s. Only the latest dialog is searched.
        assertTrue(Host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
        }, 3000));
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    /**
     * Fills the three fields and taps commit; the caller checks what follows, such as a toast,
     * saved data or the page closing.
     */
    private static void fillRealName(VerifyPage verify, String name, String idCard, String alipay) {
        setText(verify.getView(), R.id.et_name, name);
        setText(verify.getView(), R.id.et_id, idCard);
        setText(verify.getView(), R.id.et_alipay_account, alipay);
        verify.getView().findViewById(R.id.bt_commit).performClick();
    }

    /**
     * The list starts with one cell, whose image opens a source dialog; choosing the gallery
     * starts an activity for a result. A 40x30 PNG is written to the cache dir and its path is
     * handed back under the picker_result extra with RESULT_OK. The list must then grow to two
     * cells.
     */
    private void addGalleryPhoto(RecyclerView images) throws Exception {
        Host.runUntil(() -> images.getChildCount() == 1, 3000);
        images.getChildAt(0).findViewById(R.id.image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fromGallery).performClick();
        // Robolectric records the started intent instead of launching it; that same intent is
        // passed to receiveResult so the result reaches the matching request.
        Intent toPicker = shadowOf(main).getNextStartedActivityForResult().intent;
        File photo = new File(main.getCacheDir(), "exit-b.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(photo.getAbsolutePath());
        shadowOf(main).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("picker_result", picked));
        assertTrue(Host.runUntil(() -> images.getChildCount() == 2, 3000));
    }

    private static void pick(ListView list) throws Exception {
        assertTrue(Host.runUntil(() -> list.getAdapter().getCount() > 0, 3000));
        // Passes a freshly built view for position 0 and id 0, so the list's item listener fires
        // as it would on a real tap.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    private static void setText(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the backend holds for the signed-in user. */
    private JSONObject api(String query) throws Exception {
        // The base URL comes from the mainurl entry of the publicSP preferences, followed by the
        // current token and the query, so the request sees the same user data as the app.
        String url = main.getSharedPreferences("publicSP", 0).getString("mainurl", "") + "?token="
                + BRMAccountModel.getInstance().getToken() + "&" + query;
        try (InputStream in = new URL(url).openStream()) {
            // The \A delimiter makes Scanner return the whole response as one token, which is
            // parsed as a single JSON object; an empty body makes next throw.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}

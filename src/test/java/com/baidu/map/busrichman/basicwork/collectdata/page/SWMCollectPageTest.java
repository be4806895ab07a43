/*
 * Drives the subway collection page under Robolectric and checks what it writes to the task's
 * SQLite file. claimSubway stores the user's real-name fields on the server, walks the main page's
 * tabs and the task list until a matching row appears, and claims it. positive then accepts the
 * page's opening dialog. The first test adds an exit, sets a ticket price and a gallery photo, and
 * reads the results back through rows. The second test starts the page from a task model it builds
 * itself, then rebinds a line row to another position. The static helpers rows and positive are
 * also used outside this class.
 */
package com.baidu.map.busrichman.basicwork.collectdata.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.BRMMainPage;
import com.baidu.map.busrichman.BRMRootPage;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.tasklist.model.BRMTaskModel;
import com.baidu.map.busrichman.basicwork.tasklist.page.BRMTaskListPage;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.utils.AES;
import com.baidu.map.busrichman.framework.utils.BRMSDCardUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

/** Job 18: a subway station task claimed from the task list, its exits and its ticket price. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SWMCollectPageTest {

    @Test
    public void collectStationGatesAndTicketPrice() throws Exception {
        BRMMainActivity main = Host.launch("metro18", false);
        // Returns only once the page class is among the fragments, so the view below exists, but
        // the notice dialog is still open.
        SWMCollectPage page = claimSubway(main, "王府井", "地铁站", SWMCollectPage.class);
        positive();
        View root = page.getView();
        // rows opens this file read-only, so it must already exist once the claimed page is shown.
        String db = BRMSDCardUtils.APP_SUBWAY_PATH + "3001/subway.db";
        // Both seeded exits start at status 0, so the later query on status = 1 can pick out only
        // the exit added here.
        assertEquals("BJ_WFJ_A|0|BJ_WFJ_B|0|", rows(db, "select id, status from subway_gate"));

        // a new exit, closed for a while; chosen in the list and its map left without a tap
        ViewGroup tabs = (ViewGroup) ((ViewGroup) root.findViewById(R.id.tablayout)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        // Idling lets the tab switch finish, so the add button and the exit list below are
        // attached.
        shadowOf(Looper.getMainLooper()).idle();
        root.findViewById(R.id.collect_view_add_station).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.gate_name)).setText("E口");
        add.findViewById(R.id.kind_toway).performClick();
        add.findViewById(R.id.status_close).performClick();
        // DatePickerDialog months are zero-based, so month 2 day 3 is stored as month 03 day 03,
        // and 5 and 30 as month 06 day 30.
        pickDate(add.findViewById(R.id.open_startTime), 2, 3);
        pickDate(add.findViewById(R.id.open_endTime), 5, 30);
        ((TextView) add.findViewById(R.id.close_memo)).setText("施工封闭");
        add.findViewById(R.id.add_gate_commit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView gates = root.findViewById(R.id.gate_list);
        // The new exit is the third row, index 2, after the two seeded ones; it must be selected
        // before the map opens.
        gates.getChildAt(2).performClick();
        root.findViewById(R.id.collect_view_gps_station).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.map_rl).getVisibility());
        // Leaving the map without a tap keeps x and y at 0, which the query below expects.
        root.findViewById(R.id.map_back_layout).performClick();
        // The name column holds AES ciphertext, so the expected value is built with the same
        // encryption. Kind 3 and status 2 are what the two choices above should store.
        assertEquals(AES.encryptString("E口") + "|3|2|2026-03-03|2026-06-30|施工封闭|0|0|", rows(db,
                "select name, kind, station_status, close_starttime, close_endtime, close_memo, x, y from subway_gate where status = 1"));

        // a gate photo begun and dropped, then the ticket: its price and a photo from the gallery
        RecyclerView gatePhotos = root.findViewById(R.id.gatePhoto_list);
        ((RecyclerView) gatePhotos.getChildAt(3).findViewById(R.id.phtoto_list)).getChildAt(0).performClick();
        // Cancel closes the photo chooser without adding anything, so the only type-22 row checked
        // later comes from the ticket.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
        tabs.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText price = root.findViewById(R.id.et_subway_price);
        price.setText("3.55");
        // The field keeps one decimal digit, so typing 3.55 leaves 3.5.
        assertEquals("3.5", price.getText().toString());
        RecyclerView ticketPhotos = root.findViewById(R.id.subway_price_photo);
        ticketPhotos.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fromGallery).performClick();
        // The gallery choice started an activity for a result; its intent is needed to route the
        // answer back to the same requester.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        File picture = new File(main.getCacheDir(), "ticket.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A real 64 by 48 JPEG is written so the page gets a readable file, not just a path.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picker's answer is a list of paths under the extra "picker_result", here holding one
        // file.
        Intent picked = new Intent().putStringArrayListExtra("picker_result", new ArrayList<>(Collections.singletonList(picture.getPath())));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        shadowOf(Looper.getMainLooper()).idle();
        // The ticket photo is stored with type code 22 under the station id, not under an exit id.
        assertEquals("BJ_WFJ|", rows(db, "select subway_id from subway_photo where type = 22"));
        // After one picked photo the ticket list holds two items.
        assertEquals(2, ticketPhotos.getAdapter().getItemCount());

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Host.findPage(main.getSupportFragmentManager().getFragments(), SWMCollectPage.class));
        // The price is read after the page has closed, so this checks the value kept in the
        // station row.
        assertEquals("3.5|", rows(db, "select ticket_price from subway_station"));
    }

    /** The facility strip of a line row that the list hands to another line (as a recycled row is). */
    @Test
    public void aLineRowReusedForAnotherLineStartsAtItsFirstFacility() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This test skips claiming: it prepares the host, sets a location and a key, then launches
        // the activity directly.
        Host.prepare(app);
        Host.locateAt(app, 39.9087, 116.3975);
        Host.giveKey();
        BRMMainActivity main = Robolectric.buildActivity(BRMMainActivity.class).setup().get();
        // Pages can only be started on the root page, so the test waits up to 3000 ms for it to
        // appear.
        Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), BRMRootPage.class) != null, 3000);
        // A type-4 task with a main line and one transfer line, so the station shows two line
        // rows.
        String task = "{'id':'t4-lines','type':4,'status':1,'station_id':'BJ_DD','station_name':'东单','line_name':'地铁1号线',"
                + "'transfer_type':'1','transfer_memo':'站内换乘','transfer_line_name':'地铁5号线','gates':'A口','gates_id':'BJ_DD_A',"
                + "'gate_position':[{'s_x':12960700,'s_y':4825950}],'score':'30','content':{'station_geos':{'s_x':12960680,'s_y':4825830}}}";
        Bundle args = new Bundle();
        args.putSerializable("taskModel", new BRMTaskModel(new JSONObject(task), true));
        SWMCollectPage page = new SWMCollectPage();
        page.setArguments(args);
        // The page is pushed straight onto the root page with the model in its arguments,
        // bypassing the task list.
        Host.findPage(main.getSupportFragmentManager().getFragments(), BRMRootPage.class).start(page);
        Host.runUntil(() -> page.getView() != null, 3000);
        positive();
        View root = page.getView();
        ((ViewGroup) ((ViewGroup) root.findViewById(R.id.tablayout)).getChildAt(0)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView lines = root.findViewById(R.id.pass_facility);
        RecyclerView.ViewHolder row = lines.findViewHolderForAdapterPosition(0);
        // Adds a second facility to the first line row; clicking child 1 next selects that new
        // facility.
        row.itemView.findViewById(R.id.ll_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView facilities = row.itemView.findViewById(R.id.rv_facility);
        facilities.getChildAt(1).performClick();
        // Rebinding row 0's holder to position 1 is what the list does when it recycles a row for
        // another line.
        lines.getAdapter().bindViewHolder(row, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("地铁5号线", ((TextView) row.itemView.findViewById(R.id.item_line_name)).getText().toString());
        assertEquals(1, facilities.getAdapter().getItemCount());
        // Each facility carries two photo types, as the seeded facilities in the database tests
        // do.
        assertEquals(2, ((RecyclerView) row.itemView.findViewById(R.id.rv_photo_type)).getAdapter().getItemCount());
    }

    /** Claims a subway task from tab 0's subway list, the user's real name being on the server (as VerifyPage leaves it). */
    static <T extends Fragment> T claimSubway(BRMMainActivity main, String station, String type, Class<T> pageClass) throws Exception {
        // The server base URL is kept in the "publicSP" preferences; an empty default would leave
        // only the query as the URL.
        String mainUrl = main.getSharedPreferences("publicSP", 0).getString("mainurl", "");
        // Each value is AES-encrypted and then URL-encoded by enc; the token ties the change to
        // the signed-in account.
        try (InputStream in = new URL(mainUrl + "?qt=operate_user_info&method=PUT&token=" + BRMAccountModel.getInstance().getToken()
                + "&name=" + enc("张三") + "&idCard=" + enc("110101199001011234") + "&alipay=" + enc("zs@example.com")).openStream()) {
            // Reading the reply to its end makes sure the server has handled the update before the
            // UI asks for the account state.
            while (in.read() != -1) {
                continue;
            }
        }
        BRMMainPage mainPage = Host.findPage(main.getSupportFragmentManager().getFragments(), BRMMainPage.class);
        ViewGroup bottom = (ViewGroup) ((ViewGroup) mainPage.getView().findViewById(R.id.bottomBar)).getChildAt(1);
        bottom.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Switching to the second bottom tab and back, then waiting up to 5000 ms for
        // isRealNameAuth, lets the claim below run with the name on record.
        bottom.getChildAt(0).performClick();
        Host.runUntil(() -> BRMAccountModel.getInstance().isRealNameAuth(), 5000);

        View list = Host.findPage(main.getSupportFragmentManager().getFragments(), BRMTaskListPage.class).getView();
        ((ViewGroup) ((ViewGroup) list.findViewById(R.id.top_tabLayout)).getChildAt(0)).getChildAt(1).performClick();
        ViewPager pager = list.findViewById(R.id.view_group);
        RecyclerView rows = pager.getChildAt(1).findViewById(R.id.task_list_recyclerview);
        // A one-element array lets the lambda, which may only capture effectively final locals,
        // hand the found row out.
        View[] row = new View[1];
        Host.runUntil(() -> (row[0] = findRow(rows, station, type)) != null, 8000);
        // On timeout the failure message names the station and type that never appeared.
        assertNotNull(station + " " + type, row[0]);
        row[0].findViewById(R.id.task_btn).performClick();
        Host.runUntil(() -> Host.findPage(main.getSupportFragmentManager().getFragments(), pageClass) != null, 8000);
        return Host.findPage(main.getSupportFragmentManager().getFragments(), pageClass);
    }

    /**
     * A RecyclerView only holds views for laid-out rows, so each position is scrolled to and the
     * looper idled before its holder is read. A null holder is skipped. With no match, or an empty
     * adapter, this returns null.
     */
    private static View findRow(RecyclerView rows, String station, String type) {
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            rows.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
            TextView title = holder == null ? null : holder.itemView.findViewById(R.id.task_title);
            TextView kind = holder == null ? null : holder.itemView.findViewById(R.id.type_string);
            if (title != null && kind != null && title.getText().toString().equals(station) && type.equals(kind.getText().toString())) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** Agrees to the latest dialog (the page's data-collection notice). */
    static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the positive button run before the caller reads the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the picker by clicking the field, sets the date and confirms. The month is zero-based,
     * as DatePickerDialog expects.
     */
    private static void pickDate(View field, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2026, month, day);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The rows of a query on a task database, each value followed by '|'. */
    public static String rows(String db, String sql) {
        // Cells are joined row after row, each followed by '|', so two rows of id and status give
        // "a|0|b|0|". An empty result gives "", and a NULL cell appends "null".
        StringBuilder b = new StringBuilder();
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db, null, SQLiteDatabase.OPEN_READONLY);
        // try-with-resources closes the cursor, and finally closes the database even when the
        // query throws.
        try (Cursor c = database.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    b.append(c.getString(i)).append('|');
                }
            }
        } finally {
            database.close();
        }
        return b.toString();
    }

    /**
     * The AES output is URL-encoded so it can travel as a single query value.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(AES.encryptString(s), "UTF-8");
    }
}

package com.baidu.map.busrichman.framework.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.basicwork.userinfo.page.VerifyPage;
import com.baidu.map.busrichman.framework.notification.BRMNotificationCenter;
import com.baidu.map.busrichman.framework.notification.BRMNotificationEvent;
import com.baidu.map.busrichman.framework.persistence.BRMSystemCongfig;
import com.baidu.sapi2.PassportSDK;
import com.baidu.sapi2.StandInLoginActivity;
import com.baidu.sapi2.dto.WebLoginDTO;
import com.baidu.sapi2.shell.listener.WebAuthListener;
import com.baidu.sapi2.shell.result.WebAuthResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Scanner;

/** The account's rules: the token kept per signed-in uid, errno 2 (expired token) signs out, adulthood from the saved ID. */
@RunWith(RobolectricTestRunner.class)
public class BRMAccountModelTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void keepsTheTokenForTheUserItWasIssuedTo() throws Exception {
        // The returned URL is the backend address that backendToken posts to.
        String url = Host.prepare(app);
        signIn("token-keeper");
        String token = backendToken(url, "token-keeper");
        BRMAccountModel.getInstance().setToken(token);

        // The "restart" happens with the same user still signed in, so the stored token must come
        // back.
        Host.prepare(app);
        assertEquals("a restarted app reads the user's token back", token, BRMAccountModel.getInstance().getToken());

        signIn("someone-else");
        Host.prepare(app);
        // After a different user signs in, the restart yields no token at all.
        assertNull("another user does not get it", BRMAccountModel.getInstance().getToken());
    }

    @Test
    public void expiredTokenSignsOutAndValidOneFetchesKeys() throws Exception {
        String url = Host.prepare(app);
        signIn("key-holder");
        BRMAccountModel account = BRMAccountModel.getInstance();
        account.setToken(backendToken(url, "key-holder"));
        account.requestKAndI();
        assertTrue(Host.runUntil(() -> account.getK() != null, 5000));
        // K must be 16 uppercase hex digits and I 16 lowercase ones. Each value is the failure
        // message, so a bad value is shown.
        assertTrue(account.getK(), account.getK().matches("[0-9A-F]{16}"));
        assertTrue(account.getI(), account.getI().matches("[0-9a-f]{16}"));

        Host.prepare(app);
        BRMAccountModel restarted = BRMAccountModel.getInstance();
        // A one-element array lets the anonymous listener set the flag from inside its method.
        boolean[] loggedOut = {false};
        // The listener is registered before the failing request so the notification cannot be
        // missed.
        BRMNotificationCenter.defaultCenter().register("ACCOUNT_LOGIM_OUT", new BRMNotificationEvent() {
            @Override
            public void onEventMainThread(String eventName, HashMap<String, Object> userInfo) {
                loggedOut[0] = true;
            }
        });
        restarted.setToken("expired");
        restarted.requestKAndI();
        assertTrue(Host.runUntil(() -> loggedOut[0], 5000));
        assertFalse(restarted.isLogin());
        assertNull(restarted.getToken());
        // The saved token is overwritten with "" and not removed. The default null is returned
        // only for a missing key, so this check tells the two apart.
        assertEquals("", BRMSystemCongfig.getInstance().getStringValue("ACCOUNT_TOKEN_NEW", null));
        assertNull(restarted.getK());
    }

    @Test
    public void adulthoodFollowsTheBirthDateOfTheSavedId() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        Calendar eighteen = Calendar.getInstance();
        eighteen.add(Calendar.YEAR, -18);
        // adultToday has a birth date exactly 18 years before today and counts as adult.
        // adultTomorrow is one day later, so that person turns 18 tomorrow and does not.
        String adultToday = "110101" + day.format(eighteen.getTime()) + "1234";
        eighteen.add(Calendar.DAY_OF_MONTH, 1);
        String adultTomorrow = "110101" + day.format(eighteen.getTime()) + "1234";
        // The third ID is the 15-digit form with a two-digit year in the date part. The fourth has
        // the day 0230, a date that does not exist, and is expected not to be adult.
        String[] ids = {adultToday, adultTomorrow, "110101900101123", "110101199002301234"};
        boolean[] adult = {true, false, true, false};
        for (int i = 0; i < ids.length; i++) {
            // Each ID gets a fresh prepare and its own user, so no real-name state carries over
            // between cases.
            String url = Host.prepare(app);
            signIn("id-owner-" + i);
            BRMAccountModel.getInstance().setToken(backendToken(url, "id-owner-" + i));
            Host.giveKey();
            View page = hostVerifyPage().getView();
            ((EditText) page.findViewById(R.id.et_name)).setText("王五");
            ((EditText) page.findViewById(R.id.et_id)).setText(ids[i]);
            ((EditText) page.findViewById(R.id.et_alipay_account)).setText("wang.wu@example.com");
            page.findViewById(R.id.bt_commit).performClick();
            // The commit completes asynchronously. isAdult is read only after the account reports
            // real-name authentication.
            assertTrue(Host.runUntil(() -> BRMAccountModel.getInstance().isRealNameAuth(), 5000));
            assertEquals(ids[i], adult[i], BRMAccountModel.getInstance().isAdult());
        }
        // The page is hosted again for the last user to check how it shows the saved account.
        TextView alipay = hostVerifyPage().getView().findViewById(R.id.tv_alipay_account);
        assertTrue(Host.runUntil(() -> alipay.getVisibility() == View.VISIBLE, 5000));
        // The part before the "@" keeps its first three characters, and the rest shows as
        // asterisks, four for this seven-character name. The domain stays as entered.
        assertEquals("wan****@example.com", alipay.getText().toString());
    }

    private VerifyPage hostVerifyPage() {
        VerifyPage page = new VerifyPage();
        page.setArguments(new Bundle());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow makes the view exist before the page is returned.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return page;
    }

    /** Signs in through the passport screen as a user does. */
    private void signIn(String name) {
        // The passport manager must be set up before startLogin.
        BRMAccountModel.getInstance().initSapiAccountManager();
        // Both callbacks are empty. The result of the login is read from BRMAccountModel
        // afterwards.
        PassportSDK.getInstance().startLogin(new WebAuthListener() {
            @Override
            public void onSuccess(WebAuthResult result) {
            }

            @Override
            public void onFailure(WebAuthResult result) {
            }
        }, new WebLoginDTO());
        // startLogin launches the login screen by intent. That intent is captured and used to
        // build the activity.
        StandInLoginActivity login = Robolectric.buildActivity(StandInLoginActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The form is used by position: child 1 is the name field and child 2 the submit control.
        ViewGroup form = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(name);
        form.getChildAt(2).performClick();
    }

    /** The token the backend issues at qt=login for the signed-in session. */
    private String backendToken(String url, String name) throws Exception {
        // The name is URL-encoded, but the bduss from the session that signIn created is appended
        // as it is.
        String body = "qt=login&uname=" + URLEncoder.encode(name, "UTF-8") + "&bduss="
                + BRMAccountModel.getInstance().getBduss();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The delimiter \A makes the Scanner return the whole reply as one token, and that
            // JSON's "token" field is returned.
            return new JSONObject(scanner.useDelimiter("\\A").next()).getString("token");
        }
    }
}

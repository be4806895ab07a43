/*
 * Checks the settings links that lead out of the tab's own pages: the permission row's system
 * intent, the agreement and policy web pages, the first-start consent dialog's two links, and the
 * debug page reached by long-pressing the about version. Launching, page lookup, taps and
 * capturing started intents come from AccountJobsTest through static imports. Loaded URLs are read
 * from Robolectric's WebView shadow.
 */
package com.baidu.map.busrichman.basicwork.userinfo.page;

import static com.baidu.map.busrichman.basicwork.userinfo.page.AccountJobsTest.openMe;
import static com.baidu.map.busrichman.basicwork.userinfo.page.AccountJobsTest.page;
import static com.baidu.map.busrichman.basicwork.userinfo.page.AccountJobsTest.started;
import static com.baidu.map.busrichman.basicwork.userinfo.page.AccountJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.map.busrichman.BRMAgreementActivity;
import com.baidu.map.busrichman.BRMMainActivity;
import com.baidu.map.busrichman.BRMWelcomeActivity;
import com.baidu.map.busrichman.Host;
import com.baidu.map.busrichman.R;
import com.baidu.map.busrichman.framework.network.BRMUrlDefine;
import com.baidu.map.busrichman.framework.page.BRMWebPage;
import com.baidu.map.busrichman.framework.storage.DefaultUrlProvider;
import com.baidu.map.busrichman.framework.storage.SP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings tab pages: the system permission page, the agreement and privacy policy, the hidden server-URL page. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    /**
     * The agreement row and the consent dialog's first link must both load this local asset; the
     * privacy policy comes from DefaultUrlProvider.getAgreementUrl instead.
     */
    private static final String AGREEMENT_ASSET = "file:///android_asset/agreement/agreement.htm";

    @Test
    public void permissionRowOpensTheSystemPageAndAgreementRowsShowTheDocuments() throws Exception {
        BRMMainActivity main = Host.launch("tester", false);
        BRMUserInfoPage me = openMe(main);
        tap(me, R.id.permission_setting);
        Intent settings = started(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The settings intent must name this app through a package: data URI so that the system
        // opens this app's own details page.
        assertEquals("package:" + main.getPackageName(), settings.getDataString());

        tap(me, R.id.user_agreentment);
        BRMWebPage agreement = page(main, BRMWebPage.class);
        // The URL is polled because loading is not immediate; the same page's title bar must show
        // the agreement-and-policy title.
        assertTrue(Host.runUntil(() -> AGREEMENT_ASSET.equals(loadedUrl(agreement)), 3000));
        assertEquals("用户协议及隐私政策", ((TextView) agreement.getView().findViewById(R.id.title_bar_title)).getText().toString());
        main.onBackPressed();

        tap(me, R.id.user_info_about);
        tap(page(main, BRMAboutPage.class), R.id.btn_policy);
        BRMWebPage policy = page(main, BRMWebPage.class);
        // The about page's policy button opens a web page at the provider's agreement URL, not at
        // the local asset.
        assertTrue(Host.runUntil(() -> DefaultUrlProvider.getAgreementUrl().equals(loadedUrl(policy)), 3000));
    }

    @Test
    public void consentLinksOpenTheUserAgreementAndThePrivacyPolicy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The welcome activity is built directly after Host.prepare, and the consent dialog it
        // shows is polled for up to 5 s.
        Host.prepare(app);
        Robolectric.buildActivity(BRMWelcomeActivity.class).setup();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        TextView consent = ShadowDialog.getLatestDialog().findViewById(R.id.tip_head);
        Spanned text = (Spanned) consent.getText();
        // links[0] must cover the user-agreement title and links[1] the privacy-policy title, each
        // checked by the exact text under the span.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals("《百度地图公交侠用户协议》", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("《百度地图公交侠隐私政策》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());

        links[0].onClick(consent);
        // Robolectric does not start the activity a click launches. The captured intent is fed
        // into a new BRMAgreementActivity, so its extras decide which URL and title are shown.
        Activity userAgreement = Robolectric.buildActivity(BRMAgreementActivity.class, started(BRMAgreementActivity.class)).setup().get();
        assertEquals(AGREEMENT_ASSET, shadowOf((WebView) userAgreement.findViewById(R.id.agreement_web_view)).getLastLoadedUrl());
        assertEquals("用户协议", ((TextView) userAgreement.findViewById(R.id.title_bar_title)).getText().toString());
        links[1].onClick(consent);
        Activity privacy = Robolectric.buildActivity(BRMAgreementActivity.class, started(BRMAgreementActivity.class)).setup().get();
        assertEquals(DefaultUrlProvider.getAgreementUrl(),
                shadowOf((WebView) privacy.findViewById(R.id.agreement_web_view)).getLastLoadedUrl());
        assertEquals("隐私政策", ((TextView) privacy.findViewById(R.id.title_bar_title)).getText().toString());
    }

    @Test
    public void hiddenDebugPageStoresANewServerUrlUntilCancelled() throws Exception {
        BRMMainActivity main = Host.launch("tester", false);
        String serverUrl = DefaultUrlProvider.getMainUrl();
        tap(openMe(main), R.id.user_info_about);
        // A long press on the version text opens the debug page; performLongClick returns true
        // only if a listener handled it.
        assertTrue(page(main, BRMAboutPage.class).getView().findViewById(R.id.about_version).performLongClick());
        BRMDeBugPage debug = page(main, BRMDeBugPage.class);
        EditText url = debug.getView().findViewById(R.id.et_main_url);
        // The URL field is prefilled with the current server URL.
        assertTrue(Host.runUntil(() -> serverUrl.equals(url.getText().toString()), 3000));

        url.setText("http://127.0.0.1:8180/api");
        // OK writes the typed URL into the public mainurl preference at once.
        tap(debug, R.id.bt_main_ok);
        assertEquals("替換成功", ShadowToast.getTextOfLatestToast());
        assertEquals("http://127.0.0.1:8180/api", SP.getPublic().getString("mainurl"));
        // The constant in BRMUrlDefine keeps the old value, so a new server only takes effect on
        // the next start.
        assertEquals("read once per start", serverUrl, BRMUrlDefine.MAIN_URL);

        // Cancel writes the original URL back into the preference.
        tap(debug, R.id.bt_main_cancel);
        assertEquals(serverUrl, SP.getPublic().getString("mainurl"));
    }

    /**
     * The WebView is the second child of the web page's root view.
     */
    private static String loadedUrl(BRMWebPage page) {
        View web = ((ViewGroup) page.getView()).getChildAt(1);
        return shadowOf((WebView) web).getLastLoadedUrl();
    }
}

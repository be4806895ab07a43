/*
 * Shared test setup for the app. prepare must run first in each test: it clears the app's static
 * singletons, starts one BackendStub for the class's lifetime, writes its address into the app's
 * "mainurl" preference and fakes the device. locateAt grants permissions and feeds a GPS fix, and
 * launch chains these with Robolectric activity controllers to walk from the welcome screen
 * through sign-in to the main activity. runUntil, findPage and screenshot supply the polling,
 * fragment lookup and image capture the tests rely on.
 */
package com.baidu.map.busrichman;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.baidu.map.busrichman.backend.BackendStub;
import com.baidu.map.busrichman.basicwork.tasklist.page.NewCoursePage;
import com.baidu.map.busrichman.framework.account.BRMAccountModel;
import com.baidu.map.busrichman.framework.persistence.BRMSystemCongfig;
import com.baidu.map.busrichman.framework.storage.ShareStorage;
import com.baidu.map.busrichman.framework.utils.ViewUtil;

import com.baidu.sapi2.StandInLoginActivity;

import org.greenrobot.eventbus.EventBus;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The host's part: a phone's device profile, the backend stand-in on this machine and the app's URL setting. */
public final class Host {

    /**
     * Started lazily by prepare and kept while this class stays loaded, so later tests reuse the
     * same port and files.
     */
    private static BackendStub backend;
    private static String mainUrl;

    private Host() {
    }

    /** The app's singletons, which outlive a test in Robolectric's class loader: each test starts a fresh app. */
    private static final String[] SINGLETONS = {"framework.account.BRMAccountModel", "framework.storage.SP",
            "framework.persistence.BRMSystemCongfig", "framework.location.BRMLocationManager",
            "framework.notification.BRMNotificationCenter", "framework.page.BRMPageNavigator",
            "basicwork.basicview.BRMLoadingView", "basicwork.database.BRMDataHelper", "framework.utils.CameraController",
            "framework.utils.PlayAudioController"};

    private static void resetApp() throws ReflectiveOperationException {
        // Dropping EventBus's default instance makes the next getDefault build a fresh bus with no
        // subscribers left from an earlier test.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Field lastClick = ViewUtil.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        // The last-click time from an earlier test would otherwise carry into this one.
        lastClick.setLong(null, 0);
        for (String name : SINGLETONS) {
            Class<?> type = Class.forName("com.baidu.map.busrichman." + name);
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Instance fields are skipped, and final statics too, because they cannot be
                // reassigned.
                if (!Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                // Collections are emptied in place, since a final field can still hold one, while
                // the singleton's own instance, Contexts and ShareStorage values are nulled; other
                // statics such as primitives keep their values.
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (type.isInstance(value) || value instanceof Context || value instanceof ShareStorage) {
                    field.set(null, null);
                }
            }
        }
    }

    /** Starts the backend stand-in once and points the app's "mainurl" setting at it, before BRMUrlDefine loads. */
    public static String prepare(Context context) throws Exception {
        // The reset runs before initSystemConfig so the config singleton is rebuilt for this
        // application.
        resetApp();
        BRMSystemCongfig.initSystemConfig(context.getApplicationContext());
        if (backend == null) {
            File files = new File("target/backend-files");
            // Files from an earlier run are wiped before the first backend start.
            deleteAll(files);
            backend = new BackendStub(files);
            mainUrl = "http://127.0.0.1:" + backend.start(0) + "/api";
        }
        // commit writes synchronously, so the URL is stored before any app code reads the
        // preference.
        context.getSharedPreferences("publicSP", Context.MODE_PRIVATE).edit().putString("mainurl", mainUrl).commit();
        applyPhone(context);
        return mainUrl;
    }

    /** For a page or database opened without signing in: the key and IV the app fetches after sign-in (qt=sdlkf). */
    public static void giveKey() {
        BRMAccountModel.getInstance().setIAndK("126162303537656262393566313464623161653161316362396237393439363963393362356464613166373438393165393162303663646437633737656631662");
    }

    /** The phone's position: a GPS fix at the given WGS84 place, with the app's permissions granted. */
    public static void locateAt(Context context, double latitude, double longitude) {
        // Storage and camera are granted along with location, since the photo screens need them.
        shadowOf((Application) context.getApplicationContext()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled first so the simulated fix is delivered from an active GPS
        // provider.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        // The fix carries the current wall time and elapsed-realtime stamp, as a live fix would.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(fix);
    }

    private static void deleteAll(File file) {
        // listFiles is null for a plain file or a missing path, so recursion stops there and only
        // the path itself is deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }

    /** A real phone: its build, a light sensor, a named Bluetooth adapter, Wi-Fi and a dialer. */
    public static void applyPhone(Context context) {
        // Fills the Build fields with one consistent set of real device values.
        ShadowBuild.setFingerprint("Xiaomi/cepheus/cepheus:11/RKQ1.200826.002/V12.5.1.0.RFACNXM:user/release-keys");
        ShadowBuild.setDevice("cepheus");
        ShadowBuild.setProduct("cepheus");
        ShadowBuild.setModel("MI 9");
        ShadowBuild.setBrand("Xiaomi");
        ShadowBuild.setManufacturer("Xiaomi");
        ShadowBuild.setHardware("qcom");
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Added only when absent, so repeated prepare calls never add a second light sensor;
        // StartTest removes it to check the refusal.
        if (sensors.getDefaultSensor(Sensor.TYPE_LIGHT) == null) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        }
        BluetoothAdapter.getDefaultAdapter().setName("MI 9");
        // Registers a dialer activity answering ACTION_DIAL tel: intents, so dial intents resolve
        // to an activity.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addDataScheme("tel");
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName dialer = new ComponentName("com.android.dialer", "com.android.dialer.DialtactsActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(dialer);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(dialer, dial);
    }

    /**
     * Starts the app from its launcher as a user does: consent, device check, the main activity, the sign-in
     * dialog and screen (as {@code user}), login against the backend, and back from the first-run course.
     * With {@code shots} it saves each screen under target/screens/.
     */
    public static BRMMainActivity launch(String user, boolean shots) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        prepare(app);
        locateAt(app, 39.9087, 116.3975);
        BRMWelcomeActivity welcome = Robolectric.buildActivity(BRMWelcomeActivity.class).setup().get();
        // Waits for the consent dialog the welcome screen shows.
        runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
        shot(shots, welcome, "1-consent");
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_enter).performClick();
        // Advancing the clock two seconds lets the welcome screen's delayed step start the main
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        shot(shots, welcome, "2-welcome");

        Intent toMain = shadowOf(welcome).getNextStartedActivity();
        BRMMainActivity main = Robolectric.buildActivity(BRMMainActivity.class, toMain).setup().get();
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000);
        shot(shots, main, "3-first-page");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The login intent is read from the application's shadow, which records what the main
        // activity started.
        Intent toLogin = shadowOf(app).getNextStartedActivity();
        StandInLoginActivity login = Robolectric.buildActivity(StandInLoginActivity.class, toLogin).setup().get();
        // The login form is the content view's first child: child 1 is the user name field and
        // child 2 the sign-in button.
        ViewGroup form = (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText(user);
        shot(shots, login, "4-sign-in");
        form.getChildAt(2).performClick();
        // Sign-in completes against the backend on other threads; the first-run course page shows
        // once it is done.
        runUntil(() -> findPage(main.getSupportFragmentManager().getFragments(), NewCoursePage.class) != null, 10000);
        shot(shots, main, "5-first-run-course");
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // The key arrives after sign-in, so launch returns only once it is set or the wait has run
        // out.
        runUntil(() -> BRMAccountModel.getInstance().getK() != null, 5000);
        return main;
    }

    private static void shot(boolean shots, Activity activity, String name) throws IOException {
        if (shots) {
            screenshot(activity, name);
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive from other threads). */
    public static boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        // Each pass idles the main looper before testing the condition, then sleeps 20 ms so
        // background threads can progress. On timeout it returns false without throwing, and with
        // a condition that is never true it serves as a timed pause that keeps the looper running.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Finds a page of the given class anywhere under the activity's fragments. */
    public static <T extends Fragment> T findPage(List<Fragment> fragments, Class<T> pageClass) {
        // Depth-first in list order: a fragment is tested before its children, and the first match
        // wins; null when nothing matches.
        for (Fragment fragment : fragments) {
            if (pageClass.isInstance(fragment)) {
                return pageClass.cast(fragment);
            }
            // Only added fragments are descended into.
            T child = fragment.isAdded() ? findPage(fragment.getChildFragmentManager().getFragments(), pageClass) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Draws the activity's decor view, and a dialog showing over it, into target/screens/NAME.png. */
    public static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // Width and height are kept at least 1 because createBitmap rejects zero sizes from a view
        // not yet laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // Dims the screen with translucent black (alpha 0x99) before drawing the dialog.
            canvas.drawColor(0x99000000);
            // Centers the dialog: a 1080-pixel-wide bitmap and a 900-pixel-wide dialog give an x
            // offset of 90.
            canvas.translate((bitmap.getWidth() - top.getWidth()) / 2f, (bitmap.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

package ae.quavivik.elifeon;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import ae.quavivik.elifeon.activities.MainActivity;
import app.backend.BackendProxy;
import app.reminder.EventBus;
import standin.MiddlewareServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as its host does: the middleware stand-in on 127.0.0.1, the backend address
 * set where the backend settings screen keeps it, then MainActivity (App comes from the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ProgramTest {
    protected static MiddlewareServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @BeforeClass
    public static void startServer() {
        server = MiddlewareServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Points the app at the stand-in, as BackendSettingsView saves it. */
    static void pointAtStandIn(String baseUrl) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit()
                .putBoolean("USE_EDS_MGW", true)
                .putBoolean("USE_HTTPS", false)
                .putString("EDS_MWG_BACKEND_URL", baseUrl + "/EDS")
                .putString("BACKEND_URL", baseUrl + "/EDS")
                .putString("V2_BACKEND_URL", baseUrl + "/EDS")
                .putString("APP_STORE_URL", baseUrl + "/store/apps/details?id=")
                .commit();
    }

    @Before
    public void startProgram() {
        // frames at a display's pace, so the looper's clock can be run forward
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16));
        if (freshStandIn()) {
            server.stop();
            server = MiddlewareServer.start(0);
        }
        pointAtStandIn(server.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Whether each test starts on a stand-in with its first data (for tests that change it). */
    protected boolean freshStandIn() {
        return false;
    }

    @After
    public void stopProgram() {
        controller.pause().stop().destroy();
    }

    /** Runs the main looper until the condition holds, letting the HTTP calls come back. */
    protected void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; screen shows " + texts());
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper for a while, for what the program does in the background. */
    protected void settle(long millis) {
        // the looper's clock moves on by millis however slow the machine, in steps that leave
        // the HTTP threads time to answer
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible views, top to bottom in view order. */
    protected List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** A finger down and up in the middle of the view, delivered through the window as a touch is. */
    protected void tap(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        tapAt(xy[0] + v.getWidth() / 2f, xy[1] + v.getHeight() / 2f);
    }

    protected void tapAt(float x, float y) {
        View root = activity.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the visible view that shows the text. */
    protected void tapText(String text) {
        View v = find(activity.getWindow().getDecorView(), text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on screen: " + texts());
        tap(v);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? v : null;
    }

    /** Types the credentials into the login screen and taps its login button. */
    protected void login(String user, String password) {
        ((ae.quavivik.elifeon.components.ETEditText) activity.findViewById(com.huawei.phone.elife.R.id.username)).setText(user);
        ((ae.quavivik.elifeon.components.ETEditText) activity.findViewById(com.huawei.phone.elife.R.id.password)).setText(password);
        tap(activity.findViewById(com.huawei.phone.elife.R.id.login));
    }

    /** Logs in and waits for the profiles screen. */
    protected void loginToProfiles(String user, String password) {
        login(user, password);
        waitFor(() -> activity.screenManager.getCurrentView() instanceof app.ui.rows.ProfilesView);
    }

    /** Taps the profile; a PIN, when given, goes into the popup that asks for it. */
    protected void enterProfile(String name, String pin) {
        waitFor(() -> shows(name));
        tapText(name);
        if (pin != null) {
            typeInPopup(pin);
            tapText(App.instance.getLocalizedString("ok"));
        }
    }

    /** Types into the text field of the popup on top. */
    protected void typeInPopup(String text) {
        waitFor(() -> lastEditText(activity.getWindow().getDecorView()) != null);
        lastEditText(activity.getWindow().getDecorView()).setText(text);
    }

    private static android.widget.EditText lastEditText(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                android.widget.EditText found = lastEditText(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return v instanceof android.widget.EditText ? (android.widget.EditText) v : null;
    }

    /** Logs in, enters the profile and waits for the home screen. */
    protected void loginToHome(String user, String password, String profile, String pin) {
        loginToProfiles(user, password);
        enterProfile(profile, pin);
        waitFor(() -> activity.currentScreen != null && activity.screenManager.getCurrentView() == activity.currentScreen);
    }

    /** Opens the side menu, as the header's menu button does, and taps the row. */
    protected void openMenuItem(String id) {
        app.reminder.EventBus.publish("TOGGLE_DRAWER");
        settle(500);
        tapText(App.instance.getLocalizedString(id));
        settle(500);
    }

    protected boolean shows(String text) {
        return texts().contains(text);
    }

    protected static String text(String key) {
        return App.instance.getLocalizedString(key);
    }

    /** Cancels the prompts the program shows after the profile is entered. */
    protected void dismissPrompts() {
        settle(1000);
        for (int i = 0; i < 5 && shows(text("cancel")); i++) {
            tapText(text("cancel"));
            settle(500);
        }
    }

    /** The visible text views showing the text, in view order. */
    protected List<TextView> views(String text) {
        List<TextView> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), text, out);
        return out;
    }

    protected static void collect(View v, String text, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), text, out);
        }
    }

    /** The item as the stand-in returns it to the program. */
    protected JSONObject item(String id, String type) throws Exception {
        AtomicReference<JSONObject> got = new AtomicReference<>();
        BackendProxy.getInstance().contentService.fetchDetail(new JSONObject().put("id", id).put("type", type), got::set);
        waitFor(() -> got.get() != null);
        return got.get();
    }

    /** Publishes CONTENT_DETAILS as a tap in a row does, and waits for the details to load. */
    protected void open(JSONObject content) {
        EventBus.publishWithData("CONTENT_DETAILS", content);
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView
                && activity.contentDetailsView.ready && shows(content.optString("name")));
        settle(300);
    }
}

package ae.quavivik.elifeon;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import java.util.function.BooleanSupplier;

import ae.quavivik.elifeon.activities.MainActivity;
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
                .commit();
    }

    @Before
    public void startProgram() {
        pointAtStandIn(server.baseUrl());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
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
            shadowOf(Looper.getMainLooper()).idle();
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
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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

    /** A finger down and up in the middle of the view. */
    protected void tap(View v) {
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the credentials into the login screen and taps its login button. */
    protected void login(String user, String password) {
        ((ae.quavivik.elifeon.components.ETEditText) activity.findViewById(com.huawei.phone.elife.R.id.username)).setText(user);
        ((ae.quavivik.elifeon.components.ETEditText) activity.findViewById(com.huawei.phone.elife.R.id.password)).setText(password);
        tap(activity.findViewById(com.huawei.phone.elife.R.id.login));
    }

    protected boolean shows(String text) {
        return texts().contains(text);
    }
}

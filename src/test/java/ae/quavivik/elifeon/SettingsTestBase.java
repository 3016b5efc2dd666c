package ae.quavivik.elifeon;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.screens.SettingsView;
import standin.MiddlewareServer;

/**
 * What the profile and settings tests share: a stand-in with its first data for every test (they
 * change profiles, PINs and passwords), a phone tall enough for the side menu's settings row, and
 * the taps a user makes on the settings screens.
 */
@Config(qualifiers = "w360dp-h800dp")
public abstract class SettingsTestBase extends ProgramTest {

    @Rule
    public ExternalResource freshStandIn = new ExternalResource() {
        @Override
        protected void before() {
            server.stop();
            server = MiddlewareServer.start(0);
        }
    };

    static String t(String key) {
        return App.instance.getLocalizedString(key);
    }

    /** Logs in, enters the profile, leaves the prompt the home screen may show, opens Settings. */
    protected void openSettings(String user, String password, String profile, String pin) {
        loginToHome(user, password, profile, pin);
        settle(500);
        if (shows(t("cancel"))) tapText(t("cancel"));
        openMenuItem("settings");
        waitFor(() -> activity.screenManager.getCurrentView() instanceof SettingsView);
    }

    protected View current() {
        return activity.screenManager.getCurrentView();
    }

    /** Scrolls the row showing the text into view and taps it. */
    protected void row(String text) {
        waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
        View v = find(activity.getWindow().getDecorView(), text);
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        // apart from the last tap by more than a double tap's time
        settle(400);
        tap(v);
        settle(300);
    }

    /** Taps the header button (or any button) whose label shows the text. */
    protected void button(String text) {
        waitFor(() -> find(activity.getWindow().getDecorView(), text) != null);
        tap((View) find(activity.getWindow().getDecorView(), text).getParent());
        settle(300);
    }

    /** Opens a selector row, taps the choices in its picker and confirms with Done. */
    protected void pick(String field, String... choices) {
        row(field);
        for (String choice : choices) row(choice);
        button(t("done"));
    }

    /** The text fields of the screen on top, in view order. */
    protected List<EditText> fields() {
        List<EditText> out = new ArrayList<>();
        collectFields(current(), out);
        return out;
    }

    private static void collectFields(View v, List<EditText> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectFields(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The first view of the type inside the view, in view order. */
    protected static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = first(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The visible view showing the text, last in view order (the one drawn on top). */
    protected View viewShowing(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? v : null;
    }

    /** The popup's text field gets the PIN and its OK is tapped. */
    protected void answerPin(String pin) {
        typeInPopup(pin);
        tapText(t("ok"));
        settle(300);
    }
}

package ae.quavivik.elifeon;

import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import ae.quavivik.elifeon.views.universe.search.SearchView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Page tracking: the boot config (GetCustomizeConfig) names the tracker, and what the user does
 * goes there through PageTracker, UbdApi, TrackerEngine and the MsaHttp stack, in batches.
 */
public class TrackingTest extends ProgramTest {

    @Test
    public void browsingAndSearchingReachTheTrackerTheBootConfigNames() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        // entering a profile with a PIN offers to change it: the user declines
        waitFor(() -> shows(text("cancel")));
        tapText(text("cancel"));
        menu("movies");
        waitFor(() -> shows("The Deep Sea"));
        tap(views(text("all")).get(0));                  // the genre dropdown
        waitFor(() -> shows("Comedy"));
        tap(onScreen(views("Comedy").get(0)));
        waitFor(() -> shows("City Lights") && !shows("The Deep Sea"));
        menu("search");
        waitFor(() -> activity.screenManager.getCurrentView() == activity.searchView);
        SearchView bar = first(activity.searchView, SearchView.class);
        bar.searchInput.setText("iron");
        bar.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shows("The Iron Path"));

        // the engine sends once 15 records gather or 30 s after the first
        JSONObject browse = record("browseContentList", "genre", "Comedy");
        JSONObject search = record("searchContent", "keyword", "iron");
        JSONObject toMovies = record("switchPage", "pageTo", "MOVIES_VIEW");
        JSONObject toSearch = record("switchPage", "pageTo", "SEARCH_VIEW");
        assertEquals("00000100000000090000000000001122", browse.getString("contentCode"));
        assertEquals("HOME_VIEW", toMovies.getString("pageFrom"));
        assertEquals("MOVIES_VIEW", toSearch.getString("pageFrom"));
        // each record names the account and the device the stand-in registered at this login
        String device = server.account("alice").getJSONArray("devices").toString();
        for (JSONObject r : new JSONObject[]{browse, search, toMovies, toSearch}) {
            assertEquals("10000001", r.getString("subscriberID"));
            assertTrue(device, device.contains("\"" + r.getString("deviceID") + "\""));
        }
    }

    /** Waits (up to a minute, the engine's batch time and more) for alice's record of the action. */
    private JSONObject record(String action, String key, String value) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            JSONArray records = server.trackedRecords();
            for (int i = 0; i < records.length(); i++) {
                JSONObject r = records.getJSONObject(i);
                if (r.optString("actionType").equals(action) && r.optString(key).equals(value)
                        && r.optString("subscriberID").equals("10000001")) {
                    return r;
                }
            }
            settle(500);
        }
        throw new AssertionError("the tracker got no " + action + " " + value + ": " + server.trackedRecords());
    }

    /** Opens the side menu and taps its row, scrolled into view. */
    private void menu(String key) {
        app.reminder.EventBus.publish("TOGGLE_DRAWER");
        View front = (View) activity.screenManager.getParent();
        waitFor(() -> front.getTranslationX() > 0);
        settle(500);
        List<TextView> rows = new ArrayList<>();
        collect(first(activity.frontLayout, android.widget.ScrollView.class), text(key), rows);
        tap(onScreen(rows.get(0)));
        waitFor(() -> front.getTranslationX() == 0);
    }

    private static View onScreen(View v) {
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        return v;
    }



    private static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

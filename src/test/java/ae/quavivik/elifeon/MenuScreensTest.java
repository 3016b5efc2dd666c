package ae.quavivik.elifeon;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ae.quavivik.elifeon.components.SideMenu;
import ae.quavivik.elifeon.components.universe.ContentCell;
import ae.quavivik.elifeon.views.universe.MoviesUniverseView;
import ae.quavivik.elifeon.views.universe.OrientationUniverseView;
import ae.quavivik.elifeon.views.universe.PacksUniverseView;
import ae.quavivik.elifeon.views.universe.UniverseSubMenuView;
import ae.quavivik.elifeon.views.universe.WatchlistUniverseView;
import app.backend.BackendProxy;
import app.reminder.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The side menu's screens (Movies, Series, TV, My media, Watchlist) with their rows, filled from
 * the stand-in. Carol's account (data.json) starts with favourites, reminders, recordings, a
 * rental and a watchlist.
 */
public class MenuScreensTest extends ProgramTest {

    private void enter(String user, String password, String profile, String pin) {
        loginToHome(user, password, profile, pin);
        // the home screen may offer to change the profile's PIN first
        settle(500);
        String cancel = App.instance.getLocalizedString("cancel");
        if (shows(cancel)) tapText(cancel);
    }

    /**
     * Opens the side menu and taps its row (a row of the screen behind may show the same text),
     * scrolling the menu to it first; a tap that lands while the menu still moves is tried again.
     */
    private void open(String menuId, Class<?> screen) {
        EventBus.publish("TOGGLE_DRAWER");
        settle(500);
        for (int attempt = 0; attempt < 3 && !screen.isInstance(activity.screenManager.getCurrentView()); attempt++) {
            TextView item = null;
            for (TextView v : views(text(menuId))) if (item == null && inMenu(v)) item = v;
            View menu = item;
            while (!(menu instanceof android.widget.ScrollView)) menu = (View) menu.getParent();
            for (int i = 0; i < 10 && !onScreen(item); i++) swipe(menu, true);
            settle(300);
            tap(item);
            settle(1000);
        }
        waitFor(() -> screen.isInstance(activity.screenManager.getCurrentView()));
    }

    private static boolean inMenu(View v) {
        for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof SideMenu.MenuItemView) return true;
        }
        return false;
    }



    /** The list (row or grid) whose cell shows the text. */
    private RecyclerView listShowing(String text) {
        View v = views(text).get(0);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return (RecyclerView) v.getParent();
    }

    /** A finger sliding across the view from one side to the other, as a user scrolls a list. */
    private void swipe(View v, boolean upwards) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        float x0 = r.right - 10, y0 = r.exactCenterY(), x1 = r.left + 10, y1 = y0;
        if (upwards) {
            x0 = x1 = r.exactCenterX();
            y0 = r.top + r.height() * 0.7f;
            y1 = r.top + r.height() * 0.3f;
        }
        View root = activity.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 30, android.view.MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
        }
        // the finger rests before it lifts, so the list stops where it was left instead of flinging
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 400, android.view.MotionEvent.ACTION_MOVE, x1, y1, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 500, android.view.MotionEvent.ACTION_UP, x1, y1, 0));
        settle(300);
    }

    /** Whether the middle of the view shows in the window above the tab bar, so a finger can tap it. */
    private boolean onScreen(View v) {
        Rect r = new Rect();
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        int x = xy[0] + v.getWidth() / 2, y = xy[1] + v.getHeight() / 2;
        return v.getGlobalVisibleRect(r) && r.contains(x, y) && y < tabBarTop();
    }

    /** The top of the tab bar (its live TV button spans the bar's height) along the window's bottom. */
    private int tabBarTop() {
        View root = activity.getWindow().getDecorView();
        for (TextView live : views(text("livetv"))) {
            Rect r = new Rect();
            if (live.getGlobalVisibleRect(r) && r.bottom >= root.getHeight() - 5) return r.top;
        }
        return root.getHeight();
    }

    /** Swipes the list up until a view with the text lies on the screen; returns that view. */
    private TextView scrollTo(String text, View list) {
        for (int i = 0; i < 20; i++) {
            settle(200);
            for (TextView v : views(text)) if (onScreen(v)) return v;
            swipe(list, true);
        }
        throw new AssertionError("\"" + text + "\" never scrolled into view: " + texts());
    }

    /** The title of the catch-up row's first airing (newest first, so it follows the hour). */
    private String newestCatchUp() {
        String aired = text("catchup_at");
        waitFor(() -> texts().stream().anyMatch(t -> t.startsWith(aired)));
        List<String> shown = texts();
        for (int i = 1; ; i++) if (shown.get(i).startsWith(aired)) return shown.get(i - 1);
    }

    /** Scrolls the screen's list of rows until the text shows. */
    private TextView scrollTo(String text) {
        return scrollTo(text, activity.screenManager.getCurrentView());
    }

    @Test
    public void moviesShowsTheActiveRentalAndTheFilmsOfTheCatalogue() {
        enter("carol", "carol789", "Carol", null);
        open("movies", MoviesUniverseView.class);
        waitFor(() -> shows(text("movies_my_active")) && shows("The Deep Sea") && shows("City Lights"));
        assertEquals(2, views("Laugh Track").size());    // Carol's rental, also in the catalogue
    }

    @Test
    public void genreFilterReloadsTheGridWithTheMatchingFilmsOnly() {
        enter("carol", "carol789", "Carol", null);
        open("movies", MoviesUniverseView.class);
        waitFor(() -> shows("The Deep Sea"));
        tap(views(text("all")).get(0));                 // the genre dropdown
        waitFor(() -> shows("Comedy"));
        tap(scrollTo("Comedy"));
        waitFor(() -> shows("City Lights") && !shows("The Deep Sea"));
        assertEquals(2, views("Laugh Track").size());    // the rental and the comedy
        assertFalse(shows("Last Run"));
        assertFalse(shows("Star Pup"));
    }

    @Test
    public void seriesShowsFilmsAndSeriesAndTheTvShowsBoxKeepsTheSeries() {
        enter("carol", "carol789", "Carol", null);
        open("unlimited", UniverseSubMenuView.class);
        waitFor(() -> shows(text("series_packages")) && shows("The Deep Sea"));
        tapText(text("tv_shows_filter"));
        waitFor(() -> !shows("The Deep Sea"));
        assertTrue(shows("Harbor Lights"));
        assertTrue(shows("Tiny Robots"));
    }

    @Test
    public void tvShowsTheRowsOfTheGuideAndOfTheProfile() {
        enter("carol", "carol789", "Carol", null);
        open("tv", OrientationUniverseView.class);
        waitFor(() -> shows(text("tv_catchup")));
        newestCatchUp();
        scrollTo(text("tv_favorites"));
        waitFor(() -> shows("Kids Fun"));
        scrollTo("Star Pup Adventures");                                     // Carol's reminder
        scrollTo(text("tv_most_watched"));
        waitFor(() -> shows("Sports Max"));                                  // what Carol watched most
        scrollTo(text("tv_popular_now"));
        scrollTo(text("tv_next_7_days"));
        scrollTo(text("tv_trending"));
    }

    @Test
    public void catchUpFilterKeepsTheChosenDayOnTheChosenChannels() {
        enter("carol", "carol789", "Carol", null);
        open("tv", OrientationUniverseView.class);
        newestCatchUp();
        // the panel and its pickers slide in over the screen: a tap waits for each to settle
        for (String choice : new String[]{text("choose"), text("select_date"), text("yesterday").toUpperCase(),
                text("done"), text("select_channel"), "Sports", text("done"), text("done")}) {
            tapText(choice);
            settle(1000);
        }
        // yesterday's first airings of the sports channels, and nothing from the news
        waitFor(() -> shows("Replay Zone") && shows(text("filtered")));
        assertFalse(shows("Evening News"));
        assertFalse(shows("Night Desk"));
    }

    @Test
    public void catchUpRowLoadsItsSecondPageWhenScrolledToTheEnd() {
        enter("carol", "carol789", "Carol", null);
        open("tv", OrientationUniverseView.class);
        RecyclerView row = listShowing(newestCatchUp());
        assertEquals(15, row.getAdapter().getItemCount());
        for (int i = 0; i < 10 && row.getAdapter().getItemCount() == 15; i++) {
            swipe(row, false);
        }
        waitFor(() -> row.getAdapter().getItemCount() == 30);
    }

    @Test
    public void myMediaShowsRecordingsFavouritesAndLastViewed() {
        enter("carol", "carol789", "Carol", null);
        open("media", PacksUniverseView.class);
        waitFor(() -> shows(text("mymedia_active")));
        scrollTo("Morning Briefing");                  // recorded yesterday
        scrollTo("Family Ties");                       // to record tomorrow
        scrollTo(text("mymedia_favorites"));
        scrollTo("Kids Fun");                          // a favourite channel
        scrollTo(text("mymedia_last_viewed"));
        scrollTo("City Lights");
    }

    @Test
    public void packsToggleKeepsTheSubscribedPacksOnly() {
        enter("carol", "carol789", "Carol", null);
        open("media", PacksUniverseView.class);
        ViewGroup row = (ViewGroup) scrollTo(text("mymedia_video_packs")).getParent();
        RecyclerView packs = null;
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof RecyclerView) packs = (RecyclerView) row.getChildAt(i);
        }
        RecyclerView list = packs;
        waitFor(() -> list.getAdapter().getItemCount() > 1);
        int all = list.getAdapter().getItemCount();
        tapText(text("all_packs"));
        waitFor(() -> shows(text("active_packs_only")));
        waitFor(() -> list.getAdapter().getItemCount() < all);
        // Carol subscribes to Premium Movies only
        assertEquals(1, list.getAdapter().getItemCount());
        tapText(text("active_packs_only"));
        waitFor(() -> list.getAdapter().getItemCount() == all);
    }

    @Test
    public void watchlistShowsItsRowsOrSaysItIsEmpty() {
        enter("carol", "carol789", "Carol", null);
        open("watchlist", WatchlistUniverseView.class);
        waitFor(() -> shows(text("watchlist_recordings")));
        assertFalse(shows(text("no_watchlist")));
        scrollTo(text("watchlist_rentals"));
        scrollTo("Evening News");                      // a programme of the watchlist
        scrollTo("Star Pup");
        scrollTo("Harbor Lights");
    }

    @Test
    public void emptyWatchlistSaysSoAndComesToRest() throws InterruptedException {
        enter("alice", "alice123", "Alice", "1234");
        // the menu's selection, as a tap on its row makes it, with the looper left to the loop below
        activity.frontLayout.selectItemById("watchlist", false);
        // task by task, so that a removal posting itself again without end fails instead of holding the looper
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 15000;
        for (int tasks = 0, rest = 0; rest < 50; tasks++) {
            assertTrue("never at rest: " + texts(), tasks < 10000 && System.currentTimeMillis() < end);
            if (!looper.isIdle()) {
                looper.runOneTask();
                continue;
            }
            tasks = 0;
            // a second with the label, and none of the rows, which have nothing to show and are removed
            rest = shows(text("no_watchlist")) && !shows(text("watchlist_live")) && !shows(text("watchlist_recordings")) ? rest + 1 : 0;
            ShadowSystemClock.advanceBy(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    @Test
    public void tapOnAFilmOpensItsDetails() {
        List<Object> opened = new ArrayList<>();
        EventBus.Listener listener = (event, data) -> opened.add(data);
        EventBus.subscribe("CONTENT_DETAILS", listener);
        try {
            enter("carol", "carol789", "Carol", null);
            open("movies", MoviesUniverseView.class);
            waitFor(() -> shows("The Deep Sea"));
            tap(scrollTo("The Deep Sea"));
            waitFor(() -> !opened.isEmpty());
            assertEquals("vod_deep_sea", ((JSONObject) opened.get(0)).optString("id"));
        } finally {
            EventBus.unsubscribe(listener);
        }
    }

    /** A row cell that showed an icon item fills its frame again with the next item's poster. */
    @Test
    public void aCellThatShowedAnIconFillsItsFrameWithTheNextPoster() throws Exception {
        ContentCell cell = new ContentCell(activity);
        cell.setData(new JSONObject().put("type", "VIDEO_VOD").put("picture", new JSONObject().put("icon", server.baseUrl() + "/i.png")));
        cell.setData(new JSONObject().put("type", "VIDEO_VOD").put("picture", new JSONObject().put("poster", server.baseUrl() + "/p.png")));
        for (View v : descendants(cell)) {
            if (v instanceof ImageView && ((ImageView) v).getScaleType() == ImageView.ScaleType.FIT_XY) {
                assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, v.getLayoutParams().width);
            }
        }
    }

    /** A live programme that is refreshed stays its channel's current programme: nothing is fetched. */
    @Test
    public void aRefreshedLiveProgramStaysItsChannelsCurrentProgram() throws Exception {
        enter("alice", "alice123", "Alice", "1234");
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        long now = System.currentTimeMillis();
        JSONObject channel = BackendProxy.getInstance().channelService.findChannel("101");
        channel.put("currentProgram", new JSONObject().put("type", "PROGRAM").put("endtime", format.format(new Date(now - 3600000))));
        JSONObject live = new JSONObject().put("type", "PROGRAM").put("channelid", "101")
                .put("starttime", format.format(new Date(now - 600000))).put("endtime", format.format(new Date(now + 3600000)));
        ContentCell cell = new ContentCell(activity);
        cell.setData(live);
        cell.refresh();
        settle(2000);
        assertSame(live, channel.optJSONObject("currentProgram"));
        assertFalse(channel.has("currentProgramList"));
    }

    private static List<View> descendants(View v) {
        List<View> all = new ArrayList<>();
        all.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(descendants(((ViewGroup) v).getChildAt(i)));
        return all;
    }
}

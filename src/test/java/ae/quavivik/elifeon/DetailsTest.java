/*
 * Drives the details screen in Robolectric for films, series, programmes and channels, and checks
 * what its buttons do. Each test logs in with home(), opens an item with open() and then taps
 * buttons, reminders, recordings, options or ratings. Results are checked on screen through
 * texts(), shows() and the header title. They are also checked at the server by calling the
 * program's own BackendProxy loaders and managers, blocking in waitFor until their callbacks fill
 * an AtomicReference. The view lookups at the end walk the decor view depth first and skip
 * anything not VISIBLE, so only views on show can be found and tapped.
 */
package ae.quavivik.elifeon;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import ae.quavivik.elifeon.components.ExpandableTextView;
import ae.quavivik.elifeon.components.StarRating;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.views.common.PickerComponent;
import ae.quavivik.elifeon.views.contentdetails.ContentDetailsGridView;
import ae.quavivik.elifeon.views.contentdetails.OtherAiringsView;
import app.backend.BackendProxy;
import app.reminder.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The details of a film, series, programme or channel, opened from a home row or as the
 * program's own taps open them (CONTENT_DETAILS / OPEN_LIVE with an item the stand-in returned),
 * and what their buttons keep at the stand-in. A phone tall enough to show the whole screen at once.
 */
@Config(qualifiers = "w360dp-h2000dp")
public class DetailsTest extends ProgramTest {

    @Test
    public void aFilmTappedOnTheHomeShowsItsTitleDescriptionAndInfo() throws Exception {
        home();
        waitFor(() -> shows("City Lights"));
        tapText("City Lights");
        // ready is awaited as well as the current view, so the texts checked next come from a
        // loaded screen.
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView && activity.contentDetailsView.ready);
        assertTrue(texts().containsAll(java.util.Arrays.asList("City Lights",
                "Two strangers and one very long night in the city.", "C. Lumiere", "A. Bright, P. Glow")));
    }

    @Test
    public void aSeriesShowsItsSeasonsAndEpisodesAndATapOpensAnEpisode() throws Exception {
        home();
        open(item("ser_harbor", "VIDEO_VOD"));
        waitFor(() -> texts().containsAll(java.util.Arrays.asList(text("seasons"), "Harbor Lights - Season 2",
                text("episodes"), "The Return", "Low Tide", "The Storm")));
        // Tapping an episode title opens that episode's own details in the same details view.
        tapText("Low Tide");
        // the episode's details list its season's episodes again
        waitFor(() -> title().equals("Low Tide") && shows("The Return"));
    }

    @Test
    public void theSimilarTabListsSimilarItemsAndATapOpensOne() throws Exception {
        home();
        open(item("vod_city_lights", "VIDEO_VOD"));
        // The similar tab is selected by its localized name; its items appear only after the wait
        // below.
        tapText(text("similar"));
        waitFor(() -> shows("Laugh Track"));
        tapText("Laugh Track");
        waitFor(() -> title().equals("Laugh Track"));
        assertTrue(activity.screenManager.getCurrentView() == activity.contentDetailsView);
    }

    @Test
    public void aReminderOnAFutureProgrammeIsKeptAndCanBeRemoved() throws Exception {
        home();
        String id = server.programId("101", 1, 1);
        open(item(id, "PROGRAM"));
        tapText(text("reminder"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof PickerComponent);
        pick(text("reminder_at_start"));
        waitFor(() -> shows(text("reminder_set")));
        // Once reminder_set shows, the programme's id is in the server's reminder list read
        // through reminders().
        assertTrue(reminders().contains(id));
        // the button shows the time picked
        assertTrue(shows(text("reminder_at_start")));

        // picking the set time again clears it
        tapText(text("reminder"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof PickerComponent);
        pick(text("reminder_at_start"));
        waitFor(() -> shows(text("reminder_removed")));
        assertFalse(reminders().contains(id));
    }

    @Test
    public void aReminderGoesOffAsANotificationAndItsTapPlaysItsChannel() throws Exception {
        home();
        String id = server.programId("101", 1, 1);
        open(item(id, "PROGRAM"));
        String programme = title();
        tapText(text("reminder"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof PickerComponent);
        // a reminder at the start itself has no time to tell, so it only marks the programme
        pick(text("reminder_minutes_before").replace("$min", "15"));
        waitFor(() -> shows(text("reminder_set")));

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Fires the scheduled alarm directly through the shadow instead of advancing time, then
        // gives the receiver 200 ms to post the notification.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        settle(200);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is the reminder's, and its title must equal the programme
        // title read before picking.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(programme, n.extras.getString(Notification.EXTRA_TITLE));

        // The details are closed first, so only the notification's intent, delivered to the
        // running activity as a new intent, can reopen them on News 24 with playback running.
        activity.onBackPressed();
        waitFor(() -> activity.screenManager.getCurrentView() != activity.contentDetailsView);
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView && shows("News 24"));
        waitFor(() -> ae.quavivik.elifeon.player.PlaybackView.getInstance().player.isPlaying());
    }

    @Test
    public void aProgrammeAlreadyOverTakesNoReminderButItsNextAiringDoes() throws Exception {
        home();
        String id = server.programId("101", -1, 1);
        open(item(id, "PROGRAM"));
        tapText(text("reminder"));
        // No picker is expected here, so the wait is a fixed settle, after which the details must
        // still be the current view.
        settle(500);
        assertTrue(activity.screenManager.getCurrentView() == activity.contentDetailsView);
        assertFalse(reminders().contains(id));

        // the last of its other airings is still to come
        RecyclerView airings = find(find(OtherAiringsView.class), RecyclerView.class);
        // The last row of the other airings list is tapped; the wait needs a different contentId
        // and not just ready, since ready is still true from the first programme.
        tap(airings.getChildAt(airings.getChildCount() - 1));
        waitFor(() -> !id.equals(activity.contentDetailsView.contentId) && activity.contentDetailsView.ready);
        tapText(text("reminder"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof PickerComponent);
    }

    @Test
    public void recordingAFutureProgrammeAddsItAndASecondTapDeletesIt() throws Exception {
        home();
        String id = server.programId("102", 1, 1);
        open(item(id, "PROGRAM"));
        tapText(text("record"));
        waitFor(() -> shows(text("successfully_pvr_added")));
        // Recordings are searched as text, so any field holding the id counts as a match.
        assertTrue(recordings().toString().contains(id));
        assertTrue(shows(text("scheduled")));

        // Waits for the add message to go before tapping again, so the deleted message shown next
        // is not confused with it.
        waitFor(() -> !shows(text("successfully_pvr_added")));
        tapText(text("record"));
        waitFor(() -> shows(text("successfully_pvr_deleted")));
        assertFalse(recordings().toString().contains(id));
    }

    @Test
    public void recordingAProgrammeOnAirAndStoppingItEndsTheRecordingNow() throws Exception {
        home();
        JSONObject onAir = onAir("101");
        open(onAir);
        tapText(text("record"));
        waitFor(() -> shows(text("recording_now")));
        waitFor(() -> !shows(text("successfully_pvr_added")));
        tapText(text("record"));
        // Stopping a recording that is on air updates it rather than deleting it.
        waitFor(() -> shows(text("successfully_pvr_updated")));
        assertTrue(shows(text("recorded")));
        JSONObject recording = null;
        JSONArray all = recordings();
        // If no recording matches the programme's id, recording stays null and the assertion below
        // fails on getString.
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("programId").equals(onAir.getString("id"))) recording = all.getJSONObject(i);
        }
        // The times are compared as strings, so both fields must share one format for an earlier
        // end to sort first.
        assertTrue(recording.getString("endTime").compareTo(onAir.getString("endtime")) < 0);
    }

    @Test
    public void theOptionsKeepAFilmAsFavouriteAndOnTheWatchlistAndTakeItOffAgain() throws Exception {
        home();
        open(item("vod_laugh", "VIDEO_VOD"));
        option("add_to_favorites");
        waitFor(() -> shows(text("added_to_favorites")));
        option("add_to_watchlist");
        waitFor(() -> shows(text("added_to_watchlist")));
        assertTrue(favorites().contains("vod_laugh") && watchlist().contains("vod_laugh"));

        option("remove_from_favorites");
        waitFor(() -> shows(text("removed_from_favorites")));
        option("remove_from_watchlist");
        waitFor(() -> shows(text("removed_from_watchlist")));
        assertFalse(favorites().contains("vod_laugh") || watchlist().contains("vod_laugh"));
    }

    @Test
    public void ratingAFilmShowsTheNewAverage() throws Exception {
        home();
        open(item("vod_laugh", "VIDEO_VOD"));
        // The label drops the fraction: 3.1 reads as 3 and 4.05 as 4, as the 3.8 and 4.4 of the
        // next test also show.
        assertTrue(shows(" IMDB 3 / 10 "));
        option("rate");
        // five stars with the 3.1 the stand-in had give 4.05
        tap(find(StarRating.class).getChildAt(4));
        tapText(text("ok"));
        waitFor(() -> shows(" IMDB 4 / 10 "));
    }

    @Test
    public void aFingerDraggedPastTheLastStarRatesFiveStars() throws Exception {
        home();
        open(item("vod_last_run", "VIDEO_VOD"));
        assertTrue(shows(" IMDB 3 / 10 "));
        option("rate");
        // down on the fifth star, then on to the right of the stars before lifting
        View star = find(StarRating.class).getChildAt(4);
        // The gesture goes to the decor view: down at the fifth star's centre, a move to the
        // window's last pixel column at the same height, and the lift there, 50 ms apart.
        int[] xy = new int[2];
        star.getLocationInWindow(xy);
        float y = xy[1] + star.getHeight() / 2f;
        View root = activity.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, xy[0] + star.getWidth() / 2f, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, root.getWidth() - 1, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, root.getWidth() - 1, y, 0));
        settle(100);
        tapText(text("ok"));
        // five stars with the 3.8 the stand-in had give 4.4
        waitFor(() -> !activity.contentDetailsView.getData().optString("averagescore").equals("3.8"));
        assertEquals("4.4", activity.contentDetailsView.getData().optString("averagescore"));
        assertTrue(shows(" IMDB 4 / 10 "));
    }

    @Test
    public void aPreviewableChannelTheProfileLacksOpensItsDetailsWithTheSubscription() throws Exception {
        home("bob", "bob456", "Bob", null);
        open(item("110", "VIDEO_CHANNEL"));
        // Logged in as Bob without a PIN, the details of channel 110 offer subscribe.
        assertTrue(shows(text("subscribe")));
    }

    @Test
    public void openLiveSwitchesTheChannelShown() throws Exception {
        home();
        open(item("101", "VIDEO_CHANNEL"));
        // OPEN_LIVE on the event bus switches the already open details to the new channel without
        // another open().
        EventBus.publishWithData("OPEN_LIVE", item("102", "VIDEO_CHANNEL"));
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView && title().equals("Drama One"));
    }

    @Test
    public void aChannelShowsItsCurrentProgrammesPlotAndOtherAiringsOnceTheyArrive() throws Exception {
        home();
        String before = onAir("101").optString("introduce");
        open(item("101", "VIDEO_CHANNEL"));
        // This find only waits until the other airings have drawn; its result is unused.
        find(OtherAiringsView.class);
        String plot = find(ExpandableTextView.class).getText();
        // The plot may come from the programme read before opening or from a newer one if the
        // programme changed meanwhile, so either is accepted.
        assertTrue(plot.equals(before) || plot.equals(onAir("101").optString("introduce")));
    }

    @Test
    public void aChannelWithNothingOnAirKeepsItsOwnText() throws Exception {
        home();
        open(item("140", "VIDEO_CHANNEL"));
        // the stand-in has no programme on it: the program's placeholder takes the programme's place
        waitFor(() -> activity.contentDetailsView.getData().has("currentProgram"));
        settle(100);
        assertEquals("The forecast for the region, around the clock.", find(ExpandableTextView.class).getText());
        // opened again with the record that now carries the placeholder
        JSONObject record = activity.contentDetailsView.getData();
        activity.onBackPressed();
        waitFor(() -> activity.screenManager.getCurrentView() != activity.contentDetailsView);
        open(record);
        assertEquals("The forecast for the region, around the clock.", find(ExpandableTextView.class).getText());
    }

    @Test
    public void aTapOnThePlotsArrowShowsTheWholePlot() throws Exception {
        home();
        open(item("vod_city_lights", "VIDEO_VOD"));
        ExpandableTextView plot = find(ExpandableTextView.class);
        waitFor(() -> plot.getText().equals("Two strangers and one very long night in the city."));
        // the plot shows two lines at first; the arrow beside its title shows it whole
        java.util.function.IntSupplier shownLines = () -> {
            // Returns maxLines of the first visible TextView child, which is the text the plot
            // shows now, or 0 when none is visible.
            for (int i = 0; i < plot.getChildCount(); i++) {
                View c = plot.getChildAt(i);
                if (c instanceof android.widget.TextView && c.getVisibility() == View.VISIBLE) {
                    return ((android.widget.TextView) c).getMaxLines();
                }
            }
            return 0;
        };
        assertEquals(2, shownLines.getAsInt());
        tap(find(plot, ae.quavivik.elifeon.components.IconButton.class));
        // Expanded means no line cap, which the view sets as Integer.MAX_VALUE.
        assertEquals(Integer.MAX_VALUE, shownLines.getAsInt());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aTabletOpensTheGridDetailsWithItsSimilarItemsBeside() throws Exception {
        home();
        // In this landscape tablet configuration the activity has already built a
        // ContentDetailsGridView before any item opens.
        assertTrue(activity.contentDetailsView instanceof ContentDetailsGridView);
        open(item("vod_city_lights", "VIDEO_VOD"));
        tapText(text("similar"));
        waitFor(() -> shows("Laugh Track"));
        tapText("Laugh Track");
        waitFor(() -> title().equals("Laugh Track") && activity.contentDetailsView.ready);
    }

    // ---- helpers ----

    private void home() {
        home("alice", "alice123", "Alice", "1234");
    }

    /** Logs in to the profile's home and answers "cancel" to the prompts its entry may show. */
    private void home(String user, String password, String profile, String pin) {
        loginToHome(user, password, profile, pin);
        settle(500);
        // At most three prompts are cancelled, each given 300 ms to close, so a prompt that keeps
        // coming back cannot loop the test forever.
        for (int i = 0; i < 3 && shows(text("cancel")); i++) {
            tapText(text("cancel"));
            settle(300);
        }
    }


    /** The item as the stand-in's ContentDetail returns it. */
    /** The programme the channel shows now, from the stand-in's PlayBillContextEx. */
    private JSONObject onAir(String channelId) {
        AtomicReference<JSONArray> got = new AtomicReference<>();
        // The answer is nested arrays; the first object of the first inner array is returned as
        // the programme on now.
        BackendProxy.getInstance().playBillLoader.queryCurrentContext(new JSONArray().put(channelId), got::set);
        waitFor(() -> got.get() != null);
        return got.get().optJSONArray(0).optJSONObject(0);
    }

    /** Taps the row of the picker on top (a list's tap lands once the press has shown) and its done. */
    private void pick(String row) {
        tapText(row);
        settle(300);
        tapText(text("done"));
    }

    /** Opens the options from the header's extra button and taps the one named by the key. */
    private void option(String key) {
        tapHeaderButton(2);
        tapText(text(key));
    }

    /** The profile's favourites as the stand-in's GetFavorite returns them. */
    private String favorites() {
        AtomicReference<String> got = new AtomicReference<>();
        // Posts an empty JSON body to GetFavorite and returns the raw reply text, so callers test
        // membership with contains.
        app.api.LoaderFactory.createWithJson(BackendProxy.getInstance().getServiceUrl("/GetFavorite"), new JSONObject(), got::set);
        waitFor(() -> got.get() != null);
        return got.get();
    }

    /** The profile's watchlist as the stand-in's QueryPlaylistContent returns it. */
    private String watchlist() {
        AtomicReference<JSONObject> got = new AtomicReference<>();
        // The callback only signals that loading finished; the list itself is then read from
        // getWatchlistVod.
        BackendProxy.getInstance().watchListManager.loadWatchList(got::set);
        waitFor(() -> got.get() != null);
        return String.valueOf(BackendProxy.getInstance().watchListManager.getWatchlistVod());
    }

    private String title() {
        return activity.screenManager.getTitleLabel().getText().toString();
    }

    private String reminders() {
        AtomicReference<JSONArray> got = new AtomicReference<>();
        // A null answer becomes an empty array, so the wait still ends and contains reports false
        // instead of throwing.
        BackendProxy.getInstance().reminderManager.queryReminders(a -> got.set(a == null ? new JSONArray() : a));
        waitFor(() -> got.get() != null);
        return got.get().toString();
    }

    private JSONArray recordings() {
        AtomicReference<JSONArray> got = new AtomicReference<>();
        // As in reminders(), a null answer becomes an empty array, so callers can search the
        // result without a null check.
        BackendProxy.getInstance().recorderManager.queryRecordings(a -> got.set(a == null ? new JSONArray() : a));
        waitFor(() -> got.get() != null);
        return got.get();
    }

    /** Taps the header's button of that index (2 is the extra button that opens the options). */
    private void tapHeaderButton(int index) {
        // The search covers the whole window, so the button is taken from whichever visible header
        // holds that index first.
        UIComponent button = find(activity.getWindow().getDecorView(), index);
        tap(button);
        settle(500);
    }

    private static UIComponent find(View v, int index) {
        // Invisible views and everything beneath them are skipped.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Only direct, visible children of a HeaderView are matched by mIndex; the search then
        // descends into every child.
        if (v instanceof app.header.HeaderView) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c instanceof UIComponent && c.getVisibility() == View.VISIBLE && ((UIComponent) c).mIndex == index) {
                    return (UIComponent) c;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                UIComponent found = find(((ViewGroup) v).getChildAt(i), index);
                if (found != null) return found;
            }
        }
        return null;
    }

    private <T extends View> T find(Class<T> type) {
        // Waits until a visible view of the type exists, then searches again and returns the first
        // match in depth-first order.
        waitFor(() -> find(activity.getWindow().getDecorView(), type) != null);
        return find(activity.getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View v, Class<T> type) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // A matching view is returned before its children are searched, so an outer match wins
        // over one nested inside it.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

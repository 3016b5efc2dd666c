/*
 * Robolectric tests of the programme guide, built on GuideTestBase's helpers: every test first
 * logs in with openGuide, then taps day arrows, the day list, tabs or programme cells and checks
 * what is laid out. The expected on-air programme comes from looking up the current minute of the
 * day in the NEWS table. Cell and label positions are checked against one pixel scale taken from
 * the gap between two half-hour labels. Helpers that wait (waitForDay, onAir, waitForScreen) draw
 * frames until the guide settles, so they must come before any cell is read.
 */
package ae.quavivik.elifeon;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.views.common.PickerComponent;
import ae.quavivik.elifeon.views.contentdetails.ContentDetailsScreen;
import ae.quavivik.elifeon.views.universe.epg.EpgScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The programme guide, opened from the side menu on a phone tall enough for every channel row.
 */
@Config(qualifiers = "w360dp-h800dp")
public class GuideTest extends GuideTestBase {

    /** News 24's daily schedule in the stand-in's data: start minute, minutes, name. */
    static final Object[][] NEWS = {{0, 360, "Night Desk"}, {360, 180, "Morning Briefing"}, {540, 240, "World Today"},
            {780, 120, "Business Hour"}, {900, 300, "Afternoon Update"}, {1200, 120, "Evening News"}, {1320, 120, "Late Edition"}};

    @Test
    public void showsEachChannelsProgrammesAtTheirTimesOnNow() {
        openGuide();
        assertEquals(List.of("1. News 24", "2. Drama One", "10. Sports Max", "11. Sports Max 2", "20. Kids Fun", "30. Cinema HD",
                "40. Weather Now"), channelNames());
        // onAir keeps drawing frames until channel 101 has a visible cell whose start and end span
        // now, so a guide that did not scroll to the current time fails here by timeout.
        UIComponent onAir = onAir("101"); // on now: the guide opens at the current time
        // For example, at 10:00 the minute is 600, which falls in {540, 240}, so "World Today" is
        // expected with startDate midnight plus 540 × 60000 ms.
        Object[] expected = newsAt(minuteOfDay(System.currentTimeMillis()));
        assertEquals(expected[2], onAir.getData().optString("name"));
        assertEquals(midnight(0) + (int) expected[0] * 60000L, onAir.getData().optLong("startDate"));
        assertTrue(shows(App.instance.getLocalizedString("on_enter_now")));
        // every programme and every time label sits at its time on one scale
        int slot = slotWidth();
        View row = (View) onAir.getParent();
        for (UIComponent cell : programmes()) {
            JSONObject p = cell.getData();
            // a channel with no programmes (Weather Now) shows a placeholder from this second
            if (p.optString("id").equals("-1")) continue;
            View r = (View) cell.getParent();
            // Expected left edge is the row's left plus the minutes since today's midnight scaled
            // by slot/30 and rounded. For example, a 360-minute start with a 120 px slot lands
            // 1440 px in. The programme name is the failure message.
            assertEquals(p.optString("name"), left(r) + Math.round(minutesFrom(midnight(0), p.optLong("startDate")) * slot / 30f), left(cell));
        }
        int labels = 0;
        for (TextView label : timeLabels()) {
            String[] hm = label.getText().toString().split(":");
            int minutes = Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
            // Every label is measured against News 24's row, the parent of the on-air cell, so all
            // rows and the strip must share one origin. Here integer division is used: "13:30" is
            // 810 minutes, giving 810 × slot / 30.
            assertEquals(label.getText().toString(), left(row) + minutes * slot / 30, left((View) label.getParent()));
            labels++;
        }
        // More than two labels means the scale was checked beyond the two labels that define slot.
        assertTrue(labels > 2);
    }

    @Test
    public void anotherDayShowsThatDaysProgrammesAndOnNowComesBack() {
        openGuide();
        tap(dayArrow(1));
        waitForDay(1);
        assertTrue(shows(App.instance.getLocalizedString("tomorrow").toUpperCase()));
        for (UIComponent cell : programmes()) {
            JSONObject p = cell.getData();
            if (p.optString("id").equals("-1")) continue;
            // airsOn compares the day digits encoded in the programme id with day(1).
            assertTrue(p.optString("id"), airsOn(p.optString("id"), day(1)));
            assertTrue(p.optLong("startDate") >= midnight(1) && p.optLong("startDate") < midnight(2));
        }
        // the day list: yesterday, where only channels with catch-up keep their past programmes
        tap(dateBar().getLabel().getLabel());
        waitForScreen(PickerComponent.class);
        tapText(App.instance.getLocalizedString("yesterday").toUpperCase());
        settle(200); // a list row reports its tap once its pressed state has shown
        tapText(App.instance.getLocalizedString("done"));
        waitForScreen(EpgScreen.class);
        waitForDay(-1);
        assertTrue(shows(App.instance.getLocalizedString("yesterday").toUpperCase()));
        // named counts only cells with a non-empty name, so channel 111 may still have cells
        // yesterday, but none of them carry a name.
        assertTrue(named(programmesOf("101")) > 0);
        assertEquals(0, named(programmesOf("111")));
        // on now: back to today, at the current time
        tapText(App.instance.getLocalizedString("on_enter_now"));
        waitForDay(0);
        assertTrue(shows(App.instance.getLocalizedString("today").toUpperCase()));
        onAir("101");
    }

    @Test
    public void theDaysGoSevenDaysBackAndForthNoFurther() {
        openGuide();
        for (int direction : new int[]{-1, 1}) {
            tapText(App.instance.getLocalizedString("on_enter_now"));
            waitForDay(0);
            // Eight taps where the expected offset is capped at 7: the eighth tap must leave the
            // guide on day ±7. For example, direction -1 with i = 8 waits for day -7.
            for (int i = 1; i <= 8; i++) {
                tap(dayArrow(direction));
                waitForDay(direction * Math.min(i, 7));
            }
            Calendar last = Calendar.getInstance();
            last.add(Calendar.DATE, 7 * direction);
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday, hence the -1 index.
            String weekday = (new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"})[last.get(Calendar.DAY_OF_WEEK) - 1];
            // Calendar months are zero-based, so one is added before building the upper-cased
            // "weekday date.month" label.
            assertTrue(texts().toString(), shows((App.instance.getLocalizedString(weekday) + " " + last.get(Calendar.DATE) + "."
                    + (last.get(Calendar.MONTH) + 1)).toUpperCase()));
        }
    }

    @Test
    public void thePhonesChannelsTabListsTheChannelsAndScheduleGoesBack() {
        openGuide();
        assertEquals(0, title("1. News 24").getWidth()); // the timeline's channel column shows logos only
        tapText(App.instance.getLocalizedString("channels"));
        // Frames are drawn until no layout is pending, so widths are read after the tab switch has
        // been laid out.
        waitFor(() -> { frame(); return !activity.getWindow().getDecorView().isLayoutRequested(); });
        TextView news = title("1. News 24");
        assertTrue(news.getWidth() > 0);
        Object[] onAir = newsAt(minuteOfDay(System.currentTimeMillis()));
        // The channels tab shows the on-air programme after "| " in the channel's row.
        assertTrue(find((View) news.getParent(), TextView.class).stream().anyMatch(t -> t.getText().toString().endsWith("| " + onAir[2]) && t.getWidth() > 0));
        for (UIComponent cell : programmes()) {
            assertFalse(cell.isShown());
        }
        tapText(App.instance.getLocalizedString("schedule"));
        waitFor(() -> { frame(); return !activity.getWindow().getDecorView().isLayoutRequested(); });
        assertEquals(0, title("1. News 24").getWidth());
        assertTrue(onAir("101").isShown());
        assertTrue(shows(App.instance.getLocalizedString("today").toUpperCase()));
    }

    @Test
    public void aProgrammeTapOpensItsDetails() {
        openGuide();
        UIComponent onAir = onAir("101");
        String name = onAir.getData().optString("name");
        tapVisible(onAir);
        waitFor(() -> activity.screenManager.getCurrentView() instanceof ContentDetailsScreen);
        waitFor(() -> shows(name) && texts().stream().anyMatch(t -> t.startsWith("News 24")));
    }

    @Test
    public void anUnsubscribedChannelsProgrammeLeadsToSubscribing() {
        openGuide();
        // Channel 130's programme shows the subscription restriction text, and the guide stays on
        // top.
        tapVisible(onAir("130"));
        String restriction = App.instance.getLocalizedString("channel_subscription_restriction");
        waitFor(() -> texts().stream().anyMatch(t -> t.startsWith(restriction)));
        assertTrue(activity.screenManager.getCurrentView() instanceof EpgScreen);
    }

    @Test
    public void aProgrammeAboveTheProfilesRatingAsksForThePin() {
        // Erin's profile rating is below the programme's; 5555 is typed as the PIN to get past it.
        openGuide("erin", "erin555", "Erin");
        tapVisible(onAir("130"));
        waitFor(() -> shows(App.instance.getLocalizedString("rating_too_low_for_this_content")));
        typeInPopup("5555");
        tapText(App.instance.getLocalizedString("ok"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof ContentDetailsScreen);
    }

    /** The shown text view with exactly this text. */
    private TextView title(String text) {
        // get() throws when no shown view matches, which fails the test.
        return find(activity.screenManager.getCurrentView(), TextView.class).stream()
                .filter(t -> t.isShown() && t.getText().toString().equals(text)).findFirst().get();
    }

    private static Object[] newsAt(int minute) {
        // Intervals are half-open. The table covers minutes 0 to 1440 without gaps, so any minute
        // of a normal day matches; otherwise the minute is reported in the error.
        for (Object[] p : NEWS) if ((int) p[0] <= minute && minute < (int) p[0] + (int) p[1]) return p;
        throw new AssertionError(minute);
    }
}

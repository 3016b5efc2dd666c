package ae.quavivik.elifeon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ae.quavivik.elifeon.components.EpgCell;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.NavigationBar;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.epg.EpgGridView;
import ae.quavivik.elifeon.views.universe.epg.EpgScreen;

import static org.junit.Assert.assertTrue;

/**
 * Opens the programme guide from the side menu and reads what it shows. The guide lays its rows
 * out while it is drawn, so the helpers draw a frame as a display would.
 */
public abstract class GuideTestBase extends ProgramTest {

    private Bitmap screen;

    /** Logs Alice in, opens the guide from the side menu and waits for today's programmes. */
    protected void openGuide() {
        openGuide("alice", "alice123", "Alice");
    }

    protected void openGuide(String user, String password, String profile) {
        loginToHome(user, password, profile, profile.equals("Alice") ? "1234" : null);
        settle(1000);
        if (shows(App.instance.getLocalizedString("cancel"))) tapText(App.instance.getLocalizedString("cancel"));
        openMenuItem("epg");
        waitForScreen(EpgScreen.class);
        waitForDay(0);
    }

    /** Waits until the screen of that type is on top, has come to rest and has been laid out. */
    protected void waitForScreen(Class<?> type) {
        waitFor(() -> type.isInstance(activity.screenManager.getCurrentView()) && !Boolean.TRUE.equals(activity.screenManager.animating)
                && !activity.getWindow().getDecorView().isLayoutRequested());
    }

    /** Waits until the guide shows the programmes of the day so many days from today. */
    protected void waitForDay(int offset) {
        waitForDay(offset, "101");
    }

    /** Waits until the guide shows the channel's programmes of that day. */
    protected void waitForDay(int offset, String channelId) {
        String day = day(offset);
        waitFor(() -> {
            frame();
            List<UIComponent> shown = programmesOf(channelId);
            shown.removeIf(c -> c.getData().optString("id").equals("-1"));
            return dateBar().isEnabled() && !shown.isEmpty() && shown.stream().allMatch(c -> airsOn(c.getData().optString("id"), day));
        });
    }

    /** Draws the window once, as the display does on every frame. */
    protected void frame() {
        View root = activity.getWindow().getDecorView();
        if (screen == null) screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The bar that steps the days (on tablets the channel filter's dropdown comes first). */
    protected NavigationBar dateBar() {
        List<NavigationBar> bars = find(activity.screenManager.getCurrentView(), NavigationBar.class);
        return bars.get(bars.size() - 1);
    }

    /** The date bar's arrow: -1 the day before, 1 the day after. */
    protected View dayArrow(int direction) {
        List<IconButton> arrows = find(dateBar(), IconButton.class);
        return arrows.get(direction < 0 ? 0 : 1);
    }

    protected List<String> channelNames() {
        List<String> names = new ArrayList<>();
        for (TextView t : find(activity.screenManager.getCurrentView(), TextView.class)) {
            if (t.getText().toString().matches("\\d+\\. .*") && t.getParent() instanceof EpgCell) names.add(t.getText().toString());
        }
        return names.stream().distinct().sorted((a, b) -> Integer.parseInt(a.split("\\.")[0]) - Integer.parseInt(b.split("\\.")[0]))
                .collect(java.util.stream.Collectors.toList());
    }

    /** The programme cells the guide has laid out, in every row. */
    protected List<UIComponent> programmes() {
        List<UIComponent> out = new ArrayList<>();
        for (UIComponent c : find(activity.screenManager.getCurrentView(), UIComponent.class)) {
            if (c.getClass().getSimpleName().equals("EpgProgramCell") && c.getData() != null) out.add(c);
        }
        return out;
    }

    protected List<UIComponent> programmesOf(String channelId) {
        List<UIComponent> out = new ArrayList<>();
        for (UIComponent c : programmes()) if (c.getData().optString("channelid").equals(channelId)) out.add(c);
        return out;
    }

    protected static int named(List<UIComponent> cells) {
        return (int) cells.stream().filter(c -> !c.getData().optString("name").isEmpty()).count();
    }

    /** Waits until the channel's programme on air now is laid out in view, and returns it. */
    protected UIComponent onAir(String channelId) {
        UIComponent[] found = new UIComponent[1];
        waitFor(() -> {
            frame();
            long now = System.currentTimeMillis();
            for (UIComponent c : programmesOf(channelId)) {
                if (c.getData().optLong("startDate") <= now && c.getData().optLong("endDate") > now
                        && c.getGlobalVisibleRect(new Rect())) found[0] = c;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The half-hour labels of the time strip above the rows. */
    protected List<TextView> timeLabels() {
        List<TextView> out = new ArrayList<>();
        for (EpgGridView strip : find(activity.screenManager.getCurrentView(), EpgGridView.class)) {
            if (!strip.showChannelHeader) continue;
            for (TextView t : find(strip, TextView.class)) if (t.getText().toString().matches("\\d\\d:\\d\\d")) out.add(t);
        }
        return out;
    }

    /** The width of half an hour on the time strip. */
    protected int slotWidth() {
        List<TextView> labels = timeLabels();
        labels.sort((a, b) -> a.getText().toString().compareTo(b.getText().toString()));
        return left((View) labels.get(1).getParent()) - left((View) labels.get(0).getParent());
    }

    /** Taps the middle of the part of the view that is on screen. */
    protected void tapVisible(View v) {
        Rect r = new Rect();
        assertTrue(v.getGlobalVisibleRect(r));
        View root = activity.getWindow().getDecorView();
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY(), 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY(), 0));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static <T> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        collectViews(v, type, out);
        return out;
    }

    protected static <T> void collectViews(View v, Class<T> type, List<T> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectViews(((ViewGroup) v).getChildAt(i), type, out);
        }
    }

    protected static int left(View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        return xy[0];
    }

    protected static int minuteOfDay(long time) {
        return minutesFrom(midnight(0), time);
    }

    protected static int minutesFrom(long from, long time) {
        return (int) ((time - from) / 60000);
    }

    /** Local midnight of the day so many days from today. */
    protected static long midnight(int offset) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, offset);
        return c.getTimeInMillis();
    }

    /** The day so many days from today as the stand-in writes it in programme ids. */
    protected static String day(int offset) {
        return String.valueOf(java.time.LocalDate.now().plusDays(offset).toEpochDay() % 10000);
    }

    /** Whether the stand-in's programme id (channel, day, index) is of that day. */
    protected static boolean airsOn(String programmeId, String day) {
        return String.valueOf(Long.parseLong(programmeId) / 1000 % 10000).equals(day);
    }
}

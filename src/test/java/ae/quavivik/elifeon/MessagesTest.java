/*
 * Exercises the program's push and message paths: messages are handed to FirebaseMessageService as
 * the platform delivers them, then checked in the system's notifications, in the per-process
 * FileMessageDatabase and on the screens the screen manager shows. Each test starts with an
 * emptied store and the e-bill backend pointed at the test server, and most log in through home()
 * first. Notification taps are replayed by handing the saved intent of the PendingIntent to
 * controller.newIntent, so the running activity handles it as after a tap in the tray. Swipes and
 * text searches work on the live view tree under the window's decor view.
 */
package ae.quavivik.elifeon;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import ae.quavivik.elifeon.firebase.FirebaseMessageService;
import app.message.MessageView;
import app.message.MessagesListView;
import app.selnorel.EbillRegistrationComponent;
import app.util.PrefsHelper;
import message.FileMessageDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages, the messages screens, the scrolling message, reminders that fire, network loss and
 * the update check, each from the started program.
 */
public class MessagesTest extends ProgramTest {

    /**
     * Runs before each test; the unread counts and lookups below assume this empty start.
     */
    @Before
    public void emptyMessageStore() {
        // the store is one per process; a missing file gives it an empty list
        FileMessageDatabase.getInstance().loadFromFile(new File("no-messages.json"));
        // Points the e-bill requests at the test server.
        PrefsHelper.putString("EBILL_BACKEND_URL", server.baseUrl());
    }


    /** Logs in as Alice and closes the prompt that the home screen opens over itself. */
    private void home() {
        loginToHome("alice", "alice123", "Alice", "1234");
        // The prompt may take time to appear; waiting first keeps the cancel tap from missing it.
        waitFor(() -> shows(text("cancel")));
        tapText(text("cancel"));
    }

    /** Hands a data message to the push service, as Firebase delivers one. */
    private void push(String id, String mode, String title, String content) {
        // Extras of a data message: google.message_id keys the stored message, mode and title are
        // left out when null, and content is set even when null.
        Intent intent = new Intent();
        intent.putExtra("google.message_id", id);
        intent.putExtra("google.sent_time", System.currentTimeMillis());
        if (mode != null) intent.putExtra("mode", mode);
        if (title != null) intent.putExtra("title", title);
        intent.putExtra("content", content);
        // Builds a fresh service, runs onCreate, then hands it the intent through startCommand
        // with flags 0 and start id 1.
        Robolectric.buildService(FirebaseMessageService.class, intent).create().startCommand(0, 1);
        // Lets work the service posted, such as storing and notifying, run.
        settle(200);
    }

    private List<Notification> notifications() {
        // The shadow of the manager records the notifications the program posted.
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** The title that the push's own notification layout shows. */
    private String shownTitle(Notification n) {
        // Reads the custom content view, so a notification without contentView would throw here.
        return shown(n, com.huawei.phone.elife.R.id.notification_title);
    }

    private String shown(Notification n, int viewId) {
        // Inflates the RemoteViews into a throwaway parent so that its TextView can be read.
        View v = n.contentView.apply(activity, new FrameLayout(activity));
        return ((TextView) v.findViewById(viewId)).getText().toString();
    }

    /** A tap on the notification: the system hands its intent to the running activity. */
    private void tapNotification(Notification n) {
        // Robolectric keeps the intent inside the PendingIntent; newIntent delivers it to the live
        // activity.
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        settle(500);
    }

    /**
     * A null command leaves the key out; json("One", "", null) gives
     * {"Content_En":"One","Content_Ar":""}.
     */
    private static String json(String en, String ar, String command) {
        return "{\"Content_En\":\"" + en + "\",\"Content_Ar\":\"" + ar + "\"" + (command != null ? ",\"Command\":\"" + command + "\"" : "") + "}";
    }

    private void openMessages() {
        // Selects the menu entry directly instead of tapping it in the drawer.
        ae.quavivik.elifeon.activities.MainController.getInstance().selectMenuItem("messages");
        waitFor(() -> activity.screenManager.getCurrentView() instanceof MessagesListView);
    }

    @Test
    public void aPushIsStoredNotifiedAndATapOpensIt() {
        home();
        // Mode 5 with a title: the test expects a notification and one stored unread message.
        push("m-1", "5", "Service notice", json("Maintenance tonight", "صيانة الليلة", null));

        assertEquals(1, notifications().size());
        assertEquals("Service notice", shownTitle(notifications().get(0)));
        assertEquals(1, FileMessageDatabase.getInstance().getUnreadCount());

        tapNotification(notifications().get(0));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof MessageView);
        assertTrue(shows("Service notice"));
        assertTrue(shows("Maintenance tonight"));
        // Opening the message marks it read.
        assertEquals(0, FileMessageDatabase.getInstance().getUnreadCount());
    }

    @Test
    public void theSecondOfTwoPushesOpensItsOwnMessage() {
        home();
        push("m-1", "5", "First", json("One", "", null));
        push("m-2", "5", "Second", json("Two", "", null));
        // The last notification is taken as the second push's; its own intent must lead to m-2's
        // text.
        Notification n = notifications().get(notifications().size() - 1);
        assertEquals("Second", shownTitle(n));
        tapNotification(n);
        waitFor(() -> activity.screenManager.getCurrentView() instanceof MessageView && shows("Two"));
    }

    @Test
    public void aNotificationOnlyPushIsShownButNotStored() {
        home();
        // Only gcm.notification fields, so the service shows a notification and gets no data
        // message.
        Intent intent = new Intent();
        intent.putExtra("google.message_id", "n-1");
        intent.putExtra("gcm.notification.title", "Hello");
        intent.putExtra("gcm.notification.body", "Welcome to eLife");
        Robolectric.buildService(FirebaseMessageService.class, intent).create().startCommand(0, 1);

        assertEquals("Hello", shownTitle(notifications().get(0)));
        assertEquals("Welcome to eLife", shown(notifications().get(0), com.huawei.phone.elife.R.id.notification_text));
        // Null means nothing was stored since the empty load.
        assertNull(FileMessageDatabase.getInstance().getUserMessages());
    }

    @Test
    public void aNewTokenIsSubmittedOnceTheServerTakesIt() {
        home();
        // get() returns the created service, so onNewToken can be called directly.
        FirebaseMessageService service = Robolectric.buildService(FirebaseMessageService.class).create().get();
        service.onNewToken("token-1");
        // Polled, since the token is saved only once the server takes it.
        waitFor(() -> "token-1".equals(PrefsHelper.getSecureStringLegacy("TOKEN")));
    }

    @Test
    public void theListShowsReadAndUnreadAndDeletesAfterConfirming() {
        home();
        push("m-1", "5", "First", json("One", "", null));
        push("m-2", "5", "Second", json("Two", "", null));
        openMessages();
        assertTrue(shows("First"));
        assertTrue(shows("Second"));

        tapText("Second");
        waitFor(() -> activity.screenManager.getCurrentView() instanceof MessageView);
        assertTrue(shows("Two"));
        activity.onBackPressed();
        waitFor(() -> activity.screenManager.getCurrentView() instanceof MessagesListView);
        // Only First remains unread after Second was opened.
        assertEquals(1, FileMessageDatabase.getInstance().getUnreadCount());

        swipeLeft("First");
        tapText(text("delete"));
        waitFor(() -> shows(text("confirm_delete_message")));
        tapText(text("yes"));
        waitFor(() -> !shows("First"));
        assertTrue(shows("Second"));
        // The message is gone from the store, not only from the list.
        assertNull(FileMessageDatabase.getInstance().getMessageObject("m-1"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void onATabletTheListAndTheTappedMessageShowSideBySide() {
        home();
        push("m-1", "5", "First", json("One", "", null));
        push("m-2", "5", "Second", json("Two", "", null));
        // openMenuItem goes through the side menu, unlike openMessages.
        openMenuItem("messages");
        waitFor(() -> activity.screenManager.getCurrentView() instanceof app.message.MessagesContainerView && shows("First"));

        // the tapped message opens in the pane beside the list, which stays on screen
        tapText("First");
        // Two visible views with the text One: the body in the pane shows while the list is still
        // there.
        waitFor(() -> views("One").size() == 2);
        assertTrue(activity.screenManager.getCurrentView() instanceof app.message.MessagesContainerView);
        assertTrue(shows("Second"));
    }

    /** A finger drags the row that shows the text to the left. */
    private void swipeLeft(String rowText) {
        // Walks up from the text's view to its row; a missing text or row leaves row null, and the
        // next line throws.
        View row = null;
        for (View v = findText(rowText); v != null; v = (View) v.getParent()) {
            if (v instanceof MessagesListView.MessageItemView) {
                row = v;
                break;
            }
        }
        // Events go to the row's parent, so coordinates are in the parent's frame, where getY is
        // the row's offset.
        View root = (View) row.getParent();
        // Starts 10 px inside the right edge, at the row's mid-height.
        float y = row.getY() + row.getHeight() / 2f, x = row.getWidth() - 10;
        long t = android.os.SystemClock.uptimeMillis();
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of 25 px, 16 ms apart, drag the finger 250 px left, where the up event lands
        // too.
        for (int i = 1; i <= 10; i++) {
            root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 16, android.view.MotionEvent.ACTION_MOVE, x - i * 25, y, 0));
        }
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, x - 250, y, 0));
        settle(800);
        // the screen is drawn again, which lays the row's content aside over its delete button
        View decor = activity.getWindow().getDecorView();
        // The bitmap only serves as a target for draw and is then dropped.
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
    }

    private View findText(String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /**
     * Children are visited last to first, so among overlapping matches the one drawn on top is
     * found first; hidden subtrees are skipped, and a ViewGroup is only matched itself after its
     * children.
     */
    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = find(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // contentEquals compares characters, so styled text matches its plain string.
        return v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? v : null;
    }

    @Test
    public void aMessageOpensInTheProfileLanguageOrFromItsUrl() {
        // Bob's profile shows the message content in Arabic, as the assertion below expects.
        loginToHome("bob", "bob456", "Bob", null);
        settle(500);
        // The prompt may not appear for Bob, so cancel is tapped only when it shows.
        if (shows(text("cancel"))) tapText(text("cancel"));
        push("m-ar", "5", "Notice", json("In English", "بالعربية", null));
        // The content is an address on the test server, not JSON; opening the message shows the
        // text fetched from it.
        push("m-url", "5", "Offer", server.baseUrl() + "/rollmsg/weekend-offer");
        openMessages();
        tapText("Notice");
        waitFor(() -> activity.screenManager.getCurrentView() instanceof MessageView);
        assertTrue(shows("بالعربية"));
        activity.onBackPressed();
        waitFor(() -> activity.screenManager.getCurrentView() instanceof MessagesListView);
        tapText("Offer");
        waitFor(() -> shows("Weekend offer: all film rentals at half price"));
    }

    @Test
    public void command101OpensTheEbillRegistrationAnd103ShowsTheReminder() {
        home();
        // Command 101 in the body makes the opened message offer e-bill registration.
        push("m-101", "5", "eBill", json("Register for eBill", "", "101"));
        openMessages();
        tapText("eBill");
        waitFor(() -> shows("Register for eBill") && shows(text("ebill_registration")));
        tapText(text("ebill_registration"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof EbillRegistrationComponent);

        // a reminder message handed over by the notification tray: its text is the stored reminder's
        PrefsHelper.putString("reminders", "{\"pb.1\":\"Night Desk starts in 5 minutes on News 24.\"}");
        // Built as the tray hands it over: OPEN_MESSAGE_ID asks the activity to open m-103, with
        // the message's own fields attached.
        Intent tray = new Intent(activity, ae.quavivik.elifeon.activities.MainActivity.class);
        tray.putExtra("OPEN_MESSAGE_ID", "m-103");
        tray.putExtra("google.message_id", "m-103");
        tray.putExtra("title", "Reminder");
        tray.putExtra("mode", "1");
        tray.putExtra("content", "{\"Command\":\"103\",\"programmeID\":\"pb.1\"}");
        controller.newIntent(tray);
        waitFor(() -> activity.screenManager.getCurrentView() instanceof MessageView && shows("Night Desk starts in 5 minutes on News 24."));
        // The registration button of the 101 message must not carry over.
        assertFalse(shows(text("ebill_registration")));
    }

    @Test
    public void aScrollingMessageIsFetchedAndShownInTheHeader() {
        home();
        // Mode 0 with an address as content: a scrolling message, not a notification.
        push("roll-1", "0", "Offer", server.baseUrl() + "/rollmsg/weekend-offer");
        // the banner scrolls the text fetched from the message's address, and the message counts as shown
        waitFor(() -> FileMessageDatabase.getInstance().getMessageObject("roll-1").optInt("messageStatus") == 1);
        assertEquals("Weekend offer: all film rentals at half price", activity.screenManager.headerBar.getScrollingText());
        assertEquals("Weekend offer: all film rentals at half price", FileMessageDatabase.getInstance().getMessageObject("roll-1").optString("content"));
        // A scrolling message posts no notification.
        assertEquals(0, notifications().size());
    }

    @Test
    public void losingTheNetworkSaysSo() {
        home();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the program reads as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // the monitor looks every five seconds, and the message stays for three
        waitFor(() -> shows(text("missing_network")));
    }

    @Test
    public void aNewerVersionInTheStoreAsksToUpdate() throws Exception {
        // Changes this package's installed versionName; the pause and resume then run the update
        // check again against the server's answer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.4.2";
        controller.pause().resume();
        waitFor(() -> shows(text("update_message")));
        tapText(text("update"));
        // Robolectric records the started activity instead of launching it, so its data URI can be
        // checked.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The store link is built on the test server's base URL, with the package name as id.
        assertEquals(server.baseUrl() + "/store/apps/details?id=" + RuntimeEnvironment.getApplication().getPackageName(), store.getDataString());
    }
}

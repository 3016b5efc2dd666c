/*
 * Checks the settings hub and the screens its rows open for several test accounts, against the
 * server's records and the app's preferences. openSettings logs in and reaches the hub. open()
 * taps a row and waits for the expected screen class, and back() returns to SettingsView, so the
 * tests chain screens by going through the hub again. Results are checked on screen through
 * shows() and texts(), in the server through server.channelLists and server.account, and in
 * PrefsHelper keys. Some tests change the device through Robolectric shadows (package info,
 * biometrics, removable storage), drive a touch drag through the decor view, or stop and restart
 * the server.
 */
package ae.quavivik.elifeon;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Switch;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import app.login.LoginView;
import app.screens.AboutInfoScreen;
import app.screens.ChannelListView;
import app.screens.DeviceRenameScreen;
import app.screens.HelpScreen;
import app.screens.RecordingsView;
import app.screens.RentalHistoryView;
import app.screens.ResetPasswordComponent;
import app.screens.SdCardSettingsView;
import app.screens.SettingsView;
import app.screens.SubscriptionPage;
import app.screens.SubscriptionsScreen;
import app.ui.rows.ProfilesView;
import app.util.PrefsHelper;
import standin.MiddlewareServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings hub (drawer "settings") and the screens its rows open, each doing its job against
 * the stand-in. Carol's account has a Premium subscription bound to her set-top box, a rental and
 * two recordings; Nora has bought a film to own; Alice has two devices.
 */
public class SettingsScreensTest extends SettingsTestBase {

    private void open(String row, Class<?> screen) {
        // The row is tapped by its visible text, and the screen class proves which screen opened.
        row(row);
        waitFor(() -> screen.isInstance(current()));
        // The settle gives a freshly opened screen time to fill its lists.
        settle(500);
    }

    private void back() {
        activity.onBackPressed();
        waitFor(() -> current() instanceof SettingsView);
    }

    @Test
    public void hubListsTheConfiguredRows() {
        openSettings("alice", "alice123", "Alice", "1234");
        // Each key's localized text must show on the hub.
        for (String key : new String[]{"profiles", "subscriptions", "rental_history", "purchases", "recordings",
                "my_channels_list", "device_management", "device_rename", "settings_biometrics", "reset_password",
                "settings_downloads", "contact_us", "application_settings", "application_info"}) {
            assertTrue(key, shows(t(key)));
        }
        // bill inquiry is offered outside EDS only, e-bills to VIP accounts only
        assertFalse(shows(t("bill_inquiry")));
        assertFalse(shows(t("ebill_registration")));
    }

    @Test
    public void subscriptionsListThePackagesAndOnlyThoseActiveOnThisDevice() {
        openSettings("carol", "carol789", "Carol", null);
        open(t("subscriptions"), SubscriptionPage.class);
        assertTrue(shows("Premium"));
        // The package's price shows with the package.
        assertTrue(shows("AED 35.00"));

        // The active filter keeps only packages active on this phone, and the carol account's
        // Premium is bound elsewhere, so nothing is left.
        button(t("active_subscriptions"));
        assertTrue(shows(t("no_active_subscriptions")));
        assertFalse(shows("Premium"));
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletSubscriptionsShowThePackageGrid() {
        openSettings("carol", "carol789", "Carol", null);
        open(t("subscriptions"), SubscriptionsScreen.class);
        assertTrue(shows("Premium"));
    }

    @Test
    public void rentalHistoryListsRentalsAndPurchasesOnlyBoughtContent() {
        openSettings("carol", "carol789", "Carol", null);
        // Rental history and purchases open the same screen class, so the listed content is what
        // tells them apart.
        open(t("rental_history"), RentalHistoryView.class);
        waitFor(() -> shows("Laugh Track"));
        back();

        open(t("purchases"), RentalHistoryView.class);
        // The purchases list shows its empty text and not the rental.
        waitFor(() -> shows(t("no_purchases_history")));
        assertFalse(shows("Laugh Track"));
    }

    @Test
    public void purchasesListFilmsBoughtToOwn() {
        openSettings("nora", "nora1357", "Nora", null);
        open(t("purchases"), RentalHistoryView.class);
        waitFor(() -> shows("City Lights"));
        back();

        open(t("rental_history"), RentalHistoryView.class);
        // The mirror case: a film bought to own shows under purchases and not under rentals.
        waitFor(() -> shows(t("no_rental_history")));
        assertFalse(shows("City Lights"));
    }

    @Test
    public void recordingsAreFilteredAndDeleted() {
        openSettings("carol", "carol789", "Carol", null);
        open(t("recordings"), RecordingsView.class);
        waitFor(() -> shows("Morning Briefing") && shows("Family Ties"));

        // The all-records row opens a choice of kinds, and picking recorded then Done narrows the
        // list.
        row(t("all_records"));
        row(t("recorded"));
        button(t("done"));
        waitFor(() -> !shows("Family Ties"));
        assertTrue(shows("Morning Briefing"));
        row("Morning Briefing");
        // a recorded airing opens its details, where it is played
        waitFor(() -> activity.contentDetailsView.isShown() && shows(t("recorded")));
        activity.onBackPressed();
        waitFor(() -> current() instanceof RecordingsView);

        button(t("edit"));
        // Delete in edit mode removes the recordings the recorded filter shows, here Morning
        // Briefing.
        button(t("delete_record"));
        settle(1000);
        // The filter is put back to all records, so the remaining recording can show.
        pick(t("recorded"), t("all_records"));
        waitFor(() -> shows("Family Ties"));
        back();
        // Reopening reloads the list, so the deletion is checked as lasting.
        open(t("recordings"), RecordingsView.class);
        waitFor(() -> shows("Family Ties"));
        assertFalse(shows("Morning Briefing"));
    }

    /** A long press on the row, then a finger sliding it onto the other row. */
    private void drag(View from, View onto) {
        int[] a = new int[2], b = new int[2];
        // Both rows are located in window coordinates, the same frame the decor view's touch
        // events use.
        from.getLocationInWindow(a);
        onto.getLocationInWindow(b);
        // The finger starts at the middle of the first row and ends 2 px below the middle of the
        // target, just past its centre.
        float x = a[0] + from.getWidth() / 2f, y = a[1] + from.getHeight() / 2f, to = b[1] + onto.getHeight() / 2f + 2;
        View root = activity.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The looper is idled past the long-press and tap timeouts plus 200 ms, so the long press
        // fires and the drag starts before any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 200));
        for (int i = 1; i <= 10; i++) {
            // Ten moves cover equal parts of the way: from y 100 to 200 the finger passes 110, 120
            // and so on up to 200. Each event keeps the same down time, so all belong to one
            // gesture.
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + (to - y) * i / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, to, 0));
        settle(500);
    }

    /** The list row that shows the text. */
    private View rowView(String text) {
        View v = viewShowing(text);
        while (!(v.getParent() instanceof RecyclerView)) v = (View) v.getParent();
        return v;
    }

    @Test
    public void myChannelsAreSavedInTheirOrder() throws Exception {
        openSettings("alice", "alice123", "Alice", "1234");
        open(t("my_channels_list"), ChannelListView.class);
        pick(t("edit_my_channels"), "1. News 24", "2. Drama One", "20. Kids Fun");
        drag(rowView("1. News 24"), rowView("2. Drama One"));
        button(t("done"));
        waitFor(() -> current() instanceof SettingsView);

        // chanNo maps channel id to position: after the drag, 102 comes first, 101 second and 120
        // third.
        JSONObject chanNo = server.channelLists("alice", "101").getJSONObject("chanNo");
        assertEquals(0, chanNo.getInt("102"));
        assertEquals(1, chanNo.getInt("101"));
        assertEquals(2, chanNo.getInt("120"));
        open(t("my_channels_list"), ChannelListView.class);
        waitFor(() -> shows("1. News 24"));
        // The labels keep their channel numbers, so only their order shows the move.
        assertTrue(texts().indexOf("2. Drama One") < texts().indexOf("1. News 24"));
    }

    @Test
    public void renamedDeviceShowsItsNewName() throws Exception {
        openSettings("alice", "alice123", "Alice", "1234");
        open(t("device_rename"), DeviceRenameScreen.class);
        row("AndroidPhone");
        // The second field holds the device's name.
        fields().get(1).setText("Kitchen phone");
        button(t("done"));
        waitFor(() -> current() instanceof SettingsView);
        settle(500);

        // The rename screen is reopened through device management so the name comes back from the
        // server, as the account check confirms.
        open(t("device_management"), SettingsView.DeviceManagementScreen.class);
        open(t("device_rename"), DeviceRenameScreen.class);
        waitFor(() -> shows("Kitchen phone"));
        assertTrue(server.account("alice").toString().contains("\"deviceName\":\"Kitchen phone\""));
    }

    @Test
    public void aRenameThatDoesNotReachTheServerIsToldInAPopup() {
        openSettings("alice", "alice123", "Alice", "1234");
        open(t("device_rename"), DeviceRenameScreen.class);
        row("AndroidPhone");
        fields().get(1).setText("Kitchen phone");
        // The server stops before Done, so the rename request fails and the popup explains why.
        server.stop();
        button(t("done"));
        waitFor(() -> shows(t("edit_failed")));
        // A new server is started and stored in the field, so later steps in the test class reach
        // a running one.
        server = MiddlewareServer.start(0);
    }

    private void changePassword(String current, String next, String confirm) {
        fields().get(0).setText(current);
        fields().get(1).setText(next);
        fields().get(2).setText(confirm);
        button(t("done"));
    }

    @Test
    public void passwordRulesRefuseWeakPasswords() {
        openSettings("alice", "alice123", "Alice", "1234");
        open(t("reset_password"), ResetPasswordComponent.class);
        // Each row gives the current password, the new one, its confirmation and the message key
        // expected: wrong current password, too short, not digits only, and a mismatch.
        String[][] cases = {
                {"alice999", "24681357", "24681357", "wrong_user_pass"},
                {"alice123", "246", "246", "new_user_pass_error"},
                {"alice123", "pass2468", "pass2468", "numeric_pin_only"},
                {"alice123", "24681357", "24681358", "confirm_user_pass_error"}};
        for (String[] c : cases) {
            changePassword(c[0], c[1], c[2]);
            waitFor(() -> shows(t(c[3])));
            // OK closes each error popup, and the settle lets the screen recover before the next
            // case.
            tapText(t("ok"));
            settle(300);
        }
        // No case changed the password, so the reset screen is still current.
        assertTrue(current() instanceof ResetPasswordComponent);
    }

    @Test
    public void anEmptiedPasswordFieldClearsItsStatus() {
        openSettings("alice", "alice123", "Alice", "1234");
        open(t("reset_password"), ResetPasswordComponent.class);
        for (EditText field : fields()) {
            // Typing then clearing each field leaves no status label on any of them.
            field.setText("abc");
            field.setText("");
        }
        assertFalse(shows(t("wrong_pass")) || shows(t("weak_pass")) || shows(t("mismatch")));
    }

    @Test
    public void changedPasswordReplacesTheOldOne() {
        openSettings("alice", "alice123", "Alice", "1234");
        open(t("reset_password"), ResetPasswordComponent.class);
        changePassword("alice123", "24681357", "24681357");
        // The success message shows on the hub and then goes away by itself.
        waitFor(() -> current() instanceof SettingsView && shows(t("pass_change_success")));
        waitFor(() -> !shows(t("pass_change_success")));

        row(t("profiles"));
        waitFor(() -> current() instanceof ProfilesView);
        button(t("logout"));
        waitFor(() -> current() instanceof LoginView);
        login("alice", "alice123");
        // The old password is refused, and the screen stays on login.
        waitFor(() -> shows(t("invalid_username_password")));
        assertTrue(current() instanceof LoginView);
        waitFor(() -> !shows(t("invalid_username_password")));
        // Only the new password reaches the profiles.
        loginToProfiles("alice", "24681357");
    }

    @Test
    public void biometricSignInIsSwitchedOnAndOff() {
        openSettings("alice", "alice123", "Alice", "1234");
        row(t("settings_biometrics"));
        tapText(t("enable"));
        // Enabling stores "1"; disabling removes the key, so it reads null.
        assertEquals("1", PrefsHelper.getStringPref("USE_BIOMETRIC"));
        row(t("settings_biometrics"));
        assertTrue(texts().toString().contains(t("enabled")));
        tapText(t("disable"));
        assertNull(PrefsHelper.getStringPref("USE_BIOMETRIC"));

        // a device that cannot authenticate says why and keeps the setting off
        row(t("settings_biometrics"));
        tapText(t("enable"));
        ShadowBiometricManager biometrics = Shadow.extract(activity.getSystemService(BiometricManager.class));
        // The shadow now reports that the device cannot authenticate, and reopening the row shows
        // why and leaves the key unset.
        biometrics.setCanAuthenticate(false);
        row(t("settings_biometrics"));
        waitFor(() -> shows(t("biometric_no_hw")));
        assertNull(PrefsHelper.getStringPref("USE_BIOMETRIC"));
    }

    /** The downloads setting's SD card switch, turned on with no card and its warning closed. */
    private Switch refuseTheSdCard() {
        openSettings("alice", "alice123", "Alice", "1234");
        open(t("settings_downloads"), SdCardSettingsView.class);
        // The first Switch on the downloads screen is the SD card switch.
        Switch sdSwitch = first(current(), Switch.class);
        tap(sdSwitch);
        // Robolectric's default storage has no removable card, so turning the switch on brings the
        // warning.
        waitFor(() -> shows(t("no_sd_card")));
        tapText(t("ok"));
        return sdSwitch;
    }

    @Test
    public void sdCardIsUsedOnlyWhenOneIsPresent() {
        Switch sdSwitch = refuseTheSdCard();
        // The refused switch leaves the preference false.
        assertFalse(PrefsHelper.getBooleanPref("USE_SD_CARD"));

        File card = ContextCompat.getExternalFilesDirs(activity, null)[0];
        // The first external files directory now counts as removable, so the app sees a card and
        // keeps the switch on.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        tap(sdSwitch);
        assertTrue(sdSwitch.isChecked());
        assertTrue(PrefsHelper.getBooleanPref("USE_SD_CARD"));
    }

    @Test
    public void aRefusedSdCardWarnsOnceAndSwitchingOffNeverWarns() {
        Switch sdSwitch = refuseTheSdCard();
        settle(500);
        // The warning shows only once: after it is closed, it does not come back.
        assertFalse(shows(t("no_sd_card")));

        File card = ContextCompat.getExternalFilesDirs(activity, null)[0];
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        tap(sdSwitch);
        assertTrue(sdSwitch.isChecked());
        // the card is taken out, then the user switches its use off
        ShadowEnvironment.setExternalStorageRemovable(card, false);
        tap(sdSwitch);
        settle(500);
        assertFalse(sdSwitch.isChecked());
        assertFalse(PrefsHelper.getBooleanPref("USE_SD_CARD"));
        assertFalse(shows(t("no_sd_card")));
    }

    @Test
    public void aboutShowsTheVersionAndFiveTapsSwitchToStaging() throws Exception {
        // the installed package's version, as the system reports it
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // The package info is replaced before login, so the about screen reads the version set
        // here.
        info.versionName = "4.2";
        info.versionCode = 42;
        shadowOf(activity.getPackageManager()).installPackage(info);
        openSettings("alice", "alice123", "Alice", "1234");
        open(t("application_info"), AboutInfoScreen.class);
        // The version shows as name, dot, then the code in parentheses: 4.2 and 42 give
        // "4.2.(42)".
        assertTrue(texts().toString().contains("4.2.(42)"));

        // Five taps on the screen itself bring the offer to switch servers.
        for (int i = 0; i < 5; i++) tap(current());
        waitFor(() -> shows(t("switch_to_staging")));
        tapText(t("yes"));
        // Accepting logs out to the login screen with ENABLE_STAGING set.
        waitFor(() -> current() instanceof LoginView);
        assertTrue(PrefsHelper.getBooleanPref("ENABLE_STAGING"));
    }

    @Test
    public void contactUsAndTheSystemAppSettingsOpen() {
        openSettings("alice", "alice123", "Alice", "1234");
        open(t("contact_us"), HelpScreen.class);
        assertTrue(shows(t("contact_us")) && shows(t("dial_within_uae")) && shows(t("fax_within_uae")));
        back();

        row(t("application_settings"));
        // Robolectric records started activities instead of launching them, so the intent can be
        // read back.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI names this app's package with the package scheme.
        assertEquals("package:" + activity.getPackageName(), intent.getData().toString());
    }
}

/*
 * Drives the app under Robolectric through paid flows: renting, buying to own, pre-booking,
 * subscribing, cancelling or transferring a package, and the PIN checks on the way. Each test logs
 * in through home(), opens an item and runs a tap sequence from the helpers (rent, buyToOwn,
 * openPackage then subscribe). Each on-screen label is looked up through t(), so the taps match
 * the app's current language. The test then waits on the current screen and checks the server's
 * records through orders(), subscriptions() and authorization(). Screen state is read from
 * activity.screenManager and from the tree walkers row(), playButton() and title().
 */
package ae.quavivik.elifeon;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ae.quavivik.elifeon.components.universe.ContentListComponent;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.views.common.PackageSubscriptionView;
import ae.quavivik.elifeon.views.common.RentView;
import ae.quavivik.elifeon.views.common.VideoPackDetailView;
import ae.quavivik.elifeon.views.contentdetails.TrailerView;
import app.backend.BackendProxy;
import app.screens.RentalHistoryView;
import app.screens.SettingsView;
import app.screens.SubscriptionPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Renting a film (of one or two rentals), buying one to own, pre-booking one, a channel's free
 * preview, subscribing to a package, cancelling and moving a subscription, and the PIN a locked
 * channel asks for. Every test starts on a stand-in with its first data (they buy). A
 * phone tall enough to show a whole screen and the side menu at once.
 */
@Config(qualifiers = "w360dp-h2000dp")
public class PurchaseTest extends GuideTestBase {

    @Override
    protected boolean freshStandIn() {
        return true;
    }

    @Test
    public void theWatchlistListsARentalUnderRentalsAndAFilmBoughtToOwnUnderPurchased() throws Exception {
        home("alice", "alice123", "Alice", "1234");
        open(item("vod_golden_hour", "VIDEO_VOD"));
        buyToOwn();
        open(item("vod_last_run", "VIDEO_VOD"));
        // The rental comes after the purchase, so each item's placement is checked with both kinds
        // of record present.
        rent("1234");
        waitFor(() -> shows(t("rent_success")));
        // Later closes the offer to play, leaving the details screen so the side menu can be
        // opened.
        tapText(t("later"));
        openMenuItem("watchlist");
        // row() returns the texts of whichever list holds the heading, so each film must sit
        // beside the right heading, not merely show somewhere on the screen.
        waitFor(() -> row(t("watchlist_rentals")).contains("Last Run") && row(t("watchlist_purchased")).contains("Golden Hour"));
        assertFalse(row(t("watchlist_rentals")).contains("Golden Hour") || row(t("watchlist_purchased")).contains("Last Run"));
    }

    @Test
    public void anEpisodePlaysRightAfterSubscribingFromItsSeriesDetailsAfterAWrongPin() throws Exception {
        home("alice", "alice123", "Alice", "1234");
        openPackage(item("ser_harbor", "VIDEO_VOD"));
        // A wrong PIN comes first: the error popup's OK leaves the package screen open, so the
        // second subscribe runs on the same screen.
        subscribe("9999");
        waitFor(() -> shows(t("pincode_error")));
        tapText(t("ok"));
        subscribe("1234");
        // Success shows as a return to the details with no Subscribe left and a visible play
        // button.
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView
                && activity.contentDetailsView.ready && !shows(t("subscribe")) && playButton(activity.contentDetailsView).isShown());
        // Tapping the episode's title turns the details to that episode, which the next wait
        // checks by the header's title.
        tapText("Low Tide");
        waitFor(() -> title().equals("Low Tide") && activity.contentDetailsView.ready);
        tap(playButton(activity.contentDetailsView));
        waitFor(() -> PlaybackView.getInstance().player.isPlaying());
    }

    @Test
    public void aSubscribedSeriesPlaysItsFirstEpisodeFromItsDetails() throws Exception {
        home("alice", "alice123", "Alice", "1234");
        openPackage(item("ser_harbor", "VIDEO_VOD"));
        subscribe("1234");
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView
                && activity.contentDetailsView.ready && playButton(activity.contentDetailsView).isShown());
        tap(playButton(activity.contentDetailsView));
        waitFor(() -> PlaybackView.getInstance().player.isPlaying());
        // The media URL ends in the first episode's id, so play from the series details picked
        // episode one and did not fall to the content-missing message.
        assertTrue(PlaybackView.getInstance().getMediaUrl().endsWith("=ser_harbor_s1e1") && !shows(t("content_not_exist")));
    }

    /** Buy on the details and on the buy screen, Alice's PIN, and Later where it offers to play. */
    private void buyToOwn() {
        // Buy is tapped twice: first on the details, which opens the buy screen, then on that
        // screen. Waiting for the video quality label in between keeps the second tap from landing
        // on the details.
        tapText(t("buy"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof RentView && shows(t("video_quality")));
        tapText(t("buy"));
        typeInPopup("1234");
        tapText(t("ok"));
        // The offer to play now or later shows only once the purchase has been made.
        waitFor(() -> shows(t("now_or_later_buy")));
        tapText(t("later"));
    }

    /** The texts of the row with the title, the title among them. */
    private List<String> row(String title) {
        // Every list on the window is scanned, and the texts of the first one that holds the title
        // exactly are returned.
        for (ContentListComponent row : find(activity.getWindow().getDecorView(), ContentListComponent.class)) {
            List<String> texts = new ArrayList<>();
            for (TextView v : find(row, TextView.class)) texts.add(v.getText().toString());
            if (texts.contains(title)) return texts;
        }
        // When no list holds the title, an empty list comes back, so contains() is false and a
        // waitFor over it keeps waiting instead of throwing.
        return new ArrayList<>();
    }

    @Test
    public void anUnsubscribedFilmOffersRentAndTheRightPinRentsIt() throws Exception {
        home("alice", "alice123", "Alice", "1234");
        open(item("vod_last_run", "VIDEO_VOD"));
        rent("1234");
        waitFor(() -> shows(t("rent_success")) && shows(t("play")));
        // The order is checked in the alice account's orders array by its contentid key and value
        // as they appear in the JSON text.
        assertTrue(orders("alice").toString().contains("\"contentid\":\"vod_last_run\""));
        tapText(t("later"));
        // the details now offer play, not rent
        waitFor(() -> !shows(t("rent")));
        // The item's issubscribed field is 1 after the rent, which is what turns the details from
        // Rent to play.
        assertTrue(item("vod_last_run", "VIDEO_VOD").optInt("issubscribed") == 1);
    }

    @Test
    public void aWrongPinRentsNothing() throws Exception {
        home("alice", "alice123", "Alice", "1234");
        open(item("vod_last_run", "VIDEO_VOD"));
        rent("9999");
        waitFor(() -> shows(t("pincode_error")));
        // No text of the orders array mentions the film in any form, which is a wider check than
        // the contentid match used after a successful rent.
        assertFalse(orders("alice").toString().contains("vod_last_run"));
        // The rent screen stays current, so the user can enter the PIN again.
        assertTrue(activity.screenManager.getCurrentView() instanceof RentView);
    }

    @Test
    public void subscribingToAPackageAuthorizesItsChannel() throws Exception {
        home("alice", "alice123", "Alice", "1234");
        subscribeToCinemaHd();
        assertTrue(subscriptions("alice").contains("P_PREMIUM"));
        // Channel 130's authorization answer carries retcode 0 once its package is held.
        assertEquals(0, authorization("130").optInt("retcode"));
        assertFalse(shows(t("subscribe")));
    }

    @Test
    public void cancellingAPackageTakesItsChannelAway() throws Exception {
        home("alice", "alice123", "Alice", "1234");
        subscribeToCinemaHd();
        // openSubscription ends on the package's screen, whose cancel option leads to a PIN popup
        // and then a confirmation popup.
        openSubscription("Premium");
        tapText(t("cancel_option"));
        typeInPopup("1234");
        tapText(t("ok"));
        waitFor(() -> shows(t("cancel_subscription")));
        tapText(t("ok"));
        // The success text's $packageName placeholder is filled with the package's short name,
        // Premium.
        waitFor(() -> shows(t("immediate_cancel_sub_success").replace("$packageName", "Premium")));
        tapText(t("ok"));
        assertFalse(subscriptions("alice").contains("P_PREMIUM"));
        // After the cancel, the same authorization request for channel 130 returns a retcode other
        // than 0.
        assertEquals(117571586, authorization("130").optInt("retcode"));
    }

    @Test
    public void aPackageOnAnotherDeviceIsPulledBackToThisOne() throws Exception {
        // The carol account has no PIN, so null is passed for it.
        home("carol", "carol789", "Carol", null);
        openSubscription("Premium");
        // bound to the study box: this phone may transfer it here or subscribe anew
        assertTrue(shows(t("transfer")) && !shows(t("cancel_option")));
        tapText(t("transfer"));
        tapText(t("yes"));
        waitFor(() -> shows(t("service_has_been_transferred")));
        tapText(t("ok"));
        settle(500);
        // The subscription entry now carries this phone's device id as BackendProxy reports it,
        // proving the transfer reached the server.
        assertTrue(subscriptions("carol").contains("\"deviceId\":\"" + BackendProxy.getInstance().getDeviceId() + "\""));
    }

    @Test
    public void aChannelOfAPackageOnAnotherDeviceOffersItsTransfer() {
        home("carol", "carol789", "Carol", null);
        openMenuItem("epg");
        // her Premium is bound to the study box: this phone may not play Cinema HD
        tapVisible(onAir("130"));
        // The popup names the package by its full name, Premium Movies, through the $packageName
        // placeholder.
        waitFor(() -> shows(t("transferred_package").replace("$packageName", "Premium Movies")));
        tapText(t("ok"));
        // OK on the popup leads to the package's screen with its transfer option, the same screen
        // the settings path reaches.
        waitFor(() -> activity.screenManager.getCurrentView() instanceof VideoPackDetailView && shows(t("transfer")));
    }

    @Test
    public void playOnTheDetailsOfAChannelOnAnotherDeviceOffersItsTransfer() throws Exception {
        home("carol", "carol789", "Carol", null);
        open(item("130", "VIDEO_CHANNEL"));
        // Play on the details takes the same route as a tap in the guide: the same popup, then the
        // package screen.
        tap(playButton(activity.contentDetailsView));
        waitFor(() -> shows(t("transferred_package").replace("$packageName", "Premium Movies")));
        tapText(t("ok"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof VideoPackDetailView && shows(t("transfer")));
    }

    @Test
    public void aFilmSoldByTwoRentalsRentsThePickedOne() throws Exception {
        home("alice", "alice123", "Alice", "1234");
        open(item("vod_night_train", "VIDEO_VOD"));
        tapText(t("rent"));
        // The wait also covers the screen animation, so the quality row is tapped only once it is
        // in place.
        waitFor(() -> activity.screenManager.getCurrentView() instanceof RentView && shows(t("video_quality"))
                && !activity.screenManager.animating);
        // both rentals sell its one HD file: the second is the week's
        tapText(t("hd_quality"));
        // Tapping the first HD row opens the list of choices, where the label shows twice, once
        // for each rental; index 1 is the second of them.
        waitFor(() -> views(t("hd_quality")).size() == 2 && !activity.screenManager.animating);
        tap(views(t("hd_quality")).get(1));
        settle(300);   // the list takes the click once the row has shown pressed
        tapText(t("done"));
        // Done applies the choice, and the screen shows that rental's price.
        waitFor(() -> shows("AED 20 " + t("exclud_vat")));
        tapText(t("rent"));
        typeInPopup("1234");
        tapText(t("ok"));
        waitFor(() -> shows(t("rent_success")));
        // The order names the week's product id, not the shorter rental's.
        assertTrue(orders("alice").toString().contains("\"id\":\"P_RENT_7D\""));
        // the week less the moments since the order
        waitFor(() -> shows(t("ends_in") + " 6 " + t("days")));
    }

    @Test
    public void aFilmSoldToOwnIsBoughtAndListedUnderPurchases() throws Exception {
        home("alice", "alice123", "Alice", "1234");
        open(item("vod_golden_hour", "VIDEO_VOD"));
        // A film sold only to own offers no Rent.
        assertFalse(shows(t("rent")));
        buyToOwn();
        waitFor(() -> shows(t("you_own_this")));
        openMenuItem("settings");
        waitFor(() -> activity.screenManager.getCurrentView() instanceof SettingsView);
        tapText(t("purchases"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof RentalHistoryView && shows("Golden Hour"));
    }

    @Test
    public void aComingFilmIsPrebookedAtThePriceItsDetailsShow() throws Exception {
        home("alice", "alice123", "Alice", "1234");
        open(item("vod_new_dawn", "VIDEO_VOD"));
        assertTrue(shows(t("coming_soon")));
        tapText(t("prebook"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof RentView && shows(t("video_quality")));
        // The buy screen repeats the price with the VAT label, in the same format as the details.
        assertTrue(shows("AED 12.00 " + t("exclud_vat")));
        tapText(t("prebook"));
        typeInPopup("1234");
        tapText(t("ok"));
        waitFor(() -> shows(t("prebooking_successful")) && shows(t("prebooked")));
        assertTrue(orders("alice").toString().contains("\"contentid\":\"vod_new_dawn\""));
    }

    @Test
    public void aChannelWithAFreePreviewPlaysItFromTheGuide() {
        // The bob account's package state gives channel 110 a free preview; no PIN is passed.
        home("bob", "bob456", "Bob", null);
        openMenuItem("epg");
        tapVisible(onAir("110"));
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView && activity.contentDetailsView.ready);
        tap(playButton(activity.contentDetailsView));
        // The countdown text begins with the remaining-free-time label and is followed by the
        // time, so only its start is matched.
        waitFor(() -> texts().stream().anyMatch(s -> s.startsWith(t("remaining_free_view_time"))));
    }

    @Test
    public void aLockedChannelAsksForTheAdminPin() {
        // The paul account's Mia profile is entered with no PIN, and the wait ensures the home
        // screen is current before the menu opens.
        loginToProfiles("paul", "paul777");
        enterProfile("Mia", null);
        waitFor(() -> activity.currentScreen != null && activity.screenManager.getCurrentView() == activity.currentScreen);
        dismissPrompts();
        openMenuItem("tv");
        waitFor(() -> shows("Kids Fun"));
        tapText("Kids Fun");
        waitFor(() -> shows(t("locked_channel_admin_pin")));
        // the child's own PIN does not open it
        typeInPopup("0000");
        tapText(t("ok"));
        waitFor(() -> shows(t("pincode_error")));
        tapText(t("ok"));

        tapText("Kids Fun");
        waitFor(() -> shows(t("locked_channel_admin_pin")));
        // The admin's PIN opens the channel's details, which the title confirms.
        typeInPopup("4321");
        tapText(t("ok"));
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView
                && activity.contentDetailsView.ready && title().equals("Kids Fun"));
    }

    @Test
    public void buyingAFilmAlsoForRentBuysItToOwn() throws Exception {
        home("alice", "alice123", "Alice", "1234");
        open(item("vod_night_train", "VIDEO_VOD"));
        // the to-own product's price, not the rental's, on the details and on the buy screen
        assertTrue(shows("AED 45.00"));
        tapText(t("buy"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof RentView && shows("AED 45.00 " + t("exclud_vat")));
        tapText(t("buy"));
        typeInPopup("1234");
        tapText(t("ok"));
        waitFor(() -> shows(t("now_or_later_buy")));
        // Buy on a film that is also rented orders the to-own product id.
        assertTrue(orders("alice").toString().contains("\"id\":\"P_OWN\""));
    }

    // ---- helpers ----

    private static String t(String key) {
        // Keys go through the app's own localization, so a missing key gives whatever
        // getLocalizedString returns for it.
        return App.instance.getLocalizedString(key);
    }

    private void home(String user, String password, String profile, String pin) {
        // dismissPrompts clears the popups that greet a newly entered profile, so a test starts on
        // a bare home screen.
        loginToHome(user, password, profile, pin);
        dismissPrompts();
    }

    /** The stand-in's Authorization answer for a channel. */
    private JSONObject authorization(String channelId) {
        // The request answers through a callback, so the answer is caught in an AtomicReference
        // and waited for. A callback that delivered null would never end the wait.
        AtomicReference<JSONObject> got = new AtomicReference<>();
        BackendProxy.getInstance().authorizationManager.requestAuthorization(channelId, "VIDEO_CHANNEL", 2, 0, got::set);
        waitFor(() -> got.get() != null);
        return got.get();
    }

    /** Rent on the details, Rent on the rent screen, and the PIN into the popup that asks for it. */
    private void rent(String pin) {
        // Same two taps as buyToOwn. The result is not awaited here, so each caller waits for the
        // success or the PIN error it expects.
        tapText(t("rent"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof RentView && shows(t("video_quality")));
        tapText(t("rent"));
        typeInPopup(pin);
        tapText(t("ok"));
    }

    /** Cinema HD's details offer its package; the package screen subscribes with Alice's PIN. */
    private void subscribeToCinemaHd() throws Exception {
        // Channel 130's details offer its package, Premium Movies.
        openPackage(item("130", "VIDEO_CHANNEL"));
        subscribe("1234");
        // The wait ends on the details once Subscribe has gone, so callers can check the server at
        // once.
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView
                && activity.contentDetailsView.ready && !shows(t("subscribe")));
    }

    /** The item's details offer Premium Movies; their Subscribe opens the package screen. */
    private void openPackage(JSONObject item) {
        open(item);
        tapText(t("subscribe"));
        // The package screen counts as open only once it shows the package's name.
        waitFor(() -> activity.screenManager.getCurrentView() instanceof PackageSubscriptionView && shows("Premium Movies"));
    }

    /** Subscribe on the package screen, with the PIN. */
    private void subscribe(String pin) {
        // Nothing is awaited after OK, so callers wait on the outcome themselves.
        tapText(t("subscribe"));
        typeInPopup(pin);
        tapText(t("ok"));
    }

    /** Settings, Subscriptions, and the package's row. */
    private void openSubscription(String name) {
        openMenuItem("settings");
        waitFor(() -> activity.screenManager.getCurrentView() instanceof SettingsView);
        tapText(t("subscriptions"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof SubscriptionPage && shows(name));
        tapText(name);
        // The subscription label shows once the package's details have loaded; the short settle
        // lets the screen finish before its options are tapped.
        waitFor(() -> activity.screenManager.getCurrentView() instanceof VideoPackDetailView && shows(t("subscription")));
        settle(300);
    }

    private String subscriptions(String user) {
        try {
            // The array is turned into JSON text so tests can check ids by substring. A missing
            // key or a server error becomes an AssertionError, so callers need no throws clause.
            return server.purchases(user).getJSONArray("subscriptions").toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private JSONArray orders(String user) throws Exception {
        return server.purchases(user).getJSONArray("orders");
    }

    private static View playButton(View v) {
        // A depth-first walk that returns the first TrailerView's playButton field. Null comes
        // back when none is found, and any view that is not a ViewGroup ends its branch at once.
        if (v instanceof TrailerView) return ((TrailerView) v).playButton;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = playButton(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private String title() {
        // The header label's text, used to tell which item the details screen shows.
        return activity.screenManager.getTitleLabel().getText().toString();
    }
}

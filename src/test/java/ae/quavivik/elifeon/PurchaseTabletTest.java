package ae.quavivik.elifeon;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import ae.quavivik.elifeon.player.PlayerControlBar;
import ae.quavivik.elifeon.views.common.PackageSubscriptionView;
import app.screens.SettingsView;
import app.screens.SubscriptionsScreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * On a tablet: the subscriptions screen with the package beside the list (SubscriptionGridView),
 * and the player's channel list offering the package of a channel Alice lacks. Every test starts
 * on a stand-in with its first data (they buy).
 */
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class PurchaseTabletTest extends ProgramTest {

    @Override
    protected boolean freshStandIn() {
        return true;
    }

    @Test
    public void aPackageBesideTheListShowsItsCategoriesIsBoughtOpensItsFilmsAndIsCancelled() throws Exception {
        loginToHome("alice", "alice123", "Alice", "1234");
        dismissPrompts();
        openMenuItem("settings");
        waitFor(() -> activity.screenManager.getCurrentView() instanceof SettingsView);
        tapText(text("subscriptions"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof SubscriptionsScreen && !activity.screenManager.animating
                && shows("City Lights") && shows("Premium Films"));
        settle(300);
        // the package's other category, from the picker under the category's name
        tapText("Premium Films");
        waitFor(() -> shows("Premium Series"));
        settle(500);
        tapText("Premium Series");
        settle(500);
        tapText(text("done"));
        waitFor(() -> shows("Harbor Lights"));

        // Subscribe opens PackageSubscriptionView; its own subscribe button is tapped through
        // tapIn, limited to that view so another view with the same text is not hit.
        tapText(text("subscribe"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof PackageSubscriptionView && shows("Premium"));
        tapIn(activity.screenManager.getCurrentView(), text("subscribe"));
        typeInPopup("1234");
        tapText(text("ok"));
        // the package shows again, from its first category, with cancel in place of subscribe
        waitFor(() -> activity.screenManager.getCurrentView() instanceof SubscriptionsScreen
                && shows(text("cancel_option")) && shows("City Lights"));
        settle(300);
        assertTrue(subscriptions().contains("P_PREMIUM"));

        tapText("City Lights");
        waitFor(() -> activity.screenManager.getCurrentView() == activity.contentDetailsView
                && activity.contentDetailsView.ready && shows("Two strangers and one very long night in the city."));
        activity.onBackPressed();
        waitFor(() -> activity.screenManager.getCurrentView() instanceof SubscriptionsScreen);

        // Cancelling asks for the PIN, then a confirmation, then shows a success message naming
        // the package through its $packageName placeholder.
        tapText(text("cancel_option"));
        typeInPopup("1234");
        tapText(text("ok"));
        waitFor(() -> shows(text("cancel_subscription")));
        tapText(text("ok"));
        waitFor(() -> shows(text("immediate_cancel_sub_success").replace("$packageName", "Premium")));
        tapText(text("ok"));
        // Afterwards the package is gone from the server and subscribe is offered again.
        assertFalse(subscriptions().contains("P_PREMIUM"));
        assertTrue(shows(text("subscribe")));
    }

    @Test
    public void anUnsubscribedChannelInThePlayersListOffersItsPackage() {
        loginToHome("alice", "alice123", "Alice", "1234");
        dismissPrompts();
        tapText(text("livetv"));
        // the player's top bar: title, then the button of the channel list
        waitFor(() -> first(activity.getWindow().getDecorView(), PlayerControlBar.class) != null);
        // Child 1 of the bar opens the channel list; 30. Cinema HD is outside Alice's
        // subscriptions, so tapping it brings the online subscription popup, whose subscribe leads
        // to the Premium Movies package.
        tap(((ViewGroup) first(activity.getWindow().getDecorView(), PlayerControlBar.class)).getChildAt(1));
        waitFor(() -> shows("30. Cinema HD"));
        tapText("30. Cinema HD");
        waitFor(() -> shows(text("online_subscription_popup")));
        tapText(text("subscribe"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof PackageSubscriptionView && shows("Premium Movies"));
    }

    // ---- helpers ----

    /** Taps the text shown inside the view. */
    private void tapIn(View root, String text) {
        // Tries each visible view with the text in view order and taps the first whose parent
        // chain reaches root; throws with the screen's texts when none lies inside root.
        for (TextView v : views(text)) {
            for (ViewParent p = v.getParent(); p != null; p = p.getParent()) {
                if (p == root) {
                    tap(v);
                    return;
                }
            }
        }
        throw new AssertionError("no \"" + text + "\" in " + root + ": " + texts());
    }

    private String subscriptions() throws Exception {
        return server.purchases("alice").getJSONArray("subscriptions").toString();
    }

    /**
     * Depth-first search in child order for the first view of the type that is shown, meaning it
     * and its ancestors are visible; returns null when there is none, which the waitFor on the
     * player bar polls on.
     */
    private static <T> T first(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}

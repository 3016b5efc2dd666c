/*
 * Tests the search screen as a user reaches it from the side menu, the header, the system search
 * intent and the microphone. menu() opens the drawer by publishing TOGGLE_DRAWER and taps a row,
 * and search() types into the SearchView found by bar() and fires the keyboard's search action.
 * results() collects every non-empty text of the visible views under activity.searchView, in tree
 * order, so tests check both the titles and the group headings. tapIn() and find() pick one
 * visible text inside a given root, because the side menu behind holds labels with the same text.
 * Voice tests drive Robolectric's ShadowSpeechRecognizer and permission shadows, and one test runs
 * under tablet qualifiers to reach SearchTabletView's grid.
 */
package ae.quavivik.elifeon;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.views.common.PackageSubscriptionView;
import ae.quavivik.elifeon.views.contentdetails.ContentDetailsScreen;
import ae.quavivik.elifeon.views.universe.search.SearchGroupView;
import ae.quavivik.elifeon.views.universe.search.SearchTabletView;
import ae.quavivik.elifeon.views.universe.search.SearchView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search, through the side menu and the header, as a user types, filters, speaks and taps. */
@Config(qualifiers = "w360dp-h800dp")
public class SearchTest extends ProgramTest {

    @Test
    public void aQueryFindsTheMatchingTitlesAndNotTheOthers() {
        openSearchFromMenu();
        search("light");
        List<String> found = results();
        // All three titles containing "light" are found, the marathon among them.
        assertTrue(found.toString(), found.containsAll(Arrays.asList("City Lights", "Harbor Lights", "Harbor Lights Marathon")));
        assertFalse(found.toString(), found.contains("Last Run") || found.contains("Star Pup") || found.contains("News 24"));
        // Films, series and programs each get their own heading, shown through these localized
        // keys.
        assertTrue(found.containsAll(Arrays.asList(text("movies_0"), text("tv_series"), text("programs"))));
    }

    @Test
    public void aQueryThatMatchesNothingShowsTheEmptyResult() {
        openSearchFromMenu();
        search("zzqx");
        // The empty answer is awaited on its own label rather than through search(), whose wait
        // already accepts it.
        waitFor(() -> results().contains(text("no_results_found")));
        assertFalse(results().contains("City Lights"));
    }

    @Test
    public void typingShowsSuggestionsAndOneTapSearchesIt() {
        openSearchFromMenu();
        // Only setText is called, with no editor action, so the suggestions come from typing
        // alone.
        bar().searchInput.setText("ligh");
        waitFor(() -> results().containsAll(Arrays.asList("City Lights", "Harbor Lights")));
        assertFalse(results().contains("Last Run"));
        // A tapped suggestion fills the input and runs a full search, which shows the films
        // heading with City Lights only.
        tapIn(activity.searchView, "City Lights");
        waitFor(() -> results().contains(text("movies_0")));
        assertEquals("City Lights", bar().searchInput.getText().toString());
        assertFalse(results().contains("Harbor Lights"));
    }

    @Test
    public void pastSearchesShowAsRecentAndTrendingAndSearchAgain() {
        openSearchFromMenu();
        search("harbor");
        search("harbor lights");
        menu("home");
        // the header's search button opens a new search screen, which asks the server again
        tap(first(activity.screenManager, View.class, v -> v.isShown() && v instanceof ae.quavivik.elifeon.components.IconButton
                && ((ae.quavivik.elifeon.components.IconButton) v).mIndex == 13));
        // Recent entries show their words joined by commas, so "harbor lights" is listed as
        // "harbor,lights". The wait holds until that entry arrives from the server.
        waitFor(() -> activity.screenManager.getCurrentView() == activity.searchView && results().contains(text("new_searches"))
                && group(1).contains("harbor,lights"));
        List<String> trending = group(0), recent = group(1);
        // The recent group lists the newest search first.
        assertEquals(Arrays.asList("harbor,lights", "harbor"), recent.subList(0, 2));
        assertTrue(trending.toString(), trending.contains("harbor") && trending.contains("harbor,lights"));
        // A tapped past search runs again and shows only its own matches.
        tapIn(activity.searchView, "harbor");
        waitFor(() -> results().contains("Harbor Lights"));
        assertFalse(results().contains("City Lights"));
    }

    @Test
    public void aFilterNarrowsTheResultsAndItsResetWidensThemAgain() {
        openSearchFromMenu();
        search("light");
        tap(bar().filterButton);
        // The filter page replaces the search screen as current, so taps go to whatever screen is
        // current.
        waitFor(() -> activity.screenManager.getCurrentView() != activity.searchView);
        tapIn(activity.screenManager.getCurrentView(), text("movies_filter"));
        tapIn(activity.screenManager.getCurrentView(), text("apply"));
        waitFor(() -> activity.screenManager.getCurrentView() == activity.searchView && results().contains("City Lights"));
        // With only films kept, the series and the marathon drop out while City Lights stays.
        assertFalse(results().toString(), results().contains("Harbor Lights") || results().contains("Harbor Lights Marathon"));

        tap(bar().filterButton);
        waitFor(() -> activity.screenManager.getCurrentView() != activity.searchView);
        // The clear option resets the filter, and applying it brings the other kinds back.
        tapIn(activity.screenManager.getCurrentView(), text("clear_title"));
        tapIn(activity.screenManager.getCurrentView(), text("apply"));
        waitFor(() -> activity.screenManager.getCurrentView() == activity.searchView && results().contains("Harbor Lights"));
    }

    @Test
    public void theGenreFilterAndTheSortApply() {
        openSearchFromMenu();
        // A single letter matches many titles, giving the genre filter and the sort something to
        // narrow and order.
        search("a");
        tap(bar().filterButton);
        waitFor(() -> activity.screenManager.getCurrentView() != activity.searchView);
        tapIn(activity.screenManager.getCurrentView(), "Action");
        tapIn(activity.screenManager.getCurrentView(), text("movies_filter"));
        tapIn(activity.screenManager.getCurrentView(), text("rating_filter"));
        tapIn(activity.screenManager.getCurrentView(), text("apply"));
        waitFor(() -> activity.screenManager.getCurrentView() == activity.searchView && results().contains("Last Run"));
        List<String> found = results();
        // action films only, the better rated first (The Iron Path 4.0, Last Run 3.8)
        assertFalse(found.toString(), found.contains("City Lights") || found.contains("Star Pup"));
        assertTrue(found.toString(), found.indexOf("The Iron Path") < found.indexOf("Last Run"));
    }

    @Test
    public void voiceSearchAsksForTheMicrophoneAndSearchesWhatWasSaid() {
        openSearchFromMenu();
        // The recognizer of the first search screen is kept, to prove later that it heard nothing.
        SpeechRecognizer replaced = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        menu("search");   // a new search screen takes the first one's place
        // The wait holds until a new recognizer exists and the new screen has loaded its groups.
        waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != replaced && results().contains(text("new_searches")));
        tap(bar().micButton);
        // The mic asks for RECORD_AUDIO before listening.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Robolectric does not answer permission requests by itself, so the grant is recorded and
        // the activity's callback is called with the request's own code.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle(200);
        assertTrue(results().contains(text("speak_now")));

        Bundle heard = new Bundle();
        // Two hypotheses are given; only the first reaches the input, as the later equality shows.
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("star pup", "star cup")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        waitFor(() -> results().contains("Star Pup"));
        assertFalse(results().contains(text("speak_now")));
        assertEquals("star pup", bar().searchInput.getText().toString());
        assertNull(shadowOf(replaced).getLastRecognizerIntent());   // only the screen shown listened
    }

    @Test
    public void voiceSearchThatHearsNothingGivesTheSearchScreenBack() {
        openSearchFromMenu();
        tap(bar().micButton);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        settle(200);
        assertTrue(results().contains(text("speak_now")));

        // No match ends listening without a query, and the screen still searches when text is
        // typed.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        settle(200);
        assertFalse(results().contains(text("speak_now")));
        search("light");
        assertTrue(results().contains("City Lights"));
    }

    @Test
    public void aSearchFromTheSystemShowsItsResults() {
        loginToHome("alice", "alice123", "Alice", "1234");
        // The intent goes to the running activity through newIntent, as a system search would send
        // it.
        controller.newIntent(new android.content.Intent(android.content.Intent.ACTION_SEARCH)
                .putExtra(android.app.SearchManager.QUERY, "news"));
        waitFor(() -> activity.screenManager.getCurrentView() == activity.searchView && results().contains("News 24"));
        assertFalse(results().contains("City Lights"));
    }

    @Test
    public void aTappedResultOpensItsDetails() {
        openSearchFromMenu();
        search("city");
        tapIn(activity.searchView, "City Lights");
        waitFor(() -> activity.screenManager.getCurrentView() instanceof ContentDetailsScreen);
        waitFor(() -> shows("Two strangers and one very long night in the city."));
    }

    @Test
    public void subscribingFromAChannelResultOpensItsPackageAndBackLeavesIt() {
        // The carol account does not hold Sports Max 2, so tapping it offers a subscription.
        openSearchFromMenu("carol", "carol789", "Carol", null);
        search("sports");
        tapIn(activity.searchView, "Sports Max 2");
        waitFor(() -> shows(text("unsubscribed_channel")));
        tapText(text("subscribe"));
        // a package of channels only, with no details screen behind it
        waitFor(() -> activity.screenManager.getCurrentView() instanceof PackageSubscriptionView && shows("Sports Pack"));
        activity.onBackPressed();
        waitFor(() -> activity.screenManager.getCurrentView() == activity.searchView);
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void aTabletShowsTheResultsInAGrid() {
        openSearchFromMenu();
        // The tablet qualifiers make the app build SearchTabletView instead of the phone layout.
        assertTrue(activity.searchView instanceof SearchTabletView);
        search("light");
        GridView grid = first(activity.searchView, GridView.class);
        // Three cards for "light", matching the three titles the phone test finds.
        waitFor(() -> grid.getAdapter().getCount() == 3 && grid.isShown());
        // the filter page opens over the results, in a pop-over
        tap(bar().filterButton);
        waitFor(() -> first(activity.getWindow().getDecorView(), PopupFactory.PopOverView.class) != null);
        View popover = first(activity.getWindow().getDecorView(), PopupFactory.PopOverView.class);
        tapIn(popover, text("movies_filter"));
        tapIn(popover, text("apply"));
        // Only one film is left in the grid, and the pop-over has closed.
        waitFor(() -> grid.getAdapter().getCount() == 1 && !shows(text("apply")));
        // The grid's first child is the only card left.
        tap(grid.getChildAt(0));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof ContentDetailsScreen);
        waitFor(() -> shows("Two strangers and one very long night in the city."));
    }

    // ---- helpers ----

    private void openSearchFromMenu() {
        openSearchFromMenu("alice", "alice123", "Alice", "1234");
    }

    private void openSearchFromMenu(String user, String password, String profile, String pin) {
        loginToHome(user, password, profile, pin);
        // entering a profile offers to change its PIN or to make it the default: the user declines
        waitFor(() -> shows(text("cancel")));
        tapText(text("cancel"));
        menu("search");
        // The new-searches heading appears once the screen has loaded its groups, so the screen
        // counts as ready only then.
        waitFor(() -> activity.screenManager.getCurrentView() == activity.searchView && results().contains(text("new_searches")));
    }

    /** Opens the side menu, as the header's menu button does, and taps the row once it has slid in. */
    private void menu(String key) {
        app.reminder.EventBus.publish("TOGGLE_DRAWER");
        // The drawer shows by sliding the screen manager's parent to the right. The wait needs at
        // least 255 dp, converted to pixels by the density, for example 510 px at density 2.
        View front = (View) activity.screenManager.getParent();
        waitFor(() -> front.getTranslationX() >= 255 * activity.getResources().getDisplayMetrics().density);
        // The tap is limited to the menu's ScrollView, so a same-named text on the screen is not
        // hit.
        tapIn(first(activity.frontLayout, android.widget.ScrollView.class), text(key));
        // A translation back to 0 means the drawer has closed again before the test goes on.
        waitFor(() -> front.getTranslationX() == 0);
    }

    /** Types the query and presses the keyboard's search key; waits for the answer. */
    private void search(String query) {
        bar().searchInput.setText(query);
        // onEditorAction with the search action stands for the keyboard's search key.
        bar().searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Any sign of an answer ends the wait: a heading, the empty label, or, on a tablet, a grid
        // that has cards.
        waitFor(() -> results().contains(text("no_results_found")) || results().contains(text("movies_0"))
                || results().contains(text("programs")) || results().contains(text("video_channel"))
                || first(activity.searchView, GridView.class) != null && first(activity.searchView, GridView.class).getCount() > 0);
    }

    private SearchView bar() {
        // The first SearchView under the search screen holds the input and the filter and mic
        // buttons.
        return first(activity.searchView, SearchView.class);
    }


    /** The texts the search screen shows. */
    private List<String> results() {
        List<String> out = new ArrayList<>();
        collect(activity.searchView, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is INVISIBLE or GONE is skipped with its whole subtree, so hidden headings
        // and cells never count.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The words of the search screen's trending (0) or recent (1) group, visible or not. */
    private List<String> group(int index) {
        List<SearchGroupView> groups = new ArrayList<>();
        // The predicate adds each SearchGroupView and answers false (add returns true), so first()
        // never stops and every group is collected in tree order.
        first(activity.searchView, SearchGroupView.class, v -> v instanceof SearchGroupView && !groups.add((SearchGroupView) v));
        List<String> out = new ArrayList<>();
        // Values are read until getValueAt returns an empty string, which marks the end of the
        // group.
        for (int i = 0; !groups.get(index).getValueAt(i).isEmpty(); i++) out.add(groups.get(index).getValueAt(i));
        return out;
    }

    /** Taps the visible text inside the view (the side menu behind has texts of the same name). */
    private void tapIn(View root, String text) {
        View v = find(root, text);
        // The error lists every text on the screen, to show what was there instead.
        if (v == null) throw new AssertionError("no \"" + text + "\" in " + root + ": " + texts());
        // The view is scrolled into its parents' bounds before the tap, since a row below the fold
        // could not be tapped.
        v.requestRectangleOnScreen(new android.graphics.Rect(0, 0, v.getWidth(), v.getHeight()), true);
        tap(v);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof ViewGroup) {
            // Children are scanned from last to first, so when two visible views share a text, the
            // one later in the tree wins. Descendants are checked before the view itself.
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        // The match is exact: contentEquals, with no trimming or case folding.
        return v instanceof TextView && text.contentEquals(((TextView) v).getText()) ? v : null;
    }

    private static <T> T first(View v, Class<T> type) {
        return first(v, type, x -> true);
    }

    private static <T> T first(View v, Class<T> type, java.util.function.Predicate<View> test) {
        // Pre-order, first child first: the view itself is tested before its children. Null comes
        // back when nothing matches.
        if (type.isInstance(v) && test.test(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = first(((ViewGroup) v).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }
}

/*
 * Drives the electronic guide's channel filter through Robolectric on a phone-sized screen, with
 * one test on a tablet-sized one. It checks both the channel names the guide lists and the filter
 * the server keeps in the profile's extensions under HTML5_OTT_channelsFilters. Each test opens
 * the guide through GuideTestBase and opens ChannelFilterView, either with openFilter or, on the
 * tablet, from the NavigationBar title. It then taps group names and the localized done, and polls
 * with frame() until the rows redraw. Checks on saved filters wait separately, because the save
 * reaches the server apart from the redraw.
 */
package ae.quavivik.elifeon;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.List;

import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.NavigationBar;
import ae.quavivik.elifeon.views.contentdetails.ContentDetailsScreen;
import ae.quavivik.elifeon.views.universe.epg.ChannelFilterView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The guide's channel filter: the phone pushes ChannelFilterView from the header, the tablet
 * shows it in a popover. Each test uses its own user, since the stand-in keeps what a filter saves.
 */
@Config(qualifiers = "w360dp-h800dp")
public class ChannelFilterTest extends GuideTestBase {

    /**
     * Every channel the unfiltered guide lists, in order; tests compare channelNames() to it
     * exactly, so a filter that widens back to all must restore this order too.
     */
    static final List<String> ALL = List.of("1. News 24", "2. Drama One", "10. Sports Max", "11. Sports Max 2",
            "20. Kids Fun", "30. Cinema HD", "40. Weather Now");

    @Test
    public void aChannelGroupNarrowsTheGuideAndIsKeptUntilAChannelOutsideItIsChosen() {
        openGuide();
        assertEquals(ALL, channelNames());
        openFilter();
        // Every group must be offered before any is picked; the group name doubles as the
        // assertion message, so a failure names the missing one.
        for (String group : List.of("All channels", "Favorites", "Subscribed", "Catch-up", "News", "Sports", "Entertainment", "Kids")) {
            assertTrue(group, shows(group));
        }
        tapText("Sports");
        tapText(App.instance.getLocalizedString("done"));
        // frame() runs inside the condition so each poll advances drawing before the rows are
        // read.
        waitFor(() -> { frame(); return channelNames().equals(List.of("10. Sports Max", "11. Sports Max 2")); });
        waitForDay(0, "110");
        // contains checks only for the sports group, leaving the rest of the saved array
        // unconstrained.
        waitFor(() -> server.extensions("alice", "101").optString("HTML5_OTT_channelsFilters").contains("cat_sport"));
        // News 24 on the home screen's mini guide is outside the filter: confirming widens it
        openMenuItem("home");
        waitFor(() -> shows("News 24"));
        tapVisible(find(activity.getWindow().getDecorView(), TextView.class).stream()
                .filter(t -> t.getText().toString().equals("News 24")).findFirst().get());
        // Choosing a channel the filter hides raises this confirmation instead of opening the
        // channel; ok both opens the details and changes the saved filter checked below.
        waitFor(() -> shows(App.instance.getLocalizedString("channel_filtered_adjust_filters")));
        tapText(App.instance.getLocalizedString("ok"));
        waitFor(() -> activity.screenManager.getCurrentView() instanceof ContentDetailsScreen);
        // The reset is saved before the guide is reopened, and the reopened guide lists ALL again.
        assertEquals("[-100]", server.extensions("alice", "101").optString("HTML5_OTT_channelsFilters"));
        openMenuItem("epg");
        waitFor(() -> { frame(); return channelNames().equals(ALL); });
    }

    @Test
    public void aFilterThatLeavesNoChannelShowsItsPopupAndKeepsTheChannels() {
        openGuide("erin", "erin555", "Erin");
        // Snapshot of the profile's extensions before filtering, compared whole at the end to show
        // that an empty result saved nothing.
        String kept = server.extensions("erin", "501").toString();
        openFilter();
        tapText("Favorites");
        tapText(App.instance.getLocalizedString("done"));
        // The message lists the selected groups, each followed by a comma, so Favorites alone
        // becomes "Favorites,".
        String message = App.instance.getLocalizedString("no_channels_in_selected").replace("$filters", "Favorites,");
        waitFor(() -> shows(message));
        tapText(App.instance.getLocalizedString("ok"));
        frame();
        // After ok the guide keeps every channel rather than showing an empty list.
        assertEquals(ALL, channelNames());
        assertFalse(shows(message));
        assertEquals(kept, server.extensions("erin", "501").toString());
    }

    @Test
    public void twoGroupsAreSavedAndAppliedThenAllChannelsShowsEveryChannel() {
        openGuide("nora", "nora1357", "Nora");
        openFilter();
        tapText("News");
        tapText("Kids");
        tapText(App.instance.getLocalizedString("done"));
        waitFor(() -> { frame(); return channelNames().equals(List.of("1. News 24", "20. Kids Fun")); });
        // equals checks the whole saved array here, unlike the contains check of the first test.
        waitFor(() -> server.extensions("nora", "801").optString("HTML5_OTT_channelsFilters")
                .equals("[-100,\"cat_news\",\"00000100000000090000000000001116\"]"));
        // both groups come back checked, so two taps leave All channels alone
        openFilter();
        tapText("News");
        tapText("Kids");
        // After the two taps above, All channels is the only ticked group, so done restores every
        // channel.
        tapText("All channels");
        tapText(App.instance.getLocalizedString("done"));
        waitFor(() -> { frame(); return channelNames().equals(ALL); });
    }

    @Test
    public void startOverListsTheChannelsThatOfferIt() {
        openGuide("paul", "paul777", "Paul");
        openFilter();
        tapText("Start over");
        tapText(App.instance.getLocalizedString("done"));
        waitFor(() -> { frame(); return channelNames().equals(List.of("1. News 24", "10. Sports Max", "30. Cinema HD")); });
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp")
    public void theTabletsPopoverAppliesLocalAndRemoteGroups() {
        openGuide("carol", "carol789", "Carol");
        // On the tablet the guide has a NavigationBar whose title names the active groups; tapping
        // its label opens the filter in a popover instead of pushing a screen.
        NavigationBar dropdown = find(activity.screenManager.getCurrentView(), NavigationBar.class).get(0);
        assertEquals("All channels", dropdown.getTitleText());
        tap(dropdown.getLabel().getLabel());
        // Also waits until no layout is pending, so the popover's rows are placed before tapText
        // looks for them.
        waitFor(() -> !find(activity.getWindow().getDecorView(), ChannelFilterView.class).isEmpty()
                && !activity.getWindow().getDecorView().isLayoutRequested());
        tapText("Favorites");
        tapText("Kids");
        tapText(App.instance.getLocalizedString("done"));
        waitFor(() -> { frame(); return channelNames().equals(List.of("20. Kids Fun")); });
        // done also closes the popover, so no ChannelFilterView remains in the window.
        assertTrue(find(activity.getWindow().getDecorView(), ChannelFilterView.class).isEmpty());
        // startsWith, since the title may carry more after the first group's name.
        waitFor(() -> dropdown.getTitleText().startsWith("Favorites"));
    }

    /** Taps the header's filter icon, which pushes the channel filter on phones. */
    private void openFilter() {
        // Keeps the last shown IconButton with index 12, so a hidden copy is never tapped; if none
        // is shown, icon stays null.
        View icon = null;
        for (IconButton b : find(activity.getWindow().getDecorView(), IconButton.class)) {
            if (b.mIndex == 12 && b.isShown()) icon = b;
        }
        tap(icon);
        // Waits until the filter screen is current, so the tests' taps land on its rows.
        waitForScreen(ChannelFilterView.class);
    }
}

/*
 * Adapts the phone search screen for tablets. init detaches the inherited widgets and puts the
 * trending and new-searches lists side by side in a fixed-width horizontal row. It also swaps the
 * phone's result rows for a SearchResultsView placed in the results container. Filter requests
 * from the search bar or from nav bar item 7 open the filter page in a popover anchored to the
 * filter button. The result, empty and loading states switch which of the grid, the empty label
 * and the secondary container are visible. Applying filters retitles the nav bar from the first
 * selected type.
 */
package ae.quavivik.elifeon.views.universe.search;

import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.header.NavigationView;
import app.reminder.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import util.JsonUtils;

public class SearchTabletView extends SearchPhoneView {
    private PopupFactory.PopOverView popover;

    private LinearLayout resultsContainer2;

    public SearchTabletView(@NonNull Context context) {
        super(context);
    }

    private void showPopover() {
        // Sized at 60% of the screen on each axis, e.g. a 2000px tall screen gives
        // portraitHeight = 1200.
        int portraitHeight = (int) (getScreenHeight() * 0.6);
        // Landscape height is taken from the screen width instead, e.g. a 1600px wide screen gives
        // 960.
        int landscapeHeight = (int) (getScreenWidth() * 0.6);
        int popoverWidth = dpToPx(250);
        popover = PopupFactory.createPopOverView(getContext());
        // The filter page gets the current search params before restoreSelections, so it reopens
        // showing what is currently applied.
        SearchFilterPage filterPage = filterView;
        filterPage.selectedFilters = searchParams;
        filterPage.restoreSelections();
        popover.setAnchor(searchBar.filterButton, PopupFactory.PopOverView.PathType.UP_DOWNLOADS);
        popover.showContent(filterPage, popoverWidth, portraitHeight, landscapeHeight);
        PopupManager.getInstance().show(popover);
    }

    /**
     * Fills the parent less 15dp at each side and 115dp at the top, the same offsets as the groups
     * row in init; it runs again after each configuration change.
     */
    private void layoutResults() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.setMargins(dpToPx(15), dpToPx(115), dpToPx(15), 0);
        resultsContainer.setLayoutParams(lp);
    }

    @Override
    public void onFilterRequested() {
        showPopover();
    }

    @Override
    protected void initSearchResults() {
        super.initSearchResults();
        resultsView = new SearchResultsView(getContext());
    }

    /**
     * The grid is hidden and the label shown before super runs, and the localized text is set
     * after super, so this text is what stays on the label.
     */
    @Override
    protected void showEmptyMessage(String messageKey) {
        resultsContainer.setVisibility(VISIBLE);
        resultsView.hide();
        emptyLabel.show();
        super.showEmptyMessage(messageKey);
        emptyLabel.setText(localize(messageKey));
    }

    @Override
    protected void showSearchResults(JSONArray array) {
        // With no navigation view attached this returns before anything is shown, and super is not
        // called either.
        hideResults();
        EventBus.publish("CLOSE_KEYBOARD");
        NavigationView navigationView;
        if ((navigationView = mNavigationView) == null) {
            return;
        }
        navigationView.closeSearch();
        resultsContainer.setVisibility(VISIBLE);
        emptyLabel.hide();
        resultsView.setDataSource(array);
        resultsView.show();
        super.showSearchResults(array);
    }

    @Override
    protected void showLoading() {
        super.showLoading();
        if (resultsContainer2 != null) {
            resultsContainer2.setVisibility(INVISIBLE);
        }
    }

    @Override
    protected void hideLoading() {
        super.hideLoading();
        // The secondary container comes back only when the grid has nothing to show.
        if (resultsContainer2 != null && !resultsView.hasResults()) {
            resultsContainer2.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        resultsContainer2 = new LinearLayout(context);

        FrameLayout.LayoutParams lp;

        // These four are detached from the phone layout; only the two lists are added back, into
        // the horizontal row at the end of this method.
        trendingList.removeFromParent();
        newSearchesList.removeFromParent();
        filterView.removeFromParent();
        titleBar.removeFromParent();

        LinearLayout container = groupsContainer;

        container.setOrientation(LinearLayout.HORIZONTAL);
        // 700dp is exactly two 350dp lists side by side.
        lp = new FrameLayout.LayoutParams(dpToPx(700), LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpToPx(15), dpToPx(115), dpToPx(15), 0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        container.setLayoutParams(lp);

        LinearLayout.LayoutParams llp;
        llp = new LinearLayout.LayoutParams(dpToPx(350), dpToPx(350));
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        trendingList.setLayoutParams(llp);

        llp = new LinearLayout.LayoutParams(dpToPx(350), dpToPx(350));
        llp.gravity = Gravity.CENTER_HORIZONTAL;
        newSearchesList.setLayoutParams(llp);

        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        resultsView.setLayoutParams(lp);

        layoutResults();

        // The grid takes the place of the phone's result rows.
        searchResults.removeFromParent();
        // Index 0 puts the grid first among the container's children, so later children draw over
        // it.
        resultsContainer.addView(resultsView, 0);

        container.addView(trendingList);
        container.addView(newSearchesList);
    }

    public void resetOnAppear() {
        resultsView.reset();
        final SearchResultsPage searchResults2 = searchResults;
        if (searchResults2 != null) {
            searchResults2.refreshResults();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        layoutResults();
    }

    @Override
    public void onNavBarClick(int id, JSONObject data) {
        super.onNavBarClick(id, data);
        // After super handles the click, item 7 also opens the filter popover.
        if (id == 7) {
            showPopover();
        }
    }

    @Override
    public void viewWillAppear(Boolean animate) {
        super.viewWillAppear(animate);
        // Only an animated appearance resets the grid and refreshes the results page.
        if (animate) {
            resetOnAppear();
        }
    }

    @Override
    public void onApply(JSONObject filterParams) {
        super.onApply(filterParams);
        JSONObject selection = filterParams;
        JSONArray types = JsonUtils.getArray(selection, "type");
        // The title follows the first selected type's name, and an empty type list falls back to
        // the show-all text; with no type list or no navigation view the title stays as it was.
        if (types != null && mNavigationView != null) {
            if (types.length() > 0) {
                String title = JsonUtils.getString(JsonUtils.getObject(types, 0), "name");
                mNavigationView.navBar.setTitle(title);
            }
            else {
                mNavigationView.navBar.setTitle(localize("show_all_content"));
            }
        }
    }
}

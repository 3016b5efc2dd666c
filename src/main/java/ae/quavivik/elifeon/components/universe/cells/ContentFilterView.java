/*
 * Builds a filterable content screen. Genre and language dropdown headers each open a black
 * vertical list of JSON filter options, two check boxes narrow the grid to movies or TV shows, and
 * a grid shows the current service's data. setService loads the option lists and current
 * selections from a ServiceEntry's service and hands the entry to the grid. Tapping a list option
 * stores it as the service's single category or language filter and reloads the service, while the
 * grid re-filters the service's dataArray by the check boxes on every update. Any grid scroll
 * closes both lists, and layoutViews needs init to have created every view first.
 */
package ae.quavivik.elifeon.components.universe.cells;

import ae.quavivik.elifeon.backend.services.movies.MoviesGenreAndMoodsService;
import ae.quavivik.elifeon.components.BoxCheckBox;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.universe.ContentCell;
import ae.quavivik.elifeon.components.universe.ContentListComponent;
import ae.quavivik.elifeon.components.universe.DropdownFilterView;
import ae.quavivik.elifeon.components.universe.ETGridLayoutManager;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.components.universe.ServiceEntry;
import ae.quavivik.elifeon.model.ContentModel;
import config.Theme;
import util.JsonUtils;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContentFilterView extends UIComponent {
    private static final String TAG = ContentFilterView.class.getSimpleName();

    protected DropdownFilterView genreFilter, languageFilter;
    protected BoxCheckBox moviesFilterButton, tvShowsFilterButton;
    protected ContentGridView contentGrid;
    protected RecyclerView categoryRecycler, languageRecycler;
    protected FilterAdapter categoryAdapter, languageAdapter;
    protected LinearLayoutManager categoryLayoutManager, languageLayoutManager;

    /**
     * The entry last passed to setService; list taps and check boxes act on its service and only
     * close the list or do nothing while it or its service is null.
     */
    protected ServiceEntry currentFilter;

    /**
     * Optional external hook; the grid forwards each scroll event to it after closing both filter
     * lists.
     */
    public ScrollListener scrollListener;

    public ContentFilterView(@NonNull Context context) {
        super(context);
    }

    // Passing true hides the category list, false shows it.
    public void setCategoryVisible(boolean hide) {
        // The null checks let this run before init has built the list, in which case nothing
        // happens.
        if (hide) {
            if (categoryRecycler == null) return;
            categoryRecycler.setVisibility(View.GONE);
        } else {
            if (categoryRecycler == null) return;
            categoryRecycler.setVisibility(View.VISIBLE);
        }
    }

    // Passing true hides the language list, false shows it.
    public void setLanguageVisible(boolean hide) {
        if (hide) {
            if (languageRecycler == null) return;
            languageRecycler.setVisibility(View.GONE);
        } else {
            if (languageRecycler == null) return;
            languageRecycler.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Places the two dropdown headers, their lists and the check boxes in two side-by-side
     * columns, then pushes the grid below them. On phones a column is soloCellWidth wide; on
     * tablets the free width is split into gaps. For example, a 1000 px screen, 300 px cells and 3
     * columns give dividerMargin (1000 - 900) / 3 = 33 and views_width (1000 - 99) / 2 = 450.
     */
    protected void layoutViews() {
        int soloCellWidth = getSoloCellWidth();
        int views_width = soloCellWidth;
        int filter_half_layout_height = dpToPx(40);
        int filter_layout_height = dpToPx(70);
        int side_margin = dpToPx(15);
        // In Arabic layouts every view anchors to the right and the second column is offset by a
        // right margin instead of a left one, mirroring the screen.
        int gravity = isArabic() ? Gravity.RIGHT : Gravity.LEFT;

        getSoloCellHeight();
        int dividerMargin = 0;

        if (isTablet()) {
            int NUM_OF_COLUMNS = getNumOfColumns(views_width, dividerMargin);
            if (NUM_OF_COLUMNS > 1) {
                dividerMargin = (getScreenWidth(false) - (NUM_OF_COLUMNS * views_width)) / NUM_OF_COLUMNS;
                side_margin = dividerMargin;
            }

            views_width = (getScreenWidth(false) - (dividerMargin * 3)) / 2;
        }

        FrameLayout.LayoutParams params;
        // The second column starts one column width plus one gap from the anchored edge, e.g. 450
        // + 33 = 483 px in the tablet example above.
        int margin_for_second_filter = views_width + side_margin;

        params = new FrameLayout.LayoutParams(views_width, filter_layout_height);
        params.gravity = gravity;
        genreFilter.setLayoutParams(params);

        // The list opens 75dp down, just under the 70dp header, and takes the height of its
        // content.
        params = new FrameLayout.LayoutParams(views_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(75);
        params.gravity = gravity;
        params.bottomMargin = dpToPx(15);
        categoryRecycler.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(views_width, filter_layout_height);
        params.gravity = gravity;
        if (isArabic())
            params.rightMargin = margin_for_second_filter;
        else
            params.leftMargin = margin_for_second_filter;
        languageFilter.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(views_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dpToPx(75);
        params.gravity = gravity;
        if (isArabic())
            params.rightMargin = margin_for_second_filter;
        else
            params.leftMargin = margin_for_second_filter;
        params.bottomMargin = dpToPx(15);
        languageRecycler.setLayoutParams(params);

        // The check boxes use soloCellWidth rather than views_width, so on tablets they keep the
        // single cell width while the headers are wider; they sit right under the header row.
        params = new FrameLayout.LayoutParams(soloCellWidth, filter_half_layout_height);
        params.gravity = gravity;
        params.topMargin = filter_layout_height;
        if (moviesFilterButton != null)
            moviesFilterButton.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(soloCellWidth, filter_half_layout_height);
        params.gravity = gravity;
        if (isArabic())
            params.rightMargin = margin_for_second_filter;
        else
            params.leftMargin = margin_for_second_filter;

        params.topMargin = filter_layout_height;
        tvShowsFilterButton.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // The grid's top margin is the 70dp header plus a 15dp gap, plus the 40dp check box row
        // unless both check boxes exist and are hidden: 85dp versus 125dp.
        int components_height = filter_layout_height;
        if (moviesFilterButton != null && moviesFilterButton.isHidden() && tvShowsFilterButton != null && tvShowsFilterButton.isHidden()) {
            components_height += dpToPx(15); // This make the top padding of the grid the same size of the bottom padding.
        } else {
            components_height += dpToPx(15) + filter_half_layout_height;
        }

        params.topMargin = components_height;
        params.bottomMargin = dpToPx(15);
        contentGrid.setLayoutParams(params);
    }

    /**
     * Resets both lists, loads the new service's filter options and selections into them, then
     * hands the entry to the grid. A null entry or service skips everything except the grid call,
     * which still receives it.
     */
    public void setService(final ServiceEntry serviceEntry, int index) {

        currentFilter = serviceEntry;

        if (serviceEntry != null && serviceEntry.service != null) {

            // Only this service type hides the check boxes, and nothing here shows them again;
            // layoutViews runs again so the grid moves up into the freed row.
            if (serviceEntry.service instanceof MoviesGenreAndMoodsService) {

                // This way we are hiding them.
                moviesFilterButton.hide(); // Hide, not remove.
                tvShowsFilterButton.hide();

                layoutViews();
            }

            // Clearing before the supportFilters check means a service without filters leaves both
            // lists empty (getItemCount 0) instead of keeping the previous service's options.
            categoryAdapter.selectedItem = null;
            categoryAdapter.items = null;
            languageAdapter.selectedItem = null;
            languageAdapter.items = null;

            if (serviceEntry.service.supportFilters()) {

                final JSONArray item_filter_category = serviceEntry.service.getAllCategoriesFilters();
                final JSONArray item_filter_language = serviceEntry.service.getAllLanguageFilters();

                JSONArray cur_category = serviceEntry.service.currentCategoryFilter;
                JSONArray cur_language = serviceEntry.service.currentLanguageFilter;

                // The list-tap handlers always store a one-element array, so element 0 is the
                // whole selection. The adapters are not notified here; expanding a header
                // refreshes them.
                if (cur_category != null && cur_category.length() > 0) {
                    // If we have a category option selected
                    categoryAdapter.selectedItem = cur_category.optJSONObject(0); // only the first one
                }

                categoryAdapter.items = item_filter_category;
                languageAdapter.items = item_filter_language;

                if (cur_language != null && cur_language.length() > 0) {
                    languageAdapter.selectedItem = cur_language.optJSONObject(0); // only the first one
                }
            }

        }

        // Called for every entry, including null.
        contentGrid.setSource(serviceEntry, index);
    }

    /**
     * Forwards straight to setService, as setSection does.
     */
    public void setSource(ServiceEntry serviceEntry, int index) {
        setService(serviceEntry, index);
    }

    public void setSection(ServiceEntry serviceEntry, int index) {
        setService(serviceEntry, index);
    }

    /**
     * On tablets returns the ContentCell aspect height in pixels. On phones it divides the phone
     * cell width by the cell's aspect ratio, falling back to 1 if the ratio is 0. For example, at
     * density 3 on a 1080 px screen, (1080 - 45 - 90) / 2 = 472 with integer division before the
     * float cast, and a 2:3 cell gives 472 / 0.667 ≈ 708.
     */
    protected int getSoloCellHeight() {
        // Detect if Tablet/Mobile
        // Now we test if we are rendering a Tablet view or not.
        int cell_width = ContentCell.aspectWidth;
        int cell_height = ContentCell.aspectHeight;

        cell_width = dpToPx(cell_width);
        cell_height = dpToPx(cell_height);

        float cell_aspect_ratio = 1.f * cell_width / (1.f * cell_height);

        if (isTablet()) {
            return cell_height;
        }

        return (int) (((float) ((getScreenWidth() - dpToPx(15) - dpToPx(15) * 2) / 2)) / (cell_aspect_ratio != 0 ? cell_aspect_ratio : 1));
    }

    /**
     * On tablets the width is computed by ContentCell.computeCellSize from 90% of
     * getScreenHeight(false) minus the header and footer heights. On phones it is half the screen
     * width after three 15dp margins, the same value getSoloCellHeight divides by the aspect
     * ratio.
     */
    protected int getSoloCellWidth() {
        // Detect if Tablet/Mobile
        // Now we test if we are rendering a Tablet view or not.
        int cell_width = ContentCell.computeCellSize(
                (int) (getScreenHeight(false) * .9) - dpToPx(Theme.headerHeight + Theme.footerHeight),
                isTablet(),
                dpToPx(ContentCell.aspectWidth),
                dpToPx(ContentCell.aspectHeight)
        ).x;


        if (isTablet()) {
            return cell_width;
        }

        return (getScreenWidth() - dpToPx(15) - dpToPx(15) * 2) / 2;
    }

    /**
     * super.init runs first, then every child is created and added. layoutViews comes last because
     * it uses the headers, lists, TV shows check box and grid without null checks. The lists are
     * added after the grid, so they draw over it when open.
     */
    @Override
    protected void init(final Context context) {

        super.init(context);

        genreFilter = new DropdownFilterView(context);
        genreFilter.bind(localize("genre_filter_small"), localize("all"), new DropdownFilterView.ToggleListener() {
            @Override
            public void onToggle(boolean expanded) {
                // Expanding shows the list and rebinds it, so onBindViewHolder recomputes each
                // row's isSelected flag from the selectedItem that setService or a tap set.
                if (expanded) {
                    setCategoryVisible(false);
                    categoryAdapter.notifyDataSetChanged();
                } else {
                    setCategoryVisible(true);
                }
            }
        });
        addView(genreFilter);

        languageFilter = new DropdownFilterView(context);
        languageFilter.bind(localize("language"), localize("all"), new DropdownFilterView.ToggleListener() {
            @Override
            public void onToggle(boolean expanded) {
                if (expanded) {
                    setLanguageVisible(false);
                    languageAdapter.notifyDataSetChanged();
                } else {
                    setLanguageVisible(true);
                }
            }
        });
        addView(languageFilter);

        moviesFilterButton = new BoxCheckBox(context);
        moviesFilterButton.setText(localize("movies_filter"));
        moviesFilterButton.listener = new BoxCheckBox.CheckListener() {
            @Override
            public void onChanged(boolean checked) {
                // Check box changes made while the service is loading do not trigger the grid at
                // that moment.
                if (currentFilter != null && currentFilter.service != null && !currentFilter.service.mIsLoading) {
                    contentGrid.onPrimaryAction();
                }
            }
        };
        addView(moviesFilterButton);

        tvShowsFilterButton = new BoxCheckBox(context);
        tvShowsFilterButton.setText(localize("tv_shows_filter"));
        tvShowsFilterButton.listener = new BoxCheckBox.CheckListener() {
            @Override
            public void onChanged(boolean checked) {
                if (currentFilter != null && currentFilter.service != null && !currentFilter.service.mIsLoading) {
                    contentGrid.onPrimaryAction();
                }
            }
        };
        addView(tvShowsFilterButton);

        contentGrid = new ContentGridView(context);
        addView(contentGrid);

        // Kind of initializes the categories
        categoryRecycler = new RecyclerView(context);
        categoryLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        categoryAdapter = new FilterAdapter();
        categoryRecycler.setAdapter(categoryAdapter);
        categoryRecycler.setBackgroundColor(Color.BLACK);
        // A tap on a position outside the items, a non-object entry, or a tap with no current
        // service only closes the list.
        categoryRecycler.addOnItemTouchListener(
                new ItemTouchDetector(context, categoryRecycler, new ItemTouchDetector.ItemListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        JSONArray items = categoryAdapter.items;

                        if (items == null || items.length() <= 0 || position >= items.length()) {
                            setCategoryVisible(true);
                            return;
                        }

                        // Get the current selected category
                        JSONObject item = items.optJSONObject(position);
                        if (item == null) {
                            setCategoryVisible(true);
                            return;
                        }

                        if (currentFilter == null || currentFilter.service == null) {
                            setCategoryVisible(true);
                            return;
                        }

                        // Flush the previous selection.
                        int len = items.length();
                        // Clears the flag on every option; onBindViewHolder then marks the new
                        // selection again when rows are rebound.
                        for (int i = 0; i < len; i++) {
                            JSONObject entry = items.optJSONObject(i);
                            JsonUtils.put(entry, "isSelected", false);
                        }

                        // continue and set the selectedFilter
                        categoryAdapter.selectedItem = item;

                        // Now refresh the list
                        categoryAdapter.notifyDataSetChanged();

                        // Show the label and apply the filter to the service
                        String name = item.optString("name");
                        genreFilter.setCurrentCategory(name);
                        // Stored as a one-element array, matching what setService reads back as
                        // element 0; resetAndReload then makes the service fetch with the new
                        // filter.
                        currentFilter.service.currentCategoryFilter = (new JSONArray()).put(item);
                        currentFilter.service.resetAndReload();

                        // The list closes after each successful selection.
                        setCategoryVisible(true);
                    }

                    @Override
                    public void onItemLongPress(View view, int position) {
                    }
                })
        );
        categoryRecycler.setLayoutManager(categoryLayoutManager);
        addView(categoryRecycler);
        // Both lists start hidden until their header is expanded.
        setCategoryVisible(true);

        languageRecycler = new RecyclerView(context);
        languageLayoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        languageRecycler.setLayoutManager(languageLayoutManager);
        languageAdapter = new FilterAdapter();
        languageRecycler.setAdapter(languageAdapter);
        languageRecycler.setBackgroundColor(Color.BLACK);
        languageRecycler.addOnItemTouchListener(
                new ItemTouchDetector(context, languageRecycler, new ItemTouchDetector.ItemListener() {
                    @Override
                    public void onItemClick(View view, int position) {

                        JSONArray items = languageAdapter.items;

                        if (items == null || items.length() <= 0 || position >= items.length()) {
                            setLanguageVisible(true);
                            return;
                        }

                        // Get the current selected language
                        JSONObject item = items.optJSONObject(position);
                        if (item == null) {
                            setLanguageVisible(true);
                            return;
                        }

                        if (currentFilter == null || currentFilter.service == null) {
                            setLanguageVisible(true);
                            return;
                        }

                        // Un-set previous selection
                        int len = items.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject entry = items.optJSONObject(i);
                            JsonUtils.put(entry, "isSelected", false);
                        }

                        // Select the current
                        languageAdapter.selectedItem = item;
                        languageAdapter.notifyDataSetChanged();

                        // Show the label and apply the filter to the service
                        String name = item.optString("name");
                        languageFilter.setCurrentCategory(name);
                        // Same one-element array form as the category filter, so setService
                        // restores this selection later.
                        currentFilter.service.currentLanguageFilter = (new JSONArray()).put(item);
                        currentFilter.service.resetAndReload();

                        setLanguageVisible(true);
                    }

                    @Override
                    public void onItemLongPress(View view, int position) {
                    }
                })
        );
        addView(languageRecycler);
        setLanguageVisible(true);

        layoutViews();
    }

    public interface ScrollListener {
        void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy);

        void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState);
    }

    /**
     * Adapter for both filter lists. The owner writes items and selectedItem directly and must
     * call notifyDataSetChanged afterwards for rows to update.
     */
    public static class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

        public JSONArray items;
        public JSONObject selectedItem;

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            if (items == null || position < 0 || position >= items.length()) return;

            final JSONObject item = items.optJSONObject(position);

            // Mark the current item as selected.
            // When selectedItem is null, the 'All' items get pre-selected.

            Boolean isSelected = false;

            // With no selection, options whose value is "all" in any case, or empty or missing,
            // are marked. Otherwise an option is marked when its value matches the selection's
            // ignoring case, and an empty selected value marks none. Example: selected
            // {"value":"ar"} marks an option with value "AR".
            if (selectedItem == null) {
                if (item.optString("value").equalsIgnoreCase("all") || item.optString("value").isEmpty()) {
                    isSelected = true;
                }
            } else {
                String av = selectedItem.optString("value");
                String bv = item.optString("value");

                if (!av.isEmpty() && bv.equalsIgnoreCase(av)) {
                    isSelected = true;
                }
            }

            // The flag is written into the option's JSON, so the LabelCell reads the selection
            // from the data it is given.
            JsonUtils.put(item, "isSelected", isSelected);

            holder.cell.setData(item);
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Context context = viewGroup.getContext();
            // Every row is a LabelCell, which FilterViewHolder relies on when it casts the item
            // view.
            return new FilterViewHolder(new LabelCell(context));
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.length();
            }
            return 0;
        }

        public class FilterViewHolder extends RecyclerView.ViewHolder {

            LabelCell cell;

            public FilterViewHolder(View itemView) {
                super(itemView);
                cell = (LabelCell) itemView;
            }
        }

    }

    /**
     * An inner class, so it can read the check boxes, close the outer filter lists and call the
     * outer cell-size helpers.
     */
    public class ContentGridView extends ContentListComponent {

        protected GridLayoutManager gridLayoutManager;

        public ContentGridView(Context context) {
            super(context);
        }

        /**
         * Sizes the grid to a whole number of rows that fit below the header, bottom bar and
         * status bar. It rounds the available height divided by cell height and uses at least 3
         * rows. For example, 1800 px over 708 px cells gives 2.54, which rounds to 3, and 1.4
         * would round to 1 and be raised to 3.
         */
        protected void applyCellLayout() {
            float total_cells = ((float) (getScreenHeight(isPortrait()) - dpToPx(Theme.headerHeight) - dpToPx(Theme.bottomBarSize.y + 30 + 15) - getStatusBarHeight())) * 1.f / ContentFilterView.this.getSoloCellHeight();

            int visible_cells = Math.round(total_cells);

            Log.e("AHAAA", "visible cells 1=" + visible_cells);

            if (visible_cells <= 2) {
                visible_cells = 3;
            }

            Log.e("AHAAA", "visible cells 2=" + visible_cells);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (visible_cells) * ContentFilterView.this.getSoloCellHeight());
            lp.gravity = Gravity.START;
            if (recyclerView != null)
                recyclerView.setLayoutParams(lp);
        }

        @Override
        public int getRecyclerHeight() {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        /**
         * Repeats the tablet cell-width computation from getSoloCellWidth, so the number of grid
         * columns matches the cell width used to lay out the filters.
         */
        protected int getSpanCount() {

            int cell_width = ContentCell.computeCellSize(
                    (int) (getScreenHeight(false) * .9) - dpToPx(Theme.headerHeight + Theme.footerHeight),
                    isTablet(),
                    dpToPx(ContentCell.aspectWidth),
                    dpToPx(ContentCell.aspectHeight)
            ).x;

            return getNumOfColumns(cell_width, 0);
        }

        @Override
        protected void init(Context context) {
            super.init(context);

            // Drops the inherited title and filter bar views, since this screen supplies its own
            // filter controls.
            removeViewFromParent(titleView);
            removeViewFromParent(filterBar);

            // Phones always use two columns, matching the half-screen cell width from
            // getSoloCellWidth.
            int spanCount = 2;

            if (isTablet()) {
                spanCount = getSpanCount();
            }

            gridLayoutManager = new ETGridLayoutManager(context, spanCount);
            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (scrollListener != null) {
                        scrollListener.onScrollStateChanged(recyclerView, newState);
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Any scroll closes both lists and collapses both headers before the event is
                    // forwarded.
                    setCategoryVisible(true);
                    genreFilter.collapse();

                    setLanguageVisible(true);
                    languageFilter.collapse();

                    if (scrollListener != null) {
                        scrollListener.onScrolled(recyclerView, dx, dy);
                    }
                }
            });

            applyCellLayout();
        }

        /**
         * Rebuilds the displayed list on the UI thread. It takes the service's dataArray, or
         * emptyData when that is null, and shows the "no content" message if the result is empty.
         * Otherwise it narrows the list by the two check boxes before handing it to the adapter.
         */
        @Override
        protected void updateView() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (sourceItem.service.dataArray != null) {
                        displayedItems = sourceItem.service.dataArray;
                    } else {
                        displayedItems = emptyData;
                    }

                    if (displayedItems == null || displayedItems.length() == 0) {

                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(localize("no_content"));

                        recyclerView.setVisibility(View.INVISIBLE);
                    } else {

                        if (sourceItem != null && sourceItem.service != null) {

                            if (sourceItem.service.dataArray != null && sourceItem.service.dataArray.length() > 0) {

                                JSONArray arrayToFilter = sourceItem.service.dataArray;
                                // One model is reused for every candidate by swapping its content,
                                // so each check runs against the current item.
                                ContentModel model = new ContentModel();

                                int len = arrayToFilter.length();
                                JSONObject candidate;

                                // Movies only when just the movies box is checked. It keeps items
                                // that are free content and not a series entry, and the TV branch
                                // keeps exactly the rest. Both boxes checked or neither means
                                // everything is shown.
                                if (moviesFilterButton.isChecked() && !tvShowsFilterButton.isChecked()) {
                                    // Show only movies
                                    displayedItems = new JSONArray();

                                    for (int i = 0; i < len; i++) {
                                        candidate = arrayToFilter.optJSONObject(i);
                                        model.content = candidate;

                                        if (model.isFreeContent() && !model.isSeriesEntryContent()) {
                                            displayedItems.put(candidate);
                                        }
                                    }

                                } else if (tvShowsFilterButton.isChecked() && !moviesFilterButton.isChecked()) {
                                    // Show only tv shows
                                    displayedItems = new JSONArray();

                                    for (int i = 0; i < len; i++) {
                                        candidate = arrayToFilter.optJSONObject(i);
                                        model.content = candidate;

                                        if ((!model.isFreeContent() || model.isSeriesEntryContent())) {
                                            displayedItems.put(candidate);
                                        }
                                    }

                                } else {
                                    // Show all
                                    displayedItems = arrayToFilter;
                                }

                            }
                        }

                        if (messageView != null)
                            messageView.setVisibility(View.INVISIBLE);

                        if (recyclerView != null)
                            recyclerView.setVisibility(View.VISIBLE);
                    }

                    // Runs on both the empty and non-empty paths, so the adapter always holds the
                    // list that was just computed.
                    adapter.setData(displayedItems);
                    adapter.notifyDataSetChanged();

                    // Returns to the top only when shouldScrollOnReload allows it.
                    if (shouldScrollOnReload()) {
                        recyclerView.scrollToPosition(0);
                    }
                }
            });
        }

    }

}

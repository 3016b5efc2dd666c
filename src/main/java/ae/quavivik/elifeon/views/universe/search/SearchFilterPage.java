/*
 * Builds a filter screen with an all-content toggle and three single-select option groups (type,
 * genre and sort), and reports the chosen options to a FilterActionListener as a JSON payload.
 * init creates and lays out the views, then calls populateFilters. populateFilters fills each
 * FilterGroupView from its data source and only afterwards attaches click handlers, because
 * handlers bind to the item views that exist at that moment. Each group keeps its own selection
 * map, which a click replaces with the tapped option. Apply, the nav-bar cases and
 * restoreSelections move state between those maps and selectedFilters, whose keys are sort, type
 * and genre.
 */
package ae.quavivik.elifeon.views.universe.search;

import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.views.common.OptionItemView;
import app.backend.BackendProxy;
import config.Theme;
import util.JsonUtils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFilterPage extends UIComponent {
    /**
     * Genre options built in populateFilters from the category repository, kept so
     * restoreSelections can rebind the genre group.
     */
    protected JSONArray genreDataSource;
    protected LinearLayout rootLayout;
    protected ScrollView scrollView;
    protected OptionItemView allContentItem;
    /**
     * populateFilters makes all three groups single select. typeGroup and allContentItem exclude
     * each other through their click handlers.
     */
    public FilterGroupView sortGroup, genreGroup, typeGroup;
    protected ETButton doneButton;
    protected FormLabel headerView;
    protected LinearLayout buttonRow;
    /**
     * Last payload sent through the listener, holding sort, type and genre arrays of option
     * objects, and read back by restoreSelections. It stays null until an apply path runs with a
     * listener set.
     */
    protected JSONObject selectedFilters;
    protected JSONArray typeDataSource;
    protected JSONArray sortDataSource;
    protected ETSimpleButton clearButton;
    protected ETSimpleButton applyButton;
    /**
     * When null, applyFilters on a phone still pops the page but sends nothing, and on a tablet it
     * returns without dismissing the popup.
     */
    protected FilterActionListener listener;

    public SearchFilterPage(@NonNull Context context) {
        super(context);
    }

    /**
     * onApply receives the object with sort, type and genre arrays. onCancel comes from the
     * nav-bar cancel case.
     */
    public interface FilterActionListener {
        void onApply(JSONObject payload);

        void onCancel();
    }

    /**
     * index is the item's position in the group at the time the listener was attached.
     */
    public interface FilterItemClickListener {
        void onItemClick(View view, int index);
    }

    private void addOption(JSONArray dataArray, String name, Object value) {
        addTypedOption(dataArray, name, value, null);
    }

    /**
     * Adds one {name, value} option to dataArray, plus vod_type when typeKey is non-null. A
     * JSONException is printed and the option is skipped, so the array ends up one entry shorter.
     */
    private void addTypedOption(JSONArray dataArray, String name, Object value, String typeKey) {
        JSONObject option = new JSONObject();
        try {
            option.put("name", name);
            option.put("value", value);
            if (typeKey != null) {
                option.put("vod_type", typeKey);
            }
            dataArray.put(option);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the all-content item and the three groups, then wires their click handlers. Handlers
     * must come after setDataSource, because setOnItemClickListener only reaches item views that
     * already exist.
     */
    private void populateFilters() {
        try {
            JSONObject allOption = new JSONObject();
            allOption.put("name", localize("all_content"));
            allOption.put("value", Theme.allContentTypes);
            allContentItem.setData(allOption);
            if (isTablet()) {
                allContentItem.applyTabletStyle();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        genreDataSource = new JSONArray();
        JSONArray epgData = BackendProxy.getInstance().categoryRepository.getGenres();
        // Genres with id "-1" are left out. For example, genres with ids 5, -1 and 8 give two
        // options whose values are "5" and "8".
        if (epgData != null && epgData.length() > 0) {
            for (int i = 0; i < epgData.length(); i++) {
                JSONObject epgItem = epgData.optJSONObject(i);
                if (!epgItem.optString("id").equals("-1")) {
                    addOption(genreDataSource, epgItem.optString("name"), epgItem.optString("id"));
                }
            }
        }
        genreGroup.singleSelect = true;
        genreGroup.setGroupTitle(localize("genre_filter"));
        genreGroup.setDataSource(genreDataSource);

        typeDataSource = new JSONArray();
        // Movies and series carry the same value and differ only in vod_type, 3 or 2. TV channels
        // have no vod_type.
        addTypedOption(typeDataSource, localize("movies_filter"), Theme.vodTypes, "3");
        addTypedOption(typeDataSource, localize("series_filter"), Theme.vodTypes, "2");
        addOption(typeDataSource, localize("tv_channels_filter"), Theme.channelTypes);
        typeGroup.singleSelect = true;
        typeGroup.setGroupTitle(localize("type"));
        typeGroup.setDataSource(typeDataSource);

        sortDataSource = new JSONArray();
        // Sort options carry string codes as their values, and these strings are what the listener
        // receives inside the sort array.
        addOption(sortDataSource, localize("name_filter"), "1");
        addOption(sortDataSource, localize("type_filter"), "5");
        addOption(sortDataSource, localize("rating_filter"), "10");
        sortGroup.singleSelect = true;
        sortGroup.setGroupTitle(localize("sort"));
        sortGroup.setDataSource(sortDataSource);

        genreGroup.setOnItemClickListener(new FilterItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Single select is done by hand: clear every checkmark and the selection map,
                // check the tapped item, then make its data object the group's only selection.
                OptionItemView clickedItem = (OptionItemView) view;
                genreGroup.clearSelection();
                clickedItem.setChecked(true);
                JSONArray selected = new JSONArray();
                selected.put(clickedItem.getData());
                genreGroup.setSelectedDataList(selected);
            }
        });

        sortGroup.setOnItemClickListener(new FilterItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                OptionItemView clickedItem = (OptionItemView) view;
                sortGroup.clearSelection();
                clickedItem.setChecked(true);
                JSONArray selected = new JSONArray();
                selected.put(clickedItem.getData());
                sortGroup.setSelectedDataList(selected);
            }
        });

        typeGroup.setOnItemClickListener(new FilterItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                OptionItemView clickedItem = (OptionItemView) view;
                // Choosing a specific type unchecks the all-content item, so at most one of the
                // two shows as selected.
                allContentItem.setChecked(false);
                typeGroup.clearSelection();
                clickedItem.setChecked(true);
                JSONArray selected = new JSONArray();
                selected.put(clickedItem.getData());
                typeGroup.setSelectedDataList(selected);
            }
        });

        allContentItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                // All content means no type filter: the type group's selection is emptied, so the
                // payload's type array comes out empty.
                typeGroup.clearSelection();
                allContentItem.setChecked(true);
            }
        });
    }

    /**
     * Builds the payload from each group's current selection map and hands it to the listener. On
     * a tablet the popup is dismissed after onApply. On a phone the page is popped first, before
     * the listener is checked, so it closes even when nothing is sent.
     */
    protected void applyFilters() {
        if (isTablet()) {
            if (listener == null) return;
            selectedFilters = new JSONObject();
            try {
                selectedFilters.put("sort", sortGroup.getSelectedDataList());
                selectedFilters.put("type", typeGroup.getSelectedDataList());
                selectedFilters.put("genre", genreGroup.getSelectedDataList());
                listener.onApply(selectedFilters);
                PopupManager.getInstance().dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            popComponent(true);
            if (listener == null) return;
            selectedFilters = new JSONObject();
            try {
                selectedFilters.put("sort", sortGroup.getSelectedDataList());
                selectedFilters.put("type", typeGroup.getSelectedDataList());
                selectedFilters.put("genre", genreGroup.getSelectedDataList());
                listener.onApply(selectedFilters);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the checkmarks and selection maps of the three groups. The all-content item's
     * checked state is left as it is.
     */
    protected void clearAllSelections() {
        typeGroup.clearSelection();
        sortGroup.clearSelection();
        genreGroup.clearSelection();
    }

    /**
     * Overridable hook, read once in init. When it returns true, the all-content item gets the
     * green icon style.
     */
    protected boolean shouldSelectAllContent() {
        return true;
    }

    /**
     * Copies the saved payload back into the group selection maps, then rebinds each group so its
     * checkmarks follow the maps. Does nothing while selectedFilters is null. A missing or
     * non-array type entry means no type filter, so all content is checked instead.
     */
    public void restoreSelections() {
        if (selectedFilters != null) {
            if (selectedFilters.has("type") && selectedFilters.optJSONArray("type") != null) {
                typeGroup.setSelectedDataList(selectedFilters.optJSONArray("type"));
            } else {
                typeGroup.setSelectedDataList(new JSONArray());
                allContentItem.setChecked(true);
            }

            if (selectedFilters.has("sort") && selectedFilters.optJSONArray("sort") != null) {
                sortGroup.setSelectedDataList(selectedFilters.optJSONArray("sort"));
            } else {
                sortGroup.setSelectedDataList(new JSONArray());
            }

            if (selectedFilters.has("genre") && selectedFilters.optJSONArray("genre") != null) {
                genreGroup.setSelectedDataList(selectedFilters.optJSONArray("genre"));
            } else {
                genreGroup.setSelectedDataList(new JSONArray());
            }

            // Rebinding with an array of the same length reuses the item views and checks each
            // item only if its data object is a key in the selection map. JSONObject does not
            // override equals, so the match is by object identity.
            typeGroup.setDataSource(typeDataSource);
            sortGroup.setDataSource(sortDataSource);
            genreGroup.setDataSource(genreDataSource);
        }
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        rootLayout = new LinearLayout(context);
        scrollView = new ScrollView(context);
        allContentItem = new OptionItemView(context);
        if (shouldSelectAllContent()) {
            allContentItem.greenIconStyle = true;
        }
        typeGroup = new FilterGroupView(context);
        sortGroup = new FilterGroupView(context);
        genreGroup = new FilterGroupView(context);
        doneButton = new ETButton(context);
        headerView = new FormLabel(context);
        headerView.setText(localize("filter_options"));
        applyFont(headerView.getLabel(), 0, 20, Color.WHITE);
        headerView.setTextGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        if (isTablet()) {
            // On a tablet the header text is switched to black after applyFont set it white.
            headerView.setTextColor(Color.BLACK);
        }

        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        clearButton = new ETSimpleButton(context);
        clearButton.setText(localize("clear_title"));
        applyFont(clearButton.getLabel(), 3, 16, Color.BLACK);
        clearButton.setBackgroundColor(0xFFA3A3A3);
        clearButton.setTextColor(Color.BLACK);
        clearButton.setOnTapListener(new ETSimpleButton.TapListener() {
            @Override
            public void onTap(UIComponent source) {
                clearAllSelections();
            }
        });
        applyButton = new ETSimpleButton(context);
        applyButton.setText(localize("apply"));
        applyFont(applyButton.getLabel(), 3, 16, Color.WHITE);
        applyButton.setBackgroundColor(Theme.palette.accentColor);
        applyButton.setTextColor(Color.WHITE);
        applyButton.setOnTapListener(new ETSimpleButton.TapListener() {
            @Override
            public void onTap(UIComponent source) {
                applyFilters();
            }
        });

        // The scroll view's bottom margin is this row height plus 10 dp, so the last options stay
        // above the button row pinned to the bottom. Its top margin reserves the nav-bar height.
        int buttonRowHeight = dpToPx(70);
        int scrollTopPadding = dpToPx(Theme.navBarHeight);

        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootLayout.setLayoutParams(rootParams);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        scrollParams.setMargins(0, scrollTopPadding, 0, dpToPx(10) + buttonRowHeight);
        scrollView.setLayoutParams(scrollParams);

        LinearLayout.LayoutParams allContentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(70));
        // On a phone the all-content item sits 65 dp below the header with a 90 dp gap beneath it.
        // On a tablet it has no top margin and a 50 dp gap below, and its separator lines are
        // hidden.
        if (!isTablet()) {
            allContentParams.setMargins(dpToPx(15), dpToPx(65), dpToPx(15), dpToPx(90));
        } else {
            allContentParams.setMargins(dpToPx(15), 0, dpToPx(15), dpToPx(50));
        }
        allContentItem.setLayoutParams(allContentParams);
        allContentItem.setLineVisibility(
                isTablet() ? false : true,
                isTablet() ? false : true);

        FrameLayout.LayoutParams doneParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        doneParams.setMargins(dpToPx(15), 0, dpToPx(15), dpToPx(15));
        doneParams.gravity = Gravity.BOTTOM;
        doneButton.setLayoutParams(doneParams);
        doneButton.setText(localize("done"));
        doneButton.setColors(Color.BLACK, Color.WHITE);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(70));
        headerParams.setMargins(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(15));
        headerView.setLayoutParams(headerParams);

        LinearLayout.LayoutParams typeParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        typeParams.setMargins(0, dpToPx(15), 0, dpToPx(30));

        LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        sortParams.setMargins(0, dpToPx(15), 0, dpToPx(30));

        FrameLayout.LayoutParams buttonRowParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonRowHeight);
        buttonRowParams.gravity = Gravity.BOTTOM;
        buttonRow.setLayoutParams(buttonRowParams);
        // One params object with weight 1 is shared by both buttons, so Clear and Apply split the
        // row into equal halves.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        buttonParams.weight = 1.0f;
        applyButton.setLayoutParams(buttonParams);
        clearButton.setLayoutParams(buttonParams);

        typeGroup.setLayoutParams(typeParams);
        sortGroup.setLayoutParams(sortParams);

        // Vertical order inside the scroll content is header, all content, type, genre, sort.
        rootLayout.addView(headerView);
        rootLayout.addView(allContentItem);
        rootLayout.addView(typeGroup);
        rootLayout.addView(genreGroup);
        rootLayout.addView(sortGroup);

        if (isTablet()) {
            doneButton.setOnTapListener(new ETSimpleButton.TapListener() {
                @Override
                public void onTap(UIComponent source) {
                    if (listener != null) {
                        selectedFilters = new JSONObject();
                        try {
                            selectedFilters.put("sort", sortGroup.getSelectedDataList());
                            selectedFilters.put("type", typeGroup.getSelectedDataList());
                            selectedFilters.put("genre", genreGroup.getSelectedDataList());
                            listener.onApply(selectedFilters);
                            PopupManager.getInstance().dismiss();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

        // The button row is a sibling of the scroll view, not inside it, so it stays fixed while
        // the options scroll.
        scrollView.addView(rootLayout);
        addView(scrollView);
        addView(buttonRow);
        buttonRow.addView(clearButton);
        buttonRow.addView(applyButton);

        // Must run last, since it needs the groups and allContentItem created above.
        populateFilters();
    }

    /**
     * Case 0 pops the page and reports cancel. Case 1 pops it and sends the same sort, type and
     * genre payload as applyFilters. Other types get only the superclass handling.
     */
    @Override
    public void onNavBarClick(int type, JSONObject data) {
        super.onNavBarClick(type, data);
        switch (type) {
            case 0:
                popComponent(true);
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case 1:
                popComponent(true);
                if (listener != null) {
                    selectedFilters = new JSONObject();
                    try {
                        selectedFilters.put("sort", sortGroup.getSelectedDataList());
                        selectedFilters.put("type", typeGroup.getSelectedDataList());
                        selectedFilters.put("genre", genreGroup.getSelectedDataList());
                        listener.onApply(selectedFilters);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void viewWillAppear(Boolean isRestoring) {
        super.viewWillAppear(isRestoring);
        // Only phones set up the nav-bar buttons and title. On tablets the page is closed through
        // PopupManager instead.
        if (!isTablet()) {
            mNavigationView.showLeftButton();
            mNavigationView.showRightButton();
            mNavigationView.setTitle(localize("filter"));
        }
    }

    /**
     * Titled vertical list of OptionItemView rows built from a JSON array, with a selection map
     * kept apart from the row views. setSelectedDataList changes only the map, while setDataSource
     * and the page's click handlers set the checkmarks.
     */
    public static class FilterGroupView extends UIComponent {
        public boolean showSubtitle;
        private FormLabel titleView;
        public boolean singleSelect;
        private ArrayList<OptionItemView> items;
        private OptionItemView currentItem;
        /**
         * Keys are the selected option objects, and the values are never read. Keys compare by
         * identity because JSONObject keeps Object's equals and hashCode, and the map's iteration
         * order is not defined.
         */
        private WeakHashMap<JSONObject, Boolean> selectedItems;
        private LinearLayout itemContainer;
        public boolean showBadge;

        public FilterGroupView(@NonNull Context context) {
            super(context);
        }

        /**
         * Mirrors the title to the right edge for Arabic. The item container starts 30 dp down,
         * below the 30 dp title, and tablets get a larger bottom margin.
         */
        private void setLayout(boolean isArabic) {
            FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(30));
            if (isArabic) {
                titleParams.gravity = Gravity.RIGHT;
                titleParams.setMargins(0, 0, dpToPx(15), 0);
            } else {
                titleParams.gravity = Gravity.LEFT;
                titleParams.setMargins(dpToPx(15), 0, 0, 0);
            }
            titleView.setLayoutParams(titleParams);
            titleView.setTextColor(0xFF888888);

            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            if (isTablet()) {
                containerParams.setMargins(dpToPx(15), dpToPx(30), dpToPx(15), dpToPx(50));
            } else {
                containerParams.setMargins(dpToPx(15), dpToPx(30), dpToPx(15), dpToPx(15));
            }
            itemContainer.setLayoutParams(containerParams);
        }

        /**
         * Unchecks every row and empties the selection map.
         */
        public void clearSelection() {
            for (int i = 0; i < getCount(); i++) {
                getItem(i).setChecked(false);
            }
            selectedItems.clear();
        }

        public void reset() {
            clearSelection();
        }

        public OptionItemView getItem(int index) {
            return items.get(index);
        }

        protected boolean isItemCheckable() {
            return true;
        }

        public LinearLayout getContainer() {
            return itemContainer;
        }

        public int getCount() {
            return items.size();
        }

        /**
         * Height of an 80 dp title plus up to four 60 dp rows; further rows add nothing. For
         * example, 2 items give 120 + 80 = 200 dp and 7 items give 240 + 80 = 320 dp, both
         * returned in pixels.
         */
        public int getGroupHeight() {
            int itemCount = getCount();
            int titleHeight = dpToPx(80);
            int itemHeight = dpToPx(60);
            int containerHeight = itemCount <= 4 ? itemCount * itemHeight : itemHeight * 4;
            return containerHeight + titleHeight;
        }

        /**
         * Returns a new array of the selected option objects in the map's iteration order, which
         * may differ from row order. The array is empty when nothing is selected.
         */
        public JSONArray getSelectedDataList() {
            JSONArray selectedArray = new JSONArray();
            Iterator<JSONObject> iterator = selectedItems.keySet().iterator();
            while (iterator.hasNext()) {
                selectedArray.put(iterator.next());
            }
            return selectedArray;
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            // Defaults to multi select. The page switches its groups to single select before
            // setDataSource builds the rows.
            singleSelect = false;
            items = new ArrayList<>();
            selectedItems = new WeakHashMap<>();
            itemContainer = new LinearLayout(context);
            titleView = new FormLabel(context);
            itemContainer.setOrientation(LinearLayout.VERTICAL);
            setLayout(isArabic());
            addView(titleView);
            addView(itemContainer);
        }

        /**
         * Null or empty input returns at once and keeps the current rows. If the row count would
         * change, the existing rows are removed and rebuilt. If the count matches, the views are
         * reused and only their data and checkmarks are updated.
         */
        public void setDataSource(JSONArray dataArray) {
            int size = items.size();
            if (dataArray == null || dataArray.length() <= 0) {
                return;
            }

            // Rebuild the item views when the number of entries changed
            if (size > 0 && dataArray.length() != size) {
                for (int i = 0; i < size; i++) {
                    currentItem = items.get(i);
                    currentItem.removeFromParent();
                }
                items.clear();
                size = 0;
            }

            // Each new row gets its style flags before setData, and is checked if its data object
            // is already in the selection map.
            if (size == 0) {
                for (int i = 0; i < dataArray.length(); i++) {
                    currentItem = new OptionItemView(getContext());
                    currentItem.fullIconMode = showBadge;
                    currentItem.transparentBackground = showSubtitle;
                    if (isItemCheckable()) {
                        currentItem.greenIconStyle = true;
                        if (singleSelect) {
                            currentItem.showMargins = false;
                        }
                    }
                    JSONObject data = JsonUtils.optObject(dataArray, i);
                    currentItem.setData(data);
                    items.add(currentItem);
                    if (selectedItems.containsKey(data)) {
                        currentItem.setChecked(true);
                    }
                    // Worked case for three single-select rows on a phone: row 0 first gets (true,
                    // true) and then (false, true), row 2 gets (true, false), and row 1 keeps its
                    // default. With one row only the first-row rule applies, because of the
                    // else-if.
                    if (isTablet()) {
                        currentItem.applyTabletStyle();
                    } else if (i == 0) {
                        currentItem.setLineVisibility(true, true);
                    }
                    if (singleSelect) {
                        if (i == 0) {
                            currentItem.setLineVisibility(false, true);
                        } else if (i == dataArray.length() - 1) {
                            currentItem.setLineVisibility(true, false);
                        }
                    }
                    itemContainer.addView(currentItem);
                }
            } else {
                // Reuse path: style flags are refreshed and each row's checked state is
                // recomputed, which unchecks any row whose data is not in the map.
                for (int i = 0; i < size; i++) {
                    currentItem = items.get(i);
                    currentItem.transparentBackground = showSubtitle;
                    currentItem.fullIconMode = showBadge;
                    JSONObject data = JsonUtils.optObject(dataArray, i);
                    currentItem.setData(data);
                    currentItem.setChecked(selectedItems.containsKey(data));
                }
            }
        }

        public void setGroupTitle(String title) {
            titleView.setText(title);
            applyFont(titleView.getLabel(), 3, 16, 0xFF888888);
        }

        /**
         * Binds only to rows that exist now, each with its position captured. Rows made by a later
         * rebuild in setDataSource get no handler unless this is called again.
         */
        public void setOnItemClickListener(FilterItemClickListener listener) {
            int size = items.size();
            for (int i = 0; i < size; i++) {
                final int position = i;
                items.get(i).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemClick(view, position);
                    }
                });
            }
        }

        /**
         * Replaces the selection map without touching checkmarks. Null or empty input clears the
         * selection, and entries that are not JSON objects are printed and skipped.
         */
        public void setSelectedDataList(JSONArray selectedArray) {
            selectedItems = new WeakHashMap<>();
            if (selectedArray != null && selectedArray.length() > 0) {
                for (int i = 0; i < selectedArray.length(); i++) {
                    try {
                        selectedItems.put(selectedArray.getJSONObject(i), true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

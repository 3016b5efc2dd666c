/*
 * Shows a scrollable list of JSON items as a picker screen and reports the chosen items through a
 * PickerListener. The inner PickerAdapter draws each row of allItems and keeps the selection as a
 * map from item object to an ordering slot, which getSelectedItems turns into an ordered array.
 * Taps go through selectItem, which can first ask for a PIN in a popup, then toggleItem. The nav
 * bar buttons, the tablet done button or, with notifyOnChange, each tap pass the selection to the
 * listener. savedItems holds the selection to restore: setItems and the reset button set it, and
 * refreshList, run when the view appears, copies it back into the adapter and rebuilds the
 * selection.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;

import com.huawei.phone.elife.R;

import config.Theme;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PickerComponent extends UIComponent {
    /**
     * When true, each tap that reaches selectItem also sends the current selection to
     * listener.onDone at once, not only on confirm.
     */
    public boolean notifyOnChange = false;
    /**
     * Turns on the eligibleItems check in the click handler and in getView; with it off, eligible
     * items are drawn and toggled like any other row.
     */
    public boolean multiSelect = false;
    /**
     * When true, confirming with the right nav bar button reports the selection but leaves the
     * picker on screen.
     */
    public boolean keepOpen = false;
    public boolean dirty = false;

    private String title;
    private PickerAdapter adapter;
    private ListView listView;
    private ETButton doneButton;
    public PickerListener listener;
    private ETButton resetButton;
    /**
     * Selection snapshot restored by refreshList: the array passed to setItems, or the empty
     * result after a reset. getSelectedItems replaces adapter.displayItems with a new array, so
     * later taps never change which items this snapshot holds.
     */
    private JSONArray savedItems;

    /**
     * Adds a reset button under the list that clears the whole selection, behind the PIN prompt
     * when one is required. The button is detached first because a view that already has a parent
     * cannot be added again, so calling this twice does not fail.
     */
    public void showResetButton(){
        resetButton.removeFromParent();
        resetButton.setText(localize("reset"));

        final int padding = dpToPx(15);
        FrameLayout.LayoutParams resetButtonParams;
        if(isTablet()){
            resetButtonParams = new FrameLayout.LayoutParams(dpToPx(320), dpToPx(50));
        }else{
            resetButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        }
        resetButtonParams.setMargins(padding,0,padding,padding);
        resetButtonParams.gravity =  Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        FrameLayout.LayoutParams listViewParams;
        // The list's existing params are changed in place to leave 80dp at the bottom for the 50dp
        // button and its 15dp margin; init has already given the list FrameLayout params on both
        // phones and tablets.
        listViewParams = (FrameLayout.LayoutParams)listView.getLayoutParams();
        listViewParams.setMargins(padding, 0, padding, dpToPx(80));

        resetButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent button) {
                adapter.clearWithPin(new ItemsCallback() {
                    @Override
                    public void onItems(JSONArray items) {
                        // After clearing, getSelectedItems returns an empty array, so the next
                        // refreshList restores no selection instead of the old snapshot.
                        savedItems = items;
                    }
                });
            }
        });

        resetButton.setLayoutParams(resetButtonParams);

        addView(resetButton);
    }

    /**
     * Restyles the picker without the top offset: the list wraps its content on the accent color
     * with room for a bottom button, rows show icons, and on tablets the done button is set up as
     * in init and added to this view.
     */
    public void layoutDoneButton() {
        setMarginTop(0);
        final int padding = dpToPx(10);
        FrameLayout.LayoutParams listViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listViewParams.setMargins(padding, padding, padding, dpToPx(80));
        listView.setLayoutParams(listViewParams);
        listView.setBackgroundColor(Theme.colors.accentColor);

        adapter.setShowIcons(true);

        if(isTablet()){
            FrameLayout.LayoutParams doneButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
            doneButtonParams.setMargins(dpToPx(15),0,dpToPx(15),dpToPx(15));
            doneButtonParams.gravity =  Gravity.BOTTOM;

            doneButton.setColors(Color.BLACK, Theme.colors.accentColor);
            doneButton.setText(localize("done"));
            doneButton.setLayoutParams(doneButtonParams);

            doneButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
                @Override
                public void onTap(UIComponent button) {
                    if(listener != null) {
                        listener.onDone(adapter.getSelectedItems());
                        PopupManager.getInstance().dismiss();
                    }
                }
            });
            // Detached first so adding it never fails on a view that already has a parent, even if
            // this method runs more than once.
            doneButton.removeFromParent();
            addView(doneButton);
        }
    }
    /**
     * Puts the saved snapshot back as the selection. refresh rebuilds the slot map from it, or
     * from an empty array when savedItems is null, which clears every selection.
     */
    public void refreshList() {
        if(adapter != null) {
            adapter.displayItems = savedItems;
            adapter.refresh();
            adapter.notifyDataSetChanged();
        }
    }

    public PickerComponent(@NonNull Context context) {
        super(context);
    }

    /**
     * Builds the list, adapter and buttons and applies the phone or tablet layout. The list is the
     * only child added here; the done and reset buttons are added later by layoutDoneButton and
     * showResetButton.
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        listView = new ListView(context);
        adapter = new PickerAdapter();
        doneButton = new ETButton(context);
        resetButton = new ETButton(context);
        listView.setAdapter(adapter);

        final int padding = dpToPx(15);
        // The argument is in dp and setMarginTop converts it, so this gives a 50dp top offset that
        // layoutDoneButton later sets back to 0.
        setMarginTop(50);
        FrameLayout.LayoutParams listViewParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Phones get a full-size list with 15dp side margins and a 20dp bottom margin; tablets get
        // the centered 320dp column set below instead.
        if (!isTablet()) {
            listViewParams.setMargins(padding,0,padding,dpToPx(20));
            listView.setLayoutParams(listViewParams);
        }

        listView.setVerticalScrollBarEnabled(false);
        listView.setSelector(R.color.transparent);
        listView.setDivider(null);
        // Check marks are drawn by the adapter from its own selection map, not from the list's
        // checked-item state.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Eligible items are preset selections that a tap must not change. The check runs
                // only in multiSelect mode and only for rows with a non-empty value; optString
                // returns an empty string for a missing key, so rows without a value are never
                // eligible.
                boolean isEligible = false;

                if (multiSelect && view instanceof UIComponent) {
                    JSONObject viewItem = ((UIComponent) view).getData();

                    if (viewItem != null && !viewItem.optString("value").isEmpty() && adapter.eligibleItems != null) {
                        if (adapter.eligibleItems.length() > 0) {
                            JSONObject eligibleItem;
                            for (int iter = 0, eligibleCount = adapter.eligibleItems.length(); iter < eligibleCount; ++iter) {
                                eligibleItem = adapter.eligibleItems.optJSONObject(iter);
                                if (eligibleItem != null && eligibleItem.optString("value").equals(viewItem.optString("value"))) {
                                    isEligible = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (isEligible) {
                        // eligible items stay checked and cannot be toggled
                        ((OptionItemView) view).setPickerResourceId(R.drawable.check);
                        ((OptionItemView) view).setChecked(true);
                    } else {
                        // Rows that are not eligible go through selectItem, which may show the PIN
                        // prompt before toggling.
                        adapter.selectItem(position);

                        if (notifyOnChange && listener != null) {
                            listener.onDone(adapter.getSelectedItems());
                        }
                    }
                } else {
                    // Outside multiSelect mode, or when the row is not a UIComponent, every tap
                    // goes to selectItem with no eligibility check.
                    adapter.selectItem(position);

                    if (notifyOnChange && listener != null) {
                        listener.onDone(adapter.getSelectedItems());
                    }
                }
            }
        });


        // Tablet layout: the list becomes a 320dp column centered horizontally. The done button is
        // prepared to sit 50dp tall along the bottom, reporting the selection and dismissing the
        // current popup when a listener is set.
        if(isTablet()){
            FrameLayout.LayoutParams tabletListParams = new FrameLayout.LayoutParams(dpToPx(320),
                    ViewGroup.LayoutParams.MATCH_PARENT);
            tabletListParams.gravity = Gravity.CENTER_HORIZONTAL;
            listView.setLayoutParams(tabletListParams);

            FrameLayout.LayoutParams doneButtonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
            doneButtonParams.setMargins(padding,0,padding,padding);
            doneButtonParams.gravity =  Gravity.BOTTOM;

            doneButton.setColors(Color.BLACK, Theme.colors.accentColor);
            doneButton.setText(localize("done"));
            doneButton.setLayoutParams(doneButtonParams);

            doneButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
                @Override
                public void onTap(UIComponent button) {
                    if(listener != null){
                        listener.onDone(adapter.getSelectedItems());
                        PopupManager.getInstance().dismiss();
                    }
                }
            });
        }

        addView(listView);
        if(savedItems != null){
            refreshList();
        }
    }

    @Override
    public void onNavBarClick(int side, JSONObject metadata) {
        // Any side other than 0 or 1 gets only the base class handling. Cancel always closes the
        // picker; confirm closes it unless keepOpen is set. Both notify the listener first when
        // one is set.
        super.onNavBarClick(side, metadata);
        // 0 cancels the picker, 1 confirms the selection
        switch (side) {
            case 0:
                if(listener != null){
                    listener.onCancel();
                }
                popComponent(true);
                break;
            case 1:
                if(listener != null){
                    listener.onDone(adapter.getSelectedItems());
                }
                if(!keepOpen) {
                    popComponent(true);
                }
                break;
        }
    }

    /**
     * In multiSelect mode, items whose value appears here are shown checked with the check
     * drawable and cannot be toggled.
     */
    public void setEligibleSelectedItems(JSONArray array) {
        adapter.eligibleItems = array;
    }

    /**
     * Chooses which PIN the prompt asks for and checks: the current PIN when true, the admin PIN
     * otherwise.
     */
    public void setChangingPin(boolean changingPin) {
        adapter.changingPin = changingPin;
    }

    /**
     * Replaces this view's layout params with full-size params whose only margin is the given top
     * value in dp, so any earlier margins on this view are dropped.
     */
    public void setMarginTop(int margin){
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0,dpToPx(margin),0,0);
        this.setLayoutParams(params);
    }

    /**
     * Adapter over allItems. selectionPositions maps each selected item object to a distinct
     * ordering slot, and maxPosition stays at least the highest slot; displayItems is the ordered
     * selection that was last read or restored.
     */
    public class PickerAdapter extends BaseAdapter {
        public JSONArray allItems;
        public JSONArray displayItems;
        public boolean numbered = false;
        public boolean allowDeselect = false;
        public boolean requiresPin = false;
        public boolean changingPin = false;
        public boolean showPicker = false;
        public boolean unusedFlag = false;

        /**
         * Keys are held weakly, so an entry can drop out once nothing else references its item.
         * JSONObject does not override equals, so key lookups compare object identity.
         */
        private WeakHashMap<JSONObject, Integer> selectionPositions;
        /**
         * Upper bound on the slots in use; getSelectedItems sizes its array as maxPosition + 1.
         */
        private Integer maxPosition = 0;

        private boolean showIcons = false;
        /**
         * Applied to every row. -1 is both the initial value and the one viewWillDisappear sets
         * back.
         */
        private int iconResId = -1;
        private boolean showBadges = false;
        public JSONArray eligibleItems;

        public PickerAdapter() {
            allItems = new JSONArray();
            selectionPositions = new WeakHashMap<>();
        }

        @Override
        public int getCount() {
            return allItems != null ? allItems.length() : 0;
        }

        @Override
        public JSONObject getItem(int position) {
            // Returns null when the position is past the end or the entry is not a JSON object.
            try {
                return allItems.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled, so each call sets every row property again from the item at this
         * position and from the adapter's flags.
         */
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            OptionItemView itemView;
            if (view == null) {
                itemView = new OptionItemView(mContext);
            } else {
                itemView = (OptionItemView) view;
            }

            itemView.iconResId = iconResId;

            JSONObject item = getItem(position);
            itemView.useContentModel = showPicker;
            itemView.setData(item);
            // Text color goes back to white first, because a recycled row may still be gray from
            // an offline item.
            itemView.titleView.setTextColor(Color.WHITE);
            // Items whose isonline is "0" are shown in gray.
            if (item != null && item.has("isonline")) {
                if (item.optString("isonline").equals("0")) {
                    itemView.titleView.setTextColor(Color.GRAY);
                }
            }

            if (showIcons) {
                itemView.applyIconStyle();
            }
            if(showBadges){
                itemView.applyBlackDotStyle();
            }
            // Marks the row checked if it is in the selection, by identity first and then by the
            // same id-or-value rule as findSelectedKey, so a restored copy of an item still shows
            // as selected.
            if (selectionPositions != null && selectionPositions.size() > 0) {
                if (selectionPositions.containsKey(item)) {
                    itemView.setChecked(true);
                } else {
                    Iterator<JSONObject> iterator = selectionPositions.keySet().iterator();
                    while (iterator.hasNext()) {
                        JSONObject each = iterator.next();
                        // match by id when both have one, otherwise by value
                        if (each.has("id") && item.has("id")
                                ? each.optString("id").equals(item.optString("id"))
                                : each.has("value") && item.has("value") && each.optString("value").equals(item.optString("value"))) {
                            itemView.setChecked(true);
                            break;
                        }
                    }
                }
            }

            // In multiSelect mode, a row whose value appears in eligibleItems always shows the
            // check drawable and a checked state, whatever the selection map holds.
            if (multiSelect && eligibleItems != null && eligibleItems.length() > 0) {
                int eligibleLen = eligibleItems.length();
                if (item != null && !item.optString("value").isEmpty()) {
                    for (int iter = 0; iter < eligibleLen; ++iter) {
                        JSONObject eachEligible = eligibleItems.optJSONObject(iter);
                        if (eachEligible != null && eachEligible.optString("value").equals(item.optString("value"))) {
                            itemView.setPickerResourceId(R.drawable.check);
                            itemView.setChecked(true);
                            break;
                        }
                    }
                }
            }

            return itemView;
        }

        /**
         * When requiresPin is set, the toggle waits for a correct PIN in a popup; a wrong PIN
         * shows an error and cancel does nothing, both leaving the selection unchanged. A correct
         * PIN clears requiresPin, so further taps toggle without asking.
         */
        public void selectItem(final int position) {
            if (requiresPin) {
                PopupManager.getInstance().show(PopupFactory.createInputPopup(getContext())
                        .setTextsWithCancel(localize(changingPin ? "current_pin_code" : "enter_admin_pin_code"), localize("ok"), localize("cancel"))
                        .setListener(new PopupFactory.PopupListener() {
                            @Override
                            public void onConfirm(PopupFactory.BasePopup popup) {
                                String pin = popup.getInputText();
                                if (changingPin ? BackendProxy.getInstance().profileListManager.checkCurrentPin(pin) : BackendProxy.getInstance().profileListManager.checkAdminPin(pin)) {
                                    toggleItem(position);
                                    requiresPin = false;
                                } else {
                                    PopupManager.getInstance().show(PopupFactory.createBasePopup(mContext)
                                            .setTexts(localize("pincode_error"), localize("ok"))
                                            .showAnimated());
                                }

                            }
                            @Override
                            public void onCancel(PopupFactory.BasePopup popup) {
                            }
                        }).showAnimated());
            } else {
                toggleItem(position);
            }
        }

        /**
         * Same PIN gate as selectItem, but on success it clears every selection and then passes
         * the now empty selection to cb.
         */
        public void clearWithPin(final ItemsCallback cb) {
            if (requiresPin) {
                PopupManager.getInstance().show(PopupFactory.createInputPopup(getContext())
                        .setTextsWithCancel(localize(changingPin ? "current_pin_code" : "enter_admin_pin_code"), localize("ok"), localize("cancel"))
                        .setListener(new PopupFactory.PopupListener() {
                            @Override
                            public void onConfirm(PopupFactory.BasePopup popup) {
                                String pin = popup.getInputText();
                                if (changingPin ? BackendProxy.getInstance().profileListManager.checkCurrentPin(pin) : BackendProxy.getInstance().profileListManager.checkAdminPin(pin)) {
                                    clearSelection(cb);
                                    requiresPin = false;
                                } else {
                                    PopupManager.getInstance().show(PopupFactory.createBasePopup(mContext)
                                            .setTexts(localize("pincode_error"), localize("ok"))
                                            .showAnimated());
                                }

                            }
                            @Override
                            public void onCancel(PopupFactory.BasePopup popup) {
                            }
                        }).showAnimated());
            } else {
                clearSelection(cb);
            }
        }

        /**
         * Toggles the item at position. A selected item is found by identity, id or value; if it
         * is the only selection and allowDeselect is off, the tap is ignored, so single-choice
         * pickers always keep one item. Otherwise it is removed. An unselected item replaces the
         * whole selection unless numbered is set, in which case it is added alongside the others.
         */
        public void toggleItem(int position) {
            JSONObject item = getItem(position);
            int size = selectionPositions.size();
            boolean add = true;
            JSONObject selectedKey = size > 0 ? findSelectedKey(item) : null;
            if (size > 0 && selectedKey != null) {
                if (size == 1 && !allowDeselect) {
                    return;
                } else {
                    add = false;
                    removeSelection(selectedKey);
                }
            }
            if (add) {
                if (!numbered) {
                    selectionPositions.clear();
                    maxPosition = 0;
                } else {
                    try {
                        // Stores the row index in the item itself, and putSelection reads it back
                        // as the slot. Example: selecting rows 3 then 1 gives slots 3 and 1, so
                        // getSelectedItems returns row 1 before row 3.
                        item.put("originalPosition", position);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                putSelection(item, position);
            }

            notifyDataSetChanged();
        }

        /**
         * Returns the selected key for the item, matched by identity first, then by id or value.
         */
        private JSONObject findSelectedKey(JSONObject item) {
            if (selectionPositions.containsKey(item)) {
                return item;
            }
            if (item == null) {
                return null;
            }
            for (JSONObject each : selectionPositions.keySet()) {
                if (each.has("id") && item.has("id")
                        ? each.optString("id").equals(item.optString("id"))
                        : each.has("value") && item.has("value") && each.optString("value").equals(item.optString("value"))) {
                    return each;
                }
            }
            return null;
        }

        /**
         * Assigns a slot: the stored originalPosition when present, otherwise the given position.
         * A slot already in use moves to maxPosition + 1, so slots stay distinct. Example:
         * restored items hold slots 0 and 1 with maxPosition 1; a new item at row 1 collides and
         * gets slot 2.
         */
        private void putSelection(JSONObject json, Integer position) {
            if (json.has("originalPosition")) {
                try {
                    position = json.getInt("originalPosition");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (selectionPositions.containsValue(position)) {
                position = maxPosition + 1;
            }

            if (maxPosition < position) {
                maxPosition = position;
            }
            selectionPositions.put(json, position);
        }

        /**
         * Empties the selection and displayItems; maxPosition goes back to 0, so the next
         * getSelectedItems works on a one-slot array and returns an empty result.
         */
        private void clearSelection(ItemsCallback cb) {
            displayItems = new JSONArray();
            selectionPositions.clear();
            maxPosition = 0;
            if(cb != null){
                cb.onItems(getSelectedItems());
            }
            notifyDataSetChanged();
        }

        /**
         * maxPosition is only ever raised here, never lowered, so it stays at or above every
         * remaining slot; getSelectedItems skips the gaps this leaves.
         */
        private void removeSelection(JSONObject json) {
            selectionPositions.remove(json);
            Iterator<JSONObject> iterator = selectionPositions.keySet().iterator();
            while (iterator.hasNext()) {
                JSONObject item = iterator.next();
                if (maxPosition < selectionPositions.get(item)) {
                    maxPosition = selectionPositions.get(item);
                }
            }
        }

        /**
         * Lays the selected items into an array indexed by slot and drops the empty slots, so the
         * result is ordered by slot. Example: {A: 2, B: 0} with maxPosition 2 gives [B, null, A]
         * and returns [B, A]. The result also becomes displayItems.
         */
        public JSONArray getSelectedItems() {
            displayItems = new JSONArray();
            // Every slot is at most maxPosition, since putSelection raises maxPosition to each
            // slot it assigns, so set never goes out of range.
            JSONObject[] objects = new JSONObject[maxPosition + 1];
            Arrays.fill(objects, null);
            // Arrays.asList gives a fixed-size list backed by the array; set is allowed here, add
            // would not be.
            List<JSONObject> array = Arrays.asList(objects);
            Iterator<JSONObject> iterator = selectionPositions.keySet().iterator();
            while (iterator.hasNext()) {
                JSONObject item = iterator.next();
                int pos = selectionPositions.get(item);
                array.set(pos, item);
            }
            for (JSONObject item : array) {
                if (item != null) {
                    displayItems.put(item);
                }
            }
            return displayItems;
        }

        public void setShowIcons(boolean showIcons) {
            this.showIcons = showIcons;
            this.notifyDataSetChanged();
        }

        public void setIconResId(int resId) {
            this.iconResId = resId;
            this.notifyDataSetChanged();
        }

        /**
         * Rebuilds the selection map from displayItems, treating null as empty; each item takes
         * its index, or its stored originalPosition, as its slot.
         */
        public void refresh() {
            if (displayItems == null) {
                displayItems = new JSONArray();
            }

            rebuildIndex(displayItems);
            adapter.notifyDataSetChanged();
        }

        /**
         * Starts a fresh map but keeps maxPosition, which therefore stays an upper bound. A
         * non-object entry stops the rebuild, keeping only the items before it.
         */
        private void rebuildIndex(JSONArray selectedItems) {
            JSONArray array = selectedItems;
            int len = array.length();
            selectionPositions = new WeakHashMap<>();
            for (int i = 0; i < len; i++) {
                try {
                    putSelection(array.getJSONObject(i), i);
                } catch (JSONException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    public void setPickerIcon(int pickerIcon) {
        this.adapter.setIconResId(pickerIcon);
    }

    public void setPickerListBackground(int color) {
        this.listView.setBackgroundColor(color);
    }

    public void setPickerTitle(String title) {
        this.title = title;
    }

    public void setShowPicker(boolean showPicker) {
        this.adapter.showPicker = showPicker;
    }

    /**
     * Sets the rows and the initial selection, which also becomes the snapshot that refreshList
     * restores. The index is rebuilt before numbered and allowDeselect change, and rebuilding does
     * not read either flag.
     */
    public void setItems(JSONArray allItems, JSONArray displayItems, boolean numbered, boolean allowDeselect) {
        adapter.allItems = allItems;
        adapter.displayItems = displayItems;
        this.savedItems = adapter.displayItems;
        adapter.refresh();
        adapter.numbered = numbered;
        adapter.allowDeselect = allowDeselect;
        adapter.notifyDataSetChanged();
    }

    public void setRequiresPin(boolean requiresPin) {
        this.adapter.requiresPin = requiresPin;
    }

    /**
     * Replaces the selection without touching savedItems, so the next viewWillAppear restores the
     * earlier snapshot over it.
     */
    public void setSelectedItems(JSONArray items) {
        adapter.displayItems = items;
        adapter.refresh();
        adapter.notifyDataSetChanged();
    }

    /**
     * Sizes the picker for at most four 60dp rows plus 80dp for the bottom area. Example: 6 items
     * give 240 + 80 = 320dp and 2 items give 120 + 80 = 200dp, both returned in pixels.
     */
    public int getPickerHeight() {
        int count = adapter.getCount();
        int defaultRowHeight = dpToPx(60);
        int pickerHeight = count > 4 ? 4 * defaultRowHeight : count * defaultRowHeight;
        return pickerHeight + dpToPx(80);
    }

    /**
     * Each appearance restores the saved selection, then sets up the nav bar with a left button
     * and a right "done" button, both handled by onNavBarClick, and the title from setPickerTitle.
     */
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);

        refreshList();
        this.mNavigationView.resetButtons();
        this.mNavigationView.showRightButton();
        this.mNavigationView.setRightButtonText(localize("done"));
        this.mNavigationView.showLeftButton();

        this.mNavigationView.setTitle(title);
    }

    /**
     * Resets the row icon and the PIN gate, so the next use of this picker must set them again.
     */
    @Override
    public void viewWillDisappear(Boolean animated) {
        super.viewWillDisappear(animated);
        setPickerIcon(-1);
        setRequiresPin(false);
    }

    /**
     * onDone gets the selection in slot order from the nav bar confirm, from the tablet done
     * button or, with notifyOnChange, from each tap; onCancel comes from the left nav bar button.
     */
    public interface PickerListener {
        void onDone(JSONArray selectedItems);

        void onCancel();
    }

    /**
     * Used by clearWithPin to hand back the selection once it has been cleared.
     */
    public interface ItemsCallback {
        void onItems(JSONArray items);
    }
}

/*
 * Presents JSON options as checkable OptionItemView rows in a scrolling one- or two-column area,
 * under a titled header and above a bottom apply button, with an empty-state label when there are
 * no options. setFilterData builds the rows on its first non-empty call, then binds option objects
 * to rows by index and checks those whose "value" matches a preselected entry. After a row tap at
 * most one option is selected, and it is reported to the PickerListener once taps pause for two
 * seconds. The apply button reports at once and drops any pending report, and tapping the backdrop
 * cancels.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETLineView;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.views.common.OptionItemView;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import config.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterPicker extends UIComponent {
    /**
     * onSelect receives the live selectedValues array; onCancel fires on a backdrop tap or on a
     * button press with nothing selected.
     */
    public interface PickerListener {
        void onSelect(JSONArray values);
        void onCancel();
    }
    
    
    public PickerListener listener;
    /**
     * Pending delayed report from the latest row tap, or null; it is cancelled before a new one is
     * scheduled and before a button reports.
     */
    private Timer debounceTimer;
    private ArrayList<OptionItemView> items;
    public FrameLayout overlay;
    private FormLabel titleLabel, emptyLabel;
    private ETSimpleButton doneButton;
    private ETButton applyButton;
    private LinearLayout rowLayout, leftColumn, rightColumn;
    
    private ETLineView headerField;
    private JSONArray selectedValues;
    private OptionItemView currentItem;
    private ScrollView scrollView;
    private String title;
    
    /**
     * Read only when applyColumnParams runs and when setFilterData first builds rows, so
     * enableWideLayout has to come before those to matter.
     */
    private boolean fullWidth = false;
    /**
     * When true, tapping an already checked row clears the selection instead of keeping it.
     */
    public boolean sideBySide = false;
    
    public FilterPicker(@NonNull Context context) {
        super(context);
    }
    
    /**
     * Resets to a single column: hides the right column, makes the scroll view 180dp tall (full
     * height when fullWidth) with 50dp above and below, sizes the left column to
     * Theme.pickerColumnWidth less 30dp, and pins the 40dp apply button 10dp above the bottom.
     * Every view it touches must already exist, so it must not run before init has created them.
     */
    private void applyColumnParams(){
        rightColumn.setVisibility(GONE);

        FrameLayout.LayoutParams lp = null;
        if (fullWidth){
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        else
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(180));
        lp.setMargins(0, dpToPx(50), 0, dpToPx(50));

        LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(dpToPx(Theme.pickerColumnWidth) - dpToPx(30), LinearLayout.LayoutParams.WRAP_CONTENT);
        columnParams.setMargins(0, 0, 0, 0);
        columnParams.gravity = Gravity.LEFT;

        lp.gravity = Gravity.CENTER_HORIZONTAL;
        scrollView.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.setMargins(dpToPx(15), 0, dpToPx(15), dpToPx(100));

        rowLayout.setLayoutParams(lp);

        leftColumn.setLayoutParams(columnParams);
        
        int buttonHeight = dpToPx(40);
        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, buttonHeight);
        lp.gravity = Gravity.BOTTOM;
        lp.setMargins(dpToPx(15), 0, dpToPx(15), dpToPx(10));
        applyButton.setLayoutParams(lp);
    }
    
    /**
     * Outside sideBySide mode each tap clears every row and checks the tapped one, so re-tapping a
     * checked row keeps it; in sideBySide mode that re-tap clears everything and leaves
     * selectedValues empty.
     */
    private void onItemClick(View view) {
        OptionItemView component = (OptionItemView) view;
        JSONObject value = component.getData();
        if (!this.sideBySide || !component.isChecked()) {
            clearSelections();
            component.setChecked(true);
            this.selectedValues.put(value);
        } else {
            clearSelections();
        }
        // Cancelling the earlier timer restarts the two-second wait on every tap, so three quick
        // taps give one onSelect carrying only the last choice.
        if (this.debounceTimer != null) {
            this.debounceTimer.cancel();
            this.debounceTimer = null;
        }
        // Report the selection only after taps have settled
        final Timer timer = new Timer();
        this.debounceTimer = timer;
        this.debounceTimer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                if (FilterPicker.this.listener != null) {
                    // TimerTask.run executes on the Timer's own thread, so the listener call is
                    // handed to runOnUiThread.
                    FilterPicker.this.runOnUiThread(new Runnable() {
                        public void run() {
                            FilterPicker.this.listener.onSelect(FilterPicker.this.selectedValues);
                        }
                    });
                }
            }
        }, 2000);
    }

    /**
     * Gives the header, labels and apply button a black and white scheme and the localized done
     * text; applyButton, headerField, titleLabel and emptyLabel must already exist.
     */
    private void styleDoneButton() {
        this.headerField.setLineVisibility(Boolean.valueOf(false), Boolean.valueOf(true));
        this.headerField.lineColor = Color.BLACK;
        this.titleLabel.setTextColor(Color.BLACK);
        this.emptyLabel.setTextColor(Color.GRAY);
        this.applyButton.setText(localize("done"));
        this.applyButton.setColors(Color.BLACK, Color.WHITE);
    }
    
    /**
     * Puts the 50dp header at the top with the title 15dp in from the left, then resets the
     * columns; layoutRightAligned mirrors it.
     */
    public void layoutLeftAligned() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
        lp.gravity = Gravity.TOP;
        this.headerField.setLayoutParams(lp);
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        lp.setMargins(dpToPx(15), 0, 0, 0);
        this.titleLabel.setLayoutParams(lp);
        applyColumnParams();
    }
    
    /**
     * For Arabic the right column is added first, reversing the column order in the horizontal
     * row. removeAllViews comes first because adding a view that already has a parent throws.
     */
    public void layoutByLocale() {
        if (isArabic()) {
            layoutRightAligned();
            this.rowLayout.removeAllViews();
            this.rowLayout.addView(this.rightColumn);
            this.rowLayout.addView(this.leftColumn);
            return;
        }
        layoutLeftAligned();
        this.rowLayout.removeAllViews();
        this.rowLayout.addView(this.leftColumn);
        this.rowLayout.addView(this.rightColumn);
    }
    
    public void layoutRightAligned() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
        lp.gravity = Gravity.TOP;
        this.headerField.setLayoutParams(lp);
        lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lp.setMargins(0, 0, dpToPx(15), 0);
        this.titleLabel.setLayoutParams(lp);
        applyColumnParams();
    }
    
    /**
     * A fresh array is assigned, so an array already given to the listener or passed to
     * setFilterData is not altered.
     */
    public void clearSelections() {
        for (int i = 0; i < this.items.size(); i++) {
            this.items.get(i).setChecked(Boolean.valueOf(false));
        }
        this.selectedValues = new JSONArray();
    }
    
    public void enableWideLayout() {
        this.fullWidth = true;
    }
    
    /**
     * With null or empty values only the empty label shows, using the title or, when none is set,
     * the localized no_default_filters text. Otherwise a non-null selected array is adopted by
     * reference, rows are built only if none exist yet, and values are bound to rows by index.
     */
    public void setFilterData(JSONArray values, JSONArray selected) {
        if (values == null || values.length() == 0) {
            this.emptyLabel.setVisibility(VISIBLE);
            this.scrollView.setVisibility(GONE);
            if (this.title == null || this.title.isEmpty()) {
                this.emptyLabel.setText(localize("no_default_filters"));
            } else {
                this.emptyLabel.setText(this.title);
            }
            this.applyButton.setVisibility(GONE);
            return;
        }
        this.scrollView.setVisibility(VISIBLE);
        this.emptyLabel.setVisibility(GONE);
        this.applyButton.setVisibility(VISIBLE);
        if (selected != null) {
            this.selectedValues = selected;
        }
        if (this.items.size() == 0) {
            ViewGroup container;
            int count = values.length();
            // Two columns are used only for three or more options without fullWidth.
            boolean useHalf = count >= 3 && !this.fullWidth;
            if (count < 3 || this.fullWidth) {
                applyColumnParams();
            } else {
                this.rightColumn.setVisibility(VISIBLE);
            }
            for (int i = 0; i < count; i++) {
                this.currentItem = new OptionItemView(getContext());
                this.currentItem.applyDefaultStyle();
                this.currentItem.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        FilterPicker.this.onItemClick(v);
                    }
                });
                // The first count/2 rows go left and the rest right: with 5 options rows 0 and 1
                // are left, rows 2 to 4 right, and row 2, heading the right column, gets
                // setLineVisibility(true, true).
                if (useHalf) {
                    if (i >= count / 2) {
                        if (i == count / 2) {
                            this.currentItem.setLineVisibility(Boolean.valueOf(true), Boolean.valueOf(true));
                        }
                        container = this.rightColumn;
                    } else {
                        container = this.leftColumn;
                    }
                } else {
                    container = this.leftColumn;
                }
                container.addView(this.currentItem);
                this.items.add(this.currentItem);
            }
        }
        // Only the first min(rows, values) entries are bound, so options beyond the row count
        // built on the first call get no row.
        for (int i = 0; i < this.items.size() && i < values.length(); i++) {
            this.currentItem = this.items.get(i);
            JSONObject value = values.optJSONObject(i);
            this.currentItem.setData(values.optJSONObject(i));
            // A row is checked when its "value" string equals that of any selected entry.
            for (int j = 0; j < this.selectedValues.length(); j++) {
                if (value.optString("value") != null && value.optString("value").equals(this.selectedValues.optJSONObject(j).optString("value"))) {
                    this.currentItem.setChecked(Boolean.valueOf(true));
                }
            }
        }
    }
    
    @Override
    protected void init(Context c) {
        super.init(c);
        this.rowLayout = new LinearLayout(c);
        this.leftColumn = new LinearLayout(c);
        this.rightColumn = new LinearLayout(c);
        this.scrollView = new ScrollView(c);
        this.overlay = new FrameLayout(c);
        this.titleLabel = new FormLabel(c);
        this.doneButton = new ETSimpleButton(c);
        this.headerField = new ETLineView(c);
        this.emptyLabel = new FormLabel(c);
        this.rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        this.leftColumn.setOrientation(LinearLayout.VERTICAL);
        this.rightColumn.setOrientation(LinearLayout.VERTICAL);
        this.items = new ArrayList<>();
        this.selectedValues = new JSONArray();
        applyFont(this.titleLabel.getLabel(), 2, 16, Color.WHITE);
        this.doneButton.setText(localize("done"));
        this.doneButton.setOnTapListener(new ETSimpleButton.TapListener() {
            public void onTap(UIComponent component) {
                // Drops any pending delayed report so the listener is not called twice, then
                // reports now, treating a null or empty selection as a cancel.
                if (FilterPicker.this.debounceTimer != null) {
                    FilterPicker.this.debounceTimer.cancel();
                    FilterPicker.this.debounceTimer = null;
                }
                if (FilterPicker.this.listener != null) {
                    if (FilterPicker.this.selectedValues == null || FilterPicker.this.selectedValues.length() == 0) {
                        FilterPicker.this.listener.onCancel();
                    } else {
                        FilterPicker.this.listener.onSelect(FilterPicker.this.selectedValues);
                    }
                }
            }
        });
        this.overlay.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (FilterPicker.this.listener != null) {
                    FilterPicker.this.listener.onCancel();
                }
            }
        });
        // Added before the other children, so it is drawn beneath them as the tappable backdrop.
        this.addView(this.overlay);
        this.applyButton = new ETButton(c);
        // styleDoneButton needs applyButton, so it follows the button's creation.
        styleDoneButton();
        // Same handling as the done button.
        this.applyButton.setOnTapListener(new ETSimpleButton.TapListener() {
            public void onTap(UIComponent component) {
                if (FilterPicker.this.debounceTimer != null) {
                    FilterPicker.this.debounceTimer.cancel();
                    FilterPicker.this.debounceTimer = null;
                }
                if (FilterPicker.this.listener != null) {
                    if (FilterPicker.this.selectedValues == null || FilterPicker.this.selectedValues.length() == 0) {
                        FilterPicker.this.listener.onCancel();
                    } else {
                        FilterPicker.this.listener.onSelect(FilterPicker.this.selectedValues);
                    }
                }
            }
        });
        this.addView(this.applyButton);
        this.headerField.addView(this.titleLabel);
        this.scrollView.addView(this.rowLayout);
        this.addView(this.emptyLabel);
        this.addView(this.headerField);
        this.addView(this.scrollView);
        // Runs last because it lays out the header, title, columns, scroll view and apply button.
        layoutByLocale();
    }
    
    public void setPickerTitle(String s) {
        this.title = s;
        this.titleLabel.setText(s);
    }
    
    /**
     * Only stores type as the empty-state text; unlike setPickerTitle it leaves the header label
     * unchanged.
     */
    public void setPickerType(String type) {
        this.title = type;
    }
}

/*
 * Shows a full filter screen with two selector rows stacked under the navigation bar, filled from
 * a two-entry JSON description. Both rows allow a single choice; the first must always keep a
 * selection, while the second may be left empty. When the bar's right (done) button is pressed,
 * the panel passes both current selections to its listener and closes itself. The back button
 * closes it without reporting. viewWillAppear configures the bar and gives both selectors a
 * reference to it.
 */
package ae.quavivik.elifeon.components.universe;

import ae.quavivik.elifeon.components.SelectorButton;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import config.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterPanel extends UIComponent {
    public interface FilterListener {
        /**
         * Each array is what the matching selector's getSelectedItems returns at the moment done
         * is pressed.
         */
        void onFilterApplied(JSONArray leftSelection, JSONArray rightSelection);
    }

    protected SelectorButton leftList;
    public FilterListener listener;
    protected SelectorButton rightList;

    protected void
    layoutPanels()
    {
        int rowHeight = this.dpToPx(50);
        int margins = this.dpToPx(15);
        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rowHeight);
        // The first row starts just below the navigation bar and the second one row lower. For
        // example, if dpToPx(Theme.navBarHeight) is 88 and rowHeight is 100, the rows start at 88
        // and 188 pixels. Both rows keep 15dp side margins.
        leftParams.setMargins(margins, this.dpToPx(Theme.navBarHeight), margins, 0);
        this.leftList.setLayoutParams(leftParams);
        this.leftList.setDividers(false, true);
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rowHeight);
        rightParams.setMargins(margins, this.dpToPx(Theme.navBarHeight) + rowHeight, margins, 0);
        this.rightList.setLayoutParams(rightParams);
        this.rightList.setDividers(false, true);
    }

    public FilterPanel(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        this.leftList = new SelectorButton(context);
        this.addView(this.leftList);
        this.rightList = new SelectorButton(context);
        this.addView(this.rightList);
        this.layoutPanels();
    }

    @Override
    public void onNavBarClick(int index, JSONObject data) {
        super.onNavBarClick(index, data);
        // Index 1 is the right (done) button. The listener is called before popComponent, so it
        // reads the selections while the panel is still on screen. With a null listener the panel
        // just closes.
        if (index == 1) {
            if (this.listener != null) {
                this.listener.onFilterApplied(this.leftList.getSelectedItems(), this.rightList.getSelectedItems());
            }
            this.popComponent(true);
        }
        // Index 0, the back button, closes the panel and reports nothing.
        if (index == 0) {
            this.popComponent(true);
        }
    }

    public void setDataSource(JSONArray data) {
        // A null array or one with fewer than two entries leaves both rows untouched, and entries
        // after the second are ignored. Element 0 feeds the first row and element 1 the second.
        if ((data != null) && (2 <= data.length())) {
            JSONObject leftInfo = data.optJSONObject(0);
            JSONObject rightInfo = data.optJSONObject(1);
            // Each entry is read from name, value, dataSource and selectedItems. optString returns
            // an empty string for a missing key, and optJSONArray returns null.
            String leftName = leftInfo.optString("name");
            String leftValue = leftInfo.optString("value");
            JSONArray leftSource = leftInfo.optJSONArray("dataSource");
            JSONArray leftSelected = leftInfo.optJSONArray("selectedItems");
            this.leftList.setLabel(leftName, leftValue);
            this.leftList.multiSelect = false;
            // The first filter cannot be cleared, while the second (allowEmpty true below) can end
            // with no selection.
            this.leftList.allowEmpty = false;
            this.leftList.bindData(leftSource, leftSelected);
            String rightName = rightInfo.optString("name");
            String rightValue = rightInfo.optString("value");
            JSONArray rightSource = rightInfo.optJSONArray("dataSource");
            JSONArray rightSelected = rightInfo.optJSONArray("selectedItems");
            this.rightList.setLabel(rightName, rightValue);
            this.rightList.multiSelect = false;
            this.rightList.allowEmpty = true;
            this.rightList.bindData(rightSource, rightSelected);
        }
    }

    @Override
    public void viewWillAppear(Boolean sliding) {
        super.viewWillAppear(sliding);
        this.requestPortraitOnly();
        this.mNavigationView.reset();
        this.mNavigationView.showBackButton();
        this.mNavigationView.setRightButtonTitle(localize("done"));
        this.mNavigationView.setTitle(localize("filter"));
        // Both selectors get this panel's bar here on every appearance, because this is where the
        // bar is reset and configured.
        this.leftList.mNavigationView = this.mNavigationView;
        this.rightList.mNavigationView = this.mNavigationView;
    }
}

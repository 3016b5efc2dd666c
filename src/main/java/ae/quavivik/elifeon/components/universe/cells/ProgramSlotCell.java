/*
 * Shows one column of programme cards: a title label over a vertical LinearLayout of ProgramCell
 * items that share its height by equal weight. init creates two empty cells up front. bindData
 * then either only refreshes progress on the existing cells, when progressUpdateOnly is set, or
 * sets the title from the id, rebinds every existing cell and adds cells for any extra slots. A
 * tap on a cell passes that cell's current data to listener.
 */
package ae.quavivik.elifeon.components.universe.cells;

import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.universe.UniverseScreen;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import config.Theme;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramSlotCell extends UIComponent {

    private TextView titleView;
    protected List<ProgramCell> items;
    protected LinearLayout itemContainer;
    public UniverseScreen.ItemTapListener listener;
    private boolean progressUpdateOnly;

    public ProgramSlotCell(@NonNull Context context) {
        super(context);
    }

    public ProgramCell addItem(JSONObject data) {
        ProgramCell cell = new ProgramCell(getContext());
        // A new cell with no data is reset instead of bound.
        if (data == null) {
            cell.reset();
        } else {
            cell.setData(data);
        }
        cell.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The data is read from the tapped view at tap time, so a cell rebound later
                // reports its current data.
                if (listener != null) {
                    if (view instanceof UIComponent) {
                        listener.onItemTap(((UIComponent) view).getData());
                    }
                }
            }
        });
        // On tablets each cell is a quarter of the screen width left after 60 dp insets on both
        // sides: a 1280 px wide screen at density 1 gives (1280 - 120)/4 = 290 px. On phones the
        // cell fills the width. Height 0 with weight 1 shares the column height equally among the
        // cells.
        int fixedWidth = isTablet() ? (getScreenWidth(false) - dpToPx(60) * 2) / 4 : LinearLayout.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(fixedWidth, 0);
        params.weight = 1;
        params.rightMargin = dpToPx(6);
        params.bottomMargin = dpToPx(6);

        cell.setLayoutParams(params);
        itemContainer.addView(cell);

        if (items == null) {
            items = new ArrayList<ProgramCell>();
        }
        items.add(cell);
        return cell;
    }

    protected void layoutViews() {
        FrameLayout.LayoutParams params;

        // Layout the title view
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int sidePadding = dpToPx(5);
        int topPad = sidePadding;
        titleView.setPadding(sidePadding, topPad, sidePadding, sidePadding);
        titleView.setLayoutParams(params);

        // Layout the item container
        int headerHeight = dpToPx(35);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.setMargins(0, headerHeight, 0, 0);
        itemContainer.setLayoutParams(params);

        // Only phones set the root to match its parent; on tablets the root's layout params are
        // left untouched.
        if (!isTablet()) {
            // Layout the root
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            setLayoutParams(params);
        }
    }

    public void bindData(JSONArray slots, String id) {
        titleView.setVisibility(GONE);
        // Progress-only mode touches only the existing cells, up to the smaller of the cell and
        // slot counts, then clears the flag; the title and cell data stay as they were.
        if (progressUpdateOnly) {
            if (items != null && items.size() > 0) {
                int count = items.size();
                int dataCount = slots.length();
                for (int i=0; i<count; i++) {
                    if (i < dataCount) {
                        ProgramCell cell = items.get(i);
                        if (cell != null) {
                            cell.updateProgress(slots.optJSONObject(i));
                        }
                    }
                }
            }
            progressUpdateOnly = false;
            return;
        }
        // Known ids colour the title; any other id keeps the last colour but still shows its
        // localized text.
        if (id != null && !id.isEmpty()) {
            switch (id) {
                case "on_now":
                    titleView.setBackgroundColor(Theme.Colors.onNow);
                    break;
                case "later":
                case "next":
                    titleView.setBackgroundColor(Theme.Colors.upcoming);
                    break;
                case "catch_up":
                    titleView.setBackgroundColor(Theme.Colors.catchUp);
                    break;
                default:
                    break;
            }
            titleView.setText(localize(id));
            titleView.setVisibility(VISIBLE);
        } else {
            titleView.setVisibility(GONE);
        }

        // Set the slots data
        if (slots != null && slots.length() > 0) {
            int count = slots.length();
            if (items == null) {
                items = new ArrayList<ProgramCell>();
            }

            // Every cell is rebound, and cells past the last slot get null from optJSONObject.
            // Slots past the last cell get new cells.
            int displayedCount = items.size();
            for (int i=0; i<displayedCount; i++) {
                ProgramCell cell = items.get(i);
                cell.setData(slots.optJSONObject(i));
            }
            for (int i=displayedCount; i<count; i++) {
                addItem(slots.optJSONObject(i));
            }
        }
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        titleView = new TextView(context);
        applyFont(titleView, 3, 12, Color.WHITE);
        titleView.setBackgroundColor(Theme.Colors.onNow);
        addView(titleView);

        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        // Two empty cells exist before any data arrives, so an empty column is already split in
        // two.
        for (int i=0; i<2; i++) {
            addItem(null);
        }
        addView(itemContainer);

        layoutViews();
    }

    /**
     * The next bindData call uses this flag and then clears it.
     */
    public void setProgressUpdateOnly(boolean progressUpdateOnly) {
        this.progressUpdateOnly = progressUpdateOnly;
    }
}

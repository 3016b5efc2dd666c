/*
 * A horizontal EPG row that turns a JSON array of programs into positioned cells, creating only
 * the cells near the viewport and reusing the rest. setPrograms stores the array and has
 * buildCellRects precompute one Rect per entry from program times. layoutContent, given the
 * viewport's left edge, grows the visible list from its ends and hides cells that are far outside.
 * Cells move between visibleCells, kept in program-index order, and the recycledCells pool, which
 * createCell draws from before building new views. Program cells colour themselves by on-air state
 * and register with RefreshManager so that refresh can re-apply those colours later.
 */
package ae.quavivik.elifeon.components.epg;

import ae.quavivik.elifeon.components.EpgCell;
import ae.quavivik.elifeon.components.EpgTableView;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.backend.RefreshManager;
import config.Theme;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpgGridView extends EpgCell {
    private static final String TAG = EpgGridView.class.getSimpleName();

    /**
     * Contains all recycled (available for use) cells
     */
    protected ArrayList<UIComponent> recycledCells;

    /**
     * List of all visible cell
     */
    protected ArrayList<UIComponent> visibleCells;

    /**
     * List of all calculated program cell content rects
     */
    protected ArrayList<Rect> cellRects;

    /**
     * List of TV EPG programs for this row
     */
    protected JSONArray programs;

    /**
     * Pixel scale used in buildCellRects: width = pixelsPerHalfHour * minutes / 30, so at 200 a
     * 45-minute program is 300 px wide.
     */
    protected int screenWidth;
    /**
     * Width given to programs without "startDate"; init sets it to -1, which buildCellRects turns
     * into 0.
     */
    protected int minCellWidth;
    protected int pixelsPerHalfHour;

    /**
     * Grid origin: a program's x offset is its start time minus this value, converted to pixels.
     */
    public long startTimeMillis;
    public long endTimeMillis;
    public long nowMillis;

    /**
     * When set, buildCellRects puts a zero-size rect first and starts x at headerWidth, and new
     * cells are plain title cells.
     */
    public boolean showChannelHeader;
    public int headerWidth;

    /**
     * Compared with an on-air program's channel id to decide whether that cell shows the highlight
     * frame.
     */
    protected String lastViewedChannelId;

    public EpgGridView(@NonNull Context context) {
        super(context);
    }

    public void setDataSource(JSONArray data) {
        setPrograms(data, null);
    }

    public void setLastViewedChannelId(String channelId) {
        this.lastViewedChannelId = channelId;
    }

    /**
     * Get EPG cell data at specified frame X position
     *
     * @return EPG program JSON object
     */
    public JSONObject getProgramAt(int x) {
        if (cellRects == null || cellRects.size() <= 0) return null;
        int len = cellRects.size();
        for (int i = 0; i < len; i++) {
            if (cellRects.get(i).left <= x && cellRects.get(i).right >= x) {
                if (i < programs.length()) {
                    try {
                        return programs.getJSONObject(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }

    @Override
    public void layoutContent(int l, int t, int r, int b) {
        super.layoutContent(l, t, r, b);
        // An empty row, or one whose span does not overlap the viewport, keeps no cells.
        if (programs == null || programs.length() == 0 || !isInRange(l)) {
            recycleAllCells();
            return;
        }
        int programCount = programs.length();
        UIComponent cell;
        // The last visible cell is the seed; on the first layout there is none, so index 0 is
        // created.
        cell = getLastCell();
        if (cell == null) {
            cell = appendCell(createCell(0));
        }

        // append visible cells from right
        while (cell != null && cell.getFrameX() < l + screenWidth + 3 * cell.getFrameWidth()) {
            if (cell.mIndex < programCount - 1) {
                cell = createCell(cell.mIndex + 1);
                if (cell != null) cell = appendCell(cell);
            } else {
                break;
            }
        }

        // prepend visible cells from left
        cell = getFirstCell();
        // Mirror of the append loop: prepends while the first cell's right edge is within three of
        // its widths left of l.
        while (cell != null && cell.getFrameX() + cell.getFrameWidth() >= l - 3 * cell.getFrameWidth()) {
            if (cell.mIndex > 0) {
                cell = createCell(cell.mIndex - 1);
                if (cell != null) cell = prependCell(cell);
            } else {
                break;
            }
        }

        // recycle invisible cells from left
        cell = getFirstCell();
        // Removal uses five widths, more than the three-width creation margin, so there is a band
        // where a cell is neither added nor removed as l shifts slightly.
        while (cell != null && cell.getFrameX() + cell.getFrameWidth() * 5 < l) {
            recycleCell(cell);
            cell = getFirstCell();
        }

        // recycle invisible cells from right
        cell = getLastCell();
        // The r argument is replaced by the viewport's right edge computed from l.
        r = l + screenWidth;
        while (cell != null && cell.getFrameX() - cell.getFrameWidth() * 5 > r) {
            recycleCell(cell);
            cell = getLastCell();
        }
    }

    /**
     * Overlap test between the viewport [l, l+screenWidth] and the span from the first rect's left
     * to the last rect's right. It is false when no rects exist.
     */
    protected boolean isInRange(int l) {
        if (cellRects.size() == 0) return false;
        int r = l + screenWidth;
        int cellRectMin = cellRects.get(0).left;
        int cellRectMax = cellRects.get(cellRects.size() - 1).right;
        return cellRectMin <= r && cellRectMax >= l;
    }

    /**
     * Takes the most recently pooled cell, so the pool is used last-in first-out. Data and layout
     * are set only when a JSON object exists at index; otherwise a pooled cell keeps the data and
     * layout it had.
     */
    protected UIComponent createCell(int index) {
        int count = recycledCells.size();
        UIComponent cell;
        if (count > 0) {
            cell = recycledCells.get(count - 1);
            recycledCells.remove(cell);
        } else {
            if (showChannelHeader) {
                cell = new EpgTitleCell(getContext());
            } else {
                cell = new EpgProgramCell(getContext());
            }
        }
        cell.mIndex = index;
        if (programs != null && index < programs.length()) {
            JSONObject cellData = programs.optJSONObject(index);
            if (cellData != null) {
                cell.setData(cellData);
                cell.setLayoutParams(createLayoutParams(index, cell));
            }
        }
        return cell;
    }

    /**
     * An index past the rects yields an empty Rect, that is a zero-width cell at x 0. The left
     * margin places the cell inside this FrameLayout, and the same rect is stored on the cell with
     * setFrameRect.
     */
    protected FrameLayout.LayoutParams createLayoutParams(int index, UIComponent cell) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cell.getLayoutParams();
        Rect rect;
        if (cellRects == null || index >= cellRects.size()) {
            rect = new Rect();
        } else {
            rect = cellRects.get(index);
        }
        lp = new FrameLayout.LayoutParams(rect.width(), FrameLayout.LayoutParams.MATCH_PARENT);
        lp.width = rect.width();
        lp.setMargins(rect.left, 0, 0, 0);
        cell.setFrameRect(rect);
        return lp;
    }

    /**
     * A program with "startDate" is placed from its own times, independent of earlier entries. For
     * a 180 px half-hour and a program running from origin+90 min to origin+120 min: w = 180*30/30
     * = 180 and x = 180*90/30 = 540, giving [540,720]. A start before startTimeMillis gives a
     * negative x. An entry without "startDate" uses the current x and w, then advances x by w.
     */
    protected void buildCellRects() {
        EpgTableView.recycleRects(cellRects);
        int x = 0, w = 0;
        if (showChannelHeader) {
            cellRects.add(EpgTableView.obtainRect(0, 0, 0, 0));
            x = headerWidth;
        }
        w = minCellWidth > 0 ? minCellWidth : 0;
        for (int i = 0; i < programs.length(); i++) {
            JSONObject p = programs.optJSONObject(i);
            if (p != null && p.has("startDate")) {
                long startDate = p.optLong("startDate");
                long endDate = p.optLong("endDate");
                long ms = endDate - startDate;
                float mins = (float) ms / 60000f;
                w = Math.round(((float) pixelsPerHalfHour * mins) / (float) 30);
                long startDateMs = startDate - startTimeMillis;
                // offset is rounded to whole minutes before scaling
                mins = Math.round((float) startDateMs / 60000f);
                x = Math.round((float) pixelsPerHalfHour * mins / 30f);
                cellRects.add(EpgTableView.obtainRect(x, 0, x + w, 0));
                continue;
            }
            cellRects.add(EpgTableView.obtainRect(x, 0, x + w, 0));
            x += w;
        }
    }

    /**
     * Pooled cells stay attached while hidden, so only a cell without a parent is added as a
     * child.
     */
    protected UIComponent appendCell(UIComponent cell) {
        if (cell.getParent() == null) {
            addView(cell);
        }
        visibleCells.add(cell);
        cell.setVisibility(VISIBLE);
        return cell;
    }

    protected UIComponent prependCell(UIComponent cell) {
        if (cell.getParent() == null) {
            addView(cell);
        }
        visibleCells.add(0, cell);
        cell.setVisibility(VISIBLE);
        return cell;
    }

    public void recycleAllCells() {
        while (true) {
            UIComponent cell = getFirstCell();
            if (cell == null) break;
            recycleCell(cell);
        }
    }

    /**
     * The cell is hidden but stays a child of the row. The contains check keeps a cell from
     * entering the pool twice.
     */
    protected UIComponent recycleCell(UIComponent cell) {
        cell.getParent();
        visibleCells.remove(cell);
        cell.setVisibility(INVISIBLE);
        if (!recycledCells.contains(cell)) recycledCells.add(cell);
        return cell;
    }

    protected UIComponent getFirstCell() {
        if (visibleCells.size() > 0) return visibleCells.get(0);
        return null;
    }

    protected UIComponent getLastCell() {
        if (visibleCells.size() > 0) return visibleCells.get(visibleCells.size() - 1);
        return null;
    }

    /**
     * Recycling first means no visible cell keeps an index into the old array. A null list becomes
     * an empty array so that later length() calls have an array to work on.
     */
    public void setPrograms(JSONArray list, String lastViewedChannelId) {
        recycleAllCells();
        this.lastViewedChannelId = lastViewedChannelId;
        this.programs = list;
        if (this.programs == null) this.programs = new JSONArray();
        buildCellRects();
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // The -1 value gives untimed programs a width of 0 in buildCellRects until it is changed.
        minCellWidth = -1;
        recycledCells = new ArrayList<>();
        visibleCells = new ArrayList<>();
        cellRects = new ArrayList<>();
        // The screen width is read once here and then drives every range check in layoutContent
        // and isInRange.
        screenWidth = getScreenWidth();
        setBackgroundColor(Theme.colors.gridBackgroundColor);
    }

    @Override
    public void dealloc() {
        // Nulls the lists, so the row must not be laid out or given programs afterwards.
        super.dealloc();
        cellRects.clear();
        cellRects = null;
        programs = null;
        recycledCells.clear();
        recycledCells = null;
        visibleCells.clear();
        visibleCells = null;
    }

    /**
     * Class represents single EPG program list cell
     */
    protected class EpgProgramCell extends EpgTitleCell implements RefreshManager.Refreshable {
        protected View bottomDivider, leftDivider;
        protected ContentModel contentModel;

        /**
         * Highlight frame shown for the last viewed channel
         */
        protected ImageView highlightView;

        public EpgProgramCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void init(Context context) {
            super.init(context);

            // Setup "prev program" divider
            leftDivider = new View(context);
            // A 1dp line on the start edge marks the boundary with the previous program.
            FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(dpToPx(1), FrameLayout.LayoutParams.MATCH_PARENT);
            dividerParams.gravity = Gravity.START;
            leftDivider.setLayoutParams(dividerParams);
            leftDivider.setBackgroundColor(Theme.colors.dividerColor);
            addView(leftDivider);

            // Setup title view
            applyFont(titleView, 0, 14, Color.WHITE);

            // Setup bottom divider
            bottomDivider = new View(context);
            dividerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
            dividerParams.gravity = Gravity.BOTTOM;
            bottomDivider.setLayoutParams(dividerParams);
            bottomDivider.setBackgroundColor(Theme.colors.dividerColor);
            addView(bottomDivider);

            contentModel = new ContentModel();
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            contentModel.content = data;
            // Only programs that are on air or upcoming are registered for periodic refresh; other
            // cells keep the colours set below.
            if (contentModel.isNowOnAir() || contentModel.isUpcoming()) {
                RefreshManager.getInstance().register(this);
            }

            // Default background for programs that are not on air
            int cellBackgroundColor = 0xFF2A2E3D;
            setBackgroundColor(cellBackgroundColor);

            // Reset highlight
            setHighlighted(false);
            if (data != null && data.has("startDate")) {
                try {
                    // These reads throw JSONException when either time is missing or not numeric,
                    // which skips the colouring below and leaves the default background and the
                    // previous title colour.
                    data.getLong("startDate");
                    data.getLong("endDate");
                    if (contentModel.isNowOnAir()) {
                        String channelId = contentModel.getChannelId();
                        // The highlight appears only for the on-air program whose channel matches
                        // the last viewed one.
                        boolean isCurrentChannel = channelId != null && channelId.equals(lastViewedChannelId);
                        setHighlighted(isCurrentChannel);
                        cellBackgroundColor = Theme.colors.liveBackgroundColor;
                    }
                    setBackgroundColor(cellBackgroundColor);
                    // An expired program whose channel has no catch-up gets the dimmed title
                    // colour.
                    if (contentModel.isExpired() && !BackendProxy.getInstance().channelService.hasCatchup(data.optString("channelid"))) {
                        titleView.setTextColor(Theme.colors.expiredTextColor);
                    } else {
                        titleView.setTextColor(Color.WHITE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void refresh() {
            // Passes refreshContent to runOnUiThread so that the view changes are applied through
            // it.
            runOnUiThread(this::refreshContent);
        }

        /**
         * Re-applies the same colour and highlight rules as setData from the stored data, without
         * the time-field checks and without registering again.
         */
        private void refreshContent() {
            JSONObject data = getData();
            if (data == null) return;
            if (contentModel == null) {
                contentModel = new ContentModel();
            }
            contentModel.content = data;
            setHighlighted(false);
            int titleColor = Color.WHITE;
            if (contentModel.isExpired() && !BackendProxy.getInstance().channelService.hasCatchup(data.optString("channelid"))) {
                titleColor = Theme.colors.expiredTextColor;
            }
            titleView.setTextColor(titleColor);
            if (contentModel.isNowOnAir()) {
                setBackgroundColor(Theme.colors.liveBackgroundColor);
                String channelId = contentModel.getChannelId();
                if (channelId != null && channelId.equals(lastViewedChannelId)) {
                    setHighlighted(true);
                }
            } else {
                setBackgroundColor(0xFF2A2E3D);
            }
        }

        /**
         * The frame is built lazily, the first time it is shown: a transparent fill with a 3dp
         * white stroke covering the cell, raised by 1dp of elevation. Hiding it before it exists
         * does nothing.
         */
        public void setHighlighted(boolean isHighlighted) {
            if (isHighlighted) {
                if (highlightView == null) {
                    highlightView = new ImageView(getContext());
                    GradientDrawable background = new GradientDrawable();
                    background.setColor(Color.TRANSPARENT);
                    background.setStroke(dpToPx(3), Color.WHITE);
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    );
                    highlightView.setLayoutParams(lp);
                    highlightView.setBackground(background);
                    highlightView.setElevation(dpToPx(1));
                    addView(highlightView);
                }
            } else {
                if (highlightView == null) return;
            }
            highlightView.setVisibility(isHighlighted ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Cell showing only a title
     */
    protected class EpgTitleCell extends UIComponent {
        protected TextView titleView;

        public EpgTitleCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void init(Context context) {
            super.init(context);

            // Title text
            titleView = new TextView(context);
            titleView.setClickable(false);
            // The colour passed to applyFont is overridden by the white set on the next line.
            applyFont(titleView, 0, 12, 0xFFA3A3A3);
            titleView.setTextColor(Color.WHITE);
            FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            titleLp.gravity = Gravity.CENTER_VERTICAL;
            titleLp.setMargins(dpToPx(5), 0, dpToPx(5), 0);
            titleView.setMaxLines(1);
            titleView.setSingleLine(true);
            titleView.setLayoutParams(titleLp);
            addView(titleView);
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            // Without "name", the text is left unchanged, so a pooled cell keeps its previous
            // title.
            if (data != null && data.has("name")) {
                String title = data.optString("name");
                titleView.setText(title);
            }
        }
    }

    /**
     * Returns the program currently on air, or the channel data when none is found
     */
    public JSONObject getLiveCellData() {
        // Returns null when there are no programs. If none is on air, it falls back to the channel
        // looked up by the first program's "channelid". It stays null when that id is empty.
        JSONObject json = null;
        if (programs != null && programs.length() > 0) {
            int length = programs.length();
            // The shared ContentModel instance is reused, and its content is left pointing at the
            // last program checked.
            ContentModel content = ContentModel.getInstance();
            for(int i=0; i<length; i++)
            {
                content.content = programs.optJSONObject(i);
                if(content.isNowOnAir())
                {
                    json = content.content;
                    break;
                }
            }

            if (json == null && programs.optJSONObject(0) != null && !programs.optJSONObject(0).optString("channelid").isEmpty()) {
                json = BackendProxy.getInstance().channelService.getChannel(programs.optJSONObject(0).optString("channelid"));
            }
        }
        return json;
    }

}

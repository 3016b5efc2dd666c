/*
 * Draws an electronic program guide: rows of per-channel program cells scroll under a fixed strip
 * of half-hour time labels, a column of channel headers stays at the left edge, and a vertical
 * line marks the current time. Callers set a view mode, call applyLayout to build the timeline and
 * its total width, then call setDataSource or redraw. reloadCells turns the mode, timeline width
 * and row count into row rectangles and container sizes. layoutCells creates, reuses and hides
 * header views around the visible rows as the view scrolls. Headers are pooled by channel id, and
 * taps are resolved from row rectangles to a program, the live item or a channel, then passed to
 * the listener.
 */
package ae.quavivik.elifeon.components.epg;

import ae.quavivik.elifeon.components.EpgTableView;
import ae.quavivik.elifeon.components.EpgCell;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.util.Logger;

import app.backend.BackendProxy;

import app.util2.DateUtils;

import com.huawei.phone.elife.R;

import config.Theme;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import app.api.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.JsonUtils;

/**
 * Row cells come from the base class as EpgGridView, chosen through cellClass in init; this class
 * adds the header column, the time strip and the now line on top of them.
 */
public class ProgramGuideView extends EpgTableView {

    /**
     * Strip of time labels across the top. Its data is timeSlots, it is topOffset pixels tall, and
     * layoutCells keeps it at the current vertical scroll.
     */
    protected EpgGridView channelsView;
    /**
     * One JSON object per column of the time strip, rebuilt by buildTimeline: a blank leading slot
     * followed by the half-hour labels.
     */
    protected JSONArray timeSlots;
    /**
     * Pixel width of half an hour; every time-to-x conversion divides minutes by 30 and multiplies
     * by this.
     */
    protected int slotWidthPx;
    /**
     * Height of the time strip; rows, headers and tap hit-testing are all shifted down by it.
     */
    protected int topOffset;
    /**
     * Static, so it is shared across instances. setDataSource and scrollToNow set it to the
     * current time, and ChannelCell reads it to pick the subtitle program.
     */
    public static long referenceTimeMillis;
    // 0: time box only, 1: channel row sized like a cell, 2: wide channel row
    protected int viewMode;
    /**
     * Width of the header column, set per mode by applyViewModeLayout. In mode 0 it is -1, which
     * as a layout width equals MATCH_PARENT.
     */
    protected int headerWidth;
    /**
     * Headers currently shown, kept in row order so the first and last entries bound the rendered
     * range.
     */
    protected ArrayList<EpgCell> visibleHeaders;
    /**
     * Pool of hidden headers keyed by channel id. cachedChannelIds holds the same keys in the
     * order they were pooled, so obtainHeader can take the oldest one when no id matches.
     */
    protected HashMap<String,EpgCell> cachedHeaders;
    protected ArrayList<String> cachedChannelIds;
    /**
     * Width of the time strip in pixels, leading slot included; computed by buildTimeline and
     * added to headerWidth to give contentWidth.
     */
    protected int timelineWidth;
    /**
     * Parent of every header view; hidden headers stay attached here and are only made invisible.
     */
    protected FrameLayout headerContainer;
    /**
     * Start of the time window in epoch milliseconds; scrollToNow and the now line measure minutes
     * from it.
     */
    public long windowStartMillis;
    /**
     * Day currently shown. updateNowLineVisibility compares its day and month with today's, and
     * obtainCell hands it to rows as their now time.
     */
    public long selectedDateMillis;
    public long windowEndMillis;
    protected NowIndicator nowIndicator;
    /**
     * Left margin of the cell container, so program rows start to the right of the header column.
     */
    protected int contentLeftMargin;
    /**
     * Receives channel notifications from ChannelCell.setData; separate from the base listener
     * that receives taps and scroll-limit events.
     */
    public EpgListener guideListener;
    /**
     * Channel whose id obtainCell passes to every row.
     */
    protected JSONObject lastViewedChannel;

    public ProgramGuideView(@NonNull Context context) {
        super(context);
    }

    /**
     * Binds a row cell from the base class to the channel at index. The row gets the time window,
     * the half-hour width, its program list and the last viewed channel id, and then the layout is
     * refreshed.
     */
    @Override
    protected EpgCell obtainCell(int index) {
        EpgGridView cell = (EpgGridView) super.obtainCell(index);

        JSONObject data = this.dataArray.optJSONObject(index);
        String dataId = null;
        JSONArray dataPrograms = null;
        if (data != null) {
            JSONObject dataChannel = data.optJSONObject("channel");
            if (dataChannel != null) {
                dataId = dataChannel.optString("id");
            }

            dataPrograms = data.optJSONArray("programs");
        }
        // The row draws programs against the same window as the time strip, so these must match
        // what scrollToNow and the now line use.
        cell.startTimeMillis = this.windowStartMillis;
        cell.nowMillis = this.selectedDateMillis;
        cell.endTimeMillis = this.windowEndMillis;



        cell.pixelsPerHalfHour = this.slotWidthPx;
        // A non-empty channelid on the first program replaces the id read from the channel object.
        if (dataPrograms != null && dataPrograms.length() > 0) {
            JSONObject oj = dataPrograms.optJSONObject(0);
            if (oj != null) {
                if (!oj.optString("channelid").isEmpty()) {
                    dataId = oj.optString("channelid");
                }
            }
        }

        if (this.lastViewedChannel != null
                && !this.lastViewedChannel.optString("id").isEmpty()
                && dataId != null
                && !dataId.isEmpty()) {
            this.lastViewedChannel.optString("id").equals(dataId);
        }



        // Rows get the last viewed id whichever channel they show; null is passed only when no
        // channel was set.
        cell.setPrograms(dataPrograms, lastViewedChannel != null ? lastViewedChannel.optString("id") : null);
        this.refreshLayout();
        Log.d(TAG, "setChannel");
        return cell;
    }
    public void setLastViewedChannel(JSONObject channel){
        lastViewedChannel = channel;
    }
    /**
     * Keeps the first element for each channel id and drops later repeats, logging the repeat's
     * name. It also drops any element without a channel object, so every row and header maps to a
     * distinct channel. Example: ids A, B, A, then an element with no channel, give the two-row
     * array [A, B]. Null or empty input gives an empty array.
     */
    @Override
    protected JSONArray copyDataArray(JSONArray source) {
        JSONObject channels = new JSONObject();
        JSONArray newData = new JSONArray();
        if(source != null && source.length() > 0) {
            int len = source.length();
            for(int i = 0; i < len; i++) {
                final JSONObject element = source.optJSONObject(i);
                if(element != null && element.optJSONObject("channel") != null) {
                    JSONObject channel = element.optJSONObject("channel");
                    if(!channels.has(channel.optString("id"))) { // Avoid add repeat channel.
                        JsonUtils.putObject(channels, channel.optString("id"), channel);
                        newData.put(element);
                    } else {
                        Log.e("epg", "channelName=" + channel.optString("name"));
                    }
                }
            }
        }
        return newData;
    }

    /**
     * Turns the view mode, timeline width and row count into headerWidth, contentWidth, the cell
     * container's left margin and one rectangle per row. reloadCells runs it before sizing
     * containers, and layoutCells and buildHeaderLayoutParams read what it leaves.
     */
    @Override
    protected void applyViewModeLayout() {
        // Rects from the last layout go back to the pool before new ones are built, so afterwards
        // the list holds one rect per row.
        EpgTableView.recycleRects(this.cellFrames);
        this.contentHeight = 0;
        switch (this.viewMode) {
            case 0:
                // contentWidth is computed from the previous headerWidth before headerWidth is set
                // to -1, which as a header layout width means match parent.
                this.contentWidth = this.headerWidth + this.timelineWidth;
                this.contentLeftMargin = this.cellHeight;
                this.headerWidth = -1;
                // Mode 0 hides the program rows and the now line; the time strip and the
                // full-width headers remain.
                this.cellContainer.setVisibility(View.GONE);
                this.nowIndicator.hide();
                break;
            case 1:
                // Mode 1 makes the header a square as wide as one row is tall.
                this.headerWidth = this.cellHeight;
                this.contentLeftMargin = this.headerWidth;
                this.contentWidth = this.headerWidth + this.timelineWidth;
                this.cellContainer.setVisibility(View.VISIBLE);
                this.updateNowLineVisibility();
                break;
            case 2:
                this.headerWidth = this.dpToPx(320);
                this.contentLeftMargin = this.headerWidth;
                this.contentWidth = this.headerWidth + this.timelineWidth;
                this.cellContainer.setVisibility(View.VISIBLE);
                this.updateNowLineVisibility();
                break;
        }
        // The time strip spans the full content width so its labels line up with the program
        // columns below.
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(this.contentWidth, this.topOffset);
        headerParams.setMargins(0,0,0,0);
        this.channelsView.setLayoutParams(headerParams);
        // Rows are stacked with no gaps and zero width; only top and bottom are used. Example:
        // cellHeight 100 and three rows give tops 0, 100 and 200, and contentHeight 300.
        int currentTopOffset = 0;
        for(int i = 0; i < this.dataArray.length(); i++) {
            this.cellFrames.add(EpgTableView.obtainRect(0, currentTopOffset, 0, currentTopOffset + this.cellHeight));
            currentTopOffset += this.cellHeight;
            this.contentHeight += this.cellHeight;
        }
    }

    /**
     * Maps a tap to a row by its rectangle, then to that row's visible cell, then to a program,
     * the live item or a channel, and hands the result to the listener's onCellSelected.
     */
    @Override
    protected void onCellTapped(int x, int y) {
        super.onCellTapped(x, y);

        if (this.cellFrames == null || this.cellFrames.size() <= 0) {
            return;
        }

        int tappedCell = -1;
        // Rects are shifted by topOffset because rows sit below the time strip, and a y on a
        // shared edge goes to the upper row. Example: cellHeight 100, topOffset 35 and y 135 give
        // row 0.
        for (int i = 0; i < this.cellFrames.size(); i++) {
            if (this.cellFrames.get(i).top + topOffset <= y && this.cellFrames.get(i).bottom + topOffset >= y) {
                tappedCell = i;
                break;
            }
        }
        if(tappedCell < 0) {
            return;
        }
        // Only rows that currently have a visible cell can be hit; a row without one ignores the
        // tap.
        for(int i = 0; i < this.visibleCells.size(); i++) {
            if(tappedCell == this.visibleCells.get(i).mIndex) {
                EpgGridView cell = (EpgGridView) this.visibleCells.get(i);
                JSONObject cellSelected = null;
                if(this.viewMode != 0) {
                    int scrollX = getScrollX();
                    if(scrollX < 0) scrollX = 0;
                    int headerOffset = this.getHeaderXOffset();
                    // Example on a phone with headerOffset 130: scrollX 200 and x 150 give 80,
                    // which is inside 0..130, so the channel's live item is chosen; x 400 gives
                    // 330 and picks the program at x 400.
                    int visibleChannelX = x - scrollX + headerOffset;

                    if(this.isTablet() && visibleChannelX <= this.dpToPx(Theme.tabletHeaderWidthDp)) {
                        // Clicked zone between header and cell. Ignore taps here.
                        cellSelected = null;
                    } else if(this.isTablet()) {
                        // Tablet mode and tapped inside the program list
                        int relativeX = x - this.dpToPx(Theme.tabletHeaderWidthDp);
                        cellSelected = cell.getProgramAt(relativeX);
                    } else if(visibleChannelX >= 0 && visibleChannelX <= headerOffset) {
                        // Tapped inside the channel header zone
                        cellSelected = cell.getLiveCellData();
                    } else {
                        // Tapped inside the program list
                        cellSelected = cell.getProgramAt(x);
                    }
                } else {
                    // In mode 0 every tap selects the row's live item.
                    cellSelected = cell.getLiveCellData();
                }
                String channelId = JsonUtils.optStringOrNull(cellSelected, "id");
                if (cellSelected != null && channelId != null && this.listener != null) {
                    // An id of -1 marks a placeholder item. It is replaced by its channel only if
                    // it carries a channelid, is active now and the channel service returns that
                    // channel; otherwise the tap is dropped.
                    if(channelId.equals("-1")) {
                        if(!cellSelected.has("channelid")) return;
                        // Placeholder cell: resolve the channel it belongs to if it is active now.
                        ContentModel model = new ContentModel();
                        model.content = cellSelected;
                        if(!model.isActiveNow()) return;

                        // Now get the channel according to the id.
                        JSONObject layoutIcon = BackendProxy.getInstance().channelService.getChannelById(model.getChannelId());
                        if(layoutIcon == null) return;
                        cellSelected = layoutIcon;
                    }
                    this.listener.onCellSelected(cellSelected);
                }
                break;
            }
        }
    }
    /**
     * Rebuilds the whole grid: clears headers and cells, recomputes the layout, resizes the cell
     * and header containers to the content and lays out again. With no data it returns after
     * clearing and leaves the container sizes as they were.
     */
    @Override
    public void reloadCells() {
        this.removeAllHeaders();
        this.removeAllCells();

        if(this.dataArray == null || this.dataArray.length() == 0) {
            return;
        }
        // Must run before the containers are sized, because it sets contentWidth, contentHeight,
        // headerWidth and the row rects used below.
        this.applyViewModeLayout();
        FrameLayout.LayoutParams cellsParams = (FrameLayout.LayoutParams) this.cellContainer.getLayoutParams();
        if(cellsParams == null) {
            cellsParams = new FrameLayout.LayoutParams(this.contentWidth, this.contentHeight);
        }
        cellsParams.height = this.contentHeight;
        cellsParams.width = this.contentWidth;
        // Cells sit to the right of the header column and below the time strip.
        cellsParams.setMargins(this.contentLeftMargin, this.topOffset, 0, 0);
        this.cellContainer.setLayoutParams(cellsParams);

        FrameLayout.LayoutParams headersParams = (FrameLayout.LayoutParams) this.headerContainer.getLayoutParams();
        if(headersParams == null) {
            headersParams = new FrameLayout.LayoutParams(this.headerWidth, this.contentHeight);
        }
        // The header column starts below the time strip and spans all rows; layoutCells keeps its
        // x at the horizontal scroll.
        headersParams.setMargins(0, this.topOffset, 0, 0);
        headersParams.width = this.headerWidth;
        headersParams.height = this.contentHeight;
        this.headerContainer.setLayoutParams(headersParams);

        this.layoutCells();
    }

    /**
     * After the base class positions cells, keeps the fixed parts at the scroll position. It then
     * keeps header views present up to about two rows beyond each edge of the viewport and
     * recycles any more than four rows beyond it. The gap between two and four rows keeps small
     * scrolls from rebinding headers.
     */
    @Override
    protected void layoutCells() {
        super.layoutCells();

        int scrollY = getScrollY();
        int scrollX = getScrollX();

        Logger.debug(TAG, "scrollX: " + scrollX + " scrollY: " + scrollY);
        // Following scrollX keeps the header column at the left edge while rows move sideways;
        // following scrollY keeps the time strip at the top.
        this.headerContainer.setX(scrollX);
        this.channelsView.setY(scrollY);
        this.channelsView.layoutContent(scrollX, scrollY, contentWidth, contentHeight);
        this.nowIndicator.layoutContent(scrollX, scrollY, contentWidth, contentHeight);

        if (this.dataArray == null || this.dataArray.length() == 0) {
            this.removeAllHeaders();
            return;
        }
        final int count = this.dataArray.length();
        EpgCell firstHeader = this.getLastHeader();
        // With no header shown, the start is the row at the top of the viewport. Example: scrollY
        // 450 and cellHeight 100 give row 4, clamped to the last row.
        int lastIndex = scrollY / this.cellHeight;
        if(lastIndex > count - 1) {
            lastIndex = count -1;
        }
        if(firstHeader == null) {
            firstHeader = this.addHeaderToEnd(this.obtainHeader(lastIndex));
        }
        // Appends rows below the last header until it lies more than two rows past the viewport or
        // the last row is reached.
        while (
                firstHeader != null
                        && firstHeader.getFrameY() < scrollY + this.getHeight() + this.cellHeight * 2
                        && firstHeader.mIndex < count - 1
        ) {
            int nextIndex = firstHeader.mIndex + 1;
            firstHeader = this.obtainHeader(nextIndex);
            if(firstHeader != null) {
                this.addHeaderToEnd(firstHeader);
            }
        }

        firstHeader = this.getFirstHeader();
        // Prepends rows until the first header is more than two rows above the viewport or row 0
        // is reached. Example: scrollY 450, cellHeight 100 and a first header at y 400 add rows 3,
        // 2 and 1, then stop because 100 + 100 is below 250.
        while (firstHeader != null && firstHeader.getFrameY() + this.cellHeight >= scrollY - this.cellHeight * 2 && firstHeader.mIndex > 0) {
            firstHeader = this.obtainHeader(firstHeader.mIndex - 1);
            if (firstHeader != null) {
                this.addHeaderToStart(firstHeader);
            }
        }

        while (true) {
            firstHeader = this.getFirstHeader();
            // Recycles top headers that lie more than four rows above the viewport. In the
            // example, row 1 stays because 100 + 400 is not below 450.
            if (firstHeader == null || firstHeader.getFrameY() + this.cellHeight * 4 >= scrollY) {
                break;
            }
            this.recycleHeader(firstHeader);
        }

        firstHeader = this.getLastHeader();
        int bottomY = scrollY + this.getHeight();
        // Recycles bottom headers whose top is more than four rows below the viewport's bottom
        // edge.
        while (firstHeader != null && firstHeader.getFrameY() - this.cellHeight * 4 > bottomY) {
            this.recycleHeader(firstHeader);
            firstHeader = this.getLastHeader();
        }
    }

    /**
     * Asks the listener to reload or extend data when the base class signals that scrolling
     * reached its limit.
     */
    @Override
    protected void onScrollLimit() {
        if(this.listener != null) {
            this.listener.onDataChanged();
        }
    }



    /**
     * Pools a recycled header under its channel id. Only the first header per id is pooled; a
     * later one with the same id stays an invisible child of the header container and is not
     * reused. Headers whose data has no channel object are not pooled.
     */
    protected void cacheHeader(EpgCell header) {
        try {
            JSONObject headerData = header.getData();
            if (headerData.has("channel")) {
                JSONObject channelJSON = headerData.getJSONObject("channel");
                String id = channelJSON.getString("id");
                if (!cachedHeaders.containsKey(id)) {
                    cachedHeaders.put(id, header);
                    cachedChannelIds.add(id);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void dealloc() {
        // The time strip is deallocated before its reference is dropped, and the header lists and
        // pool are emptied; the now line's timer is stopped separately by cancelNowTimer.
        super.dealloc();
        this.headerContainer = null;
        this.channelsView.dealloc();
        this.channelsView = null;
        this.timeSlots = null;
        clearCaches();
    }

    public void clearCaches() {
        this.visibleHeaders.clear();
        this.cachedHeaders.clear();
        this.cachedChannelIds.clear();
    }

    /**
     * Shows the now line only when the selected date has today's day and month; each pair of >=
     * and <= checks amounts to equality.
     */
    public void updateNowLineVisibility() {
        Date today = new Date();
        Date selectedDate = new Date(selectedDateMillis);
        int nowDay = DateUtils.getDateField(today, "day");
        int nowMonth = DateUtils.getDateField(today, "month");
        int selectedDay = DateUtils.getDateField(selectedDate, "day");
        int selectedMonth = DateUtils.getDateField(selectedDate, "month");
        boolean shouldShow;
        if(selectedMonth >= nowMonth && selectedMonth <= nowMonth && selectedDay >= nowDay && selectedDay <= nowDay) {
            shouldShow = true;
        } else {
            shouldShow = false;
        }
      if(shouldShow) {
           this.nowIndicator.show();
       } else {
            this.nowIndicator.hide();
        }
    }
    /**
     * Formats minutes as zero-padded hours and minutes. Example: 90 gives 01:30 and 1410 gives
     * 23:30; hours are not wrapped, so 1500 gives 25:00.
     */
    protected String formatMinutes(int minutes) {
        int hours = minutes / 60;
        String hoursStr = (hours < 10 ? "0" : "") + hours;
        int remainingMinutes = minutes - hours * 60;
        String remainingMinutesStr = remainingMinutes < 10 ? "0" + remainingMinutes : remainingMinutes + "";
        return hoursStr + ":" + remainingMinutesStr;
    }
    public EpgCell getFirstHeader() {
        return this.visibleHeaders.size() > 0 ? this.visibleHeaders.get(0) : null;
    }

    /**
     * 65dp on phones, the width of the channel logo, and 0 on tablets; onCellTapped adds it to the
     * tap x.
     */
    @Override
    protected int getHeaderXOffset() {
        return this.isTablet() ? 0 : this.dpToPx(65);
    }

    public EpgCell getLastHeader() {
        return this.visibleHeaders.size() > 0 ? this.visibleHeaders.get(this.visibleHeaders.size() - 1) : null;
    }

    /**
     * Returns a header for row index, taken in this order: the pooled header of the same channel,
     * the oldest pooled header of any channel, or a new ChannelCell. The header is rebound with
     * setData, which reports the channel it showed before to guideListener, and is sized from the
     * row rect.
     */
    protected EpgCell obtainHeader(int index) {

        int cachedHeadersSize = cachedHeaders.size();
        EpgCell frontCachedCell = null;
        JSONObject object = null;
        // Prefer the cached header of the same channel, else reuse any cached one.
        try {
            object = this.dataArray.getJSONObject(index);
            final String channelKey = "channel";
            if (object.has(channelKey)) {
                JSONObject channelJSON = object.getJSONObject(channelKey);
                String id = channelJSON.getString("id");
                if (cachedHeaders.containsKey(id)) {
                    frontCachedCell = cachedHeaders.get(id);
                    cachedHeaders.remove(id);
                    cachedChannelIds.remove(id);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both the id list and the map must drop the key, or the pool could hand out the same
        // header twice.
        if (frontCachedCell == null && cachedChannelIds.size() > 0) {
            Logger.debug(TAG, "Didn't find an id, removing any id to reuse");
            String id = cachedChannelIds.get(0);
            cachedChannelIds.remove(id);
            frontCachedCell = cachedHeaders.get(id);
            cachedHeaders.remove(id);
        }
        if(frontCachedCell == null) {
            frontCachedCell = new ChannelCell(this.getContext());
        }
        frontCachedCell.mIndex = index;
        try {
            JSONObject data = this.dataArray.getJSONObject(index);
            frontCachedCell.setData(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FrameLayout.LayoutParams params = this.buildHeaderLayoutParams(index, frontCachedCell);
        frontCachedCell.setLayoutParams(params);
        return frontCachedCell;
    }

    /**
     * Reuses the header's existing params, sets the header column width and the row's height and
     * top, and records the row rect on the header. applyViewModeLayout must have run first,
     * because index is read from cellFrames.
     */
    protected FrameLayout.LayoutParams buildHeaderLayoutParams(int index, EpgCell header) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) header.getLayoutParams();
        Rect rect = this.cellFrames.get(index);
        if(layoutParams == null) {
            layoutParams = new FrameLayout.LayoutParams(this.headerWidth, this.cellHeight);
        }
        layoutParams.width = this.headerWidth;
        layoutParams.height = rect.height();
        layoutParams.setMargins(0, rect.top, 0, 0);
        header.setFrameRect(rect);
        return layoutParams;
    }

    /**
     * Only stores the mode and clears headers and cells. The new mode takes effect after
     * applyLayout and then redraw, because the timeline width computed first feeds contentWidth in
     * reloadCells.
     */
    public ProgramGuideView setViewMode(int mode) {
        this.viewMode = mode;
        this.removeAllHeaders();
        this.removeAllCells();
        return this;
    }

    /**
     * Same as setViewMode.
     */
    public ProgramGuideView setDisplayMode(int mode) {
        return setViewMode(mode);
    }

    /**
     * Builds the timeline for the current view mode; redraw then rebuilds the rows.
     */
    public ProgramGuideView applyLayout() {
        return buildTimeline();
    }

    public void redraw() {
        reloadCells();
    }

    /**
     * Scrolls the rows so that the row at position comes to the top, as far as the content
     * allows, and the timeline to the current time (both callers show today).
     */
    public void scrollToPosition(int position) {
        // Example: contentHeight 2000, height 1000 and a bottom inset of 220 allow at most 1220,
        // so position 15 with cellHeight 100 asks for 1500 and scrolls to 1220.
        int maxY = Math.max(0, contentHeight - (getHeight() - contentInsets.bottom));
        setScrollY(Math.max(0, Math.min(position * cellHeight, maxY)));
        scrollToNow(0);
    }
    public void setSelectedDate(Date aDate) {

    }
    /**
     * Sets the defaults: a 35dp time strip, 150dp per half hour, mode 1 and a 110dp bottom inset
     * used by scrollToPosition. Children are added as time strip, now line, then header column, so
     * in default drawing order the header column covers the now line, which covers the strip.
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        this.visibleHeaders = new ArrayList<>();
        this.cachedHeaders = new HashMap<>();
        this.cachedChannelIds = new ArrayList<>();
        // Makes the base class create EpgGridView rows, which obtainCell and onCellTapped cast to.
        this.cellClass = EpgGridView.class;
        this.topOffset = this.dpToPx(35);
        this.headerWidth = this.dpToPx(150);
        this.contentLeftMargin = 0;

        this.channelsView = new EpgGridView(context);
        this.channelsView.showChannelHeader = true;
        this.addView(this.channelsView);

        this.nowIndicator = new NowIndicator(context);
        this.addView(this.nowIndicator);

        this.headerContainer = new FrameLayout(context);
        this.addView(this.headerContainer);

        this.channelsView.setBackgroundColor(Theme.colors.backgroundColor);

        this.slotWidthPx = this.dpToPx(150);
        this.viewMode = 1;
        this.contentInsets.bottom = this.dpToPx(110);
    }
    /**
     * Builds 49 time-strip columns: a blank leading slot as wide as the header for the mode, then
     * 48 half-hour labels from 00:00 to 23:30, each slotWidthPx wide. Their widths are summed into
     * timelineWidth. Example: cellHeight 150 and slotWidthPx 300 in mode 1 give 150 + 48 × 300 =
     * 14550. In mode 0 every column is blank and as wide as the screen.
     */
    public ProgramGuideView buildTimeline() {

        int channelWidthOffset = 0; // width of the leading header slot
        if(this.viewMode == 1) {
            channelWidthOffset = this.cellHeight;
            this.updateNowLineVisibility();
        }
        if (this.viewMode == 2) {
            channelWidthOffset = this.dpToPx(320);
            this.updateNowLineVisibility();
        }
        if(this.viewMode == 0) {
            channelWidthOffset = this.getScreenWidth();
            this.nowIndicator.hide();
        }
        this.timeSlots = new JSONArray();
        this.channelsView.headerWidth = channelWidthOffset;
        this.timelineWidth = 0;
        int timeStamp = 0;
        int count = 49; //for 24 hours
        int termColOffset = 0;
        for (int i = 0; i < count; i++) {
            JSONObject cell = new JSONObject();
            // The first column, and every column in mode 0, takes the leading width and has no
            // label; timeStamp advances only for labelled columns, so the first label is 00:00.
            if (i != 0 && this.viewMode != 0) {
                try {
                    cell.put("name", formatMinutes(timeStamp));
                    timeStamp += 30;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                termColOffset = slotWidthPx;
            } else {
                try {
                    cell.put("name", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                termColOffset = channelWidthOffset;

            }
            this.timelineWidth += termColOffset;
            this.timeSlots.put(cell);
        }
        this.channelsView.minCellWidth = this.slotWidthPx;
        this.channelsView.setDataSource(this.timeSlots);
        return this;
    }


    /**
     * Stops the now line from moving. A cancelled java.util.Timer cannot take new tasks, and this
     * timer is created only in NowIndicator.init, so afterwards only scrollToNow moves the line.
     */
    public void cancelNowTimer() {
        if (nowIndicator.ticker != null) {
            nowIndicator.ticker.cancel();
        }
    }
    /**
     * Recycled headers are still children of the header container, so a header is attached only
     * once. Inserting at the front keeps visibleHeaders in row order.
     */
    protected EpgCell addHeaderToStart(EpgCell cell) {
        if (cell.getParent() == null) {
            this.headerContainer.addView(cell);
        }
        cell.setVisibility(View.VISIBLE);
        this.visibleHeaders.add(0, cell);
        return cell;
    }
    /**
     * Appends at the end of visibleHeaders, mirroring addHeaderToStart.
     */
    protected EpgCell addHeaderToEnd(EpgCell cell) {
        if (cell.getParent() == null) {
            this.headerContainer.addView(cell);
        }
        cell.setVisibility(View.VISIBLE);
        this.visibleHeaders.add(cell);
        return cell;
    }

    /**
     * The loop ends because recycleHeader removes each header from visibleHeaders.
     */
    public void removeAllHeaders() {
        while (true) {
            EpgCell cell = this.getFirstHeader();
            if (cell == null) {
                return;
            }
            this.recycleHeader(cell);
        }
    }

    /**
     * Hides and pools a header. It stays attached to the header container as INVISIBLE, so the
     * addHeader methods only need to make it visible again.
     */
    protected EpgCell recycleHeader(EpgCell cell) {
        cell.getParent();
        this.visibleHeaders.remove(cell);
        cell.setVisibility(View.INVISIBLE);
        this.cacheHeader(cell);
        return cell;
    }

    /**
     * Deduplicates channels, then sets referenceTimeMillis before reloading so headers bound
     * during reloadCells compute their subtitles against this moment.
     */
    @Override
    public void setDataSource(JSONArray dataSource) {
        this.dataArray = copyDataArray(dataSource);
        ProgramGuideView.referenceTimeMillis = new Date().getTime();
        this.reloadCells();
    }

    /**
     * Scrolls so the current time sits in the middle of the view and moves the now line there.
     * Example: slotWidthPx 300 and 75 minutes since windowStartMillis give 750 px; on a 1080 px
     * wide view scrollX becomes 210, and the line sits at 750 plus 65dp on phones or the tablet
     * header width.
     */
    public void scrollToNow(int paddingRight) {
        ProgramGuideView.referenceTimeMillis = new Date().getTime();

        // Whole minutes; the long division drops seconds.
        long diff = (ProgramGuideView.referenceTimeMillis - this.windowStartMillis) / 60000; // To minutes
        int x = (int) (this.slotWidthPx * diff / 30) - this.getWidth() / 2;
        this.setScrollX(x);
        
        int offset = this.dpToPx(this.isTablet() ? Theme.tabletHeaderWidthDp : 65);
        nowIndicator.setX(this.slotWidthPx * diff / 30 + offset);
        this.refreshLayout();
    }
    /**
     * Header for one channel row: logo, name with channel number, a subtitle for the program at
     * referenceTimeMillis, a favorite heart, a highlight border around the logo when this is the
     * current channel, and a divider on its end edge.
     */
    private class ChannelCell extends EpgCell {

        private ContentModel model;
        private TextView channelNameView;
        private TextView subtitleView;
        private View channelDividerView;
        private ImageView logoView;
        private ImageView favoriteView;
        private String channelId = null;
        private ImageView borderView;
        private boolean arabicLayout;
        public ChannelCell(@NonNull Context context) {
            super(context);
        }

        /**
         * Chosen by applyLayout when arabicLayout is true. On tablets only the name shows,
         * indented past the 65dp logo. Otherwise the name and subtitle share the vertical center
         * and are pushed apart by 10dp margins below and above.
         */
        public void layoutTablet() {
            int margin = dpToPx(65);
            if (isTablet()) {
                FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                textLayoutParams.setMargins(margin + dpToPx(10), 0, margin, 0);
                textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                channelNameView.setLayoutParams(textLayoutParams);
                subtitleView.setVisibility(INVISIBLE);
            } else {
                FrameLayout.LayoutParams textLayoutParams =
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textLayoutParams.setMargins(dpToPx(10), 0, margin, dpToPx(10));
                textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                channelNameView.setLayoutParams(textLayoutParams);
                textLayoutParams =
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                textLayoutParams.setMargins(dpToPx(10), dpToPx(10), margin, 0);
                textLayoutParams.gravity = Gravity.CENTER_VERTICAL;
                subtitleView.setLayoutParams(textLayoutParams);
                subtitleView.setVisibility(VISIBLE);
                subtitleView.setText("Current program");
            }
        }
        public void applyLayout() {
            if(arabicLayout) layoutTablet();
            else layoutPhone();
        }

        /**
         * Chosen when arabicLayout is false. Places the logo on the right and right-aligns the
         * name, with the subtitle below it on phones, leaving the logo width plus 10dp clear.
         */
        public void layoutPhone() {

            int logoW = dpToPx(65);
            FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(logoW, logoW);
            logoParams.gravity = Gravity.RIGHT;
            logoParams.setMargins(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
            logoView.setLayoutParams(logoParams);

            FrameLayout.LayoutParams textLayoutParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            textLayoutParams.setMargins(0, 0, logoW + dpToPx(10), dpToPx(10));
            textLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            channelNameView.setLayoutParams(textLayoutParams);


            if (isTablet()) {
                subtitleView.setVisibility(INVISIBLE);
            } else {
                textLayoutParams =
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                textLayoutParams.setMargins(0, dpToPx(10), logoW + dpToPx(10), 0);
                textLayoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                subtitleView.setLayoutParams(textLayoutParams);
                subtitleView.setVisibility(VISIBLE);
                subtitleView.setText("Current program");
            }
        }

        /**
         * Builds the child views once; setData fills them. The border copies the logo's size and
         * margins so its stroke frames the logo, and it stays hidden until setData finds the
         * current channel. The cell is 65dp tall to fit the logo.
         */
        @Override
        protected void init(Context context) {
            super.init(context);
            int logoW = dpToPx(65);

            channelNameView = new TextView(context);
            channelNameView.setTextColor(Color.WHITE);
            channelNameView.setSingleLine(true);
            channelNameView.setEllipsize(TextUtils.TruncateAt.END);
            this.addView(channelNameView);
            subtitleView = new TextView(context);
            subtitleView.setTextColor(Color.WHITE);
            this.addView(subtitleView);


            logoView = new ImageView(context);
            favoriteView = new ImageView(context);
            this.addView(logoView);
            this.addView(favoriteView);

            FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(logoW, logoW);
            logoParams.gravity = isTablet() ? Gravity.LEFT : Gravity.RIGHT;
            logoParams.setMargins(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
            logoView.setLayoutParams(logoParams);

            int iconSize = dpToPx(20);
            FrameLayout.LayoutParams favParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            favParams.gravity = Gravity.TOP | Gravity.RIGHT;
            favoriteView.setLayoutParams(favParams);


            borderView = new ImageView(context);
            GradientDrawable borderDrawable = new GradientDrawable();
            borderDrawable.setStroke(dpToPx(2), Theme.colors.highlightColor);
            borderView.setBackground(borderDrawable);
            logoParams = new FrameLayout.LayoutParams(logoW, logoW);
            logoParams.gravity = Gravity.RIGHT;
            logoParams.setMargins(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
            borderView.setLayoutParams(logoParams);
            this.addView(borderView);

            this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, logoW));
            // arabicLayout is captured before applyLayout so setData can detect a later language
            // change and lay out again.
            arabicLayout = isArabic();
            applyLayout();

            this.setBackgroundColor(Theme.colors.backgroundColor);
            applyFont(channelNameView, 3, 14, Color.WHITE);
            applyFont(subtitleView, 3, 12, 0xffa3a3a3);
            channelDividerView = new View(context);
            FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(dpToPx(1), FrameLayout.LayoutParams.MATCH_PARENT);
            dividerParams.gravity = Gravity.END;
            channelDividerView.setLayoutParams(dividerParams);
            channelDividerView.setBackgroundColor(0xff89898b);
            addView(channelDividerView);
            arabicLayout = isArabic();
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
        /**
         * Rebinds the header to a row's data. Before replacing mData it reports the previously
         * shown channel to guideListener, so a header reused for another row announces the channel
         * it used to show; the first binding reports nothing.
         */
        @Override
        public void setData(JSONObject data) {
            if(ProgramGuideView.this.guideListener != null) {
                JSONObject oldData = this.mData;
                if(oldData != null) {
                    JSONObject channel = oldData.optJSONObject("channel");
                    ProgramGuideView.this.guideListener.onChannelChanged(channel);
                }
            }
            // Lays out again only when the language direction changed since the last layout.
            if(isArabic() != arabicLayout) {
                arabicLayout = isArabic();
                applyLayout();
            }
            // Hidden first so a reused header does not keep the border of its previous channel.
            borderView.setVisibility(GONE);
            this.model = new ContentModel();
            this.model.content = data;
            this.mData = data;
            // Data without a channel object leaves the name, logo, subtitle and heart from the
            // previous binding.
            if (data.has("channel")) {
                JSONObject channel = data.optJSONObject("channel");
                JSONArray programs = data.optJSONArray("programs");
                // A channel whose programs array is missing or empty is reported to guideListener.
                if(programs == null || programs.length() == 0) {
                    if(ProgramGuideView.this.guideListener != null) {
                        ProgramGuideView.this.guideListener.onChannelWithoutPrograms(channel);
                    }
                }
                this.model.content = channel;
                JSONObject currentChannel = BackendProxy.getInstance().channelService.getCurrentChannel(true);
                // Channel ids are compared ignoring case.
                if(currentChannel != null && currentChannel.optString("id").equalsIgnoreCase(this.model.getChannelId())) {
                    borderView.setVisibility(VISIBLE);
                }
                this.model.loadPosters(true);
                ImageLoader.loadImage(this.model.posterVm, logoView);

                String id = model.content.optString("id");
                if(BackendProxy.getInstance().favoritesService.isFavorite(id)) {
                    favoriteView.setImageResource(R.drawable.heart_icon);
                } else {
                    favoriteView.setImageResource(0);
                }
                channelId = this.model.getChannelId();
                // Programs are written into the channel content before the subtitle is read from
                // the model.
                JsonUtils.putArray(this.model.content, "programs", programs);
                // Arabic puts the number after the name, as "Name .5" with right gravity;
                // otherwise it shows "5. Name" with left gravity.
                if(isArabic()) {
                    channelNameView.setGravity(Gravity.RIGHT);
                    channelNameView.setText(model.getDisplayName() + " ." + model.getChannelNumber());

                } else {
                    channelNameView.setGravity(Gravity.LEFT);
                    channelNameView.setText(model.getChannelNumber() + ". " + model.getDisplayName());
                }
                // The subtitle uses the static referenceTimeMillis, so all headers agree on which
                // program is current.
                String nowPrograms = this.model.getProgramTimeAt(ProgramGuideView.referenceTimeMillis);
                subtitleView.setText(nowPrograms);
            }

        }
    }

    /**
     * Implemented by the host to follow header bindings. onChannelChanged gets the channel a
     * header showed before it was rebound; onChannelWithoutPrograms gets a channel whose programs
     * array is missing or empty.
     */
    public static interface EpgListener {
        void onChannelChanged(JSONObject newChannel);
        void onChannelWithoutPrograms(JSONObject channel);
    }

    /**
     * Vertical now line drawn by tiling the guideline bitmap down its height. scrollToNow places
     * it from the real clock, and its timer then advances it every two minutes.
     */
    private class NowIndicator extends EpgCell {

        protected Timer ticker;
        private long currentTimeMillis;
        private int indicatorX;
        private int baseX;

        public NowIndicator(@NonNull Context context) {
            super(context);
        }

        @Override
        public void layoutContent(int scrollX, int scrollY,int viewWidth,int viewHeight){
            this.setY(scrollY + dpToPx(25));
        }
        @Override
        protected void init(Context context) {
            super.init(context);
            this.ticker = new Timer();
            Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.drawable.guideline);
            BitmapDrawable dbm = new BitmapDrawable(this.getContext().getResources(), bm);
            // Repeats the bitmap vertically so it fills the full MATCH_PARENT height.
            dbm.setTileModeY(Shader.TileMode.REPEAT);
            this.setBackground(dbm);
            this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
            this.currentTimeMillis = new Date().getTime();
            // Matches the offset scrollToNow adds, so both place the line the same distance from
            // the time origin.
            this.baseX = dpToPx(isTablet() ? Theme.tabletHeaderWidthDp : 65);

            // The task counts its own clock up from construction time instead of reading the
            // system clock. Example: slotWidthPx 300, windowStartMillis at 08:00 and a count
            // reaching 09:02 give 62 minutes, so x is 620 plus baseX. The first tick comes two
            // minutes after init.
            this.ticker.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // Advance the indicator time by one timer period (2 minutes).
                    currentTimeMillis += 1000 * 60 * 2;
                    long diff = (currentTimeMillis - windowStartMillis) / 60000; // To minutes
                    indicatorX = (int) (slotWidthPx * diff / 30) + baseX;
                    // Timer tasks run on the timer's background thread, so the move is posted to
                    // the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setX(indicatorX);
                        }
                    });
                }
            }, 1000 * 60 * 2, 1000 * 60 * 2);
        }
    }
}

/*
 * Shows a vertically scrolling, virtualised list of EpgCell rows built from a JSONArray.
 * setDataSource copies the array, computes one fixed-height frame per row, sizes the cell
 * container to the total height, clamps the scroll position and rebuilds the cells. layoutCells,
 * run from onDraw and onSizeChanged, keeps cells attached only within a band around the viewport,
 * taking them from a recycle list or creating them from cellClass, and hides far-away ones for
 * reuse. Touch goes through a GestureDetector whose handler scrolls directly or starts a Scroller
 * fling that onDraw advances frame by frame.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.Logger;

public class EpgTableView extends UIComponent {
    public final String TAG = EpgTableView.class.getSimpleName();
    /**
     * Static, so every table instance draws from and returns to the same pool of Rects.
     */
    protected static ArrayList<Rect> rectPool = new ArrayList<Rect>();

    protected GestureDetector gestureDetector;
    public Scroller scroller;
    public EpgListener listener;
    protected int contentWidth;
    protected int contentHeight;
    protected int cellHeight;
    protected JSONArray dataArray;
    protected FrameLayout cellContainer;
    /**
     * Kept in row order from top to bottom: attachCell appends below and prependCell inserts at
     * the front, so the first and last entries are the edge rows.
     */
    protected ArrayList<EpgCell> visibleCells;
    /**
     * Recycled cells stay children of cellContainer and are only hidden, which is why attachCell
     * and prependCell skip addView when a cell already has a parent.
     */
    protected ArrayList<EpgCell> recycledCells;
    /**
     * Index-aligned with dataArray: entry i is the frame of row i.
     */
    protected ArrayList<Rect> cellFrames;
    /**
     * obtainCell instantiates this class through a public constructor taking a Context, so a
     * subclass used here must declare one.
     */
    protected Class cellClass;
    protected int lastScrollX;
    protected int lastScrollY;
    protected Rect contentInsets;

    /**
     * Reuses the first pooled Rect with new coordinates, or allocates when the pool is empty.
     */
    public static Rect obtainRect(int l, int t, int r, int b) {
        Rect rect;
        if (rectPool.size() > 0) {
            rect = rectPool.get(0);
            rectPool.remove(rect);
            rect.set(l, t, r, b);
        } else {
            rect = new Rect(l, t, r, b);
        }
        return rect;
    }

    /**
     * Moves every Rect into the pool and empties the caller's list, so those Rects must not be
     * read through that list afterwards.
     */
    public static void recycleRects(ArrayList<Rect> rects) {
        int numRects = rects.size();
        for (int k = 0; k < numRects; k++) {
            rectPool.add(rects.get(k));
        }
        rects.clear();
    }

    public interface EpgListener {
        void onCellSelected(JSONObject dataObject);
        void onDataChanged();
    }

    public EpgTableView(@NonNull Context context) {
        super(context);
    }

    /**
     * Prefers the most recently recycled cell; it then sets the index, binds row data and
     * positions the cell from its precomputed frame.
     */
    protected EpgCell obtainCell(int index) {
        EpgCell cell;
        int numRecycledCells = recycledCells.size();
        if (numRecycledCells > 0) {
            cell = recycledCells.get(numRecycledCells-1);
            recycledCells.remove(cell);
        } else {
            try {
                cell = (EpgCell)cellClass.getConstructor(Context.class).newInstance(getContext());
            } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
                e.printStackTrace();
                cell = null;
            }
        }
        cell.mIndex = index;
        try {
            cell.setData(dataArray.getJSONObject(index));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        cell.setLayoutParams(createLayoutParams(index, cell));
        return cell;
    }

    /**
     * Reuses the cell's existing params when present; the top margin equal to frame.top places the
     * row at its y offset inside the full-height container.
     */
    protected FrameLayout.LayoutParams createLayoutParams(int index, EpgCell cell) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) cell.getLayoutParams();
        Rect frame = cellFrames.get(index);
        if (params == null) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, frame.height());
        }
        params.height = frame.height();
        params.setMargins(0, frame.top, 0, 0);
        cell.setFrameRect(frame);
        return params;
    }

    /**
     * Builds a new array holding the same row objects, so later edits to the caller's array length
     * or order do not affect the table; if an element is not an object, the copy stops there and
     * keeps only the earlier rows.
     */
    protected JSONArray copyDataArray(JSONArray array) {
        JSONArray copyArray = null;
        if (array != null) {
            try {
                copyArray = new JSONArray();
                for (int i = 0; i < array.length(); i++) {
                    copyArray.put(array.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return copyArray;
    }

    protected void computeCellFrames() {
        // Old frames go back to the pool before new ones are built, so repeated data sets do not
        // keep allocating Rects.
        recycleRects(cellFrames);
        contentHeight = 0;
        contentWidth = 0;
        int yPos = 0;
        for (int i = 0; dataArray != null && i < dataArray.length(); i++) {
            // Rows stack with no gap and zero width; with a 195px cellHeight, row 2 spans 390 to
            // 585 and three rows give contentHeight 585. contentWidth stays 0, so with zero insets
            // horizontal scrolling never activates.
            Rect rect = obtainRect(0, yPos, 0, yPos + cellHeight);
            cellFrames.add(rect);
            yPos += cellHeight;
            contentHeight += cellHeight;
        }
    }

    /**
     * Builds the row frames for the current view mode. The plain table has one mode, so this is
     * computeCellFrames; tables with several modes override it.
     */
    protected void applyViewModeLayout() {
        computeCellFrames();
    }

    /**
     * Empty hook; onSingleTapUp passes the tap's content-space x and y here.
     */
    protected void onCellTapped(int i, int j) {
    }

    protected EpgCell attachCell(EpgCell cell) {
        if (cell.getParent() == null) {
            cellContainer.addView(cell);
        }
        visibleCells.add(cell);
        cell.setVisibility(VISIBLE);
        return cell;
    }

    /**
     * Recycles every visible cell and rebuilds around the current scroll position, so rows pick up
     * new data and frames.
     */
    public void reloadCells() {
        removeAllCells();
        if (dataArray != null && dataArray.length() != 0) {
            layoutCells();
        }
    }

    /**
     * Terminates because recycleCell removes each cell from visibleCells, shrinking the list until
     * getFirstCell returns null.
     */
    protected void removeAllCells() {
        Logger.debug(TAG, "Remove All cells TableView");
        while (true) {
            EpgCell cell = getFirstCell();
            if (cell == null) {
                break;
            }
            recycleCell(cell);
        }
    }

    protected EpgCell recycleCell(EpgCell cell) {
        cell.getParent();
        Logger.debug(TAG, "Removing cell index: "+cell.mIndex);
        visibleCells.remove(cell);
        cell.setVisibility(View.INVISIBLE);
        // The contains check prevents one cell from entering the recycle list twice, which would
        // otherwise let two rows share a view.
        if (!recycledCells.contains(cell)) {
            recycledCells.add(cell);
        }
        return cell;
    }

    protected void layoutCells() {
        if (dataArray == null || dataArray.length() == 0) {
            removeAllCells();
            return;
        }
        int numCells = dataArray.length();
        int minY = getScrollY();
        lastScrollX = getScrollX();
        lastScrollY = minY;
        int maxY = minY + getHeight();
        EpgCell lastCell = getLastCell();
        // The seed row is the one at the top edge, clamped to the last row; scrollY 500 with 195px
        // rows gives row 2.
        int cellIndex = minY / cellHeight;
        if (cellIndex >= numCells) {
            cellIndex = numCells - 1;
        }
        if (lastCell == null) {
            lastCell = attachCell(obtainCell(cellIndex));
        }
        // Add cells below the last one until two rows past the visible bottom
        while (!((lastCell == null) || (lastCell.getFrameY() >= (getHeight() + minY + cellHeight * 2)))) {
            if (lastCell.mIndex >= numCells - 1) {
                break;
            }
            lastCell = obtainCell(lastCell.mIndex + 1);
            if (lastCell != null) {
                attachCell(lastCell);
            }
        }
        EpgCell firstCell = getFirstCell();

        // Add cells above the first one until two rows before the visible top
        while ((firstCell != null) && (firstCell.getFrameY() + cellHeight >= (minY - cellHeight * 2))) {

            if (firstCell.mIndex <= 0) {
                break;
            }
            firstCell = obtainCell(firstCell.mIndex - 1);

            if (firstCell != null) {
                prependCell(firstCell);
            }
        }
        EpgCell topCell = getFirstCell();

        // Trimming starts at four rows beyond either edge while filling stops at two, so cells
        // between two and four rows away are neither added nor removed and small scrolls cause no
        // churn.
        int keepFromY = minY-(4 * cellHeight);

        while (!((topCell == null) || (topCell.getFrameY() >= keepFromY))) {
            Logger.debug(TAG, "Removing cell from firstCell firstCell.getFrameY(): " + topCell.getFrameY() + " v1: " + keepFromY);
            recycleCell(topCell);

            topCell = getFirstCell();
        }

        EpgCell bottomCell = getLastCell();

        int keepToY = maxY+(4 * cellHeight);

        while (!((bottomCell == null) || (bottomCell.getFrameY() <= keepToY))) {
            Logger.debug(TAG, "Removing cell from lastCell lastCell.getFrameY(): " + bottomCell.getFrameY() + " v2: " +keepToY);
            recycleCell(bottomCell);

            bottomCell = getLastCell();
        }

        int numVisibleCells = visibleCells.size();
        // Each visible cell is told the current scroll position after the set of visible cells is
        // settled.
        for (int k = 0; k < numVisibleCells; k++) {
            EpgCell cell = visibleCells.get(k);
            cell.layoutContent(lastScrollX, lastScrollY, contentHeight, contentHeight);
        }
    }

    /**
     * invalidate schedules onDraw, which runs layoutCells and advances any fling, so this is how
     * gesture handlers trigger relayout.
     */
    public void refreshLayout() {
        invalidate();
        requestLayout();
    }

    /**
     * Empty hook, called when a vertical drag is clamped at the bottom of the content.
     */
    protected void onScrollLimit() {
    }

    protected EpgCell prependCell(EpgCell cell) {
        if (cell.getParent() == null) {
            cellContainer.addView(cell);
        }
        // Inserted at the front so visibleCells keeps top-to-bottom order.
        visibleCells.add(0, cell);
        cell.setVisibility(View.VISIBLE);
        return cell;
    }

    @Override
    public void dealloc() {
        // The cell lists become null here, so layoutCells, getFirstCell and touch handling would
        // dereference null if called afterwards.
        super.dealloc();
        scroller = null;
        gestureDetector = null;
        dataArray = null;
        visibleCells.clear();
        visibleCells = null;
        cellFrames.clear();
        cellFrames = null;
        recycledCells.clear();
        recycledCells = null;
        cellClass = null;
        listener = null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    protected EpgCell getFirstCell() {
        if (visibleCells.size() > 0) {
            return visibleCells.get(0);
        }
        return null;
    }

    protected int getHeaderXOffset() {
        return 0;
    }

    protected EpgCell getLastCell() {
        if (visibleCells.size() > 0) {
            return visibleCells.get(visibleCells.size() - 1);
        }
        return null;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        listener = null;
        contentInsets = new Rect(0, 0, 0, 0);
        visibleCells = new ArrayList<EpgCell>();
        recycledCells = new ArrayList<EpgCell>();
        cellFrames = new ArrayList<Rect>();
        gestureDetector = new GestureDetector(context, new EpgGestureHandler());
        scroller = new Scroller(context);
        scroller.setFriction(0.2f);
        // Fixed row height of 65dp used for every frame and for the layout bands.
        cellHeight = dpToPx(65);
        cellClass = EpgCell.class;
        setLayoutFrame(0, 0, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        cellContainer = new FrameLayout(context);
        addView(cellContainer);
        cellContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // ViewGroups skip onDraw by default; turning that off is what lets onDraw drive
        // layoutCells and fling animation.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.e(TAG, "onDraw, EPG");
        // Layout runs on every draw, so scrolling by any path updates which rows are attached.
        layoutCells();
        // While a fling is active, scrollTo invalidates the view, which causes another onDraw,
        // continuing the animation until computeScrollOffset returns false.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        refreshLayout();
        // A new height changes the visible band, so cells are recomputed at once.
        layoutCells();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Replaces the data, frames and container height together so frames, data and layout stay
     * index-aligned.
     */
    public void setDataSource(JSONArray array) {
        dataArray = copyDataArray(array);
        computeCellFrames();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)cellContainer.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, contentHeight);
        }
        params.height = contentHeight;
        cellContainer.setLayoutParams(params);
        // Clamps scroll for shorter content: contentHeight 1950, height 1000 and scrollY 1200 give
        // 950; content shorter than the view gives max(0, negative) = 0.
        if (getScrollY() > contentHeight - getHeight()) {
            setScrollY(Math.max(0, contentHeight - getHeight()));
        }
        reloadCells();
    }

    private class EpgGestureHandler extends GestureDetector.SimpleOnGestureListener {
        public EpgGestureHandler() {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // A touch stops a running fling; returning true lets the detector receive the rest of
            // the gesture.
            if (!scroller.isFinished()) {
                scroller.forceFinished(true);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int minScrollX = 0;
            int minScrollY = 0;
            int maxScrollX = getWidth() - contentInsets.right;
            int maxScrollY = getHeight() - contentInsets.bottom;
            int maxX = 0;
            int maxY = 0;
            // Scroll ranges are content size minus visible size, or 0 when content fits;
            // contentHeight 1950 with height 1000 and no bottom inset gives maxY 950.
            if (contentWidth > maxScrollX) {
                maxX = contentWidth - maxScrollX;
            }
            if (contentHeight > maxScrollY) {
                maxY = contentHeight - maxScrollY;
            }
            // Velocities are negated because a downward finger fling must decrease the scroll
            // offset.
            scroller.fling(getScrollX(), getScrollY(), -(int)velocityX, -(int)velocityY, minScrollX, maxX, minScrollY, maxY);
            refreshLayout();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float ratio;
            boolean strictMatch;
            int distX = (int)distanceX;
            int distY = (int)distanceY;
            int curX = getScrollX();
            int curY = getScrollY();
            // Deltas are first clamped so the scroll position never goes below zero on either
            // axis.
            if (curX + distX < 0) {
                distX = 0 - curX;
            }
            if (curY + distY < 0) {
                distY = 0 - curY;
            }
            int maxScrollX = getWidth() - contentInsets.right;
            if (distX != 0) {
                ratio = Math.abs((float)distY / distX);
            } else {
                ratio = 0;
            }
            // When both deltas are non-zero the gesture locks to its dominant axis: dx 10, dy 30
            // gives ratio 3, so only vertical scrolling applies; if either delta is zero, both
            // axes may move.
            if (distX == 0 || distY == 0) {
                strictMatch = true;
            } else {
                strictMatch = false;
            }
            if (contentWidth > maxScrollX && (strictMatch || ratio <= 1)) {
                if (curX + distX > contentWidth - maxScrollX) {
                    distX = contentWidth - curX - maxScrollX;
                }
            } else {
                distX = 0;
            }
            int maxScrollY = getHeight() - contentInsets.bottom;
            if (contentHeight > maxScrollY && (strictMatch || ratio > 1)) {
                // Clamps at the bottom: contentHeight 1950, height 1000, curY 940 and dy 30 would
                // reach 970, so dy becomes 10 and onScrollLimit fires.
                if (curY + distY > contentHeight - maxScrollY) {
                    distY = contentHeight - curY - maxScrollY;
                    onScrollLimit();
                }
            } else {
                distY = 0;
            }
            scrollBy(distX, distY);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            float x = e.getX();
            float y = e.getY();
            // Converts view coordinates to content coordinates; y 100 at scrollY 500 gives 600,
            // which falls in row 3 at a 195px row height.
            int tapX = (int)x + getScrollX() - getHeaderXOffset();
            int tapY = (int)y + getScrollY();
            onCellTapped(tapX, tapY);
            return true;
        }
    }
}

/*
 * A horizontally scrolling row of content cells below a title label, filled from a JSON array.
 * init creates the title and a RecyclerView with a horizontal LinearLayoutManager and a
 * ContentAdapter, then lays both out. setDataArray swaps the adapter's array on the UI thread,
 * refreshes the row and scrolls back to the start. A tap on a cell reaches itemClickListener with
 * the JSONObject that cell holds. Cell size comes from ContentCell.calculateCellSize applied to
 * 90% of the screen height minus the top and bottom bar heights, and is cached after the first
 * positive result.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.universe.ContentCell;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import config.Theme;

public class ContentRowView extends UIComponent {

    private LinearLayoutManager layoutManager;
    private FormLabel titleView;
    private RecyclerView recyclerView;
    private ContentAdapter adapter;
    /**
     * Cached cell dimensions in pixels; zero means not yet computed, so the getters keep
     * recomputing until they get a positive value to store.
     */
    private int cachedWidth;
    private int cachedHeight;
    /**
     * Size handed out by getCellSize; it stays null until first requested or set, and is then
     * reused as is.
     */
    private Point cellSize;

    public interface ItemClickListener {
        void onItemClick(JSONObject itemData);
    }
    /**
     * Receives the data of a tapped cell; while it is null, taps are ignored.
     */
    public ItemClickListener itemClickListener;


    public ContentRowView(@NonNull Context context) {
        super(context);
    }


    /**
     * Built from getFrameWidth and getFrameHeight on the first call only, so later changes reach
     * it only if setCellSize replaces it.
     */
    public Point getCellSize() {
        if (cellSize ==null) {
            cellSize = new Point(getFrameWidth(),getFrameHeight());
        }

        return cellSize;
    }

    public void layoutContentRow() {

        // The title takes a fixed 25dp strip at the top, and the list gets a top margin of the
        // same amount so the two do not overlap.
        int titleHeight = dpToPx(25);

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, titleHeight);
        titleView.setLayoutParams(frameParams);

        frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
         frameParams.setMargins(0,titleHeight,0,0);
        recyclerView.setLayoutParams(frameParams);

    }
    public void setTitle(String name) {
        titleView.setText(name);

    }

    @Override
    public int getFrameHeight() {
        // Only a positive value is treated as cached, so a computed height of zero is worked out
        // again on every call.
        if (cachedHeight>0) {
            return cachedHeight;
        }
        // Available height is 90% of the screen height minus the bar heights in pixels; for
        // example, a 2000px screen with bars totalling 200px gives 1800 - 200 = 1600px, which
        // calculateCellSize turns into a cell size using the tablet flag and the cell aspect in
        // pixels.
        int height = (int) (getScreenHeight(false) * 0.90 )- dpToPx(Theme.topBarHeight+ Theme.bottomBarHeight);
        cachedHeight = ContentCell.calculateCellSize(height, isTablet(),dpToPx(ContentCell.aspectWidth), dpToPx(ContentCell.aspectHeight)).y;
        return cachedHeight;
    }

    @Override
    public int getFrameWidth() {
        if (cachedWidth>0) {
            return cachedWidth;
        }
        // Uses the same input as getFrameHeight but keeps only the x component of the computed
        // cell size.
        int height = (int) (getScreenHeight(false) * 0.90 )- dpToPx(Theme.topBarHeight+ Theme.bottomBarHeight);
        cachedWidth = ContentCell.calculateCellSize(height, isTablet(),dpToPx(ContentCell.aspectWidth), dpToPx(ContentCell.aspectHeight)).x;
        return cachedWidth;
    }


    public void setCellSize(Point point) {
        cellSize = point;
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        titleView = new FormLabel(context);
        addView(titleView);
        applyFont(titleView.getLabel(), 0, 15, Color.WHITE);
        adapter = new ContentAdapter();

        // Horizontal orientation makes the row scroll sideways instead of stacking cells.
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);

        recyclerView = new RecyclerView(context);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
      addView(recyclerView);
      recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
          @Override
          public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
              super.onScrollStateChanged(recyclerView, newState);
          }

          @Override
          public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
              super.onScrolled(recyclerView, dx, dy);
          }
      });


        // ItemTouchDetector turns touches into click and long-press callbacks with the touched
        // child view and its position; long presses do nothing here.
        recyclerView.addOnItemTouchListener(new ItemTouchDetector(context, recyclerView,  new ItemTouchDetector.ItemListener() {
            @Override
            public void onItemLongPress(View itemView, int position) {

            }

            @Override
            public void onItemClick(View itemView, int position) {
                // Every item view is a ContentCellView made by the adapter, so the cast holds, and
                // the cell's own data from getData is forwarded rather than read from the array by
                // position.
                UIComponent cellView = (UIComponent) itemView;
                if (itemClickListener!=null) {
                    itemClickListener.onItemClick(cellView.getData());
                }
            }
        }));
        // Runs only after both children exist, because layoutContentRow sets their layout params.
        layoutContentRow();

    }


    /**
     * The array reference is stored as given, not copied, so later edits by the caller show on the
     * next bind.
     */
    public void setDataArray(JSONArray allItemsData) {

        // The adapter is changed only inside runOnUiThread, and notifyDataSetChanged rebinds the
        // visible cells before the row is scrolled back to position 0 for the new content.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.data = allItemsData;
                adapter.notifyDataSetChanged();
                layoutContentRow();
                recyclerView.scrollToPosition(0);
            }
        });


    }

    /**
     * Cell used for every item; the theme background is set in init and set again after
     * super.setData, so it is the colour left after each bind.
     */
    public class ContentCellView extends ContentCell {

        public ContentCellView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
             cellContainer.setBackgroundColor(Theme.colors.cellBackground);

        }

        @Override
        public void setData(JSONObject cellData) {
            super.setData(cellData);
            cellContainer.setBackgroundColor(Theme.colors.cellBackground);

        }
    }

    /**
     * Adapter over a JSONArray; a null array gives zero items.
     */
    public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentViewHolder>   {

        public JSONArray data;

        public class ContentViewHolder extends RecyclerView.ViewHolder {

            ContentCellView cellView;

            /**
             * The cast requires the item view to be a ContentCellView, which onCreateViewHolder
             * always supplies.
             */
            public ContentViewHolder(View itemView) {
                super(itemView);

                cellView = (ContentCellView)itemView;

            }
        }

        @Override
        public ContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            ContentCellView cellView = new ContentCellView(getContext());
            return new ContentViewHolder(cellView);
        }

        @Override
        public void onBindViewHolder(ContentAdapter.ContentViewHolder holder, int position) {
            // optJSONObject returns null for an entry that is not an object, and that null is
            // passed on to setData.
            JSONObject cellData = data.optJSONObject(position);
            int viewType = getItemViewType(position);
            boolean b = isTablet();
          // Pins cellSize to its lazily computed value before the cell is filled.
          setCellSize(getCellSize());
            holder.cellView.setData(cellData);
        }

        @Override
        public int getItemCount() {
            if (data!=null) {
                return data.length();
            }
            return 0;
        }

        /**
         * Returns 0 for channels, live events and programs as judged by ContentModel, and 1 for
         * everything else, including non-object entries; onCreateViewHolder builds the same cell
         * class for both types.
         */
        @Override
        public int getItemViewType(int i) {
            JSONObject contentItemData = data.optJSONObject(i);
            if (contentItemData!=null) {
                ContentModel model = new ContentModel();
                model.content = contentItemData;
                if (model.isChannel() || model.isLiveEvent() || model.isProgram()) {
                    return 0;
                }
            }
            return 1;
        }
    }



}

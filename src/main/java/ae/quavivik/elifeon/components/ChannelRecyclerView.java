/*
 * Shows an editable vertical list of channel entries held as JSON objects, where a long press
 * drags a row to reorder it and a swipe toward the start edge deletes it. setDataSource fills one
 * list that the outer view and ChannelAdapter share by reference, so the swaps and removals the
 * adapter makes are what getDataArray and getItemsCount later report. SwipeCallback turns touch
 * gestures into ItemMoveListener calls on the adapter and resets row backgrounds to transparent
 * when a drag or swipe ends. After each removal the optional OnDeleteListener receives the index
 * the row had.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ae.quavivik.elifeon.R;
import ae.quavivik.elifeon.views.common.OptionItemView;

public class ChannelRecyclerView extends RecyclerView {
    private ChannelAdapter adapter;
    /**
     * Null until setDataSource runs; getDataArray and getItemsCount treat null as an empty list.
     */
    private List<JSONObject> items;
    private OnDeleteListener deleteListener;

    public ChannelRecyclerView(Context context) {
        super(context);
        setup(context);
    }

    private void setup(Context context) {
        adapter = new ChannelAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        setLayoutManager(layoutManager);
        setAdapter(adapter);
        // Tells RecyclerView that adapter changes never change its own size, so item inserts and
        // removals do not force a relayout of the whole view.
        setHasFixedSize(true);
        // The touch helper drives the same adapter instance, so every drag or swipe edits the
        // adapter's list directly.
        SwipeCallback swipeCallback = new SwipeCallback(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(this);
    }

    /**
     * Builds a fresh array in the current list order, so it reflects every drag and swipe made
     * since setDataSource; it is empty if no data was ever set.
     */
    public JSONArray getDataArray() {
        JSONArray array = new JSONArray();
        if (items != null && items.size() > 0) {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                array.put(items.get(i));
            }
        }
        return array;
    }

    public int getItemsCount() {
        int count = 0;
        if (items != null) {
            count = items.size();
        }
        return count;
    }

    /**
     * Always replaces the list, so passing null or an empty array clears the rows.
     */
    public void setDataSource (JSONArray dataArray) {
        items = new ArrayList<>();
        if (dataArray != null && dataArray.length() > 0) {
            int count = dataArray.length();
            for (int i = 0; i < count; i++) {
                // optJSONObject yields null for entries that are not objects, and those are
                // skipped, so [object, "x", object] gives two rows and later indices shift down.
                JSONObject object = dataArray.optJSONObject(i);
                if (object != null) {
                    items.add(object);
                }
            }
        }
        // The adapter gets the same list object, not a copy; this sharing is what lets
        // getDataArray see its edits.
        adapter.items = items;
        adapter.notifyDataSetChanged();
    }

    private class ChannelItemView extends OptionItemView {
        public ChannelItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(60));
            setLayoutParams(params);
        }

        @Override
        public void setData(JSONObject dataObject) {
            super.setData(dataObject);
            // The title is rebuilt only when both keys exist, e.g. channo "12" and name "News"
            // give "12. News"; otherwise the title set by the superclass stays.
            if (dataObject != null && dataObject.has("name") && dataObject.has("channo")) {
                title = dataObject.optString("channo").concat(". ").concat(dataObject.optString("name"));
                titleView.setText(title);
            }
            // These are reset on every bind because rows are reused, so a recycled row never keeps
            // a highlight or hidden icon from an earlier item.
            icon.setImageResource(R.drawable.ic_cross);
            icon.setVisibility(VISIBLE);
            setChecked(true);
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public class ChannelAdapter extends RecyclerView.Adapter<ChannelViewHolder> implements ItemMoveListener {
        private List<JSONObject> items;

        @Override
        public void onItemRemoved(RecyclerView.ViewHolder viewHolder, int position) {
            // The listener is told after removal, so the position it gets is the index the row
            // held before it was deleted.
            items.remove(position);
            notifyItemRemoved(position);
            if (deleteListener != null) {
                deleteListener.onItemDeleted(position);
            }
        }
        
        @Override
        public boolean onItemMoved(int fromPosition, int toPosition) {
            // Moves the item one slot at a time with adjacent swaps so the rows between shift by
            // one; from 1 to 3 swaps (1,2) then (2,3), leaving the moved item at 3 and the old
            // items 2 and 3 at 1 and 2.
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(items, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(items, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            JSONObject dataObject = items.get(position);
            holder.cell.setData(dataObject);
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ChannelItemView cell = new ChannelItemView(getContext());
            return new ChannelViewHolder(cell);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }

    public class ChannelViewHolder extends RecyclerView.ViewHolder {
        ChannelItemView cell;

        public ChannelViewHolder(View cellView) {
            super(cellView);
            // The cast holds because onCreateViewHolder only ever builds ChannelItemView rows.
            this.cell = (ChannelItemView) cellView;
        }
    }

    public class SwipeCallback extends ItemTouchHelper.Callback {
        private final ItemMoveListener editor;
        /**
         * moved and selected remember the last dragged holder between onMove and onSelectedChanged
         * so its background can be reset when the gesture ends.
         */
        private boolean moved;
        private RecyclerView.ViewHolder selected;

        public SwipeCallback(ItemMoveListener editor) {
            this.editor = editor;
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            if (viewHolder != null) {
                ChannelItemView cell = (ChannelItemView) viewHolder.itemView;
                if (cell != null) {
                    cell.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Rows drag vertically only and swipe out only toward the start edge.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            int swipeFlags = ItemTouchHelper.START;
            return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            // The list is reordered on each move step rather than at drop, so the data matches
            // what is on screen throughout the drag.
            editor.onItemMoved(source.getAdapterPosition(), target.getAdapterPosition());
            moved = true;
            selected = source;
            return true;
        }

        @Override
        public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
            super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            // clear becomes true for drag, idle, swipe and also state 4, so nearly every state
            // change resets backgrounds.
            boolean clear = actionState == ItemTouchHelper.ACTION_STATE_DRAG;
            clear = clear || actionState == ItemTouchHelper.ACTION_STATE_IDLE;
            clear = clear || actionState == 4;
            clear = clear || actionState == ItemTouchHelper.ACTION_STATE_SWIPE;
            // When a drag took place, the dragged row is reset and the tracking fields cleared, so
            // the next gesture starts fresh.
            if (clear && moved) {
                if (selected != null) {
                    ChannelItemView cell = (ChannelItemView) selected.itemView;
                    if (cell != null) {
                        cell.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                moved = false;
                selected = null;
            }
            if (clear && viewHolder != null) {
                ChannelItemView cell = (ChannelItemView) viewHolder.itemView;
                if (cell != null) {
                    cell.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            if (viewHolder != null) {
                ChannelItemView cell = (ChannelItemView) viewHolder.itemView;
                if (cell != null) {
                    cell.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            // The adapter position is read after the swipe finishes and passed to onItemRemoved,
            // which removes that row and notifies the delete listener.
            editor.onItemRemoved(viewHolder, viewHolder.getAdapterPosition());
        }
    }

    public interface ItemMoveListener {
        boolean onItemMoved(int src, int dest);
        void onItemRemoved(RecyclerView.ViewHolder viewHolder, int position);
    }

    public interface OnDeleteListener {
        void onItemDeleted(int position);
    }

    /**
     * Sets delegates.
     */
    public void setDeleteDelegate(OnDeleteListener delegate) {
        // May be null; onItemRemoved checks for null before calling it.
        this.deleteListener = delegate;
    }
}

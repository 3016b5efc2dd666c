/*
 * Shows a schedule row as a horizontal RecyclerView of ProgramSlotCell columns, with a coloured
 * title label and a vertical strip of PosterCell logos laid over it. setRowData hops to the UI
 * thread, and bindRow pushes the rows, title key and tap listener into ChannelRowAdapter, then
 * rebuilds the poster strip from the first column's slots. refreshCurrentItem sets the adapter's
 * progressUpdateOnly flag to rebind only the first column's progress, and onBindViewHolder clears
 * that flag after each bind. init creates the title, recycler view, adapter and strip that every
 * other method touches.
 */
package ae.quavivik.elifeon.components.universe.cells;

import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.universe.UniverseScreen;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;

import config.Theme;

import app.api.ImageLoader;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelRowCell extends UIComponent {

    private TextView titleView;
    protected ChannelRowAdapter adapter;
    protected JSONObject data;
    private RecyclerView recyclerView;
    private LinearLayout itemContainer;
    /**
     * bindRow copies this into the adapter each time, so a listener assigned after construction
     * takes effect on the next setRowData.
     */
    public UniverseScreen.ItemTapListener listener;
    private LinearLayoutManager layoutManager;

    public ChannelRowCell(@NonNull Context context) {
        super(context);
    }

    /**
     * A white box with a 60 dp logo centred in it. setData loads a channel logo for entries
     * flagged fakeProgram, looking up their channel through channelService, and otherwise loads
     * the program's own logo.
     */
    public class PosterCell extends UIComponent {

        private ImageView poster;

        public PosterCell(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            poster = new ImageView(context);
            poster.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(poster);

            // Layout the poster
            int dim = dpToPx(60);
            FrameLayout.LayoutParams posterParams = new FrameLayout.LayoutParams(dim, dim);
            posterParams.gravity = Gravity.CENTER;
            poster.setLayoutParams(posterParams);

            setBackgroundColor(Color.WHITE);

            // Layout the root
            FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            setLayoutParams(rootParams);
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            // A null entry only reaches the superclass, and the poster keeps whatever image it
            // already had.
            if (data == null) {
                return;
            }
            if (data.optBoolean("fakeProgram")) {
                String channelid = data.optString("channelid");
                BackendProxy proxy = BackendProxy.getInstance();
                JSONObject channel = proxy.channelService.getChannel(channelid);
                // A channel id that channelService cannot resolve leaves the poster unchanged.
                if (channel != null) {
                    ContentModel model = new ContentModel();
                    model.content = channel;
                    model.loadPosters();
                    ImageLoader.loadChannelImage(model.getLogoUrl(), poster);
                }
                return;
            }
            ContentModel program = new ContentModel();
            program.content = data;
            ImageLoader.loadImage(program.getLogoUrl(), poster);
        }
    }

    /**
     * Each adapter position is one column: rows holds arrays, and position i binds rows[i] as the
     * slot list of one ProgramSlotCell.
     */
    public static class ChannelRowAdapter extends RecyclerView.Adapter<ChannelRowAdapter.RowViewHolder> {

        private JSONArray rows;
        public String titleKey;
        private boolean progressUpdateOnly;
        public UniverseScreen.ItemTapListener listener;
        public boolean liveRow;

        public class RowViewHolder extends RecyclerView.ViewHolder {

            ProgramSlotCell cell;

            public RowViewHolder(@NonNull View itemView) {
                super(itemView);
                // The cast holds because onCreateViewHolder creates only ProgramSlotCell item
                // views.
                cell = (ProgramSlotCell) itemView;
            }
        }

        @Override
        public RowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context ctx = parent.getContext();
            return new RowViewHolder(new ProgramSlotCell(ctx));
        }

        @Override
        public void onBindViewHolder(@NonNull RowViewHolder holder, int position) {
            JSONArray slots = null;
            if (rows != null && position < rows.length()) {
                slots = rows.optJSONArray(position);
            }
            holder.cell.listener = listener;
            String headerTitle = null;
            // Only the on_now row gives its columns headers: column 0 gets none, column 1 gets
            // next, and columns 2 and later get later.
            if (titleKey != null && titleKey.equalsIgnoreCase("on_now")) {
                if (position == 1) {
                    headerTitle = "next";
                } else if (position > 1) {
                    headerTitle = "later";
                }
            }
            // The flag goes to the cell and is then cleared, so a progress-only refresh affects
            // just the next bind; later binds, such as columns scrolling into view, rebuild fully.
            holder.cell.setProgressUpdateOnly(progressUpdateOnly);
            holder.cell.bindData(slots, headerTitle);
            setProgressUpdateOnly(false);
        }

        @Override
        public int getItemCount() {
            int count = 0;
            if (rows != null) {
                count = rows.length();
            }
            return count;
        }

        public void setProgressUpdateOnly(boolean progressUpdateOnly) {
            this.progressUpdateOnly = progressUpdateOnly;
        }
    }

    /**
     * Must run on the UI thread, which setRowData ensures.
     */
    private void bindRow(String rowId, JSONArray rows, boolean fromAction) {
        adapter.listener = listener;
        if (data == null) {
            data = new JSONObject();
        }
        // A null or empty id blanks the title and makes it INVISIBLE, so it keeps its space in the
        // layout.
        if (rowId == null || rowId.isEmpty()) {
            titleView.setText("");
            titleView.setVisibility(INVISIBLE);
        } else {
            titleView.setText(localize(rowId));
            titleView.setVisibility(VISIBLE);
            // Each known id sets the title colour and whether the adapter treats the row as live;
            // any other id keeps the previous colour and liveRow value.
            switch (rowId) {
                case "catch_up":
                    titleView.setBackgroundColor(Theme.Colors.catchUp);
                    adapter.liveRow = false;
                    break;
                case "on_now":
                    titleView.setBackgroundColor(Theme.Colors.onNow);
                    adapter.liveRow = true;
                    break;
                case "next":
                    // On tablets the next row is titled with the localized later text instead.
                    if (isTablet()) {
                        titleView.setText(localize("later"));
                    }
                    titleView.setBackgroundColor(Theme.Colors.upcoming);
                    adapter.liveRow = true;
                    break;
            }
        }
        adapter.titleKey = rowId;
        adapter.rows = rows;
        // Cleared before notifyDataSetChanged so that a pending progress-only refresh cannot turn
        // this full rebind into a partial one.
        adapter.setProgressUpdateOnly(false);
        adapter.notifyDataSetChanged();
        // The poster strip is rebuilt from scratch on every bind.
        itemContainer.removeAllViews();
        // Nested scrolling is on only when there are at least two columns.
        if (rows == null || rows.length() == 0 || rows.length() == 1) {
            recyclerView.setNestedScrollingEnabled(false);
        } else {
            recyclerView.setNestedScrollingEnabled(true);
        }

        if (rows != null && rows.length() > 0) {
            JSONArray slots = rows.optJSONArray(0);
            if (slots != null) {
                int count = slots.length();
                new ContentModel();
                for (int i=0; i<count; i++) {
                    JSONObject programData = slots.optJSONObject(i);
                    PosterCell poster = new PosterCell(getContext());
                    LinearLayout.LayoutParams posterParams;
                    int msize = dpToPx(200);
                    // Poster height comes from a 200 dp block: at density 1, (200 - 2*3 - 35)/2 =
                    // 79 px. The first poster is 3 dp shorter (76 px), and every later one gets a
                    // 6 dp gap above it.
                    int height = ((msize - dpToPx(3)*2 - dpToPx(35))/2);
                    posterParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
                    if (i > 0) {
                        posterParams.topMargin = dpToPx(6);
                    } else if (i == 0) {
                        posterParams.height = height - dpToPx(3);
                    }
                    poster.setLayoutParams(posterParams);
                    poster.setData(programData);
                    itemContainer.addView(poster);
                }
            }
        }
        // After a user action on a tablet, the list jumps to its last column.
        if (fromAction && rows != null && rows.length() > 0 && isTablet()) {
            recyclerView.scrollToPosition(rows.length() - 1);
        }
    }

    private void layoutViews() {
        FrameLayout.LayoutParams params;

        // Layout the title view
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int sidePadding = dpToPx(5);
        int topPad = sidePadding;
        titleView.setPadding(sidePadding, topPad, sidePadding, sidePadding);
        titleView.setLayoutParams(params);

        // Layout the recycler view
        int headerHeight = dpToPx(35);
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutParams(params);

        // Layout the item container
        int msize = dpToPx(200);
        // The strip is twice the poster height and half as wide, which at density 1 gives 158 px
        // by 79 px. It starts 35 dp down so that it clears the title area.
        int iheight = ((msize - dpToPx(3)*2 - dpToPx(35))/2) * 2;
        int width = iheight/2;
        params = new FrameLayout.LayoutParams(width, iheight);
        params.setMargins(0, headerHeight, 0, 0);
        itemContainer.setLayoutParams(params);
    }

    public void setRowData(JSONArray rows, String rowId, boolean fromAction) {
        runOnUiThread(() -> { ChannelRowCell.this.bindRow(rowId, rows, fromAction); });
    }

    /**
     * Rebinds only the first column with progressUpdateOnly set, so its ProgramSlotCell updates
     * the progress of existing cells without rebuilding them; with no adapter or no rows nothing
     * happens.
     */
    public void refreshCurrentItem() {
        if (adapter == null) {
            return;
        }
        if (adapter == null ||
                adapter.rows == null ||
                adapter.rows.length() == 0) {
            return;
        }
        adapter.setProgressUpdateOnly(true);
        adapter.notifyItemChanged(0, false);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        titleView = new TextView(context);
        applyFont(titleView, 3, 12, Color.WHITE);
        titleView.setBackgroundColor(Theme.Colors.onNow);
        addView(titleView);

        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ChannelRowAdapter();
        // Change animations are turned off so that notifyItemChanged refreshes rebind the column
        // in place without a cross-fade.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        adapter.listener = listener;
        recyclerView.setAdapter(adapter);
        addView(recyclerView);

        itemContainer = new LinearLayout(context);
        itemContainer.setOrientation(LinearLayout.VERTICAL);
        addView(itemContainer);

        layoutViews();
    }
}

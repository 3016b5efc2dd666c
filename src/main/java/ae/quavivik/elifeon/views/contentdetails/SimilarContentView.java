/*
 * Lists content similar to the current item in a vertical RecyclerView under a gray header, using
 * loading from BaseSimilarContentView. onDataLoaded swaps the adapter's array on the UI thread,
 * and scrolling to the end of the list calls loadMore. Tapping an item may pop this component,
 * stops playback when the item is authorized, and then publishes a RENDER_CONTENT_DETAILS event
 * carrying that item's JSON. headerContainer, titleView, contentView and loaded are inherited
 * fields that are assigned or read here.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.backend.managers.AuthorizationManager;
import ae.quavivik.elifeon.components.ETLineView;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.multiRoom.DeviceRegistry;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.views.common.ContentItemView;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.backend.BackendProxy;
import app.reminder.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;

public class SimilarContentView extends BaseSimilarContentView
{
    private RecyclerView recyclerView;
    private ContentAdapter adapter;
    private LinearLayoutManager layoutManager;

    public SimilarContentView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onDataLoaded(final JSONArray items) {
        // The base class handles the data first. RecyclerView adapters must be changed on the main
        // thread, so the swap is posted there, and the array is replaced rather than appended to.
        super.onDataLoaded(items);
        runOnUiThread(new Runnable() { public void run() {
            adapter.items = items;
            adapter.notifyDataSetChanged();
        } });
    }

    @Override
    protected void init(final Context context)
    {
        super.init(context);
        headerContainer = new ETLineView(context);
        titleView = new FormLabel(context);

        recyclerView = new RecyclerView(context);
        adapter = new ContentAdapter();
        recyclerView.setAdapter(adapter);

        FrameLayout.LayoutParams layoutParams;
        // The header sits 50dp from the top and is 50dp high, so the list starts at 100dp, just
        // under it, and leaves 56dp free at the bottom.
        int marginTop = dpToPx(50);
        int marginBottom = dpToPx(56);
        int height = dpToPx(50);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
        layoutParams.setMargins(dpToPx(15), marginTop, dpToPx(15), 0);
        headerContainer.setLayoutParams(layoutParams);

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        titleView.setTextColor(Color.GRAY);
        titleView.setLayoutParams(layoutParams);
        titleView.setText(localize("similar_capital"));

        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dpToPx(15), (marginTop + height), dpToPx(15), marginBottom);
        recyclerView.setLayoutParams(layoutParams);

        headerContainer.addView(titleView);
        addView(headerContainer);
        addView(recyclerView);
        // Gives the base class access to the list through its inherited contentView field.
        contentView = recyclerView;

        recyclerView.addOnItemTouchListener(new ItemTouchDetector(context, recyclerView,
            new ItemTouchDetector.ItemListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                // The cast holds because onCreateViewHolder only ever creates ContentItemView
                // rows.
                ContentItemView itemView = (ContentItemView)view;
                JSONObject data = itemView.getData();
                ContentModel content = new ContentModel();
                content.content = data;
                DeviceRegistry registry = DeviceRegistry.getInstance();
                // When devices are registered, taps on upcoming items are ignored entirely:
                // nothing is popped and no event is sent.
                if(registry.hasDevices() && content.isUpcoming()) return;

                if(loaded) popComponent(true);
                if(data != null)
                {
                    AuthorizationManager authorizationManager = BackendProxy.getInstance().authorizationManager;
                    AuthorizationManager.AuthorizationType type = authorizationManager.getAuthorizationType(data);
                    // Only these three authorization types stop the current playback; any other
                    // type leaves it running before the details event.
                    if(
                        type == AuthorizationManager.AuthorizationType.AUTHORIZED ||
                        type == AuthorizationManager.AuthorizationType.IGNORE ||
                        type == AuthorizationManager.AuthorizationType.WATCH_AND_BUY_SUPPORT
                    ) {
                        PlaybackView.getInstance().stopAndReset();
                    }
                }

                // Sent even when data is null, in which case the authorization check above was
                // skipped.
                EventBus.publishWithData("RENDER_CONTENT_DETAILS", data);
            }

            @Override
            public void onItemLongPress(View view, int position) {

            }
        }));

        // Loads more items once the end of the list becomes visible
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                // Loads more when the last visible position reaches the item count. For example,
                // with the first visible item at 12, 8 rows on screen and 20 items, 12 + 8 >= 20
                // triggers loadMore. It can fire on each onScrolled call while the end stays
                // visible, including when a list shorter than the screen reports a layout change.
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                if((pastVisibleItems + visibleItemCount) >= totalItemCount) loadMore();
            }
        });
    }

    public class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ContentViewHolder>
    {
        /**
         * Replaced wholesale by onDataLoaded; getItemCount still treats null as empty.
         */
        public JSONArray items;

        {
            items = new JSONArray();
        }

        @Override
        public void onBindViewHolder(@NonNull ContentViewHolder holder, int position) {
            // optJSONObject yields null for a missing or non-object entry, and that null is passed
            // on to the row view.
            JSONObject object = items.optJSONObject(position);
            holder.contentView.setData(object);
        }

        @NonNull
        @Override
        public ContentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            ContentItemView itemView = new ContentItemView(parent.getContext());
            return new ContentViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            if(items != null) return items.length();
            return 0;
        }

        public class ContentViewHolder extends RecyclerView.ViewHolder
        {
            ContentItemView contentView;

            public ContentViewHolder(@NonNull View itemView) {
                super(itemView);
                // The cast holds because every holder is built from the ContentItemView created in
                // onCreateViewHolder.
                contentView = (ContentItemView)itemView;
            }
        }
    }
}

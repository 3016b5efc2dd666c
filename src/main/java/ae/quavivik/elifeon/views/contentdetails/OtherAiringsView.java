/*
 * Shows a header and a fixed-height vertical list of at most five other airings of a content item,
 * each drawn as a compact ContentCardView. init builds the header, the RecyclerView with its
 * adapter and a vertical LinearLayoutManager, and then calls applyDirection, which sets the header
 * side, the list height and maxItems. setDataArray trims the incoming array to maxItems and hands
 * it to the adapter, which binds one JSON object per card. Tapping a card publishes that card's
 * JSON on the EventBus as RENDER_CONTENT_DETAILS.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.components.ETLineView;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.reminder.EventBus;
import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OtherAiringsView extends ETLineView {
    private RecyclerView airingsList;
    private AiringsAdapter airingsAdapter;
    private LinearLayoutManager layoutManager;

    private LinearLayout container;
    private FrameLayout.LayoutParams listParams;
    /**
     * Set only in applyDirection, which init calls. Until then it is 0 and setDataArray would trim
     * any non-empty array to nothing.
     */
    private int maxItems;
    private int itemHeight;
    private FormLabel headerView;

    /**
     * Binds each JSON object in airings to a ContentCardView row; the row count is the array's
     * length.
     */
    public class AiringsAdapter extends RecyclerView.Adapter<AiringsAdapter.AiringViewHolder> {
        public class AiringViewHolder extends RecyclerView.ViewHolder {
            ContentCardView card;

            public AiringViewHolder(View container) {
                super(container);

                // This cast holds because onCreateViewHolder only ever passes a ContentCardView.
                card = (ContentCardView) container;
            }
        }

        /**
         * Replaced wholesale by setDataArray, which then calls notifyDataSetChanged.
         */
        public JSONArray airings;

        public AiringsAdapter() {
            airings = new JSONArray();
        }

        @Override
        public void onBindViewHolder(AiringViewHolder holder, int position) {
            try {
                JSONObject airing = airings.getJSONObject(position);
                holder.card.setData(airing);
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public AiringViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            ContentCardView view = new ContentCardView(context);
            AiringViewHolder viewHolder = new AiringViewHolder(view);
            // Gives each row the compact 55dp layout, which matches itemHeight, so maxItems rows
            // fill the list exactly.
            view.layoutPoster();

            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return airings.length();
        }
    }

    public OtherAiringsView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        airingsList = new RecyclerView(context);
        airingsAdapter = new AiringsAdapter();
        headerView = new FormLabel(context);
        container = new LinearLayout(context);

        airingsList.setAdapter(airingsAdapter);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        airingsList.setLayoutManager(layoutManager);

        container.setOrientation(LinearLayout.VERTICAL);

        airingsList.stopScroll();
        // Runs before the header and list are added to the container. Their layout params are
        // already set when they join it, and maxItems is set here.
        applyDirection(isArabic());

        container.addView(headerView);
        container.addView(airingsList);

        addView(container);

        // Long presses are ignored; only a tap opens details.
        airingsList.addOnItemTouchListener(new ItemTouchDetector(context, airingsList, new ItemTouchDetector.ItemListener() {
            @Override
            public void onItemLongPress(View childView, int position) {

            }

            @Override
            public void onItemClick(View view, int position) {
                // The tapped child is the card itself, so its bound JSON comes from getData().
                ContentCardView itemView = (ContentCardView) view;
                Logger.debug("sender", "Broadcasting message");

                JSONObject content = itemView.getData();
                ContentModel contentModel = new ContentModel();
                contentModel.content = content;
                contentModel.prepare();

                // Publishes the card's raw JSON, not the prepared model, under this event name.
                EventBus.publishWithData("RENDER_CONTENT_DETAILS", content);
            }
        }));
    }

    public void applyDirection(boolean reverse) {
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(30));
        headerParams.gravity = reverse ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL;
        headerView.setLayoutParams(headerParams);
        headerView.setText(localize("other_airings"));
        headerView.setLabelFont(3, 12, Color.GRAY);


        maxItems = 5;
        itemHeight = 55;

        // The list height is fixed at five 55dp rows, plus a 15dp top margin. If dpToPx(55) is
        // 110, the list is 550px high however many airings are bound.
        int h = dpToPx(itemHeight) * maxItems;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
        params.setMargins(0, dpToPx(15), 0, 0);
        airingsList.setLayoutParams(params);

        listParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setLayoutParams(listParams);
    }

    public void setDataArray(JSONArray data) {
        JSONArray filter = data;

        // Longer arrays are cut to their first maxItems entries. For example, 8 airings become
        // entries 0 to 4.
        if (data.length() > maxItems) {
            JSONArray newFilter = new JSONArray();

            for (int c = 0; c < maxItems; c++) {
                try {
                    JSONObject object = data.getJSONObject(c);
                    newFilter.put(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            filter = newFilter;
        }

        // When no trimming happened, the adapter reads the caller's own array object.
        airingsAdapter.airings = filter;
        airingsAdapter.notifyDataSetChanged();
    }
}

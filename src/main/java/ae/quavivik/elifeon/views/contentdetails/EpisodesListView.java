/*
 * Lists up to four episodes or seasons under a heading, with an arrow button beside it.
 * applyDirection mirrors the heading and arrow for Arabic, and init calls it once the views exist.
 * setDataArray picks the heading from the first item, trims the data to four entries and sizes the
 * list to fit them. Tapping an entry stops playback and publishes "RENDER_CONTENT_DETAILS" with
 * that entry's data.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.ETLineView;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.player.PlaybackView;

import app.reminder.EventBus;
import app.util.Logger;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.phone.elife.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodesListView extends ETLineView {
    public IconButton arrowView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private EpisodeAdapter adapter;
    private FormLabel headerText;
    private ImageView imageView;

    public EpisodesListView(@NonNull Context context) {
        super(context);
    }

    /**
     * Both header and arrow are 30dp tall. In Arabic the header sits right with a 10dp right
     * margin and the arrow sits left. Otherwise the sides swap, and tablets get a 10dp right
     * margin on the arrow.
     */
    public void applyDirection(boolean isArabic) {
        headerText.setLabelFont(3, 12, Color.GRAY);
        int buttonHeight = dpToPx(30);
        FrameLayout.LayoutParams headerLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, buttonHeight);
        FrameLayout.LayoutParams arrowLp = new FrameLayout.LayoutParams(dpToPx(100), buttonHeight);
        if (isArabic) {
            headerLp.setMargins(0, 0, dpToPx(10), 0);
            headerLp.gravity = Gravity.RIGHT;
            arrowLp.gravity = Gravity.LEFT;
            arrowView.setImageDrawable(R.drawable.arrow_left);
        } else {
            headerLp.gravity = Gravity.LEFT;
            arrowLp.gravity = Gravity.RIGHT;
            if (isTablet()) { arrowLp.setMargins(0, 0, dpToPx(10), 0); }
            arrowView.setImageDrawable(R.drawable.arrow_right);
        }
        headerText.setLayoutParams(headerLp);
        arrowView.setLayoutParams(arrowLp);
        // The 14dp icon is centered vertically and pushed to the same side as the arrow's gravity,
        // so it sits at the outer edge of the 100dp button.
        arrowView.setIconLayout(dpToPx(14), dpToPx(14), Gravity.CENTER_VERTICAL | arrowLp.gravity);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        headerText = new FormLabel(context);
        imageView = new ImageView(context);
        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        arrowView = new IconButton(context);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new EpisodeAdapter();
        showBottomLine = false;
        headerText.setText(localize("episodes"));
        // Must run after headerText and arrowView are created, since it sets their layout params
        // and the arrow drawable.
        applyDirection(isArabic());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new ItemTouchDetector(context, recyclerView,
                new ItemTouchDetector.ItemListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The cast relies on onCreateViewHolder building every row as a
                        // ContentCardView.
                        UIComponent holder = (ContentCardView) view;
                        Logger.debug("sender", "Broadcasting message");
                        // Playback is stopped before the event is published, so the details screen
                        // for the tapped item is not shown over media still playing.
                        PlaybackView.getInstance().stopAndReset();
                        EventBus.publishWithData("RENDER_CONTENT_DETAILS", holder.getData());
                    }

                    @Override public void onItemLongPress(View view, int position) {
                    }
                }));

        addView(headerText);
        addView(arrowView);
        addView(recyclerView);
    }

    public void setDataArray(JSONArray data) {
        if (data != null && data.length() > 0) {
            JSONObject firstItem = data.optJSONObject(0);
            // Only the first item is checked: if it is a season or series, the heading reads
            // "seasons", otherwise "episodes".
            boolean isSeasonData = ContentModel.isSeasonItem(firstItem) || ContentModel.isSeriesItem(firstItem);
            if (isSeasonData) {
                headerText.setText(localize("seasons"));
            } else {
                headerText.setText(localize("episodes"));
            }

            // Keep at most the first four items
            if (data.length() > 4) {
                JSONArray mData = new JSONArray();
                // If an entry cannot be read as an object it is skipped, so the trimmed array can
                // hold fewer than four items.
                for (int i = 0; i < 4; i++) {
                    try {
                        mData.put(data.getJSONObject(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                data = mData;
            }
            adapter.items = data;
            adapter.notifyDataSetChanged();
            // Each row is given 60dp, so four items make a 240dp list. The list is placed 35dp
            // from the top to sit below the 30dp header.
            int height = data.length() * dpToPx(60 );
            int topM = dpToPx(35);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
            lp.setMargins(0, topM, 0, 0);
            recyclerView.setLayoutParams(lp);
        } else {
            // Null or empty data hides the whole view, header and arrow included.
            setVisibility(GONE);
        }
    }

    public class EpisodeAdapter extends RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder> {

        /**
         * Starts empty so getItemCount returns 0 before setDataArray runs.
         */
        public JSONArray items = new JSONArray();

        @Override
        public void onBindViewHolder(@NonNull EpisodeAdapter.EpisodeViewHolder holder, int position) {
            try {
                JSONObject data = items.getJSONObject(position);
                holder.view.setData(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public EpisodeAdapter.EpisodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ContentCardView viewHolder = new ContentCardView(parent.getContext());
            EpisodeAdapter.EpisodeViewHolder holder = new EpisodeAdapter.EpisodeViewHolder(viewHolder);

            // Rows are switched to right-to-left layout when created, so the choice follows the
            // language at creation time.
            if (isArabic()) {
                viewHolder.setRtlLayout();
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            return items.length();
        }

        public class EpisodeViewHolder extends RecyclerView.ViewHolder {
            ContentCardView view;

            public EpisodeViewHolder(View itemView) {
                super(itemView);
                view = (ContentCardView) itemView;
            }
        }
    }
}

/*
 * Reworks the inherited VideoPackDetailView into one 60dp top bar, with title and subtitle labels,
 * the package header and the button container, placed above a horizontal list. The list shows
 * channel items two per column. init lets the superclass create its views, adds its own, lays them
 * out, then detaches the inherited views and re-adds them in this arrangement. setDataSource runs
 * on the UI thread and gives the array to PairAdapter, which groups the items into pairs for
 * ContentRowView. Loaded and empty package callbacks update the labels, and the package picker
 * opens as a popover anchored to the header.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.JsonUtils;

public class SubscriptionGridView extends VideoPackDetailView {

    private FrameLayout container;
    private LinearLayout labelsRow;
    private FormLabel titleLabel;
    private FormLabel subtitleLabel;
    private PairAdapter pairAdapter;
    private PopupFactory.PopOverView popOver;

    public SubscriptionGridView(@NonNull Context context) {
        super(context);
    }

    private void layoutViews() {
        // The bar has 12dp margins above and below, and the header is inset 36dp (spacing * 3).
        // The list's top margin is 60 + 36 = 96dp, so it starts below the 84dp taken by the bar
        // and its margins.
        int spacing = dpToPx(12);
        int height = dpToPx(60);
        FrameLayout.LayoutParams containerFrame = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, height);
        containerFrame.setMargins(0, spacing, 0, spacing);
        container.setLayoutParams(containerFrame);

        FrameLayout.LayoutParams labelsFrame = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        labelsFrame.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        labelsFrame.setMargins(spacing, 0, 0, 0);
        labelsRow.setGravity(Gravity.CENTER_VERTICAL);
        labelsRow.setLayoutParams(labelsFrame);

        FrameLayout.LayoutParams headerFrame = new FrameLayout.LayoutParams(
            dpToPx(200), dpToPx(50));
        headerFrame.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        headerFrame.setMargins(spacing * 3, 0, 0, 0);
        header.setLayoutParams(headerFrame);

        FrameLayout.LayoutParams labelFrame = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        labelFrame.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        titleLabel.setLayoutParams(labelFrame);
        subtitleLabel.setLayoutParams(labelFrame);
        titleLabel.setTextColor(Color.WHITE);
        subtitleLabel.setTextColor(Color.GRAY);
        // The labels start invisible and appear only when setLabels gets some text.
        labelsRow.setVisibility(View.INVISIBLE);

        FrameLayout.LayoutParams buttonFrame = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, height);
        buttonFrame.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        buttonFrame.setMargins(0, 0, spacing, 0);
        buttonContainer.setLayoutParams(buttonFrame);

        FrameLayout.LayoutParams listFrame = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        listFrame.setMargins(spacing, height + (spacing * 3), 0, 0);
        recyclerView.setLayoutParams(listFrame);
    }

    public void setTopLayoutParams(FrameLayout.LayoutParams frame, int topOffset) {
        // Applies the caller's frame to the buy button. It then resets the button container to the
        // same 60dp, right-aligned, 12dp-margin frame that layoutViews uses.
        buyButton.setLayoutParams(frame);
        FrameLayout.LayoutParams buttonFrame = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(60));
        buttonFrame.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        buttonFrame.setMargins(0, 0, dpToPx(12), 0);
        buttonContainer.setLayoutParams(buttonFrame);
    }

    public void setLabels(String titleText, String subtitleText) {
        titleLabel.setText(titleText);
        subtitleLabel.setText(subtitleText);
        // The row hides only when both texts are null or empty; ("Sports", "") stays visible.
        if ((titleText == null || titleText.isEmpty()) &&
            (subtitleText == null || subtitleText.isEmpty())) {
            labelsRow.setVisibility(View.INVISIBLE);
        } else {
            labelsRow.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onChannelListLoaded() {
        super.onChannelListLoaded();
        // Once channels load, the title becomes the content's display name and the subtitle is
        // cleared.
        setLabels(contentModel.getDisplayName(), "");
    }

    @Override
    protected void onNoPackageData() {
        super.onNoPackageData();
        setLabels("", "");
    }

    @Override
    protected void showPackagePicker() {
        getScreenHeight();
        getScreenWidth();
        int pickerY = dpToPx(215);
        // A new popover is created on each call and kept in the field. It points up from the
        // header's centre, with the picker placed 215dp down.
        popOver = PopupFactory.createPopOverView(getContext());
        packagePicker.layoutDoneButton();
        popOver.setAnchor(header,
            PopupFactory.PopOverView.PathType.UP_CENTER);
        popOver.showContent(packagePicker, pickerY,
            packagePicker.getPickerHeight(), packagePicker.getPickerHeight());
        PopupManager.getInstance().show(popOver);
    }

    @Override
    protected void init(Context context) {
        // super.init creates the inherited views, so it must come first. The inherited views are
        // detached after layoutViews and before the addView calls below, because Android refuses
        // to add a view that still has a parent.
        super.init(context);

        container = new FrameLayout(context);
        labelsRow = new LinearLayout(context);
        titleLabel = new FormLabel(context);
        subtitleLabel = new FormLabel(context);

        pairAdapter = new PairAdapter();
        // Replaces the superclass's layout manager with a horizontal one, so pairs scroll
        // sideways.
        layoutManager = new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false);
        recyclerView.setAdapter(pairAdapter);
        recyclerView.setLayoutManager(layoutManager);

        headerContainer.setOrientation(LinearLayout.VERTICAL);
        layoutViews();

        removeAllViews();
        headerContainer.removeAllViews();
        header.removeFromParent();

        labelsRow.addView(titleLabel);
        labelsRow.addView(subtitleLabel);
        container.addView(labelsRow);
        container.addView(header);
        container.addView(buttonContainer);
        addView(container);
        addView(recyclerView);
        addView(loaderContainer);
    }

    @Override
    public void setDataSource(JSONArray arr) {
        // Posts the work to the UI thread, so callers may be on any thread. For a null or empty
        // array, the method shows the empty state and leaves the adapter's previous items in
        // place.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (arr == null || arr.length() == 0) {
                    showEmptyState();
                    return;
                }
                pairAdapter.items = arr;
                pairAdapter.buildRows();
                pairAdapter.notifyDataSetChanged();
                showList();
            }
        });
    }

    @Override
    protected void updateSubscribedFlags(int subscribed) {
        // Each flag is written into the item objects themselves. buildRows stores the same objects
        // in its pairs, so a rebind shows the new flag without rebuilding the pairs.
        JSONArray channelList = pairAdapter.items;
        if (channelList != null && channelList.length() > 0) {
            int count = channelList.length();
            for (int i = 0; i < count; i++) {
                JSONObject obj = channelList.optJSONObject(i);
                JsonUtils.putInt(obj, "issubscribed", subscribed);
            }
            pairAdapter.notifyDataSetChanged();
        }
    }

    public void applyContainerLayout(FrameLayout.LayoutParams containerFrame,
                                     FrameLayout.LayoutParams listFrame) {
        // One params object is shared by the header and the labels row.
        header.setLayoutParams(containerFrame);
        labelsRow.setLayoutParams(containerFrame);
        recyclerView.setLayoutParams(listFrame);
    }

    // Shows the items two per column
    public class PairAdapter extends RecyclerView.Adapter<PairAdapter.PairViewHolder> {
        public JSONArray items;
        public JSONArray rows;

        public PairAdapter() {
            items = new JSONArray();
            rows = new JSONArray();
        }

        public class PairViewHolder extends RecyclerView.ViewHolder {
            ContentRowView pairView;

            public PairViewHolder(View itemView) {
                super(itemView);
                this.pairView = (ContentRowView) itemView;
            }
        }

        /**
         * Groups items into pairs in order; for example, 5 items become [0,1], [2,3] and [4]. It
         * must run after every change to items, because binding reads rows.
         */
        public void buildRows() {
            int count = items.length();
            rows = new JSONArray();

            for (int k = 0; k < count; k += 2) {
                JSONArray pair = new JSONArray();
                for (int l = k; l < k + 2 && l < items.length(); l++) {
                    try {
                        // An element that is not an object is logged and left out, so its pair
                        // ends up shorter.
                        pair.put(items.getJSONObject(l));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                rows.put(pair);
            }
        }

        @Override
        public void onBindViewHolder(PairViewHolder holder, int position) {
            JSONArray obj = null;
            try {
                // A position with no pair is logged, and the holder keeps whatever it showed
                // before.
                obj = rows.getJSONArray(position);
                holder.pairView.setPackageDataArray(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public PairViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            ContentRowView itemView = new ContentRowView(context);
            // The inherited subscription flag is read when the holder is created, so holders that
            // already exist keep the value they were given.
            itemView.setIsSubscriptionView(subscriptionPage);
            return new PairViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Derived from items, not rows: 5 items give 5 / 2 = 2 plus a remainder of 1, so 3.
            // This matches the size of rows only when buildRows has run on the current items.
            int count = items.length();
            int rowCount = count / 2;
            int rowRemainder = count % 2;
            return rowCount + rowRemainder;
        }
    }
}

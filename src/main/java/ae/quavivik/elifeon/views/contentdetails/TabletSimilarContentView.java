/*
 * Tablet form of the similar-content view: a "similar" header above a horizontal list of two-item
 * rows. It creates titleView, contentView and tabletState for the base class to drive.
 * handleResults lets the base class set the display state, then posts setDataArray, which regroups
 * the items into rows for SimilarRowAdapter. Scrolling to the end of the list calls the base
 * loadMore.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.components.ETLineView;
import ae.quavivik.elifeon.components.FormLabel;

import ae.quavivik.elifeon.views.common.ContentRowView;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabletSimilarContentView extends BaseSimilarContentView {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    public TabletSimilarContentView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void handleResults(JSONArray result) {
        super.handleResults(result);
        runOnUiThread(new Runnable() {
            public void run() {
                setDataArray(result);
            }
        });
    }

    /**
     * Empty body: the base version is not run here, so setData neither cancels the loader nor
     * resets the previous service.
     */
    @Override
    public void cancelLoading() {
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        headerContainer = new ETLineView(context);
        titleView = new FormLabel(context);
        int size = dpToPx(50);
        // The recycler's top margin of 50 + 15 + 50 = 115dp clears the header, which ends at
        // 100dp, with a 15dp gap. The 56dp bottom margin leaves room for the navbar.
        int navbarHeight = dpToPx(56);

        FrameLayout.LayoutParams containerLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, size);
        containerLp.setMargins(dpToPx(15), size, dpToPx(15), 0);
        headerContainer.setLayoutParams(containerLp);

        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleLp.gravity = Gravity.CENTER;
        titleView.setTextColor(Color.GRAY);
        titleView.setLayoutParams(titleLp);
        titleView.setText(localize("similar_capital"));
        headerContainer.addView(titleView);

        recyclerView = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        tabletState = new SimilarRowAdapter();
        recyclerView.setAdapter(tabletState);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        int dp15 = dpToPx(15);
        lp.setMargins(dp15, size + dp15 + size, 0, navbarHeight);
        recyclerView.setLayoutParams(lp);
        // Exposing the recycler as contentView lets the base showLoading, showMessage and
        // showContentState hide and show it.
        contentView = recyclerView;
        addView(headerContainer);
        addView(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                // Fires once the last item is within the visible range. For example, 10 rows with
                // the first visible at 7 and 3 visible gives 10 >= 10. This check can pass on each
                // scroll callback while the end stays in view.
                if ((visibleItemCount + pastVisiblesItems) >= totalItemCount)
                {
                    loadMore();
                }
            }
        });
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
    }

    public void setDataArray(JSONArray data) {
        if (data == null) { return; }
        // buildRows must run before the adapter is notified, since binding reads rows while the
        // count is taken from items.
        tabletState.items = data;
        tabletState.buildRows();
        tabletState.notifyDataSetChanged();
    }

    public class SimilarRowAdapter extends RecyclerView.Adapter<SimilarRowAdapter.SimilarRowViewHolder> {

        public JSONArray items = new JSONArray();
        public boolean isTablet;
        public JSONArray rows = new JSONArray();

        // Groups the items into rows of two
        public void buildRows() {
            if (items == null) { return; }
            rows = new JSONArray();
            // The outer index advances only inside the inner loop. For example, five items give
            // rows [a,b], [c,d], [e]. A row is added even if its items could not be read, keeping
            // the row count equal to getItemCount.
            for (int k = 0; k < items.length();) {
                JSONArray mRow = new JSONArray();
                for (int i = 0; i < 2 && k < items.length(); i++, k++) {
                    try {
                        mRow.put(items.getJSONObject(k));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                rows.put(mRow);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull SimilarRowAdapter.SimilarRowViewHolder holder, int position) {
            try {
                JSONArray data = rows.getJSONArray(position);
                holder.view.bindRow(data, false);
                // Each row gets the adapter's isTablet flag, which the base onDataLoaded turns on
                // for tablets.
                holder.view.renderDetails = isTablet;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public SimilarRowAdapter.SimilarRowViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ContentRowView rowView = new ContentRowView(parent.getContext());
            return new SimilarRowAdapter.SimilarRowViewHolder(rowView);
        }

        @Override
        public int getItemCount() {
            int length = items.length();
            // Rounds up: five items give 5/2 + 1 = 3 rows, matching buildRows.
            return length / 2 + (length % 2);
        }

        public class SimilarRowViewHolder extends RecyclerView.ViewHolder {
            ContentRowView view;

            public SimilarRowViewHolder(View itemView) {
                super(itemView);
                view = (ContentRowView) itemView;
            }
        }
    }
}

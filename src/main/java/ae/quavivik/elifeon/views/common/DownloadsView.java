/*
 * Shows a titled vertical list of downloads whose details come from DownloadManager. setDataSource
 * takes task ids and builds one row object per known entry, newest first. It hands the rows to
 * DownloadAdapter and, if any entry is below 100%, posts progressUpdater on the main-thread
 * handler. The updater rewrites each row's "value" and "status" once a second and re-posts itself
 * while the list has rows, until stopUpdates removes it; viewWillDisappear calls stopUpdates. Each
 * DownloadItemView draws a row's name and a progress bar from its 0..1 "value" fraction.
 */
package ae.quavivik.elifeon.views.common;

import ae.quavivik.elifeon.components.ProgressView;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.middleware.playerServices.AbstractDownloader;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import config.Theme;

import java.util.Collections;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

public class DownloadsView extends UIComponent {

    protected DownloadAdapter adapter;
    protected RecyclerView recyclerView;
    protected JSONArray dataSource;
    protected TextView titleView;
    /**
     * Created in init on the main looper. The null checks in stopUpdates and setDataSource cover
     * calls made before init.
     */
    protected Handler handler;

    // Polls the download tasks every second and refreshes the rows whose progress changed
    protected Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread, so it can update rows directly. It re-posts itself whenever
            // the list has any rows, even after all of them have finished, so only stopUpdates or
            // an empty list ends the loop.
            if (adapter.items != null && adapter.items.length() > 0) {
                int count = adapter.items.length();
                for (int i = 0; i < count; i++) {
                    JSONObject item = adapter.items.optJSONObject(i);
                    if (item != null && item.has("taskId")) {
                        String taskId = item.optString("taskId");
                        DownloadManager.DownloadEntry entry = DownloadManager.getInstance().getDownloadEntry(taskId);
                        if (entry != null) {
                            double percentage = entry.getProgress();
                            AbstractDownloader.DownloadState state = entry.getState();
                            // A row is left untouched only when progress is exactly 100 and its
                            // stored value is already at least 1. A COMPLETED state forces value
                            // to 1 and copies the status. Any other state stores the fraction: 40%
                            // becomes 0.4.
                            if (percentage != 100 || item.optLong("value") < 1) {
                                if (state == AbstractDownloader.DownloadState.COMPLETED) {
                                    JsonUtils.putInt(item, "value", 1);
                                    JsonUtils.putValue(item, "status", entry.getStatus());
                                } else {
                                    JsonUtils.putValue(item, "value", percentage / 100.0);
                                }
                                // Change animations are disabled in init, so this once-a-second
                                // rebind does not make the row flash.
                                adapter.notifyItemChanged(i);
                            }
                        }
                    }
                }
                handler.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    public DownloadsView(@NonNull Context context) {
        super(context);
    }

    private void layoutViews() {
        // The title is 30dp tall with 15dp left and top margins. The list's top margin is 15 + 30
        // = 45dp, so it starts directly below the title.
        int x = dpToPx(15);
        int y = dpToPx(15);
        int titleHeight = dpToPx(30);
        FrameLayout.LayoutParams titleFrame =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, titleHeight);
        titleFrame.leftMargin = x;
        titleFrame.topMargin = y;
        titleView.setLayoutParams(titleFrame);
        FrameLayout.LayoutParams listFrame =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listFrame.leftMargin = x;
        listFrame.rightMargin = dpToPx(15);
        listFrame.topMargin = y + titleHeight;
        recyclerView.setLayoutParams(listFrame);
    }

    public void stopUpdates() {
        // Removes every pending post of the updater. It is harmless to call before init or when
        // nothing is scheduled.
        if (handler != null) {
            handler.removeCallbacks(progressUpdater);
        }
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        titleView = new TextView(context);
        applyFont(titleView, 3, 16, Color.BLACK);
        titleView.setText(localize("downloads"));
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        addView(titleView);

        recyclerView = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new DownloadAdapter();
        recyclerView.setAdapter(adapter);

        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        // Turns off change animations so the frequent notifyItemChanged calls from the updater
        // redraw in place.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator)
                .setSupportsChangeAnimations(false);
        }

        addView(recyclerView);
        // Bound to the main looper so the updater touches views only on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        layoutViews();
    }

    @Override
    public void removeFromParent() {
        super.removeFromParent();
    }

    @Override
    public void onNavBarClick(int index, JSONObject data) {
        super.onNavBarClick(index, data);
        // Index 0, the header's back button, closes the list.
        if (index == 0) {
            popComponent(true);
        }
    }

    @Override
    public void viewWillDisappear(Boolean animate) {
        super.viewWillDisappear(animate);
        // Polling stops when the screen hides, and it starts again only through another
        // setDataSource call.
        stopUpdates();
    }

    /**
     * Each element is read as a download task id. For a null or empty array, the method returns
     * before touching the adapter, so it keeps its previous rows.
     */
    public void setDataSource(JSONArray downloads) {
        this.dataSource = downloads;
        if (dataSource == null || dataSource.length() <= 0) {
            return;
        }
        boolean anyInProgress = false;
        int count = this.dataSource.length();
        // Newest downloads first
        TreeMap<Long, JSONObject> rowsByTime = new TreeMap(Collections.reverseOrder());

        for (int i = 0; i < count; i++) {
            String item = this.dataSource.optString(i);
            DownloadManager.DownloadEntry entry =
                DownloadManager.getInstance().getDownloadEntry(item);
            // Ids that DownloadManager does not know are skipped.
            if (entry != null) {
                AbstractDownloader.DownloadState downloadState = entry.getState();
                AbstractDownloader.DownloadStatus downloadStatus = entry.getStatus();
                double progress = entry.getProgress();
                String name = entry.getName();
                Long time = entry.getDownloadTime();

                JSONObject row = new JSONObject();
                JsonUtils.putString(row, "name", name);
                // Stores progress as a 0..1 fraction, matching what the updater and the row view
                // expect; 37.5 becomes 0.375.
                JsonUtils.putValue(row, "value", progress / 100);
                JsonUtils.putValue(row, "downloadTime", time);
                JsonUtils.putString(row, "taskId", entry.getDownloadId());
                JsonUtils.putString(row, "id", entry.getId());
                JsonUtils.putValue(row, "status", downloadStatus);
                JsonUtils.putValue(row, "state", downloadState);

                // Any entry not exactly at 100 is enough to start polling.
                if (progress != 100) anyInProgress = true;
                rowsByTime.put(time, row);
            }
        }

        JSONArray rows = new JSONArray();
        for (Long downloadTime : rowsByTime.keySet()) {
            JSONObject row = rowsByTime.get(downloadTime);
            rows.put(row);
        }

        adapter.items = rows;
        adapter.notifyDataSetChanged();

        if (handler != null && anyInProgress) {
            handler.postDelayed(progressUpdater, 1000L);
        }
    }

    /**
     * items stays null until setDataSource fills it, so getItemCount reports 0 until then.
     */
    public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadItemHolder> {
        public DownloadAdapter() {
        }

        public class DownloadItemHolder extends RecyclerView.ViewHolder {
            DownloadItemView itemView;

            public DownloadItemHolder(View itemView) {
                super(itemView);
                this.itemView = (DownloadItemView) itemView;
            }
        }

        public JSONArray items;

        @Override
        public void onBindViewHolder(DownloadItemHolder holder, int position) {
            // optJSONObject yields null for a non-object element, and setData skips the fields
            // when data is null.
            JSONObject row = items.optJSONObject(position);
            holder.itemView.setData(row);
        }

        @Override
        public DownloadItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            DownloadItemView itemView = new DownloadItemView(context);
            return new DownloadItemHolder(itemView);
        }

        @Override
        public int getItemCount() {
            if (items != null) {
                return items.length();
            }
            return 0;
        }
    }

    /**
     * One row in the list: a vertical layout holding a horizontal name/paused line above a thin
     * progress bar.
     */
    public class DownloadItemView extends UIComponent {
        protected TextView nameView;
        LinearLayout contentRow;
        LinearLayout row;
        protected TextView pausedView;
        protected ProgressView progressBar;

        public DownloadItemView(@NonNull Context context) {
            super(context);
        }

        private void layoutViews() {
            // Rows are 50dp high. With zero widths and weights 2 and 1, the name takes two thirds
            // of the line and the paused label takes one third.
            int height = dpToPx(50);
            int sectionWidth = dpToPx(15);
            int rowHeight = dpToPx(8);
            int rowSpacing = dpToPx(5);

            FrameLayout.LayoutParams itemFrame =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, height);
            row.setLayoutParams(itemFrame);
            row.setGravity(Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams rowFrame =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            contentRow.setLayoutParams(rowFrame);

            LinearLayout.LayoutParams nameFrame =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2f);
            nameView.setLayoutParams(nameFrame);
            nameView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            LinearLayout.LayoutParams pausedFrame =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            pausedView.setLayoutParams(pausedFrame);
            pausedView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);

            // The bar spans the screen width minus 30dp, matching the list's 15dp left and right
            // margins.
            LinearLayout.LayoutParams progressFrame =
                new LinearLayout.LayoutParams(dpToPx(Theme.screenWidthDp - 30), rowHeight);
            progressFrame.topMargin = rowSpacing;
            progressBar.setLayoutParams(progressFrame);
        }

        @Override
        protected void init(Context context) {
            super.init(context);

            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            addView(row);

            contentRow = new LinearLayout(context);
            contentRow.setOrientation(LinearLayout.HORIZONTAL);
            row.addView(contentRow);

            nameView = new TextView(context);
            nameView.setSingleLine();
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            applyFont(nameView, 3, 14, Theme.colors.textColor);

            pausedView = new TextView(context);
            applyFont(pausedView, 3, 14, Theme.colors.statusColor);
            pausedView.setText(localize("paused"));

            // Swaps the order so the name stays on the reading-start side in Arabic.
            if (isArabic()) {
                contentRow.addView(pausedView);
                contentRow.addView(nameView);
            } else {
                contentRow.addView(nameView);
                contentRow.addView(pausedView);
            }

            progressBar = new ProgressView(context);
            progressBar.setColors(Theme.colors.progressColor, Color.BLACK);
            row.addView(progressBar);
            layoutViews();
        }

        @Override
        public void setData(JSONObject data) {
            super.setData(data);
            // The paused label is hidden again on every bind, so a recycled row starts without it.
            pausedView.setVisibility(GONE);
            if (data != null) {
                if (data.has("name")) {
                    nameView.setText(data.optString("name"));
                }
                if (data.has("value")) {
                    // The name is black while value is below 1 and uses the theme text colour once
                    // it reaches 1; for example, 0.4 is black and 1 is themed.
                    nameView.setTextColor(((float) data.optDouble("value")) < 1f ?
                        Color.BLACK : Theme.colors.textColor);
                    progressBar.setProgress((float) data.optDouble("value"));
                }
            }
        }
    }
}

/*
 * Watchlist universe screen that shows a centered no_watchlist label when the watchlist is empty.
 * The inherited reloadData is overridden to do nothing, so sections are rebuilt only by the
 * qualified base reload after a watchlist load. On later appears the watchlist is fetched, then
 * the base sections are rebuilt on the UI thread and each sub_menu service is reloaded. The first
 * appear only refreshes the services. The pending load is cancelled on disappear, and
 * UPDATE_DRAWER is then published if the watchlist is empty.
 */
package ae.quavivik.elifeon.views.universe;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.backend.services.ServiceFactory;
import ae.quavivik.elifeon.components.FormLabel;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchlistUniverseView extends UniverseView {
    /**
     * Label shown while the watchlist has no items. It starts invisible and is toggled by
     * refreshWatchlist.
     */
    protected FormLabel emptyView;
    /**
     * Pending watchlist load, kept so viewWillDisappear can cancel it.
     */
    protected ApiClient subscription;

    public WatchlistUniverseView(@NonNull Context context) {
        super(context);
    }

    /**
     * Does nothing without mData or its sub_menu. Every sub_menu service is reset and reloaded,
     * then the empty label tracks whether watchListManager has items.
     */
    private void refreshWatchlist()
    {
        if (mData == null) return;
        JSONArray subSections = mData.optJSONArray("sub_menu");
        if (subSections == null) return;
        Logger.debug("UniverseView", "ReloadData" + subSections.toString());

        for (int i = 0; i < subSections.length(); i++) {
            JSONObject data = subSections.optJSONObject(i);
            String serviceId = data.optString("service");
            String modelId = data.optString("id");

            AbstractService service = ServiceFactory.getServiceById(serviceId);
            if (service == null) continue;

            // Each resolvable service is reloaded unconditionally, unlike the base class, which
            // reloads only stale ones.
            service.resetAndReload();

            JSONArray dataArray = service.dataArray;
            int length = dataArray != null ? dataArray.length() : 0;
        }

        boolean hasItems = BackendProxy.getInstance().watchListManager.hasItems();
        // Visibility follows watchListManager, not the reloaded service arrays.
        emptyView.setVisibility(hasItems ? INVISIBLE : VISIBLE);
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);

        emptyView = new FormLabel(context);
        emptyView.setText(localize("no_watchlist"));
        emptyView.getLabel().setSingleLine(false);
        applyFont(emptyView.getLabel(), 0, 14, Color.WHITE);

        // The label wraps its text with 15dp side margins, and both the label and its text are
        // centered.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = dpToPx(15);
        params.rightMargin = dpToPx(15);
        params.gravity = Gravity.CENTER;
        emptyView.getLabel().setGravity(params.gravity);
        emptyView.setLayoutParams(params);
        addView(emptyView);
        emptyView.setVisibility(INVISIBLE);
    }

    /**
     * Empty, so base setData, reloadSections, notifyListSection and the first-appear reload do
     * nothing here. Sections come only from the qualified call in viewWillAppear.
     */
    @Override
    protected void reloadData(Boolean force) {
    }

    @Override
    public void viewWillAppear(Boolean firstTime) {
        super.viewWillAppear(firstTime);

        if (!firstTime) {
            subscription = BackendProxy.getInstance().watchListManager.loadWatchlist(new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject data) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The qualified super call reaches UniverseView.reloadData and skips
                            // the empty override. It runs before refreshWatchlist so the sections
                            // exist when the label is updated.
                            WatchlistUniverseView.super.reloadData(false);
                            refreshWatchlist();
                        }
                    });

                }
            });
        }
        else
        {
            // The first appear skips the network load and refreshes from the services already
            // held, posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshWatchlist();
                }
            });
        }
    }

    @Override
    public void viewWillDisappear(Boolean lastTime) {
        super.viewWillDisappear(lastTime);

        // Cancels an unfinished watchlist load and drops the handle.
        if (subscription != null) {
            subscription.cancel();
            subscription = null;
        }

        // The empty check runs as the view leaves, after any cancel, using whatever items
        // watchListManager holds at that point.
        if (BackendProxy.getInstance().watchListManager.hasItems() == false)
            EventBus.publish("UPDATE_DRAWER");
    }
}

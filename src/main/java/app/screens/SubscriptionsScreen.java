/*
 * Tablet form of the subscription page: the inherited list sits in a 320dp column on the left and
 * a SubscriptionGridView detail panel fills the rest of a horizontal row. selectedIndex records
 * the shown item so the detail can be restored after a refresh or reload. init reparents the list
 * into the row and puts the loading overlay back on top before building the lists, and layout is
 * recomputed on each configuration change.
 */
package app.screens;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import ae.quavivik.elifeon.views.common.SubscriptionGridView;
import ae.quavivik.elifeon.views.common.VideoPackDetailView;
import config.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionsScreen extends SubscriptionPage {

    private SubscriptionGridView detailsView;
    private LinearLayout container;

    private int selectedIndex;
    public SubscriptionsScreen(@NonNull Context context) {
        super(context);
    }

    /**
     * Sizes depend on orientation. Portrait uses a 150dp top block at 75dp, a 150x50 header and a
     * 15dp left inset. Landscape uses 175dp at 100dp, a 200x50 header and a 30dp inset. Content
     * starts at 90dp (60 + 30) in both. The list leaves room for the footer at its bottom.
     */
    private void layoutViews() {
        int rowWidth = 320;
        FrameLayout.LayoutParams rp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rp.setMargins(0, dpToPx(50), 0, 0);

        setLayoutParams(rp);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(rowWidth), ViewGroup.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.LEFT;
        lp.setMargins(0, dpToPx(12),0,0);
        lp.bottomMargin = dpToPx(Theme.footerHeight);
        recyclerView.setLayoutParams(lp);
        recyclerView.setBackgroundColor(Theme.colors.background);

        lp = new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        detailsView.setLayoutParams(lp);
        detailsView.setBackgroundColor(Theme.colors.panelBackground);

        FrameLayout.LayoutParams headerParams;
        if (isPortrait()) {
            // detailsview
            rp = new FrameLayout.LayoutParams(dpToPx(150), FrameLayout.LayoutParams.MATCH_PARENT);
            rp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            detailsView.setTopLayoutParams(rp, dpToPx(75));

            headerParams = new FrameLayout.LayoutParams(dpToPx(150), dpToPx(50));
            headerParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            headerParams.setMargins(dpToPx(15), 0, 0, 0);

            rp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            rp.setMargins(dpToPx(15), dpToPx(60 + 30), 0, 0);


        } else {
            // detailsview
            rp = new FrameLayout.LayoutParams(dpToPx(175), FrameLayout.LayoutParams.MATCH_PARENT);
            rp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            detailsView.setTopLayoutParams(rp, dpToPx(100));

            headerParams = new FrameLayout.LayoutParams(dpToPx(200), dpToPx(50));
            headerParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            headerParams.setMargins(dpToPx(30), 0 ,0,0);

            rp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            rp.setMargins(dpToPx(30), dpToPx(60 + 30), 0, 0);

        }

        detailsView.applyContainerLayout(headerParams, rp);
    }

    /**
     * Re-shows the last selected item's detail on the UI thread after the inherited list refresh.
     */
    @Override
    protected void onListRefreshed() {
        super.onListRefreshed();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDetail(selectedIndex);
            }
        });
    }

    @Override
    protected void showDetail(int pos) {
        // The listener below is replaced on every call and captures this sub, so device changes
        // are applied to the subscription shown last.
        JSONObject sub =  adapter.getSubscription(pos);

        detailsView.setData(sub);

        detailsView.detailListener = new VideoPackDetailView.SubscriptionListener()
        {

            @Override
            public void onSubscribe(JSONObject o) {
                removeUnsubscribed(o);
            }

            @Override
            public void onUnsubscribe(JSONObject o) {
                markSubscribed(o);
            }

            @Override
            public void onDeviceChanged(String deviceId) {
                setDeviceId(sub, deviceId);
            }
        };

        // Recorded so onListRefreshed and onDataLoaded can restore this item, and the adapter
        // highlights it.
        selectedIndex = pos;
        adapter.setSelectedPosition(pos);
    }


    @Override
    protected void onDataLoaded() {

        adapter.notifyDataSetChanged();
        // Shows the detail for the remembered index, not the first item, after new data arrives.
        JSONObject vod = adapter.getSubscription(selectedIndex);
        detailsView.setData(vod);

    }

    /**
     * find item in the recylerview and return the position
     */
    public int indexOfItem(JSONObject item) {
        // Linear scan of the adapter items comparing "id" strings; returns the first match or -1.
        // Example: ids [a, b] and an item with id b give 1.
        int pos = -1;

        if (item == null || item.optString("id") == null)
            return pos;

        String id = item.optString("id");
        SubscriptionPage.SubscriptionAdapter adapter = this.adapter;

        if (adapter != null) {

            JSONArray data = adapter.items;
            if (data != null && data.length() > 0) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject videoObj = data.optJSONObject(i);
                    if (videoObj != null && videoObj.has("id")) {
                        String itemId = videoObj.optString("id");
                        if (itemId != null && id != null && id.equals(itemId)) {
                            pos = i;
                            break;
                        }
                    }
                }
            }
        }
        return pos;
    }

    protected void finishInit() {
        super.buildSubscriptionLists();
    }


    /**
     * Removes the view from its ViewGroup parent so it can be added elsewhere; Android's addView
     * throws if the child still has a parent.
     */
    public void detachFromParent(View view) {
        ViewParent p = view.getParent();
        if (p != null && ViewGroup.class.isInstance(p)) {
            ViewGroup vg = (ViewGroup)p;
            vg.removeView(view);
        }
    }

    /**
     * select the position, scroll recyclerview and set detailsview with its object
     */
    public void selectPosition(int position) {

        // Scrolls first, then updates the detail; showDetail also moves the stored selection and
        // adapter highlight.
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }

        if (detailsView != null) {
            showDetail(position);
        }
    }

    @Override
    protected void init(Context context) {
        // super.init must run first because it provides the recyclerView and loadingOverlay used
        // below.
        super.init(context);
        detailsView = new SubscriptionGridView(context);
        detailsView.setIsSubscriptionPage(true);

        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.HORIZONTAL);

        // Runs before reparenting so the list already carries LinearLayout params when it enters
        // the horizontal container.
        layoutViews();
        removeView(recyclerView);
        container.addView(recyclerView);
        container.addView(detailsView);
        addView(container);

        setBackgroundColor(Theme.colors.background);


        // The overlay is removed and re-added last so it draws above the container.
        detachFromParent(loadingOverlay);
        addView(loadingOverlay);

        // The lists are built only once the views are in place.
        finishInit();

    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        layoutViews();

    }

    @Override
    public void setDataSource(JSONArray data) {
        super.setDataSource(data);

        // A non-empty data set resets the selection to the first item and scrolls to it. An empty
        // one keeps the previous selectedIndex.
        if (data != null && data.length() > 0) {
            recyclerView.scrollToPosition(0);
            showDetail(0);
            selectedIndex = 0;
        }
    }

    @Override
    public void viewWillAppear(Boolean appeared) {
        super.viewWillAppear(appeared);
        // Passes this screen's navigation view to the detail panel each time the screen appears.
        detailsView.mNavigationView = mNavigationView;

    }
}

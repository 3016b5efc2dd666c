/*
 * Shows the user's subscription packages in a two-tab list (all packages, and active ones usable
 * on this device), with a detail screen opened on tap. loadSubscriptions fetches devices and then
 * subscriptions and indexes the results by id. buildSubscriptionLists merges that index into the
 * package list from the product manager, and onTabBarClick puts the chosen list into
 * SubscriptionAdapter. Subscription changes reported by the subscription manager go to overridable
 * popup hooks. ContentModel's shared instance is used as a cursor: each caller assigns its content
 * before reading it, so its state is only valid straight after that assignment.
 */
package app.screens;

import ae.quavivik.elifeon.components.ETLineView;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.views.common.VideoPackDetailView;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.backend.SubscriptionManager;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import config.Theme;
import ui.loading.ProcessingSpinner;
import util.JsonUtils;

import com.huawei.phone.elife.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen component that also listens to the subscription manager; it is registered in
 * viewWillAppear and removed in viewWillDisappear, in both cases only when the call is not
 * animated.
 */
public class SubscriptionPage extends UIComponent implements SubscriptionManager.SubscriptionListener
{
    protected FormLabel emptyLabel;
    protected SubscriptionAdapter adapter;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Package list from the product manager after subscription state and deviceId have been merged
     * in; it backs tab 0.
     */
    protected JSONArray subscriptions;
    /**
     * Subscribed packages whose deviceId is empty or equals this device's id; backs tab 1 and
     * stays an empty array when none qualify.
     */
    protected JSONArray activeSubscriptions;
    /**
     * Tab index: 0 shows all packages and 1 shows active ones; the value survives reloads so a
     * rebuild re-renders the same tab.
     */
    protected int selectedTab = 0;
    /**
     * Only the inner fetchSubscriptions request is kept, so viewWillDisappear can cancel it; it is
     * cleared once the result arrives.
     */
    protected ApiClient pendingRequest;
    protected FrameLayout loadingOverlay;
    protected ProcessingSpinner loadingIndicator;
    /**
     * Raw subscriptions array from the backend; viewWillAppear reloads when this is null or empty.
     */
    protected JSONArray fetchedSubscriptions;
    /**
     * Fetched subscriptions keyed by their "id" string; entries without an "id" are left out, and
     * a later duplicate id replaces an earlier one.
     */
    protected HashMap<String, JSONObject> subscriptionsById;
    private VideoPackDetailView detailView;

    public SubscriptionPage(@NonNull Context context)
    {
        super(context);
    }

    /**
     * Builds the child views once. The loading overlay is added after the list and the empty label
     * so that, when visible, it is drawn above both.
     */
    @Override
    protected void init(Context context)
    {
        super.init(context);

        // Top margin that keeps the page clear of the navigation bar area.
        final int margin = dpToPx(50);

        // Detail view
        detailView =  new VideoPackDetailView(context);
        detailView.setIsSubscriptionPage(true);

        // Recycler view
        adapter = new SubscriptionAdapter();
        recyclerView = new RecyclerView(context);

        // Empty label
        emptyLabel = new FormLabel(context);

        // Events
        recyclerView.addOnItemTouchListener(new ItemTouchDetector(context, recyclerView, new ItemTouchDetector.ItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                showDetail(position);
            }

            @Override
            public void onItemLongPress(View view, int position) {

            }
        }));

        // Layout params
        FrameLayout.LayoutParams layoutParams;

        // Recycler view
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, dpToPx(15), 0, 0);
        recyclerView.setLayoutParams(layoutParams);
        layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Empty label
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        emptyLabel.setLayoutParams(layoutParams);
        emptyLabel.setText(localize("no_active_subscriptions"));
        // INVISIBLE rather than GONE keeps the label's layout slot, and onTabBarClick toggles it
        // per tab.
        emptyLabel.setVisibility(View.INVISIBLE);

        // Self
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(dpToPx(15), margin, dpToPx(15), dpToPx(Theme.bottomMargin));
        setLayoutParams(layoutParams);

        addView(recyclerView);
        addView(emptyLabel);

        // Add the loading overlay
        loadingOverlay = new FrameLayout(context);
        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        loadingOverlay.setLayoutParams(layoutParams);
        addView(loadingOverlay);
        loadingOverlay.setVisibility(View.GONE);
        loadingOverlay.setBackgroundColor(Theme.colors.background);
        // On an Android View, setting even a null click listener makes the view clickable, so taps
        // on the visible overlay are consumed and do not reach the list underneath.
        loadingOverlay.setOnClickListener(null);
        final int size = dpToPx(40);
        loadingIndicator = new ProcessingSpinner(context);
        layoutParams = new FrameLayout.LayoutParams(size, size);
        layoutParams.gravity = Gravity.CENTER;
        loadingIndicator.setLayoutParams(layoutParams);
        loadingOverlay.addView(loadingIndicator);
    }

    /**
     * Fired by the subscription manager when products were subscribed; it forwards the ids to the
     * confirmation hook, which does nothing here.
     */
    @Override
    public void onProductsSubscribed(JSONArray ids) {
        showConfirmPopup(ids, null);
    }

    @Override
    public void onProductsCancelled(JSONArray ids) {
        showList(ids, null);
    }

    /**
     * Nav bar index 0 is handled as the back button and pops this screen with animation.
     */
    @Override
    public void onNavBarClick(int index, JSONObject data)
    {
        super.onNavBarClick(index, data);

        if (index == 0) {
            popComponent(true);
        }
    }

    /**
     * Switches lists. The adapter is emptied first so a stale list never shows. Tab 0 always shows
     * the full list. Tab 1 with no active items shows the empty label and returns early, so
     * onListRefreshed is skipped in that case. Any other index leaves the adapter empty.
     */
    @Override
    public void onTabBarClick(int index, JSONObject data)
    {
        super.onTabBarClick(index, data);

        setDataSource(null);
        selectedTab = index;

        switch (index) {
            case 0:
                emptyLabel.setVisibility(View.INVISIBLE);
                setDataSource(subscriptions);
                break;

            case 1:
                if (
                        activeSubscriptions == null ||
                        activeSubscriptions.length() <= 0
                ) {
                    emptyLabel.setVisibility(View.VISIBLE);
                    return;
                } else {
                    emptyLabel.setVisibility(View.INVISIBLE);
                    setDataSource(activeSubscriptions);
                }
                break;
        }
        onListRefreshed();
    }

    /**
     * Runs after a tab switch has put its list in place.
     */
    protected void onListRefreshed() {
    }

    /**
     * Swaps the adapter's backing array and redraws every row; passing null makes getItemCount
     * return 0.
     */
    public void setDataSource(JSONArray items)
    {
        adapter.items = (items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the overlay and resets the id index, then chains two requests: the devices fetch runs
     * first and its result is ignored, and only then are subscriptions fetched. The UI work after
     * that runs on the UI thread. The index is filled, the lists are rebuilt, the overlay is
     * hidden, and any pending subscribe or cancel feedback from the subscription manager is shown.
     */
    protected void loadSubscriptions() {

        // Reset little loading indicator
        loadingOverlay.setVisibility(View.VISIBLE);
        loadingIndicator.startSpinning();

        // Reset
        fetchedSubscriptions = new JSONArray();
        subscriptionsById = new HashMap<String, JSONObject>();

        BackendProxy.getInstance().productManager.fetchDevices(new JsonObjectCallback() {
            @Override
            public void onResult(final JSONObject result) {

                // The inner request handle replaces pendingRequest; the outer devices request is
                // not tracked.
                pendingRequest = BackendProxy.getInstance().productManager.fetchSubscriptions(new JsonArrayCallback() {
                    @Override
                    public void onResult(final JSONArray result)
                    {
                        fetchedSubscriptions = result;
                        pendingRequest = null;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Convert to a map by product id
                                if (
                                        fetchedSubscriptions != null && fetchedSubscriptions.length() > 0
                                ) {
                                    final int subscriptionsCount = fetchedSubscriptions.length();
                                    for (int i = 0; i < subscriptionsCount; i++) {
                                        JSONObject subscriptionJson = fetchedSubscriptions.optJSONObject(i);
                                        if (
                                                subscriptionJson != null &&
                                                subscriptionJson.has("id")
                                        ) {
                                            subscriptionsById.put(subscriptionJson.optString("id"), subscriptionJson);
                                        }
                                    }
                                }

                                buildSubscriptionLists();
                                onDataLoaded();

                                loadingIndicator.stopSpinning();
                                loadingOverlay.setVisibility(View.GONE);

                                // Check subscribe / unsubscribe feedback
                                JSONArray subscribeIds = BackendProxy.getInstance().subscriptionManager.getSubscribeIds();
                                final JSONArray cancelIds = BackendProxy.getInstance().subscriptionManager.getCancelIds();
                                // When there are subscribe ids, the cancel list is shown only
                                // after the confirmation popup is confirmed or dismissed, so the
                                // two popups never overlap. With no subscribe ids, the cancel list
                                // is shown right away if it has any ids.
                                if (
                                        subscribeIds != null &&
                                        subscribeIds.length() > 0
                                ) {
                                    showConfirmPopup(subscribeIds, new PopupFactory.PopupListener() {
                                        @Override
                                        public void onConfirm(PopupFactory.BasePopup popup)
                                        {
                                            showList(cancelIds, null);
                                        }

                                        @Override
                                        public void onDismiss(PopupFactory.BasePopup popup)
                                        {
                                            showList(cancelIds, null);
                                        }
                                    });
                                } else if (
                                        cancelIds != null &&
                                        cancelIds.length() > 0
                                ) {
                                    showList(cancelIds, null);
                                }

                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Merges subscription data into the package list and splits out the active list. For example,
     * with packages [A, A, B] and only A in subscriptionsById, the second A is skipped as a
     * duplicate. A gets subscribed=1, its subscriptionState and its deviceId. A enters the active
     * list if its deviceId is empty or matches this device. It ends by re-running onTabBarClick
     * for the current tab.
     */
    public void buildSubscriptionLists()
    {
        subscriptions = BackendProxy.getInstance().productManager.getPackages();
        activeSubscriptions = new JSONArray();

        // With no packages there is nothing to show; the error popup pops this screen when
        // confirmed, and the method returns without changing the displayed list.
        if (subscriptions == null) {
            PopupManager.getInstance().show(
                    PopupFactory.createBasePopup(getContext()).
                            setContent(
                                    localize("subscriptions_loading_error"),
                                    localize("ok")).
                            setListener(new PopupFactory.PopupListener() {
                                @Override
                                public void onConfirm(PopupFactory.BasePopup popup)
                                {
                                    popComponent(true);
                                }

                                @Override
                                public void onDismiss(PopupFactory.BasePopup popup)
                                {
                                }
                            })
            );

            return;
        }

        JSONArray uniqueActive = new JSONArray();

        ContentModel contentModel = ContentModel.getInstance();

        // Used as a set of ids already seen, so only the first package with a given id is
        // processed. Packages without an id share the empty key, so only the first of them is
        // processed.
        JSONObject uniqueIds = new JSONObject();
        final int count = subscriptions.length();
        // Loop for each content
        for (int i = 0; i < count; i++) {
            JSONObject contentJson = subscriptions.optJSONObject(i);
            if (contentJson == null) {
                continue;
            }

            String contentId = contentJson.optString("id");
            if (uniqueIds.has(contentId)) {
                continue;
            }

            JsonUtils.putObject(uniqueIds, contentId, contentJson);

            // Set subscription status from subscribed map
            contentModel.content = contentJson;
            if (
                    subscriptionsById != null &&
                    subscriptionsById.containsKey(contentModel.getId())
            ) {

                JSONObject subscribedJson = subscriptionsById.get(contentModel.getId());
                if (subscribedJson != null) {
                    contentModel.setSubscribed(1);
                    // The product manager's current record is preferred for subscriptionState; the
                    // fetched record is the fallback when it has none for this id.
                    JSONObject refreshedSubscriptionJson = BackendProxy.getInstance().productManager.findSubscription(contentId);
                    JsonUtils.putInt(
                            contentJson, "subscriptionState",
                            refreshedSubscriptionJson != null ?
                                    refreshedSubscriptionJson.optInt("subscriptionState") :
                                    subscribedJson.optInt("subscriptionState")
                    );
                }

                if (
                        subscribedJson != null &&
                        subscribedJson.has("deviceId")
                ) {
                    JsonUtils.putString(contentJson, "deviceId", subscribedJson.optString("deviceId"));
                }
            }

            // Show only if allowed on current device
            if (contentModel.isSubscribed()) {

                String deviceId = contentJson.optString("deviceId");
                if (
                        deviceId != null &&
                        !deviceId.isEmpty()
                ) {

                    String currentDeviceId = BackendProxy.getInstance().getDeviceId();
                    if (
                            currentDeviceId == null ||
                            !currentDeviceId.equals(deviceId)
                    ) {
                        continue;
                    }
                }

                uniqueActive.put(contentJson);
                // Reassigned on every match; it ends up as the same array, and when nothing
                // matches, the empty array created above stays.
                activeSubscriptions = uniqueActive;
            }
        }

        // Show current
        onTabBarClick(selectedTab, null);
    }

    /**
     * Hook called with the ids of newly subscribed products; a null listener means nothing needs
     * to follow the popup.
     */
    protected void showConfirmPopup(JSONArray ids, PopupFactory.PopupListener listener) {
    }

    /**
     * Hook called with the ids of cancelled products.
     */
    protected void showList(JSONArray ids, PopupFactory.PopupListener listener) {
    }

    /**
     * Clears the package's issubscribed flag and drops it from the id index, but only when the
     * product manager no longer holds a subscription for that id; otherwise nothing changes.
     */
    protected void removeUnsubscribed(JSONObject packageJson) {
        if (packageJson == null) return;
        String packageId = packageJson.optString("id");
        JSONObject storedSubscription = BackendProxy.getInstance().productManager.findSubscription(packageId);
        if (storedSubscription == null) {
            JsonUtils.putInt(packageJson,"issubscribed", 0);
            if (subscriptionsById != null) {
                subscriptionsById.remove(packageId);
            }
        }
    }

    protected void markSubscribed(JSONObject packageJson) {
        JsonUtils.putInt(packageJson,"issubscribed", 1);
    }

    /**
     * Writes the device id both to the package and to its entry in the id index, so a later
     * buildSubscriptionLists copies the same value back instead of the old one.
     */
    protected void setDeviceId(JSONObject packageJson, String deviceId) {
        JsonUtils.putString(packageJson,"deviceId", deviceId);
        if (subscriptionsById != null && subscriptionsById.containsKey(packageJson.optString("id"))) {
            JsonUtils.putString(subscriptionsById.get(packageJson.optString("id")),"deviceId", deviceId);
        }
    }

    /**
     * Opens the detail view for a row. The listener is replaced on every call, and its device
     * callback captures this row's package object, so changes made on the detail screen are
     * written back into the list data.
     */
    protected void showDetail(int pos)
    {
        final JSONObject subscription = adapter.getSubscription(pos);
        detailView.setData(subscription);
        detailView.detailListener = new VideoPackDetailView.SubscriptionListener() {
            @Override
            public void onSubscribe(JSONObject subscriptionJson) {
                removeUnsubscribed(subscriptionJson);
            }

            @Override
            public void onUnsubscribe(JSONObject subscriptionJson) {
                markSubscribed(subscriptionJson);
            }

            @Override
            public void onDeviceChanged(String deviceId) {
                setDeviceId(subscription, deviceId);
            }
        };
        pushComponent(detailView, true);
    }

    /**
     * Hook run after each load, once the lists are built and before the overlay is hidden.
     */
    protected void onDataLoaded() {
    }

    /**
     * An animated appearance only rebuilds the lists from cached data. A non-animated one fetches
     * when nothing is cached, registers the listener and starts cancel polling. In both cases the
     * two tab items are rebuilt with the remembered selection.
     */
    @Override
    public void viewWillAppear(Boolean animated)
    {
        super.viewWillAppear(animated);

        mNavigationView.reset();
        mNavigationView.showBackButton();
        mNavigationView.setTitle(localize("subscription"));
        mNavigationView.showTabBar();

        if (animated) {
            buildSubscriptionLists();
        } else {
            if (
                    fetchedSubscriptions == null ||
                    fetchedSubscriptions.length() == 0
            ) {
                loadSubscriptions();
            }
            BackendProxy.getInstance().subscriptionManager.addListener(this);
            BackendProxy.getInstance().subscriptionManager.startCancelPolling();
        }

        JSONArray jsonArray = new JSONArray();

        try {
            JSONObject allTab = new JSONObject();
            allTab.put("title", localize("all_subscriptions"));
            allTab.put("image", R.drawable.all);
            jsonArray.put(allTab);

            JSONObject activeTab = new JSONObject();
            activeTab.put("title", localize("active_subscriptions"));
            activeTab.put("image", R.drawable.active);
            jsonArray.put(activeTab);

            mNavigationView.setTabBarItems(jsonArray, selectedTab);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the in-flight subscriptions request so its callback does not fill fields after
     * leaving; the listener is removed only on a non-animated disappearance, matching where it is
     * registered.
     */
    @Override
    public void viewWillDisappear(Boolean animated)
    {
        super.viewWillDisappear(animated);

        ApiClient request = pendingRequest;
        if (request != null) {
            request.cancel();
            pendingRequest = null;
        }

        if (!animated) {
            BackendProxy.getInstance().subscriptionManager.removeListener(this);
        }
    }

    /**
     * Binds package JSON objects to SubscriptionItemView rows.
     */
    public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.SubscriptionItemHolder>
    {
        public JSONArray items;
        /**
         * -1 means no row is highlighted.
         */
        private int selectedPosition = -1;

        public SubscriptionAdapter()
        {
            super();
            this.items = new JSONArray();
        }

        /**
         * Returns null instead of throwing when items is null or the index has no JSON object.
         */
        public JSONObject getSubscription(int pos)
        {
            try {
                if (items != null) {
                    return items.getJSONObject(pos);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Returns true only for subscribed packages that are inactive or suspended. For example,
         * subscribed, active and not suspended gives false; subscribed and inactive gives true;
         * unsubscribed gives false. It also leaves the shared ContentModel pointing at this row's
         * package.
         */
        public boolean isItemEnabled(int position) {
            final ContentModel contentModel = ContentModel.getInstance();
            contentModel.content = getSubscription(position);
            boolean isActive = BackendProxy.getInstance().productManager.isActive(contentModel.content);
            boolean isSuspended =
                    isActive &&
                    BackendProxy.getInstance().productManager.isSuspended(contentModel.content);
            return contentModel.isSubscribed() && (!isActive || isSuspended);
        }

        @Override
        public void onBindViewHolder(@NonNull SubscriptionItemHolder holder, int position)
        {
            try {
                final JSONObject content = items.getJSONObject(position);

                holder.itemView.setData(content);

                // Only the last row asks for both separator lines.
                if (position == getItemCount() - 1) {
                    holder.itemView.content.setLineVisibility(true, true);
                }

                // The highlighted row gets the selection background and white titles, and skips
                // the enabled check below.
                if (selectedPosition == position) {
                    holder.itemView.setBackgroundColor(Theme.colors.selected);
                    holder.itemView.content.setTitlesColor(Color.WHITE);
                } else {
                    holder.itemView.setBackgroundColor(Color.TRANSPARENT);



                    // Rows that pass isItemEnabled are drawn at full strength; all others are
                    // greyed and at 70% opacity.
                    if (isItemEnabled(position)) {
                        holder.itemView.content.setTitlesColor(Color.WHITE);
                        holder.itemView.content.setAlpha(1.0f);
                    } else {
                        holder.itemView.content.setTitlesColor(Color.parseColor("#aaaaaa"));
                        holder.itemView.content.setAlpha(0.7f);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public SubscriptionItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            SubscriptionItemView v = new SubscriptionItemView(parent.getContext());
            return new SubscriptionItemHolder(v);
        }

        @Override
        public int getItemCount()
        {
            return (items != null) ? items.length() : 0;
        }

        /**
         * Highlights one row and redraws the whole list; pass -1 to clear.
         */
        public void setSelectedPosition(int pos)
        {
            selectedPosition = pos;
            notifyDataSetChanged();
        }

        public class SubscriptionItemHolder extends RecyclerView.ViewHolder
        {
            SubscriptionItemView itemView;

            public SubscriptionItemHolder(View v)
            {
                super(v);
                // The cast holds because onCreateViewHolder only ever creates SubscriptionItemView
                // rows.
                itemView = (SubscriptionItemView) v;
            }
        }
    }

    /**
     * Fixed-height 70dp row that wraps a single SubscriptionItemContent and passes its data on to
     * it.
     */
    public class SubscriptionItemView extends UIComponent
    {
        private SubscriptionItemContent content;

        public SubscriptionItemView(@NonNull Context context)
        {
            super(context);
        }

        @Override
        protected void init(Context context)
        {
            super.init(context);

            content = new SubscriptionItemContent(context);

            FrameLayout.LayoutParams layoutParams;

            // Content
            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(70));
            // On tablets the content is inset 12dp on each side and uses the other separator line
            // flag.
            if (isTablet()) {
                int offset = dpToPx(12);
                layoutParams.setMargins(offset, 0, offset, 0);
            }
            content.setLayoutParams(layoutParams);

            layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(70));
            setLayoutParams(layoutParams);

            if (isTablet()) {
                content.setLineVisibility(false, true);
            } else {
                content.setLineVisibility(true, false);
            }

            addView(content);
        }

        @Override
        public void setData(JSONObject data)
        {
            super.setData(data);

            content.setData(data);
        }

        /**
         * Row content: the display name on the left, which can wrap to two lines, and the package
         * price text on the right.
         */
        public class SubscriptionItemContent extends ETLineView
        {
            private FormLabel titleLabel;
            private FormLabel subtitleLabel;

            public SubscriptionItemContent(@NonNull Context context)
            {
                super(context);
            }

            @Override
            protected void init(Context context)
            {
                super.init(context);

                titleLabel = new FormLabel(context);
                subtitleLabel = new FormLabel(context);

                titleLabel.getLabel().setSingleLine(false);
                titleLabel.getLabel().setMaxLines(2);

                FrameLayout.LayoutParams layoutParams;

                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                layoutParams.setMargins(dpToPx(3), 0, 0, 0);
                titleLabel.setLayoutParams(layoutParams);

                layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                layoutParams.setMargins(0, 0, dpToPx(3), 0);
                subtitleLabel.setLayoutParams(layoutParams);

                addView(titleLabel);
                addView(subtitleLabel);

                // Clears the will-not-draw flag so this ViewGroup's own onDraw runs.
                setWillNotDraw(false);
            }

            @Override
            public void setData(JSONObject data)
            {
                super.setData(data);

                // The base class receives the data first, even when it is null; the labels keep
                // their previous text in that case.
                if (data == null) return;

                ContentModel dataModel = ContentModel.getInstance();
                dataModel.content = data;

                titleLabel.setText(dataModel.getDisplayName());
                titleLabel.measure(0, 0);

                subtitleLabel.setText(dataModel.getPackagePriceText());

                // Fonts are applied before the subtitle is measured, so the width reflects the
                // final font.
                applyFont(titleLabel.getLabel(), 3, 14, Color.WHITE);
                applyFont(subtitleLabel.getLabel(), 3, 14, Color.WHITE);

                // measure(0, 0) passes UNSPECIFIED specs, which gives the label's natural width
                // with no constraint from the parent.
                subtitleLabel.measure(0, 0);
                int w = subtitleLabel.getMeasuredWidth();

                FrameLayout.LayoutParams contentLayoutParams = (FrameLayout.LayoutParams) titleLabel.getLayoutParams();
                // Reserving the price width as the title's right margin makes a long name wrap, up
                // to its two lines, instead of running under the price.
                contentLayoutParams.rightMargin = w;
                titleLabel.setLayoutParams(contentLayoutParams);
            }

            /**
             * Sets both labels to one colour; the adapter uses it for the selected, enabled and
             * greyed rows.
             */
            public void setTitlesColor(int color)
            {
                titleLabel.setTextColor(color);
                subtitleLabel.setTextColor(color);
            }
        }
    }
}

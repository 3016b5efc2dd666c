/*
 * Shows the package store as a universe list under a header with a package count label and a
 * toggle between all packs and active packs only. The header sits just below the nav bar, and the
 * list is pushed down by the nav bar height plus the header height. Toggling flips activeOnly and
 * asks the first StorePackagesService entry in mDataArray to filter by subscription. Each appear
 * refreshes the count. Unless lastTime is true, packages are also reloaded, and then the count and
 * filter are reapplied on the UI thread. The pending request is cancelled when the view
 * disappears.
 */
package ae.quavivik.elifeon.views.universe;

import ae.quavivik.elifeon.backend.services.mymedia.StorePackagesService;
import ae.quavivik.elifeon.components.CheckButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.universe.ServiceEntry;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import config.Theme;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PacksUniverseView extends UniverseView
{
    private LinearLayout headerLayout;
    private TextView countLabel;
    private CheckButton toggleButton;
    /**
     * True while only subscribed packs are shown; it starts false in init.
     */
    private boolean activeOnly;
    /**
     * Header height in pixels, set to 80dp in init. addUniverseList reads it for the list's top
     * margin.
     */
    private int headerHeight;

    /**
     * Pending packages request, kept so viewWillDisappear can cancel it. It is set to null when
     * the result arrives.
     */
    private ApiClient subscription;

    public PacksUniverseView(@NonNull Context context)
    {
        super(context);
    }

    /**
     * Flips the filter, updates the check mark and label to match, then pushes the new state to
     * the service.
     */
    private void toggleFilter()
    {
        if (activeOnly)
        {
            activeOnly = false;
            toggleButton.hideCheck();
            toggleButton.setText(localize("all_packs"));
        } else
        {
            activeOnly = true;
            toggleButton.showCheck();
            toggleButton.setText(localize("active_packs_only"));
        }

        applyFilter();
    }

    /**
     * Only the first StorePackagesService entry is filtered, because the loop breaks there.
     * Nothing happens while mDataArray is null or empty, for example before the first reload.
     */
    private void applyFilter()
    {
        if (mDataArray == null || mDataArray.size() == 0) return;

        // Package services: ALL packages or my active packages
        int size = mDataArray.size();
        for (int i = 0; i < size; i++) {
            ServiceEntry model = mDataArray.get(i);
            if (model == null || model.service == null) continue;
            if (model.service instanceof StorePackagesService) {
                model.service.filterBySubscription(activeOnly);
                break;
            }
        }
    }

    private void layoutViews()
    {
        // The header spans the full width at headerHeight, directly under the nav bar.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, headerHeight);
        layoutParams.setMargins(0, dpToPx(Theme.navBarHeight), 0, 0);
        headerLayout.setLayoutParams(layoutParams);

        final int hMargin = dpToPx(20);

        // The label and the toggle each take weight 1 with the same width spec, so they share the
        // row equally. Only the label gets a 20dp left inset, and both are vertically centered.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1f;
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(hMargin, 0, 0, 0);
        countLabel.setLayoutParams(params);
        countLabel.setGravity(Gravity.CENTER_VERTICAL);

        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1f;
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(0, 0, 0, 0);
        toggleButton.setLayoutParams(params);
    }

    /**
     * Counts the product manager's packages plus the subscription entries whose issubscribed field
     * is present and equals 0. For example, 5 packages and two such entries show 7. Entries where
     * the field is missing or non-zero are not added. A null or empty result shows 0, which
     * replaces $number in the localized text.
     */
    private void updateCount() {
        BackendProxy backend = BackendProxy.getInstance();
        JSONArray data = backend.productManager.getPackages();
        JSONArray activeFreePacks = backend.subscriptionManager.packages;
        if (activeFreePacks != null) {
            data = JsonUtils.copy(data);
            int len = activeFreePacks.length();
            for (int i = 0; i < len; i++) {
                JSONObject package_ = activeFreePacks.optJSONObject(i);
                if (
                        package_.has("issubscribed")
                                && package_.optInt("issubscribed") == 0)
                    data.put(package_);
            }
        }

        String count = data != null && data.length() > 0 ? String.valueOf(data.length()) : "0";
        String label = localize("number_packs_available").replace("$number", count);
        countLabel.setText(label);
    }

    @Override
    protected void addUniverseList()
    {
        super.addUniverseList();

        if (mUniverseList != null)
        {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            // The list starts below both the nav bar and the header.
            layoutParams.setMargins(dpToPx(0), dpToPx(Theme.navBarHeight)+headerHeight, 0, 0);
            mUniverseList.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);
        headerHeight = dpToPx(80);
        // Because activeOnly starts false, the branch below sets the unchecked all_packs state.
        activeOnly = false;
        headerLayout = new LinearLayout(context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setBackgroundColor(Color.parseColor("#171921"));
        addView(headerLayout);

        countLabel = new TextView(context);
        countLabel.setLines(2);
        applyFont(countLabel, Gravity.LEFT, 18, Color.WHITE);
        headerLayout.addView(countLabel);

        toggleButton = new CheckButton(context);
        applyFont(toggleButton.getLabel(), Gravity.LEFT, 18, Color.WHITE);
        headerLayout.addView(toggleButton);
        if (activeOnly)
        {
            toggleButton.showCheck();
            toggleButton.setText(localize("active_packs_only"));
        }
        else
        {
            toggleButton.hideCheck();
            toggleButton.setText(localize("all_packs"));
        }

        // The first count uses whatever packages are already held. viewWillAppear refreshes it
        // later.
        updateCount();

        toggleButton.setOnTapListener(new ETSimpleButton.OnTapListener()
        {
            @Override
            public void onTap(UIComponent view)
            {
                toggleFilter();
            }
        });

        layoutViews();
    }

    @Override
    public void viewWillAppear(Boolean lastTime)
    {
        super.viewWillAppear(lastTime);
        updateCount();

        // The packages are reloaded on every appear except when lastTime is true.
        if (!lastTime)
        {
            subscription = BackendProxy.getInstance().productManager.loadPackages(new JsonObjectCallback()
            {
                @Override
                public void onResult(JSONObject data)
                {
                    // The request has finished, so there is nothing left for viewWillDisappear to
                    // cancel.
                    subscription = null;
                    runOnUiThread(() -> {
                        // The count and filter are reapplied with the reloaded packages, on the UI
                        // thread because they change views.
                        updateCount();
                        applyFilter();
                    });
                }
            });
        }
    }

    @Override
    public void viewWillDisappear(Boolean lastTime)
    {
        super.viewWillDisappear(lastTime);
        // Cancels an outstanding package load and drops the handle.
        if (subscription != null)
        {
            subscription.cancel();
            subscription = null;
        }
    }
}

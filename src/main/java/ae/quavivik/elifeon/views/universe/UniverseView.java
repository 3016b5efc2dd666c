/*
 * Base universe screen that turns the sub_menu array of its JSON data into service entries shown
 * by a UniverseScreen below the nav bar. setData adds the list and then reloads. reloadData
 * resolves each sub_menu service, reloads stale ones, keeps those that have data, tags some with a
 * cell display name, and hands the entries to the screen. Subclasses share mDataArray,
 * mBannersModel and mUniverseList, and hook into addUniverseList, reloadData and the appear and
 * disappear calls. exit destroys the refresh manager and resets the services.
 */
package ae.quavivik.elifeon.views.universe;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainActivity;
import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.backend.services.ServiceFactory;
import ae.quavivik.elifeon.backend.services.home.HomeBannersService;
import ae.quavivik.elifeon.backend.services.home.HomeMiniGuideService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaRecordedPVRService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaScheduledPVRService;
import ae.quavivik.elifeon.backend.services.mymedia.StorePackagesService;
import ae.quavivik.elifeon.backend.services.series.SeriesGenreAndMoodsService;
import ae.quavivik.elifeon.backend.services.watchlist.MyWatchlistRecordingsService;
import ae.quavivik.elifeon.components.universe.ServiceEntry;
import ae.quavivik.elifeon.components.universe.UniverseScreen;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.backend.RefreshManager;
import app.reminder.EventBus;
import app.util.Logger;
import config.Theme;
import menu.MenuManager;
import util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UniverseView extends UniverseBaseView
{
    protected UniverseScreen mUniverseList;
    protected ArrayList<ServiceEntry> mDataArray;
    protected ServiceEntry mBannersModel;

    public UniverseView(@NonNull Context context)
    {
        super(context);
    }

    /**
     * Resets the list screen and then the service of each current entry. The entries themselves
     * stay in mDataArray.
     */
    private void resetServices()
    {
        if (mUniverseList!= null)
            mUniverseList.reset();
        
        if (mDataArray != null)
        {
            for (int i=0; i < mDataArray.size(); i++)
            {
                ServiceEntry model = mDataArray.get(i);
                AbstractService service = model.service;
                service.reset();
            }
        }
    }

    protected void updateServices()
    {
    }

    /**
     * Creates the list only on the first call, filling the view below the nav bar; later calls
     * reuse it. Padding is recomputed on every call: none for the home section, and 20dp at the
     * top otherwise.
     */
    protected void addUniverseList()
    {
        if (mUniverseList == null) {
            mUniverseList = new UniverseScreen(getContext());
            this.addView(mUniverseList);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            params.setMargins(dpToPx(0), dpToPx(Theme.navBarHeight), 0, 0);
            mUniverseList.setLayoutParams(params);
        }

        if (mUniverseList != null) {
            if (mData != null && mData.has("id") && mData.optString("id").equals("home")) {
                mUniverseList.setPadding(0, 0, 0, 0);
            }
            else {
                mUniverseList.setPadding(0, dpToPx(20), 0, 0);
            }
        }

        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
    }

    @Override
    public void exit() {
        super.exit();

        RefreshManager.getInstance().destroy();
        resetServices();
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);
        // The list is set to null after the base init, so the first addUniverseList call builds
        // it.
        mUniverseList = null;
    }

    /**
     * Given a service id, reloads all sections with force. If an entry still uses that service,
     * only that row is refreshed. Under force the screen gets the new array only when the entry
     * count changed, so refreshItem(i) targets the entry's index in the rebuilt array. The method
     * returns early on a null id, an unknown service or no entries.
     */
    public void notifyListSection(String sectionIdWithChildren)
    {
        if (sectionIdWithChildren == null) return;
        AbstractService service = ServiceFactory.getServiceById(sectionIdWithChildren);
        if (service == null) return;

        if (mDataArray == null || mDataArray.size() == 0) return;

        reloadData(true);
        int size = mDataArray.size();
        for (int i=0; i<size; i++)
        {
            ServiceEntry model = mDataArray.get(i);
            if (model.service != service) continue;

            mUniverseList.refreshItem(i);
            return;
        }
    }

    @Override
    public void onNavBarClick(int index, JSONObject item)
    {
        super.onNavBarClick(index, item);
        // For nav bar index 9, CONTENT_RESTRICTION is published once the menu manager has loaded;
        // otherwise the live channel shortcut opens. Other indexes get only the base handling.
        if (index == 9)
        {
            if (MenuManager.getInstance().loaded) {
                EventBus.publish("CONTENT_RESTRICTION");
            }
            else
            {
                JSONObject channel = BackendProxy.getInstance().channelService.getLiveChannel(true);
                EventBus.publishWithData("OPEN_SHORT_CUT_LIVE", channel);
            }

            return;
        }
    }

    /**
     * Always starts a fresh mDataArray, so a null mData leaves it empty. Entries without a service
     * or id, unknown services and services without data are skipped. Kept entries stay in sub_menu
     * order.
     */
    protected void reloadData(Boolean force)
    {
        int prevSize = mDataArray != null ? mDataArray.size() : 0;
        mDataArray = new ArrayList<>();
        Logger.debug("UniverseView", "ReloadData");


        if (mData == null) {
            return;
        }

        try {
            JSONArray subSections = mData.optJSONArray("sub_menu");
            if (subSections == null) subSections = new JSONArray();
            Logger.debug("UniverseView", "ReloadData" + subSections.toString());

            for (int i = 0; i < subSections.length(); i++) {
                JSONObject data = subSections.optJSONObject(i);
                if (data == null || !data.has("service") || !data.has("id")) continue;
                String serviceId = data.getString("service");
                String modelId = data.getString("id");

                AbstractService service = ServiceFactory.getServiceById(serviceId);
                if (service == null) continue;

                // Stale services are reset and reloaded before hasData is checked, so a reload
                // that yields data keeps the entry.
                if (service.shouldUpdate()) {
                    service.resetAndReload();
                }

                Logger.debug("UniverseView", "HasData ...." + service.hasData());
                if (service != null && service.hasData()) {
                    ServiceEntry model = new ServiceEntry(modelId, service);

                    // displayName selects the cell type. A HomeBannersService entry also becomes
                    // mBannersModel, which holds the last such entry and is not cleared by a later
                    // reload without one.
                    if (service instanceof MyMediaRecordedPVRService || service instanceof MyMediaScheduledPVRService || service instanceof MyWatchlistRecordingsService) {
                        model.displayName = "PVR_CONTENT_CELL";
                    }

                    if (service instanceof HomeMiniGuideService) {
                        model.displayName = "HOME_MINI_GUIDE_CAROUSEL";
                    }

                    if (service instanceof HomeBannersService) {
                        model.displayName = "HOME_BANNERS_CAROUSEL";
                        mBannersModel = model;
                    }

                    if (service instanceof StorePackagesService) {
                        model.displayName = "UNLIMITED_CONTENT_CELL";
                    }

                    if (service instanceof SeriesGenreAndMoodsService) {
                        model.displayName = "unlimited_list_cell";
                    }

                    mDataArray.add(model);
                }
            }


            // Without force the screen always gets the new array. With force it gets it only when
            // the entry count changed, for example 4 before and 5 after. When the size is the same
            // under force, the screen keeps its previous array.
            if (!force || prevSize != mDataArray.size()) {
                Logger.debug("UniverseView", "Here ...." + mDataArray);

                if (mUniverseList != null) {
                    mUniverseList.setDataArray(mDataArray);
                }
            }
        }
        catch (JSONException e) {
            // getString can throw here. The trace is printed, and entries collected before the
            // failure stay in mDataArray without reaching the screen.
            e.printStackTrace();
        }
    }

    /**
     * Resets the screen and services, then reloads without force, so the screen receives the
     * rebuilt list.
     */
    public void reloadSections()
    {
        resetServices();
        reloadData(false);
    }

    public void scrollToSection(String key)
    {
        // Uses mUniverseList directly, so setData must already have created the list.
        mUniverseList.scrollToSection(key);
    }

    @Override
    public void setData(JSONObject data)
    {
        // The base setData runs first so that mData is set before addUniverseList reads its id for
        // padding.
        super.setData(data);
        addUniverseList();
        reloadData(false);
    }

    @Override
    public void viewWillAppear(Boolean firstTime)
    {
        super.viewWillAppear(firstTime);

        mNavigationView.setNavigationEnabled(true);

        mNavigationView.setBarVisible(true);

        String value = mData != null ? JsonUtils.optString(mData,"id") : null;
        // The home section gets the accent title and home style. On later appears, a VIP user
        // whose getNgamStep is 0 is shown the required fields through the hosting MainActivity.
        if (value != null && value.equals("home"))
        {
            mNavigationView.setTitleColor(Theme.Colors.accent);
            mNavigationView.applyHomeStyle();
            int ngamStep = App.instance.getNgamStep();
            if (!firstTime && ngamStep == 0 && BackendProxy.getInstance().isVipUser()) {
                MainActivity activity = (MainActivity) getContext();
                activity.showNgamRequiredFields();
            }
        } else {
            mNavigationView.setTitleColor(Color.WHITE);
        }

        // The nav view is handed to the list on each appear, so the list must already exist.
        mUniverseList.mNavigationView = mNavigationView;

        // On the first appear the list is flagged for reset and the data is reloaded with force.
        if (firstTime) {
            mUniverseList.needsReset = true;
        }

        if (firstTime) {
            reloadData(firstTime);
        }
    }

    @Override
    public void viewWillDisappear(Boolean lastTime)
    {
        super.viewWillDisappear(lastTime);
    }
}

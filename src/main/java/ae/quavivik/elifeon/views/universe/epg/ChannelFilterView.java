/*
 * Channel filter with two checkable lists, local and remote, filled from the channel service of
 * BackendProxy inside one scroll view. A tap on a local channel leaves it as the only checked
 * local item, while remote taps toggle freely. The checked items' data is reported to a
 * SelectionListener, on tablets through the done button, which then dismisses the popup, and on
 * other devices through navigation tag 1, which then pops the view. restoreSelections re-checks
 * the items whose "value" matches the saved arrays. loadChannels runs at the end of init and again
 * on every viewWillAppear.
 */
package ae.quavivik.elifeon.views.universe.epg;

import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.views.common.OptionItemView;
import ae.quavivik.elifeon.views.universe.search.SearchFilterPage;

import menu.ProfileModel;
import app.backend.BackendProxy;
import config.Theme;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelFilterView extends UIComponent {

    /**
     * Receives the data objects of the checked items of each list, in list order.
     */
    public interface SelectionListener {
        void onChannelsSelected(JSONArray local, JSONArray remote);
    }

    protected ScrollView scrollContainer;
    protected LinearLayout listLayout;
    protected ChannelList localList, remoteList;
    public ETButton doneButton;

    /**
     * Replaced on every loadChannels call; the local array may be a filtered copy of the service's
     * list.
     */
    public JSONArray localChannelData, remoteChannelData;
    public SelectionListener filterListener;
    /**
     * Saved selections assigned from outside this view; only restoreSelections reads them.
     */
    public JSONArray localSelection, remoteSelection;

    public ChannelFilterView(@NonNull Context context) {
        super(context);
    }

    /**
     * Replaces the params set in init: phones get a 15 dp top margin instead of Theme.margin + 15,
     * and tablets get none.
     */
    public void applyLocalListLayout(){
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if(isTablet()){
            layoutParams.setMargins(0, 0, 0, 0);
        } else {
            layoutParams.setMargins(0, dpToPx(15), 0, 0);
        }
        localList.setLayoutParams(layoutParams);
    }

    public void loadChannels(){
        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
        // Without account info, neither list gets a new data source or click listener.
        if(accountInfo == null) return;

        localChannelData = BackendProxy.getInstance().channelService.getLocalChannels();
        JSONArray restrictedChannels = BackendProxy.getInstance().channelService.getRestrictedChannels();

        // Drop the channel with value -104 when the parental filter applies
        if(localChannelData != null) {
            if(Theme.isParentalFilterEnabled()) {
                // Filtering runs only when the parental filter is on and the user either has the
                // parent role or has no restricted channels; otherwise the local list is used as
                // returned.
                if(accountInfo.isParentRole() || restrictedChannels == null || restrictedChannels.length() == 0) {
                    // Builds a new array instead of removing in place, so the remaining channels
                    // keep their original order.
                    JSONArray filteredLocalChannelData = new JSONArray();
                    for (int i = 0; i < localChannelData.length(); i++){
                        JSONObject selectedFilterItem = localChannelData.optJSONObject(i);

                        if(!selectedFilterItem.optString("value").equals("-104")) {
                            filteredLocalChannelData.put(selectedFilterItem);
                        }
                    }
                    localChannelData = filteredLocalChannelData;
                }
            }
        }

        localList.setDataSource(localChannelData);
        localList.setOnItemClickListener(new SearchFilterPage.FilterItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                // Clearing before checking makes a tap leave only the tapped local channel
                // checked.
                localList.clearSelection();
                OptionItemView optionView = (OptionItemView) view;
                optionView.setChecked(true);
            }
        });

        remoteChannelData = BackendProxy.getInstance().channelService.getRemoteChannels();
        remoteList.setDataSource(remoteChannelData);
        remoteList.setOnItemClickListener(new SearchFilterPage.FilterItemClickListener(){
            @Override
            public void onItemClick(View view, int position) {
                OptionItemView oivGender = (OptionItemView) view;
                if(oivGender != null){
                    // Remote taps toggle the item, so any number of remote channels can be
                    // checked.
                    boolean isChecked = oivGender.isChecked();
                    oivGender.setChecked(!isChecked);
                }
            }
        });
    }

    public void restoreSelections() {
        // Each list is cleared first because setSelectedDataList only ever checks items; a null
        // saved array leaves that list as it is.
        if(localSelection != null) {
            localList.clearSelection();
            localList.setSelectedDataList(localSelection);
        }

        if(remoteSelection != null) {
            remoteList.clearSelection();
            remoteList.setSelectedDataList(remoteSelection);
        }
    }

    public JSONArray getLocalChannelsSelections() {
        // Reads the live check state, not localSelection.
        return localList.getSelectedDataList();
    }

    public JSONArray getRemoteChannelsSelections() {
        return remoteList.getSelectedDataList();
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        scrollContainer = new ScrollView(context);
        listLayout = new LinearLayout(context);
        localList = new ChannelList(context);
        remoteList = new ChannelList(context);
        doneButton = new ETButton(context);

        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        if (isTablet()) {
            // The tablet done button takes 50 dp plus a 15 dp bottom margin, 65 dp in all, so this
            // 75 dp margin ends the scroll area 10 dp above the button.
            scrollParams.setMargins(0, 0, 0, dpToPx(75));
        }
        scrollContainer.setLayoutParams(scrollParams);

        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!isTablet()) {
            listParams.setMargins(0, 0, 0, dpToPx(50));
        } else {
            listParams.setMargins(0, dpToPx(15), 0, 0);
        }
        listLayout.setLayoutParams(listParams);
        listLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (!isTablet()) {
            groupParams.setMargins(0, dpToPx(Theme.margin  + 15), 0, 0);
        } else {
            groupParams.setMargins(0, 0, 0, 0);
        }
        localList.setLayoutParams(groupParams);

        // Only phones set remoteList params here; on tablets the list keeps its own.
        if (!isTablet()) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, 0, dpToPx(15));
            remoteList.setLayoutParams(layoutParams);
        }

        FrameLayout.LayoutParams btnLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
        btnLayoutParams.setMargins(dpToPx(15), 0, dpToPx(15), dpToPx(15));
        btnLayoutParams.gravity = Gravity.BOTTOM;
        doneButton.setLayoutParams(btnLayoutParams);
        doneButton.setText(localize("done"));
        doneButton.setColors(Color.BLACK, Color.WHITE);

        listLayout.addView(localList);
        listLayout.addView(remoteList);

        scrollContainer.addView(listLayout);

        addView(scrollContainer);

        if (isTablet()) {
            // Tablets confirm with this button and phones with navigation tag 1; with no listener
            // set, a tap neither reports nor dismisses the popup.
            doneButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
                @Override
                public void onTap(UIComponent component) {
                    if (filterListener != null) {
                        filterListener.onChannelsSelected(localList.getSelectedDataList(), remoteList.getSelectedDataList());
                        PopupManager.getInstance().dismiss();
                    }
                }
            });

            addView(doneButton);
        }

        // Runs last because it fills localList and remoteList, which must exist by now.
        loadChannels();
    }


    @Override
    public void viewWillAppear(Boolean restored) {
        // Data sources are reloaded on each appearance before the base setup runs; this method
        // does not call restoreSelections.
        loadChannels();
        super.viewWillAppear(restored);
        mNavigationView.resetLayout();
        mNavigationView.hideNavBar();
        mNavigationView.setNavBarSubtitle(localize("done"));
        mNavigationView.setTitle(localize("channel_filter"));
    }

    @Override
    public void onNavBarClick(int tag, JSONObject data) {
        super.onNavBarClick(tag, data);

        switch (tag) {
            // Tag 1 reports the selections and falls through to the pop; tag 0 only pops, without
            // reporting.
            case 1:
                // Selected
                if (filterListener != null) {
                    filterListener.onChannelsSelected(localList.getSelectedDataList(), remoteList.getSelectedDataList());
                }

            // no Break
            case 0:
                // Pop view
                popComponent(true);
                break;

            default:
                break;
        }
    }

    /**
     * Checkable filter group whose selection is read from and written to the checked state of its
     * item views, matched by the "value" string.
     */
    public class ChannelList extends SearchFilterPage.FilterGroupView {

        public ChannelList(@NonNull Context context) {
            super(context);
        }

        @Override
        protected boolean isItemCheckable() {
            return true;
        }

        @Override
        public JSONArray getSelectedDataList() {
            // Order follows item position; a list with no checked items gives an empty array.
            JSONArray selectedArray = new JSONArray();
            int channelCount = getCount();
            for (int i = 0; i < channelCount; i++) {
                OptionItemView oivLocal = getItem(i);
                if (oivLocal.isChecked()) {
                    selectedArray.put(oivLocal.getData());
                }
            }

            return selectedArray;
        }

        @Override
        public void setSelectedDataList(JSONArray jsonArray) {
            int channelCount = getCount();
            for (int i = 0; i < channelCount; i++) {
                // Compares every item with every saved entry, n times m checks, and only ever sets
                // items checked.
                for (int j = 0; j < jsonArray.length(); j++) {
                    // A saved entry or an item without "value" throws JSONException, which is
                    // logged for that pair while the loops continue.
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        if ((jsonObject.getString("value")).equals(getItem(i).getData().getString("value"))) {
                            getItem(i).setChecked(true);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            View container = getContainer();
            // Margins change only when the container already has LinearLayout or FrameLayout
            // params: phones get 15 dp at top and bottom, tablets 10.
            if (container.getLayoutParams() != null) {
                ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
                if (layoutParams instanceof LinearLayout.LayoutParams) {
                    if (!isTablet()) {
                        int marginPx = dpToPx(15);
                        ((LinearLayout.LayoutParams) layoutParams).bottomMargin = marginPx;
                        ((LinearLayout.LayoutParams) layoutParams).topMargin = marginPx;
                    } else {
                        ((LinearLayout.LayoutParams) layoutParams).topMargin = 10;
                        ((LinearLayout.LayoutParams) layoutParams).bottomMargin = 10;
                    }
                } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                    if (!isTablet()) {
                        int marginPx = dpToPx(15);
                        ((FrameLayout.LayoutParams) layoutParams).bottomMargin = marginPx;
                        ((FrameLayout.LayoutParams) layoutParams).topMargin = marginPx;
                    } else {
                        ((FrameLayout.LayoutParams) layoutParams).topMargin = 10;
                        ((FrameLayout.LayoutParams) layoutParams).bottomMargin = 10;
                    }
                }

                // Reassigning the params makes the container pick up the edited margins.
                container.setLayoutParams(layoutParams);
            }
        }
    }
}

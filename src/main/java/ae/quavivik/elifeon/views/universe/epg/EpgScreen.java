/*
 * Displays a program guide in two modes, a per-channel schedule list (tabMode 0) and a time grid
 * (tabMode 1 on phones, 2 on tablets), switched through the tab bar. A date change from the
 * pickers or arrow taps goes through setSelectedDate, and a channel filter choice goes through
 * applyChannelFilter; both end in fetchPrograms. fetchPrograms installs a delegate on
 * programGuideService and asks it for programs of the channels for selectedDate, and the
 * delegate's callbacks hide the spinner and call refreshEpgData, which hands the loaded channel
 * rows to epgGrid. The methods share selectedDate, selectedDateItems, selectedChannelFilter,
 * filterValues, tabMode, tabIndex and scrollToLastViewed. init must run first, since it builds
 * every view and the date list that later calls read. Tapping a grid cell runs an authorization
 * check before a content-details or subscribe event is published.
 */
package ae.quavivik.elifeon.views.universe.epg;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;
import ae.quavivik.elifeon.backend.services.epg.ProgramGuideService;
import ae.quavivik.elifeon.backend.services.epg.ProgramGuideServiceE3;
import ae.quavivik.elifeon.components.EpgTableView;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.NavigationBar;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.epg.ProgramGuideView;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.views.common.PickerComponent;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.backend.RefreshManager;
import app.callbacks.ActionListener;
import app.callbacks.AuthorizationCallback;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.util.Logger;
import app.util2.DateUtils;
import app.header.TabBar;
import config.Theme;
import app.api.ApiClient;
import ui.loading.LoadingView;
import ui.loading.ProcessingSpinner;
import util.JsonUtils;
import menu.ProfileModel;

import com.huawei.phone.elife.R;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for three sources: the filter bar's arrows and label, the date picker's
 * Done and Cancel, and the channel filter view's selection.
 */
public class EpgScreen extends UniverseBaseView implements NavigationBar.NavigationListener, PickerComponent.PickerListener, ChannelFilterView.SelectionListener {

    protected Context context;
    protected FrameLayout contentFrame;
    protected ProgramGuideView epgGrid;
    /**
     * Set by buildDateList; the same Date object is stored at index 7 of weekDateItems, so
     * Date.equals lookups against it match that entry.
     */
    protected Date today;
    protected Date initTime;
    /**
     * Date whose programs are fetched; null until showTimelineTab or setSelectedDate assigns it,
     * and refreshEpgData reads its time, so it must be set before that runs.
     */
    protected Date selectedDate;
    /**
     * One-element array holding the {name, value} picker entry of the chosen day; updateDateLabel
     * shows its name and the pickers use it as the preselection.
     */
    protected JSONArray selectedDateItems;
    protected PickerComponent filterPicker;
    /**
     * Id of the last-viewed channel seen by the latest refreshEpgData; viewWillAppear compares it
     * with the current one to decide whether to redraw on resume.
     */
    protected String lastChannelId;
    protected ProcessingSpinner progressIndicator;
    protected LoadingOverlay loadingOverlay;
    protected FrameLayout scheduleContainer;
    protected FrameLayout cornerFrame;
    protected GridBackgroundView gridBackground;
    /**
     * Fifteen entries, from seven days before to seven days after today, with today at index 7;
     * the arrow taps walk this list.
     */
    protected JSONArray weekDateItems;
    protected JSONArray tabBarData;
    /**
     * Set when a grid cell is tapped; viewWillAppear checks it on resume together with the
     * playback flag, and exit, onLabelTap and pushChannelFilterView clear it.
     */
    protected boolean reloadOnResume = false;
    protected JSONArray allChannels;
    /**
     * Local filter choice; its first object's "value" becomes the additional filter sent with
     * channel filtering, and its "name" feeds the bar title.
     */
    protected JSONArray selectedChannelFilter;
    /**
     * Remote filter choices; when non-empty, the bar title gets a localized "filtered" suffix.
     */
    protected JSONArray filterValues;
    protected ChannelFilterView channelFilterView;
    protected UIComponent.KeyboardListener keyboardListener;
    /**
     * 0 is the schedule list, 1 the phone grid and 2 the tablet grid; it is passed to
     * epgGrid.setDisplayMode and decides which picker onLabelTap opens.
     */
    protected int tabMode;
    /**
     * -1 means no tab has been chosen yet; viewWillAppear turns -1 into 1, and viewWillDisappear
     * sets it back to -1 on phones when the view is not removed.
     */
    protected int tabIndex = -1;
    /**
     * Boxed and possibly null; only Boolean.TRUE triggers a scroll, and scrollToLastViewedChannel
     * resets it to false, so each request scrolls once.
     */
    protected Boolean scrollToLastViewed;
    protected ProgramGuideService programGuideService;
    /**
     * Latest channel filtering request; exit cancels it.
     */
    protected ApiClient pendingRequest;
    protected IconButton onNowButton;
    /**
     * In schedule mode it shows the channel filter title with a dropdown. In grid modes it shows
     * the day with arrows that drive onLeftTap and onRightTap.
     */
    protected NavigationBar filterButton;
    /**
     * Created only on tablets and stays null on phones; setChannelsFilterTitle returns early for a
     * null bar.
     */
    protected NavigationBar tabletFilterButton;
    /**
     * Replaced each time a popover is shown; both popup methods write it.
     */
    private PopupFactory.PopOverView popOverView;

    public EpgScreen(@NonNull Context context) {
        super(context);
    }

    /**
     * Tablet channel filter popover under the dropdown, 60% of the short screen side wide and, in
     * portrait, 80% of the long side high (square in landscape), e.g. 720 x 1600 px or 720 x 720
     * px on a 1200 x 2000 screen. Shows nothing when accountInfo is null.
     */
    private void showChannelFilterPopup() {
        // showContent receives the width twice; the middle argument is the height, so on a screen
        // reporting 1200 x 2000 the content gets 720 x 1600 px.
        channelFilterView = new ChannelFilterView(context);
        ProfileModel accInfo = BackendProxy.getInstance().accountInfo;
        if (accInfo == null) return;
        channelFilterView.localSelection = accInfo.getDefaultChannelFilter();
        channelFilterView.remoteSelection = accInfo.getChannelFiltersArray();
        // Runs after both selections are assigned, so the view starts with the account's current
        // choices checked.
        channelFilterView.restoreSelections();
        // Routes the user's choice back to onChannelsSelected, which applies it through
        // applyChannelFilter.
        channelFilterView.filterListener = this;
        int height = (int) (getScreenHeight() * 0.8);
        int width = (int) (getScreenWidth() * 0.6);
        popOverView = PopupFactory.createPopOverView(getContext());
        popOverView.setAnchor(tabletFilterButton, PopupFactory.PopOverView.PathType.UP_CENTER);
        popOverView.showContent(channelFilterView, width, height, width);
        PopupManager.getInstance().show(popOverView);
    }

    /**
     * Tablet grid-mode day picker, opened from onLabelTap when tabMode is 2. It is anchored to
     * filterButton, preselects selectedDateItems, and its Done lands in onDone. On a screen
     * reporting 1200 x 2000 it is 720 x 1600 px.
     */
    private void showDatePickerPopup(){
        filterPicker = new PickerComponent(context);
        filterPicker.setMarginTop(0);
        filterPicker.layoutDoneButton();
        filterPicker.listener = this;
        filterPicker.setItems(weekDateItems, selectedDateItems, false, false);
        int height = (int) (getScreenHeight() * 0.8);
        int width = (int) (getScreenWidth() * 0.6);
        popOverView = PopupFactory.createPopOverView(getContext());
        popOverView.setAnchor(filterButton, PopupFactory.PopOverView.PathType.UP_CENTER);
        popOverView.showContent(filterPicker, width, height, width);
        PopupManager.getInstance().show(popOverView);
    }

    /**
     * Stores the Date object itself under "value", not a string, so onDone and the arrow taps can
     * cast it back and indexOfDate can compare with Date.equals. When the put fails the exception
     * is only printed and target is left without the entry.
     */
    private void addDateEntry(JSONArray target, String label, Date date){
        JSONObject entry = new JSONObject();
        try {
            entry.put("name", label);
            entry.put("value", date);
            target.put(entry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search that compares each entry's "value" with date through Date.equals, so a match
     * needs the same millisecond. It returns 0 both for a match at the first entry and for no
     * match at all.
     */
    private int indexOfDate(JSONArray array, Date date){
        for(int i=0; i<array.length(); i++){
            try {
                // date is the receiver, so a null date throws before any entry is compared.
                if(date.equals(array.getJSONObject(i).get("value"))) {
                    return i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Tab bar changes must run on the main thread, so off-thread calls are posted through
     * runOnUiThread.
     */
    private void hideNavigation(){
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            mNavigationView.tabBar.hide();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mNavigationView.tabBar.hide();
                }
            });
        }
    }

    /**
     * Phone schedule-mode path. It copies the account's default filter and remote filters into the
     * screen fields and into a new filter view, then pushes it as a full component. Unlike the
     * tablet popover, restoreSelections runs after the push.
     */
    private void pushChannelFilterView(){
        // Clears the flag so the next resume after this pushed view does not re-apply the filter.
        reloadOnResume = false;
        channelFilterView = new ChannelFilterView(context);
        selectedChannelFilter = BackendProxy.getInstance().accountInfo.getDefaultChannelFilter();
        filterValues = BackendProxy.getInstance().accountInfo.getChannelFiltersArray();
        channelFilterView.localSelection = selectedChannelFilter;
        channelFilterView.remoteSelection = filterValues;
        channelFilterView.filterListener = this;
        pushComponent(channelFilterView, true);
        channelFilterView.restoreSelections();
    }

    /**
     * Phone grid-mode day picker, pushed as a full component with a 50-unit top margin and the
     * localized "filters" title; Done lands in onDone.
     */
    private void pushDatePicker(){
        filterPicker = new PickerComponent(context);
        filterPicker.setMarginTop(50);
        filterPicker.listener = this;
        filterPicker.setPickerTitle(localize("filters"));
        filterPicker.setItems(weekDateItems, selectedDateItems, false, false);
        pushComponent(filterPicker, true);
    }

    /**
     * Always switches the bar to arrow mode, then shows the first selected entry's name. The
     * previous title stays when selectedDateItems is null, empty, or holds no object at index 0.
     */
    private void updateDateLabel(){
        filterButton.setArrowsMode();
        if(selectedDateItems != null && selectedDateItems.length() > 0){
            JSONObject selectedDateItem = selectedDateItems.optJSONObject(0);
            if(selectedDateItem != null){
                filterButton.setLabelTitle(selectedDateItem.optString("name"));
            }
        }
    }

    /**
     * Sets the left margin to half of the screen's short side: the width in portrait and the
     * height in landscape, e.g. 600 px on a 1200 x 2000 screen. Nothing changes when the button
     * has no layout params yet.
     */
    private void updateFilterButtonMargin(){
        int screenW = isPortrait() ? getScreenWidth() : getScreenHeight();
        int leftMargin = (int) (screenW * 0.5);
        if(filterButton.getLayoutParams() != null){
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) filterButton.getLayoutParams();
            params.leftMargin = leftMargin;
            filterButton.setLayoutParams(params);
        }
    }

    /**
     * Replays the current tabIndex through onTabBarClick and then redraws the tabs, on the main
     * thread. The keyboard listener calls it to restore the tab bar after hideNavigation.
     */
    private void refreshTabBar(){
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            onTabBarClick(tabIndex, mNavigationView.tabBar.getData());
            mNavigationView.showTabs(getTabBarData(), tabIndex);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onTabBarClick(tabIndex, mNavigationView.tabBar.getData());
                    mNavigationView.showTabs(getTabBarData(), tabIndex);
                }
            });
        }
    }

    /**
     * Computes the title inside a posted runnable, so it always ends on the UI thread even when
     * called from a network callback. With a screen-level selection, that selection and
     * filterValues decide the title. Without one, the account's default filter and remote filters
     * are read instead. For example, a selection named "Sports" plus one remote filter gives
     * "Sports (filtered)", using the localized word.
     */
    private void setChannelsFilterTitle(final NavigationBar titleBar) {
        if (titleBar == null) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String label = localize("all_channels");

                if (selectedChannelFilter != null && selectedChannelFilter.length() > 0) {
                    JSONArray channelList = BackendProxy.getInstance().channelService.getSubscribedChannels();
                    ProfileModel profileModel = BackendProxy.getInstance().accountInfo;

                    // The all-channels label is only used when the theme allows it and the account
                    // is a guest or has no subscribed channels.
                    boolean shouldShowAllChannels = Theme.supportsAllChannelsFilter() && (
                            profileModel.isGuest()
                                    || channelList == null
                                    || channelList.length() == 0
                    );

                    // The "-104" check reads the first selection's value; any other value falls
                    // through to the selection's own name.
                    if (shouldShowAllChannels &&
                            selectedChannelFilter.optJSONObject(0).optString("value").equals("-104")) {
                        label = localize("all_channels");
                    } else {
                        // If the name cannot be read, the label keeps the localized all-channels
                        // text set above.
                        try {
                            label = selectedChannelFilter.getJSONObject(0).getString("name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Adds the suffix whenever any remote filter is set, whichever label was
                    // chosen.
                    if (filterValues != null && filterValues.length() > 0) {
                        label += " (" + localize("filtered") + ")";
                    }
                } else {
                    // Fallback when the screen has no selection of its own, e.g. before
                    // loadChannelFilters or applyChannelFilter has stored one.
                    JSONArray selectedFilter = BackendProxy.getInstance().accountInfo.getDefaultChannelFilter();

                    if (selectedFilter != null && selectedFilter.optJSONObject(0) != null) {
                        JSONArray channelList = BackendProxy.getInstance().channelService.getSubscribedChannels();
                        ProfileModel profileModel = BackendProxy.getInstance().accountInfo;

                        if (Theme.supportsAllChannelsFilter()) {
                            String filterId = selectedFilter.optJSONObject(0).optString("value");
                            boolean isAllChannelsDefault = filterId.equals("-104");

                            // With the theme's all-channels support, a default of "-104" shows the
                            // all-channels text only for guests or accounts without subscriptions;
                            // otherwise the default filter's name is shown.
                            label = (isAllChannelsDefault && (profileModel.isGuest()
                                    || channelList == null
                                    || channelList.length() == 0))
                                    ? localize("all_channels")
                                    : selectedFilter.optJSONObject(0).optString("name");
                        } else {
                            label = selectedFilter.optJSONObject(0).optString("name");
                        }
                    }

                    // The suffix here depends on the account's stored remote filters rather than
                    // filterValues.
                    JSONArray selectedChannels = BackendProxy.getInstance().accountInfo.getChannelFiltersArray();

                    if (selectedChannels != null && selectedChannels.length() > 0) {
                        label += " (" + localize("filtered") + ")";
                    }
                }

                // When neither branch finds a name, the title stays the localized all-channels
                // text.
                titleBar.setLabelTitle(label);
            }
        });
    }

    /**
     * Dismissing a picker keeps the current day and selection.
     */
    @Override
    public void onCancel(){

    }

    /**
     * Takes the picker's chosen entries; the first one's value is cast to Date, which works
     * because every entry was built by addDateEntry. The label is updated and the programs
     * refetched through setSelectedDate.
     */
    @Override
    public void onDone(JSONArray values){
        selectedDateItems = values;
        try {
            // If the first entry cannot be read, the exception is printed, but selectedDateItems
            // has already been replaced.
            selectedDate = (Date) values.getJSONObject(0).get("value");
            updateDateLabel();
            setSelectedDate(selectedDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the spinner was never created. Otherwise it hides the spinner and shows
     * contentFrame again on the UI thread, reversing showLoadingSpinner.
     */
    public void hideLoadingSpinner(){
        if(progressIndicator != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressIndicator.setVisibility(GONE);
                    progressIndicator.stopSpinning();
                    contentFrame.setVisibility(VISIBLE);
                }
            });
        }
    }

    /**
     * Clears both reload flags so coming back does not re-apply filters. It also resets the guide
     * service, stops the grid's now-line timer and cancels any filtering request still in flight.
     */
    @Override
    public void exit() {
        super.exit();
        PlaybackView.getInstance().reloadEpgOnReturn = false;
        reloadOnResume = false;
        programGuideService.reset();
        epgGrid.cancelNowTimer();
        if(pendingRequest != null){
            pendingRequest.cancel();
        }
        pendingRequest = null;
    }

    /**
     * Sends the chosen filters to the channel service and refetches programs when at least one
     * channel matches. remotes must not be null, since its length is read before any check. The
     * spinner is hidden here only on the empty-result path; on success it is hidden later by the
     * fetchPrograms delegate.
     */
    protected void applyChannelFilter(final JSONArray localSelection, final JSONArray remotes){
        showLoadingSpinner();

        // One slot per remote entry; an entry that is not a JSON object leaves its slot null.
        String[] arrays = new String[remotes.length()];
        if (remotes.length() > 0) {
            for (int i = 0; i < remotes.length(); i++) {
                JSONObject select =  remotes.optJSONObject(i);
                if (select != null) {
                    arrays[i] = select.optString("value");
                }
            }
        }

        // Used when there is no local selection; otherwise the first local entry's "value"
        // replaces it.
        String additionalFilter = "-100";
        if (localSelection != null && localSelection.length() > 0) {
            try {
                additionalFilter =  localSelection.getJSONObject(0).getString("value");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        pendingRequest = BackendProxy.getInstance().channelService.filterChannels(arrays, additionalFilter, new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray result) {
                // A null or empty result means no channel matches the filters, so the guide is
                // kept as it was and a popup explains why.
                if (result == null ||
                        result.length() <= 0) {
                    Logger.debug("ERROR", "ERROR");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideLoadingSpinner();
                            // Builds the list of filter names for the message. For local
                            // "Favourites" and remotes "News" and "Kids" the text is "Favourites,"
                            // then " News," then " Kids", giving "Favourites, News, Kids".
                            String filterNames = localSelection != null && localSelection.length() > 0 ? localSelection.optJSONObject(0).optString("name") + "," : "";
                            if(remotes != null && remotes.length() > 0){
                                int size = remotes.length();
                                for(int i=0; i<size; i++){
                                    JSONObject filter = remotes.optJSONObject(i);
                                    if(filter != null){
                                        String fName = filter.optString("name");
                                        if (i != size - 1) {
                                            filterNames += " " + fName + ",";
                                        } else {
                                            filterNames += " " + fName;
                                        }
                                    }
                                }
                            }
                            PopupManager.getInstance().show(PopupFactory.createBasePopup(context)
                                    .setMessage(localize("no_channels_in_selected").replace("$filters", filterNames), localize("ok"))
                                    .build());
                        }
                    });
                } else {
                    Logger.debug("RESPONSE", result.length() + "--" + result);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Scrolls to the top before refetching, since the filtered channel
                            // list can be shorter than the old scroll offset.
                            epgGrid.setScrollY(0);
                            fetchPrograms();
                        }
                    });
                    // The service keeps its previous filter when localSelection is null, while the
                    // screen fields below take the new values either way.
                    if (localSelection != null) {
                        programGuideService.currentAppliedFilter = localSelection;
                    }
                    selectedChannelFilter = localSelection;
                    filterValues = remotes;
                    // Schedule mode titles filterButton; other modes title tabletFilterButton,
                    // which is null on phones and then ignored.
                    setChannelsFilterTitle(tabMode == 0 ? filterButton : tabletFilterButton);
                }
            }
        });
    }

    /**
     * Ignored while the bar is disabled during a fetch, and in schedule mode. In grid modes it
     * steps one entry back in weekDateItems, e.g. from today at index 7 to yesterday at 6. At
     * index 0, and when the day is not found, nothing changes.
     */
    @Override
    public void onLeftTap(){
        if(!filterButton.isEnabled()) return;
        if(tabMode != 0){ //EPG grid
            int prevIndex = indexOfDate(weekDateItems, selectedDate);
            if(prevIndex > 0){
                try {
                    JSONObject newObj = weekDateItems.getJSONObject(prevIndex + -1);
                    selectedDate = (Date) newObj.get("value");
                    JSONArray selectedDates = new JSONArray();
                    selectedDates.put(newObj);
                    selectedDateItems = selectedDates;
                    updateDateLabel();
                    setSelectedDate(selectedDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Logger.debug("index -", String.valueOf(prevIndex));
        }
    }

    /**
     * Handler of the on-now button. When the grid already shows today it only scrolls to the
     * last-viewed channel. Otherwise it fetches today's programs and leaves scrollToLastViewed
     * set, so onSecondaryAction scrolls once the data arrives. Both paths end in the grid tab.
     */
    protected void selectToday(){
        JSONArray selectedDates = new JSONArray();
        addDateEntry(selectedDates, localize("today").toUpperCase(), today);
        selectedDateItems = selectedDates;
        scrollToLastViewed = true;
        if(DateUtils.isToday(selectedDate)){
            epgGrid.scrollToPosition(getLastViewedChannelPosition());
            scrollToLastViewed = false;
        } else {
            setSelectedDate(today);
        }
        showTimelineTab();
    }

    /**
     * Wraps each channel from getChannels(true) in a row {"channel": ..., "programs": []}, the
     * same row shape getLastViewedChannelPosition reads. It returns an empty array when there are
     * no channels.
     */
    public JSONArray getAllChannels(){
        JSONArray channels = BackendProxy.getInstance().channelService.getChannels(true);
        JSONArray data = new JSONArray();
        if(channels != null && channels.length() > 0){
            int size = channels.length();
            for(int i=0; i<size; i++){
                JSONObject channel = channels.optJSONObject(i);
                JSONArray programs = new JSONArray();
                JSONObject row = new JSONObject();
                JsonUtils.putObject(row, "channel", channel);
                JsonUtils.putArray(row, "programs", programs);

                data.put(row);
            }
        }
        return data;
    }

    /**
     * Reads the channel list matching the service type and returns the index of the row whose
     * "channel" id equals the last-viewed channel's id. For row ids [a, b, c] with last-viewed b
     * it returns 1. It returns -1 when the list is empty, there is no last-viewed channel, or
     * nothing matches.
     */
    public int getLastViewedChannelPosition(){
        JSONArray channelsList;
        if(programGuideService instanceof ProgramGuideServiceE3){
            channelsList = ((ProgramGuideServiceE3) programGuideService).allChannels;
        } else {
            channelsList = programGuideService.currentLoadedChannels;
        }
        if (channelsList != null && channelsList.length() > 0) {
            int count = channelsList.length();
            JSONObject lastViewedChannel = BackendProxy.getInstance().channelService.getLastViewedChannel(true);
            if (lastViewedChannel != null) {
                String lastViewedID = lastViewedChannel.optString("id");
                for (int i = 0; i < count; i++) {
                    JSONObject node = channelsList.optJSONObject(i);
                    if (node != null && node.optJSONObject("channel") != null) {
                        JSONObject channelObject = node.optJSONObject("channel");
                        if (channelObject != null && channelObject.optString("id").equals(lastViewedID)) {
                            return i;
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Built once and cached. Index 0 is the channels tab and index 1 the timeline tab, matching
     * onTabBarClick, which opens the schedule list for position 0 and the grid for any other
     * position.
     */
    protected JSONArray getTabBarData(){
        if(tabBarData != null && tabBarData.length() > 0){
            return tabBarData;
        }
        tabBarData = new JSONArray();

        JSONObject channelsTab = new JSONObject();
        JsonUtils.putString(channelsTab, "title", localize("channels"));
        JsonUtils.putInt(channelsTab, "image", R.drawable.channels);
        tabBarData.put(channelsTab);

        JSONObject scheduleTab = new JSONObject();
        JsonUtils.putString(scheduleTab, "title", localize("schedule"));
        JsonUtils.putInt(scheduleTab, "image", R.drawable.timeline);
        tabBarData.put(scheduleTab);

        return tabBarData;
    }

    /**
     * Builds the whole view tree. scheduleContainer is added after contentFrame, so its corner
     * patch and grid background are drawn over it. The spinner and loading overlay are added last,
     * so they are drawn over everything.
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        this.context = context;
        // The concrete service decides several branches below, since many methods test for
        // ProgramGuideServiceE3.
        programGuideService = new ProgramGuideServiceE3();
        initTime = new Date();
        loadingOverlay = new LoadingOverlay(context);
        contentFrame = new FrameLayout(context);
        scheduleContainer = new FrameLayout(context);
        cornerFrame = new FrameLayout(context);
        gridBackground = new GridBackgroundView(context);

        scheduleContainer.addView(cornerFrame);
        scheduleContainer.addView(gridBackground);

        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        contentFrame.setLayoutParams(contentParams);
        scheduleContainer.setLayoutParams(contentParams);
        addView(contentFrame);
        addView(scheduleContainer);

        // Phone corner patch: 65 x 35 dp at 110 dp from the top, matching GridBackgroundView's 65
        // dp left offset.
        FrameLayout.LayoutParams cornerParams = new FrameLayout.LayoutParams(dpToPx(65), dpToPx(35));
        cornerParams.setMargins(0, dpToPx(110), 0, 0);
        cornerFrame.setBackgroundColor(Theme.Colors.panelBackground);
        cornerFrame.setLayoutParams(cornerParams);

        // Half of the short side, the same formula updateFilterButtonMargin uses later.
        int filterButtonMargin = (int) ((isPortrait() ? getScreenWidth() : getScreenHeight()) * 0.5);

        // Tablets get a separate channel-filter dropdown, so the filter bar can stay in date mode
        // while both are visible.
        if(isTablet()){
            tabletFilterButton = new NavigationBar(context);
            FrameLayout.LayoutParams tabletFilterParams = new FrameLayout.LayoutParams(dpToPx(Theme.channelColumnWidth), dpToPx(45));
            tabletFilterParams.setMargins(dpToPx(10), dpToPx(50), 0, 0);
            tabletFilterButton.setLayoutParams(tabletFilterParams);
            tabletFilterButton.setDropdownMode();
            tabletFilterButton.setRightArrow(R.drawable.arrow_down);
            setChannelsFilterTitle(tabletFilterButton);
            // The tablet dropdown reacts only to label taps, which open the filter popover; its
            // arrows do nothing.
            tabletFilterButton.listener = new NavigationBar.NavigationListener() {
                @Override
                public void onLeftTap() {}

                @Override
                public void onLabelTap() {
                    showChannelFilterPopup();
                }

                @Override
                public void onRightTap() {}
            };
            contentFrame.addView(tabletFilterButton);

            // On tablets the corner patch and grid background use the theme's channel column width
            // instead of the fixed 65 dp.
            FrameLayout.LayoutParams newCornerParams = new FrameLayout.LayoutParams(dpToPx(Theme.channelColumnWidth), dpToPx(35));
            newCornerParams.setMargins(0, dpToPx(108), 0, 0);
            cornerFrame.setLayoutParams(newCornerParams);

            FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            bgParams.setMargins(dpToPx(Theme.channelColumnWidth), dpToPx(110), 0, 0);
            gridBackground.setLayoutParams(bgParams);
        }

        //filter button
        filterButton = new NavigationBar(context);
        FrameLayout.LayoutParams filterParams;
        // Tablets place the bar at half the short side with channel-column width. Phones stretch
        // it across the screen with 10 dp side margins.
        if(isTablet()) {
            filterParams = new FrameLayout.LayoutParams(dpToPx(Theme.channelColumnWidth), dpToPx(45));
            filterParams.setMargins(filterButtonMargin, dpToPx(50), 0, 0);
        } else {
            filterParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(45));
            filterParams.setMargins(dpToPx(10), dpToPx(50), dpToPx(10), 0);
        }
        filterButton.setLayoutParams(filterParams);
        filterButton.listener = this;
        contentFrame.addView(filterButton);

        //epg grid
        epgGrid = new ProgramGuideView(context);
        FrameLayout.LayoutParams epgParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The 110 dp top margin leaves room for the bar at 50 dp plus its 45 dp height;
        // updateLayout later switches it to the compact margin when the bar is hidden.
        epgParams.setMargins(dpToPx(0), dpToPx(110), dpToPx(0), dpToPx(0));
        epgGrid.setLayoutParams(epgParams);
        epgGrid.listener = new EpgTableView.EpgListener(){
            @Override
            public void onCellSelected(final JSONObject obj) {
                // Set before any check, so a resume after playback can re-apply the filters in
                // viewWillAppear.
                reloadOnResume = true;
                // Without EDS mode the cell goes straight to the authorization check. In EDS mode
                // a server authorization request runs first, and its return code can stop the flow
                // with an error popup.
                if(!BackendProxy.isEdsMode()){
                    App.instance.checkAuthorizationOnUi(obj, new AuthorizationCallback() {
                        @Override
                        public void onAuthorization(AuthorizationManager.AuthorizationType authorizationType, JSONObject nextPro) {
                            // Restriction types show a popup. AUTHORIZED, IGNORE and
                            // WATCH_AND_BUY_SUPPORT open content details. SUBSCRIBE_ONLINE opens
                            // the subscribe view with the product passed back. Other types do
                            // nothing.
                            switch (authorizationType){
                                case GEO_RESTRICTION:
                                    App.instance.showPopup(localize("channel_geo_restriction"), false);
                                    break;
                                case ISP_RESTRICTION:
                                    App.instance.showPopup(localize("channel_isp_restriction"), false);
                                    break;
                                case DEVICE_RESTRICTION:
                                    App.instance.showPopup(localize("content_device_restriction"), false);
                                    break;
                                case IGNORE:
                                case WATCH_AND_BUY_SUPPORT:
                                case AUTHORIZED:
                                    EventBus.publishWithData("CONTENT_DETAILS", obj);
                                    break;
                                case SUBSCRIBE_ONLINE:
                                    EventBus.publishWithData("OPEN_SUBSCRIBE_VIEW", nextPro);
                                    break;
                            }
                        }
                    });
                } else {
                    ContentModel contentModel = new ContentModel();
                    contentModel.content = obj;
                    String contentId = contentModel.getContentIdString();
                    String contentType = contentModel.getContentTypeName();
                    int businessType = BackendProxy.getInstance().authorizationManager.getBusinessType(contentModel);
                    BackendProxy.getInstance().authorizationManager.requestAuthorization(contentId, contentType, businessType,
                            1, new JsonObjectCallback() {
                                @Override
                                public void onResult(JSONObject response) {
                                    if (response != null) {
                                        // Stays -1 when the response has no "retcode", which then
                                        // counts as an error below.
                                        int resultCode = -1;
                                        if (response.has("retcode")) {
                                            resultCode = response.optInt("retcode");
                                        }

                                        // The code is written into the tapped cell's object, so
                                        // later consumers of that object can read it.
                                        JsonUtils.putInt(obj, "resultCode", resultCode);

                                        if (resultCode == 0) {
                                            String channelId = contentModel.getChannelId();
                                            if (channelId != null && !channelId.isEmpty() && BackendProxy.getInstance().productManager != null) {
                                                BackendProxy.getInstance().productManager.updateChannel(channelId);
                                            }
                                        }

                                        // Tolerated codes are 0, 117571585 only when the content
                                        // is on air now and previewable, 117571586 always, and
                                        // three further codes only under lenient authorization.
                                        // For example, 117571586 makes shouldShowError false and
                                        // the flow continues.
                                        boolean shouldShowError = !(resultCode == 0 ||
                                                (resultCode == 117571585 && contentModel.isNowOnAir() && contentModel.isPreviewable() ||
                                                        resultCode == 117571586 ||
                                                        (BackendProxy.getInstance().isLenientAuthorization() &&
                                                                (resultCode == 85983372 || resultCode == 85983859 || resultCode == 85983858))));

                                        if (shouldShowError) {
                                            String msg = MainController.getInstance().getErrorMessage(resultCode);
                                            App.instance.showErrorPopup(msg);
                                            // On error the authorization check below is skipped
                                            // entirely.
                                            return;
                                        }
                                    }

                                    // Also reached when the response is null, since the error
                                    // check applies only to a non-null response.
                                    App.instance.checkAuthorizationOnUi(obj, new AuthorizationCallback() {
                                        @Override
                                        public void onAuthorization(AuthorizationManager.AuthorizationType authorizationType, JSONObject nextPro) {
                                            switch (authorizationType) {
                                                case GEO_RESTRICTION:
                                                    App.instance.showPopup(localize("channel_geo_restriction"), false);
                                                    break;
                                                case ISP_RESTRICTION:
                                                    App.instance.showPopup(localize("channel_isp_restriction"), false);
                                                    break;
                                                case DEVICE_RESTRICTION:
                                                    App.instance.showPopup(localize("content_device_restriction"), false);
                                                    break;
                                                case IGNORE:
                                                case WATCH_AND_BUY_SUPPORT:
                                                case AUTHORIZED:
                                                    EventBus.publishWithData("CONTENT_DETAILS", obj);
                                                    break;
                                                case SUBSCRIBE_ONLINE:
                                                    EventBus.publishWithData("OPEN_SUBSCRIBE_VIEW", nextPro);
                                                    break;
                                            }
                                        }
                                    });
                                }
                            });
                }
            }

            @Override
            public void onDataChanged() {

            }
        };

        contentFrame.addView(epgGrid);

        // Progress spinner
        progressIndicator = ProcessingSpinner.create(context);
        // The spinner starts visible so the first fetch shows progress, while the bottom overlay
        // starts hidden.
        progressIndicator.setVisibility(VISIBLE);
        addView(progressIndicator);
        addView(loadingOverlay);
        loadingOverlay.hide();

        onNowButton = new IconButton(context);
        onNowButton.setBackgroundColor(Color.TRANSPARENT);
        onNowButton.setTitleLabel(localize("on_enter_now"));
        contentFrame.addView(onNowButton);
        onNowButton.setIcon(R.drawable.epg_on_now, 0);
        // 90 dp square, pinned bottom-right, 25 dp from the right edge and 45 dp above the theme's
        // bottom bar height.
        int onNowSizePx = dpToPx(90);
        onNowButton.getIcon().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        onNowButton.setIconLayout(onNowSizePx, onNowSizePx, Gravity.CENTER);
        FrameLayout.LayoutParams onNowParams = new FrameLayout.LayoutParams(onNowSizePx, onNowSizePx);
        onNowParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        int bottomMargin = dpToPx(Theme.bottomBarHeight + 45);
        onNowParams.setMargins(0, 0, dpToPx(25), bottomMargin);
        onNowButton.setLayoutParams(onNowParams);
        onNowButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent component) {
                selectToday();
            }
        });

        // Must run before showTimelineTab, whose updateDateLabel reads the selectedDateItems set
        // here.
        buildDateList();
        showTimelineTab();

        // Phone-only keyboard handling. The tab bar is hidden while the keyboard is open and
        // rebuilt 200 ms after it closes, but only if it is still hidden.
        if(!isTablet()){
            keyboardListener = new UIComponent.KeyboardListener(){
                @Override
                public void onKeyboardShown(){
                    if(mNavigationView != null){
                        hideNavigation();
                    }
                }

                @Override
                public void onKeyboardHidden(){
                    if(mNavigationView != null && mNavigationView.tabBar != null && mNavigationView.tabBar.isHidden()){
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if(mNavigationView != null && mNavigationView.tabBar != null){
                                    refreshTabBar();
                                }
                            }
                        }, 200);
                    }
                }
            };
            setKeyboardListener(keyboardListener);
        }

        // Lets this view take focus before its children, so no child field grabs focus when the
        // screen opens.
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        setFocusableInTouchMode(true);
    }

    /**
     * Pushes the selected day and the service's time window into the grid, then sets its data
     * source. selectedDate, startDate and endDate must be non-null, since their times are read
     * directly. It also records lastChannelId for the resume check in viewWillAppear.
     */
    protected void refreshEpgData(){
        loadingOverlay.hideOverlay();
        epgGrid.selectedDateMillis = selectedDate.getTime();
        epgGrid.windowStartMillis = programGuideService.startDate.getTime();
        epgGrid.windowEndMillis = programGuideService.endDate.getTime();
        JSONObject lastChannel = BackendProxy.getInstance().channelService.getLastViewedChannel(true);
        if (lastChannel != null) {
            lastChannelId = lastChannel.optString("id");
        }
        if(programGuideService instanceof ProgramGuideServiceE3){
            // Lets the grid drive lazy loading: a channel that changes is dropped from the
            // service's fetch queue, and a visible channel without programs gets its own fetch,
            // unless the service already has programs for it.
            epgGrid.guideListener = new ProgramGuideView.EpgListener() {
                @Override
                public void onChannelChanged(JSONObject channel) {
                    if (channel != null && programGuideService instanceof ProgramGuideServiceE3) {
                        String channelId = channel.optString("id");
                        ((ProgramGuideServiceE3) programGuideService).removeFromQueue(channelId);
                    }
                }

                @Override
                public void onChannelWithoutPrograms(JSONObject channel) {
                    if (channel != null && programGuideService instanceof ProgramGuideServiceE3) {
                        String channelId = channel.optString("id");
                        JSONArray channelPrograms = ((ProgramGuideServiceE3) programGuideService).getProgramsForChannel(channelId);
                        String channelName = channel.optString("name");
                        Log.e("aha_epg", "fetching " + channelName);
                        if (channelPrograms == null || channelPrograms.length() <= 0){
                            ((ProgramGuideServiceE3) programGuideService).fetchProgramsForChannel(channelId);
                        } else {
                            Log.e("aha_epg", "programs not null for: " + channelName);
                        }
                    }
                }
            };
            epgGrid.setLastViewedChannel(lastChannel);
            epgGrid.setDataSource(((ProgramGuideServiceE3) programGuideService).allChannels);
        } else {
            epgGrid.setLastViewedChannel(lastChannel);
            epgGrid.setDataSource(programGuideService.currentLoadedChannels);
        }
        // Only grid modes show a day on the bar; in schedule mode the bar title is the channel
        // filter.
        if(tabMode != 0){
            updateDateLabel();
        }
    }

    /**
     * Builds the fifteen day entries for offsets -7 through 7. Offsets -1, 0 and 1 use localized
     * yesterday, today and tomorrow; the rest combine the localized weekday with a "d.M" date. The
     * weekday index is DAY_OF_WEEK minus 1, so Calendar's Sunday value 1 picks "sunday" at index
     * 0. All labels are upper-cased.
     */
    protected void buildDateList(){
        String[] weekDays = new String[]{"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
        Calendar cal = Calendar.getInstance();
        weekDateItems = new JSONArray();
        today = new Date();
        try {
            for(int i=-7; i<=7; i++){
                Date dayDate = DateUtils.addDays(today, i);
                switch (i){
                    case -1:
                        addDateEntry(weekDateItems, localize("yesterday").toUpperCase(), dayDate);
                        break;
                    case 0:
                        addDateEntry(weekDateItems, localize("today").toUpperCase(), dayDate);
                        break;
                    case 1:
                        addDateEntry(weekDateItems, localize("tomorrow").toUpperCase(), dayDate);
                        break;
                    default:
                        cal.setTime(dayDate);
                        String dateLabel = localize(weekDays[cal.get(Calendar.DAY_OF_WEEK)-1]) + " " + DateUtils.formatDate(dayDate, "d.M");
                        addDateEntry(weekDateItems, dateLabel.toUpperCase(), dayDate);
                        break;
                }
            }
            // Preselects index 7, the entry for offset 0, so the pickers and the bar start on
            // today.
            JSONArray tempDateItems = new JSONArray();
            tempDateItems.put(weekDateItems.getJSONObject(7));
            selectedDateItems = tempDateItems;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tablet grid mode opens the date popover, schedule mode pushes the channel filter view, and
     * phone grid mode pushes the date picker.
     */
    @Override
    public void onLabelTap(){
        reloadOnResume = false;
        if (tabMode == 2) {
            showDatePickerPopup();
        } else if (tabMode == 0) {
            pushChannelFilterView();
        } else {
            pushDatePicker();
        }
    }

    /**
     * Each call replaces the service's delegate, so only the latest fetch's callbacks act on the
     * screen. onPrimaryAction refreshes the grid without scrolling. onSecondaryAction runs on the
     * UI thread, refreshes the grid, scrolls if requested, re-enables the bar once the service
     * stops loading, and shows the on-now button. onCancel shows the bottom loading overlay and
     * disables the bar.
     */
    public void fetchPrograms() {
        onNowButton.hide();
        programGuideService.delegate = new ActionListener() {
            @Override
            public void onPrimaryAction(){
                allChannels = programGuideService instanceof ProgramGuideServiceE3 ? ((ProgramGuideServiceE3) programGuideService).allChannels : programGuideService.currentLoadedChannels;
                hideLoadingSpinner();
                refreshEpgData();
            }

            @Override
            public void onSecondaryAction(){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        allChannels = programGuideService instanceof ProgramGuideServiceE3 ? ((ProgramGuideServiceE3) programGuideService).allChannels : programGuideService.currentLoadedChannels;
                        hideLoadingSpinner();
                        refreshEpgData();
                        scrollToLastViewedChannel();
                        if(programGuideService instanceof ProgramGuideServiceE3){
                            // Only the E3 service re-enables the bar here; setSelectedDate
                            // disabled it before the fetch.
                            filterButton.setActive(!((ProgramGuideServiceE3) programGuideService).isLoading());
                            // The on-now button is shown in the grid tab on phones, and always on
                            // tablets.
                            if(tabIndex == 1 || isTablet()){
                                onNowButton.show();
                            }
                        }
                    }
                });
            }

            @Override
            public void onCancel() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshViews();
                    }
                });
            }

            private void refreshViews(){
                loadingOverlay.showOverlay();
                filterButton.setActive(false);
            }
        };

        // Only a fetch for today asks to scroll to the last-viewed channel; other days keep the
        // scroll position.
        if(DateUtils.isToday(selectedDate)){
            scrollToLastViewed = true;
        }
        programGuideService.fetchPrograms(BackendProxy.getInstance().channelService.getChannels(true), selectedDate);
    }

    /**
     * Reloads the filter fields from the account, retitles the filter bar, and may replace a
     * "-104" default with a synthetic all-channels filter before calling back. When accountInfo is
     * null it returns without ever calling the callback, so the tab and date setup in
     * viewWillAppear does not run.
     */
    protected void loadChannelFilters(final JsonArrayCallback callback) {
        if (BackendProxy.getInstance().accountInfo == null) return;
        JSONArray tempSelected = selectedChannelFilter;
        selectedChannelFilter = BackendProxy.getInstance().accountInfo.getDefaultChannelFilter();
        filterValues = BackendProxy.getInstance().accountInfo.getChannelFiltersArray();

        if (isTablet()) {
            setChannelsFilterTitle(tabletFilterButton);
        } else {
            if (tabMode == 0) {
                setChannelsFilterTitle(filterButton);
            }
        }

        // Fills tempSelected from the account's default filter when the freshly read selection is
        // empty.
        if ((selectedChannelFilter == null ||
                selectedChannelFilter.length() == 0) &&
                BackendProxy.getInstance().accountInfo != null) {
            JSONArray defaultFilter = BackendProxy.getInstance().accountInfo.getDefaultChannelFilter();
            if (defaultFilter != null && defaultFilter.optJSONObject(0) != null) {
                tempSelected = defaultFilter;
            }
        }

        JSONObject channel = tempSelected != null ? tempSelected.optJSONObject(0) : null;
        JSONArray channelList = BackendProxy.getInstance().channelService.getSubscribedChannels();
        ProfileModel profileModel = BackendProxy.getInstance().accountInfo;

        if (profileModel == null) return;

        boolean isSelectedNull = BackendProxy.getInstance().channelService.getCachedChannels() == channelList && channel != null;
        if (isSelectedNull && channel.optString("value").equals("-104")) {
        }

        // The synthetic filter applies only when the theme supports it and the account is a guest
        // or has no subscribed channels.
        boolean shouldFetchAllChannels = Theme.supportsAllChannelsFilter() && channel != null &&
                (profileModel.isGuest() || channelList == null || channelList.length() == 0);

        if (shouldFetchAllChannels &&
                channel.optString("value").equals("-104")) {
            // Replaces the selection with a single localized "all_channels_filter" entry of value
            // "-100", clears the remote filters, and filters with no remote values; the callback
            // receives that request's result.
            String[] arrays = new String[0];
            JSONObject channelObject = new JSONObject();
            JsonUtils.putString(channelObject, "name", Theme.localize("all_channels_filter"));
            JsonUtils.putString(channelObject, "value", "-100");
            JSONArray defaultChannelArray = new JSONArray();
            JsonUtils.append(defaultChannelArray, channelObject);
            selectedChannelFilter = defaultChannelArray;
            filterValues = new JSONArray();
            if (isTablet()) {
                setChannelsFilterTitle(tabletFilterButton);
            }
            pendingRequest = BackendProxy.getInstance().channelService.filterChannels(arrays, "-100", callback);
        } else {
            // In every other case the callback runs at once with an empty array.
            if (callback != null) {
                callback.onResult(new JSONArray());
            }
        }
    }

    /**
     * Consumes the one-shot request set by fetchPrograms, selectToday or viewWillAppear; a
     * position of -1 is passed to the grid unchanged.
     */
    protected void scrollToLastViewedChannel(){
        if(Boolean.TRUE.equals(scrollToLastViewed)){
            int v = getLastViewedChannelPosition();
            epgGrid.scrollToPosition(v);
            scrollToLastViewed = false;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);

        // On tablets the filter bar's left margin is recomputed after a configuration change.
        if(isTablet()){
            updateFilterButtonMargin();
        }
    }

    @Override
    public void onNavBarClick(int id, JSONObject obj){
        super.onNavBarClick(id, obj);
        // Navigation item id 12 opens the channel filter view.
        if(id == 12){
            pushChannelFilterView();
        }
    }

    /**
     * Position 0 opens the schedule list and any other position the grid, always on the main
     * thread.
     */
    @Override
    public void onTabBarClick(final int pos, JSONObject tabData){
        super.onTabBarClick(pos, tabData);
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            if(pos == 0){
                showScheduleTab();
            } else {
                showTimelineTab();
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(pos == 0){
                        showScheduleTab();
                    } else {
                        showTimelineTab();
                    }
                }
            });
        }
    }

    /**
     * Hides the bottom overlay first, then shows the spinner. contentFrame becomes INVISIBLE
     * rather than GONE, so its layout is kept while the spinner shows.
     */
    public void showLoadingSpinner(){
        loadingOverlay.hideOverlay();
        if(progressIndicator != null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressIndicator.setVisibility(VISIBLE);
                    progressIndicator.startSpinning();
                    contentFrame.setVisibility(INVISIBLE);
                }
            });
        }
    }

    /**
     * Both filter views report here; applying the filter triggers the refetch.
     */
    @Override
    public void onChannelsSelected(JSONArray localSelection, JSONArray remotes){
        applyChannelFilter(localSelection, remotes);
    }

    /**
     * Switches to the list: the grid decorations are hidden and the bar becomes a channel filter
     * dropdown. On phones the bar is hidden and updateLayout moves the grid up to the compact
     * margin.
     */
    protected void showScheduleTab(){
        tabIndex = 0;
        scheduleContainer.setVisibility(GONE);
        tabMode = 0;
        filterButton.setDropdownMode();
        setChannelsFilterTitle(filterButton);
        epgGrid.setDisplayMode(tabMode).applyLayout().redraw();
        onNowButton.hide();
        if(!isTablet()){
            filterButton.hide();
            updateLayout();
        }
    }

    @Override
    public void setData(JSONObject data){
        mData = data;
    }

    /**
     * Disables the bar and hides the on-now button until the fetch's onSecondaryAction restores
     * them; it refetches even when the day is unchanged.
     */
    public void setSelectedDate(Date date){
        filterButton.setActive(false);
        onNowButton.hide();
        selectedDate = date;
        fetchPrograms();
    }

    /**
     * Switches to the grid: mode 2 on tablets and 1 on phones. selectedDate defaults to now, which
     * is not an entry of weekDateItems. On phones the bar is shown and the grid moved below it.
     */
    protected void showTimelineTab(){
        tabIndex = 1;
        scheduleContainer.setVisibility(VISIBLE);
        if(isTablet()){
            tabMode = 2;
        } else {
            tabMode = 1;
        }
        updateDateLabel();
        if(selectedDate == null){
            selectedDate = new Date();
        }
        epgGrid.selectedDateMillis = selectedDate.getTime();
        epgGrid.setDisplayMode(tabMode).applyLayout().redraw();
        if(!isTablet()){
            filterButton.show();
            updateLayout();
        }
        // The on-now button is shown only when the service is not still loading; otherwise
        // onSecondaryAction shows it later.
        if(programGuideService instanceof ProgramGuideServiceE3){
            if(!((ProgramGuideServiceE3) programGuideService).isLoading()){
                onNowButton.show();
            }
        }
    }

    /**
     * Reads filterButton's hidden state, so callers must hide or show the bar before calling it.
     */
    @Override
    protected void updateLayout(){
        FrameLayout.LayoutParams epgParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        epgParams.setMargins(dpToPx(0), dpToPx(filterButton.isHidden() ? Theme.compactTopMargin : 110), dpToPx(0), dpToPx(0));
        epgGrid.setLayoutParams(epgParams);
    }

    /**
     * On resume after playback, when a cell tap set reloadOnResume and the player set its reload
     * flag, the account's filters are re-applied and both flags are cleared. The rest waits for
     * loadChannelFilters. A first appearance selects today, fetches it and opens the grid. A
     * resume re-registers the keyboard listener and refreshes the grid if the last-viewed channel
     * changed since the last refresh.
     */
    @Override
    public void viewWillAppear(final Boolean resume){
        super.viewWillAppear(resume);
        ProfileModel accInfo = null;
        if (BackendProxy.getInstance().accountInfo != null) {
            accInfo = BackendProxy.getInstance().accountInfo;
            JSONArray selectedFilter = accInfo.getDefaultChannelFilter();
            JSONArray remotes = accInfo.getChannelFiltersArray();

            if (resume) {
                if (reloadOnResume) {
                    boolean reloadAfterPlayback = PlaybackView.getInstance().reloadEpgOnReturn;
                    if (reloadAfterPlayback) {
                        applyChannelFilter(selectedFilter, remotes);
                        reloadAfterPlayback = false;
                        PlaybackView.getInstance().reloadEpgOnReturn = reloadAfterPlayback;
                    }
                    reloadOnResume = false;
                }
            }
        }
        loadChannelFilters(new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray response) {
                if (!isTablet()) {
                    // A tabIndex of -1, set on disappearance, makes phones reopen on the grid tab.
                    if (tabIndex == -1) {
                        tabIndex = 1;
                    }
                    mNavigationView.showTabs(getTabBarData(), tabIndex);
                }

                if (!resume) {
                    scrollToLastViewed = true;
                    JSONArray todaySelection = new JSONArray();
                    addDateEntry(todaySelection, localize("today").toUpperCase(), today);
                    selectedDateItems = todaySelection;
                    setSelectedDate(today);
                    showTimelineTab();
                } else {
                    if (!isTablet() &&
                            keyboardListener != null) {
                        setKeyboardListener(keyboardListener);
                    }
                    JSONObject lastChannel = BackendProxy.getInstance().channelService.getLastViewedChannel(true);
                    if (lastChannel != null) {
                        String newLastChannelId = lastChannel.optString("id");
                        if (lastChannelId != null &&
                                !lastChannelId.equals(newLastChannelId)) {
                            refreshEpgData();
                        }
                    }
                }

                if (!isTablet()) {
                    requestAutoOrientation();
                }
            }
        });

        if (mNavigationView != null) {
            mNavigationView.refreshNavBarPanel();
        }
    }

    @Override
    public void viewWillDisappear(final Boolean removed){
        super.viewWillDisappear(removed);
        if(!isTablet()){
            if(!removed){
                tabIndex = -1;
            }
            removeKeyboardListener();
        }
        // When hidden but not removed, the refresh manager is destroyed and the E3 service's
        // handler cleared, so no loads continue while another screen is on top.
        if(!removed){
            RefreshManager.getInstance().destroy();
            if(programGuideService instanceof ProgramGuideServiceE3){
                ((ProgramGuideServiceE3) programGuideService).clearHandler();
            }
        }
    }

    /**
     * Mirror of onLeftTap: it steps one entry forward and stops at the last entry, index 14. At
     * index 14 nothing changes, and an unmatched day counts as index 0, so it moves to index 1.
     */
    @Override
    public void onRightTap(){
        if(!filterButton.isEnabled()) return;
        if(tabMode != 0){ //EPG grid
            int nextIndex = indexOfDate(weekDateItems, selectedDate);
            if(nextIndex < weekDateItems.length()-1 && nextIndex >= 0){
                try {
                    JSONObject newObj = weekDateItems.getJSONObject(nextIndex + 1);
                    selectedDate = (Date) newObj.get("value");
                    JSONArray selectedDates = new JSONArray();
                    selectedDates.put(newObj);
                    selectedDateItems = selectedDates;
                    updateDateLabel();
                    setSelectedDate(selectedDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Logger.debug("index +", String.valueOf(nextIndex));
        }
    }

    /**
     * Tiles a drawable resource, given by its numeric id, vertically behind the grid. It starts 65
     * dp from the left and 110 dp from the top, beside the corner patch; on tablets init replaces
     * these params.
     */
    private class GridBackgroundView extends UIComponent{
        public GridBackgroundView(@NonNull Context context){
            super(context);
        }

        @Override
        protected void init(Context context){
            super.init(context);
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), 2131231084);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), bmp);
            bitmapDrawable.setTileModeY(Shader.TileMode.REPEAT);
            setBackground(bitmapDrawable);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.setMargins(dpToPx(65), dpToPx(110), 0, 0);
            setLayoutParams(params);
        }
    }

    /**
     * Bottom strip with a small spinner and a localized loading label, above the tab bar on
     * phones. fetchPrograms shows it when the service cancels, and a new fetch or refresh hides
     * it.
     */
    protected class LoadingOverlay extends UIComponent{
        protected LoadingView progressView;
        protected TextView labelView;
        protected FrameLayout containerLayout;
        protected boolean visible;

        public LoadingOverlay(@NonNull Context context){
            super(context);
        }

        @Override
        protected void init(Context context){
            super.init(context);
            progressView = new LoadingView(context);
            labelView = new TextView(context);
            containerLayout = new FrameLayout(context);
            containerLayout.addView(progressView);
            containerLayout.addView(labelView);
            addView(containerLayout);
            layoutViews();
        }

        public void layoutViews(){
            labelView.setText(localize("loading_items"));
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            labelParams.gravity = Gravity.CENTER_VERTICAL;
            labelParams.setMargins(dpToPx(35), 0, 0, 0);
            labelView.setLayoutParams(labelParams);
            FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(dpToPx(25), dpToPx(25));
            progressParams.gravity = Gravity.CENTER_VERTICAL;
            progressView.setLayoutParams(progressParams);
            //show contents container in center
            FrameLayout.LayoutParams contentsParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            contentsParams.gravity = Gravity.CENTER;
            contentsParams.setMargins(0, dpToPx(10), 0, dpToPx(10));
            containerLayout.setLayoutParams(contentsParams);
            //size and position the overlay
            FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            overlayParams.gravity = Gravity.BOTTOM;
            if(!isTablet()){
                overlayParams.setMargins(0, 0, 0, dpToPx(TabBar.TAB_BAR_HEIGHT));
            }
            setLayoutParams(overlayParams);
            setBackgroundColor(Theme.Colors.panelBackground);
        }

        public void showOverlay(){
            // visible is set only inside the posted runnable, so calls made before it runs each
            // post another show.
            if(visible) return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.show();
                    visible = true;
                    setVisibility(VISIBLE);
                }
            });
        }

        public void hideOverlay(){
            // The flag clears at once, so a showOverlay call right after this posts a new show
            // even before the hide has run.
            visible = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.hide();
                    setVisibility(GONE);
                }
            });
        }
    }

}

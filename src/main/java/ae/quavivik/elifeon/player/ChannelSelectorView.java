/*
 * Shows a slide-in panel that lists the available channels, lets the user change channel filters
 * and opens the chosen channel for playback. init builds a scrim and a panel; the panel holds a
 * header (filter button, done button, arrow) and a RecyclerView fed by ChannelAdapter, whose rows
 * are ChannelItemView. Taps on rows go to ChannelItemClickListener. Filter choices live in
 * localSelections and remoteSelections. They are edited in a ChannelFilterView (inside the panel
 * on phones, in a popover on tablets), and fetchChannels sends them to the channel service. The
 * reply reaches ChannelsResultCallback; reloadAfterTransfer, also run on the transfer event,
 * rebuilds the rows from the channel service.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;
import ae.quavivik.elifeon.backend.services.ChannelsProgramService;
import ae.quavivik.elifeon.components.ETLineView;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.views.common.PackageSubscriptionView;
import ae.quavivik.elifeon.views.universe.epg.ChannelFilterView;

import app.backend.BackendProxy;
import app.backend.CategoryRepository;
import app.backend.ChannelListManager;
import app.callbacks.ActionListener;
import app.callbacks.AuthorizationCallback;
import app.callbacks.JsonArrayCallback;
import app.reminder.EventBus;
import app.util.Logger;
import app.util2.DateUtils;
import menu.ProfileModel;
import config.Theme;
import app.api.ApiClient;
import app.api.ImageLoader;
import ui.loading.LoadingView;
import util.JsonUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.phone.elife.R;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SubscriptionCallback is implemented with empty onSuccess and onFailure. EventBus.Listener lets
 * the view react to the transfer event it subscribes to in init.
 */
public class ChannelSelectorView extends UIComponent implements PackageSubscriptionView.SubscriptionCallback, EventBus.Listener {
    private static final String TAG = ChannelSelectorView.class.getSimpleName();
    protected View scrim;
    protected UIComponent panel;
    protected ETLineView header;
    protected ETSimpleButton allChannelsButton;
    protected ImageView arrowIcon;
    protected RecyclerView channelList;
    protected LinearLayoutManager layoutManager;
    protected ChannelAdapter adapter;
    protected ChannelFilterView epgView;
    public ETSimpleButton doneButton;
    /**
     * The chosen local filter. Only element 0 is read: its "value" is sent as the local filter and
     * its "name" becomes the button title.
     */
    public JSONArray localSelections;
    /**
     * The chosen remote filters. Every element's "value" is sent, and every "name" appears in the
     * no-channels popup.
     */
    public JSONArray remoteSelections;
    private LoadingView loadingView;
    /**
     * The request started by fetchChannels or loadChannelsThen. cancelLoading aborts it and clears
     * the field, so each new fetch replaces the one before.
     */
    private ApiClient pendingRequest;
    private FormLabel emptyView;
    private ChannelsProgramService programService;
    /**
     * The channel treated as playing. It sets the scroll target, is added to the rows when the
     * service's lists lack its number, and the click listener reads it as the previous channel.
     */
    JSONObject currentChannel;
    /**
     * Panel width in pixels: 330 dp capped at the screen width. updateLayoutFrame uses it for the
     * portrait offset.
     */
    private int panelWidth;
    /**
     * Header strip height: 40 dp in pixels. It is also the top margin of the list and of the phone
     * filter view.
     */
    private int headerHeight;
    /**
     * Set by the click listener when a tap moves from a non-timeshift channel to a local-timeshift
     * one; init starts it as false.
     */
    boolean channelSwitched;

    public ChannelSelectorView(@NonNull Context context) {
        super(context);
    }

    /**
     * Maps a backend error code to a localized message key; several codes share one key. An
     * unknown code returns an empty string without calling localize. For example, 67242120 gives
     * localize("content_not_exist"), and 85983372 and 85983859 give the same geo key.
     */
    final String getErrorMessage(int errorCode) {
        String key;
        switch (errorCode) {
            case 33619970:
            case 67174404:
                key = "invalid_subscriber_for_content";
                break;
            case 67242120:
                key = "content_not_exist";
                break;
            case 85983372:
            case 85983859:
                key = "content_geo_restricton";
                break;
            case 85983382:
                key = "content_device_restriction";
                break;
            case 85983383:
            case 117571585:
                key = "no_available_content_devices";
                break;
            case 85983525:
                key = "error_85983525";
                break;
            case 85983527:
                key = "error_85983527";
                break;
            case 85983858:
                key = "content_geo_restricton_ISP";
                break;
            case 117440517:
                key = "failed_to_authorize";
                break;
            default:
                return "";
        }
        return localize(key);
    }

    /**
     * Uses its own ContentModel rather than the shared instance, so reading the channel here does
     * not move the shared model's content.
     */
    private void openChannel(JSONObject channel) {
        ContentModel instance = new ContentModel();
        instance.content = channel;
        // A watchlist channel with no selected program never reaches OPEN_LIVE. It shows the
        // unsubscribed popup or an error popup, or starts an authorization check. When the channel
        // has no watchlist programs at all, it does nothing.
        if (instance.isWatchlistChannel() && instance.selectWatchlistProgram() == null) {
            JSONArray watchlistPrograms = instance.getWatchlistPrograms();
            if (watchlistPrograms != null && watchlistPrograms.length() > 0) {
                int length = watchlistPrograms.length();
                JSONObject eligibleProgram = null;
                // Takes the first program that is free, VOD type one or a series entry.
                // instance.content moves to each program in turn, so the checks read that program.
                for (int i = 0; i < length; i++) {
                    JSONObject program = watchlistPrograms.optJSONObject(i);
                    instance.content = program;
                    if (instance.isFreeContent() || instance.isVodTypeOne() || instance.isSeriesEntryContent()) {
                        eligibleProgram = program;
                        break;
                    }
                }
                // When no program is eligible, the first program decides. If it is expired, its
                // channel is looked up by id and either authorized or answered with an error
                // popup. Otherwise the popup below receives a null program.
                if (eligibleProgram == null) {
                    instance.content = watchlistPrograms.optJSONObject(0);
                    if (instance.isExpired()) {
                        JSONObject channelById = BackendProxy.getInstance().channelService.getChannelById(instance.getChannelId());
                        if (channelById == null) {
                            App.instance.showErrorPopup(localize("no_subscribed_watchlist_content"));
                            return;
                        } else {
                            App.instance.checkAuthorizationOnUi(channelById, new AuthorizationCallback() {
                                @Override
                                public void onAuthorization(AuthorizationManager.AuthorizationType authType, JSONObject result) {
                                    AuthorizationManager.AuthorizationType authorizationType = AuthorizationManager.AuthorizationType.AUTHORIZED;
                                }
                            });
                            return;
                        }
                    }
                }
                // Reached with the eligible program, or with null when none was eligible and the
                // first program had not expired.
                PlaybackView.getInstance().showUnsubscribedPopup(eligibleProgram);
                return;
            }
            return;
        }
        // Non-watchlist channels, and watchlist channels that already have a selected program, are
        // published for live playback and stored as current. The rows are then redrawn so the
        // highlight moves, and the panel removes itself.
        EventBus.publishWithData("OPEN_LIVE", channel);
        setCurrentChannel(channel);
        adapter.notifyDataSetChanged();
        removeFromParent();
    }

    /**
     * The tablet path of toggleChannelSelection. It shows the filter view in a popover anchored
     * above the filter button; the popover's done button is wired in init.
     */
    private void showChannelPopover() {
        PopupFactory.PopOverView createPopOverView = PopupFactory.createPopOverView(getContext());
        createPopOverView.setAnchor(allChannelsButton, PopupFactory.PopOverView.PathType.UP_CENTER);
        // The popover content is the filter view at 300 by 300 dp, with the theme's side padding.
        createPopOverView.showContent(epgView, dpToPx(Theme.sidePadding), dpToPx(300), dpToPx(300));
        PopupManager.getInstance().show(createPopOverView);
    }

    /**
     * Used for the "-104" filter. It keeps the service's order rather than sorting by number. The
     * current channel is appended when its numeric number is missing, so it then appears. Entries with
     * "channo" 100 are dropped.
     */
    private void refreshListWithCurrent() {
        JSONArray orderedAvailableChannels = BackendProxy.getInstance().channelService.getOrderedAvailableChannels();
        if (orderedAvailableChannels != null) {
            BackendProxy.getInstance().channelService.getMyChannel();
            // The service's number map is read only to test whether the current channel's number
            // is listed.
            TreeMap<Integer, JSONObject> treeMap = BackendProxy.getInstance().channelService.availableChannelsByNumber;
            JSONArray channels = new JSONArray();
            ContentModel instance = ContentModel.getInstance();
            instance.content = this.currentChannel;
            if (orderedAvailableChannels.length() > 0) {
                // The current channel is appended only if its number parses as a number and is not
                // a key of that map. For example, number "55" absent from the map adds the channel
                // at the end.
                if (JsonUtils.isNumber(instance.getChannelNumber()) && !treeMap.containsKey(Integer.valueOf(instance.getChannelNumber()).intValue())) {
                    orderedAvailableChannels.put(this.currentChannel);
                }
                BackendProxy.getInstance().watchListManager.clearCache();
                BackendProxy.isEdsMode();
                int length = orderedAvailableChannels.length();
                int currentIndex = 0;
                int scrollPosition = 0;
                for (int i = 0; i < length; i++) {
                    JSONObject channel = orderedAvailableChannels.optJSONObject(i);
                    String channelId = channel.optString("id");
                    // Entries with channo 100 are skipped. currentIndex is taken from the output
                    // list, so it stays correct after skips.
                    if (channel.optInt("channo") != 100) {
                        if (channelId.equals(instance.getChannelId())) {
                            currentIndex = channels.length();
                        }
                        channels.put(channel);
                    }
                }
                // Replaces the adapter's list outright and redraws every row.
                this.adapter.channels = channels;
                this.adapter.notifyDataSetChanged();
                // Scrolls to the row before the current channel. Current at index 5 scrolls to 4;
                // index 0 stays at 0.
                if (currentIndex > 0) {
                    scrollPosition = currentIndex - 1;
                }
                this.layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    /**
     * Rebuilds the rows from the service's channels keyed by number, so they come out in ascending
     * number order. A default filter of "-104" switches to refreshListWithCurrent, which keeps the
     * service's order instead.
     */
    private void rebuildChannelList() {
        ProfileModel profileModel = BackendProxy.getInstance().accountInfo;
        int selectedIndex = 0;
        JSONArray defaultChannelFilter;
        String filterValue;
        // Only the first entry of the profile's default filter is consulted; without a profile or
        // filter, filterValue stays null.
        if (profileModel != null && (defaultChannelFilter = profileModel.getDefaultChannelFilter()) != null) {
            filterValue = defaultChannelFilter.optJSONObject(0).optString("value");
            if (filterValue != null && filterValue.equals("-104")) {
                refreshListWithCurrent();
                return;
            }
        } else {
            filterValue = null;
        }
        ChannelListManager channelListManager = BackendProxy.getInstance().channelService;
        ContentModel instance = ContentModel.getInstance();
        instance.content = this.currentChannel;
        JSONArray channels = new JSONArray();
        // A copy of the service map is taken, so inserting the current channel or key 100 leaves
        // the service's map unchanged.
        TreeMap<Integer, JSONObject> treeMap = new TreeMap<>(channelListManager.availableChannelsByNumber);
        // When the current channel's number is not numeric, the method stops here and the adapter
        // keeps its previous list.
        if (JsonUtils.isNumber(instance.getChannelNumber())) {
            int intValue = Integer.valueOf(instance.getChannelNumber()).intValue();
            if (!treeMap.containsKey(Integer.valueOf(intValue))) {
                treeMap.put(Integer.valueOf(intValue), this.currentChannel);
            }
            JSONObject myChannel = BackendProxy.getInstance().channelService.getMyChannel();
            if (filterValue != null && filterValue.equals("-100")) {
                treeMap.put(Integer.valueOf(100), myChannel);
            }
            // The watch list cache is cleared on each rebuild, in both list paths.
            BackendProxy.getInstance().watchListManager.clearCache();
            BackendProxy.isEdsMode();
            int position = 0;
            for (Integer num : treeMap.keySet()) {
                JSONObject channel = treeMap.get(num);
                // Number 100 never becomes a row, matching the channo 100 rule of the -104 path.
                if (num.intValue() == 100) {
                    continue;
                }
                JsonUtils.addObject(channels, channel);
                // position counts rows from one, so selectedIndex is the current row's index plus
                // one. With the current channel as the third row, selectedIndex is 3.
                position++;
                if (num.intValue() == intValue) {
                    selectedIndex = position;
                }
            }
            this.adapter.channels = channels;
            this.adapter.notifyDataSetChanged();
            // Subtracting one lands on the current row itself: the third row, with selectedIndex
            // 3, scrolls to position 2. When the current channel is not found, the list scrolls to
            // 0.
            int scrollPosition = selectedIndex > 0 ? selectedIndex - 1 : selectedIndex;
            this.layoutManager.scrollToPosition(scrollPosition);
        }
    }

    /**
     * Resets the filter view to the profile's saved default filter and filter list. It does
     * nothing if either the view or the profile is missing.
     */
    final void updateEpgView() {
        if (this.epgView != null && BackendProxy.getInstance().accountInfo != null) {
            ProfileModel profileModel = BackendProxy.getInstance().accountInfo;
            this.epgView.localSelection = profileModel.getDefaultChannelFilter();
            this.epgView.remoteSelection = profileModel.getChannelFiltersArray();
            this.epgView.restoreSelections();
        }
    }

    /**
     * Sets the filter button text on the UI thread. With no local selections, the title comes from
     * the profile's default filter; otherwise it comes from localSelections. When filtering is
     * enabled, a "-104" value reads as all channels if the account has the parent role or no
     * selected channels. " (filtered)" is appended when remote filters exist.
     */
    final void updateFilterTitle() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = localize("all_channels");
                // When localSelections is empty or null, the title follows the profile's stored
                // filters instead of a pending choice.
                if (localSelections == null || localSelections.length() <= 0) {
                    JSONArray defaultChannelFilter = BackendProxy.getInstance().accountInfo.getDefaultChannelFilter();
                    if (!(defaultChannelFilter == null || defaultChannelFilter.optJSONObject(0) == null)) {
                        JSONArray selectedChannels = BackendProxy.getInstance().channelService.getSelectedChannels();
                        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
                        // When filtering is disabled, the stored filter's name is shown as it is.
                        if (!Theme.isFilterEnabled()) {
                            title = defaultChannelFilter.optJSONObject(0).optString("name");
                        } else if (defaultChannelFilter.optJSONObject(0).optString("value").equals("-104") && (accountInfo.isParentRole() || selectedChannels == null || selectedChannels.length() == 0)) {
                            title = localize("all_channels");
                        } else {
                            title = defaultChannelFilter.optJSONObject(0).optString("name");
                        }
                    }
                    JSONArray channelFiltersArray = BackendProxy.getInstance().accountInfo.getChannelFiltersArray();
                    if (channelFiltersArray != null && channelFiltersArray.length() > 0) {
                        // In this branch the suffix depends on the profile's stored filter list;
                        // in the other branch it depends on remoteSelections.
                        title = title + " (" + localize("filtered") + ")";
                    }
                } else {
                    JSONArray selectedChannels = BackendProxy.getInstance().channelService.getSelectedChannels();
                    ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
                    boolean showAllChannels = false;
                    // The same "-104" rule as above, but the value is read from the first local
                    // selection.
                    if (Theme.isFilterEnabled() && (accountInfo.isParentRole() || selectedChannels == null || selectedChannels.length() == 0)) {
                        String filterValue = localSelections.optJSONObject(0).optString("value");
                        CategoryRepository categoryRepository = BackendProxy.getInstance().categoryRepository;
                        if (filterValue.equals("-104")) {
                            title = localize("all_channels");
                            showAllChannels = true;
                        }
                    }
                    // If the first selection's name cannot be read, the title keeps its prior
                    // value and the exception is only printed.
                    if (!showAllChannels) {
                        try {
                            title = localSelections.getJSONObject(0).getString("name");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (remoteSelections != null && remoteSelections.length() > 0) {
                        title = title + " (" + localize("filtered") + ")";
                    }
                }
                allChannelsButton.setText(title);
            }
        });
    }

    /**
     * Swaps the list and the empty label for the spinner on the UI thread; hideLoadingAndShowList
     * reverses the swap.
     */
    private void showLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.setVisibility(View.VISIBLE);
                channelList.setVisibility(View.GONE);
                emptyView.hide();
                loadingView.show();
            }
        });
    }

    /**
     * Flips between the channel list and the filter view after cancelling any pending request and
     * hiding the spinner. On tablets the filter always opens in a popover. On phones the panel
     * swaps children, using whether the filter view has a parent to tell which one is showing.
     */
    private void toggleChannelSelection() {
        cancelLoading();
        loadingView.hide();
        channelList.setVisibility(VISIBLE);
        emptyView.hide();
        if (isTablet()) {
            showChannelPopover();
        } else if (epgView.getParent() == null) {
            // Opening the filter on phones: the arrow points up, the done button is shown and the
            // list leaves the panel.
            arrowIcon.setImageResource(R.drawable.arrow_up);
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setText(localize("done"));
            // The parent checks stop addView from being called on an already attached view, which
            // Android rejects with an exception.
            if (channelList.getParent() != null) {
                panel.removeView(channelList);
            }
            panel.addView(epgView);
        } else {
            // Closing the filter: the arrow points down, the done button is hidden and the list is
            // put back.
            arrowIcon.setImageResource(R.drawable.arrow_down);
            doneButton.setVisibility(View.GONE);
            if (channelList.getParent() == null) {
                panel.addView(channelList);
            }
            panel.removeView(epgView);
        }
    }

    /**
     * Extends the base cancel by aborting the pending channel request. Clearing the field means a
     * second call skips apiClient.cancel.
     */
    @Override
    public void cancelLoading() {
        super.cancelLoading();
        ApiClient apiClient = this.pendingRequest;
        if (apiClient != null) {
            apiClient.cancel();
        }
        this.pendingRequest = null;
    }

    /**
     * In portrait the panel is shifted left by its width less 72 dp and raised by the header
     * height, so 72 dp of it stays on screen. With a 330 dp panel, x is -258 dp. In landscape the
     * panel sits at the origin at its full width.
     */
    protected void updateLayoutFrame() {
        isPortrait();
        if (isPortrait()) {
            this.panel.setFrame(dpToPx(72) - this.panelWidth, -(this.headerHeight), this.panelWidth, -1, 8388611);
        } else {
            UIComponent uIComponent = this.panel;
            int i = this.panelWidth;
            uIComponent.setFrame(0, 0, i, -1, 8388611);
        }
    }

    public void refreshLayout() {
        updateLayoutFrame();
    }

    /**
     * Builds the view tree once. panelWidth and headerHeight are set before updateLayoutFrame
     * reads them. epgView is created before the handlers that use it are attached.
     */
    @Override
    protected void init(Context context) {
        super.init(context);
        this.scrim = new View(context);
        this.scrim.setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, -1));
        this.scrim.setBackgroundColor(1140850688);
        addView(this.scrim);
        this.headerHeight = dpToPx(40);
        this.panel = new UIComponent(context);
        this.panelWidth = dpToPx(330);
        // Panel width is 330 dp capped at the screen width, so narrow screens get a panel exactly
        // as wide as the screen.
        this.panelWidth = this.panelWidth > getScreenWidth() ? getScreenWidth() : this.panelWidth;

        updateLayoutFrame();
        addView(this.panel);
        this.header = new ETLineView(context);
        this.header.setFrame(0, 0, -1, this.headerHeight, 48);
        this.header.setLineVisibility(Boolean.FALSE, Boolean.TRUE);
        this.channelList = new RecyclerView(context);
        this.panel.addView(this.channelList);
        this.layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
        this.channelList.setLayoutManager(this.layoutManager);
        this.adapter = new ChannelAdapter();
        // Stable ids come from getItemId, which parses the channel "id".
        this.adapter.setHasStableIds(true);
        android.widget.FrameLayout.LayoutParams layoutParams = new android.widget.FrameLayout.LayoutParams(-1, -1);
        isPortrait();
        // The top margin keeps the list rows below the header strip.
        layoutParams.setMargins(0, this.headerHeight, 0, 0);
        this.channelList.setLayoutParams(layoutParams);
        this.channelList.setAdapter(this.adapter);
        this.panel.setBackgroundColor(Theme.colors.panelBackground);
        this.allChannelsButton = new ETSimpleButton(context);
        this.header.addView(this.allChannelsButton);
        this.allChannelsButton.setText(localize("all_channels"));
        this.allChannelsButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent button) {
                toggleChannelSelection();
            }
        });
        this.doneButton = new ETSimpleButton(context);
        this.header.addView(this.doneButton);
        this.doneButton.setText(localize("done"));
        this.doneButton.setFrame(0, 0, dpToPx(50), -1, 8388611);
        this.doneButton.setVisibility(View.GONE);
        this.arrowIcon = new ImageView(context);
        this.header.addView(this.arrowIcon);
        android.widget.FrameLayout.LayoutParams arrowParams = new android.widget.FrameLayout.LayoutParams(dpToPx(15), dpToPx(15));
        // The arrow sits at the header's end edge, vertically centred, 5 dp in.
        arrowParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        arrowParams.setMargins(0, 0, dpToPx(5), 0);
        this.arrowIcon.setLayoutParams(arrowParams);
        this.arrowIcon.setImageResource(R.drawable.arrow_down);
        this.panel.addView(this.header);
        this.epgView = new ChannelFilterView(context);
        android.widget.FrameLayout.LayoutParams filterParams = new android.widget.FrameLayout.LayoutParams(-1, -1);
        // On phones the filter view sits inside the panel under the header, so it gets the same
        // top margin as the list. On tablets it is shown in a popover instead.
        if (!isTablet()) {
            filterParams.setMargins(0, this.headerHeight, 0, 0);
        }
        this.epgView.setLayoutParams(filterParams);
        this.epgView.applyLocalListLayout();
        this.channelSwitched = false;
        RecyclerView recyclerView = this.channelList;
        // Row taps and long presses pass through ItemTouchDetector to ChannelItemClickListener.
        recyclerView.addOnItemTouchListener(new ItemTouchDetector(context, recyclerView, new ChannelItemClickListener(this)));
        this.programService = new ChannelsProgramService();
        // Only the secondary action does anything: it redraws the rows on the UI thread so their
        // program text can change after fetchChannelsPrograms.
        this.programService.delegate = new ActionListener() {
            @Override
            public void onPrimaryAction() {
            }

            @Override
            public void onSecondaryAction() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onCancel() {
            }
        };
        // Phone done button: the toggle shows the list again, then the filter view's picks become
        // the selections and are fetched.
        this.doneButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent button) {
                toggleChannelSelection();
                localSelections = epgView.getLocalChannelsSelections();
                remoteSelections = epgView.getRemoteChannelsSelections();
                fetchChannels();
            }
        });
        // On tablets the done button belongs to the filter view. It dismisses the popover instead
        // of toggling.
        if (isTablet()) {
            this.epgView.doneButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
                @Override
                public void onTap(UIComponent button) {
                    PopupManager.getInstance().dismiss();
                    localSelections = epgView.getLocalChannelsSelections();
                    remoteSelections = epgView.getRemoteChannelsSelections();
                    fetchChannels();
                }
            });
        }
        this.loadingView = new LoadingView(context);
        android.widget.FrameLayout.LayoutParams loadingParams = new android.widget.FrameLayout.LayoutParams(dpToPx(25), dpToPx(25));
        loadingParams.gravity = Gravity.CENTER;
        this.loadingView.setLayoutParams(loadingParams);
        this.loadingView.hide();
        // The spinner and empty label are added after the list, so they draw above it.
        this.panel.addView(this.loadingView);
        this.emptyView = new FormLabel(context);
        this.emptyView.setVisibility(View.GONE);
        android.widget.FrameLayout.LayoutParams emptyParams = new android.widget.FrameLayout.LayoutParams(-2, -2);
        emptyParams.gravity = Gravity.CENTER;
        this.emptyView.setLayoutParams(emptyParams);
        this.panel.addView(this.emptyView);
        this.epgView.localSelection = this.localSelections;
        this.epgView.remoteSelection = this.remoteSelections;
        this.epgView.restoreSelections();
        // The event is handled in onEvent.
        EventBus.subscribe("TRANSFER_OCCURED", this);
    }

    /**
     * Reloads the channel list when the transfer event arrives; the event name is matched
     * case-insensitively.
     */
    @Override
    public void onEvent(String event, Object data) {
        if (event != null && event.equalsIgnoreCase("TRANSFER_OCCURED")) {
            reloadAfterTransfer();
        }
    }

    /**
     * Sends the chosen filters to the channel service. Each remote selection's "value" fills the
     * array, and the first local selection's "value" is the local filter. The result goes to
     * ChannelsResultCallback, together with the profile and the local value, which are used for
     * the no-channels message.
     */
    public void fetchChannels() {
        showLoading();
        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
        String[] remoteFilterValues = new String[this.remoteSelections.length()];
        JSONArray remoteSelections = this.remoteSelections;
        if (remoteSelections != null && remoteSelections.length() > 0) {
            for (int i = 0; i < this.remoteSelections.length(); i++) {
                remoteFilterValues[i] = this.remoteSelections.optJSONObject(i).optString("value");
            }
        }
        // "-100" is the local value used when nothing is chosen; loadChannelsThen uses the same
        // value as its all-channels filter.
        String localFilterValue = "-100";
        JSONArray localSelections = this.localSelections;
        if (localSelections != null && localSelections.length() > 0) {
            localFilterValue = this.localSelections.optJSONObject(0).optString("value");
        }
        // The title is refreshed before the request, so it shows the new choice while loading.
        updateFilterTitle();
        cancelLoading();
        // Stored so that cancelLoading can abort this request when another fetch starts.
        this.pendingRequest = BackendProxy.getInstance().channelService.fetchChannels(remoteFilterValues, localFilterValue, new ChannelsResultCallback(this, accountInfo, localFilterValue));
    }

    /**
     * Lets callbacks on any thread open a channel; openChannel changes views, so it is posted to
     * the UI thread.
     */
    protected void openChannelAsync(final JSONObject channel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openChannel(channel);
            }
        });
    }

    /**
     * After loadChannelsThen answers, either at once or after the "-104" fetch, the rows are shown
     * and the program service is asked for current programs.
     */
    public void reloadAfterTransfer() {
        loadChannelsThen(new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray channels) {
                showChannelsContent();
                programService.fetchChannelsPrograms();
            }
        });
    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // The panel is laid out again, because portrait and landscape use different frames.
        updateLayoutFrame();
    }

    @Override
    public void onSuccess() {
    }

    @Override
    public void onFailure() {
    }

    /**
     * Calls back with an empty array right away unless all of these hold: filtering is enabled, a
     * filter exists, the account has the parent role or no selected channels, and the filter's
     * value is "-104". In that case the selections become a single all-channels filter with value
     * "-100", remote filters are cleared, and a fetch is started whose result goes to the
     * callback. Without a profile, nothing is called back.
     */
    protected void loadChannelsThen(JsonArrayCallback jsonArrayCallback) {
        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
        if (accountInfo == null) {
            return;
        }
        JSONArray filters = this.localSelections;
        // Pending local selections come first; the profile's default filter is used only when they
        // are empty and its first entry exists.
        if (filters == null || filters.length() == 0) {
            JSONArray defaultChannelFilter = BackendProxy.getInstance().accountInfo.getDefaultChannelFilter();
            if (!(defaultChannelFilter == null || defaultChannelFilter.optJSONObject(0) == null)) {
                filters = defaultChannelFilter;
            }
        }
        JSONObject filter = filters != null ? filters.optJSONObject(0) : null;
        JSONArray selectedChannels = BackendProxy.getInstance().channelService.getSelectedChannels();
        if (Theme.isFilterEnabled() && filter != null && (accountInfo.isParentRole() || selectedChannels == null || selectedChannels.length() == 0)) {
            String filterValue = filter.optString("value");
            CategoryRepository categoryRepository = BackendProxy.getInstance().categoryRepository;
            if (filterValue.equals("-104")) {
                String allChannelsValue = "-100";
                JSONObject allChannelsFilter = new JSONObject();
                JsonUtils.putString(allChannelsFilter, "name", Theme.getLocalizedString("all_channels_filter"));
                JsonUtils.putString(allChannelsFilter, "value", allChannelsValue);
                JSONArray singleFilterList = new JSONArray();
                JsonUtils.addObject(singleFilterList, allChannelsFilter);
                this.localSelections = singleFilterList;
                this.epgView.localSelection = this.localSelections;
                // Remote filters are cleared with one new array, shared by this view and the
                // filter view.
                this.epgView.remoteSelection = this.remoteSelections = new JSONArray();
                cancelLoading();
                // The fetch result goes to the caller's callback, not to ChannelsResultCallback,
                // so no no-channels popup can follow from it.
                this.pendingRequest = BackendProxy.getInstance().channelService.fetchChannels(new String[0], allChannelsValue, jsonArrayCallback);
                return;
            }
        }
        if (jsonArrayCallback != null) {
            // reloadAfterTransfer ignores the array, so its follow-up runs the same way in both
            // paths.
            jsonArrayCallback.onResult(new JSONArray());
        }
    }

    /**
     * On the UI thread, shows the empty label when the service has no available channels.
     * Otherwise it rebuilds the rows, reloads the filter view from the profile and copies its
     * selections back, so the title matches. The empty branch only shows the label.
     */
    public void showChannelsContent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChannelListManager channelListManager = BackendProxy.getInstance().channelService;
                if (channelListManager.getAvailableChannels() == null || channelListManager.getAvailableChannels().length() == 0) {
                    emptyView.show();
                } else {
                    rebuildChannelList();
                    emptyView.hide();
                    channelList.setVisibility(View.VISIBLE);
                    // The filter view reloads its channels first; the profile's stored filters are
                    // then restored into it and read back as the current selections.
                    epgView.loadChannels();
                    epgView.localSelection = BackendProxy.getInstance().accountInfo.getDefaultChannelFilter();
                    epgView.remoteSelection = BackendProxy.getInstance().accountInfo.getChannelFiltersArray();
                    epgView.restoreSelections();
                    localSelections = epgView.getLocalChannelsSelections();
                    remoteSelections = epgView.getRemoteChannelsSelections();
                    updateFilterTitle();
                }
            }
        });
    }

    public void setCurrentChannel(JSONObject channel) {
        this.currentChannel = channel;
    }

    /**
     * Shows the list again only when the empty label is gone, so an empty result stays on screen.
     */
    public void hideLoadingAndShowList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingView.hide();
                if (emptyView.getVisibility() == View.GONE) {
                    channelList.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Hides the spinner and closes the filter view if it is open. Tablets dismiss the popover.
     * Phones put the list back and restore the down arrow and the hidden done button, as
     * toggleChannelSelection does.
     */
    public void reset() {
        hideLoadingAndShowList();
        if (epgView.getParent() != null) {
            if (isTablet()) {
                PopupManager.getInstance().dismiss();
                return;
            }
            arrowIcon.setImageResource(R.drawable.arrow_down);
            doneButton.setVisibility(View.GONE);
            if (channelList.getParent() == null) {
                panel.addView(channelList);
            }
            panel.removeView(epgView);
        }
    }

    /**
     * One row of the list. It has a text column with the name and the current program, a logo at
     * the end with a side border and a selection outline, and a badge box with the lock, the
     * favorite heart and the channel number. setData fills it from a channel JSON on each bind.
     */
    public class ChannelItemView extends ETLineView {
        protected ImageView favoriteIcon;
        protected ImageView lockIcon;
        protected FrameLayout badgeContainer;
        protected TextView channelNoText;
        protected TextView nameText;
        protected TextView programText;
        protected LinearLayout textContainer;
        protected ImageView logoIcon;
        protected ImageView selectionBorderIcon;
        protected GradientDrawable highlightDrawable;
        protected LayerDrawable borderDrawable;
        protected ImageView selectedIcon;
        protected String logoUrl;

        public ChannelItemView(@NonNull Context context) {
            super(context);
        }

        /**
         * Aligns both text lines to the right for Arabic, with a 5 dp end margin, and to the left
         * otherwise. The new params replace any set earlier.
         */
        public void applyTextLayout() {
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, -2);
            LinearLayout.LayoutParams programParams = new LinearLayout.LayoutParams(-1, -2);
            if (isArabic()) {
                this.textContainer.setGravity(Gravity.RIGHT);
                nameParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                nameParams.setMargins(0, 0, dpToPx(5), 0);
                this.nameText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                this.programText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                programParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                programParams.setMargins(0, 0, dpToPx(5), 0);
            } else {
                this.textContainer.setGravity(Gravity.LEFT);
                this.nameText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                this.programText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            }
            this.nameText.setLayoutParams(nameParams);
            this.programText.setLayoutParams(programParams);
        }

        /**
         * Portrait collapses the text column and both lines to zero size, so only the logo tile
         * and the badges show. Landscape centres the text column vertically and leaves 75 dp at
         * the end for the logo. Rows are 70 dp tall, the logo is 70 by 69 dp, and the border and
         * outline are 72 by 69 dp.
         */
        public void layoutChannelSubviews() {
            Log.e(TAG, "inside layoutChannelSubviews");
            Log.e(TAG, "isLandscape=" + isLandscape());
            android.widget.FrameLayout.LayoutParams textContainerParams = new android.widget.FrameLayout.LayoutParams(-1, -2);
            if (isLandscape()) {
                textContainerParams.gravity = Gravity.CENTER_VERTICAL;
                textContainerParams.setMargins(dpToPx(5), 0, dpToPx(75), 0);
            } else {
                textContainerParams.width = 0;
                textContainerParams.height = 0;
            }
            this.textContainer.setLayoutParams(textContainerParams);
            android.widget.FrameLayout.LayoutParams iconParams = new android.widget.FrameLayout.LayoutParams(dpToPx(70), dpToPx(69));
            iconParams.gravity = Gravity.END;
            iconParams.setMargins(0, 0, dpToPx(1), 0);
            this.logoIcon.setLayoutParams(iconParams);
            // The border and the outline share one params object, so they always get the same
            // size.
            iconParams = new android.widget.FrameLayout.LayoutParams(dpToPx(72), dpToPx(69));
            iconParams.gravity = Gravity.END;
            this.selectionBorderIcon.setLayoutParams(iconParams);
            this.selectedIcon.setLayoutParams(iconParams);

            android.widget.FrameLayout.LayoutParams badgeParams = new android.widget.FrameLayout.LayoutParams(dpToPx(70), dpToPx(69));
            badgeParams.gravity = Gravity.TOP | Gravity.RIGHT;
            this.badgeContainer.setLayoutParams(badgeParams);
            // Badges are placed here and again at the end of setData, because the lock's spacing
            // depends on whether the heart is visible.
            layoutBadges();
            setLayoutParams(new android.widget.FrameLayout.LayoutParams(-1, dpToPx(70)));
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(-1, -2);
            LinearLayout.LayoutParams programParams = new LinearLayout.LayoutParams(-1, -2);
            if (isPortrait()) {
                nameParams.width = 0;
                nameParams.height = 0;
                nameParams.weight = 0;
                programParams.width = 0;
                programParams.height = 0;
                programParams.weight = 0;
            } else {
                nameParams.gravity = Gravity.CENTER_VERTICAL;
                programParams.gravity = Gravity.CENTER_VERTICAL;
            }
            if (isLandscape()) {
                if (isArabic()) {
                    this.textContainer.setGravity(Gravity.RIGHT);
                    nameParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    nameParams.setMargins(0, 0, dpToPx(5), 0);
                    programParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    programParams.setMargins(0, 0, dpToPx(5), 0);
                    this.nameText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    this.programText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                } else {
                    this.textContainer.setGravity(Gravity.LEFT);
                    this.nameText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    this.programText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                }
            }
            this.nameText.setLayoutParams(nameParams);
            this.programText.setLayoutParams(programParams);
        }

        /**
         * Lays out the badge box: the heart is at the top right, 2 dp in; the lock sits left of
         * the heart when the heart shows; the number text is at the top left. With 12 dp icons and
         * 2 dp margins, the lock's right margin is 12 + 2 + 2 = 16 dp when the heart is visible,
         * and 2 dp otherwise.
         */
        protected void layoutBadges() {
            int iconSize = dpToPx(12);
            int textSize = dpToPx(12);
            int margin = dpToPx(2);
            int topMargin = dpToPx(2);
            int leftMargin = dpToPx(2);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
            layoutParams.rightMargin = margin;
            layoutParams.topMargin = topMargin;
            this.favoriteIcon.setLayoutParams(layoutParams);
            FrameLayout.LayoutParams lockParams = new FrameLayout.LayoutParams(textSize, textSize);
            lockParams.gravity = Gravity.TOP | Gravity.RIGHT;
            lockParams.topMargin = topMargin;
            if (this.favoriteIcon.getVisibility() == View.VISIBLE) {
                lockParams.rightMargin = iconSize + margin + margin;
            } else {
                lockParams.rightMargin = margin;
            }
            this.lockIcon.setLayoutParams(lockParams);
            this.channelNoText.measure(0, 0);
            this.channelNoText.getMeasuredWidth();
            int doubleMargin = margin * 2;
            layoutParams = new FrameLayout.LayoutParams(-2, textSize);
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParams.leftMargin = leftMargin;
            layoutParams.topMargin = topMargin;
            // The number's right margin reserves room for the icons: 4 + 12 + 12 = 28 dp with the
            // heart, 12 + 2 = 14 dp without it.
            if (this.favoriteIcon.getVisibility() == View.VISIBLE) {
                layoutParams.rightMargin = (doubleMargin + iconSize) + textSize;
            } else {
                layoutParams.rightMargin = textSize + margin;
            }
            this.channelNoText.setLayoutParams(layoutParams);
            this.channelNoText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        /**
         * Builds the row's views. Child order sets drawing order, so the selection outline lies
         * over the logo and the badge box lies over both.
         */
        @Override
        protected void init(Context context) {
            super.init(context);
            this.logoUrl = null;
            this.textContainer = new LinearLayout(context);
            this.nameText = new TextView(context);
            this.nameText.setSingleLine(true);
            this.nameText.setEllipsize(TextUtils.TruncateAt.END);
            this.selectedIcon = new ImageView(context);
            isArabic();
            this.textContainer.setOrientation(LinearLayout.VERTICAL);
            applyFont(this.nameText, 3, 16, -1);
            this.textContainer.addView(this.nameText);
            this.programText = new TextView(context);
            applyFont(this.programText, 3, 14, -7829368);
            this.textContainer.addView(this.programText);
            this.programText.setMaxLines(1);
            this.programText.setEllipsize(TextUtils.TruncateAt.END);
            this.logoIcon = new ImageView(context);
            this.selectionBorderIcon = new ImageView(context);
            // Five layered fills with insets leave 1 dp strips on the left and right edges showing
            // the lower layers around the filled middle layer.
            Drawable[] drawableArr = new Drawable[5];
            drawableArr[0] = new ColorDrawable(-7763573);
            drawableArr[1] = new ColorDrawable(0);
            drawableArr[2] = new ColorDrawable(-7763573);
            drawableArr[3] = new ColorDrawable(0);
            drawableArr[4] = new ColorDrawable(-16777216);
            this.borderDrawable = new LayerDrawable(drawableArr);
            this.borderDrawable.setLayerInset(0, 0, 0, dpToPx(1), 0);
            this.borderDrawable.setLayerInset(1, 0, 0, 0, 0);
            this.borderDrawable.setLayerInset(2, dpToPx(1), 0, 0, 0);
            this.borderDrawable.setLayerInset(3, 0, 0, 0, 0);
            this.borderDrawable.setLayerInset(4, dpToPx(1), 0, dpToPx(1), 0);
            this.selectionBorderIcon.setImageDrawable(this.borderDrawable);
            // A transparent fill with a 1 dp stroke in the theme's selected colour, shown as the
            // outline of the playing channel in portrait.
            this.highlightDrawable = new GradientDrawable();
            this.highlightDrawable.setColor(0);
            this.highlightDrawable.setStroke(dpToPx(1), Theme.colors.selectedColor);
            this.selectedIcon.setImageDrawable(this.highlightDrawable);
            addView(this.textContainer);
            addView(this.selectionBorderIcon);
            addView(this.logoIcon);
            addView(this.selectedIcon);
            this.selectedIcon.setVisibility(View.INVISIBLE);
            this.badgeContainer = new FrameLayout(context);
            Theme.Colors themeColors = Theme.colors;
            this.badgeContainer.setBackgroundColor(themeColors.cardBackground);
            addView(this.badgeContainer);
            this.lockIcon = new ImageView(context);
            this.badgeContainer.addView(this.lockIcon);
            this.lockIcon.setImageResource(R.drawable.padlock);
            this.lockIcon.setBackgroundColor(Color.TRANSPARENT);
            this.lockIcon.setVisibility(View.INVISIBLE);
            this.favoriteIcon = new ImageView(context);
            this.favoriteIcon.setImageResource(R.drawable.heart_icon);
            this.badgeContainer.addView(this.favoriteIcon);
            this.favoriteIcon.setVisibility(View.INVISIBLE);
            this.channelNoText = new TextView(context);
            applyFont(this.channelNoText, 2, 7, Color.BLACK);
            this.channelNoText.setBackgroundColor(themeColors.cardBackground);
            this.badgeContainer.addView(this.channelNoText);
            setBackgroundColor(Color.TRANSPARENT);
            // The first layout follows the current orientation; each bind lays the row out again.
            layoutChannelSubviews();
        }

        /**
         * Binds a channel to the row. It loads posters into the shared ContentModel, sets the
         * favorite and lock badges and reloads the logo only when its URL changed. It writes
         * "number. name" (reversed for Arabic), highlights the row playing in PlaybackView and
         * shows the current program when one is known. Number 12 with the title News gives "12.
         * News".
         */
        @Override
        public void setData(JSONObject channel) {
            String template;
            super.setData(channel);
            ContentModel instance = ContentModel.getInstance();
            // Points the shared ContentModel at this row's channel, so later readers of the shared
            // model see the last bound row.
            instance.content = channel;
            instance.loadPosters(true);
            FrameLayout frameLayout = this.badgeContainer;
            Theme.Colors themeColors = Theme.colors;
            frameLayout.setBackgroundColor(themeColors.cardBackground);
            if (BackendProxy.getInstance().favoritesService.isFavorite(instance.getChannelId())) {
                this.favoriteIcon.setVisibility(View.VISIBLE);
            } else {
                this.favoriteIcon.setVisibility(View.INVISIBLE);
            }
            ProfileModel profileModel = BackendProxy.getInstance().accountInfo;
            // Unsubscribed channels get the locked background colour and the padlock.
            if (!instance.isSubscribed()) {
                frameLayout.setBackgroundColor(themeColors.lockedColor);
                this.lockIcon.setVisibility(View.VISIBLE);
            } else {
                this.lockIcon.setVisibility(View.INVISIBLE);
            }
            // An unchanged URL is not reloaded, so a recycled row bound again to its channel keeps
            // its logo.
            if (this.logoUrl == null || !this.logoUrl.equals(instance.posterVm)) {
                ImageLoader.load(instance.posterVm, this.logoIcon);
            }
            this.logoUrl = instance.posterVm;
            if (isArabic()) {
                template = "$channelName .$channelNo";
            } else {
                template = "$channelNo. $channelName";
            }
            this.nameText.setText(template.replace("$channelNo", instance.getChannelNumber()).replace("$channelName", instance.getTitle()));
            String channeNo = instance.getChannelNumber();
            Log.e(TAG, "channeNo=" + channeNo);
            // The number badge shows only in portrait, where the text column is collapsed.
            if (channeNo == null || !isPortrait()) {
                this.channelNoText.setVisibility(View.INVISIBLE);
            } else {
                this.channelNoText.setVisibility(View.VISIBLE);
                this.channelNoText.setText(channeNo);
            }
            setBackgroundColor(Color.TRANSPARENT);
            String channelId = PlaybackView.getInstance().content.getChannelId();
            // The playing channel is taken from PlaybackView's content, not from currentChannel.
            if (channelId == null || channelId.length() <= 0 || !channelId.equals(instance.getChannelId())) {
                this.selectedIcon.setVisibility(View.INVISIBLE);
                this.programText.setTextColor(-7829368);
            } else {
                setBackgroundColor(Theme.colors.selectedColor);
                this.programText.setTextColor(-1);
                if (isPortrait()) {
                    this.selectedIcon.setVisibility(View.VISIBLE);
                } else {
                    this.selectedIcon.setVisibility(View.INVISIBLE);
                }
            }
            ContentModel.TimeWindow timeWindow = instance.getTimeWindow();
            JSONObject currentProgram = instance.getCurrentProgram();
            // The program line shows when a time window exists, or when a watchlist channel has a
            // current program. Live rows read "start-end | name", with both times from
            // DateUtils.formatTime; watchlist rows show only the program name.
            if (timeWindow != null || (instance.isWatchlistChannel() && currentProgram != null)) {
                if (instance.isWatchlistChannel()) {
                    template = "$program";
                } else {
                    template = "$startTime-$endTime | $program";
                }
                if (timeWindow != null) {
                    template = template.replace("$startTime", DateUtils.formatTime(timeWindow.startTime)).replace("$endTime", DateUtils.formatTime(timeWindow.endTime));
                }
                // Hidden first, so a row with a time window but no current program stays hidden.
                this.programText.setVisibility(View.GONE);
                if (currentProgram != null) {
                    this.programText.setText(template.replace("$program", currentProgram.optString("name")));
                    this.programText.setVisibility(View.VISIBLE);
                } else if (instance.isWatchlistChannel()) {
                    Logger.error(ChannelSelectorView.TAG, "null Program on watchlistChannel....");
                }
            } else {
                this.programText.setVisibility(View.GONE);
            }
            layoutBadges();
        }
    }

    /**
     * Rows come straight from channels, which the rebuild methods replace as a whole before
     * calling notifyDataSetChanged.
     */
    public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder> {
        public JSONArray channels = new JSONArray();
        private boolean arabicLayout = ChannelSelectorView.this.isArabic();

        public class ChannelViewHolder extends RecyclerView.ViewHolder {
            ChannelItemView channelView;

            public ChannelViewHolder(View view) {
                super(view);
                this.channelView = (ChannelItemView) view;
            }
        }

        public ChannelAdapter() {
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder channelViewHolder, int position) {
            // Each bind also reapplies the text alignment and the orientation layout, so recycled
            // rows follow the current language and rotation.
            channelViewHolder.channelView.setData(this.channels.optJSONObject(position));
            channelViewHolder.channelView.applyTextLayout();
            channelViewHolder.channelView.layoutChannelSubviews();
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new ChannelViewHolder(new ChannelItemView(viewGroup.getContext()));
        }

        @Override
        public int getItemCount() {
            JSONArray channels = this.channels;
            // A null list counts as empty.
            if (channels == null) {
                return 0;
            }
            return channels.length();
        }

        /**
         * The id is the channel "id" parsed as an integer. A missing or non-numeric id falls back
         * to the default id.
         */
        @Override
        public long getItemId(int position) {
            long itemId;
            try {
                itemId = (long) Integer.parseInt(this.channels.getJSONObject(position).getString("id"));
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                // The base adapter's id is RecyclerView.NO_ID. For example, "id" "1204" gives
                // 1204, while "abc" falls back to NO_ID.
                itemId = super.getItemId(position);
            }
            return itemId;
        }
    }
}

/*
 * Lets the user edit their custom channel list. A multi-select picker of subscribed, enabled
 * channels sits above a list of the chosen channels, with a clear button and a loading overlay.
 * init builds the views and calls loadChannels, which fetches the saved numbers, stores them in
 * the channel service and binds them to both the list and the picker. Picker results (onDone) and
 * list deletions (onItemDeleted) keep the picker's selection and the list in step and resize the
 * list. Done and clear both go through saveChannelsAndSync, which saves, may re-apply a channel
 * filter, and reports the outcome through onChannelListUpdated.
 */
package app.screens;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.ChannelRecyclerView;
import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.SelectorButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.views.common.PickerComponent;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;

import menu.ProfileModel;

import config.Theme;

import app.api.ApiClient;

import ui.loading.ProcessingSpinner;

import util.JsonUtils;

import com.huawei.phone.elife.R;

import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as both the picker's listener and the list's delete delegate, so picker and list changes
 * arrive at this one object.
 */
public class ChannelListView extends UniverseBaseView
        implements PickerComponent.PickerListener,
        ChannelRecyclerView.OnDeleteListener{

    protected NestedScrollView scrollView;
    protected LinearLayout contentLayout;
    /**
     * Its height is never left to wrap: updateLayoutParams and onDone set it to the item count
     * times 60dp.
     */
    protected ChannelRecyclerView channelList;
    protected SelectorButton channelPicker;

    /**
     * Handle of the fetch started by loadChannels.
     */
    protected ApiClient channelListRequest;
    /**
     * Current selection, set from the channel service after a fetch or to the picker's result in
     * onDone.
     */
    protected JSONArray selectedChannels;
    private ChannelListMode mode;

    protected ETButton clearButton;
    protected ProcessingSpinner loadingIndicator;
    /**
     * Full-size layer that hosts the spinner above the content; showLoadedState hides it once the
     * fetch returns.
     */
    protected FrameLayout overlay;

    /**
     * Handle of the save started by saveChannelsAndSync; the save callback resets it to null.
     */
    protected ApiClient pendingRequest;


    public ChannelListView(@NonNull Context context) {
        super(context);
    }

    /**
     * Cancelling the picker leaves the selection and the list as they were.
     */
    @Override
    public void onCancel(){
    }

    /**
     * The list calls this after a row is removed. The index is not needed because the picker's
     * selection is replaced with the list's whole remaining data. The heights are then recomputed
     * so the list loses one 60dp row.
     */
    @Override
    public void onItemDeleted(int index){
        channelPicker.selectedItems = channelList.getDataArray();
        updateLayoutParams();
    }

    /**
     * Half alpha dims the disabled button; enableClearButton restores full opacity.
     */
    protected void disableClearButton(){
        clearButton.setEnabled(false);
        clearButton.setAlpha(0.5f);
    }

    protected void enableClearButton(){
        clearButton.setEnabled(true);
        clearButton.setAlpha(1.0f);
    }

    /**
     * Reached on each outcome of saveChannelsAndSync. It hides the transparent loader shown there.
     * Then, on the UI thread, it closes the screen with a success message only when retcode is 0.
     * A null result or any other retcode keeps the screen open and shows a failure message.
     */
    protected void onChannelListUpdated(final JSONObject result){

        EventBus.publish("HIDE_TRANSPARENT_LOADER");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(result != null && result.has("retcode") && result.optInt("retcode") == 0) {
                    popComponent(true);
                    App.instance.showMessageOnUiThread(localize("channel_list_updated"), false);
                }else{
                    App.instance.showMessageOnUiThread(localize("channel_list_update_failed"), false);
                }
            }
        });
    }

    /**
     * Called from the fetch callback, so the view changes are posted to the UI thread.
     */
    protected void showLoadedState(){
        runOnUiThread(new Runnable() { @Override public void run() {
           overlay.setVisibility(View.GONE);
           loadingIndicator.hide();
           clearButton.show();
        }});

    }

    /**
     * Treats null the same as an empty array, so onDoneClicked can compare lists that were never
     * set.
     */
    protected boolean isEmpty(JSONArray arr){
        if(arr == null) return true;
        return (arr.length() == 0);
    }

    /**
     * Recomputes every child's size. It must run after init has created all the views, and again
     * whenever the channel count changes, because the list's height is fixed at count × 60dp. For
     * example, 4 channels give a 240dp list below the 60dp picker row.
     */
    protected void updateLayoutParams(){
        int spinnerHeight = dpToPx(45);
        boolean isTablet = isTablet();
        int rowHeight = dpToPx(60);
        // -1 is MATCH_PARENT. Tablets replace it with the theme's fixed content width, and that
        // width is reused for the clear button.
        int width = -1;

        if(isTablet) width = dpToPx(Theme.tabletContentWidth);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        // The 60dp bottom margin keeps the scroll area above the 50dp clear button and its 5dp
        // bottom margin.
        lp.setMargins(dpToPx(15), dpToPx(Theme.contentTopMargin), dpToPx(15), dpToPx(60));

        scrollView.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        contentLayout.setLayoutParams(lp);

        int channelCount = channelList.getItemsCount();

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, channelCount * rowHeight);
        channelList.setLayoutParams(llp);

        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,rowHeight);
        channelPicker.setLayoutParams(llp);

        lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(spinnerHeight, spinnerHeight);
        lp.gravity = Gravity.CENTER;
        loadingIndicator.setLayoutParams(lp);

        // On phones the width stays -1, so the button spans the screen less 15dp side margins; on
        // tablets it takes the content width and is centred.
        lp = new FrameLayout.LayoutParams(width, dpToPx(50));
        lp.gravity = Gravity.BOTTOM;
        if(isTablet) {
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            lp.setMargins(0, 0, 0, dpToPx(5));
        }else{
            lp.setMargins(dpToPx(15), 0, dpToPx(15), dpToPx(5));
        }
        clearButton.setLayoutParams(lp);

    }

    protected void showEmptyPlaylistPopup(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext())
                    .withMessage(localize("playlist_empty"), localize("ok")));
            }
        });
    }

    /**
     * Shows the spinner, then asks the backend for the saved channel numbers. On retcode 0, the
     * channel service is refreshed with customChanNos when present, otherwise the cached custom
     * channels are used; the list and picker are then rebound and resized. On any other result the
     * screen closes with an error popup.
     */
    protected void loadChannels() {
        showLoading();

        this.channelListRequest = BackendProxy.getInstance().channelNumberManager.fetchChannels(new JsonObjectCallback(){
            @Override
            public void onResult(final JSONObject result) {
                // Runs before the result check, so the overlay goes away even when the fetch
                // fails.
                ChannelListView.this.showLoadedState();
                ChannelListView.this.runOnUiThread(new Runnable() { public void run() {
                    if(result != null && result.has("retcode") && result.optInt("retcode") == 0) {
                        // Starts from the cached list, so a response without customChanNos still
                        // shows the previous selection.
                        selectedChannels = BackendProxy.getInstance().channelService.getCustomChannels();

                        if (result.has("customChanNos") &&
                                result.optJSONArray("customChanNos") != null) {
                            JSONArray chanNos = result.optJSONArray("customChanNos");

                            if(chanNos != null) {
                                BackendProxy.getInstance().channelService.setCustomChannels(chanNos);
                                // Read back from the service rather than using chanNos directly,
                                // so this view holds whatever the service stores.
                                selectedChannels = BackendProxy.getInstance().channelService.getCustomChannels();
                            }
                        }

                        channelList.setDataSource(selectedChannels);
                        // Re-binds the picker with the fetched selection, replacing the binding
                        // made in init.
                        channelPicker.bindData(getEligibleChannelList(), selectedChannels);

                        updateLayoutParams();
                    }else{
                        popComponent(true);
                        App.instance.showMessagePopup("could_not_get_channels");
                    }

                }});
            }
        });

    }

    /**
     * Picker callback carrying the full new selection. Any non-null result, even an empty one,
     * replaces the selection in the picker, this view and the list, because length() is never
     * negative. The list height becomes count × 60dp, so null or an empty array collapses it to
     * zero; null leaves the data untouched.
     */
    @Override
    public void onDone(JSONArray result) {
        boolean hasChanges = false;
        int rowCount = 0;

        if(result != null && result.length() >= 0){
            rowCount = result.length();
            hasChanges = true;
        }

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowCount * dpToPx(60));
        channelList.setLayoutParams(llp);

        if(hasChanges){

            channelPicker.selectedItems = result;
            selectedChannels = result;

            channelList.setDataSource(result);
            channelPicker.updateDisplay(result);
        }
    }


    /**
     * Saves the given channels and keeps the channel filter consistent. The service's custom list
     * is updated locally before the request is sent, and a transparent loader stays up until
     * onChannelListUpdated hides it. If the save succeeds and the profile's first default filter
     * entry has value "-104", an empty list switches the filter to "-100", while a non-empty list
     * re-applies "-104" with the profile's filter ids. Otherwise the result is reported directly.
     */
    protected void saveChannelsAndSync(final JSONArray channels){
        final ProfileModel profile = BackendProxy.getInstance().accountInfo;
        // Captured as finals before the request so the callback can use them.
        final JSONArray defaultChannels = profile.getDefaultChannelFilter();

        BackendProxy.getInstance().channelService.setCustomChannels(channels);
        EventBus.publish("SHOW_TRANSPARENT_LOADER");

        this.pendingRequest = BackendProxy.getInstance().channelNumberManager.saveChannels(channels, new JsonObjectCallback(){
            @Override
            public void onResult(final JSONObject result) {
                // Cleared first, whatever the outcome, so the handle does not outlive the request.
                pendingRequest = null;

                if(result == null || !result.has("retcode") ||
                        result.optInt("retcode") != 0){

                    onChannelListUpdated(result);

                }else{
                    //  SAVE Successful
                    if(defaultChannels != null && defaultChannels.length() > 0 &&
                            defaultChannels.optJSONObject(0).optString("value").equals("-104")){

                        //  IF EMPTY CHANNEL ARRAY, SWITCH THE DEFAULT FILTER
                        if(channels == null || channels.length() == 0){

                            // Reported before the filter call, so the screen closes with success
                            // while the filter switch and the empty-playlist popup follow later.
                            onChannelListUpdated(result);

                            // The filter result is not inspected; the popup is shown whenever this
                            // callback runs.
                            BackendProxy.getInstance().channelService.applyChannelFilter(null, "-100", new JsonArrayCallback() {
                                @Override
                                public void onResult(JSONArray result) {
                                    showEmptyPlaylistPopup();
                                }
                            });

                        }else{

                            BackendProxy.getInstance().channelService.applyChannelFilter(profile.getChannelFilterIds(), "-104", new JsonArrayCallback(){
                                @Override
                                public void onResult(JSONArray filteredChannels) {
                                    // A null filter result turns the successful save into the
                                    // failure message. The value passed on is still the save
                                    // response, not the filtered list.
                                    onChannelListUpdated((filteredChannels != null) ? result : null);
                                }
                            });
                        }
                    }else{
                        onChannelListUpdated(result);
                    }
                }
            }
        });
    }

    /**
     * Stops a done that would save nothing: when both the stored list and the edited list are null
     * or empty, a popup asks the user to add channels. Any other combination is saved, including
     * clearing a list that was non-empty.
     */
    protected void onDoneClicked(){

        JSONArray originalChannels = BackendProxy.getInstance().channelService.getCustomChannels();
        JSONArray newChannels = channelList.getDataArray();

        if(this.isEmpty(originalChannels) && this.isEmpty(newChannels)){
            PopupManager.getInstance().show(PopupFactory.createBasePopup(getContext())
                    .withMessage(localize("add_channels_and_done"), localize("ok")));
            return;
        }

        this.saveChannelsAndSync(newChannels);
    }

    /**
     * Does not touch the overlay; only showLoadedState hides it.
     */
    protected void showLoading(){
        loadingIndicator.setVisibility(View.VISIBLE);
        loadingIndicator.show();
        clearButton.hide();
    }

    /**
     * Builds the picker's choices by walking the service's channel map in ascending key order (a
     * TreeMap). It keeps items whose issubscribed is 1 and whose id the profile has not disabled.
     * A null or empty map gives an empty array.
     */
    public JSONArray getEligibleChannelList(){
        JSONArray result = new JSONArray();
        BackendProxy.getInstance().channelService.visibleChannels.length();
        ProfileModel profile = BackendProxy.getInstance().accountInfo;
        JSONObject item;

        TreeMap<Integer, JSONObject> all = BackendProxy.getInstance().channelService.getChannelMap();

        if(all != null && all.size() > 0) {
            Iterator<Integer> it = all.keySet().iterator();

            while(it.hasNext()) {
                int i = it.next();

                item = all.get(i);

                if(item != null && item.has("issubscribed") &&
                        item.optInt("issubscribed") == 1 && !profile.isChannelDisabled(item.optString("id"))) {
                    JsonUtils.append(result, item);
                }
            }

        }

        return result;
    }

    /**
     * Builds the view tree in stacking order: the scroll view holding the picker above the list,
     * then the overlay with its spinner, then the clear button on top. The picker is first bound
     * to the cached custom channels, and loadChannels later replaces that binding with fetched
     * data. updateLayoutParams must come last, once every view exists.
     */
    @Override
    protected void init(Context context) {
        super.init(context);

        this.scrollView = new NestedScrollView(context);
        this.addView(this.scrollView);

        this.contentLayout = new LinearLayout(context);
        this.contentLayout.setOrientation(LinearLayout.VERTICAL);
        this.scrollView.addView(this.contentLayout);

        this.channelList = new ChannelRecyclerView(context);
        this.channelList.setDeleteDelegate(this);

        // Clicks do nothing; a long press only tints the row with the highlight colour.
        this.channelList.addOnItemTouchListener(new ItemTouchDetector(context, this.channelList, new ItemTouchDetector.ItemListener() {
            @Override public void onItemClick(View view, int position) { }
            @Override public void onItemLongPress(View view, int position) {
                view.setBackgroundColor(Theme.Colors.itemHighlight);
            }
        }));

        this.channelPicker = new SelectorButton(context);
        this.channelPicker.allowEmpty = true;
        this.channelPicker.multiSelect = true;
        this.channelPicker.clearable = true;
        this.channelPicker.pickerListener = ChannelListView.this;
        this.channelPicker.emptyListener = new SelectorButton.EmptyListener(){
            @Override
            public void onEmpty() {
                runOnUiThread(() -> showNoChannelsError());
            }

            private void showNoChannelsError(){
                App.instance.showErrorPopup(localize("no_subscribed_channel_found_to_choose_from"));
            }
        };

        this.channelPicker.pickerIcon = R.drawable.check;

        this.channelPicker.setDividers(false, true);
        this.channelPicker.bindData(getEligibleChannelList(), BackendProxy.getInstance().channelService.getCustomChannels());
        this.channelPicker.setLabel("edit_my_channels", "");
        this.contentLayout.addView(this.channelPicker);
        this.contentLayout.addView(this.channelList);

        //  OVERLAY
        this.overlay = new FrameLayout(context);
        this.overlay.setBackgroundColor(Theme.Colors.overlayBackground);
        // Even with a null listener, setOnClickListener makes the overlay clickable, so taps are
        // absorbed instead of reaching the content behind it.
        this.overlay.setOnClickListener(null);
        this.addView(overlay);

        this.loadingIndicator = new ProcessingSpinner(context);
        overlay.addView(loadingIndicator);

        this.mode = ChannelListMode.EDIT;

        this.clearButton = new ETButton(context);
        this.clearButton.setText(localize("clear"));
        this.clearButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent originator) {
                // Clear saves an empty array at once, without the check done in onDoneClicked.
                saveChannelsAndSync(new JSONArray());
            }
        });

        this.addView(this.clearButton);

        loadChannels();

        updateLayoutParams();

    }

    /**
     * Button 0 closes the screen without saving; button 1 saves through onDoneClicked.
     */
    @Override
    public void onNavBarClick(int buttonID, JSONObject button){
        super.onNavBarClick(buttonID, button);

        if(buttonID == 0) {
            popComponent(true);
        }
        else if(buttonID == 1){
            onDoneClicked();
        }
    }

    /**
     * Sets up the navigation bar each time the screen appears. Clear is enabled only when the
     * stored custom list has entries. The local selectedChannels shadows the field, which is left
     * unchanged here.
     */
    @Override
    public void viewWillAppear(Boolean restored){
        super.viewWillAppear(restored);

        this.mNavigationView.showBackButton();
        this.mNavigationView.hideRightButton();
        this.mNavigationView.setTitle(localize("my_channels_list"));
        this.channelPicker.mNavigationView = mNavigationView;

        this.mNavigationView.setRightButtonText(localize("done"));

        JSONArray selectedChannels = BackendProxy.getInstance().channelService.getCustomChannels();

        if(selectedChannels == null || selectedChannels.length() == 0){
            disableClearButton();
        }else{
            enableClearButton();
        }

    }

    private enum ChannelListMode{
        EDIT, DONE
    }

}

/*
 * Shows the rentals of one chosen user, with a selector bar above a RecyclerView and a centred
 * spinner and empty label. loadRentals installs fresh callbacks on RentalHistoryService, then
 * fetches by the selected user's id. The delegate reports either no items or details ready in
 * getRentalDetails(), and both paths end in setDataSource. setDataSource feeds the tablet adapter,
 * which shows two items per horizontal entry, or the phone adapter, which shows one per vertical
 * row. Picking a user in profilePicker resets the service and reloads, and scrolling to the end of
 * the list asks the service for more.
 */
package app.screens;

import ae.quavivik.elifeon.backend.services.RentalHistoryService;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.NavigationBar;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.universe.ContentCell;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.views.common.ContentItemView;
import ae.quavivik.elifeon.views.common.ContentRowView;
import ae.quavivik.elifeon.views.common.PickerComponent;

import menu.ProfileModel;
import app.backend.BackendProxy;
import app.callbacks.ActionListener;
import app.callbacks.SuccessFailureCallback;
import config.Theme;
import app.api.ImageLoader;
import ui.loading.ProcessingSpinner;
import util.JsonUtils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.phone.elife.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 *  Displays the list of rented assets for the user.
 */
public class RentalHistoryView extends UIComponent implements NavigationBar.NavigationListener, PickerComponent.PickerListener {
    /**
     * Bar at the top of the list showing the selected user.
     */
    private NavigationBar userSelector;
    /**
     * The recycler view for displaying the rental list. 
     */
    private RecyclerView rentalList; 
    /**
     * Container holding the user selector and the rental list.
     */
    private LinearLayout container; 
    /**
     * Label displaying a message to inform the user when asset list is empty. 
     */
    protected FormLabel emptyLabel; 
    /**
     * A loading indicator.
     */
    private ProcessingSpinner loadingIndicator;

    /**
     * Custom adapters for displaying the poster lists.
     */
    private PosterPairAdapter tabletAdapter; 
    /**
     * init creates only one of tabletAdapter and phoneAdapter, chosen by isTablet(). setDataSource
     * makes the same test, so it only touches the adapter that exists.
     */
    private PosterListAdapter phoneAdapter; 
       
    /**
     * A component that will show a list of users for user selection. 
     */
    private PickerComponent profilePicker;
    /**
     * The picker choices are the localized all_users entry first, then one {name, id} object per
     * profile from the profile list manager.
     */
    private JSONArray userItems; 
    
    // Backend 
    protected RentalHistoryService rentalService;
    /**
     * This is the same manager the scroll listener in init reads its child count, item count and
     * first visible position from.
     */
    private LinearLayoutManager layoutManager;
    /**
     * The user whose "id" is passed to fetchRentalList. init sets it when a profile matches the
     * account id. Otherwise it stays null until loadRentals builds one from the account info.
     */
    private JSONObject selectedUser;
    /**
     * The last picker selection. It is pushed back into profilePicker before each load and each
     * time the picker is opened, so the checked items match the user shown.
     */
    private JSONArray selectedUsers;
    
    public RentalHistoryView(@NonNull Context context) {
        super(context);
    }
    
    // Hide the loading indicator.
    protected void hideLoading() {
        // Posting to the UI thread lets the service failure callback and setDataSource call this
        // whatever thread they run on.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(View.GONE);
                loadingIndicator.stopSpinning();
            }
        });
    }
    
    /**
     * Load the rental items. The selected users will reflect whether the items will be
     * for a single user or for all users under the current account. 
     */
    protected void loadRentals() {
        // This restores the picker's checked items, which the user may have changed in the picker
        // UI.
        if (selectedUsers != null) {
            this.profilePicker.setSelectedItems(selectedUsers);
        }
        
        this.emptyLabel.setText(localize("no_rental_history"));        
        // With no selected user this falls back to the account holder. The account name becomes
        // the bar title, and a {name, id} object is built so the fetch below has an id to send.
        if (selectedUser == null) {
            this.userSelector.setLabelTitle(BackendProxy.getInstance().accountInfo.getName());
            this.selectedUser = new JSONObject();
            JsonUtils.put(this.selectedUser,"name",BackendProxy.getInstance().accountInfo.getName());
            JsonUtils.put(this.selectedUser, "id", BackendProxy.getInstance().accountInfo.getId());
        } else {
            this.userSelector.setLabelTitle(this.selectedUser.optString("name"));
        }
                
        // The empty label is hidden here and again in showLoadingState, so a result from the
        // previous user cannot remain visible while the new request runs.
        this.emptyLabel.setVisibility(View.GONE);
        // This calls the overridden cancelLoading, which also calls rentalService.reset(). The
        // service is therefore reset before the new callbacks are installed and the fetch starts.
        this.cancelLoading();
        showLoadingState();
        
        // The delegate is replaced on every load, so results are routed to the callbacks set for
        // the latest request. onPrimaryAction means the response had no items. onSecondaryAction
        // means details can be read from getRentalDetails().
        this.rentalService.delegate = new ActionListener() {
            @Override
            public void onPrimaryAction() {
                // When the data has no items, set the data source with empty items. 
                RentalHistoryView.this.setDataSource(new JSONArray());
            }
            @Override
            public void onSecondaryAction() {
                // The details are read from the service at callback time, not captured earlier.
                RentalHistoryView.this.setDataSource(RentalHistoryView.this.rentalService.getRentalDetails());
            }
            @Override
            public void onCancel() {}
        };        
        // Only failure is handled here. It swaps the list for the empty label carrying the
        // request_failed text, and posts hideLoading and the label change to the UI thread
        // separately.
        this.rentalService.mDataLoadingState = new SuccessFailureCallback() {
            // When the load failed, show the empty label with the failure text. 
            @Override
            public void onFailure() {
                RentalHistoryView.this.hideLoading();
                RentalHistoryView.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RentalHistoryView.this.emptyLabel.setVisibility(View.VISIBLE);
                        RentalHistoryView.this.rentalList.setVisibility(View.GONE);
                        // This overwrites the no_rental_history text. The next loadRentals sets
                        // that text back before loading.
                        RentalHistoryView.this.emptyLabel.setText(localize("request_failed"));
                    }
                });                
            }
            // When the load succeeds, the delegate handles the data.
            @Override
            public void onSuccess(JSONArray items, JSONObject result) {}
        };
        // and now the actual request 
        this.rentalService.fetchRentalList(this.selectedUser.optString("id"));
    }
    
    // Show the loading indicator.
    protected void showLoadingState() {
        // Both the list and the empty label are hidden, so only the spinner shows until
        // setDataSource or onFailure runs.
        this.loadingIndicator.startSpinning();
        this.emptyLabel.setVisibility(View.GONE);
        this.loadingIndicator.setVisibility(View.VISIBLE);
        this.rentalList.setVisibility(View.GONE);        
    }

    /**
     * For picker listener. Listen to events to know when the user cancelled the operation. 
     */
    @Override
    public void onCancel() {}
    /**
     * Get the selected items for a picker component. 
     * @param items - a JSONArray collection of objects.
     */
    @Override
    public void onDone(JSONArray items) {
        // A null array leaves the current list and request untouched.
        if (items != null) {
            this.rentalService.reset();
            this.selectedUsers = items;
            // Only the first selected entry becomes the user. For an empty array optJSONObject(0)
            // gives null, and loadRentals then falls back to the account holder.
            this.selectedUser = items.optJSONObject(0);            
            this.loadRentals();
        }
    }
    @Override
    public void cancelLoading() {
        // Besides the base behaviour this resets the rental service. loadRentals and the back
        // navigation both go through here.
        super.cancelLoading();
        this.rentalService.reset();
    }
    @Override
    public void onLeftTap() {}
    /**
     * Initializes a component. Updates the UI components and builds the constraints for custom views.     
     * @param context  - The Android context defining the UI rules.
     */
    @Override
    protected void init(Context context) {
        // Builds the views, the picker items and the scroll listener, then starts the first load.
        // loadRentals must come last because it uses the label, spinner, list, selector, picker
        // and service created here.
        super.init(context);
        this.userSelector = new NavigationBar(context);
        this.rentalList = new RecyclerView(context);
        this.container = new LinearLayout(context);
        this.emptyLabel = new FormLabel(context);
        this.loadingIndicator = new ProcessingSpinner(context);
        this.profilePicker = new PickerComponent(context);
        this.userItems = new JSONArray();
        this.rentalService = new RentalHistoryService();
        this.userSelector.hideLeftArrow();
        // This all_users title shows until loadRentals at the end of init replaces it with the
        // selected user's or account holder's name.
        this.userSelector.setLabelTitle(this.localize("all_users"));
        this.userSelector.listener = this;
        // The container fills the parent below the top bar, offset Theme.topBarHeight + 5 dp from
        // the top, with 15 dp side margins.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(dpToPx(15), dpToPx(Theme.topBarHeight + 5),dpToPx(15),0);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.container.setLayoutParams(layoutParams);
        this.container.setOrientation(LinearLayout.VERTICAL);
        
        // The 44 dp spinner and the empty label are centred in the parent rather than in the
        // container. Both start hidden, and showLoadingState, hideLoading, setDataSource and
        // onFailure toggle them.
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(dpToPx(44), dpToPx(44));
        loadingParams.gravity = Gravity.CENTER;
        this.loadingIndicator.setLayoutParams(loadingParams);
        this.loadingIndicator.setVisibility(View.GONE);
        
        FrameLayout.LayoutParams emptyParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emptyParams.gravity = Gravity.CENTER;
        this.emptyLabel.setLayoutParams(emptyParams);
        this.emptyLabel.setText(this.localize("no_rental_history"));
        this.emptyLabel.setVisibility(View.GONE);
        this.applyFont(this.emptyLabel.getLabel(), 2, 16, Color.WHITE);
        LinearLayoutManager layoutManager;
        // Tablets scroll horizontally through pairs of rentals with PosterPairAdapter. Phones
        // scroll vertically through single rentals with PosterListAdapter.
        if (isTablet()) {
            this.tabletAdapter = this.new PosterPairAdapter();
            this.rentalList.setAdapter(this.tabletAdapter);
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        } else {
            this.phoneAdapter = this.new PosterListAdapter();
            this.rentalList.setAdapter(this.phoneAdapter);            
            layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        }
        // The field and the local refer to the same manager. The scroll listener below captures
        // the local.
        this.layoutManager = layoutManager;
        this.rentalList.setLayoutManager(this.layoutManager);
        this.container.addView(this.userSelector);
        this.container.addView(this.rentalList);
        this.addView(this.container);
        this.addView(this.emptyLabel);
        this.addView(this.loadingIndicator);
        // The list fills the rest of the vertical container, 15 dp below the selector bar.
        LinearLayout.LayoutParams rentalListLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        rentalListLayout.setMargins(0, dpToPx(15), 0, 0);
        this.rentalList.setLayoutParams(rentalListLayout);
        
        // The all_users entry is added ahead of the profiles, so it is index 0 in the picker.
        JSONObject all_users = new JSONObject();
        JsonUtils.put(all_users,"name", this.localize("all_users"));
        JsonUtils.put(all_users, "id", "");
        JsonUtils.add(this.userItems, all_users);
        
        // user picker items 
        ArrayList<ProfileModel> profiles = BackendProxy.getInstance().profileListManager.getProfiles();
        ProfileModel userProfile = BackendProxy.getInstance().accountInfo;
        // Each profile becomes a {name, id} entry. The entry whose id equals the non-empty account
        // id becomes selectedUser, so the screen opens on the account holder when that account is
        // in the profile list. If several match, the last one wins.
        if (profiles != null && profiles.size() > 0) {
            for (int i = 0;i < profiles.size();i++) {
                ProfileModel prof = profiles.get(i);
                JSONObject obj = new JSONObject();
                JsonUtils.put(obj, "name", prof.getName());
                JsonUtils.put(obj, "id", prof.getId());
                if (userProfile != null && !userProfile.getId().isEmpty() && userProfile.getId().equals(prof.getId())){
                    this.selectedUser = obj;
                }
                JsonUtils.add(this.userItems, obj);
            }
        }
        // The picker starts with the matching profile checked, or with nothing checked when none
        // matched. In that case loadRentals falls back to the account info.
        this.selectedUsers = new JSONArray();
        if (this.selectedUser != null) {
            JsonUtils.add(this.selectedUsers, this.selectedUser);
        }
        this.profilePicker.setItems(this.userItems, this.selectedUsers, false, false);
        this.profilePicker.listener = this;
        this.profilePicker.setPickerTitle(this.localize("profiles"));
        
        // the scroll listener 
        this.rentalList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // No further page is requested while rentalService.mLoading is set, so repeated
                // scroll events during one load do not stack requests.
                if (rentalService.mLoading) {
                    return;
                }
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                // loadMore fires when the visible items reach the end. With 4 children visible
                // from position 16 of 20, 4 + 16 >= 20 triggers it, while from position 15 it does
                // not. On tablets these counts are pairs, not rentals.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                    rentalService.loadMore();
                }
            }
        });
        this.loadRentals();
    }

    /**
     * When the label is tapped, we want the user to launch a new profile picker to change the current user. 
     */
    @Override
    public void onLabelTap() {
        // The picker is pushed only when a navigation view is attached, but the selection is
        // re-applied in both cases.
        if (this.mNavigationView != null) {            
            this.pushComponent(this.profilePicker, true);
        }
        this.profilePicker.setSelectedItems(this.selectedUsers);
    }

    @Override
    public void onNavBarClick(int index, JSONObject data) {
        //Use the back arrow 
        if (index == 0) {            
            // Index 0 is the back arrow. cancelLoading, which also resets the service, runs before
            // the screen is popped.
            this.cancelLoading();
            this.popComponent(true);
        }
    }

     /**
     * Update the datasource of the rental list. We need to 
     * make sure to stop the loading indicator also. 
     * @param items - A JSON array of items.
     */
    public void setDataSource(final JSONArray items) {
        // A non-null empty array shows the empty label and hides the list without touching the
        // adapter data. Any other array replaces the adapter's items.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RentalHistoryView.this.hideLoading();
                if (items != null && items.length() == 0) {
                    RentalHistoryView.this.emptyLabel.setVisibility(View.VISIBLE);
                    RentalHistoryView.this.rentalList.setVisibility(View.GONE);
                    return;
                }
                RentalHistoryView.this.rentalList.setVisibility(RecyclerView.VISIBLE);
                // The tablet adapter binds from pairs but counts from items, so buildPairs must
                // run before notifyDataSetChanged or rows would bind stale pairs.
                if (isTablet()) {
                    RentalHistoryView.this.tabletAdapter.items = items;
                    RentalHistoryView.this.tabletAdapter.buildPairs();
                    RentalHistoryView.this.tabletAdapter.notifyDataSetChanged();                    
                } else {
                    RentalHistoryView.this.phoneAdapter.items = items;
                    RentalHistoryView.this.phoneAdapter.notifyDataSetChanged();
                }
            }
        });
    }
    
    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // The navigation bar is set up on each appearance: a back button, no right button, and the
        // rental_history title.
        this.mNavigationView.navigationBar.showBackButton();
        this.mNavigationView.navigationBar.hideRightButton();
        this.mNavigationView.navigationBar.setTitle(localize("rental_history"));
    }

    @Override
    public void onRightTap() {
         // show the content picker that will be used for selecting the other user 
        if (this.mNavigationView != null) {            
            // The same as onLabelTap: the picker is pushed only with a navigation view attached,
            // and the selection is re-applied either way.
            this.pushComponent(this.profilePicker, true);
        }
        this.profilePicker.setSelectedItems(this.selectedUsers);
    }
  
    /**
     * A list of components for presenting the asset list. The views in here do not really care about which 
     * device family they're on. This view will handle tablet or phones separately. 
     */
    
    // Phones show one poster per row.
    public class PosterItemView extends ContentItemView {
        public PosterItemView(@NonNull Context context) {
            super(context);
        }
        /**
         * Parses the raw item through ContentModel and fills the title, subtitle and details. If
         * getSubtitle throws JSONException, the subtitle keeps whatever text the recycled row
         * showed before.
         */
        @Override
        public void setData(JSONObject data) {
            ContentModel item = ContentModel.create();
            item.content = data;
            item.parse();
            String imageUrl = item.posterVm;
            this.titleView.setText(item.getTitle());
            try {
                this.subtitleView.setText(item.getSubtitle());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.extraView.setText(item.getDetails());                    
            // With no poster URL the placeholder is shown and the cached URL is cleared.
            if (imageUrl ==  null || imageUrl.isEmpty()) {
                // label holds the URL currently shown, so rebinding the same URL skips the reload.
                // It is cleared with the placeholder so the next real URL is always loaded.
                this.label = null;
                this.posterImage.setImageResource(R.drawable.ondemand_poster_nopicture);
                return;
            }
            // reload only if different. 
            if ((this.label == null) || (!this.label.equals(imageUrl))) {
                if (!imageUrl.isEmpty()) {
                    this.label= imageUrl;
                    // The drawable is cleared before ImageLoader fetches the new poster, so a
                    // recycled row does not show the previous poster in the meantime.
                    this.posterImage.setImageDrawable(null);
                    ImageLoader.load(this.label, R.drawable.ondemand_poster_nopicture, this.posterImage);
                }
            }
        }
    }
    
    // Tablets show the items in pairs.
    public class ItemPairView extends ContentRowView {
        public ItemPairView(@NonNull Context context) {
            super(context);
        }
        /**
         * The two WidePosterItemView cells, with 180x90 dp images, are created only when the row
         * has no cells yet. Later binds reuse them. A cell with no matching item becomes
         * INVISIBLE, which keeps its space. For a last pair holding one item, the first cell shows
         * it and the second is hidden.
         */
        @Override
        public void populateCells(JSONArray items, boolean paged) {
            if (items == null) {
                return;
            }
            int length = items.length();
            int i = 0;
            // make sure to add correct amount of cells.
            if (this.cells.size() == 0 ) {
                for (i = 0;i< 2;i++) {
                    this.cell = new WidePosterItemView(this.getContext());
                    this.cell.setImageSizes(dpToPx(180), dpToPx(90));
                    this.container.addView(this.cell);
                    this.cells.add(this.cell);
                }
            }
            for (i = 0;i < this.cells.size();i++) {
                ContentCell c = this.cells.get(i);
                this.cell = c;
                // insert in cell
                if (i < length) {
                    this.cell.setData(JsonUtils.getObject(items, i));
                    this.cell.setVisibility(View.VISIBLE);
                } else {
                    this.cell.setVisibility(View.INVISIBLE);
                }
            }
            
        }
    }
    
    public class WidePosterItemView extends ContentCell {
        public WidePosterItemView(@NonNull Context context) {
            super(context);
        }
        @Override
        public void setData(JSONObject datapackage) {
            ContentModel item = ContentModel.create();
            item.content = datapackage;
            item.parse();
            this.titleView.setMaxLines(1);
            this.titleView.setEllipsize(TextUtils.TruncateAt.END);
            this.titleView.setText(item.getTitle());
            this.detailLabel.setVisibility(View.VISIBLE);
            this.subtitleLabel.setVisibility(View.VISIBLE);
            try {
                this.detailLabel.setText(item.getSubtitle());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.subtitleLabel.setText(item.getDetails());
            this.statusLabel.setVisibility(View.GONE);
            this.progressBar.setVisibility(View.GONE);
            // The image URL comes from layoutForModel with a 100 dp argument, not from posterVm as
            // on phones. currentImageUrl then works like label in PosterItemView: it skips reloads
            // of the same URL and is cleared when the placeholder is shown.
            String imageUrl = this.layoutForModel(item, dpToPx(100));
            if (imageUrl == null || imageUrl.isEmpty()) {
                this.currentImageUrl = null;
                this.coverImage.setImageResource(R.drawable.ondemand_poster_nopicture);
                return;
            }
            // reload only if different. 
            if ((this.currentImageUrl == null) || (!this.currentImageUrl.equals(imageUrl))) {
                if (!imageUrl.isEmpty()) {
                    this.currentImageUrl = imageUrl;
                    this.coverImage.setImageDrawable(null);
                    ImageLoader.load(this.currentImageUrl, R.drawable.ondemand_poster_nopicture, this.coverImage);
                }
            }
        }
    }
    
    // this is used for tablets 
    public class PosterPairAdapter extends RecyclerView.Adapter<PosterPairAdapter.PosterPairViewHolder> {
        /**
         * items is the flat rental array set by setDataSource. pairs is derived from it by
         * buildPairs.
         */
        public JSONArray items; // set the raw items.
        public JSONArray pairs;
        
        public PosterPairAdapter() {
            this.items = new JSONArray(); 
            this.pairs = new JSONArray();
        }

        /**
         * Groups items two at a time in order, rebuilding pairs from scratch on each call. With 5
         * items, pairs becomes [[0,1],[2,3],[4]].
         */
        public void buildPairs() {
            this.pairs = new JSONArray();
            int i = 0;
            int p = 0;
            while (i < this.items.length()) {
                JSONArray subarray = new JSONArray();
                for (p = i;p < i+2;p++) {
                    // For an odd count this stops the last group after one item, instead of
                    // reading past the end.
                    if (p >= this.items.length()) break;
                    subarray.put(this.items.optJSONObject(p));
                }
                this.pairs.put(subarray);
                i += 2;
            }            
        }
        // just set the datasource, then we'll get it for the position provided.
        @Override
        public void onBindViewHolder(@NonNull RentalHistoryView.PosterPairAdapter.PosterPairViewHolder holder, int position) {
            // Each row receives its group of one or two rentals.
            JSONArray items = this.pairs.optJSONArray(position);
            holder.pair.setPackageDataArray(items);
        }
        @NonNull
        @Override
        public PosterPairViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The row views are inner classes of the screen, so they are created through
            // RentalHistoryView.this.
            ItemPairView view = RentalHistoryView.this.new ItemPairView(parent.getContext());
            return new RentalHistoryView.PosterPairAdapter.PosterPairViewHolder(view);
        }

        // get the size of the pairs.
        @Override
        public int getItemCount() {
            int size = this.items.length();
            // This rounds half the item count up, which matches the number of groups buildPairs
            // makes: 5 items give 5 / 2 + 5 % 2 = 2 + 1 = 3 rows.
            return size / 2 + (size % 2);
        }
        
        public class PosterPairViewHolder extends RecyclerView.ViewHolder {
            ItemPairView pair;
            public PosterPairViewHolder(View itemView) {
                super(itemView);
                // The cast holds because onCreateViewHolder creates only ItemPairView rows.
                this.pair = (ItemPairView) itemView;            
            }
        }
    }
    
    // this is used for phones 
    public class PosterListAdapter extends RecyclerView.Adapter<PosterListAdapter.PosterViewHolder> {
        public JSONArray items; // set the raw items.
        
        public PosterListAdapter() {
            this.items = new JSONArray(); 
        }

        // just set the datasource, then we'll get it for the position provided.
        @Override
        public void onBindViewHolder(@NonNull RentalHistoryView.PosterListAdapter.PosterViewHolder holder, int position) {
            // Each row binds one raw rental object, looked up by its adapter position.
            JSONObject item = this.items.optJSONObject(position);
            holder.item.setData(item);
            
        }
        @NonNull
        @Override
        public PosterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            PosterItemView view = RentalHistoryView.this.new PosterItemView(parent.getContext());
            return new RentalHistoryView.PosterListAdapter.PosterViewHolder(view);
        }

        // get the number of items.
        @Override
        public int getItemCount() {
            // A null items array counts as an empty list.
            if (this.items != null) {
                return this.items.length();
            }
            return 0;
        }
        
        public class PosterViewHolder extends RecyclerView.ViewHolder {
            PosterItemView item;
            public PosterViewHolder(View itemView) {
                super(itemView);
                // The cast holds because onCreateViewHolder creates only PosterItemView rows.
                this.item = (PosterItemView) itemView;
            }
        }
    }
}

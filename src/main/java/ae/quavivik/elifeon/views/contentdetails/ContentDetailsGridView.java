/*
 * Adds a tablet layout on top of the base content details screen. Inside the details view, a
 * horizontal row holds a text column (description and bottom line) next to a container for seasons
 * or episodes. A two-column poster grid sits in the content layer beside it. Season data reaches
 * the grid through onSeasonsLoaded and setGridData. Tapping a poster checks authorization, stores
 * the item's "behaviour" object in pendingBehaviour and reloads the screen with that item;
 * setContentDataAndRenderNow then uses the stored object for view tracking and clears it. The grid
 * and containers are created in init, and every other override relies on them existing.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;
import ae.quavivik.elifeon.components.ActionSheet;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.multiRoom.DeviceRegistry;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.views.common.PickerComponent;

import app.backend.PageTracker;
import app.callbacks.AuthorizationCallback;

import config.Theme;

import app.api.ImageLoader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentDetailsGridView extends ContentDetailsScreen {

    protected GridView episodeGrid;
    protected EpisodeGridAdapter gridAdapter;
    protected FrameLayout headerFrame;
    protected FrameLayout episodesContainer;
    protected LinearLayout rowLayout;
    protected LinearLayout leftColumn;

    /**
     * Shared by showActionPopup and showReminderPicker; each call replaces it with a new popover
     * before showing it.
     */
    private PopupFactory.PopOverView popOver;
    /**
     * Set only by a grid tap and cleared in setContentDataAndRenderNow, so tracking fires once for
     * the item that was tapped.
     */
    private JSONObject pendingBehaviour = null;

    public ContentDetailsGridView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void enterFullscreen() {
        super.enterFullscreen();
        // INVISIBLE keeps the grid's layout space during plain fullscreen, whereas fullscreen with
        // the player uses GONE and frees that space.
        episodeGrid.setVisibility(View.INVISIBLE);
    }

    @Override
    public void enterFullscreenWithPlayer(boolean isFirstTime) {
        super.enterFullscreenWithPlayer(isFirstTime);
        episodeGrid.setVisibility(View.GONE);
    }

    @Override
    public void exitFullscreen() {
        super.exitFullscreen();
        episodeGrid.setVisibility(View.VISIBLE);
    }

    @Override
    public void exitFullscreenWithPlayer(boolean isFirstTime) {
        super.exitFullscreenWithPlayer(isFirstTime);
        episodeGrid.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showContentView() {
        // The season view is removed here so that only the details view and the grid remain in the
        // content layer.
        if (seasonView.getParent() != null){
            contentLayer.removeView(seasonView);
        }
        // The details view and the grid are added only when the details view has no parent, which
        // avoids adding a view that is already attached.
        if (detailsView.getParent() == null) {
            contentLayer.addView(detailsView);
            contentLayer.addView(episodeGrid);
        }
        detailsView.setVisibility(View.VISIBLE);
        episodeGrid.setVisibility(View.VISIBLE);
    }

    @Override
    protected void showPlayerView() {
        // The details view and grid stay attached and are only hidden, so showContentView can show
        // them again without re-adding them.
        if (seasonView.getParent() == null) {
            contentLayer.addView(seasonView);
        }
        if (detailsView.getParent() != null) {
            detailsView.setVisibility(View.GONE);
            episodeGrid.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onReminderSet() {
        super.onReminderSet();

        // Description, season list and bottom line are detached from contentContainer so they can
        // be moved into the row layout below.
        subtitleView.setVisibility(View.GONE);
        if (descriptionView.getParent() == contentContainer)
            contentContainer.removeView(descriptionView);
        if (seasonListView.getParent() == contentContainer)
            contentContainer.removeView(seasonListView);
        if (bottomLine.getParent() == contentContainer)
            contentContainer.removeView(bottomLine);

        LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(
                getScreenWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
        rowLayout.setLayoutParams(rowLayoutParams);

        // The column counts as empty only when the bottom line has no content and the description
        // text is blank; in that case the column is hidden instead of showing an empty
        // 15dp-margined block.
        boolean isEmpty = !bottomLine.hasContent() && descriptionView.getText().isEmpty();

        if (isEmpty){
            leftColumn.setVisibility(View.GONE);
        } else {

            LinearLayout.LayoutParams leftLayoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            leftLayoutParams.gravity = Gravity.LEFT;
            leftLayoutParams.setMargins(dpToPx(15), 0, dpToPx(15), 0);
            // Weight 1 lets this column share the row width with episodesContainer, which also has
            // weight 1.
            leftLayoutParams.weight = 1;
            leftColumn.setLayoutParams(leftLayoutParams);
            leftColumn.setOrientation(LinearLayout.VERTICAL);

            // Arabic text is aligned to the right, other languages to the left.
            if (isArabic()){
                leftColumn.setGravity(Gravity.RIGHT);
            }else {
                leftColumn.setGravity(Gravity.LEFT);
            }

            LinearLayout.LayoutParams bottomLineParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bottomLine.setDividerAndPadding(Boolean.FALSE, Boolean.FALSE);
            bottomLine.setLayoutParams(bottomLineParams);

            LinearLayout.LayoutParams descriptionViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            descriptionView.setLayoutParams(descriptionViewParams);
            descriptionView.showDivider = false;
            descriptionView.showShortText();

            // A view can have only one parent, so both views are detached before being added to
            // leftColumn.
            descriptionView.removeFromParent();
            bottomLine.removeFromParent();

            leftColumn.addView(descriptionView);
            // The bottom line is added only when it has content, while the description is always
            // added.
            if (bottomLine.hasContent()){
                leftColumn.addView(bottomLine);
            }
            leftColumn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void loadContentData(JSONObject contentData) {
        // The episodes container is hidden and the shared player is stopped before the base loads
        // new data; showSeasonList or showEpisodeList make the container visible again when the
        // new item has entries.
        episodesContainer.setVisibility(View.GONE);
        PlaybackView playbackView = PlaybackView.getInstance();
        playbackView.stopAndReset();
        super.loadContentData(contentData);
    }

    @Override
    protected void showActionPopup(){

        this.actionSheet = new ActionSheet(getContext());
        this.popOver = new PopupFactory.PopOverView(getContext());
        this.actionSheet.listener = this;
        this.buildActionList();

        // Height grows by 60dp per action. For example, 4 actions give 240dp, which beats 200dp,
        // so width becomes 240dp and the popup is square. With 2 actions the height is 120dp and
        // the width stays 200dp.
        int height = this.actionArray.length() * dpToPx(60);
        int width = dpToPx(200);

        // The popup is at least 200dp wide
        if (height >= width){
            width = height;
        }

        this.popOver.attachAtTop(this.actionSheet, width, height);
        PopupManager.getInstance().show(this.popOver);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        headerFrame = new FrameLayout(context);
        episodesContainer = new FrameLayout(context);

        rowLayout = new LinearLayout(context);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        leftColumn = new LinearLayout(context);


        episodeGrid = new GridView(context);
        gridAdapter = new EpisodeGridAdapter();
        episodeGrid.setAdapter(gridAdapter);
        // Two columns; EpisodeItemView sizes each cell to half the grid width so the posters fill
        // it.
        episodeGrid.setNumColumns(2);

        LinearLayout.LayoutParams centerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        centerLayoutParams.weight = 1;
        leftColumn.setLayoutParams(centerLayoutParams);

        LinearLayout.LayoutParams episodeLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        episodeLayoutParams.weight = 1;
        episodesContainer.setLayoutParams(episodeLayoutParams);

        rowLayout.addView(leftColumn);
        rowLayout.addView(episodesContainer);

        // The grid width is the difference between the screen's long and short sides. For example,
        // 1280x800 gives a 480px strip.
        int width = Math.abs(getScreenWidth() - getScreenHeight());

        FrameLayout.LayoutParams listLayoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
        listLayoutParams.gravity = Gravity.RIGHT;
        listLayoutParams.setMargins(getScreenWidth(), dpToPx(50), dpToPx(7), dpToPx(56));
        episodeGrid.setLayoutParams(listLayoutParams);
        episodeGrid.setBackgroundColor(Theme.colors.background);
        episodeGrid.setSelector(R.color.transparent);

        FrameLayout.LayoutParams detailsViewParams = new FrameLayout.LayoutParams(
                getScreenWidth(), FrameLayout.LayoutParams.MATCH_PARENT);
        detailsViewParams.gravity = Gravity.LEFT;
        detailsViewParams.setMargins(0, dpToPx(Theme.topMargin), 0, dpToPx(
                Theme.bottomMargin));
        detailsView.setLayoutParams(detailsViewParams);

        topLine.setDividerAndPadding(Boolean.FALSE, Boolean.FALSE);
        subtitleView.setVisibility(View.GONE);

        actionButtons.setActionButtonWidth(240);

        contentContainer.addView(rowLayout);
        spacer = new FrameLayout(context);
        // A fixed 30dp spacer goes below the row inside the content container.
        spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(30)));
        contentContainer.addView(spacer);
        // The grid is attached to the content layer here, beside the details view rather than
        // inside it.
        contentLayer.addView(episodeGrid);

        actionButtons.reminderButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent buttonSender) {

                // Reminder and record taps act only when the content is a program or is on air
                // now; other content ignores the tap.
                if (contentModel.isProgram() || contentModel.isNowOnAir()) {
                    showReminderPicker();
                }
            }
        });

        actionButtons.recordButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent buttonSender) {

                if (contentModel.isProgram() || contentModel.isNowOnAir()) {
                    ContentDetailsGridView.this.onRecordTap();
                }
            }
        });

        // The more-episodes button is detached and given a 50dp bottom-aligned frame layout, ready
        // to be re-added into episodesContainer by showSeasonList.
        moreEpisodesButton.removeFromParent();

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
        layoutParams.gravity = Gravity.BOTTOM;
        moreEpisodesButton.setLayoutParams(layoutParams);

        episodeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The cast holds because getView in EpisodeGridAdapter always returns an
                // EpisodeItemView.
                final JSONObject data = ((EpisodeItemView)view).getData();

                ContentModel model = new ContentModel();
                model.content = data;

                // A tap is dropped when the item is multi-room restricted and the device registry
                // has devices.
                if (model.isMultiRoomRestricted() && DeviceRegistry.getInstance().hasDevices()) {
                    // Restricted item, the tap is ignored
                }else {
                    App.instance.checkAuthorizationOnUi(data, new AuthorizationCallback() {
                        @Override
                        public void onAuthorization(AuthorizationManager.AuthorizationType type, JSONObject result) {
                            // Only IGNORE and AUTHORIZED results go on to load the item; any other
                            // authorization type leaves the screen unchanged.
                            if (type == AuthorizationManager.AuthorizationType.IGNORE || type == AuthorizationManager.AuthorizationType.AUTHORIZED) {
                                if (data != null) {
                                    if (data.has("behaviour")) {
                                        // The behaviour object is stored before loadContentData so
                                        // that setContentDataAndRenderNow can send it to
                                        // PageTracker after the new item renders.
                                        pendingBehaviour = data.optJSONObject("behaviour");
                                    }
                                }
                                ContentDetailsGridView.this.loadContentData(data);
                            }
                        }
                    });
                }
            }
        });
        episodeGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The check is true whenever the last item is visible, so loadMore can be called
                // on every scroll callback while at the end. This includes an empty grid, where
                // all three counts are 0.
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (ContentDetailsGridView.this.seasonView != null){
                        ContentDetailsGridView.this.seasonView.loadMore();
                    }
                }
            }
        });

    }

    @Override
    protected void setupReminderButtons() {
        // This override creates seasonView as a full-size TabletSimilarContentView, which
        // showPlayerView and the scroll listener then use.
        seasonView = new TabletSimilarContentView(getContext());
        seasonView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void showReminderPicker() {
        // The picker opens only with more than one reminder option; with none or one, the reminder
        // button is disabled instead.
        if (reminderOptions != null && reminderOptions.length() > 1) {
            this.reminderPicker = new PickerComponent(mContext);
            reminderPicker.setPickerTitle(localize("reminder_title"));
            reminderPicker.setItems(reminderOptions, this.selectedReminder, false, true);

            reminderPicker.listener = new PickerComponent.PickerListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onDone(JSONArray data) {
                    // Handle done event

                    JSONObject selection = null;

                    // The first picked entry is passed on, or null when the picker returns
                    // nothing.
                    if (data != null && data.length() > 0) {
                        selection = data.optJSONObject(0);
                    }

                    setReminderSelection(selection);

                }
            };

            reminderPicker.layoutDoneButton();

            this.popOver = PopupFactory.createPopOverView(getContext());
            // The popover is anchored to the reminder button with a LEFT path, and the picker
            // height is given for both height arguments.
            this.popOver.setAnchor(this.actionButtons.reminderButton, PopupFactory.PopOverView.PathType.LEFT);
            this.popOver.showContent(reminderPicker,
                    dpToPx(Theme.popupOffset), reminderPicker.getPickerHeight(), reminderPicker.getPickerHeight());

            PopupManager.getInstance().show(this.popOver);
        } else {
            actionButtons.reminderButton.setEnabled(false);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Orientation is read from the current resources rather than from newConfig. Landscape
        // shows the grid and portrait removes it from layout.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE){
            episodeGrid.setVisibility(View.VISIBLE);
        }else {
            episodeGrid.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTabBarClick(int index, JSONObject data) {
        super.onTabBarClick(index, data);
        // Tab 0 shows the details and grid; any other index switches to the season/player view.
        if (index == 0){
            showContentView();
        }else {
            showPlayerView();
        }
    }

    @Override
    protected void showSeasonList(JSONArray array) {
        if (array != null && array.length() > 0) {

            // All three views are detached first because an earlier call may have placed them in
            // episodesContainer, and re-adding an attached view would fail.
            seasonListView.removeFromParent();
            episodeView.removeFromParent();
            moreEpisodesButton.removeFromParent();

            seasonListView.show();
            seasonListView.setDataArray(array);
            episodesContainer.addView(seasonListView);
            episodesContainer.addView(moreEpisodesButton);
            episodesContainer.setVisibility(View.VISIBLE);
            moreEpisodesButton.setText(localize("more_episodes"));

            // seasonsArray is updated only for a non-empty list, so an empty result hides the
            // container but keeps the previous array.
            seasonsArray = array;
        }else {
            episodesContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void showEpisodeList(JSONArray episodes) {
        if (episodes != null && episodes.length()>0){
            // The same detach-then-add order as showSeasonList, but here the more-episodes button
            // is not put back.
            episodeView.removeFromParent();
            seasonListView.removeFromParent();
            moreEpisodesButton.removeFromParent();

            episodesContainer.addView(episodeView);
            episodesContainer.setVisibility(View.VISIBLE);
            episodeView.setDataArray(episodes);
            episodeView.show();
            episodesArray = episodes;

        }else{
            episodesContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setContentDataAndRenderNow(JSONObject contentData) {
        super.setContentDataAndRenderNow(contentData);

        if (pendingBehaviour != null) {
            // optString means missing keys in the behaviour object do not throw, so tracking still
            // runs with whatever fields are present.
            subtitleSource = pendingBehaviour.optString("source");
            keyword = pendingBehaviour.optString("keyword");
            entrance = pendingBehaviour.optString("entrance");
            number = pendingBehaviour.optString("number");

            PageTracker.trackViewDetail(contentModel, subtitleSource, keyword, entrance, number);
            pendingBehaviour = null;
        }
    }

    @Override
    public void setData(JSONObject jsonObject) {
        super.setData(jsonObject);
    }

    public class EpisodeItemView extends UIComponent {

        private ImageView coverImage, overlayImage;
        private GradientDrawable borderDrawable;

        public EpisodeItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            // The cell size is half of the grid strip minus a 10dp padding. For example, a 480px
            // strip at density 2 gives 240 - 20 = 220px wide and (int)(1.42 * 220) = 312px tall.
            int size = Math.abs(getScreenHeight() - getScreenWidth()) / 2;
            int padding = dpToPx(10);
            size -= padding;

            coverImage = new ImageView(context);
            overlayImage = new ImageView(context);

            // The same params object is used for the cover and the overlay, so the border frame
            // lines up exactly with the poster.
            FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(size, (int) (1.42 * size));
            imgParams.setMargins(padding, padding, 0, 0);
            coverImage.setLayoutParams(imgParams);
            // The 1dp inset keeps the cover inside the overlay's 1dp white stroke.
            coverImage.setPadding(dpToPx(1), dpToPx(1), dpToPx(1), dpToPx(1));
            overlayImage.setLayoutParams(imgParams);

            borderDrawable = new GradientDrawable();
            borderDrawable.setShape(GradientDrawable.RECTANGLE);
            borderDrawable.setStroke(dpToPx(1), Color.WHITE);
            borderDrawable.setColor(Color.TRANSPARENT);

            overlayImage.setImageDrawable(borderDrawable);
            coverImage.setScaleType(ImageView.ScaleType.FIT_XY);
            coverImage.setBackgroundColor(Color.BLACK);
            addView(coverImage);
            addView(overlayImage);

        }

        @Override
        public void setData(JSONObject jsonObject) {
            super.setData(jsonObject);
            // A null item leaves the cover image unchanged, which happens when the adapter's
            // getItem fails.
            if (jsonObject != null){
                ContentModel item = ContentModel.newInstance();
                item.content = jsonObject;
                item.parse();
                ImageLoader.display(item.posterVb, coverImage);
            }
        }
    }

    public class EpisodeGridAdapter extends BaseAdapter {

        /**
         * This array is replaced as a whole by setGridData rather than appended to.
         */
        public JSONArray items = new JSONArray();

        @Override
        public int getCount() {
            return this.items.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // getJSONObject throws for an index out of range or a non-object entry; the stack
            // trace is printed and null is returned.
            try {
                return this.items.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused and only rebound with new data, so EpisodeItemView.init
            // runs once per created cell.
            convertView = convertView != null ? convertView : new EpisodeItemView(mContext);
            EpisodeItemView itemView = (EpisodeItemView) convertView;
            itemView.setData(this.getItem(position));

            return itemView;
        }
    }

    @Override
    protected void onSeasonsLoaded(JSONArray seasons) {
        setGridData(seasons);
    }

    public void setGridData(final JSONArray items) {
        // The update is posted to the UI thread so that the adapter change and
        // notifyDataSetChanged happen there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null or empty input hides the grid but leaves the old items in the adapter.
                if (items == null || items.length() == 0){
                    episodeGrid.setVisibility(View.GONE);
                }else{
                    gridAdapter.items = items;
                    gridAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // The grid shows only in landscape with a loaded model that is either not standalone or a
        // series; otherwise it is removed from layout.
        if (isLandscape() && contentModel != null && (!contentModel.isStandalone() || contentModel.isSeries())) {
            episodeGrid.setVisibility(View.VISIBLE);
        } else {
            episodeGrid.setVisibility(View.GONE);
        }
    }
}

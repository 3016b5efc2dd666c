package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.backend.managers.AuthorizationManager;
import ae.quavivik.elifeon.backend.managers.RecorderManager;
import ae.quavivik.elifeon.backend.services.home.HomeFavoritesService;
import ae.quavivik.elifeon.backend.services.mymedia.MyMediaRecordedPVRService;
import ae.quavivik.elifeon.components.ActionSheet;
import ae.quavivik.elifeon.components.ETButton;
import ae.quavivik.elifeon.components.ETIconLabelButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.ExpandableTextView;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.middleware.playerServices.AbstractDownloader;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.views.common.DownloadsView;
import ae.quavivik.elifeon.views.common.PickerComponent;
import ae.quavivik.elifeon.views.common.RentView;

import app.api.ApiClient;
import app.api.ImageLoader;
import app.backend.BackendProxy;
import app.backend.ReminderManager;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.reminder.ReminderNotifier;
import app.util.PrefsHelper;
import app.util2.DateUtils;
import cast.controls.CastControlView;

import config.Theme;

import ui.loading.ProcessingSpinner;
import ui.snackbar.SnackbarFactory;
import ui.snackbar.SnackbarQueue;

import util.JsonUtils;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;

import com.huawei.phone.elife.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * The details of one item (film, series, season, episode, channel, program or recording): the
 * player area with the poster and a play button, the header, the action buttons, the plot, the
 * seasons and episodes, other airings and the info lines, in one scrolling column. The tab bar
 * switches to the similar content, which opens as its own page on phones; tablets show it in
 * place of the details (see ContentDetailsGridView).
 *
 * <p>setData renders what the item already carries at once, then loads the rest in steps: the
 * packages that sell it (PackageListCallback), then its seasons and episodes
 * (ContentListCallback) or the current program of a channel (CurrentProgramCallback). Items
 * published under "RENDER_CONTENT_DETAILS" by the lists here are rendered the same way.</p>
 */
public class ContentDetailsScreen extends UIComponent implements ActionSheet.ActionSheetListener, EventBus.Listener {

    /**
     * Minutes before a program's start that a reminder can be set for.
     */
    private static final int[] REMINDER_MINUTES = {0, 5, 15, 30};

    public ContentModel contentModel;
    public String contentId;
    /**
     * {title, currentPackage, allPackages} once a package that sells the item is known, the shape
     * OPEN_SUBSCRIBE_VIEW takes. Null while unknown and for items sold on their own.
     */
    public JSONObject selectedPackage;
    /**
     * The request of the current load step. Each step clears it when its answer is handled.
     */
    public ApiClient authorizationRequest;
    public ApiClient reminderRequest;
    public boolean reminderDeleting;
    public String taskId;
    /**
     * The price paid for the last purchase, saved under the item's id after a buy.
     */
    public String purchasePrice;
    public ETIconLabelButton activeDownloadButton;

    /**
     * An action to run when this screen shows again, e.g. after a subscription screen on top of it
     * succeeded. That screen clears it when nothing was bought.
     */
    public Runnable pendingAction;
    /**
     * The item to play once a subscription started from the player is done.
     */
    public JSONObject pendingContent;
    /**
     * True once the item and its lists are shown.
     */
    public boolean ready;

    protected FrameLayout contentLayer;
    protected NestedScrollView detailsView;
    protected LinearLayout contentContainer;
    protected FrameLayout playerContainer;
    protected TrailerView trailerView;
    protected ContentHeaderView headerView;
    /**
     * The line under the header: an info line without data, so only its divider shows.
     */
    protected ContentInfoView topLine;
    protected FormLabel subtitleView;
    protected ActionButtonsView actionButtons;
    protected ExpandableTextView descriptionView;
    protected EpisodesListView seasonListView;
    protected EpisodesListView episodeView;
    protected ETButton moreEpisodesButton;
    protected OtherAiringsView otherAiringsView;
    protected ContentInfoView bottomLine;
    protected FrameLayout spacer;
    protected ProcessingSpinner loader;

    /**
     * The similar items. Phones open it as its own page; tablets show it in place of the details.
     */
    protected BaseSimilarContentView seasonView;

    protected ActionSheet actionSheet;
    protected JSONArray actionArray;

    protected JSONArray reminderOptions;
    protected JSONArray selectedReminder;
    protected PickerComponent reminderPicker;

    protected JSONArray seasonsArray;

    // Tracking details of how the item was reached (search source, keyword, entrance, position).
    protected String subtitleSource;
    protected String keyword;
    protected String entrance;
    protected String number;

    /**
     * The rent products of the item (time list), when it is sold on its own.
     */
    private JSONArray timeList;
    protected JSONArray episodesArray;
    /**
     * The action of each row button and of the wide button, as built by layoutActionButtons.
     */
    private String[] buttonActions;
    private String wideAction;
    private ApiClient programRequest;
    private ApiClient airingsRequest;
    private ApiClient recordRequest;
    private ApiClient downloadRequest;
    private PopupFactory.BasePopup downloadPopup;

    public ContentDetailsScreen(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        setBackgroundColor(Theme.colors.background);

        contentModel = new ContentModel();
        buttonActions = new String[3];
        actionArray = new JSONArray();
        reminderOptions = new JSONArray();
        selectedReminder = new JSONArray();

        contentLayer = new FrameLayout(context);
        contentLayer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(contentLayer);

        detailsView = new NestedScrollView(context);
        detailsView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        contentLayer.addView(detailsView);

        contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.VERTICAL);
        contentContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        detailsView.addView(contentContainer);

        // The player area keeps 16:9 of the column width; the player is added to it on play.
        playerContainer = new FrameLayout(context);
        playerContainer.setLayoutParams(getPlayerLayoutParams());
        trailerView = new TrailerView(context);
        trailerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        playerContainer.addView(trailerView);
        contentContainer.addView(playerContainer);

        headerView = new ContentHeaderView(context);
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(0, dpToPx(15), 0, dpToPx(10));
        headerView.setLayoutParams(headerParams);
        contentContainer.addView(headerView);

        subtitleView = new FormLabel(context);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        subtitleParams.setMargins(dpToPx(15), 0, dpToPx(15), dpToPx(10));
        subtitleView.setLayoutParams(subtitleParams);
        subtitleView.setLabelFont(3, 12, Theme.colors.accentColor);
        subtitleView.setTextGravity(isArabic() ? Gravity.RIGHT : Gravity.LEFT);
        contentContainer.addView(subtitleView);

        // A 1dp divider under the header.
        topLine = new ContentInfoView(context);
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
        lineParams.setMargins(dpToPx(15), 0, dpToPx(15), dpToPx(15));
        topLine.setLayoutParams(lineParams);
        contentContainer.addView(topLine);

        actionButtons = new ActionButtonsView(context);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonsParams.setMargins(dpToPx(15), 0, dpToPx(15), 0);
        actionButtons.setLayoutParams(buttonsParams);
        actionButtons.hide();
        contentContainer.addView(actionButtons);

        descriptionView = new ExpandableTextView(context);
        if (isArabic()) {
            descriptionView.applyRtlLayout();
        }
        contentContainer.addView(descriptionView);

        seasonListView = new EpisodesListView(context);
        seasonListView.setLayoutParams(getSectionLayoutParams());
        seasonListView.hide();
        contentContainer.addView(seasonListView);

        episodeView = new EpisodesListView(context);
        episodeView.setLayoutParams(getSectionLayoutParams());
        episodeView.hide();
        contentContainer.addView(episodeView);

        // Phones offer the full lists among the action buttons; tablets place this button under
        // their lists.
        moreEpisodesButton = new ETButton(context);
        moreEpisodesButton.setColors(Color.WHITE, Color.BLACK);
        moreEpisodesButton.setText(localize("more_episodes"));

        otherAiringsView = new OtherAiringsView(context);
        otherAiringsView.setLayoutParams(getSectionLayoutParams());
        otherAiringsView.hide();
        contentContainer.addView(otherAiringsView);

        bottomLine = new ContentInfoView(context);
        bottomLine.setLayoutParams(getSectionLayoutParams());
        bottomLine.setAllLabelsLayout(isArabic());
        contentContainer.addView(bottomLine);

        // Keeps the last section clear of the navigation bar.
        spacer = new FrameLayout(context);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(Theme.navBarHeight)));
        contentContainer.addView(spacer);

        loader = ProcessingSpinner.create(context);
        contentLayer.addView(loader);
        loader.hide();

        setupReminderButtons();

        trailerView.playButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent button) {
                startPlayback();
            }
        });

        // Programs use the first two buttons for the reminder and the record; anything else
        // takes the action laid out on the button.
        actionButtons.reminderButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent buttonSender) {
                if (hasRecordButtons()) {
                    showReminderPicker();
                } else {
                    performAction(buttonActions[0], actionButtons.firstButton);
                }
            }
        });

        actionButtons.recordButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent buttonSender) {
                if (hasRecordButtons()) {
                    onRecordTap();
                } else {
                    performAction(buttonActions[1], actionButtons.secondButton);
                }
            }
        });

        actionButtons.thirdButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent buttonSender) {
                performAction(buttonActions[2], actionButtons.thirdButton);
            }
        });

        actionButtons.wideButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent buttonSender) {
                performAction(wideAction, actionButtons.wideButton);
            }
        });

        ETSimpleButton.OnTapListener moreListener = new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent buttonSender) {
                showPlayerView();
            }
        };
        moreEpisodesButton.setOnTapListener(moreListener);

        IconButton.TapListener arrowListener = new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent button) {
                showPlayerView();
            }
        };
        seasonListView.arrowView.setOnTapListener(arrowListener);
        episodeView.arrowView.setOnTapListener(arrowListener);

        EventBus.subscribe("RENDER_CONTENT_DETAILS", this);
        EventBus.subscribe("DOWNLOAD_UPDATED", this);
    }

    private LinearLayout.LayoutParams getSectionLayoutParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(dpToPx(15), 0, dpToPx(15), 0);
        return params;
    }

    private LinearLayout.LayoutParams getPlayerLayoutParams() {
        // For example, a 1080px wide column gives a 607px high player.
        int width = getScreenWidth();
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, width * 9 / 16);
    }

    /**
     * Creates the similar items view. Tablets create their own (ContentDetailsGridView).
     */
    protected void setupReminderButtons() {
        seasonView = new SimilarContentView(getContext());
        seasonView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    // region Data

    /**
     * Shows the item opened from outside the screen. A preview set up for it beforehand is kept.
     */
    @Override
    public void setData(JSONObject jsonObject) {
        showContentData(jsonObject);
    }

    /**
     * Opens a channel and plays it right away.
     */
    public void setChannelDataAndPlay(JSONObject channel) {
        showContentData(channel);
        startPlayback();
    }

    /**
     * Shows another item picked on this screen.
     */
    public void loadContentData(JSONObject contentData) {
        showContentData(contentData);
    }

    /**
     * Renders the item at once and starts loading its packages. Earlier requests are dropped.
     */
    private void showContentData(final JSONObject contentData) {
        cancelLoading();
        ready = false;
        selectedPackage = null;
        timeList = null;
        setContentDataAndRenderNow(contentData);

        if (contentData == null) {
            return;
        }

        // Offline, or for downloads opened offline, only what the item carries is shown.
        if (contentModel.isOfflineContent() || !MainController.getInstance().isNetworkAvailable()) {
            showLoadedContent(contentData, null, null);
            return;
        }

        loader.show();
        authorizationRequest = BackendProxy.getInstance().productManager.getTimeList(contentModel,
                new PackageListCallback(this, contentData, new JsonArrayCallback() {
                    @Override
                    public void onResult(JSONArray packages) {
                        // A chosen package reloads the details through PackageSelectRunnable. Time
                        // lists and empty lists are the item's own products, and the details are
                        // loaded here. A refusal comes as one entry with its retcode.
                        if (selectedPackage == null) {
                            if (packages.length() > 0 && packages.optJSONObject(0).optInt("retcode") == 0) {
                                timeList = packages;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadContentDetails(contentData);
                                }
                            });
                        }
                    }
                }));
    }

    /**
     * Shows what the item carries: header, plot, poster and info. The lists stay hidden until
     * they are loaded.
     */
    protected void setContentDataAndRenderNow(JSONObject contentData) {
        mData = contentData;
        contentModel.content = contentData;
        // The item shown is what the cast button (CONNECT_TO_TV) sends to the TV, while it is shown.
        CastControlView.getInstance().setOfflineData(contentData);
        contentId = contentModel.getContentIdString();
        seasonsArray = null;
        episodesArray = null;
        reminderOptions = new JSONArray();
        selectedReminder = new JSONArray();

        // The poster covers the player again, so what it played stops.
        PlaybackView playbackView = PlaybackView.getInstance();
        if (playbackView.getParent() == playerContainer) {
            playbackView.releasePlayer();
        }

        seasonListView.hide();
        episodeView.hide();
        otherAiringsView.hide();
        actionButtons.hide();
        subtitleView.setText("");

        if (contentData == null) {
            return;
        }

        headerView.setData(contentData);
        descriptionView.setText(contentModel.getIntroduction());
        bottomLine.setData(contentData);

        contentModel.loadImages();
        String posterUrl = contentModel.posterHb != null ? contentModel.posterHb : contentModel.posterVm;
        ImageLoader.load(posterUrl, trailerView.backgroundImage);
        trailerView.bringToFront();
        setPlayButtonVisible(isPlayable());

        if (mNavigationView != null) {
            mNavigationView.setTitle(contentModel.getDisplayName());
        }

        seasonView.setData(contentData);
    }

    /**
     * Loads the seasons and episodes of a series, season or episode, or the current program of a
     * channel. Anything else is shown as it is.
     */
    protected void loadContentDetails(JSONObject contentJson) {
        ContentModel model = new ContentModel();
        model.content = contentJson;
        String parentId = model.getParentId();

        if (parentId != null && !parentId.isEmpty()) {
            authorizationRequest = BackendProxy.getInstance().similarContentService.getSeasonList(parentId,
                    new ContentListCallback(this, parentId, contentJson));
        } else {
            authorizationRequest = null;
            showLoadedContent(contentJson, null, null);

            if (model.isChannel()) {
                JSONArray channelIds = new JSONArray();
                channelIds.put(model.getChannelId());
                programRequest = BackendProxy.getInstance().playBillLoader.queryCurrentContext(channelIds,
                        new CurrentProgramCallback(this, contentJson, contentModel));
            }
        }
    }

    /**
     * The package list could not be read: the details are loaded without a package.
     */
    protected void handleEmptyResult() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                authorizationRequest = null;
                loadContentDetails(getData());
            }
        });
    }

    /**
     * Shows the item with its first-level list (seasons) and second-level list (episodes), either
     * of which may be null.
     */
    protected void showLoadedContent(JSONObject contentJson, JSONArray seasons, JSONArray episodes) {
        loader.hide();
        ready = true;
        contentModel.content = contentJson;
        mData = contentJson;

        // The lists come first, as the buttons offer them in full.
        showSeasonList(seasons);
        showEpisodeList(episodes);
        onSeasonsLoaded(seasons != null ? seasons : episodes);
        showContent(contentModel);
        loadOtherAirings();
    }

    /**
     * Renders the buttons and texts that depend on the item's state (owned, rented, recorded,
     * reminded). Runs again whenever that state may have changed.
     */
    protected void showContent(ContentModel model) {
        if (model != contentModel) {
            contentModel.content = model.content;
        }
        mData = contentModel.content;
        if (contentModel.content == null) {
            return;
        }

        headerView.setData(contentModel.content);

        // A rental shows how long it still runs.
        if (contentModel.isRented() || (contentModel.isSubscribed() && contentModel.getRentPeriodInt() > 0)) {
            subtitleView.setText(contentModel.getRentText());
        } else {
            subtitleView.setText("");
        }

        buildReminderOptions();
        layoutActionButtons();
        // While the player plays here, the poster and its play button stay behind it.
        PlaybackView playbackView = PlaybackView.getInstance();
        setPlayButtonVisible(isPlayable() && !(playbackView.resumed && playbackView.getParent() == playerContainer));
        onReminderSet();
    }

    protected void showSeasonList(JSONArray array) {
        if (array != null && array.length() > 0) {
            seasonListView.show();
            seasonListView.setDataArray(array);
            seasonsArray = array;
        } else {
            seasonListView.hide();
        }
    }

    protected void showEpisodeList(JSONArray episodes) {
        if (episodes != null && episodes.length() > 0) {
            episodeView.show();
            episodeView.setDataArray(episodes);
            episodesArray = episodes;
        } else {
            episodeView.hide();
        }
    }

    /**
     * Keeps the first list for the season buttons. Tablets also fill their grid from it.
     */
    protected void onSeasonsLoaded(JSONArray seasons) {
        if (seasons != null && seasons.length() > 0) {
            seasonsArray = seasons;
        }
    }

    /**
     * After a purchase the listed seasons and episodes belong to the buyer too, so their rows are
     * marked subscribed and drawn again.
     */
    protected void updateSeasonButtons() {
        markSubscribed(seasonsArray);
        markSubscribed(episodesArray);
        if (seasonsArray != null && !seasonListView.isHidden()) {
            seasonListView.setDataArray(seasonsArray);
        }
        if (episodesArray != null && !episodeView.isHidden()) {
            episodeView.setDataArray(episodesArray);
        }
    }

    private void markSubscribed(JSONArray items) {
        if (items == null) {
            return;
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null) {
                JsonUtils.putInt(item, "issubscribed", 1);
            }
        }
    }

    /**
     * Programs and channels list the other airings of the same program in the next two days.
     */
    void loadOtherAirings() {
        JSONObject program = null;
        if (contentModel.isProgramOnly()) {
            program = contentModel.content;
        } else if (contentModel.isChannel()) {
            program = contentModel.getCurrentProgram();
        }
        if (program == null) {
            return;
        }
        airingsRequest = BackendProxy.getInstance().similarContentService.getOtherAirings(contentId, program, new JsonArrayCallback() {
            @Override
            public void onResult(final JSONArray airings) {
                airingsRequest = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (airings != null && airings.length() > 0) {
                            otherAiringsView.show();
                            otherAiringsView.setDataArray(airings);
                        } else {
                            otherAiringsView.hide();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the item's details again after a purchase, so the new ownership shows, and hands
     * them to callback (null when they could not be read). The price of the bought product is kept
     * in purchasePrice. showLoader shows the loader until the answer arrives.
     */
    protected void fetchContentAuthorization(JSONObject product, final JsonObjectCallback callback, final boolean showLoader) {
        if (product != null && product.has("price")) {
            purchasePrice = product.optString("price");
        }
        if (showLoader) {
            loader.show();
        }
        authorizationRequest = BackendProxy.getInstance().contentService.fetchDetail(contentModel.content, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject detail) {
                authorizationRequest = null;
                if (showLoader) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loader.hide();
                        }
                    });
                }
                if (callback != null) {
                    callback.onResult(detail);
                }
            }
        });
    }

    /**
     * The product that sells the item: the chosen package, else its first rent product.
     */
    protected String getProductId() {
        if (selectedPackage != null) {
            JSONObject currentPackage = selectedPackage.optJSONObject("currentPackage");
            if (currentPackage != null) {
                return currentPackage.optString("id");
            }
        }
        if (timeList != null && timeList.length() > 0) {
            JSONObject product = timeList.optJSONObject(0);
            if (product != null) {
                return product.optString("id");
            }
        }
        return null;
    }

    /**
     * The first product of the time list that sells the item to own (est), else that rents it.
     */
    private JSONObject timeProduct(boolean est) {
        for (int i = 0; timeList != null && i < timeList.length(); i++) {
            JSONObject product = timeList.optJSONObject(i);
            if ((product.optInt("isEST") == 1 || product.optInt("isEst") == 1) == est) {
                return product;
            }
        }
        return null;
    }

    /**
     * Keeps the rental as {id, endDate} in the "rented_movies" pref, which
     * ContentModel.isRented reads, because the server does not report it at once.
     */
    protected void saveRentedMovie() {
        String id = contentModel.getId();
        if (id == null) {
            return;
        }
        String saved = PrefsHelper.getStringPref("rented_movies");
        JSONArray rentedMovies = saved != null && !saved.isEmpty() ? JsonUtils.parseArray(saved) : null;
        if (rentedMovies == null) {
            rentedMovies = new JSONArray();
        }
        Date endDate = DateUtils.addSeconds(new Date(), contentModel.getRentPeriodInt());
        JSONObject rented = new JSONObject();
        JsonUtils.putString(rented, "id", id);
        JsonUtils.putString(rented, "endDate", DateUtils.formatCompact(endDate));
        rentedMovies.put(rented);
        PrefsHelper.putString("rented_movies", rentedMovies.toString());
    }

    @Override
    public void cancelLoading() {
        super.cancelLoading();
        if (authorizationRequest != null) {
            authorizationRequest.cancel();
            authorizationRequest = null;
        }
        if (programRequest != null) {
            programRequest.cancel();
            programRequest = null;
        }
        if (airingsRequest != null) {
            airingsRequest.cancel();
            airingsRequest = null;
        }
        if (recordRequest != null) {
            recordRequest.cancel();
            recordRequest = null;
        }
        if (downloadRequest != null) {
            downloadRequest.cancel();
            downloadRequest = null;
        }
        loader.hide();
    }

    /**
     * Items tapped in the episode, airing and similar lists are rendered here; a download's updates
     * show on its button.
     */
    @Override
    public void onEvent(String event, final Object data) {
        if ("RENDER_CONTENT_DETAILS".equals(event) && data instanceof JSONObject) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadContentData((JSONObject) data);
                    showContentView();
                    detailsView.scrollTo(0, 0);
                }
            });
        } else if ("DOWNLOAD_UPDATED".equals(event)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showStoredDownloadState(activeDownloadButton);
                }
            });
        }
    }

    // endregion

    // region Actions

    /**
     * Films and series that are not owned yet are sold by their package, or rented, bought or
     * prebooked on their own. Owned ones may be downloaded. Lists open in full from "more".
     */
    private JSONArray collectActions() {
        JSONArray actions = new JSONArray();
        if (contentModel.content == null || hasRecordButtons()) {
            return actions;
        }

        boolean owned = contentModel.isSubscribed() || contentModel.isRented();
        if (!owned) {
            if (selectedPackage != null) {
                ContentModel packageModel = new ContentModel();
                packageModel.content = selectedPackage.optJSONObject("currentPackage");
                addAction(actions, "subscribe", packageModel.getPackagePriceText());
            } else if (!contentModel.isChannel()) {
                String price = contentModel.getPriceText(false);
                if (contentModel.isPromotion()) {
                    addAction(actions, "prebook", price);
                } else if (contentModel.getPriceValue() > 0 || (timeList != null && timeList.length() > 0)) {
                    if (timeProduct(false) != null) {
                        addAction(actions, "rent", price);
                    }
                    JSONObject own = timeProduct(true);
                    if (own != null && contentModel.isEstEnabled() && !Theme.estDisabled) {
                        // the to-own product's price, where the content's is the cheapest rental's
                        addAction(actions, "buy", contentModel.formatVodPrice(own.optInt("price")));
                    }
                }
            }
        } else if (!contentModel.isChannel() && contentModel.canDownload()) {
            addAction(actions, "download", "");
        }

        if ((seasonsArray != null && seasonsArray.length() > 0) || (episodesArray != null && episodesArray.length() > 0)) {
            addAction(actions, "more_episodes", "");
        }
        return actions;
    }

    /**
     * Programs and recordings show the reminder and record buttons in place of any other action.
     */
    private boolean hasRecordButtons() {
        return contentModel.isProgramOnly() || contentModel.isRecording();
    }

    private void addAction(JSONArray actions, String value, String price) {
        JSONObject action = new JSONObject();
        JsonUtils.putString(action, "name", localize(value));
        JsonUtils.putString(action, "value", value);
        JsonUtils.putString(action, "price", price != null ? price : "");
        JsonUtils.putInt(action, "icon", -1);
        actions.put(action);
    }

    /**
     * Programs get the reminder and record buttons. Other items get one wide button for a single
     * action; with more, phones show up to three buttons and tablets one button that opens the
     * action list.
     */
    private void layoutActionButtons() {
        buttonActions[0] = null;
        buttonActions[1] = null;
        buttonActions[2] = null;
        wideAction = null;
        actionButtons.refreshButtons();

        if (hasRecordButtons()) {
            actionButtons.showReminderAndRecord("", "");
            refreshRecordButton();
            return;
        }

        JSONArray actions = collectActions();
        int count = actions.length();
        if (count == 0) {
            actionButtons.hide();
        } else if (count == 1) {
            JSONObject action = actions.optJSONObject(0);
            wideAction = action.optString("value");
            String price = action.optString("price");
            switch (wideAction) {
                case "rent":
                    actionButtons.showRentButton(price);
                    break;
                case "buy":
                    actionButtons.showBuyButton(price);
                    break;
                case "subscribe":
                    actionButtons.showSubscribeButton(price);
                    break;
                case "prebook":
                    actionButtons.showPrebookButton(price);
                    break;
                case "more_episodes":
                    actionButtons.showMoreEpisodesButton();
                    break;
                default:
                    actionButtons.showInfoButton(action.optString("name"));
                    break;
            }
        } else if (!isTablet()) {
            String[][] groups = new String[3][];
            for (int i = 0; i < 3 && i < count; i++) {
                JSONObject action = actions.optJSONObject(i);
                buttonActions[i] = action.optString("value");
                groups[i] = new String[]{action.optString("name"), action.optString("price")};
            }
            actionButtons.showButtonGroups(groups[0], groups[1], groups[2]);
        } else {
            wideAction = "options";
            actionButtons.showInfoButton(localize("options"));
        }

        // A download in progress shows its state on its button.
        for (int i = 0; i < 3; i++) {
            if ("download".equals(buttonActions[i])) {
                showStoredDownloadState(i == 0 ? actionButtons.firstButton : i == 1 ? actionButtons.secondButton : actionButtons.thirdButton);
            }
        }
        if ("download".equals(wideAction)) {
            showStoredDownloadState(actionButtons.wideButton);
        }
    }

    private void showStoredDownloadState(ETIconLabelButton button) {
        String downloadId = DownloadManager.getInstance().getOwnedDownloadId(contentId);
        if (downloadId != null) {
            activeDownloadButton = button;
            updateDownloadState(DownloadManager.getInstance().getDownloadEntry(downloadId), button);
        }
    }

    private void performAction(String action, ETIconLabelButton sender) {
        if (action == null) {
            return;
        }
        switch (action) {
            case "rent":
            case "prebook":
                openRentView(false);
                break;
            case "buy":
                openRentView(true);
                break;
            case "subscribe":
                // The details and their lists are fetched again when the subscription screen
                // closes after a purchase; it drops this action otherwise.
                final JSONObject subscribedContent = getData();
                pendingAction = new Runnable() {
                    @Override
                    public void run() {
                        BackendProxy.getInstance().contentService.removeContent(contentModel);
                        fetchContentAuthorization(null, new JsonObjectCallback() {
                            @Override
                            public void onResult(final JSONObject detail) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        loadContentData(detail != null ? detail : subscribedContent);
                                    }
                                });
                            }
                        }, true);
                    }
                };
                EventBus.publishWithData("OPEN_SUBSCRIBE_VIEW", selectedPackage);
                break;
            case "download":
                onDownloadTap(sender);
                break;
            case "more_episodes":
                showPlayerView();
                break;
            case "options":
                showActionPopup();
                break;
            case "add_to_favorites":
            case "remove_from_favorites":
                changeFavorite("add_to_favorites".equals(action));
                break;
            case "add_to_watchlist":
            case "remove_from_watchlist":
                changeWatchlist("add_to_watchlist".equals(action));
                break;
            case "rate":
                showRatingPopup();
                break;
            case "share_on_fb":
                EventBus.publishWithData("SHARE_ON_FB", getData());
                break;
            case "share_on_twitter":
                EventBus.publishWithData("SHARE_ON_TWITTER", getData());
                break;
            default:
                break;
        }
    }

    /**
     * The rent screen offers the products each media file is sold by, so their authorization is
     * fetched first.
     */
    private void openRentView(final boolean buy) {
        authorizationRequest = BackendProxy.getInstance().authorizationManager.authorizeContent(contentModel, new JsonObjectCallback() {
            @Override
            public void onResult(final JSONObject result) {
                authorizationRequest = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RentView rentView = new RentView(getContext());
                        rentView.setData(getData());
                        rentView.buyMode = buy;
                        JSONObject product = timeProduct(buy);
                        rentView.productJson = product;
                        rentView.setContent(contentModel, product != null ? product.optString("id") : null, product != null ? product.optInt("price") : 0);
                        rentView.setDelegate(new PurchaseCallback(ContentDetailsScreen.this, buy));
                        // One authorization per media file, or the single one of an item without
                        // media files.
                        JSONArray responses = result != null ? result.optJSONArray("responseList") : null;
                        JSONArray authorizations = new JSONArray();
                        for (int i = 0; responses != null && i < responses.length(); i++) {
                            authorizations.put(responses.optJSONObject(i).optJSONObject("msg"));
                        }
                        if (responses == null && result != null) {
                            authorizations.put(result);
                        }
                        rentView.setAllAvailableProducts(authorizations);
                        pushComponent(rentView, true);
                    }
                });
            }
        });
    }

    /**
     * Fills actionArray with the item's actions, the lists and rating, and the sharing ones, and
     * hands it to actionSheet.
     */
    protected void buildActionList() {
        actionArray = collectActions();
        if (contentModel.content != null) {
            addListActions(actionArray);
            addAction(actionArray, "share_on_fb", "");
            addAction(actionArray, "share_on_twitter", "");
        }
        if (actionSheet != null) {
            actionSheet.setData(actionArray);
        }
    }

    /**
     * Phones show the actions as a sheet from the bottom.
     */
    protected void showActionPopup() {
        actionSheet = new ActionSheet(getContext());
        actionSheet.listener = this;
        buildActionList();
        if (actionArray.length() > 0) {
            PopupManager.getInstance().show(actionSheet);
        }
    }

    @Override
    public void onItemTap(int index, JSONObject data) {
        PopupManager.getInstance().dismiss();
        if (data != null) {
            ETIconLabelButton button = activeDownloadButton != null ? activeDownloadButton : actionButtons.wideButton;
            performAction(data.optString("value"), button);
        }
    }

    @Override
    public void onCancel() {
        PopupManager.getInstance().dismiss();
    }

    // endregion

    // region Lists

    /**
     * Films, series and channels can be kept as favourites; films, series and programs on the
     * watchlist, once the profile's watchlist is known; films and series can be rated.
     */
    private void addListActions(JSONArray actions) {
        BackendProxy backend = BackendProxy.getInstance();
        boolean vod = contentModel.getContentType(true) == ContentModel.ContentType.KMovie;
        if (vod || contentModel.isChannel()) {
            addAction(actions, backend.favoritesService.isFavorite(contentId) ? "remove_from_favorites" : "add_to_favorites", "");
        }
        if ((vod || contentModel.isProgramOnly()) && backend.watchListManager.hasWatchList()) {
            addAction(actions, backend.watchListManager.isCached(contentId) ? "remove_from_watchlist" : "add_to_watchlist", "");
        }
        if (vod) {
            addAction(actions, "rate", "");
        }
    }

    /**
     * Adds the item to the profile's favourites or removes it; the favourite rows load again.
     */
    private void changeFavorite(final boolean add) {
        JsonObjectCallback callback = new JsonObjectCallback() {
            @Override
            public void onResult(final JSONObject response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = response != null && response.optInt("retcode", -1) == 0;
                        if (success) {
                            EventBus.publishWithData("UPDATE_SECTION", HomeFavoritesService.class.getSimpleName());
                        }
                        showMessage(localize(!success ? "request_failed" : add ? "added_to_favorites" : "removed_from_favorites"));
                    }
                });
            }
        };
        String type = contentModel.isChannel() ? "VIDEO_CHANNEL" : "VIDEO_VOD";
        if (add) {
            BackendProxy.getInstance().favoritesService.add(contentModel.content, type, callback);
        } else {
            BackendProxy.getInstance().favoritesService.remove(contentModel.content, type, callback);
        }
    }

    /**
     * Adds the item to the profile's watchlist or removes it.
     */
    private void changeWatchlist(final boolean add) {
        JsonObjectCallback callback = new JsonObjectCallback() {
            @Override
            public void onResult(final JSONObject response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = response != null && response.optInt("retcode", -1) == 0;
                        showMessage(localize(!success ? "request_failed" : add ? "added_to_watchlist" : "removed_from_watchlist"));
                    }
                });
            }
        };
        ContentModel model = new ContentModel();
        model.content = contentModel.content;
        if (add) {
            BackendProxy.getInstance().watchListManager.addToWatchList(model, callback);
        } else {
            BackendProxy.getInstance().watchListManager.removeFromPlaylist(model, callback);
        }
    }

    /**
     * Asks for a score of one to five stars and sends it; the header shows the new average.
     */
    private void showRatingPopup() {
        PopupFactory.RatingPopup popup = new PopupFactory.RatingPopup(getContext());
        popup.ratingListener = new PopupFactory.RatingPopup.RatingListener() {
            @Override
            public void onRated(int value) {
                final JSONObject rated = contentModel.content;
                BackendProxy.getInstance().contentService.rateContent(contentId, contentModel.getContentTypeName(), value, new JsonObjectCallback() {
                    @Override
                    public void onResult(final JSONObject response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                JsonUtils.putString(rated, "averagescore", response.optString("averagescore"));
                                if (rated == contentModel.content) {
                                    headerView.setData(rated);
                                }
                            }
                        });
                    }
                });
            }
        };
        PopupManager.getInstance().show(popup);
    }

    // endregion

    // region Reminders

    /**
     * Upcoming programs can be reminded at their start or some minutes before. The option of the
     * reminder already set is selected.
     */
    private void buildReminderOptions() {
        reminderOptions = new JSONArray();
        selectedReminder = new JSONArray();
        if (!contentModel.isProgramOnly() || !contentModel.isUpcoming()) {
            return;
        }
        Date start = contentModel.getStartDate();
        if (start == null) {
            return;
        }
        JSONObject current = BackendProxy.getInstance().reminderManager.getPendingReminder(contentId);
        String currentTime = current != null ? current.optString("reminderTime") : null;
        Date now = new Date();
        for (int minutes : REMINDER_MINUTES) {
            Date time = DateUtils.addMinutes(start, -minutes);
            if (time.before(now)) {
                continue;
            }
            String timeText = DateUtils.formatCompact(time);
            JSONObject option = new JSONObject();
            JsonUtils.putString(option, "name", minutes == 0 ? localize("reminder_at_start")
                    : localize("reminder_minutes_before").replace("$min", String.valueOf(minutes)));
            JsonUtils.putString(option, "value", timeText);
            reminderOptions.put(option);
            if (timeText.equals(currentTime)) {
                selectedReminder.put(option);
            }
        }
    }

    /**
     * Phones pick the reminder time on a page of its own. Programs with no time left to remind
     * of keep the button disabled.
     */
    protected void showReminderPicker() {
        if (reminderOptions == null || reminderOptions.length() == 0) {
            actionButtons.reminderButton.setEnabled(false);
            return;
        }
        reminderPicker = new PickerComponent(mContext);
        reminderPicker.setPickerTitle(localize("reminder_title"));
        reminderPicker.setItems(reminderOptions, selectedReminder, false, true);
        reminderPicker.listener = new PickerComponent.PickerListener() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onDone(JSONArray data) {
                JSONObject selection = null;
                if (data != null && data.length() > 0) {
                    selection = data.optJSONObject(0);
                }
                setReminderSelection(selection);
            }
        };
        pushComponent(reminderPicker, true);
    }

    /**
     * A null selection removes the reminder. Another time replaces the reminder set before: the
     * old one is removed quietly first.
     */
    protected void setReminderSelection(JSONObject selection) {
        final String programId = contentId;
        if (programId == null) {
            return;
        }
        final String reminderTime = selection != null ? selection.optString("value") : null;
        JSONObject current = BackendProxy.getInstance().reminderManager.getPendingReminder(programId);

        if (current != null) {
            String currentTime = current.optString("reminderTime");
            if (currentTime.equals(reminderTime)) {
                return;
            }
            JsonObjectCallback next = null;
            if (reminderTime != null) {
                next = new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        if (result != null && result.optInt("retcode") == 0) {
                            addReminder(programId, reminderTime);
                        }
                    }
                };
            }
            deleteReminder(programId, currentTime, reminderTime != null, next);
        } else if (reminderTime != null) {
            addReminder(programId, reminderTime);
        }
    }

    private void addReminder(final String programId, final String reminderTime) {
        final ReminderManager manager = BackendProxy.getInstance().reminderManager;
        final JSONObject program = contentModel.content;
        actionButtons.reminderButton.setEnabled(false);
        reminderRequest = manager.addReminder(programId, "2", "PROGRAM", reminderTime, new JsonObjectCallback() {
            @Override
            public void onResult(final JSONObject response) {
                reminderRequest = null;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        actionButtons.reminderButton.setEnabled(true);
                        if (response != null && response.optInt("retcode") == 0) {
                            manager.addPendingReminder(program, reminderTime);
                            ReminderNotifier.getInstance().scheduleAlarm(program);
                            showMessage(localize("reminder_set"));
                        } else {
                            showMessage(localize("request_failed"));
                        }
                        buildReminderOptions();
                        onReminderSet();
                    }
                });
            }
        });
    }

    private void deleteReminder(final String programId, String reminderTime, boolean silent, final JsonObjectCallback next) {
        final ReminderManager manager = BackendProxy.getInstance().reminderManager;
        reminderDeleting = true;
        actionButtons.reminderButton.setEnabled(false);
        reminderRequest = manager.deleteReminder(programId, "2", "PROGRAM", reminderTime,
                new ReminderDeleteCallback(this, silent, new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject response) {
                        if (response != null && response.optInt("retcode") == 0) {
                            manager.removePendingReminder(programId);
                        }
                        buildReminderOptions();
                        onReminderSet();
                        if (next != null) {
                            next.onResult(response);
                        }
                    }
                }));
    }

    /**
     * Shows the reminder set for the program on the reminder button, once the content is shown
     * and whenever the reminder changes.
     */
    protected void onReminderSet() {
        if (!hasRecordButtons()) {
            return;
        }
        String label = "";
        if (selectedReminder != null && selectedReminder.length() > 0) {
            label = selectedReminder.optJSONObject(0).optString("name");
        }
        actionButtons.showReminderButton(label, label.isEmpty() ? Color.BLACK : Theme.colors.accentColor);
        if (reminderOptions == null || reminderOptions.length() == 0) {
            actionButtons.disableFirstButton();
        } else if (!reminderDeleting && reminderRequest == null) {
            actionButtons.enableFirstButton();
        }
    }

    // endregion

    // region Recordings

    /**
     * A recording or a program being recorded stops now, a scheduled recording is cancelled, and
     * any other program is recorded.
     */
    protected void onRecordTap() {
        if (recordRequest != null) {
            return;
        }
        final RecorderManager recorder = BackendProxy.getInstance().recorderManager;
        final String nowTime = DateUtils.formatCompact(new Date());

        if (contentModel.isRecording()) {
            showRecordProgress();
            recordRequest = recorder.updateRecording(contentModel.getPvrId(), contentModel.getRecordBeginTime(), nowTime,
                    new PvrUpdateCallback(this, nowTime));
            return;
        }

        String programId = contentModel.getContentIdString();
        RecorderManager.RecorderStatus status = recorder.getProgramStatus(programId);
        if (status == RecorderManager.RecorderStatus.RECORDING) {
            showRecordProgress();
            String pvrId = recorder.findPvrIdByStatus(programId, status);
            recordRequest = recorder.updateRecording(pvrId, contentModel.getStartTime(), nowTime,
                    new PvrUpdateCallback(this, nowTime));
        } else if (status == RecorderManager.RecorderStatus.SCHEDULED) {
            showRecordProgress();
            String pvrId = recorder.findPvrIdByStatus(programId, status);
            recordRequest = recorder.deleteRecording(pvrId, new RecordResultCallback("successfully_pvr_deleted", "deleting_pvr_failed"));
        } else {
            if (!contentModel.isNpvrAllowed()) {
                showMessage(localize("record_play_disabled"));
                return;
            }
            showRecordProgress();
            int channelNo = 0;
            try {
                channelNo = Integer.parseInt(contentModel.getChannelNumber());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            String profileId = BackendProxy.getInstance().accountInfo != null ? BackendProxy.getInstance().accountInfo.getId() : null;
            recordRequest = recorder.addRecording(contentModel.getMediaIdForChannel(), channelNo, programId,
                    contentModel.getStartTime(), contentModel.getEndTime(), null, profileId, 0, 1,
                    new RecordResultCallback("successfully_pvr_added", "adding_pvr_failed"));
        }
    }

    private void showRecordProgress() {
        actionButtons.recordButton.setIcon(R.drawable.record_button);
        actionButtons.recordButton.showBadge();
    }

    /**
     * Shows the recording state of the program on the record button.
     */
    protected void refreshRecordButton() {
        recordRequest = null;
        if (!hasRecordButtons()) {
            return;
        }
        RecorderManager.RecorderStatus status = contentModel.isRecording() ? RecorderManager.RecorderStatus.RECORDED
                : BackendProxy.getInstance().recorderManager.getProgramStatus(contentModel.getContentIdString());
        if (contentModel.isRecording() && !contentModel.isRecordingEnded()) {
            status = RecorderManager.RecorderStatus.RECORDING;
        }
        String label;
        int color = Color.BLACK;
        switch (status) {
            case RECORDING:
                label = localize("recording_now");
                color = Theme.colors.live;
                break;
            case SCHEDULED:
                label = localize("scheduled");
                color = Theme.colors.accentColor;
                break;
            case RECORDED:
                label = localize("recorded");
                break;
            default:
                label = "";
                break;
        }
        actionButtons.showRecordButton(label, color);
        if (status == RecorderManager.RecorderStatus.RECORDED || (status == RecorderManager.RecorderStatus.NOT_RECORDED && !contentModel.isNpvrAllowed())) {
            actionButtons.disableSecondButton();
        } else {
            actionButtons.enableSecondButton();
        }
    }

    /**
     * Ends an add or delete of a recording: the record button shows the new state and a message
     * the result.
     */
    private class RecordResultCallback implements JsonObjectCallback {
        final String successKey;
        final String failureKey;

        RecordResultCallback(String successKey, String failureKey) {
            this.successKey = successKey;
            this.failureKey = failureKey;
        }

        @Override
        public void onResult(final JSONObject response) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionButtons.resetIcon();
                    actionButtons.recordButton.hideBadge();
                    boolean success = response != null && response.optInt("retcode", -1) == 0;
                    if (success) {
                        EventBus.publishWithData("UPDATE_SECTION", MyMediaRecordedPVRService.class.getSimpleName());
                    }
                    showMessage(localize(success ? successKey : failureKey));
                    refreshRecordButton();
                }
            });
        }
    }

    // endregion

    // region Downloads

    /**
     * A new download first asks for its url (DownloadUrlCallback). A running one can be paused
     * and a paused one resumed; a finished one plays.
     */
    private void onDownloadTap(ETIconLabelButton button) {
        activeDownloadButton = button;
        String downloadId = DownloadManager.getInstance().getOwnedDownloadId(contentId);
        DownloadManager.DownloadEntry entry = DownloadManager.getInstance().getDownloadEntry(downloadId);

        if (entry == null) {
            if (!MainController.getInstance().isNetworkAvailable()) {
                App.instance.showErrorPopup(localize("missing_network"));
                return;
            }
            if (button != null) {
                button.showBadge();
            }
            downloadRequest = DownloadManager.getInstance().requestDownloadUrl(contentModel, new DownloadUrlCallback(this, button));
            return;
        }

        AbstractDownloader.DownloadState state = entry.getState();
        if (state == AbstractDownloader.DownloadState.COMPLETED) {
            startPlayback();
        } else if (state == AbstractDownloader.DownloadState.ONGOING) {
            PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext())
                    .setTextsWithCancel(localize("pause_download_question"), localize("pause"), localize("cancel"))
                    .setListener(new PlaybackConfirmListener(this, downloadId, entry)));
        } else {
            PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext())
                    .setTextsWithCancel(localize("resume_download_question"), localize("resume"), localize("cancel"))
                    .setListener(new ConnectionCheckListener(this, downloadId, entry)));
        }
    }

    /**
     * Resumes the download off the UI thread, then shows its state on the download button.
     */
    protected void downloadInBackground(final String downloadId, final DownloadManager.DownloadEntry entry) {
        if (activeDownloadButton != null) {
            activeDownloadButton.disable();
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                DownloadManager.getInstance().resumeDownload(downloadId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activeDownloadButton != null) {
                            activeDownloadButton.enable();
                        }
                        updateDownloadState(entry, activeDownloadButton);
                    }
                });
            }
        });
    }

    protected void showDownloadedPopup() {
        downloadPopup = PopupFactory.createBasePopup(getContext()).setTexts(localize("downloading"), localize("ok"));
        PopupManager.getInstance().show(downloadPopup);
    }

    /**
     * Writes the download's state on its button: its progress while it runs.
     */
    protected void updateDownloadState(DownloadManager.DownloadEntry entry, ETIconLabelButton button) {
        if (button == null) {
            return;
        }
        if (entry == null) {
            resetDownloadButton(button);
            return;
        }
        switch (entry.getState()) {
            case COMPLETED:
                button.setTexts(localize("downloaded_small"), "");
                break;
            case IDLE:
            case ONGOING:
                button.setTexts(localize("downloading_small"), ((int) entry.getProgress()) + "%");
                button.showLabel();
                break;
            case ERROR:
                button.setTexts(localize("failed_to_download"), "");
                break;
            default:
                button.setTexts(localize("resume"), ((int) entry.getProgress()) + "%");
                button.showLabel();
                break;
        }
    }

    protected void resetDownloadButton(ETIconLabelButton button) {
        if (button == null) {
            return;
        }
        button.hideBadge();
        button.enable();
        button.setTexts(localize("download"), "");
    }

    /**
     * A download of this item that ran out of space: its popup goes and its button is reset.
     */
    public void removeRecordPopup(String vodId) {
        if (vodId == null || !vodId.equals(contentId)) {
            return;
        }
        if (downloadPopup != null) {
            PopupManager.getInstance().dismiss(downloadPopup);
            downloadPopup = null;
        }
        resetDownloadButton(activeDownloadButton);
    }

    // endregion

    // region Playback

    private boolean isPlayable() {
        if (contentModel.content == null) {
            return false;
        }
        if (contentModel.isChannel() || contentModel.isRecording()) {
            return true;
        }
        if (contentModel.isProgram()) {
            return !contentModel.isUpcoming();
        }
        return contentModel.isSubscribed() || contentModel.isRented() || contentModel.isDownloaded() || contentModel.isOfflineContent();
    }

    /**
     * Plays the item in the player area. Content moved to another device offers the transfer
     * instead.
     */
    protected void startPlayback() {
        if (contentModel.content == null) {
            return;
        }
        if (BackendProxy.getInstance().authorizationManager.getAuthorizationType(contentModel.content)
                == AuthorizationManager.AuthorizationType.TRANSFERRED_CONTENT) {
            JSONObject currentPackage = selectedPackage != null ? selectedPackage.optJSONObject("currentPackage") : null;
            post(new ResetViewRunnable(this, currentPackage, this));
            return;
        }
        PlaybackView playbackView = PlaybackView.getInstance();
        playbackView.contentDetailsView = this;
        if (playbackView.getParent() != playerContainer) {
            removeViewFromParent(playbackView);
            playerContainer.addView(playbackView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        playbackView.bringToFront();
        setPlayButtonVisible(false);

        // The player keeps its own model, so loading another item here does not change it. A
        // series plays its first loaded episode (entries).
        ContentModel model = new ContentModel();
        model.content = contentModel.content;
        model.entries = episodesArray;
        playbackView.playContent(model, true);
    }

    /**
     * With the button shown the poster covers the player again.
     */
    public void setPlayButtonVisible(boolean visible) {
        if (visible) {
            trailerView.bringToFront();
            trailerView.playButton.show();
        } else {
            trailerView.playButton.hide();
        }
    }

    /**
     * Offers to play the item after it was rented.
     */
    protected void showWatchOptions() {
        showWatchOptionsPopup(localize("now_or_later_rent"));
    }

    /**
     * Shows the item's new buttons and asks whether to play it now.
     */
    protected void showWatchOptionsPopup(String message) {
        showContent(contentModel);
        PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext())
                .setTextsWithCancel(message, localize("play"), localize("later"))
                .setListener(new PopupFactory.PopupListener() {
                    @Override
                    public void onConfirm(PopupFactory.BasePopup popup) {
                        startPlayback();
                    }

                    @Override
                    public void onCancel(PopupFactory.BasePopup popup) {
                    }
                }).showAnimated());
    }

    /**
     * Arranges for the item kept in pendingContent to play once the subscription started for it
     * is done. A channel plays here; anything else opens its details.
     */
    public void playWatchlistItem() {
        pendingAction = new Runnable() {
            @Override
            public void run() {
                JSONObject item = pendingContent;
                pendingContent = null;
                if (item == null) {
                    return;
                }
                ContentModel model = new ContentModel();
                model.content = item;
                if (model.isChannel()) {
                    setChannelDataAndPlay(item);
                } else {
                    EventBus.publishWithData("CONTENT_DETAILS", item);
                }
            }
        };
    }

    /**
     * The cast ended, so the item can play here again.
     */
    public void onCastDisconnected() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (contentModel.content != null) {
                    showContent(contentModel);
                }
            }
        });
    }

    /**
     * The player takes the whole screen and the details are hidden.
     */
    public void enterFullscreen() {
        if (playerContainer.getParent() == contentLayer) {
            return;
        }
        removeViewFromParent(playerContainer);
        playerContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        contentLayer.addView(playerContainer);
        detailsView.setVisibility(View.GONE);
        if (mNavigationView != null) {
            mNavigationView.hideNavBar();
            // The header would cover the player's top bar.
            mNavigationView.navBar.hide();
            mNavigationView.hideTabs();
        }
    }

    /**
     * isFirstTime also switches the window to fullscreen, once per entry.
     */
    public void enterFullscreenWithPlayer(boolean isFirstTime) {
        enterFullscreen();
        PlaybackView.getInstance().fullscreen = true;
        if (isFirstTime) {
            EventBus.publish("ENTER_FULLSCREEN");
        }
    }

    public void exitFullscreen() {
        if (playerContainer.getParent() != contentLayer) {
            return;
        }
        contentLayer.removeView(playerContainer);
        playerContainer.setLayoutParams(getPlayerLayoutParams());
        contentContainer.addView(playerContainer, 0);
        detailsView.setVisibility(View.VISIBLE);
        if (mNavigationView != null) {
            mNavigationView.showNavBar();
            mNavigationView.navBar.show();
            mNavigationView.showTabs(getTabData(), 0);
        }
    }

    public void exitFullscreenWithPlayer(boolean isFirstTime) {
        exitFullscreen();
        PlaybackView.getInstance().fullscreen = false;
        if (isFirstTime) {
            EventBus.publish("EXIT_FULLSCREEN");
        }
    }

    /**
     * Turning the phone while the player is shown enters or leaves fullscreen.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PlaybackView playbackView = PlaybackView.getInstance();
        if (playbackView == null || playbackView.getParent() != playerContainer) {
            return;
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            enterFullscreenWithPlayer(!playbackView.fullscreen);
        } else {
            exitFullscreenWithPlayer(playbackView.fullscreen);
        }
    }

    // endregion

    // region Navigation

    /**
     * Shows the details again after the similar items.
     */
    protected void showContentView() {
        detailsView.setVisibility(View.VISIBLE);
    }

    /**
     * Phones open the similar items as a page of their own.
     */
    protected void showPlayerView() {
        if (seasonView.getParent() == null) {
            pushComponent(seasonView, true);
        }
    }

    /**
     * The tabs under the screen: the details, then the similar items.
     */
    private JSONArray getTabData() {
        JSONArray tabs = new JSONArray();
        JSONObject details = new JSONObject();
        JsonUtils.putString(details, "title", localize("details"));
        JsonUtils.putInt(details, "image", R.drawable.read);
        tabs.put(details);
        JSONObject similar = new JSONObject();
        JsonUtils.putString(similar, "title", localize("similar"));
        JsonUtils.putInt(similar, "image", R.drawable.all);
        tabs.put(similar);
        return tabs;
    }

    /**
     * Tab 0 shows the details, any other the similar items.
     */
    @Override
    public void onTabBarClick(int index, JSONObject data) {
        super.onTabBarClick(index, data);
        if (index == 0) {
            showContentView();
        } else {
            showPlayerView();
        }
    }

    public boolean isActive() {
        return mNavigationView != null && mNavigationView.getCurrentView() == this;
    }

    /**
     * Stops the player and leaves the screen, when it is the current one.
     */
    public void close() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelLoading();
                PlaybackView.getInstance().stopAndReset();
                setPlayButtonVisible(isPlayable());
                if (isActive()) {
                    popComponent(true);
                }
            }
        });
    }

    /**
     * Closes the screen together with any popup over it.
     */
    public void dismiss() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PopupManager.getInstance().dismissAll();
            }
        });
        close();
    }

    @Override
    public void destroy() {
        super.destroy();
        EventBus.unsubscribe(this);
        cancelLoading();
        PlaybackView playbackView = PlaybackView.getInstance();
        if (playbackView != null && playbackView.contentDetailsView == this) {
            playbackView.contentDetailsView = null;
        }
    }

    protected void showMessage(String message) {
        SnackbarQueue.getInstance().enqueue(SnackbarFactory.create(getContext()).withText(message));
    }

    @Override
    public void onNavBarClick(int id, JSONObject data) {
        super.onNavBarClick(id, data);
        switch (id) {
            case 0:
                // Back leaves the similar items first, where they replace the details.
                if (seasonView.getParent() == contentLayer) {
                    showContentView();
                } else {
                    popComponent(true);
                }
                break;
            case 2:
                showActionPopup();
                break;
            case 11:
                // The downloads button, shown once a download is queued, lists the profile's
                // downloads.
                DownloadsView downloadsView = new DownloadsView(getContext());
                downloadsView.setDataSource(DownloadManager.getInstance().listDownloadIds(false));
                pushComponent(downloadsView, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void viewWillAppear(Boolean restored) {
        super.viewWillAppear(restored);
        PlaybackView playbackView = PlaybackView.getInstance();
        if (playbackView != null) {
            playbackView.contentDetailsView = this;
        }

        mNavigationView.resetButtons();
        mNavigationView.showBackButton();
        mNavigationView.hideExtraButton(false);
        mNavigationView.showTabs(getTabData(), 0);
        if (contentModel.content != null) {
            mNavigationView.setTitle(contentModel.getDisplayName());
        }

        // Back from a screen opened here: a pending action runs, or the state is shown again.
        if (restored) {
            CastControlView.getInstance().setOfflineData(contentModel.content);
            if (pendingAction != null) {
                Runnable action = pendingAction;
                pendingAction = null;
                action.run();
            } else if (ready) {
                showContent(contentModel);
            }
        }
    }

    @Override
    public void viewWillDisappear(Boolean paused) {
        super.viewWillDisappear(paused);
        CastControlView.getInstance().setOfflineData(null);
        // Leaving the screen, not covering it, stops the player.
        if (!paused) {
            cancelLoading();
            // A fullscreen player gives the window back its bars.
            if (PlaybackView.getInstance().fullscreen) {
                PlaybackView.getInstance().exitFullscreen(true);
            }
            exitFullscreen();
            PlaybackView.getInstance().stopAndReset();
            setPlayButtonVisible(isPlayable());
        }
        mNavigationView.hideTabs();
    }

    // endregion
}

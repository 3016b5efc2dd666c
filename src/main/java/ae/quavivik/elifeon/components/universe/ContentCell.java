/*
 * Builds and fills a poster-style tile for one content item held as JSON: setupCell builds the
 * view tree once at init, setData or the lighter bindPreview draw an item, and refresh re-checks
 * it later. Drawing wraps the JSON in a ContentModel to pick the image (poster, channel logo or
 * download image), the tile sizes, title and subtitle, the status line and the progress bar. For
 * channels and live programs, refresh keeps a currentProgram entry whose end time is still ahead,
 * searching the programs array first and otherwise asking the backend, whose reply comes back
 * through CurrentProgramCallback and SetDataRunnable into setData. Tile size is computed once into
 * a static Point shared by all cells, and currentImageUrl stops an image from being requested
 * again while its URL is unchanged.
 */
package ae.quavivik.elifeon.components.universe;

import ae.quavivik.elifeon.backend.managers.RecorderManager;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.ProgressView;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.middleware.playerServices.AbstractDownloader;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.backend.RefreshManager;
import app.util.AppUtils;
import app.util.Logger;
import config.Theme;
import app.util2.DateUtils;
import app.header.TabBar;
import app.api.ImageLoader;
import util.JsonUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base component for displaying single item.
 */
public class ContentCell extends UIComponent implements RefreshManager.Refreshable {

    /* Default ratio width:height for image. */
    public static int aspectWidth = 180;

    /* Default ratio width:height for image. */
    public static int aspectHeight = 270;

    /**
     * Poster image; hidden for channels, whose logo goes into lockIcon instead.
     */
    protected ImageView coverImage;

    /**
     * Small 60dp centred image that shows a channel logo in place of the cover; setupCell leaves
     * it hidden.
     */
    protected ImageView lockIcon;

    /**
     * Frame sized to the tile that stacks the cover, lockIcon and bottomOverlay; its background is
     * white behind logos and black behind posters.
     */
    protected FrameLayout cellContainer;

    /**
     * Strip pinned to the bottom of the tile that holds the progress bar, the title block and the
     * info block; its height is set through setImageSizes.
     */
    protected FrameLayout bottomOverlay;

    /**
     * Vertical column with the title above detailLabel, placed at the top of the overlay.
     */
    protected LinearLayout titleContainer;

    /**
     * Bottom-aligned vertical column with subtitleLabel above statusLabel.
     */
    protected LinearLayout infoContainer;

    protected TextView titleView;

    protected FormLabel detailLabel;

    protected FormLabel subtitleLabel;

    /**
     * Line for schedule, recording or download state; setData and bindPreview hide it, and only
     * updateProgramLabel and updateDownloadStatus show it again.
     */
    protected FormLabel statusLabel;

    /**
     * One instance shared by the title and the three labels, so changing it changes all four.
     */
    protected LinearLayout.LayoutParams labelLayoutParams;

    /**
     * Thin 3dp bar at the top of the overlay; download items get highlight colours and other items
     * the default ones.
     */
    protected ProgressView progressBar;

    /**
     * MATCH_PARENT params used at the start of each setData to reset the cover so it fills the
     * tile again.
     */
    protected FrameLayout.LayoutParams fullLayoutParams;

    protected FrameLayout.LayoutParams lockLayoutParams;

    /**
     * URL last sent to the image loader, shared by setImageIfChanged and setData so an unchanged
     * URL is not fetched again; a null on either side always counts as a change.
     */
    protected String currentImageUrl = "";

    /**
     * Per-cell cache of the tile height; -1, or any value of 0 or less, means it has not been
     * computed yet.
     */
    protected int cachedFrameHeight = -1;

    /**
     * Per-cell cache of the tile width, with the same rule as cachedFrameHeight.
     */
    protected int cachedFrameWidth = -1;

    /**
     * When true, bindPreview draws channels with their logo on white instead of a poster.
     */
    private boolean subscriptionPage = false;

    public ContentCell(@NonNull Context context) {
        super(context);
    }

    /**
     * Tile size shared by every cell; once the first computeCachedSize call sets it, it is
     * returned as is whatever later calls pass, so later changes to aspectWidth, aspectHeight or
     * screen size no longer alter it.
     */
    private static Point cachedSize = null;

    /**
     * Calculate image size by device type, based on ratio width x height.
     * Tablets use half of the passed height.
     */
    public static Point computeCachedSize(int screenHeight, boolean isTablet, int aspectWidth, int aspectHeight) {

        if (cachedSize != null) {
            return cachedSize;
        } else if (isTablet) {

            // Tablets fit the tile into half of the passed height and scale the width to keep the
            // ratio.
            int height = screenHeight / 2;

            if (height > aspectHeight) {

                cachedSize = new Point(aspectWidth, aspectHeight);
            }

            // Multiplying before dividing keeps integer precision; with 180 and 270 and a height
            // of 1000 this gives 180000 / 270 = 666, so the Point is 666 x 1000.
            int modifiedWidth = aspectWidth * height / aspectHeight;

            cachedSize = new Point(modifiedWidth, height);

        } else {

            // Phones use the passed ratio dimensions directly as the tile size.
            cachedSize = new Point(aspectWidth, aspectHeight);
        }

        return cachedSize;
    }

    /**
     * Same result and same shared cache as computeCachedSize.
     */
    public static Point computeCellSize(int screenHeight, boolean isTablet, int aspectWidth, int aspectHeight) {
        return computeCachedSize(screenHeight, isTablet, aspectWidth, aspectHeight);
    }

    /**
     * Same result and same shared cache as computeCachedSize.
     */
    public static Point calculateCellSize(int screenHeight, boolean isTablet, int aspectWidth, int aspectHeight) {
        return computeCachedSize(screenHeight, isTablet, aspectWidth, aspectHeight);
    }

    /**
     * Check passed content model and detect url for image depends on status of model
     *
     * @param contentModel ContentModel to update
     */
    private String resolveImageUrl(ContentModel contentModel) {

        String imageUrl;

        // Square size for logos: half the frame height, e.g. 600 gives 300.
        int tvProgramSize = (int) (getFrameHeight() * 0.5);

        switch (contentModel.getContentType()) {

            // Channels and programs show their logo as a square cover with an overlay of the same
            // height, and their schedule line is refreshed here too.
            case KChannel:
            case KProgram:

                imageUrl = contentModel.getLogoUrl();

                applyImageSizes(tvProgramSize, tvProgramSize);

                updateProgramLabel(contentModel);

                break;

            default:

                // Logo items use posterVm in the same square as channels.
                if (contentModel.isLogoItem()) {

                    /* Show the small logo image */

                    imageUrl = contentModel.posterVm;

                    applyImageSizes(tvProgramSize, tvProgramSize);


                } else {

                    imageUrl = contentModel.posterVb;

                    // Posters fill the frame height with a 90dp overlay, or on 7-inch tablets an
                    // overlay of 40% of the frame, e.g. 600 gives 240.
                    int detailSize = dpToPx(90);

                    if (isTablet() && is7inchTablet()) {

                        detailSize = (int) (getFrameHeight() * 0.4);
                    }

                    applyImageSizes(getFrameHeight(), detailSize);
                }

        }

        return imageUrl;
    }

    /**
     * Loads url into imageView only when it differs from currentImageUrl, clearing coverImage
     * first so the old picture is not shown while the new one loads.
     */
    private void setImageIfChanged(String url, ImageView imageView) {

        /* Avoid spam of images request - check first */

        if (currentImageUrl == null || url == null || !currentImageUrl.equals(url)) {

            currentImageUrl = url;

            /* Show empty image */

            coverImage.setImageResource(android.R.color.transparent);

            ImageLoader.loadImage(currentImageUrl, imageView);
        }
    }

    /**
     * Re-checks the bound JSON: download items only get their status updated, icon, logo and
     * recording items need nothing, and channels and live programs get a currentProgram that has
     * not ended; the rest finish with updateSubscriptionState unless the channel object is
     * missing.
     */
    @Override
    public void refresh() {

        JSONObject data = getData();

        if (data == null) {

            return;
        }

        ContentModel model = new ContentModel();

        model.content = data;

        /* Handle download here */

        if (model.isDownload()) {

            updateDownloadStatus(data);

            return;

        } else if (model.isIconItem() || model.isLogoItem()) {

            return;
        }
        /* Check if record */
        else if (model.isRecording()) {

            /* Don't need anything */

            return;
        }

        ContentModel currentProgramModel = new ContentModel();

        /*

        Update content model
        Channels and live programs need a valid current program

         */

        boolean isLiveProgram = model.isProgram() && model.isLive();

        if (model.isChannel() || isLiveProgram) {

            // Taken once so every end date below is compared with the same moment.
            Date now = new Date();

            // Program data lives on the channel object; without one nothing is updated and
            // updateSubscriptionState is skipped.
            JSONObject rootProgramData = model.getChannel();

            if (rootProgramData == null) {

                return;
            }

            JSONObject currentProgramData = rootProgramData.optJSONObject("currentProgram");

            currentProgramModel.content = currentProgramData;

            // A live program replaces whatever currentProgram the channel held, so its own end
            // date is the one checked below.
            if (isLiveProgram) {

                /* A live program is its own current program */

                JsonUtils.putObject(rootProgramData, "currentProgram", model.content);

                currentProgramData = model.content;

                currentProgramModel.content = currentProgramData;
            }

            // A current program without an end date is kept as valid; only one whose end date has
            // passed starts the search below.
            if (currentProgramData != null) {

                /* Check its still valid */

                Date currentEndDate = currentProgramModel.getEndDate();

                /* Program might expires - so need to find next one */

                if (currentEndDate != null && currentEndDate.before(now)) {

                    // The first programs entry that ends after now becomes currentProgram; e.g. at
                    // 10:30 with entries ending 10:00, 11:00 and 12:00 the 11:00 entry is written,
                    // and if none qualifies the backend is asked instead.
                    boolean foundValidProgram = false;

                    /* Try to get current program form arrays */

                    JSONArray programsArray = model.getPrograms();

                    if (programsArray != null && programsArray.length() > 0) {

                        int arraySize = programsArray.length();

                        for (int arrayIndex = 0; arrayIndex < arraySize; arrayIndex++) {

                            currentProgramData = programsArray.optJSONObject(arrayIndex);

                            currentProgramModel.content = currentProgramData;

                            Date endTime = currentProgramModel.getEndDate();

                            if (endTime != null && endTime.after(now)) {

                                JsonUtils.putObject(rootProgramData, "currentProgram", currentProgramData);

                                foundValidProgram = true;

                                break;
                            }
                        }
                    }

                    /* If arrays don't contains correct current program */

                    if (!foundValidProgram) {

                        /* Need to fetch valid current program */

                        fetchCurrentPrograms(rootProgramData);

                    }
                }
            }
            /* We don't have current program */
            else {
                /* Need to fetch valid current program */

                fetchCurrentPrograms(rootProgramData);
            }
        }

        /* Update subscription status */

        updateSubscriptionState();
    }

    /**
     * Apply passed ContentModel to the cell view
     *
     * @param model   ContentModel to visualise
     * @param padding Additional padding
     * @return Image url to load
     */
    public String layoutForModel(ContentModel model, int padding) {

        // Width follows the static aspect ratio, e.g. 180:270 is about 0.667.
        float ratio = aspectWidth / (float) aspectHeight;

        /*

        Adjust height depends on tab bar

        */

        int tabBarHeight = 0;

        // A visible tab bar takes its height out of the space shared by the two rows.
        if (Theme.tabBarVisible) {

            tabBarHeight = dpToPx(TabBar.TAB_BAR_HEIGHT);
        }

        /* Divide per 2 lines */

        int height = (int) (getScreenHeight(false) * 0.9 - padding - tabBarHeight) / 2;

        // Example: screen height 2000, padding 0 and no tab bar give (1800) / 2 = 900 high, 900 *
        // 0.667 = 600 wide and an overlay of 270.
        int width = (int) (height * ratio);

        /* Adjust pading */

        int blockSize = (int) (height * 0.3);

        setImageSizes(height, blockSize);

        // The URL is only returned; loading it is left to the caller.
        String imageUrl = model.posterVb;

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(width, height);

        cellContainer.setLayoutParams(frameParams);

        ViewGroup.MarginLayoutParams linearParams;

        // Layout params must match the parent's type, so a LinearLayout parent gets LinearLayout
        // params and any other parent FrameLayout params; both leave a 15dp gap on the right and
        // below.
        if (getParent() instanceof LinearLayout) {

            linearParams = new LinearLayout.LayoutParams(width, height);

        } else {

            linearParams = new FrameLayout.LayoutParams(width, height);
        }

        linearParams.setMargins(0, 0, dpToPx(15), dpToPx(15));

        setLayoutParams(linearParams);

        return imageUrl;
    }

    /* Need to get Current Program data from current model */

    protected void fetchCurrentPrograms(JSONObject originalModel) {

        // Asks the backend for the current program of this one channel; the callback later writes
        // the answer into originalModel itself and passes that object to setData.
        JSONArray idsToRequest = new JSONArray();

        ContentModel model = new ContentModel();

        model.content = originalModel;

        String channelId = model.getContentId();

        idsToRequest.put(channelId);

        /* Make request to the server */

        BackendProxy.getInstance().searchService.requestCurrentPrograms(idsToRequest, new CurrentProgramCallback(this, originalModel));
    }

    /**
     * Whether the cell is shown on a subscription page
     */
    public boolean isSubscriptionPage() {

        return subscriptionPage;
    }

    /* Update progress bar and status label */

    protected void updateSubscriptionState() {

        // Posted to the UI thread, so getData is read when the runnable runs, not when it is
        // posted.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                /* Create workable model */

                ContentModel model = new ContentModel();

                model.content = getData();

                if (model.isRecording()) {

                    /* Make sure we don't override dictionary for record */

                    return;
                }

                // Free store items are shown as subscribed, taking the rent period of a matching
                // purchase when the subscription manager holds one.
                if (model.isStoreItem() && model.isFree()) {

                    if (!model.isSubscribed()) {

                        JsonUtils.putString(model.content, "issubscribed", "1");
                    }

                    /* Take rent period from the session data when available */

                    JSONObject contentDictionary = BackendProxy.getInstance().subscriptionManager.getPurchase(model.getContentId());

                    if (contentDictionary != null && contentDictionary.has("rentperiod")) {

                        int rentPeriod = contentDictionary.optInt("rentperiod");

                        JsonUtils.putInt(model.content, "rentperiod", rentPeriod);
                    }
                }

                if (!BackendProxy.isGuest()) {

                    // For signed-in users, a package item that is unsubscribed or has rent period
                    // "0" is marked subscribed with a fixed rent period.
                    if (model.isPackageItem()) {

                        if (!model.isSubscribed() || (model.getRentPeriod() != null && model.getRentPeriod().equals("0"))) {

                            JsonUtils.putString(model.content, "issubscribed", "1");

                            /* 2592000 seconds = 30 days */

                            JsonUtils.putInt(model.content, "rentperiod", 2592000);

                        }
                    }
                }

                if (model.isPremium()) {

                    model.isSubscribed();
                }

                try {

                    // Progress is only pushed while the bar is showing; a hidden bar stays hidden.
                    if (!progressBar.isHidden()) {

                        progressBar.setProgress(model.getProgress());

                    }

                    subtitleLabel.setText(model.getSubtitle());

                    // Live items also get their schedule line refreshed.
                    if (model.isLive()) {

                        updateProgramLabel(model);
                    }

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the item's download state in statusLabel in place of the subtitle and drives the
     * progress bar from the DownloadManager entry found through the item's id.
     */
    protected void updateDownloadStatus(JSONObject currentModel) {

        if (currentModel == null) {
            return;
        }

        String contentId = currentModel.optString("id");
        String downloadId = DownloadManager.getInstance().getDownloadId(contentId);

        statusLabel.show();

        if (!subtitleLabel.isHidden()) {

            subtitleLabel.hide();
        }

        DownloadManager.DownloadEntry entry = DownloadManager.getInstance().getEntry(downloadId);

        // With no entry the status line stays shown with whatever text it had, and the bar is
        // untouched.
        if (entry == null) {
            return;
        }

        // The entry's percentage becomes a fraction, e.g. 45 gives 0.45 and 100 gives 1.0.
        float downloadProgress = ((float) entry.getProgress()) / 100.0f;

        AbstractDownloader.DownloadState state = entry.getState();

        entry.getStatus();

        // Only an ongoing download below 100% reads as downloading; otherwise paused and failed
        // come first, then the purchased, rented and subscribed flags, then completed, and with
        // none of these the line is emptied and hidden.
        if (downloadProgress >= 0 && downloadProgress < 1 && state == AbstractDownloader.DownloadState.ONGOING) {

            statusLabel.setText(localize("downloading_small"));

            statusLabel.setTextColor(Theme.Colors.highlight);

        } else {

            if (state == AbstractDownloader.DownloadState.PAUSED) {

                statusLabel.setTextColor(Theme.Colors.error);

                statusLabel.setText(localize("paused"));

            } else if (state == AbstractDownloader.DownloadState.ERROR) {

                statusLabel.setTextColor(Theme.Colors.error);

                statusLabel.setText(localize("failed"));

            } else {

                statusLabel.setTextColor(Color.WHITE);

                if (currentModel.has("isPurchased") && currentModel.optBoolean("isPurchased")) {

                    statusLabel.setText(localize("purchased_small"));

                } else if (currentModel.has("isRented") && currentModel.optBoolean("isRented")) {

                    statusLabel.setText(localize("rented"));

                } else if (currentModel.has("isMonthlySubscribed") && currentModel.optBoolean("isMonthlySubscribed")) {

                    statusLabel.setText(localize("subscribed"));

                } else if (state == AbstractDownloader.DownloadState.COMPLETED) {

                    statusLabel.setText(localize("downloaded_small"));

                    statusLabel.show();

                } else {

                    statusLabel.setText("");

                    statusLabel.hide();
                }
            }

            // A finished download (1.0) hides the bar here, in the branch that is not ongoing.
            if (downloadProgress == 1) {

                progressBar.hide();
            }
        }

        /*
        Show progressbar only for progress > 0
        But hide progress for 100
         */

        if (downloadProgress > 0 && downloadProgress < 1) {

            // E.g. 0.45 sets and shows the bar, while 0 leaves it as it was.
            progressBar.setProgress(downloadProgress);

            progressBar.show();
        }
    }

    /**
     * Set height of the cover image and of the bottom overlay
     */
    public void setImageSizes(int coverHeight, int detailsHeight) {

        // Both views span the full cell width.
        FrameLayout.LayoutParams coverParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, coverHeight);

        coverImage.setLayoutParams(coverParams);

        FrameLayout.LayoutParams detailsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, detailsHeight);

        // Bottom gravity pins the overlay so a shorter overlay covers only the lower part of the
        // cover.
        detailsParams.gravity = Gravity.BOTTOM;

        bottomOverlay.setLayoutParams(detailsParams);
    }

    /**
     * Same as setImageSizes; resolveImageUrl calls it under this name.
     */
    public void applyImageSizes(int coverHeight, int detailsHeight) {

        setImageSizes(coverHeight, detailsHeight);
    }


    /**
     * Quickly show this ContentModel without refreshing its programs
     *
     * @param data               ContentModel data to draw
     * @param additionalMargears Adjust height
     */
    public void bindPreview(final JSONObject data, int additionalMargears) {

        String imageUrl;

        // Calls UIComponent.setData directly, skipping this class's setData override and its image
        // and download handling.
        super.setData(data);

        ContentModel model = ContentModel.newInstance();

        model.content = data;

        /* Special render for downloaded item */

        if (model.isDownload()) {

            // Downloads stop here: only the bar is shown, with no change to size, image or text.
            progressBar.show();

            return;
        }

        /* Apply correct size */

        layoutForModel(model, additionalMargears);

        /* Channels on a subscription page show their logo */

        if (subscriptionPage && model.isChannel()) {

            imageUrl = model.getLogo();

            lockIcon.setVisibility(View.VISIBLE);

            coverImage.setVisibility(View.GONE);

            setImageIfChanged(imageUrl, lockIcon);

            cellContainer.setBackgroundColor(Color.WHITE);

        } else {

            model.resolveImages();

            imageUrl = model.posterVb;

            coverImage.setVisibility(View.VISIBLE);

            lockIcon.setVisibility(View.GONE);

            setImageIfChanged(imageUrl, coverImage);

            cellContainer.setBackgroundColor(Color.BLACK);
        }

        float downloadProgress = model.getProgress();

        String title = model.getTitle();

        // The subtitle is always the localized included_in_pack text, not the item's own subtitle.
        String info = localize("included_in_pack");

        titleView.setText(title);

        subtitleLabel.setText(info);

        statusLabel.hide();

        progressBar.hide();

        // A negative progress means there is none, so the bar is removed from the layout; 0 or
        // more shows it with that value.
        if (downloadProgress < 0) {

            progressBar.setVisibility(View.GONE);

        } else {

            progressBar.setVisibility(View.VISIBLE);

            progressBar.setProgress(downloadProgress);
        }
    }

    /**
     * Writes the item's schedule into statusLabel: a recording uses its own start and end, in the
     * live colour while the recorder reports RECORDING; otherwise a currentProgram that has
     * starttime and endtime gives the schedule, in the live colour when that program is live.
     */
    protected void updateProgramLabel(ContentModel model) {

        isArabic();

        ContentModel rootModel = new ContentModel();
        rootModel.content = model.content;

        JSONObject currentProgramData = model.getCurrentProgram();

        ContentModel currentProgramModel = ContentModel.newInstance();
        currentProgramModel.content = currentProgramData;

        if (rootModel.isRecording()) {

            /* This is recording!
             *
             * Print simple record label
             *
             * */

            JSONObject recordingModel = rootModel.getRecording();

            // Recording times are parsed with DateUtils.parseCompact, and describeSchedule gets
            // true here but false for programs.
            Date startTime = DateUtils.parseCompact(rootModel.getRecordingStart());
            Date endTime = DateUtils.parseCompact(rootModel.getRecordingEnd());

            String dateString = DateUtils.describeSchedule(startTime, endTime, true);

            String programId = recordingModel.optString("programId");
            String recSchedule = recordingModel.optString("beginTime");
            String recEndtime = recordingModel.optString("endTime");

            RecorderManager recorderManager = BackendProxy.getInstance().recorderManager;

            // The recorder status is looked up by program id and the recording's begin and end
            // times, at the current moment.
            RecorderManager.RecorderStatus status =
                    recorderManager.getRecordingStatus(programId, recSchedule, recEndtime, new Date());

            if (status == RecorderManager.RecorderStatus.RECORDING) {

                statusLabel.setTextColor(Theme.Colors.live);
            } else {
                statusLabel.setTextColor(Color.WHITE);
            }

            statusLabel.setText(dateString);

        } else if (currentProgramData != null && currentProgramData.has("starttime") && currentProgramData.has("endtime")) {

            String dateString;

            Date startTime = currentProgramModel.getStartDate();
            Date endTime = currentProgramModel.getEndDate();

            dateString = DateUtils.describeSchedule(startTime, endTime, false);

            if (currentProgramModel.isLive()) {

                /* Show red color for current program */

                statusLabel.setTextColor(Theme.Colors.live);

            } else {

                statusLabel.setTextColor(Color.WHITE);
            }

            statusLabel.setText(dateString);

        } else {

            /* We don't have valid current prgoram */

            return;
        }

        // Reached only when one of the two branches wrote a schedule; with no current program the
        // label keeps its previous text and visibility.
        statusLabel.show();
    }

    /**
     * Tile height computed once per cell: 90% of the screen height minus header and footer is
     * passed to computeCachedSize with dp-scaled aspect sizes, and the y of the result is kept;
     * since that Point is static, every cell gets the same frame size, and a result of 0 or less
     * is recomputed on the next call.
     */
    @Override
    public int getFrameHeight() {

        if (cachedFrameHeight > 0) {

            return cachedFrameHeight;
        }

        // Header and footer heights are dp values, summed first and converted once.
        int fakeSystemBarHeight = (Theme.headerHeight + Theme.footerHeight);

        int systemBarHeight = dpToPx(fakeSystemBarHeight);

        int smallHeight = (int) (getScreenHeight(false) * 0.9) - systemBarHeight;

        Point defaultSize = computeCachedSize(
                smallHeight,
                isTablet(),
                dpToPx(aspectWidth),
                dpToPx(aspectHeight)
        );

        cachedFrameHeight = defaultSize.y;

        return cachedFrameHeight;
    }

    /**
     * Same computation as getFrameHeight but keeps the x of the shared Point, so width and height
     * always come from one size.
     */
    @Override
    public int getFrameWidth() {

        if (cachedFrameWidth > 0) {

            return cachedFrameWidth;
        }

        int fakeSystemBarHeight = (Theme.headerHeight + Theme.footerHeight);

        int systemBarHeight = dpToPx(fakeSystemBarHeight);

        int smallHeight = (int) (getScreenHeight(false) * 0.9) - systemBarHeight;

        Point defaultSize = computeCachedSize(
                smallHeight,
                isTablet(),
                dpToPx(aspectWidth),
                dpToPx(aspectHeight)
        );

        cachedFrameWidth = defaultSize.x;

        return cachedFrameWidth;
    }

    @Override
    protected void init(Context context) {

        // setupCell runs after the parent init, so the views exist before any setData call.
        super.init(context);

        setupCell(context);
    }


    /**
     * Full draw of one item: it chooses the tile layout and image target by item kind, loads the
     * image only when the URL changed, fills the title and subtitle, and sets the progress bar,
     * taking download progress from the DownloadManager.
     */
    @Override
    public void setData(JSONObject data) {

        super.setData(data);

        // A null item is stored but nothing is redrawn, so the old content stays visible.
        if (data == null) {

            return;
        }

        ContentModel model = ContentModel.newInstance();

        model.content = data;

        if (model.isDownload()) {

            progressBar.setColors(Theme.Colors.highlight, Color.BLACK);

        } else {

            progressBar.resetColors();
        }

        /* Hide status by default */

        statusLabel.hide();

        /* Reset size for image */

        coverImage.setLayoutParams(fullLayoutParams);

        try {

            model.resolveImages();

            String imageUrl;

            ImageView targetImageView;

            // The padding is twice the header height in dp, and the returned URL is posterVb.
            if (data.has("isSimilar")) {

                /* Similar items use their own layout */

                imageUrl = layoutForModel(model, dpToPx(Theme.headerHeight * 2));

                targetImageView = coverImage;
                targetImageView.setVisibility(View.VISIBLE);

                lockIcon.setVisibility(View.GONE);

            } else {

                ContentModel.ContentType type = model.getContentType();

                // Channels and programs refresh their schedule line here; for channels
                // resolveImageUrl refreshes it again.
                if (type == ContentModel.ContentType.KChannel || type == ContentModel.ContentType.KProgram) {

                    updateProgramLabel(model);
                }

                if (type == ContentModel.ContentType.KChannel) {

                    /* Channels show their logo */

                    imageUrl = resolveImageUrl(model);

                    // The logo goes into lockIcon on a white background, and the cover is hidden.
                    targetImageView = lockIcon;
                    coverImage.setVisibility(View.GONE);
                    lockIcon.setVisibility(View.VISIBLE);
                    cellContainer.setBackgroundColor(Color.WHITE);

                } else {

                    imageUrl = model.posterVb;

                    coverImage.setVisibility(View.VISIBLE);
                    lockIcon.setVisibility(View.GONE);
                    cellContainer.setBackgroundColor(Color.BLACK);

                    targetImageView = coverImage;
                }
            }

            // A download's own image field, when present, replaces any URL chosen above.
            if (model.isDownload() && model.content.has("image")) {

                imageUrl = model.content.optString("image");
            }

            /* Avoid spam of images request - check first */

            if (currentImageUrl == null || imageUrl == null || !currentImageUrl.equals(imageUrl)) {

                currentImageUrl = imageUrl;

                Uri thumbUri = AppUtils.toUri(imageUrl);

                // Logo and icon items always draw into the cover as a square of the frame width;
                // icons allow two title lines and load the full URI, logos allow one line and load
                // the image scaled to the frame width.
                if (model.isLogoItem() || model.isIconItem()) {

                    lockIcon.setVisibility(View.GONE);

                    coverImage.setVisibility(View.VISIBLE);

                    if (model.isIconItem()) {

                        titleView.setMaxLines(2);

                        ImageLoader.loadUri(thumbUri, coverImage);

                    } else {

                        titleView.setMaxLines(1);

                        ImageLoader.loadScaled(thumbUri, coverImage, getFrameWidth());
                    }

                    // A copy is resized, so fullLayoutParams keeps the full size for later items.
                    ViewGroup.LayoutParams resizeParams = new FrameLayout.LayoutParams(fullLayoutParams);

                    resizeParams.height = getFrameWidth();

                    resizeParams.width = getFrameWidth();

                    coverImage.setLayoutParams(resizeParams);

                } else {

                    // Other items load the URL into the view chosen above.
                    ImageLoader.loadImage(currentImageUrl, targetImageView);
                }
            }

            /* Update attached model */

            model.content = data;

            // Progress is read after model.content is reset to data; for downloads it is replaced
            // below by the DownloadManager value.
            float progress = model.getProgress();

            String title = model.getTitle();

            String details = model.getSubtitle();

            titleView.setText(title);

            subtitleLabel.setText("");

            // The subtitle is shown only when it differs from the title; a null title leaves it
            // empty.
            if (title != null && !title.equals(details)) {

                subtitleLabel.setText(details);
            }

            if (model.isDownload()) {

                progressBar.setColors(Theme.Colors.highlight, Color.BLACK);

                /* Progress comes from the download manager */

                String contentId = data.optString("id");

                String downloadId = DownloadManager.getInstance().getDownloadId(contentId);

                progress = DownloadManager.getInstance().getProgress(downloadId);

                updateDownloadStatus(data);

            } else {

                progressBar.resetColors();
            }

            // Negative progress removes the bar; otherwise it is made visible unless a download
            // has reached 1, in which case it keeps the state updateDownloadStatus left it in.
            if (progress < 0) {

                progressBar.setVisibility(View.GONE);

            } else {

                if (!model.isDownload() || progress < 1) {

                    progressBar.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(progress);
            }

        } catch (JSONException ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Marks the cell as shown on a subscription page
     */
    public void setIsSubscriptionPage(boolean state) {

        subscriptionPage = state;
    }


    /**
     * Builds the tile's view tree once, sized from getFrameWidth and getFrameHeight; on 7-inch
     * tablets the gaps, margins and title font are smaller.
     */
    protected void setupCell(Context context) {

        cellContainer = new FrameLayout(context);
        coverImage = new ImageView(context);
        lockIcon = new ImageView(context);
        titleView = new TextView(context);
        detailLabel = new FormLabel(context);
        subtitleLabel = new FormLabel(context);
        progressBar = new ProgressView(context);
        statusLabel = new FormLabel(context);
        bottomOverlay = new FrameLayout(context);
        titleContainer = new LinearLayout(context);
        infoContainer = new LinearLayout(context);

        titleContainer.setOrientation(LinearLayout.VERTICAL);
        infoContainer.setOrientation(LinearLayout.VERTICAL);

        // Gap in dp between tiles, also added to the tile height: 15, or 7 on 7-inch tablets.
        int dpi = 15;

        if (isTablet() && is7inchTablet()) {

            dpi = 7;
        }

        int frameWidth = getFrameWidth();

        int frameHeight = getFrameHeight();

        // The cell is taller than its container by the gap, leaving space below the image frame.
        int fullHeight = frameHeight + dpToPx(dpi) /* Add padding */;

        boolean isArabic = isArabic();

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(frameWidth, frameHeight);

        cellContainer.setLayoutParams(frameLayoutParams);

        fullLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        // The 60dp logo view is centred and raised by a 30dp bottom margin.
        lockLayoutParams = new FrameLayout.LayoutParams(dpToPx(60), dpToPx(60));

        lockLayoutParams.bottomMargin = dpToPx(30);

        lockLayoutParams.gravity = Gravity.CENTER;

        lockIcon.setLayoutParams(lockLayoutParams);

        coverImage.setLayoutParams(fullLayoutParams);

        coverImage.setScaleType(ImageView.ScaleType.FIT_XY);

        int detailsHeight = dpToPx(90);

        FrameLayout.LayoutParams detailsLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, detailsHeight);

        detailsLayoutParams.gravity = Gravity.BOTTOM;

        bottomOverlay.setLayoutParams(detailsLayoutParams);

        bottomOverlay.setBackgroundColor(0xee000000);

        bottomOverlay.setAlpha(0.8f);

        // The progress bar runs 3dp high across the top edge of the overlay.
        FrameLayout.LayoutParams progressLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(3));

        progressLayoutParams.gravity = Gravity.TOP;

        progressBar.setLayoutParams(progressLayoutParams);

        FrameLayout.LayoutParams titleLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        int sideMargin = dpToPx(10);

        int topMargin = dpToPx(15);

        // 7-inch tablets use 5dp top and side margins instead of 15dp and 10dp.
        if (isTablet() && is7inchTablet()) {

            topMargin = dpToPx(5);

            sideMargin = dpToPx(5);
        }

        titleLayoutParams.setMargins(sideMargin, topMargin, dpToPx(10), 0);

        titleContainer.setLayoutParams(titleLayoutParams);

        // Gravity follows text direction.
        labelLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        // Right-to-left text (isArabic) aligns the labels, the info block and the cell gap to the
        // right.
        if (isArabic) {

            labelLayoutParams.gravity = Gravity.RIGHT;

        } else {

            labelLayoutParams.gravity = Gravity.LEFT;
        }

        titleView.setMaxLines(1);

        titleView.setEllipsize(TextUtils.TruncateAt.END);

        titleView.setLayoutParams(labelLayoutParams);

        detailLabel.setLayoutParams(labelLayoutParams);

        statusLabel.setLayoutParams(labelLayoutParams);

        statusLabel.getLabel().setMaxLines(1);

        statusLabel.getLabel().setSingleLine(true);

        statusLabel.getLabel().setEllipsize(TextUtils.TruncateAt.END);

        subtitleLabel.setLayoutParams(labelLayoutParams);

        // The info block is 20dp narrower than the tile, leaving room for its side margins.
        FrameLayout.LayoutParams infoLayoutParams = new FrameLayout.LayoutParams(frameWidth - dpToPx(20), LinearLayout.LayoutParams.WRAP_CONTENT);

        if (isArabic) {

            infoLayoutParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        } else {

            infoLayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        }

        infoLayoutParams.setMargins(sideMargin, 0, dpToPx(10), dpToPx(10));

        infoContainer.setLayoutParams(infoLayoutParams);

        cellContainer.setBackgroundColor(Color.BLACK);

        // The cell itself is frameWidth by fullHeight, with the gap on its right, or on its left
        // for right-to-left text.
        FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(frameWidth, fullHeight);

        if (isArabic) {

            linearParams.gravity = Gravity.RIGHT;

            linearParams.setMargins(dpToPx(dpi), 0, 0, 0);

        } else {

            linearParams.gravity = Gravity.LEFT;

            linearParams.setMargins(0, 0, dpToPx(dpi), 0);
        }

        setLayoutParams(linearParams);

        titleContainer.addView(titleView);
        titleContainer.addView(detailLabel);

        infoContainer.addView(subtitleLabel);
        infoContainer.addView(statusLabel);

        bottomOverlay.addView(progressBar);
        bottomOverlay.addView(titleContainer);
        bottomOverlay.addView(infoContainer);

        // Child order sets the drawing order: cover, then lockIcon, then the overlay on top of
        // both.
        addView(cellContainer);
        cellContainer.addView(coverImage);
        cellContainer.addView(lockIcon);
        cellContainer.addView(bottomOverlay);

        int fontSize = 16;

        // The title uses size 16 and the labels 12; on 7-inch tablets the title is applied again
        // at 14.
        applyFont(titleView, 3, fontSize, Color.WHITE);

        applyFont(detailLabel.getLabel(), 3, 12, Color.WHITE);

        applyFont(subtitleLabel.getLabel(), 3, 12, Color.WHITE);

        applyFont(statusLabel.getLabel(), 3, 12, Color.WHITE);

        if (isTablet() && is7inchTablet()) {

            applyFont(titleView, 3, 14, Color.WHITE);

            applyFont(detailLabel.getLabel(), 3, 12, Color.WHITE);

            applyFont(subtitleLabel.getLabel(), 3, 12, Color.WHITE);
        }

        // The logo view starts hidden; setData shows it for channels, and bindPreview does so only
        // on a subscription page.
        lockIcon.setVisibility(View.GONE);
    }
}

/*
 * Shows one channel's program guide over the player: a logo, a title, a close button, a program
 * list and a button that jumps to the on-air program. init builds the children and creates one
 * PlayerGuideService inside a ServiceEntry; the service's delegate callbacks post onto the UI
 * thread to show, page or hide the list. setData reads a channel's JSON, fills the logo and title,
 * points the service at that channel id and reloads it. When the list refreshes, ProgramListView
 * finds the program now on air, pads the start if needed and scrolls it to the middle, while its
 * scroll listener switches the button label between "playing_now" and "go_to_live".
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.backend.services.epg.PlayerGuideService;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.universe.ContentCell;
import ae.quavivik.elifeon.components.universe.ContentListComponent;
import ae.quavivik.elifeon.components.universe.ServiceEntry;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.views.contentdetails.ContentDetailsScreen;

import app.callbacks.ActionListener;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.phone.elife.R;

import config.Theme;

import app.api.ImageLoader;

import util.JsonUtils;

import widgets.RemoteImageView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChannelGuideOverlay extends UIComponent {

    protected RemoteImageView logoImage;
    protected FormLabel titleLabel;
    protected IconButton closeButton;
    protected ProgramListView programList;
    protected ETSimpleButton playingNowButton;
    /**
     * Entry the program list is bound to. It is created once in init and reused for every channel;
     * setData only swaps the service's channel id and reloads.
     */
    protected ServiceEntry guideSource;

    public ChannelGuideOverlay(@NonNull Context context) {
        super(context);
    }

    /**
     * Places the logo top-left, the title top-centre and the close button top-right, all 15dp from
     * the top. It centres the list and puts the button below the middle. It dereferences every
     * child, so it may only run after init has created them all.
     */
    protected void layoutChildren() {
        int logoSize = dpToPx(50);
        int closeButtonSize = dpToPx(50);
        int closeIconSize = dpToPx(20);
        int marginTop = dpToPx(15);

        FrameLayout.LayoutParams logoLp = new FrameLayout.LayoutParams(logoSize, logoSize);
        logoLp.gravity = Gravity.TOP | Gravity.START;
        logoLp.topMargin = marginTop;
        logoImage.setLayoutParams(logoLp);

        FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        titleLp.topMargin = marginTop;
        titleLabel.setLayoutParams(titleLp);

        FrameLayout.LayoutParams closeLp = new FrameLayout.LayoutParams(closeButtonSize, closeButtonSize);
        closeLp.gravity = Gravity.TOP | Gravity.END;
        closeLp.topMargin = marginTop;
        closeButton.setLayoutParams(closeLp);
        closeButton.setIconLayout(closeIconSize, closeIconSize, Gravity.CENTER);

        FrameLayout.LayoutParams listLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        listLp.gravity = Gravity.CENTER;
        programList.setLayoutParams(listLp);

        FrameLayout.LayoutParams buttonLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        buttonLp.gravity = Gravity.CENTER_HORIZONTAL;
        // Half of getScreenHeight(false) plus 82dp plus 15dp, so the button sits 97dp below that
        // midpoint, under the vertically centred list.
        buttonLp.topMargin = (getScreenHeight(false) / 2) + dpToPx(82) + dpToPx(15);
        playingNowButton.setLayoutParams(buttonLp);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        logoImage = new RemoteImageView(context);
        addView(logoImage);

        titleLabel = new FormLabel(context);
        addView(titleLabel);

        closeButton = new IconButton(context);
        closeButton.setIcon(R.drawable.search_clear, 0);
        closeButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent view) {
                // Closing only detaches the overlay from its parent; the service and list are left
                // as they are.
                ChannelGuideOverlay.this.removeFromParent();
            }
        });
        addView(closeButton);

        programList = new ProgramListView(context);
        programList.itemClickListener = new ContentListComponent.ItemClickListener() {
            @Override
            public void onItemClicked(ContentCell cell, JSONObject data) {
                // A clicked item first takes playback out of fullscreen, then stops and resets it;
                // the guide stays attached.
                PlaybackView.getInstance().exitFullscreen(true);
                PlaybackView.getInstance().stopAndReset();
            }
        };
        ServiceEntry entry = new ServiceEntry();
        this.guideSource = entry;
        entry.key = "";
        this.guideSource.displayName = "program_list_cell";
        this.guideSource.service = new PlayerGuideService();
        // Each callback posts its view work through runOnUiThread instead of touching views in the
        // callback itself.
        this.guideSource.service.delegate = new ActionListener() {
            @Override
            public void onPrimaryAction() {
                runOnUiThread(() -> showList());
            }

            @Override
            public void onSecondaryAction() {
                runOnUiThread(() -> secondaryAction());
            }

            @Override
            public void onCancel() {
                // Cancel hides both the list and the button; a later primary action shows only the
                // list again.
                runOnUiThread(() -> hideGuide());
            }

            private void hideGuide() {
                ChannelGuideOverlay.this.programList.hide();
                ChannelGuideOverlay.this.playingNowButton.hide();
            }

            private void showList() {
                ChannelGuideOverlay.this.programList.show();
                // The list is made visible before it receives the primary action.
                ChannelGuideOverlay.this.programList.onPrimaryAction();
            }

            private void secondaryAction() {
                ChannelGuideOverlay.this.programList.onSecondaryAction();
            }
        };
        addView(programList);

        playingNowButton = new ETSimpleButton(context);
        playingNowButton.setText(localize("playing_now"));
        playingNowButton.setTextColor(Theme.colors.textColor);
        playingNowButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent view) {
                // Tapping the button repeats the same list action that showList runs after the
                // service's primary action.
                ChannelGuideOverlay.this.programList.onPrimaryAction();
            }
        });
        // Stays gone until loadPrograms has filled and scrolled the list.
        playingNowButton.setVisibility(GONE);
        addView(playingNowButton);

        setBackgroundColor(Theme.colors.backgroundColor);
        // Runs last, once every child has been added.
        layoutChildren();
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if (data != null) {
            ContentModel model = new ContentModel();
            model.content = data;
            model.loadPosters();
            String channelId = model.getChannelId();
            String title = model.getDisplayTitle();
            String logoUrl = model.getLogoUrl();
            JSONObject currentProgram = model.getCurrentProgram();
            if (currentProgram != null && !currentProgram.optString("name").isEmpty()) {
                title = currentProgram.optString("name");
            }
            ImageLoader.load(logoUrl, logoImage);
            titleLabel.setText(title);
            ServiceEntry entry = this.guideSource;
            // The channel id is written only when the service is a PlayerGuideService; any other
            // service reloads with whatever id it already holds.
            if (entry.service instanceof PlayerGuideService) {
                String oldChannelId = ((PlayerGuideService) entry.service).mChannelID;
                ((PlayerGuideService) entry.service).mChannelID = channelId;
            }
            // The list is bound to the entry at page 0 before the service is told to reset and
            // reload.
            this.programList.setSource(entry, 0);
            this.guideSource.service.resetAndReload();
        }
    }

    /**
     * List of a channel's programs that keeps the on-air one centred. programs is the array handed
     * to the adapter: either the service's array or a copy with empty leading cells. Adapter
     * positions therefore match indices in programs, not in the service data.
     */
    public class ProgramListView extends ContentListComponent {
        /**
         * Scratch model reused on every scroll to run isNowOnAir on each visible program.
         */
        protected ContentModel currentModel;
        protected JSONArray programs;

        public ProgramListView(Context context) {
            super(context);
        }

        @Override
        protected void onItemTapped(View view) {
            if (!(view instanceof ContentCell)) {
                return;
            }
            JSONObject cellData = ((ContentCell) view).getData();
            if (cellData == null || cellData.length() == 0) {
                return;
            }
            ContentModel model = new ContentModel();
            model.content = cellData;
            String contentId = model.getContentIdString();
            UIComponent detailsScreen = PlaybackView.getInstance().contentDetailsView;
            if (detailsScreen != null && detailsScreen.getData() != null) {
                // contentId was already read from the tapped cell. The same model now switches to
                // the details screen's data, so the current program comes from what that screen
                // shows.
                model.content = detailsScreen.getData();
                JSONObject currentProgram = model.getCurrentProgram();
                // Tapping the program that is already playing just returns to the player
                if (contentId != null && !contentId.isEmpty() && currentProgram != null
                        && currentProgram.optString("id").equalsIgnoreCase(contentId)) {
                    PlaybackView.getInstance().resetLoadingIndicator();
                    requestPortrait();
                    return;
                }
            }
            super.onItemTapped(view);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            // The title row is hidden, and the recycler spans the full width and is centred
            // vertically.
            titleView.setVisibility(GONE);
            FrameLayout.LayoutParams recyclerLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            recyclerLp.gravity = Gravity.CENTER_VERTICAL;
            recyclerView.setLayoutParams(recyclerLp);
            currentModel = new ContentModel();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int firstVisible = layoutManager.findFirstVisibleItemPosition();
                    int lastVisible = layoutManager.findLastVisibleItemPosition();
                    JSONArray items = programs;
                    if (items == null) {
                        return;
                    }
                    int[] location = {0, 0};
                    int screenWidth = getScreenWidth(false);
                    int cellOuterHalfWidth = dpToPx(254) / 2;
                    int centerX = (screenWidth / 2) - cellOuterHalfWidth;
                    int cellOuterWidth = dpToPx(254);
                    int thresholdLeft = centerX - cellOuterHalfWidth;
                    int thresholdRight = centerX + cellOuterHalfWidth;
                    JSONArray itemList = items;
                    boolean visible = false;
                    boolean nowPlayingVisible = false;
                    // The scan runs only while both visible positions are inside programs, so a
                    // layout that still reflects a longer array is not read.
                    if (items != null && itemList.length() > 0 && firstVisible < itemList.length()
                            && lastVisible < itemList.length()) {
                        for (int i = firstVisible; i < lastVisible + 1; i++) {
                            JSONObject program = itemList.optJSONObject(i);
                            if (program != null && program.length() != 0) {
                                currentModel.content = program;
                                if (currentModel.isNowOnAir()) {
                                    View cellView = layoutManager.findViewByPosition(i);
                                    // When the on-air row is in range but its view is not found,
                                    // it still counts as shown and not off-centre, so the label
                                    // becomes "playing_now".
                                    if (cellView != null) {
                                        cellView.getLocationInWindow(location);
                                        nowPlayingVisible = true;
                                        if (location[0] < thresholdLeft) {
                                            visible = true;
                                        }
                                        if (location[0] > 0 && location[0] > thresholdRight) {
                                            visible = true;
                                        }
                                    }
                                    nowPlayingVisible = true;
                                    // Only the first on-air program in the visible range is
                                    // measured.
                                    break;
                                }
                            }
                        }
                    }
                    // Offer a jump back when the on-air program is away from the centre or not shown
                    String buttonText = (visible || !nowPlayingVisible) ? "go_to_live" : "playing_now";
                    playingNowButton.setText(localize(buttonText));
                }
            });
        }

        @Override
        protected void trackContentDetails(JSONObject data) {
            // Every tracked details payload carries the overlay's channel data under "rootData".
            JsonUtils.put(data, "rootData", ChannelGuideOverlay.this.getData());
            // On tablets, an existing details view leaves fullscreen and the playback view's
            // fullscreen flag is cleared before the base tracking runs.
            if (isTablet()) {
                PlaybackView playbackView = PlaybackView.getInstance();
                if (playbackView != null) {
                    ContentDetailsScreen detailsView = playbackView.contentDetailsView;
                    if (detailsView != null) {
                        detailsView.exitFullscreen();
                        playbackView.fullscreen = false;
                    }
                }
            }
            super.trackContentDetails(data);
        }

        @Override
        protected void updateView() {
            super.updateView();
            // After the base refresh, loadPrograms is posted to rebuild the list from the
            // service's current dataArray.
            runOnUiThread(() -> loadPrograms());
        }

        @Override
        public void setSource(ServiceEntry entry, int initialPage) {
            super.setSource(entry, initialPage);
        }

        /**
         * Hides the message view, then leaves the list untouched when there is no source or
         * service, or the service array is null or empty. targetIndex is the first on-air
         * position, or −1 if none. scrollOffset is the left inset that centres a 254dp cell.
         * pageCells rounds that inset in units of 284dp. At density 2 on a 2400px screen: offset =
         * (2400 − 508) / 2 = 946, and 946 / 568 ≈ 1.67, which rounds to 2.
         */
        private void loadPrograms() {
            messageView.setVisibility(GONE);
            if (this.sourceItem == null || this.sourceItem.service == null) {
                return;
            }
            JSONArray data = this.sourceItem.service.dataArray;
            if (data == null || data.length() <= 0) {
                return;
            }
            Date now = new Date();
            int count = data.length();
            int targetIndex = -1;
            ContentModel checker = new ContentModel();
            int i = 0;
            while (true) {
                if (i >= count) {
                    break;
                }
                JSONObject program = data.optJSONObject(i);
                if (program != null && program.length() != 0) {
                    checker.content = program;
                    if (checker.isNowOnAir()) {
                        targetIndex = i;
                        break;
                    }
                }
                i++;
            }
            int listWidth = getScreenWidth(false);
            int cellTotalWidth = dpToPx(254);
            int scrollOffset = (listWidth - cellTotalWidth) / 2;
            int pageCells = Math.round((scrollOffset * 1.0f) / dpToPx(284));
            JSONArray padded = new JSONArray();
            // Pad the start with empty cells so an early on-air program can still be centred
            if (targetIndex >= 0 && targetIndex < pageCells) {
                targetIndex += pageCells;
                for (int p = 0; p < pageCells; p++) {
                    padded.put(new JSONObject());
                }
                for (int j = 0; j < count; j++) {
                    padded.put(data.optJSONObject(j));
                }
                this.programs = padded;
            } else {
                this.programs = data;
            }
            // The adapter receives programs, so the positions the scroll listener reads line up
            // with the rows on screen.
            adapter.setData(this.programs);
            adapter.notifyDataSetChanged();
            layoutManager.scrollToPositionWithOffset(targetIndex, scrollOffset);
            // The button is shown after every non-empty load, whether or not an on-air program was
            // found.
            ChannelGuideOverlay.this.playingNowButton.setVisibility(VISIBLE);
        }
    }
}

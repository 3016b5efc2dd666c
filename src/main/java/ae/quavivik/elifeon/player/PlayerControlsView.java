/*
 * Player control bar: replay and play/pause on the left, a progress bar in the middle, and
 * fullscreen, a volume or CastSwipeView control and a live-TV badge on the right. A live tooltip
 * floats above the bar. layoutControls rebuilds every child's params from which controls are
 * currently hidden, so setControlsHidden, hideSeekControls, showLiveTv and restoreSeekControls
 * call it after changing visibility. setLiveLabel slides the tooltip along the progress track and
 * hands the same clamped position to the progress bar.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.TooltipView;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.multiRoom.DeviceRegistry;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import cast.controls.CastSwipeView;

import com.huawei.phone.elife.R;

public class PlayerControlsView extends UIComponent {

    protected View background;
    protected IconButton replayButton;
    protected IconButton playPauseButton;
    protected PlaybackProgressView progressBar;
    protected IconButton fullscreenButton;
    protected TooltipView liveLabel;
    protected GradientImageButton liveTvLabel;
    protected VolumeOverlayView volumeControl;
    protected CastSwipeView liveIndicator;
    /**
     * Width used to offset the tooltip in setLiveLabel; layoutControls sets it to 75dp.
     */
    protected int liveLabelWidth;

    public PlayerControlsView(@NonNull Context context) {
        super(context);
        this.liveLabelWidth = 0;
    }

    private void setProgressBarRight(int rightMargin) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) progressBar.getLayoutParams();
        if (lp != null) {
            lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
            lp.rightMargin = rightMargin;
            progressBar.setLayoutParams(lp);
        }
    }

    public void hideLiveControls() {
        liveLabel.hide();
        liveTvLabel.hide();
    }

    public void setControlsHidden(boolean hidden) {
        this.playPauseButton.setVisibility(hidden ? GONE : VISIBLE);
        this.replayButton.setVisibility(hidden ? GONE : VISIBLE);
        layoutControls();
    }

    public void hideSeekControls() {
        volumeControl.hide();
        liveIndicator.hide();
        layoutControls();
    }

    protected void layoutControls() {
        int barHeight = dpToPx(40);

        FrameLayout.LayoutParams bgLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, barHeight);
        bgLp.gravity = Gravity.BOTTOM;
        background.setLayoutParams(bgLp);

        FrameLayout.LayoutParams replayLp = new FrameLayout.LayoutParams(barHeight, barHeight);
        replayLp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        replayButton.setLayoutParams(replayLp);
        replayButton.setIconLayout(dpToPx(20), dpToPx(20), Gravity.CENTER);

        FrameLayout.LayoutParams playLp = new FrameLayout.LayoutParams(barHeight, barHeight);
        playLp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        playLp.leftMargin = barHeight;
        playPauseButton.setLayoutParams(playLp);
        playPauseButton.setIconLayout(dpToPx(20), dpToPx(20), Gravity.CENTER);

        FrameLayout.LayoutParams progressLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, barHeight);
        progressLp.gravity = Gravity.BOTTOM | Gravity.LEFT;

        // Each visible left button adds one 40dp bar height, so with both shown the progress bar
        // starts 80dp from the left.
        int leftOffset = 0;
        if (!replayButton.isHidden()) leftOffset += barHeight;
        if (!playPauseButton.isHidden()) leftOffset += barHeight;

        // Each visible right-side control adds 40dp. With fullscreen, volume and the live badge
        // shown, the bar ends 120dp from the right.
        int rightOffset = 0;
        if (!fullscreenButton.isHidden()) rightOffset += barHeight;
        if (!volumeControl.isHidden()) rightOffset += barHeight;
        if (!liveIndicator.isHidden()) rightOffset += barHeight;
        if (!liveTvLabel.isHidden()) rightOffset += dpToPx(40);

        progressLp.setMargins(leftOffset, 0, rightOffset, 0);
        progressBar.setLayoutParams(progressLp);

        FrameLayout.LayoutParams volumeLp = new FrameLayout.LayoutParams(barHeight, dpToPx(180));
        volumeLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        volumeLp.setMargins(0, 0, barHeight, 0);
        volumeControl.setLayoutParams(volumeLp);
        // The volume and cast controls share one 40×180dp slot, set 40dp in from the right to
        // clear the fullscreen button; setLiveIndicatorShown keeps only one of them visible.
        liveIndicator.setLayoutParams(volumeLp);

        FrameLayout.LayoutParams fsLp = new FrameLayout.LayoutParams(barHeight, barHeight);
        fsLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        fullscreenButton.setLayoutParams(fsLp);
        fullscreenButton.setIconLayout(dpToPx(15), dpToPx(15), Gravity.CENTER);

        this.liveLabelWidth = dpToPx(75);

        FrameLayout.LayoutParams liveTvLp = new FrameLayout.LayoutParams(dpToPx(40), dpToPx(25));
        liveTvLp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        // Centres the 25dp badge in the 40dp bar: (40 − 25) / 2 = 7.5dp, truncated to whole
        // pixels.
        liveTvLp.bottomMargin = (barHeight - dpToPx(25)) / 2;

        // The badge sits just left of whichever right-side controls are visible.
        int liveTvRightMargin = 0;
        if (!fullscreenButton.isHidden()) liveTvRightMargin += barHeight;
        if (!volumeControl.isHidden()) liveTvRightMargin += barHeight;
        if (!liveIndicator.isHidden()) liveTvRightMargin += barHeight;
        liveTvLp.rightMargin = liveTvRightMargin;

        liveTvLabel.setLayoutParams(liveTvLp);

        this.liveLabelWidth = dpToPx(75);

        FrameLayout.LayoutParams tooltipLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tooltipLp.gravity = Gravity.BOTTOM;
        tooltipLp.setMargins(0, 0, 0, dpToPx(25));
        liveLabel.setLayoutParams(tooltipLp);
    }

    /**
     * Swaps which of the two controls occupies the shared slot; it does not re-run layoutControls.
     */
    public void setLiveIndicatorShown(boolean show) {
        if (show) {
            volumeControl.hide();
            liveIndicator.show();
        } else {
            volumeControl.show();
            liveIndicator.hide();
        }
    }

    public void showLiveTv() {
        if (liveTvLabel.isHidden()) {
            liveTvLabel.show();
            layoutControls();
        }
    }

    public void restoreSeekControls() {
        volumeControl.show();
        // The cast control replaces the volume control only when DeviceRegistry reports devices.
        setLiveIndicatorShown(DeviceRegistry.getInstance().hasDevices());
        layoutControls();
    }

    public void updatePlayPauseIcon(boolean isPlaying) {
        if (isPlaying) {
            playPauseButton.setIcon(R.drawable.player_bottom_play, 0);
        } else {
            playPauseButton.setIcon(R.drawable.player_bottom_pause, 0);
        }
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        background = new View(context);
        background.setBackgroundColor(0xFF000000);
        addView(background);

        replayButton = new IconButton(context);
        replayButton.setIcon(R.drawable.replay, 0);
        replayButton.getIcon().setColorFilter(0xFFFFFFFF);
        addView(replayButton);

        playPauseButton = new IconButton(context);
        playPauseButton.setIcon(R.drawable.player_bottom_play, 0);
        playPauseButton.getIcon().setColorFilter(0xFFFFFFFF);
        addView(playPauseButton);

        progressBar = new PlaybackProgressView(context);
        addView(progressBar);

        liveTvLabel = new GradientImageButton(context);
        liveTvLabel.setText(localize("livetv"));
        addView(liveTvLabel);
        // The badge starts hidden, so the first layout gives it no room on the right.
        liveTvLabel.hide();

        volumeControl = new VolumeOverlayView(context);
        addView(volumeControl);

        liveIndicator = new CastSwipeView(context);
        addView(liveIndicator);
        liveIndicator.hide();

        fullscreenButton = new IconButton(context);
        fullscreenButton.setIcon(R.drawable.enter_fs, R.drawable.enter_fs);
        addView(fullscreenButton);

        liveLabel = new TooltipView(context);
        liveLabel.setText(localize("livetv"));
        addView(liveLabel);

        // Hiding the live controls before the first layout keeps them out of the offset sums.
        hideLiveControls();
        layoutControls();
    }

    public void setBackgroundHeight(int height) {
        // Expects the params set by layoutControls; the next layoutControls call restores the 40dp
        // height.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) background.getLayoutParams();
        lp.height = height;
        lp.gravity = Gravity.BOTTOM;
        background.setLayoutParams(lp);
    }

    /**
     * Shows the tooltip and badge, clamps position to 0..1, and sets the tooltip's left margin to
     * (trackWidth − liveLabelWidth / 2) × position + 25dp + left offset. The halving is integer
     * division. With density 3, trackWidth 600, liveLabelWidth 225 and both left buttons shown,
     * 0.5 gives (600 − 112) × 0.5 + 75 + 240 = 559px.
     */
    public void setLiveLabel(float position) {
        if (liveLabel.getVisibility() != VISIBLE) {
            liveLabel.setVisibility(VISIBLE);
        }
        if (liveTvLabel.isHidden()) {
            // showLiveTv re-runs layoutControls only when the badge was hidden, so the progress
            // bar shrinks to make room for it.
            showLiveTv();
        }

        float clamped = position;
        if (clamped < 0.0f) clamped = 0.0f;
        if (clamped > 1.0f) clamped = 1.0f;

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) liveLabel.getLayoutParams();
        lp.gravity = Gravity.BOTTOM;

        progressBar.measure(0, 0);
        int barHeight = dpToPx(40);

        int leftOffset = 0;
        if (!replayButton.isHidden()) leftOffset += barHeight;
        if (!playPauseButton.isHidden()) leftOffset += barHeight;

        int trackWidth = (int) progressBar.trackWidth;
        int margin = (int) ((trackWidth - this.liveLabelWidth / 2) * clamped + dpToPx(25) + leftOffset);

        lp.setMargins(margin, 0, 0, dpToPx(25));
        liveLabel.setLayoutParams(lp);
        progressBar.setLive(clamped);
    }

    public void setLiveText(String text) {
        liveLabel.setText(text);
    }
}

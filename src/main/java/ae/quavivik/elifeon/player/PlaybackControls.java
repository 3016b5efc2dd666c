/*
 * Builds an overlay of player controls: a centered 80dp pause button sharing its frame with a
 * trailer label, a hint label below them, previous and next arrow buttons that carry their own
 * text labels, and a pair of skip arrows near the left and right edges. The show and hide methods
 * switch between these sets, with showTrailerControls choosing the skip pair and showAllArrows the
 * episode arrows, and init ends in the trailer state. The episode arrows act through the
 * PlaybackView singleton, which must exist when they are tapped; its sideBySide flag also decides
 * whether the right skip arrow appears.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

public class PlaybackControls extends UIComponent {
    protected IconButton rewindButton, forwardButton;
    protected IconButton skipBackButton, skipForwardButton;
    /**
     * trailerLabel is hidden in init and no method in this class shows it.
     */
    protected FormLabel trailerLabel, hintLabel;
    protected FormLabel nextLabel, prevLabel;
    protected IconButton pauseButton;

    public PlaybackControls(@NonNull Context context) {
        super(context);
    }
    
    /**
     * Hides the component and every child control except trailerLabel, which is left as it is.
     */
    public void hideAll(){
        hide();
        skipBackButton.hide();
        skipForwardButton.hide();
        forwardButton.hide();
        rewindButton.hide();
        pauseButton.hide();
        prevLabel.hide();
        nextLabel.hide();
        hintLabel.hide();
    }
    
    public void showNextArrow(){
        forwardButton.show();
        nextLabel.show();
    }
    
    /**
     * Passing true hides the pause button and false shows it, following the parameter name.
     */
    public void setPauseVisible(boolean hidden){
        if (hidden){
            pauseButton.hide();
        }
        else
            pauseButton.show();
    }
    
    /**
     * prevLabel lives inside rewindButton, so hiding the button already takes it off screen;
     * hiding the label as well keeps it hidden if the button alone is shown later.
     */
    public void hideRewindControls(){
        rewindButton.hide();
        prevLabel.hide();
    }
    
    /**
     * Swaps the edge skip arrows for the episode arrows and their labels; the pause button is left
     * as it is.
     */
    public void showAllArrows(){
        show();
        skipBackButton.hide();
        skipForwardButton.hide();
        forwardButton.show();
        rewindButton.show();
        nextLabel.show();
        prevLabel.show();
    }
    
    public void showTrailerControls(){
        show();
        skipBackButton.show();
        // skipForwardButton appears only in landscape with side-by-side enabled. A missing
        // PlaybackView instance counts as not side-by-side.
        if (isPortrait() || PlaybackView.getInstance() == null || !PlaybackView.getInstance().sideBySide){
            skipForwardButton.hide();
        }
        else
            skipForwardButton.show();

        // Hiding the episode arrows takes their labels off screen too, without changing the
        // labels' own visibility.
        forwardButton.hide();
        rewindButton.hide();
    }
    
    /**
     * Hides all four arrow buttons but leaves the component, pause button and labels as they are.
     */
    public void hideSkipControls(){
        skipForwardButton.hide();
        skipBackButton.hide();
        forwardButton.hide();
        rewindButton.hide();
    }
    
    public void showForwardControls(){
        forwardButton.show();
        nextLabel.show();
    }
    
    public void showRewindControls(){
        rewindButton.show();
        prevLabel.show();
    }
    
    public void showPauseButton(){
        show();
        pauseButton.show();
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        pauseButton = new IconButton(context);
        trailerLabel = new FormLabel(context);
        hintLabel = new FormLabel(context);

        pauseButton.setIcon(R.drawable.pause_button, R.drawable.pause_button);
        pauseButton.setFrame(0, 0, dpToPx(80), dpToPx(80), Gravity.CENTER);
        trailerLabel.setFrame(0, 0, FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(80), Gravity.CENTER);
        trailerLabel.setTextGravity(Gravity.CENTER);
        trailerLabel.setText(localize("trailer"));
        trailerLabel.setTextColor(Color.BLACK);

        trailerLabel.hide();

        hintLabel.setFrame(0, dpToPx(85), FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        hintLabel.hide();
        
        addView(pauseButton);
        addView(trailerLabel);
        addView(hintLabel);

        // Each episode arrow is 120dp by 70dp, vertically centered, inset 15dp from its side, with
        // a 30dp icon at its outer edge.
        int margin = dpToPx(15);

        forwardButton = new IconButton(context);
        forwardButton.setIcon(R.drawable.right_arrow_player, R.drawable.right_arrow_player);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dpToPx(120), dpToPx(70));
        lp.setMargins(0, 0, margin, 0);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        forwardButton.setLayoutParams(lp);
        forwardButton.setIconLayout(dpToPx(30), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);

        addView(forwardButton);

        rewindButton = new IconButton(context);
        rewindButton.setIcon(R.drawable.left_arrow_player, R.drawable.left_arrow_player);
        lp = new FrameLayout.LayoutParams(dpToPx(120), dpToPx(70));
        lp.setMargins(margin, 0, 0, 0);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        rewindButton.setLayoutParams(lp);
        rewindButton.setIconLayout(dpToPx(30), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        
        addView(rewindButton);

        nextLabel = new FormLabel(context);
        prevLabel = new FormLabel(context);

        nextLabel.setLabelFont(3, 14, Color.WHITE);
        prevLabel.setLabelFont(3, 14, Color.WHITE);
        
        rewindButton.addView(prevLabel);
        forwardButton.addView(nextLabel);
        
        nextLabel.setText(localize("next"));
        prevLabel.setText(localize("prev"));
        
        nextLabel.setTextGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        prevLabel.setTextGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        
        // Each 90dp label fills the rest of its 120dp button beside the 30dp icon, with text
        // aligned toward the icon: right-aligned for nextLabel, left-aligned for prevLabel.
        nextLabel.setFrame(0, 0, dpToPx(90), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        prevLabel.setFrame(0, 0, dpToPx(90), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        skipBackButton = new IconButton(context);
        skipBackButton.setIcon(R.drawable.right_arrow_player, R.drawable.right_arrow_player);
        // Uses the right-arrow image unflipped, with a 10dp x offset passed to setFrame.
        skipBackButton.setFrame(dpToPx(10), 0, dpToPx(120), dpToPx(70), Gravity.LEFT | Gravity.CENTER_VERTICAL);
        skipBackButton.setIconLayout(dpToPx(30), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);

        addView(skipBackButton);

        // Mirrored copy of the right arrow
        skipForwardButton = new IconButton(context);
        skipForwardButton.setIcon(R.drawable.right_arrow_player, 0);
        // scaleX -1 flips the view about its center, so the icon laid out at the left edge is
        // drawn at the right edge, pointing the other way.
        skipForwardButton.setScaleX(-1.f);
        skipForwardButton.setFrame(0, 0, dpToPx(120), dpToPx(70), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // The 10dp right inset is set on the layout params after setFrame, mirroring the 10dp
        // offset given to skipBackButton.
        lp = (FrameLayout.LayoutParams) skipForwardButton.getLayoutParams();
        lp.rightMargin = dpToPx(10);
        skipForwardButton.setLayoutParams(lp);
        skipForwardButton.setIconLayout(dpToPx(30), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
        addView(skipForwardButton);

        // Starts in the trailer state, with the episode arrows hidden.
        showTrailerControls();

        forwardButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent view) {
                // PlaybackView is looked up when the button is tapped, not when it is created.
                PlaybackView.getInstance().playNextEpisode(true);
            }
        });

        // Like the forward arrow, this needs PlaybackView.getInstance() to be non-null when
        // tapped.
        rewindButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent view) {
                PlaybackView.getInstance().playPreviousEpisode();
            }
        });
    }
}

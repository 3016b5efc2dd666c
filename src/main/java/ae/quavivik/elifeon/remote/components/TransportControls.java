/*
 * Provides six transport keys on a rounded, white-outlined background and reports their taps to a
 * RemoteKeyListener as "rc_" strings. init builds the background and a button container, then
 * calls layoutButtons and setupIcons. Subclasses such as the tablet panel's playback row override
 * both, so their versions run there instead. The default layout is a three-column, two-row grid:
 * rewind over previous on the left, play/pause over stop in the middle, and fast-forward over next
 * on the right.
 */
package ae.quavivik.elifeon.remote.components;

import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;
import config.Theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

public class TransportControls extends UIComponent {

    /**
     * Shows bgDrawable, which init fills with the theme background, 25dp corners and a 1dp white
     * outline.
     */
    protected ImageView bgImage;
    protected GradientDrawable bgDrawable;
    protected RemoteKeyButton fastBackwardButton, fastForwardButton, previousButton, nextButton, playPauseButton, stopButton;
    protected FrameLayout buttonContainer;
    /**
     * Null until a caller sets it, and taps are ignored while it is null. It is read at tap time,
     * so setting it after init still takes effect.
     */
    public RemoteControlPanel2.RemoteKeyListener listener;

    public TransportControls(@NonNull Context context) {
        super(context);
    }

    /**
     * Turns off the highlight on all six keys.
     */
    protected void resetSelection() {
        fastBackwardButton.showHighlight = false;
        previousButton.showHighlight = false;
        fastForwardButton.showHighlight = false;
        nextButton.showHighlight = false;
        playPauseButton.showHighlight = false;
        stopButton.showHighlight = false;
    }

    /**
     * Default grid with 50dp keys: the second row is pushed down by one key height, the container
     * is three keys (150dp) wide and centred, and the background is 320 by 100dp.
     */
    protected void layoutButtons() {
        int size = dpToPx(50);
        FrameLayout.LayoutParams lp;

        lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.LEFT;
        fastBackwardButton.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(size, size);
        lp.setMargins(0,size,0, 0);
        lp.gravity = Gravity.LEFT;
        previousButton.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        playPauseButton.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(size, size);
        lp.setMargins(0, size,0,0);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        stopButton.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(size, size);
        lp.gravity = Gravity.RIGHT;
        fastForwardButton.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(size, size);
        lp.setMargins(0, size,0,0);
        lp.gravity = Gravity.RIGHT;
        nextButton.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(size*3, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        buttonContainer.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(dpToPx(320), size*2);
        bgImage.setLayoutParams(lp);
    }

    /**
     * Icons in the side columns hug the container's outer edges, while the middle keys get smaller
     * 16dp icons.
     */
    protected void setupIcons() {
        int iconSizeS = dpToPx(30);
        int iconSizeT = dpToPx(16);

        fastBackwardButton.setIconLayout(iconSizeS, iconSizeS, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        previousButton.setIconLayout(iconSizeS, iconSizeS, Gravity.LEFT | Gravity.CENTER_VERTICAL);
        fastForwardButton.setIconLayout(iconSizeS, iconSizeS, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        nextButton.setIconLayout(iconSizeS, iconSizeS, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        playPauseButton.setIconLayout(iconSizeT, iconSizeT, Gravity.CENTER);;
        stopButton.setIconLayout(iconSizeT, iconSizeT, Gravity.CENTER);

        fastBackwardButton.setIcon(R.drawable.backward_btn, 0);
        fastForwardButton.setIcon(R.drawable.forward_btn, 0);
        playPauseButton.setIcon(R.drawable.pause_btn, 0);
        stopButton.setIcon(R.drawable.stop_btn, 0);
        previousButton.setIcon(R.drawable.prev_btn, 0);
        nextButton.setIcon(R.drawable.next_btn, 0);

        resetSelection();
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        bgImage = new ImageView(context);
        bgDrawable = new GradientDrawable();

        fastBackwardButton = new RemoteKeyButton(context);
        fastForwardButton = new RemoteKeyButton(context);
        playPauseButton = new RemoteKeyButton(context);
        previousButton = new RemoteKeyButton(context);
        stopButton = new RemoteKeyButton(context);
        nextButton = new RemoteKeyButton(context);
        buttonContainer = new FrameLayout(context);

        bgImage.setImageDrawable(bgDrawable);
        bgDrawable.setColor(Theme.colors.backgroundColor);
        bgDrawable.setCornerRadius(dpToPx(25));
        bgDrawable.setStroke(dpToPx(1), Color.WHITE);

        // bgImage is added before buttonContainer, so FrameLayout draws the keys above the
        // background.
        addView(bgImage);
        addView(buttonContainer);

        buttonContainer.addView(fastBackwardButton);
        buttonContainer.addView(playPauseButton);
        buttonContainer.addView(fastForwardButton);
        buttonContainer.addView(previousButton);
        buttonContainer.addView(stopButton);
        buttonContainer.addView(nextButton);

        // Both calls use dynamic dispatch, so a subclass override runs here instead of the default
        // version.
        layoutButtons();
        setupIcons();

        // Each key maps to one fixed string: rc_fastbackward, rc_fastforward, rc_previous,
        // rc_next, rc_playpause and rc_stop.
        fastBackwardButton.setOnTapListener(new IconButton.TapListener() {
            @Override public void onTap(UIComponent button) {
                if(listener != null) listener.onKeyPressed("rc_fastbackward",button);
            }
        });
        fastForwardButton.setOnTapListener(new IconButton.TapListener() {
            @Override public void onTap(UIComponent button) {
                if(listener != null)listener.onKeyPressed("rc_fastforward",button);
            }
        });
        previousButton.setOnTapListener(new IconButton.TapListener() {
            @Override public void onTap(UIComponent button) {
                if (listener != null) listener.onKeyPressed("rc_previous",button);
            }
        });
        nextButton.setOnTapListener(new IconButton.TapListener() {
            @Override public void onTap(UIComponent button) {
                if (listener != null) listener.onKeyPressed("rc_next",button);
            }
        });
        playPauseButton.setOnTapListener(new IconButton.TapListener() {
            @Override public void onTap(UIComponent button) {
                if (listener != null) listener.onKeyPressed("rc_playpause",button);
            }
        });
        stopButton.setOnTapListener(new IconButton.TapListener() {
            @Override public void onTap(UIComponent button) {
                if (listener != null)listener.onKeyPressed("rc_stop",button);
            }
        });
    }
}

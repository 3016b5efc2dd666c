/*
 * Draws a row of four coloured round keys on an outlined, rounded background and reports each tap
 * to a listener as a key string. init creates the views, adds them, places them with layoutButtons
 * and then styles them with setupColors. Both helpers use the fields that init has just created,
 * so they can only run after it. Each tap handler reads the public delegate at tap time, so the
 * delegate may be set after construction, and taps made while it is null are dropped. The delegate
 * uses the same listener type that RemoteControlPanel2 declares.
 */
package ae.quavivik.elifeon.remote.components;

import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import config.Theme;

public class ColorButtonsPanel extends UIComponent {
    protected RemoteKeyButton redButton, greenButton, yellowButton, blueButton;
    protected GradientDrawable backgroundDrawable;
    protected ImageView backgroundImage;

    /**
     * Receives each colour key tap as "rc_red", "rc_green", "rc_yellow" or "rc_blue", together
     * with the tapped button; may stay null.
     */
    public RemoteControlPanel2.RemoteKeyListener delegate;

    public ColorButtonsPanel(@NonNull Context context) {
        super(context);
    }

    /**
     * Called by setupColors with the 25dp dot size; on the 50dp keys placed by layoutButtons that
     * radius is half the side, so each key is drawn as a circle.
     */
    protected void setImagesBorderRadius(int radius) {
        redButton.setBorderRadius(radius);
        greenButton.setBorderRadius(radius);
        yellowButton.setBorderRadius(radius);
        blueButton.setBorderRadius(radius);
    }

    /**
     * Only the highlight flag is changed on each of the four keys; nothing here asks them to
     * redraw.
     */
    protected void resetButtons() {
        redButton.showHighlight = false;
        greenButton.showHighlight = false;
        yellowButton.showHighlight = false;
        blueButton.showHighlight = false;
    }

    /**
     * Spaces the keys across a 320dp span with a 25dp inset on each side. Worked at one pixel per
     * dp: margin 25, span 320 - 50 = 270, gap (270 - 4 * 50) / 3 = 23 by integer division, so red
     * starts at 25, green at 98 and yellow at 171.
     */
    protected void layoutButtons() {
        int availableVerticalSpace = dpToPx(320);
        int buttonsSide = dpToPx(50);
        int margin = buttonsSide / 2;
        int remoteWidth = availableVerticalSpace - margin * 2;
        int horizontalSpacing = (remoteWidth - buttonsSide * 4) / 3;

        FrameLayout.LayoutParams redLayoutParams = new FrameLayout.LayoutParams(buttonsSide, buttonsSide);
        redLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        redLayoutParams.setMargins(margin, 0, 0, 0);
        redButton.setLayoutParams(redLayoutParams);

        FrameLayout.LayoutParams greenLayoutParams = new FrameLayout.LayoutParams(buttonsSide, buttonsSide);
        greenLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        greenLayoutParams.setMargins(margin + buttonsSide + horizontalSpacing, 0, 0, 0);
        greenButton.setLayoutParams(greenLayoutParams);

        FrameLayout.LayoutParams yellowLayoutParams = new FrameLayout.LayoutParams(buttonsSide, buttonsSide);
        yellowLayoutParams.gravity = Gravity.CENTER_VERTICAL;
        yellowLayoutParams.setMargins(margin + buttonsSide * 2 + horizontalSpacing * 2, 0, 0, 0);
        yellowButton.setLayoutParams(yellowLayoutParams);

        FrameLayout.LayoutParams blueLayoutParams = new FrameLayout.LayoutParams(buttonsSide, buttonsSide);
        // Blue is pinned to the right edge rather than placed at an offset from the left, so its
        // gap to yellow depends on the panel's actual width; at exactly 320dp it starts at 245,
        // leaving 24 after yellow ends at 221.
        blueLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        blueLayoutParams.setMargins(0, 0, margin, 0);
        blueButton.setLayoutParams(blueLayoutParams);

        FrameLayout.LayoutParams backgroundLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        backgroundImage.setLayoutParams(backgroundLayoutParams);
    }

    protected void setupColors() {
        // One 25dp value serves as the dot size, the background corner radius and the key corner
        // radius.
        int buttonsSide = dpToPx(25);
        Theme.Colors colors = Theme.colors;
        redButton.setDot(buttonsSide, buttonsSide, colors.red);
        greenButton.setDot(buttonsSide, buttonsSide, colors.green);
        yellowButton.setDot(buttonsSide, buttonsSide, colors.yellow);
        blueButton.setDot(buttonsSide, buttonsSide, colors.blue);

        backgroundDrawable.setColor(colors.surface);
        backgroundDrawable.setCornerRadius(buttonsSide);
        backgroundDrawable.setStroke(dpToPx(1), Color.WHITE);
        setImagesBorderRadius(buttonsSide);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        redButton = new RemoteKeyButton(context);
        greenButton = new RemoteKeyButton(context);
        yellowButton = new RemoteKeyButton(context);
        blueButton = new RemoteKeyButton(context);
        backgroundImage = new ImageView(context);
        backgroundDrawable = new GradientDrawable();
        backgroundImage.setImageDrawable(backgroundDrawable);

        // The background goes in first, so the keys added after it are drawn over it and get
        // touches before it.
        addView(backgroundImage);
        addView(redButton);
        addView(greenButton);
        addView(yellowButton);
        addView(blueButton);
        layoutButtons();
        setupColors();

        // Each handler pairs one fixed key string with the button that was tapped.
        redButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent source) {
                if (delegate != null) {
                    delegate.onKeyPressed("rc_red", source);
                }
            }
        });

        greenButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent source) {
                if (delegate != null) {
                    delegate.onKeyPressed("rc_green", source);
                }
            }
        });

        yellowButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent source) {
                if (delegate != null) {
                    delegate.onKeyPressed("rc_yellow", source);
                }
            }
        });

        blueButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent source) {
                if (delegate != null) {
                    delegate.onKeyPressed("rc_blue", source);
                }
            }
        });
    }
}

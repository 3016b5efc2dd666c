/*
 * A button that shows a rounded, theme-colored icon box with a white title centered over it. init
 * creates and lays out both children before ETSimpleButton's own init runs.
 */
package ae.quavivik.elifeon.remote.components;

import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.FormLabel;
import config.Theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class IconTitleButton extends ETSimpleButton {

    protected ImageView icon;
    protected FormLabel titleLabel;
    protected GradientDrawable iconBackground;
    /**
     * These static sizes in dp are read in layoutElements during init, so changing them affects
     * only buttons created afterwards, and affects all of those.
     */
    public static int buttonWidth = 45;
    public static int buttonHeight = 55;

    public IconTitleButton(@NonNull Context context) {
        super(context);
    }

    protected void layoutElements() {
        int iconWidth = dpToPx(buttonWidth);
        int iconHeight = dpToPx(buttonHeight);
        // No gravity is set, so the icon box sits at FrameLayout's default top-left position while
        // the title is centered.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(iconWidth, iconHeight);
        this.icon.setLayoutParams(params);
        params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        this.titleLabel.setLayoutParams(params);
    }

    @Override
    protected void init(Context context) {
        this.icon = new ImageView(context);
        addView(this.icon);
        this.titleLabel = new FormLabel(context);
        this.iconBackground = new GradientDrawable();
        this.iconBackground.setColor(Theme.Colors.iconBackgroundColor);
        this.iconBackground.setCornerRadius(dpToPx(8));
        // The icon shows only the rounded rectangle drawable (8dp corners, iconBackgroundColor),
        // not an image.
        this.icon.setImageDrawable(this.iconBackground);
        addView(this.titleLabel);
        layoutElements();
        // The title uses 16-size normal white text.
        applyFont(this.titleLabel.getLabel(), Typeface.NORMAL, 16, Color.WHITE);
        super.init(context);
    }

    public void setTitle(String title) {
        this.titleLabel.setText(title);
    }
}

/*
 * Remote key button that shows a full-size highlight overlay while it is pressed, and can show an
 * optional centered dot and label. The current image skin is remembered so that press and release
 * can swap the icon tint. When the skin equals the highlight color, onPressed turns the icon white
 * over the highlight and release restores the skin.
 */
package ae.quavivik.elifeon.remote.components;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.IconButton;
import config.Theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class RemoteKeyButton extends IconButton {

    protected ImageView highlight;
    protected ImageView dot;
    protected GradientDrawable dotBackground, highlightBackground;
    /**
     * When false, pressing keeps the highlight hidden.
     */
    public boolean showHighlight = true;
    protected int imageSkin;

    public RemoteKeyButton(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onPressed() {
        super.onPressed();

        if (showHighlight) {
            this.highlight.setVisibility(VISIBLE);
            // An icon tinted with the highlight color would disappear against the highlight, so it
            // is drawn white while pressed.
            if (imageSkin == Theme.Colors.highlightColor) {
                this.icon.setColorFilter(Color.WHITE);
            }
        } else {
            this.highlight.setVisibility(INVISIBLE);
        }
    }

    /**
     * Hides the highlight and restores the highlight tint that onPressed replaced with
     * white.
     */
    @Override
    protected void release() {
        super.release();
        this.highlight.setVisibility(INVISIBLE);
        if (imageSkin == Theme.Colors.highlightColor) {
            this.icon.setColorFilter(imageSkin);
        }
    }

    /**
     * The label is created once, on the first call; labelHeight is only used then, and later calls
     * just reapply the font and text.
     */
    public void setLabelText(String text, int labelHeight) {
        if (this.label == null) {
            this.label = new FormLabel(getContext());
            FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(labelHeight));
            labelParams.gravity = Gravity.CENTER;
            this.label.setLayoutParams(labelParams);
            addView(this.label);
        }
        applyFont(this.label.getLabel(), Typeface.BOLD_ITALIC, 14, Color.WHITE);
        this.label.setText(text);
    }

    /**
     * w and h are pixels, not dp. The corner radius is w/2 in integer math, so w=h=10 gives radius
     * 5, which makes a circle.
     */
    public void setDot(int w, int h, int color) {
        this.dotBackground.setCornerRadius(w/2);
        this.dotBackground.setColor(color);
        // Existing layout params are reused so that repeated calls resize the dot in place.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.dot.getLayoutParams();
        if (params != null) {
            params.width = w;
            params.height = h;
        } else {
            params =  new FrameLayout.LayoutParams(w, h);
        }
        params.gravity = Gravity.CENTER;
        this.dot.setLayoutParams(params);

        this.dot.setVisibility(VISIBLE);
    }

    public void setDotVisible(boolean visible) {
        this.dot.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void init(Context context) {
        this.highlight = new ImageView(context);
        this.dot = new ImageView(context);
        this.highlightBackground = new GradientDrawable();
        this.highlightBackground.setColor(Theme.Colors.highlightColor);
        this.highlight.setImageDrawable(this.highlightBackground);
        // The highlight is added first so that it is drawn beneath the views added after it.
        addView(this.highlight);
        this.highlight.setVisibility(INVISIBLE);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        this.highlight.setLayoutParams(layoutParams);

        this.dot = new ImageView(context);
        this.dotBackground = new GradientDrawable();
        // The dot gets a white outline 1dp wide; its fill color and size come from setDot.
        this.dotBackground.setStroke(dpToPx(1), Color.WHITE);
        this.dot.setImageDrawable(dotBackground);
        this.dot.setVisibility(INVISIBLE);
        addView(this.dot);
        super.init(context);
    }

    /**
     * Sets the same radius on both the highlight and the dot, replacing the w/2 radius from setDot
     * until setDot is called again.
     */
    public void setBorderRadius(int borderRadius) {
        this.highlightBackground.setCornerRadius(borderRadius);
        this.dotBackground.setCornerRadius(borderRadius);
    }

    @Override
    public void setImageSkin(int skin) {
        super.setImageSkin(skin);
        // Stored so that onPressed and release can compare it with the highlight color.
        this.imageSkin = skin;
    }
}

/*
 * An ETSimpleButton whose image view sits on a rounded, accent-coloured GradientDrawable and fills
 * the whole button. The image view and its background are created and added before super.init
 * runs. The label font is applied after super.init, and the image is then stretched to full size.
 */
package ae.quavivik.elifeon.player;

import ae.quavivik.elifeon.components.ETSimpleButton;
import config.Theme;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class GradientImageButton extends ETSimpleButton {

    protected ImageView imageView;
    protected GradientDrawable background;

    public GradientImageButton(@NonNull Context context) {
        super(context);
    }

    private void layoutImageFullSize() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);
    }

    @Override
    protected void init(Context context) {
        imageView = new ImageView(context);
        background = new GradientDrawable();
        background.setColor(Theme.Colors.accent);
        // The 4 dp corner radius is converted to pixels through dpToPx.
        background.setCornerRadius(dpToPx(4));
        imageView.setBackground(background);
        addView(imageView);

        super.init(context);

        applyFont(label, 2, 9, Color.WHITE);
        // MATCH_PARENT in both directions makes the image and its rounded background cover the
        // button's full area.
        layoutImageFullSize();
    }
}

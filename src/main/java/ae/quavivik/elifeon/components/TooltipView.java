/*
 * Draws a small tooltip: a two-line centred text box on a rounded, solid background in the theme
 * tooltip colour, with an arrow of the BOTTOM path type placed beneath it. Both the box and the
 * arrow are at 0.75 opacity, and setText forwards the text to the inner label.
 */
package ae.quavivik.elifeon.components;

import ae.quavivik.elifeon.components.popup.PopupFactory;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import config.Theme;
import widgets.ETArrowView;

public class TooltipView extends UIComponent{
    private ETArrowView arrow;
    private FormLabel label;
    private ImageView badge;

    @Override
    public void setText(String text) {
        super.setText(text);

        this.label.setText(text);
    }

    /**
     * A gradient with the same colour at both ends gives a solid fill. The image is inserted at
     * index 0 of the label, so it is drawn first and sits behind the label's text.
     */
    private void setRoundedBackground(int radius, ImageView v) {
        int bg = Theme.colors.tooltipColor;

        int[] colors = {bg, bg};
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        drawable.setCornerRadius(radius);
        v.setImageDrawable(drawable);

        label.addView(v, 0);
    }


    @Override
    protected void init(Context context) {
        super.init(context);

        this.arrow = new ETArrowView(context);
        this.badge = new ImageView(context);
        this.label = new FormLabel(context);

        this.arrow.setColorCode(Theme.colors.tooltipColor);
        
        // The text box is fixed at 40dp by 20dp, so the text must fit two lines of size-10 type.
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(dpToPx(40), dpToPx(20));
        this.label.setLayoutParams(flp);
        this.label.getLabel().setMaxLines(2);
        this.label.getLabel().setSingleLine(false);
        this.label.getLabel().setLineSpacing(0, 1.2f);
        this.label.getLabel().setGravity(Gravity.CENTER);
        this.label.setLabelFont(3, 10, Color.BLACK);
        this.label.setAlpha(.75f);
        
        flp = new FrameLayout.LayoutParams(dpToPx(15), dpToPx(11));
        // The 20dp top margin equals the box height, so the arrow sits just under the box, 12dp
        // from its left edge.
        flp.setMargins(dpToPx(12), dpToPx(20), 0,0);
        this.arrow.direction = PopupFactory.PopOverView.PathType.BOTTOM;
        this.arrow.setLayoutParams(flp);
        this.arrow.setAlpha(.75f);
        
        this.addView(label);
        this.addView(arrow);
        
        // Runs last because it adds the badge into label, which must already exist.
        setRoundedBackground(dpToPx(5), this.badge);
    }

    public TooltipView(@NonNull Context context) {
        super(context);
    }

}

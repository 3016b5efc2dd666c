package widgets;

import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.annotation.NonNull;

import config.Theme;

/**
 * A small round badge in the accent colour; its owner sizes and places it through its layout
 * params and turns it on and off with show and hide.
 */
public class ETBadgeView extends UIComponent {

    public ETBadgeView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Theme.colors.accentColor);
        setBackground(dot);
    }
}

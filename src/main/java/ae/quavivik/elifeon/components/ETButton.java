/*
 * Gives the simple button a rounded background that is outlined normally and filled while pressed.
 * init inserts a full-size ImageView at child index 0 so it sits behind the label, builds two
 * rectangle drawables with 5dp corners, and starts with white outline and text and black pressed
 * text. The touch hooks swap both the background drawable and the label color between the normal
 * and pressed pair. No alpha dimming happens, because the parent's onPressed is not called.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ETButton extends ETSimpleButton
{
    private ImageView backgroundView;
    private GradientDrawable normalDrawable;
    private GradientDrawable pressedDrawable;
    private int normalTextColor;
    private int pressedTextColor;

    public ETButton(@NonNull Context context)
    {
        super(context);
    }

    public ETButton(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onPressed()
    {
        backgroundView.setImageDrawable(pressedDrawable);
        label.setTextColor(pressedTextColor);
    }

    @Override
    protected void onReleased()
    {
        backgroundView.setImageDrawable(normalDrawable);
        label.setTextColor(normalTextColor);
    }

    @Override
    protected void onTap()
    {
        if (tapListener != null)
        {
            tapListener.onTap(this);
        }
    }

    /**
     * The cleared background lasts only until the next touch, since onPressed and onReleased set a
     * drawable again.
     */
    protected void resetIcon() {
        backgroundView.setImageDrawable(null);
    }

    /**
     * The normal state keeps its transparent fill and only gets a 1dp outline in color, while the
     * pressed state is filled with it; e.g. setColors(WHITE, BLACK) shows white text in an
     * outline, then black text on a white block while held.
     */
    public void setColors(int color, int textPressedColor)
    {
        normalDrawable.setStroke(dpToPx(1), color);
        pressedDrawable.setColor(color);
        pressedDrawable.setStroke(dpToPx(1), color);
        label.setTextColor(color);
        pressedTextColor = textPressedColor;
        normalTextColor = color;
    }

    /**
     * Only stores the pair; the label keeps its current color until the next press or release
     * applies one of them.
     */
    public void setTextColors(int color, int textPressedColor)
    {
        normalTextColor = color;
        pressedTextColor = textPressedColor;
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);
        backgroundView = new ImageView(context);
        addView(backgroundView, 0);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        backgroundView.setLayoutParams(params);
        normalDrawable = new GradientDrawable();
        normalDrawable.setShape(GradientDrawable.RECTANGLE);
        normalDrawable.setCornerRadius(dpToPx(5));
        normalDrawable.setColor(Color.TRANSPARENT);
        backgroundView.setImageDrawable(normalDrawable);
        pressedDrawable = new GradientDrawable();
        pressedDrawable.setShape(GradientDrawable.RECTANGLE);
        pressedDrawable.setCornerRadius(dpToPx(5));
        backgroundView.setImageDrawable(normalDrawable);
        setColors(Color.WHITE, Color.BLACK);
    }
}

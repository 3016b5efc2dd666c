/*
 * Turns a frame into a tappable icon with an optional text label, handling touches itself through
 * an OnTouchListener. A press dims the view to half opacity. Lifting the finger restores full
 * opacity and fires the TapListener only if the release point still lies within the view bounds
 * recorded at press time. The locked flag swallows every touch without feedback, while setActive
 * disables and dims the button. The label is a FormLabel created lazily by whichever of
 * setLabelText or setTitleLabel runs first, and it is reused afterwards.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class IconButton extends UIComponent {
    protected ImageView icon;
    protected FormLabel label;

    protected int iconResource;
    protected int skinColor;

    /**
     * A boxed Boolean, set to false in init. While it is true, the touch listener consumes every
     * event and no tap fires.
     */
    public Boolean locked;

    protected TapListener tapListener;

    /**
     * Inactive buttons are disabled and drawn at 0.5 alpha, the same level onPressed uses for a
     * press.
     */
    public void setActive(boolean active) {
        float alpha;

        if(active) {
            setEnabled(true);
            alpha = 1.0f;
        } else {
            setEnabled(false);
            alpha = 0.5f;
        }

        setAlpha(alpha);
    }

    protected void onPressed() {
        setAlpha(0.5f);
    }

    protected void release() {
        setAlpha(1.0f);
    }

    protected void notifyTap() {
        // Copied to a local so that the null check and the call use the same listener.
        TapListener cb = this.tapListener;

        if (cb != null) {
            cb.onTap(this);
        }
    }

    public void setIconLayout(int width, int height, int gravity) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.gravity = gravity;
        this.icon.setLayoutParams(lp);
    }

    public void setIconLayoutMargins(int width, int height, int gravity, int marginRight) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.setMargins(0,0,marginRight,0);
        lp.gravity = gravity;
        this.icon.setLayoutParams(lp);
    }

    /**
     * The skin argument is only stored in skinColor; the tinting itself happens in setImageSkin.
     */
    public void setIcon(int drawableId, int skin) {
        this.iconResource = drawableId;
        this.skinColor = skin;
        icon.setImageResource(drawableId);
    }

    public void setLabelText(String text, int height) {
        // The label and its layout are created only once. On later calls the height argument is
        // ignored, and only the font and text are reapplied.
        if(label == null) {
            label = new FormLabel(getContext());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(height));
            lp.setMargins(0,dpToPx(5),0,0);
            lp.gravity = Gravity.BOTTOM;
            label.setLayoutParams(lp);
            this.addView(label);
        }

        applyFont(label.getLabel(), 3, 14, Color.WHITE);

        this.label.setText(text);
    }

    public void setLabel(String text, int height) {
        setLabelText(text, height);
    }

    public ImageView getIcon() {
        return icon;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        locked = false;

        icon = new ImageView(mContext);
        this.addView(icon);
        // By default the icon fills the button; callers shrink it with setIconLayout.
        this.setIconLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (locked) {
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Records this view's left, top, right and bottom, which are in the
                        // parent's coordinates.
                        pressedBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        onPressed();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // Event coordinates are relative to this view, so adding left and top
                        // converts them to parent coordinates. Example: with bounds 100,50,140,90,
                        // a release at x 30, y 10 maps to 130,60, which is inside, so a tap fires;
                        // x 45 maps to 145, which is outside, so no tap fires.
                        release();

                        // only a release inside the pressed bounds counts as a tap
                        if (pressedBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY())) {
                            notifyTap();
                        }
                        // UP and CANCEL return false. Other actions, such as moves, fall through
                        // to the final return true.
                        return false;
                    case MotionEvent.ACTION_CANCEL:
                        release();
                        return false;
                }
                return true;
            }
        });
    }

    public void setImageDrawable(int drawable) {

        icon.setImageResource(drawable);
    }

    public void setImageSkin(int color) {
        icon.setColorFilter(color);
    }

    public void setOnTapListener(TapListener cb) {
        this.tapListener = cb;
    }

    /**
     * Unlike setLabelText, this always replaces the label's layout with two centred lines,
     * vertically centred, right-aligned and 9dp from the right edge.
     */
    public void setTitleLabel(String title) {
        if (label == null) {
            label = new FormLabel(getContext());
            this.addView(label);
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        lp.rightMargin = dpToPx(9);
        label.setLayoutParams(lp);
        label.getLabel().setGravity(Gravity.CENTER);
        label.getLabel().setSingleLine(false);
        label.getLabel().setLines(2);
        applyFont(label.getLabel(), 3, 14, Color.WHITE);
        this.label.setText(title);
    }

    private Rect pressedBounds;

    public IconButton(@NonNull Context context) {
        super(context);
    }


    public interface TapListener {
        void onTap(UIComponent button);
    }
}

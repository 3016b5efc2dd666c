/*
 * Base button: init adds a centered white label and a touch listener that turns the raw gesture
 * into three hooks, onPressed, onReleased and onTap, which subclasses override. The default hooks
 * dim the view to half opacity while it is held, if it is clickable, and pass taps to the listener
 * set by setOnTapListener. setText also reapplies the label font when the isArabic result differs
 * from the one cached at init.
 */
package ae.quavivik.elifeon.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ETSimpleButton extends UIComponent
{
    protected TextView label;
    protected OnTapListener tapListener;
    private boolean arabicCached;
    private Rect bounds;

    public ETSimpleButton(@NonNull Context context)
    {
        super(context);
    }

    public ETSimpleButton(@NonNull Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
    }

    protected void onPressed()
    {
        if (isClickable())
            setAlpha(0.5f);
    }

    protected void onReleased()
    {
        if (isClickable())
            setAlpha(1);
    }

    protected void onTap()
    {
        if (tapListener != null)
        {
            tapListener.onTap(this);
        }
    }

    /**
     * Requires the label to keep FrameLayout params, that is, to sit directly in this frame. The
     * margin is in raw pixels and applies to the left only; the other margins are zeroed.
     */
    public void setLabelPosition(int gravity, int margin)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)label.getLayoutParams();
        params.gravity = gravity;
        params.setMargins(margin, 0, 0, 0);
        label.setLayoutParams(params);
    }

    public TextView getLabel()
    {
        return label;
    }

    @Override
    protected void init(Context context)
    {
        super.init(context);
        label = new TextView(context);
        addView(label);
        applyFont(label, 0, 14, Color.WHITE);
        label.setTextColor(Color.WHITE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        label.setLayoutParams(params);
        label.setText("");
        setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning true for down and the other actions keeps the gesture coming to this
                // listener; up returns false.
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Bounds are in parent coordinates, which is why up adds getLeft and
                        // getTop to the view-relative event position.
                        bounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                        onPressed();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        onReleased();
                        break;
                    // Example: for a view spanning 100 to 180 across, a release at event x 90 maps
                    // to 190, outside the right edge, so only onReleased runs.
                    case MotionEvent.ACTION_UP:
                        onReleased();
                        // only a release inside the pressed bounds counts as a tap
                        if(bounds.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY()))
                            onTap();
                        return false;
                }
                return true;
            }

        });
        arabicCached = isArabic();
    }

    public void setOnTapListener(OnTapListener listener)
    {
        this.tapListener = listener;
    }

    @Override
    public void setText(String text)
    {
        super.setText(text);
        label.setText(text);
        // arabicCached is never updated after init, so once the direction differs, every later
        // call reapplies the font while keeping the current text color.
        if (arabicCached != isArabic())
        {
            applyFont(label, 0, 14, label.getCurrentTextColor());
        }
    }

    public void setTextColor(int color)
    {
        label.setTextColor(color);
    }

    public void setTextGravity(int gravity)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)label.getLayoutParams();
        params.gravity = gravity;
        label.setLayoutParams(params);
    }

    public interface OnTapListener
    {
        void onTap(UIComponent button);
    }

    public interface TapListener extends OnTapListener
    {
    }
}

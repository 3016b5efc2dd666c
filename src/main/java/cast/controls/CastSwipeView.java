package cast.controls;

import com.huawei.phone.elife.R;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

/**
 * Vertical swipe strip that steps the volume of the cast device: an up arrow at the top, the
 * volume icon in the middle and a down arrow at the bottom. A swipe up calls onPlaySwipe and a
 * swipe down calls onPauseSwipe (the device sends VolUp and VolDown for those).
 */
public class CastSwipeView extends UIComponent {

    public interface SwipeListener {
        void onPauseSwipe();

        void onPlaySwipe();
    }

    public SwipeListener listener;

    protected ImageView upArrow;
    protected ImageView volumeIcon;
    protected ImageView downArrow;
    protected float downY;

    public CastSwipeView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        int arrowSize = dpToPx(15);
        upArrow = new ImageView(context);
        upArrow.setImageResource(R.drawable.arrow_up);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(arrowSize, arrowSize);
        lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        lp.topMargin = dpToPx(5);
        upArrow.setLayoutParams(lp);
        addView(upArrow);

        volumeIcon = new ImageView(context);
        volumeIcon.setImageResource(R.drawable.player_icon_volume);
        lp = new FrameLayout.LayoutParams(dpToPx(30), dpToPx(30));
        lp.gravity = Gravity.CENTER;
        volumeIcon.setLayoutParams(lp);
        addView(volumeIcon);

        downArrow = new ImageView(context);
        downArrow.setImageResource(R.drawable.arrow_down);
        lp = new FrameLayout.LayoutParams(arrowSize, arrowSize);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.bottomMargin = dpToPx(5);
        downArrow.setLayoutParams(lp);
        addView(downArrow);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // A move shorter than 20dp is not a swipe.
                float distance = event.getY() - downY;
                if (listener != null && Math.abs(distance) >= dpToPx(20)) {
                    if (distance < 0)
                        listener.onPlaySwipe();
                    else
                        listener.onPauseSwipe();
                }
                return true;
            default:
                return true;
        }
    }
}

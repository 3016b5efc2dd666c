/*
 * Extends ViewPager to notify a listener on every ACTION_MOVE seen while deciding whether to
 * intercept touches, and records the X of each ACTION_DOWN. The return value is always the
 * ViewPager's own result, so the listener never changes paging.
 */
package app.pager3;

import android.content.Context;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class SwipeOutViewPager extends ViewPager{

    OnSwipeOutListener swipeOutListener;
    float lastTouchX;

    public SwipeOutViewPager(@NonNull Context context) {
        super(context);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        float touchX = event.getX();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = touchX;
                break;
            case MotionEvent.ACTION_MOVE:
                // Called once per move event, so a single drag can fire it many times.
                if (this.swipeOutListener != null)
                    swipeOutListener.onSwipeOut();
        }

        return super.onInterceptTouchEvent(event);

    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        this.swipeOutListener = listener;
    }

    public interface OnSwipeOutListener {
        void onSwipeOut();
    }
}

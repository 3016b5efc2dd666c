/*
 * Runs a ViewPager that advances one page per interval from a main-looper Handler and, in
 * infinite-loop mode, treats the first and last adapter positions as edge pages. When scrolling
 * settles on position 0 it jumps without animation to count-2, and on count-1 it jumps to position
 * 1, then reapplies the stored page transformer. onPageSelected copies the new position into
 * currentPage and, while running, reposts the runnable, so each advance schedules the next one and
 * a manual swipe restarts the countdown. startAutoScroll and stopAutoScroll toggle isRunning, and
 * setInterval restarts the cycle.
 */
package app.pager3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.AppUtils;

public class AutoScrollViewPager extends ViewPager {

    protected boolean infiniteLoop = true;
    protected boolean autoScrollEnabled = false;
    protected boolean wrapAround = true;
    private long interval = 5000;
    private int currentPage = 0;
    private boolean isRunning = false;
    private Handler handler;
    private PageTransformer pageTransformer;

    /**
     * Advances one page. It does nothing without an adapter, with fewer than two pages, or while
     * autoScrollEnabled is false, which initPager sets it to. With infiniteLoop off it wraps from
     * the last page to 0, so count 4 and currentPage 3 gives 0; otherwise it just increments. It
     * never reposts itself, because the next run is queued by onPageSelected.
     */
    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {

            PagerAdapter adapter = getAdapter();

            if (adapter == null) return;

            if (!autoScrollEnabled) return;
            if (adapter.getCount() == 0) return;
            if (adapter.getCount() < 2) return;


            if (!infiniteLoop
                    && currentPage >= adapter.getCount() - 1) {
                currentPage = 0;
            } else {
                currentPage++;
            }

            setCurrentItem(currentPage, true);

        }
    };

    public AutoScrollViewPager(@NonNull Context context) {
        super(context);
        initPager(context);
    }

    private int getChildWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    /**
     * Gives each non-decor child its offset in page widths from the current scroll. For example,
     * left 2160, scrollX 1080 and width 1080 give 1.0, one page to the right.
     */
    private void transformPages(int position) {
        if (this.pageTransformer == null) {
            return;
        }
        int scrollX = getScrollX();
        int childCount = getChildCount();
        AppUtils.getScreenSideLengthInverse(Boolean.FALSE);
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            if (lp.isDecor) continue;

            float offset = (float) (child.getLeft() - scrollX) / getChildWidth();
            this.pageTransformer.transformPage(child, offset);
        }
    }

    private void initPager(Context context) {
        infiniteLoop = true;
        autoScrollEnabled = false;
        wrapAround = false;
        interval = 5000;
        isRunning = false;
        handler = new Handler(Looper.getMainLooper());

        this.addOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPage = position;

                if (isRunning) {
                    handler.removeCallbacks(autoScrollRunnable);
                    handler.postDelayed(autoScrollRunnable, interval);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Keeps the previous and new scroll states. The edge jump below happens only once
                // the pager is idle, not mid-drag or mid-settle.
                lastScrollState = scrollState;
                scrollState = state;
                if (state == SCROLL_STATE_IDLE) {
                    if (infiniteLoop) {
                        PagerAdapter adapter = getAdapter();
                        if (adapter == null) return;
                        int count = adapter.getCount();
                        if (count < 2) return;
                        int currentPosition = getCurrentItem();
                        // With count 5, settling on 0 jumps to 3 and settling on 4 jumps to 1,
                        // both without animation.
                        if (currentPosition == 0) {
                            currentPosition = count - 2;
                            setCurrentItem(currentPosition, false);
                        } else if (currentPosition == count - 1) {
                            currentPosition = 1;
                            setCurrentItem(currentPosition, false);
                        }

                        int page = currentPosition;
                        // Transformer offsets are reapplied after a 20 ms delay rather than at
                        // once, so they are computed from the scroll position after the jump.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                transformPages(page);
                            }
                        }, 20);
                    }
                }
            }


        });
        if (infiniteLoop) {
            setCurrentItem(1, false);
        }
    }

    private int lastScrollState = 0;
    private int scrollState = 0;

    /**
     * Stopping first clears any pending post, so only one runnable is queued afterwards.
     */
    private void restartAutoScroll () {
        stopAutoScroll();
        startAutoScroll();
    }

    public int getIndicatorCount () {
        getAdapter();
        return 0;
    }

    public void stopAutoScroll() {
        this.isRunning = false;
        this.handler.removeCallbacks(this.autoScrollRunnable);
    }

    public void startAutoScroll() {
        this.isRunning = true;
        this.handler.postDelayed(this.autoScrollRunnable, this.interval);
    }

    @Override
    public void setAdapter(@Nullable PagerAdapter adapter) {
        super.setAdapter(adapter);
        // In infinite-loop mode the pager starts at position 1, the first page after the leading
        // edge page.
        if (infiniteLoop) {
            setCurrentItem(1, false);
        }
    }

    public void setInterval(long interval) {
        this.interval = interval;
        // Besides applying the new delay, this sets isRunning, so changing the interval also
        // starts auto scrolling.
        restartAutoScroll();
    }

    @Override
    public void setPageTransformer(boolean reverseDrawingOrder, @Nullable PageTransformer transformer) {
        super.setPageTransformer(reverseDrawingOrder, transformer);
        // Kept so transformPages can reapply it after the silent edge jumps.
        this.pageTransformer = transformer;
    }
}

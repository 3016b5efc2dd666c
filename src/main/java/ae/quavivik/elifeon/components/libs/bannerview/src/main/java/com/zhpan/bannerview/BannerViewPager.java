/*
 * Settings from the chained setters either go straight into the indicator view or wait in fields
 * until create() copies the loop flag and click listener into the adapter and builds the page
 * transformers. refreshData then loads the items, resets the pager position and the dots, and
 * starts auto play. Auto play is a Runnable on a main-thread Handler that reposts itself, and the
 * playing flag keeps only one chain of it alive. Page-change callbacks from the ViewPager2 pass
 * each position through adapter.getRealPosition before the dots see it, so the dot row counts
 * items rather than pager pages.
 */
package ae.quavivik.elifeon.components.libs.bannerview.src.main.java.com.zhpan.bannerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

import app.scroll.ScrollSpeedHelper;

/**
 * Banner carousel: a ViewPager2 of the adapter's pages with a dot indicator at the bottom. It can
 * loop, play by itself every interval (paused while touched or detached), show the neighbouring
 * pages at the sides (reveal width, page margin, page style) and report page taps. Configure it
 * with the chained setters, call create() once, then hand it the items with refreshData(list).
 *
 * <p>Values: scroll duration and interval in ms; indicator slide mode 0 jumps, otherwise the dot
 * follows the scroll; indicator gravity 0 centre, 2 start, 4 end; indicator style 0 circle,
 * otherwise rounded bar; dot radius, page margin and reveal width in px; page style 0 normal,
 * 2 multi page, 4 overlapping and 8 scaled multi page.</p>
 */
public class BannerViewPager<T> extends FrameLayout {

    /**
     * Told the tapped page and its item's index.
     */
    public interface OnPageClickListener {
        void onPageClick(View clickedView, int position);
    }

    /**
     * Smallest scale a side page reaches in the overlapping and scaled styles, one page or more
     * away from the centre.
     */
    private static final float SIDE_PAGE_SCALE = 0.85f;

    private final ViewPager2 viewPager;
    private final IndicatorView indicator;
    /**
     * Bound to the main looper, so playTask always runs on the thread that may touch the
     * ViewPager2.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BaseBannerAdapter<T> adapter;
    private OnPageClickListener pageClickListener;
    /**
     * canLoop and pageClickListener reach the adapter only inside create(), so changing either
     * afterwards does nothing until create() runs again.
     */
    private boolean canLoop;
    private boolean autoPlay;
    /**
     * True while a playTask is posted; startPlay checks it so a second call does not start a
     * second chain that would double the speed.
     */
    private boolean playing;
    private int interval = 3000;
    private int scrollDuration;
    private int pageMargin;
    private int revealWidth;
    private int pageStyle;
    private int indicatorGravity;

    private final Runnable playTask = new Runnable() {
        @Override
        public void run() {
            // An adapter that is missing or holds one item or none ends the chain here, because
            // the task is not reposted.
            if (adapter == null || adapter.getListSize() <= 1) {
                return;
            }
            int next = viewPager.getCurrentItem() + 1;
            // The wrap is checked against getItemCount, the adapter's page count, not getListSize,
            // so with looping it wraps only after the last page of all rounds.
            if (next >= adapter.getItemCount()) {
                next = 0;
            }
            // Moving back to page 0 jumps without animation, so the pager does not scroll
            // backwards across every page in between.
            viewPager.setCurrentItem(next, next != 0);
            handler.postDelayed(this, interval);
        }
    };

    public BannerViewPager(@NonNull Context context) {
        super(context);
        viewPager = new ViewPager2(context);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicator = new IndicatorView(context);
        // Added after the pager, so the dots are drawn over the pages.
        addView(indicator);
        layoutIndicator();
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (adapter != null) {
                    indicator.onPageScrolled(adapter.getRealPosition(position), positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                if (adapter != null) {
                    indicator.onPageSelected(adapter.getRealPosition(position));
                }
            }
        });
    }

    public BannerViewPager<T> setScrollDuration(int scrollDuration) {
        this.scrollDuration = scrollDuration;
        return this;
    }

    public BannerViewPager<T> setIndicatorSlideMode(int slideMode) {
        // Mode 0 leaves smooth false, so onPageScrolled is ignored and the dot moves only when a
        // page is selected.
        indicator.smooth = slideMode != 0;
        return this;
    }

    public BannerViewPager<T> setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
        return this;
    }

    public BannerViewPager<T> setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        return this;
    }

    public BannerViewPager<T> setIndicatorGravity(int gravity) {
        this.indicatorGravity = gravity;
        layoutIndicator();
        return this;
    }

    public BannerViewPager<T> setIndicatorStyle(int style) {
        indicator.circle = style == 0;
        return this;
    }

    public BannerViewPager<T> setInterval(int interval) {
        this.interval = interval;
        return this;
    }

    public BannerViewPager<T> setIndicatorVisibility(int visibility) {
        indicator.setVisibility(visibility);
        return this;
    }

    public BannerViewPager<T> setIndicatorSliderRadius(int radius) {
        indicator.radius = radius;
        // A new radius changes the dot row's measured size, so the layout params are applied
        // again, which requests a new layout.
        layoutIndicator();
        return this;
    }

    public BannerViewPager<T> setUserInputEnabled(boolean userInputEnabled) {
        viewPager.setUserInputEnabled(userInputEnabled);
        return this;
    }

    public BannerViewPager<T> setIndicatorSliderColor(int normalColor, int checkedColor) {
        indicator.normalColor = normalColor;
        indicator.checkedColor = checkedColor;
        indicator.invalidate();
        return this;
    }

    public BannerViewPager<T> setAdapter(BaseBannerAdapter<T> adapter) {
        this.adapter = adapter;
        return this;
    }

    public BannerViewPager<T> setOnPageClickListener(OnPageClickListener listener) {
        this.pageClickListener = listener;
        return this;
    }

    public BannerViewPager<T> setPageMargin(int pageMargin) {
        this.pageMargin = pageMargin;
        return this;
    }

    public BannerViewPager<T> setRevealWidth(int revealWidth) {
        this.revealWidth = revealWidth;
        return this;
    }

    public BannerViewPager<T> setPageStyle(int pageStyle) {
        this.pageStyle = pageStyle;
        return this;
    }

    /**
     * Builds the pager from the settings made so far. The adapter must be set.
     */
    public void create() {
        // With no adapter nothing is built, and refreshData and startPlay also return early.
        if (adapter == null) {
            return;
        }
        adapter.canLoop = canLoop;
        adapter.pageClickListener = pageClickListener;
        viewPager.setAdapter(adapter);

        CompositePageTransformer transformer = new CompositePageTransformer();
        if (pageMargin > 0) {
            transformer.addTransformer(new MarginPageTransformer(pageMargin));
        }
        if (pageStyle != 0) {
            // The neighbouring pages show in the padding at both sides.
            int side = revealWidth + pageMargin;
            // The padding goes on the RecyclerView that ViewPager2 holds as its first child.
            // Turning off clipToPadding lets the neighbouring pages draw inside that padding. For
            // example, revealWidth 40 and pageMargin 20 give 60 px on each side.
            RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
            recyclerView.setPadding(side, 0, side, 0);
            recyclerView.setClipToPadding(false);
            // Keeps one page on each side laid out, so the neighbours are there to be seen.
            viewPager.setOffscreenPageLimit(1);
            // Style 2 gets only the padding; 4 scales the height of the side pages, and 8 also
            // scales their width.
            if (pageStyle == 4 || pageStyle == 8) {
                transformer.addTransformer(new ViewPager2.PageTransformer() {
                    @Override
                    public void transformPage(@NonNull View page, float position) {
                        // The scale falls linearly with the distance from the centre and stops at
                        // one page. Position 0 gives 1, 0.5 gives 1 − 0.15 × 0.5 = 0.925, and 1 or
                        // more gives 0.85.
                        float scale = 1 - (1 - SIDE_PAGE_SCALE) * Math.min(1f, Math.abs(position));
                        page.setScaleY(scale);
                        if (pageStyle == 8) {
                            page.setScaleX(scale);
                        }
                    }
                });
            }
        }
        viewPager.setPageTransformer(transformer);
        // A duration of 0 or less keeps ViewPager2's own scroll speed.
        if (scrollDuration > 0) {
            ScrollSpeedHelper.setScrollDuration(viewPager, scrollDuration);
        }
    }

    /**
     * Shows the given items from the first one on, and restarts auto play.
     */
    public void refreshData(List<T> list) {
        if (adapter == null) {
            return;
        }
        // Play is stopped before the data changes, so a pending playTask cannot advance over the
        // old page count.
        stopPlay();
        adapter.setData(list);
        adapter.notifyDataSetChanged();
        int size = adapter.getListSize();
        int start = 0;
        if (canLoop && size > 1) {
            // Starts in the middle round, on the first item, so both directions can be swiped.
            start = size * (BaseBannerAdapter.LOOP_ROUNDS / 2);
        }
        viewPager.setCurrentItem(start, false);
        indicator.setPageCount(size);
        // The dots restart on item 0, which matches the first item that both starting pages show.
        indicator.onPageSelected(0);
        layoutIndicator();
        startPlay();
    }

    public List<T> getData() {
        return adapter != null ? adapter.getData() : null;
    }

    public int getCurrentItem() {
        // Returns the item index, not the pager page, and 0 when there is no adapter.
        return adapter != null ? adapter.getRealPosition(viewPager.getCurrentItem()) : 0;
    }

    public void startPlay() {
        // This returns early when auto play is off, a task is already posted, there is no adapter,
        // or there is one item or none.
        if (!autoPlay || playing || adapter == null || adapter.getListSize() <= 1) {
            return;
        }
        playing = true;
        handler.postDelayed(playTask, interval);
    }

    public void stopPlay() {
        playing = false;
        handler.removeCallbacks(playTask);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A finger down pauses auto play, and lifting, cancelling or touching outside resumes it.
        // The event is always passed on, so swipes and taps still reach the pager.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                stopPlay();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                startPlay();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the posted task stops the pager from advancing while it is off screen;
        // onAttachedToWindow starts it again.
        stopPlay();
        super.onDetachedFromWindow();
    }

    private void layoutIndicator() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int vertical = Gravity.BOTTOM;
        // Gravity 2 puts the dots at the start, 4 at the end, and any other value centres them,
        // always along the bottom edge.
        int horizontal = indicatorGravity == 2 ? Gravity.START : indicatorGravity == 4 ? Gravity.END : Gravity.CENTER_HORIZONTAL;
        params.gravity = vertical | horizontal;
        // 10 dp in pixels: with a density of 2 this is 20 px at the sides and bottom.
        int margin = Math.round(10 * getResources().getDisplayMetrics().density);
        params.setMargins(margin, 0, margin, margin);
        indicator.setLayoutParams(params);
        indicator.requestLayout();
    }

    /**
     * A row of dots, one per item, with the current one in the checked colour.
     */
    private static class IndicatorView extends View {
        int normalColor = Color.GRAY;
        int checkedColor = Color.WHITE;
        int radius;
        boolean circle = true;
        boolean smooth;
        private int count;
        private int current;
        private float offset;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();

        IndicatorView(Context context) {
            super(context);
            radius = Math.round(4 * context.getResources().getDisplayMetrics().density);
        }

        void setPageCount(int count) {
            this.count = count;
            requestLayout();
            invalidate();
        }

        void onPageSelected(int position) {
            current = position;
            offset = 0;
            invalidate();
        }

        void onPageScrolled(int position, float positionOffset) {
            if (!smooth) {
                return;
            }
            // Position is the item under the left page of the scroll, and positionOffset, from 0
            // to 1, is how far the scroll has gone toward the next one.
            current = position;
            offset = positionOffset;
            invalidate();
        }

        private float gap() {
            return radius * 2f;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Dots are 2·radius wide with a 2·radius gap, so 3 dots of radius 4 measure 3·8 + 2·8
            // = 40 by 8 px. A row of one dot or none measures 0 by 0.
            int width = count <= 1 ? 0 : Math.round(count * radius * 2 + (count - 1) * gap());
            setMeasuredDimension(width, count <= 1 ? 0 : radius * 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A single item needs no indicator.
            if (count <= 1) {
                return;
            }
            // The step from one dot's left edge to the next is 4·radius, so with radius 4 the dots
            // start at 0, 16 and 32.
            float step = radius * 2 + gap();
            paint.setColor(normalColor);
            for (int i = 0; i < count; i++) {
                drawDot(canvas, i * step);
            }
            paint.setColor(checkedColor);
            float x = current * step;
            // On the last dot the offset is ignored, so the checked dot does not slide past the
            // end of the row while looping back to the first item.
            if (current < count - 1) {
                x += offset * step;
            }
            drawDot(canvas, x);
        }

        private void drawDot(Canvas canvas, float left) {
            rect.set(left, 0, left + radius * 2, radius * 2);
            if (circle) {
                canvas.drawOval(rect, paint);
            } else {
                // The non-circle style draws a square of the same size with corners rounded by
                // half the radius.
                canvas.drawRoundRect(rect, radius / 2f, radius / 2f, paint);
            }
        }
    }
}

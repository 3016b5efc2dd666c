package ae.quavivik.elifeon.components.libs.bannerview.src.main.java.com.zhpan.bannerview.provider;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import android.graphics.Rect;

/**
 * Layout manager put in place of a ViewPager2's own (see app.scroll.ScrollSpeedHelper) so that a
 * page change scrolls for a fixed duration, in ms.
 */
public class ScrollDurationManger extends LinearLayoutManager {

    private final ViewPager2 viewPager2;
    private final int duration;

    public ScrollDurationManger(ViewPager2 viewPager2, int duration, LinearLayoutManager linearLayoutManager) {
        super(viewPager2.getContext(), linearLayoutManager.getOrientation(), false);
        this.viewPager2 = viewPager2;
        this.duration = duration;
    }

    /**
     * Like ViewPager2's own layout manager, keeps the pager's offscreen page limit laid out on
     * both sides.
     */
    @Override
    protected void calculateExtraLayoutSpace(@NonNull RecyclerView.State state, @NonNull int[] extraLayoutSpace) {
        int pageLimit = viewPager2.getOffscreenPageLimit();
        if (pageLimit == ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT) {
            super.calculateExtraLayoutSpace(state, extraLayoutSpace);
            return;
        }
        int pageSize = getOrientation() == HORIZONTAL
                ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        extraLayoutSpace[0] = pageSize * pageLimit;
        extraLayoutSpace[1] = pageSize * pageLimit;
    }

    /**
     * Like ViewPager2's own layout manager, focus changes never scroll the pages.
     */
    @Override
    public boolean requestChildRectangleOnScreen(@NonNull RecyclerView parent, @NonNull View child,
                                                 @NonNull Rect rect, boolean immediate, boolean focusedChildVisible) {
        return false;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int calculateTimeForDeceleration(int dx) {
                return duration;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}

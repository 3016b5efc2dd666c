/*
 * Changes how long ViewPager2 page changes take by replacing its inner RecyclerView's layout
 * manager with a ScrollDurationManger built around the original. ViewPager2 keeps references to
 * its layout manager in private fields, so each one is rewritten through reflection to make the
 * pager, its page-transformer adapter and its scroll-event adapter use the new manager. A missing
 * field ends the method with a printed stack trace, possibly after only some references were
 * switched.
 */
package app.scroll;

import ae.quavivik.elifeon.components.libs.bannerview.src.main.java.com.zhpan.bannerview.provider.ScrollDurationManger;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.lang.reflect.Field;

public class ScrollSpeedHelper {

    public static void setScrollDuration(ViewPager2 viewPager2, int duration) {
        try {
            // Expects the pager's first child to be its RecyclerView; another type throws
            // ClassCastException, which this catch doesn't handle.
            RecyclerView recyclerView =
                    (RecyclerView) viewPager2.getChildAt(0);
            recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Without a layout manager, nothing is replaced.
            if (layoutManager == null) {
                return;
            }
            ScrollDurationManger scrollDurationManger
                    = new ScrollDurationManger(viewPager2, duration, layoutManager);
            recyclerView.setLayoutManager(scrollDurationManger);
            // setLayoutManager detaches the old manager and clears its mRecyclerView; this
            // restores it so the wrapped manager can still reach the view.
            Field field = RecyclerView.LayoutManager.class.
                    getDeclaredField("mRecyclerView");
            field.setAccessible(true);
            field.set(layoutManager, recyclerView);

            // ViewPager2 drives paging through this field, so it must point at the new manager.
            Field pagerLayoutManager = ViewPager2.class.getDeclaredField("mLayoutManager");
            pagerLayoutManager.setAccessible(true);
            pagerLayoutManager.set(viewPager2, scrollDurationManger);

            Field pageTransformerAdapter = ViewPager2.class.getDeclaredField("mPageTransformerAdapter");
            pageTransformerAdapter.setAccessible(true);
            Object mPageTransformerAdapter = pageTransformerAdapter.get(viewPager2);
            // Updated only when present; the same holds for the scroll-event adapter below.
            if (mPageTransformerAdapter != null) {
                Field adapterLayoutManager = mPageTransformerAdapter.getClass().getDeclaredField("mLayoutManager");
                adapterLayoutManager.setAccessible(true);
                adapterLayoutManager.set(mPageTransformerAdapter, scrollDurationManger);
            }


            Field scrollEventAdapter = ViewPager2.class.getDeclaredField("mScrollEventAdapter");
            scrollEventAdapter.setAccessible(true);
            Object mScrollEventAdapter = scrollEventAdapter.get(viewPager2);
            if (mScrollEventAdapter != null) {
                Field viewLayoutManager = mScrollEventAdapter.getClass().getDeclaredField("mLayoutManager");
                viewLayoutManager.setAccessible(true);
                viewLayoutManager.set(mScrollEventAdapter, scrollDurationManger);
            }

        } catch (NoSuchFieldException | IllegalAccessException e) {
            // The field names are library internals; if one is missing, the pager keeps whatever
            // was switched before the failure.
            e.printStackTrace();
        }
    }

}

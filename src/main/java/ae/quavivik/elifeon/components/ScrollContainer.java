package ae.quavivik.elifeon.components;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;

/**
 * Stacks an overlay frame layout on top of a scroll view. While scrolling, the overlay
 * stays in place until the scroll passes the end of the content less a 16:9 area of the
 * screen width; from there it moves up with the scroll, unless pinning is enabled.
 */
public class ScrollContainer extends UIComponent {
    public final String tag = getClass().getSimpleName();

    // Layout
    public FrameLayout overlayLayout;
    public ObservableScrollView scrollView;

    public Boolean pinEnabled;

    public ScrollContainer(@NonNull Context context) {
        super(context);
    }
    
    public void resetScroll() {

        overlayLayout.setScrollX(0);
        overlayLayout.setScrollY(0);
        overlayLayout.setY(0);
        scrollView.setVisibility(GONE);
        scrollView.setScrollX(0);
        scrollView.setScrollY(0);
    }

    public void showScrollView() {
        scrollView.setVisibility(VISIBLE);
        // Reapplies the overlay offset for the current scroll, since resetScroll set its Y to 0.
        updateOverlayPosition(0, scrollView.getScrollY(), 0, scrollView.getScrollY());

    }

    /**
     * Repositions the overlay for the given scroll position.
     *
     * @param l    The horizontal scroll position
     * @param t    The vertical scroll position
     * @param oldl The previous horizontal scroll position
     * @param oldt The previous vertical scroll position
     */
    public void updateOverlayPosition(int l, int t, int oldl, int oldt) {

        // When pinned, the overlay stays wherever it was last placed. pinEnabled must be non-null;
        // init sets it to false.
        if (pinEnabled)
            return;

        // Requires the scroll view to already have a child.
        int scrollViewHeight = scrollView.getChildAt(0).getHeight();
        int layoutHeight = ScrollContainer.this.getHeight();
        // Height of a 16:9 area at full screen width; 1080px gives 607px.
        int playerHeight = getScreenWidth() * 9 / 16;

        int delta = scrollViewHeight - layoutHeight - playerHeight;

        if (delta < 0)
            delta = 0;

        // The overlay stays put until the scroll passes delta, then moves up with it. For example,
        // content 3000, container 1800 and width 1080 give delta 593, so t=800 puts the overlay at
        // y -207.
        float tw = t > delta ? delta - t : 0;
        overlayLayout.setY(tw);
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        pinEnabled = false;
        scrollView = new ObservableScrollView(context);
        addView(scrollView);

        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        scrollView.setLayoutParams(lp);
        // Stops children taking focus, so a focus change cannot scroll the view by itself.
        scrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        overlayLayout = new FrameLayout(context);
        // Added after the scroll view so the overlay draws on top of it.
        addView(overlayLayout);

        overlayLayout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        scrollView.owner = this;

        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setHorizontalScrollBarEnabled(false);
    }

    public class ObservableScrollView extends ScrollView {
        public ScrollContainer owner;

        public ObservableScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
            
            // Let the owning container reposition its overlay.
            if (owner != null) {
                owner.updateOverlayPosition(l, t, oldl, oldt);
            }
        }
    }
}

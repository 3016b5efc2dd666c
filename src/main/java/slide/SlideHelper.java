package slide;

import android.view.View;
import android.widget.RelativeLayout;

import anim.ViewUtil;

/**
 * Slides and scales a view relative to an anchor view. Subclasses decide whether this is done
 * through layout parameters or view transforms.
 */
public abstract class SlideHelper {

    private final View view;
    private final View anchorView;

    private float heightScale;
    private float widthScale;

    private int topMargin;
    private int leftMargin;
    private int measuredHeight;
    private int measuredWidth;

    /**
     * Creates a new helper for {@code view}, measured against {@code containerView}.
     */
    public SlideHelper(View view, View containerView) {
        this.view = view;
        this.anchorView = containerView;
    }

    public int getTopMargin() {
        return topMargin;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public abstract int computeLayoutHeight();

    public abstract int computeLayoutWidth();

    public int getMeasuredHeight() {
        // A cached value of 0 counts as not cached. It is re-read from the view until the view
        // reports a nonzero size, and after that only setHeight replaces it.
        if (measuredHeight == 0) measuredHeight = view.getMeasuredHeight();
        return measuredHeight;
    }

    public int getMeasuredWidth() {
        // Same caching rule as the height: 0 means read the view again.
        if (measuredWidth == 0) measuredWidth = view.getMeasuredWidth();
        return measuredWidth;
    }

    protected View getAnchorView() {
        return anchorView;
    }

    protected View getView() {
        return view;
    }

    public float getWidthScale() {
        return widthScale;
    }

    public float getHeightScale() {
        return heightScale;
    }

    public boolean isCenteredAbove() {
        int anchorHeight = anchorView.getHeight();
        // Compares the view's vertical centre, taken from translationY rather than top, with the
        // anchor's midpoint. For example, translationY 100, height 200 and anchor height 500 give
        // 200 < 250, which is true.
        return ViewUtil.getTranslationY(view) + view.getHeight() * .5F < anchorHeight * .5;
    }

    public abstract boolean isAtStartEdge();

    public abstract boolean isPastEndEdge();

    public abstract boolean isAtBottomEdge();

    public abstract boolean isAtRightEdge();

    /**
     * Returns {@code true} when the view's top edge is at the top of its parent.
     */
    public boolean isAtTop() {
        return view.getTop() == 0;
    }

    public void setTopMargin(int topMargin) {
        this.topMargin = Math.round(topMargin);
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = Math.round(leftMargin);
    }

    public void setHeight(int height) {
        // Heights of zero or less are ignored, leaving both the cached height and the layout
        // params unchanged.
        if (height > 0) {
            measuredHeight = height;
            // The cast requires the view to sit in a RelativeLayout; otherwise it throws
            // ClassCastException.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
            lp.height = height;
            view.setLayoutParams(lp);
        }
    }

    public void setWidthScale(float widthScale) {
        this.widthScale = widthScale;
    }

    public void setHeightScale(float heightScale) {
        this.heightScale = heightScale;
    }

    /**
     * Applies the sliding animation to the view.
     */
    public abstract void applyHorizontalSlide(float tX);

    public abstract void applyScale(float progress);
}

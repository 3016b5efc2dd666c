/*
 * Slides and scales a view by rewriting its RelativeLayout params and calling layout with computed
 * bounds. The anchor view's size is used for the edge checks. The margins and scale factors come
 * from the base helper's setters.
 */
package slide;

import android.view.View;
import android.widget.RelativeLayout;

/**
 * Slides and scales the view by changing its {@link RelativeLayout} parameters and layout bounds.
 */
class RelativeSlideHelper extends SlideHelper {

    /**
     * Taken from the view at construction, so the view's params must already be
     * RelativeLayout.LayoutParams. applyScale changes them in place.
     */
    private final RelativeLayout.LayoutParams layoutParams;

    RelativeSlideHelper(View view, View parent) {
        super(view, parent);
        layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
    }

    /**
     * Moves the right edge inward by the left margin times progress. For example, measured width
     * 300, margin 20 and progress 0.5 give a right edge of 290.
     */
    private int rightForProgress(float progress) {
        float leftProgress = progress;
        return (int) (getMeasuredWidth() - getLeftMargin() * leftProgress);
    }

    @Override
    public int computeLayoutHeight() {
        // Height shrinks by one over the scale factor, and the top margin is added. Height 400,
        // heightScale 2 and margin 10 give 400·0.5+10 = 210.
        float factor = 1 - 1 / getHeightScale();
        return (int) ((getMeasuredHeight() * factor) + getTopMargin());
    }

    @Override
    public int computeLayoutWidth() {
        float factor = 1 - 1 / getWidthScale();
        return (int) ((getMeasuredWidth() * factor) + getLeftMargin());
    }

    @Override
    public boolean isAtStartEdge() {
        // The view counts as at the start once its left edge, less the margin, is within 5% of the
        // anchor's width.
        return getView().getLeft() - getLeftMargin() < getAnchorView().getWidth() * .05;
    }

    @Override
    public boolean isPastEndEdge() {
        // The view counts as past the end once its left edge, less the margin, exceeds 75% of the
        // anchor's width.
        return getView().getLeft() - getLeftMargin() > getAnchorView().getWidth() * .75;
    }

    @Override
    public boolean isAtBottomEdge() {
        return getView().getBottom() + getTopMargin() == getAnchorView().getHeight();
    }

    @Override
    public boolean isAtRightEdge() {
        return getView().getRight() + getLeftMargin() == getAnchorView().getWidth();
    }

    @Override
    public void applyHorizontalSlide(float progress) {
        int r = rightForProgress(progress);
        // The left edge is derived from the params width, so the view keeps whatever width
        // applyScale last set.
        int l = r - layoutParams.width;
        int t = getView().getTop();
        int b = t + layoutParams.height;
        getView().layout(l, t, r, b);
    }

    @Override
    public void applyScale(float progress) {
        // Shrinks each dimension by progress divided by its scale factor. With widthScale 2 and
        // progress 1, the width becomes half the measured width.
        layoutParams.width = (int) (getMeasuredWidth() * (1 - progress / getWidthScale()));
        layoutParams.height = (int) (getMeasuredHeight() * (1 - progress / getHeightScale()));
        getView().setLayoutParams(layoutParams);
    }
}

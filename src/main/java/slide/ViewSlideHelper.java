/*
 * Slides and scales a view with translation and scale transforms, leaving its layout bounds
 * unchanged. Edge checks compare the right edge, less the left margin, with fractions of the
 * anchor's width.
 */
package slide;

import android.view.View;

import anim.ViewUtil;

/**
 * Slides and scales the view through view transforms.
 */
class ViewSlideHelper extends SlideHelper {

    ViewSlideHelper(View view, View anchorView) {
        super(view, anchorView);
    }

    @Override
    public int computeLayoutHeight() {
        return getView().getHeight();
    }

    @Override
    public int computeLayoutWidth() {
        return getMeasuredWidth();
    }

    @Override
    public boolean isAtStartEdge() {
        // At the start while the right edge less the margin is under 60% of the anchor's width.
        // For an anchor 1000 wide, that means under 600.
        return getView().getRight() - getLeftMargin() < getAnchorView().getWidth() * .6;
    }

    @Override
    public boolean isPastEndEdge() {
        // Past the end once the right edge less the margin exceeds 125% of the anchor's width,
        // which is reachable only while the view is translated beyond the anchor.
        return getView().getRight() - getLeftMargin() > getAnchorView().getWidth() * 1.25;
    }

    @Override
    public boolean isAtBottomEdge() {
        return getView().getBottom() == getAnchorView().getHeight();
    }

    @Override
    public boolean isAtRightEdge() {
        return getView().getRight() == getAnchorView().getWidth();
    }

    @Override
    public void applyHorizontalSlide(float progress) {
        // Progress scales the offset. For example, width 300 and left margin 20 give translationX
        // 280 at progress 1.
        ViewUtil.setTranslationX(getView(), progress * (getView().getWidth() - getLeftMargin()));
    }

    @Override
    public void applyScale(float progress) {
        // Each axis shrinks by progress divided by its scale. widthScale 2 at progress 1 gives
        // scaleX 0.5.
        ViewUtil.setScaleX(getView(), 1 - progress / getWidthScale());
        ViewUtil.setScaleY(getView(), 1 - progress / getHeightScale());
    }
}

package app.pager2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Shrinks side pages toward minScale and pulls them in over the space the shrinking frees, so
 * they overlap the centre page; side pages are also rotated and faded by the given amounts.
 */
public class ZoomOutTransformer implements ViewPager2.PageTransformer {

    private final int orientation;
    private final float minScale;
    private final float unselectedRotation;
    private final float unselectedAlpha;
    private final float itemGap;

    /**
     * orientation is a ViewPager2 orientation. The rotation in degrees, the alpha and the gap in
     * pixels apply in full to pages one or more positions away.
     */
    public ZoomOutTransformer(int orientation, float minScale, float unselectedRotation,
                              float unselectedAlpha, float itemGap) {
        this.orientation = orientation;
        this.minScale = minScale;
        this.unselectedRotation = unselectedRotation;
        this.unselectedAlpha = unselectedAlpha;
        this.itemGap = itemGap;
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        // 0 for the centre page, 1 for pages one or more positions away.
        float distance = Math.min(Math.abs(position), 1f);
        float scale = 1 - (1 - minScale) * distance;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(1 - (1 - unselectedAlpha) * distance);
        if (orientation == ViewPager2.ORIENTATION_HORIZONTAL) {
            // For example, width 400 and scale 0.8 at position 1 move the page 40 to the left.
            float freed = page.getWidth() * (1 - scale) / 2;
            page.setTranslationX(-position * (freed - itemGap));
            page.setRotationY(-unselectedRotation * Math.signum(position) * distance);
        } else {
            float freed = page.getHeight() * (1 - scale) / 2;
            page.setTranslationY(-position * (freed - itemGap));
            page.setRotationX(unselectedRotation * Math.signum(position) * distance);
        }
    }
}

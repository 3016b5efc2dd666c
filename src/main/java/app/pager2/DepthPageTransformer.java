/*
 * ViewPager2 transformer that shrinks pages toward sideScale as they move off centre and turns
 * them about the Y axis. The pivot slides so that each page scales toward the edge nearest the
 * centre page.
 */
package app.pager2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

public class DepthPageTransformer implements ViewPager2.PageTransformer {

    private final float sideScale;

    public DepthPageTransformer(float center) {
        // Example: a center of 0.96 gives a sideScale of 0.8.
        this.sideScale = center / 1.2f;
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        int width = page.getWidth();
        int height = page.getHeight();
        // 180 * 0.25 * 1.5 is 67.5, so the angle is about 67.5 degrees at position 1 and about
        // -47.7 degrees at -0.5.
        float yRot = (float) (Math.sin(position * 1.57) * 180 * 0.25 * 1.5);
        page.setPivotY(height / 2f);
        page.setPivotX(width / 2f);
        // [-Infinity,-1)

        if (position < -1) {
            page.setScaleX(sideScale);
            page.setScaleY(sideScale);
            page.setPivotX(width);
            // [-1,1]
        } else if (position <= 1) {
            float sX;
            if (position < 0) {
                // Example with sideScale 0.8 at position -0.5: the scale is 0.9 and the pivot sits
                // at 0.75 of the width.
                sX = (position + 1) * (1 - sideScale) + sideScale;
                page.setScaleX(sX);
                page.setScaleY(sX);
                float pX = width * (0.5f + (-position * 0.5f));
                page.setPivotX(pX);
            } else {
                float sY = (1 - sideScale) * (1 - position) + sideScale;
                page.setScaleX(sY);
                page.setScaleY(sY);
                float pX = width * ((1 - position) * 0.5f);
                page.setPivotX(pX);
            }
        } else {
            page.setPivotX(0);
            page.setScaleX(sideScale);
            page.setScaleY(sideScale);
        }
        page.setRotationY(yRot);
    }
}

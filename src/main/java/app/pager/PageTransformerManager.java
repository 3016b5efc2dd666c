/*
 * Maintains a ViewPager2 CompositePageTransformer that holds at most one margin transformer and
 * one page transformer (zoom-out or depth). Each apply method removes its previous transformer
 * before adding a new one. Settings come from a PagerSettings instance that is shared with
 * PagerAttributesReader, which loadAttributes fills from XML attributes. The margin is read only
 * when applyMarginTransformer runs, so setPageMargin or loadAttributes must come first for a new
 * value to take effect.
 */
package app.pager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager2.widget.CompositePageTransformer;
import androidx.viewpager2.widget.MarginPageTransformer;
import androidx.viewpager2.widget.ViewPager2;

import app.pager2.DepthPageTransformer;
import app.pager2.ZoomOutTransformer;

public class PageTransformerManager {
    private MarginPageTransformer marginTransformer;
    private ViewPager2.PageTransformer pageTransformer;
    private final CompositePageTransformer compositeTransformer;
    private final PagerAttributesReader attributesReader;
    private PagerSettings settings;

    public PageTransformerManager() {
        PagerSettings pagerSettings = new PagerSettings();
        settings = pagerSettings;
        // The reader gets the same settings object, so the values it reads are the ones that
        // getSettings and the apply methods see.
        attributesReader = new PagerAttributesReader(pagerSettings);
        compositeTransformer = new CompositePageTransformer();
    }

    public void applyMarginTransformer() {
        // Removing the old transformer first keeps a single margin transformer in the composite,
        // and the new one captures the margin as it is now.
        removeMarginTransformer();
        MarginPageTransformer marginPageTransformer =
                new MarginPageTransformer(settings.getPageMargin());
        marginTransformer = marginPageTransformer;
        compositeTransformer.addTransformer(marginPageTransformer);
    }

    public PagerSettings getSettings() {
        if (settings == null) {
            settings = new PagerSettings();
        }
        return settings;
    }

    public CompositePageTransformer getCompositeTransformer() {
        return compositeTransformer;
    }

    public void loadAttributes(Context context, AttributeSet attributeSet) {
        attributesReader.readAttributes(context, attributeSet);
    }

    public void removePageTransformer() {
        ViewPager2.PageTransformer pageTransformer = this.pageTransformer;
        if (pageTransformer != null) {
            compositeTransformer.removeTransformer(pageTransformer);
        }
    }

    public void removeMarginTransformer() {
        MarginPageTransformer marginPageTransformer = marginTransformer;
        if (marginPageTransformer != null) {
            compositeTransformer.removeTransformer(marginPageTransformer);
        }
    }

    public void applyZoomTransformer(boolean zoom, float factor) {
        removePageTransformer();
        ViewPager2.PageTransformer zoomOutTransformer;
        // When zoom is true, a ZoomOutTransformer is built from the settings' orientation and the
        // factor plus fixed extra arguments; otherwise a DepthPageTransformer is built from the
        // factor alone.
        if (zoom) {
            zoomOutTransformer = new ZoomOutTransformer(settings.getOrientation(), factor, 0.0f, 1.0f, 0.0f);
        } else {
            zoomOutTransformer = new DepthPageTransformer(factor);
        }
        pageTransformer = zoomOutTransformer;

        compositeTransformer.addTransformer(zoomOutTransformer);
    }

    /**
     * Only the stored value changes; an existing margin transformer keeps its old margin until
     * applyMarginTransformer runs again.
     */
    public void setPageMargin(int margin) {
        settings.setPageMargin(margin);
    }
}

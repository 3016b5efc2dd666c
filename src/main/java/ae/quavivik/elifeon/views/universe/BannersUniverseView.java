/*
 * Makes a universe screen whose list uses a banner carousel as its placeholder view. The carousel
 * is built in init ahead of the base init, so it exists before any later addUniverseList call
 * hands it to the list. It sits below the nav bar and gets the banners entry after each data
 * reload. List pause and resume follow the view's own.
 */
package ae.quavivik.elifeon.views.universe;

import ae.quavivik.elifeon.components.universe.cells.BannerCarousel;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import config.Theme;

public class BannersUniverseView extends UniverseView
{
    protected BannerCarousel banners;

    public BannersUniverseView(@NonNull Context context) {
        super(context);
    }

    /**
     * Fills the parent, pushed down by the nav bar height converted from dp to pixels.
     */
    protected void layoutBanners()
    {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
        params.topMargin = dpToPx(Theme.navBarHeight);
        banners.setLayoutParams(params);
    }

    @Override
    protected void addUniverseList() {
        super.addUniverseList();

        mUniverseList.placeholderView = banners;
    }

    @Override
    protected void init(Context context)
    {
        banners = new BannerCarousel(context);

        super.init(context);

        layoutBanners();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mUniverseList != null)
            mUniverseList.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mUniverseList != null) mUniverseList.onResume();
    }

    @Override
    protected void reloadData(Boolean force)
    {
        // The base reload rebuilds mDataArray and sets mBannersModel only when a banners service
        // has data, so the carousel may get null or the entry from an earlier reload.
        super.reloadData(force);

        // load banners after recycler is loaded
        banners.setSource(mBannersModel, 0);
    }
}

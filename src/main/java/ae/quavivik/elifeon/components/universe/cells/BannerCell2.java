/*
 * Shows a service's JSON data array as an auto-playing, looping banner carousel in which the
 * neighbouring pages show at the sides. setSource makes this cell the service's delegate and
 * starts loading. onPrimaryAction then moves to the UI thread, where loadBanners hands the items
 * to the pager. The poster height sets the height of the pager and of the cell, and the width
 * shown at each side is derived from it. A tapped page either goes straight to requestPlayback or
 * first has its details fetched, with at most one details request held in pendingRequest.
 */
package ae.quavivik.elifeon.components.universe.cells;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.components.libs.bannerview.src.main.java.com.zhpan.bannerview.BannerViewPager;
import ae.quavivik.elifeon.components.libs.bannerview.src.main.java.com.zhpan.bannerview.BaseBannerAdapter;
import ae.quavivik.elifeon.components.universe.ContentCell;
import ae.quavivik.elifeon.components.universe.ServiceEntry;
import ae.quavivik.elifeon.model.ContentModel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import app.util.AppUtils;
import config.Theme;

import com.huawei.phone.elife.R;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;
import viewholder.GenericViewHolder;

public class BannerCell2 extends CallbackCell {
    protected BannerViewPager pager;
    protected BannerAdapter bannerAdapter;
    /**
     * Holds the details request still in flight. It is cancelled when another page is tapped and
     * cleared when its result arrives.
     */
    protected ApiClient pendingRequest;
    /**
     * On phones this is the theme banner height converted to pixels. On tablets the pager takes
     * whatever screen height remains after a fixed dp allowance plus a quarter of the cached
     * content frame height.
     */
    public static int getBannerPosterHeight() {
        int h1 = AppUtils.dpToPxInt(Theme.bannerHeight);
        if (App.instance.isTablet()) {
            int screenHeight = AppUtils.getScreenSideLength(Boolean.FALSE);
            int frameHeight = ContentCell.computeCachedSize(screenHeight, true, AppUtils.dpToPxInt(ContentCell.aspectWidth), AppUtils.dpToPxInt(ContentCell.aspectHeight)).y;

            h1 = Math.round(AppUtils.dpToPx(Theme.topOffset + 230 + 30 + (frameHeight / 4.f)));
            // For example, with a screen height of 1600 px and an h1 of 900 px, the banner is 700
            // px tall. If h1 were 1800 px, h would be -200, and the fallback height would be used.
            int h = screenHeight - h1;

            if (h < 0) {
                h1 = AppUtils.dpToPxInt(Theme.fallbackBannerHeight);
            } else {
                h1 = h;
            }
        }
        return h1;
    }

    /**
     * Gives the width shown on each side of the centred page, for a page that is 16:9 at the
     * poster height. For example, a height of 540 gives a width of 960, and on a 1280 px wide
     * screen that leaves 320 px, so 160 px for each side.
     */
    public static int getSecondaryBannerDisplayedWidth() {
        int pw = getBannerPosterHeight();

        int screenWidth = AppUtils.getScreenSideLengthInverse(Boolean.FALSE);
        int width = Math.round(pw * 16) / 9;
        int availableWidth = screenWidth - width;

        return availableWidth / 2;
    }

    public BannerCell2(Context context) {
        super(context);
    }

    private void loadBanners() {
        // Leaves the pager unchanged until a source with a service and a loaded data array exists.
        if (sourceItem == null) return;
        AbstractService service = sourceItem.service;
        if (service == null) return;
        JSONArray items = service.dataArray;
        if (items == null) return;

        List<JSONObject> data = new ArrayList<>();
        if (items.length() > 0) {
            // Each array index adds exactly one list entry, so pager positions match the array
            // positions.
            for (int i=0, len=items.length(); i<len; i++) {
                JSONObject item = items.optJSONObject(i);
                data.add(item);
            }
        }

        pager.refreshData(data);
    }

    /**
     * The pager fills the cell's width at the poster height. The cell itself is as wide as the
     * screen and 20 dp taller than the pager.
     */
    private void layoutBanner() {
        FrameLayout.LayoutParams l = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getCellHeight());
        pager.setLayoutParams(l);

        FrameLayout.LayoutParams pl = new FrameLayout.LayoutParams(getScreenWidth(Boolean.FALSE), getCellHeight() + dpToPx(20));
        setLayoutParams(pl);
    }

    @Override
    public void onPrimaryAction() {
        // Delegate callbacks may arrive off the main thread, and Android only allows view changes
        // on the UI thread, so the pager is refreshed there.
        runOnUiThread(this::loadBanners);
    }
    @Override
    public void onSecondaryAction() {}
    @Override
    public void onCancel() {}

    public int getCellHeight() {
        return getBannerPosterHeight();
    }

    @SuppressLint("WrongConstant")
    @Override
    protected void init(Context context) {
        super.init(context);

        bannerAdapter = new BannerAdapter();
        // The setters configure the pager before create builds it, so any further option has to be
        // set before the create call below.
        pager = new BannerViewPager<JSONObject>(context)
                .setScrollDuration(600)
                .setIndicatorSlideMode(2)
                .setCanLoop(true)
                .setAutoPlay(true)
                .setIndicatorGravity(0)
                .setIndicatorStyle(0)
                .setInterval(5000)
                .setIndicatorVisibility(0)
                .setIndicatorSliderRadius(dpToPx(3))
                .setUserInputEnabled(true)
                .setIndicatorSliderColor(Color.GRAY, Color.WHITE)
                .setAdapter(bannerAdapter)
                .setOnPageClickListener(new BannerViewPager.OnPageClickListener() {
                    @Override
                    public void onPageClick(View view, int position) {
                        // Cancels an earlier details request, so that only the newest tap can
                        // produce a details result.
                        if (pendingRequest != null) {
                            pendingRequest.cancel();
                            pendingRequest = null;
                        }
                        if (view instanceof PagerCell) {
                            JSONObject model = ((PagerCell)view).getData();
                            ContentModel m = new ContentModel();
                            m.content = model;
                            // Free content, series, series episodes and channels go straight to
                            // playback. Anything else needs a details lookup first.
                            if (m.isFreeContent() || m.isSeries() || m.isSeriesEntryContent() || m.isChannel()) {
                                requestPlayback(model);
                            } else {
                                // Other content needs its details fetched first
                                if (!model.has("type") || !model.has("contentId")) return;
                                String type, id;
                                type = model.optString("type");
                                id = model.optString("contentId");
                                // A missing or empty contentId ends the tap silently, and no
                                // request is made.
                                if (id == null || id.isEmpty()) return;
                                JSONObject params = new JSONObject();
                                JsonUtils.put(params, "id", id);
                                JsonUtils.put(params, "type", type);
                                pendingRequest = BackendProxy.getInstance().contentService.getContentDetails(params, new JsonObjectCallback() {
                                    @Override
                                    public void onResult(JSONObject json) {
                                        // Clearing this first means a later tap will not try to
                                        // cancel a request that has already finished.
                                        pendingRequest = null;
                                        // A null or empty JSON result counts as a load failure,
                                        // and the user sees the localized error popup.
                                        if (json != null && json.length() > 0) {
                                            trackContentDetails(json);
                                        } else {
                                            App.instance.showErrorPopup(localize("error_loading"));
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
        pager.setClipToPadding(false);
        pager.setPageMargin(dpToPx(10));
        // The 10 dp page margin is taken off the side width, so the neighbouring page plus the gap
        // fills exactly the space next to the centred page.
        pager.setRevealWidth(getSecondaryBannerDisplayedWidth() - dpToPx(10));
        pager.setPageStyle(4);
        pager.create();
        addView(pager);

        // Sizes are applied last, once the pager has been added as a child.
        layoutBanner();
    }

    @Override
    protected void updateView() {}

    @Override
    public void setSource(ServiceEntry sourceItem, int index) {
        this.sourceItem = sourceItem;
        this.sourceItem.service.delegate = this;
        this.sourceItem.service.mNoDataDelegate = this;
        this.sourceItem.service.loadContent();
    }

    @Override
    public void serviceHasNoData(AbstractService service) {
    }

    public class BannerAdapter extends BaseBannerAdapter<JSONObject> {

        @Override
        public int getLayoutId(int viewType) {
            return R.layout.pager_cell;
        }

        @Override
        protected void bindData(GenericViewHolder<JSONObject> holder, JSONObject data, int position, int viewCount) {
            View view = holder.itemView;
            if (view instanceof PagerCell) {
                ((PagerCell)view).setData(data);
            }
        }
    }
}

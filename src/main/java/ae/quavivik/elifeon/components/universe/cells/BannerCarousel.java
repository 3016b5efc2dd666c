/*
 * Shows a swipeable carousel of banner posters with a dot indicator and a ten-second auto-advance
 * timer, inside a cell fed by a ServiceEntry. setSource makes this cell the service's delegate and
 * starts loading; onPrimaryAction reads the service's dataArray and hands it to setDataSource,
 * which, on the UI thread, binds it to the adapter and indicator, restores the saved page and
 * restarts the timer. A tap on a banner either opens its content directly or first fetches
 * details, keeping at most one such request in pendingRequest. The timer is stopped on swipe-out
 * and detach, and rescheduled on scroll, attach and new data.
 */
package ae.quavivik.elifeon.components.universe.cells;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.components.universe.ServiceEntry;
import ae.quavivik.elifeon.model.ContentModel;
import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import app.pager3.BannerComponent;
import app.pager3.DotIndicator;
import app.pager3.SwipeOutViewPager;
import app.util.AppUtils;
import config.Theme;
import app.api.ApiClient;
import util.JsonUtils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;
import org.json.JSONObject;

public class BannerCarousel extends CallbackCell implements BannerComponent.BannerCallbacks, ViewPager.OnPageChangeListener {

    protected SwipeOutViewPager viewPager;
    protected DotIndicator indicator;
    protected BannerAdapter bannerAdapter;
    /**
     * Array that onBannerClick indexes; only onPrimaryAction assigns it, so a direct setDataSource
     * call changes the pages but not the click lookup.
     */
    protected JSONArray dataArray;
    protected ServiceEntry item;
    /**
     * In-flight details request from a tap; cancelled when another tap arrives and cleared when
     * its result comes back.
     */
    protected ApiClient pendingRequest;
    /**
     * Last selected page, re-applied after each new data set and reset to 0 by onCancel.
     */
    protected int currentPage = 0;
    /**
     * When false, setDataSource hides the cell instead of binding the data.
     */
    protected boolean showData = true;

    protected Handler handler;
    /**
     * Advances one page every 10 s and reposts itself, so it loops until removed; on the last page
     * it jumps back to page 0 rather than scrolling right.
     */
    protected Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            if (bannerAdapter != null && bannerAdapter.items != null && bannerAdapter.items.length() > 0) {
                if (viewPager.getCurrentItem() == bannerAdapter.items.length() - 1) { // going from last to first
                    viewPager.setCurrentItem(0);
                } else {
                    viewPager.arrowScroll(View.FOCUS_RIGHT);
                }
                // The repost happens only inside the non-empty branch, so an empty adapter ends
                // the loop until attach, scroll or new data posts it again.
                if (handler != null)
                    handler.postDelayed(autoScrollTask, 10000);
            }
        }
    };

    public BannerCarousel(@NonNull Context context) {
        super(context);
    }

    /**
     * Phones use the theme's dp poster height converted to pixels; tablets take BannerCell2's
     * height instead.
     */
    public static int getBannerPosterHeight() {
        int height = AppUtils.dpToPxInt(Theme.posterHeight);
        if (App.instance.isTablet()) {
            height = BannerCell2.getBannerPosterHeight();
        }
        return height;
    }

    public static int getSecondaryBannerDisplayedWidth() {
        int secondaryWidth = getBannerPosterHeight();
        // 16 * h / 9 is integer division before Math.round, so the result is truncated: h = 200
        // gives 3200 / 9 = 355.
        secondaryWidth = Math.round(16 * secondaryWidth / 9);

        // half of the space left beside the banner, minus the padding
        return (AppUtils.getScreenSideLengthInverse(false) - secondaryWidth) / 2 - AppUtils.dpToPxInt(5);
    }

    @Override
    public void onPrimaryAction() {
        if (item != null && item.service != null) {
            // Assigns dataArray and pushes it to the pager in one step, keeping the click lookup
            // and the shown pages on the same array.
            setDataSource(dataArray = item.service.dataArray);
        }
    }

    @Override
    public void onSecondaryAction() {

    }

    @Override
    public void onCellContent(JSONObject data) {

    }

    @Override
    public void onCancel() {
        // The data stays bound; only the position and visibility change.
        currentPage = 0;
        setVisibility(INVISIBLE);
    }

    public int getCellHeight() {
        return getBannerPosterHeight();
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        viewPager = new SwipeOutViewPager(context);
        indicator = new DotIndicator(context);
        bannerAdapter = new BannerAdapter();
        bannerAdapter.callbacks = this;

        viewPager.setAdapter(bannerAdapter);
        viewPager.addOnPageChangeListener(this);
        addView(viewPager);
        addView(indicator);

        // The main looper makes the timer run on the UI thread, where the ViewPager may be
        // touched.
        handler = new Handler(Looper.getMainLooper());

        // Any scroll, whether a user drag or the timer's own move, removes and reposts the task,
        // so the 10 s countdown restarts from the latest movement.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (handler != null) {
                    handler.removeCallbacks(autoScrollTask);
                    handler.postDelayed(autoScrollTask, 10000);
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        // Swiping out of the pager stops auto-advance; it resumes on the next scroll, attach or
        // setDataSource.
        viewPager.setOnSwipeOutListener(new SwipeOutViewPager.OnSwipeOutListener() {
            @Override
            public void onSwipeOut() {
                if (handler != null)
                    handler.removeCallbacks(autoScrollTask);
            }
        });

        layoutPager();
    }

    @Override
    public void onBannerClick(int index) {

        // Cancels an earlier request so that its result cannot open content for a previous tap.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        if (dataArray != null && dataArray.length() > 0) {
            JSONObject data = dataArray.optJSONObject(index);

            ContentModel model = new ContentModel();
            model.content = data;

            // Free, series, series-entry and channel items open with the banner's own JSON;
            // anything else needs a details fetch by type and contentId.
            if (model.isFreeContent() || model.isSeries() || model.isSeriesEntryContent() || model.isChannel()) {
                openContent(data);
            } else if (data.has("type") && data.has("contentId")) {
                String type = data.optString("type");
                String id = data.optString("contentId");

                // A banner with an empty contentId does nothing and shows no error.
                if (id == null || id.isEmpty())
                    return;

                JSONObject params = new JSONObject();
                JsonUtils.put(params, "id", id);
                JsonUtils.put(params, "type", type);
                pendingRequest = BackendProxy.getInstance().contentService.fetchDetails(params, new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        // Cleared first so that a later tap does not cancel a request that has
                        // already finished.
                        pendingRequest = null;
                        if (result != null && result.length() > 0) {
                            openContent(result);
                        } else {
                            // A null or empty result shows the localized loading error instead of
                            // opening anything.
                            App.instance.showErrorPopup(BannerCarousel.this.localize("error_loading"));
                        }
                    }
                });

            }
        }
    }

    @Override
    public void setSource(ServiceEntry entry, int index) {
        item = entry;
        // The delegate is set before loadContent, so it is already in place when loading
        // completes.
        item.service.delegate = this;
        item.service.loadContent();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Stored so that restoreCurrentPage and setDataSource can return to this page after a
        // rebind.
        currentPage = position;
        indicator.setSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void layoutPager() {

        FrameLayout.LayoutParams viewPagerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(viewPagerParams);

        FrameLayout.LayoutParams indicatorParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(20));
        indicatorParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Top-aligned 5 dp below the poster height, so the dots sit just under the banner within
        // the full-size frame.
        indicatorParams.topMargin = getCellHeight() + dpToPx(5);
        indicator.setLayoutParams(indicatorParams);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
    }

    public void restoreCurrentPage() {
        viewPager.setCurrentItem(currentPage);
    }

    public void setDataSource(final JSONArray data) {
        // Posted to the UI thread so that the method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!showData) {
                    BannerCarousel.this.setVisibility(INVISIBLE);
                    return;
                } else {
                    BannerCarousel.this.setVisibility(VISIBLE);
                }
                // The items are set and notifyDataSetChanged runs before the page is restored, so
                // the pages exist when the saved position is applied.
                bannerAdapter.items = data;
                indicator.setDataSource(data);
                bannerAdapter.notifyDataSetChanged();
                indicator.setSelected(currentPage);
                restoreCurrentPage();

                if (handler != null) {
                    handler.removeCallbacks(autoScrollTask);
                    handler.postDelayed(autoScrollTask, 10000);
                }
            }
        });

    }

    /**
     * Takes effect only at the next setDataSource; it does not hide or show the cell by itself.
     */
    public void setShouldShowData(boolean showData) {
        this.showData = showData;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // On re-attach the timer restarts only if there are pages to advance through.
        if (handler != null && bannerAdapter != null && bannerAdapter.items != null && bannerAdapter.items.length() > 0) {
            handler.removeCallbacks(autoScrollTask);
            handler.postDelayed(autoScrollTask, 10000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the self-reposting task so that it does not keep running while the view is off the
        // window.
        if (handler != null)
            handler.removeCallbacks(autoScrollTask);
    }

    /**
     * Maps items to pages; getCount is 0 while items is null.
     */
    private class BannerAdapter extends BannerComponent {

        public JSONArray items;

        @Override
        public int getCount() {
            return items != null ? items.length() : 0;
        }

        @Override
        public void bindPage(PagerViewHolder holder, int position) {
            JSONObject data = items != null && items.length() > 0 ? items.optJSONObject(position) : null;
            ((BannerImageCell) holder.view).setData(data);
        }

        @Override
        public PagerViewHolder createPage(ViewGroup parent, int viewType) {
            // Tablets get TabletBannerCell and phones BannerImageCell; both are BannerImageCell,
            // so the cast in bindPage holds.
            BannerImageCell itemView = !isTablet() ? new BannerImageCell(BannerCarousel.this.getContext()) : new TabletBannerCell(BannerCarousel.this.getContext());
            return new BannerAdapter.BannerViewHolder(itemView);
        }

        @Override
        protected void recyclePage(PagerViewHolder holder) {

        }

        public class BannerViewHolder extends PagerViewHolder {
            BannerImageCell cell;

            public BannerViewHolder(View itemView) {
                super(itemView);
                this.cell = (BannerImageCell) itemView;
            }
        }


    }
}

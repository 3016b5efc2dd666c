/*
 * Shows a horizontally paging banner carousel for a service entry, with a dot indicator placed
 * below the banner height. setSource makes this cell the entry's service delegate and starts the
 * load; onPrimaryAction then copies the service's dataArray into dataSource and calls
 * setDataSource. setDataSource, on the UI thread, shows or hides the cell according to
 * shouldShowData, feeds the indicator and moves the pager to currentIndex. onPageSelected keeps
 * currentIndex and previousIndex in step with the pager. onBannerClick opens the tapped item
 * directly or fetches it first, cancelling any earlier fetch. init has to run before the rest,
 * since it creates the pager, transformer and indicator they use.
 */
package ae.quavivik.elifeon.components.universe.cells;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.components.universe.ServiceEntry;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import app.pager3.AutoScrollViewPager;
import app.pager3.BannerComponent;
import app.pager3.DotIndicator;
import app.util.AppUtils;

import config.Theme;

import app.api.ApiClient;

import util.JsonUtils;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class BannerCell extends CallbackCell
                        implements BannerComponent.BannerCallbacks, ViewPager.OnPageChangeListener {

    private static final String TAG = BannerCell.class.getSimpleName();

    protected BannerPageTransformer pageTransformer;
    protected AutoScrollViewPager viewPager;
    protected DotIndicator pageIndicator;
    protected ServiceEntry cellData;
    protected JSONArray dataSource;
    /**
     * Index into dataSource of the shown banner; onPageSelected reduces it modulo the item count
     * and onCancel resets it to 0.
     */
    protected int currentIndex;
    protected int previousIndex;
    /**
     * Content fetch started by onBannerClick; the next click cancels it, and it is cleared when
     * its result arrives.
     */
    protected ApiClient pendingRequest;
    /**
     * Read by setDataSource, which only hides the cell and returns while this is false, so it has
     * to be set before data arrives.
     */
    protected boolean shouldShowData;

    /**
     * Converts the theme's banner height from dp to pixels, and uses the tablet height instead
     * when the app runs on a tablet.
     */
    public static int getBannerPosterHeight() {
        int theme_size = AppUtils.dpToPxInt(Theme.bannerHeight);
        if (App.instance.isTablet()) {
            AppUtils.getScreenSideLength(false);
            theme_size = AppUtils.dpToPxInt(Theme.bannerHeightTablet);
        }
        return theme_size;
    }

    /**
     * Returns the margin on each side of a centred 16:9 poster as tall as the banner: with a 1080
     * px screen side and a 540 px poster height, the poster is 16*540/9 = 960 px wide and each
     * side gets (1080-960)/2 = 60 px, with integer division truncating.
     */
    public static int getSecondaryBannerDisplayedWidth() {
        int screen_width = AppUtils.getScreenSideLengthInverse(false);
        int item_width_to_height = Math.round(16 * getBannerPosterHeight());
        int item_width = item_width_to_height / 9;

        int display_width = screen_width - item_width;
        return display_width/2;
    }

    // Swaps the pager's scroller for one with a fixed scroll duration
    private void replaceScroller(){
        // Reflection on ViewPager's private mScroller field lets FixedSpeedScroller drive page
        // animations; any failure is only logged and the pager keeps its own scroller.
        try {
            Field sField = ViewPager.class.getDeclaredField("mScroller");
            sField.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(viewPager.getContext());
            sField.set(viewPager, scroller);
        }catch(Exception e){
            Log.e(TAG, "error of change scroller ", e);
        }
    }

    @Override
    public void onPrimaryAction() {
        if (cellData != null) {
            AbstractService delegate = cellData.service;
            if (delegate != null) {
                JSONArray dataArray = delegate.dataArray;
                // The service array is stored as dataSource before setDataSource runs, so clicks
                // and page selection index the same array that the indicator shows.
                dataSource = dataArray;
                setDataSource(dataArray);
            }
        }
    }

    @Override
    public void onSecondaryAction() {
    }

    @Override
    public void onCellContent(JSONObject data) {
    }

    /**
     * Resets to the first banner and hides the cell; the indicator and pager keep their state
     * until the next setDataSource.
     */
    @Override
    public void onCancel() {
        currentIndex = 0;
        setVisibility(View.INVISIBLE);
    }

    /**
     * layoutChildren uses this height to place the indicator under the banner.
     */
    public int getCellHeight() {
        return BannerCell.getBannerPosterHeight();
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // Clipping is turned off so that pages scaled and shifted by BannerPageTransformer can
        // draw outside the pager bounds.
        setClipToPadding(false);
        setClipChildren(false);
        setClipToOutline(false);
        viewPager = new AutoScrollViewPager(getContext());
        viewPager.requestTransparentRegion(viewPager);
        pageTransformer = new BannerPageTransformer();
        pageTransformer.listener = new TransformListener() {
        };
        // Passing true asks ViewPager to draw its children in reverse order while the transformer
        // is active.
        viewPager.setPageTransformer(true, pageTransformer);
        pageIndicator = new DotIndicator(context);
        viewPager.addOnPageChangeListener(this);
        addView(viewPager);
        addView(pageIndicator);
        // replaceScroller needs viewPager to exist, and layoutChildren needs both children, so
        // both run after the views are created and added.
        replaceScroller();
        layoutChildren();
    }

    @Override
    public void onBannerClick(int pos) {
        // An earlier fetch is cancelled first so that a slow reply for a previous tap cannot open
        // content after a newer tap.
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
        if (dataSource != null && dataSource.length() > 0) {
            JSONObject item = dataSource.optJSONObject(pos);
            ContentModel testModel = new ContentModel();
            testModel.content = item;
            // Free content, series, series entries and channels open straight from the banner
            // JSON; any other item needs its full record fetched by contentId and type first, and
            // an item that has neither key is ignored.
            if (testModel.isFreeContent() ||
                    testModel.isSeries() || testModel.isSeriesEntryContent() || testModel.isChannel()) {
                openContent(item);

            } else if (item.has("type") && item.has("contentId")) {
                String type = item.optString("type");
                String contentId = item.optString("contentId");
                if (contentId != null && !contentId.isEmpty()) {
                    JSONObject params = new JSONObject();
                    JsonUtils.put(params, "id", contentId);
                    JsonUtils.put(params, "type", type);

                    pendingRequest = BackendProxy.getInstance().contentService.fetchContent(params, new JsonObjectCallback() {

                        @Override
                        public void onResult(JSONObject model) {
                            // Cleared before anything else so that a later click does not try to
                            // cancel a request that has already finished.
                            pendingRequest = null;
                            if (model != null && model.length() > 0) {
                                openContent(model);
                            } else {
                                // A null or empty reply shows a localized error popup instead of
                                // opening anything.
                                App.instance.showErrorPopup(localize("error_loading"));
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void setSource(ServiceEntry entry, int slice) {
        this.cellData = entry;
        // The cell is registered as the service delegate before loadContent, so the service's
        // callbacks for this load reach this cell.
        entry.service.delegate = this;
        entry.service.loadContent();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Log.e(TAG, "onPageScrolled:"+position);
    }

    @Override
    public void onPageSelected(int position) {
        Log.e(TAG, "onPageSelected:"+position);
        int count = dataSource != null ? dataSource.length() : 0;
        // Folds the pager position back into the data range: with 4 banners, page 6 becomes index
        // 2, and position 0 stays 0.
        int newPosition = position > 0 ? position % count : position;
        Log.e(TAG, "newPosition="+newPosition+" mIndex="+currentIndex);
        // The old index is saved before it is overwritten, so previousIndex holds the banner shown
        // before this selection.
        previousIndex = currentIndex;
        currentIndex = newPosition;
        pageIndicator.setSelected(currentIndex);
        Log.e(TAG, "mIndex="+currentIndex);
    }

    /**
     * Both startScroll overloads ignore the requested duration and pass scrollDuration (1000 ms),
     * so every page change animates for one second whatever ViewPager asks for.
     */
    public class FixedSpeedScroller extends Scroller {
        private int scrollDuration = 1000;

        public FixedSpeedScroller(Context context) {
            super(context);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX,startY,dx,dy,scrollDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX,startY,dx,dy,scrollDuration);
        }
    }

    public interface TransformListener {

    }

    /**
     * Scales, shifts and fades each page according to its distance from the screen centre,
     * computed from its layout position rather than from the position argument ViewPager passes.
     */
    public class BannerPageTransformer implements ViewPager.PageTransformer {

        private int index = 0;
        public TransformListener listener;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();
            int viewIndex = -1;
            int count = viewPager.getChildCount();
            int mIndex = viewPager.getCurrentItem();
            int max_slice = AppUtils.getScreenSideLengthInverse(false);

            for (int i=0; i<count; i++) {
                View target = viewPager.getChildAt(i);
                if (target == view) {
                    viewIndex = i;
                    break;
                }
            }
            Log.e(TAG,"transformPage:viewIndex="+viewIndex);
            Log.e(TAG,"transformPage:currentIndex="+mIndex);
            Log.e(TAG,"transformPage:count="+count);
            Log.e(TAG,"transformPage:scrollX="+viewPager.getScrollX());

            // Pixel distance from the page centre to the screen centre: the left edge minus the
            // pager scroll gives the on-screen left, then half the screen side is subtracted and
            // half the page width added.
            final float centerXcurrent = view.getLeft() - viewPager.getScrollX() - max_slice / 2.0f + view.getWidth() / 2.0f ;
            // Dividing by the screen side puts 0 at the centre; on a 1080 px screen, a page whose
            // centre is 540 px right of centre gets 0.5.
            float transformPos = centerXcurrent / (max_slice * 1.0f);
            Log.e(TAG,"transformPos="+transformPos+"");

            // Pages more than one screen side off centre, or with a NaN position, only get half
            // alpha and keep their previous scale and translation.
            if (transformPos < -1 || !(transformPos <= 1)) {
                view.setAlpha(0.5f);
            } else {
                final float MIN_SCALE = 0.95f;

                // Scale shrinks with distance but never below 0.95: at position 0.02 it is 0.98,
                // and from 0.05 outward it stays at 0.95.
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(transformPos));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horizMargin = pageWidth * (1 - scaleFactor) / 2;
                float transactionX = 0;
                // Pages left of centre move right and pages right of centre move left, by the
                // horizontal shrink margin less half the vertical one. A 1000x500 page at scale
                // 0.95 has margins 25 and 12.5, so it moves 25 - 6.25 = 18.75 px. Position 0 takes
                // the else branch with scale 1, so it gets no shift.
                if (transformPos < 0) {
                    transactionX = (horizMargin - vertMargin / 2);
                } else {
                    transactionX = (-horizMargin + vertMargin / 2);
                }
                Log.e(TAG, "transactionX=" + transactionX);
                float previousTransactionX = view.getTranslationX();
                Log.e(TAG, "previousTransactionX=" + previousTransactionX);
                view.setTranslationX(transactionX);
                float previousScaleFactor = view.getScaleX();
                Log.e(TAG, "previousScaleFactor=" + previousScaleFactor);
                Log.e(TAG, "scaleFactor=" + scaleFactor);
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                final float MIN_ALPHA = 0.5f;
                // Maps the scale range 0.95 to 1 linearly onto alpha 0.5 to 1: scale 0.975 gives
                // 0.5*0.5 + 0.5 = 0.75.
                float alphaFactor = (((scaleFactor - MIN_SCALE)) / (1 - MIN_SCALE)) * (1 - MIN_ALPHA) + MIN_ALPHA;
                Log.e(TAG, "previousAlpha=" + view.getAlpha());
                Log.e(TAG, "alpha=" + alphaFactor);
                view.setAlpha(alphaFactor);
            }
        }
    }

    /**
     * Runs its work on the UI thread; while shouldShowData is false it only hides the cell,
     * leaving the indicator and pager as they were.
     */
    public void setDataSource(final JSONArray data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (shouldShowData) {
                    setVisibility(View.VISIBLE);

                } else {
                    setVisibility(View.INVISIBLE);
                    return;
                }

                List<JSONObject> items = new ArrayList<>();

                if (data != null && data.length() > 0) {
                    int count = data.length();
                    if (count > 1) {
                        for (int i = 0; i < count; i++) {
                            JSONObject model = data.optJSONObject(i);
                            if (model != null) {
                                items.add(model);
                            }
                        }
                    } else {
                        for (int i = 0; i < count; i++) {
                            JSONObject model = data.optJSONObject(i);
                            if (model != null) {
                                items.add(model);
                            }
                        }
                    }
                }

                // Update indicators
                pageIndicator.setDataSource(data);

                boolean hasFallback = false;
                if (data != null && data.length() > 0) {
                    int count = data.length();
                    if (count > 1) {
                        JSONObject last = data.optJSONObject(count - 1);
                        JSONObject first = data.optJSONObject(0);
                        if (last != null && last.has("url")) {
                            hasFallback = true;
                        }
                        if (first != null && first.has("url")) {
                            hasFallback = true;
                        }
                    }
                }

                // The indicator and pager both move to currentIndex, which survives a reload, so a
                // refresh keeps the selected banner unless onCancel has reset it.
                pageIndicator.setSelected(currentIndex);
                showCurrentItem();
            }});
    }

    /**
     * Takes effect only on the next setDataSource call; it does not show or hide the cell by
     * itself.
     */
    public void setShouldShowData(boolean shouldShowData) {
        this.shouldShowData = shouldShowData;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Auto scroll stops while paused and restarts in onResume; the null checks cover a call
        // made before init has created the pager.
        if (viewPager != null) {
            viewPager.stopAutoScroll();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (viewPager != null) {
            viewPager.startAutoScroll();
        }
    }

    public void layoutChildren() {
        FrameLayout.LayoutParams params;

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        viewPager.setLayoutParams(params);

        // The indicator is 20 dp tall, centred horizontally and placed 5 dp below the banner
        // height, while the pager and the cell itself fill their parents.
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(20));
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        params.topMargin = getCellHeight() + dpToPx(5);
        pageIndicator.setLayoutParams(params);

        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);
    }

    /**
     * Moves the pager to currentIndex and records it as previousIndex; a real page change there
     * goes through onPageSelected, which sets both indices again.
     */
    public void showCurrentItem() {
        viewPager.setCurrentItem(currentIndex);
        previousIndex = currentIndex;
    }

    protected BannerCell() {
        super(null);
    }
}

/*
 * Builds a vertically scrolling home screen in which each row is a section backed by a
 * ServiceEntry. setDataArray hands the entry list to SectionAdapter, which picks a cell type from
 * each entry's displayName and passes the entry to that cell's setSource. Each cell reports back
 * through a callback: a selected value reloads every section whose service class simple name
 * matches, and a service with no data has its row removed. `sections` and `sectionAdapter.items`
 * hold the same list, so removing a row also changes `sections`. The nested cells supply layout
 * per row type, and MiniGuideCarousel pages through catch-up, on-now and next program lists.
 */
package ae.quavivik.elifeon.components.universe;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.backend.services.home.HomeBannersService;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.components.ETArrowButton;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.universe.cells.BannerCarousel;
import ae.quavivik.elifeon.components.universe.cells.BannerCell;
import ae.quavivik.elifeon.components.universe.cells.BannerCell2;
import ae.quavivik.elifeon.components.universe.cells.CallbackCell;
import ae.quavivik.elifeon.components.universe.cells.ChannelRowCell;
import ae.quavivik.elifeon.components.universe.cells.PosterCell;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import config.Theme;
import app.pager3.BannerComponent;
import app.backend.RefreshManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sections are only shown after setDataArray; until then the adapter has no items and reports a
 * count of zero.
 */
public class UniverseScreen extends UIComponent {

    /**
     * Drawn behind the list, its alpha tracks how far the list has scrolled (see onScrolled).
     */
    protected GradientDrawable backgroundDrawable;

    private RecyclerView recyclerView;
    /**
     * When true, the next setDataArray keeps the current scroll position instead of jumping to the
     * top; reset() clears it.
     */
    public boolean needsReset;
    public View placeholderView;
    private LinearLayoutManager layoutManager;
    private SectionAdapter sectionAdapter;
    /**
     * `sections` stays null until setDataArray, and the lookup methods return early while it is
     * null or empty.
     */
    private ArrayList<ServiceEntry> sections, pendingSections = new ArrayList<>();


    public UniverseScreen(Context context) {
        super(context);
    }


    @Override
    protected void init(Context context) {
        super.init(context);
        // setColor replaces the two-stop gradient with a solid background colour, so only the
        // alpha varies afterwards.
        backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0, Theme.colors.background});
        backgroundDrawable.setColor(Theme.colors.background);
        recyclerView = new RecyclerView(context);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        int screenHeight = getScreenHeight(false);
        int pageCellHeight = ContentCell.aspectHeight/2;
        int buttonHeight = 230;
        // The fade completes once the list has moved by the screen height minus half the content
        // aspect height and 230 dp, roughly the space above the first rows.
        final int scrollRange = screenHeight - dpToPx(pageCellHeight + buttonHeight);
        recyclerView.setBackground(backgroundDrawable);
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The background starts fully opaque and is recalculated on the first scroll callback.
        backgroundDrawable.setAlpha(255);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int offset = recyclerView.computeVerticalScrollOffset();
                int yOffset = offset + dy;

                // fade the background in while scrolling through the scroll range
                float ratio = ((float)yOffset)*1.0f / (float)scrollRange;
                // The ratio is clamped to 0..1, so offsets above the range stay opaque and
                // negative ones stay transparent; for example, a yOffset of 590 with a scrollRange
                // of 1180 gives 0.5 and an alpha of Math.round(127.5) = 128.
                float alpha = Math.min(1.0f, Math.max(0.f, ratio));
                int alphaValue= Math.round(255*alpha);
                backgroundDrawable.setAlpha(alphaValue);
                Log.e("aha", "scrolling offset=" + offset);
                Log.e("aha", "scrolled=" + yOffset);
                if(yOffset >= scrollRange) {
                    Log.e("aha", "scrolling more than the pager height!!");
                    Log.e("aha", "ratio= " + ratio);
                    Log.e("aha", "alpha= " + alpha);
                }
            }
        });

        addView(recyclerView);

        isArabic();

        sectionAdapter = new SectionAdapter();
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(sectionAdapter);

        // Focus goes to a child row first; the list itself takes focus only when no descendant
        // accepts it.
        recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only the first attached child (the top row on screen) is checked, so a BannerCell
        // further down is not paused.
        if(layoutManager!=null){
            View view=layoutManager.getChildAt(0);
            if(view instanceof BannerCell){
                ((BannerCell) view).onPause();
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Mirrors onPause: only a BannerCell in the first attached row is resumed.
        if(layoutManager!=null){
            View view=layoutManager.getChildAt(0);
            if(view instanceof BannerCell){
                ((BannerCell) view).onResume();
            }
        }
    }
    public void reset() {
        needsReset = false;
    }

    /**
     * Finds the first section whose key equals the identifier; a null identifier or no match
     * leaves the list where it is.
     */
    public void scrollToSection(String identifier) {
        if(sections == null || sections.size() <= 0)
            return;
        int index;
        ServiceEntry entry;
        for(index = 0; index < sections.size(); index++) {
            entry = sections.get(index);
            if(identifier == null || !identifier.equals(entry.key))
                continue;
            // found section
            final int position = index;
            // Posting puts the scroll behind work already queued on the UI thread, such as a
            // layout pass after a data change.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(position);
                }
            }, 1);
            break;
        }
    }
    /**
     * The index is an adapter position, so it must match the current order of `sections`.
     */
    public void refreshItem(int index){
        sectionAdapter.notifyItemChanged(index);
    }
    public void reloadServices(String serviceClass) {
        reloadServicesNamed(serviceClass);
    }

    /**
     * Compares the service's simple class name, so every matching section reloads, not just the
     * first; entries without a service are skipped.
     */
    public void reloadServicesNamed(String serviceClass) {
        if(sections == null || sections.size() <= 0)
            return;
        AbstractService service;
        ServiceEntry entry;
        for (int i = 0; i < sections.size(); i++) {
            entry = sections.get(i);
            service = entry.service;
            if(service != null) {
                service.getClass();
                entry.service.getClass();
                if(entry.service.getClass().getSimpleName().equals(serviceClass)) {
                    entry.service.resetAndReload();
                }
            }
        }
    }

    /**
     * Read when the posted runnable runs rather than when it is posted, so a second setDataArray
     * before that point decides the outcome.
     */
    private Boolean shouldScrollToTop;
    public void setDataArray(ArrayList<ServiceEntry> data) {
        sections = data;
        // False on the first call (the adapter had no items yet) and whenever needsReset is set,
        // so only later replacements scroll back to the top.
        shouldScrollToTop = !needsReset && sectionAdapter.items != null;
        // The adapter shares this list rather than copying it, which is why removeSection's edits
        // also show up in `sections`.
        sectionAdapter.items = sections;
        sectionAdapter.notifyDataSetChanged();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if(shouldScrollToTop) {
                    recyclerView.scrollToPosition(0);
                }
            }
        }, 1);
    }

    public void removeSection(AbstractService service) {
        removeSection(service, true);
    }

    private void removeSection(AbstractService service, boolean mayWait) {
        // RecyclerView throws IllegalStateException if notified while it computes a layout, and
        // an item removed without notice breaks the layout, so the removal waits for the layout,
        // once.
        if(mayWait && recyclerView.isComputingLayout()) {
            post(() -> removeSection(service, false));
            return;
        }
        // Rows are matched by service identity, and only the first matching row is removed.
        for(int i = 0; i < sectionAdapter.items.size(); i++) {
            if((sectionAdapter.items.get(i)).service != service)
                continue;
            sectionAdapter.items.remove(i);
            // A layout still running after the wait gets no notification.
            if(!recyclerView.isComputingLayout()) {
                sectionAdapter.notifyItemRemoved(i);
            }
            break;
        }
    }

    /**
     * Implemented by the mini-guide page holder to forward a tapped program's JSON to the
     * carousel.
     */
    public interface ItemTapListener {
        void onItemTap(JSONObject item);
    }

    public class SectionAdapter extends RecyclerView.Adapter<SectionAdapter.SectionHolder> {

        /**
         * View type values returned by getItemViewType and mapped to cell classes in
         * onCreateViewHolder.
         */
        private final int typeUnlimitedList = 5;
        private final int typeUnlimitedContent = 4;
        private final int typeBanners = 3;
        private final int typeMiniGuide = 2;
        private final int typePlain = 1;
        private final int typeDefault = 0;
        public ArrayList<ServiceEntry> items = null;

        @Override
        public void onBindViewHolder(SectionHolder holder, int position) {
            final ServiceEntry sectionItem = items.get(position);
            // The cell takes the entry and position and does its own loading and binding from
            // there.
            holder.cell.setSource(sectionItem, position);
        }

        @Override
        public SectionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CallbackCell cell;
            SectionHolder holder;
            if (viewType == typeUnlimitedContent) {
                cell = new ContentRowCell(getContext());
                holder = new UnlimitedHolder(cell);

            } else if (viewType == typeBanners) {
                if(isTablet()){
                    cell = new BannerCell2 (getContext());
                } else {
                    cell = new HomeBannerCell(getContext());
                    ((HomeBannerCell)cell).setShouldShowData(true);
                }
                holder = new BannerHolder(cell);
            } else if (viewType == typeMiniGuide) {
                cell = new MiniGuideCarousel(getContext());
                holder = new MiniGuideHolder(cell);
            }  else if (viewType == typePlain) {
                cell = new PlainContentCell(getContext());
                holder = new PlainHolder(cell);
            } else if (viewType == typeUnlimitedList) {
                cell = new UnlimitedListCell(getContext());
                holder = new GridHolder(cell);
            } else {
                cell = new CallbackCell(parent.getContext());
                holder = new SectionHolder(cell);
            }
            // All cells share this wiring: a selected value is treated as a service class simple
            // name to reload, and an empty service removes its own row.
            cell.callback = new CallbackCell.Callback() {
                @Override
                public void onValueSelected(String value) {
                    reloadServices(value);
                }

                @Override
                public void serviceHasNoData(AbstractService service) {
                    removeSection(service);
                }
            };
            cell.mNavigationView = mNavigationView;
            return holder;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }

        public class SectionHolder extends RecyclerView.ViewHolder {
            CallbackCell cell;

            public SectionHolder(View v) {
                super(v);
                // Every cell built in onCreateViewHolder is a CallbackCell, so this cast holds for
                // each view type.
                cell = (CallbackCell) v;
            }
        }
        public class PlainHolder extends SectionHolder {
            PlainContentCell plainCell;

            public PlainHolder(View v) {
                super(v);
                plainCell = (PlainContentCell) v;
            }
        }
        public class GridHolder extends SectionHolder {
            UnlimitedListCell gridCell;

            public GridHolder(View v) {
                super(v);
                gridCell = (UnlimitedListCell) v;
            }
        }
        public class UnlimitedHolder extends SectionHolder {
            ContentRowCell unlimitedCell;

            public UnlimitedHolder(View v) {
                super(v);
                unlimitedCell = (ContentRowCell) v;
            }
        }
        public class BannerHolder extends SectionHolder {
            CallbackCell bannerCell;

            public BannerHolder(View v) {
                super(v);
                bannerCell = (CallbackCell) v;
            }
        }

        public class MiniGuideHolder extends SectionHolder {
            MiniGuideCarousel carousel;

            public MiniGuideHolder(View v) {
                super(v);
                carousel = (MiniGuideCarousel) v;
            }
        }


        /**
         * Three names must match exactly, while "unlimited_list_cell" matches in any case. For
         * example, "UNLIMITED_LIST_CELL" gives typeUnlimitedList, but "unlimited_content_cell"
         * falls through to typePlain. Any other non-null name is plain, and a null entry or null
         * name gives typeDefault.
         */
        @Override public int getItemViewType(int position) {

            ServiceEntry entry = items.get(position);
            if(entry != null){
                String displayName = entry.displayName;
                if(displayName != null){
                    if(entry.displayName.equals("HOME_MINI_GUIDE_CAROUSEL")){
                        return typeMiniGuide;
                    } else if(entry.displayName.equals("HOME_BANNERS_CAROUSEL")){
                        return typeBanners;
                    } else if (entry.displayName.equals("UNLIMITED_CONTENT_CELL")) {
                        return typeUnlimitedContent;
                    } else if(entry.displayName.equalsIgnoreCase("unlimited_list_cell")){
                        return typeUnlimitedList;
                    } else {
                        return typePlain;
                    }
                }
            }
            return typeDefault;

        }
    }

    /**
     * A row cell whose inner list is the banner height plus 20 dp tall and which scrolls when
     * reloaded.
     */
    public class ContentRowCell extends CallbackCell {

        public ContentRowCell(Context context) {
            super(context);
        }

        @Override
        public int getRecyclerHeight(){
            return dpToPx(Theme.bannerSize.y + 20);
        }

        @Override
        protected boolean shouldScrollOnReload() {
            return true;
        }
    }
    public class PlainContentCell extends CallbackCell {

        public PlainContentCell(Context context) {
            super(context);
        }
    }


    /**
     * A grid version of the row cell, shown without title or footer.
     */
    public class UnlimitedListCell extends CallbackCell {

        protected GridLayoutManager gridLayoutManager;
        public UnlimitedListCell(Context context) {
            super(context);
        }

        @Override
        public int getRecyclerHeight() {
            return FrameLayout.LayoutParams.WRAP_CONTENT;
        }

        protected int getSpanCount() {
            // The space for the grid is 90% of the screen height minus the header and footer. The
            // cached cell size for that height gives the column width, and getNumOfColumns turns
            // that width into the span count.
            int screenHeight = getScreenHeight(false);
            int heightToNavigation = (int) (screenHeight * 0.9) - dpToPx(Theme.headerHeight + Theme.footerHeight);
            int width = ContentCell.computeCachedSize(heightToNavigation, isTablet(), dpToPx(ContentCell.aspectWidth), dpToPx(ContentCell.aspectHeight)).x;
            return getNumOfColumns(width, 0);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
            // Title and footer are detached after the base init has created them, leaving only the
            // grid.
            removeViewFromParent(titleView);
            removeViewFromParent(footerLayout);
            int spanCount;
            // Phones always get two columns; only tablets size the grid from the screen.
            if(isTablet()) {
                spanCount = getSpanCount();
            } else {
                spanCount = 2;
            }
            gridLayoutManager = new ETGridLayoutManager(context, spanCount);
            recyclerView.setLayoutManager(gridLayoutManager);
            layoutGrid();
        }

        @Override
        protected boolean shouldScrollOnReload() {
            return true;
        }

        protected void layoutGrid() {
            // The inner list height is fixed at twice the content aspect height in dp, whatever
            // getRecyclerHeight reports for the row.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(ContentCell.aspectHeight * 2));
            params.gravity = Gravity.START;
            recyclerView.setLayoutParams(params);
        }
    }


    /**
     * The default content cell, which registers with RefreshManager every time data is set.
     */
    public static class DefaultCell extends ContentCell {
        private String cellTag="";
        public DefaultCell(Context context) {
            super(context);
        }
        @Override
        protected void init(Context context) {
            super.init(context);
        }

        @Override
        public void setData(JSONObject data){

            // Registration happens before the base class applies the data.
            RefreshManager.getInstance().register(this);
            super.setData(data);

        }

    }
    /**
     * Inner adapter for a row's items. cellType decides which ContentCell subclass is created and
     * must not change between creating and binding holders, because the holder casts the view
     * based on it.
     */
    public static class CellAdapter extends RecyclerView.Adapter<CellAdapter.CellViewHolder> {
        public String cellType="DEFAULT_CONTENT_CELL";
        private Context context;
        private JSONArray data;
        public CellAdapter(Context context) {
            this.context=context;
        }
        public class CellViewHolder extends RecyclerView.ViewHolder {
            ContentCell cell;
            public CellViewHolder(View view) {
                super(view);
                // These name checks must stay in step with onCreateViewHolder, or the cast fails
                // with ClassCastException; for example, PVR_CONTENT_CELL expects a PvrContentCell
                // from the factory.
                if(cellType!=null&&cellType.equals("UNLIMITED_CONTENT_CELL")){
                    cell=(UnlimitedContentCell)view;
                } else if(cellType!=null&&cellType.equals("PVR_CONTENT_CELL")){
                    cell=(PvrContentCell)view;
                } else if(cellType!=null&&cellType.equals("unlimited_list_cell")){
                    // Fully qualified so that it names the package-level UnlimitedListCell, not
                    // the nested row cell of the same name.
                    cell=(ae.quavivik.elifeon.components.universe.UnlimitedListCell)view;
                } else if(cellType!=null&&cellType.equalsIgnoreCase("program_list_cell")){
                    cell=(PosterCell) view;
                } else {
                    cell = (DefaultCell) view;
                }
            }

        }
        @Override
        public void onBindViewHolder(CellViewHolder holder, int position) {
            // If the element at this position is not a JSON object, the exception is printed and
            // the cell is given null.
            JSONObject contentData=null;
            try {
                contentData = data.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.cell.setData(contentData);
        }
        @Override
        public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            ContentCell cell;
            // The four named types come from ContentCellFactory; any other value, including null,
            // gets a DefaultCell.
            if (cellType!=null&&(cellType.equals("PVR_CONTENT_CELL")||cellType.equals("UNLIMITED_CONTENT_CELL")||cellType.equals("unlimited_list_cell")|| cellType.equalsIgnoreCase("program_list_cell"))) {
                cell = ContentCellFactory.createCell(cellType,context);
            } else {
                cell = new DefaultCell(context);
            }
            return new CellViewHolder(cell);
        }
        /**
         * No notify call is made here, so callers must refresh the adapter themselves after
         * replacing the data.
         */
        public void setData(JSONArray data) {
            this.data=data;
        }
        @Override
        public int getItemCount() {
            if(data!=null)
                return data.length();
            else
                return 0;
        }
    }
    /**
     * A pager of three channel rows (catch-up, on now, next). It acts as the delegate of its
     * service: a primary action binds the response, a cancel shows the loading state, and
     * RefreshManager refreshes recheck whether the on-now programs are still current.
     */
    public class MiniGuideCarousel extends CallbackCell implements BannerComponent.BannerCallbacks, ViewPager.OnPageChangeListener, RefreshManager.Refreshable {

        private ServiceEntry entry;
        private ViewPager viewPager;
        private MiniGuidePagerAdapter pagerAdapter;
        private JSONObject data;
        /**
         * Page 1 is the on-now list, so the carousel opens there and returns to it after a loading
         * reset.
         */
        private int currentPage = 1;

        public MiniGuideCarousel(@NonNull Context context) {
            super(context);
        }
        @Override
        public void onPrimaryAction() {
            // Service callbacks may come from another thread, so binding is moved onto the UI
            // thread.
            runOnUiThread(this::bindData);
        }
        @Override
        public void onSecondaryAction() {

        }
        private void bindData() {
            if(entry == null || entry.service == null)
                return;
            boolean isViewAllShown = isTablet() && !(entry.service instanceof HomeBannersService);

            data = entry.service.mDataResponse;
            // length() counts the response's keys, so an empty JSON object shows the no-content
            // message just as a null one does.
            if(data != null && data.length() != 0) {
                setDataSource(data);
                messageView.setVisibility(View.INVISIBLE);
                viewPager.setVisibility(View.VISIBLE);
            } else {
                messageView.setText(localize("no_content"));
                messageView.setVisibility(View.VISIBLE);
                viewPager.setVisibility(View.INVISIBLE);
            }
        }
        @Override
        public void onCancel() {
            runOnUiThread(this::showLoading);
        }

        /**
         * Clears the data and page choice so the next bind opens on the on-now page again.
         */
        private void showLoading() {
            data = null;
            currentPage = 1;
            messageView.setText(localize("loading"));
            messageView.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
            viewPager.setCurrentItem(currentPage);
        }

        /**
         * Builds its own title, message and footer views after the base initialisation.
         */
        @Override protected void init(Context context) {
            super.init(context);
            titleView = new TextView(context);
            messageView = new TextView(context);
            viewPager = new ViewPager(context);
            viewPager.setBackgroundColor(Theme.colors.background);
            pagerAdapter = new MiniGuidePagerAdapter();
            footerLayout = new LinearLayout(context);
            seeAllButton = new ETArrowButton(context);

            applyFont(titleView, 0, 20, Theme.colors.primaryText);
            applyFont(messageView, 0, 16, Theme.colors.secondaryText);
            pagerAdapter.callbacks = this;
            viewPager.setClipToPadding(false);
            // With clipping off, the 40 dp side padding leaves the neighbouring pages partly
            // visible, 20 dp apart.
            viewPager.setPadding(dpToPx(40), 0, dpToPx(40), 0);
            viewPager.setPageMargin(dpToPx(20));
            viewPager.setAdapter(pagerAdapter);
            viewPager.addOnPageChangeListener(this);
            footerLayout.setOrientation(LinearLayout.HORIZONTAL);
            seeAllButton.setText(localize("see_all"));
            seeAllButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
                @Override
                public void onTap(UIComponent view) {
                    // "See all" switches the main menu to the epg entry.
                    MainController.getInstance().selectMenuItem("epg");
                }
            });
            addView(titleView);
            addView(footerLayout);
            footerLayout.addView(seeAllButton);
            addView(viewPager);
            addView(messageView);
            layoutViews();
            // Until the first bind, the pager stays hidden behind a loading message.
            messageView.setText(localize("loading"));
            viewPager.setVisibility(View.INVISIBLE);
        }
        @Override public void onBannerClick(final int position) {
        }
        /**
         * Row taps reach this method through the pager adapter's callbacks; null data is ignored.
         */
        @Override public void onCellContent(JSONObject data) {
            Log.d("Mro_tag", "onItemTap");
            if (data != null)
                requestPlayback(data);

        }
        @Override public void setSource(ServiceEntry entry, int position) {
            this.entry = entry;
            // The delegate is set before loadContent so that callbacks from this load reach the
            // carousel. Both the entry and its service must be non-null here.
            entry.service.delegate = this;
            entry.service.loadContent();
            titleView.setText(entry.normalizedKey);
            layoutViews();
        }
        /**
         * Right-to-left mirrors the sides. The title sits at the top start and the see-all footer
         * at the end. The message sits 40 dp down, and the 200 dp pager starts 30 dp down. The
         * cell itself wraps its content with a 30 dp bottom margin.
         */
        private void layoutViews() {
            boolean isArabic = isArabic();
            int height = getMiniGuideCellHeight();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = isArabic ? Gravity.END | Gravity.TOP : Gravity.START | Gravity.TOP;
            int margin = dpToPx(20);
            params.setMargins(margin, 0, 0, 0);
            titleView.setLayoutParams(params);

            params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(30));
            params.gravity = isArabic ? Gravity.START : Gravity.END;
            footerLayout.setLayoutParams(params);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dpToPx(30));
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            seeAllButton.setLayoutParams(layoutParams);

            int titleOffset = dpToPx(30) + dpToPx(10);
            FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            frameParams.setMargins(margin, titleOffset, 0, 0);
            messageView.setLayoutParams(frameParams);
            frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height);
            frameParams.setMargins(0, dpToPx(30), 0, 0);
            viewPager.setLayoutParams(frameParams);
            frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            margin = dpToPx(30);
            frameParams.setMargins(0, 0, 0, margin);

            setLayoutParams(frameParams);
        }
        public void setDataSource(JSONObject data) {

            // The cell registers with RefreshManager each time data arrives, so refresh() can
            // later recheck the programs.
            RefreshManager.getInstance().register(this);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pagerAdapter.data = data;
                    pagerAdapter.notifyDataSetChanged();
                    // Restores the page the user last selected, unless showLoading has reset it to
                    // page 1.
                    viewPager.setCurrentItem(currentPage);
                }
            });

        }
        @Override public void onPageScrollStateChanged(final int state) {
        }
        @Override public void onPageSelected(final int position) {
            currentPage = position;

        }
        @Override public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        }
        private int getMiniGuideCellHeight() {
            return dpToPx(200);
        }

        /**
         * Walks "current" as an array of per-channel program arrays. The first real program (not
         * marked fakeProgram) that is neither on air nor upcoming triggers one resetAndReload and
         * stops the check. If every program is still current, the pager's second child is
         * refreshed in place as the on-now row. A missing or empty "current" does nothing beyond
         * clearing the catch-up flag.
         */
        private void checkCurrentPrograms() {
            pagerAdapter.showCatchUp = false;
            JSONArray channels, programs;
            JSONObject program;
            int channelsCount, programsCount;
            ContentModel content = new ContentModel();
            if(data != null) {
                channels = data.optJSONArray("current");
                if(channels != null && channels.length() > 0) {
                    channelsCount = channels.length();
                    for(int i = 0; i < channelsCount; i++) {
                        programs = channels.optJSONArray(i);
                        if(programs == null || programs.length() <= 0)
                            continue;
                        programsCount = programs.length();
                        for(int j = 0; j < programsCount; j++) {
                            program = programs.optJSONObject(j);
                            // One ContentModel is reused, with its content swapped for each
                            // program before the checks.
                            content.content = program;
                            if(program != null && !program.optBoolean("fakeProgram")) {
                                if(!content.isNowOnAir() && !content.isUpcoming()) {
                                    if(entry != null && entry.service != null) {
                                        entry.service.resetAndReload();
                                    }
                                    //still program's not on now list
                                    return;
                                }
                            }
                        }
                    }

                    if(viewPager == null || viewPager.getChildCount() <= 1)
                        return;
                    View view = viewPager.getChildAt(1);
                    if(view instanceof ChannelRowCell) {
                        ChannelRowCell cell = (ChannelRowCell) view;
                        cell.refreshCurrentItem();
                    }
                    return;
                }
            }
        }

        @Override
        public void refresh() {
            runOnUiThread(this::checkCurrentPrograms);

        }

        /**
         * Pages are counted from the number of keys in the response, not a fixed three; a page
         * past index 2 is bound with a null channel and title.
         */
        private class MiniGuidePagerAdapter extends BannerComponent {
            public JSONObject data;
            public boolean showCatchUp;

            @Override public int getCount() {
                return data != null ? data.length() : 0;
            }
            @Override public PagerViewHolder createPage(ViewGroup container, int position) {
                ChannelRowCell cell = new ChannelRowCell(getContext());
                return new MiniGuidePageHolder(cell);
            }

            @Override protected void recyclePage(final PagerViewHolder holder) {
            }

            @Override public void bindPage(PagerViewHolder holder, int position) {
                JSONArray channel = null;
                String title = null;
                if(data != null && data.length() > 0) {
                    if(position == 0) {
                        channel = data.optJSONArray("preList");
                        title = "catch_up";
                    } else if(position == 1) {
                        channel = data.optJSONArray("current");
                        title = "on_now";
                    } else if(position == 2) {
                        channel = data.optJSONArray("nextList");
                        title = "next";
                    }
                }
                ChannelRowCell cell = (ChannelRowCell) holder.view;
                // The catch-up flag applies only to page 0, and only while showCatchUp is set;
                // checkCurrentPrograms clears it on each refresh.
                cell.setRowData(channel, title, "catch_up".equalsIgnoreCase(title) && showCatchUp);
            }

            public class MiniGuidePageHolder extends PagerViewHolder {
                ChannelRowCell rowCell;
                public MiniGuidePageHolder(View itemView) {
                    super(itemView);
                    rowCell = (ChannelRowCell) itemView;
                    // Taps are forwarded to the adapter's callbacks, which the carousel set to
                    // itself in init; if none are set, they are dropped.
                    rowCell.listener = new ItemTapListener() {
                        @Override public void onItemTap(JSONObject data) {
                            if (callbacks != null)
                            callbacks.onCellContent(data);
                        }
                    };
                }
            }
        }
    }
    /**
     * The phone banner row; on tablets it pads the pager so that the side banners show.
     */
    public class HomeBannerCell extends BannerCarousel {

        public HomeBannerCell(@NonNull Context context) {
            super(context);
        }

        @Override
        public void onPrimaryAction() {
            super.onPrimaryAction();
        }

        @Override
        protected void init(Context context) {
            // Set before super.init so that the flag is already true while the base class
            // initialises.
            showData = true;
            super.init(context);
            if(isTablet()) {
                // The padding equals the visible width of a side banner, and clipping is turned
                // off so those banners draw inside the padding.
                int offset = getSecondaryBannerDisplayedWidth();
                viewPager.setPadding(offset, 0, offset, 0);
                viewPager.setClipToPadding(false);
                layoutPager();
            }
        }

        @Override
        public void layoutPager() {
            int pagerHeight = getCellHeight();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, pagerHeight);
            if (isTablet()) {
                int sizeH = getBannerPosterHeight();
                int sizeW = sizeH * 16 / 9;
                int margin = (getScreenWidth(false) - sizeW) / 2;
                dpToPx(100);
                dpToPx(10);
            }

            params.bottomMargin = dpToPx(20);
            viewPager.setLayoutParams(params);
            params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dpToPx(20));
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            // The 20 dp indicator is placed over the bottom 20 dp of the pager, and the cell is
            // the banner poster height plus that 20 dp.
            params.topMargin = pagerHeight - dpToPx(20);
            indicator.setLayoutParams(params);
            setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, getBannerPosterHeight() + dpToPx(20)));
        }
    }
}

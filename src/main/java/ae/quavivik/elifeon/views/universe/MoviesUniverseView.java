/*
 * Lays out a movies screen with a header of the user's active movies, added to packagesCarousel,
 * above a genres grid. setData walks the sub_menu entries and resolves each service by name: the
 * active-movies service feeds the header, the genre service feeds the grid, and services without
 * data are skipped. Header visibility changes come both from setData and from the header's own
 * callbacks, and each is followed by layoutChildren. That way the grid's top margin tracks the
 * header's current height.
 */
package ae.quavivik.elifeon.views.universe;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.backend.services.ServiceFactory;
import ae.quavivik.elifeon.backend.services.movies.MoviesGenreAndMoodsService;
import ae.quavivik.elifeon.backend.services.movies.MoviesMyActiveService;
import ae.quavivik.elifeon.components.universe.ContentListComponent;
import ae.quavivik.elifeon.components.universe.ServiceEntry;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoviesUniverseView extends UniverseSubMenuView
{
    protected ActiveMoviesHeader activeView;

    public MoviesUniverseView(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void layoutChildren()
    {
        super.layoutChildren();

        // The header height is its recycler height plus 30dp of room. For example, with dpToPx(30)
        // returning 60, a 200px recycler gives 260px. It is 0 plus that room when no header
        // exists.
        int h = activeView != null ? activeView.getRecyclerHeight() : 0;

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, h+dpToPx(30));
        layoutParams.topMargin = dpToPx(15);

        // For Arabic the side inset goes on the right, the leading edge of a right-to-left layout.
        if (isArabic())
            layoutParams.rightMargin = dpToPx(15);
        else
            layoutParams.leftMargin = dpToPx(15);

        // A hidden or missing header keeps its 15dp top margin but collapses to zero height, so
        // the grid moves up.
        if (activeView == null || activeView.isHidden())
        {
            layoutParams.height = 0;
        }

        if (activeView != null) {
            activeView.setLayoutParams(layoutParams);
        }

        // The grid starts 15dp below the header's bottom edge. With the header collapsed it sits
        // 15 + 0 + 15 = 30dp from the top.
        int topMargin = layoutParams.topMargin + layoutParams.height;

        layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.topMargin = topMargin + dpToPx(15);

        if (isArabic())
            layoutParams.rightMargin = dpToPx(15);
        else
            layoutParams.leftMargin = dpToPx(15);

        genresGrid.setLayoutParams(layoutParams);
    }

    @Override
    protected void init(Context context)
    {
        // The header is created and hidden before super.init, so any layoutChildren run during the
        // base setup finds it present and collapsed.
        activeView = new ActiveMoviesHeader(context);
        activeView.hide();

        super.init(context);

        packagesCarousel.addView(activeView);

        // genresGrid is taken off this view, but layoutChildren still sets its layout params.
        removeView(genresGrid);

        layoutChildren();
    }

    @Override
    public void setData(JSONObject data) {
        // Replaces the base setData without calling it, so only mData is stored and the work
        // happens per sub_menu entry below.
        mData = data;

        if (mData == null) return;

        JSONArray subsections = mData.optJSONArray("sub_menu");
        if (subsections == null || subsections.length() <= 0) return;

        int length = subsections.length();
        for (int i = 0; i < length; i++) {

            JSONObject subsection = subsections.optJSONObject(i);
            if (subsection == null) continue;

            String id = subsection.optString("id");
            String serviceName = subsection.optString("service");

            // The service may be null for an unknown name. The instanceof checks are false for
            // null, and the continue below then skips the entry.
            AbstractService service = ServiceFactory.getServiceById(serviceName);

            ServiceEntry model = new ServiceEntry(id, service);
            // An active-movies service with no data hides the header at once, before the general
            // no-data skip.
            if (service instanceof MoviesMyActiveService) {
                if (!service.hasData()) {
                    activeView.hide();
                    layoutChildren();
                }
            }

            if (service == null || !service.hasData()) continue;
            // Stale services are reset and reloaded, but only those that already have data reach
            // this point.
            if (service.shouldUpdate())  {
                service.resetAndReload();
            }

            // The header receives the entry together with its sub_menu index i.
            if (service instanceof MoviesMyActiveService)
            {
                activeView.setSource(model, i);
            }

            if (service instanceof MoviesGenreAndMoodsService)
            {
                // The genre entry is rendered in the grid with the unlimited_list_cell cell type.
                model.displayName = "unlimited_list_cell";
                genresGrid.setSection(model, i);
            }
        }
    }

    /**
     * Header listing active movies. Its callbacks reach the outer view's activeView and
     * layoutChildren, so header visibility and outer layout follow the service data.
     */
    public class ActiveMoviesHeader extends ContentListComponent
    {
        public ActiveMoviesHeader(Context context)
        {
            super(context);
        }

        private void hideHeader()
        {
            if (activeView != null)
                activeView.hide();

            layoutChildren();
        }

        /**
         * Shows the header when the source service's dataArray has items, and hides it when that
         * array is null or empty. It returns without a relayout when there is no source or
         * service.
         */
        private void updateVisibilityForData()
        {
            if (sourceItem == null || sourceItem.service == null) return;

            JSONArray subItems = sourceItem.service.dataArray;
            if (subItems == null || subItems.length() == 0)
            {
                if (activeView != null)
                    activeView.hide();
            }
            else
            {
                if (activeView != null)
                    activeView.show();
            }

            layoutChildren();
        }

        @Override
        public void onPrimaryAction()
        {
            super.onPrimaryAction();

            // After the base action, the visibility check is posted to the UI thread because it
            // changes views.
            runOnUiThread(
                () -> updateVisibilityForData()
            );
        }

        @Override
        public void serviceHasNoData(AbstractService service) {

            super.serviceHasNoData(service);

            // When the service reports no data, the header is collapsed on the UI thread.
            runOnUiThread(
                () -> hideHeader()
            );
        }
    }

}

/*
 * Sub-menu screen that stacks a packages carousel above a genres grid inside one nested scroll
 * view. init creates the children and must finish before layoutChildren, which sets the params of
 * every child. setData walks the "sub_menu" array and resolves each entry's "service" through
 * ServiceFactory. It hands StorePackagesService entries to the carousel and
 * SeriesGenreAndMoodsService entries to the grid, each with its index in the array. viewWillAppear
 * replays setData with the stored data, so services that report shouldUpdate are reloaded on each
 * appearance.
 */
package ae.quavivik.elifeon.views.universe;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.backend.services.ServiceFactory;
import ae.quavivik.elifeon.backend.services.mymedia.StorePackagesService;
import ae.quavivik.elifeon.backend.services.series.SeriesGenreAndMoodsService;
import ae.quavivik.elifeon.components.universe.ContentListComponent;
import ae.quavivik.elifeon.components.universe.ServiceEntry;
import ae.quavivik.elifeon.components.universe.cells.ContentFilterView;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import config.Theme;

import org.json.JSONArray;
import org.json.JSONObject;

public class UniverseSubMenuView extends UniverseBaseView
{
	protected NestedScrollView scrollView;
	protected FrameLayout contentFrame;
	protected ContentListComponent packagesCarousel;
	protected ContentFilterView genresGrid;

	public UniverseSubMenuView(@NonNull Context context)
	{
		super(context);
	}

	protected void layoutChildren()
	{
		FrameLayout.LayoutParams layoutParams;

		// ScrollView
		layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutParams.topMargin = dpToPx(Theme.margin);

		scrollView.setLayoutParams(layoutParams);

		// Content Frame
		layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		contentFrame.setLayoutParams(layoutParams);

		// Carousel
		layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(Theme.header.y + 30));
		// The carousel is header.y + 30 dp tall; on Arabic layouts its 15 dp inset moves to the
		// right edge.
		layoutParams.topMargin = dpToPx(15);

		if (isArabic()) layoutParams.rightMargin = dpToPx(15);
		else layoutParams.leftMargin = dpToPx(15);

		packagesCarousel.setLayoutParams(layoutParams);

		// Genre Grid
		layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The grid sits below the carousel: a 15 dp carousel top margin, the carousel's header.y +
		// 30 dp height, then a 15 dp gap. With header.y at 100, the carousel spans 15 to 145 dp
		// and the grid starts at 160 dp.
		layoutParams.topMargin = dpToPx(Theme.header.y + 30 + 15 + 15);

		if (isArabic()) layoutParams.rightMargin = dpToPx(15);
		else layoutParams.leftMargin = dpToPx(15);

		genresGrid.setLayoutParams(layoutParams);
	}

	@Override
	protected void init(Context context)
	{
		super.init(context);

		// Setup views
		addView(scrollView = new NestedScrollView(context));
		scrollView.addView(contentFrame = new FrameLayout(context));

		contentFrame.addView(packagesCarousel = new ContentListComponent(context));

		genresGrid = new ContentFilterView(context);
		// Both callbacks are empty, so scrolling the grid triggers nothing in this view.
		genresGrid.scrollListener = new ContentFilterView.ScrollListener(){
			@Override
			public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState){ }
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy){ }
		};
		
		contentFrame.addView(genresGrid);

		// Layout
		layoutChildren();
	}

	@Override
	public void setData(JSONObject data)
	{
		super.setData(data);

		// Update children
		if (data != null) {
			JSONArray submenu = data.optJSONArray("sub_menu");
			int submenuLength = submenu != null ? submenu.length() : 0;

			if (submenu != null && submenuLength > 0) {
				for (int i = 0; i < submenuLength; i++) {
					JSONObject item = submenu.optJSONObject(i);

					if (item != null) {
						String id = item.optString("id");
						String sid = item.optString("service");
						// An unknown id gives a null service; the entry is then dropped by the
						// check below.
						AbstractService service = ServiceFactory.getServiceById(sid);
						ServiceEntry entry = new ServiceEntry(id, service);

						// Services without data are skipped entirely; only ones that have data and
						// report shouldUpdate are reset and reloaded before being shown.
						if (service != null && service.hasData()) {
							if (service.shouldUpdate()) {
								service.resetAndReload();
							}

							// The two type checks are independent, so a service of neither type is
							// ignored, and a later entry of the same type hands its own index to
							// the same component.
							if (service instanceof StorePackagesService) {
								entry.displayName = "UNLIMITED_CONTENT_CELL";
								packagesCarousel.setSource(entry, i);
							}

							if (service instanceof SeriesGenreAndMoodsService) {
								entry.displayName = "unlimited_list_cell";
								genresGrid.setSource(entry, i);
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void viewWillAppear(Boolean restored)
	{
		super.viewWillAppear(restored);

		// Runs setData again, which also calls super.setData with the same object.
		if (mData != null)
			setData(mData);
	}
}

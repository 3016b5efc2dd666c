/*
 * Hosts a stack of screen components in a content container, with a snackbar layer, a bottom tab
 * bar, a dimming overlay and the header added above it in that order. Screens are pushed and
 * popped with horizontal slides. The animating flag is set when a slide starts and cleared in its
 * end listener, and while it is set push, pop, setRootView and touches are ignored. Header and
 * tab-bar clicks, and pause and resume, are forwarded to the top screen of viewStack. In EDS mode
 * the overlay also carries a list of search suggestions, shown inline on phones and inside an
 * anchored pop-over on tablets. Most other public methods delegate to HeaderView or TabBar.
 */
package app.header;

import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;

import app.backend.BackendProxy;
import app.reminder.EventBus;
import config.Theme;
import ui.snackbar.SnackbarQueue;
import util.JsonUtils;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationView extends UIComponent {

	private static final String TAG = NavigationView.class.getSimpleName();
	/**
	 * Parent of the stacked screens; once a push or pop finishes, only the top screen is normally
	 * still attached here.
	 */
	public UIComponent contentContainer;
	public TabBar tabBar;
	/**
	 * Snackbar layer from SnackbarQueue.getOrCreate, which may already have a parent, hence the
	 * removeFromParent in init. Its bottom margin equals the tab bar height while tabs show and is
	 * zero when they are hidden, so snackbars sit above the bar.
	 */
	SnackbarQueue topBar;
	public HeaderView navBar;
	/**
	 * Other names callers use for navBar.
	 */
	public HeaderView headerBar, header, titleBar, navigationBar, rightArrow;
	/**
	 * Other names callers use for tabBar and overlay.
	 */
	public UIComponent sharedParams, spinner;
	/**
	 * Full-screen black layer at half alpha, drawn above content, snackbars and tabs but below the
	 * header. It also holds the search suggestion list.
	 */
	public UIComponent overlay;
	/**
	 * Screens from the root at index 0 up to the visible top; only the last entry receives
	 * forwarded clicks and lifecycle calls.
	 */
	public ArrayList<UIComponent> viewStack;
	/**
	 * Slide length in milliseconds, also used by popToRoot as its retry delay.
	 */
	private int animDuration = 250;
	public Boolean animating;
	public Boolean disabled;
	/**
	 * Screen most recently chosen by popView; an animated pop's end listener removes its outgoing
	 * view only while this field still refers to it.
	 */
	private UIComponent topView;

	private RecyclerView searchList;
	private LinearLayoutManager searchLayoutManager;
	private SearchAdapter searchAdapter;
	/**
	 * Last suggestions passed in; searchAdapter.items is set to this same array.
	 */
	private JSONArray searchResults;
	/**
	 * Created on the first non-empty tablet result set and reused afterwards; the overlay becomes
	 * its content.
	 */
	private PopupFactory.PopOverView popOver;


	public NavigationView(Context context) {
		super(context);
		// The flags are boxed Booleans, so they must hold a value before any method unboxes them,
		// or a NullPointerException follows.
		animating = disabled = false;
	}

	/**
	 * Binds each entry of items to one SearchResultView row; the search methods replace items as a
	 * whole and then call notifyDataSetChanged.
	 */
	private class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.SearchViewHolder> {
		public JSONArray items;

		public SearchAdapter(){
			items = new JSONArray();
		}

		@Override
		public void onBindViewHolder(SearchViewHolder holder, int position) {
			if(items != null && items.length() > 0){
				String searchItem = items.optString(position) ;
				holder.resultView.setSearchText(searchItem);
			}
		}

		@NonNull
		@Override
		public SearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			SearchResultView searchResultView = new SearchResultView(parent.getContext());
			return new SearchViewHolder(searchResultView);
		}

		@Override
		public int getItemCount() {
			// A null items array counts as empty, so no rows are created.
			if(items != null){
				return items.length();
			}

			return 0;
		}

		public class SearchViewHolder extends RecyclerView.ViewHolder{
			SearchResultView resultView;
			public SearchViewHolder(@NonNull View itemView) {
				super(itemView);
				// The cast holds because onCreateViewHolder only builds SearchResultView rows.
				this.resultView = (SearchResultView) itemView;
			}
		}
	}

	/**
	 * One full-width 50dp suggestion row with a label inset 20dp from the left; it keeps the raw
	 * text so the tap handler can read it back.
	 */
	private class SearchResultView extends UIComponent {
		private String searchText;
		private FormLabel searchItem;

		public SearchResultView(@NonNull Context context) {
			super(context);
		}

		public void setSearchText(String text){
			searchText = text;
			// A null text is stored but not passed to the label.
			if(text != null){
				searchItem.setText(searchText);
			}
		}

		public String getSearchText(){
			return searchText;
		}

		@Override
		protected void init(Context context) {
			super.init(context);
			searchItem = new FormLabel(context);
			FrameLayout.LayoutParams searchItemLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
			searchItemLayoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
			searchItemLayoutParams.setMargins(dpToPx(20), 0, 0, 0);
			searchItem.setLayoutParams(searchItemLayoutParams);
			applyFont(searchItem.getLabel(), 3, 16, Color.WHITE);
			// On tablets the label text is switched to black.
			if(isTablet()){
				searchItem.setTextColor(Color.BLACK);
			}
			setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(50)));
			addView(searchItem);
		}
	}

	/**
	 * Tablet path for suggestions; outside EDS mode it only hides them. For a non-empty result it
	 * sizes the pop-over at 60% of the screen height and 40% of the width at x = 250dp; e.g. a
	 * 1600x2560 px screen gives 1536 px tall by 640 px wide.
	 */
	private void showSearchResults(JSONArray searchData){
		if(BackendProxy.isEdsMode()){
			searchResults = searchData;
			searchAdapter.items = searchResults;
			searchAdapter.notifyDataSetChanged();

			if(searchResults != null && searchResults.length() > 0){
				int height = (int)(getScreenHeight()*0.6);
				int width = (int)(getScreenWidth()*0.4);
                int xPosition = dpToPx(250);
				if(popOver == null){
					// A view can have only one parent, so the overlay is detached from this view
					// before the pop-over takes it as content; it then stays inside the pop-over.
					overlay.removeFromParent();
					popOver = PopupFactory.createPopOverView(getContext());
					popOver.setAnchor(navBar.searchView, PopupFactory.PopOverView.PathType.UP_CENTER);
					popOver.showContent(overlay, xPosition, height, width);
				}
				overlay.show();
				searchList.setVisibility(VISIBLE);
				PopupManager.getInstance().show(popOver);
			}else {
				// Dismiss only while the pop-over is still attached to a parent.
				if(popOver != null && popOver.getParent() != null) {
					PopupManager.getInstance().dismiss(popOver);
				}
				overlay.hide();
				searchList.setVisibility(INVISIBLE);
			}
		}else{
			if(popOver != null && popOver.getParent() != null) {
				PopupManager.getInstance().dismiss(popOver);
			}
			overlay.hide();
			searchList.setVisibility(INVISIBLE);
		}

	}

	/**
	 * Sets the shared Theme flag, fills the tab bar, and lifts the snackbar layer by
	 * TAB_BAR_HEIGHT. The margin changes only if the layer already has layout params, and the cast
	 * assumes they are FrameLayout params.
	 */
	public void showTabs(JSONArray tabs, int selectedIdx) {
		Theme.tabBarVisible = true;
		tabBar.setTabs(tabs, selectedIdx);
		tabBar.setVisibility(VISIBLE);
		if (null != topBar.getLayoutParams()) {
			((FrameLayout.LayoutParams) topBar.getLayoutParams()).setMargins(0, 0, 0, dpToPx(TabBar.TAB_BAR_HEIGHT));
		}
	}

	public void updateHeaderText(String text) {
		navBar.updateHeaderText(text);
	}

	public void hideBack(boolean value) {
		navBar.hideBack(value);
	}

	public void hideCast() {
		navBar.hideCast();
	}

	public void hideDownloads(boolean value) {
		navBar.hideDownloads(value);
	}

	public void hideExtraButton(Boolean value) {
		navBar.hideExtraButton(value);
	}

	/**
	 * Also hides the header filter button; hideTabBar empties the tabs and clears the Theme flag,
	 * and the snackbar margin returns to zero.
	 */
	public void hideTabs() {
		navBar.hideFilter();
		tabBar.hideTabBar();
		if (null != topBar.getLayoutParams()) {
			((FrameLayout.LayoutParams) topBar.getLayoutParams()).setMargins(0, 0, 0, 0);
		}
	}

	public void hideLiveTv() {
		navBar.hideLiveTv();
	}

	public void hideBackButton() {
		navBar.backButton.hide();
	}

	public void hideMenu() {
		navBar.hideMenu();
	}

	public void hideCastButton() {
		navBar.castButton.hide();
	}

	public void hidePlayer() {
		navBar.hidePlayer();
	}

	/**
	 * Builds and wires the child views. The addView order at the end is the drawing order, so the
	 * header stays visible and clickable over the overlay.
	 */
	protected void init(Context context) {

		super.init(context);
		final NavigationView nav = this;
		viewStack = new ArrayList<>();
		contentContainer = new UIComponent(context);
		topBar = SnackbarQueue.getOrCreate(getContext());
		tabBar = new TabBar(context);

		overlay = new UIComponent(context);
		navBar = new HeaderView(context);
		// Every alias points at the same object, so a caller using any of these names works on the
		// one header, tab bar or overlay.
		headerBar = header = titleBar = navigationBar = rightArrow = navBar;
		sharedParams = tabBar;
		spinner = overlay;

		// Back-references let the tab bar, the header and its search view report clicks to this
		// view.
		tabBar.mNavigationView = this;
		navBar.mNavigationView = this;
		navBar.searchView.mNavigationView = this;
		contentContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		topBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		overlay.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		overlay.setBackgroundColor(Color.BLACK);
		overlay.setAlpha(0.5f);
		// Starts hidden; showOverlay or search results bring it back.
		overlay.hide();

		// Tapping the dim area closes search, then sends action 6 with ignoreSearchGroups set to
		// true through onNavBarClick, so the top screen also receives it.
		overlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				overlay.hide();
				JSONObject searchData = new JSONObject();
				JsonUtils.put(searchData, "ignoreSearchGroups", true);
				navBar.searchView.hideSearchResults();
				nav.onNavBarClick(6, searchData);
			}
		});

		searchList = new RecyclerView(context);
		searchAdapter = new SearchAdapter();
		searchList.setAdapter(searchAdapter);
		searchLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
		searchList.setLayoutManager(searchLayoutManager);
		FrameLayout.LayoutParams searchListLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// On phones the list starts below the header because the overlay covers the whole screen;
		// on tablets there is no offset.
		if(!isTablet()){
			searchListLayoutParams.topMargin = dpToPx(Theme.headerHeight);
		}

		searchList.setLayoutParams(searchListLayoutParams);
		// Long presses are ignored; a tap reads the text stored on the tapped row.
		searchList.addOnItemTouchListener(new ItemTouchDetector(context, searchList, new ItemTouchDetector.ItemListener() {
			@Override
			public void onItemLongPress(View childView, int position) {

			}

			@Override
			public void onItemClick(View childView, int position) {
				// Clears the header's results and dismisses any pop-over before the choice is
				// handled.
				if(navBar != null ){
					navBar.searchView.clearSearchResults();
					if(popOver != null){
						PopupManager.getInstance().dismiss(popOver);
					}
				}

				// childView is a row built by SearchAdapter, so the cast holds.
				SearchResultView searchResultButton = (SearchResultView) childView;
				String searchText = searchResultButton.getSearchText();
				JSONObject searchData = new JSONObject();
				try {
					searchData.put("searchText", searchText);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The SEARCH_RESULT event is published only while the header search is active.
				if(navBar != null && navBar.searchView.searchActive){
					EventBus.publishWithData("SEARCH_RESULT", "SEARCH_RESULT");
				}

				// Fills the search field with the chosen text and closes search, then sends action
				// 5 with searchText to the top screen.
				setSearchInputText(searchText);
				closeSearch();
				nav.onNavBarClick(5, searchData);
			}
		}));
		// The list lives inside the overlay, so hiding the overlay also hides the list.
		overlay.addView(searchList);
		searchList.setVisibility(INVISIBLE);

		addView(contentContainer);
		topBar.removeFromParent();
		addView(topBar);
		addView(tabBar);
		addView(overlay);
		addView(navBar);
	}

	public void resetMargins() {
		if (null != topBar.getLayoutParams()) {
			((FrameLayout.LayoutParams) topBar.getLayoutParams()).setMargins(0, 0, 0, 0);
		}
	}

	public void setNavTitle(String name, int offset) {
		navBar.setScrollingText(name, offset);
	}

	public void updateNavBarData(JSONObject json) {
		navBar.setPlayerInfo(json);
	}

	/**
	 * Shows the back button.
	 */
	public void hideNavBar() {
		navBar.showBack();
	}

	/**
	 * Shows or hides the cast button.
	 */
	public void setSearchActive(boolean active) {
		navBar.setCastVisible(active);
	}

	/**
	 * Shows the right-hand text button with this text.
	 */
	public void setNavBarSubtitle(String subtitle) {
		navBar.showTextButton(subtitle);
	}

	/**
	 * Runs the base handling, then forwards only to the top screen; lower screens are not told.
	 * With an empty stack only the base handling runs.
	 */
	@Override
	public void onNavBarClick(int action, JSONObject data) {
		super.onNavBarClick(action, data);
		if (viewStack.size() > 0) {
			viewStack.get(viewStack.size() - 1).onNavBarClick(action, data);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		UIComponent view = getCurrentView();
		if (view != null) {
			view.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		UIComponent view = getCurrentView();
		if (view != null) {
			view.onResume();
		}
	}

	@Override
	public void onTabBarClick(int action, JSONObject data) {
		super.onTabBarClick(action, data);
		if (viewStack.size() > 0) {
			viewStack.get(viewStack.size() - 1).onTabBarClick(action, data);
		}
	}

	/**
	 * While a slide runs, touches that reach this view are refused.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (animating) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Shows the downloads button.
	 */
	public void showNavBar() {
		navBar.showDownloads();
	}

	/**
	 * Shows the extra button.
	 */
	public void hideNavBarPanel() {
		navBar.showExtraButton();
	}

	/**
	 * Shows the filter button.
	 */
	public void refreshNavBarPanel() {
		navBar.showFilter();
	}

	/**
	 * Shows the live TV button.
	 */
	public void resetNavBarPanel() {
		navBar.showLiveTv();
	}

	/**
	 * Shows the menu button.
	 */
	public void resetPanel() {
		navBar.showMenu();
	}

	/**
	 * The early return matters because popView returns at once while animating, so the loop below
	 * would never shrink the stack. Example: with [A, B, C] and view D, two plain pops leave [A],
	 * A is popped to an empty stack, and D is added to give [D]. With [A] and view A, nothing is
	 * popped and only viewWillAppear(false) runs again.
	 */
	public void setRootView(UIComponent view) {
		if (animating) {
			return;
		}
		while (viewStack.size() > 1) {
			popView(false);
		}
		UIComponent currentView = getCurrentView();
		if (currentView != view) {
			popView(false);
			contentContainer.addView(view);
			view.setX(0);
			viewStack.add(view);
		}
		view.mNavigationView = this;
		view.viewWillAppear(false);
	}

	/**
	 * Calls clearAnimation on every stacked screen and forces animating to false, so setRootView
	 * is not skipped in the middle of a slide.
	 */
	public void resetToRootView(UIComponent view) {
		int viewCount = viewStack.size();
		if (viewStack != null && viewCount > 0) {
			for (int i = 0; i < viewCount; i++) {
				UIComponent componentView = viewStack.get(i);
				componentView.clearAnimation();
			}
		}
		animating = false;
		setRootView(view);
	}

	public void setSearchInputText(String value) {
		navBar.setSearchInputText(value);
	}

	public void setSelectedTab(int value) {
		tabBar.setSelectedIndex(value);
	}

	public void setTitle(String title) {
		navBar.setTitle(title);
	}

	public void setTitleColor(int color) {
		navBar.setTitleColor(color);
	}

	/**
	 * In EDS mode suggestions are cleared first. On tablets the overlay turns transparent at full
	 * alpha and is not shown here, since it sits in the pop-over. On phones it takes the theme
	 * background at full alpha. Outside EDS mode the overlay is shown with its current look.
	 */
	public void showOverlay() {
		if(BackendProxy.isEdsMode()){
			updateSearchResults(null);
			if(isTablet()){
				overlay.setBackgroundColor(Color.TRANSPARENT);
				overlay.setAlpha(1f);
				return;
			}else {
				overlay.setBackgroundColor(Theme.palette.backgroundColor);
				overlay.setAlpha(1f);
			}
		}
		overlay.show();
	}

	/**
	 * Tablets in EDS mode go through showSearchResults. On phones in EDS mode the adapter gets the
	 * new array, and the list shows only when the array is non-empty. A null or empty array, or
	 * any call outside EDS mode, hides the list.
	 */
	public void updateSearchResults(JSONArray data){

		if(BackendProxy.isEdsMode() && isTablet()){
			showSearchResults(data);
			return;
		}
		if(BackendProxy.isEdsMode()){
			searchResults = data;
			searchAdapter.items = searchResults;
			searchAdapter.notifyDataSetChanged();

			if(searchResults != null && searchResults.length() > 0){
				searchList.setVisibility(VISIBLE);
				return;
			}
		}
		searchList.setVisibility(INVISIBLE);
	}

	/**
	 * Shows the search button.
	 */
	public void showTitleBar() {
		navBar.showSearchButton();
	}

	/**
	 * Lays out and shows the search field.
	 */
	public void hideTitleBar() {
		navBar.updateSearchLayout();
	}

	/**
	 * Same as showTabs but keeps the current tabs.
	 */
	public void showTabBar() {
		Theme.tabBarVisible = true;
		tabBar.setVisibility(VISIBLE);
		if (null != topBar.getLayoutParams()) {
			((FrameLayout.LayoutParams) topBar.getLayoutParams()).setMargins(0, 0, 0, dpToPx(TabBar.TAB_BAR_HEIGHT));
		}
	}

	/**
	 * If a slide is running, it retries after animDuration ms on the calling thread's looper and
	 * clears animating first, so the retry goes ahead even if no end listener has run. It then
	 * pops down to the root without animation.
	 */
	public void popToRoot() {
		if (animating) {
			Handler h = new Handler();
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					animating = false;
					popToRoot();
				}
			}, animDuration);
			return;
		}
		while (viewStack.size() > 1) {
			popView(false);
		}
	}

	/**
	 * In EDS mode suggestions are cleared. On tablets the overlay is then left as it is, because
	 * it lives in the pop-over. Otherwise the overlay is hidden.
	 */
	public void closeSearch() {
		if(BackendProxy.isEdsMode()){
			updateSearchResults(null);
			if(isTablet()){
				return;
			}
		}

		overlay.hide();
	}

	/**
	 * Hides the search button.
	 */
	public void clearSearch() {
		navBar.hideSearchButton();
	}

	/**
	 * Hides the search field.
	 */
	public void resetNavBarState() {
		navBar.hideSearchView();
	}

	/**
	 * True while the roll-message banner over the header is hidden.
	 */
	public boolean isNavBarVisible() {
		return navBar.isPlayerHidden();
	}

	/**
	 * Ignored while a slide runs. A lone root screen gets viewWillDisappear and is dropped from
	 * the stack only if it is still attached to contentContainer. Otherwise the screen below is
	 * detached, re-added to contentContainer and given viewWillAppear(true) before the top screen
	 * leaves.
	 */
	public void popView(boolean animate) {

		if (animating) {
			return;
		}
		final int currentViewPosition = viewStack.size() - 1;
		if (currentViewPosition > -1) {
			UIComponent currentView = viewStack.get(currentViewPosition);
			topView = currentView;
			if (currentViewPosition == 0) {
				currentView.viewWillDisappear(false);
				currentView.mNavigationView = null;
				if (currentView.getParent() == contentContainer) {
					contentContainer.removeView(currentView);
					viewStack.remove(currentViewPosition);
				}
			} else {
				UIComponent lastView = viewStack.get(currentViewPosition - 1);
				lastView.removeFromParent();
				viewStack.remove(currentViewPosition);
				currentView.viewWillDisappear(false);
				lastView.viewWillAppear(true);
				// Appending it draws the returning screen above the outgoing one while both are
				// attached.
				contentContainer.addView(lastView);
				lastView.mNavigationView = this;
				currentView.mNavigationView = null;
				final UIComponent outgoing = currentView;
				if (!animate) {
					if (currentView.getParent() == contentContainer) {
						contentContainer.removeView(currentView);
					}
					// setX(0) clears the negative translation left on this screen by the push that
					// slid it away.
					lastView.setX(0);
				} else {
					animating = true;
					// A slide of 1.3 screen widths ends fully off screen; e.g. 1080 px gives 1404,
					// so the returning screen moves from -1404 to 0 while the outgoing one moves
					// to +1404.
					final int offset = (int) (getCurrentScreenWidth() * 1.3);
					lastView.setX(-offset);
					lastView.animate()
							.setInterpolator(new AccelerateDecelerateInterpolator())
							.setDuration(animDuration)
							.translationX(0);
					outgoing.animate()
							.setInterpolator(new AccelerateDecelerateInterpolator())
							.setDuration(animDuration)
							.translationX(offset)
							.setListener(new Animator.AnimatorListener() {
								@Override
								public void onAnimationStart(Animator animation) {
								}

								@Override
								public void onAnimationEnd(Animator animation) {
									// The outgoing view is removed only if no later pop has chosen
									// a different top view.
									if (topView.equals(outgoing)) {
										contentContainer.removeView(outgoing);
									}
									animating = false;
								}

								@Override
								public void onAnimationCancel(Animator animation) {
								}

								@Override
								public void onAnimationRepeat(Animator animation) {
								}
							});
				}
			}
		}
	}

	/**
	 * Ignored while disabled or sliding, and a view already in the stack is not pushed again. The
	 * first push becomes the root through setRootView. Later pushes slide: e.g. on a 1080 px
	 * screen the new view starts at x = 1404 and moves to 0, while the previous screen moves to
	 * -1404.
	 */
	public void pushView(final UIComponent newView, boolean animate) {
		if (disabled || animating) {
			return;
		}
		if (viewStack.size() == 0) {
			setRootView(newView);
			return;
		} else if (viewStack.contains(newView)) {
			return;
		}
		int offset = (int) (getCurrentScreenWidth() * 1.3);
		UIComponent lastView = viewStack.get(viewStack.size() - 1);
		viewStack.add(newView);
		// A view can have only one parent, so it is detached before being added here.
		if (newView.getParent() != null) {
			newView.removeFromParent();
		}
		contentContainer.addView(newView);
		newView.mNavigationView = this;
		newView.setX(offset);
		lastView.animate()
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setDuration(animDuration)
				.translationX(-offset);
		// Lifecycle calls run as the slide starts, and animating is set before the end listener
		// can clear it.
		lastView.viewWillDisappear(true);
		newView.viewWillAppear(false);
		animating = true;
		newView.animate()
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.setDuration(animDuration)
				.translationX(0).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// The covered screen is detached after the slide but stays in viewStack; popView
				// re-attaches it.
				if (viewStack.size() > 1) {
					UIComponent l = viewStack.get(viewStack.size() - 2);
					contentContainer.removeView(l);
				}
				animating = false;
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
	}

	public UIComponent getCurrentView() {
		if (viewStack.size() >= 1) {
			return viewStack.get(viewStack.size() - 1);
		} else {
			return null;
		}
	}

	public String getScrollingText() {
		return navBar.getScrollingText();
	}

	public int getScrollingX() {
		return navBar.getScrollingX();
	}

	public String getSearchInputText() {
		return navBar.getSearchInputText();
	}

	/**
	 * Hides every header item and the tab bar. Screens then show what they need; setTitle and the
	 * show methods make the header visible again.
	 */
	public void resetLayout() {
		navBar.hideAll();
		hideTabs();
	}

	public void reset() {
		resetLayout();
	}

	public void resetButtons() {
		resetLayout();
	}

	public void clearItems() {
		resetLayout();
	}

	public void clearButtons() {
		resetLayout();
	}

	public void clearNavigation() {
		resetLayout();
	}

	public void showBackButton() {
		navBar.showBack();
	}

	public void showBackArrow() {
		navBar.showBack();
	}

	public void showBackNavigation() {
		navBar.showBack();
	}

	public void showLeftButton() {
		navBar.showBack();
	}

	public void setBackButtonVisible(boolean visible) {
		navBar.hideBack(!visible);
	}

	public void showMainNavigation() {
		navBar.showMenu();
	}

	public void showNavigation() {
		navBar.showBack();
	}

	/**
	 * Shows the text button with whatever text it already holds and makes the whole header
	 * visible.
	 */
	public void showRightButton() {
		navBar.textButton.setVisibility(VISIBLE);
		navBar.setVisibility(VISIBLE);
	}

	public void showRightButton(String text) {
		navBar.showTextButton(text);
	}

	public void setRightButtonText(String text) {
		navBar.showTextButton(text);
	}

	public void setRightButtonTitle(String text) {
		navBar.showTextButton(text);
	}

	public void hideRightButton() {
		navBar.hideRightButton();
	}

	public void hideRightItems() {
		navBar.hideRightButton();
	}

	public void hideActionButtons() {
		navBar.hideRightButton();
	}

	public void clearLeftItems() {
		navBar.clearLeftItems();
	}

	public void clearRightItems() {
		navBar.clearRightItems();
	}

	public void hideHeader() {
		navBar.hide();
	}

	/**
	 * Editing (opened from settings) shows the back button; browsing hides the menu.
	 */
	public void setEditMode() {
		navBar.showBack();
	}

	public void setBrowseMode() {
		navBar.hideMenu();
	}

	/**
	 * A locked nav bar dims the menu button and ignores its taps.
	 */
	public void setNavBarLocked(boolean locked) {
		navBar.setMenuEnabled(!locked);
	}

	/**
	 * While disabled, pushView does nothing.
	 */
	public void setNavigationEnabled(boolean enabled) {
		disabled = !enabled;
	}

	public void setBarVisible(boolean visible) {
		navBar.setVisibility(visible ? VISIBLE : GONE);
	}

	/**
	 * Tints the cast icon for a connected device.
	 */
	public void setNavBarVisible(boolean connected) {
		navBar.applyCastSkin(connected);
	}

	public void updateCastButton(boolean visible) {
		navBar.setCastVisible(visible);
	}

	public void applyHomeStyle() {
		navBar.showLiveTv();
	}

	public void refreshNavBar() {
		navBar.hideMenuAndBack();
	}

	public void refresh() {
		navBar.invalidate();
	}

	/**
	 * Hides the roll-message banner over the header.
	 */
	public void clearNavBar() {
		navBar.hidePlayer();
	}

	public void showScrollingMessage(JSONObject message) {
		navBar.setPlayerInfo(message);
	}

	public void setTabBarItems(JSONArray tabs, int selectedIdx) {
		showTabs(tabs, selectedIdx);
	}

	public int getStackLength() {
		return viewStack.size();
	}

	public TextView getTitleLabel() {
		return navBar.titleView;
	}
}

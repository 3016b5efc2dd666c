/*
 * Builds and runs the app's top navigation bar, a FrameLayout-based component. init creates its
 * buttons, title, search field, account title and scrolling player strip, layoutViews positions
 * them, and onDraw paints a one-dp divider along the bottom edge. Screens drive the bar through
 * show, hide and set methods that switch child visibility; most show methods also make the bar
 * itself visible again, because hideAll hides the whole bar. Taps from the buttons, search field,
 * account title and player strip all return to this object, which either publishes an EventBus
 * event or forwards a numeric index plus data to mNavigationView.onNavBarClick.
 */
package app.header;

import ae.quavivik.elifeon.components.ArrowTitle;
import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.player.ScrollingLabelView;
import ae.quavivik.elifeon.views.universe.search.SearchView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.backend.RollMessageService;
import app.reminder.EventBus;
import config.Theme;

import com.huawei.phone.elife.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeaderView extends UIComponent implements IconButton.TapListener,
        ETSimpleButton.OnTapListener , SearchView.SearchListener, View.OnClickListener{

    protected IconButton backButton;
    protected ETSimpleButton textButton;
    protected IconButton extraButton;
    protected IconButton menuButton;
    protected IconButton searchButton ;
    protected IconButton messageButton ;
    /**
     * Empty FrameLayout added after the other items and before the player strip;
     * setContainerVisible switches it between VISIBLE and GONE.
     */
    protected FrameLayout container;
    /**
     * Full-width strip added after every other child, so when shown it is drawn over the rest of
     * the bar; it starts hidden and hides itself again when clicked.
     */
    public ScrollingLabelView playerView;
    public IconButton castButton;

    protected IconButton filterButton;

    protected TextView titleView;

    public SearchView searchView;
    public ArrowTitle accountView;
    public IconButton downloadsButton;

    /**
     * Other names callers use for this header. Both point at the header itself.
     */
    public HeaderView header;
    public HeaderView menuBar;

    /**
     * Written by screens (menuBar.active, header.enabled); the header does not read them.
     */
    public boolean active;
    public boolean enabled = true;



    /**
     * Shows the localized "livetv" text in primary color, 50dp in from the right edge; on tablets
     * setLiveIconRight can move it.
     */
    protected ETSimpleButton liveTvButton;

    public HeaderView(Context context) {
        super(context);
    }

    public void applyCastSkin(boolean connected){
        // Connected state tints the cast icon with the primary theme color; otherwise it is white.
        castButton.setImageSkin(connected ? Theme.colors.primary : Color.WHITE);
    }


    public void clearSearchFocus() {
        searchView.searchInput.clearFocus();
    }



    /**
     * Created in init with the primary theme color and used only by onDraw for the bottom divider.
     */
    private Paint dividerPaint;
    /**
     * Reused on every draw, so onDraw allocates no Rect.
     */
    private Rect dividerRect = new Rect();


    public void setContainerVisible(boolean container_visible) {
        this.container.setVisibility(container_visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Passing true restores full opacity and clears menuButton.locked; passing false dims the
     * button to 60% and sets locked. A null argument throws NullPointerException on unboxing.
     */
    public void setMenuEnabled(Boolean locked){
        if(locked){
            menuButton.setAlpha(1f);
            menuButton.locked = false;
        } else {
            menuButton.setAlpha(0.6f);
            menuButton.locked = true;
        }
    }

    /**
     * Hides every child except the cast button, player strip and container, then hides the bar
     * itself and blanks the title; a later showBack, showMenu, setTitle or similar call is needed
     * to bring the bar back.
     */
    public void hideAll() {
        backButton.setVisibility(GONE);
        textButton.setVisibility(GONE);
        extraButton.setVisibility(GONE);
        searchButton.setVisibility(GONE);
        liveTvButton.setVisibility(GONE);
        menuButton.setVisibility(GONE);
        searchView.setVisibility(GONE);
        accountView.setVisibility(GONE);
        messageButton.setVisibility(GONE);
        downloadsButton.setVisibility(View.GONE);
        filterButton.setVisibility(View.GONE);
        this.setVisibility(GONE);
        titleView.setText("");
    }

    public void hidePlayer() {
        playerView.hide();
        playerView.setVisibility(View.GONE);
    }

    public void hideDownloads() {
        downloadsButton.hide();
    }

    public void hideMenuAndBack() {
        menuButton.hide();
        backButton.hide();
    }

    public void hideSearchButton() {
        searchButton.hide();
    }

    public void hideSearchView() {
        searchView.hide();
    }

    /**
     * Collapses the search field (dropping its text) and hides it.
     */
    public void closeSearch() {
        searchView.collapseSearch();
        searchView.hide();
    }

    public void hideBack(boolean value) {
        // true makes the back button GONE and false makes it VISIBLE; unlike showBack, this never
        // changes the bar's own visibility.
        backButton.setVisibility(value ? GONE : VISIBLE);
    }

    public void hideCast() {
        castButton.hide();
    }

    public void hideDownloads(boolean value) {
        // true hides the downloads button and false shows it.
        if (value) {
            downloadsButton.hide();
        } else {
            downloadsButton.show();
        }
    }

    public void hideExtraButton(Boolean value) {
        // true hides the extra button; a null Boolean throws on unboxing.
        extraButton.setVisibility(value ? GONE : VISIBLE);
    }

    public void hideFilter() {
        filterButton.setVisibility(GONE);
    }

    public void hideLiveTv() {
        liveTvButton.setVisibility(GONE);
    }

    public void hideMenu() {
        menuButton.setVisibility(GONE);
    }

    public void hideRightButton() {
        textButton.setVisibility(GONE);
    }

    /**
     * Hides the menu and leaves the back button, the default left item of a pushed screen.
     */
    public void clearLeftItems() {
        menuButton.setVisibility(GONE);
        showBack();
    }

    /**
     * Hides every right-side item: text, extra, search, live TV, messages, downloads and filter
     * buttons, and the search field.
     */
    public void clearRightItems() {
        textButton.setVisibility(GONE);
        extraButton.setVisibility(GONE);
        searchButton.setVisibility(GONE);
        liveTvButton.setVisibility(GONE);
        messageButton.setVisibility(GONE);
        downloadsButton.setVisibility(GONE);
        filterButton.setVisibility(GONE);
        searchView.setVisibility(GONE);
    }

    /**
     * Delegates to clearLeftItems, so it hides the menu and leaves the back button visible rather
     * than clearing it.
     */
    public void clearIcon() {
        clearLeftItems();
    }

    /**
     * Hides both left-slot buttons through their own hide() rather than setting GONE directly.
     */
    public void refreshNavBar() {
        hideMenuAndBack();
    }

    public void reset() {
        hideAll();
    }

    public void showBackButton() {
        showBack();
    }

    /**
     * Same as setTitleText: it changes only the text and leaves the bar's visibility alone.
     */
    public void updateHeaderText(String text) {
        setTitleText(text);
    }

    public boolean isPlayerHidden() {
        return playerView.isHidden();
    }

    public void layoutViews(){

        // Back button
        FrameLayout.LayoutParams menuParams = new FrameLayout.LayoutParams(
                dpToPx(50),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Back and menu buttons take the same 50dp slot at the left edge, so they overlap if both
        // are visible.
        menuParams.gravity = Gravity.LEFT;
        backButton.setLayoutParams(menuParams);

        FrameLayout.LayoutParams castParams = new FrameLayout.LayoutParams(
                dpToPx(50),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        castParams.gravity = Gravity.LEFT;
        // The 50dp left margin places the cast button just right of the back/menu slot, spanning
        // 50 to 100dp.
        castParams.setMargins( dpToPx(50),0,0,0);
        castButton.setLayoutParams(castParams);

        // Extra button
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(
                dpToPx(50),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Extra, search and message buttons all take the rightmost 50dp slot, while live TV,
        // downloads and filter sit 50dp in from the right edge, so items within each group overlap
        // if shown together.
        textParams.gravity = Gravity.RIGHT;
        extraButton.setLayoutParams(textParams);

        // Search button
        FrameLayout.LayoutParams filterParams = new FrameLayout.LayoutParams(
                dpToPx(50),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        filterParams.gravity = Gravity.RIGHT;
        searchButton.setLayoutParams(filterParams);

        // live tv button
        FrameLayout.LayoutParams liveParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,   // width is WRAP_CONTENT
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        liveParams.setMargins(0,0,dpToPx(50),0);
        liveParams.gravity = Gravity.RIGHT;
        // Live TV text hugs the right side of its wrap-content box, and that box ends 50dp before
        // the bar's right edge.
        liveTvButton.setTextGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        liveTvButton.setLayoutParams(liveParams);
        liveTvButton.setText(localize("livetv"));
        liveTvButton.setTextColor(Theme.colors.primary);

        // menu button
        FrameLayout.LayoutParams searchParams = new FrameLayout.LayoutParams(
                dpToPx(50),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        searchParams.gravity = Gravity.LEFT;
        menuButton.setLayoutParams(searchParams);

        // text button
        FrameLayout.LayoutParams searchTextParams = new FrameLayout.LayoutParams(
                dpToPx(100),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        // The text button is 100dp wide and stops 10dp short of the right edge.
        searchTextParams.setMargins(0,0,dpToPx(10),0);
        searchTextParams.gravity = Gravity.RIGHT;
        textButton.setLayoutParams(searchTextParams);


        // message button
        FrameLayout.LayoutParams messageParams = new FrameLayout.LayoutParams(
                dpToPx(50),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        messageParams.gravity = Gravity.RIGHT;
        messageButton.setLayoutParams(messageParams);

        // title
        titleView.setText(localize("elife"));
        titleView.setGravity(Gravity.CENTER);

        // account view
        FrameLayout.LayoutParams accountViewParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        accountViewParams.gravity = Gravity.CENTER;
        accountView.setLayoutParams(accountViewParams);


        // searchView
        FrameLayout.LayoutParams searchViewParams = new FrameLayout.LayoutParams(
                dpToPx(300),
                dpToPx(35)
        );
        // On tablets the search field is a fixed 300 by 35dp box 15dp from the right; on phones
        // these params are unused and updateSearchLayout sizes the field instead.
        searchViewParams.gravity = Gravity.RIGHT | Gravity.CENTER;
        searchViewParams.setMargins(0,0,dpToPx(15),0);
        if (isTablet()) {
            searchView.setLayoutParams(searchViewParams);
        }

        // downloadsView
        FrameLayout.LayoutParams downloadButtonsParams = new FrameLayout.LayoutParams(
                dpToPx(50),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        downloadButtonsParams.gravity = Gravity.RIGHT;
        downloadButtonsParams.rightMargin = dpToPx(50);
        downloadsButton.setLayoutParams(downloadButtonsParams);

        // filter button
        FrameLayout.LayoutParams filterButtonsParams = new FrameLayout.LayoutParams(
                dpToPx(50),
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        filterButtonsParams.gravity = Gravity.RIGHT;
        filterButtonsParams.rightMargin = dpToPx(50);
        filterButton.setLayoutParams(filterButtonsParams);


        // The player strip is as tall as the bar and as wide as it, so it covers the bar fully
        // when visible.
        FrameLayout.LayoutParams playerParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(Theme.headerHeight)
        );
        playerView.setLayoutParams(playerParams);
    }

    public void setScrollingText(String title, int width) {
        // The width is passed straight to the label, which uses it for its scrolling text.
        this.playerView.setScrollingText(title, width);
    }

    public void setPlayerInfo(JSONObject item) {
        // A null item is ignored, leaving the player strip unchanged.
        if(item == null) return;
        playerView.showFromJson(item);
    }

    public void showBack() {
        // Also makes the bar visible, since hideAll may have hidden it.
        backButton.setVisibility(VISIBLE);
        setVisibility(VISIBLE);

    }

    public void setCastVisible(boolean visible){
        if(visible){
            castButton.show();
        } else {
            castButton.hide();
        }
    }

    /**
     * Sets the label and makes both the text button and the bar visible.
     */
    public void showTextButton(String text) {
        textButton.setVisibility(VISIBLE);
        textButton.setText(text);
        setVisibility(VISIBLE);
    }

    public void showDownloads() {
        downloadsButton.show();
    }

    public void showExtraButton() {
        extraButton.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    public String getScrollingText() {
        return playerView.getScrollingText();
    }

    public int getScrollingX() {
        return playerView.getScrollingLabelX();
    }

    public String getSearchInputText() {
        return searchView.getSearchText();
    }

    @Override
    public void onSearchResults(JSONArray results) {
        // Results are forwarded only when a navigation view is attached; otherwise they are
        // dropped.
        if(mNavigationView != null){
            mNavigationView.updateSearchResults(results);
        }
    }

    @Override
    public void onSearchSubmitted(String input) {
        // Wraps the query as {"searchText": input}; if put throws, the trace is printed and the
        // object is still sent without that key.
        JSONObject object = new JSONObject();
        try {
            object.put("searchText", input);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Closes the search first, then reports index 5, the same index init gives the search
        // field.
        mNavigationView.closeSearch();
        mNavigationView.onNavBarClick(5,
                object);

    }

    @Override
    public void onMicClick() {
    }

    @Override
    public void onCancelClick() {
        // Cancel closes the search and reports index 6 with the navigation view's own data rather
        // than any search data.
        mNavigationView.closeSearch();
        mNavigationView.onNavBarClick(6, mNavigationView.getData());
    }

    @Override
    public void onFilterRequested() {

    }

    @Override
    public void onClearClick() {

    }

    public void showFilter(){
        filterButton.setVisibility(VISIBLE);
    }

    public void showLiveTv() {
        liveTvButton.setVisibility(VISIBLE);
        // Re-applies the localized label each time the button is shown, as well as making the bar
        // visible.
        liveTvButton.setText(localize("livetv"));
        setVisibility(VISIBLE);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        header = this;
        menuBar = this;
        // The divider paint must exist before the first onDraw call.
        dividerPaint = new Paint();

        dividerPaint.setColor(Theme.colors.primary );
        // Height comes from Theme.headerHeight, the same value the player strip uses, so the strip
        // covers the bar exactly.
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(Theme.headerHeight)
        ));
        setBackgroundColor(Theme.colors.background);

        menuButton = new IconButton(context);
        menuButton.setIconLayout(dpToPx(15), dpToPx(13), Gravity.CENTER);


        searchButton = new IconButton(context);
        searchButton.setIconLayout(dpToPx(12), dpToPx(12), Gravity.CENTER);

        backButton = new IconButton(context);
        backButton.setIconLayout(dpToPx(10), dpToPx(15), Gravity.CENTER);

        textButton = new ETSimpleButton(context);
        liveTvButton = new ETSimpleButton(context);


        extraButton = new IconButton(context);

        messageButton = new IconButton(context);
        messageButton.setIconLayout(dpToPx(15), dpToPx(15), Gravity.CENTER);

        searchView = new SearchView(context);
        accountView = new ArrowTitle(context);

        extraButton.setIconLayout(dpToPx(3), dpToPx(13), Gravity.CENTER);

        container = new FrameLayout(context);

        castButton = new IconButton(context);
        castButton.setIconLayout(dpToPx(22), dpToPx(15), Gravity.LEFT | Gravity.CENTER_VERTICAL);

        titleView = new TextView(context);
        titleView.setSingleLine(true);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The 100dp left margin clears the back/menu slot and the cast slot, which together span 0
        // to 100dp; the 70dp right margin keeps the centered title away from the right-hand
        // buttons.
        titleParams.setMargins(dpToPx(100),0,dpToPx(70),0);
        titleParams.gravity = Gravity.CENTER_VERTICAL;
        titleView.setLayoutParams(titleParams);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextAlignment(TEXT_ALIGNMENT_CENTER);

        applyFont(titleView, 2, 16, Theme.colors.primary);


        downloadsButton = new IconButton(context);
        downloadsButton.setIconLayout(dpToPx(20), dpToPx(20), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        downloadsButton.setIcon(R.drawable.downloads, 0);
        downloadsButton.setImageSkin(Theme.colors.accent);
        extraButton.setIcon(R.drawable.extra_icon, 0);
        backButton.setIcon(R.drawable.back_icon, 0);
        menuButton.setIcon(2131231315, 0);
        searchButton.setIcon(R.drawable.searchicon, 0);
        messageButton.setIcon(R.drawable.new_message, 0);
        castButton.setIcon(2131231316, 0);

        textButton.setTextGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        filterButton = new IconButton(context);
        filterButton.setIcon(R.drawable.filter_epg, 0);
        filterButton.setIconLayoutMargins(dpToPx(15), dpToPx(15),
                Gravity.RIGHT | Gravity.CENTER_VERTICAL, dpToPx(10));

        // The filter icon is tinted white, while the downloads icon uses the accent color.
        filterButton.getIcon().setColorFilter(Color.WHITE);

        // FrameLayout draws children in add order, so later items such as the cast button and
        // container are drawn over earlier ones like the title.
        addView(titleView);
        addView(backButton);
        addView(textButton);
        addView(extraButton);
        addView(downloadsButton);
        addView(searchButton);
        addView(liveTvButton);
        addView(menuButton);
        addView(accountView);
        addView(filterButton);
        addView(searchView);
        addView(messageButton);
        addView(castButton);
        addView(container);

        // The player strip is added last so it sits on top of all other items.
        playerView = new ScrollingLabelView(context);
        playerView.setBackgroundColor(Theme.colors.primary);
        addView(playerView);
        playerView.hide();
        playerView.setOnClickListener(this);

        // Must run after every child exists, since it assigns layout params to each of them.
        layoutViews();

        // Every tap and click routes back to this object; the search field reports through the
        // SearchListener methods instead.
        backButton.setOnTapListener(this);
        textButton.setOnTapListener(this);
        extraButton.setOnTapListener(this);
        menuButton.setOnTapListener(this);
        searchButton.setOnTapListener(this);
        liveTvButton.setOnTapListener(this);
        accountView.setOnClickListener(this);
        messageButton.setOnTapListener(this);
        castButton.setOnTapListener(this);
        downloadsButton.setOnTapListener(this);
        filterButton.setOnTapListener(this);
        searchView.listener = this;

        // onTap forwards these indices to onNavBarClick; for example, a search-button tap becomes
        // onNavBarClick(13, data). The search field's 5 matches the index onSearchSubmitted sends.
        backButton.mIndex = 0;
        textButton.mIndex = 1;
        extraButton.mIndex = 2;
        menuButton.mIndex = 3;
        searchButton.mIndex = 13;
        liveTvButton.mIndex = 9;
        searchView.mIndex = 5;
        messageButton.mIndex = 8;
        castButton.mIndex = 10;
        downloadsButton.mIndex = 11;
        filterButton.mIndex = 12;

        // The cast button starts hidden; setCastVisible(true) reveals it.
        castButton.hide();
    }

    @Override
    public void onClick(View v) {
        // Uses equals, so the account title reports index 7 with null data, and a player-strip
        // click hides the strip and asks RollMessageService to show its roll message instead.
        if(v == null) return;
        if(v.equals(accountView)){
            mNavigationView.onNavBarClick(7, null);
        } else if(v.equals(playerView)){
            playerView.hide();
            RollMessageService.getInstance().showRollMessage();
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw the line at the bottom
        dividerRect.set(0, getHeight() - dpToPx(1), getWidth(), getHeight());
        canvas.drawRect(dividerRect, dividerPaint);
    }

    public void setLiveIconRight(int right) {
        // Only tablets move the live TV button; on phones the 50dp margin from layoutViews stays.
        if(!isTablet()) return;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) liveTvButton.getLayoutParams();
        if(params != null){
            // Returns early when the margin is unchanged, because setLayoutParams requests a fresh
            // layout pass. A null params object means nothing changes.
            if(params.rightMargin == right) return;
            params.rightMargin = right;
            liveTvButton.setLayoutParams(params);
        }
    }

    public void setSearchInputText(String text) {
        searchView.setSearchText(text);
    }

    public void setTitle(String title) {
        titleView.setText(title);
        // Unlike setTitleText, this also makes the bar visible.
        setVisibility(VISIBLE);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void showMenu() {
        menuButton.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    public void showSearchButton() {
        searchButton.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }
    public void updateSearchLayout(){
        // On phones the field spans the full bar width at 35dp high, with a 30dp left inset while
        // the cast button is showing; on tablets the fixed box from layoutViews is kept.
        if(!isTablet()) {
            FrameLayout.LayoutParams searchViewParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(35)
            );
            if(!castButton.isHidden()){
                searchViewParams.setMargins(dpToPx(30), 0,0,0);
            } else {
                searchViewParams.setMargins(0, 0,0,0);
            }

            searchViewParams.gravity = Gravity.CENTER_VERTICAL;
            searchView.setLayoutParams(searchViewParams);
        }
        // The field's internal layout is refreshed and the field shown on every call, whatever the
        // device type.
        searchView.updateLayout();
        searchView.setVisibility(VISIBLE);
    }



    @Override
    public void onTap(UIComponent s) {
        // Taps are ignored while the navigation view is animating, so a transition cannot be
        // interrupted by a second navigation.
        if (mNavigationView != null && mNavigationView.animating) return;
        if(s == menuButton){
            // The menu button only toggles the drawer and returns without reporting an index.
            EventBus.publish("TOGGLE_DRAWER");
            return;
        } else if (s == castButton){
            // The cast button publishes CONNECT_TO_TV and then also falls through to report index
            // 10 to the navigation view.
            EventBus.publish("CONNECT_TO_TV");
        }
        if(mNavigationView != null) {
            mNavigationView.onNavBarClick(s.mIndex, s.getData());
        }
    }
}

/*
 * Provides a collapsible search bar: when collapsed it shows a centred icon and hint, and when
 * expanded it shows the edit field with clear and cancel buttons. Focus changes on the field open
 * or close the navigation overlay and publish keyboard events on the EventBus. In EDS mode each
 * text change cancels the request in flight and starts a live search, whose results reach the
 * listener only while the field still holds that text. The keyboard's search key normalizes the
 * text and hands it to the listener. Layout is mirrored for Arabic and redone by updateLayout when
 * the language changes.
 */
package ae.quavivik.elifeon.views.universe.search;

import ae.quavivik.elifeon.components.ETSimpleButton;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.IconButton;
import ae.quavivik.elifeon.components.UIComponent;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.huawei.phone.elife.R;

import org.json.JSONArray;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import app.header.NavigationView;
import app.reminder.EventBus;
import app.util.Logger;
import config.Theme;

public class SearchView extends UIComponent implements TextView.OnEditorActionListener {

    /**
     * onSearchResults can receive null when the field was emptied while a live search was running.
     */
    public interface SearchListener {
        void onSearchSubmitted(String text);
        void onCancelClick();
        void onClearClick();
        void onFilterRequested();
        void onMicClick();
        void onSearchResults(JSONArray dataSource);
    }

    public SearchListener listener;
    private FrameLayout searchContainer;
    private IconButton searchIcon;
    private IconButton clearButton;
    private ETSimpleButton cancelButton;
    private ImageView backgroundImage;
    private FormLabel hintLabel;
    private FrameLayout hintContainer;
    public EditText searchInput;
    private GradientDrawable gd;
    private boolean collapsed;
    private boolean arabic;
    /**
     * The live-search call in flight; each text change cancels it before starting the next.
     */
    private ApiClient pendingRequest;
    /**
     * Turned off only while setSearchText writes the field, so text set from code starts no live
     * search.
     */
    private boolean searchEnabled = true;
    public IconButton micButton;
    public IconButton filterButton;
    /**
     * When true, submitting a query publishes SEARCH_RESULT before notifying the listener.
     */
    public boolean searchActive;

    public SearchView(@NonNull Context context) {
        super(context);
    }

    /**
     * Collapses runs of spaces and joins the words with commas, e.g. "red  car now" becomes "red
     * car now" and then "red,car,now"; a single word comes back unchanged.
     */
    private String normalizeQuery(String text) {
        String query = text;
        while (query.contains("  ")) {
            Logger.debug("-->", "double space");
            query = query.replace("  ", " ");
        }
        String[] words = query.split(" ");
        if (words.length > 1) {
            query = TextUtils.join(",", words);
        }
        return query;
    }

    /**
     * The icon sits at the left; the input starts 30dp in and keeps 50dp at the right free for the
     * clear button, while the container spans from 50dp on the left to 25dp on the right.
     */
    private void layoutLtr() {
        searchIcon.setIcon(R.drawable.searchicon, R.drawable.searchicon);

        FrameLayout.LayoutParams lp;

        lp = new FrameLayout.LayoutParams(dpToPx(14), dpToPx(14));
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        lp.setMargins(dpToPx(9), 0, 0, 0);
        searchIcon.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        hintContainer.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(40));
        lp.gravity = Gravity.LEFT;
        lp.setMargins(dpToPx(30), 0, dpToPx(50), 0);
        applyFont(searchInput, 3, 16, Color.WHITE);
        searchInput.setTextColor(Color.WHITE);
        searchInput.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(dpToPx(25), 0, 0, 0);
        lp.gravity = Gravity.CENTER_VERTICAL;
        hintLabel.setLayoutParams(lp);
        hintLabel.setText(localize("search"));
        applyFont(hintLabel.getLabel(), 3, 16, Color.WHITE);

        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(35));
        lp.gravity = Gravity.CENTER;
        lp.setMargins(dpToPx(50), 0, dpToPx(25), 0);
        searchContainer.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(dpToPx(25), LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lp.setMargins(0, 0, dpToPx(9), 0);
        clearButton.setLayoutParams(lp);
        clearButton.setIconLayout(dpToPx(14), dpToPx(14), Gravity.CENTER);

        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        cancelButton.setPadding(0, 0, dpToPx(15), 0);
        cancelButton.setLayoutParams(lp);
        cancelButton.setText(localize("cancel"));
    }

    /**
     * Mirrors the icon, input and hint to the right; the container, clear button and cancel button
     * keep the same placement as the left-to-right layout.
     */
    private void layoutRtl() {
        searchIcon.setIcon(R.drawable.searchicon, R.drawable.searchicon);

        FrameLayout.LayoutParams lp;

        lp = new FrameLayout.LayoutParams(dpToPx(14), dpToPx(14));
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lp.setMargins(0, 0, dpToPx(9), 0);
        searchIcon.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        hintContainer.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(40));
        lp.gravity = Gravity.RIGHT;
        lp.setMargins(dpToPx(50), 0, dpToPx(30), 0);
        applyFont(searchInput, 3, 16, Color.WHITE);
        searchInput.setTextColor(Color.WHITE);
        searchInput.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, dpToPx(25), 0);
        lp.gravity = Gravity.CENTER_VERTICAL;
        hintLabel.setLayoutParams(lp);
        hintLabel.setText(localize("search"));

        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(35));
        lp.gravity = Gravity.CENTER;
        lp.setMargins(dpToPx(50), 0, dpToPx(25), 0);
        searchContainer.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(dpToPx(25), LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        lp.setMargins(0, 0, dpToPx(9), 0);
        clearButton.setLayoutParams(lp);
        clearButton.setIconLayout(dpToPx(14), dpToPx(14), Gravity.CENTER);

        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        cancelButton.setPadding(0, 0, dpToPx(15), 0);
        cancelButton.setLayoutParams(lp);
        cancelButton.setText(localize("cancel"));
    }

    private void setLayout(boolean rightToLeft) {
        if (rightToLeft) {
            layoutRtl();
        }
        else {
            layoutLtr();
        }
    }

    /**
     * The reference is cleared after cancelling, so a repeat call does nothing.
     */
    public void cancelPendingRequest() {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
        }
    }

    public void clearSearchText() {
        searchInput.setText("");
    }

    /**
     * Drops a live request still running, so its results do not come back.
     */
    public void clearSearchResults() {
        cancelPendingRequest();
    }

    /**
     * Drops a live request and takes the focus off the field, which closes the search and the
     * keyboard through the focus listener.
     */
    public void hideSearchResults() {
        cancelPendingRequest();
        searchInput.clearFocus();
    }

    public void requestSearchFocus() {
        expandSearch();
    }

    /**
     * Moves the hint to the left and narrows the container to 60dp and 70dp margins to make room
     * for cancel; requestFocus then fires the focus listener, which shows the overlay again and
     * publishes SHOW_KEYBOARD.
     */
    public void expandSearch() {
        if (mNavigationView != null) {
            mNavigationView.showOverlay();
        }
        collapsed = false;
        FrameLayout.LayoutParams lp;
        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        hintContainer.setLayoutParams(lp);
        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(35));
        lp.gravity = Gravity.CENTER;
        lp.setMargins(dpToPx(60), 0, dpToPx(70), 0);
        searchContainer.setLayoutParams(lp);
        searchInput.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        hintLabel.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);
    }

    /**
     * Empties the text before dropping focus; the text change cancels any pending request and
     * stops at the empty check, and the focus loss publishes CLOSE_KEYBOARD.
     */
    public void collapseSearch() {
        if (mNavigationView != null) {
            mNavigationView.closeSearch();
        }
        collapsed = true;
        searchInput.setVisibility(View.INVISIBLE);
        hintLabel.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams lp;
        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(35));
        lp.gravity = Gravity.CENTER;
        lp.setMargins(dpToPx(50), 0, dpToPx(25), 0);
        searchContainer.setLayoutParams(lp);
        lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        hintContainer.setLayoutParams(lp);
        cancelButton.setVisibility(View.INVISIBLE);
        clearButton.setVisibility(View.INVISIBLE);
        searchInput.setText("");
        searchInput.clearFocus();
    }

    /**
     * Switches to the filter style: no border, no hint or cancel button, and the filter button
     * shown; the cancel button is detached first, so expandSearch making it visible has no effect.
     */
    public void showFilterLayout() {
        searchContainer.setBackgroundColor(0xFF242124);
        gd.setStroke(0, 0);
        searchContainer.removeView(hintContainer);
        removeView(cancelButton);
        filterButton.setVisibility(VISIBLE);
        clearButton.setIcon(R.drawable.cross, R.drawable.cross);
        expandSearch();
        searchInput.setHintTextColor(Color.GRAY);
        searchInput.setHint(localize("search_all_content_small"));

        int btnWidth = dpToPx(35);
        int btnMargin = dpToPx(15);
        int iconSize = dpToPx(20);

        FrameLayout.LayoutParams lp;
        lp = new FrameLayout.LayoutParams(btnWidth, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        // The mic sits one button width in from the right edge, just left of the filter button.
        lp.rightMargin = btnWidth;
        micButton.setLayoutParams(lp);
        micButton.setIconLayout(iconSize, iconSize, Gravity.CENTER);

        lp = new FrameLayout.LayoutParams(btnWidth, LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        filterButton.setLayoutParams(lp);
        filterButton.setIconLayout(iconSize, iconSize, Gravity.CENTER);

        // These params replace the container margins that expandSearch set just above.
        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, btnWidth);
        lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // Leaves room for the buttons at the right: with btnWidth 35 and btnMargin 15, a hidden
        // mic gives 50dp and a visible mic gives 85dp.
        lp.rightMargin = micButton.isHidden() ? btnWidth + btnMargin : btnWidth * 2 + btnMargin;
        searchContainer.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(40));
        lp.gravity = Gravity.LEFT;
        lp.setMargins(dpToPx(10), 0, dpToPx(50), 0);
        searchInput.setLayoutParams(lp);
    }

    public String getSearchText() {
        return searchInput.getText().toString();
    }

    @Override
    protected void init(Context context) {
        super.init(context);

        searchContainer = new FrameLayout(context);
        cancelButton = new ETSimpleButton(context);
        searchIcon = new IconButton(context);
        clearButton = new IconButton(context);
        backgroundImage = new ImageView(context);
        searchInput = new EditText(context);
        hintLabel = new FormLabel(context);
        hintContainer = new FrameLayout(context);

        // Transparent fill with a 1px accent stroke, shown through backgroundImage as the field's
        // border; showFilterLayout removes the stroke.
        gd = new GradientDrawable();
        gd.setColor(Color.TRANSPARENT);
        gd.setStroke(1, Theme.Colors.accent);

        backgroundImage.setImageDrawable(gd);

        searchContainer.setBackgroundColor(0xFF000000);
        searchInput.setBackgroundColor(Color.TRANSPARENT);
        // The input stays hidden until the bar is expanded.
        searchInput.setVisibility(View.INVISIBLE);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setSingleLine(true);
        searchInput.setOnEditorActionListener(this);
        // Focus alone drives the overlay and the keyboard, so the expand, collapse and hide paths
        // only need to change focus.
        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                String keyboardEvent;
                NavigationView navigationView = mNavigationView;
                if (hasFocus) {
                    if (navigationView != null) {
                        navigationView.showOverlay();
                    }
                    keyboardEvent = "SHOW_KEYBOARD";
                }
                else {
                    if (navigationView != null) {
                        navigationView.closeSearch();
                    }
                    keyboardEvent = "CLOSE_KEYBOARD";
                }
                EventBus.publish(keyboardEvent);
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Live search runs only in EDS mode; otherwise a query goes out only when it is
                // submitted.
                if (!BackendProxy.isEdsMode()) {
                    return;
                }
                try {
                    if (pendingRequest != null) {
                        pendingRequest.cancel();
                        pendingRequest = null;
                    }
                }
                catch (Exception e) {
                    // ignore
                }
                // The field is read directly rather than through charSequence, and that text is
                // captured so the callback can compare it with the field later.
                final String text = searchInput.getText().toString();
                if (text == null || TextUtils.isEmpty(text)) {
                    return;
                }
                // This check comes after the cancel, so text set from code still drops the old
                // request but starts no new one.
                if (searchEnabled == false) {
                    return;
                }
                pendingRequest = BackendProxy.getInstance().searchService.search(text, new JsonArrayCallback() {
                    @Override
                    public void onResult(final JSONArray result) {
                        // Runs on the callback's thread. The reference is cleared on the UI
                        // thread, and only when this request's text is still current.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The text is read again on the UI thread. If the field was
                                // cleared while the request ran, the listener gets null instead of
                                // results for old text. Results for text that has since changed are
                                // dropped.
                                String current = searchInput.getText().toString();
                                if (current == null || TextUtils.isEmpty(current)) {
                                    if (listener != null) {
                                        listener.onSearchResults(null);
                                    }
                                }
                                else if (current.equals(text)) {
                                    pendingRequest = null;
                                    if (listener != null) {
                                        listener.onSearchResults(result);
                                    }
                                }
                            }
                        });
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Clear and cancel stay hidden until the bar expands.
        clearButton.setIcon(R.drawable.search_close_button, R.drawable.search_close_button);
        clearButton.setVisibility(View.INVISIBLE);
        cancelButton.setVisibility(View.INVISIBLE);

        // The filter button stays GONE until showFilterLayout.
        filterButton = new IconButton(context);
        filterButton.setIcon(R.drawable.filter_epg, R.drawable.filter_epg);
        filterButton.getIcon().setColorFilter(0xFFFFFFFF);
        filterButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent uiComponent) {
                if (listener != null) {
                    listener.onFilterRequested();
                }
            }
        });
        filterButton.setVisibility(GONE);

        micButton = new IconButton(context);
        micButton.setIcon(R.drawable.search_micro, 0);
        micButton.getIcon().setColorFilter(0xFFFFFFFF);
        micButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent uiComponent) {
                if (listener != null) {
                    listener.onMicClick();
                }
            }
        });
        // The mic is added before the other children, so where views overlap the container draws
        // over it.
        addView(micButton);

        // The direction used is stored so that updateLayout can detect a change of language.
        arabic = isArabic();
        setLayout(arabic);

        searchContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expandSearch();
            }
        });

        // Collapsing comes first, so the listener sees an empty field that has already lost focus.
        cancelButton.setOnTapListener(new ETSimpleButton.OnTapListener() {
            @Override
            public void onTap(UIComponent uiComponent) {
                collapseSearch();
                if (listener != null) {
                    listener.onCancelClick();
                }
            }
        });

        // Emptying the text cancels any live search through the watcher, and the focus stays so
        // the keyboard stays up.
        clearButton.setOnTapListener(new IconButton.TapListener() {
            @Override
            public void onTap(UIComponent uiComponent) {
                searchInput.setText("");
                searchInput.requestFocus();
                if (listener != null) {
                    listener.onClearClick();
                }
            }
        });

        // The border image goes in first so that it lies beneath the hint and the input.
        searchContainer.addView(backgroundImage);
        hintContainer.addView(searchIcon);
        hintContainer.addView(hintLabel);
        searchContainer.addView(hintContainer);
        searchContainer.addView(searchInput);
        searchContainer.addView(clearButton);
        addView(searchContainer);
        addView(cancelButton);
        addView(filterButton);
    }

    /**
     * Reports the search action as handled even when the query is empty, which keeps the keyboard
     * from acting on it; any other action returns false.
     */
    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;

        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String query = normalizeQuery(searchInput.getText().toString());
            if (!query.isEmpty()) {
                String text = searchInput.getText().toString();
                if (searchActive) {
                    EventBus.publishWithData("SEARCH_RESULT", "SEARCH_RESULT");
                }
                // Writing the text back fires the watcher, so in EDS mode a live search for the
                // same text starts alongside the submission.
                searchInput.setText(text);
                if (listener != null) {
                    // The listener gets the normalized form, e.g. "a b" arrives as "a,b".
                    listener.onSearchSubmitted(query);
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Posts to the UI thread and shows the expanded look without requesting focus, so no keyboard
     * event is published; the container uses 15dp and 75dp margins here.
     */
    public void setSearchText(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout.LayoutParams lp;
                lp = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                hintContainer.setLayoutParams(lp);
                lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(35));
                lp.gravity = Gravity.CENTER;
                lp.setMargins(dpToPx(15), 0, dpToPx(75), 0);
                searchContainer.setLayoutParams(lp);
                searchEnabled = false;
                searchInput.setText(text);
                searchEnabled = true;
                searchInput.setVisibility(View.VISIBLE);
                hintLabel.setVisibility(View.INVISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                clearButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Redoes the layout only when the language direction has changed since it was last applied.
     */
    @Override
    public void updateLayout() {
        if (arabic != isArabic()) {
            setLayout(isArabic());
            arabic = isArabic();
        }
    }
}

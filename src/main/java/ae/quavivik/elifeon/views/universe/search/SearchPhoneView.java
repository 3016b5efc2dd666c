/*
 * Phone search screen that offers trending and recent-search groups, an instant-suggestion list
 * under the search bar, a full results page, a filter page and voice dictation. Each entry point
 * (typed submit, suggestion or group tap, a "SEARCH_FOR_CONTENT" event, a nav bar action, or a
 * speech result) ends in performSearch. performSearch reads the first entry of each filter array
 * in searchParams, calls the backend search service and, on the UI thread, shows either the
 * results page or an empty message. The in-flight ApiClient handles are cleared when their
 * callbacks run and are cancelled in cancelLoading. init builds every child view the other methods
 * touch, so it must run first.
 */
package ae.quavivik.elifeon.views.universe.search;

import ae.quavivik.elifeon.activities.MainActivity;
import ae.quavivik.elifeon.components.NavigationBar;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.backend.PageTracker;
import app.base.BaseActivity;
import app.callbacks.JsonArrayCallback;
import app.reminder.EventBus;
import config.Theme;
import ui.loading.ProcessingSpinner;
import util.JsonUtils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPhoneView extends UniverseBaseView implements SearchFilterPage.FilterActionListener, NavigationBar.NavigationListener, SearchView.SearchListener, EventBus.Listener, RecognitionListener
{
    /**
     * Read in viewWillAppear: when true and the appearance is not animated, the search panel is
     * shown again and the filters are reset. Nothing in this class sets it.
     */
    public boolean needsRefresh;

    /**
     * SEARCH_RESULTS makes showLoading close the keyboard and keeps the new-searches callback from
     * hiding the spinner. performSearch and showSearchPanel set SEARCH_GROUPS; setPriority lets
     * callers choose either value.
     */
    public enum SearchPriority
    {
        SEARCH_GROUPS,
        SEARCH_RESULTS
    }

    /**
     * useNavigation is set to false in init, so input goes through the local searchBar unless a
     * caller changes it. listening tracks whether the recognizer was started and has not yet ended
     * or failed.
     */
    protected boolean useNavigation, listening;

    protected SearchPriority priority;

    protected SearchView searchBar;
    /**
     * Covers the area below the header and status bar while loading and hosts the spinner. It is
     * clickable so taps do not reach views underneath.
     */
    protected FrameLayout dimOverlay;

    protected VoiceOverlayView voiceOverlay;

    protected FormLabel emptyLabel;

    protected NavigationBar titleBar;
    protected SearchFilterPage filterView;
    protected ProcessingSpinner loadingView;
    protected LinearLayout groupsContainer;
    /**
     * Holds the results page and the empty label, and is shown for either outcome of a search.
     */
    protected FrameLayout resultsContainer;

    protected SearchResultsPage searchResults;

    protected SearchResultsView resultsView;

    protected SearchGroupView trendingList;
    protected SearchGroupView newSearchesList;

    protected SpeechRecognizer speechRecognizer;
    protected Intent recognizerIntent;


    /**
     * Filter selection. performSearch reads index 0 of the "sort", "type" and "genre" arrays when
     * they are present. resetFilters leaves only "name" and "value", so a search then uses the
     * defaults.
     */
    protected JSONObject searchParams;

    /**
     * Non-null only while a full search is in flight. updateResults checks it so that suggestions
     * do not cover a running search.
     */
    protected ApiClient searchCall;
    protected ApiClient trendingCall, newSearchesCall;

    private JSONArray currentItems;

    /**
     * Instant-suggestion list drawn directly under the search bar. It is hidden whenever a search
     * starts or is cleared.
     */
    private RecyclerView resultsList;
    private SearchAdapter adapter;

    private LinearLayoutManager layoutManager;

    public SearchPhoneView(@NonNull Context tv)
    {
        super( tv );
    }

    /**
     * Removes items with a duplicate value
     */
    private JSONArray dedupeByValue(JSONArray ogArray)
    {
        // Keeps the first object for each "value" string and preserves order. Values a, b, a, c
        // give a, b, c.
        int total = ogArray.length();
        Set<String> visitedValues = new HashSet<String>();
        JSONArray clonedArray = new JSONArray();

        for (int i=0; i<total;++i)
        {
            try {
                JSONObject tempObject = ogArray.getJSONObject(i);
                String tempVal = tempObject.getString("value");
                if (!visitedValues.contains(tempVal))
                {
                    visitedValues.add(tempVal);
                    clonedArray.put(ogArray.getJSONObject(i));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                // A non-object entry or a missing "value" ends the scan, so the caller gets only
                // the items kept before that entry.
                break;
            }
        }

        return clonedArray;
    }

    /**
     * Uses the api to get the search results by the given query
     */
    private void performSearch( String query )
    {
        // These steps run even for an empty query, which returns right after them: the pending
        // search-bar request is dropped, suggestions hidden and the keyboard closed.
        searchBar.cancelPendingRequest();

        resultsList.setVisibility(View.INVISIBLE);

        EventBus.publish( "CLOSE_KEYBOARD" );

        if (query == null || query.isEmpty())
            return;

        // With navigation, tablets only clear the header search. Phones reset layout and panel and
        // recheck the tab bar, then the title bar is hidden.
        if (useNavigation)
        {
            if (isTablet())
                mNavigationView.clearSearch();
            else
            {
                mNavigationView.resetLayout();
                mNavigationView.resetPanel();

                checkForTabBar();
            }

            mNavigationView.hideTitleBar();
        }

        // The spinner is started only if not already visible, so a search begun during
        // loadSuggestions does not restart it.
        if (loadingView.getVisibility() != VISIBLE)
            showLoading();

        resultsContainer.setVisibility(View.INVISIBLE);

        String sortBy = "";

        // Defaults are all content types, an empty sort, no genre, and channelId "2,3" if no
        // "vod_type" is given.
        String[] typeFilter = Theme.allContentTypes;
        String channelId = null;
        String genre = null;

        try
        {
            if (searchParams != null)
            {
                if (searchParams.has("sort") && searchParams.getJSONArray("sort").length() > 0)
                    sortBy = searchParams.getJSONArray("sort").getJSONObject(0).getString("value");

                if (searchParams.has("type") && searchParams.getJSONArray("type").length() > 0)
                {
                    // The cast requires the first type entry's "value" to hold a Java String[] put
                    // in directly. A JSONArray there raises ClassCastException, which the
                    // JSONException handler below does not catch.
                    typeFilter = (String[]) searchParams.getJSONArray("type").getJSONObject(0).get("value");

                    JSONObject typeObject = searchParams.getJSONArray("type").getJSONObject(0);

                    // "vod_type" of the selected type overrides the default channel list passed to
                    // the search service.
                    if (typeObject != null && typeObject.has("vod_type"))
                        channelId = typeObject.optString("vod_type");
                }

                if (searchParams.has("genre") && searchParams.getJSONArray("genre").length() > 0)
                {
                    JSONObject genreObject = searchParams.getJSONArray("genre").getJSONObject(0);

                    if (genreObject != null && genreObject.has("value"))
                        genre = genreObject.optString("value");
                }
            }
        }
        catch (JSONException e)
        {
            // A JSONException stops reading the remaining filters. Values parsed so far are kept
            // and the search still runs.
            e.printStackTrace();
        }

        if (searchResults != null)
            searchResults.query = query;

        if (resultsView != null)
            resultsView.keyword = query;

        PageTracker.recordSearch( query );

        if (channelId == null)
            channelId = "2,3";

        // The callback first clears searchCall, then posts every view change to the UI thread.
        searchCall = BackendProxy.getInstance().searchService.search(typeFilter, query, 1023, 0, 100, channelId, sortBy, genre, new JsonArrayCallback()
        {
            @Override
            public void onResult(final JSONArray res)
            {
                searchCall = null;

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (res != null)
                        {
                            // Any response returns the screen to SEARCH_GROUPS priority. A null or
                            // empty array both show "no_results_found", and the spinner is hidden
                            // in every case.
                            priority = SearchPriority.SEARCH_GROUPS;

                            if (res.length() > 0)
                                showSearchResults(res);
                            else
                                showEmptyMessage("no_results_found");
                        }
                        else
                            showEmptyMessage("no_results_found");

                        hideLoading();
                    }
                });
            }
        } );
    }

    @Override
    public void onFilterRequested()
    {
        openFilters();
    }

    @Override
    public void onSearchSubmitted( String query )
    {
        // Empty or null submissions are ignored here, before performSearch would close the
        // keyboard.
        if (query != null && !query.isEmpty())
            performSearch( query );
    }

    /**
     * Hook run from init right after searchResults is nulled. Code elsewhere null-checks
     * searchResults, so this may leave it null.
     */
    protected void initSearchResults()
    {
        searchResults = new SearchResultsPage( getContext() );
    }

    /**
     * Loads trending and new searches
     */
    protected void loadSuggestions()
    {
        // The spinner is shown before the in-flight check, so a repeat call while requests are
        // pending shows it and returns without new requests. The new-searches callback is what
        // hides it.
        showLoading();

        if (trendingCall != null || newSearchesCall != null)
            return;

        // The two requests are chained: new searches are requested only inside the trending
        // callback. Together the two handles guard both phases against reentry.
        trendingCall = BackendProxy.getInstance().searchService.getTrendingSearches(new JsonArrayCallback()
        {
            @Override
            public void onResult(final JSONArray res)
            {
                trendingCall = null;

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        trendingList.setGroupTitle(localize("trending_searches"));

                        if (res == null)
                        {
                            trendingList.showMessage(localize("no_trending_searches"));
                            return;
                        }

                        if (res.length() > 0)
                            trendingList.setDataSource(res);
                        else
                            trendingList.showMessage(localize("no_trending_searches"));
                    }
                });

                newSearchesCall = BackendProxy.getInstance().searchService.getNewSearches(new JsonArrayCallback()
                {
                    @Override
                    public void onResult(final JSONArray res)
                    {
                        newSearchesCall = null;

                        // Called off the UI thread, which is fine because hideLoading posts its
                        // own work. It is skipped when a results search has priority, so that
                        // search's spinner stays up.
                        if (priority != SearchPriority.SEARCH_RESULTS)
                            hideLoading();

                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                newSearchesList.setGroupTitle(localize("new_searches"));

                                if (res == null)
                                {
                                    newSearchesList.showMessage(localize("no_new_searches"));
                                    return;
                                }
                                else
                                {
                                    if (res.length() > 0)
                                    {
                                        // Only the new-searches list is deduplicated by "value".
                                        // Trending data is shown as received.
                                        JSONArray cleanedData = dedupeByValue(res);

                                        newSearchesList.setDataSource(cleanedData);
                                    }
                                    else
                                        newSearchesList.showMessage(localize("no_new_searches"));
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    protected void hideResults()
    {
        resultsList.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the filtering panel
     */
    protected void openFilters()
    {
        EventBus.publish("CLOSE_KEYBOARD");

        // The filter page is pushed only when a navigation view exists. It then receives the same
        // searchParams object, not a copy, and restores its selections from it.
        if (mNavigationView != null)
        {
            pushComponent( filterView, true );
            filterView.selectedFilters = searchParams;
            filterView.restoreSelections();
        }
    }

    public void showSearchPanel()
    {
        resultsContainer.setVisibility( View.GONE );

        priority = SearchPriority.SEARCH_GROUPS;

        trendingList.show();
        newSearchesList.show();

        if (useNavigation)
        {
            // In navigation mode the header search is cleared, its overlay shown if hidden, and
            // the input focused. Otherwise the local bar gets the same treatment.
            mNavigationView.header.searchView.clearSearchText();

            if (mNavigationView.overlay.getVisibility() != View.VISIBLE)
                mNavigationView.showOverlay();

            mNavigationView.header.searchView.requestSearchFocus();
        }
        else
        {
            searchBar.clearSearchText();
            searchBar.searchInput.requestFocus();
        }

        // Suggestions are reloaded on every return to the panel. The in-flight guard in
        // loadSuggestions prevents duplicate requests.
        loadSuggestions();
    }

    @Override
    public void onCancel()
    {

    }

    /**
     * Resets all selected filters
     */
    public void resetFilters()
    {
        // The filter page is cleared and its groups reset. Then searchParams is rebuilt with only
        // "name" and "value", and that object is handed back to the page for display.
        filterView.selectedFilters = new JSONObject();
        filterView.sortGroup.reset();
        filterView.typeGroup.reset();
        filterView.genreGroup.reset();

        searchParams = new JSONObject();

        JsonUtils.putString(searchParams, "name", localize("all_content"));
        JsonUtils.putObject(searchParams, "value", Theme.allContentTypes );

        titleBar.setLabelTitle(localize("show_all_content"));

        filterView.selectedFilters = searchParams;
        filterView.restoreSelections();
    }

    /**
     * Initializes the speech recognizer used to convert dictated audio to text
     */
    public void initSpeechRecognizer()
    {
        // The recognizer delivers its callbacks to this view. The intent asks for free-form
        // dictation in the device's default locale with an empty list of additional languages.
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        speechRecognizer.setRecognitionListener(this);
        recognizerIntent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
        recognizerIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[0]);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        // Rebuilds the recognizer that onDetachedFromWindow destroyed. The null check avoids a
        // second instance after init already made one.
        if (speechRecognizer == null)
            initSpeechRecognizer();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        if (speechRecognizer != null)
        {
            // Nulling after destroy makes toggleVoiceSearch and onAttachedToWindow see that no
            // recognizer exists.
            speechRecognizer.destroy();
            speechRecognizer = null;
        }

        listening = false;
        voiceOverlay.hide();

        super.onDetachedFromWindow();
    }

    protected void showEmptyMessage(String messageKey)
    {
        // Hides suggestions and the results page but shows the container, so only the localized
        // message is visible.
        resultsList.setVisibility(View.INVISIBLE);

        resultsContainer.setVisibility( View.VISIBLE );

        if (searchResults != null)
            searchResults.hide();

        emptyLabel.show();
        emptyLabel.setText(localize(messageKey) );
    }

    @Override
    public void cancelLoading()
    {
        super.cancelLoading();

        // Each handle is cancelled and nulled. The null matters because loadSuggestions refuses to
        // start while either suggestion handle is set.
        if (trendingCall != null)
        {
            trendingCall.cancel();
            trendingCall = null;
        }

        if (newSearchesCall != null)
        {
            newSearchesCall.cancel();
            newSearchesCall = null;
        }

        if (searchCall != null)
        {
            searchCall.cancel();
            searchCall = null;
        }

        searchBar.cancelPendingRequest();
    }

    protected void showSearchResults(JSONArray results)
    {
        resultsList.setVisibility(View.INVISIBLE);

        EventBus.publish( "CLOSE_KEYBOARD" );

        // Without a navigation view the method stops after hiding suggestions and closing the
        // keyboard, so nothing is displayed.
        if (mNavigationView == null)
            return;
        mNavigationView.closeSearch();

        resultsContainer.setVisibility( View.VISIBLE );
        emptyLabel.hide();

        if (searchResults != null)
        {
            // The navigation view is handed to the results page before each data set, in case it
            // changed since the last search.
            searchResults.mNavigationView = mNavigationView;
            searchResults.setDataSource(results);
            searchResults.show();
        }
    }

    /**
     * Updates the display of search suggestions (simple list of texts) for the given search input
     */
    protected void updateResults(JSONArray res)
    {
        // Suggestions are shown only when the backend reports instant search as enabled. Otherwise
        // res is dropped.
        if (BackendProxy.isInstantSearchEnabled())
        {
            // a running search takes precedence over suggestions
            if (searchCall != null)
                return;

            // The adapter shares this array and rebinds all rows.
            currentItems = res;
            adapter.items = res;
            adapter.notifyDataSetChanged();
            resultsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMicClick()
    {
        // On API 23 and later, a denied RECORD_AUDIO permission is requested instead of listening.
        // The "RECORD_AUDIO_GRANTED" event, handled in onEvent, then starts voice search.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getContext().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_DENIED)
            ((BaseActivity) getContext()).requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, MainActivity.RECORD_AUDIO_REQUEST);
        else
            toggleVoiceSearch();
    }

    /**
     * Shows an overlay loading view while waiting for the API call results to display
     */
    protected void showLoading()
    {
        // Posted to the UI thread so backend callbacks can call it directly. The same holds for
        // hideLoading.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dimOverlay.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                loadingView.startSpinning();

                if (priority == SearchPriority.SEARCH_RESULTS)
                    EventBus.publish("CLOSE_KEYBOARD");
            }
        });
    }

    @Override
    public void onLeftTap()
    {

    }

    protected void hideLoading()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                dimOverlay.setVisibility(View.INVISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
                loadingView.stopSpinning();
            }
        } );
    }

    /**
     * gets the input search text
     */
    protected String getSearchText()
    {
        // Reads from the navigation header in navigation mode, otherwise from the local search
        // bar. setSearchInputText writes to the same place.
        if (useNavigation && mNavigationView != null)
            return mNavigationView.getSearchInputText();

        return searchBar.getSearchText();
    }

    @Override
    public void onSearchResults( final JSONArray res )
    {
        updateResults( res );
    }

    protected void updateNavigation()
    {
        if(mNavigationView == null) return;
        int stackLength = mNavigationView.getStackLength();
        mNavigationView.refreshNavBar();

        // A stack depth of two or more, such as this view pushed over another screen, hides the
        // nav bar. A single entry resets the panel instead.
        if( stackLength >= 2 )
            mNavigationView.hideNavBar();
        else
            mNavigationView.resetPanel();
    }

    @Override
    protected void init( @NonNull Context tv )
    {
        super.init( tv );

        // False means all input and focus handling goes through the local searchBar created next.
        useNavigation = false;

        searchBar = new SearchView( tv );
        searchBar.listener = this;
        searchBar.showFilterLayout();

        Theme.Colors colors = Theme.colors;

        resultsList = new RecyclerView( tv );
        resultsList.setBackgroundColor( colors.backgroundColor );

        adapter = new SearchAdapter();
        resultsList.setAdapter( adapter );

        layoutManager = new LinearLayoutManager( tv, RecyclerView.VERTICAL, false );
        resultsList.setLayoutManager(layoutManager);

        // Tapping a suggestion row drops the pending suggestion request, copies the row text into
        // the input and searches for it.
        resultsList.addOnItemTouchListener( new ItemTouchDetector( tv, resultsList, new ItemTouchDetector.ItemListener()
        {
            @Override
            public void onItemClick( View view, int position )
            {
                searchBar.cancelPendingRequest();

                SearchItemView tempView = (SearchItemView) view;
                String tempText = tempView.getSearchText();

                setSearchInputText(tempText);
                performSearch(tempText);
            }

            @Override
            public void onItemLongPress( View view, int position ) {}
        } ) );

        // Cleared before the hook so the null checks below reflect only what initSearchResults
        // created.
        searchResults = null;

        initSearchResults();

        filterView = new SearchFilterPage( tv );

        groupsContainer = new LinearLayout( tv );
        titleBar = new NavigationBar( tv );
        dimOverlay = new FrameLayout( tv );
        loadingView = ProcessingSpinner.create( tv );
        resultsContainer = new FrameLayout( tv );
        emptyLabel = new FormLabel( tv );

        trendingList = new SearchGroupView( tv );
        newSearchesList = new SearchGroupView( tv );

        groupsContainer.setOrientation(LinearLayout.VERTICAL);

        titleBar.hideLeftArrow();
        // Must run after filterView and titleBar exist, since it resets the filter groups and sets
        // the title label.
        resetFilters();

        // The search bar is 50dp tall with its top at header height plus 10dp. The suggestion list
        // starts right below it: with a header height of 60, the bar's top is at 70dp and the
        // list's top at 120dp.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx( 50 ) );
        layoutParams.setMargins(dpToPx(15), dpToPx(Theme.headerHeight + 10), dpToPx( 15 ), dpToPx( 15 ) );

        searchBar.setLayoutParams( layoutParams );
        searchBar.updateLayout();
        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        layoutParams.topMargin = dpToPx(Theme.headerHeight) + dpToPx(10) + dpToPx(50);
        resultsList.setLayoutParams( layoutParams);

        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx( 50 ) );
        layoutParams.setMargins(dpToPx( 15 ), dpToPx( 50 ), dpToPx( 15 ), dpToPx( 15 ) );

        titleBar.setLayoutParams( layoutParams );

        filterView.listener = this;
        titleBar.listener = this;

        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        layoutParams.setMargins(dpToPx(15), dpToPx( 115 ), dpToPx( 15 ), 0 );

        groupsContainer.setLayoutParams( layoutParams );

        layoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        // The overlay starts below both the header and the status bar, so the header remains
        // visible during loading.
        layoutParams.setMargins( 0, dpToPx(Theme.headerHeight) + getStatusBarHeight(), 0, 0 );

        dimOverlay.setLayoutParams( layoutParams );
        dimOverlay.setBackgroundColor( colors.backgroundColor );

        layoutParams = new FrameLayout.LayoutParams( dpToPx( 44 ), dpToPx( 44 ) );
        layoutParams.gravity = Gravity.CENTER;

        loadingView.setLayoutParams( layoutParams );

        layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        layoutParams.setMargins( dpToPx(15), dpToPx( 115 ), dpToPx(15), 0 );

        // The side margins from setMargins are overridden to zero, so the results container spans
        // the full width.
        layoutParams.leftMargin = 0;
        layoutParams.rightMargin = 0;

        resultsContainer.setLayoutParams( layoutParams );
        resultsContainer.setBackgroundColor( colors.backgroundColor );

        layoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );
        layoutParams.gravity = Gravity.CENTER;

        emptyLabel.setLayoutParams( layoutParams );
        emptyLabel.setText(localize("no_result_found"));

        // Everything search-related starts hidden until a search or suggestion update reveals it.
        resultsList.setVisibility( View.INVISIBLE );
        resultsContainer.setVisibility( View.INVISIBLE );

        if (searchResults != null)
            searchResults.setVisibility( View.INVISIBLE );

        emptyLabel.setVisibility( View.INVISIBLE );

        // Both containers are made clickable so taps on their empty areas do not fall through to
        // the groups underneath.
        resultsContainer.setClickable( true );
        dimOverlay.setClickable( true );

        // Group rows search for their "value" text and copy it into the input first, the same as
        // suggestion rows.
        newSearchesList.itemClickListener = new SearchGroupView.ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                setSearchInputText(newSearchesList.getValueAt(position));
                performSearch(newSearchesList.getValueAt(position));
            }
        };

        trendingList.itemClickListener = new SearchGroupView.ItemClickListener()
        {
            @Override
            public void onItemClick(View view, int position)
            {
                setSearchInputText(trendingList.getValueAt(position));
                performSearch(trendingList.getValueAt(position));
            }
        };

        // Later children draw on top. Suggestions therefore overlay the results container, and the
        // voice overlay added below covers everything.
        addView( searchBar );
        addView( groupsContainer );
        addView( dimOverlay );
        addView( resultsContainer );
        addView( resultsList );

        groupsContainer.addView( trendingList );
        groupsContainer.addView( newSearchesList );

        if (searchResults != null)
            resultsContainer.addView( searchResults );

        resultsContainer.addView( emptyLabel );
        dimOverlay.addView( loadingView );

        // The first suggestion load starts during init, before the view appears.
        loadSuggestions();

        EventBus.subscribe( "SEARCH_FOR_CONTENT", this );
        EventBus.subscribe("RECORD_AUDIO_GRANTED", this);

        voiceOverlay = new VoiceOverlayView( tv );
        layoutParams = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT );
        layoutParams.setMargins(0, dpToPx(115), 0, 0);

        voiceOverlay.setLayoutParams( layoutParams );
        voiceOverlay.setBackgroundColor(colors.backgroundColor);

        addView( voiceOverlay );
        voiceOverlay.hide();

        initSpeechRecognizer();
    }

    @Override
    public void onEvent( String eventId, Object data )
    {
        // The event id is matched case-insensitively. The search runs only when data is a
        // non-empty String.
        if (eventId != null && eventId.equalsIgnoreCase( "SEARCH_FOR_CONTENT" ) && data instanceof String)
        {
            String query = ((String) data);

            if (!query.isEmpty())
                performSearch(query);
        }
        else if (eventId != null && eventId.equalsIgnoreCase("RECORD_AUDIO_GRANTED"))
            toggleVoiceSearch();
    }

    protected void toggleVoiceSearch()
    {
        EventBus.publish( "CLOSE_KEYBOARD" );

        // Returns after closing the keyboard if the recognizer was destroyed on detach. Otherwise
        // it flips between listening with the overlay shown and stopped with it hidden.
        if (speechRecognizer == null)
            return;

        if (listening)
        {
            speechRecognizer.stopListening();
            listening = false;

            voiceOverlay.hide();
        }
        else
        {
            speechRecognizer.startListening(recognizerIntent);
            listening = true;

            voiceOverlay.show();
        }
    }

    @Override
    public void onLabelTap()
    {
        openFilters();
    }

    @Override
    public void onClearClick()
    {
        // Cancels every request of the search service, not only this view's handles, then shows
        // the suggestion groups again.
        resultsList.setVisibility(View.INVISIBLE);

        BackendProxy.getInstance().searchService.cancelRequests();

        hideLoading();
        resultsContainer.setVisibility(View.INVISIBLE);
        trendingList.setVisibility(View.VISIBLE);
        newSearchesList.setVisibility(View.VISIBLE);
        groupsContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBeginningOfSpeech()
    {

    }

    @Override
    public void onBufferReceived(byte[] buffer)
    {

    }

    @Override
    public void onEndOfSpeech()
    {
        System.out.println("end");
        // The overlay stays up after speech ends until onResults or onError hides it.
        listening = false;
        speechRecognizer.stopListening();
    }

    @Override
    public void onError(int errorCode)
    {
        Log.e("aha", "error=" + errorCode);
        // Any recognizer error ends listening and hides the overlay. No search is run.
        listening = false;
        voiceOverlay.hide();
    }

    @Override
    public void onEvent(int eventType, Bundle params)
    {

    }

    @Override
    public void onNavBarClick( int index, JSONObject item )
    {
        super.onNavBarClick( index, item );

        // Index 0 pops this view. Index 5 searches for the item's "searchText", and a missing key
        // is caught so no search runs. Index 6 cancels searches and returns to the suggestion
        // groups unless the item sets "ignoreSearchGroups".
        switch (index)
        {
            case 0:
            {
                popComponent( true );
                break;
            }

            case 5:
            {
                String query = null;

                try
                {
                    query = item.getString( "searchText");

                    mNavigationView.closeSearch();
                    performSearch( query );
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                break;
            }

            case 6:
            {
                EventBus.publish( "CLOSE_KEYBOARD" );

                BackendProxy.getInstance().searchService.cancelRequests();

                hideLoading();

                if (item == null || !item.optBoolean("ignoreSearchGroups"))
                {
                    resultsContainer.setVisibility(View.INVISIBLE);
                    trendingList.setVisibility(View.VISIBLE);
                    newSearchesList.setVisibility(View.VISIBLE);
                    groupsContainer.setVisibility(View.VISIBLE);
                }

                // Only phones get the "search" title here; tablets keep their current title.
                if (!isTablet())
                    mNavigationView.setTitle(localize("search"));

                updateNavigation();
                break;
            }
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults)
    {

    }

    @Override
    public void onReadyForSpeech(Bundle params)
    {
        // Also reached when listening was started elsewhere, so the flag and overlay follow the
        // recognizer's own state.
        listening = true;
        voiceOverlay.show();
    }

    @Override
    public void onResults(Bundle results)
    {
        // If no hypothesis is returned, text stays empty and the performSearch call below stops
        // before contacting the backend.
        String text = "";

        // only the best match is used
        Iterator<String> iterator = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).iterator();

        if (iterator.hasNext())
            text = "" + iterator.next();

        Log.e("aha", "finalText=" + text );

        // The text goes into the local search bar even in navigation mode.
        searchBar.setSearchText(text);
        voiceOverlay.hide();
        performSearch(text);
    }

    @Override
    public void onRmsChanged(float rmsdB)
    {

    }

    public void setPriority( SearchPriority value )
    {
        priority = value;
    }

    /**
     * Sets the search input text
     */
    protected void setSearchInputText( String newText )
    {
        if (useNavigation && mNavigationView != null)
            mNavigationView.setSearchInputText( newText );
        else
            searchBar.searchInput.setText( newText );
    }

    @Override
    public void viewWillAppear( Boolean isAnimated )
    {
        super.viewWillAppear( isAnimated );

        // Assumes a navigation view is attached, since the header is used without a null check.
        mNavigationView.header.searchView.searchActive = false;
        mNavigationView.resetLayout();

        updateNavigation();

        if (useNavigation)
            mNavigationView.hideTitleBar();
        else
            mNavigationView.setTitle( localize("search") );

        // A non-animated appearance with needsRefresh set returns to the suggestion panel with
        // default filters. An animated one refreshes the existing results page.
        if (!isAnimated && needsRefresh)
        {
            showSearchPanel();
            resetFilters();
        }

        if (isAnimated)
        {
            searchResults.refreshResults();
        }
    }

    @Override
    public void viewWillDisappear( Boolean isAnimated )
    {
        super.viewWillDisappear( isAnimated );

        // Focus is cleared from whichever input is in use, and all pending calls are cancelled.
        if (useNavigation)
        {
            mNavigationView.closeSearch();

            mNavigationView.header.searchView.clearFocus();
        }
        else
            searchBar.clearFocus();

        cancelLoading();
    }

    @Override
    public void onApply(JSONObject filterParams)
    {
        // The filter page's object replaces searchParams. The title shows the first type's "name",
        // or "show_all_content" for an empty type array.
        searchParams = filterParams;

        try
        {
            if (searchParams.getJSONArray("type") != null)
            {
                if (searchParams.getJSONArray("type").length() > 0)
                {
                    String typeText = searchParams.getJSONArray("type").getJSONObject(0).getString("name");

                    titleBar.setLabelTitle(typeText);
                }
                else
                    titleBar.setLabelTitle(localize("show_all_content"));
            }
        }
        catch (JSONException e)
        {
            // A missing "type" key raises here and leaves the title unchanged. The search below
            // still runs.
            e.printStackTrace();
        }

        // Reruns the current text with the new filters. An empty input makes performSearch return
        // after hiding suggestions.
        performSearch(getSearchText());
    }

    @Override
    public void onCancelClick() {}

    @Override
    public void onRightTap()
    {
        openFilters();
    }



    /**
     * One suggestion row: a 50dp full-width view with a white label 20dp from the left. It
     * remembers its text for click handling.
     */
    private class SearchItemView extends UIComponent
    {
        private FormLabel label;

        private String itemText;

        public SearchItemView(@NonNull Context context)
        {
            super(context);
        }

        public void setItemText(String value)
        {
            itemText = value;

            // A null value is stored but the label is not changed, so a recycled row can show old
            // text while getSearchText returns null.
            if (itemText != null)
                label.setText(itemText);
        }

        public String getSearchText()
        {
            return itemText;
        }

        @Override
        protected void init(@NonNull Context context)
        {
            super.init(context);

            label = new FormLabel(context);

            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
            layoutParams.setMargins(dpToPx(20), 0, 0, 0);

            label.setLayoutParams(layoutParams);
            applyFont(label.getLabel(), 3, 16, Color.WHITE);

            setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50)));

            addView(label);
        }
    }

    /**
     * The items array is replaced directly by updateResults. Each entry is bound through its
     * string form.
     */
    private class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ItemHolder>
    {
        public JSONArray items;

        public SearchAdapter()
        {
            items = new JSONArray();
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position)
        {
            if (items != null && items.length() > 0)
            {
                // optString gives "" for a missing index and the string form for non-string
                // values.
                String temp = items.optString(position);

                holder.item.setItemText(temp);
            }
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
        {
            SearchItemView temp = new SearchItemView(parent.getContext());

            return new ItemHolder(temp);
        }

        @Override
        public int getItemCount()
        {
            // A null array counts as zero rows, so the list simply empties.
            if (items != null)
                return items.length();

            return 0;
        }

        public class ItemHolder extends RecyclerView.ViewHolder
        {
            SearchItemView item;

            public ItemHolder(View view)
            {
                super(view);

                // Safe only because onCreateViewHolder always passes a SearchItemView.
                item = (SearchItemView) view;
            }
        }
    }
}

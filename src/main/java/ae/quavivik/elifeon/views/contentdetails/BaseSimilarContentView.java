/*
 * Shows the list of content similar to the item on a details screen. setData stores the item in
 * the shared ContentModel, shows the spinner and creates a ContentSimilarService with this view as
 * its delegate. The service request used depends on the content type. onSecondaryAction reads the
 * service's dataArray, tells the optional DataListener, then posts onDataLoaded to the UI thread.
 * onDataLoaded sets the title and hands non-empty results to handleResults, which switches between
 * the content, empty and failure states. Subclasses supply contentView, titleView and tabletState,
 * so every use of them is null-guarded except in onDataLoaded.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.backend.services.contentdetails.ContentSimilarService;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.ETLineView;
import ae.quavivik.elifeon.components.FormLabel;
import ae.quavivik.elifeon.model.ContentModel;

import app.callbacks.ActionListener;

import app.api.ApiClient;

import ui.loading.ProcessingSpinner;

import tracking.ContentTracker;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseSimilarContentView extends UIComponent implements ActionListener {

    protected ETLineView headerContainer;
    protected FormLabel titleView;
    protected ProcessingSpinner progressView;
    protected FormLabel emptyView;
    protected ApiClient loader;
    protected View contentView;
    protected ContentSimilarService similarService;
    /**
     * Adapter of the tablet subclass; its isTablet flag is switched off on each setData and on
     * again once data has loaded.
     */
    protected TabletSimilarContentView.SimilarRowAdapter tabletState;
    /**
     * Set false by setData and true by onDataLoaded; viewWillAppear reads it to decide whether to
     * refresh the navigation view.
     */
    protected boolean loaded;
    public DataListener listener;

    public BaseSimilarContentView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onPrimaryAction() {
    }

    @Override
    public void onSecondaryAction() {
        // The result is read from the service rather than passed in. The listener sees it before
        // onDataLoaded updates the view, which is posted to the UI thread.
        final JSONArray result = similarService.dataArray;
        if (listener != null) {
            listener.onDataReceived(result);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onDataLoaded(result);
            }
        });
    }

    public void goBack() {
        popComponent(true);
    }

    protected void showContentState() {
        if (contentView != null) {
            contentView.setVisibility(View.VISIBLE);
        }
        // The spinner is both hidden and stopped, the opposite of showLoading, so it does not keep
        // animating while gone.
        progressView.setVisibility(View.GONE);
        progressView.stopSpinning();
        emptyView.setVisibility(View.GONE);
    }

    public void loadMore() {
        if (similarService != null) {
            similarService.loadMore();
        }
    }

    protected void handleResults(JSONArray result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null array is treated as a failed request, while an empty one gets the "no
                // similar" message.
                if (result == null) {
                    showMessage(localize("request_failed"));
                    return;
                }
                if (result.length() == 0) {
                    showNoResults();
                } else {
                    showContentState();
                }
            }
        });
    }

    /**
     * Null and empty results are handled here, so handleResults is only reached with at least one
     * item from this path. The non-empty branch casts contentView's layout params to
     * FrameLayout.LayoutParams, so contentView must be set by then.
     */
    public void onDataLoaded(JSONArray result) {
        progressView.hide();
        loaded = true;
        if (result == null || result.length() == 0) {
            showMessage(localize("no_episodes"));
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentView.getLayoutParams();
            params.bottomMargin = 0;
            // The heading depends on the first result: "all_seasons" if ContentModel classes it as
            // series or VOD, otherwise "all_episodes".
            titleView.setText(localize(ContentModel.firstIsSeriesOrVod(result) ? "all_seasons" :  "all_episodes"));
            if (isTablet() && tabletState != null) {
                tabletState.isTablet = true;
            }
            handleResults(result);
        }
    }

    /**
     * Runs from init before a subclass has created titleView, hence the null check on the title.
     */
    public void showNoSimilar() {
        emptyView.setVisibility(View.GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        emptyView.setLayoutParams(params);
        emptyView.setText(localize("no_similar"));
        if (titleView != null) {
            titleView.setText(localize("similar_capital"));
        }
    }

    protected void showLoading() {
        // INVISIBLE rather than GONE keeps the list's space in the layout, so the spinner and
        // message appear without other views moving.
        if (contentView != null) {
            contentView.setVisibility(View.INVISIBLE);
        }
        progressView.setVisibility(View.VISIBLE);
        progressView.startSpinning();
        emptyView.setVisibility(View.GONE);
    }

    protected void showNoResults() {
        showMessage(localize("no_similar"));
    }

    protected void showMessage(String message) {
        if (contentView != null) {
            contentView.setVisibility(View.INVISIBLE);
        }
        progressView.hide();
        emptyView.setText(message);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void cancelLoading() {
        super.cancelLoading();
        // Both references are cleared after stopping them, so a later loadMore does nothing until
        // setData creates a new service.
        if (loader != null) {
            loader.cancel();
            loader = null;
        }
        if (similarService != null) {
            similarService.reset();
            similarService = null;
        }
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        progressView = ProcessingSpinner.create(context);
        emptyView = new FormLabel(context);
        // Called before the spinner and label are added, so the empty label already has its
        // centered layout params when it is attached.
        showNoSimilar();
        addView(progressView);
        addView(emptyView);
    }

    @Override
    public void onNavBarClick(int side, JSONObject item) {
        super.onNavBarClick(side, item);
        // A click on side 0 pops this component, like goBack.
        if (side == 0) {
            popComponent(true);
        }
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        loaded = false;
        if (isTablet() && tabletState != null) {
            tabletState.isTablet = false;
        }
        // Any previous request is stopped before the new service is created, so an earlier
        // response cannot reach this view through the old service.
        cancelLoading();
        showLoading();
        ContentTracker.onContentChanged();
        ContentModel model = ContentModel.getInstance();
        // The shared ContentModel instance is updated, so the type checks below read the new item.
        model.content = data;
        ContentModel.ContentType type = model.getContentType(true);
        similarService = new ContentSimilarService();
        similarService.delegate = this;

        // For movie-type content, a series asks for "SERIES_SIMILAR", an entry of a series for
        // "SERIES_EPISODE_SIMILAR", and anything else for "MOVIE_INFO_SIMILAR" with the
        // "VIDEO_VOD" kind.
        if (type.equals(ContentModel.ContentType.KMovie)) {
            if (model.isSeries()) {
                similarService.getSimilarContents(model.getContentIdString(), "", "SERIES_SIMILAR", 1);
            } else if(model.isSeriesEntryContent()){
                similarService.getSimilarContents(model.getContentIdString(), "", "SERIES_EPISODE_SIMILAR", 1);
            } else {
                similarService.getSimilarContents(model.getContentIdString(), "VIDEO_VOD", "MOVIE_INFO_SIMILAR", 1);
            }
        } else {
            String recorderId;
            // For a recording, the recorded program id is used, falling back to the recorder id
            // when that is null or empty; other content uses its own id.
            if (model.isRecording()) {
                recorderId = model.getProgramIdRecorded();
                if (recorderId == null || recorderId.isEmpty()) {
                    recorderId = model.getRecorderId();
                }
            } else {
                recorderId = model.getContentIdString();
            }
            similarService.getSimilarContents(recorderId, "PROGRAM", "TV_SHOW_INFO", 1);
        }
    }

    @Override
    public void viewWillAppear(Boolean animated) {
        super.viewWillAppear(animated);
        // The navigation refresh runs only once data has arrived, not while the first request is
        // still pending.
        if (loaded) {
            mNavigationView.spinner.hide();
            mNavigationView.refresh();
        }
    }

    /**
     * Receives the raw result array before the view updates its display state.
     */
    public interface DataListener {
        void onDataReceived(JSONArray result);
    }
}

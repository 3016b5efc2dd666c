/*
 * Shows downloaded content as a grid of cells and lets the user act on each download according to
 * its state. Content arrives through setData (a ready "dataSource" array, or a service that loads
 * it and reports progress through delegates), through showContent, or through
 * reloadOfflineContent, which asks DownloadManager for its download list. Each path puts a JSON
 * array into the adapter and notifies it. Each cell is a DownloadItemView that looks up its
 * DownloadManager entry by "downloadId" to draw status and progress, and taps look up the same
 * entry to offer pause, resume, delete or details. The grid, adapter and spinner are created in
 * init and used by the other methods, so init has to have run first.
 */
package ae.quavivik.elifeon.views.offline;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.components.UIComponent;
import ae.quavivik.elifeon.components.popup.PopupFactory;
import ae.quavivik.elifeon.components.popup.PopupManager;
import ae.quavivik.elifeon.components.universe.ContentCell;
import ae.quavivik.elifeon.components.universe.ItemTouchDetector;
import ae.quavivik.elifeon.middleware.playerServices.AbstractDownloader;
import ae.quavivik.elifeon.middleware.playerServices.DownloadManager;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.player.PlaybackView;
import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.ImageLoader;
import app.api.NetworkMonitor;
import app.backend.RefreshManager;
import app.callbacks.ActionListener;
import app.reminder.EventBus;
import config.Theme;
import ui.loading.ProcessingSpinner;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfflineView extends UniverseBaseView{
    /**
     * Sizes in dp, converted with dpToPx before use; in this class they are read only by
     * getCellSizeOld.
     */
    private static int cellWidth = 125;
    private static int cellHeight = 185;
    private static int gridSpacing = 10;

    private RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private ProcessingSpinner progressView;
    private OfflineAdapter adapter;
    /**
     * Set by setData and showContent, but pushed to the navigation bar only in viewWillAppear.
     */
    private String title;

    public OfflineView(@NonNull Context context) {
        super(context);
    }

    /**
     * Both views must already exist, so this runs from init after they are added.
     */
    protected void layoutChildViews() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // The grid starts 10 dp below the header, so a 50 dp header gives a 60 dp top margin.
        params.setMargins(0,dpToPx(Theme.headerHeight+10),0,0);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        recyclerView.setLayoutParams(params);

        int size = dpToPx(40);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(size,size);
        p.gravity = Gravity.CENTER;
        progressView.setLayoutParams(p);
    }

    /**
     * Used after a delete as well as from outside, so an emptied download list hides the grid and
     * pops this view off the navigation stack instead of leaving a blank screen.
     */
    public void reloadOfflineContent() {
        JSONArray data = DownloadManager.getInstance().listDownloads(true);
        if(data == null || data.length() == 0) {
            recyclerView.setVisibility(INVISIBLE);
            if(mNavigationView != null) {
                mNavigationView.popView(true);
            }
            return;
        }
        recyclerView.setVisibility(VISIBLE);
        // The array is replaced, not merged, and every visible cell is rebound.
        adapter.data = data;
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike setData, this does not read a "name" field; the new title shows only on the next
     * viewWillAppear.
     */
    public void showContent(JSONArray data,String name) {
        recyclerView.setVisibility(VISIBLE);
        this.title = name;
        adapter.data = data;
        adapter.notifyDataSetChanged();
    }

    /**
     * Cell width is fixed at cellWidth and height follows the screen's aspect ratio plus room for
     * the text. On a 1080x1920 screen the ratio is 0.5625, so the height before text is about 1.78
     * times the width.
     */
    protected Point getCellSizeOld() {
        int spacing = dpToPx(gridSpacing);
        float aspectRatio = (float)Theme.screenSize.x/(float)Theme.screenSize.y;
        // A zero ratio comes from a zero screen width; returning the fixed size here keeps the
        // divisions below from dividing by zero.
        if(aspectRatio==0) {
            int width = dpToPx(cellWidth);
            int height = dpToPx(cellHeight);
            return new Point(width,height);
        }
        int width = dpToPx(cellWidth);
        int height = (int)(width/aspectRatio);
        int numOfColumns = getNumOfColumns(width,spacing);
        // Fewer than three columns would fit: shrink cells so three fit across the screen
        if(numOfColumns<3) {
            // For example, a 1080 px wide screen with 30 px spacing gives (1080 - 60) / 3 = 340 px
            // per cell.
            width = (getScreenWidth(isPortrait())-2*spacing)/3;
            height = (int)(width/aspectRatio);
            height+=dpToPx(Theme.cellTextHeight);
            return new Point(width,height);
        }
        else{
            height+=dpToPx(Theme.cellTextHeight);
            return new Point(width,height);
        }
    }

    /**
     * The cell size is derived from the usable height: 90% of the screen height minus the header
     * and footer. For a 2000 px screen with 150 px of bars that is 1800 - 150 = 1650 px. The
     * column count is then how many such cells fit across with no spacing.
     */
    protected int getSpanCount()  {
       Point cellSize = ContentCell.computeCellSize((int)(getScreenHeight(false)*0.9)-dpToPx(Theme.headerHeight+Theme.footerHeight),
               isTablet(),dpToPx(ContentCell.aspectWidth),dpToPx(ContentCell.aspectHeight));
       int margin = isTablet()?0:0;
       return getNumOfColumns(cellSize.x,0);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        // The span count is fixed here for phones; tablets recompute it in onConfigurationChanged
        // and viewWillAppear.
        int spanCount = getSpanCount();
        layoutManager = new GridLayoutManager(context,spanCount);
        recyclerView = new RecyclerView(context);
        adapter = new OfflineAdapter();
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        addView(recyclerView);
        // Added after the grid so it is drawn over it; it stays hidden until a service reports
        // that loading has started.
        addView(progressView = new ProcessingSpinner(context));
        progressView.hide();

        layoutChildViews();

        recyclerView.addOnItemTouchListener(new ItemTouchDetector(mContext, recyclerView, new ItemTouchDetector.ItemListener() {
            @Override
            public void onItemLongPress(View view, int position) {

            }

            @Override
            public void onItemClick(View view, int position) {
                 // The cast relies on every item view being a DownloadItemView, which is the only
                 // view the adapter creates.
                 JSONObject data = ((UIComponent)view).getData();
                 // The items are download records, which carry their own id: from the login screen
                 // there is no profile to build it from.
                 String downloadId = data.optString("downloadId");
                 DownloadManager.DownloadEntry entry = DownloadManager.getInstance().getDownloadEntry(downloadId);
                 // A record whose download entry no longer exists ignores the tap.
                 if(entry == null) return;
                 AbstractDownloader.DownloadState state = entry.getState();

                 // The flag is set before any branch, so the record handed to showContentDetails
                 // for a completed download always carries it.
                 JsonUtils.putValue(data,"isOfflineContent",1);

                // Only completed downloads can be handled without a network connection
                if(state != AbstractDownloader.DownloadState.COMPLETED && !MainController.getInstance().isNetworkAvailable()) {
                    App.instance.showErrorPopup(localize("missing_network"));
                    return;
                }


                // Any state without a case here ignores the tap.
                switch (state) {
                    case ONGOING:
                        // The primary button pauses and the secondary one deletes; cancelling
                        // leaves the download as it is.
                        PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext()).setTextsWithCancel(localize("pause_download_question"),localize("pause"),localize("delete_cap"))
                                .setListener(new PopupFactory.PopupListener() {
                                    @Override
                                    public void onPrimaryAction(PopupFactory.BasePopup popup) {
                                        DownloadManager.getInstance().pauseDownload(downloadId);
                                        // The position was captured when the cell was tapped;
                                        // rebinding that cell makes it read the new state from
                                        // DownloadManager.
                                        adapter.notifyItemChanged(position);
                                    }

                                    @Override
                                    public void onSecondaryAction(PopupFactory.BasePopup popup) {
                                        DownloadManager.getInstance().deleteDownload(downloadId);
                                        adapter.notifyItemRemoved(position);
                                        // After the removal animation is queued, this replaces the
                                        // whole array from DownloadManager, or pops the view if no
                                        // downloads are left.
                                        reloadOfflineContent();
                                    }
                            }));
                        break;
                    case PAUSED:
                        PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext()).setTextsWithCancel(localize("resume_download_question"),localize("resume"),localize("delete_cap"))
                                .setListener(new PopupFactory.PopupListener() {
                                    @Override
                                    public void onPrimaryAction(PopupFactory.BasePopup popup) {
                                        // Ask for confirmation before resuming over a mobile connection
                                        if(NetworkMonitor.isOnline() && NetworkMonitor.isOnMobileData()) {
                                            // A second prompt asks whether to continue on mobile
                                            // data; only its primary button resumes.
                                            PopupManager.getInstance().show(PopupFactory.createDualButtonPopup(getContext())
                                                    .setTextsWithCancel(localize("connected_to_3g"),localize("yes"),localize("no"))
                                                    .setListener(new PopupFactory.PopupListener() {
                                                        @Override
                                                        public void onPrimaryAction(PopupFactory.BasePopup popup) {
                                                            DownloadManager.getInstance().resumeDownload(downloadId);
                                                            adapter.notifyItemChanged(position);
                                                        }

                                                        // Declining leaves the download paused and the cell
                                                        // unchanged.
                                                        @Override
                                                        public void onSecondaryAction(PopupFactory.BasePopup popup) {

                                                        }
                                                    }));
                                        }
                                        else {
                                            // Off mobile data the download resumes without a
                                            // second prompt.
                                            DownloadManager.getInstance().resumeDownload(downloadId);
                                            adapter.notifyItemChanged(position);
                                        }

                                    }

                                    @Override
                                    public void onSecondaryAction(PopupFactory.BasePopup popup) {
                                        DownloadManager.getInstance().deleteDownload(downloadId);
                                        adapter.notifyItemRemoved(position);
                                        reloadOfflineContent();
                                    }
                                }));
                        break;
                    case COMPLETED:
                        // Only completed downloads open the details screen, with the record
                        // flagged as offline content.
                        MainController.getInstance().showContentDetails(data);
                        break;
                    case ERROR:
                        // The failed download is neither retried nor removed; only an error popup
                        // is shown.
                        App.instance.showErrorPopup(localize("failed_to_download"));
                        break;
                }
            }
        }));
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes the span count on tablets only.
        if(isTablet()) {
            layoutManager.setSpanCount(getSpanCount());
        }

    }

    @Override
    public void onNavBarClick(int index, JSONObject item) {
        super.onNavBarClick(index, item);
        // Index 0 of the navigation bar leaves this view.
        if(index==0) {
            popComponent(true);
        }
    }

    @Override
    public void setData(JSONObject data) {
        super.setData(data);
        if(data==null) return;
        // Hidden until there is content, so the previous data does not flash while a service
        // loads.
        recyclerView.setVisibility(GONE);
        JSONArray offlineData = data.optJSONArray("dataSource");
        this.title = data.optString("name");
        if(offlineData == null || offlineData.length() == 0) {
            if(data.has("service")) {
                // The value under "service" is a live service object kept inside the JSON, not
                // JSON data, hence the cast.
                AbstractService offlineService = (AbstractService)data.opt("service");
                offlineService.loadContent();
                offlineService.delegate = new ActionListener() {
                    @Override
                    public void onPrimaryAction() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressView.hide();
                            }
                        });
                    }

                    @Override
                    public void onSecondaryAction() {

                    }

                    @Override
                    public void onCancel() {
                        // Comparing against the main looper's thread lets a call already on the UI
                        // thread update the spinner at once instead of posting.
                        if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
                            progressView.setVisibility(VISIBLE);
                            progressView.startSpinning();
                        }
                        else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressView.setVisibility(VISIBLE);
                                    progressView.startSpinning();
                                }
                            });
                        }
                    }
                };
                offlineService.mNoDataDelegate = new AbstractService.RefreshServiceDelegate() {
                    @Override
                    public void serviceHasNoData(AbstractService service) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.setVisibility(GONE);
                                progressView.hide();
                            }
                        });

                    }
                };
            }
            return;
        }
        showContent(offlineData,title);
    }

    @Override
    public void viewWillAppear(Boolean reload) {
        super.viewWillAppear(reload);
        EventBus.publish("CLOSE_KEYBOARD");
        mNavigationView.resetLayout();
        mNavigationView.hideNavBar();
        recyclerView.scrollToPosition(0);
        if(title != null) {
            mNavigationView.setTitle(title);
        }

        // The null check covers a call that comes before init has created the layout manager.
        if(isTablet() && layoutManager!=null) {
            layoutManager.setSpanCount(getSpanCount());
        }
    }

    @Override
    public void viewWillDisappear(Boolean reload) {
        super.viewWillDisappear(reload);
        // When leaving without a reload, RefreshManager, which unfinished cells register with, is
        // destroyed, and the player's content is reset to an empty ContentModel.
        if(reload == false) {
            RefreshManager.getInstance().destroy();
            PlaybackView.getInstance().setContentData(new ContentModel());
        }
    }

    /**
     * The outer view assigns data directly and then calls the notify methods itself.
     */
    public class OfflineAdapter extends RecyclerView.Adapter<OfflineAdapter.OfflineViewHolder> {
        private JSONArray data;

        @Override
        public void onBindViewHolder(@NonNull OfflineViewHolder viewHolder, int position) {
            // -1 is RecyclerView.NO_POSITION; such a holder is left unbound.
            if(position!=-1) {
                DownloadItemView viewItem = viewHolder.itemView;
                // optJSONObject yields null for a missing or non-object entry, and
                // DownloadItemView.setData returns early on null.
                viewItem.setData(data.optJSONObject(position));
            }

        }

        @NonNull
        @Override
        public OfflineViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            DownloadItemView itemView = new DownloadItemView(getContext());
            return new OfflineViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Before any content is set the grid simply has no items.
            if(data == null) {
                return 0;
            }
            return data.length();
        }

        public class OfflineViewHolder extends RecyclerView.ViewHolder {
            DownloadItemView itemView;
            public OfflineViewHolder(View itemView) {
                super(itemView);
                // The cast holds because onCreateViewHolder only ever creates DownloadItemView
                // instances.
                this.itemView = (DownloadItemView)itemView;
            }
        }
    }
    public class DownloadItemView extends ContentCell {

        public DownloadItemView(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void init(Context context) {
            super.init(context);
        }

        @Override
        public void setData(JSONObject data) {
            // The record is stored before the null check, so binding null also clears the previous
            // record.
            this.mData = data;
            if(this.mData == null) return;
            if(mData.has("name")){
                titleView.setText(mData.optString("name"));
            }

            String downloadId = mData.optString("downloadId");
            DownloadManager.DownloadEntry entry = DownloadManager.getInstance().getDownloadEntry(downloadId);
            if(entry == null) return;
            // Dividing by 100.0 keeps the fraction: an entry progress of 45 gives 0.45.
            float progress = (float) (entry.getProgress() / 100.0);

            // Unfinished downloads keep refreshing this cell
            if(progress < 1) {
               // A cell below 100% registers for refreshes each time it is bound, so its status
               // and bar keep updating.
               RefreshManager.getInstance().register(this);
            }

            mData.has("localImage");
            if(mData.has("image")) {
                ImageLoader.load(mData.optString("image"),coverImage);
            }
            AbstractDownloader.DownloadState state = entry.getState();

            // An ongoing download at 100% falls through to the last branch and is labelled like a
            // finished one.
            if(progress < 1 && state == AbstractDownloader.DownloadState.ONGOING) {
                statusLabel.setText(localize("downloading"));
                statusLabel.setTextColor(Theme.Colors.accentColor);
            }
            else if(state == AbstractDownloader.DownloadState.PAUSED) {
                statusLabel.setTextColor(Theme.Colors.warningColor);
                statusLabel.setText(localize("paused"));
            }
            else if(state == AbstractDownloader.DownloadState.ERROR) {
                statusLabel.setTextColor(Theme.Colors.warningColor);
                statusLabel.setText(localize("failed"));
            }
            else {
                statusLabel.setTextColor(Color.WHITE);
                // Purchase flags are checked in order (purchased, rented, subscribed); the first
                // true one sets the label, and none leaves it empty.
                if(mData.has("isPurchased") && mData.optBoolean("isPurchased")) {
                    statusLabel.setText(localize("purchased_small"));

                }
                else if(mData.has("isRented") && mData.optBoolean("isRented")) {
                    statusLabel.setText(localize("rented"));
                }
                else if(mData.has("isMonthlySubscribed") && mData.optBoolean("isMonthlySubscribed")) {
                    statusLabel.setText(localize("subscribed"));

                }
                else {
                    statusLabel.setText("");
                }
            }


            // The bar's value comes from the record's "progress" field, while its visibility below
            // depends on the download entry's progress.
            if(mData.has("progress")) {
                progressBar.setColors(Theme.Colors.accentColor,Color.BLACK);
                progressBar.setProgress((float)mData.optDouble("progress")/100.0f);
            }

            // The bar shows only strictly between 0 and 1, so a download that has not started or
            // has finished hides it.
            if(progress > 0.0f && progress < 1.0f) {
                progressBar.show();
            }
            else {
                progressBar.hide();
            }
        }
    }

}

/*
 * Displays one recording entry whose JSON carries programId, channelId, pvrId, beginTime and
 * endTime. setData resolves the entry to displayable content, either from a static cache keyed by
 * pvrId or from a copy of its channel data. The channel copy is shown at once with the channel
 * logo, and when programId is not "-1" a program lookup follows that swaps in the program title
 * and poster. The object that ends up as mData holds the raw entry under recorderContent and is
 * cached. Entries that are recording or scheduled register with RefreshManager, and refresh
 * redraws only the schedule label and its colour.
 */
package ae.quavivik.elifeon.components.universe;

import ae.quavivik.elifeon.backend.managers.RecorderManager;
import ae.quavivik.elifeon.model.ContentModel;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import app.backend.BackendProxy;
import app.backend.RefreshManager;
import app.callbacks.JsonArrayCallback;
import config.Theme;
import app.util2.DateUtils;
import app.api.ApiClient;
import app.api.ImageLoader;
import util.JsonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class
PvrContentCell
extends ContentCell
{
    /**
     * Shared by every instance and created lazily in setData. It maps pvrId to resolved content,
     * so a cell showing a known recording skips the channel copy and the program fetch.
     */
    public static HashMap<String, JSONObject> recordingCache;
    /**
     * Handle of this cell's program fetch while it is in flight; cancelled whenever new data is
     * bound.
     */
    private ApiClient pendingRequest;

    private void bindRecording(JSONObject data) {
        if (data == null) {
            return;
        }
        ContentModel cm = new ContentModel();
        cm.content = data;
        cm.loadPosters();
        // The views change only if the object carries recorderContent; otherwise they keep their
        // previous content.
        JSONObject rdata = cm.getRecorderContent();
        if (rdata != null) {
            // Channel content shows its logo in lockIcon with the cover hidden; program content
            // shows its poster in coverImage instead.
            if (cm.isChannel()) {
                this.coverImage.setVisibility(View.GONE);
                this.lockIcon.setVisibility(View.VISIBLE);
                String url = cm.getLogoUrl();
                ImageLoader.load(url, this.lockIcon);
            } else {
                this.coverImage.setVisibility(View.VISIBLE);
                this.lockIcon.setVisibility(View.GONE);
                String url = cm.posterVb;
                ImageLoader.load(url, this.coverImage);
            }

            // A language field in the recording entry replaces the content's display name as the
            // title.
            if (rdata.has("language")) {
                this.titleView.setText(rdata.optString("language"));
            } else {
                this.titleView.setText(cm.getDisplayName());
            }

            this.showProgramTime(cm);
        }

    }

    private void showProgramTime(ContentModel cm) {
        if ((cm == null) || (cm.content == null)) {
            return;
        }
        JSONObject recorder = cm.getRecorderContent();
        if (recorder != null) {
            // Begin and end times come from the recording entry through ContentModel. They are
            // parsed from the compact date format before describeSchedule turns them into label
            // text.
            Date beginDate = DateUtils.parseCompact(cm.getRecordBeginTime());
            Date endDate = DateUtils.parseCompact(cm.getRecordEndTime());

            String dateText = DateUtils.describeSchedule(beginDate, endDate, true);

            // Status is evaluated against the current time on every call, so a refresh after the
            // begin time switches the label to the accent colour.
            RecorderManager.RecorderStatus rstatus = BackendProxy.getInstance().recorderManager.updateStatus(cm.getContentIdString(), recorder.optString("beginTime"), recorder.optString("endTime"), new Date());
            if (rstatus == RecorderManager.RecorderStatus.RECORDING) {
                this.statusLabel.setTextColor(Theme.Colors.accent);
            } else {
                this.statusLabel.setTextColor(Color.WHITE);
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (isArabic()) {
                this.labelLayoutParams.gravity = Gravity.RIGHT;
            } else {
                this.labelLayoutParams.gravity = Gravity.LEFT;
            }
            this.statusLabel.setLayoutParams(layoutParams);
            this.statusLabel.setText(dateText);
            this.statusLabel.show();
        }

    }

    @Override
    public void refresh() {
        // Works from whatever mData currently holds, including channel-based data still waiting
        // for its program reply, since only the recorder fields are read.
        JSONObject rdata = this.getData();
        if (rdata == null) {
            return;
        }

        ContentModel cm = new ContentModel();
        cm.content = rdata;
        // Results unused; the program time is updated on the calling thread.
        Looper.getMainLooper().getThread();
        Thread.currentThread();
        this.showProgramTime(cm);
    }

    public PvrContentCell(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void
    init(Context context)
    {
        super.init(context);
        // The schedule text may take two lines and is cut with an ellipsis beyond that.
        this.statusLabel.getLabel().setSingleLine(false);
        this.statusLabel.getLabel().setMaxLines(2);
        this.statusLabel.getLabel().setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    public void
    setData(JSONObject data)
    {
        // Because of lazy creation, the cache exists only after the first setData call on any
        // instance.
        if (recordingCache == null) {
            recordingCache = new HashMap<String, JSONObject>();
        }

        this.cellContainer.setBackgroundColor(Color.WHITE);
        // Cancelling first stops an earlier record's program reply from landing after the new
        // binding. The reply callback also compares mData as a second guard.
        if (this.pendingRequest != null) {
            this.pendingRequest.cancel();
            this.pendingRequest = null;
        }
        // A null record leaves mData and the views as they were.
        if (data != null) {
            String recordId = data.optString("programId");
            String channelId = data.optString("channelId");
            String pvrId = data.optString("pvrId");

            Date date = new Date();
            // Checked before the cache lookup, so both cached and freshly resolved entries are
            // refreshed while recording or upcoming. Other statuses do not register.
            RecorderManager.RecorderStatus rstatus = BackendProxy.getInstance().recorderManager.updateStatus(recordId, data.optString("beginTime"), data.optString("endTime"), date);
            if ((rstatus == RecorderManager.RecorderStatus.RECORDING) || (rstatus == RecorderManager.RecorderStatus.SCHEDULED)) {
                RefreshManager.getInstance().register(this);
            }

            // A cache hit reuses the shared cached object and rewrites its recorderContent with
            // this record, so every holder of that object sees the latest entry.
            if (recordingCache.containsKey(pvrId)) {
                this.mData = recordingCache.get(pvrId);
                if (data.has("pvrId")) {
                    JsonUtils.putJson(this.mData, "recorderContent", data);
                }
                this.bindRecording(this.mData);
            } else {
                BackendProxy backendProxy = BackendProxy.getInstance();
                JSONObject channelObject = null;
                // An unknown channel binds nothing: mData and the views are cleared and nothing is
                // cached.
                if (backendProxy.channelService.getChannelById(channelId) != null) {
                    // Copying the channel's keys, minus currentProgram, into a new object keeps
                    // the service's channel object unchanged when recorderContent is added.
                    channelObject = backendProxy.channelService.getChannelById(channelId);
                    JSONObject normedData = new JSONObject();
                    if (channelObject != null) {
                        Iterator<String> channelKeys = channelObject.keys();
                        while (channelKeys.hasNext()) {
                            String key = channelKeys.next();
                            if (!key.equals("currentProgram")) {
                                JsonUtils.putValue(normedData, key, channelObject.opt(key));
                            }
                        }
                        JsonUtils.putJson(normedData, "recorderContent", data);
                    }
                    channelObject = normedData;

                    // Until the program reply arrives, the cell shows the channel name and logo
                    // with the cover hidden.
                    this.mData = channelObject;
                    ContentModel cm = new ContentModel();
                    cm.content = this.mData;
                    cm.loadPosters();
                    this.titleView.setText(cm.getDisplayName());
                    this.coverImage.setVisibility(View.GONE);
                    this.lockIcon.setVisibility(View.VISIBLE);
                    String coverUrl = cm.getLogoUrl();
                    ImageLoader.load(coverUrl, this.lockIcon);
                    String beginTime = data.optString("beginTime");
                    String endTime = data.optString("endTime");
                    Date beginDate = DateUtils.parseCompact(beginTime);
                    Date endDate = DateUtils.parseCompact(endTime);
                    String statusText = DateUtils.describeSchedule(beginDate, endDate, true);

                    rstatus = BackendProxy.getInstance().recorderManager.updateStatus(recordId, data.optString("beginTime"), data.optString("endTime"), new Date());
                    if (rstatus == RecorderManager.RecorderStatus.RECORDING) {
                        this.statusLabel.setTextColor(Theme.Colors.accent);
                    } else {
                        this.statusLabel.setTextColor(Color.WHITE);
                    }
                    this.statusLabel.setText(statusText);
                    this.statusLabel.show();
                    JSONArray assetIdArray = new JSONArray();
                    // A programId of "-1" leaves nothing to fetch, so the channel-based data
                    // becomes final and is cached at once.
                    if (!recordId.equals("-1")) {
                        JSONObject assetObject = new JSONObject();
                        JsonUtils.putString(assetObject, "id", recordId);
                        assetObject = new JSONObject();
                        JsonUtils.putString(assetObject, "id", recordId);
                        JsonUtils.putString(assetObject, "type", "PROGRAM");
                        // The request holds a single asset, for example
                        // {"id":"123","type":"PROGRAM"} for programId 123.
                        JsonUtils.addToArray(assetIdArray, assetObject);

                        if (this.pendingRequest != null) {
                            this.pendingRequest.cancel();
                            this.pendingRequest = null;
                        }
                        final JSONObject page = data;
                        final JSONObject finalNormedData = channelObject;
                        this.pendingRequest = backendProxy.contentService.fetchPrograms(assetIdArray, new JsonArrayCallback() {
                            @Override
                            public void onResult(JSONArray programs) {
                                // A later bind has replaced this cell's data (and cancelled this
                                // request, which still answers with null), so the reply is dropped.
                                if (PvrContentCell.this.mData != finalNormedData) {
                                    return;
                                }
                                // Only the first returned program is used. It takes the record as
                                // recorderContent, becomes mData and is cached under the record's
                                // pvrId. For example, a record with pvrId p1 and programId 123
                                // resolves to program 123, and the next bind of p1 is a cache hit.
                                if ((programs != null) && (programs.length() > 0)) {
                                    JSONObject program = programs.optJSONObject(0);
                                    JsonUtils.putJson(program, "recorderContent", page);
                                    PvrContentCell.this.mData = program;
                                    PvrContentCell.recordingCache.put(page.optString("pvrId"), PvrContentCell.this.mData);

                                    // View updates are posted to the UI thread, and the mData
                                    // check there drops the update if another bind happened in
                                    // between.
                                    PvrContentCell.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (PvrContentCell.this.mData != program) {
                                                return;
                                            }
                                            ContentModel cm = new ContentModel();
                                            cm.content = program;
                                            cm.loadPosters();
                                            PvrContentCell.this.titleView.setText(cm.getDisplayName());
                                            String url = cm.posterVb;
                                            ImageLoader.load(url, PvrContentCell.this.coverImage);
                                            PvrContentCell.this.coverImage.setVisibility(View.VISIBLE);
                                            PvrContentCell.this.lockIcon.setVisibility(View.GONE);
                                        }
                                    });
                                } else {
                                    // An empty or null reply keeps the channel-based data as final
                                    // and caches it, so later binds of the same pvrId do not fetch
                                    // again.
                                    JsonUtils.putJson(finalNormedData, "recorderContent", page);
                                    PvrContentCell.this.mData = finalNormedData;
                                    PvrContentCell.recordingCache.put(data.optString("pvrId"), PvrContentCell.this.mData);
                                }
                            }
                        });
                    } else {
                        JsonUtils.putJson(channelObject, "recorderContent", data);
                        this.mData = channelObject;
                        PvrContentCell.recordingCache.put(data.optString("pvrId"), this.mData);
                    }
                } else {
                    this.mData = null;
                    this.titleView.setText("");
                    this.coverImage.setVisibility(View.GONE);
                    this.lockIcon.setVisibility(View.GONE);
                    this.statusLabel.setText("");
                }
            }
        }
    }
}

/*
 * Loads recordings asynchronously from the recorder manager and flattens them into dataArray,
 * newest begin time first. The callback groups the matching recordings in mSortedMap through
 * addRecorded, then walks the map in key order to fill dataArray. mIsLoading blocks overlapping
 * queries, and any pending urlLoader is cancelled before a new query replaces it. Secondary
 * profiles see only recordings whose profileId matches their own.
 */
package ae.quavivik.elifeon.backend.services.watchlist;

import ae.quavivik.elifeon.backend.managers.RecorderManager;
import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;

import app.callbacks.JsonArrayCallback;

import app.util2.DateUtils;

import menu.ProfileModel;

import util.JsonUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyWatchlistRecordingsService extends AbstractService {
    /**
     * Rebuilt on each response, with keys in reverse date order so iteration yields the newest
     * begin time first; each value holds the recordings that share that begin time.
     */
    TreeMap<Date, JSONArray> mSortedMap;

    @Override
    public void loadContent() {
        if (dataArray != null && dataArray.length() > 0) {
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }
        if (mIsLoading)
            return;
        // The empty array set here fails the non-empty cache check, so a load that finds no
        // recordings is retried on the next call.
        dataArray = new JSONArray();
        mIsLoading = true;
        if (delegate != null)
            delegate.onCancel();
        final RecorderManager recorderManager = BackendProxy.getInstance().recorderManager;
        // At most one query is held in urlLoader.
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }
        // Captured because this inside the anonymous callback refers to the callback, not the
        // service.
        MyWatchlistRecordingsService self = this;
        urlLoader = recorderManager.queryRecordings(new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray response) {
                mIsLoading = false;
                // The callback reads the recordings from the manager's map keyed by id.
                final HashMap<String, JSONObject> recordings = recorderManager.getRecordingsById();
                mSortedMap = new TreeMap<>(Collections.reverseOrder());
                dataArray = new JSONArray();
                ProfileModel account = BackendProxy.getInstance().accountInfo;
                String profileId = (account != null) ? account.getId() : null;
                // With no recordings at all, only the no-data delegate is told, and dataArray
                // stays empty.
                if (recordings == null || recordings.size() <= 0) {
                    if (mNoDataDelegate != null)
                        mNoDataDelegate.serviceHasNoData(self);
                    return;
                }
                Date now = new Date();

                for (String key : recordings.keySet()) {
                    JSONObject json = recordings.get(key);
                    // Recordings without a beginTime are skipped, because addRecorded needs it as
                    // the map key.
                    if (json == null || !json.has("beginTime")) {
                        continue;
                    }
                    // Other profiles only see their own recordings
                    if (account == null || account.isMainProfile()
                            || json.has("profileId") && json.optString("profileId").equals(profileId)) {
                        DateUtils.parseCompact(json.optString("beginTime"));
                        // Recordings with status 2 are excluded; all the others that pass the
                        // profile check go into the map.
                        if (json.optInt("status") != 2) {
                            addRecorded(json);
                        }
                    }
                }
                // When a no-data delegate is set and nothing was grouped, the method returns
                // without notifying the primary delegate; without one, the primary delegate fires
                // with an empty list.
                if (mSortedMap.size() == 0 && mNoDataDelegate != null) {
                    mNoDataDelegate.serviceHasNoData(self);
                    return;
                }
                JSONObject recordedProgramCheckMap = new JSONObject();
                // the entries in treemap are sorted
                for (Date date : mSortedMap.keySet()) {
                    JSONArray items = mSortedMap.get(date);
                    if (items != null) {
                        final int len = items.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject item = items.optJSONObject(i);
                            // Entries with an empty pvrId are not copied into dataArray.
                            if (item != null && !item.optString("pvrId").isEmpty() && !recordedProgramCheckMap.has(item.optString("pvrId"))) {
                                JsonUtils.addObject(dataArray, item);
                            }
                        }
                    }
                }
                if (delegate != null)
                    delegate.onPrimaryAction();
            }
        });
    }

    @Override
    public boolean shouldUpdate() {
        // Always true, so callers asking shouldUpdate are always told to reload.
        return true;
    }

    /**
     * Ignores recordings with an empty pvrId or an unparseable beginTime. Within one begin time
     * the incoming recording goes first, followed by the existing entries with a different pvrId,
     * so a repeated pvrId replaces the older copy: existing [A, B] plus B2, which has B's pvrId,
     * becomes [B2, A].
     */
    protected void addRecorded(JSONObject json) {
        if (json == null || json.optString("pvrId").isEmpty()) {
            return;
        }
        Date key = DateUtils.parseCompact(json.optString("beginTime"));
        if (key == null) {
            return;
        }

        JSONArray array = new JSONArray();
        if (mSortedMap.containsKey(key)) {
            JSONArray items = mSortedMap.get(key);
            JsonUtils.addObject(array, json);
            if (items != null && items.length() > 0) {
                final int len = items.length();
                String pvrId = json.optString("pvrId");
                for (int i = 0; i < len; i++) {
                    JSONObject entry = items.optJSONObject(i);
                    if (entry != null && !entry.optString("pvrId").isEmpty() && !entry.optString("pvrId").equals(pvrId)) {
                        JsonUtils.addObject(array, entry);
                    }
                }
            }
        } else {
            JsonUtils.addObject(array, json);
        }
        mSortedMap.put(key, array);
    }
}

/*
 * Loads program guide data one channel at a time on demand. fetchPrograms builds a map from
 * channel id to an entry holding the channel and an empty programs array. fetchProgramsForChannel
 * adds ids to a queue and starts a Handler tick every DURATION ms; each tick, while no request is
 * running, sends all queued ids that are not in flight as one playBillLoader.loadPrograms batch.
 * On success each channel's list is padded with placeholder entries (id "-1", empty name) so it
 * covers startDateTime to endDateTime, then stored in the shared entry. The queue, the in-flight
 * set and loader are shared by the tick, both callbacks, cancelFetching and reset.
 */
package ae.quavivik.elifeon.backend.services.epg;

import ae.quavivik.elifeon.activities.MainController;

import android.os.Handler;
import android.util.Log;

import app.backend.BackendProxy;
import app.callbacks.SuccessFailureCallback;
import app.util2.DateUtils;
import util.JsonUtils;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramGuideServiceE3 extends ProgramGuideService {

    private static final String TAG = "ProgramGuideServiceE3";

    /**
     * Each tick starts a batch only when no request handle is held, then reposts itself while
     * mHandler exists. After clearHandler sets mHandler to null, the current tick does not repost,
     * so the chain ends.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {

            if (loader == null)
                fetchChannelsPrograms();

            if (mHandler != null)
                mHandler.postDelayed(mRunnable, DURATION);
        }
    };

    private Handler mHandler;
    /**
     * Queue of channel ids used as a set: key and value are both the id.
     */
    private JSONObject channelsToLoad;
    /**
     * Ids sent in the running request, used to avoid requesting a channel twice.
     */
    private JSONObject currentlyLoadingChannels;
    /**
     * Maps channel id to the same entry objects held in allChannels, so storing programs here also
     * shows through allChannels.
     */
    private JSONObject loadedChannelsMap;
    public JSONArray allChannels;
    /**
     * Milliseconds between ticks, passed to postDelayed.
     */
    private static final int DURATION = 500;

    /**
     * Besides cancelFetching, also cancels playBillLoader and stops the tick chain;
     * loadedChannelsMap and allChannels are kept.
     */
    @Override
    public void reset() {
        super.reset();

        cancelFetching();

        BackendProxy.getInstance().playBillLoader.cancel();

        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }

    /**
     * Empties both the queue and the in-flight set, so channels queued before must be queued again
     * through fetchProgramsForChannel. The handler is kept, and the next tick stops it once it
     * finds the queue empty.
     */
    @Override
    public void cancelFetching() {

        if (loader != null) {
            loader.abort();
            loader = null;
        }

        requestLength = 20;
        startIndex = 0;
        channelsToLoad = new JSONObject();
        currentlyLoadingChannels = new JSONObject();
        mLoading = false;
        currentLoadedChannels = new JSONArray();
    }

    @Override
    protected void init() {
        super.init();

        mLoading = false;
    }

    @Override
    public void loadContent() {
        return;
    }

    /**
     * fetchNextBatch is empty here, so this has no effect beyond the mLoading check.
     */
    @Override
    public void loadMore() {
        if (!mLoading) {
            fetchNextBatch();
        }
    }

    @Override
    protected void fetchNextBatch() {
        return;
    }

    /**
     * After the base class handles the call, rebuilds allChannels and the map from the inherited
     * channelsList, with empty program arrays that per-channel fetches fill later. If an id
     * appears twice, both entries stay in allChannels but the map keeps only the later one.
     */
    @Override
    public void fetchPrograms(JSONArray channels, Date date) {
        super.fetchPrograms(channels, date);

        loadedChannelsMap = new JSONObject();
        allChannels = new JSONArray();
        if (channelsList != null && channelsList.length() > 0) {
            int count = channelsList.length();

            for(int i=0; i<count; i++) {
                JSONObject channel = channelsList.optJSONObject(i);
                JSONArray tempArray = new JSONArray();

                JSONObject newChannel = new JSONObject();
                JsonUtils.putObject(newChannel, "channel", channel);
                JsonUtils.putValue(newChannel, "programs", tempArray);
                allChannels.put(newChannel);

                JsonUtils.putObject(loadedChannelsMap, channel.optString("id"), newChannel);
            }
        }

        if (delegate != null)
            delegate.onPrimaryAction();
    }

    /**
     * Returns the stored array, which is empty until that channel is fetched; returns null for an
     * unknown id or before fetchPrograms.
     */
    public JSONArray getProgramsForChannel(String channelId) {
        if (loadedChannelsMap != null && loadedChannelsMap.has(channelId)) {
            JSONObject obj = loadedChannelsMap.optJSONObject(channelId);
            if (obj != null) {
                return obj.optJSONArray("programs");
            }
        }

        return null;
    }

    /**
     * Queues the id unless it is in flight, already has programs, or is already queued. After a
     * successful fetch the array always holds at least one entry, so the channel is not fetched
     * again until fetchPrograms rebuilds the map. new Handler() binds to the calling thread's
     * Looper, so the first call must come from a thread that has one.
     */
    public void fetchProgramsForChannel(String channelId) {
        if (channelsToLoad == null)
            channelsToLoad = new JSONObject();

        if (mHandler == null)
            mHandler = new Handler();

        if (currentlyLoadingChannels != null && currentlyLoadingChannels.has(channelId)) {
            Log.e("ProgramGuideService", "Already being fetched from backend");
            return;
        }

        if (loadedChannelsMap != null && loadedChannelsMap.has(channelId)) {
            JSONObject obj = loadedChannelsMap.optJSONObject(channelId);
            if (obj != null) {
                JSONArray programs = obj.optJSONArray("programs");

                if (programs != null && programs.length() > 0) {
                    Log.e("ProgramGuideService", "channel already have programs, reset service to load again");
                    return;
                }
            }
        }

        if (channelsToLoad.has(channelId)) {
            Log.e("ProgramGuideService", "channel already in channels to load!");
            return;
        }

        JsonUtils.putString(channelsToLoad, channelId, channelId);

        // start count down each 'duration'
        mHandler.postDelayed(mRunnable, DURATION);
    }

    /**
     * Removes pending ticks and drops the handler; the next fetchProgramsForChannel or
     * fetchAfterDelay creates a new one.
     */
    public void clearHandler() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
        }
    }

    /**
     * Without network it returns and leaves the queue as it is, so each tick tries again. An empty
     * queue stops the ticking.
     */
    private void fetchChannelsPrograms() {
        if (!MainController.getInstance().isNetworkAvailable()) {
            return;
        }

        if (loader != null)
            return;

        if (channelsToLoad == null || channelsToLoad.length() <= 0) {
            clearHandler();
            return;
        }

        final BackendProxy backend = BackendProxy.getInstance();
        if (currentlyLoadingChannels == null)
            currentlyLoadingChannels = new JSONObject();

        // This local list shadows the inherited channelsList and holds only this batch's ids; the
        // reply is matched to channels by their index in it.
        final JSONArray channelsList = new JSONArray();

        Iterator<?> keys = channelsToLoad.keys();

        // Each queued id not yet in flight is marked in flight and added, so a channel is never in
        // two requests at once.
        while(keys.hasNext()) {
            String key = (String)keys.next();
            if (currentlyLoadingChannels != null && currentlyLoadingChannels.has(key))
                continue;

            JsonUtils.putString(currentlyLoadingChannels, key, key);
            channelsList.put(key);
        }

        // Every queued id is already in flight, so no request is sent.
        if (channelsList.length() == 0) {
            if (loader != null) {
                loader.abort();
                loader = null;
            }
            return;
        }

        Log.e(TAG, "fetching programs for:" + channelsList.toString());

        if (delegate != null)
            delegate.onCancel();


        // The batch uses the base class's startDate and endDate; the returned handle is stored in
        // loader, which isLoading and the tick check.
        loader = backend.playBillLoader.loadPrograms(channelsList, startDate, endDate, 2, -1, 1, null, new SuccessFailureCallback() {
            @Override
            public void onSuccess(final JSONArray channelsPrograms, JSONObject metadata) {

                try {
                    // Replies are matched by index, so there must be exactly one array per
                    // requested channel. On a length mismatch nothing is applied, and the channels
                    // stay queued with their in-flight marks cleared below.
                    if (channelsPrograms != null && channelsPrograms.length() == channelsList.length()) {
                        for(int i=0; i<channelsList.length(); i++) {
                            JSONArray channelPrograms = channelsPrograms.optJSONArray(i);
                            String channelId = channelsList.optString(i);

                            if (channelPrograms.length() > 0) {
                                JSONObject lastObj = channelPrograms.optJSONObject(channelPrograms.length()-1);

                                // Entries may lack startDate/endDate in milliseconds; these are
                                // then derived from starttime/endtime, but only for the first and
                                // last entries.
                                if (!(lastObj.has("startDate") && lastObj.has("endDate"))) {
                                    lastObj.put("startDate", DateUtils.parseMillis(lastObj.optString("starttime")));
                                    lastObj.put("endDate", DateUtils.parseMillis(lastObj.optString("endtime")));
                                }

                                // Pads the tail: if the last program ends at 5000 and endDateTime
                                // is 8000, a placeholder from 5000 to 8000 is appended.
                                if (lastObj.getLong("endDate") < endDateTime) {
                                    JSONObject emptyProgram = new JSONObject();
                                    emptyProgram.put("startDate", lastObj.optLong("endDate"));
                                    emptyProgram.put("endDate", endDateTime);
                                    emptyProgram.put("name", "");
                                    emptyProgram.put("id", "-1");
                                    emptyProgram.put("channelid", channelId);

                                    channelPrograms.put(emptyProgram);
                                }

                                // Read after tail padding; with a single entry this is the same
                                // object as lastObj.
                                JSONObject firstObj = channelPrograms.optJSONObject(0);

                                if (!(firstObj.has("startDate") && firstObj.has("endDate"))) {
                                    firstObj.put("startDate", DateUtils.parseMillis(firstObj.getString("starttime")));
                                    firstObj.put("endDate", DateUtils.parseMillis(firstObj.optString("endtime")));
                                }

                                // Pads the head: if the first program starts at 3000 and
                                // startDateTime is 1000, a new array is built with a placeholder
                                // from 1000 to 3000 followed by the existing entries. Null entries
                                // are dropped while copying.
                                if (firstObj.getLong("startDate") > startDateTime) {
                                    JSONObject emptyProgram = new JSONObject();
                                    emptyProgram.put("startDate", startDateTime);
                                    emptyProgram.put("endDate", firstObj.optLong("startDate"));
                                    emptyProgram.put("name", "");
                                    emptyProgram.put("id", "-1");
                                    emptyProgram.put("channelid", channelId);

                                    JSONArray newPrograms = new JSONArray();
                                    newPrograms.put(emptyProgram);

                                    for(int a=0; a<channelPrograms.length(); a++) {
                                        JSONObject obj = channelPrograms.optJSONObject(a);

                                        if (obj != null)
                                            newPrograms.put(obj);
                                    }
                                    channelPrograms = newPrograms;
                                }
                            }
                            else {
                                // An empty reply gets one placeholder covering the whole window,
                                // so a fetched channel never has zero entries.
                                JSONObject defaultProgram = new JSONObject();
                                defaultProgram.put("startDate", startDateTime);
                                defaultProgram.put("endDate", endDateTime);
                                defaultProgram.put("name", "");
                                defaultProgram.put("id", "-1");
                                defaultProgram.put("channelid", channelId);

                                channelPrograms.put(defaultProgram);
                            }

                            // The programs array in the shared entry is replaced. If fetchPrograms
                            // rebuilt the map without this id during the request, the result is
                            // dropped.
                            JSONObject channelObj = loadedChannelsMap.optJSONObject(channelId);
                            if (channelObj != null) {
                                JsonUtils.putValue(channelObj, "programs", channelPrograms);
                            }
                            else
                                Log.e("aha", "obj is null!!!");

                            // The channel leaves the queue and the in-flight set only after its
                            // programs were applied.
                            if (channelsToLoad != null)
                                channelsToLoad.remove(channelId);
                            if (currentlyLoadingChannels != null)
                                currentlyLoadingChannels.remove(channelId);
                        }

                        // Nothing is in flight once the delegate hears of it.
                        loader = null;
                        if (delegate != null)
                            delegate.onSecondaryAction();

                        // check again if there is any channels need to load programs
                        if (channelsToLoad != null && channelsToLoad.length() > 0) {
                            loader = null;
                            fetchAfterDelay();
                        }
                    }
                }
                catch (Exception e) {
                    // A JSON error stops the loop. Channels after the failing one stay queued
                    // and are retried.
                    e.printStackTrace();
                }

                // Channels not applied lose their in-flight mark and stay queued for the next tick.
                if (currentlyLoadingChannels != null) {
                    // After a full success every batch id has already been removed, so this
                    // matters only after an exception or a length mismatch.
                    for(int i=0; i<channelsList.length(); i++)
                        currentlyLoadingChannels.remove(channelsList.optString(i));
                }

                loader = null;
            }

            // Clears only the in-flight marks: the channels stay in channelsToLoad and are
            // requested again on a later tick.
            @Override
            public void onFailure() {

                if (channelsList != null && channelsList.length() > 0) {

                    int count = channelsList.length();

                    if (currentlyLoadingChannels != null) {
                        for(int i=0; i<count; i++) {
                            String channelId = channelsList.optString(i);
                            currentlyLoadingChannels.remove(channelId);
                        }
                    }
                }

                loader = null;

                if (channelsToLoad != null && channelsToLoad.length() > 0) {
                    loader = null;
                    fetchAfterDelay();
                }
            }
        }, null);

        // A reply from the cache can come on the loader's own thread before loadPrograms returns:
        // its channels are then no longer in flight, and nothing is left loading.
        if (!currentlyLoadingChannels.has(channelsList.optString(0)))
            loader = null;
    }

    /**
     * Schedules another tick, creating a handler again if clearHandler dropped it.
     */
    private void fetchAfterDelay() {

        if (mHandler == null)
            mHandler = new Handler();

        mHandler.postDelayed(mRunnable, DURATION);
    }

    /**
     * Only affects ids not yet sent; a channel already in flight still completes and is stored.
     */
    public void removeFromQueue(String channelId) {
        if (channelsToLoad != null && channelsToLoad.has(channelId))
            channelsToLoad.remove(channelId);
    }

    public boolean isLoading() {
        return loader != null;
    }
}

package app.backend;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import app.api.ApiClient;
import app.api.LoaderFactory;
import app.callbacks.JsonObjectCallback;
import app.util.PrefsHelper;
import org.json.JSONArray;
import org.json.JSONObject;
import util.JsonUtils;

/**
 * This does:
 *   - Loads and saves channel numbers to the backend using /GetCustomChanNo and /SetCustomChanNo
 *   - Retry logic: if the API fails, retries up to 3 times (maxRetries)
 *   - Local caching: outside EDS mode, saves the channel list locally (LocalChannelList) after a save;
 *     the next load sends that list to the backend before fetching
 *   - 10 min cache expiration: after saving, the local cache is cleared after 10 minutes (600000ms)
 */
public class ChannelNumberManager {

    private HashMap<String, JSONObject> channelMap;


    // core data
    private JSONArray channelList;

    // retry control - if the API call fails, retry up to maxRetries before giving up
    private final int maxRetries = 3;
    /**
     * Shared by fetchCustomChanNo and saveCustomChanNo. A request is sent at most 1 + 3 = 4 times,
     * and the count resets to 0 whenever a callback is delivered.
     */
    private int retryCount = 0;
    /**
     * Set just before a fetch retry so the next loadChannelNumbers fetches directly instead of
     * uploading the local list again. It is cleared once used.
     */
    public boolean pendingRefresh = false;


    private final String storageKey = "key";

    private final boolean localFirst = false;

    // timer that clears the local cache 10 minutes after a save
    public Timer clearTimer = null;


    /**
     * Outside EDS mode, a list cached by a recent save is uploaded first, and the fetch runs from
     * the save's callback whatever the save returned. The returned ApiClient is then the save
     * request, not the fetch.
     */
    public ApiClient loadChannelNumbers(final JsonObjectCallback callback) {


        if (BackendProxy.isEdsMode()) {
            return fetchCustomChanNo(callback);
        }

        else {

            if (pendingRefresh) {
                pendingRefresh = false;
                return fetchCustomChanNo(callback);
            }

            else {

                try {

                    String localData = PrefsHelper.getStringPref("LocalChannelList");

                    if (localData != null) {
                        ApiClient results = saveCustomChanNo(new JSONArray(localData), new JsonObjectCallback() {
                            @Override
                            public void onResult(JSONObject object) {
                                fetchCustomChanNo(callback);

                            }
                        });

                        return results;

                    }

                    else {

                        return fetchCustomChanNo(callback);

                    }

                }

                catch (Exception e) {
                    // A stored value that is not a valid JSON array ends up here and falls back to
                    // a plain fetch.
                    return fetchCustomChanNo(callback);

                }

            }
        }

    }

    public ApiClient fetchCustomChanNo(final JsonObjectCallback callback) {

        final String URL = BackendProxy.buildServiceUrl("/GetCustomChanNo");

        JSONObject body = new JSONObject();

        if (BackendProxy.isEdsMode()) {
            JsonUtils.putInt(body, "queryType", 1);
        }

        return LoaderFactory.createWithJson(URL, body, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {

                JSONObject customChanNo = JsonUtils.parseObject(result);

                // Both are replaced on every response, failed ones included, so a failure empties
                // the previous list before any retry.
                channelList = new JSONArray();
                channelMap = new HashMap<String, JSONObject>();

                if (customChanNo != null) {

                    if (customChanNo.has("customChanNo") &&
                            customChanNo.optJSONArray("customChanNo") != null) {


                        // this is the normal path — parsing the custom channel number order
                        JSONArray customChanNoArray = customChanNo.optJSONArray("customChanNo");


                        // reset retry count since this succeeded
                        retryCount = 0;
                        int len;

                        if (customChanNoArray != null) {

                            len = customChanNoArray.length();

                            for (int i = 0; i < len; i++) {

                                JSONObject channel = customChanNoArray.optJSONObject(i);

                                if (channel != null && channel.has("key")) {

                                    String channelId = channel.optString("key");
                                    // Keys unknown to channelService are skipped, so channelList
                                    // can be shorter than customChanNo.
                                    JSONObject chanObject = BackendProxy.getInstance().channelService.getChannel(channelId);

                                    if (chanObject != null) {
                                        channelList.put(chanObject);
                                    }


                                }

                            }


                            // The channel service receives the full response array, including
                            // entries skipped above.
                            BackendProxy.getInstance().channelService.setSelectedChannels(customChanNoArray);


                        }

                        if (callback != null) {
                            callback.onResult(customChanNo);
                        }


                    }

                    else {

                        // A response without customChanNo is retried only when it has a nonzero
                        // retcode. Without a retcode, or with retcode 0, it goes straight to the
                        // callback.
                        if (customChanNo.has("retcode") && customChanNo.optInt("retcode") != 0 && retryCount < maxRetries) {

                            retryCount++;
                            pendingRefresh = true;
                            // The retry goes through loadChannelNumbers, and pendingRefresh makes
                            // it skip the local upload.
                            loadChannelNumbers(callback);

                        }

                        else {

                            retryCount = 0;

                            if (callback != null) {
                                callback.onResult(customChanNo);
                            }

                        }


                    }

                }

                else if (retryCount < maxRetries) {

                    retryCount++;
                    pendingRefresh = true;
                    loadChannelNumbers(callback);

                }

                else {

                    retryCount = 0;

                    if (callback != null) {
                        // When the last retry also gets no parseable response, the callback gets
                        // null.
                        callback.onResult(null);
                    }

                }

            }

        });


    }

    public ApiClient fetchChannels(JsonObjectCallback callback) {
        return loadChannelNumbers(callback);
    }

    public ApiClient saveChannels(JSONArray channels, JsonObjectCallback callback) {
        return saveCustomChanNo(channels, callback);
    }

    public void clearChannelList() {
        channelList = null;
    }


    /**
     * This takes the new channel order and sends it to the backend so it's persisted on the server.
     * Outside EDS mode, after a successful (or last) attempt that returned a retcode, it also caches
     * the list locally and clears that cache again after 10 minutes.
     */
    public ApiClient saveCustomChanNo(final JSONArray _channelList, final JsonObjectCallback callback) {

        final String URL = BackendProxy.buildServiceUrl("/SetCustomChanNo");
        final JSONArray channelList = _channelList;

        // build the customChanNo[] array order -> channel ID mapping
        JSONArray customChanNo = new JSONArray();


        int len = _channelList.length();

        for (int i = 0; i < len; i++) {

            JSONObject channel = channelList.optJSONObject(i);
            JSONObject orderChannel = new JSONObject();

            // Each channel id is mapped to its list position. Example: [A, B, C] becomes
            // {key:A,value:0}, {key:B,value:1}, {key:C,value:2}.
            JsonUtils.putString(orderChannel, "key", channel.optString("id"));
            JsonUtils.putInt(orderChannel, "value", i);

            customChanNo.put(orderChannel);
        }

        JSONObject body = new JSONObject();

        if (BackendProxy.isEdsMode()) {
            JsonUtils.putInt(body, "setType", 1);
        }

        JsonUtils.putObject(body, "customChanNo", customChanNo);



        return LoaderFactory.createWithJson(URL, body, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {

                // noBreak stays true only when no retry was started, so each save calls its
                // callback exactly once.
                boolean noBreak = true;
                JSONObject customChanNo = JsonUtils.parseObject(result);
                if (customChanNo != null && customChanNo.has("retcode")) {

                    // retcode 0 = success, otherwise try again
                    if (customChanNo.optInt("retcode") != 0 && retryCount < maxRetries) {

                        retryCount++;
                        // The retry rebuilds the request from the same list, so the same order is
                        // sent again.
                        saveCustomChanNo(channelList, callback);
                        noBreak = false;

                    }

                }

                else if (customChanNo == null && retryCount < maxRetries) {
                    // no response, try again
                    retryCount++;

                    saveCustomChanNo(channelList, callback);
                    noBreak = false;

                }

                // retry limit reached or success - handle callback and local caching
                if (noBreak) {


                    // Reset before the callback, so a fetch chained from it starts with a fresh
                    // count.
                    retryCount = 0;

                    // the callback
                    if (callback != null) {
                        // The callback fires before the local cache is written.
                        callback.onResult(customChanNo);
                    }

                    // only responses with a retcode are cached, and never in EDS mode
                    if (customChanNo != null && customChanNo.has("retcode")
                            && !BackendProxy.isEdsMode() && channelList != null) {

                        // cache the channel list locally
                        try {
                            PrefsHelper.putString("LocalChannelList", channelList.toString());

                        }

                        catch (Exception e) {
                            // disk write failed.
                        }


                        // cancel any pending cache-clearing timer
                        if (BackendProxy.getInstance().channelNumberManager.clearTimer != null) {
                            BackendProxy.getInstance().channelNumberManager.clearTimer.cancel();
                            BackendProxy.getInstance().channelNumberManager.clearTimer = null;
                        }

                        // Only the latest save's timer survives, so the cache is removed 10
                        // minutes (600000 ms) after the last save. java.util.Timer runs the task
                        // on its own background thread.
                        BackendProxy.getInstance().channelNumberManager.clearTimer = new Timer();
                        BackendProxy.getInstance().channelNumberManager.clearTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                // remove the locally cached list once the timer fires
                                PrefsHelper.removePref("LocalChannelList");
                                BackendProxy.getInstance().channelNumberManager.clearTimer.cancel();
                                BackendProxy.getInstance().channelNumberManager.clearTimer = null;
                            }
                        }, 10 * 60 * 1000);

                    }

                }


            }

        });

    }

}

/*
 * Builds a list of the channels that are now airing something on the watchlist, and attaches each
 * channel's current program, which it fetches asynchronously. loadContent reuses a non-empty
 * dataArray. Otherwise it walks the watchlist, resolves on-air items to channel objects, and sends
 * their ids to the playbill loader; the callback merges the programs and publishes the list.
 * mIsLoading stops overlapping loads and is cleared on every exit after it is set. shouldUpdate
 * compares the cached count with the watchlist size.
 */
package ae.quavivik.elifeon.backend.services.watchlist;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;

import app.callbacks.JsonArrayCallback;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyWatchlistLiveService extends AbstractService {

    @Override
    public void loadContent() {
        // A non-empty cached list ends the call at once, and the delegate is notified as if a load
        // had just finished.
        if (dataArray != null && dataArray.length() > 0) {
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }
        // Only one load runs at a time; the flag is reset in the empty-watchlist branch below and
        // at the start of the callback.
        if (mIsLoading)
            return;
        mIsLoading = true;
        JSONArray items = BackendProxy.getInstance().watchListManager.getWatchlistItems();
        final JSONArray liveProgramList = new JSONArray();
        // An empty watchlist clears the cache and notifies both delegates synchronously, without
        // querying the playbill.
        if (items == null || items.length() == 0) {
            mIsLoading = false;
            dataArray = null;
            if (delegate != null)
                delegate.onPrimaryAction();
            if (mNoDataDelegate != null)
                mNoDataDelegate.serviceHasNoData(this);
            return;
        }
        final int len = items.length();
        JSONObject programObj;
        int i = 0;
        // One ContentModel is reused and its content is swapped per element, so isNowOnAir always
        // reads the current item.
        ContentModel content = new ContentModel();
        JSONArray channelIds = new JSONArray();
        while (i < len) {
            content.content = items.optJSONObject(i);
            if (!content.isNowOnAir()) {
                i++;
                continue;
            }
            programObj = BackendProxy.getInstance().channelService.getChannelById(content.getChannelId());
            // Items whose channel cannot be resolved are dropped, so the live list only holds
            // channels that were found.
            if (programObj != null) {
                liveProgramList.put(programObj);
                JsonUtils.addString(channelIds, programObj.optString("id"));
            }
            i++;
        }
        // This also runs when no item is on air; it then sends an empty channelIds array, and
        // publishing still happens in the callback.
        BackendProxy.getInstance().playBillLoader.queryCurrentContext(channelIds, new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray response) {
                mIsLoading = false;
                if (response != null && response.length() > 0) {
                    JSONArray timeList;
                    for (int index = 0; index < response.length(); index++) {
                        timeList = response.optJSONArray(index);
                        // Response entries are read by position against liveProgramList, and a
                        // program list is attached only when its first element's channelid equals
                        // that channel's id, so a mismatched position leaves the channel without
                        // program data rather than with another channel's.
                        if (timeList != null && timeList.length() > 0 && timeList.length() > 0 && liveProgramList.optJSONObject(index).optString("id").equals(timeList.optJSONObject(0).optString("channelid"))) {
                            JsonUtils.putObject(liveProgramList.optJSONObject(index), "currentProgram", timeList.optJSONObject(0));
                            JsonUtils.putArray(liveProgramList.optJSONObject(index), "currentProgramList", timeList);
                        }
                    }
                }
                // The list is published even when the response is null or empty; its channels then
                // simply lack currentProgram.
                dataArray = liveProgramList;
                if (delegate != null)
                    delegate.onPrimaryAction();
                if ((dataArray == null || dataArray.length() == 0) && mNoDataDelegate != null)
                    mNoDataDelegate.serviceHasNoData(MyWatchlistLiveService.this);
            }//end onResult()
        });
    }

    @Override
    public boolean shouldUpdate() {
        JSONArray items = BackendProxy.getInstance().watchListManager.getWatchlistItems();
        // A null watchlist with an existing cache does not trigger a reload.
        return dataArray == null || (items != null && dataArray.length() != items.length());
    }
}

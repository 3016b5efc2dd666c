/*
 * Pages through a channel array given by the caller in batches of 30. It requests the current
 * program only for channels with none or whose program has ended, and writes each returned program
 * straight into the caller's channel objects. fetchCurrentPrograms stores the array, resets
 * paging, sends the delegate onCancel and starts the first batch; each completed batch calls
 * loadMore to start the next until the array is used up. A null request result reports onFailure
 * to mDataLoadDelegate and ends paging.
 */
package ae.quavivik.elifeon.backend.services;

import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import app.callbacks.SuccessFailureCallback;
import app.util2.DateUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

/*
    A Content Service that loads the current program information for the channels of a given JSON array
 */

public class RemoteChannelService extends AbstractService{

    public JSONArray mCurrentLoadedChannels;

    /**
     * Private fields that hide the base class paging fields of the same names.
     */
    private int mStartIndex;
    private int mRequestLength;

    private JSONArray mChannelsList;
    public Boolean mLoading;

    private JSONArray mBatchResult;

    public SuccessFailureCallback mDataLoadDelegate;

    @Override
    public void loadContent() {

    }

    @Override
    public void reset() {
        // super.reset skips cancelFetching because supportLoadMore is false here, so the paging
        // reset happens in the next call.
        super.reset();
        this.cancelFetching();
    }

    @Override
    protected void cancelFetching() {
        // Cancels the pending request without dropping the reference, sets a batch size of 30 from
        // index 0, and empties the loaded list.
        if (urlLoader != null) {
            this.urlLoader.cancel();
        }
        mRequestLength = 30;
        mStartIndex = 0;
        mLoading = false;
        mCurrentLoadedChannels = new JSONArray();
    }

    public void fetchCurrentPrograms(JSONArray channelsList) {

        // A null array is ignored and leaves any earlier list and paging state untouched.
        if(channelsList == null){
            return;
        }

        mChannelsList = channelsList;

        cancelFetching();

        if (this.delegate != null) {
            this.delegate.onCancel();
        }

        fetchNextBatch();
    }

    protected void fetchNextBatch() {

        // Returns at once while a request is pending, so a loadMore from elsewhere cannot start a
        // second batch alongside it.
        if (mLoading) {
            return;
        }

        this.mLoading = true;

        JSONArray channelids = new JSONArray();

        mBatchResult = new JSONArray();

        if (mChannelsList != null) {

            int length = mChannelsList.length();
            Date today = new Date();
            // Both mStartIndex and the batch counter advance. Example: 45 channels give batches
            // 0-29 and 30-44, then a pass that finds none left.
            for (int i = 0; mStartIndex < length && i < mRequestLength; ++mStartIndex, i++) {

                JSONObject item = mChannelsList.optJSONObject(mStartIndex);

                // Only query channels whose current program has already ended
                if (item.has("currentProgram")) {
                    JSONObject currentEPG = item.optJSONObject("currentProgram");
                    String endTimeString = currentEPG.optString("endtime");
                    Date endTime = DateUtils.parseCompact(endTimeString);
                    // When parseCompact returns null, the channel is not requested.
                    if (endTime != null && endTime.before(today)) {
                        channelids.put(item.optString("id"));
                    }
                } else {
                    channelids.put(item.optString("id"));
                }

                mBatchResult.put(item);

            }
        }

        // When no channel in the batch needs a request, the next batch starts at once through
        // loadMore. This repeats until a batch needs a request or the array ends.
        if (channelids.length() == 0) {
            this.mLoading = false;
            if (this.delegate != null) {
                this.delegate.onSecondaryAction();
            }

            if (this.mChannelsList != null) {
                if (mStartIndex < this.mChannelsList.length()) {
                    loadMore();
                }
            }
            return;
        }

        if (channelids.length() > 0) {
            final BackendProxy proxy = BackendProxy.getInstance();
            urlLoader = proxy.playBillLoader.fetchCurrentPrograms(channelids, new JsonArrayCallback() {
                @Override
                public void onResult(JSONArray result) {
                    mLoading = false;

                    // A null result stops paging, because loadMore below is not reached.
                    if (result == null) {
                        if (mDataLoadDelegate != null) {
                            mDataLoadDelegate.onFailure();
                        }
                        return;
                    }

                    int length = result.length();

                    if (length > 0) {
                        for (int i = 0; i < length; i++) {

                            for (int j = 0; j < mBatchResult.length(); j++) {
                                JSONArray epgItems = result.optJSONArray(i);
                                if (epgItems != null && epgItems.length() > 0) {
                                    JSONObject currentEPG = epgItems.optJSONObject(0);

                                    String channelId = currentEPG.optString("channelid");
                                    JSONObject item = mBatchResult.optJSONObject(j);
                                    String id = item.optString("id");
                                    if(id.equals(channelId)) {
                                        if(epgItems.length() > 0){

                                            // Writes into the batch item, which is the same object
                                            // held in the caller's array, so the caller sees the
                                            // update.
                                            JsonUtils.putObject(mBatchResult.optJSONObject(j), "currentProgram", epgItems.optJSONObject(0));
                                            JsonUtils.putValue(mBatchResult.optJSONObject(j),"currentProgramList", epgItems);
                                        }

                                    }
                                }
                            }

                        }

                        // onSecondaryAction follows a batch with results merged in; an empty
                        // result array gives onPrimaryAction instead.
                        if (delegate != null) {
                            delegate.onSecondaryAction();
                        }

                    } else {
                        if (delegate != null) {
                            delegate.onPrimaryAction();
                        }
                    }

                    loadMore();
                }
            });
        }

    }

    /**
     * Appends the latest batch to the accumulated list and returns it; cancelFetching empties that
     * list.
     */
    public JSONArray getChannels() {

        if (mBatchResult != null && mBatchResult.length() > 0) {
            for (int i = 0; i < mBatchResult.length(); i++) {
                JsonUtils.addObject(mCurrentLoadedChannels, mBatchResult.optJSONObject(i));
            }
        }

        return mCurrentLoadedChannels;
    }

    /**
     * Checks only mLoading, not supportLoadMore or the base count fields.
     */
    @Override
    public void loadMore() {

        if (!mLoading) {
            fetchNextBatch();
        }

    }
}

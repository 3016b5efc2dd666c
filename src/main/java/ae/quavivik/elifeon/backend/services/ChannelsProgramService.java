/*
 * Walks the channel list from channelService in batches of 30 and fetches the current program for
 * channels that have none or whose program has ended. Each result is written onto the channel
 * object held by channelService. fetchChannelsPrograms resets paging and starts the first batch,
 * and each finished batch calls loadMore to start the next, so batches run one after another until
 * the list is used up. The delegate gets onCancel at the start, onSecondaryAction after a batch
 * that had results or needed no request, and onPrimaryAction when a request returns an empty
 * array.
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

public class ChannelsProgramService extends AbstractService {


    public JSONArray mCurrentLoadedChannels;

    /**
     * These hide the base class fields of the same names, so this class's paging state is separate
     * from AbstractService's.
     */
    private int mStartIndex;
    private int mRequestLength;

    private JSONArray mChannelsList;
    /**
     * Keeps batches from overlapping; init and cancelFetching set it, so it is not null before
     * use.
     */
    public Boolean mLoading;

    /**
     * Channels walked in the current batch, whether or not a request was sent for them.
     */
    private JSONArray mBatchResult;

    public SuccessFailureCallback mDataLoadDelegate;

    public void loadContent() {

    }

    /**
     * super.reset skips cancelFetching because supportLoadMore is false here, so this call is what
     * resets the paging fields.
     */
    public void reset() {
        super.reset();
        this.cancelFetching();
    }

    /**
     * Cancels the pending request but keeps the urlLoader reference. It resets paging to a first
     * batch of 30 and empties the loaded list.
     */
    protected void cancelFetching() {
        if (urlLoader != null) {
            this.urlLoader.cancel();
        }
        mRequestLength = 30;
        mStartIndex = 0;
        mLoading = false;
        mCurrentLoadedChannels = new JSONArray();
    }

    public void fetchChannelsPrograms() {

        mChannelsList = BackendProxy.getInstance().channelService.getChannelList();

        cancelFetching();

        if (this.delegate != null) {
            this.delegate.onCancel();
        }

        fetchNextBatch();
    }

    /**
     * mStartIndex advances with each channel walked, so a batch uses up to 30 channels. Example:
     * with 70 channels, batches cover 0-29, 30-59 and 60-69, and a last pass finds none left.
     */
    protected void fetchNextBatch() {

        if (mLoading) {
            return;
        }

        this.mLoading = true;

        JSONArray channelids = new JSONArray();

        mBatchResult = new JSONArray();

        if (mChannelsList != null) {

            int length = mChannelsList.length();
            Date today = new Date();
            for (int i = 0; mStartIndex < length && i < mRequestLength; ++mStartIndex, i++) {

                JSONObject item = mChannelsList.optJSONObject(mStartIndex);

                // Only query channels whose current program has already ended
                if (item.has("currentProgram")) {
                    JSONObject currentEPG = item.optJSONObject("currentProgram");
                    String endTimeString = currentEPG.optString("endtime");
                    Date endTime = DateUtils.parseCompact(endTimeString);
                    if (endTime != null && endTime.before(today)) {
                        channelids.put(item.optString("id"));
                    }
                } else {
                    channelids.put(item.optString("id"));
                }

                mBatchResult.put(item);

            }
        }

        // When every channel in the batch is up to date, no request is sent and loadMore starts
        // the next batch at once. This recurses until a batch needs a request or the list ends.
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

                    // A null result reports failure and stops paging, because loadMore is not
                    // reached.
                    if (result == null) {
                        if (mDataLoadDelegate != null) {
                            mDataLoadDelegate.onFailure();
                        }
                        return;
                    }

                    int length = result.length();

                    if (length > 0) {
                        for (int i = 0; i < length; i++) {

                            // Nested loops match each result's first program to the batch channel
                            // with the same id.
                            for (int j = 0; j < mBatchResult.length(); j++) {
                                JSONArray epgItems = result.optJSONArray(i);
                                if (epgItems != null && epgItems.length() > 0) {
                                    JSONObject currentEPG = epgItems.optJSONObject(0);

                                    String channelId = currentEPG.optString("channelid");
                                    JSONObject item = mBatchResult.optJSONObject(j);
                                    String id = item.optString("id");
                                    JSONObject currentChannel;

                                    if (id.equals(channelId)) {
                                        // The program is stored on the channel object from
                                        // channelService, not on the batch item.
                                        currentChannel = proxy.channelService.getChannelById(channelId);

                                        if (epgItems.length() > 0) {
                                            JsonUtils.putObject(currentChannel, "currentProgram", epgItems.optJSONObject(0));
                                            JsonUtils.putValue(currentChannel,"currentProgramList", epgItems);
                                        }

                                    }
                                }
                            }

                        }

                        if (delegate != null) {
                            delegate.onSecondaryAction();
                        }

                    } else {
                        if (delegate != null) {
                            delegate.onPrimaryAction();
                        }
                    }

                    // Goes on with the next batch; once mStartIndex reaches the end, the next pass
                    // sends no request and stops.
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

    @Override
    protected void init() {
        super.init();
        mLoading = false;
        mCurrentLoadedChannels = new JSONArray();

    }

    /**
     * Unlike the base version, this ignores supportLoadMore and the count fields and checks only
     * mLoading.
     */
    @Override
    public void loadMore() {

        if (!mLoading) {
            fetchNextBatch();
        }

    }
}

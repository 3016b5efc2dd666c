/*
 * Builds a program guide for one day, loading channels in pages. fetchPrograms chooses the channel
 * list, optionally replacing it from the profile's channel filter, fixes the day's start and end,
 * and resets paging without sending a request. loadMore then drives fetchNextBatch, which takes
 * the next slice of channelsList and requests its programs. For each channel it pads the program
 * list with placeholder entries whose id is "-1", so the list covers the whole day. Each result is
 * appended to currentLoadedChannels as a channel/programs pair, and the delegate's
 * onSecondaryAction is called. mLoading, loader and startIndex together keep one batch in flight
 * at a time and let each batch continue where the last one stopped.
 */
package ae.quavivik.elifeon.backend.services.epg;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.model.ContentModel;

import android.util.Log;

import app.backend.BackendProxy;
import app.backend.ChannelListManager;
import app.backend.PendingRequest;
import app.callbacks.SuccessFailureCallback;
import util.JsonUtils;
import app.util.Logger;
import app.util2.DateUtils;

import config.Theme;

import menu.ProfileModel;

import java.util.Date;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramGuideService extends AbstractService {
    private static final String TAG = ProgramGuideService.class.getSimpleName();
    protected Date requestedDate;
    protected JSONArray channelsList;
    /**
     * startIndex is the position in channelsList where the next batch begins; requestLength is how
     * many entries one batch examines.
     */
    protected int requestLength, startIndex;
    /**
     * currentAppliedFilter is consumed by the next fetchPrograms call and then cleared.
     * currentLoadedChannels gathers channel/programs objects for every batch loaded since the last
     * reset.
     */
    public JSONArray currentAppliedFilter, currentLoadedChannels;
    /**
     * This is this class's own paging flag, separate from the inherited mIsLoading.
     */
    public Boolean mLoading;
    public Date startDate, endDate;
    /**
     * Day bounds in epoch milliseconds, compared with program start and end times when padding.
     */
    public Long startDateTime, endDateTime;
    /**
     * When set, fetchPrograms keeps the number of loaded rows for the new date instead of going
     * back to a page of 20.
     */
    public boolean mIsDateChanging;
    public PendingRequest loader;

    public ProgramGuideService() {
        super();
    }

    @Override
    protected void init() {
        super.init();
        mLoading = false;
    }

    @Override
    public void reset() {
        super.reset();
        cancelFetching();
        // Also drops playbill requests still queued in the shared loader, so a reset leaves no
        // earlier guide requests pending.
        BackendProxy.getInstance().playBillLoader.clearPending();
    }

    @Override
    public void loadMore() {
        // Ignored while a batch is in flight or while the last loader reports that it was aborted.
        if (!mLoading && (loader == null || !loader.isAborted())) {
            fetchNextBatch();
        }
    }

    @Override
    public void cancelFetching() {
        if (loader != null) {
            loader.abort();
        }
        // Paging goes back to the first page of 20 channels, with an empty result list.
        requestLength = 20;
        startIndex = 0;
        mLoading = false;
        currentLoadedChannels = new JSONArray();
    }

    @Override
    public void loadContent() {}

    /**
     * Only prepares state; no request is sent here. The first batch comes from a later loadMore
     * call.
     */
    public void fetchPrograms (JSONArray channels, Date date) {
        channelsList = channels;
        if (Theme.isEnabled()) {
            ProfileModel profile = BackendProxy.getInstance().accountInfo;
            if (profile != null) {
                // Use the applied filter, or the profile's default filter when none was applied
                JSONArray filterObj = currentAppliedFilter;
                if (filterObj == null) {
                    filterObj = profile.getDefaultChannelFilter();
                }
                if (filterObj != null && filterObj.length() > 0) {
                    JSONObject filterType = filterObj.optJSONObject(0);
                    // Only the first filter entry is read; its value decides between the custom
                    // lineup and the full numbered list.
                    String filterValue = filterType.optString("value");
                    if (filterValue != null && filterValue.equals("-104")) {
                        // Render custom channels from the ordered channel lineup
                        JSONArray customLanguageChannels = renderCustomChannels();
                        // A null custom list leaves channelsList as it was passed in.
                        if (customLanguageChannels != null) {
                            channelsList = customLanguageChannels;
                        }
                    } else {
                        // Otherwise use all available channels, ordered by number
                        ChannelListManager channelListManager = BackendProxy.getInstance().channelService;
                        JSONArray filteredChannelList = new JSONArray();
                        // The TreeMap keeps ascending channel-number order. When the manager's map
                        // is null, the map stays empty and so does the resulting list.
                        TreeMap<Integer, JSONObject> availableChannels = new TreeMap<>();
                        if (channelListManager.availableChannelsByNumber != null){
                            availableChannels = new TreeMap<>(channelListManager.availableChannelsByNumber);
                        }
                        for (Integer channelKey : availableChannels.keySet()) {
                            JSONObject channelObj = availableChannels.get(channelKey);
                            JsonUtils.appendObject(filteredChannelList, channelObj);
                        }
                        channelsList = filteredChannelList;
                    }
                }
            }
        }

        // The applied filter is used once; the next call falls back to the profile default unless
        // a filter is set again.
        currentAppliedFilter = null;
        requestedDate = date;
        // The day runs from 00:00:00 to 23:59:00 of the requested date, so its last minute is not
        // covered.
        startDate = DateUtils.withTime(requestedDate, 0, 0, 0);
        endDate = DateUtils.withTime(requestedDate, 23, 59, 0);

        startDateTime = startDate.getTime();
        endDateTime = endDate.getTime();

        // Both branches reset paging; newDateReset differs by sizing the first page to the rows
        // already loaded.
        if (mIsDateChanging) {
            newDateReset();
        } else {
            cancelFetching();
        }
    }

    @Override
    protected void fetchNextBatch() {

        // mLoading is set here and cleared only by the request callbacks or a reset.
        if (mLoading) return;
        mLoading = true;

        Logger.debug(TAG, "fetchNextBatch");
        JSONArray idList = new JSONArray();
        final JSONArray channelList = new JSONArray();
        JSONObject channels = new JSONObject();

        // Counts every examined entry, including skipped ones
        int processed = 0;
        // startIndex survives between calls, so with requestLength 20 and 45 channels the batches
        // cover entries 0–19, 20–39 and 40–44. Null entries, empty ids and repeated ids still
        // count, so a batch may send fewer than 20 ids. The duplicate check uses the local
        // channels object, so it only spans one batch.
        if (channelsList != null) {
            for (; startIndex < channelsList.length() && processed < requestLength; startIndex++) {
                JSONObject channel = channelsList.optJSONObject(startIndex);
                if (channel != null) {
                    String channelId = channel.optString("id");
                    if (!channelId.isEmpty() && !channels.has(channelId)) {
                        JsonUtils.putObject(channels, channelId, channel);

                        idList.put(channel.optString("id"));
                        channelList.put(channel);
                    }
                }
                processed++;
            }
        }

        if (idList.length() > 0) {
            // channelsToLoad and channelList share indexes, so the i-th program list in the reply
            // is matched with the i-th channel.
            final JSONArray channelsToLoad = idList;
            BackendProxy backendProxy = BackendProxy.getInstance();
            if (delegate != null) {
                delegate.onCancel();
            }

            Log.e(TAG, "channelsToLoad:" + channelsToLoad.toString());
            // The loader is kept so that a reset or a new date can abort it.
            loader = backendProxy.playBillLoader.requestPrograms(channelsToLoad, startDate, endDate, 2, -1, 1, null, new SuccessFailureCallback() {
                @Override
                public void onSuccess(JSONArray data, JSONObject result) {
                    mLoading = false;
                    // A reply to an aborted request is dropped only after mLoading is freed, so a
                    // later batch can still start.
                    if (loader != null && loader.isAborted()) return;
                    try {
                        // A reply whose number of lists differs from the number of channels
                        // requested is dropped whole, with no delegate call.
                        if (data != null && data.length() == channelList.length()) {
                            for (int ii = 0; ii < channelsToLoad.length(); ii++) {
                                JSONObject channelData = new JSONObject();
                                JSONArray programList = data.getJSONArray(ii);
                                JSONObject channel = channelList.optJSONObject(ii);


                                if (programList.length() > 0) {

                                    // Only the first and last items get startDate and endDate
                                    // computed from starttime and endtime; items that already
                                    // carry both keep their values.
                                    JSONObject lastItemFromList = programList.getJSONObject(programList.length() - 1);
                                    if (!lastItemFromList.has("startDate") || !lastItemFromList.has("endDate")) {
                                        lastItemFromList.put("startDate", DateUtils.parseMillis(lastItemFromList.getString("starttime")));
                                        lastItemFromList.put("endDate", DateUtils.parseMillis(lastItemFromList.getString("endtime")));
                                    }

                                    // Fill the gap up to the end of the day with an empty program
                                    if (lastItemFromList.getLong("endDate") < endDateTime) {
                                        JSONObject emptyProgram = new JSONObject();
                                        emptyProgram.put("startDate", lastItemFromList.getLong("endDate"));
                                        emptyProgram.put("endDate", endDateTime);
                                        emptyProgram.put("name", "");
                                        emptyProgram.put("id", "-1");
                                        if (channel != null) {
                                            emptyProgram.put("channelid", channel.optString("id"));
                                        }
                                        programList.put(emptyProgram);
                                    }

                                    // The tail filler is appended first, so index 0 is still the
                                    // first real program. For example, with programs from 06:00 to
                                    // 22:00 on a 00:00–23:59 day, a filler for 22:00–23:59 is
                                    // appended and a filler for 00:00–06:00 is put in front.
                                    JSONObject firstItemFromList = programList.getJSONObject(0);
                                    if (!firstItemFromList.has("startDate") || !firstItemFromList.has("endDate")) {
                                        firstItemFromList.put("startDate", DateUtils.parseMillis(firstItemFromList.getString("starttime")));
                                        firstItemFromList.put("endDate", DateUtils.parseMillis(firstItemFromList.getString("endtime")));
                                    }

                                    // Fill the gap from the start of the day with an empty program
                                    if (firstItemFromList.getLong("startDate") > startDateTime) {
                                        JSONObject emptyProgram = new JSONObject();
                                        emptyProgram.put("startDate", startDateTime);
                                        emptyProgram.put("endDate", firstItemFromList.getLong("startDate"));
                                        emptyProgram.put("name", "");
                                        emptyProgram.put("id", "-1");
                                        if (channel != null) {
                                            emptyProgram.put("channelid", channel.optString("id"));
                                        }

                                        // JSONArray has no insert-at-front, so the filler is
                                        // placed first by copying into a new array that replaces
                                        // programList.
                                        JSONArray programListWithEmptyProgram = new JSONArray();
                                        programListWithEmptyProgram.put(emptyProgram);
                                        for (int jj = 0; jj < programList.length(); jj++) {
                                            programListWithEmptyProgram.put(programList.getJSONObject(jj));
                                        }

                                        programList = programListWithEmptyProgram;
                                    }
                                } else {
                                    // A channel with no programs gets one filler spanning the
                                    // whole day, so every channel has at least one entry.
                                    JSONObject emptyProgram = new JSONObject();
                                    emptyProgram.put("startDate", startDateTime);
                                    emptyProgram.put("endDate", endDateTime);
                                    emptyProgram.put("name", "");
                                    emptyProgram.put("id", "-1");
                                    if (channel != null) {
                                        emptyProgram.put("channelid", channel.optString("id"));
                                    }
                                    programList.put(emptyProgram);
                                }
                                channelData.put("programs", programList);
                                channelData.put("channel", channel);
                                // Results accumulate across batches until cancelFetching or
                                // newDateReset replaces this array.
                                currentLoadedChannels.put(channelData);
                            }
                            if (delegate != null) {
                                // Called once per batch, after every channel of the batch has been
                                // added.
                                delegate.onSecondaryAction();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure() {
                    // mLoading is freed so that loadMore can try again; the delegate is not
                    // called.
                    mLoading = false;
                    //Don't report error
                }
            }, null);
        }
    }

    /**
     * Works like cancelFetching, except that the first page after a date change is sized to what
     * was already loaded. For example, 35 loaded channels give a page of 35, while 12 give the
     * usual 20.
     */
    public void newDateReset() {
        if (loader != null) {
            loader.abort();
        }

        if (currentLoadedChannels != null && currentLoadedChannels.length() > 20) {
            requestLength = currentLoadedChannels.length();
        } else {
            requestLength = 20;
        }


        startIndex = 0;
        mLoading = false;
        currentLoadedChannels = new JSONArray();

    }

    /**
     * Returns the channel service's ordered channel list, extended with the current channel when
     * that channel's number is not among the available channels. Returns null when the service has
     * no ordered list.
     */
    protected JSONArray renderCustomChannels () {

        //Get ChannelsList By Number ASC
        ChannelListManager channelListManager = BackendProxy.getInstance().channelService;
        JSONArray orderedChannelList = channelListManager.getOrderedAvailableChannels();

        if (orderedChannelList != null) {

            TreeMap<Integer, JSONObject> availableChannels = BackendProxy.getInstance().channelService.availableChannelsByNumber;

            // Append the current channel when it is not among the available channels
            ContentModel cChannel = ContentModel.getCurrentChannel();
            // This also replaces the current channel model's content with the channel found by its
            // id.
            final JSONObject channel = cChannel.content = channelListManager.getChannelById(cChannel.getChannelId());

            // An empty ordered list is returned unchanged, without the current channel.
            if (orderedChannelList.length() > 0){
                String _sChannelNumber = cChannel.getChannelNumber();
                // An empty channel number skips the check, so the list is returned as it is.
                if (!_sChannelNumber.equals("") && !availableChannels.containsKey(Integer.valueOf(_sChannelNumber))){
                    orderedChannelList.put(channel);
                }
            }

        }

        return orderedChannelList;
    }

}

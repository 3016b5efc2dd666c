/*
 * Loads a list of popular video channels, each given its current programme under "currentProgram",
 * and reports to the delegate when the list is ready. There are three routes. The paged route goes
 * loadWithPagination → fetchNextBatch → fetchRecommendationsPage → fetchCurrentPrograms, and the
 * results are appended to dataArray. On tablets, updatePopular calls fetchPopularChannels.
 * Otherwise a single fetchRecommendations request replaces dataArray. Every route shares
 * dataArray, urlLoader and mScenario, and the paged route also uses mIsLoading to keep a second
 * page request from starting while one is outstanding.
 */
package ae.quavivik.elifeon.backend.services.home;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.backend.services.tv.TVPopularChannelsService;

import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.callbacks.SuccessFailureCallback;
import app.util.PrefsHelper;
import app.util2.DateUtils;
import config.Theme;
import util.JsonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomePopularService extends AbstractService {

    /**
     * Scenario used when the account has the parent role. It is checked last, so it overrides both
     * the home and the TV scenario.
     */
    private static final String KIDS_SCENARIO = "KIDS_HOME_TOP_CHANNELS";
    private static final String HOME_SCENARIO = "HOME_POPULAR_CHANNELS";

    /**
     * Recomputed before every request. The initial value matches HOME_SCENARIO.
     */
    protected String mScenario = "HOME_POPULAR_CHANNELS";
    protected Timer mPopularChannelsTimer;
    /**
     * When true, the final list is put in random order just before the delegate is told. reset
     * clears it.
     */
    public boolean mShouldShuffleArray = false;

    /**
     * Stops the timer and drops the reference, so calling this again or with no timer does
     * nothing.
     */
    protected void cancelTimer() {
        if (HomePopularService.this.mPopularChannelsTimer != null) {
            HomePopularService.this.mPopularChannelsTimer.cancel();
            HomePopularService.this.mPopularChannelsTimer = null;
        }
    }

    @Override
    protected void fetchNextBatch() {
        // A call made while a page request is outstanding returns at once. The flag is cleared
        // when the recommendations response arrives.
        if (mIsLoading) return;

        // Cancels any earlier request so that only one callback writes into dataArray at a time.
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }

        mIsLoading = true;
        int requestLength = mRequestLength;
        int startIndex = mStartIndex;
        // The order matters. The home scenario is the default, the TV subclass overrides it, and
        // the parent-role check runs last so the kids scenario wins.
        mScenario = HOME_SCENARIO;
        if (this instanceof TVPopularChannelsService) {
            mScenario = "TV_POPULAR_CHANNELS_NOW";
        }
        if (BackendProxy.getInstance().accountInfo.isParentRole()) {
            mScenario = KIDS_SCENARIO;
        }
        JSONObject config = new JSONObject();
        JsonUtils.setField(config, "scenario", mScenario);
        JsonUtils.setField(config, "contentType", "VIDEO_CHANNEL");

        // The page size and offset are read from the fields before the call, so the request uses
        // the values current at that moment.
        urlLoader = BackendProxy.getInstance().contentQueryService.fetchRecommendationsPage(config, requestLength, startIndex, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                urlLoader = null;
                // Cleared as soon as this page arrives, not after the programme lookup below
                // finishes.
                mIsLoading = false;
                final JSONArray channelProgramList = new JSONArray();
                if (result != null) {
                    if (result.has("counttotal"))
                        mCountTotal = result.optInt("counttotal");
                    if (result.has("contentlist")) {
                        JSONArray tempArray = JsonUtils.getJsonArray(result, "contentlist");
                        // Counts items as received from the server, before any filtering. A
                        // 20-item page adds 20 whatever survives later.
                        if (tempArray != null && tempArray.length() > 0)
                            mOriginalCount += tempArray.length();
                        JSONArray contentList = result.optJSONArray("contentlist");
                        JSONArray channelIds = new JSONArray();

                        if (contentList != null && contentList.length() > 0) {

                            int len = contentList.length();
                            // Channel ids are collected in server order. Items without a
                            // "channelid" contribute no id.
                            for (int i = 0; i < len; i++) {
                                JSONObject meta = contentList.optJSONObject(i);
                                logContent("HomePopularService", meta, channelProgramList);
                                if (meta.has("channelid"))
                                    channelIds.put(meta.optString("channelid"));
                            }//end of for
                            // A second request fetches the current programmes for the collected
                            // ids. The page reaches the delegate only after this returns.
                            // A failed lookup still notifies the delegate with the data kept so
                            // far.
                            BackendProxy.getInstance().playBillLoader.fetchCurrentPrograms(channelIds,
                                    new SuccessFailureCallback() {
                                        @Override
                                        public void onSuccess(JSONArray reminders, JSONObject ctx) {
                                            // Each element of reminders is taken as one channel's
                                            // programme array. Only its first programme is used.
                                            // Its channel id is resolved through channelService,
                                            // and channels it cannot find are left out. Channels
                                            // are appended to the existing dataArray, so pages
                                            // accumulate.
                                            if(reminders != null) {
                                                try {
                                                    for (int i = 0; i < reminders.length(); i++) {
                                                        JSONArray channelProgram = reminders.getJSONArray(i);
                                                        if(channelProgram.length() > 0){
                                                            JSONObject program = channelProgram.getJSONObject(0);
                                                            String cId = program.getString("channelid");
                                                            JSONObject channel = BackendProxy.getInstance().channelService.getChannel(cId);
                                                            if(channel != null){
                                                                // The programme is stored on the channel object that
                                                                // getChannel returns, under "currentProgram".
                                                                channel.put("currentProgram", program);
                                                                dataArray.put(channel);
                                                            }
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            // More is loaded while the kept count is below
                                            // mRequestLength and couldLoadMore allows it. For
                                            // example, with a request length of 20, 12 kept and
                                            // more available, another page is fetched before the
                                            // delegate hears anything. With nothing more to load,
                                            // the delegate hears even of an empty list.
                                            dataArray = filterData(dataArray);
                                            int dataArrayLength = dataArray.length();
                                            if (dataArrayLength < mRequestLength && couldLoadMore()) {
                                                loadMore();
                                            } else {
                                                // Shuffling happens only on the final notification,
                                                // not between pages.
                                                if (mShouldShuffleArray) {
                                                    shuffleArray();
                                                }
                                                if (delegate != null)
                                                    delegate.onPrimaryAction();
                                            }

                                        }

                                        @Override
                                        public void onFailure() {
                                            // A failed lookup leaves dataArray as it was before
                                            // this page.
                                            if (delegate != null)
                                                delegate.onPrimaryAction();
                                        }
                                    },
                                    null, false);
                            // Returns here because the delegate is told from inside the lookup
                            // callback, and falling through would notify it a second time.
                            return;
                        }
                    }
                }
                // Reached for a null result, a missing "contentlist" or an empty page. The
                // delegate is notified with dataArray unchanged.
                if (delegate != null)
                    delegate.onPrimaryAction();
            }
        });
    }

    @Override
    public void loadContent() {
        // Phones with an account always use paged loading. Tablets take the single-request path below.
        if (supportLoadMore() && !Theme.isTablet() && BackendProxy.getInstance().accountInfo != null) {
            loadWithPagination();
            return;
        }

        // The time is taken at entry and is used only on the tablet path, where it is stored
        // compactly as "popular_channels_date".
        final Date lastUpdate = new Date();
        // Cached data is reused only if something remains after filtering. An empty result falls
        // through to a fresh request.
        if (dataArray != null) {
            dataArray = filterData(dataArray);
            if (dataArray.length() > 0) {
                if (delegate != null)
                    delegate.onPrimaryAction();
                return;
            }
        }
        // onCancel is sent before any request, and also when there is no account and the method
        // returns without loading.
        if (delegate != null)
            delegate.onCancel();

        if (BackendProxy.getInstance().accountInfo == null)
            return;

        if (Theme.isTablet()) {
            // The date is written before the request is made, so it records the attempt whatever
            // the outcome.
            PrefsHelper.putString("popular_channels_date", DateUtils.formatCompact(lastUpdate));
            updatePopular();
        } else {
            // Same scenario choice as in fetchNextBatch.
            mScenario = HOME_SCENARIO;
            if (this instanceof TVPopularChannelsService) {
                mScenario = "TV_POPULAR_CHANNELS_NOW";
            }
            if (BackendProxy.getInstance().accountInfo.isParentRole()) {
                mScenario = KIDS_SCENARIO;
            }
            JSONObject config = new JSONObject();
            JsonUtils.setField(config, "scenario", mScenario);
            JsonUtils.setField(config, "contentType", "VIDEO_CHANNEL");

            urlLoader = BackendProxy.getInstance().contentQueryService.fetchRecommendations(config, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject result) {
                    urlLoader = null;
                    final JSONArray channelProgramList = new JSONArray();
                    if (result != null) {
                        JSONArray channelIds = new JSONArray();
                        JSONArray contentList = result.optJSONArray("contentlist");
                        if (contentList != null && contentList.length() > 0) {

                            int len = contentList.length();
                            for (int i = 0; i < len; i++) {
                                JSONObject meta = contentList.optJSONObject(i);
                                logContent("HomePopularService", meta, channelProgramList);
                                if (meta.has("channelid"))
                                    channelIds.put(contentList.optJSONObject(i).optString("channelid"));
                            }//end of for

                            // As in the paged route, the delegate is told only after the
                            // current-programme lookup returns.
                            BackendProxy.getInstance().playBillLoader.fetchCurrentPrograms(channelIds,
                                    new SuccessFailureCallback() {
                                        @Override
                                        public void onSuccess(JSONArray reminders, JSONObject ctx) {
                                            // The list is replaced rather than appended, so the
                                            // earlier contents are discarded once the lookup
                                            // succeeds.
                                            dataArray = new JSONArray();
                                            if(reminders != null) {
                                                try {
                                                    for (int i = 0; i < reminders.length(); i++) {
                                                        JSONArray channelProgram = reminders.getJSONArray(i);
                                                        if(channelProgram.length() > 0){
                                                            JSONObject program = channelProgram.getJSONObject(0);
                                                            String cId = program.getString("channelid");
                                                            JSONObject channel = BackendProxy.getInstance().channelService.getChannel(cId);
                                                            if(channel != null){
                                                                channel.put("currentProgram", program);
                                                                dataArray.put(channel);
                                                            }
                                                        }
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            // This is a single request, so there is no loadMore
                                            // check. The filtered list goes straight to the
                                            // delegate.
                                            dataArray = filterData(dataArray);
                                            if (mShouldShuffleArray) {
                                                shuffleArray();
                                            }
                                            if (delegate != null)
                                                delegate.onPrimaryAction();
                                        }

                                        // On failure the delegate hears nothing further after its
                                        // earlier onCancel, and dataArray keeps its previous
                                        // contents.
                                        @Override
                                        public void onFailure() {

                                        }
                                    },
                                    null, false);
                            return;
                        }
                    }
                    // A null result or an empty "contentlist" still notifies the delegate, with
                    // dataArray untouched.
                    if (delegate != null)
                        delegate.onPrimaryAction();
                }
            });
        }
    }

    @Override
    protected boolean supportLoadMore() {
        return true;
    }

    /**
     * The length is checked before filtering, so cached data that filters down to nothing is still
     * reported through onPrimaryAction rather than refetched. With no data, pending work is
     * cancelled and the first page is requested.
     */
    @Override
    protected void loadWithPagination() {
        if (dataArray != null && dataArray.length() > 0) {
            dataArray = filterData(dataArray);
            if (delegate != null)
                delegate.onPrimaryAction();
        } else {
            if (delegate != null)
                delegate.onCancel();
            cancelFetching();
            fetchNextBatch();
        }
    }

    /**
     * Besides the base reset, clears the shuffle flag so the next load keeps server order unless
     * it is set again.
     */
    @Override
    public void reset() {
        super.reset();
        mShouldShuffleArray = false;
    }

    /**
     * Builds the index list 0..n-1, shuffles it with Collections.shuffle and copies the items into
     * a new array in that order. For example, three items [0,1,2] might come out as [2,0,1]. A
     * null or empty dataArray is left as it is.
     */
    public void shuffleArray() {
        JSONArray jsonArray = dataArray;
        if (jsonArray != null && jsonArray.length() != 0) {
            List<Integer> array = new ArrayList<>();

            int jsonArrayLength = dataArray.length();
            for (int i = 0; i < jsonArrayLength; i++) {
                array.add(i);
            }

            Collections.shuffle(array);

            final int arrayLength = array.size();
            JSONArray itemArray = new JSONArray();
            for (int j = 0; j < arrayLength; j++) {
                JSONObject itemObj = dataArray.optJSONObject(array.get(j));
                JsonUtils.addJsonObject(itemArray, itemObj);
            }

            dataArray = itemArray;
        }
    }

    /**
     * Tablet route. It sends onCancel, fetches the popular channels and filters them, then hands
     * off to getLiveProgramsOnChannels. A null result leaves dataArray alone and notifies no one
     * here.
     */
    protected void updatePopular() {
        if (delegate != null)
            delegate.onCancel();
        urlLoader = BackendProxy.getInstance().contentQueryService.fetchPopularChannels(new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray result) {
                urlLoader = null;
                if (result != null) {
                    dataArray = filterData(result);
                    getLiveProgramsOnChannels();
                }
            }
        });
    }
}

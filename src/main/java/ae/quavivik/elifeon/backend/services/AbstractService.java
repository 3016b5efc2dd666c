/*
 * Base for content services that hold a list of JSON items in dataArray and report progress to an
 * ActionListener delegate. Subclasses supply loadContent, and, when supportLoadMore returns true,
 * fetchNextBatch, which loadMore drives by moving mStartIndex to mOriginalCount while mCountTotal
 * is greater and no load is running. The filter helpers narrow item arrays by allowed channels,
 * parental rating and disabled channels, using the shared BackendProxy state.
 * getLiveProgramsOnChannels fills in missing current programs on the held channel objects in
 * place.
 */
package ae.quavivik.elifeon.backend.services;

import ae.quavivik.elifeon.model.ContentModel;

import android.util.Log;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.callbacks.ActionListener;
import app.callbacks.SuccessFailureCallback;

import menu.ProfileModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.JsonUtils;

abstract public class AbstractService {

    /**
     * In this class it receives onPrimaryAction when a reload starts or when live programs have
     * been filled in; reset clears it.
     */
    public ActionListener delegate;
    public JSONObject mDataResponse;
    public JSONArray dataArray;
    public RefreshServiceDelegate mNoDataDelegate;
    public String mNoDataMessage;
    /**
     * While true, loadMore does nothing and couldLoadMore returns false; cancelFetching clears it.
     */
    public boolean mIsLoading;

    /**
     * More pages exist only while mCountTotal is greater than mOriginalCount, and the next page
     * starts at mOriginalCount.
     */
    protected int mCountTotal;
    protected int mOriginalCount;
    protected JSONArray mLanguagesArray;
    protected int mStartIndex;
    protected int mRequestLength;
    public boolean mIsFiltered;
    protected int mNumberOfTrials;
    protected Boolean bHasData;

    /**
     * Handle of the pending request; abort and cancelFetching cancel it and drop the reference.
     */
    protected ApiClient urlLoader;

    public JSONArray currentCategoryFilter;
    public JSONArray currentDateFilter;
    public JSONArray currentLanguageFilter;
    public String currentStartDateFilter;
    public String currentEndDateFilter;
    public JSONArray selectedChannel;

    public void abort() {
        if (this.urlLoader != null) {
            this.urlLoader.cancel();
            this.urlLoader = null;
        }
    }

    /**
     * init runs here, before a subclass's own field initializers, so a subclass field set in init
     * keeps that value only if the field has no initializer.
     */
    public AbstractService() {
        init();
    }

    protected void init() {
    }

    public boolean hasData() {
        return true;
    }

    public abstract void loadContent();

    protected String localize(String name) {
        return "@" + name;
    }

    /**
     * Returns paging to a first page of 15 items and leaves dataArray as a new empty array rather
     * than null.
     */
    protected void cancelFetching() {
        mDataResponse = null;
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }
        mCountTotal = 0;
        mRequestLength = 15;
        mStartIndex = 0;
        mOriginalCount = 0;
        mIsLoading = false;
        dataArray = new JSONArray();
    }

    /**
     * Because cancelFetching runs last for paged services, dataArray ends as an empty array for
     * them and as null for the others.
     */
    public void reset() {
        abort();
        mDataResponse = null;
        dataArray = null;
        delegate = null;
        if (supportLoadMore()) {
            cancelFetching();
        }
    }

    public void resetDataArray() {
        dataArray = null;
    }

    protected void loadWithPagination() {

    }

    /**
     * The delegate is told before loadContent starts, while dataArray is already null.
     */
    public void resetAndReload() {
        mDataResponse = null;
        dataArray = null;
        if (delegate != null) {
            delegate.onPrimaryAction();
        }
        loadContent();
    }


    /**
     * Example: with mCountTotal 40 and mOriginalCount 15, a call sets mStartIndex to 15 and
     * fetches; with both at 40, nothing happens.
     */
    public void loadMore() {
        if (!supportLoadMore()) {
            return;
        }
        if (mCountTotal > mOriginalCount) {
            if (mIsLoading) {
                return;
            }
            mStartIndex = mOriginalCount;
            fetchNextBatch();
        }
    }

    /**
     * Repeats the checks in loadMore, so true means that a call to loadMore would start a fetch.
     */
    public boolean couldLoadMore() {
        if (!this.supportLoadMore()) {
            return false;
        }
        return (mCountTotal > mOriginalCount) && !mIsLoading;
    }

    protected boolean supportLoadMore() {
        return false;
    }

    protected void fetchNextBatch() {

    }

    public Boolean supportFilters() {
        return false;
    }

    public Boolean supportDateFilters() {
        return false;
    }

    public void clearFilters() {
        this.currentCategoryFilter = null;
        this.currentLanguageFilter = null;
        this.currentDateFilter = null;
        this.currentStartDateFilter = null;
        this.currentEndDateFilter = null;

    }

    /**
     * Builds a summary of the item, adds it to array and logs it; any null or empty argument makes
     * the call do nothing. isInChannels is true when channelService knows the item's channelid.
     */
    protected void logContent(String tag, JSONObject item, JSONArray array) {
        if (tag == null || tag.isEmpty() || item == null || array == null) {
            return;
        }
        String name = item.optString("name");
        String ratingid = item.optString("ratingid");
        String channelid = item.optString("channelid");
        String id = item.optString("id");
        String type = item.optString("type");
        JSONObject obj = new JSONObject();
        JsonUtils.putString(obj, "name", name);
        JsonUtils.putString(obj, "id", id);
        JsonUtils.putString(obj, "channelid", channelid);
        JsonUtils.putString(obj, "ratingid", ratingid);
        JsonUtils.putString(obj, "isKids", ratingid);
        JsonUtils.putString(obj, "type", type);
        boolean isInChannels = BackendProxy.getInstance().channelService.getChannelById(channelid) != null;

        JsonUtils.putValue(obj, "isInChannels", isInChannels);

        array.put(obj);
        Log.d(tag, obj.toString());
    }

    /**
     * Only parent-role profiles are narrowed; the result keeps only items that carry a ratingid of
     * zero or less, so an item with no ratingid key is dropped.
     */
    public void kidsFiltering() {
        ProfileModel profile = BackendProxy.getInstance().accountInfo;
        boolean isParentRole = profile.isParentRole();
        if (!isParentRole) {
            return;
        }
        if (dataArray == null || dataArray.length() <= 0) {
            return;
        }
        int count = dataArray.length();

        JSONArray filteredArray = new JSONArray();

        for (int i = 0; i < count; i++) {
            JSONObject item = dataArray.optJSONObject(i);
            if (item != null && item.has("ratingid") && item.optInt("ratingid") <= 0) {
                filteredArray.put(item);
            }
        }

        dataArray = filteredArray;
    }

    public JSONArray getAllLanguageFilters() {
        return BackendProxy.getInstance().vodRepository.getLanguages();
    }

    public Boolean hasChannelsPicker() {
        return false;
    }

    public JSONArray getAllCategoriesFilters() {
        return BackendProxy.getInstance().categoryRepository.getCategories();
    }

    public JSONArray getAllDatesFilters() {
        return null;
    }

    public void filterBySubscription(boolean allowSubscribed) {

    }

    public boolean supportLanguageFilters() {

        return false;
    }

    public void setFiltersAndReload(Object dataLoader, JSONArray channels) {

    }

    public JSONArray filterData(JSONArray array) {
        return filterData(array, false);
    }

    /**
     * Starts from the channelService filterAllowed result and returns an empty array if that
     * result is null or empty, or if accountInfo is null.
     */
    public JSONArray filterData(JSONArray array, boolean bypassSubscribedOnly) {

        JSONArray filteredArray = new JSONArray();

        JSONArray data = BackendProxy.getInstance().channelService.filterAllowed(array);

        if (data == null || data.length() == 0) {
            return filteredArray;
        }

        int count = data.length();

        ContentModel content = ContentModel.getInstance();

        ProfileModel profile = BackendProxy.getInstance().accountInfo;

        if (profile != null) {
            boolean isParentRole = profile.isParentRole();

            for (int i = 0; i < count; i++) {
                JSONObject obj = data.optJSONObject(i);
                int ratingid = JsonUtils.getInt(obj, "ratingid");

                if (isParentRole) {

                    String type = JsonUtils.getString(obj, "type");
                    // Check the channel for EPG items to
                    // see if they are parental content or not
                    if (type.equalsIgnoreCase("PROGRAM")) {
                        // An EPG program takes its rating from its channel, and a program whose
                        // channel is unknown is dropped.
                        String channelid = JsonUtils.getString(obj, "channelid");
                        JSONObject channelobj = BackendProxy.getInstance().channelService.getChannelById(channelid);
                        if (channelobj != null) {
                            ratingid = JsonUtils.getInt(channelobj, "ratingid");
                        } else {
                            continue;
                        }
                    }

                    // Example: a program on a channel with ratingid 2 is dropped unless
                    // bypassSubscribedOnly is true; with ratingid 0 it passes.
                    if (ratingid > 0 && !bypassSubscribedOnly) {
                        continue;
                    }

                }

                // Loads the item into the shared ContentModel instance to read its channel id, so
                // after the loop that instance holds the last item checked.
                content.content = obj;

                String channelid = content.getChannelId();

                // An item with a channel id is kept only if the profile has not disabled that
                // channel and channelService still lists it; an item without one skips this check.
                if (channelid != null && !channelid.isEmpty()) {
                    if (profile.isChannelDisabled(content.getChannelId()) || BackendProxy.getInstance().channelService.getChannelById(channelid) == null) {
                        continue;
                    }

                }

                JsonUtils.addObject(filteredArray, obj);
            }
        }

        return filteredArray;

    }

    /**
     * Maps by id every held channel that lacks currentProgram, but requests programs only for
     * VIDEO_CHANNEL ones. The delegate gets onPrimaryAction after a successful fetch, or at once
     * when nothing needs fetching; a failed fetch leaves it uncalled.
     */
    public void getLiveProgramsOnChannels() {
        final BackendProxy proxy = BackendProxy.getInstance();
        int length = 0;
        if (dataArray != null) {
            length = dataArray.length();
        }
        final JSONArray channelids = new JSONArray();
        final JSONObject channelsMap = new JSONObject();
        for (int i = 0; i < length; i++) {
            try {
                JSONObject channel = dataArray.getJSONObject(i);
                if (!channel.has("currentProgram") || channel.isNull("currentProgram")) {
                    channelsMap.put(channel.getString("id"), channel);
                    if (channel.getString("type").equalsIgnoreCase("VIDEO_CHANNEL")) {
                        channelids.put(channel.getString("id"));
                    }
                }

            } catch (JSONException e) {
                // A malformed entry stops the scan, and channels already collected are still
                // requested.
                e.printStackTrace();
                break;
            }
        }
        if (channelids.length() > 0) {
            proxy.playBillLoader.fetchPrograms(channelids, new SuccessFailureCallback() {
                @Override
                public void onSuccess(JSONArray jsonArray, JSONObject debugLog) {
                    try {

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONArray epgItems = jsonArray.getJSONArray(i);
                            if (epgItems != null && epgItems.length() > 0) {
                                // Only the first program of each result array is used. The channel
                                // object is the one held in dataArray, so the update shows in the
                                // held list.
                                final JSONObject currentEPG = epgItems.getJSONObject(0);
                                // An unmapped channelid throws, which ends the pass over the
                                // remaining results; the delegate is still notified afterwards.
                                final JSONObject channel = channelsMap.getJSONObject(currentEPG.getString("channelid"));
                                if (channel != null) {
                                    channel.put("currentProgram", currentEPG);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (delegate != null) {
                        delegate.onPrimaryAction();
                    }
                }

                @Override
                public void onFailure() {

                }
            }, null, false);
        } else {
            if (delegate != null) {
                delegate.onPrimaryAction();
            }

        }
    }

    /**
     * Whether a watchlist entry belongs in this service's list. The watchlist services that filter
     * it override this.
     */
    protected boolean keeps(ContentModel content) {
        return true;
    }

    /**
     * True while no list is built, or when items holds another number of kept entries than
     * dataArray.
     */
    protected boolean keptCountChanged(JSONArray items) {
        if (dataArray == null || items == null)
            return dataArray == null;
        // Example: a dataArray with 3 entries and items with 4 entries, 3 of which keeps accepts,
        // gives false.
        int count = 0;
        ContentModel content = new ContentModel();
        for (int i = 0; i < items.length(); i++) {
            content.content = items.optJSONObject(i);
            if (keeps(content))
                count++;
        }
        return dataArray.length() != count;
    }

    public boolean shouldUpdate(){
        return false;
    }

    /**
     * Lets a holder be told that a service has no data; mNoDataDelegate holds the listener.
     */
    public interface RefreshServiceDelegate {
        void serviceHasNoData(AbstractService sender);
    }

}

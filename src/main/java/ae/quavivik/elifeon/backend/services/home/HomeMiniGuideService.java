package ae.quavivik.elifeon.backend.services.home;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.model.ContentModel;

import app.backend.BackendProxy;
import app.backend.PlayBillLoader;
import app.callbacks.JsonArrayCallback;
import app.callbacks.SuccessFailureCallback;
import app.util2.DateUtils;
import menu.ProfileModel;
import util.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the mini-guide data for up to two channels and keeps it in mDataResponse under "preList",
 * "current" and "nextList", each a list of rows with one program per channel.
 */
public class HomeMiniGuideService extends AbstractService {


    // method get next last viewed ChannelId
    public JSONArray getNextLastViewedChannelID(JSONArray storedChannels, int max_count){
        // converting to map for simplicity
        JSONObject existMap = new JSONObject();
        // existMap works as a set keyed by channel id: the stored ids are seeded into it so that
        // no source returns them, and each id is returned at most once. Sources are tried in
        // priority order: last viewed, then favourite video channels, then the full channel list.
        // A max_count of zero or less returns an empty array.
        if (storedChannels != null && storedChannels.length() > 0){
            for (int i = 0, count = storedChannels.length(); i < count; i++){
                String channelId = storedChannels.optString(i);
                JsonUtils.putString(existMap, channelId, channelId);
            }
        }

        ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;

        // build reslut list
        JSONArray result = new JSONArray();

        // 1- add last viewed channels
        if (accountInfo != null){
            // get items
            JSONArray items = accountInfo.getLastViewedList();

            if (items != null && items.length() > 0){
                int count = items.length();

                for (int i = 0; i < count; i++){
                    // getting item
                    JSONObject item = items.optJSONObject(i);

                    // checking item
                    if (item != null){
                        String itemType = item.optString("type");
                        String itemId   = item.optString("id");

                        // checking value
                        if (!itemId.isEmpty() &&
                            !itemType.isEmpty() &&
                             (itemType.equalsIgnoreCase("TV") ||
                              itemType.equalsIgnoreCase("CHANNEL") ||
                              itemType.equalsIgnoreCase("VIDEO_CHANNEL"))
                            && !existMap.has(itemId)){

                                // Stops scanning last viewed once full, so later entries are never
                                // checked.
                                if (result.length() < max_count){

                                    // Last-viewed ids need a known channel and an available one.
                                    // The type match above ignores case.
                                    if (BackendProxy.getInstance().channelService.getChannel(itemId) != null &&
                                            BackendProxy.getInstance().channelService.isChannelAvailable(itemId)){
                                        // adding
                                        JsonUtils.putString(existMap, itemId, itemId);
                                        result.put(itemId);
                                    }

                                } else {
                                    // Reached only once result holds max_count ids.
                                    break;
                                }
                        }
                    }
                }
            }
        }

        // 2- add favorite video channels
        if (result.length() < max_count){
            JSONArray favoritesVideoItems = BackendProxy.getInstance().favoritesService.getChannelsByType("VIDEO_CHANNEL");
            if (favoritesVideoItems != null && favoritesVideoItems.length() > 0){
                int count = favoritesVideoItems.length();

                for (int i = 0; i < count; i++){
                    JSONObject item = favoritesVideoItems.optJSONObject(i);

                    // Favourites are checked for availability only, not for a known channel. The
                    // loop keeps going after the result is full, but the length test keeps it
                    // capped.
                    if (item != null && !existMap.has(item.optString("id"))){

                        if (result.length() < max_count && BackendProxy.getInstance().channelService.isChannelAvailable(item.optString("id"))){
                            String channel = item.optString("id");
                            result.put(item.optString("id"));
                            JsonUtils.putString(existMap, channel, channel);
                        }
                    }
                }

            }
        }

        // 3- getting channel from all channels
        if (result.length() < max_count){
            // Ids from the full list are added with no availability check, as a last resort.
            JSONArray activeItems = BackendProxy.getInstance().channelService.visibleChannels;

            if (activeItems != null && activeItems.length() > 0) {
                int count = activeItems.length();

                for (int i = 0; i < count; i++) {
                    JSONObject item = activeItems.optJSONObject(i);

                    // checking item
                    if (item != null && !existMap.has(item.optString("id"))) {

                        if (result.length() < max_count){
                            String channel = item.optString("id");
                            JsonUtils.putString(existMap, channel, channel);
                            result.put(channel);
                        } else {
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    //
    //   - if list of channel id here has less than 2 items
    //   - we will add to this list from last viewed (if exist, otherwise move to complete list)
    //   - we will add to this list from list of all available channel list
    protected JSONArray completeChannelIDs(JSONArray channel_id_list){
        // checking inputs
        ProfileModel accInfo = BackendProxy.getInstance().accountInfo;

        // create default list if the input is empty
        if(channel_id_list == null){
            // A null input is treated as empty. Padding happens only when accountInfo is set, so
            // with no account the input comes back as it is, possibly empty.
            channel_id_list = new JSONArray();
        }

        // check if we have enough item in the list
        if (channel_id_list.length() < 2 && accInfo != null){
            // complete pref list
            JSONArray completeList = new JSONArray();

            // adding exist items
            for (int i = 0; i < channel_id_list.length(); i++){
                // Input ids keep their order ahead of the added ones. Example: ["a"] asks for 1
                // more id other than "a" and returns ["a", "b"]. The result can still hold fewer
                // than 2 ids if every source runs out.
                completeList.put( channel_id_list.optString(i));
            }

            // adding missed items
            int complateCount = 2 - channel_id_list.length();

            // get complete items
            JSONArray completeArray = getNextLastViewedChannelID(channel_id_list,complateCount);

            // add the new result list
            if (completeArray != null && completeArray.length() > 0){
                for (int i = 0 , count = completeArray.length(); i < count; i++){
                    completeList.put( completeArray.optString(i));
                }
            }

            // assign the return value
            channel_id_list = completeList;
        }

        // A list that already holds 2 or more ids is returned as the same instance, unchanged.
        return channel_id_list;
    }

    // copy items
    protected JSONArray copyPrograms(JSONArray programs, JSONArray source, int count, String id){
        // checking for program list
        if (programs == null){
            // Appends count entries: source items by index, then fake programs for id once the
            // source runs out. Example: a source of length 1 with count 3 gives source[0], fake,
            // fake. Slots that are not objects are skipped, so fewer than count may be added. A
            // count of zero or less adds nothing.
            programs = new JSONArray();
        }

        // getting the number of program in the current list
        int itemsLength = source != null ? source.length() : 0 ;

        // copy programs
        for (int i = 0; i < count; i++){
            JSONObject program = null;

            if (i < itemsLength && source != null){
                program = source.optJSONObject(i);
            } else {
                //create fake program and add it.
                program = PlayBillLoader.createFakeProgram(null, id);
            }

            // adding program
            if (program != null){
                programs.put(program);
            }
        }

        // return
        return programs;
    }

    /**
     * Turns per-channel lists into rows: row i holds the i-th program under key for every channel,
     * or a fake program where that channel has fewer. Example: A.pre=[a0,a1], B.pre=[b0], count 2
     * gives [[a0,b0],[a1,fakeB]]. Column order follows the JSONObject key iteration, not request
     * order. programs must not be null.
     */
    protected JSONArray getProgramsWithKey(JSONObject programs, int count, String key){

        // build result
        JSONArray result = new JSONArray();

        // build arrays
        for (int i = 0 ; i < count; i++){
            // create array
            JSONArray item  = new JSONArray();

            // add programs to the channels
            Iterator iterator = programs.keys();

            while(iterator.hasNext()) {
                //getting key
                String channel = (String)iterator.next();

                // get programs
                JSONObject channelItem = programs.optJSONObject(channel);

                // checking for programs
                JSONArray dataSource = channelItem != null ? channelItem.optJSONArray(key) : null;

                // check if we need to create fake or use original program
                Object program = dataSource != null && dataSource.length() > i ?
                                 dataSource.optJSONObject(i) :
                                 PlayBillLoader.createFakeProgram(null, channel);

                // create program
                item.put(program);
            }

            // add the item
            result.put(item);
        }

        return result;
    }

    /**
     * Load data from service and response data
     * to all delegates.
     */
    @Override
    public void loadContent() {
        // getting account info  to get last viewed channels
        ProfileModel accInfo = BackendProxy.getInstance().accountInfo;

        // validate if the current data are safe
        if (mDataResponse != null && mDataResponse.length() > 0){

            // setting flag
            boolean shouldLoadUpdates = false;

            // last viewed channels
            JSONObject lastViewedMap = new JSONObject();

            // Cached data is reused unless a current program is no longer on air, or at least two
            // last-viewed ids are known and a current program's channel is not among them.
            if (accInfo != null){
                // getting last viewed list
                JSONArray lastViewedList = accInfo.getLastViewedList();

                // first check last viewed list (a kind of pre-load step)
                if (lastViewedList != null && lastViewedList.length() > 0){
                    // the maximum number of channels read is 2
                    for (int idx = 0; idx < lastViewedList.length(); idx++){
                        JSONObject lastViewedObj = lastViewedList.optJSONObject(idx);
                        // In this check, entries without both "type" and "id" are ignored, the
                        // type match is case-sensitive, and catchup entries are not counted.
                        // Unknown channels are kept; only known but unavailable ones are dropped.
                        if (lastViewedObj != null && lastViewedObj.has("type") && lastViewedObj.has("id")){
                            String itemType = lastViewedObj.optString("type");
                            String itemId   = lastViewedObj.optString("id");

                            // checking if supported to be included in the mini-guide
                            if ( itemType.equals("TV") || itemType.equals("CHANNEL") ||
                                (itemType.equals("VIDEO_CHANNEL") )){
                                // skip channels that are known but not available
                                if (BackendProxy.getInstance().channelService.getChannel(itemId) == null ||
                                    BackendProxy.getInstance().channelService.isChannelAvailable(itemId)) {
                                    // adding item
                                    JsonUtils.putString(lastViewedMap, itemId, itemId);
                                }
                            }
                        }

                        // limit only two items
                        if (lastViewedMap.length() == 2){
                            // Duplicate ids do not raise the count because the map is keyed by id.
                            break;
                        }
                    }
                }
            }

            // checking there is any current programs. then checking the program id
            // in the list of last viewed id, and checking if there is now on air program.
            JSONArray currentRows = mDataResponse.optJSONArray("current");
            JSONArray currentPrograms = currentRows != null ? currentRows.optJSONArray(0) : null;
            if (currentPrograms != null && currentPrograms.length() > 0){

                // create helpers
                int count = currentPrograms.length();
                ContentModel program = new ContentModel();

                // checking if we have match programs
                for (int i = 0; i < count; i++){
                    program.content = currentPrograms.optJSONObject(i);

                    // get channel id
                    String channelID = program.getChannelId();

                    // check last viewed list (load if not found)
                    if ((lastViewedMap.length() >= 2 && !lastViewedMap.has(channelID)) || !program.isNowOnAir()){
                        // One mismatch is enough to reload the whole guide.
                        shouldLoadUpdates = true;
                        break;
                    }
                }
            }

            // update if the current data is safe
            if (!shouldLoadUpdates){

                //report mini loader ready!
                if (delegate != null){
                    // Cache still valid: the delegate is notified and no request is made.
                    delegate.onPrimaryAction();
                }

                // we don't need to load update
                return ;
            }
        }

        // checking if it loading , or canceling current load.
        if (mIsLoading){
            // A load is already running. mIsLoading is cleared only by the loadPlayBills
            // callbacks.
            return;
        }

        // start loading
        mIsLoading = true;

        // cancel
        if (delegate != null){
            // The delegate hears onCancel before the new load starts.
            delegate.onCancel();
        }

        JSONArray selectedIdList = new JSONArray();
        JSONObject channelTypeMap = new JSONObject();

        // Up to two ids are chosen from last viewed. Here catchup items, matched without case, are
        // allowed. Their id is a program id, so they skip the channel lookup and are always kept.
        if (accInfo != null){
            // getting last viewed list
            JSONArray lastViewedList = accInfo.getLastViewedList();

            if (lastViewedList != null && lastViewedList.length() > 0){
                // adding channels
                for (int idx = 0; idx < lastViewedList.length(); idx++){
                    JSONObject lastViewedObj = lastViewedList.optJSONObject(idx);
                    if (lastViewedObj != null && lastViewedObj.has("type") && lastViewedObj.has("id")){
                        String itemType = lastViewedObj.optString("type");
                        String itemId   = lastViewedObj.optString("id");

                        // checking if supported to be included in the mini-guide
                        if ( itemType.equalsIgnoreCase("catchup") || itemType.equals("TV") || itemType.equals("CHANNEL") ||
                                (itemType.equals("VIDEO_CHANNEL") )){

                            // skip channels that are known but not available
                            if ((itemType.equalsIgnoreCase("catchup") ? null : BackendProxy.getInstance().channelService.getChannel(itemId)) == null ||
                                    BackendProxy.getInstance().channelService.isChannelAvailable(itemId)) {
                                // adding item
                                JsonUtils.addString(selectedIdList, itemId);
                                // The type is recorded so that catchup ids can be separated out
                                // below.
                                JsonUtils.putString(channelTypeMap, itemId, itemType);
                            }

                        }
                    }

                    // limit only two items
                    if (selectedIdList.length() == 2){
                        break;
                    }
                }

            }
        }

        //If id list is empty we must add favorite channel
        if (selectedIdList.length() == 0){
            // The fallbacks run only when last viewed gave nothing. A single id is not topped up
            // here; completeChannelIDs pads it to two later.
            selectedIdList = new JSONArray();
            JSONArray favoritesVideoItems = BackendProxy.getInstance().favoritesService.getChannelsByType("VIDEO_CHANNEL");
            if (favoritesVideoItems != null && favoritesVideoItems.length() > 0){
                int count =  favoritesVideoItems.length();

                for(int i = 0; i < count; i++){
                    JSONObject item = favoritesVideoItems.optJSONObject(i);

                    if (item != null){
                        // check if the content is valid (the channel is available or not)
                        String channelId =  item.optString("id");
                        if (BackendProxy.getInstance().channelService.isChannelAvailable(channelId)) {
                            // adding item
                            JsonUtils.addString(selectedIdList, channelId);
                            // Fallback ids are tagged "channel", so they are never sent as catchup
                            // requests.
                            JsonUtils.putString(channelTypeMap, channelId, "channel");
                        }
                    }

                    if (selectedIdList.length() == 2){
                        break;
                    }
                }

            }
        }

        // if list is empty , we will add from active channels
        if (selectedIdList.length() == 0){
            // The final fallback takes the first two items of the channel list without an
            // availability check.
            JSONArray activeItems = BackendProxy.getInstance().channelService.visibleChannels;

            // reste the new selected list
            selectedIdList = new JSONArray();

            if (activeItems != null && activeItems.length() > 0){
                // adding channels
                for (int i = 0, count = activeItems.length(); i < count; i++){
                    JSONObject item = activeItems.optJSONObject(i);

                    if (item != null){
                        // adding item
                        String channelId = item.optString("id");
                        JsonUtils.addString(selectedIdList, channelId);
                        JsonUtils.putString(channelTypeMap,channelId, "channel");
                    }

                    // limit only two items
                    if (selectedIdList.length() == 2){
                        break;
                    }
                }
            }
        }

        // creating a new array to hold only the catchup id
        // to load urls for them
        JSONArray catchupIdList 			= new JSONArray();
        // Holds every selected id. The callback uses it to drop a catchup program whose channel
        // was already chosen directly.
        final List<String> finalChannelIds  = new ArrayList<String>();
        if (selectedIdList.length() > 0){
            for (int i = 0, count = selectedIdList.length(); i < count; i++){
                String catchupID = selectedIdList.optString(i);
                finalChannelIds.add(catchupID);

                // Only ids tagged catchup become PROGRAM requests for loadUrls.
                if (channelTypeMap.optString(catchupID).equalsIgnoreCase("catchup")){
                    JSONObject itemObj = new JSONObject();
                    JsonUtils.putString(itemObj, "id"	  , catchupID);
                    JsonUtils.putString(itemObj, "type"	  , "PROGRAM");
                    catchupIdList.put(itemObj);
                }
            }
        }


        // start date
        Date now = new Date();
        // The playbill window is built from today's date, from the start of the day to 23:59.
        final Date startDate 	= DateUtils.withTime(now, 0, 0, 0);
        final Date endDate 		= DateUtils.withTime(now, 23, 59, 00);

        // cancel current loading
        if (urlLoader != null){
            // A pending url request from an earlier call is cancelled so that its callback cannot
            // rebuild the list.
            urlLoader.cancel();
            urlLoader = null;
        }


        //checking if we have any catchup program in the list
        if (catchupIdList.length() > 0){
            // Captured for the callback and keeps the selection order.
            final JSONArray requestedIds = selectedIdList;
            urlLoader = BackendProxy.getInstance().contentService.loadUrls(catchupIdList, new JsonArrayCallback() {
                @Override
                public void onResult(JSONArray data) {
                    // reset loader
                    urlLoader = null;

                    // getting the program list by searching by it
                    JSONArray channelIDs 		= new JSONArray();
                    ContentModel program 	    = new ContentModel();
                    JSONObject catchupMap       = new JSONObject();
                    JSONObject addedIdMap       = new JSONObject();


                    // catchupMap maps program id to channel id, taken from the returned url data.
                    if (data != null && data.length() > 0){
                        // search for content
                        int count = data.length();
                        for (int i = 0; i < count; i++){
                            // getting url id from id
                            program.content = data.optJSONObject(i);
                            String urlChannelId = program.getChannelId();

                            // adding to catchup map
                            JsonUtils.putString(catchupMap, program.getId(), urlChannelId);
                        }
                    }


                    if (requestedIds != null && requestedIds.length() > 0){
                        // search for matching id
                        int count = requestedIds.length();
                        for (int i = 0; i < count; i++){
                            String refId = requestedIds.optString(i);

                            // A catchup id found in the url data is replaced by its channel. That
                            // channel is skipped if it is already selected directly, already
                            // added, or unavailable.
                            if (!catchupMap.optString(refId).isEmpty()){
                                // getting channel id
                                refId =  catchupMap.optString(refId);

                                // checking list already selected
                                if (finalChannelIds.contains(refId)){
                                    continue;
                                }

                                // check if selected (prevent duplication)
                                if (addedIdMap.has(refId)){
                                    continue;
                                }

                                // check if channel active
                                if (!BackendProxy.getInstance().channelService.isChannelAvailable(refId)){
                                    continue;
                                }
                            } else {
                                // checking for eall availability
                                if (BackendProxy.getInstance().channelService.getChannel(refId) == null){
                                    continue;
                                }

                                // check if selected (prevent duplication)
                                if (addedIdMap.has(refId)){
                                    continue;
                                }

                                // check if channel active
                                if (!BackendProxy.getInstance().channelService.isChannelAvailable(refId)){
                                    continue;
                                }
                            }

                            // adding again
                            channelIDs.put(refId);
                            // addedIdMap stops the same channel from being requested twice.
                            JsonUtils.putString(addedIdMap, refId, "");
                        }
                    }

                    // complate map
                    JSONArray finalChannels = completeChannelIDs(channelIDs);

                    // create real-loading
                    BackendProxy.getInstance().playBillLoader.loadPlayBills(finalChannels, startDate, endDate, 2, -1, 1, null,
                            new SuccessFailureCallback() {
                                // Both outcomes clear mIsLoading so that the next loadContent can
                                // run. On failure, mDataResponse stays as it was and the delegate
                                // is not notified.
                                @Override
                                public void onFailure() {
                                    mIsLoading = false;
                                }

                                @Override
                                public void onSuccess(JSONArray data, JSONObject extra) {
                                    mIsLoading = false;
                                    // reportPrograms replaces mDataResponse with the new rows.
                                    reportPrograms(data);
                                }
                            }, null);
                }
            });
        } else {
            // complate map
            JSONArray finalChannels = completeChannelIDs(selectedIdList);

            // create real-loading
            BackendProxy.getInstance().playBillLoader.loadPlayBills(finalChannels, startDate, endDate, 2, -1, 1, null,
                    new SuccessFailureCallback() {
                        @Override
                        public void onFailure() {
                            mIsLoading = false;
                        }

                        @Override
                        public void onSuccess(JSONArray data, JSONObject extra) {
                            mIsLoading = false;
                            reportPrograms(data);
                        }
                    }, null);
        }
    }

    /**
     * Parse to keep only required data
     */
    protected void reportPrograms(JSONArray programs){
        // helper
        ContentModel program   = new ContentModel();

        // reset data response
        mDataResponse = new JSONObject();

        // other channels
        JSONArray otherChannels = new JSONArray();

        // channels
        JSONObject channels = new JSONObject();

        // Expects one array per channel. Entries that are missing, not arrays or empty are
        // skipped. Programs that are not expired, on air or upcoming are dropped.
        if (programs != null && programs.length() > 0){

            int count = programs.length();
            int maxChannelLength = -1;

            for (int i = 0 ; i < count ; i++){
                JSONArray temp = programs.optJSONArray(i);
                JSONArray res = new JSONArray();

                if (temp != null && temp.length() > 0){
                    int channelLength = temp.length();

                    // max length
                    maxChannelLength = Math.max(maxChannelLength, channelLength);

                    // put programs
                    JSONObject channelMap = new JSONObject();
                    JSONArray pre = new JSONArray();
                    JSONArray current = new JSONArray();
                    JSONArray next = new JSONArray();
                    String key = null;

                    for (int x = 0; x < channelLength; x++){
                        JSONObject programObj = temp.optJSONObject(x);
                        program.content = programObj;

                        // get key
                        if (key == null){
                            // The channel key comes from the first program in each array. Two
                            // arrays with the same channel id leave only the later one in
                            // channels.
                            key = program.getChannelId();
                        }

                        if (program.isExpired()){
                            pre.put(programObj);
                        } else if (program.isNowOnAir()){
                            current.put(programObj);
                        } else if (program.isUpcoming()){
                            // On tablets, upcoming programs fill "current" until it holds 4.
                            // Example: 1 on air and 5 upcoming give current=4 and next=2.
                            if (App.instance.isTablet() && current.length() < 4)
                                current.put(programObj);
                            else
                                next.put(programObj);
                        }
                    }

                    // adding safely
                    JsonUtils.putArray(channelMap, "current", current);
                    JsonUtils.putArray( channelMap, "pre", pre);
                    JsonUtils.putArray( channelMap, "next", next);

                    // adding to all programs
                    otherChannels.put(channelMap);

                    // adding
                    JsonUtils.putObject(channels, key, channelMap);
                }
            }
        }

        // get other channles
        Iterator iterator = channels.keys();

        // reset response to start to create regular construction
        mDataResponse = new JSONObject();

        // find the maximum value of each type of programs
        int currentMax  = 0;
        // Each maximum sets the row count for its key, and shorter channels are padded with fakes.
        // Example: A has 1 current and B has 3, so there are 3 rows and A gets 2 fakes. With no
        // channels, all three lists are empty.
        int nextMax     = 0;
        int preMax      = 0;

        while(iterator.hasNext()) {
            //getting key
            String key = (String)iterator.next();
            JSONObject itemObj = channels.optJSONObject(key);

            // getting item
            JSONArray pre = itemObj.optJSONArray("pre");
            JSONArray current = itemObj.optJSONArray("current");
            JSONArray next = itemObj.optJSONArray("next");

            // initalize safely
            if (pre == null){
                pre = new JSONArray();
            }

            // max pre
            preMax = Math.max(preMax, pre.length());

            // initalize safely
            if (current == null){
                current = new JSONArray();
            }

            // max current
            currentMax = Math.max(currentMax, current.length());

            // initalize safely
            if (next == null){
                next = new JSONArray();
            }

            // max next
            nextMax = Math.max(nextMax, next.length());
        }


        // start building request
        JSONArray preList     = getProgramsWithKey(channels, preMax    , "pre"     );
        JSONArray currentList = getProgramsWithKey(channels, currentMax, "current" );
        JSONArray nextList    = getProgramsWithKey(channels, nextMax   , "next"  );

        // The row list is stored under "current", the key that loadContent and shouldUpdate read
        // back.
        JsonUtils.putArray(mDataResponse, "preList", preList);
        JsonUtils.putArray(mDataResponse, "current", currentList);
        JsonUtils.putArray(mDataResponse, "nextList", nextList);

        // report with mini loading
        if (delegate != null){
            // The delegate is notified even when no programs were parsed.
            delegate.onPrimaryAction();
        }

    }


    /**
     * get value to return if we know that the current data is not safe, and we need
     * to update
     */
    @Override
    public boolean shouldUpdate() {
        // checking data response
        boolean isTemper = false;

        if (mDataResponse == null){
            // With no data, an update is always needed, and the delegate is not notified.
            return true;
        }

        // last viewed channels
        JSONObject lastViewedMap = new JSONObject();

        // getting account info
        ProfileModel accInfo = BackendProxy.getInstance().accountInfo;

        if (accInfo != null){
            // getting last viewed list
            JSONArray lastViewedList = accInfo.getLastViewedList();

            // first check last viewed list (a kind of pre-load step)
            if (lastViewedList != null && lastViewedList.length() > 0){
                // the maximum number of channels read is 2
                for (int idx = 0; idx < lastViewedList.length(); idx++){

                    JSONObject lastViewedObj = lastViewedList.optJSONObject(idx);
                    // Unlike the check in loadContent, availability is not checked here, so the
                    // two checks can disagree.
                    if (lastViewedObj != null && lastViewedObj.has("type") && lastViewedObj.has("id")){
                        String itemType = lastViewedObj.optString("type");
                        String itemId   = lastViewedObj.optString("id");

                        // checking if supported to be included in the mini-guide
                        if ((itemType.equals("TV") || itemType.equals("CHANNEL") ||
                                (itemType.equals("VIDEO_CHANNEL") ))){
                            // adding item
                            JsonUtils.putString(lastViewedMap, itemId, itemId);
                        }
                    }

                    // limit only two items
                    if (lastViewedMap.length() == 2){
                        break;
                    }
                }
            }
        }


        // checking there is any current programs. then checking the program id
        // in the list of last viewed id, and checking if there is now on air program.
        JSONArray currentRows = mDataResponse.optJSONArray("current");
        JSONArray currentPrograms = currentRows != null ? currentRows.optJSONArray(0) : null;
        if (currentPrograms != null && currentPrograms.length() > 0){

            // create helpers
            int count = currentPrograms.length();
            ContentModel program = new ContentModel();

            // checking if we have match programs
            for (int i = 0; i < count; i++){
                program.content = currentPrograms.optJSONObject(i);

                // get channel id
                String channelID = program.getChannelId();

                // check last viewed list (load if not found)
                if ((lastViewedMap.length() >= 2 && !lastViewedMap.has(channelID)) || !program.isNowOnAir()){
                    // Returns true when a reload is needed, using the same rule as loadContent.
                    isTemper = true;
                    break;
                }
            }
        }

        // When no update is needed, calling this also fires delegate.onPrimaryAction as a side
        // effect.
        if (!isTemper){
            if (delegate != null){
                delegate.onPrimaryAction();
            }
        }

        // return temper value
        return isTemper;
    }
}

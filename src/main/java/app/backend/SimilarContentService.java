/*
 * Finds listings related to a detail view: other airings of a programme, a VOD's season list, and
 * one channel's details. Other airings come from /PlayBillList for the programme's lifetimeId. The
 * time window starts 15 seconds after the later of now and the programme's end, and lasts two
 * days. Only airings on channels the channel service knows are returned, each tagged isOtherAiring
 * 1. Season lists are read from two content-service caches before any request is made. Channel
 * details are fetched through contentService.fetchDetails with a one-item list.
 */
package app.backend;

import ae.quavivik.elifeon.model.ContentModel;

import app.callbacks.JsonArrayCallback;

import app.util.Logger;

import app.util2.DateUtils;

import app.api.ApiClient;
import app.api.LoaderFactory;

import util.JsonUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimilarContentService
{
    public ApiClient getOtherAirings(String vodId, final JSONObject program, final JsonArrayCallback callback){
        // A null program returns null without calling the callback.
        if(null == program) return null;

        try{
            // The program must carry "endtime" and "lifetimeId". If either is missing, getString
            // throws, null is returned and the callback is never called.
            Date dateEnd = DateUtils.parseCompact(program.getString("endtime"));
            Date now       = new Date();
            // The window starts after whichever is later. A programme that ended at 10:00, checked
            // at 10:30, gives 10:30:15 to 10:30:15 two days later. A programme ending at 11:00,
            // checked at 10:30, gives 11:00:15 to 11:00:15 two days later.
            Date dateFrom  = (dateEnd.before(now)) ? now : dateEnd;
            Date dateBegin = DateUtils.addSeconds(dateFrom, 15);
            Date dateTo    = DateUtils.addDays(dateBegin, 2);

            String dateBeginStr= DateUtils.formatCompact(dateBegin);
            String dateEndStr= DateUtils.formatCompact(dateTo);

            program.optString("subName").isEmpty();
            String lifetimeId = program.getString("lifetimeId");

            JSONArray filterList = new JSONArray();
            JSONObject filterItem = new JSONObject();
            filterItem.put("key", "LifetimeId");
            filterItem.put("value", lifetimeId);
            JsonUtils.addToArray(filterList, filterItem);

            JSONObject timeQuery = new JSONObject();
            timeQuery.put("type", 0);
            // Asks for at most 8 airings, from the first page.
            timeQuery.put("count", 8);
            timeQuery.put("offset", 0);
            timeQuery.put("begintime", dateBeginStr);
            timeQuery.put("endtime", dateEndStr);
            timeQuery.put("filterlist", filterList);
            Logger.debug("DEBUG","SimilarManager:getOtherAirings:dateBeginStr :"+ dateBeginStr );
            Logger.debug("DEBUG","SimilarManager:getOtherAirings:dateEndStr :"+ dateEndStr );

            String servicePath  = "/PlayBillList";
            String url          = BackendProxy.buildServiceUrl(servicePath);
            ApiClient client =  LoaderFactory.createWithJson(url, timeQuery, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String result) {
                    JSONObject data = JsonUtils.parse(result);
                    if (data == null)
                    {
                        if (callback != null)
                            callback.onResult(null);
                        return;
                    }

                    if (callback != null)
                    {
                        // A missing "playbilllist" gives the callback null. A present key whose
                        // array cannot be read gives an empty list.
                        if (data.has("playbilllist"))
                        {
                            JSONArray list = new JSONArray();
                            JSONArray pb = JsonUtils.getArray(data, "playbilllist");
                            if(null != pb) {
                                Logger.debug("DEBUG","SimilarManager:getOtherAirings" + list.length() );
                                // One ContentModel is reused, with its content swapped for each
                                // airing, to read channel ids.
                                ContentModel item = new ContentModel();
                                for (int k = 0; k < pb.length(); k++) {
                                    JSONObject jsonObject = JsonUtils.getObject(pb, k);
                                    item.content = jsonObject;
                                    String channelId = item.getChannelId();

                                    if ( channelId !=  null &&BackendProxy.getInstance().channelService.getChannelById(channelId) != null)
                                    {
                                        // The flag is written into the response's own object, so
                                        // the returned list holds those same, now changed,
                                        // objects.
                                        JsonUtils.putInt(jsonObject, "isOtherAiring", 1);
                                        list.put(jsonObject);
                                    }
                                }
                            }
                            callback.onResult(list);
                        }
                        else
                            callback.onResult(null);
                    }
                }
            });
            return client;
        } catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Cache hits call the callback synchronously and return null. A null return therefore does not
     * by itself mean the lookup failed.
     */
    public ApiClient getSeasonList(String vodId, final JsonArrayCallback callback){
        JSONArray result = BackendProxy.getInstance().contentService.getCachedSeasons(vodId);
        if (result != null && result.length() > 0)
        {
            if(callback != null)
                callback.onResult(result);
            return null;
        }

        // The fallback cache is consulted only when the first cache returns nothing or an empty
        // array.
        result = BackendProxy.getInstance().contentService.getCachedSeasonsFallback(vodId);
        if (result != null && result.length() > 0)
        {
            if(callback != null)
                callback.onResult(result);
            return null;
        }

        JSONObject params = new JSONObject();
        try{
            params.put("count", -1);
            params.put("offset", 0);
            params.put("vodid", vodId);
            ApiClient client =  LoaderFactory.createWithJson(BackendProxy.buildServiceUrl("/SitcomList"), params, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        JSONObject data = JsonUtils.parse(result);
                        if (data == null)
                        {
                            if (callback != null)
                                callback.onResult(null);
                            return;
                        }

                        if (callback != null)
                        {
                            // A missing "vodlist" gives the callback null. A present one is passed
                            // on as read, which may also be null.
                            if (data.has("vodlist"))
                            {
                                JSONArray pb = JsonUtils.getArray(data, "vodlist");
                                Logger.debug("DEBUG","SimilarManager:getSeasonListWithVodId" + (pb == null ? 0 : pb.length()) );
                                callback.onResult(pb);
                            }
                            else
                                callback.onResult(null);
                        }
                    }
                });
            return client;
        } catch (JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches the details of one channel.
     */
    public ApiClient fetchChannel(String channelId, JsonArrayCallback callback) {
        // Builds a one-element list of an id plus type VIDEO_CHANNEL, so that the multi-item
        // fetchDetails call can serve a single channel. The callback gets whatever array
        // fetchDetails delivers.
        JSONArray contents = new JSONArray();
        JSONObject channel = new JSONObject();
        JsonUtils.putString(channel, "id", channelId);
        JsonUtils.putString(channel, "type", "VIDEO_CHANNEL");
        contents.put(channel);
        return BackendProxy.getInstance().contentService.fetchDetails(contents, callback);
    }
}

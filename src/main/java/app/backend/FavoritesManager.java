/*
 * Holds the current profile's favorites in memory and mirrors additions and removals to
 * /FavoriteManagement. loadFavorites fetches the list from /GetFavorite and passes it to
 * setFavorites. setFavorites has contentService resolve the entries and then rebuilds favoriteMap
 * (id to content) and favoriteList (display order) together. add changes memory only after the
 * server accepts, while remove changes memory before its request is sent. Each mutation sets the
 * public changed flag, which this class only ever sets to true.
 */
package app.backend;

import ae.quavivik.elifeon.model.ContentModel;

import app.api.ApiClient;
import app.api.LoaderFactory;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.util.Logger;
import util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesManager {
    /**
     * favoriteMap and favoriteList are replaced together by setFavorites and cleared together by
     * clear. Lookups use the map, while ordering and type filters use the list.
     */
    public HashMap<String,JSONObject>favoriteMap;
    public ArrayList<JSONObject>favoriteList;
    public boolean changed;

    /**
     * The last raw array given to setFavorites, kept so that reload can resolve it again.
     */
    private JSONArray cachedFavorites;

    /**
     * The request is sent only for content that has an "id" and is not already a favorite. Memory
     * changes only when the reply has retcode 0, and the item then goes to the front of the list.
     * The callback gets the parsed reply unless there was no reply at all.
     */
    public void add(final JSONObject content,final String type,final JsonObjectCallback callback ) {
        String _url = BackendProxy.getInstance().getServiceUrl("/FavoriteManagement");
        if (content==null) return;

        try {
            if (!content.has("id")) return;
            if (contains(content.getString("id"))){
                // already in favorites
                return;
            }

            final String id = content.getString("id");
            JSONObject input = new JSONObject();
            input.put("action","ADD");
            input.put("contentid",id);
            input.put("contenttype",type);
            if (BackendProxy.isEdsMode()) {
                input.put("autoCover", 1);
            }
            LoaderFactory.createWithJson(_url, input, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String result) {
                    if (result == null) return;
                    JSONObject jo = JsonUtils.parseObject(result);
                    if (jo != null && jo.has("retcode") && jo.optInt("retcode") == 0) {
                        if (favoriteMap == null) {favoriteMap = new HashMap<>(); }
                        if (favoriteList == null) {favoriteList = new ArrayList<>(); }
                        favoriteMap.put(id, content);
                        favoriteList.add(0, content);
                        changed = true;
                    }
                    if (callback != null) { callback.onResult(jo); }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the item from the map and the list before the request is sent; an id that is not a
     * favorite returns without a request. For a channel, channelService is also given its channel
     * id.
     */
    public void remove(JSONObject content,final String type, final JsonObjectCallback callback) {
        BackendProxy proxy = BackendProxy.getInstance();
        String _url = proxy.getServiceUrl("/FavoriteManagement");
        try {
            final String id = content.getString("id");
            if (!contains(id)) return;
            JSONObject oldObject = favoriteMap.get(id);
            favoriteMap.remove(id);
            favoriteList.remove(oldObject);

            ContentModel cm = new ContentModel();
            cm.content = content;
            if ( cm.isChannel() ) {
                proxy.channelService.updateFavoriteChannel(cm.getChannelId());
            }


            JSONObject input = new JSONObject();
            input.put("action","DELETE");
            input.put("contentid",id);
            input.put("contenttype",type);
            changed = true;
            LoaderFactory.createWithJson(_url, input, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String result) {
                    // No reply means no callback; otherwise the parsed reply, possibly null, is
                    // passed on.
                    if (result == null) return;
                    JSONObject jo = JsonUtils.parseObject(result);
                    if (callback != null) { callback.onResult(jo); }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * A reply whose "retcode" is present and not 0 is ignored. Any other reply is read for
     * "favoritelist".
     */
    public void loadFavorites() {
        String _url = BackendProxy.getInstance().getServiceUrl("/GetFavorite");
        JSONObject input = new JSONObject();
        LoaderFactory.createWithJson(_url, input, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result)  {

                Logger.debug("DEBUG", "FavoritesManager:getAllFavorites:" + result);
                if (result == null) return;
                JSONObject jo = JsonUtils.parseObject(result);
                if ( jo == null || (jo.has("retcode") && jo.optInt("retcode") != 0)) return;
                // A null array here is ignored by setFavorites, which keeps the current favorites.
                JSONArray ja = JsonUtils.getJsonArray(jo,"favoritelist");
                setFavorites(ja);
            }
        });
    }

    /**
     * Returns a new JSONArray holding the same objects in list order, or an empty array when there
     * are no favorites.
     */
    public JSONArray  toJsonArray() {
        JSONArray list = new JSONArray();
        if (favoriteList == null || favoriteList.size()==0) return list;

        for (int i = 0; i < favoriteList.size(); i++) {
            JSONObject favoriteItem = favoriteList.get(i);
            list.put(favoriteItem);
        }

        return list;
    }

    /**
     * Keeps list order and matches "type" exactly. It returns an empty array when nothing matches
     * or nothing is loaded.
     */
    public JSONArray getByType(String _type) {
        JSONArray ja = new JSONArray();
        if ( favoriteList != null) {
            for (int i=0 ; i < favoriteList.size(); i++) {
                try {
                    JSONObject jo = favoriteList.get(i);
                    if ( jo.has("type") && jo.getString("type").equals(_type) ) {
                        ja.put(jo);
                    }
                }
                catch (  JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return ja;
    }



    public boolean hasItems() {
        return (favoriteList!=null && favoriteList.size()>0);
    }

    public boolean contains(String id) {
        if (favoriteMap != null) {
            return favoriteMap.containsKey(id);
        }
        return false;
    }

    /**
     * Null input is ignored. An empty array clears both collections at once. A non-empty one is
     * resolved asynchronously, and the previous favorites stay readable until the resolved array
     * arrives.
     */
    public void setFavorites(final JSONArray array) {
        if (array == null) return;
        cachedFavorites = array;

        BackendProxy proxy= BackendProxy.getInstance();
        if (array.length() > 0) {

            proxy.contentService.resolveContents(array, new JsonArrayCallback() {
                @Override
                public void onResult(JSONArray array) {
                    if (array != null) try {
                        int l = array.length();
                        favoriteList = new ArrayList<>();
                        favoriteMap = new HashMap<>();
                        for (int i = 0; i < l; i++) {
                            JSONObject favorite = array.getJSONObject(i);
                            if (!favoriteMap.containsKey(favorite.getString("id"))) { // ignore duplicates
                                favoriteMap.put(favorite.getString("id"), favorite);
                                favoriteList.add(favorite);
                            }
                        }
                        // The home may have been built while these loaded; its favourites row
                        // follows them.
                        EventBus.publishWithData("UPDATE_SECTION", "HomeFavoritesService");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
        else{
            favoriteList = new ArrayList<>();
            favoriteMap = new HashMap<>();

        }

    }

    /**
     * Resolves the cached array again. After clear it is null, so nothing happens.
     */
    public void reload() {
        setFavorites(cachedFavorites);
    }


    /**
     * Replaces the stored object for an id that is already a favorite and keeps its list position;
     * ids that are not favorites are ignored. An object without "id" yields an empty string from
     * optString, which is then looked up like any other id.
     */
    public void update(JSONObject jo) {
        if (jo==null) return;
        String contentId =  jo.optString("id");
        if (contentId == null) return;
        if (favoriteMap != null && !favoriteMap.containsKey(contentId)) return;
        if (favoriteMap == null) favoriteMap = new HashMap<>();
        if (favoriteMap.containsKey(contentId)) {
            favoriteMap.put(contentId,jo);
        }
        if (favoriteList == null) return;
        for (int i= 0; i < favoriteList.size(); i++) {
            JSONObject favorite = favoriteList.get(i);
            if (!favorite.has("id")) continue;
            String id = favorite.optString("id");
            if (id == null) continue;
            if (id.equals(contentId)) {
                favoriteList.remove(favorite);
                // Removing and then inserting at i keeps the item where it was; for example, a
                // favorite at position 2 stays at 2.
                favoriteList.add(i,jo);
                changed = true;
                return;
            }
        }
    }



    /**
     * Forgets the favorites of the profile that was left.
     */
    public void clear() {
        // Null rather than empty, so contains and hasItems report nothing, and reload does nothing
        // until setFavorites runs again.
        favoriteMap = null;
        favoriteList = null;
        cachedFavorites = null;
    }

    public JSONArray getChannelsByType(String type) {
        return getByType(type);
    }

    public boolean isFavorite(String id) {
        return contains(id);
    }
}

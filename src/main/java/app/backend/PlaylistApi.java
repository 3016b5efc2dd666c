/*
 * Sends playlist requests (create, query, add and remove content) as JSON to endpoints derived
 * from the EPG base URL. Add and remove turn each ContentModel into an id and a type (CHANNEL for
 * on-air content, PROGRAM for expired content, VOD for movies) before posting. Add and remove
 * responses carrying a particular retCode publish SESSION_EXPIRED instead of calling back. Each
 * method returns the ApiClient it created, and most report null to the callback when their input
 * is empty.
 */
package app.backend;

import ae.quavivik.elifeon.model.ContentModel;
import app.api.ApiClient;
import app.api.LoaderFactory;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.util.Logger;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistApi {

    /**
     * Returns null for a null or empty path.
     */
    private String buildUrl(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }

        String url = BackendProxy.getEpgUrl();
        // "/EPG/JSON" or "/EPG" is replaced by "/VSP/V3". For example, "base/EPG/JSON" and
        // "base/EPG" both become "base/VSP/V3/QueryPlaylist".
        url = url.replace("/EPG/JSON", "/VSP/V3");
        url = url.replace("/EPG", "/VSP/V3");
        url = url + path;

        Logger.error("V6Playlist", url);
        return url;
    }

    /**
     * When the input is empty or playlistId is missing, the callback gets null and no request is
     * made.
     */
    public ApiClient addContents(final String playlistId, JSONArray contents, final JsonObjectCallback callback) {
        if(contents==null || contents.length()==0 || playlistId==null || playlistId.isEmpty()) {
            if(callback != null) {
                callback.onResult(null);
            }

            return null;
        }

        String url = buildUrl("/AddPlaylistContent");
        int len = contents.length();
        JSONArray contentArray = new JSONArray();
        // One model is reused for every item, with its content replaced on each loop.
        ContentModel cm = new ContentModel();


        for(int i=0; i<len; i++) {
            JSONObject content = new JSONObject();

            JSONObject cObj = contents.optJSONObject(i);
            cm.content = cObj;
            	
            String id = cm.getContentIdString();
            String type = null;
            
            // The channel id is used for on-air content. For a series entry the parent id is used,
            // so the whole series is added.
            if(cm.isNowOnAir()) {
            	id = cm.getChannelId();
            	type = "CHANNEL";
            } else if(cm.isExpired()) {
            	type = "PROGRAM";
            } else if(cm.getType() == ContentModel.ContentType.KMovie) {
            	type = "VOD";
            	
            	if(cm.isSeriesEntryContent()) {
                	id = cm.getParentId();
            	} 
            }
            
            JsonUtils.putString(content, "playlistID", playlistId);
            JsonUtils.putString(content, "contentID", id);
            JsonUtils.putString(content, "contentType", type);
            	
            if(!cm.isSeries()) {
            	cm.isSeriesEntryContent();
            }

            // Items that matched none of the three kinds have a null type. Only entries where all
            // three keys ended up present are sent.
            if(content.has("contentID") && content.has("contentType") && content.has("playlistID")) {
            	contentArray.put(content);
            }
        }

        JSONObject params = new JSONObject();
        JsonUtils.putArray(params, "contents", contentArray);

        ApiClient client = LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {

                JSONObject json = JsonUtils.parseObject(result);

                if (json != null && json.optJSONObject("result") != null) {
                    JSONObject resultObj = json.optJSONObject("result");

                    if (resultObj != null) {

                        // This retCode publishes SESSION_EXPIRED and returns without calling the
                        // callback. Every other response, including an unparsable one, is passed
                        // on.
                        if (resultObj.optInt("retCode") == 125023011) {
                            EventBus.publish("SESSION_EXPIRED");
                            return;
                        }
                    }

                }

                if (callback != null) {

                    callback.onResult(json);
                }
            }
        });

        return client;
    }

    /**
     * Wraps a single content object in an array and delegates to addContents, which also checks
     * playlistId.
     */
    public ApiClient addContent(final String playlistId, JSONObject content, final JsonObjectCallback callback) {
        if(content == null) {
            if(callback != null) {
                callback.onResult(null);
            }
            return null;
        }

        JSONArray array = new JSONArray();
        array.put(content);

        return addContents(playlistId, array, callback);
    }

    public ApiClient createPlaylist(String name, final JsonObjectCallback callback) {
        String url = buildUrl("/CreatePlaylist");

        JSONObject params = new JSONObject();
        JSONArray playlists = new JSONArray();
        JSONObject playlist = new JSONObject();

        JsonUtils.putString(playlist, "name", name);
        playlists.put(playlist);

        JsonUtils.putArray(params, "playlists", playlists);

        ApiClient client = LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                JSONObject json = JsonUtils.parseObject(result);

                if (callback != null) {
                    callback.onResult(json);
                }
            }
        });

        return client;
    }

    /**
     * The callback gets null when the model, its content or its id is missing. Content of an
     * unknown kind is not added to the array, so removeContents then finds it empty and also
     * reports null.
     */
    public ApiClient removeContent(String playlistId, ContentModel content, final JsonObjectCallback callback) {
        if(content == null || content.content == null || content.getId() == null) {
            if(callback != null) {
                callback.onResult(null);
            }
            return null;
        }

        JSONArray array = new JSONArray();
        
        String id = content.getContentIdString();
        String type = null;
        
        if(content.isNowOnAir()) {
        	type = "CHANNEL";
        	id = content.getChannelId();
        } else if(content.isExpired()) {
        	type = "PROGRAM";
        } else if(content.getType() == ContentModel.ContentType.KMovie) {
        	type = "VOD";
        	
        	if(content.isSeriesEntryContent()) {
        		id = content.getParentId();
        	}
        }
        
        JSONObject item = new JSONObject();
        
        if(type != null) {
        	JsonUtils.putString(item, "id", id);
        	JsonUtils.putString(item, "type", type);
        	array.put(item);
        }

        return removeContents(playlistId, array, callback);
    }
    
    public ApiClient removeContents(final String playlistId, JSONArray contents, final JsonObjectCallback callback) {
        if(contents ==null || contents.length()==0) {
            if(callback != null) {
                callback.onResult(null);
            }

            return null;
        }

        String url = buildUrl("/DeletePlaylistContent");

        // The ids and types stay index-aligned because each item adds to both arrays or to
        // neither. Items with an empty id or type are skipped.
        JSONArray contentIDs = new JSONArray();
        JSONArray contentTypes = new JSONArray();
        
        int len = contents.length();

        for(int i=0; i<len; i++) {
            JSONObject obj = contents.optJSONObject(i);

            if(obj.optString("id").isEmpty() || obj.optString("type").isEmpty()) {
                continue;
            }

            contentIDs.put(obj.optString("id"));
            contentTypes.put(obj.optString("type"));
        }

        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "playlistID", playlistId);
        JsonUtils.putArray(params, "contentTypes", contentTypes);
        JsonUtils.putArray(params, "contentIDs", contentIDs);

        ApiClient client = LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                JSONObject json = JsonUtils.parseObject(result);

                if (json != null && json.optJSONObject("result") != null) {
                    JSONObject resultObj = json.optJSONObject("result");

                    if (resultObj != null) {

                        if (resultObj.optInt("retCode") == 125023011) {
                            EventBus.publish("SESSION_EXPIRED");
                            return;
                        }
                    }
                }

                if (callback != null) {
                    callback.onResult(json);
                }
            }
        });

        return client;
    }

    public ApiClient queryPlaylists(final JsonObjectCallback callback) {
        String url = buildUrl("/QueryPlaylist");

        JSONObject params = new JSONObject();
        // Only the first page is requested: up to 50 playlists from offset 0.
        // queryPlaylistContents uses the same limits.
        JsonUtils.putInt(params, "count", 50);
        JsonUtils.putInt(params, "offset", 0);

        ApiClient client = LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                JSONObject json = JsonUtils.parseObject(result);

                if (callback != null) {
                    callback.onResult(json);
                }
            }
        });

        return client;
    }

    public ApiClient queryPlaylistContents(final String playlistId, final JsonObjectCallback callback) {
        String url = buildUrl("/QueryPlaylistContent");

        JSONObject params = new JSONObject();
        JsonUtils.putString(params, "playlistID", playlistId);
        JsonUtils.putInt(params, "count", 50);
        JsonUtils.putInt(params, "offset", 0);

        ApiClient client = LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String result) {
                JSONObject json = JsonUtils.parseObject(result);

                if (callback != null) {
                    callback.onResult(json);
                }
            }
        });

        return client;
    }
}

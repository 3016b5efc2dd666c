/*
 * Keeps the user's playlists in memory and fills each playlist with channel objects.
 * fetchPlaylists loads the list and indexes it by id, by name, and by name_id in sorted order. It
 * then chains to fetchPlaylistContents, which queries the contents of every playlist in one batch.
 * The batch responses are matched to playlists by position, and each content id is resolved to a
 * channel through the channel service. The channels of the playlist named html5_playlist become
 * the channel service's selected channels.
 */
package app.backend;

import app.api.ApiClient;
import app.api.LoaderFactory;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaylistManager {
	
	public final String html5PlaylistName;
	public final boolean cacheEnabled;

	private HashMap<String, JSONObject> playlistsById, playlistsByName;
	private TreeMap<String, JSONObject> playlistsByNameAndId;
	
	private JSONArray playlistArray;
	
	public PlaylistManager() {
		html5PlaylistName = "html5_playlist";
		cacheEnabled = false;
	}
	
	/**
	 * Requires fetchPlaylists to have filled playlistsById; otherwise, including after clear(),
	 * the callback gets null and no request is made.
	 */
	public ApiClient fetchPlaylistContents(final JsonObjectCallback callback) {
		if(playlistsById == null || playlistsById.size() == 0) {
			if(callback != null) {
				callback.onResult(null);
			}

			return null;
		}

		final JSONArray requests = new JSONArray();
		
		// One batch request is built per playlist id, in the map's key order. Index i of the
		// response is later read back against requests[i] to find its playlist id.
		for(final String id : playlistsById.keySet()) {
			JSONObject param = new JSONObject();
			JSONObject localRequest = new JSONObject();
			JsonUtils.putString(localRequest, "name", "PlayListContentQuery");
			
			JsonUtils.putString(param, "playlistId", id);
			JsonUtils.putObject(localRequest, "param", param);
			
			requests.put(localRequest);
		}
		
		ApiClient client = BackendProxy.getInstance().executeBatchJson(requests, new JsonObjectCallback() {
			@Override
			public void onResult(JSONObject json) {
				
				// All channel filling happens inside this block, with or without a callback.
				{
					
					if(json == null || !json.has("responseList")) {
						if(callback != null) callback.onResult(null);
						return;
					}
					
					JSONArray responseList = json.optJSONArray("responseList");
					
					/* IDs are correlated with requests, so it won't work if size is not equal */
					if(responseList.length() == requests.length()) {
						for(int i=0; i<responseList.length(); i++) {
							final JSONObject playlistContents = responseList.optJSONObject(i);
							
							if(playlistContents != null && playlistContents.has("msg") && playlistContents.optJSONObject("msg") != null) {
								JSONObject msg = playlistContents.optJSONObject("msg");
								
                                if (msg.has("contents") && msg.optJSONArray("contents") != null) {
                                    final JSONArray contents = msg.optJSONArray("contents");
                                    int len = contents.length();

                                    String id = requests.optJSONObject(i).optJSONObject("param").optString("playlistId");
                                    JSONObject playlist = playlistsById.get(id);

                                    // A fresh channels array is set on the playlist for each
                                    // response. Content ids with no matching channel, or items
                                    // missing id or type, are left out.
                                    JSONArray channels = new JSONArray();
                                    if (playlist != null) {
                                        JsonUtils.putArray(playlist, "channels", channels);
                                        
                                        for(int j=0; j<len; j++) {
                                        	JSONObject obj = contents.optJSONObject(j);
                                        	
                                        	if(obj == null || !obj.has("id") || !obj.has("type")) continue;

                                        	String contentId = obj.optString("id");
                                        	
                                        	JSONObject channel = BackendProxy.getInstance().channelService.getChannelById(contentId);
                                        	
                                        	if(channel != null) {
                                        		channels.put(channel);
                                        	}
                                        	 
                                        }
                                        
                                        if(playlist.optString("name").equals(html5PlaylistName)) {
                                        	BackendProxy.getInstance().channelService.setSelectedChannels(channels);
                                        }
                                    }
                                }
							}
						}	
					}
					
					// The callback gets the batch response even when the counts did not match and
					// no channels were filled.
					if(callback != null) callback.onResult(json);
				}
			}
		});
		
		return client;
	}

	public ApiClient fetchPlaylists(final JsonObjectCallback callback) {

		String url = BackendProxy.getInstance().getServiceUrl("/PlayListQuery");
		JSONObject params = new JSONObject();

		ApiClient client = LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
			@Override 
			public void onResult(String result) {

				JSONObject json = JsonUtils.parseObject(result);
				if(json == null) {
					
					if(callback != null) {
						callback.onResult(null);
					}
					return;
				}

				// Accepts the list under either "playlists" or "playlist".
				JSONArray playlists = json.optJSONArray("playlists");

				if(playlists == null) {
					playlists = json.optJSONArray("playlist");
				}

				playlistArray = playlists;

				// The maps are reused across fetches and emptied first, so only playlists from
				// this fetch stay.
				if(playlistsById == null) {
					playlistsById = new HashMap<>();
				}
				
				if(playlistsByNameAndId == null) {
					playlistsByNameAndId = new TreeMap<>();
				}
				
				if(playlistsByName == null) {
					playlistsByName = new HashMap<>();
				}
				playlistsById.clear();
				playlistsByNameAndId.clear();
				playlistsByName.clear();

		  		if(playlists != null) {
		  			int count = playlists.length();
		  			if(count > 0) {
		  				
		  				for(int i=0; i<count; i++) {
		  					JSONObject playlist = playlists.optJSONObject(i);
		  					
		  					String id = playlist.optString("playlistId");
		  					
		  					// Each playlist object gets name and value fields copied from
		  					// playlistName and playlistId for later lookups.
		  					JsonUtils.putString(playlist, "name", playlist.optString("playlistName"));
		  					JsonUtils.putString(playlist, "value", id);


		  					String key = playlist.optString("playlistName") + "_" + id;
		  					
		  					playlistsByNameAndId.put(key, playlist);
		  					playlistsById.put(playlist.optString("playlistId"), playlist);
		  					// With duplicate names, the last playlist wins in playlistsByName,
		  					// while the name_id key keeps each one separate.
		  					playlistsByName.put(playlist.optString("playlistName"), playlist);
		  				}
		  				
		  				// When there are playlists, the callback is answered by
		  				// fetchPlaylistContents instead of here.
		  				fetchPlaylistContents(callback);
		  				return;
		  			}
		  		}
		  		
		  		if(callback != null) {
		  			callback.onResult(json);
		  		}
			}
		});
		
		return client;
	}
	
	/**
	 * Only the id and name_id indexes are dropped; playlistsByName and playlistArray keep their
	 * values until the next fetch.
	 */
	public void clear() {
		playlistsByNameAndId = null;
		playlistsById = null;
	}
}

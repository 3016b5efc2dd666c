/*
 * Keeps the client-side channel lineup. loadChannels fetches the full list, and setChannels splits
 * it into visible channels, indexed by id, name and number, and channels set aside for this
 * device. The filter calls narrow the visible set by category requests and flag codes into
 * filteredChannels. rebuildAvailableChannels then drops channels the profile disables, giving
 * availableChannels, which lookups and the current-channel choice read from. setSelectedChannels
 * records a selected category, and its order and membership back the "-104" flag. All steps share
 * these mutable fields, so setChannels must run before any filtering, and filtering must run
 * before the available lists and allChannelsByNumber are filled.
 */
package app.backend;

import ae.quavivik.elifeon.model.ContentModel;

import android.util.Log;

import app.api.ApiClient;
import app.api.LoaderFactory;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import menu.ProfileModel;
import config.Theme;
import app.util.Logger;
import util.JsonUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelListManager {

	private static final String TAG = "f";

	/**
	 * Visible, device-supported channels keyed by id. For a parent-role profile, channels with a
	 * positive ratingid are left out.
	 */
	public HashMap<String, JSONObject> channelsById;
	public HashMap<String, JSONObject> channelsByName;
	/**
	 * Channels that setChannels rejects, either because the device may not play them or because
	 * they are watchlist channels, keyed by id. excludeRemovedChannels and isChannelSupported
	 * consult it.
	 */
	public HashMap<String, JSONObject> removedChannelsById;
	public HashMap<String, JSONObject> tvodChannelsById;
	/**
	 * Keyed by the channel number after any sysChanNo rewrite. A later channel with the same
	 * number replaces the earlier one.
	 */
	private TreeMap<Integer, JSONObject> channelsByNumber;
	/**
	 * Maps a channel id to its entry in the category last given to setSelectedChannels, not to the
	 * channel itself. isFavoriteChannel and the "-104" fallback depend on it.
	 */
	private HashMap<String, JSONObject> orderedChannelsById;
	/**
	 * Position of each selected channel object within that category. Lookups match the exact
	 * objects stored in channelsById.
	 */
	private HashMap<JSONObject, Integer> channelIndexes;
	/**
	 * Every device-supported, non-watchlist channel, sorted by channo once setChannels finishes.
	 */
	public JSONArray visibleChannels;
	/**
	 * The last non-empty result of flag filtering. Falls back to visibleChannels when
	 * refreshChannelList gets no result.
	 */
	public JSONArray filteredChannels;
	public JSONArray tvodChannels;
	/**
	 * Despite the name, setChannels fills this only with subscribed channels, and
	 * getSubscribedChannels returns it.
	 */
	public JSONArray previewChannels;
	/**
	 * filteredChannels minus the channels the profile marks as disabled. Rebuilt by
	 * rebuildAvailableChannels.
	 */
	private JSONArray availableChannels;
	private HashMap<String, JSONObject> channelsByKey;
	/**
	 * Same content as availableChannels, keyed by channel number.
	 */
	public TreeMap<Integer, JSONObject> availableChannelsByNumber;
	/**
	 * Every channel that passed the last flag filter or rebuild, keyed by number.
	 * isChannelAvailable reads it.
	 */
	public TreeMap<Integer, JSONObject> allChannelsByNumber;
	/**
	 * The channel whose original channo is 100, if the list has one. Otherwise getMyChannel builds
	 * a placeholder.
	 */
	private JSONObject myChannel;
	private JSONArray selectedChannels;

	/**
	 * Fetches the channel list for the current profile and hands it to setChannels before the
	 * callback sees the parsed JSON. With no profile, the callback gets null and no request is
	 * made.
	 */
	public void loadChannels(final JsonObjectCallback callback) {
		final String url;
		final ApiClient.ResultCallback resultCallback;
		JSONObject params = new JSONObject();
		final ProfileModel profile = BackendProxy.getInstance().accountInfo;
		if (profile == null) {
			if (callback != null) {
				callback.onResult(null);
			}
			return;
		}

		// A parent-role profile asks /ChannelList for one fixed category. Other profiles ask
		// /AllChannel for everything.
		if (profile.isParentRole()) {
			url = BackendProxy.buildServiceUrl("/ChannelList");
			JsonUtils.putInt(params, "domain", 0);
			JsonUtils.putString(params, "categoryid", "00000100000000090000000000001116");
			resultCallback = new ApiClient.ResultCallback() {

				@Override
				public void onResult(String result) {
					// A null response body is checked here before parsing, so the callback then
					// receives null.
					JSONObject json = result != null ? JsonUtils.parseObject(result) : null;
					if (json != null) {
						JSONArray channels = JsonUtils.getArray(json, "channellist");
						// setChannels ignores a null or empty array, so the previous lineup stays
						// in place.
						setChannels(channels);
					}
					if (callback != null) {
						callback.onResult(json);
					}
				}

			};
		} else {
			JsonUtils.putInt(params, "domain", 0);
			url = BackendProxy.buildServiceUrl("/AllChannel");
			resultCallback = new ApiClient.ResultCallback() {

				@Override
				public void onResult(String result) {
					// This path passes the raw result straight to JsonUtils.parseObject and
					// reports null when parsing yields nothing.
					final JSONObject json = JsonUtils.parseObject(result);
					if (json == null) {
						if (callback != null) {
							callback.onResult(null);
						}
						return;
					}
					final JSONArray channels = JsonUtils.getArray(json, "channellist");
					if (channels == null || channels.length() == 0) {
						Logger.debug(TAG, "No available channels!!!!");
					}
					setChannels(channels);
					if (callback != null) {
						callback.onResult(json);
					}
				}

			};
		}
		LoaderFactory.createWithJson(url, params, resultCallback);
	}

	/**
	 * Rebuilds every id, name and number index from the server array. A null or empty array
	 * returns at once and keeps the old state. The filtered, available and selected lists are not
	 * touched here, so the filter calls must run again afterwards.
	 */
	public void setChannels(JSONArray channels) {
		if (channels == null || channels.length() == 0) {
			return;
		}
		visibleChannels = new JSONArray();
		channelsById = new HashMap<String, JSONObject>();
		channelsByName = new HashMap<String, JSONObject>();
		channelsByKey = new HashMap<String, JSONObject>();
		channelsByNumber = new TreeMap<Integer, JSONObject>();
		removedChannelsById = new HashMap<String, JSONObject>();
		tvodChannels = new JSONArray();
		tvodChannelsById = new HashMap<String, JSONObject>();
		previewChannels = new JSONArray();

		try {
			final int length = channels.length();
			JSONObject item;
			// One ContentModel is reused as a view over each item in turn, so its answers always
			// refer to the current item.
			ContentModel content = new ContentModel();
			ProfileModel profile;
			for (int i = 0; i < length; i++) {
				item = channels.getJSONObject(i);
				content.content = item;
				// Records every item, including ones rejected below.
				channelsByKey.put(content.getId(), item);
				boolean isDeviceSupported = false;
				// In EDS mode, ContentModel decides device support. Otherwise the deviceGroups
				// array does: a channel with no such field is supported, and one with the field is
				// supported only when some groupName, upper-cased, contains "ANDROID". A present
				// but null or empty array therefore means unsupported.
				if(BackendProxy.isEdsMode()){
					isDeviceSupported = content.isDeviceAllowed();
				}else{
					if (item.has("deviceGroups")) {
						final JSONArray deviceGroups = item.optJSONArray("deviceGroups");
						isDeviceSupported = false;
						if (deviceGroups != null && deviceGroups.length() > 0) {
							final int groupSize = deviceGroups.length();
							JSONObject obj;
							for (int group = 0; group < groupSize; group++) {
								obj = deviceGroups.optJSONObject(group);
								if (obj != null && obj.has("groupName") && obj.optString("groupName").toUpperCase().contains("ANDROID")) {
									isDeviceSupported = true;
									break;
								}
							}
						}
					} else {
						isDeviceSupported = true;
					}
				}

				if (item.optJSONArray("geoCopyrights")!=null  ) {
					final JSONArray geoArr = item.optJSONArray("geoCopyrights");
					Log.d(TAG,"Vianeos channel="+item.optString("name")+"\n"+geoArr);
				}
				// Read before any sysChanNo rewrite, so myChannel matches on the server's original
				// channo, even for channels rejected below.
				String channelnumber = item.optString("channo");
				if (channelnumber.equals(String.valueOf(100))) {
					myChannel = item;
				}
				// visibleChannels holds this same object, so the channo rewrite below also changes
				// what the final sort sees. For example, channo "12" with sysChanNo "512" keeps
				// "12" in customChanno, sorts as 512 and is indexed under 512.
				if (isDeviceSupported && !content.isWatchlistChannel()) {
					visibleChannels.put(item);
					item.put("customChanno", channelnumber);
					if (item.has("sysChanNo")) {
						channelnumber = item.optString("sysChanNo");
						item.put("channo", channelnumber);
					}

					if (channelnumber.equals("4602")) {
						Logger.debug("", "here TODO device Group");
					}

					// Only subscribed channels are collected here, whatever their preview flags.
					if (content.isSubscribed()) {
						previewChannels.put(content.content);
					}


					if (item.optInt("previewenable") == 1 && !content.isSubscribed()) {
						Log.d("-->WB", content.getDisplayTitle());
					}

					if (content.isPreviewable()) {
						Logger.debug("-->supportWatchAndBuy Channels", content.getDisplayTitle());
					}

					if (!content.isSubscribed() && content.isPreviewable()) {
						Logger.debug("-->supportWatchAndBuy Channels", content.getDisplayTitle());
					}


					if (content.isTvodContent()) {
						Logger.debug("-->tvod Channels", content.getDisplayTitle());
					}


					if (content.isPauseLiveTv()) {
						Logger.debug("-->tstv Channels", content.getDisplayTitle());

					}

					if (content.isPreviewable()) {

						Logger.debug(content.getDisplayTitle(), "" + content.getPreviewLength());
						Logger.debug("-->Preview Channels", content.getDisplayTitle());
					}


					// The profile is read again for every item. A parent role skips the indexes
					// for any channel with a positive ratingid, but that channel has already been
					// added to visibleChannels.
					profile = BackendProxy.getInstance().accountInfo;
					final int restrictRatingId = item.optInt("ratingid");
					if (profile != null && profile.isParentRole()) {
						if (restrictRatingId > 0) {
							continue;
						}
						// A missing field falls back to an empty string or zero, so later
						// channels are still processed and visibleChannels is still sorted.
						channelsById.put(item.optString("id"), item);
						channelsByName.put(item.optString("name"), item);
						channelsByNumber.put(item.optInt("channo"), item);
						if (item.optInt("istvod") == 1) {
							tvodChannels.put(item);
							tvodChannelsById.put(item.optString("id"), item);
						}
					} else {
						channelsById.put(item.optString("id"), item);
						channelsByName.put(item.optString("name"), item);
						channelsByNumber.put(item.optInt("channo"), item);
						if (item.optInt("istvod") == 1) {
							tvodChannels.put(item);
							tvodChannelsById.put(item.optString("id"), item);
						}
					}

				} else {
					// Unsupported and watchlist channels go only to this map, so id, name and
					// number lookups will not find them.
					removedChannelsById.put(item.optString("id"), item);
					Log.d(TAG, "removed channel: " + item.optString("name"));
					Log.d(TAG, "removed channel terminal " +
							String.valueOf(item.optJSONArray("deviceGroups")));
				}
			}
			// The sort runs after the loop. A JSONException from getJSONObject jumps past it,
			// leaving the indexes partly filled and visibleChannels unsorted.
			visibleChannels = JsonUtils.sortByKey(visibleChannels, "channo");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Re-applies the profile's saved filters. The first saved filter becomes the default filter,
	 * and the filter ids are passed on as given. Without a profile, every visible channel becomes
	 * available.
	 */
	public void refreshChannelList() {
		final ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
		if (accountInfo != null) {
			ArrayList<String> filters = accountInfo.getChannelFilters();
			String categoryId = null;
			if (filters.size() > 0) {
				categoryId = filters.get(0);
			}
			fetchChannels(accountInfo.getChannelFilterIds(), categoryId, new JsonArrayCallback() {

				@Override
				public void onResult(JSONArray returnedChannels) {
					// fetchChannelsByCategories has already stored a non-empty result and rebuilt
					// the lists. The assignment here only adds empty results. A null result falls
					// back to the full visible list.
					if (returnedChannels != null) {
						filteredChannels = returnedChannels;
					} else {
						filteredChannels = visibleChannels;
						rebuildAvailableChannels();
					}
				}

			});

		} else {
			filteredChannels = visibleChannels;
			rebuildAvailableChannels();
		}
	}

	/**
	 * Splits the filters into two lists. The first holds the default filter, or "-100" when none
	 * is given, plus any "-103" ids. The second holds every other non-null id. For example,
	 * {"-103", "cat7"} with a null default gives ["-100", "-103"] and ["cat7"]. The first list is
	 * passed as the second argument of fetchChannelsByCategories.
	 */
	public ApiClient fetchChannels(String[] filterIds, String defaultFilter, JsonArrayCallback callback) {
		final List<String> defaultFilters = new ArrayList<String>();
		defaultFilters.add(defaultFilter != null ? defaultFilter : "-100");
		final List<String> ids = new ArrayList<String>();
		if (filterIds != null && filterIds.length > 0) {
			for (String filter : filterIds) {
				if (filter != null) {
					if (filter.equals("-103")) {
						defaultFilters.add(filter);
					} else {
						ids.add(filter);
					}
				}
			}
		}
		return fetchChannelsByCategories(ids, defaultFilters, callback);
	}

	/**
	 * The first list names the categories to request from the server, and the second lists the
	 * flag codes every kept channel must satisfy. An empty flag list returns null without touching
	 * any state. When there are categories, a batch request is sent and the returned ApiClient is
	 * the loader. Otherwise filtering runs at once over local lists and null is returned.
	 */
	public ApiClient fetchChannelsByCategories(final List<String> defaultFilters, final List<String> channelFilters, final JsonArrayCallback callback) {
		if (channelFilters == null || channelFilters.size() == 0) {
			return null;
		}
		// Reset on every call. filterChannelsByFlags and rebuildAvailableChannels then refill it.
		allChannelsByNumber = new TreeMap<Integer, JSONObject>();

		ApiClient loader = null;

		if (defaultFilters != null && defaultFilters.size() > 0) {
			String categoryId;
			JSONObject params;
			JsonObject msg;
			JsonArray requests = new JsonArray();
			final int defaultLength = defaultFilters.size();
			// Each non-empty category id becomes one ChannelList message in the batch. Null or
			// empty ids are skipped.
			for (int i = 0; i < defaultLength; i++) {
				categoryId = defaultFilters.get(i);
				if (categoryId == null || categoryId.isEmpty()) {
					continue;
				}
				params = new JSONObject();

				JsonUtils.putString(params, "categoryid", categoryId);

				msg = new JsonObject();
				msg.addProperty("name", "ChannelList");
				JsonObject param = new JsonObject();
				param.addProperty("categoryid", categoryId);
				msg.add("param", param);
				requests.add(msg);
			}
			loader = BackendProxy.getInstance().executeBatchGson(requests, new JsonObjectCallback() {

				@Override
				public void onResult(JSONObject response) {
					try {
						if (response == null || !response.has("responseList")) {
							return;
						}
						final JSONArray responseList = response.getJSONArray("responseList");
						if (responseList == null || responseList.length() <= 0) {
							return;
						}
						final int channelListCount = responseList.length();
						// build superset of valid channels
						JSONArray channelList;
						JSONObject channel;
						// These locals shadow the fields of the same names. The field versions are
						// reached through ChannelListManager.this.
						HashMap<String, JSONObject> channelsById = new HashMap<String, JSONObject>();
						JSONArray requestedChannels = new JSONArray();
						JSONArray filteredChannels = new JSONArray();
						for (int j = 0; j < channelListCount; j++) {
							// process each category
							channelList = responseList
									.getJSONObject(j)
									.getJSONObject("msg")
									.getJSONArray("channellist");
							for (int k = 0; k < channelList.length(); k++) {
								channel = channelList.optJSONObject(k);
								final String id = channel.optString("id");
								// Keeps only ids present in the lineup built by setChannels. Ids
								// seen in an earlier category are skipped, so the union keeps
								// first-seen order.
								if (id.isEmpty() || !ChannelListManager.this.channelsById.containsKey(id)) {
									continue;
								}
								if (!channelsById.containsKey(id)) {
									channelsById.put(id, channel);
									requestedChannels.put(channel);
								}
							}
							// fall back to all channels when the selected category is empty
							if (channelFilters.contains("-104") &&
									(orderedChannelsById == null || orderedChannelsById.size() == 0)) {
								// This edits the caller's flag list, so the replacement also
								// reaches the saved filters below. For example, ["-104"] with no
								// selected category becomes ["-100"].
								channelFilters.remove("-104");
								if (!channelFilters.contains("-100")) {
									channelFilters.add("-100");
								}
							}
						}
						// filterChannelsByFlags looks each id up again in channelsById, so it
						// keeps the stored channel objects, not the copies the batch returned.
						filteredChannels = filterChannelsByFlags(channelFilters, requestedChannels);
						if (filteredChannels != null && filteredChannels.length() > 0) {
							ChannelListManager.this.filteredChannels = filteredChannels;
						}
						ChannelListManager.this.rebuildAvailableChannels();

						if (callback == null || filteredChannels == null) {
							return;
						}
						// The callback runs before the filters are saved. The saved array lists
						// the flag codes first, then the requested categories. An empty result is
						// passed on but never saved.
						callback.onResult(filteredChannels);
						List<String> totalFilters = new ArrayList<String>();
						totalFilters.addAll(channelFilters);
						totalFilters.addAll(defaultFilters);
						String[] filters = totalFilters.toArray(new String[totalFilters.size()]);
						if (filteredChannels.length() > 0) {
							BackendProxy.getInstance().accountInfo.setChannelFilters(filters);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						if (callback != null) {
							callback.onResult(null);
						}
					}
				}

			});
		} else {
			// The local path starts from every visible channel. When "-104" is requested and a
			// non-empty selection exists, it starts from the selected channels instead.
			JSONArray filteredChannels = visibleChannels;
			if (channelFilters.size() > 0) {
				final int channelFiltersLength = channelFilters.size();
				for (int i = 0; i < channelFiltersLength; i++) {
					if (channelFilters.get(i).equals("-104") &&
							selectedChannels != null && selectedChannels.length() > 0) {
						// init with selected channels
						filteredChannels = selectedChannels;
						break;
					}
				}
			}
			if (channelFilters.contains("-104") &&
					(orderedChannelsById == null || orderedChannelsById.size() == 0)) {
				channelFilters.remove("-104");
				if (!channelFilters.contains("-100")) {
					channelFilters.add("-100");
				}
			}
			// An empty result leaves the previous filteredChannels in place, yet the callback
			// still receives the empty array.
			filteredChannels = filterChannelsByFlags(channelFilters, filteredChannels);
			if (filteredChannels != null && filteredChannels.length() > 0) {
				this.filteredChannels = filteredChannels;
			}
			rebuildAvailableChannels();

			if (callback != null) {

				callback.onResult(filteredChannels);
				String[] filters = new String[channelFilters.size()];
				if (filteredChannels != null && filteredChannels.length() > 0) {
					BackendProxy.getInstance().accountInfo.setChannelFilters(channelFilters.toArray(filters));
				}
			}
		}
		return loader;
	}

	/**
	 * Keeps a channel only when every code in flagList holds for it. The codes are: "-100" always
	 * true, "-101" favourite, "-102" subscribed, "-103" tvod, "-104" in the selected category. For
	 * example, flags ["-100", "-103"] keep only channels with istvod 1. Ids missing from
	 * channelsById are dropped. Kept channels are also added to allChannelsByNumber, which must
	 * already exist.
	 */
	private JSONArray filterChannelsByFlags(List<String> flagList, JSONArray channels) {
		if (channels == null) {
			return null;
		}
		final int channelsLength = channels.length();
		final JSONArray filteredList = new JSONArray();
		// channel filters
		String channelId;
		JSONObject channel;
		int channelNumber;
		boolean isFavorite, isTvod, show;
		// The map is refilled for each channel. Only the values of the current channel count.
		final HashMap<String, Boolean> checks = new HashMap<String, Boolean>();
		ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
		for (int i = 0; i < channelsLength; i++) {
			channelId = channels.optJSONObject(i).optString("id");
			channel = getChannelById(channelId);
			if (channel == null) {
				continue;
			}
			channelNumber = channel.optInt("channo");
			isFavorite = BackendProxy.getInstance().favoritesService.contains(channelId);
			isTvod = channel.has("istvod") && channel.optInt("istvod") == 1;
			checks.put("-103", isTvod);
			checks.put("-101", isFavorite);
			checks.put("-102",
					channel.has("issubscribed") && channel.optInt("issubscribed") == 1);
			checks.put("-100", true);
			checks.put("-104", isFavoriteChannel(channelId));
			show = true;
			for (int j = 0; j < flagList.size(); j++) {
				if (!show || !checks.get(flagList.get(j))) {
					show = false;
				}
			}
			if (show) {
				JsonUtils.append(filteredList, channel);
				allChannelsByNumber.put(channelNumber, channel);
			}
		}
		return filteredList;
	}

	/**
	 * Rebuilds the available lists from filteredChannels, skipping channels the profile disables.
	 * An empty filtered list keeps the old lists. With no profile, the lists are left newly
	 * emptied. Kept channels are also written into allChannelsByNumber, which
	 * fetchChannelsByCategories must have created first.
	 */
	public void rebuildAvailableChannels() {
		if (filteredChannels == null || filteredChannels.length() == 0) {
			return;
		}
		availableChannels = new JSONArray();
		availableChannelsByNumber = new TreeMap<Integer, JSONObject>();
		final int length = filteredChannels.length();
		final ProfileModel profile = BackendProxy.getInstance().accountInfo;
		if (profile == null) {
			return;
		}
		String channelId;
		int channelNumber;
		JSONObject channel;
		for (int i = 0; i < length; i++) {
			channel = filteredChannels.optJSONObject(i);
			channelNumber = channel.optInt("channo");
			channelId = channel.optString("id");
			if (!profile.isChannelDisabled(channelId)) {
				JsonUtils.append(availableChannels, channel);
				availableChannelsByNumber.put(channelNumber, channel);
				allChannelsByNumber.put(channelNumber, channel);
			}
		}
	}

	/**
	 * Drops VIDEO_CHANNEL items whose id, and PROGRAM items whose channelid, is among the removed
	 * channels. Items of other types are kept. An item without a "type" field throws here, and the
	 * method returns only the items collected before it.
	 */
	public JSONArray excludeRemovedChannels(JSONArray channels) {
		if (channels == null) {
			return null;
		}
		final JSONArray items = new JSONArray();
		JSONObject removedItem;
		int length;
		JSONObject item;
		String type, id;
		try {
			length = channels.length();
			for (int i = 0; i < length; i++) {
				item = channels.getJSONObject(i);
				type = item.getString("type");
				id = null;
				if (type.equalsIgnoreCase("VIDEO_CHANNEL")) {
					id = item.optString("id");
				}
				if (type.equalsIgnoreCase("PROGRAM")) {
					id = item.optString("channelid");
				}
				removedItem = removedChannelsById != null && removedChannelsById.containsKey(id) ?
						removedChannelsById.get(id) : null;
				if (removedItem == null) {
					items.put(channels.getJSONObject(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Picks the first channel in availableChannels order that passes the checks. In EDS mode with
	 * includeHiddenForEds, only device support and no location restriction are needed. Otherwise
	 * the channel must also be subscribed, not rating-blocked, not locked by the profile and not
	 * hidden by the product manager. Returns null when nothing qualifies.
	 */
	public JSONObject findDefaultChannel(boolean includeHiddenForEds) {
		if (availableChannels == null || availableChannels.length() <= 0) {
			return null;
		}
		final int availableChannelsLength = availableChannels.length();
		// This is the shared ContentModel instance. Pointing it at each channel leaves it on the
		// last channel checked.
		final ContentModel content = ContentModel.getInstance();
		JSONObject channel;
		final ProfileModel profile = BackendProxy.getInstance().accountInfo;
		for (int i = 0; i < availableChannelsLength; i++) {
			channel = availableChannels.optJSONObject(i);
			content.content = channel;
			if (BackendProxy.isEdsMode() && includeHiddenForEds) {
				if (content.isDeviceAllowed() && content.getLocationRestriction() == ContentModel.LocationRestriction.NoRestriction) {
					return content.content;
				}
			} else if (!content.isRatingBlocked() &&
					!profile.isChannelLocked(content.getChannelId()) &&
					content.isSubscribed() &&
					content.isDeviceAllowed() &&
					content.getLocationRestriction() == ContentModel.LocationRestriction.NoRestriction &&
					!BackendProxy.getInstance().productManager.isChannelHidden(content.getChannelId())
					) {
				return content.content;
			}
		}
		return null;
	}

	/**
	 * Returns the available channels that belong to the selected category, in category order.
	 * Channels outside the selection are left out. The TreeMap sorts on the positions stored by
	 * setSelectedChannels. Needs setSelectedChannels to have run whenever availableChannels is
	 * non-empty.
	 */
	public JSONArray getOrderedAvailableChannels() {
		final JSONArray channels = new JSONArray();
		final TreeMap<Integer, JSONObject> orderedChannels = new TreeMap<Integer, JSONObject>();
		if (availableChannels != null && availableChannels.length() > 0) {
			final int length = availableChannels.length();
			for (int i = 0; i < length; i++) {
				if (channelIndexes.containsKey(availableChannels.optJSONObject(i))) {
					orderedChannels.put(channelIndexes.get(availableChannels.optJSONObject(i)),
							availableChannels.optJSONObject(i));
				}
			}
		}
		if (orderedChannels.size() > 0) {
			Integer index;
			Iterator<Integer> iterator = orderedChannels.keySet().iterator();
			while (iterator.hasNext()) {
				index = iterator.next();
				channels.put(orderedChannels.get(index));
			}
		}
		return channels;
	}

	public JSONArray getAvailableChannels() {
		return availableChannels;
	}

	public JSONArray getSelectedChannels() {
		return selectedChannels;
	}

	public boolean isTvodChannel(String cid) {
		return tvodChannelsById != null ? tvodChannelsById.containsKey(cid) : false;
	}

	/**
	 * Returns availableChannels itself in every case.
	 */
	public JSONArray getAvailableChannelsFor(boolean isEDS) {
		if (isEDS && availableChannels != null && availableChannels.length() > 0) {
			int totalChannel = availableChannels.length();
			JSONArray filteredChannels = new JSONArray();
			for (int i = 0; i < totalChannel; i++) {
				JSONObject content = availableChannels.optJSONObject(i);
				if (content != null && content.optInt("channo") == 100) {
					filteredChannels.put(content);
				}
			}
		}
		return availableChannels;
	}

	public JSONObject getCurrentChannel() {
		return resolveCurrentChannel(false);
	}

	/**
	 * Built once when setChannels found no channo 100. It has a themed name and channel number
	 * 100, and is marked subscribed. Later calls return the same object.
	 */
	public JSONObject getMyChannel() {
		if (myChannel == null) {
			myChannel = new JSONObject();
			JsonUtils.putString(myChannel, "name", Theme.get("my_channel"));
			JsonUtils.putInt(myChannel, "channo", 100);
			JsonUtils.putString(myChannel, "id", "10452");
			JsonUtils.putString(myChannel, "type", "VIDEO_CHANNEL");
			JsonUtils.putInt(myChannel, "issubscribed", 1);
		}
		return myChannel;
	}

	/**
	 * Starts from the profile's saved channel id. A missing id uses findDefaultChannel. A saved
	 * channel that passes the same checks findDefaultChannel applies is then resolved by channel
	 * number, first from availableChannelsByNumber, then from channelsByNumber, and otherwise by
	 * the default search. When a saved id exists but setChannels has never run, null is returned
	 * with no default search.
	 */
	public JSONObject resolveCurrentChannel(boolean getDefaultForEDS) {
		if (BackendProxy.getInstance().accountInfo == null) {
			return findDefaultChannel(getDefaultForEDS);
		}
		final ProfileModel accountInfo = BackendProxy.getInstance().accountInfo;
		String currentChannelId = accountInfo.getSavedChannel();
		JSONObject channel;
		int channelNumber;
		if (currentChannelId == null || currentChannelId.isEmpty()) {
			channel = findDefaultChannel(getDefaultForEDS);
		} else {
			if (channelsById == null) {
				return null;
			}
			channel = channelsById.get(currentChannelId);
			ContentModel content = new ContentModel();
			content.content = channel;
			// In EDS mode with the flag set, only device support and no location restriction are
			// checked, as in findDefaultChannel.
			if (getDefaultForEDS && BackendProxy.isEdsMode()) {
				if (channel != null && channel.has("channo") && content.isDeviceAllowed() &&
						content.getLocationRestriction() == ContentModel.LocationRestriction.NoRestriction) {
					channelNumber = channel.optInt("channo");
					if (availableChannelsByNumber != null && availableChannelsByNumber.containsKey(channelNumber)) {
						channel = availableChannelsByNumber.get(channelNumber);
					} else if (channelsByNumber != null && channelsByNumber.containsKey(channelNumber)) {
						channel = channelsByNumber.get(channelNumber);
					} else {
						channel = findDefaultChannel(getDefaultForEDS);
					}
				} else {
					channel = findDefaultChannel(getDefaultForEDS);
				}
			} else if (channel != null && channel.has("channo") && channel.optInt("issubscribed") == 1 &&
					!accountInfo.isChannelLocked(currentChannelId) && !content.isRatingBlocked() &&
					content.isDeviceAllowed() && content.getLocationRestriction() == ContentModel.LocationRestriction.NoRestriction &&
					!BackendProxy.getInstance().productManager.isChannelHidden(content.getId())
					) {
				channelNumber = channel.optInt("channo");
				if (availableChannelsByNumber != null && availableChannelsByNumber.containsKey(channelNumber)) {
					channel = availableChannelsByNumber.get(channelNumber);
				} else if (channelsByNumber != null && channelsByNumber.containsKey(channelNumber)) {
					channel = channelsByNumber.get(channelNumber);
				} else {
					channel = findDefaultChannel(getDefaultForEDS);
				}
			} else {
				channel = findDefaultChannel(getDefaultForEDS);
			}
		}
		return channel;
	}

	public JSONObject getChannelById(String channelId) {
		return channelsById != null && channelId != null ? channelsById.get(channelId) : null;
	}

	public JSONObject getChannelByName(String channelName) {
		return channelsByName != null && channelName != null ? channelsByName.get(channelName) : null;
	}

	public JSONObject getChannelByNumber(int channelNumber) {
		return channelsByNumber != null ? channelsByNumber.get(channelNumber) : null;
	}

	public TreeMap<Integer, JSONObject> getChannelsByNumber() {
		return channelsByNumber;
	}

	public JSONArray getRecentChannels() {
		return BackendProxy.getInstance().categoryRepository.recentChannels;
	}

	public JSONArray getTopChannels() {
		return BackendProxy.getInstance().categoryRepository.topChannels;
	}

	public boolean isChannelAvailable(String id) {
		JSONObject channel = getChannelById(id);
		int channelNumber;
		boolean isAvailable = false;
		if (channel != null) {
			channelNumber = channel.optInt("channo");
			// Available means the channel's number was kept by the last filtering or rebuild, not
			// merely that the channel exists in the lineup.
			isAvailable = allChannelsByNumber != null && allChannelsByNumber.containsKey(channelNumber);
		} else {
			isAvailable = false;
		}
		return isAvailable;
	}

	public boolean hasChannel(String channelId) {
		return channelsById != null && channelsById.containsKey(channelId);
	}

	public boolean isFavoriteChannel(String channelId) {
		return channelId != null && orderedChannelsById != null && orderedChannelsById.containsKey(channelId);
	}

	/**
	 * Replaces the selection with the channels named in a category. Each entry is matched by its
	 * "key" first, then by its "id" when the key is empty or unknown. Unmatched entries are
	 * skipped but still use up a position. For example, entries [A, unknown, B] store indexes 0
	 * and 2, which still sort A before B.
	 */
	public void setSelectedChannels(JSONArray category) {
		// order keys by channel index so channels are displayed in the right order
		if (orderedChannelsById != null) {
			orderedChannelsById.clear();
		} else {
			orderedChannelsById = new HashMap<String, JSONObject>();
		}
		if (channelIndexes != null) {
			channelIndexes.clear();
		} else {
			channelIndexes = new HashMap<JSONObject, Integer>();
		}
		selectedChannels = new JSONArray();
		if (category != null && category.length() > 0) {
			JSONObject categoryChannel, channel;
			String key;
			for (int i = 0; i < category.length(); i++) {
				categoryChannel = category.optJSONObject(i);
				key = categoryChannel.optString("key");
				// categories don't always have channel ids, sometimes it's only keys
				channel = getChannelById(key);
				if ((key.isEmpty() || channel == null) &&
						categoryChannel.has("id")) {
					channel = getChannelById(categoryChannel.optString("id"));
				}
				if (channel != null) {
					orderedChannelsById.put(channel.optString("id"), categoryChannel);
					channelIndexes.put(channel, i);
					selectedChannels.put(channel);
				}
			}
		}
	}

	/**
	 * Used when the profile's default filter includes "-101" (favourites). The given channel is
	 * taken out of filteredChannels through JsonUtils.removeItem and the available lists are
	 * rebuilt. Otherwise nothing changes.
	 */
	public void updateFavoriteChannel(String id) {
		if (filteredChannels != null && filteredChannels.length() > 0) {
			JSONArray filters = BackendProxy.getInstance().accountInfo.getDefaultChannelFilter();
			if (filters != null && filters.length() > 0) {
				int length = filters.length();
				JSONObject filter;
				boolean isFavorite = false;
				for (int i = 0; i < length; i++) {
					filter = filters.optJSONObject(i);
					if (filter != null && filter.has("value") &&
							filter.optString("value").equals("-101")) {
						isFavorite = true;
						break;
					}
				}
				if (isFavorite) {
					filteredChannels = JsonUtils.removeItem(filteredChannels, id);
					rebuildAvailableChannels();
				}
			}
		}
	}




	/**
	 * Forgets every channel list and map, as for a profile that has no channels of its own.
	 */
	public void clearChannels() {
		// myChannel is kept, so getMyChannel still returns the last channel numbered 100 or the
		// built placeholder.
		visibleChannels = null;
		filteredChannels = null;
		availableChannels = null;
		tvodChannels = null;
		previewChannels = null;
		selectedChannels = null;
		channelsById = null;
		channelsByName = null;
		channelsByKey = null;
		channelsByNumber = null;
		removedChannelsById = null;
		tvodChannelsById = null;
		orderedChannelsById = null;
		channelIndexes = null;
		availableChannelsByNumber = null;
		allChannelsByNumber = null;
	}

	/**
	 * This method and the next two all delegate to fetchChannels, so they share its splitting of
	 * filter ids.
	 */
	public ApiClient applyChannelFilter(String[] filterIds, String defaultFilter, JsonArrayCallback callback) {
		return fetchChannels(filterIds, defaultFilter, callback);
	}

	public ApiClient filterChannels(String[] filterIds, String defaultFilter, JsonArrayCallback callback) {
		return fetchChannels(filterIds, defaultFilter, callback);
	}

	public ApiClient loadChannelList(String[] filterIds, String defaultFilter, JsonArrayCallback callback) {
		return fetchChannels(filterIds, defaultFilter, callback);
	}

	/**
	 * Delegates to excludeRemovedChannels.
	 */
	public JSONArray filterAllowed(JSONArray channels) {
		return excludeRemovedChannels(channels);
	}


	/**
	 * Delegates to getAvailableChannelsFor, so it returns availableChannels.
	 */
	public JSONArray getChannels(boolean isEDS) {
		return getAvailableChannelsFor(isEDS);
	}

	public JSONArray getChannelList() {
		return getAvailableChannels();
	}

	public JSONArray getCachedChannels() {
		return getAvailableChannels();
	}

	/**
	 * Returns the subscribed channels collected by setChannels.
	 */
	public JSONArray getSubscribedChannels() {
		return previewChannels;
	}

	/**
	 * This method and the next both resolve the current channel with the given EDS flag.
	 */
	public JSONObject getLiveChannel(boolean getDefaultForEDS) {
		return resolveCurrentChannel(getDefaultForEDS);
	}

	public JSONObject getLastViewedChannel(boolean getDefaultForEDS) {
		return resolveCurrentChannel(getDefaultForEDS);
	}

	/**
	 * This method and the next three are plain lookups in channelsById. They return null when the
	 * id or the map is null.
	 */
	public JSONObject getChannel(String channelId) {
		return getChannelById(channelId);
	}

	public JSONObject findChannel(String channelId) {
		return getChannelById(channelId);
	}

	public JSONObject findById(String channelId) {
		return getChannelById(channelId);
	}

	public JSONObject getContentObject(String channelId) {
		return getChannelById(channelId);
	}

	public TreeMap<Integer, JSONObject> getChannelMap() {
		return getChannelsByNumber();
	}

	/**
	 * This method and the next both return the selection built by setSelectedChannels.
	 */
	public JSONArray getCustomChannels() {
		return getSelectedChannels();
	}


	public JSONArray getRestrictedChannels() {
		return getSelectedChannels();
	}

	public void setCustomChannels(JSONArray category) {
		setSelectedChannels(category);
	}




	/**
	 * True when the channel was indexed as tvod by setChannels.
	 */
	public boolean hasCatchup(String channelId) {
		return isTvodChannel(channelId);
	}

	/**
	 * Same as isChannelAvailable, so it reflects the last filtering, not the lineup.
	 */
	public boolean isInChannelFilter(String channelId) {
		return isChannelAvailable(channelId);
	}

	/**
	 * False for a channel that setChannels set aside because this device may not play it.
	 */
	public boolean isChannelSupported(String channelId) {
		return removedChannelsById == null || !removedChannelsById.containsKey(channelId);
	}

	/**
	 * Returns the repository's primaryFilters, not channel data held here.
	 */
	public JSONArray getLocalChannels() {
		return BackendProxy.getInstance().categoryRepository.primaryFilters;
	}

	/**
	 * Returns the repository's categoryFilters.
	 */
	public JSONArray getRemoteChannels() {
		return BackendProxy.getInstance().categoryRepository.categoryFilters;
	}

	public JSONObject getCurrentChannel(boolean getDefaultForEDS) {
		return resolveCurrentChannel(getDefaultForEDS);
	}
}

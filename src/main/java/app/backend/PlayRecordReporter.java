/*
 * Builds play-record events for channel plays, channel switches, time-shift, live and on-demand
 * watching, and posts each one as JSON to the /PlayRecord service. Each record method fills a
 * JSONObject with recordtype, channel and playtype, plus optional media, language and time fields.
 * It then hands the object to sendPlayRecord, which adds the productId and calls sendEventNow.
 * Start and end events are paired through per-instance maps of start times and through a flag that
 * stops a start from being reported twice in a row. The class also keeps a reminder date in
 * preferences and uses it to decide whether the profile creation reminder should show.
 */
package app.backend;

import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.player.PlaybackView;
import menu.ProfileModel;
import app.api.ApiClient;
import app.api.LoaderFactory;
import listeners.BooleanCallback;
import app.callbacks.JsonObjectCallback;
import app.util.Logger;
import app.util.PrefsHelper;
import app.util2.DateUtils;
import util.JsonUtils;

import android.util.Log;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayRecordReporter {

	/**
	 * Handles of the requests in flight; each is set when a request is sent and set back to null
	 * in that request's callback. playCall is shared by recordPlay and recordChannelSwitch, so a
	 * new play record cancels the one still pending.
	 */
	private ApiClient playCall, watchCall, timeShiftCall, liveCall;
	
	/**
	 * True when the last watch event that was reported had recordType 4. recordWatchEvent uses it
	 * to skip a second start in a row.
	 */
	private boolean lastWasStart = false;
	/**
	 * Both map an id to the compact date string of its start event and are created on first use.
	 * channelStartTimes is keyed by channel id, and mediaStartTimes by content id.
	 */
	private HashMap<String, String> channelStartTimes, mediaStartTimes;

	/**
	 * Sends a record with recordtype 3 for a move from channelNum to nextChannelNum. It sends
	 * nothing unless both numbers are non-null and non-empty.
	 */
	public void recordPlay(String productId, JSONObject current, String channelNum, String nextChannelNum, String language) {
		if(channelNum == null || nextChannelNum == null || channelNum.isEmpty() || nextChannelNum.isEmpty()) {
			return;
		}
		
		// Playtype 1 is the default; previewable content switches it to 15.
		int type = 1;
		
		ContentModel cm = new ContentModel();
		cm.content = JsonUtils.copyObject(current);

		
		if(cm.isPreviewable()) {
			type = 15;
		} else {
			JSONObject product = cm.getProductInfo();
			
			// When the content has no issubscribed flag, it takes the flag from its channel. This
			// runs before the isSubscribed() check below so that the check sees the filled-in
			// model.
			if(!cm.content.has("issubscribed")) {
				JSONObject channel = cm.getChannel();
				if(channel != null && channel.has("issubscribed")) {
					JsonUtils.putInt(cm.content, "issubscribed", channel.optInt("issubscribed"));
				}
			}
			
			// The caller's productId is replaced only for subscribed content whose product info
			// carries an id; otherwise the argument is sent as given.
			if(cm.isSubscribed() && product != null && product.has("id")) {
				productId = product.optString("id");
			}
		}

		JSONObject obj = new JSONObject();

		JsonUtils.putInt(obj, "recordtype", 3);
		JsonUtils.putString(obj, "channel", channelNum);
		JsonUtils.putString(obj, "nextchannel", nextChannelNum);
		JsonUtils.putInt(obj, "playtype", type);

		if(language != null) {
			JsonUtils.putString(obj, "language", language);
		}
		
		// Any earlier play record still in flight is cancelled, so at most one play request is
		// pending at a time.
		if(playCall != null) {
			playCall.cancel();
			playCall = null;
		}

		playCall = sendPlayRecord(obj, productId, true, new JsonObjectCallback() {
			@Override
			public void onResult(JSONObject json) {
				playCall = null;
			}
		});
	}
	
	
	/**
	 * Like recordPlay, but it reads both channel numbers and media ids from the two content
	 * objects. The current and next media ids are sent as mediaId and nextMediaId when present.
	 */
	public void recordChannelSwitch(String productId, JSONObject nextObject, JSONObject currentObject, String language) {
		if(nextObject == null || currentObject == null) return;

		int type = 1;

		// The shared ContentModel instance is pointed first at currentObject and then at
		// nextObject, and it keeps nextObject as its content after this method returns.
		ContentModel cm = ContentModel.getInstance();
		cm.content = currentObject;
		String channelNum = cm.getChannelNumber();
    	String currentMediaId = cm.getMediaIdForChannel();
		
		cm.content = nextObject;

		String nextChannelNum = cm.getChannelNumber();
    	String nextMediaId = cm.getMediaIdForChannel();

    	if(channelNum == null || nextChannelNum == null || channelNum.isEmpty() || nextChannelNum.isEmpty()) {
			return;
		}
		
		// A separate model is used for the subscription and product checks, so the issubscribed
		// value is written into the copyObject result and not into the shared instance.
		cm = new ContentModel();
		cm.content = JsonUtils.copyObject(nextObject);

		if(cm.isPreviewable()) {
			type = 15;
		} else {
			JSONObject product = cm.getProductInfo();
			
			if(!cm.content.has("issubscribed")) {
				JSONObject channel = cm.getChannel();
				if(channel != null && channel.has("issubscribed")) {
					JsonUtils.putInt(cm.content, "issubscribed", channel.optInt("issubscribed"));
				}
			}
			
			if(cm.isSubscribed() && product != null && product.has("id")) {
				productId = product.optString("id");
			}
		}

		JSONObject obj = new JSONObject();

		JsonUtils.putInt(obj, "recordtype", 3);
		JsonUtils.putString(obj, "channel", channelNum);
		JsonUtils.putString(obj, "nextchannel", nextChannelNum);
		JsonUtils.putInt(obj, "playtype", type);

		if(language != null) {
			JsonUtils.putString(obj, "language", language);
		}
		
    	if(currentMediaId != null) {
    		JsonUtils.putString(obj, "mediaId",  currentMediaId);
    	}

    	if(nextMediaId != null) {
    		JsonUtils.putString(obj, "nextMediaId", nextMediaId);
    	}
		
		if(playCall != null) {
			playCall.cancel();
			playCall = null;
		}

		playCall = sendPlayRecord(obj, productId, true, new JsonObjectCallback() {
			@Override
			public void onResult(JSONObject json) {
				playCall = null;
			}
		});
	}
	
	/**
	 * Stores {"date": compact date} under profile_creation_reminder, the preference that
	 * checkProfileReminder reads back. A null date leaves the stored value unchanged.
	 */
	public void saveReminderDate(Date dt) {
		
		if(dt == null) return;
		
		JSONObject reminder = new JSONObject();
		JsonUtils.putString(reminder, "date", DateUtils.formatCompact(dt));
		
		PrefsHelper.putString("profile_creation_reminder", reminder.toString());
	}
	
	/**
	 * Adds productUniqueId to vars when it is non-empty; vars itself is changed, then posted. For
	 * a non-null vars, every path ends in sendEventNow(vars, callback), so sendImmediately and the
	 * channel lookup do not change what is posted.
	 */
	protected ApiClient sendPlayRecord(JSONObject vars, String productUniqueId, boolean sendImmediately, final JsonObjectCallback callback) {
		if(vars == null) return null;
		
		Logger.debug("Call Play Record:", vars.toString());

		JSONObject channelItem = null;
		
		int playType = vars.optInt("playtype");
		String idString = vars.optString("channel"),
			   idType = "VOD";
		
		
		if(playType == 1 || playType == 15) {
			// For playtype 1 or 15 the channel field holds a channel number. optInt converts the
			// numeric string, for example "12" to 12, before the lookup.
			int channelNumber = vars.optInt("channel");
			channelItem = BackendProxy.getInstance().channelService.getChannelByNumber(channelNumber);
			
			if(channelItem != null) {
				idString = channelItem.optString("id");
				idType = "VIDEO_CHANNEL";
			}
			
		}
		
		if(productUniqueId != null && !productUniqueId.isEmpty()) {
			JsonUtils.putString(vars, "productId", productUniqueId);
		}
		
		if((sendImmediately && playType == 3) || channelItem != null) {
			
			if(vars.optString("nextchannel").isEmpty()) {
				
				JSONObject item = new JSONObject();
				
				JsonUtils.putString(item, "id", idString);
				JsonUtils.putString(item, "type", idType);
				JsonUtils.putInt(item, "productType", -1);
				
				return sendEventNow(vars, callback);
			}
			
		}
		
		return sendEventNow(vars, callback);
	}
	
	/**
	 * Posts params to the /PlayRecord service URL. The callback receives the response parsed into
	 * a JSONObject. The client is returned so that callers can cancel it, as recordPlay does.
	 */
	protected ApiClient sendEventNow(JSONObject params, final JsonObjectCallback callback) {

		if(params == null) return null;
		
		Log.d("MRO_TAG", "sendEventNow : PlayRecord Request :" + params);
		ApiClient client = LoaderFactory
				.createWithJson(BackendProxy.buildServiceUrl("/PlayRecord"), params, new ApiClient.ResultCallback() {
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
     * The callback is always called synchronously with the decision, and false is the default. The
     * result is true only for the main profile of a VIP user with fewer than 3 profiles, and only
     * when no reminder is stored or the stored one is more than four days old.
     */
    public void checkProfileReminder(ProfileModel profile, final BooleanCallback callback) {
    	boolean show = false;

    	JSONArray profiles = BackendProxy.getInstance().profileListManager.getProfileArray();
    	// Despite its name, this is true when the profile list exists and holds fewer than 3
    	// entries.
    	boolean limitReached = profiles != null && profiles.length() < 3;
    	
    	if(profile != null && profile.isMainProfile() && BackendProxy.getInstance().isVipUser() && limitReached) {
    		
    		String reminderJson = PrefsHelper.getStringPref("profile_creation_reminder");
    		Date today = new Date();
    		
	    	if(reminderJson != null) {
	    		JSONObject reminder = JsonUtils.parseObject(reminderJson);

	    		if(reminder != null && reminder.has("date")) {
	    			Date reminderDate = DateUtils.parseCompact(reminder.optString("date"));
	    			
	    			if(reminderDate != null) {
	    				long todayTime = today.getTime(),
	    					 reminderTime = reminderDate.getTime();
	    				
	    				// 4*24*60*60*1000 is 345,600,000 ms, which fits in an int. A reminder
	    				// saved at noon on day 0 still gives false at noon on day 4, where the
	    				// difference is equal and not greater, and gives true one millisecond
	    				// later.
	    				if(todayTime - reminderTime > 4*24*60*60*1000) {
	    					show = true;
	    					// Saving today restarts the four-day wait, so the reminder shows at
	    					// most once per period. If the stored JSON or its date does not parse,
	    					// show stays false and nothing is saved.
	    					saveReminderDate(today);
	    				}

	    			}
	    		}

	    	} else {
	    		show = true;
		    	saveReminderDate(today);
	    	}

    	}
    	
    	if(callback != null) {
    		callback.onResult(show);
    	}
	}

	/**
	 * Sends recordtype 2 with channelId as the channel. cm must be non-null, since it is read
	 * without a check.
	 */
	public void recordTimeShiftSwitch(ContentModel cm, String channelId, int type, String productId) {

		Log.d("MRO_TAG", "timeShiftSwitch "+productId);

		if(channelId == null || channelId.isEmpty()) return;
		
		JSONObject item = new JSONObject();
		
		JsonUtils.putInt(item, "recordtype", 2);
		
		JsonUtils.putString(item, "channel", channelId);
		JsonUtils.putInt(item, "playtype", type);
		
		JSONObject product = cm.getProductInfo();
		String subscribedProductId = null;
		
		if(cm.isSubscribed() && product != null && product.has("id")) {
			subscribedProductId = product.optString("id");
		}

		if(subscribedProductId != null && !subscribedProductId.isEmpty()) {
			productId = subscribedProductId;
		} else {
			Log.d("MRO_TAG", "timeShiftSwitch inside if "+productId);
		}

		timeShiftCall = sendPlayRecord(item, productId, true, new JsonObjectCallback() {
			@Override
			public void onResult(JSONObject json) {
				timeShiftCall = null;
			}
		});
	}
	
	public void recordTimeShiftSwitchDefault(ContentModel cm, String channelId, String productId) {
		recordTimeShiftSwitch(cm, channelId, 2, productId);
	}
	
	/**
	 * Reports only content that is currently on air. The type argument becomes recordtype, and
	 * playType becomes playtype, except for unsubscribed content, which is forced to 15.
	 */
	public void recordLive(ContentModel cm, String language, int type, int playType, String productId) {

		Log.d("MRO_TAG", "trackLive "+productId);

		if(cm == null || cm.content == null) return;
		
		
		if(!cm.isNowOnAir()) return;
		
		JSONObject item = new JSONObject();
		
		JsonUtils.putInt(item, "recordtype", type);
		JsonUtils.putString(item, "channel", cm.getChannelNumber());
		
		// Media and category ids are added only for channel playtypes 1 or 15 and when type is not
		// 11. The content's own mediaId is preferred over the channel's.
		if((playType == 15 || playType == 1) && type != 11) {
	    	String mediaId = null;

	    	if(cm.content.has("mediaId")) {
	    		mediaId = cm.content.optString("mediaId");
	    	} else {
	    		mediaId = cm.getMediaIdForChannel();
	    	}

	    	if(mediaId != null) {
	    		JsonUtils.putString(item, "mediaId",  mediaId);
	    	}
	    	
	    	if(cm.content.has("categoryId")) {
	    		JsonUtils.putString(item, "categoryId", cm.content.optString("categoryId"));
	    	}
		}
		
		// Language is left out of type 5 records.
		if(language != null && !language.isEmpty() && type != 5) {
			JsonUtils.putString(item, "language", language);
		}
		
		if(!cm.isSubscribed()) {
			JsonUtils.putInt(item, "playtype", 15);
		} else {
			JsonUtils.putInt(item, "playtype", playType);
		}
		
		
		JSONObject product = cm.getProductInfo();
		String subscribedProductId = null;
		
		if(cm.isSubscribed() && product != null && product.has("id")) {
			subscribedProductId = product.optString("id");
		}
		
		if(subscribedProductId != null && !subscribedProductId.isEmpty()) {
			productId = subscribedProductId;
		} else {
			Log.d("MRO_TAG", "trackLive inside if "+productId);
		}

		liveCall = sendPlayRecord(item, productId, cm.isSubscribed(), new JsonObjectCallback() {
			@Override
			public void onResult(JSONObject json) {
				liveCall = null;
			}
		});
	}
	
	/**
	 * Downloaded content returns at once. Otherwise the event is sent only for subscribed content
	 * that is not playing offline and is not a repeated start. For example, 4 then 4 then 5 sends
	 * the first start, skips the second and sends the end.
	 */
	public void recordWatchEvent(ContentModel cm, String mediaId, String productId, String language, int recordType) {
		if(cm.isDownloaded()) return;

		// a start event right after another start is not reported again
		if((cm.content != null && cm.isSubscribed() && !PlaybackView.getInstance().isPlayingFromOffline() && !(recordType == 4 && lastWasStart)) || cm.isDownloaded()) {
			
			// The flag is updated only for events that are reported, so a skipped start keeps it
			// true.
			lastWasStart = (recordType == 4);
			
			JSONObject item = new JSONObject();
			
			String contentId = cm.getContentIdString();
			
			JsonUtils.putInt(item, "recordtype", recordType);
			JsonUtils.putString(item, "channel", contentId);

			if(language != null && !language.isEmpty() && recordType != 5) {
				JsonUtils.putString(item, "language", language);
			}

			// Recordings report their pvrId as the channel when they have one, with playtype 6.
			// Expired content gets 4, and free or series-entry content gets 3. Any other content
			// is sent without a playtype.
			if(cm.isRecording()) {
				JSONObject pvr = cm.getRecorderContent();
				if(pvr.has("pvrId")) {
					JsonUtils.putString(item, "channel", JsonUtils.getString(pvr, "pvrId"));
				} 

				JsonUtils.putInt(item, "playtype", 6);
			} else if(cm.isExpired()) {
				JsonUtils.putInt(item, "playtype", 4);
			} else if(cm.isFreeContent() || cm.isSeriesEntryContent()) {
				JsonUtils.putInt(item, "playtype", 3);
			}
			
			if(cm.isDownloaded()) {
				productId = null;
			} 
			
			// Media id order: the argument, then the playable media id, which overrides the
			// argument for vod type one, series-entry and series content. After that come the
			// content's mediaId and finally the channel's media id. Type 11 events carry no
			// mediaId.
			if(recordType != 11 && !cm.isDownloaded()) {
				if(mediaId == null) {
					mediaId = cm.getPlayableMediaId();
				}

				if(cm.isVodTypeOne() || cm.isSeriesEntryContent() || cm.isSeries()) {
					String mId = cm.getPlayableMediaId();
					if(mId != null) {
						mediaId = mId;
					}
				}
				
				if(mediaId == null) {
					
					if(cm.content.has("mediaId")) {
						mediaId = cm.content.optString("mediaId");
					} else {
						mediaId = cm.getMediaIdForChannel();
					}
				}
				
				if(mediaId != null && !mediaId.isEmpty()) {
					JsonUtils.putString(item, "mediaId", mediaId);
				}
			}
			
			String dateString = DateUtils.formatCompact(new Date());
			
			// Type 4 is a start and carries startTime, plus categoryId when it is non-empty. Type
			// 5 is an end and carries endTime.
			if(recordType == 4) {
				
				if(!cm.isDownloaded() && !cm.getCategoryId().equals("")) {
	            	JsonUtils.putString(item, "categoryId", cm.getCategoryId());
	            }

				JsonUtils.putString(item, "startTime", dateString);
				
				if(cm.isDownloaded()) {
					
					if(mediaStartTimes == null) {
						mediaStartTimes = new HashMap<>();
					} else {
						if(mediaStartTimes.get(contentId) != null) {
							mediaStartTimes.remove(contentId);
						}
					}

					mediaStartTimes.put(contentId, dateString);
				}
				
			} else if(recordType == 5) {
				JsonUtils.putString(item, "endTime", dateString);
				
				if(cm.isDownloaded() && mediaStartTimes != null) {
					
					if(mediaStartTimes.get(contentId) != null) {
						
						JsonUtils.putString(item, "startTime", mediaStartTimes.get(contentId));
						mediaStartTimes.remove(contentId);
					}
				}
				
			}
			
			watchCall = sendPlayRecord(item, productId, cm.isSubscribed(), new JsonObjectCallback() {
				@Override
				public void onResult(JSONObject json) {
					watchCall = null;
				}
			});
			
		}
	}
	
	/**
	 * Type 8 records the current time as the channel's start. Any other type sends the stored
	 * start, if there is one, together with the current time as endTime, and removes the stored
	 * entry. For example, 8 at T1 then another type at T2 sends startTime T1 and endTime T2. A
	 * second end after that sends only endTime.
	 */
	public void recordChannelEvent(String channelID, String productUniqueId, int recordType) {

		if(channelID == null || channelID.isEmpty()) return;

		JSONObject item = new JSONObject();
		
		JsonUtils.putInt(item,  "recordtype", recordType);
		JsonUtils.putString(item, "channel", channelID);
		JsonUtils.putInt(item, "playtype", 3);
		
		if(productUniqueId != null && !productUniqueId.isEmpty()) {
			JsonUtils.putString(item, "productId", productUniqueId);
		}
		
		String currentTime = DateUtils.formatCompact(new Date());

		if(recordType == 8) {
			if(channelStartTimes == null) {
				channelStartTimes = new HashMap<>();
			} else if(channelStartTimes.get(channelID) != null) {
				channelStartTimes.remove(channelID);
			}
			
			channelStartTimes.put(channelID, currentTime);
			
			JsonUtils.putString(item, "startTime", currentTime);
			
		} else {
			
			if(channelStartTimes != null && channelStartTimes.get(channelID) != null) {
				JsonUtils.putString(item, "startTime", channelStartTimes.get(channelID));
				channelStartTimes.remove(channelID);
			} 
			
			JsonUtils.putString(item, "endTime", currentTime);
		}

		// Sent directly, without the lookup and productId handling of sendPlayRecord; productId
		// has already been added above. The response is ignored.
		sendEventNow(item, new JsonObjectCallback() {
			@Override
			public void onResult(JSONObject json) {
				
			}
		});
	}

	public void setLastPromptDate(Date dt) {
		saveReminderDate(dt);
	}

	public void checkLastViewed(ProfileModel profile, BooleanCallback callback) {
		checkProfileReminder(profile, callback);
	}
}

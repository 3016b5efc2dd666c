/*
 * Fetches TV program schedules for channels from a backend, caches them per channel and day, and
 * hands callers only the programs that fall in the requested time range. Queued requests go
 * through enqueueTask, which starts a 10 ms timer. Each tick runs processNextTask, which starts
 * fetchPlayBills for one task at a time, so no second batch starts while a reply is awaited.
 * fetchPlayBills stores channelIds, requestParams, callback and callbackExtra, sends one batch for
 * the channels whose cache falls short, merges the reply into channelCache and calls
 * deliverResults, which reads that same stored state, filters the cache, calls back and clears
 * pendingRequest so the next task can run. The query methods send single or batched requests
 * directly and bypass the queue and the cache.
 */
package app.backend;

import ae.quavivik.elifeon.model.ContentModel;

import android.util.Log;

import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;
import app.callbacks.SuccessFailureCallback;
import app.util.Logger;
import app.util2.DateUtils;

import app.api.ApiClient;
import app.api.LoaderFactory;

import util.JsonUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillLoader {

	private static final String logTag = "s";

	/**
	 * Task most recently taken by processNextTask; the reply handler in fetchPlayBills compares
	 * against it to drop stale replies, and cancelTask uses it to tell the running task from
	 * queued ones.
	 */
	PendingRequest currentTask;
	/**
	 * Tasks waiting to run; processNextTask takes them from the end, so the most recently enqueued
	 * task runs first.
	 */
	List<PendingRequest> taskQueue;
	/**
	 * Runs processNextTask every 10 ms; updateTimer creates it when tasks are queued and drops it
	 * once the queue is empty and no request is in flight.
	 */
	Timer refreshTimer;
	/**
	 * Batch request in flight; while non-null, fetchPlayBills returns at once and processNextTask
	 * only counts down throttleCount.
	 */
	ApiClient pendingRequest;
	private JSONArray pendingArray = new JSONArray();
	private int requestCount = 0;
	/**
	 * Ticks left before an outstanding request is given up; reset to 100 each time processNextTask
	 * is free to start a task.
	 */
	int throttleCount;
	/**
	 * Map from channel id to an entry holding "channel" ({id}) and one object per yMMdd day key
	 * with "programs" (sorted by startDate), "programsDic" (starttime string to program, used to
	 * skip duplicates) and, after a count -1 fetch, "expiryDate" in seconds.
	 */
	JSONObject channelCache;
	private int cacheDays = 30;
	private Timer secondaryTimer = null;
	/**
	 * Channels of the running task, written by fetchPlayBills and read by deliverResults to build
	 * one response per channel.
	 */
	JSONArray channelIds;
	/**
	 * Parameters of the running task; "start" and "end" are stored as Date objects, and
	 * deliverResults casts them back to Date.
	 */
	JSONObject requestParams;
	SimpleDateFormat dateTimeFormat;
	/**
	 * Receiver and extra object of the running task, passed to onSuccess by deliverResults.
	 */
	SuccessFailureCallback callback;
	JSONObject callbackExtra;

	public PlayBillLoader() {
		initialize();
	}

	private void initialize() {
		taskQueue = new ArrayList<>();
		dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
		// Gives channelCache its first empty object, which fetchPlayBills needs before its first
		// lookup.
		resetCaches();
	}

	/**
	 * Called after every change to the queue or to pendingRequest, so the timer runs exactly while
	 * there is work or a reply to wait for.
	 */
	private synchronized void updateTimer() {
		if (taskQueue.size() == 0) {
			// The timer is kept while a request is pending, even with an empty queue, so
			// processNextTask can still count down its timeout.
			if ((refreshTimer != null) && (pendingRequest == null)) {
				refreshTimer.cancel();
				refreshTimer = null;
			}
		} else {
			if (refreshTimer == null) {
				refreshTimer = new Timer();
				// Exceptions are caught inside run because an uncaught exception in a TimerTask
				// ends the Timer thread and stops every later tick.
				refreshTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						try {
							processNextTask();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}, 0, 10);
			}
		}
	}

	/**
	 * Builds a placeholder program with id "-1" for a channel that has no real program, used by
	 * queryPlayBillContexts when a reply lacks "current".
	 */
	public static JSONObject createFakeProgram(Date time, String channelId) {
		JSONObject result = new JSONObject();
		JsonUtils.putString(result, "id", "-1");
		JsonUtils.putString(result, "name", "");
		JsonUtils.putString(result, "introduce", "");

		// With a time, the placeholder covers one hour, both ends in DateUtils compact format;
		// without one it carries no times and is flagged with fakeProgram instead.
		if (time != null) {
			String startTime = DateUtils.formatCompact(time);
			String endTime = DateUtils.formatCompact(DateUtils.addHours(time, 1));
			JsonUtils.putString(result, "starttime", startTime);
			JsonUtils.putString(result, "endtime", endTime);
		} else {
			JsonUtils.putValue(result, "fakeProgram", true);
		}

		JsonUtils.putString(result, "channelid", channelId);
		JsonUtils.putString(result, "type", "PROGRAM");

		return result;
	}

	/**
	 * Runs one task: records its state in the fields, finds channels whose cached day cannot
	 * answer the range, sends one PlayBillList request per such channel in a single ExecuteBatch
	 * call, merges the reply into channelCache and ends in deliverResults. A count of -1 marks the
	 * fetched day with a one-hour expiry, and an isFillProgram of -1 leaves that parameter out.
	 */
	private void fetchPlayBills(final JSONArray channelIds, Date start, Date end, final int type, final int count, final int isFillProgram, final String channelName, final SuccessFailureCallback callback, final JSONObject extra) {

		try {

			final SimpleDateFormat dateFormat = new SimpleDateFormat("yMMdd", Locale.ENGLISH);
			final SimpleDateFormat dateCompactFormat = new SimpleDateFormat("yMMdd", Locale.ENGLISH);

			// Only one batch may be in flight; processNextTask also checks this before calling.
			if (pendingRequest != null) {
				return;
			}

			// Returns without calling the callback; processNextTask then moves on to the next task
			// on a later tick.
			if ((channelIds == null) || (channelIds.length() == 0)) {
				return;
			}

			this.channelIds = channelIds;
			this.requestParams = new JSONObject();

			if (start != null) {
				requestParams.put("start", start);
			}

			if (end != null) {
				requestParams.put("end", end);
			}

			requestParams.put("type", type);
			requestParams.put("count", count);

			if ((channelName != null) && (!channelName.isEmpty())) {
				requestParams.put("filterlist", channelName);
			}

			callbackExtra = extra;
			this.callback = callback;

			String channel = channelIds.getString(0);
			// The day key is the start date as yMMdd; every cache lookup and merge for this task
			// uses that single day.
			String dayKey = (start != null) ? dateFormat.format(start) : "";

			// find the channels without usable cached data
			int channelCount = channelIds.length();
			// Without a start date no day entry is chosen, so channels stays an empty array and
			// every channel becomes a cache miss.
			JSONArray channels = new JSONArray();
			final List<String> cacheMisses = new ArrayList<>();
			Date dateTime = new Date();

			for (int i = 0; i < channelCount; i++) {
				channel = channelIds.getString(i);

				// add the channel object if it's missing
				if (!channelCache.has(channel)) {
					JSONObject parent = new JSONObject();
					channelCache.put(channel, parent);
					JSONObject channelObj = new JSONObject();
					channelObj.put("id", channel);
					parent.put("channel", channelObj);
				}

				// select the cached channel entry
				JSONObject channelEntry = channelCache.getJSONObject(channel);

				// if we're requesting a specific day
				if ((dayKey != null) && (!dayKey.isEmpty())) {

					// add the day entry if it's missing
					if (!channelEntry.has(dayKey)) {
						JSONObject parent = new JSONObject();
						channelEntry.put(dayKey, parent);
						parent.put("programs", new JSONArray());
						parent.put("programsDic", new JSONObject());
					}

					// select the cached programs for the given day
					channels = channelEntry.getJSONObject(dayKey).getJSONArray("programs");
				}

				// check the range of start/end dates
				if ((channels != null) && (channels.length() > 0) && (start != null) && (end != null)) {

					// select first and last cached program
					JSONObject firstProgram = channels.getJSONObject(0);
					JSONObject lastProgram = channels.getJSONObject(channels.length() - 1);
					Long firstStartDate = firstProgram.getLong("startDate");
					Long firstEndDate = firstProgram.getLong("endDate");
					lastProgram.getLong("startDate");
					Long lastEndDate = lastProgram.getLong("endDate");

					// skip the channel if the cache covers the range, or if its day entry has not expired
					if (((firstStartDate <= start.getTime()) && (lastEndDate >= end.getTime())) || ((firstEndDate >= start.getTime()) && (channels.length() == count)) || !resetExpiredPrograms(channelEntry, dayKey, dateTime)) {
						continue;
					}
				}

				cacheMisses.add(channel);
			}

			// did we have cache misses, requests needed?
			if (cacheMisses.size() > 0) {
				// load all missing channel data
				SimpleDateFormat longDateFormat = new SimpleDateFormat("yMMddHHmmss", Locale.ENGLISH);
				String beginTime = "";
				String endTime = "";

				if (start != null) {
					beginTime = longDateFormat.format(start);
				}

				if (end != null) {
					endTime = longDateFormat.format(end);
				}

				JSONArray requestList = new JSONArray();

				for (int j = 0, c = cacheMisses.size(); j < c; j++) {

					JSONObject params = new JSONObject();
					params.put("type", type);
					params.put("count", count);
					params.put("offset", 0);

					// The parameter is spelled isFillProgram in EDS mode and isfillprogram
					// otherwise.
					if (isFillProgram != -1) {
						if (BackendProxy.isEdsMode()) {
							params.put("isFillProgram", isFillProgram);
						} else {
							params.put("isfillprogram", isFillProgram);
						}
					}

					// In EDS mode, types 1 and 2 always send isFillProgram 0, overwriting the
					// value set just above.
					if (BackendProxy.isEdsMode() && (type==1 || type == 2)){
						JsonUtils.putInt(params, "isFillProgram", 0);
					}

					JSONObject request = new JSONObject();
					request.put("name", "PlayBillList");
					request.put("param", params);

					// Requests are added in cacheMisses order; the reply handler relies on
					// response j answering cacheMisses j.
					if (!cacheMisses.get(j).isEmpty())
						params.put("channelid", cacheMisses.get(j));
					if (!beginTime.isEmpty())
						params.put("begintime", beginTime);
					if (!endTime.isEmpty())
						params.put("endtime", endTime);
					if (requestParams.has("filterlist") && !requestParams.getString("filterlist").isEmpty()) {
						params.put("filterlist", requestParams.getString("filterlist"));
					}

					requestList.put(request);
				}

				JSONObject root = new JSONObject();
				root.put("requestList", requestList);

				String url = BackendProxy.buildUrl("/ExecuteBatch");
				Log.d(logTag, "requesting batches:" + requestList.length());
				// The task is captured here so the reply can later be matched against currentTask.
				final PendingRequest task = currentTask;
				// The request body is the requestList array itself, serialized by JsonUtils.
				pendingRequest = LoaderFactory.create(url, JsonUtils.toJsonString(requestList), new ApiClient.ResultCallback() {
					@Override
					public void onResult(String result) {
						// A late reply to a dropped request is ignored once the next task has
						// replaced channelIds, requestParams and callback.
						if (currentTask != task) {
							return;
						}

						JSONObject rootCache = JsonUtils.parseObject(result);

						// With no usable reply, deliverResults still answers from whatever the
						// cache holds for the day.
						if ((result == null) || (result.equals("")) || (rootCache == null)) {
							pendingRequest = null;
							deliverResults(null);
							return;
						}

						try {
							JSONArray responseList = rootCache.getJSONArray("responseList");

							SimpleDateFormat dateFormat = new SimpleDateFormat("yMMdd", Locale.ENGLISH);

							JSONArray channelArr;
							int responseCount = responseList.length();
							String defaultDay = "";

							if ((requestParams.has("start")) && (!requestParams.getString("start").isEmpty())) {
								defaultDay = dateFormat.format(requestParams.get("start"));
							}

							// Without a start date nothing is cached and the raw response list is
							// passed on.
							if (defaultDay.isEmpty()) {
								deliverResults(responseList);
								return;
							}

							// cache arrays, kept from one response to the next
							JSONArray channelCacheArr = null;
							// These keep their values from the previous response when a channel
							// has no entry for the day, so programs may be merged into the
							// previous channel's arrays.
							JSONObject programDic = null;

							// enter responses into cache
							for (int j = 0; j < responseCount; j++) {
								String channel;

								try {
									JSONObject response = responseList.getJSONObject(j);
									JSONObject msg = response.getJSONObject("msg");
									channelArr = msg.getJSONArray("playbilllist");

									if (channelArr.length() > 0) {
										channel = channelArr.getJSONObject(0).getString("channelid");
									} else {
										// An empty list carries no channelid, so the channel is
										// taken from the request at the same position.
										channel = cacheMisses.get(j);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
									channelArr = new JSONArray();
									channel = cacheMisses.get(j);
								}

								DateFormat longDateFormat = DateUtils.getCompactFormatter();

								int programCount = channelArr.length();

								for (int k = 0; k < programCount; k++) {
									// Millisecond startDate and endDate are added to each program;
									// the coverage check, deliverResults and sortByStartDate
									// compare these.
									Long startTime = DateUtils.parseMillis(channelArr.getJSONObject(k).getString("starttime"));
									channelArr.getJSONObject(k).put("startDate", startTime);
									Long endTime = DateUtils.parseMillis(channelArr.getJSONObject(k).getString("endtime"));
									channelArr.getJSONObject(k).put("endDate", endTime);
								}

								// objects for the given default day
								JSONObject parent = channelCache.optJSONObject(channel);
								JSONObject channelObj = parent.optJSONObject(defaultDay);

								// select cache arrays
								if (channelObj != null) {
									channelCacheArr = channelObj.optJSONArray("programs");
									programDic = channelObj.optJSONObject("programsDic");
								}

								if (channelCacheArr == null) {
									channelCacheArr = new JSONArray();
								}

								// fill in the contents of the received channelArr into channelCacheArr
								for (int e = 0; e < programCount; e++) {
									JSONObject lastChannel = channelArr.getJSONObject(e);

									String id = lastChannel.getString("starttime");

									// Programs are keyed by their starttime string, so one already
									// cached is not added twice; with no programsDic nothing is
									// merged.
									if ((programDic != null) && (!programDic.has(id))) {
										channelCacheArr.put(lastChannel);
										programDic.put(id, lastChannel);
									}
								}

								// mark the new expiry date up to which data in this cache entry is valid
								if (requestParams.getInt("count") == -1) {
									JSONObject obj = parent.optJSONObject(defaultDay);
									if (obj != null) {
										obj.put("expiryDate", new Date().getTime() / 1000 + 3600);
									}
								}

								// sort the cached programs by start date
								channelCacheArr = sortByStartDate(channelCacheArr);
								if (channelObj != null) {
									channelObj.put("programs", channelCacheArr);
								}

								// For type 2 with count -1, a first program that began before the
								// requested start is cut to that start, in both startDate and
								// starttime.
								if ((channelCacheArr.length() > 0) && (requestParams.getInt("type") == 2) && (requestParams.getInt("count") == -1)) {
									JSONObject lastchan = channelCacheArr.getJSONObject(0);
									Date startDate = (Date)requestParams.get("start");
									Long startTime = startDate.getTime();

									if (Long.valueOf(lastchan.getLong("startDate")) < startTime) {
										lastchan.put("startDate", startTime);
										lastchan.put("starttime", longDateFormat.format(startDate));
									}
								}
							}

							// When a start day is set, deliverResults builds its answer from the
							// cache, not from this list.
							deliverResults(responseList);
						} catch (JSONException ex) {
							ex.printStackTrace();
							// A JSON error after the cache was partly updated still ends the task
							// through deliverResults.
							deliverResults(new JSONArray());
						}
					}
				});
			} else {
				// Every channel is covered, so the answer comes from the cache at once, before
				// fetchPlayBills returns.
				deliverResults(null);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns true only when the day entry exists and has no expiryDate or one earlier than
	 * dateTime; such an entry is emptied so the caller fetches it again.
	 */
	private boolean resetExpiredPrograms(JSONObject channelEntry, String dayKey, Date dateTime) {
		boolean result = false;

		try {
			JSONObject channelObj = channelEntry.has(dayKey) ? channelEntry.getJSONObject(dayKey) : null;

			if (channelObj == null) {
				return false;
			}

			Long expiryDate = channelObj.has("expiryDate") ? channelObj.getLong("expiryDate") : null;
			// Converted to seconds to match how expiryDate is stored in the reply handler.
			Long nowSeconds = dateTime.getTime() / 1000;

			if ((expiryDate == null) || (expiryDate < nowSeconds)) {

				channelObj.put("programs", new JSONArray());
				channelObj.put("programsDic", new JSONObject());

				if(channelObj.has("expiryDate")) {
					channelObj.remove("expiryDate");
				}

				result = true;
			}
		}
		catch (JSONException e){
			e.printStackTrace();
		}

		return result;
	}

    /**
     * Runs on each timer tick, and is synchronized with the queue methods so a task cannot be
     * taken and removed at the same time.
     */
    private synchronized void processNextTask() {
		if (pendingRequest != null) {
			// Each 10 ms tick while a request is outstanding uses up one unit. throttleCount
			// starts at 100, so after 101 ticks (about 1.01 s) the request is cancelled and
			// dropped, and the next task may start.
			if (--throttleCount < 0) {
				pendingRequest.cancel();
				pendingRequest = null;
			}

			return;
		}

		// A fresh timeout budget of 100 ticks for the task about to start.
		throttleCount = 100;

		if (taskQueue.size() > 0) {
			// The newest task is taken first; older tasks wait until no newer ones remain.
			currentTask = taskQueue.get(taskQueue.size() - 1);
			taskQueue.remove(currentTask);

			if (currentTask != null) {
				// The task fields are passed positionally: retryCount becomes the request type,
				// offset becomes the per-channel count and count becomes isFillProgram.
				fetchPlayBills(currentTask.results, currentTask.startTime, currentTask.endTime, currentTask.retryCount, currentTask.offset, currentTask.count, currentTask.name, currentTask.listener, currentTask.params);
			}
		} else {
			// Nothing left to run, so updateTimer stops the timer if no request is pending.
			updateTimer();
		}
    }

	/**
	 * Builds the answer for the running task, calls its callback and frees the loader for the next
	 * task. With a start day it reads each channel's cached programs; otherwise it uses the given
	 * array as is.
	 */
	private void deliverResults(JSONArray array) {

		JSONArray responses;
		int channelCount = channelIds.length();

		JSONArray dayCacheArr;
		JSONArray channelCacheArr = new JSONArray();
		String channel;
		responses = new JSONArray();
		JSONArray newPlaybillArr = new JSONArray();

		SimpleDateFormat dateFormat = new SimpleDateFormat("yMMdd", Locale.ENGLISH);

		new ContentModel();
		new Date();

		String defaultDay = null;

		if ((requestParams.has("start") && (requestParams.opt("start") != null))) {
			defaultDay = dateFormat.format(requestParams.opt("start"));
		}

		ContentModel programWrapper = new ContentModel();

		if ((defaultDay != null) && (!defaultDay.isEmpty())) {
			for (int i = 0; i < channelCount; i++) {
				channel = channelIds.optString(i);

				if ((channel == null) || (channel.isEmpty())) {
					// A channel with an empty id makes the raw array the whole answer, discarding
					// the per-channel responses built so far.
					responses = array;
					break;
				}

				JSONObject channelResponse = new JSONObject();

				JSONObject channelCacheArrTemp = channelCache.optJSONObject(channel);
				JSONObject programDic =  null;


				JSONObject channelMsg = new JSONObject();
				JSONArray newChannelArr = new JSONArray();
				JsonUtils.putValue(channelMsg, "playbilllist", newChannelArr);
				JsonUtils.putJsonObject(channelResponse, "msg", channelMsg);

				// A channel with no cache entry gets no response, so later responses move up one
				// position.
				if (channelCacheArrTemp == null) {
					continue;
				}

				if (channelCacheArrTemp.has(defaultDay)) {

					programDic = channelCacheArrTemp.optJSONObject(defaultDay);

					if (programDic != null) {
						dayCacheArr = programDic.optJSONArray("programs");
						// If the day entry is missing, channelCacheArr still holds the previous
						// channel's programs.
						channelCacheArr = dayCacheArr;
					}
				}

				if ((channelCacheArr != null) && (channelCacheArr.length() > 0)) {
					JSONObject msg = channelResponse.optJSONObject("msg");
					JSONArray channelArr = new JSONArray();

					if (msg != null) {
						channelArr = msg.optJSONArray("playbilllist");
					}

					int programCount = channelCacheArr.length();
					Long startDate = ((Date) requestParams.opt("start")).getTime();
					Long endDate = ((Date) requestParams.opt("end")).getTime();
					JSONObject programCache;
					int type = requestParams.optInt("type");

					int j = 0;

					// entries that are not objects are skipped
					while (j < programCount) {
						programCache = channelCacheArr.optJSONObject(j);

						if (programCache != null) {
							Long programStartDate = programCache.optLong("startDate");
							Long programEndDate = programCache.optLong("endDate");

							programWrapper.content = programCache;

							// check if not expired
							if ((!programWrapper.isExpired() || programWrapper.isTvodProgram()) && (((programStartDate >= startDate) && (programStartDate <= endDate)) || ((programEndDate >= startDate) && (programStartDate <= startDate)) || ((type == 0) && (channelCacheArr.length() == 1)))) {
								channelArr.put(programCache);
							}
						}

						j++;
					}
				}

				responses.put(channelResponse);
			}
		} else {
			responses = array;
		}

		// Second pass: each response's playbilllist becomes one element of the final array.
		channelCount = responses.length();

		for (int i = 0; i < channelCount; i++) {
			JSONObject channelResponse = responses.optJSONObject(i);

			if ((channelResponse == null)) {
				continue;
			}

			JSONObject msg = channelResponse.optJSONObject("msg");

			if ((msg == null) || (!msg.has("playbilllist"))) {
				continue;
			}

			JSONArray playbilllist = msg.optJSONArray("playbilllist");

			// In EDS mode, expired programs that are not TVOD are dropped again, this time from
			// raw responses too.
			if (BackendProxy.isEdsMode()) {

				int billCount = playbilllist.length();

				if (billCount > 0) {
					JSONArray newArr2 = new JSONArray();
					for (int p = 0; p < billCount; p++) {
						JSONObject jsonObject1 = playbilllist.optJSONObject(p);
						if (jsonObject1 != null) {
							String channelid = jsonObject1.optString("channelid");
							programWrapper.content = jsonObject1;

							if (!programWrapper.isExpired() || programWrapper.isTvodProgram()) {
								newArr2.put(jsonObject1);
							}
						} else {
							Logger.error(logTag, "null playbill");
						}
					}
					newPlaybillArr.put(newArr2);
					continue;
				}
			}

			// Outside EDS mode, and for empty lists, the list is passed on unchanged.
			newPlaybillArr.put(playbilllist);
		}

		responses = newPlaybillArr;

		responses.length();
        // The callback gets an array of program arrays, one per response that had a playbilllist,
        // and is called before pendingRequest is cleared.
        this.callback.onSuccess(responses, callbackExtra);
		// Clearing pendingRequest lets the next tick start the next task; updateTimer then stops
		// the timer if the queue is empty.
		pendingRequest = null;
		updateTimer();
	}

	/**
	 * Every entry must be a JSON object. Otherwise the JSONException ends the response handling,
	 * and the callback gets only what is already cached.
	 */
	private JSONArray sortByStartDate(JSONArray channelCacheArr) throws JSONException {
		JSONArray result = new JSONArray();
		List<JSONObject> channels = new ArrayList<>();
		for(int i = 0; i < channelCacheArr.length(); i++){
			channels.add(channelCacheArr.getJSONObject(i));
		}

		Collections.sort(channels, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject o1, JSONObject o2) {
				Long firstStart;
				Long secondStart = 0L;
				try {
					firstStart = o1.getLong("startDate");
				} catch (JSONException e) {
					firstStart = secondStart;
					return firstStart.compareTo(secondStart);
				}
				try {
					secondStart = o2.getLong("startDate");
				} catch (JSONException e) {
					// a missing start date counts as 0
				}
				return firstStart.compareTo(secondStart);
			}
		});
		for(int i = 0; i < channelCacheArr.length(); i++){
			result.put(channels.get(i));
		}
		return result;
	}

	/**
	 * Sends a single PlayBillList request outside the queue and the cache. The callback gets the
	 * whole reply object when it has a playbilllist and null otherwise; it is not called when the
	 * reply is null. Returns null if building the parameters fails.
	 */
	public ApiClient queryPlayBillPage(String channelId, String beginTime, String endTime, int type, final int offset, int count, int isFillProgram, String name, final JsonObjectCallback callback) {

		ApiClient request = null;
		JSONObject params = new JSONObject();

		try {

			params.put("type", type);
			params.put("count", count);
			params.put("offset", offset);

			if (isFillProgram != -1) {
				String key = BackendProxy.isEdsMode() ? "isFillProgram" : "isfillprogram";
				params.put(key, isFillProgram);
			}

			JSONObject payload = new JSONObject();
			payload.put("name", "PlayBillList");
			payload.put("param", params);

			if ((channelId != null) && (!channelId.isEmpty())) {
				params.put("channelid", channelId);
			}

			if ((beginTime != null) && (!beginTime.isEmpty())) {
				params.put("begintime", beginTime);
			}

			if ((endTime != null) && (!endTime.isEmpty())) {
				params.put("endtime", endTime);
			}

			if ((name != null) && (!name.isEmpty())) {
				params.put("filterlist", name);
			}

			String url = BackendProxy.buildUrl("/PlayBillList");

			// Only the params object is sent to /PlayBillList.
			request = LoaderFactory.createWithJson(url,params, new ApiClient.ResultCallback() {
				@Override
				public void onResult(String result) {
					if (result != null) {

						try {

							JSONObject root = new JSONObject(result);

							// if we got content, it's the expected response..
							if (root.has("playbilllist")) {
								if (callback != null) {
									callback.onResult(root);
								}
							} else {
								if (callback != null) {
									callback.onResult(null);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();

							if (callback != null) {
								callback.onResult(null);
							}
						}
					}
				}
			});
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return request;
    }

	/**
	 * Same request as queryPlayBillPage with offset fixed at 0, but the callback gets only the
	 * playbilllist array plus extra. Failures also arrive through onSuccess, with a null array.
	 */
	public ApiClient queryPlayBills(String channelId, String beginTime, String endTime, int type, int count, int isFillProgram, String name, SuccessFailureCallback callback, JSONObject extra) {

		ApiClient request = null;
		JSONObject params = new JSONObject();

		try {

			// set the params
			params.put("type", type);
			params.put("count", count);
			params.put("offset", 0);

			if (isFillProgram != -1) {
				String key = BackendProxy.isEdsMode() ? "isFillProgram" : "isfillprogram";
				params.put(key, isFillProgram);
			}

			JSONObject payload = new JSONObject();
			payload.put("name", "PlayBillList");
			payload.put("param", params);

			if ((channelId != null) && (!channelId.isEmpty())) {
				params.put("channelid", channelId);
			}

			if ((beginTime != null) && (!beginTime.isEmpty())) {
				params.put("begintime", beginTime);
			}

			if ((endTime != null) && (!endTime.isEmpty())) {
				params.put("endtime", endTime);
			}

			if ((name != null) && (!name.isEmpty())) {
				params.put("filterlist", name);
			}

			final JSONObject finalExtra = extra;
			final SuccessFailureCallback finalCallback = callback;

			String url = BackendProxy.buildUrl("/PlayBillList");

			// create the request
			request = LoaderFactory.createWithJson(url,params, new ApiClient.ResultCallback() {
				@Override
				public void onResult(String result) {
					if (result != null) {

						try {

							JSONObject root = new JSONObject(result);

							// if we got content, it's the expected response..
							if (root.has("playbilllist")) {
								if (finalCallback != null) {
									finalCallback.onSuccess(root.optJSONArray("playbilllist"), finalExtra);
								}
							} else {
								if (finalCallback != null) {
									finalCallback.onSuccess(null, finalExtra);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();

							if (finalCallback != null) {
								finalCallback.onSuccess(null, finalExtra);
							}
						}
					}
				}
			});
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		return request;
	}

	/**
	 * Load the program context for the given channel(s)
	 *
	 * The type is 0 for the current program and 1 for the next one.
	 */
	public ApiClient queryPlayBillContext(int type, Date dateTime, JSONArray channelIds, JsonArrayCallback callback) {
		return queryPlayBillContexts(type, dateTime, channelIds, 1, callback);
	}

	/**
	 * Query the current program context for the given channel(s)
	 */
	public ApiClient queryCurrentContext(JSONArray channelIds, JsonArrayCallback callback) {
		return queryPlayBillContext(0, new Date(), channelIds, callback);
	}

	/**
	 * Load several program contexts for the given channel(s)
	 *
	 * The limit is the number of following programs requested per channel.
	 */

	public ApiClient queryPlayBillContexts(int type, Date dateTime, JSONArray channelIds, int limit, final JsonArrayCallback callback) {

		// One date string, in DateUtils compact format, is used for every channel in the batch.
		String dateStr = DateUtils.getCompactFormatter().format(dateTime);

		// create batch request
		JSONArray requestList = new JSONArray();
		long channelCount = channelIds.length();

		for (int i = 0; i < channelCount; i++) {

			try {
				String channel = channelIds.getString(i);
				JSONObject params = new JSONObject();
				params.put("channelid", channel);
				params.put("type", type);
				params.put("nextNumber", limit);
				params.put("preNumber", 0);
				params.put("date", dateStr);

				JSONObject request = new JSONObject();
				request.put("name", "PlayBillContextEx");
				request.put("param", params);
				requestList.put(request);
			} catch (JSONException ex) {
				// A channel that fails here gets no request, so later responses no longer line up
				// with channelIds by index.
				ex.printStackTrace();
			}

		}

		String url = BackendProxy.buildUrl("/ExecuteBatch");

		// perform the request
		return LoaderFactory.create(url, JsonUtils.toJsonString(requestList), new ApiClient.ResultCallback() {
			@Override
			public void onResult(String result) {
				JSONArray channelArray = null;
				if (result != null) {
					JSONObject rootCache = JsonUtils.parseObject(result);

					if (rootCache != null) {
						// Return codes -2 and -3 end handling without calling the callback.
						if ( (rootCache.has("retcode") && (rootCache.optInt("retcode") == -2 || rootCache.optInt("retcode") == -3))){
							return;
						}

						channelArray = new JSONArray();

						try {
							JSONArray responseList = JsonUtils.getJsonArray(rootCache, "responseList");
							if (responseList != null) {
								int responseListCount = responseList.length();
								Date time = new Date();
								for (int i = 0; i < responseListCount; i++) {
									JSONObject response = responseList.getJSONObject(i);
									JSONArray programArray = new JSONArray();
									JSONObject msg = response.getJSONObject("msg");
									// Each channel's array starts with its current program, or a
									// one-hour placeholder starting now, followed by the entries
									// of nextList.
									if(msg.has("current")) {
										Object current = msg.opt("current");
										if(current == null){
											programArray.put(createFakeProgram(time, channelIds.optString(i)));
										}else{
											programArray.put(msg.get("current"));
										}
									}else{
										programArray.put(createFakeProgram(time, channelIds.optString(i)));
									}

									if (msg.has("nextList")) {

										JSONArray nextProgramsArray = msg.getJSONArray("nextList");
										for (int k = 0; k < nextProgramsArray.length(); k++) {
											programArray.put(nextProgramsArray.getJSONObject(k));
										}
									}
									channelArray.put(programArray);
								}
							}
						} catch (Exception ex) {
							// channels parsed so far are still delivered
						}

					}

				}

				// The callback gets null when the reply is null or cannot be parsed.
				if (callback != null) {
					callback.onResult(channelArray);
				}
			}
		});
	}

	/**
	 * Queues a load of today's programs (start at 0:00:00, end at 23:59:00 via DateUtils.withTime)
	 * or, if isToday is false, of the program at this moment. The task has type 0, count 1 and
	 * isFillProgram 1. An empty channel list returns without calling back.
	 */
	public void loadPlayBills(final  JSONArray channelIds, SuccessFailureCallback callback, JSONObject extra, boolean isToday) {
		Date startDate = new Date();

		if (channelIds.length() == 0) {
			return;
		}

		Date endDate;

		if (isToday) {
			startDate = DateUtils.withTime(startDate, 0, 0, 0);
			endDate = DateUtils.withTime(startDate, 23, 59, 0);
		} else {
			endDate = startDate;
		}

		enqueueTask(channelIds, startDate, endDate, 0, 1, 1, null, callback, extra);
	}

	/**
	 * Request only the program following the given date for the given channel(s).
	 */
	public ApiClient queryNextContext(final JSONArray channelIds, final Date dateTime, final JsonArrayCallback callback) {
		return queryPlayBillContext(1, dateTime, channelIds, callback);
	}

	/**
	 * Enqueue a request for the asynchronous gathering of play bill data
	 */
	public synchronized PendingRequest enqueueTask(JSONArray channelIds, Date startDate, Date endDate, int type, int offset, int count, String name, SuccessFailureCallback callback, JSONObject extra) {

		PendingRequest returnValue = new PendingRequest();

		returnValue.results = channelIds;
		returnValue.startTime = startDate;
		returnValue.endTime = endDate;
		returnValue.retryCount = type;
		returnValue.offset = offset;
		returnValue.count = count;
		returnValue.name = name;
		returnValue.listener = callback;
		returnValue.params = extra;

		taskQueue.add(returnValue);
		updateTimer();

		return returnValue;
	}


    /**
     * A queued task is removed and never fetched; for the running task, the request in flight is
     * cancelled and cleared so the next tick can start another task.
     */
    public synchronized void cancelTask(PendingRequest content) {
		if (content != null) {
			if (content == currentTask) {
				if (pendingRequest != null) {
					pendingRequest.cancel();
				}

				pendingRequest = null;
			} else {
				taskQueue.remove(content);
			}

			updateTimer();
		}
    }

    /**
     * Drops every cached day for every channel along with the last task's channels and parameters.
     */
    public void resetCaches() {
		channelCache = new JSONObject();
		channelIds = new JSONArray();
		requestParams = new JSONObject();
	}

	/**
	 * Same as enqueueTask.
	 */
	public PendingRequest requestPrograms(JSONArray channelIds, Date startDate, Date endDate, int type, int offset, int count, String name, SuccessFailureCallback callback, JSONObject extra) {
		return enqueueTask(channelIds, startDate, endDate, type, offset, count, name, callback, extra);
	}

	/**
	 * Same as enqueueTask.
	 */
	public PendingRequest loadPrograms(JSONArray channelIds, Date startDate, Date endDate, int type, int offset, int count, String name, SuccessFailureCallback callback, JSONObject extra) {
		return enqueueTask(channelIds, startDate, endDate, type, offset, count, name, callback, extra);
	}

	/**
	 * Same as loadPlayBills with isToday.
	 */
	public void fetchPrograms(JSONArray channelIds, SuccessFailureCallback callback, JSONObject extra, boolean isToday) {
		loadPlayBills(channelIds, callback, extra, isToday);
	}

	public void fetchCurrentPrograms(JSONArray channelIds, SuccessFailureCallback callback, JSONObject extra, boolean isToday) {
		loadPlayBills(channelIds, callback, extra, isToday);
	}

	/**
	 * Current program of each channel, via queryCurrentContext.
	 */
	public ApiClient fetchCurrentPrograms(JSONArray channelIds, JsonArrayCallback callback) {
		return queryCurrentContext(channelIds, callback);
	}

	/**
	 * Same as queryPlayBillPage.
	 */
	public ApiClient fetchPlaybills(String channelId, String beginTime, String endTime, int type, int offset, int count, int isFillProgram, String name, JsonObjectCallback callback) {
		return queryPlayBillPage(channelId, beginTime, endTime, type, offset, count, isFillProgram, name, callback);
	}

	/**
	 * Same as queryPlayBills.
	 */
	public ApiClient fetchPlaybillsForCategory(String channelId, String beginTime, String endTime, int type, int count, int isFillProgram, String name, SuccessFailureCallback callback, JSONObject extra) {
		return queryPlayBills(channelId, beginTime, endTime, type, count, isFillProgram, name, callback, extra);
	}

	/**
	 * Clears the cache only; queued tasks and the request in flight go on.
	 */
	public void reset() {
		resetCaches();
	}

	/**
	 * Drops every queued task and cancels the request in flight.
	 */
	public synchronized void clearPending() {
		taskQueue.clear();
		if (pendingRequest != null) {
			pendingRequest.cancel();
			pendingRequest = null;
		}
		updateTimer();
	}

	/**
	 * Same as clearPending.
	 */
	public void cancel() {
		clearPending();
	}

	/**
	 * Same as enqueueTask, with the same argument mapping.
	 */
	public PendingRequest loadPlayBills(JSONArray channelIds, Date startDate, Date endDate, int type, int offset, int count, String name, SuccessFailureCallback callback, JSONObject extra) {
		return enqueueTask(channelIds, startDate, endDate, type, offset, count, name, callback, extra);
	}
}

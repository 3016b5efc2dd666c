/*
 * Keeps in-memory caches of PVR recordings and talks to the AddPVR, DeletePVR, QueryPVR and
 * UpdatePVR services to fill and change them. Successful add and query responses create the maps
 * lazily and store each recording JSON by program id and by pvr id, record every pvr id per
 * program, and derive a status for the program. Status is worked out by comparing a moment with
 * the recording's parsed begin and end times, and each such check overwrites the program's entry
 * in the shared status map. Deletion purges the caches before its request is sent, and a
 * successful update patches the cached end time.
 */
package ae.quavivik.elifeon.backend.managers;

import app.callbacks.JsonObjectCallback;

import app.backend.BackendProxy;

import app.callbacks.JsonArrayCallback;

import app.util2.DateUtils;

import ae.quavivik.elifeon.components.universe.PvrContentCell;

import app.api.ApiClient;

import app.api.LoaderFactory;

import util.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecorderManager {

    public static long                         timeout;
    /**
     * Holds one recording per program; a later add or query for the same program replaces the
     * earlier object.
     */
    private       HashMap<String, JSONObject>  recordingsByProgram;
    private       HashMap<String, JSONObject>  recordingsById;
    /**
     * Holds every pvr id known for a program, in insertion order. Entries are only added after
     * both response callbacks have created recordingsById and statuses, so status lookups that
     * find a program here can read those maps without null checks.
     */
    private       HashMap<String, JSONArray>   pvrIdsByProgram;
    /**
     * Holds the most recently derived status per program. Every call to updateStatus writes to it,
     * including calls made only to read a status.
     */
    private       HashMap<String, RecorderStatus> statuses;
    /**
     * Maps a program to a single pvr id, the last one added or queried, whereas pvrIdsByProgram
     * keeps all of them.
     */
    private       HashMap<String, String>      pvrIds;

    /**
     * FAILED is only set by queryRecordings from the server's status; the other values come from
     * comparing a time with the begin and end times.
     */
    public enum RecorderStatus {
        RECORDING,
        FAILED,
        RECORDED,
        NOT_RECORDED,
        SCHEDULED
    }

    static {
        timeout = 120000;
    }

    // Appends the pvr id to the program's list, keeping each id only once.
    private void addPvrId(String programId, String pvrId) {
        JSONArray ids;
        // The program's list is rebuilt without pvrId, and pvrId is then appended, so an id
        // already present moves to the end. For example, adding "a" to ["a","b"] gives ["b","a"].
        if ((pvrIdsByProgram != null) && (pvrIdsByProgram.size() != 0)) {
            ids = new JSONArray();
            if (pvrIdsByProgram.containsKey(programId)) {
                JSONArray existing = pvrIdsByProgram.get(programId);
                if (existing != null) {
                    int length = existing.length();
                    for (int i = 0; i < length; i++) {
                        String id = existing.optString(i);
                        if (!pvrId.equals(id)) {
                            ids.put(id);
                        }
                    }
                }
            }
        } else {
            // A null or empty map starts over with a fresh map and a one-element list.
            pvrIdsByProgram = new HashMap<>();
            ids = new JSONArray();
        }
        ids.put(pvrId);
        pvrIdsByProgram.put(programId, ids);
    }


    /**
     * Builds an AddPVR request from the arguments. On a zero retcode it caches that same request
     * object as the recording and calls the callback once with the parsed result. If begin, end or
     * program id is null and a callback exists, it returns null at once and reports a null result.
     */
    public ApiClient addRecording(String mediaId, int channelNo, final String programId, final String beginTime, final String endTime, String deviceId, String profileId, int status, int type, final JsonObjectCallback callback) {
        final JSONObject request = new JSONObject();
        if (((beginTime == null) || (endTime == null) || (programId == null)) && (callback != null)) {
            callback.onResult(null);
            return null;
        }
        try {
            // The channel id is looked up by number and only sent when the channel service knows
            // the channel; channelNo is sent either way.
            JSONObject channel = BackendProxy.getInstance().channelService.getChannelByNumber(channelNo);
            if (channel != null) {
                JsonUtils.putSafe(request, "channelId", channel.optString("id"));
            }
            request.put("channelNo", channelNo);
            if (programId != null) {

                request.put("programId", programId);

            }
            if (beginTime != null) {
                request.put("beginTime", beginTime);
            }
            if (endTime != null) {
                request.put("endTime", endTime);
            }
            if (deviceId != null) {
                request.put("deviceId", deviceId);
            }
            if (profileId != null) {
                request.put("profileId", profileId);
            }
            request.put("status", status);
            // Any type other than 1 or 2 is left out of the request.
            if ((type == 1) || (type == 2)) {
                request.put("type", type);
            }

            // In EDS mode the request also asks the server to check for an existing recording and
            // may carry the media id.
            if (BackendProxy.isEdsMode()) {
                request.put("checkExist", 1);
                if (mediaId != null) {
                    request.put("mediaId", mediaId);
                }

            }
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        String url = BackendProxy.getInstance().getServiceUrl("/AddPVR");
        // Captured when the request is built, so the stored recordingTime and the derived status
        // reflect send time, not response time.
        final Date recordingTime = new Date();
        return LoaderFactory.createWithJson(url, request, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String response) {
                JSONObject result = JsonUtils.parse(response);
                // A missing retcode, a nonzero retcode or an unparsable response skips all caching
                // and only forwards the result, which may be null.
                if ((result != null) && (result.has("retcode")) && (result.optInt("retcode") == 0)) {
                    if (pvrIds == null) {
                        pvrIds = new HashMap<>();
                    }
                    if (statuses == null) {
                        statuses = new HashMap<>();
                    }
                    if (recordingsByProgram == null) {
                        recordingsByProgram = new HashMap<>();
                    }
                    if (recordingsById == null) {
                        recordingsById = new HashMap<>();
                    }
                    String pvrId = result.optString("pvrId");
                    // The request object gains the server's pvrId and a compact recordingTime, and
                    // that one object is shared by both recording maps.
                    JsonUtils.putSafe(request, "recordingTime", ((DateUtils) null).formatCompact(recordingTime));
                    JsonUtils.putSafe(request, "pvrId", pvrId);
                    recordingsByProgram.put(programId, request);
                    recordingsById.put(pvrId, request);
                    addPvrId(programId, pvrId);
                    // Needs statuses to exist, which is why the maps are created lazily above
                    // before this call.
                    updateStatus(programId, beginTime, endTime, recordingTime);
                    pvrIds.put(programId, result.optString("pvrId"));
                    if (callback != null) {
                        callback.onResult(result);
                        // Returning here keeps the callback from being called a second time by the
                        // shared path below.
                        return;
                    }
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Parses both times and places the date relative to them, storing the result for the program.
     * Unparsable times or a null date give NOT_RECORDED without touching statuses. A date equal to
     * begin or end matches none of the strict comparisons, so it also returns NOT_RECORDED without
     * storing anything.
     */
    public RecorderStatus updateStatus(String programId, String beginTime, String endTime, Date date) {
        Date begin = DateUtils.parseCompact(beginTime);
        Date end = DateUtils.parseCompact(endTime);
        if ((begin == null) || (end == null) || (date == null)) {
            return RecorderStatus.NOT_RECORDED;
        }
        if ((date.after(begin)) && (date.before(end))) {
            statuses.put(programId, RecorderStatus.RECORDING);
            return RecorderStatus.RECORDING;
        }
        if (date.after(end)) {
            statuses.put(programId, RecorderStatus.RECORDED);
            return RecorderStatus.RECORDED;
        }
        if (date.before(begin)) {
            statuses.put(programId, RecorderStatus.SCHEDULED);
            return RecorderStatus.SCHEDULED;
        }
        return RecorderStatus.NOT_RECORDED;
    }

    /**
     * Removes the pvr id from every local cache, including the shared PvrContentCell cache, before
     * the DeletePVR request is sent. The caches stay purged whatever the server answers. The
     * callback gets the parsed response, which may be null.
     */
    public ApiClient deleteRecording(String pvrId, final JsonObjectCallback callback) {
        String url = BackendProxy.getInstance().getServiceUrl("/DeletePVR");

        JSONObject request = new JSONObject();
        JsonUtils.putSafe(request, "pvrId", pvrId);
        if (recordingsById != null) {
            recordingsById.remove(pvrId);
        }
        if ((PvrContentCell.recordingCache != null) && (PvrContentCell.recordingCache.containsKey(pvrId))) {
            PvrContentCell.recordingCache.remove(pvrId);
        }
        List<String> toDelete = new ArrayList<>();

        // Rewrites each program's list without pvrId. Programs whose list becomes empty are
        // collected first and removed after the loop, so the key set is not changed while it is
        // being iterated.
        if ((pvrIdsByProgram != null) && (pvrIdsByProgram.size() > 0)) {
            for (String programId : pvrIdsByProgram.keySet()) {
                JSONArray ids = pvrIdsByProgram.get(programId);
                if (ids != null) {
                    int length = ids.length();
                    JSONArray remaining = new JSONArray();
                    for (int i = 0; i < length; i++) {
                        String id = ids.optString(i);
                        if ((id != null) && (!id.equals(pvrId))) {
                            remaining.put(id);
                        }
                    }
                    if (remaining.length() > 0) {
                        pvrIdsByProgram.put(programId, remaining);
                    } else {
                        toDelete.add(programId);
                    }
                }
            }
        }
        // Programs left without any recording are dropped from the map.
        int count = toDelete.size();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                pvrIdsByProgram.remove(toDelete.get(i));
            }
        }
        if (pvrIds != null) {
            // Only the first program mapped to this pvr id is cleared, together with its status
            // and cached recording. The break also ends iteration right after the removal.
            for (String programId : pvrIds.keySet()) {
                if (pvrIds.get(programId).equals(pvrId)) {
                    pvrIds.remove(programId);
                    statuses.remove(programId);
                    recordingsByProgram.remove(programId);
                    break;
                }
            }
        }
        return LoaderFactory.createWithJson(url, request, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String response) {
                JSONObject result = JsonUtils.parse(response);
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Returns the map instance held here, not a copy, and null before any successful add or query.
     */
    public HashMap<String, JSONObject> getRecordingsById() {
        return recordingsById;
    }

    public JSONObject getRecordingByProgram(String programId) {
        if ((recordingsByProgram != null) && (recordingsByProgram.size() > 0)) {
            return recordingsByProgram.get(programId);
        }
        return null;
    }

    /**
     * Walks the program's pvr ids in order and returns the first whose status at the current time
     * equals the given one, or null. Each check overwrites the program's stored status, so
     * afterwards statuses holds the result for the last id examined.
     */
    public String findPvrIdByStatus(String programId, RecorderStatus status) {
        Date now = new Date();
        if ((pvrIdsByProgram != null) && (pvrIdsByProgram.size() > 0) && (pvrIdsByProgram.containsKey(programId))) {
            JSONArray ids = pvrIdsByProgram.get(programId);
            if ((ids != null) && (ids.length() > 0)) {
                int length = ids.length();
                for (int i = 0; i < length; i++) {
                    String id = ids.optString(i);
                    if (recordingsById.containsKey(id)) {
                        JSONObject recording = recordingsById.get(id);
                        if ((recording != null) && (updateStatus(programId, recording.optString("beginTime"), recording.optString("endTime"), now) == status)) {
                            return id;
                        }
                    }
                }
            }
        }
        return null;
    }

    public JSONArray getPvrIds(String programId) {
        if ((pvrIdsByProgram != null) && (pvrIdsByProgram.size() > 0)) {
            return pvrIdsByProgram.get(programId);
        }
        return null;
    }

    public JSONObject getRecording(String pvrId) {
        if ((recordingsById != null) && (recordingsById.size() > 0)) {
            return recordingsById.get(pvrId);
        }
        return null;
    }

    // A recording in progress wins; otherwise the status of the last known recording is returned.
    public RecorderStatus getProgramStatus(String programId) {
        Date now = new Date();
        if ((pvrIdsByProgram == null) || (!pvrIdsByProgram.containsKey(programId))) {
            return RecorderStatus.NOT_RECORDED;
        }
        JSONArray ids = pvrIdsByProgram.get(programId);
        if ((ids == null) || (ids.length() <= 0)) {
            return RecorderStatus.NOT_RECORDED;
        }
        int length = ids.length();
        RecorderStatus status = RecorderStatus.NOT_RECORDED;
        // For example, with ids [a, b] where a has ended and b has not yet begun, a yields
        // RECORDED, then b yields SCHEDULED, which is returned. Ids with no cached recording are
        // skipped and leave the status unchanged.
        for (int i = 0; i < length; i++) {
            String id = ids.optString(i);
            JSONObject recording = recordingsById.get(id);
            if (recording != null) {
                status = updateStatus(programId, recording.optString("beginTime"), recording.optString("endTime"), now);
                if (status == RecorderStatus.RECORDING) {
                    return status;
                }
            }
        }
        return status;
    }

    /**
     * Returns the status of one recording at the current time, storing it under the given program
     * id. An unknown pvr id, or a null recordings map, gives NOT_RECORDED.
     */
    public RecorderStatus getPvrStatus(String pvrId, String programId) {
        Date now = new Date();
        RecorderStatus initialStatus = RecorderStatus.RECORDING;
        JSONObject recording = (recordingsById != null) ? recordingsById.get(pvrId) : null;
        if (recording != null) {
            RecorderStatus status = updateStatus(programId, recording.optString("beginTime"), recording.optString("endTime"), now);
            RecorderStatus recordingStatus = RecorderStatus.RECORDING;
            return status;
        }
        return RecorderStatus.NOT_RECORDED;
    }

    /**
     * Requests the full recording list with a fixed paging and status filter. Every entry is
     * loaded into the caches, and the callback receives the raw array, or null when the response
     * or its pvrlist is missing. Null is only returned if building the request throws.
     */
    public ApiClient queryRecordings(final JsonArrayCallback callback) {
        String url = BackendProxy.buildServiceUrl("/QueryPVR");
        JSONObject request = new JSONObject();
        try {
            request.put("count", -1);
            request.put("offset", 0);
            request.put("status", "-2,-1,0,1,2");
            if (BackendProxy.isEdsMode()) {
                request.put("type", "0");
            }
            ApiClient client = LoaderFactory.createWithJson(url, request, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String response) {
                    if (response != null) {
                        JSONObject result = JsonUtils.parse(response);
                        if ((result != null) && (result.has("pvrlist"))) {
                            if (statuses == null) {
                                statuses = new HashMap<>();
                            }
                            if (pvrIds == null) {
                                pvrIds = new HashMap<>();
                            }
                            if (recordingsByProgram == null) {
                                recordingsByProgram = new HashMap<>();
                            }
                            if (recordingsById == null) {
                                recordingsById = new HashMap<>();
                            }
                            JSONArray recordings = JsonUtils.getArray(result, "pvrlist");
                            Date now = new Date();
                            // Entries are processed in array order, so for a program that appears
                            // more than once, the last entry wins in recordingsByProgram, pvrIds
                            // and statuses, while pvrIdsByProgram keeps every id.
                            for (int i = 0; i < recordings.length(); i++) {
                                JSONObject recording = recordings.optJSONObject(i);
                                String beginTime = recording.optString("beginTime");
                                String endTime = recording.optString("endTime");
                                String programId = recording.optString("programId");
                                String pvrId = recording.optString("pvrId");
                                Date begin = DateUtils.parseCompact(beginTime);
                                Date end = DateUtils.parseCompact(endTime);
                                recordingsByProgram.put(programId, recording);
                                recordingsById.put(pvrId, recording);
                                pvrIds.put(programId, recordings.optJSONObject(i).optString("pvrId"));
                                addPvrId(programId, pvrId);

                                if ((begin != null) && (end != null)) {
                                    // A server status of 2 marks the program FAILED before any
                                    // time comparison. Entries whose times do not parse get no
                                    // status at all.
                                    if (recording.optInt("status") == 2) {
                                        statuses.put(programId, RecorderStatus.FAILED);
                                    } else if ((now.after(begin)) && (now.before(end))) {
                                        statuses.put(programId, RecorderStatus.RECORDING);
                                    } else if (now.after(end)) {
                                        statuses.put(programId, RecorderStatus.RECORDED);
                                    } else if (now.before(begin)) {
                                        statuses.put(programId, RecorderStatus.SCHEDULED);
                                    } else if (recording.optInt("status") == -1) {
                                        statuses.put(programId, RecorderStatus.NOT_RECORDED);
                                    }
                                }
                            }
                            if (callback != null) {
                                callback.onResult(recordings);
                            }
                            // Returning here keeps the null-result callback below from also
                            // firing.
                            return;
                        }
                    }

                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            });
            return client;
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return null;
    }

    /**
     * Sends new begin and end times for a recording. On a zero retcode only the cached end time is
     * patched, and the first program mapped to this pvr id is marked RECORDED regardless of the
     * times.
     */
    public ApiClient updateRecording(final String pvrId, final String beginTime, final String endTime, final JsonObjectCallback callback) {
        String url = BackendProxy.buildServiceUrl("/UpdatePVR");
        final JSONObject request = new JSONObject();
        JsonUtils.putSafe(request, "pvrId", pvrId);
        JsonUtils.putSafe(request, "beginTime", beginTime);
        JsonUtils.putSafe(request, "endTime", endTime);
        return LoaderFactory.createWithJson(url, request, new ApiClient.ResultCallback() {
            @Override
            public void onResult(String response) {
                JSONObject result = JsonUtils.parse(response);
                // The callback runs before the caches are patched, so code in it still sees the
                // old end time.
                if (callback != null) {
                    callback.onResult(result);
                }
                if ((result != null) && (result.has("retcode")) && (result.optInt("retcode") == 0)) {
                    JSONObject recording = (recordingsById != null) ? recordingsById.get(pvrId) : null;
                    // The end time is written only into objects that already carry one. Because
                    // add and query store the same object in both maps, the second write below is
                    // usually a repeat.
                    if ((recording != null) && (recording.has("endTime"))) {
                        JsonUtils.putSafe(recording, "endTime", endTime);
                    }
                    if ((pvrIds != null) && (pvrIds.size() > 0)) {
                        Iterator<String> iterator = pvrIds.keySet().iterator();
                        while (iterator.hasNext()) {
                            String programId = iterator.next();
                            // Assumes statuses exists, which holds whenever pvrIds does, since
                            // both are created together in the add and query callbacks.
                            if (pvrIds.get(programId).equals(pvrId)) {
                                statuses.put(programId, RecorderStatus.RECORDED);
                                if ((recordingsByProgram != null) && (recordingsByProgram.size() > 0)) {
                                    JSONObject programRecording = recordingsByProgram.get(programId);
                                    if ((programRecording != null) && (programRecording.has("endTime"))) {
                                        JsonUtils.putSafe(programRecording, "endTime", endTime);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Creates the status map if needed, so the shared updateStatus can store its result even
     * before any server response has been handled.
     */
    public RecorderStatus getRecordingStatus(String programId, String beginTime, String endTime, Date date) {
        if (statuses == null) {
            statuses = new HashMap<>();
        }
        return updateStatus(programId, beginTime, endTime, date);
    }
}

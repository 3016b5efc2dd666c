/*
 * Collects recordings for the current profile from the recorder manager and lists them in the
 * inherited dataArray, newest begin time first. loadContent returns the cached list when it has
 * one. Otherwise it queries the recorder, groups qualifying recordings in mSortedMap by parsed
 * begin time through addRecorded, flattens the map into dataArray and notifies the delegate. Only
 * recordings the recorder manager reports as recording or recorded are listed, and sub profiles
 * see only those carrying their own profileId. mIsLoading stops a second query from starting while
 * one is pending.
 */
package ae.quavivik.elifeon.backend.services.mymedia;

import ae.quavivik.elifeon.backend.managers.RecorderManager;
import ae.quavivik.elifeon.backend.services.AbstractService;

import menu.ProfileModel;

import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import app.util2.DateUtils;

import util.JsonUtils;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMediaRecordedPVRService extends AbstractService {

    /**
     * Ordered by begin time in reverse once a query result arrives; each value holds the
     * recordings sharing that instant. Null until the first result is processed.
     */
    TreeMap<Date, JSONArray> mSortedMap;

    /**
     * Drops recordings that have no pvrId or whose beginTime DateUtils.parseCompact cannot parse.
     * At a begin time already present, the new recording goes first, followed by the earlier ones
     * minus any with the same pvrId or with none; e.g. a slot holding [A pvr 1, B pvr 2] plus C
     * pvr 1 becomes [C, B].
     */
    protected void addRecorded(JSONObject object) {
        if (object == null || object.optString("pvrId").isEmpty()) {
            return;
        }
        String beginTime = object.optString("beginTime");
        Date time = DateUtils.parseCompact(beginTime);
        if (time == null) {
            return;
        }
        JSONArray array = new JSONArray();
        if (mSortedMap.containsKey(time)) {
            JSONArray recorded = mSortedMap.get(time);
            JsonUtils.append(array, object);
            if (recorded != null && recorded.length() > 0) {
                int l = recorded.length();
                String id = object.optString("pvrId");
                for (int i = 0; i < l; ++i) {
                    object = recorded.optJSONObject(i);
                    if (object != null && !object.optString("pvrId").isEmpty() && !object.optString("pvrId").equals(id)) {
                        JsonUtils.append(array, object);
                    }
                }
            }
        } else {
            JsonUtils.append(array, object);
        }
        mSortedMap.put(time, array);
    }
    protected void addScheduled(JSONObject object){}
    @Override
    public boolean shouldUpdate() {
        return true;
    }

    @Override
    public void loadContent() {
        // A non-empty dataArray is treated as current and republished without a query, so no later
        // call requeries while dataArray holds items.
        boolean exists = dataArray != null && dataArray.length() > 0;
        if (exists) {
            if (delegate != null) {
                delegate.onPrimaryAction();
            }
            return;
        }

        if (mIsLoading) {
            return;
        }
        mIsLoading = true;

        if (delegate != null) {
            delegate.onCancel();
        }

        final BackendProxy backendProxy = BackendProxy.getInstance();
        final RecorderManager recorderManager =  backendProxy.recorderManager;



        // An earlier request still held in urlLoader is cancelled before the new one replaces it.
        if (urlLoader != null) {
            urlLoader.cancel();
            urlLoader = null;
        }
        final MyMediaRecordedPVRService self = this;
        urlLoader = recorderManager.queryRecordings(new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray jsonArray) {

                mIsLoading = false;
                // The callback reads the recorder manager's id map rather than the jsonArray it is
                // given, so the list reflects whatever that map holds after the query.
                final HashMap<String, JSONObject> recordedByPvrId = recorderManager.getRecordingsById();
                mSortedMap = new TreeMap<>(Collections.<Date>reverseOrder());
                dataArray = new JSONArray();
                ProfileModel profileData = null;

                profileData = backendProxy.accountInfo;

                String currentProfileId = profileData != null ? profileData.getId() : null;

                if (recordedByPvrId != null && recordedByPvrId.size() > 0) {
                    Date now = new Date();
                    for (String pvrId : recordedByPvrId.keySet()) {
                        JSONObject item = recordedByPvrId.get(pvrId);
                        if (item == null) {
                            continue;
                        }
                        if (!item.has("beginTime")) {
                            continue;
                        }
                        // sub profiles only see their own recordings
                        if (profileData != null && !profileData.isMainProfile()) {
                            if (!item.has("profileId") || !item.optString("profileId").equals(currentProfileId)) {
                                continue;
                            }
                        }
                        String beginDate = item.optString("beginTime");
                        Date date = DateUtils.parseCompact(beginDate);
                        // Items whose status field is 2 are skipped before updateStatus is asked
                        // for their state.
                        if (item.optInt("status") == 2) {
                            continue;
                        }
                        // Each status comes from the program id and the begin and end times,
                        // compared against one now taken before the loop, so every item is judged
                        // at the same instant.
                        RecorderManager.RecorderStatus status = recorderManager.updateStatus(item.optString("programId"), item.optString("beginTime"), item.optString("endTime"), now);
                        boolean isRecorded = status == RecorderManager.RecorderStatus.RECORDING || status == RecorderManager.RecorderStatus.RECORDED;
                        if (!isRecorded) {
                            if (status == RecorderManager.RecorderStatus.SCHEDULED) {
                                addScheduled(item);
                            }
                            continue;
                        }
                        addRecorded(item);
                    }

                    // If no recording qualified and there is no no-data delegate, the else branch
                    // runs and the primary delegate is notified with an empty dataArray.
                    if (mSortedMap.size() == 0 && mNoDataDelegate != null) {
                        mNoDataDelegate.serviceHasNoData(self);
                    } else {
                        JSONObject selected = new JSONObject();
                        // Walking the reverse-ordered keys appends the newest begin times first,
                        // and within one time keeps the order addRecorded built.
                        for (Date d : mSortedMap.keySet()) {
                            JSONArray array = mSortedMap.get(d);
                            if (array == null || array.length() <= 0) {
                                continue;
                            }
                            int l = array.length();
                            JSONObject item;
                            for (int i = 0; i < l; ++i) {
                                item = array.optJSONObject(i);
                                if (item == null || item.optString("pvrId").isEmpty()) {
                                    continue;
                                }
                                if (!selected.has(item.optString("pvrId"))) {
                                    JsonUtils.append(dataArray, item);
                                }
                            }
                        }
                        if (delegate != null) {
                            delegate.onPrimaryAction();
                        }
                    }


                } else {
                    if (mNoDataDelegate != null) {
                        mNoDataDelegate.serviceHasNoData(self);
                    }
                }

            }
        });
    }


}

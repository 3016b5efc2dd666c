/*
 * Lists recordings of type RECORD_TYPE from the recorder manager: scheduled ones, or ones
 * recording or recorded, depending on mIsScheduled. loadContent queries the recorder, keeps the
 * matching items, requests program details for them from the content service and passes the
 * response through filterData into dataArray. It then attaches each matching raw recording under
 * recorderContent. vaccinateWithRecordFlag matches against mRequestedRecords, which is filled in
 * the first step, so it must run after a query has completed. The no-data message is chosen to
 * match the mode.
 */
package ae.quavivik.elifeon.backend.services.mymedia;

import ae.quavivik.elifeon.backend.managers.RecorderManager;
import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;

import config.Theme;

import util.JsonUtils;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMediaRecordedService extends AbstractService {
    /**
     * Only recordings whose type field equals this value are listed.
     */
    public static final int RECORD_TYPE = 2;
    /**
     * False by default, which selects items that are recording or recorded; true selects scheduled
     * items.
     */
    protected boolean mIsScheduled;
    /**
     * Maps each requested pvrId to the raw recording it came from; rebuilt on every query result.
     */
    protected HashMap<String, JSONObject> mRequestedRecords;

    /**
     * The detail request last sent, kept on the instance after the request.
     */
    protected JSONArray mRequestList;


    @Override
    public void init() {

    }

    @Override
    public void loadContent() {
        if (delegate != null) {
            delegate.onCancel();
        }

        final RecorderManager recorderManager = BackendProxy.getInstance().recorderManager;
        final MyMediaRecordedService self = this;
        urlLoader = recorderManager.queryRecordings(new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray jsonArray) {

                urlLoader = null;

                // A null response returns without notifying either delegate, unlike an empty one.
                if (jsonArray == null) {
                    return;
                }
                if (jsonArray.length() == 0) {
                    if (delegate != null) {
                        delegate.onPrimaryAction();
                    }

                    if (mNoDataDelegate != null) {
                        mNoDataDelegate.serviceHasNoData(self);
                    }

                    return;
                }

                JSONObject object = null;
                int l = jsonArray.length();
                JSONArray array = new JSONArray();
                JSONObject tmp;

                Date now = new Date();

                mRequestedRecords = new HashMap<String, JSONObject>();
                for (int i = 0; i < l; ++i) {
                    object = jsonArray.optJSONObject(i);
                    String id = object.optString("programId");
                    String pvrId = object.optString("pvrId");
                    // Every item's status is computed against the one now shared by the whole
                    // loop.
                    RecorderManager.RecorderStatus status = recorderManager.updateStatus(id, object.optString("beginTime"), object.optString("endTime"), now);
                    if (mIsScheduled) {
                        // The message is set again for each item, so it is set whenever the
                        // response held at least one item, whether or not any qualified.
                        mNoDataMessage = Theme.getString("no_scheduled");
                        if (status != RecorderManager.RecorderStatus.SCHEDULED) {
                            continue;
                        }
                        if (!object.has("type") || object.optInt("type") != RECORD_TYPE) {
                            continue;
                        }
                        tmp = new JSONObject();

                    } else {
                        mNoDataMessage = Theme.getString("no_recorded");
                        boolean isRecorded = status == RecorderManager.RecorderStatus.RECORDING || status == RecorderManager.RecorderStatus.RECORDED;
                        if (!isRecorded) {
                            continue;
                        }
                        if (!object.has("type") || object.optInt("type") != RECORD_TYPE) {
                            continue;
                        }
                        tmp = new JSONObject();

                    }

                    // Each request entry carries the program id as id, type PROGRAM and the pvrId,
                    // so two recordings of one program produce two entries.
                    JsonUtils.putString(tmp, "id", id);
                    JsonUtils.putString(tmp, "type", "PROGRAM");
                    JsonUtils.putString(tmp, "pvrId", pvrId);
                    array.put(tmp);

                    mRequestedRecords.put(pvrId, object);

                }
                mRequestList = array;
                // The details request is sent even when no item qualified, in which case the list
                // is empty.
                urlLoader = BackendProxy.getInstance().contentService.loadDetails(array, new JsonArrayCallback() {
                    @Override
                    public void onResult(JSONArray jsonArray) {
                        dataArray = filterData(jsonArray);
                        vaccinateWithRecordFlag();

                        // When a no-data notice is due, it comes before onPrimaryAction.
                        if (dataArray == null || dataArray.length() == 0) {
                            if (mNoDataDelegate != null) {
                                mNoDataDelegate.serviceHasNoData(self);
                            }
                        }

                        if (delegate != null) {
                            delegate.onPrimaryAction();
                        }
                    }
                });
            }
        });
    }


    /**
     * For each detail entry, the recorder manager's pvrIds for its id are tried in order. The
     * first recording that was also requested under the same pvrId, with beginTime and endTime
     * both equal to the requested ones, is attached as recorderContent, and later matches are
     * ignored. Entries with no match are left unchanged.
     */
    protected void vaccinateWithRecordFlag() {
        if (dataArray == null || dataArray.length() == 0) {
            return;
        }
        int l = dataArray.length();

        RecorderManager recorderManager =  BackendProxy.getInstance().recorderManager;

        JSONObject object;
        JSONArray pvrIds;
        for (int i = 0; i < l; ++i) {
            object = dataArray.optJSONObject(i);
            pvrIds = recorderManager.getPvrIds(object.optString("id"));
            if (pvrIds == null || pvrIds.length() <= 0) {
                continue;
            }

            int w = pvrIds.length();
            for (int j = 0; j < w; ++j) {
                String pvrId = pvrIds.optString(j);
                JSONObject recorded = recorderManager.getRecording(pvrId);
                JSONObject requestedObject = mRequestedRecords.get(pvrId);
                if (recorded == null || requestedObject == null) {
                    continue;
                }
                if (!recorded.optString("beginTime").equals(requestedObject.optString("beginTime"))) {
                    continue;
                }
                if (!recorded.optString("endTime").equals(requestedObject.optString("endTime"))) {
                    continue;
                }

                JsonUtils.putObject(object, "recorderContent", recorded);

                break;
            }


        }

    }


}

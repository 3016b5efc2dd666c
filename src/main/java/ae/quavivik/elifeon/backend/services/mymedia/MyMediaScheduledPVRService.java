/*
 * Takes the scheduled entries from the recorded-PVR listing it extends and leaves out the recorded
 * ones. Each scheduled item is filed into mSortedMap under its parsed beginTime, with the newest
 * time first. loadContent hands all loading to the parent.
 */
package ae.quavivik.elifeon.backend.services.mymedia;

import app.util2.DateUtils;

import util.JsonUtils;

import java.util.Collections;
import java.util.Date;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provider for the content list on my_media page.
 */
public class MyMediaScheduledPVRService extends MyMediaRecordedPVRService {


    public MyMediaScheduledPVRService() {
        super();
    }

    /**
     * Empty override, so recorded entries never appear in this list.
     */
    @Override
    protected void addRecorded(JSONObject item) {
        // recorded items are not listed here
    }

    @Override
    protected void addScheduled(JSONObject item) {
        super.addScheduled(item);
        if(mSortedMap == null) {
            // Reverse order makes later begin times come first when the map is iterated.
            mSortedMap = new TreeMap<>(Collections.<Date>reverseOrder());
        }
        // items are grouped by begin time; an entry with the same pvrId is replaced by the new item
        JSONArray list = new JSONArray();
        if(item != null && item.has("pvrId")) {
            Date d = DateUtils.parseCompact(item.optString("beginTime"));
            // An item whose beginTime does not parse is dropped here, although super.addScheduled
            // has already received it.
            if(d == null) return;
            if (mSortedMap.containsKey(d)) {
                JSONArray prevList = mSortedMap.get(d);
                String id = item.optString("pvrId");
                // The new item goes first, and the earlier entries at that time follow in their
                // old order. Entries with an empty pvrId or the same pvrId are left out. For
                // example, [A(id1), B(id2)] plus C(id1) gives [C, B].
                JsonUtils.appendObject(list, item);
                if (prevList != null) {
                    int n = prevList.length();
                    for (int i = 0; i < n; i++) {
                        if (prevList.optJSONObject(i) != null && !prevList.optJSONObject(i).optString("pvrId").isEmpty() && !prevList.optJSONObject(i).optString("pvrId").equals(id))
                            JsonUtils.appendObject(list, prevList.optJSONObject(i));
                    }
                } else JsonUtils.appendObject(list, item);
            } else {
                JsonUtils.appendObject(list, item);
            }
            mSortedMap.put(d, list);
        }
    }

    @Override
    public void loadContent() {
        super.loadContent();
    }
}

/*
 * Supplies a special movies row from vodRepository with a single category request. When the first
 * reply is null, or leaves no rows after filterData and kidsFiltering, it falls back to a second,
 * paged category request. Once dataArray is set, loadContent only re-filters it and notifies the
 * delegate, so loadContent uses the network only while dataArray is null.
 */
package ae.quavivik.elifeon.backend.services.movies;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

/**
 * Special movies row fetched in one request from vodRepository, with a fixed paged fallback in
 * noDataPlan.
 */
public class MoviesSpecialService extends AbstractService {
    private void getVideoToTestOn() {
        JSONArray ids = new JSONArray();
        JSONObject object = new JSONObject();
        JsonUtils.put(object, "type", "VIDEO_VOD");
        JsonUtils.put(object, "id", "12827");

        JSONObject testVideo = new JSONObject();
        JsonUtils.put(testVideo, "type", "VIDEO_VOD");
        JsonUtils.put(testVideo, "id", "661830");

        JsonUtils.add(ids, testVideo);
        BackendProxy.getInstance().contentService.fetchDetails(ids, new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray jsonArray) {

            }
        });
    }

    @Override
    public void loadContent() {
        // Any non-null array, even an empty one, is treated as already loaded.
        if (dataArray != null) {
            dataArray = filterData(dataArray);
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }

        if (delegate != null)
            delegate.onCancel();

        // A previous request is cancelled before urlLoader is replaced by the new one.
        if (urlLoader != null)
            urlLoader.cancel();

        urlLoader = BackendProxy.getInstance().vodRepository.fetchVodList("00000100000000090000000000001420", null, -1, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                if (result != null) {
                    dataArray = filterData(JsonUtils.getJsonArray(result, "vodlist"));
                    // The emptiness check comes after kidsFiltering, so a list that is empty after
                    // both filters also takes the fallback.
                    kidsFiltering();
                    if (dataArray == null || dataArray.length() == 0) {
                        noDataPlan();
                    } else {
                        if (delegate != null)
                            delegate.onPrimaryAction();
                    }
                } else {
                    noDataPlan();
                }
            }
        });
    }

    /**
     * Requests the fallback category and calls onPrimaryAction on every reply. A null or empty
     * reply leaves dataArray as it was.
     */
    public void noDataPlan() {
        String catid = "00000100000000090000000000001122";
        urlLoader = BackendProxy.getInstance().vodRepository.fetchVodListPaged(catid, 10, 10, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                if (result == null || result.length() == 0) {
                    if (delegate != null)
                        delegate.onPrimaryAction();
                    return;
                }
                dataArray = filterData(JsonUtils.getJsonArray(result, "vodlist"));
                kidsFiltering();
                if (delegate != null)
                    delegate.onPrimaryAction();
            }
        });
    }
}

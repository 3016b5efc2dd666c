/*
 * Loads the premium movie row once through vodRepository.loadPremium and keeps it in dataArray. A
 * non-empty cache is only refiltered. Otherwise the row is cancelled, any old loader is cancelled,
 * and the browse is tracked. The vodlist from the response is then filtered, further restricted in
 * kids mode, and either sent to onPrimaryAction or reported to mNoDataDelegate.
 */
package ae.quavivik.elifeon.backend.services.movies;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.backend.PageTracker;
import app.callbacks.JsonObjectCallback;
import menu.MenuManager;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoviesPremiumService extends AbstractService {

    @Override
    public void loadContent() {
        if (dataArray != null && dataArray.length() > 0) {
            dataArray = filterData(dataArray);
            if (delegate != null) delegate.onPrimaryAction();
        } else {
            if (delegate != null) delegate.onCancel();
            if (urlLoader != null) urlLoader.cancel();
            PageTracker.trackBrowse("100000000000002338437", null);
            final BackendProxy backend = BackendProxy.getInstance();
            // self is captured because inside the anonymous callback this refers to the callback
            // object.
            final MoviesPremiumService self = this;
            urlLoader = backend.vodRepository.loadPremium(new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject object) {
                    // A null or empty response reports no data and leaves dataArray as it was.
                    if (object == null || object.length() == 0) {
                        if (mNoDataDelegate != null)
                            mNoDataDelegate.serviceHasNoData(self);
                        return;
                    }
                    dataArray = filterData(JsonUtils.getJsonArray(object, "vodlist"));
                    // In kids mode only items that carry ratingid with a value of 0 or less are
                    // kept, and an item with no ratingid is dropped; for example, ratingid 0 stays
                    // and 12 goes.
                    if (MenuManager.getInstance().isKidsMode()) {
                        if (dataArray != null && dataArray.length() > 0) {
                            int length = dataArray.length();
                            JSONArray result = new JSONArray();
                            for (int index = 0; index < length; index++) {
                                JSONObject obj = dataArray.optJSONObject(index);
                                if (obj != null) {
                                    if (obj.has("ratingid")) {
                                        int rating = obj.optInt("ratingid");
                                        if (rating <= 0)
                                            result.put(obj);
                                    }
                                }
                            }
                            dataArray = result;
                        }
                    }
                    // If kids filtering or filterData empties the list, no-data is reported
                    // instead of the primary action.
                    if (dataArray != null && dataArray.length() != 0) {
                        if (delegate != null) delegate.onPrimaryAction();
                    } else {
                        if (mNoDataDelegate != null)
                            mNoDataDelegate.serviceHasNoData(self);
                    }
                }
            });
        }
    }
}

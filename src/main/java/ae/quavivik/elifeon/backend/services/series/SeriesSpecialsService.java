/*
 * Loads the specials series list of video-on-demand items with one unpaged getContentList call and
 * passes it to a delegate. A non-null dataArray is refiltered and reused. Otherwise the delegate
 * gets onCancel, and the filtered contentlist replaces dataArray when the response arrives.
 */
package ae.quavivik.elifeon.backend.services.series;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import org.json.JSONObject;

import util.JsonUtils;

public class SeriesSpecialsService extends AbstractService {

    @Override
    public void loadContent() {
        if (dataArray != null) {
            dataArray = filterData(dataArray);
            if (delegate != null)
                delegate.onPrimaryAction();

            return;
        }

        if (delegate != null)
            delegate.onCancel();


        JSONObject args = new JSONObject();
        JsonUtils.put(args, "scenario", "SERIES_SPECIALS");
        JsonUtils.put(args, "contentType", "VIDEO_VOD");

        BackendProxy.getInstance().contentQueryService.getContentList(args, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject json) {
                // A null response leaves dataArray as it was and does not notify the delegate.
                if (json != null) {
                    dataArray = filterData(JsonUtils.getArray(json, "contentlist"));
                    if (delegate != null) {
                        delegate.onPrimaryAction();
                    }

                }
            }

        });
    }
}

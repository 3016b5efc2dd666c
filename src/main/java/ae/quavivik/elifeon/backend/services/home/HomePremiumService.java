/*
 * Loads the premium VOD list once and serves it from dataArray afterwards. On a cache miss it
 * sends onCancel, cancels any earlier request and calls fetchPremiumVods. A non-empty "vodlist" is
 * passed through filterVodList and reported with onPrimaryAction. A missing or empty response is
 * reported instead to mNoDataDelegate through serviceHasNoData.
 */
package ae.quavivik.elifeon.backend.services.home;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;
import util.JsonUtils;

import org.json.JSONObject;

public class HomePremiumService extends AbstractService {

    @Override
    public void loadContent() {
        if (dataArray != null && dataArray.length() > 0) {
            dataArray = filterData(dataArray);
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }

        if (delegate != null)
            delegate.onCancel();

        if (urlLoader != null)
            urlLoader.cancel();

        final BackendProxy backend = BackendProxy.getInstance();
        // Kept so the callback can pass this service rather than itself to serviceHasNoData.
        final HomePremiumService self = this;
        urlLoader = backend.vodRepository.fetchPremiumVods(new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject result) {
                if (result == null || result.length() == 0) {
                    if (mNoDataDelegate != null) {
                        mNoDataDelegate.serviceHasNoData(self);
                    }
                } else {
                    // Assigned before the emptiness check, so an empty or missing list leaves
                    // dataArray empty or null and the next loadContent fetches again.
                    dataArray = JsonUtils.getJsonArray(result, "vodlist");
                    if (dataArray == null || dataArray.length() == 0) {
                        if (mNoDataDelegate != null) {
                            mNoDataDelegate.serviceHasNoData(self);
                        }
                    } else {
                        dataArray = backend.vodRepository.filterVodList(dataArray);
                        if (delegate != null) {
                            delegate.onPrimaryAction();
                        }
                    }
                }
            }
        });
    }
}

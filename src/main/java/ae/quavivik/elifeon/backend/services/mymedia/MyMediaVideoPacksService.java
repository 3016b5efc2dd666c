/*
 * Builds a package list from productManager's full package list plus the subscriptionManager
 * packages flagged issubscribed 0. It publishes the list to the delegate with onPrimaryAction.
 * While productManager is still loading, loadContent also sends onCancel and registers a listener
 * that rebuilds the list later.
 */
package ae.quavivik.elifeon.backend.services.mymedia;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.LoadResultCallback;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provider for the content list on my_media page.
 */
public class MyMediaVideoPacksService extends AbstractService {

    public MyMediaVideoPacksService() {
        super();
    }

    private void notifyContentChange() {
        BackendProxy backend = BackendProxy.getInstance();
        JSONArray list = backend.productManager.getAllPackages();
        // dataArray first refers to the array from productManager. It is replaced only when there
        // are subscription packages to merge.
        dataArray = list;
        JSONArray array = backend.subscriptionManager.packages;
        if(array != null) {
            // Appends go to the array returned by copyArray, not to the array obtained from
            // productManager.
            list = JsonUtils.copyArray(list);
            JSONObject item;
            int n = array.length();
            for(int i = 0; i < n; i++) {
                item = array.optJSONObject(i);
                // Only entries that carry issubscribed equal to 0 are added. Entries without the
                // key, or with any other value, are skipped.
                if (item.has("issubscribed") && item.optInt("issubscribed") == 0) {
                    list.put(item);
                }
            }
            dataArray = list;

        }
        if(delegate != null) delegate.onPrimaryAction();

    }

    @Override
    public void loadContent() {
        // Publishes at once from what productManager holds. When that service is ready, a
        // listener rebuilds the list on each later load result, whatever the errorCode.
        this.notifyContentChange();
        BackendProxy backend = BackendProxy.getInstance();
        if(backend.productManager.loading) {
            // onCancel is sent even though a list was just published. The listener publishes again
            // when the load result arrives.
            if (delegate!=null) delegate.onCancel();
            backend.productManager.addLoadListener(new LoadResultCallback() {
                @Override
                public void onLoadResult(int errorCode) {
                    notifyContentChange();
                }
            });
        }
    }
}

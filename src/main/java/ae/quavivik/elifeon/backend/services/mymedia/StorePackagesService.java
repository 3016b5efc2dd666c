/*
 * Provides the store package list in one of two modes, held in mIsFiltered. The subscribed view is
 * getPackages plus subscription entries with issubscribed 1. The full view is getAllPackages plus
 * entries with issubscribed 0. filterBySubscription resets state, aborts current work, builds the
 * list and notifies the delegate. loadContent and its load listener rebuild through it using the
 * last stored mode, and init starts in the full view.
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
public class StorePackagesService extends AbstractService {

    public StorePackagesService() {
        super();
    }

    private void notifyContentChange() {
        // Repeats the last mode, so a rebuild after productManager finishes keeps the user's
        // choice.
        this.filterBySubscription(mIsFiltered);
    }

    @Override
    public void filterBySubscription(boolean bySubscription)
    {
        // State is cleared and abort runs before the new list is built. bHasData is set to true
        // even if the list ends up null or empty.
        this.mDataResponse = null;
        this.dataArray = null;
        this.bHasData = true;
        this.abort();

        this.mIsFiltered = bySubscription;
        if(bySubscription) {
            BackendProxy backend = BackendProxy.getInstance();
            JSONArray packageList = backend.productManager.getPackages();
            dataArray = packageList;
            JSONArray subscriptions = backend.subscriptionManager.packages;
            if(subscriptions != null) {
                // Product packages are put into a new array one by one, so appending subscription
                // entries leaves productManager's array as it was.
                JSONArray list = new JSONArray();
                if(dataArray != null && dataArray.length() > 0 )
                {
                    for(int i = 0; i < dataArray.length(); i++)
                    {
                        list.put(dataArray.optJSONObject(i));
                    }
                }
                JSONObject item;
                int n = subscriptions.length();
                for(int i=0; i < n; i++)
                {
                    item = subscriptions.optJSONObject(i);
                    // Only subscription entries with issubscribed exactly 1 are added in this
                    // mode.
                    if (item.has("issubscribed") && item.optInt("issubscribed") == 1) {
                        list.put(item);
                    }
                }
                dataArray = list;
            }
        } else {
            BackendProxy backend = BackendProxy.getInstance();
            // The full view merges productManager's full list with entries flagged issubscribed 0,
            // the same way MyMediaVideoPacksService does.
            JSONArray list = backend.productManager.getAllPackages();
            dataArray = list;
            JSONArray array = backend.subscriptionManager.packages;
            if(array != null) {
                list = JsonUtils.copyArray(list);
                JSONObject item;
                int n = array.length();
                for(int i = 0; i < n; i++) {
                    item = array.optJSONObject(i);
                    if (item.has("issubscribed") && item.optInt("issubscribed") == 0) {
                        list.put(item);
                    }
                }
                dataArray = list;
            }

        }
        if(delegate != null) delegate.onPrimaryAction();
    }

    @Override
    protected void init() {
        super.init();
        // The full, unfiltered view is the default until filterBySubscription(true) is called.
        mIsFiltered = false;
    }

    @Override
    public void loadContent() {
        this.notifyContentChange();
        BackendProxy backend = BackendProxy.getInstance();
        if(backend.productManager.loading) {
            // onCancel is sent only when nothing could be shown yet. MyMediaVideoPacksService
            // sends it whenever loading is under way.
            if (dataArray == null || dataArray.length() == 0) {
                if (this.delegate != null) delegate.onCancel();
            }
            // A listener is registered on every call made during loading. Each one rebuilds the
            // list in the current mode when it fires.
            backend.productManager.addLoadListener(new LoadResultCallback() {
                @Override
                public void onLoadResult(int errorCode) {
                    notifyContentChange();
                }
            });
        }
    }
}

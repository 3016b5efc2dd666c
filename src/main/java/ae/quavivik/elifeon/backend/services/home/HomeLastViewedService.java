/*
 * Loads the user's last-viewed content asynchronously. The account's last-viewed list is passed to
 * contentService.fetchLastViewed. The callback filters the reply into dataArray, reports an empty
 * result to mNoDataDelegate, and requests live programs. mIsLoading blocks overlapping requests,
 * and reset and resetAndReload clear dataArray so the next load fetches again.
 */
package ae.quavivik.elifeon.backend.services.home;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;

import org.json.JSONArray;

public class HomeLastViewedService extends AbstractService {

    @Override
    public boolean hasData() {
        return BackendProxy.getInstance().accountInfo != null && BackendProxy.getInstance().accountInfo.hasLastViewed();
    }

    @Override
    public void loadContent() {
        // Without a delegate nothing is loaded, and dataArray stays as it was.
        if (delegate == null)
            return;

        if (dataArray != null) {
            if (delegate != null)
                delegate.onPrimaryAction();
            return;
        }

        if (mIsLoading)
            return;

        if (BackendProxy.getInstance().accountInfo == null)
            return;

        mIsLoading = true;

        if (delegate != null)
            delegate.onCancel();

        final BackendProxy backend = BackendProxy.getInstance();

        JSONArray lastViewedList = BackendProxy.getInstance().accountInfo.getLastViewedList();

        backend.contentService.fetchLastViewed(lastViewedList, new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray jsonArray) {
                // A null reply leaves dataArray null, so the next loadContent fetches again.
                mIsLoading = false;
                if (jsonArray != null) {
                    dataArray = filterData(jsonArray);

                    if (dataArray == null || dataArray.length() == 0) {
                        if (mNoDataDelegate != null)
                            mNoDataDelegate.serviceHasNoData(HomeLastViewedService.this);
                    }
                    getLiveProgramsOnChannels();
                }
            }
        });
    }

    /**
     * Always true, so every update check reloads.
     */
    @Override
    public boolean shouldUpdate() {
        return true;
    }

    @Override
    public void resetAndReload() {
        abort();
        dataArray = null;

        if (delegate != null)
            delegate.onPrimaryAction();

        loadContent();
    }

    @Override
    public void reset() {
        abort();
        dataArray = null;

        if (delegate != null)
            delegate.onPrimaryAction();

        // With the delegate dropped, loadContent returns at once until a new delegate is set.
        delegate = null;

        if (supportLoadMore())
            cancelFetching();
    }
}

/*
 * Supplies the active-items row from subscriptionManager.checkVersions, refiltered on every
 * loadContent. A non-empty result notifies onPrimaryAction, while an empty or null one goes to
 * mNoDataDelegate.
 */
package ae.quavivik.elifeon.backend.services.movies;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import config.Theme;

import org.json.JSONArray;

/**
 * Active items come from subscriptionManager.checkVersions. Every load re-reads and refilters them.
 */
public class MoviesMyActiveService extends AbstractService {

    @Override
    public void loadContent() {
        dataArray = filterData(BackendProxy.getInstance().subscriptionManager.checkVersions());
        if (dataArray != null && dataArray.length() != 0) {
            if (delegate != null) delegate.onPrimaryAction();
        } else if (mNoDataDelegate != null) mNoDataDelegate.serviceHasNoData(this);
    }

    @Override
    public boolean shouldUpdate() {
        return Theme.isUpdateRequired();
    }

    @Override
    public boolean hasData() {
        JSONArray versions = BackendProxy.getInstance().subscriptionManager.checkVersions();
        // The list is checked before filtering, so this can return true while loadContent still
        // reports no data.
        return versions != null && versions.length() > 0;
    }
}

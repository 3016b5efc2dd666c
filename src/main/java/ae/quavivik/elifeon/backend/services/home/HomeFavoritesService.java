/*
 * Shows the user's favorites. hasData and shouldUpdate read the shared FavoritesManager.
 * loadContent rebuilds dataArray from the favorites on every call and then requests live programs
 * for channels.
 */
package ae.quavivik.elifeon.backend.services.home;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.backend.FavoritesManager;

public class HomeFavoritesService extends AbstractService {

    @Override
    public boolean hasData() {
        return BackendProxy.getInstance().favoritesService.hasItems();
    }

    /**
     * Reading clears the changed flag, so only the first caller after a change gets true.
     */
    @Override
    public boolean shouldUpdate() {
        FavoritesManager manager = BackendProxy.getInstance().favoritesService;
        if (manager.changed) {
            manager.changed = false;
            return true;
        }
        return false;
    }

    @Override
    public void loadContent() {
        BackendProxy backend = BackendProxy.getInstance();

        if (dataArray != null) {
            if (delegate != null)
                delegate.onPrimaryAction();
        }

        dataArray = filterData(backend.favoritesService.toJsonArray());

        if (delegate != null)
            delegate.onCancel();

        getLiveProgramsOnChannels();
    }
}

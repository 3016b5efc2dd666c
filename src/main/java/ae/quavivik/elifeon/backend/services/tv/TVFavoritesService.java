/*
 * Serves the user's favorite TV channels, read by type VIDEO_CHANNEL from the shared favorites
 * manager, with no network request of its own.
 */
package ae.quavivik.elifeon.backend.services.tv;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.backend.FavoritesManager;

import org.json.JSONArray;

public class TVFavoritesService extends AbstractService {

    /**
     * Reports a change only once: reading the manager's changed flag also clears it, so the next
     * call returns false until another change.
     */
    @Override
    public boolean shouldUpdate() {
        BackendProxy proxy = BackendProxy.getInstance();
        FavoritesManager favoritesManager = proxy.favoritesService;
        if (favoritesManager.changed) {
            favoritesManager.changed = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean hasData() {
        JSONArray data = BackendProxy.getInstance().favoritesService.getByType("VIDEO_CHANNEL");
        data = filterData(data);
        return (data != null && data.length() > 0);
    }

    /**
     * On a first load (dataArray null) it cancels the delegate and fetches live programs for the
     * channels instead of calling onPrimaryAction.
     */
    @Override
    public void loadContent() {
        // Favorites are kept locally, so the cached list is always used
        if (dataArray != null) {
            dataArray = filterData(BackendProxy.getInstance().favoritesService.getByType("VIDEO_CHANNEL"));
            if (delegate != null) {
                delegate.onPrimaryAction();
            }
        } else {
            if (delegate != null)
                delegate.onCancel();
            dataArray = filterData(BackendProxy.getInstance().favoritesService.getByType("VIDEO_CHANNEL"));
            if (dataArray != null && dataArray.length() > 0) {
                getLiveProgramsOnChannels();
            }
        }
    }
}

/*
 * Builds the movie favorites row from the favorites manager's VIDEO_VOD entries, keeping only
 * those whose sitcomnum reads as 0. loadContent works synchronously on local data and notifies the
 * delegate. shouldUpdate consumes the manager's changed flag, and hasData applies the same
 * sitcomnum test without building a list.
 */
package ae.quavivik.elifeon.backend.services.movies;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.backend.FavoritesManager;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MoviesFavoritesService extends AbstractService {

    @Override
    public void loadContent() {
        if (dataArray != null) {
            dataArray = filterData(dataArray);
            if (delegate != null) delegate.onPrimaryAction();
        } else {
            // Read synchronously from the favorites manager rather than through a callback, so the
            // row is ready before loadContent returns.
            JSONArray data = BackendProxy.getInstance().favoritesService.getByType("VIDEO_VOD");
            JSONArray result = new JSONArray();
            for (int index = 0; index < data.length(); index ++) {
                JSONObject obj = data.optJSONObject(index);
                if (obj != null) {
                    // Entries with a nonzero sitcomnum are left out of this movie row.
                    if (JsonUtils.getInt(obj, "sitcomnum") == 0)
                        result.put(obj);
                }
            }
            dataArray = filterData(result);
            if (dataArray != null) {
                dataArray = filterData(dataArray);
                if (delegate != null) delegate.onPrimaryAction();
            }
        }
    }

    @Override
    public boolean shouldUpdate() {
        FavoritesManager favoritesService = BackendProxy.getInstance().favoritesService;
        // Reading the flag also resets it, so only the first caller after a change sees true.
        if (favoritesService.changed) {
            favoritesService.changed = false;
            return true;
        }
        return false;
    }

    @Override
    public boolean hasData() {
        JSONArray favorites = BackendProxy.getInstance().favoritesService.getByType("VIDEO_VOD");
        for (int index = 0; index < favorites.length(); index++) {
            JSONObject obj = favorites.optJSONObject(index);
            if (obj != null) {
                // Returns at the first qualifying entry, using the same test as loadContent.
                if (JsonUtils.getInt(obj, "sitcomnum") == 0)
                    return true;
            }
        }
        return false;
    }
}

/*
 * Loads the genre browse row from vodRepository.loadVodList, using a list of key/value search
 * conditions built from the current category and language filters. loadContent reuses a cached
 * dataArray when there is one. Otherwise it builds the conditions, cancels any running loader,
 * tracks the browse when a real category is chosen, and stores the parsed vodlist before notifying
 * the delegate. setFiltersAndReload compares new category ids with the previous ones position by
 * position and, when they differ, clears the data and reloads. The capability getters advertise
 * category and language filters but no date filter and no channel picker.
 */
package ae.quavivik.elifeon.backend.services.movies;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.backend.PageTracker;
import app.callbacks.JsonObjectCallback;
import app.api.ApiClient;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Genre browse row filtered by category and language. Results come from vodRepository.loadVodList.
 */
public class MoviesGenreAndMoodsService extends AbstractService {

    private JSONArray mLanguagesArray;

    @Override
    public boolean supportLanguageFilters() {
        return true;
    }

    @Override
    public JSONArray getAllCategoriesFilters() {
        return BackendProxy.getInstance().categoryRepository.getAllFilters();
    }

    @Override
    public JSONArray getAllDatesFilters() {
        return null;
    }

    @Override
    public Boolean hasChannelsPicker() {
        return false;
    }

    @Override
    public void loadContent() {
        if (dataArray != null) {
            dataArray = filterData(dataArray);
            if (delegate != null) delegate.onPrimaryAction();
        } else {
            // Every condition list starts with VodType set to 1.
            JSONArray defaultEpgSearchArray = new JSONArray();
            JSONObject defaultEpgSearchObj;

            defaultEpgSearchObj = new JSONObject();
            try {
                defaultEpgSearchObj.put("key", "VodType");
                defaultEpgSearchObj.put("value", "1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            defaultEpgSearchArray.put(defaultEpgSearchObj);
            JSONArray filters = currentCategoryFilter;
            String catId = null;
            // With no category filter, a genre condition of -1 is added; the key is Genre in EDS
            // mode and genre otherwise.
            if (currentCategoryFilter == null) {
                defaultEpgSearchObj = new JSONObject();
                String deviceTypeAll = BackendProxy.isEdsMode() ? "Genre" : "genre";
                JsonUtils.putString(defaultEpgSearchObj, "key", deviceTypeAll);
                JsonUtils.putString(defaultEpgSearchObj, "value", "-1");
                defaultEpgSearchArray.put(defaultEpgSearchObj);
            }
            // Only the first selected category is used, and its id becomes the genre value; if
            // that element is not a JSON object, an empty condition object is still appended.
            if (filters != null && filters.length() > 0) {
                defaultEpgSearchObj = new JSONObject();
                JSONObject catCon = filters.optJSONObject(0);
                if (catCon != null) {
                    catId = catCon.optString("id");
                    JsonUtils.putString(defaultEpgSearchObj, "key", BackendProxy.isEdsMode() ? "Genre" : "genre");
                    JsonUtils.putString(defaultEpgSearchObj, "value", catId);
                }
                defaultEpgSearchArray.put(defaultEpgSearchObj);
            }
            JSONArray options = currentLanguageFilter;
            // A language condition is added only when the first language option exists and its
            // value is not "all"; for example, a first option of "all" adds nothing.
            if (options != null && options.length() > 0 && currentLanguageFilter.optJSONObject(0) != null && !currentLanguageFilter.optJSONObject(0).optString("value").equals("all")) {
                JSONObject channelLang = new JSONObject();
                JsonUtils.putString(channelLang, "key", "Language");
                JsonUtils.putString(channelLang, "value", currentLanguageFilter.optJSONObject(0).optString("value"));
                JsonUtils.addToArray(defaultEpgSearchArray, channelLang);
            }
            // The row is reset through abort and onCancel, and the previous loader is cancelled
            // before a new request is stored in urlLoader.
            abort();
            if (delegate != null) delegate.onCancel();
            ApiClient urlLoader = this.urlLoader;
            if (urlLoader != null) urlLoader.cancel();
            final BackendProxy backend = BackendProxy.getInstance();
            // Browse tracking fires only for a selected category whose id is not -1.
            if (catId != null && !catId.equals("-1")) PageTracker.trackBrowse("00000100000000090000000000001122", catId);
            this.urlLoader = backend.vodRepository.loadVodList("00000100000000090000000000001122", defaultEpgSearchArray, -1, new JsonObjectCallback() {
                @Override
                public void onResult(JSONObject object) {
                    if (object != null) {
                        // The parsed list replaces dataArray outright; a null response leaves the
                        // old value in place but still notifies the delegate.
                        dataArray = backend.vodRepository.parseVodList(JsonUtils.getJsonArray(object, "vodlist"));
                        if (delegate != null) delegate.onPrimaryAction();
                    } else if (delegate != null) delegate.onPrimaryAction();

                }
            });
        }
    }

    @Override
    public void setFiltersAndReload(Object categories, JSONArray dates) {
        JSONArray lastCategories = currentCategoryFilter;
        currentCategoryFilter = (JSONArray) categories;
        boolean filterModified = false;
        // Filters count as unchanged only when old and new are both non-null, the same length, and
        // their ids match in order; for example, ids 5,7 against 7,5 count as modified. A JSON
        // error on one element is printed and that position is treated as equal.
        if (lastCategories != null && currentCategoryFilter != null && currentCategoryFilter.length() == lastCategories.length())
            for (int c = 0; c < lastCategories.length(); c++) {
                try {
                    JSONObject lastCategory = lastCategories.getJSONObject(c);
                    JSONObject currentCategory = currentCategoryFilter.getJSONObject(c);
                    if (!lastCategory.getString("id").equals(currentCategory.getString("id"))) {
                        filterModified = true;
                        break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        else filterModified = true;
        // dataArray is cleared before the delegate is notified, so loadContent then takes the
        // request path instead of reusing the cache.
        if (filterModified) {
            dataArray = null;
            if (delegate != null) delegate.onPrimaryAction();
            loadContent();
        } else
            return;
    }

    @Override
    public Boolean supportFilters() {
        return true;
    }
}

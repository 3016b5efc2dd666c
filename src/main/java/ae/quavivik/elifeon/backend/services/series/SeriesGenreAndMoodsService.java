/*
 * Loads series VOD lists through vodRepository.loadVodList, using a key/value filter array. The
 * array holds VodType "1,2", the first selected category (or genre -1 when no category filter
 * exists), and the first language unless it is "all". Results are stored in dataArray, and once
 * set, loadContent only filters and republishes them. setFiltersAndReload clears dataArray when
 * the category ids change, which forces a new request. The two Kids subclasses keep these filter
 * hooks but replace loadContent.
 */
package ae.quavivik.elifeon.backend.services.series;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;
import app.backend.PageTracker;
import app.callbacks.JsonObjectCallback;

import util.JsonUtils;
import app.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Series list from vodRepository.loadVodList, filtered by VodType 1,2, the first selected category
 * and the first language.
 */
public class SeriesGenreAndMoodsService extends AbstractService {

    public SeriesGenreAndMoodsService(){
        super();
    }

    @Override
    public Boolean hasChannelsPicker() {
        return false;
    }

    @Override
    public Boolean supportFilters() {
        return true;
    }

    @Override
    public boolean supportLanguageFilters() {
        return true;
    }

    @Override
    public JSONArray getAllCategoriesFilters() {
        BackendProxy backend = BackendProxy.getInstance();
        return backend.categoryRepository.getCategories();
    }

    @Override
    public JSONArray getAllDatesFilters() {
        return null;
    }


    @Override
    public void loadContent() {
        // mIsLoading is set even on the cached path and is reset just below.
        mIsLoading=true;
        if (this.dataArray != null) {
            this.dataArray = this.filterData(this.dataArray);
            mIsLoading=false;
            if(delegate!=null) delegate.onPrimaryAction();
            return;
        }


        JSONArray contentType = new JSONArray();
        JSONObject vodFilter = new JSONObject();
        JsonUtils.putString(vodFilter, "key", "VodType");
        JsonUtils.putString(vodFilter, "value","1,2");
        contentType.put(vodFilter);

        String mGenreName = null;
        JSONArray categories = this.currentCategoryFilter;
        JSONObject genres;

        // Genre -1 is sent only when no category filter has been set. An empty filter array sends
        // no genre entry at all. The key is "Genre" or "genre" depending on isEdsMode.
        if (categories==null) {
            genres = new JSONObject();
            JsonUtils.putString(genres, "key", BackendProxy.isEdsMode() ? "Genre" : "genre");
            JsonUtils.putString(genres, "value",  "-1");
            contentType.put(genres);
        }

        if (categories!=null && categories.length()>0) {
            // Only the first category's id is used. For example, [{id:"12"},{id:"7"}] sends genre
            // "12".
            JSONObject item = categories.optJSONObject(0);
            if (item!=null) {
                mGenreName = item.optString("id");
                genres = new JSONObject();
                JsonUtils.putString(genres, "key", BackendProxy.isEdsMode() ? "Genre" : "genre");
                JsonUtils.putString(genres, "value", mGenreName);
                contentType.put(genres );
            }
        }

        JSONArray languages = this.currentLanguageFilter;
        // The first language entry's value is sent under "Language". A missing first object, or
        // the value "all", leaves the key out.
        if(languages != null && languages.length() > 0 && this.currentLanguageFilter.optJSONObject(0)!=null && !this.currentLanguageFilter.optJSONObject(0).optString("value").equals("all"))
        {
            genres = new JSONObject();
            JsonUtils.putString(genres,"key", "Language");
            JsonUtils.putString(genres, "value", this.currentLanguageFilter.optJSONObject(0).optString("value"));
            JsonUtils.appendObject(contentType, genres);
        }

        // Any earlier request is aborted and its loader cancelled before a new one starts. The
        // delegate then gets onCancel.
        this.abort();
        if (this.urlLoader != null) this.urlLoader.cancel();

        if (this.delegate!=null) delegate.onCancel();
        BackendProxy backend = BackendProxy.getInstance();
        // Browsing is tracked only for a real category id, not for -1 or when no category is set.
        if (mGenreName != null && !mGenreName.equals("-1"))
            PageTracker.trackBrowse(null, mGenreName);
        this.urlLoader = backend.vodRepository.loadVodList(null, contentType, -1, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject object) {
                mIsLoading = false;
                if(object != null){
                    dataArray = filterData(JsonUtils.getArray(object, "vodlist"));
                    Logger.debug("DEBUG", "SeriesGenreAndMoods:getVODListCategory:"
                            + dataArray.length());
                    if(delegate!=null) delegate.onPrimaryAction();
                    // Since dataArray is now set, this call takes the cached path. It filters the
                    // list again and sends onPrimaryAction a second time.
                    loadContent();
                }
                else {
                    // A null response publishes an empty list. Because dataArray is then non-null,
                    // later loadContent calls reuse it and make no new request.
                    dataArray = new JSONArray();
                    if(delegate!=null) delegate.onPrimaryAction();
                }
            }
        });


    }


    @Override
    public void setFiltersAndReload(Object categories, JSONArray channelIDs) {

        JSONArray bck = this.currentCategoryFilter;
        // categories must be a JSONArray or null, or the cast throws ClassCastException.
        this.currentCategoryFilter = (JSONArray)categories;

        // A reload is needed when either list is null or the lengths differ. Lists of equal length
        // are compared by id, position by position. For example, [1,2] to [2,1] reloads, but [1,2]
        // to [1,2] does not.
        boolean reload = (bck != null && this.currentCategoryFilter != null && this.currentCategoryFilter.length() == bck.length()) ? false : true;
        if (!reload)
            for (int i = 0; i < bck.length(); i++) {
                try {
                    JSONObject lastCategory = bck.getJSONObject(i);
                    JSONObject currentCategory = this.currentCategoryFilter.getJSONObject(i);
                    if (!lastCategory.getString("id").equals(currentCategory.getString("id"))) {
                        reload = true;
                        break;
                    }
                } catch (JSONException jsonException) {
                    // An entry that fails to parse is printed, and that position counts as
                    // unchanged.
                    jsonException.printStackTrace();
                }

            }

        if(reload){
            // Clearing dataArray makes loadContent send a request. The delegate first gets
            // onPrimaryAction while the data is null. channelIDs is not used.
            this.dataArray = null;
            if(this.delegate != null)
                this.delegate.onPrimaryAction();
            this.loadContent();
        }

    }
}

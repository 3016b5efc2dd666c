/*
 * Supplies the series favorites: VIDEO_VOD favorites whose sitcomnum is non-zero, passed through
 * filterData. hasData checks the favorites directly without touching dataArray. loadContent reuses
 * a cached dataArray if one exists and otherwise builds it. shouldUpdate reports true once for
 * each favoritesService.changed flag.
 */
package ae.quavivik.elifeon.backend.services.series;

import ae.quavivik.elifeon.backend.services.AbstractService;

import app.backend.BackendProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.JsonUtils;

/**
 * Provider for the content list on series favorites page.
 */
public class SeriesFavoritesService extends AbstractService {

    public SeriesFavoritesService() {
        super();
    }



    @Override
    public boolean hasData() {
        BackendProxy backend = BackendProxy.getInstance();
        JSONArray list = backend.favoritesService.getByType("VIDEO_VOD");
        // A null or empty result after filterData means there is no data.
        list = filterData(list);
        if(list == null || list.length() == 0) return false;
        // has favorites of SERIES only, inspect the structure
        for (int i=0; i<list.length(); i++) {
            try {
                JSONObject item = list.optJSONObject(i);
                // Items without sitcomnum are skipped, and sitcomnum 0 marks a non-series entry.
                // The first non-zero value returns true. A non-numeric value throws, is printed,
                // and the loop moves on.
                if (item != null && item.has("sitcomnum")) {
                    if (item.getInt("sitcomnum") == 0) continue;
                    else return true;
                }
            }
            catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void loadContent() {

        // The cached list is filtered again and republished without reading favoritesService.
        if (this.dataArray != null) {
            this.dataArray = this.filterData(this.dataArray);
            if(delegate!=null) delegate.onPrimaryAction();
            return;
        }

        BackendProxy backend = BackendProxy.getInstance();
        JSONArray list = backend.favoritesService.getByType("VIDEO_VOD");
        JSONArray filterList = new JSONArray();

        for(int i = 0; i<list.length(); i++){
            JSONObject item = list.optJSONObject(i);
            // Keeps only items whose sitcomnum, read through JsonUtils.getInt, is non-zero.
            if (item != null && JsonUtils.getInt(item, "sitcomnum")!=0)
                filterList.put(item);
        }

        filterList = filterData(filterList);
        dataArray = filterList;
        if(dataArray != null) {
            this.dataArray = this.filterData(this.dataArray);
            if(delegate!=null) delegate.onPrimaryAction();
        }


    }

    @Override
    public boolean shouldUpdate() {
        // fetch content after favorites change only
        BackendProxy backend = BackendProxy.getInstance();
        if (backend.favoritesService.changed) {
            // Clearing the flag means only the first caller after a change gets true. A second
            // call returns false.
            backend.favoritesService.changed = false;
            return true;
        }
        return false;
    }


}

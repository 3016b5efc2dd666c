package ae.quavivik.elifeon.backend.services.mymedia;

import org.json.JSONArray;

/**
 * Last viewed list of the kids My Media screen. The filtered list also goes through
 * kidsFiltering, so a parent-role profile keeps only items rated 0 or less.
 */
public class MyMediaLastViewedServiceKid extends MyMediaLastViewedService {

    @Override
    public JSONArray filterData(JSONArray array) {
        dataArray = super.filterData(array);
        kidsFiltering();
        return dataArray;
    }
}

/*
 * Fetches series with VodType 2 and a fixed Genre of "Kids,Fantasy", ignoring the category and
 * language filters. Only items whose ratingid is at most 0 are kept. Reading goes through
 * JsonUtils helpers, so a missing vodlist or a missing ratingid skips data instead of ending the
 * loop.
 */
package ae.quavivik.elifeon.backend.services.series;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SeriesKidsFantasyService extends SeriesGenreAndMoodsService{

    public SeriesKidsFantasyService(){
        super();
    }


    @Override
    public Boolean supportFilters() {
        return true;
    }

    @Override
    public void loadContent() {

        if (this.dataArray != null) {
            this.dataArray = this.filterData(this.dataArray);
            if(delegate!=null) delegate.onPrimaryAction();
            return;
        }


        JSONArray contentType = new JSONArray();
        JSONObject vodFilter = new JSONObject();
        JsonUtils.putString(vodFilter, "key", "VodType");
        JsonUtils.putString(vodFilter, "value", "2");
        contentType.put(vodFilter);

        JSONObject filter = new JSONObject();
        JsonUtils.putString(filter, "key", "Genre");
        JsonUtils.putString(filter, "value", "Kids,Fantasy");
        contentType.put(filter);

        // The previous loader is cancelled, and the delegate gets onCancel before the new request.
        if (this.urlLoader != null) this.urlLoader.cancel();

        if (this.delegate!=null) delegate.onCancel();
        BackendProxy backend = BackendProxy.getInstance();
        this.urlLoader = backend.vodRepository.loadVodList(null, contentType, -1, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject object) {
                // A null response publishes nothing. The delegate stays with the earlier onCancel.
                if(object != null) {
                    JSONArray json = JsonUtils.getArray(object, "vodlist");
                    // Without a vodlist, nothing is added, but filterData and onPrimaryAction
                    // still run below.
                    if (json != null) {
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject j = JsonUtils.getObject(json, i);
                            // Items must carry ratingid, and it must read at most 0. For example,
                            // ratingid 0 is kept and 3 is dropped.
                            if(j.has("ratingid")&& JsonUtils.getInt(j, "ratingid") <= 0) {
                                // dataArray is created only when an item passes. If none pass, it
                                // stays null, and the next loadContent requests again.
                                if(dataArray == null){
                                    dataArray = new JSONArray();
                                }
                                dataArray.put(j);
                            }

                        }
                    }
                    dataArray = filterData(dataArray);
                    if(delegate!=null) delegate.onPrimaryAction();
                }

            }
        });


    }


}

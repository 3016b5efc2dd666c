/*
 * Fetches series with VodType 2 and a fixed Genre of "Kids,Adventure", ignoring the category and
 * language filters. Only items with ratingid at most 0 are kept. A cached dataArray is reused as
 * in the parent. Unlike the parent, it neither sets mIsLoading nor calls abort; only the previous
 * urlLoader is cancelled.
 */
package ae.quavivik.elifeon.backend.services.series;

import app.backend.BackendProxy;
import app.callbacks.JsonObjectCallback;

import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesKidsAdventureService extends SeriesGenreAndMoodsService{

    public SeriesKidsAdventureService(){
        super();
    }

    @Override
    public Boolean supportFilters() {
        return true;
    }

    @Override
    public void loadContent() {

        // The cached list is filtered and republished, and no request is made.
        if (this.dataArray != null) {
            this.dataArray = this.filterData(this.dataArray);
            if(delegate!=null) delegate.onPrimaryAction();
            return;
        }


        JSONArray contentType = new JSONArray();
        JSONObject vodFilter = new JSONObject();
        JsonUtils.putString(vodFilter, "key", "VodType");
        JsonUtils.putString(vodFilter, "value","2");
        contentType.put(vodFilter);

        JSONObject filter = new JSONObject();
        // The key is always "Genre", whatever isEdsMode returns.
        JsonUtils.putString(filter, "key", "Genre");
        JsonUtils.putString(filter, "value","Kids,Adventure");
        contentType.put(filter);

        // Cancels the earlier request before onCancel is sent and the new one starts.
        if (this.urlLoader != null) this.urlLoader.cancel();

        if (this.delegate!=null) delegate.onCancel();
        BackendProxy backend = BackendProxy.getInstance();
        this.urlLoader = backend.vodRepository.loadVodList(null, contentType, -1, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject object) {
                // A null response publishes nothing, so the delegate is left with the onCancel
                // sent before the request.
                if(object != null) {
                    try {
                        JSONArray json = object.getJSONArray("vodlist");
                        for (int i = 0; i < json.length(); i++) {
                            JSONObject j = json.getJSONObject(i);
                            // Only items with ratingid at most 0 are kept. A missing or
                            // non-numeric ratingid or vodlist throws, which ends the loop; the items
                            // kept so far are still sent with onPrimaryAction.
                            if(j.getInt("ratingid") <= 0) {
                                // dataArray is created only when the first item passes. If none
                                // pass, it stays null, filterData receives null, and the next
                                // loadContent sends the request again.
                                if(dataArray == null){
                                    dataArray = new JSONArray();
                                }
                                dataArray.put(j);
                            }
                        }

                        dataArray = filterData(dataArray);
                        if(delegate!=null) delegate.onPrimaryAction();

                    }catch (JSONException e) {
                        e.printStackTrace();
                        // Whatever was collected before the exception is filtered and published,
                        // the same as on success.
                        dataArray = filterData(dataArray);
                        if(delegate!=null) delegate.onPrimaryAction();
                    }
                }

            }
        });


    }
}

/*
 * Handles the backend reply to fetchCurrentPrograms: the first program of the first returned list
 * becomes data's currentProgram and the list is stored as currentProgramList, then the cell
 * redraws data through SetDataRunnable on the UI thread. A null or empty reply or list leaves data
 * untouched.
 */
package ae.quavivik.elifeon.components.universe;

import app.callbacks.JsonArrayCallback;
import util.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class CurrentProgramCallback implements JsonArrayCallback {

    final ContentCell cell;
    final JSONObject data;

    CurrentProgramCallback(ContentCell cell, JSONObject data) {
        this.cell = cell;
        this.data = data;
    }

    @Override
    public void onResult(JSONArray result) {

        if (result == null || result.length() <= 0) {
            return;
        }

        JSONArray programList = result.optJSONArray(0);

        if (programList == null || programList.length() <= 0) {
            return;
        }

        if (programList.length() > 0) {
            /* Take first */

            JSONObject currentProgramData = programList.optJSONObject(0);

            JsonUtils.putObject(data, "currentProgram", currentProgramData);
            JsonUtils.putArray(data, "currentProgramList", programList);

            cell.runOnUiThread(new SetDataRunnable(this));
        }
    }
}

/*
 * Takes the schedule response for a content item and writes its first program and the whole
 * program list into the content JSON. The updated content is then shown on the UI thread through
 * CurrentProgramRunnable.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.model.ContentModel;

import app.callbacks.JsonArrayCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

class CurrentProgramCallback implements JsonArrayCallback {
    final ContentDetailsScreen screen;
    final JSONObject contentJson;
    final ContentModel content;

    CurrentProgramCallback(ContentDetailsScreen screen, JSONObject contentJson,
            ContentModel content) {
        this.screen = screen;
        this.contentJson = contentJson;
        this.content = content;
    }

    @Override
    public void onResult(JSONArray response) {
        if (response != null && response.length() > 0) {
            // Only the first inner array is read. For example, a response of [[p1, p2]] gives
            // currentProgram p1 and currentProgramList [p1, p2].
            JSONArray programs = response.optJSONArray(0);

            // An empty inner array leaves the content and the screen unchanged.
            if (programs.length() > 0) {
                JSONObject currentProgram = programs.optJSONObject(0);
                JsonUtils.putObject(contentJson, "currentProgram", currentProgram);
                JsonUtils.putArray(contentJson, "currentProgramList", programs);
                // The model is updated before the runnable is posted, so the runnable reads the
                // new JSON.
                content.content = contentJson;
                screen.runOnUiThread(new CurrentProgramRunnable(this));
            }
        }
    }
}

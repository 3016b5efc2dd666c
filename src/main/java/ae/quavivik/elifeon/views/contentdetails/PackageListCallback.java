/*
 * Handles the package list for a content item. A null list goes to the screen's empty-result
 * handler. A list with no time-list entry has its current package picked and stored on the screen
 * with all packages, and the details are reloaded on the UI thread. Any non-null list is then
 * passed on to the optional result callback.
 */
package ae.quavivik.elifeon.views.contentdetails;

import ae.quavivik.elifeon.App;

import app.callbacks.JsonArrayCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import util.JsonUtils;

class PackageListCallback implements JsonArrayCallback {
    final JsonArrayCallback resultCallback;
    final JSONObject contentJson;
    final ContentDetailsScreen screen;

    PackageListCallback(ContentDetailsScreen screen, JSONObject contentJson,
            JsonArrayCallback resultCallback) {
        this.screen = screen;
        this.contentJson = contentJson;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onResult(JSONArray packages) {
        // Returning here skips the result callback, so that callback only ever sees non-null
        // lists.
        if (packages == null) {
            screen.handleEmptyResult();
            return;
        }

        if (packages.length() > 0) {
            boolean isTimeList = false;

            // A single entry with isTimeList set to true is enough to skip package selection.
            for (int i = 0, l = packages.length(); i < l; i++) {
                JSONObject pack = packages.optJSONObject(i);

                if (pack.has("isTimeList") && pack.optBoolean("isTimeList")) {
                    isTimeList = true;
                    break;
                }
            }

            if (!isTimeList) {
                JSONObject currentPackage = App.instance.findCurrentPackage(packages);
                // The chosen package is flagged with isPackage set to the string "1" before it is
                // stored.
                JsonUtils.putString(currentPackage, "isPackage", "1");

                // selectedPackage holds the display title, the current package and the full
                // package list.
                screen.selectedPackage = new JSONObject();
                JsonUtils.putString(screen.selectedPackage, "title", screen.contentModel.getDisplayName());
                JsonUtils.putObject(screen.selectedPackage, "currentPackage", currentPackage);
                JsonUtils.putArray(screen.selectedPackage, "allPackages", packages);

                // check if currentPackage is subscribed
                if (currentPackage.has("issubscribed") &&
                        currentPackage.optInt("issubscribed") == 1) {
                    // The screen data is marked subscribed only when issubscribed is exactly 1;
                    // any other value leaves the data as it was.
                    JsonUtils.putInt(screen.getData(), "issubscribed", 1);
                }

                screen.runOnUiThread(new PackageSelectRunnable(this));
            }
        }

        // This call comes after the UI work is posted, so it may run before loadContentDetails
        // does.
        if (resultCallback != null) {
            resultCallback.onResult(packages);
        }
    }
}

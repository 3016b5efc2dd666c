/*
 * Builds the list of programs the user set reminders for, keeping only those that are not on air
 * now and not expired. fetchRemindersDetails chains two requests. It first syncs reminders through
 * the reminder manager, then reads the manager's reminder map, turns each entry into an id/type
 * pair and fetches the content details for those pairs. The details are filtered with ContentModel
 * and passed to the caller's callback. loadContent guards this chain with mIsLoading, filters the
 * result into dataArray and notifies the delegate. hasData asks the reminder manager directly
 * rather than looking at dataArray.
 */
package ae.quavivik.elifeon.backend.services.tv;

import ae.quavivik.elifeon.backend.services.AbstractService;
import ae.quavivik.elifeon.model.ContentModel;

import app.api.ApiClient;
import app.backend.BackendProxy;
import app.callbacks.JsonArrayCallback;
import config.Theme;
import util.JsonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class TVReminderService extends AbstractService {
    @Override
    public boolean shouldUpdate() {
        return true;
    }
    private void removeReminderObject() {
        if (dataArray != null && dataArray.length() > 0) {
            JSONArray modifiedDataArray = new JSONArray();
            String reminderId;

            for (int i=0, size = dataArray.length(); i<size; i++) {
                JSONObject dataObject = dataArray.optJSONObject(i);
                reminderId = dataObject.optString("id");
            }
        }
    }

    /**
     * Returns the loader of the sync request; the callback gets null when there are no reminders
     * or the detail fetch returns null, and otherwise an array that may be empty.
     */
    public ApiClient fetchRemindersDetails(final JsonArrayCallback callback) {
        return urlLoader = BackendProxy.getInstance().reminderManager.syncReminders(new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray array) {
                // The array passed to this sync callback is not used; the reminder manager's map,
                // read after the sync, is the source of reminders.
                HashMap<String, JSONObject> reminderMap = BackendProxy.getInstance().reminderManager.getReminders();
                // A null or empty map ends the chain early: urlLoader is cleared and the caller
                // gets null.
                if (reminderMap == null || reminderMap.size() == 0) {
                    urlLoader = null;
                    if (callback != null)
                        callback.onResult(null);
                } else {
                    JSONArray reminderArray = new JSONArray();
                    Set<String> keys = reminderMap.keySet();
                    // Each map entry becomes {"id": contentID, "type": contentType}; a missing
                    // field becomes an empty string through optString.
                    for (String key : keys) {
                        JSONObject reminderObject = new JSONObject();
                        JSONObject reminderModel =  reminderMap.get(key);
                        JsonUtils.put(reminderObject, "id", reminderModel.optString("contentID"));
                        JsonUtils.put(reminderObject, "type", reminderModel.optString("contentType"));
                        JsonUtils.append(reminderArray, reminderObject);
                    }

                    // The detail request replaces the sync loader in urlLoader, so a later cancel
                    // targets the request still running.
                    urlLoader = BackendProxy.getInstance().contentService.fetchContentDetails(reminderArray, new JsonArrayCallback() {
                        @Override
                        public void onResult(JSONArray reminderContents) {
                            if (reminderContents == null) {
                                if (callback != null)
                                    callback.onResult(null);
                                return;
                            }

                            int reminderContentsSize = reminderContents.length();
                            ContentModel contentModel;
                            JSONArray filteredReminders = new JSONArray();
                            Date currentTime = new Date();

                            // Keep only reminders that are neither on air nor expired
                            contentModel = new ContentModel();
                            // A single ContentModel is reused and its content is swapped on each
                            // pass, so both checks always read the current item.
                            for (int i = 0; i<reminderContentsSize; i++) {
                                JSONObject reminderContentObject = reminderContents.optJSONObject(i);
                                if(reminderContentObject == null)
                                    continue;

                                contentModel.content = reminderContentObject;
                                // An item is kept only when it is neither on air now nor expired;
                                // items that are not JSON objects are skipped as well.
                                if (contentModel.isNowOnAir())
                                    continue;

                                if (!contentModel.isExpired())
                                    JsonUtils.append(filteredReminders, reminderContentObject);
                            }

                            // If every item is filtered out, the callback gets an empty array
                            // rather than null.
                            if (callback != null)
                                callback.onResult(filteredReminders);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean hasData() {
        // The answer comes from the reminder manager, so this can report data before loadContent
        // has filled dataArray.
        return BackendProxy.getInstance().reminderManager.hasReminders();
    }

    @Override
    public void loadContent() {
        mNoDataMessage = Theme.getString("no_reminders");

        // Any cached array, even an empty one, is shown again without a new request.
        if (dataArray != null) {
            if (delegate != null)
                delegate.onPrimaryAction();
        } else {
            if (delegate != null)
                delegate.onCancel();

            // The guard comes after onCancel, so the delegate still gets onCancel when a fetch is
            // already running.
            if (mIsLoading)
                return;

            mIsLoading = true;
            urlLoader = fetchRemindersDetails(new JsonArrayCallback() {
                @Override
                public void onResult(JSONArray array) {
                    // The flag is cleared before the delegate is notified, so a reload started
                    // from the delegate is not blocked.
                    dataArray = filterData(array);
                    mIsLoading = false;

                    if (delegate != null)
                        delegate.onPrimaryAction();
                }
            });
        }
    }
}

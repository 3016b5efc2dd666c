/*
 * Keeps the user's reminders in memory in remindersById, keyed by content ID, and sends requests
 * to the reminder endpoints. queryReminders loads the server list through loadReminders, which
 * replaces the map. addPendingReminder and removePendingReminder change the map locally.
 * syncReminders sends the map's IDs to the content service and schedules an alarm for each
 * returned item that is still in the map. addReminder and deleteReminder post one ADD or DELETE
 * action and never touch the map, so local state must be updated separately. The map starts null,
 * so lookups return false or null until something fills it.
 */
package app.backend;

import app.callbacks.JsonArrayCallback;
import app.callbacks.JsonObjectCallback;

import app.reminder.ReminderNotifier;

import app.util.Logger;

import java.util.Date;
import java.util.HashMap;

import app.api.ApiClient;
import app.api.LoaderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.JsonUtils;

public class ReminderManager
{
    private JSONArray reminders;
    private JSONArray syncedReminders;
    private HashMap<String, JSONObject> remindersById;
    /**
     * Wraps a single reminder item in a "reminderContents" array under the given action. A
     * JSONException returns null with no request and no callback.
     */
    private ApiClient sendReminderAction(String action, String contentId, String type, String contentType, String displayTime, final JsonObjectCallback callback){

        JSONArray items;
        JSONObject params ;
        try {
            items = new JSONArray();
            JSONObject item = new JSONObject();

            item.put("contentID", contentId);
            item.put("type", type);
            item.put("contentType", contentType);
            item.put("reminderTime", displayTime);
            items.put(item);
            params = new JSONObject();
            params.put("action", action);
            params.put("reminderContents", items);
            String url = BackendProxy.getInstance().getServiceUrl("/ReminderManagement");
            ApiClient client =  LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback() {
                @Override
                public void onResult(String result) {
                    // A null response ends here without calling the callback. A non-null one is
                    // parsed and passed on, possibly as null.
                    if (result == null)
                        return;
                    JSONObject data = JsonUtils.parse(result);
                    if (callback != null)
                        callback.onResult(data);
                }
            });
            return client;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
    public ApiClient syncReminders(){
        // With no stored reminders, no request is made and null is returned.
        if (remindersById == null || remindersById.size() == 0)
            return null;

        JSONArray idList = new JSONArray();
        Date current = new Date();
        for (Object key :
                remindersById.keySet()) {
            JSONObject item = new JSONObject();
            JSONObject obj = remindersById.get(key);
            JsonUtils.putString(item, "id", obj.optString("contentID"));
            // The outgoing "type" is taken from the reminder's contentType, and the id from its
            // contentID.
            JsonUtils.putString(item, "type", obj.optString("contentType"));
            JsonUtils.addToArray(idList, item);
        }

        return BackendProxy.getInstance().contentService.fetchContents(idList, new JsonArrayCallback() {
            @Override
            public void onResult(JSONArray results) {
                if(null==results) return;
                int count = results.length();
                // syncedReminders is replaced only when a non-null response arrives. An item is
                // kept, and its alarm scheduled, only if its "id" is still a key of remindersById
                // at that moment. A reminder removed while the request was in flight therefore
                // gets no alarm.
                syncedReminders = new JSONArray();
                for (int i = 0; i < count; i++) {
                    JSONObject item = results.optJSONObject(i);
                    if (item != null && remindersById.get(item.optString("id")) != null) {
                        ReminderNotifier.getInstance().scheduleAlarm(item);
                        JsonUtils.addToArray(syncedReminders, item);
                    }
                }
            }
        });
    }

    public ApiClient addReminder(String contentId, String type, String contentType, String displayTime, final JsonObjectCallback callback){
        return sendReminderAction("ADD", contentId, type, contentType, displayTime, callback);
    }
    /**
     * Items without "id" are ignored. The stored entry has fixed type "2", contentType PROGRAM and
     * an empty follows array, and it replaces any entry already stored under the same id.
     */
    public void addPendingReminder(JSONObject item, String reminderTime) {
        if(null == item || !item.has("id")) return;

        try {
            JSONObject reminderObject   = new JSONObject();
            String id                   = item.optString("id");

            reminderObject.put("contentID", id);
            reminderObject.put("type", "2");
            reminderObject.put("contentType", "PROGRAM");
            reminderObject.put("reminderTime", reminderTime);
            reminderObject.put("follows", new JSONArray());
            Logger.debug("DEBUG","TEMP reminder object--"+reminderObject);
            if(null == remindersById) remindersById = new HashMap<>();
            remindersById.put(id, reminderObject);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public ApiClient deleteReminder(String contentId, String type, String contentType, String displayTime, final JsonObjectCallback callback){
        return sendReminderAction("DELETE", contentId, type, contentType, displayTime, callback);
    }

    /**
     * Changes only the local map; no request is sent to the backend.
     */
    public void removePendingReminder(String id){
        if(remindersById != null && remindersById.containsKey(id)){
            Logger.debug("--> hasRemindertodelete", id);
            remindersById.remove(id);

        }
        Logger.debug("--> noRemindertodelete", id);
    }
    /**
     * Returns null both when the map is missing or empty and when the id is not stored.
     */
    public JSONObject getPendingReminder(String id)
    {
        if(remindersById != null && remindersById.size() != 0) {

            if(remindersById.containsKey(id)) {
                Logger.debug("--> has Reminder", id);
                return remindersById.get(id);
            }

            Logger.debug("--> no Reminder", id);
        }

        return null;
    }

    /**
     * Returns the field itself, not a copy, so callers changing it change this manager's state. It
     * is null before the first load or pending add.
     */
    public HashMap getPendingReminders()
    {
        return remindersById;
    }

    public boolean hasReminder(String id){
        return remindersById != null && remindersById.get(id) != null;
    }
    /**
     * Compares reminderTime as an exact string, so the same moment written in another format
     * counts as a different time.
     */
    public boolean hasReminderAtTime(String id, String displayTime){
        if (remindersById != null && remindersById.get(id) != null)
        {
            String oldDate = remindersById.get(id).optString("reminderTime");
            if (oldDate != null && oldDate.equals(displayTime))
                return true;
        }
        return false;
    }

    public boolean hasPendingReminders() {
        return remindersById != null && remindersById.size() > 0;
    }

    /**
     * Always starts a new map. Entries added through addPendingReminder before this call are
     * dropped unless the server list contains them.
     */
    public void loadReminders(JSONArray reminders)
    {
        this.reminders       = reminders;
        this.remindersById   = new HashMap<String, JSONObject>();
        try
        {
            if(null != this.reminders ){
                int count = this.reminders.length(); //count items
                for (int i = 0; i < count; i++) {
                    JSONObject item         = reminders.getJSONObject(i);
                    // Items without contentID are skipped. A non-object entry makes getJSONObject
                    // throw, which ends the loop and leaves the map holding only the entries read
                    // so far.
                    if (item.has("contentID")){
                        String contentId    = item.getString("contentID");
                        this.remindersById.put(contentId, item);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public ApiClient queryReminders(final JsonArrayCallback callback){
        JSONObject params       = new JSONObject();
        String     servicePath  = "/ReminderQuery";
        String     url          = BackendProxy.buildServiceUrl(servicePath);
        return LoaderFactory.createWithJson(url, params, new ApiClient.ResultCallback(){
            @Override
            public void onResult(String result) {
                JSONObject data = JsonUtils.parse(result);
                // Only retcode 0 counts as success. Any other response gives the callback null and
                // leaves the map untouched. If "reminderContents" is missing, loadReminders gets
                // null, which leaves an empty map, and the callback receives null.
                if (data != null && data.has("retcode") && data.optInt("retcode") == 0)
                {
                    JSONArray reminderList = data.optJSONArray("reminderContents");
                    loadReminders(reminderList);
                    if (callback != null)
                        callback.onResult(reminderList);
                } else {
                    if (callback != null)
                        callback.onResult(null);
                }
            }
        });
    }



    /**
     * Unlike the no-argument syncReminders, this overload reloads the list from the server rather
     * than syncing alarms with the content service.
     */
    public ApiClient syncReminders(JsonArrayCallback callback) {
        return queryReminders(callback);
    }

    public HashMap getReminders() {
        return getPendingReminders();
    }

    public boolean hasReminders() {
        return hasPendingReminders();
    }
}

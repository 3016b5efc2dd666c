/*
 * Holds a single in-memory store of received messages: a JSONArray in list order and a JSONObject
 * index keyed by message id. Each add, remove, status change or replace writes the whole array to
 * the messages file, and most of them post an EventBus event with the id and the array position
 * involved. Until loadFromFile or addMessage creates them, both structures are null and reads
 * return null or -1. Readers sort the stored array by messageTime, keep it in that order, and
 * return only entries whose userId matches the current user. The current user comes from the
 * active profile or from a saved preference.
 */
package message;

import ae.quavivik.elifeon.App;

import android.os.Bundle;
import android.util.Log;

import app.backend.BackendProxy;
import app.reminder.EventBus;
import app.util.FileUtils;
import app.util.PrefsHelper;

import menu.ProfileModel;
import util.JsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileMessageDatabase {

    private static final FileMessageDatabase instance = new FileMessageDatabase();

    /**
     * addMessage and loadFromFile put the same object into both the array and the index, so
     * changes made through one appear in the other.
     */
    private JSONArray messages;
    private JSONObject messageIndex;

    private FileMessageDatabase() {

    }

    public static FileMessageDatabase getInstance() {
        return instance;
    }


    /**
     * Builds a message from notification extras with messageStatus 0, which getUnreadMessages
     * counts as unread. An id already in the index is skipped, so a message delivered twice is
     * stored once; when the index is still null, no check is made.
     */
    public void addFromBundle(Bundle extras) {
        if (extras == null) {
            Log.e("FileMessageDataBase", "null extras");
            return;
        }
        String title = extras.getString("title");
        String body = extras.getString("content");
        String mode = extras.getString("mode");
        String id = extras.getString("google.message_id");
        String domain = extras.getString("domain");
        String type = extras.getString("type");
        // Bundle.getLong gives 0 when the key is absent.
        long time = extras.getLong("google.sent_time");

        if (messageIndex != null && messageIndex.has(id)) {
            Log.e("FileMessageDataBase", "map has this id");
            return;
        }
        JSONObject object = new JSONObject();
        JsonUtils.putString(object, "title", title);
        JsonUtils.putString(object, "id", id);
        JsonUtils.putString(object, "mode", mode);
        JsonUtils.putString(object, "domain", domain);
        JsonUtils.putString(object, "type", type);
        JsonUtils.putValue(object, "messageTime", time);
        JsonUtils.putInt(object, "messageStatus", 0);
        JsonUtils.putString(object, "content", body);

        addMessage(object);

    }

    /**
     * Rebuilds the array without every entry carrying the id and drops null entries. pos is the
     * last matching index, or -1. Example: ids [a,b,a] with a removed give [b] and pos 2. The save
     * and the event happen even when nothing matched.
     */
    public void removeMessage(String messageId) {
        if (messageId == null || messageId.isEmpty()) {
            return;
        }

        if (messages == null || messages.length() <= 0) {
            return;
        }

        JSONArray result = new JSONArray();
        int pos = -1;
        int length = messages.length();
        for (int i = 0; i < length; i++) {
            JSONObject obj = messages.optJSONObject(i);
            if (obj != null && obj.optString("id").equals(messageId)) {
                pos = i;
            }
            if (obj != null && !obj.optString("id").equals(messageId)) {
                result.put(obj);
            }

        }

        if (messageIndex != null) {
            messageIndex.remove(messageId);
        }
        messages = result;
        saveToFile();

        JSONObject update = new JSONObject();
        JsonUtils.putInt(update, "position", pos);
        JsonUtils.putString(update, "id", messageId);
        EventBus.post("MESSAGE_ITEM_REMOVED", update);
    }

    public JSONObject getMessageObject(String messageId) {
        if (messageIndex != null && messageIndex.has(messageId)) {
            return messageIndex.optJSONObject(messageId);
        } else {
            return null;
        }
    }

    /**
     * Returns null when the store is empty, but an empty list when no entry belongs to the current
     * user. Entries without a userId are always skipped.
     */
    public List<MessageEntity> getUserMessages() {
        JSONArray arr = messages;
        if (arr == null || arr.length() <= 0) {
            return null;
        }

        // the stored list itself is replaced by its time-sorted copy
        arr = messages = JsonUtils.sortByKey(arr, "messageTime", true);

        int length = arr.length();
        List<MessageEntity> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = arr.optJSONObject(i);
            MessageEntity entity = new MessageEntity(jsonObject);

            String userId = entity.getUserId();
            String currentUserId = getCurrentUserId();
            if (userId == null || userId.isEmpty() || currentUserId == null || currentUserId.isEmpty()) {
                continue;
            }
            if (!userId.equals(currentUserId)) {
                continue;
            }
            list.add(entity);
        }

        return list;
    }

    /**
     * getUnreadMessages may return null, which counts as 0.
     */
    public int getUnreadCount() {
        List<MessageEntity> list = getUnreadMessages();
        return (list != null && list.size() > 0) ? list.size() : 0;
    }

    /**
     * Same sort and user filter as getUserMessages, keeping only entries whose status is 0.
     */
    public List<MessageEntity> getUnreadMessages() {
        JSONArray arr = messages;
        if (arr == null || arr.length() <= 0) {
            return null;
        }

        // the stored list itself is replaced by its time-sorted copy
        arr = messages = JsonUtils.sortByKey(arr, "messageTime", true);

        int length = arr.length();
        List<MessageEntity> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = arr.optJSONObject(i);
            MessageEntity entity = new MessageEntity(jsonObject);

            String userId = entity.getUserId();
            String currentUserId = getCurrentUserId();
            if (userId == null || userId.isEmpty() || currentUserId == null || currentUserId.isEmpty()) {
                continue;
            }
            if (!userId.equals(currentUserId)) {
                continue;
            }
            if (entity.getStatus() == 0) {
                list.add(entity);
            }
        }

        return list;

    }

    /**
     * Falls back to the stored last-logged admin profile when there is no current profile or its
     * id is empty; the result can still be null or empty.
     */
    protected String getCurrentUserId() {
        String userId = null;
        ProfileModel profile = BackendProxy.getInstance().profileListManager.getCurrentProfile();
        if (profile != null) {
            userId = profile.getId();
        }
        if (userId == null || userId.isEmpty()) {
            userId = PrefsHelper.getSecureString("LAST_ADMIN_PROFILE_LOGGED");
        }
        return userId;
    }

    /**
     * Stamps the current user's id so that getUserMessages will return the message; without a user
     * id, the message is stored but filtered out on read. It is appended at the end and indexed
     * under its id.
     */
    public void addMessage(JSONObject message) {
        if (message != null) {
            String userId = getCurrentUserId();
            if (userId != null && !userId.isEmpty()) {
                JsonUtils.putString(message, "userId", userId);
            }
        }

        if (messages == null) {
            messages = new JSONArray();
        }
        messages = JsonUtils.append(messages, message);


        if (messageIndex == null) {
            messageIndex = new JSONObject();
        }
        JsonUtils.putObject(messageIndex, message.optString("id"), message);


        saveToFile();
        EventBus.post("UPDATE_MESSAGE_LIST", message);
    }

    /**
     * Replaces the array with the parsed file contents. The index is rebuilt only when the array
     * is non-empty, and entries without an id are left out of it. A missing file resets both
     * structures to empty.
     */
    public void loadFromFile(File sourceFile) {
        if (sourceFile.exists()) {
            String data = FileUtils.readFile(sourceFile.getAbsolutePath());
            messages = JsonUtils.parseArray(data);
            if (messages != null && messages.length() > 0) {
                int length = messages.length();
                messageIndex = new JSONObject();
                for (int i = 0; i < length; i++) {
                    JSONObject message = messages.optJSONObject(i);
                    if (message != null && message.has("id")) {
                        JsonUtils.putObject(messageIndex, message.optString("id"), message);
                    }
                }
            }
        } else {
            messages = new JSONArray();
            messageIndex = new JSONObject();
        }
    }

    /**
     * Writes the whole array as JSON text on every call, creating an empty array first if needed.
     */
    public void saveToFile() {
        if (messages == null) {
            messages = new JSONArray();
        }
        FileUtils.writeFile(App.instance.getMessagesFile(), messages.toString());
    }

    /**
     * Ignores messages without an id or with an id not in the index. The posted position comes
     * from replaceMessageAt and is -1 when the id is not found in the array.
     */
    public void refreshMessage(JSONObject message) {
        if (message == null || !message.has("id")) {
            return;
        }

        String messageId = message.optString("id");
        if (messageIndex == null || !messageIndex.has(messageId)) {
            return;
        }

        int position = replaceMessageAt(message);
        JSONObject bundle = new JSONObject();
        JsonUtils.putString(bundle, "id", messageId);
        JsonUtils.putInt(bundle, "position", position);
        JsonUtils.putValue(bundle, "updateMessage", Boolean.TRUE);
        EventBus.post("UPDATE_MESSAGE_LIST", bundle);

    }

    /**
     * Changes the status on the indexed object, then writes that same object into the first array
     * slot with the id, so both structures stay in agreement. The save and the event happen even
     * when pos stays -1.
     */
    public void setMessageStatus(String messageId, int messageStatus) {
        if (messageIndex == null || !messageIndex.has(messageId)) {
            return;
        }
        if (messages == null || messages.length() <= 0) {
            return;
        }
        int length = messages.length();
        int pos = -1;

        JSONObject data = messageIndex.optJSONObject(messageId);
        JsonUtils.putInt(data, "messageStatus", messageStatus);
        for (int i = 0; i < length; i++) {
            JSONObject obj = messages.optJSONObject(i);
            if (obj.optString("id").equals(messageId)) {
                try {
                    pos = i;
                    messages.put(i, data);
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        saveToFile();
        JSONObject update = new JSONObject();
        JsonUtils.putString(update, "id", messageId);
        JsonUtils.putInt(update, "position", pos);
        JsonUtils.putValue(update, "updateMessage", Boolean.TRUE);
        EventBus.post("UPDATE_MESSAGE_LIST", update);

    }

    /**
     * Replaces the first array entry with the same id and points the index at the new object.
     * Returns its position, or -1 for a missing id, an id not in the index, or an empty array.
     * After these checks pass, the file is saved even when no slot matched.
     */
    public int replaceMessageAt(JSONObject message) {
        int pos = -1;
        if (message == null || !message.has("id")) {
            return pos;
        }

        String messageId = message.optString("id");
        if (messageIndex == null || !messageIndex.has(messageId)) {
            return pos;
        }
        if (messages == null || messages.length() <= 0) {
            return pos;
        }
        int length = messages.length();
        for (int i = 0; i < length; i++) {
            JSONObject obj = messages.optJSONObject(i);
            if (obj.optString("id").equals(messageId)) {
                try {
                    pos = i;
                    messages.put(i, message);
                    JsonUtils.putObject(messageIndex, messageId, message);
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        saveToFile();
        return pos;

    }

}

/*
 * Shows and refreshes scrolling messages held in FileMessageDatabase. showRollMessage takes the
 * first stored user message with mode "0" and status 0. When its content is a URL, it fetches the
 * real text from there, writes it into the record and publishes the record on EventBus after 500
 * ms; otherwise it publishes the record as stored. queryRollMessage does the same fetch and update
 * for a given message id and hands the new text to a string callback. fetchRollMessage sends the
 * request for both and converts the XML reply into a JSONObject.
 */
package app.backend;

import android.webkit.URLUtil;

import java.util.List;

import ae.quavivik.elifeon.activities.MainController;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import message.FileMessageDatabase;
import message.MessageEntity;
import app.api.ApiClient;
import app.api.LoaderFactory;
import org.json.JSONException;
import org.json.JSONObject;
import util.JsonUtils;

public class RollMessageService {

    /**
     * Created eagerly; the private constructor keeps it the only instance.
     */
    private static final RollMessageService instance = new RollMessageService();

    public static RollMessageService getInstance() {
        return instance;
    }

    private RollMessageService() {
    }

    private static void showScrollingMessage(JSONObject messageObj) {
        // Subscribers to the "SHOW_SCROLLING_MESSAGE" event receive the record object as data.
        EventBus.publishWithData("SHOW_SCROLLING_MESSAGE", messageObj);
    }

    public void showRollMessage() {

        List<MessageEntity> messages = FileMessageDatabase.getInstance().getUserMessages();

        if (messages != null && messages.size() > 0) {
            int size = messages.size();
            for (int i = 0; i < size; i++) {
                MessageEntity message = messages.get(i);
                // The loop stops at the first match, so at most one message is handled per call,
                // whether or not its fetch succeeds.
                if (message != null && message.getMode() != null && message.getMode().equals("0") && message.getStatus() == 0) {
                    JSONObject messageObj = FileMessageDatabase.getInstance().getMessageObject(message.getMessageId());
                    final String messageContent = messageObj.optString("content");
                    // A URL in content marks the text as remote; any other content is shown as it
                    // is.
                    if (URLUtil.isValidUrl(messageContent)) {
                        fetchRollMessage(messageContent, new JsonObjectCallback() {
                            @Override
                            public void onResult(JSONObject jsonObject) {
                                if (jsonObject != null) {
                                    JSONObject GetMsgTaskRespObj = jsonObject.optJSONObject("GetMsgTaskResp");
                                    // Once converted, the reply must hold
                                    // GetMsgTaskResp.RollMessage with non-empty content; otherwise
                                    // nothing is stored or shown.
                                    if (GetMsgTaskRespObj != null && GetMsgTaskRespObj.optJSONObject("RollMessage") != null) {
                                        JSONObject rollMessageObj = GetMsgTaskRespObj.optJSONObject("RollMessage");
                                        if (rollMessageObj != null && !rollMessageObj.optString("content").isEmpty()) {
                                            String newMessage = rollMessageObj.optString("content");
                                            JsonUtils.putString(messageObj, "content", newMessage);
                                            // The URL is kept under realContent, while content
                                            // takes the fetched text.
                                            JsonUtils.putString(messageObj, "realContent", messageContent);
                                            // roll_times is copied only when positive, so 0 or a
                                            // missing value keeps the stored count.
                                            if (rollMessageObj.optInt("roll_times") > 0) {
                                                JsonUtils.putInt(messageObj, "roll_times", rollMessageObj.optInt("roll_times"));
                                            }
                                            FileMessageDatabase.getInstance().refreshMessage(messageObj);
                                            // The record is saved before it is published.
                                            MainController.getInstance().postDelayed(() -> showScrollingMessage(messageObj), 500);
                                        }
                                    }
                                }
                            }
                        });
                    } else {
                        MainController.getInstance().postDelayed(() -> showScrollingMessage(messageObj), 500);
                    }
                    break;
                }
            }
        }
    }

    public ApiClient queryRollMessage(String messageId, String url, ApiClient.ResultCallback callback) {

        // A null or empty id gives the callback null at once and returns null without sending a
        // request.
        if (messageId == null || messageId.length() == 0) {
            if (callback != null) {
                callback.onResult(null);
            }
            return null;
        }

        JSONObject messageObj = FileMessageDatabase.getInstance().getMessageObject(messageId);
        // The URL comes from the argument, not from the stored record.
        return fetchRollMessage(url, new JsonObjectCallback() {
            @Override
            public void onResult(JSONObject jsonObject) {
                String newMessage = null;
                if (jsonObject != null) {
                    JSONObject GetMsgTaskRespObj = jsonObject.optJSONObject("GetMsgTaskResp");
                    if (GetMsgTaskRespObj != null && GetMsgTaskRespObj.optJSONObject("RollMessage") != null) {
                        JSONObject rollMessageObj = GetMsgTaskRespObj.optJSONObject("RollMessage");
                        if (rollMessageObj != null && !rollMessageObj.optString("content").isEmpty()) {
                            newMessage = rollMessageObj.optString("content");
                            // Read before the overwrite, so realContent keeps the record's
                            // previous content.
                            String messageContent = messageObj.optString("content");
                            JsonUtils.putString(messageObj, "content", newMessage);
                            JsonUtils.putString(messageObj, "realContent", messageContent);
                            if (rollMessageObj.optInt("roll_times") > 0) {
                                JsonUtils.putInt(messageObj, "roll_times", rollMessageObj.optInt("roll_times"));
                            }
                            // Stored with replaceMessageAt, whereas showRollMessage uses
                            // refreshMessage; nothing is published here.
                            FileMessageDatabase.getInstance().replaceMessageAt(messageObj);
                        }
                    }
                }
                if (callback != null) {
                    // The callback gets the fetched text, or null when the reply lacks it.
                    callback.onResult(newMessage);
                }
            }
        });
    }

    /**
     * The response body is XML, turned into JSON with XML.toJSONObject. The callback gets
     * null on an empty body or a parse failure.
     */
    public ApiClient fetchRollMessage(String url, JsonObjectCallback callback) {

        // No request arguments are passed.
        return LoaderFactory.createWithJson(url, null, new ApiClient.ResultCallback() {

            @Override
            public void onResult(String json) {

                try {
                    if (json == null || json.isEmpty()) {
                        if (callback != null) {
                            callback.onResult(null);
                        }
                        return;
                    }

                    // Despite the parameter name json, the body is read as XML.
                    JSONObject xmlJSONObj = XML.toJSONObject(json);
                    if (callback != null) {
                        callback.onResult(xmlJSONObj);
                    }
                } catch (JSONException jsonEx) {
                    jsonEx.printStackTrace();
                    if (callback != null) {
                        callback.onResult(null);
                    }
                }
            }
        });
    }
}

package app.message;

import ae.quavivik.elifeon.views.universe.UniverseBaseView;

import android.content.Context;

import androidx.annotation.NonNull;

import app.reminder.EventBus;
import message.MessageEntity;

import org.json.JSONObject;

/**
 * Base of the message screens, which the side menu opens as universe screens. While attached to
 * a window it listens on the event bus for the message database's changes: MESSAGE_ITEM_REMOVED
 * ({position, id}) reaches onMessageRemoved and UPDATE_MESSAGE_LIST reaches onMessagesUpdated.
 * Both may arrive off the UI thread.
 */
public class BaseComponent extends UniverseBaseView implements EventBus.Listener {

    public BaseComponent(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removed first so a view attached twice is not registered twice.
        EventBus.unsubscribe(this);
        EventBus.subscribe("MESSAGE_ITEM_REMOVED", this);
        EventBus.subscribe("UPDATE_MESSAGE_LIST", this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.unsubscribe(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onEvent(String event, Object data) {
        if ("MESSAGE_ITEM_REMOVED".equals(event)) {
            if (data instanceof JSONObject) {
                JSONObject update = (JSONObject) data;
                onMessageRemoved(update.optString("id"), update.optInt("position", -1));
            }
        } else if ("UPDATE_MESSAGE_LIST".equals(event)) {
            onMessagesUpdated(data instanceof JSONObject ? (JSONObject) data : null);
        }
    }

    /**
     * A message was deleted from the database at this position of the list.
     */
    protected void onMessageRemoved(String id, int position) {
    }

    /**
     * A message was added or changed. Null, or data without "updateMessage", means the whole list.
     */
    protected void onMessagesUpdated(JSONObject json) {
    }

    /**
     * Whether the message has anything to show in the detail view.
     */
    protected boolean canOpenMessage(MessageEntity message) {
        return message != null;
    }
}

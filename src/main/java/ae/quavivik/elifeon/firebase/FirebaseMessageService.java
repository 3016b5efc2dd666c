/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. onMessageReceived fills missing
 * fields in a data payload and turns the JSON into a MessageEntity. The message is saved to
 * FileMessageDatabase unless its content is a Command 103, and a roll message is fetched when
 * content is a URL. Modes 0, 1, 5 and 6 then go to handleCommand, which either publishes a
 * scrolling-message event or calls showNotification; notification-only payloads go straight to
 * showNotification. onNewToken sends a changed token to the backend in kids mode and stores it
 * once the backend answers with retcode 0.
 */
package ae.quavivik.elifeon.firebase;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.activities.MainController;
import ae.quavivik.elifeon.activities.MainActivity;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import menu.MenuManager;

import androidx.core.app.NotificationCompat;

import app.backend.BackendProxy;
import app.backend.RollMessageService;
import app.callbacks.JsonObjectCallback;
import app.reminder.EventBus;
import app.util.Logger;
import app.util.PrefsHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.huawei.phone.elife.R;

import message.FileMessageDatabase;
import message.MessageEntity;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import util.JsonUtils;

public class FirebaseMessageService extends FirebaseMessagingService {

    private static final String TAG = FirebaseMessageService.class.getSimpleName();

    /**
     * Hands out increasing ids starting at 1; the counter belongs to this service instance, so a
     * new instance starts again at 1.
     */
    public class NotificationIdGenerator {

        private final AtomicInteger counter = new AtomicInteger(0);

        public int nextId() {
            return counter.incrementAndGet();
        }
    }

    private FirebaseMessageService.NotificationIdGenerator idGenerator = new FirebaseMessageService.NotificationIdGenerator();

    /**
     * Returns without posting when both title and text are null or empty. Each call takes a fresh
     * id, used as both the notification id and the PendingIntent request code, so every
     * notification keeps its own extras instead of overwriting an earlier one's.
     */
    private void showNotification(String messageId, String title, String text) {
        if ((title == null || title.isEmpty()) && (text == null || text.isEmpty()))
            return;
        int notificationId = idGenerator.nextId();
        Intent resultIntent = new Intent(App.instance, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already at the top of the task, which then receives
        // these extras through onNewIntent rather than a fresh launch.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putBoolean("COMING_FROM_NOTIFICATION", true);
        bundle.putString("OPEN_MESSAGE_ID", messageId);
        bundle.putString("google.message_id", messageId);
        bundle.putInt("NOTIFICATION_ID", notificationId);
        resultIntent.putExtras(bundle);
        // ONE_SHOT lets the intent fire once, UPDATE_CURRENT replaces extras on a matching intent,
        // and IMMUTABLE keeps the extras fixed once handed to the system.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(App.instance, notificationId, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notification = null;
        // From Android O the builder needs a channel id, and the package name is used as that id;
        // older versions use the builder without a channel and a different small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(this, getPackageName()).setSmallIcon(R.mipmap.ic_launcher);
        } else {
            notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.elifelogo);
        }
        // The title and text are shown in a custom layout rather than the builder's standard title
        // and text fields.
        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_view);
        notificationLayout.setTextViewText(R.id.notification_title, title);
        notificationLayout.setTextViewText(R.id.notification_text, text);

        // The title and text colours follow night mode so they contrast with the background. Other
        // values of the mask leave the layout's default colour.
        switch (App.instance.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_YES:
                notificationLayout.setTextColor(R.id.notification_title, Color.WHITE);
                notificationLayout.setTextColor(R.id.notification_text, Color.WHITE);
                break;
            case Configuration.UI_MODE_NIGHT_NO:
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                notificationLayout.setTextColor(R.id.notification_title, Color.BLACK);
                notificationLayout.setTextColor(R.id.notification_text, Color.BLACK);
                break;
        }

        // DecoratedCustomViewStyle keeps the system header and frame around the custom layout, and
        // auto-cancel removes the notification once it is tapped.
        notification.setAutoCancel(true)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContent(notificationLayout)
                .setSound(sound)
                .setContentIntent(resultPendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // fire the notification.
        if (notificationManager != null)
            notificationManager.notify(notificationId, notification.build());

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // The notification payload is read only when the data map is empty.
        if (remoteMessage == null)
            return;
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Logger.error(TAG, "RECEIVEEEEEEEE MESSAGEEEEE FROM FIREBASE!!!!!!");
        if (!remoteMessage.getData().isEmpty()) {
            String dataChat = remoteMessage.getData().toString();
            Log.e("dataChat", dataChat);
            try {
                Map<String, String> params = remoteMessage.getData();
                // The data map becomes a JSON object so defaults can be added and the same object
                // stored, refreshed and attached to the entity.
                final JSONObject json = new JSONObject(params);
                Logger.error(TAG, "received data=" + json.toString());
                // If data JSON string doesn't contain 'mode' default will be '5'
                if (!json.has("mode")) {
                    JsonUtils.putInt(json, "mode", 5);
                }
                // A missing time, id or status falls back to the FCM sent time, the FCM message id
                // and status 0.
                if (!json.has("messageTime"))
                    JsonUtils.putLong(json, "messageTime", remoteMessage.getSentTime());
                if (!json.has("id"))
                    JsonUtils.putString(json, "id", remoteMessage.getMessageId());
                if (!json.has("messageStatus"))
                    JsonUtils.putInt(json, "messageStatus", 0);

                final MessageEntity messageObj = new MessageEntity(json);

                final String title = messageObj.getTitle();
                final String content = messageObj.getContent();

                // Content may itself be JSON; a value whose Command is "103" is neither stored nor
                // handled, while a null result from parseObject lets the message through as
                // normal.
                JSONObject dContent = JsonUtils.parseObject(content);
                if (dContent == null || !dContent.optString("Command").equals("103")) {
                    FileMessageDatabase.getInstance().addMessage(json);
                }

                final String mode = messageObj.getMode();

                // The entity's id and time are overwritten with the FCM values even when the
                // payload carried its own, and its data holds the completed JSON.
                messageObj.setMessageId(remoteMessage.getMessageId());
                messageObj.setTime(remoteMessage.getSentTime());
                messageObj.setData(json.toString());

                if (mode != null) {
                    // When content is a valid URL, the roll message is fetched asynchronously; its
                    // callback changes this same json object, possibly after handleCommand below
                    // has already run.
                    final String url = json.optString("content");
                    if (URLUtil.isValidUrl(url)) {
                        RollMessageService.getInstance().fetchRollMessage(url, new JsonObjectCallback() {
                            @Override
                            public void onResult(JSONObject result) {
                                if (result != null) {
                                    // Only a response shaped GetMsgTaskResp.RollMessage with
                                    // non-empty content is used: the fetched text replaces
                                    // content, the original content is kept as realContent, and a
                                    // positive roll_times is copied before the stored message is
                                    // refreshed and shown.
                                    JSONObject jResult = result.optJSONObject("GetMsgTaskResp");
                                    if (jResult == null || jResult.optJSONObject("RollMessage") == null)
                                        return;
                                    JSONObject rollMessage = jResult.optJSONObject("RollMessage");
                                    if (rollMessage != null && !rollMessage.optString("content").isEmpty()) {
                                        String streamMessage = rollMessage.optString("content");
                                        JsonUtils.putString(json, "content", streamMessage);
                                        JsonUtils.putString(json, "realContent", content);
                                        if (rollMessage.optInt("roll_times") > 0) {
                                            JsonUtils.putInt(json, "roll_times", rollMessage.optInt("roll_times"));
                                        }
                                        FileMessageDatabase.getInstance().refreshMessage(json);
                                        RollMessageService.getInstance().showRollMessage();
                                    }
                                }
                            }

                        });
                    }
                    // Parsed again from the same content string, so it yields the same Command
                    // check as the storage step above.
                    dContent = JsonUtils.parseObject(content);
                    if (dContent == null || !dContent.optString("Command").equals("103")) {
                        handleCommand(mode, title, content, json, messageObj);
                    }
                }
            } catch (Exception e) {
                // Any failure while parsing or handling ends processing of this message without
                // rethrowing; steps already done, such as storing, are kept.
                e.printStackTrace();
            }
        }
        else if (notification != null) {
            Logger.error(TAG, "received data= null, notification");
            // A null title or body becomes empty, and the notification carries no message id.
            String title = "";
            String text = "";
            if (notification.getTitle() != null)
                title = notification.getTitle();
            if (notification.getBody() != null)
                text = notification.getBody();
            if (!title.isEmpty() || !text.isEmpty())
                showNotification(null, title, text);
        }
    }

    /**
     * Only modes 0, 1, 5 and 6 act; any other mode falls through the switch and nothing happens. A
     * null title or text becomes an empty string first.
     */
    private void handleCommand(String mode, String title, String text, JSONObject jsonMessage, MessageEntity messageObj) {
        switch (mode) {
            case "0":
            case "1":
            case "6":
            case "5":
                if (title == null) {
                    title = "";
                }
                if (text == null) {
                    text = "";
                }

                // In kids mode, with the main controller inactive, mode 0 publishes the stored
                // message for scrolling display instead of posting a notification.
                if (mode.equals("0") && MenuManager.getInstance().isKidsMode() && !MainController.getInstance().isActive()) {
                    EventBus.publishWithData("SHOW_SCROLLING_MESSAGE", FileMessageDatabase.getInstance().getMessageObject(messageObj.getMessageId()));
                } else {
                    showNotification(jsonMessage.optString("id"), title, text);
                }
                // Status is set to 0 only when the title is non-empty, and only on the in-memory
                // entity.
                if (!title.isEmpty())
                    messageObj.setStatus(0);
                Log.e("JSON_OBJECT", jsonMessage.toString());
                break;
        }
    }

    @Override
    public void onNewToken(String s) {
        Logger.error(TAG, "dalen token received");

        super.onNewToken(s);
        // The new token is passed on straight away; registerToken decides whether it needs
        // sending.
        registerToken(s);
    }

    private void registerToken(String tk) {
        // The last token the backend accepted is kept in secure prefs; a token equal to it,
        // ignoring case, is not sent again.
        String token = PrefsHelper.getSecureStringLegacy("TOKEN");
        if (token == null || !token.equalsIgnoreCase(tk)) {
            // Device info is submitted only in kids mode; otherwise nothing is sent or stored.
            if (MenuManager.getInstance().isKidsMode()) {
                BackendProxy.getInstance().submitDeviceInfo(tk, new JsonObjectCallback() {
                    @Override
                    public void onResult(JSONObject result) {
                        // The token is saved only when the response has retcode 0, so after a
                        // failed submission the next new token is compared against the older
                        // stored value.
                        if (result != null && result.has("retcode") && result.optInt("retcode") == 0) {
                            PrefsHelper.putSecureStringLegacy("TOKEN", tk);
                        }
                    }
                });
            }
        }
    }
}

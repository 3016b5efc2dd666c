/*
 * Schedules local reminder notifications for programs. scheduleAlarm turns a program's content
 * JSON into a reminder record with buildReminderJson, builds an Android notification from it with
 * buildNotification, and sets a one-shot wake-up alarm that broadcasts it to NotificationPublisher
 * after the computed delay. Ids of scheduled reminders are kept as a JSON array in the
 * "notificationIds" preference. isNotified reads that array to avoid scheduling a reminder twice,
 * and cancelAlarm removes ids from it. createNotificationChannel uses the package name as the
 * channel id, the same id buildNotification passes on Android O and later, so the channel must
 * exist there before notifications can show.
 */
package app.reminder;

import ae.quavivik.elifeon.App;
import ae.quavivik.elifeon.model.ContentModel;
import ae.quavivik.elifeon.notification.NotificationPublisher;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.backend.BackendProxy;
import app.util.PrefsHelper;
import app.util2.DateUtils;

import com.huawei.phone.elife.R;

import config.Theme;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.JsonUtils;

public class ReminderNotifier {
    private static ReminderNotifier instance;

    public static ReminderNotifier getInstance() {
        if (instance == null) instance = new ReminderNotifier();
        return instance;
    }

    /**
     * Returns null when content is null or a JSON read fails. When no time text can be formed it
     * returns an empty object, and buildNotification then returns null because title is absent.
     */
    private JSONObject buildReminderJson(JSONObject content) {
        JSONObject reminderJson = new JSONObject();
        ContentModel model = ContentModel.getInstance();

        if (content != null) {
            // Setting the shared ContentModel's content makes the getters below (program info,
            // title, channel id, start date, program id) describe this reminder. The model keeps
            // pointing at this content afterwards.
            model.content = content;
            String programName = model.getProgramInfo().optString("name");
            try {
                // getInt throws JSONException when id is missing or not a number, which leads to
                // the null return below.
                int id = content.getInt("id");
                String channelName = model.getDisplayTitle();
                String notificationFormat = Theme.getString("local_notification_message");
                String popupFormat = Theme.getString("will_start");

                JSONObject reminder = BackendProxy.getInstance().reminderManager.getPendingReminder(String.valueOf(id));
                // The delay runs from now to the reminder's reminderTime. scheduleAlarm adds it to
                // elapsed realtime, so it must be a relative number of milliseconds.
                long delay = DateUtils.millisBetween(new Date(), DateUtils.parseCompact(reminder.optString("reminderTime")));
                String time = DateUtils.formatTimeUntil(reminder.optString("reminderTime"), model.getStartDate());

                // The $time, $program and $channel placeholders in the themed templates are filled
                // only when a time text exists. For example, "$program in $time" with program
                // "News" and time "10 minutes" becomes "News in 10 minutes".
                if (time != null) {
                    notificationFormat = notificationFormat.replace("$time", time);
                    notificationFormat = notificationFormat.replace("$program", programName);
                    notificationFormat = notificationFormat.replace("$channel", channelName);

                    popupFormat = popupFormat.replace("$program", programName);
                    popupFormat = popupFormat.replace("$time", time);
                    popupFormat = popupFormat.replace("$channel", channelName);
                    // The popup text also gets the themed question about opening the channel, with
                    // its own $channel filled in.
                    popupFormat += Theme.getString("would_you_like_to_open_channel").replace("$channel", channelName);

                    JsonUtils.putInt(reminderJson, "id", id);
                    JsonUtils.putString(reminderJson, "title", programName);
                    JsonUtils.putString(reminderJson, "description", notificationFormat);
                    JsonUtils.putString(reminderJson, "channelID", model.getChannelId());
                    JsonUtils.putJsonObject(reminderJson, "reminder", reminder);
                    JsonUtils.putLong(reminderJson, "delay", delay);
                    JsonUtils.putString(reminderJson, "popupMessage", popupFormat);

                    JSONObject reminders;
                    // The "reminders" preference holds a JSON object that maps program id to its
                    // notification text. A missing or empty value, or a null parse result, starts
                    // a fresh object, and an existing entry for the same program is overwritten.
                    String remindersRaw = PrefsHelper.getStringPref("reminders");

                    if (remindersRaw != null && !remindersRaw.isEmpty()) {
                        reminders = JsonUtils.parseJsonObject(remindersRaw);
                    } else {
                        reminders = null;
                    }

                    if (reminders == null) reminders = new JSONObject();
                    if (model.getProgramId() != null) {
                        JsonUtils.putString(reminders, model.getProgramId(), notificationFormat);
                    }
                    // The object is written back even when the program id is null; in that case it
                    // is stored unchanged.
                    PrefsHelper.putString("reminders", reminders.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
        return reminderJson;
    }

    public void scheduleAlarm(JSONObject reminder) {
        Context context = App.instance.getApplicationContext();
        String reminderId = reminder.optString("id");

        // The id must be numeric because it becomes both the notification id and the PendingIntent
        // request code. A reminder already listed in notificationIds is skipped so it is not
        // scheduled twice.
        if (!JsonUtils.isNumeric(reminderId)) return;
        if (isNotified(Integer.valueOf(reminderId))) return;

        int id = Integer.valueOf(reminderId);

        JSONObject reminderJson;
        NotificationCompat.Builder builder;
        PendingIntent broadcast;
        AlarmManager alarmManager;

        // If either helper returns null, scheduling stops without a message and nothing is saved.
        if ((reminderJson = buildReminderJson(reminder)) == null) return;
        if ((builder = buildNotification(reminderJson)) == null) return;

        try {
            // ELAPSED_REALTIME_WAKEUP counts from boot, so the trigger is the current elapsed
            // realtime plus the delay. For example, 1,000,000 ms elapsed plus a 600,000 ms delay
            // fires at 1,600,000 ms, ten minutes from now. A negative delay gives a past time,
            // which AlarmManager fires at once.
            long futureInMillis = SystemClock.elapsedRealtime() + reminderJson.getLong("delay");

            Intent alarmIntent = new Intent(context, NotificationPublisher.class);
            alarmIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id);
            // The built Notification travels as an extra so NotificationPublisher can post it when
            // the broadcast arrives; the whole reminder JSON goes with it under "data".
            alarmIntent.putExtra(NotificationPublisher.NOTIFICATION, builder.build());
            alarmIntent.putExtra("notificationContent", reminderJson.optString("title"));
            alarmIntent.putExtra("notificationTitle", reminderJson.optString("description"));
            alarmIntent.putExtra("data", reminderJson.toString());

            // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_ONE_SHOT alone.
            // Using the reminder id as request code keeps each reminder's PendingIntent separate,
            // because Android ignores extras when matching intents.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                broadcast = PendingIntent.getBroadcast(
                        context, id, alarmIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
            } else {
                broadcast = PendingIntent.getBroadcast(
                        context, id, alarmIntent,
                        PendingIntent.FLAG_ONE_SHOT);
            }

            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, futureInMillis, broadcast);
            }
            // Recording the id here makes later scheduleAlarm calls for this reminder return
            // early. It is saved even when no AlarmManager was available.
            saveNotificationId(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes a posted notification, cancels the pending alarm and drops the id from
     * notificationIds. The preference is updated even when the NotificationManager is unavailable.
     */
    public void cancelAlarm(Context context, final int reminderId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent mAlarmSender;
        AlarmManager am;

        if (nm != null) {
            // The intent should match that of schedule alarm
            nm.cancel(reminderId);

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Extras are not compared when matching, so an intent for the same component with
                // the same request code finds the PendingIntent made in scheduleAlarm; the flags
                // follow the same API split.
                mAlarmSender = PendingIntent.getBroadcast(
                        context, reminderId,
                        new Intent(context, NotificationPublisher.class),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
            } else {
                mAlarmSender = PendingIntent.getBroadcast(
                        context, reminderId,
                        new Intent(context, NotificationPublisher.class),
                        PendingIntent.FLAG_ONE_SHOT);
            }

            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                am.cancel(mAlarmSender);
            }

            Log.d("Dell", "Alarm - CancelAlarm");
        }

        String notificationIdsRaw = PrefsHelper.getStringPref("notificationIds");
        JSONArray notificationIds;

        if (notificationIdsRaw != null && !notificationIdsRaw.isEmpty()) {
            notificationIds = JsonUtils.parseJsonArray(notificationIdsRaw);
            JSONArray newIdList = new JSONArray();

            if (notificationIds != null && notificationIds.length() > 0) {
                final int n = notificationIds.length();
                // Keeps every saved id except the cancelled one, so all copies of it are removed.
                // optInt turns non-numeric entries into 0.
                for (int i = 0; i < n; i++) {
                    int savedId = notificationIds.optInt(i);
                    if (savedId != reminderId) newIdList.put(savedId);
                }

                // The list is rewritten only when the parsed array was non-empty.
                PrefsHelper.putString("notificationIds", newIdList.toString());
            }
        }
    }

    public void createNotificationChannel() {
        Context context = App.instance.getApplicationContext();
        if (context == null) return;

        // Channels exist only from Android O. IMPORTANCE_HIGH lets reminders appear as heads-up
        // notifications, and the channel id is the package name that buildNotification uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String packageName = context.getPackageName();
            NotificationChannel channel = new NotificationChannel(packageName, "eLife", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public boolean isNotified(int queryId) {
        String notificationIds = PrefsHelper.getStringPref("notificationIds");
        JSONArray idArray = JsonUtils.parseJsonArray(notificationIds);

        // When parsing gives null or an empty array, no id counts as notified.
        if (idArray == null || idArray.length() == 0) return false;
        for (int i = 0, len = idArray.length() ; i < len ; i++) {
            int savedId = idArray.optInt(i);
            if (savedId == queryId) return true;
        }

        return false;
    }

    /**
     * Returns null unless a context exists and the JSON has both title and description;
     * scheduleAlarm uses this to spot an incomplete reminder.
     */
    public NotificationCompat.Builder buildNotification(JSONObject notification) {
        NotificationCompat.Builder builder;
        Context context = App.instance.getApplicationContext();

        if (context != null && notification != null && notification.has("title") && notification.has("description")) {
            final String description = notification.optString("description");


            // From Android O the builder needs a channel id, here the package name; older versions
            // use the constructor without a channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                final String notificationPackage = context.getPackageName();
                builder = new NotificationCompat.Builder(context, notificationPackage);
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            builder.setContentTitle(notification.optString("title"));
            // BigTextStyle shows the whole description when expanded, and setContentText supplies
            // the collapsed line.
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(description));
            builder.setContentText(description);
            builder.setSound(alarmSound);
            // PRIORITY_MAX sets ranking on versions before channels, and setAutoCancel removes the
            // notification when it is tapped.
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.elifelogo);

            // The night-mode bits of uiMode choose the accent color; any other value keeps the
            // builder's default.
            int currentNightMode = App.instance.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    builder.setColor(0xff000000); // White - backgroudColor
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    builder.setColor(0xffffffff); // Dark Model
                    break;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                    builder.setColor(0xff000000); // White - backgroudColor
                    break;
            }

            return builder;
        }

        return null;
    }

    /**
     * Appends the id without checking for duplicates, so scheduleAlarm calls isNotified first. If
     * the stored value fails to parse, nothing is written and the id is not recorded.
     */
    public void saveNotificationId(final int notifyId) {
        String notificationIdsRaw = PrefsHelper.getStringPref("notificationIds");
        JSONArray notificationIds;

        if (notificationIdsRaw == null || notificationIdsRaw.isEmpty()) {
            notificationIds = new JSONArray();
            notificationIds.put(notifyId);
        } else {
            notificationIds = JsonUtils.parseJsonArray(notificationIdsRaw);
            if (notificationIds != null) notificationIds.put(notifyId);
        }
        if (notificationIds != null) PrefsHelper.putString("notificationIds", notificationIds.toString());
    }
}

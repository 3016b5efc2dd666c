/*
 * Shows a prebuilt Notification carried in the broadcast intent, and a tap on it opens
 * MainActivity with the intent's data string. The intent's notification id serves both as the
 * PendingIntent request code and as the id passed to notify, so a later broadcast with the same id
 * replaces the one shown.
 */
package ae.quavivik.elifeon.notification;

import ae.quavivik.elifeon.activities.MainActivity;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.List;

import util.JsonUtils;

public class NotificationPublisher extends BroadcastReceiver
{
    public static String NOTIFICATION_ID = "notification-id";
    public static String NOTIFICATION = "notification";

    @Override
    public void onReceive( Context context, Intent intent )
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService( Context.NOTIFICATION_SERVICE );
        // The broadcast must carry a Notification under NOTIFICATION; without it, notification is
        // null and the contentIntent assignment throws NullPointerException.
        Notification notification = intent.getParcelableExtra( NOTIFICATION );
        intent.getStringExtra("notificationContent");
        intent.getStringExtra("notificationTitle");
        // Defaults to 0 when the extra is absent, so all such notifications share one slot.
        int id = intent.getIntExtra( NOTIFICATION_ID, 0 );
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("data",intent.getStringExtra("data"));
        // FLAG_IMMUTABLE is added from API 23, where the flag exists; FLAG_ONE_SHOT lets the tap
        // intent be sent only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, id, resultIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE :  PendingIntent.FLAG_ONE_SHOT);
        notification.contentIntent = resultPendingIntent;
        JsonUtils.parse( intent.getStringExtra("data") );
        isAppInBackground( context );
        notificationManager.notify( id, notification );
    }

    /**
     * Stays true unless some process of foreground importance lists this app's package; an empty
     * process list also leaves it true.
     */
    private boolean isAppInBackground(Context context)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        boolean isInBackground = true;
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses)
        {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                for (String activeProcess : appProcess.pkgList)
                {
                    if (activeProcess.equals(context.getPackageName()))
                    {
                        isInBackground = false;
                    }
                }
            }
        }
        return isInBackground;
    }
}

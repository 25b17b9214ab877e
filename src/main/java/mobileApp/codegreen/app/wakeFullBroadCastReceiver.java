/*
 * setupAlarm schedules a one-shot wake-up alarm about 1000 ms from now, which broadcasts the start
 * action back to this receiver. getDeleteIntent supplies a pending intent for the delete action.
 * Both pending intents use request code 0 with FLAG_UPDATE_CURRENT but differ in action, so they
 * stay distinct. Broadcasts with any other action start nothing.
 */
package mobileApp.codegreen.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receiver that turns its own start and delete actions into MyIntentService work while holding a
 * wake lock. The start action also enqueues GCMIntentService's work.
 */
public class wakeFullBroadCastReceiver extends WakefulBroadcastReceiver {

    private static final String ACTION_START_NOTIFICATION_SERVICE = "ACTION_START_NOTIFICATION_SERVICE";
    private static final String ACTION_DELETE_NOTIFICATION = "ACTION_DELETE_NOTIFICATION";

    private static final int NOTIFICATIONS_INTERVAL_IN_HOURS = 1;

    public static void setupAlarm(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = getStartPendingIntent(context);

        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. set is one-shot, so each
        // setupAlarm call yields one firing.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() +  1000,
                alarmIntent);
    }

    private static PendingIntent getStartPendingIntent(Context context) {
        Intent notificationIntent = new Intent(context, wakeFullBroadCastReceiver.class);
        notificationIntent.setAction(ACTION_START_NOTIFICATION_SERVICE);
        // The same class, action and request code give back the same PendingIntent, so calling
        // setupAlarm again replaces the pending alarm instead of adding one.
        return PendingIntent.getBroadcast(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent serviceIntent = null;
        if (ACTION_START_NOTIFICATION_SERVICE.equals(action)) {
            GCMIntentService.enqueueWork(context, GCMIntentService.createIntentStartNotificationService(context));
            serviceIntent = MyIntentService.createIntentStartNotificationService(context);
        } else if (ACTION_DELETE_NOTIFICATION.equals(action)) {
            serviceIntent = MyIntentService.createIntentDeleteNotification(context);
        }
        if (serviceIntent != null) {
            // Starts the service while holding a wake lock, which stays held until
            // completeWakefulIntent is called with this intent.
            startWakefulService(context, serviceIntent);
        }
    }

    public static PendingIntent getDeleteIntent(Context context) {
        Intent intent = new Intent(context, wakeFullBroadCastReceiver.class);
        intent.setAction(ACTION_DELETE_NOTIFICATION);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

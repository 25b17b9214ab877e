package mobileApp.codegreen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver for the alarm; builds the service start intent and re-arms the alarm.
 */
public class NotificationServiceStarterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MyIntentService.createIntentStartNotificationService(context);
        // Re-arms the alarm on every delivery so it keeps firing.
        wakeFullBroadCastReceiver.setupAlarm(context);
    }
}

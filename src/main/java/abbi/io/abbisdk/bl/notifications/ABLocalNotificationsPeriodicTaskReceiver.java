/*
 * Drives a repeating local-notification check with one-shot alarms and battery broadcasts. Each
 * heartbeat alarm reaches onReceive, which runs doPeriodicTask: stored promotions JSON is handed
 * to LocalNotificationMgr and another alarm is set about 5 s later, while an empty store cancels
 * the alarm and ends the chain. Battery-low broadcasts clear the
 * BACKGROUND_SERVICE_BATTERY_CONTROL preference and cancel the alarm; battery-okay sets it and
 * re-arms. restartHeartBeat schedules only while that flag, shared with the background service, is
 * true, so it gates the whole cycle.
 */
package abbi.io.abbisdk.bl.notifications;

import abbi.io.abbisdk.LocalNotificationMgr;
import abbi.io.abbisdk.LogLevel;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.SdkPrefs;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONObject;

public class ABLocalNotificationsPeriodicTaskReceiver extends BroadcastReceiver {

    public static void cancelHeartBeat(Context context) {
        try {
            SdkLog.log("===ABLocalNotificationsPeriodicTaskReceiver : stop", ABLocalNotificationsPeriodicTaskReceiver.class.getName());
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Cancellation matches the scheduled alarm only because this intent has the same
            // component, action and request code 0 as the one built in restartHeartBeat.
            Intent intent = new Intent(context, ABLocalNotificationsPeriodicTaskReceiver.class);
            intent.setAction("abbi.io.app.PERIODIC_TASK_HEART_BEAT");
            alarmMgr.cancel(PendingIntent.getBroadcast(context, 0, intent, 0));
        } catch (Exception ex) {
            SdkLog.logWithLevel("===ABBI ERR Failed restartPeriodicTaskHeartBeat : " + ex.getLocalizedMessage(),
                    ABLocalNotificationsPeriodicTaskReceiver.class.getName(), LogLevel.ERROR);
        }
    }

    private void doPeriodicTask(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(SdkPrefs.PREFS_NAME, Context.MODE_PRIVATE);
            // A missing key reads as "{}", an empty object that cancels the heartbeat; a malformed
            // string throws JSONException, caught below, so neither cancel nor restart runs and
            // this pass sets no further alarm.
            JSONObject promotions = new JSONObject(sp.getString("abbi.io.local_notifications.promotions", "{}"));

            SdkLog.log("===ABLocalNotificationMgr : doPeriodicTask() , data size [" +
                    promotions.length() + "]", LocalNotificationMgr.class.getName());
            if (promotions == null || promotions.length() == 0) {
                cancelHeartBeat(context);
            } else {
                LocalNotificationMgr.getInstance(context.getApplicationContext()).setPromotions(promotions);
                // Re-arming here is what makes the single-shot alarm repeat while promotions
                // remain.
                restartHeartBeat(context);
            }
        } catch (Exception ex) {
            SdkLog.logException(ex);
            SdkLog.logWithLevel("==ERR Failed to onStartCommand.run " + ex.getLocalizedMessage(), this.getClass().getName(), LogLevel.ERROR);
        }
    }


    public void restartHeartBeat(Context context) {
        try {
            SharedPreferences sp = context.getSharedPreferences(SdkPrefs.PREFS_NAME, Context.MODE_PRIVATE);
            // Defaults to true when the flag has never been written.
            boolean isBatteryOk = sp.getBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true);
            Intent intent = new Intent(context, ABLocalNotificationsPeriodicTaskReceiver.class);
            // FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this only probes
            // for an existing match.
            boolean alarmUp = (PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_NO_CREATE) != null);
            SdkLog.log("===ABLocalNotificationMgr : restartPeriodicTaskHeartBeat() , isAlarmUp [" +
                    alarmUp + "] , isBatteryOk [" + isBatteryOk + "]", LocalNotificationMgr.class.getName());
            if (isBatteryOk && !alarmUp) {
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // in order to notify period tasks to run heartBeats periodically
                intent.setAction("abbi.io.app.PERIODIC_TASK_HEART_BEAT");

                PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

                // One-shot alarm on the elapsed-time clock that wakes the device 5,000 ms from
                // now, unaffected by wall-clock changes.
                alarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 5000L,
                        alarmIntent);
                SdkLog.log("===ABLocalNotificationMgr : restartPeriodicTaskHeartBeat() , alarm schedule !!", LocalNotificationMgr.class.getName());
            }
        } catch (Exception ex) {
            SdkLog.logWithLevel("===ABBI ERR Failed restartPeriodicTaskHeartBeat : " + ex.getLocalizedMessage(),
                    ABLocalNotificationsPeriodicTaskReceiver.class.getName(),LogLevel.ERROR);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SdkLog.logWithLevel("===ABLocalNotificationsPeriodicTaskReceiver : " + intent.getAction(),
                    ABLocalNotificationsPeriodicTaskReceiver.class.getName(), LogLevel.INFO);
            // Null or empty actions are ignored.
            if (intent.getAction() != null && !"".equals(intent.getAction())) {
                SharedPreferences sp = context.getSharedPreferences(SdkPrefs.PREFS_NAME, Context.MODE_PRIVATE);
                if (intent.getAction().equals(Intent.ACTION_BATTERY_LOW)) {
                    // Writing false before cancelling means later heartbeat passes schedule
                    // nothing until battery-okay or a service start sets the flag back to true.
                    sp.edit().putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", false).apply();
                    cancelHeartBeat(context);
                } else if (intent.getAction().equals(Intent.ACTION_BATTERY_OKAY)) {
                    sp.edit().putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true).apply();
                    restartHeartBeat(context);
                } else if (intent.getAction().equals("abbi.io.app.PERIODIC_TASK_HEART_BEAT")) {
                    doPeriodicTask(context);
                }
            }
        } catch (Exception ex) {
            SdkLog.logWithLevel("===ABBI ERR Failed restartPeriodicTaskHeartBeat : " + ex.getLocalizedMessage(),
                    ABLocalNotificationsPeriodicTaskReceiver.class.getName(),LogLevel.ERROR);
        }
    }
}

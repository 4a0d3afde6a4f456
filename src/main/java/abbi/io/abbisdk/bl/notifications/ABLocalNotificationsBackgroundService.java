/*
 * Started service that re-enables battery control and re-arms the periodic notification heartbeat
 * on each start, then stores the application for the SDK. It cannot be bound, and START_STICKY
 * asks the system to recreate it after it is killed.
 */
package abbi.io.abbisdk.bl.notifications;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.SdkPrefs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class ABLocalNotificationsBackgroundService extends Service {
    ABLocalNotificationsPeriodicTaskReceiver periodicTaskReceiver = new ABLocalNotificationsPeriodicTaskReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        SdkLog.log("===ABLocalNotificationsBackgroundService : onStartCommand", ABLocalNotificationsPeriodicTaskReceiver.class.getName());
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkLog.log("===ABLocalNotificationsBackgroundService : onStartCommand", ABLocalNotificationsPeriodicTaskReceiver.class.getName());
        super.onStartCommand(intent, flags, startId);
        // on every new service start -> enable battery control
        this.getApplicationContext().getSharedPreferences(SdkPrefs.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("BACKGROUND_SERVICE_BATTERY_CONTROL", true).apply();

        // apply() updates the in-memory preferences at once, so restartHeartBeat reads the true
        // flag just written even before the disk write finishes.
        periodicTaskReceiver.restartHeartBeat(this.getApplication());
        ABBI.setApp(this.getApplication());

        return START_STICKY;
    }
}

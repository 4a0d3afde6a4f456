/*
 * Android Service that hands itself to bound clients through a local binder so they can make
 * asynchronous HTTP calls through one shared ThreadHttpSender. send issues a GET and sendRequest
 * issues a POST, and each reports back to the listener it is given.
 */
package abbi.io.abbisdk.http;

import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsPeriodicTaskReceiver;
import abbi.io.abbisdk.ThreadHttpSender;
import abbi.io.abbisdk.HttpResponseListener;
import abbi.io.abbisdk.LocalBinder;
import abbi.io.abbisdk.SdkLog;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.net.URL;

import org.json.JSONObject;

public class ABHttpService extends Service {
    private String TAG = "ABHttpService";
    /**
     * The same binder instance is returned to every client that binds.
     */
    private final IBinder binder = new LocalBinder(this);
    private ThreadHttpSender httpSender;

    public ABHttpService()
    {
        // Created in the constructor, so the sender already exists before onCreate runs and before
        // any client can bind.
        httpSender = new ThreadHttpSender();
    }

    public void send(URL url,JSONObject data,HttpResponseListener onCompletion)
    {
        httpSender.getAsync(url,data,onCompletion);
    }

    public void sendRequest(URL url,JSONObject data,HttpResponseListener onCompletion)
    {
        httpSender.postAsync(url,data,onCompletion);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SdkLog.log("===ABHttpService : onStartCommand", ABLocalNotificationsPeriodicTaskReceiver.class.getName());

        //the return result indicates what semantic to use for the service object if it is killed while started
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed, and it may then
        // be restarted with a null intent.
        return START_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when clients bind again later.
        return false;
    }
}

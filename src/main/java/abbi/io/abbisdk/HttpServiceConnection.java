/*
 * Tracks the HttpManager's binding to ABHttpService. On connect it stores the service taken from
 * the LocalBinder and sets bound; on disconnect it clears both. HttpManager sends through the
 * service only while bound is true.
 */
package abbi.io.abbisdk;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class HttpServiceConnection implements ServiceConnection {

    private final HttpManager manager;

    HttpServiceConnection(HttpManager m) {
        manager = m;
    }

    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
        // The cast holds only for an in-process bind that returns a LocalBinder.
        LocalBinder binder = (LocalBinder) service;
        manager.httpService = binder.getService();
        manager.bound = true;
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        manager.httpService = null;
        manager.bound = false;
    }
}

/*
 * Binder returned for in-process binds, so HttpServiceConnection can reach the ABHttpService
 * instance directly.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.http.ABHttpService;

import android.os.Binder;

public class LocalBinder extends Binder {

    final ABHttpService service;

    public LocalBinder(ABHttpService s) {
        service = s;
    }

    ABHttpService getService() {
        return service;
    }
}

// Stand-in for the connection library's ConnectionResult (no registry here serves it): a connection's outcome as a status code.
package com.google.android.gms.common;

/**
 * Code 0 is success; any other code is a failure.
 */
public class ConnectionResult {
    public static final ConnectionResult a = new ConnectionResult(0);

    /**
     * Only the status code is kept here, while the library's class also carries a resolution
     * PendingIntent.
     */
    private final int code;

    public ConnectionResult(int code) {
        this.code = code;
    }

    /** True when the connection succeeded. */
    public boolean b() {
        return code == 0;
    }
}

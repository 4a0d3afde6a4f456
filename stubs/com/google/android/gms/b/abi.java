// Stand-in for the connection library's obfuscated client class abi (no registry here serves it): the state abk's callbacks update under its lock.
package com.google.android.gms.b;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A client of two connections: its own (result j) and another one (result k). Only the members
 * abk uses.
 */
class abi {
    final ReentrantLock m = new ReentrantLock();
    /** True while suspensions are handed on to e_2. */
    boolean l;
    /** Result of the other connection, null until it reports. */
    ConnectionResult k;
    /** Result of this client's connection, null until it reports or after a suspension. */
    ConnectionResult j;
    /** The client that takes a suspension over while the other connection is up. */
    abi e_2;
    /** Connection hints received so far. */
    final Bundle hints = new Bundle();
    /** Cause of the last suspension handled here, -1 for none. */
    int suspendedCause = -1;
    /** Both connections' outcome once both have reported: the first failure, else success. */
    ConnectionResult result;

    /** This client's connection is suspended: its result is void until it reports again. */
    void a(int cause, boolean immediate) {
        suspendedCause = cause;
        j = null;
        result = null;
    }

    /** A suspension handed on from another client. */
    void a(int cause) {
        a(cause, false);
    }

    /** Settles the combined result once both connections have reported. */
    void g() {
        if (j != null && k != null) {
            result = j.b() ? k : j;
        }
    }

    static void access$3000(abi client, Bundle connectionHint) {
        if (connectionHint != null) {
            client.hints.putAll(connectionHint);
        }
    }
}

/*
 * Relays three callbacks to its owner abi, each handled while holding the owner's lock m: a
 * suspension with a cause, a successful connection with a hint bundle, and a failed
 * ConnectionResult. Connection outcomes are stored in the owner's field j before g is called.
 */
package com.google.android.gms.b;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

/**
 * Forwards connection callbacks to the owning client under its lock.
 */
class abk implements acw {
    final abi a;

    abk(abi owner) {
        this.a = owner;
    }

    @Override
    public void a(int cause, boolean immediate) {
        a.m.lock();
        try {
            // If l is already set, k is null, or k.b() is false, l is cleared and the cause goes
            // to the owner's a. Otherwise l is set and only e_2 receives it, so a second
            // consecutive suspension reaches the owner.
            if (a.l || a.k == null || !a.k.b()) {
                a.l = false;
                a.a(cause, immediate);
            } else {
                a.l = true;
                a.e_2.a(cause);
            }
        } finally {
            a.m.unlock();
        }
    }

    @Override
    public void a(Bundle connectionHint) {
        a.m.lock();
        try {
            abi.access$3000(a, connectionHint);
            // A success records ConnectionResult.a in j before g runs, just as the failure path
            // records its result.
            a.j = ConnectionResult.a;
            a.g();
        } finally {
            a.m.unlock();
        }
    }

    @Override
    public void a(ConnectionResult result) {
        a.m.lock();
        try {
            a.j = result;
            a.g();
        } finally {
            a.m.unlock();
        }
    }
}

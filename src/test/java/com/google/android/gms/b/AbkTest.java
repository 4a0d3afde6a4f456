/*
 * Checks abk's forwarding with an anonymous subclass of abi that records, for each call it
 * overrides, whether m is held by the current thread, and then calls through. The first test
 * drives abk's three callbacks in turn and reads the client's fields afterwards. The second sets
 * e_2 and k first, so that a suspension goes to e_2 once before it reaches the client.
 */
package com.google.android.gms.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** abk forwards each callback to its client while holding the client's lock. */
@RunWith(RobolectricTestRunner.class)
public class AbkTest {
	/**
	 * Each overridden call appends its name, its arguments and whether m is held, ending in ';',
	 * so the order and lock state of the calls compare as one string.
	 */
	private final StringBuilder calls = new StringBuilder();
	private final abi client = new abi() {
		@Override
		void a(int cause, boolean immediate) {
			calls.append("suspended ").append(cause).append(m.isHeldByCurrentThread()).append(';');
			super.a(cause, immediate);
		}

		@Override
		void g() {
			calls.append("settle ").append(m.isHeldByCurrentThread()).append(';');
			super.g();
		}
	};
	private final abk callbacks = new abk(client);

	@Test
	public void forwardsEachCallbackUnderTheClientsLock() {
		Bundle hint = new Bundle();
		hint.putString("account", "x");
		callbacks.a(hint);
		assertSame(ConnectionResult.a, client.j);
		assertEquals("x", client.hints.getString("account"));

		ConnectionResult failed = new ConnectionResult(7);
		callbacks.a(failed);
		assertSame(failed, client.j);

		callbacks.a(3, true);
		assertEquals(3, client.suspendedCause);
		assertNull(client.j);
		// Each call ran with m held; once the callbacks return, m is no longer locked.
		assertEquals("settle true;settle true;suspended 3true;", calls.toString());
		assertFalse(client.m.isLocked());
	}

	@Test
	public void handsASuspensionOnWhileTheOtherConnectionIsUp() {
		// With e_2 set and k equal to ConnectionResult.a, the first suspension goes to e_2, sets l
		// and leaves the client's suspendedCause at -1.
		client.e_2 = new abi();
		client.k = ConnectionResult.a;
		callbacks.a(5, false);
		assertTrue(client.l);
		assertEquals(5, client.e_2.suspendedCause);
		assertEquals(-1, client.suspendedCause);

		callbacks.a(6, false); // already handed on: this time the client itself is suspended
		assertFalse(client.l);
		assertEquals(6, client.suspendedCause);
	}
}

/*
 * Generates the tone from a running sample counter, so consecutive reads continue one waveform,
 * and gates each read on a permit count shared by the recording thread and the test.
 * readInShortArray waits on this object while no permits are left and marks itself blocked. allow
 * adds permits; hear adds them and waits until they are used up and the reader is blocked again.
 * close wakes every waiter and makes every later read return zeros. The constructor registers the
 * instance with ShadowAudioRecord, which takes each record's source from it from then on.
 */
package com.quavefen.tuner;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The microphone for the start command and the tests: a guitar-like tone (a fundamental and three
 * harmonics) fed to the app's AudioRecord through Robolectric's ShadowAudioRecord. Each read is
 * served only when allowed, so a caller decides how many buffers the tuner hears.
 */
public final class Guitar implements ShadowAudioRecord.AudioRecordSource {
	/**
	 * FREE is sticky: once allowed is FREE, allow keeps it there and reads stop counting down.
	 */
	public static final int FREE = Integer.MAX_VALUE;
	/**
	 * Used both for the phase and for real-time pacing: 11025 samples last one second.
	 */
	private static final int RATE = 11025;

	private final double hz;
	private final boolean realTime;
	private long samples;
	private long startNanos;
	private int allowed;
	private boolean blocked;
	private boolean closed;

	/** Plugs the tone in; with realTime each read takes as long as its samples last. */
	public Guitar(double hz, boolean realTime) {
		this.hz = hz;
		this.realTime = realTime;
		ShadowAudioRecord.setSourceProvider(record -> this);
	}

	@Override
	public int readInShortArray(short[] data, int off, int size, boolean blocking) {
		synchronized (this) {
			// The loop also covers spurious wakeups; notifyAll before wait wakes hear, which is
			// waiting for blocked to become true.
			while (allowed == 0 && !closed) {
				blocked = true;
				notifyAll();
				try {
					wait();
				} catch (InterruptedException e) {
					return 0;
				}
			}
			blocked = false;
			// After close, reads return a full buffer of silence without using permits or
			// advancing samples.
			if (closed) {
				java.util.Arrays.fill(data, off, off + size, (short) 0);
				return size;
			}
			if (allowed != FREE) {
				allowed--;
			}
		}
		if (startNanos == 0) {
			startNanos = System.nanoTime();
		}
		for (int i = 0; i < size; i++, samples++) {
			// Harmonic h gets amplitude 1/h, so at 110 Hz the four partials are 110, 220, 330 and
			// 440 Hz.
			double t = 2 * Math.PI * hz * samples / RATE, v = 0;
			for (int h = 1; h <= 4; h++) {
				v += Math.sin(h * t) / h;
			}
			// The sum of 1/h for h from 1 to 4 is about 2.08, so scaling by 0.33 keeps peaks
			// within about 0.69 of full scale and the short never overflows.
			data[off + i] = (short) (v * 0.33 * Short.MAX_VALUE);
		}
		// How far the samples served so far run ahead of wall-clock time since the first read; for
		// example, 1024 samples at 11025 Hz are due about 92.9 ms after the start.
		long due = startNanos + samples * 1_000_000_000L / RATE - System.nanoTime();
		if (realTime && due > 0) {
			try {
				Thread.sleep(due / 1_000_000);
			} catch (InterruptedException e) {
				return 0;
			}
		}
		return size;
	}

	/** Lets n more reads through (FREE: all). */
	public synchronized void allow(int n) {
		// Adding to FREE, or adding FREE, gives FREE, so allow(FREE) cannot overflow the count.
		allowed = n == FREE || allowed == FREE ? FREE : allowed + n;
		notifyAll();
	}

	/**
	 * Allows n reads and waits (10 s at most) until the recorder asks for the next one, so that
	 * every buffer served has gone through the tuner.
	 */
	public synchronized void hear(int n) throws InterruptedException {
		allow(n);
		long end = System.currentTimeMillis() + 10_000;
		// Done when every permit is used and the reader is waiting again, or after 10 s; wait(50)
		// releases the lock so that the reader can run.
		while (!(allowed == 0 && blocked) && System.currentTimeMillis() < end) {
			wait(50);
		}
	}

	/** Unplugs: reads return silence at once, so a stopped recording thread can end. */
	public synchronized void close() {
		closed = true;
		notifyAll();
		ShadowAudioRecord.clearSource();
	}
}

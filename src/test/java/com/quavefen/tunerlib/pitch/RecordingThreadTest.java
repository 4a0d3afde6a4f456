/*
 * Checks PolyphonicDetector's recording thread through start and stop. A thread stopped at once
 * must exit, and with a microphone that fails to open, the detector's thread field must end up
 * null. Each join is bounded at 2 seconds, so a thread that never exits fails the test instead of
 * hanging it.
 */
package com.quavefen.tunerlib.pitch;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.media.AudioRecord;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The recording thread's start and stop, as the tuner's screen pauses and resumes it. */
@RunWith(RobolectricTestRunner.class)
public class RecordingThreadTest {

	/** A microphone that can't be opened: the recorder stays uninitialized. */
	@Implements(AudioRecord.class)
	public static class NoMicrophone {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			// A positive size lets buffer sizing pass, so the failure comes only from
			// native_setup.
			return 5512;
		}

		/**
		 * Robolectric matches shadow methods by signature, so this parameter list must match the
		 * framework's native_setup for the SDK level under test.
		 */
		@Implementation
		protected int native_setup(Object recorder, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
				int format, int bufferSize, int[] session, Parcel source, long nativeRecord, int historyMs, int halFlags) {
			return AudioRecord.ERROR;
		}
	}

	@Test
	public void aStopRightAfterStartEndsTheRecording() throws Exception {
		PolyphonicDetector.setGain(1.0);
		PolyphonicDetector detector = new PolyphonicDetector(null);
		detector.start();
		// The thread is captured before stop, so the test can still join it whatever stop does to
		// the field.
		Thread thread = detector.thread;
		detector.stop();
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	@Test
	@Config(shadows = NoMicrophone.class)
	public void aMicrophoneThatCantBeOpenedIsReleased() throws Exception {
		PolyphonicDetector detector = new PolyphonicDetector(null);
		detector.start();
		detector.thread.join(2000);
		// Once the thread has finished after the failed open, the field itself must be null.
		assertNull(detector.thread);
	}
}

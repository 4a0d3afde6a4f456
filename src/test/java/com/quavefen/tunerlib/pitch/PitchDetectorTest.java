/*
 * Feeds PolyphonicDetector one hand-built buffer per open-string frequency and checks the first
 * profile it reports. Each tone is the sum of four harmonics at 0.3/h amplitude, sampled at 11025
 * / decimation Hz into only the first getFftSize() / decimation slots.
 */
package com.quavefen.tunerlib.pitch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Pitch detection of a guitar-like tone, as the recording thread hands it over. */
@RunWith(RobolectricTestRunner.class)
public class PitchDetectorTest {

	@Test
	public void findsEachOpenStringsFrequency() {
		PolyphonicDetector.setGain(1.0);
		for (double hz : PitchProfile.stringFrequencies) {
			List<PitchProfile> heard = new ArrayList<PitchProfile>();
			PolyphonicDetector detector = new PolyphonicDetector(heard::add);
			// Set directly because no recording thread is started here; processBuffer is called by
			// hand.
			detector.running = true;
			// a full ring of decimated samples (11025 / 4 a second), the rest of the FFT zero
			double[] buffer = new double[PolyphonicDetector.getFftSize()];
			for (int i = 0; i < PolyphonicDetector.getFftSize() / PolyphonicDetector.decimation; i++) {
				for (int h = 1; h <= 4; h++) {
					// Decimated sample i lies i × decimation / 11025 seconds in, so harmonic h has
					// phase 2π·h·hz·t at that point.
					buffer[i] += 0.3 * Math.sin(2 * Math.PI * h * hz * i * PolyphonicDetector.decimation / 11025.0) / h;
				}
			}
			detector.processBuffer(buffer);
			assertEquals(hz, heard.get(0).getPitch(), 0.35);
			if (hz == 110) {
				assertEquals(110, heard.get(0).getStringStrengths()[1], 0.35); // all-strings mode: A's slot
			}
		}
	}
}

/*
 * Builds a Tuner over six StringViews, one per StringNote, with each frequency taken from
 * MainFragment.STRING_FREQUENCIES. It records the display name of every string the tuner selects.
 * setUp resets the tuner to the highest string, which already reports e, so every expected list
 * starts with "e". play sends the same profile the given number of times. Only its first pcp slot
 * (1) and first spectrum slot (the test frequency) are set.
 */
package com.quavefen.tunerlib.tuner;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import com.quavefen.tunerlib.fragment.MainFragment;
import com.quavefen.tunerlib.listener.TuningListener;
import com.quavefen.tunerlib.pitch.PitchProfile;
import com.quavefen.tunerlib.view.StringNote;
import com.quavefen.tunerlib.view.StringView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The rules the tuner's modes rest on: the nearest string and the hit count. */
@RunWith(RobolectricTestRunner.class)
public class TunerTest {
	private final List<String> selected = new ArrayList<String>();
	private Tuner tuner;

	@Before
	public void setUp() {
		ArrayList<StringView> views = new ArrayList<StringView>();
		for (StringNote note : StringNote.values()) {
			views.add(new StringView(RuntimeEnvironment.getApplication(), note,
					MainFragment.STRING_FREQUENCIES[note.ordinal()]));
		}
		tuner = new Tuner(views);
		tuner.addTuningListener(new TuningListener() {
			@Override
			public void onStringSelected(StringView s) {
				selected.add(s.getDisplayName());
			}

			@Override
			public void onFrequency(double hz) {
			}
		});
		tuner.resetToHighest();
	}

	private void play(double hz, int times) {
		double[] pcp = new double[36];
		double[] spectrum = new double[36];
		pcp[0] = 1;
		spectrum[0] = hz;
		for (int i = 0; i < times; i++) {
			tuner.onPitch(new PitchProfile(pcp, spectrum, 1));
		}
	}

	@Test
	public void manualModeSelectsTheNearestString() {
		tuner.setManualMode(true);
		play(95, 1); // 12.6 Hz above E, 15 below A
		play(100, 1);
		play(30, 1); // below the lowest string
		play(500, 1); // above the highest
		// 95 Hz goes to E. 100 Hz is 17.6 above E and 10 below A, so it goes to A. 30 Hz falls to
		// E, and 500 Hz to e.
		assertEquals(asList("e", "E", "A", "E", "e"), selected);
	}

	@Test
	public void eighteenHitsMoveDownAndOnlyFarMissesCountBack() {
		// 329.93 − 329.63 = 0.30 Hz, inside the hit range.
		play(329.93, 17); // within 0.35 Hz: hits
		play(330.13, 3); // 0.5 Hz off: the count holds
		play(331, 1); // 1.4 Hz off: one hit less
		play(329.63, 1);
		// So far: 17 hits, held through three near misses, down to 16 after the 1.37 Hz miss, and
		// back to 17 after this exact hit, so there is no move yet.
		assertEquals(asList("e"), selected);
		play(329.63, 1);
		// The 18th hit moves the selection down to B.
		assertEquals(asList("e", "B"), selected);
	}
}

/*
 * Drives the tuner's launcher activity in an 800x480 landscape configuration, with the guitar's
 * reads as the input and Screen helpers reading tints, ruler name, offset text and peg label back
 * from the views. Each test calls start first, which builds the guitar and starts SdkHost before
 * the activity is set up, so both are in place when the activity begins. hear makes the guitar
 * deliver reads and then drains the paused main looper, so assertions see what was posted to the
 * main thread. stop tears everything down after every test, the activity first.
 */
package com.quavefen.tunerlib.fragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import abbi.io.abbisdk.SdkHost;

import com.quavefen.tuner.Guitar;
import com.quavefen.tuner.R;
import com.quavefen.tuner.TunerActivity;
import com.quavefen.tunerlib.view.StringView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

/** The tuner's jobs, through the launcher Activity with a synthesized guitar as the microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Screen.Surface.class)
public class TunerActivityTest {
	private Guitar guitar;
	private ActivityController<TunerActivity> controller;
	private TunerActivity activity;
	private List<StringView> strings;

	/**
	 * hz sets the guitar's tone, and a menuItem of 0 clicks nothing. The 100 ms idle lets work the
	 * activity posted during setup run before the string views are collected. The idle(0) after a
	 * click applies what the click posted.
	 */
	private void start(double hz, int menuItem) throws Exception {
		guitar = new Guitar(hz, false);
		SdkHost.start(-1);
		controller = Robolectric.buildActivity(TunerActivity.class).setup();
		activity = controller.get();
		idle(100);
		strings = Screen.strings(activity);
		if (menuItem != 0) {
			shadowOf(activity).clickMenuItem(menuItem);
			idle(0);
		}
	}

	/**
	 * Robolectric's main looper is paused in tests, so posted tasks run only here. idleFor
	 * advances the fake clock by ms and runs every task due by then; idle(0) runs only what is
	 * already due.
	 */
	private void idle(long ms) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Draining the looper right after the reads is what lets a test assert on the views. A test
	 * that must watch an intermediate state calls guitar.hear directly instead.
	 */
	private void hear(int reads) throws InterruptedException {
		guitar.hear(reads);
		idle(0);
	}

	/**
	 * controller and guitar stay null when start was never reached or failed early, hence the
	 * checks; SdkHost.stop runs regardless.
	 */
	@After
	public void stop() throws Exception {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		if (guitar != null) {
			guitar.close();
		}
		SdkHost.stop();
	}

	/**
	 * isShown alone holds for a visible view that was never laid out, so a nonzero width and
	 * height are also required.
	 */
	private static boolean shown(View v) {
		return v.isShown() && v.getWidth() > 0 && v.getHeight() > 0;
	}

	@Test
	public void opensWithBridgeSoundHoleStringsHeadPegsAndRuler() throws Exception {
		start(110, 0);
		ViewGroup main = (ViewGroup) Screen.main(activity).getView();
		// bridge, sound hole, and each string followed by its holder
		assertEquals(14, main.getChildCount());
		// 2 + 6 × 2 = 14 children, each of which must be laid out and visible.
		for (int i = 0; i < main.getChildCount(); i++) {
			assertTrue("view " + i, shown(main.getChildAt(i)));
		}
		assertEquals(6, strings.size());
		RightFragment right = Screen.right(activity);
		assertEquals(6, right.pegViews.size());
		for (ImageView peg : right.pegViews) {
			assertTrue(shown(peg));
		}
		// six pegs, the arrow, the head (over them, as wide as the fragment), the label, its triangle
		ViewGroup head = (ViewGroup) right.getView();
		assertEquals(10, head.getChildCount());
		// Children 0 to 5 are the pegs and 6 is the arrow, so index 7 is the head, which must span
		// the fragment's full width.
		assertTrue(shown(head.getChildAt(7)));
		assertEquals(head.getWidth(), head.getChildAt(7).getWidth());
		assertTrue(shown(Screen.ruler(activity).pointer));
	}

	@Test
	public void autoModeMeasuresAgainstHighEAndFlashesTheNearestString() throws Exception {
		start(110, 0);
		// Calling guitar.hear without the idle, then running at most 50 tasks one at a time, stops
		// exactly when string 1 turns red. This catches the flash before later tasks clear it.
		guitar.hear(2);
		for (int i = 0; i < 50 && !Screen.tint(strings.get(1)).equals("red"); i++) {
			shadowOf(getMainLooper()).runOneTask();
		}
		assertEquals("red", Screen.tint(strings.get(1)));
		// Three seconds of looper time lets the flash end.
		idle(3000);
		assertEquals("", Screen.tint(strings.get(1))); // the flash is over
		assertEquals("cyan", Screen.tint(strings.get(5)));
		assertEquals("e", Screen.rulerName(activity));
		// 110 − 329.63 = −219.63, so the offset shows as -219.6 Hz to one decimal. The pattern
		// also accepts a comma, for locales that use one as the decimal separator.
		assertTrue(Screen.offsetText(activity), Screen.offsetText(activity).matches("-219[.,]\\d Hz"));
		assertEquals(0, Screen.ruler(activity).pointer.getX(), 0); // far below: the left end
		assertEquals("tighten it", Screen.pegLabel(activity));
	}

	@Test
	public void inTuneToneSaysTunedAndMovesDownAfter18Hits() throws Exception {
		// 329.63 Hz is the high e exactly, so every read is a hit. 17 reads keep e selected, and
		// the 18th moves the selection to B, string 4.
		start(329.63, 0);
		hear(17);
		// the pegs rest and say tuned; the label stays hidden, as no peg had to turn for this string
		assertEquals("tuned (hidden)", Screen.pegLabel(activity));
		assertEquals("e", Screen.rulerName(activity));
		hear(1);
		assertEquals("B", Screen.rulerName(activity));
		assertEquals("cyan", Screen.tint(strings.get(4)));
	}

	@Test
	public void touchSelectsAStringInAutoModeOnly() throws Exception {
		start(110, 0);
		touch(strings.get(2));
		assertEquals("D", Screen.rulerName(activity));
		assertEquals("cyan", Screen.tint(strings.get(2)));
		// In manual mode a touch no longer selects, so touching G leaves D on the ruler.
		shadowOf(activity).clickMenuItem(R.id.action_manual);
		touch(strings.get(3));
		assertEquals("D", Screen.rulerName(activity));
	}

	private void touch(View v) {
		// A single ACTION_DOWN at (5, 5) in the view's own coordinates is sent, with no up event
		// after it.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		idle(0);
	}

	@Test
	public void manualModeFollowsTheDetectedString() throws Exception {
		// 112 Hz is nearest A at 110, 2 Hz above it, so the offset matches +1.x or +2.x Hz and the
		// peg label asks to loosen.
		start(112, R.id.action_manual);
		hear(2);
		assertEquals("A", Screen.rulerName(activity));
		assertTrue(Screen.offsetText(activity), Screen.offsetText(activity).matches("\\+[12][.,]\\d Hz"));
		assertEquals("loosen it", Screen.pegLabel(activity));
	}

	@Test
	public void allStringsModeShowsPicksHidesRulerAndAnimatesOnce() throws Exception {
		start(110, 0);
		MainFragment main = Screen.main(activity);
		// The bridge height is read before the mode switch so its growth can be compared
		// afterwards.
		int bridge = main.bridgeView.getHeight();
		shadowOf(activity).clickMenuItem(R.id.action_all_strings);
		hear(2);
		idle(1000);
		assertTrue(Screen.ruler(activity).isHidden());
		assertEquals(View.GONE, Screen.ruler(activity).getView().getVisibility());
		for (StringView s : strings) {
			assertEquals(4, s.getChildCount()); // the string and its red, blue and green picks
			assertTrue(shown(s.getChildAt(1)) && shown(s.getChildAt(2)));
		}
		assertTrue(main.bridgeView.getHeight() > bridge); // grown into the ruler's room
		// the first holder moved with the bridge: one step (a sixth of 80% of its height) below its top
		assertEquals(main.bridgeView.getY() + (int) ((int) (main.bridgeHeight * .8) / 6.), ((View) main.holderViews.get(0)).getY(), 0);
		ViewGroup root = (ViewGroup) main.getView();
		// 14 original children plus 3 guide lines = 17.
		assertEquals(17, root.getChildCount()); // the green and two yellow guide lines
		// Laying out again must not add the guide lines a second time, so the count must stay 17
		// after another second.
		root.requestLayout();
		idle(1000);
		assertEquals(17, root.getChildCount());
	}

	@Test
	public void aboutShowsTheVersion() throws Exception {
		start(110, R.id.action_about);
		assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.about_version_view)).getText().toString());
	}
}

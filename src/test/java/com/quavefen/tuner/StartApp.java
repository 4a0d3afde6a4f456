/*
 * Runs the tuner end to end for a manual look. A real-time Guitar feeds the microphone and SdkHost
 * starts the SDK's backend. The launcher activity is built, switched to the requested mode through
 * its menu and left listening while the main looper advances in 20 ms steps. The strings' tints
 * and picks, the ruler and the peg label are then read through Screen and the window is saved with
 * save(). The requests the backend received are printed before the usual teardown. With promo set,
 * start() hands over to promotion(), which waits for that promotion's MessageFragment, prints its
 * widgets and saves it.
 */
package com.quavefen.tuner;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import abbi.io.abbisdk.MessageFragment;
import abbi.io.abbisdk.PromotionManager;
import abbi.io.abbisdk.SdkHost;

import backend.BackendStub;

import com.quavefen.tunerlib.fragment.Screen;
import com.quavefen.tunerlib.view.StringView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README): runs the launcher Activity under Robolectric with a guitar tone
 * as the microphone, then prints what the screen shows and saves a picture of it. Properties:
 * tone (Hz, 110), mode (auto, manual or all; auto), seconds (4). Surefire runs it only when asked
 * for by name (-Dtest=StartApp). With -Dpromo=<id> it shows that promotion instead (see promotion()).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = Screen.Surface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// promo takes over before any Guitar is made, so a promotion run has no tone source.
		if (System.getProperty("promo") != null) {
			promotion(Long.parseLong(System.getProperty("promo")));
			return;
		}
		double hz = Double.parseDouble(System.getProperty("tone", "110"));
		String mode = System.getProperty("mode", "auto");
		long seconds = Long.parseLong(System.getProperty("seconds", "4"));
		// Created before the activity, so the recorder reads this tone; reads stay blocked until
		// allow(FREE) below.
		Guitar guitar = new Guitar(hz, true);
		BackendStub backend = SdkHost.start();
		ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
		TunerActivity activity = controller.get();
		// Runs what setup posted before a menu item is clicked.
		shadowOf(getMainLooper()).idle();
		if (mode.equals("manual")) {
			shadowOf(activity).clickMenuItem(R.id.action_manual);
		} else if (mode.equals("all")) {
			shadowOf(activity).clickMenuItem(R.id.action_all_strings);
		} else if (!mode.equals("auto")) {
			throw new IllegalArgumentException("mode is auto, manual or all, not " + mode);
		}
		// Permits open only after the mode is chosen, so the tuner hears no tone in the wrong
		// mode.
		guitar.allow(Guitar.FREE);
		for (long end = System.currentTimeMillis() + seconds * 1000; System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			// Each 20 ms sleep is matched by a 20 ms idleFor, so looper time keeps pace with the
			// real-time tone; 4 s is about 200 steps.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
		}

		StringBuilder out = new StringBuilder("\n== Tuner: " + hz + " Hz tone, mode " + mode + ", " + seconds + " s\n");
		out.append("Strings (* cyan: current/tuned, ! red: nearest):");
		for (StringView s : Screen.strings(activity)) {
			String tint = Screen.tint(s);
			out.append("  ").append(s.getDisplayName()).append(tint.equals("cyan") ? "*" : tint.equals("red") ? "!" : "");
		}
		if (mode.equals("all")) {
			out.append("\nRed picks, px from the centre:");
			for (StringView s : Screen.strings(activity)) {
				View pick = s.getChildAt(1);
				// The pick is child 1 of the StringView; its centre minus the string's centre,
				// rounded, gives signed pixels, e.g. a pick at x 90, 20 wide, on a 200 px string
				// gives 0.
				out.append("  ").append(s.getDisplayName()).append(' ')
						.append(Math.round(pick.getX() + pick.getWidth() / 2f - s.getWidth() / 2f));
			}
			out.append("\nRuler: ").append(Screen.ruler(activity).isHidden() ? "hidden" : "shown");
		} else {
			out.append("\nCurrent string (ruler name): ").append(Screen.rulerName(activity));
			out.append("\nRuler offset text: ").append(Screen.offsetText(activity));
		}
		out.append("\nPeg label: ").append(Screen.pegLabel(activity));
		// The name carries mode and tone as printed, e.g. tuner-auto-110.0Hz.png under target.
		File png = new File(System.getProperty("build.dir", "target"),
				"tuner-" + mode + "-" + hz + "Hz.png").getAbsoluteFile();
		save(activity.getWindow().getDecorView(), png);
		out.append("\nPicture: ").append(png).append('\n');
		System.out.println(out);

		// Destroy first, then close(), then SdkHost.stop(): the recording thread gets silence
		// instead of blocking, so it can end when stop() stops its detector and joins it.
		controller.pause().stop().destroy();
		guitar.close();
		System.out.println("== The SDK's backend (stand-in) received:");
		backend.dump(System.out);
		SdkHost.stop();
	}

	/**
	 * The stand-in serves only this promotion; in portrait (in landscape the SDK keeps only the
	 * classes with a back cover), one tap once the promotions are in, then idle until it shows; prints
	 * its view and widgets and saves a PNG.
	 */
	private void promotion(long id) throws Exception {
		// Set before the activity is built, so that it is created in portrait.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp-port");
		BackendStub backend = SdkHost.start(id);
		ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
		View decor = controller.get().getWindow().getDecorView();
		boolean touched = false;
		Fragment shown = null;
		// Ends once a MessageFragment with a view fills android.R.id.content, or after 10 s.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && shown == null;) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
			// touched keeps this to a single tap even when the promotion takes several passes to
			// appear.
			if (!touched && PromotionManager.getInstance().getNextPromotion() != null) {
				SdkHost.touch(controller.get());
				touched = true;
			}
			Fragment f = controller.get().getFragmentManager().findFragmentById(android.R.id.content);
			shown = f instanceof MessageFragment && f.getView() != null ? f : null;
		}
		// A further second of idling lets the shown promotion settle before its widgets are read.
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(getMainLooper()).idle();
		}
		StringBuilder out = new StringBuilder("\n== Promotion " + id + ": ");
		// "nothing shown" covers both a timeout and a fragment whose view has no child.
		if (shown == null || ((ViewGroup) shown.getView()).getChildCount() == 0) {
			out.append("nothing shown");
		} else {
			// Only the fragment view's first child is described: its class, its size and every
			// TextView, ImageView and WebView under it.
			View view = ((ViewGroup) shown.getView()).getChildAt(0);
			out.append(view.getClass().getSimpleName()).append(' ').append(view.getWidth()).append('x').append(view.getHeight());
			for (TextView t : Screen.views(view, TextView.class)) {
				out.append("\n  ").append(t.getClass().getSimpleName()).append(" \"").append(t.getText()).append('"');
			}
			for (ImageView i : Screen.views(view, ImageView.class)) {
				out.append("\n  ImageView ").append(i.getDrawable() instanceof BitmapDrawable
						? ((BitmapDrawable) i.getDrawable()).getBitmap().getWidth() + "px image" : "no image");
			}
			for (WebView w : Screen.views(view, WebView.class)) {
				// The content is what the WebView's shadow last got through loadDataWithBaseURL.
				out.append("\n  WebView ").append(shadowOf(w).getLastLoadDataWithBaseURL() != null ? shadowOf(w).getLastLoadDataWithBaseURL().data : "empty");
			}
		}
		File png = new File(System.getProperty("build.dir", "target"), "promotion-" + id + ".png").getAbsoluteFile();
		save(decor, png);
		out.append("\nPicture: ").append(png).append('\n');
		System.out.println(out);
		controller.pause().stop().destroy();
		System.out.println("== The SDK's backend (stand-in) received:");
		backend.dump(System.out);
		SdkHost.stop();
	}

	/** Draws the window, with the surfaces over it, into a PNG. */
	private static void save(View decor, File png) throws Exception {
		// Sized to the laid-out decor view; a zero width or height would make createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		// decor.draw leaves surfaces out, so each visible SurfaceView's bitmap from Screen.Surface
		// is drawn on top at its window position.
		for (SurfaceView v : Screen.views(decor, SurfaceView.class)) {
			Screen.Surface surface = Shadow.extract(v);
			int[] at = new int[2];
			v.getLocationInWindow(at);
			if (surface.bitmap != null && v.isShown()) {
				canvas.drawBitmap(surface.bitmap, at[0], at[1], null);
			}
		}
		// Creates build.dir if needed, so a fresh directory works.
		png.getParentFile().mkdirs();
		try (FileOutputStream f = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
		}
	}
}

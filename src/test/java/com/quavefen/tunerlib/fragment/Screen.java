/*
 * Gives the start command and the tests read access to the tuner's screen. main, ruler and right
 * look fragments up by id, and the other methods read the fragments' fields directly or walk view
 * trees, which this class can do from inside the fragments' package. Surface is a Robolectric
 * shadow, registered through @Config in StartApp, that gives SurfaceView a canvas, so that
 * offsetText and StartApp.save can read what was drawn.
 */
package com.quavefen.tunerlib.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavefen.tuner.R;
import com.quavefen.tunerlib.view.StringView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the tuner's screen shows, for the start command and the tests.
 */
public final class Screen {
	private Screen() {
	}

	public static MainFragment main(Activity a) {
		return (MainFragment) a.getFragmentManager().findFragmentById(R.id.mainFragment);
	}

	public static RulerFragment ruler(Activity a) {
		return (RulerFragment) a.getFragmentManager().findFragmentById(R.id.rulerFragment);
	}

	public static RightFragment right(Activity a) {
		return (RightFragment) a.getFragmentManager().findFragmentById(R.id.rightFragment);
	}

	@SuppressWarnings("unchecked")
	public static List<StringView> strings(Activity a) {
		// A new empty list while noteViews is still null, so callers can loop before the fragment
		// has made its views.
		return main(a).noteViews == null ? new ArrayList<StringView>() : main(a).noteViews;
	}

	/** The note name on the ruler's blue pick. */
	public static String rulerName(Activity a) {
		return ruler(a).nameText == null ? "" : ruler(a).nameText.getText().toString();
	}

	/** The offset text last drawn on the ruler's surface, "" before any. */
	public static String offsetText(Activity a) {
		// Only Surface shadows hold text; the first SurfaceView under the ruler that has any text
		// decides.
		for (View v : views(ruler(a).getView(), SurfaceView.class)) {
			Object shadow = Shadow.extract(v);
			if (shadow instanceof Surface && ((Surface) shadow).text != null) {
				return ((Surface) shadow).text;
			}
		}
		return "";
	}

	/** The label over the head ("tighten it", "loosen it", "tuned"); " (hidden)" added while hidden. */
	public static String pegLabel(Activity a) {
		TextView label = right(a).noteText;
		String text = label == null ? "" : label.getText().toString();
		// Empty text is returned as it is even when hidden, so " (hidden)" never appears on its
		// own.
		return text.isEmpty() || label.getVisibility() == View.VISIBLE ? text : text + " (hidden)";
	}

	/** The colour a string is tinted with: "cyan" (current, or tuned in all-strings mode), "red" (nearest) or "". */
	public static String tint(StringView s) {
		// The tint sits on child 0; it is matched by building the same PorterDuffColorFilter in
		// SRC_ATOP mode and comparing with equals, so any other colour or mode reads as "".
		Object filter = ((ImageView) s.getChildAt(0)).getColorFilter();
		for (int c : new int[] {Color.CYAN, Color.RED}) {
			if (new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_ATOP).equals(filter)) {
				return c == Color.CYAN ? "cyan" : "red";
			}
		}
		return "";
	}

	/** All views of a type in a tree, in drawing order. */
	public static <T extends View> List<T> views(View root, Class<T> type) {
		// Preorder walk: the root comes first, then each child's subtree in index order.
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/**
	 * Robolectric's surfaces give no canvas; this one draws into a bitmap of the view's size and
	 * keeps the last text drawn, so the ruler's offset text can be read and pictured.
	 */
	@Implements(SurfaceView.class)
	public static class Surface extends ShadowSurfaceView {
		/**
		 * volatile because it is written by whichever thread draws on the surface and read by the
		 * test's thread.
		 */
		public volatile String text;
		public Bitmap bitmap;
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas() {
				ViewGroup.LayoutParams p = realView.getLayoutParams();
				// Layout params win over the view's size when set; the floor of 1 also turns
				// MATCH_PARENT (-1) or WRAP_CONTENT (-2) into 1, so createBitmap never gets 0 or
				// less.
				int w = Math.max(1, p == null ? realView.getWidth() : p.width);
				int h = Math.max(1, p == null ? realView.getHeight() : p.height);
				// The bitmap is kept across frames and replaced only when the size changes, so
				// save() draws the last frame.
				if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
					bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				}
				return new Canvas(bitmap) {
					@Override
					public void drawText(String s, float x, float y, Paint paint) {
						// Only this drawText overload is caught; text drawn through other
						// overloads leaves text unchanged.
						text = s;
						super.drawText(s, x, y, paint);
					}
				};
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			// One holder per shadow, so every lock hands out a canvas on the same bitmap.
			return holder;
		}
	}
}

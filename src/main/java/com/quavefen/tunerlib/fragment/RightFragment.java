package com.quavefen.tunerlib.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.quavefen.tuner.R;
import com.quavefen.tunerlib.listener.OffsetListener;
import com.quavefen.tunerlib.listener.TuningListener;
import com.quavefen.tunerlib.tuner.PegPosition;
import com.quavefen.tunerlib.view.NoteTextView;
import com.quavefen.tunerlib.view.StringView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment containing the head/tuning pegs on the right side of the app.
 */
public class RightFragment extends Fragment implements OffsetListener,
		TuningListener {

	private FrameLayout container;

	private FragmentInteractionListener listener;

	List<ImageView> pegViews = new ArrayList<ImageView>();
	AnimationDrawable forwardPegAnim;
	AnimationDrawable reversePegAnim;

	PegPosition currentPosition;
	private PegPosition lastPosition;

	private int headWidth;
	private int headHeight;
	private float headY;

	ImageView triangleView;
	ImageView arrowView;
	TextView noteText;

	private int arrowHeight;
	float arrowTopY;
	float arrowBottomY;

	/**
	 * Adds the head/background bitmap.
	 */
	final void addHead() {

		// load the head
		Bitmap head = BitmapFactory.decodeResource(container.getResources(),
				R.drawable.head_3d);
		// Scales the head to the fragment view's width, keeping its aspect. getView() is only
		// non-null after onCreateView.
		float f = ((float) head.getWidth()) / ((float) getView().getWidth());
		ImageView headView = new ImageView(container.getContext());
		this.headWidth = (int) (head.getWidth() / f);
		this.headHeight = (int) (head.getHeight() / f);
		headView.setImageBitmap(head);
		headView.setScaleType(ScaleType.FIT_XY);

		// Centers the head vertically in the container.
		this.headY = (container.getHeight() - headHeight) / 2f;
		headView.setY(headY);

		container.addView(headView, headWidth, headHeight);
	}

	/**
	 * Adds a peg.
	 * 
	 * @param w
	 *            width of the peg
	 * @param h
	 *            height of the peg
	 * @param x
	 *            x- location relative to head width (i.e., if the head's width
	 *            is 100 and # .7 # is passed, the location will be 70
	 * @param y
	 *            relative y-location, scaled by the peg's width
	 * @param bmp
	 *            the peg's bitmap
	 * @param reverse
	 *            whether the image should be flipped. Used for lower three pegs
	 * 
	 */
	private final void addPeg(int w, int h, float x, float y, Bitmap bmp,
			boolean reverse) {
		ImageView pegView = new ImageView(container.getContext());

		if (reverse) {
			pegView.setScaleY(-1);
		}

		pegView.setImageBitmap(bmp);
		pegView.setX(headWidth * x);
		// Upper pegs sit -w * y above the head top. Flipped lower pegs are mirrored from the head
		// bottom. Example: w 50, y .746 gives -37.3, or headHeight - 37.3 when reversed.
		float relativeY = reverse ? (-w * y + headHeight) : -w * y;
		pegView.setY(headY + relativeY);

		LayoutParams p = new LayoutParams(w, h);

		// Index 0 puts each peg behind the views already added, including the head.
		container.addView(pegView, 0, p);
		// PegPosition.getIndex() indexes this list, so the order of the addPeg calls matters.
		pegViews.add(pegView);
	}

	@Override
	public void onOffset(double offset) {
		// Guards currentPosition and lastPosition. All UI work is posted to the UI thread.
		synchronized (this) {
			// An offset within ±0.35 counts as in tune.
			if (0.35 >= Math.abs(offset)) {
				getActivity().runOnUiThread(new TunedRunnable(this));
			} else {

				Direction newDirection;

				// set the direction we need to turn the peg based on how out of
				// tune we are
				if (offset < 0) {
					newDirection = Direction.CLOCKWISE;
				} else {
					newDirection = Direction.COUNTERCLOKWISE;
				}

				// if we changed states, update the ui
				if ((currentPosition.getDirection() != newDirection)
						|| (currentPosition != lastPosition)) {

					this.lastPosition = currentPosition;
					currentPosition.setDirection(newDirection);
					updatePosition(currentPosition);
				}
			}
		}
	}

	private void updatePosition(PegPosition position) {
		this.getActivity().runOnUiThread(
				new PegAnimationRunnable(this, position));
	}

	/**
	 * Adds all six sets of tuning pegs.
	 */
	final void addPegs() {
		loadPegFrames();

		Bitmap bmp = BitmapFactory.decodeResource(container.getResources(),
				R.drawable.tuningpeg_01);

		// bmp / f equals the head height, so pegs end up at 30% of the head height.
		double f = ((double) bmp.getHeight()) / headHeight;

		int w = (int) (bmp.getWidth() / f * .3);
		int h = (int) (bmp.getHeight() / f * .3);

		// top 3
		addPeg(w, h, .33f, .746f, bmp, false);
		addPeg(w, h, .56f, .743f, bmp, false);
		addPeg(w, h, .80f, .724f, bmp, false);

		// bottom 3
		addPeg(w, h, .33f, .740f, bmp, true);
		addPeg(w, h, .56f, .745f, bmp, true);
		addPeg(w, h, .80f, .760f, bmp, true);
	}

	/**
	 * Add the tuning arrow.
	 */
	final void addArrow() {
		Bitmap bmp = BitmapFactory.decodeResource(container.getResources(),
				R.drawable.turn_tunepag_arrow_bg);

		double f = ((double) bmp.getHeight()) / headHeight;

		int w = (int) (bmp.getWidth() / f * .275);
		// The arrow is 27.5% of the head height. addTuningIndicators reads arrowHeight, so this
		// must run first.
		arrowHeight = (int) (bmp.getHeight() / f * .275);

		arrowView.setImageBitmap(bmp);
		arrowView.setVisibility(View.INVISIBLE);

		LayoutParams p = new LayoutParams(w, arrowHeight);

		container.addView(arrowView, 1, p);
	}

	/**
	 * Adds the view that shows the note currently being played.
	 */
	final void addTuningIndicators() {
		Bitmap headBmp = BitmapFactory.decodeResource(
				container.getResources(), R.drawable.tight_it_bg);
		
		// The background is scaled to the head width.
		double f = ((double) headBmp.getWidth()) / headWidth;

		// occupy 4/5 of the shape's width
		int w = (int) (headBmp.getWidth() / f * .8);
		int h = (int) (headBmp.getHeight() / f * .8);

		noteText = new NoteTextView(container.getContext());
		// The text is 45% of the box height. setTextSize defaults to sp units.
		noteText.setTextSize(h * .45f);
		noteText.setTextColor(Color.WHITE);
		noteText.setPadding(0, 0, 5, 5);
		noteText.setWidth(w);
		noteText.setHeight(h);
		noteText.setGravity(Gravity.CENTER);

		// grab a couple positions for relative placement
		float rightX = 0;
		float yPos = 0;
		float lowerY = 0;
		int found = 0;
		float leftX = 0;

		// Reads peg positions from pegViews, so addPegs must run first.
		for (PegPosition p : PegPosition.values()) {
			if (p.equals(PegPosition.UPPER_LEFT)) {
				leftX = pegViews.get(p.getIndex()).getX();
				yPos = pegViews.get(p.getIndex()).getY();
				found++;
			} else if (p.equals(PegPosition.UPPER_RIGHT)) {
				rightX = pegViews.get(p.getIndex()).getX();
				found++;
			} else if (p.equals(PegPosition.LOWER_LEFT)) {
				lowerY = pegViews.get(p.getIndex()).getY();
				found++;
			}
			// stop once all three positions are known
			if (found >= 3) {
				break;
			}
		}

		// subtract view's width from tuning space
		float xDiff = Math.abs(rightX - leftX - w);

		noteText.setX(xDiff / 2);

		noteText.setVisibility(View.INVISIBLE);
		container.addView(noteText, w, h);

		Bitmap bmpTriangle = BitmapFactory.decodeResource(
				container.getResources(), R.drawable.tight_it_triangle);
		// The triangle is scaled against the background bitmap's own height, not the head.
		double fTriangle = ((double) bmpTriangle.getHeight())
				/ headBmp.getHeight();
		int triW = (int) (bmpTriangle.getWidth() / fTriangle * .4);
		int triH = (int) (bmpTriangle.getHeight() / fTriangle * .4);

		triangleView = new ImageView(container.getContext());
		triangleView.setImageBitmap(bmpTriangle);
		triangleView.setVisibility(View.INVISIBLE);
		container.addView(triangleView, triW, triH);

		// these values adjust the postion of the arrow relative to the shape
		arrowTopY = yPos - triH - h - (arrowHeight * .2f);
		arrowBottomY = lowerY + arrowHeight + triH + (arrowHeight * .3f);
	}

	/**
	 * Populate the AnimationDrawables with the pegs' spritesheets.
	 */
	private final void loadPegFrames() {

		// each of the drawables takes the form tuningpeg_##
		NumberFormat formatter = new DecimalFormat("00");
		formatter.setMaximumFractionDigits(0);

		int index = 0;
		int id = 0;
		List<Drawable> frames = new ArrayList<Drawable>();
		forwardPegAnim = new AnimationDrawable();
		reversePegAnim = new AnimationDrawable();

		// Loads tuningpeg_01, tuningpeg_02, and so on until getIdentifier returns 0, so a gap in
		// the numbering ends the list. With no match at all, both animations stay empty.
		do {
			index++;

			id = getResources().getIdentifier(
					"tuningpeg_" + formatter.format(index), "drawable",
					container.getContext().getPackageName());

			// doing the check here allows us to add an unknown number of
			// drawables
			if (id != 0) {
				Bitmap bmp = BitmapFactory.decodeResource(
						container.getResources(), id);
				frames.add(new BitmapDrawable(this.getResources(), bmp));
			}
		} while (id != 0);

		// add the frames to the animation drawable
		for (int i = 0; i < frames.size(); i++) {

			// 40 ms per frame, about 25 frames per second.
			forwardPegAnim.addFrame(frames.get(i), 40);

			// uses the same resources and adds them in reverse order to
			// animate anti-clockwise
			reversePegAnim.addFrame(frames.get(frames.size() - i - 1), 40);
		}

		forwardPegAnim.setOneShot(false);
		reversePegAnim.setOneShot(false);
	}

	final void resetPegs() {
		this.forwardPegAnim.stop();
		this.reversePegAnim.stop();

		for (ImageView peg : pegViews) {
			peg.setImageResource(R.drawable.tuningpeg_01);
			peg.setBackgroundDrawable(null);
		}

		arrowView.setVisibility(View.INVISIBLE);
		noteText.setVisibility(View.INVISIBLE);
		triangleView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onStringSelected(StringView stringView) {

		// if we're not already targeting this peg, reset the previous peg and
		// start targeting the the new one.
		PegPosition newPosition = PegPosition.forNote(stringView.getName());
		// Skips reposting when the string maps to the peg already targeted.
		if (!newPosition.equals(currentPosition)) {
			this.getActivity().runOnUiThread(
					new ChangeStateRunnable(this, newPosition));
		}
	}

	@Override
	public void onFrequency(double frequency) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (FragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starting peg before any string is selected.
		currentPosition = PegPosition.LOWER_LEFT;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.container = (FrameLayout) inflater.inflate(
				R.layout.fragment_right, container, false);

		// Created here because addArrow only configures this view and adds it.
		this.arrowView = new ImageView(this.container.getContext());

		this.container.getViewTreeObserver().addOnGlobalLayoutListener(
				new RightLayoutListener(this));
		return this.container;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

}

/*
 * Shows tuning as a ruler: a fixed center line with gradient masks, a red pointer sliding by the
 * Hz offset, a green pick fading in near the target, and the offset as text. RulerLayoutListener
 * builds the views once after the first layout, after filling viewWidth, viewHeight and
 * pickHeight. onStringSelected stores the target string. onFrequency then draws the offset on a
 * SurfaceView and posts runnables to the UI thread that update the label, the green pick and the
 * pointer. The animating and movingLeft fields together decide when a new pointer animation
 * starts.
 */
package com.quavefen.tunerlib.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavefen.tuner.R;
import com.quavefen.tunerlib.listener.TuningListener;
import com.quavefen.tunerlib.view.StringView;

/**
 * The ruler tuner view.
 */
public class RulerFragment extends Fragment implements TuningListener {

  private FragmentInteractionListener listener;
  private FrameLayout rootLayout;

  int viewWidth;
  int viewHeight;
  ImageView greenPick;
  ImageView pointer;
  /**
   * Kept by RulerAnimatorListener: true while the pointer animation runs.
   */
  boolean animating = false;
  /**
   * Height in px of each pick image. RulerLayoutListener sets it to the full view height before
   * any pick is added.
   */
  int pickHeight;
  /**
   * Direction of the last pointer animation started, true when it headed toward smaller x.
   */
  private boolean movingLeft;
  TextView nameText;
  StringView note;
  private SurfaceView surfaceView;
  /**
   * Stays null until addBluePick runs. onFrequency and onHiddenChanged check it before drawing.
   */
  private SurfaceHolder holder;

  /**
   * Needs viewWidth and viewHeight already set. Adds a full-height center line, then left and
   * right gradient masks over the bottom two thirds of each side.
   */
  final void addRulerImages() {
    Bitmap tallCenterBitmap =
        BitmapFactory.decodeResource(rootLayout.getResources(), R.drawable.green_line_tall_center);
    ImageView tallCenterIV = new ImageView(rootLayout.getContext());
    tallCenterIV.setImageBitmap(tallCenterBitmap);
    tallCenterIV.setX((float) ((viewWidth / 2.0) - (tallCenterBitmap.getWidth() / 2.0)));
    tallCenterIV.setY(0);
    tallCenterIV.setScaleType(ImageView.ScaleType.FIT_XY);
    rootLayout.addView(tallCenterIV, tallCenterBitmap.getWidth(), viewHeight);

    // Each mask reaches from an edge to the center line. For example, a width of 720 and a 20 px
    // line give 360 - 10 = 350 px.
    int maskWidth = (int) ((viewWidth / 2) - (tallCenterBitmap.getWidth() / 2.0));
    Bitmap leftMaskBitmap =
        BitmapFactory.decodeResource(rootLayout.getResources(),
            R.drawable.gradiant_sargel_640_px_left);
    ImageView leftMaskIV = new ImageView(rootLayout.getContext());
    leftMaskIV.setImageBitmap(leftMaskBitmap);
    // The mask starts at height minus two thirds of height. A 300 px view gives y 100 and a 200 px
    // tall mask.
    leftMaskIV.setY(viewHeight - viewHeight / 1.5f);
    leftMaskIV.setScaleType(ImageView.ScaleType.FIT_XY);
    rootLayout.addView(leftMaskIV, maskWidth, (int) (viewHeight / 1.5));

    Bitmap rightMaskBitmap =
        BitmapFactory.decodeResource(rootLayout.getResources(), R.drawable.gradiant_sargel_640_px);
    ImageView rightMaskIV = new ImageView(rootLayout.getContext());
    rightMaskIV.setImageBitmap(rightMaskBitmap);
    rightMaskIV.setX((float) ((viewWidth / 2.0) + (tallCenterBitmap.getWidth() / 2.0)));
    rightMaskIV.setY(viewHeight - viewHeight / 1.5f);
    rightMaskIV.setScaleType(ImageView.ScaleType.FIT_XY);
    rootLayout.addView(rightMaskIV, maskWidth, (int) (viewHeight / 1.5));
  }

  private void clearCanvas(Canvas canvas) {
    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
  }

  /**
   * Writes the offset as Hz with one decimal and a plus sign only when positive, so 2.34 becomes
   * "+2.3 Hz". A black copy drawn at 60% alpha and shifted 1.5 px right and down sits under an
   * opaque white copy.
   */
  private void drawOffsetText(Canvas canvas, double offset) {
    clearCanvas(canvas);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(getResources().getColor(android.R.color.holo_red_dark));
    paint.setColor(getResources().getColor(android.R.color.black));
    paint.setTextSize((int) (canvas.getWidth() * 0.22));
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setAlpha(153);
    canvas.drawText(((offset > 0) ? "+" : "") + String.format("%.1f", offset) + " Hz", (canvas
        .getWidth() / 2) + 1.5f, 28.5f, paint);
    paint.setColor(getResources().getColor(android.R.color.white));
    paint.setAlpha(255);
    canvas.drawText(((offset > 0) ? "+" : "") + String.format("%.1f", offset) + " Hz",
        canvas.getWidth() / 2, 27, paint);
  }

  /**
   * Adds, in this order, the blue pick, the green pick, the name label and the offset surface.
   * Because of this order, later views draw above earlier ones in the FrameLayout.
   */
  final void addBluePick() {
    Bitmap bluePickBitmap =
        BitmapFactory.decodeResource(rootLayout.getResources(), R.drawable.blue_pick);
    ImageView bluePickIV = new ImageView(rootLayout.getContext());
    bluePickIV.setImageBitmap(bluePickBitmap);
    // Width keeps the bitmap's aspect ratio at pickHeight. A 100x150 bitmap with pickHeight 300
    // gives 200 px.
    int pickWidth = (int) (pickHeight * ((double) bluePickBitmap.getWidth() / bluePickBitmap
        .getHeight()));
    float x = (float) ((viewWidth - pickWidth) / 2.0);
    // A negative y puts the top 45% of the pick above the layout's top edge.
    bluePickIV.setY((float) (-viewHeight * 0.45));
    bluePickIV.setX(x);
    bluePickIV.setScaleType(ImageView.ScaleType.FIT_XY);
    ViewGroup.LayoutParams l =
        new ViewGroup.LayoutParams(bluePickBitmap.getWidth(), bluePickBitmap.getHeight());
    bluePickIV.setLayoutParams(l);
    rootLayout.addView(bluePickIV);
    bluePickIV.getLayoutParams().width = pickWidth;
    bluePickIV.getLayoutParams().height = pickHeight;

    addGreenPick();

    nameText = new TextView(rootLayout.getContext());
    nameText.setText("");
    nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pickHeight * 0.3f);
    nameText.setTextColor(Color.WHITE);
    nameText.setWidth(pickWidth);
    nameText.setHeight(pickHeight);
    nameText.setX(0);
    nameText.setY((int) (bluePickIV.getY() + (pickHeight * 0.05)));
    nameText.setGravity(Gravity.CENTER_HORIZONTAL);
    rootLayout.addView(nameText);

    surfaceView = new SurfaceView(rootLayout.getContext());
    rootLayout.addView(surfaceView);
    // Together with the transparent format, this keeps the surface above the window while cleared
    // pixels stay see-through.
    surfaceView.setZOrderOnTop(true);
    holder = surfaceView.getHolder();
    holder.setFormat(PixelFormat.TRANSPARENT);
    surfaceView.getLayoutParams().height = 40;
    // The surface is 1.6 times the pick width and centered on the pick. A 200 px pick gives 320
    // px, starting 60 px left of the pick. It sits directly above the pick's top.
    surfaceView.getLayoutParams().width = (int) (pickWidth * 1.6);
    surfaceView.setX(bluePickIV.getX()
        - ((surfaceView.getLayoutParams().width - pickWidth) / 2));
    surfaceView.setY(bluePickIV.getY() - 40);
  }

  /**
   * Sized and placed by the same rule as the blue pick. It starts fully transparent, and
   * PickAlphaRunnable sets its alpha from the offset.
   */
  private void addGreenPick() {
    Bitmap greenPickBitmap =
        BitmapFactory.decodeResource(rootLayout.getResources(), R.drawable.green_pick);
    greenPick = new ImageView(rootLayout.getContext());
    greenPick.setImageBitmap(greenPickBitmap);
    int pickWidth =
        (int) (pickHeight * ((double) greenPickBitmap.getWidth() / greenPickBitmap
            .getHeight()));
    float x = (float) ((viewWidth - pickWidth) / 2.0);
    greenPick.setY((float) (-viewHeight * 0.45));
    greenPick.setX(x);
    greenPick.setScaleType(ImageView.ScaleType.FIT_XY);
    ViewGroup.LayoutParams l =
        new ViewGroup.LayoutParams(greenPickBitmap.getWidth(), greenPickBitmap.getHeight());
    greenPick.setLayoutParams(l);
    rootLayout.addView(greenPick);
    greenPick.getLayoutParams().width = pickWidth;
    greenPick.getLayoutParams().height = pickHeight;
    greenPick.setAlpha(0);
  }

  /**
   * Built like the other picks and kept as pointer. The listener set on its animator keeps the
   * animating flag current.
   */
  final void addRedPick() {
    Bitmap redPickBitmap =
        BitmapFactory.decodeResource(rootLayout.getResources(), R.drawable.red_pick);
    ImageView redPickIV = new ImageView(rootLayout.getContext());
    redPickIV.setImageBitmap(redPickBitmap);
    int pickWidth =
        (int) (pickHeight * ((double) redPickBitmap.getWidth() / redPickBitmap
            .getHeight()));
    float x = (float) ((viewWidth - pickWidth) / 2.0);
    redPickIV.setY((float) (-viewHeight * 0.45));
    redPickIV.setX(x);
    redPickIV.setScaleType(ImageView.ScaleType.FIT_XY);
    ViewGroup.LayoutParams l =
        new ViewGroup.LayoutParams(redPickBitmap.getWidth(), redPickBitmap.getHeight());
    redPickIV.setLayoutParams(l);
    rootLayout.addView(redPickIV);
    redPickIV.getLayoutParams().width = pickWidth;
    redPickIV.getLayoutParams().height = pickHeight;
    pointer = redPickIV;
    pointer.animate().setListener(new RulerAnimatorListener(this));
  }

  @Override
  public void onStringSelected(StringView note) {
    this.note = note;
    if(nameText!=null)getActivity().runOnUiThread(new ShowNameRunnable(this));
  }

  @Override
  public void onFrequency(double frequency) {
    if (note != null && pointer != null && holder != null) {
      Canvas canvas = holder.lockCanvas();
      // lockCanvas can return null when the surface is not ready. The text is then skipped, but
      // the pointer still moves.
      if (canvas != null) {
        drawOffsetText(canvas, frequency - note.getFrequency());
        holder.unlockCanvasAndPost(canvas);
      }
      if (nameText.getText().equals("")) {
        getActivity().runOnUiThread(new UpdateNameRunnable(this));
      }
      int x;
      double offset = frequency-note.getFrequency();
      // Half the width stands for 30 Hz on each side: x = width/2 + (width/2)·offset/30 −
      // pointerWidth/2. With a width of 1000, a 100 px pointer and +15 Hz, this gives 500 + 250 −
      // 50 = 700.
      if (offset > 0) {
        x =
            (int) ((viewWidth / 2) + (((viewWidth / 2) * offset) / (note.getFrequency() + 30 - note
                .getFrequency()))) - (pointer.getWidth() / 2);
        // Past +30 Hz, x is held at the right limit. At +60 Hz the formula gives 1450, which is
        // clamped to 950.
        if(x>viewWidth-pointer.getWidth()/2) x=viewWidth-pointer.getWidth()/2;
      }
      else {
        x =
            (int) ((viewWidth / 2) + (((viewWidth / 2) * offset) / (note
                .getFrequency() - (note.getFrequency() - 30)))) - (pointer.getWidth() / 2);
        // Below about −30 Hz, x goes negative. At −60 Hz the formula gives −550, which is clamped
        // to 0.
        if(x<0) x=0;
      }
      getActivity().runOnUiThread(new PickAlphaRunnable(this, offset));
      // A full-width trip takes 2000 ms, so moving 250 px on a 1000 px view takes 500 ms.
      int duration = (int) ((Math.abs(x - pointer.getX()) / viewWidth) * 2000);
      // Skip while an animation is already heading the same way, or when already in place
      if ((animating && ((movingLeft && (x - pointer.getX()) < 0) ||
          (!movingLeft && (x - pointer.getX()) > 0))) || x == pointer.getX()) {
        return;
      }
      // Recorded before posting, so the next reading can tell whether it would reverse the running
      // animation.
      movingLeft = x - pointer.getX() < 0;
      getActivity().runOnUiThread(new AnimateXRunnable(this, x, duration));
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // Throws ClassCastException unless the host activity implements FragmentInteractionListener.
      listener = (FragmentInteractionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    rootLayout = (FrameLayout) inflater.inflate(R.layout.fragment_ruler, container, false);
    // The pictures are added only once the first layout gives the view its real size.
    rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
        new RulerLayoutListener(this));
    return rootLayout;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override public void onHiddenChanged(boolean hidden) {
    // Clears the offset text when the fragment is hidden. This is skipped before the holder exists
    // or when no canvas is available.
    if(hidden && holder != null) {
      Canvas canvas = holder.lockCanvas();
      if (canvas != null) {
        clearCanvas(canvas);
        holder.unlockCanvasAndPost(canvas);
      }
    }
    super.onHiddenChanged(hidden);
  }
}

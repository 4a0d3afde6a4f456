/*
 * Shows on the right-hand tuner which peg to turn and which way. It resets all pegs and swaps the
 * chosen peg's image for the forward or reverse turning animation. It then moves the arrow onto
 * that peg, places the note label and its triangle above or below by whether the peg is upper, and
 * writes the tighten or loosen message. Every step reads or changes RightFragment's views, so it
 * has to run on the UI thread.
 */
package com.quavefen.tunerlib.fragment;

import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.quavefen.tuner.R;
import com.quavefen.tunerlib.tuner.PegPosition;

class PegAnimationRunnable implements Runnable {

  final RightFragment fragment;
  private PegPosition state;

  PegAnimationRunnable(RightFragment fragment, PegPosition state) {
    this.fragment = fragment;
    this.state = state;
  }
  private final void showMessage(int messageID) {
    String message = fragment.getString(messageID);
    String pad = "";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      pad = "\u3000";
    }
    fragment.noteText.setText(pad + message + pad);
  }

  private final void alignIndicator(View view) {
    fragment.arrowView.setX(view.getX() - (fragment.arrowView.getWidth() - view.getWidth()) / 2f);
    // Upper pegs lift the arrow by a fifth of peg height, and lower pegs drop it by height/3.5,
    // truncated to an int. A 70 px peg gives 14 px up or 20 px down.
    float pegHeightFraction = (int) ((state.isUpper()) ? (view.getHeight() / 5) : -(view.getHeight() / 3.5));
    fragment.arrowView.setY(view.getY() - pegHeightFraction);
    fragment.arrowView.setVisibility(View.VISIBLE);
  }

  private final void showTightnessLabel(View view, PegPosition state) {
    fragment.noteText.setVisibility(View.VISIBLE);
    fragment.triangleView.setX(
        view.getX() + ((view.getWidth() - fragment.triangleView.getWidth()) / 2f));
    fragment.triangleView.setVisibility(View.VISIBLE);
    if (state.isUpper()) {
      fragment.noteText.setY(fragment.arrowTopY);
      fragment.noteText.setBackgroundResource(R.drawable.tight_it_bg);
      fragment.triangleView.setScaleY(1);
      // The triangle sits just under the label, overlapping the label's bottom 5%.
      fragment.triangleView.setY((fragment.arrowTopY + (fragment.noteText.getHeight() * .95f)));
    } else {
      fragment.noteText.setY(fragment.arrowBottomY);
      fragment.noteText.setBackgroundResource(R.drawable.tight_it_bg_lower);
      fragment.triangleView.setScaleY(-1);
      // For lower pegs the triangle is flipped and placed above the label, so it points up toward
      // the peg.
      fragment.triangleView.setY(  (fragment.arrowBottomY-fragment.triangleView.getHeight())  +  (fragment.noteText.getHeight() * .05f));
    }
    if (state.isClockwise()) {
      showMessage(R.string.right_fragment_tighten_it);
    } else {
      showMessage(R.string.right_fragment_loosen_it);
    }
  }

  @Override
  public void run() {
    fragment.resetPegs();
    AnimationDrawable drawable;
    if (state.isClockwise()) {
      drawable = fragment.forwardPegAnim;
    } else {
      drawable = fragment.reversePegAnim;
    }
    ImageView view = fragment.pegViews.get(state.getIndex());
    // The bitmap is cleared so the animated background shows through. The animation is started
    // only after the arrow and label are in place.
    view.setImageBitmap(null);
    view.setBackgroundDrawable(drawable);
    alignIndicator(view);
    showTightnessLabel(view, state);
    drawable.start();
  }
}

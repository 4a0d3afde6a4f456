/*
 * Marks the string as tuned. It stops both peg animations, resets each peg image to the first peg
 * frame, and shows the tuned message.
 */
package com.quavefen.tunerlib.fragment;

import android.widget.ImageView;

import com.quavefen.tuner.R;

class TunedRunnable implements Runnable {

  final RightFragment fragment;

  TunedRunnable(RightFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void run() {
    fragment.forwardPegAnim.stop();
    fragment.reversePegAnim.stop();
    for (ImageView peg : fragment.pegViews)
      peg.setImageResource(R.drawable.tuningpeg_01);
    fragment.noteText.setText(R.string.right_fragment_tuned);
  }
}

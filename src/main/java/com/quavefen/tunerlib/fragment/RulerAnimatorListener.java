/*
 * Keeps RulerFragment's animating flag true while the pointer animation runs and false after it
 * ends or is cancelled. onFrequency reads the flag to decide whether to start another animation.
 */
package com.quavefen.tunerlib.fragment;

import android.animation.Animator;

class RulerAnimatorListener implements Animator.AnimatorListener {

  final RulerFragment fragment;

  RulerAnimatorListener(RulerFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void onAnimationStart(Animator animation) {
    fragment.animating = true;
  }

  @Override public void onAnimationEnd(Animator animation) {
    fragment.animating = false;
  }

  @Override public void onAnimationCancel(Animator animation) {
    fragment.animating = false;
  }

  @Override public void onAnimationRepeat(Animator animation) {

  }

}

/*
 * Slides the red pointer horizontally to targetX over duration milliseconds. RulerFragment's
 * onFrequency posts it to the UI thread.
 */
package com.quavefen.tunerlib.fragment;

class AnimateXRunnable implements Runnable {

  final RulerFragment fragment;
  final int targetX;
  final int duration;

  AnimateXRunnable(RulerFragment fragment, int targetX, int duration) {
    this.fragment = fragment;
    this.targetX = targetX;
    this.duration = duration;
  }
  @Override public void run() {
    fragment.pointer.animate().x(targetX).setDuration(duration);
  }
}

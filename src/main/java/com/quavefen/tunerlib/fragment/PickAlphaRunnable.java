/*
 * Fades the green pick in as the offset nears zero. 0 Hz gives full opacity, and 0.25 Hz gives
 * 0.75.
 */
package com.quavefen.tunerlib.fragment;

class PickAlphaRunnable implements Runnable {

  final RulerFragment fragment;
  final double offset;

  PickAlphaRunnable(RulerFragment fragment, double offset) {
    this.fragment = fragment;
    this.offset = offset;
  }
  @Override public void run() {
    fragment.greenPick.setAlpha(1-(float)Math.abs(offset));
  }
}

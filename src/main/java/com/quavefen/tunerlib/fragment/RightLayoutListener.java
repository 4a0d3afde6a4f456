package com.quavefen.tunerlib.fragment;

import android.view.ViewTreeObserver;

/**
 * Listens for the first layout of the RightFragment layout and adds its view elements.
 */
class RightLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

  final RightFragment fragment;
  private boolean laidOut;

  RightLayoutListener(RightFragment fragment) {
    this.fragment = fragment;
    laidOut = false;
  }

  @Override
  public void onGlobalLayout() {
    // Global layout fires many times. The flag makes sure the views are added only on the first
    // pass.
    if (!laidOut) {
      fragment.addHead();
      fragment.addPegs();
      fragment.addArrow();
      fragment.addTuningIndicators();
      laidOut = true;
    }
  }
}

/*
 * Builds the ruler's views once, on the first global layout, when the view's size is known.
 * pickHeight is set to the full height before the picks are added. Later calls do nothing.
 */
package com.quavefen.tunerlib.fragment;

import android.view.ViewTreeObserver;

/** Listens for layout changes for the RulerFragment layout */
class RulerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

  final RulerFragment fragment;
  private boolean laidOut;

  RulerLayoutListener(RulerFragment fragment) {
    this.fragment = fragment;
    laidOut = false;
  }

  @Override public void onGlobalLayout() {
    if(!laidOut) {
      fragment.viewWidth = fragment.getView().getWidth();
      fragment.viewHeight = fragment.getView().getHeight();
      fragment.pickHeight = fragment.viewHeight;
      fragment.addRulerImages();
      // The red pointer is added before the blue pick, so the centered blue and green picks and
      // the label draw above it.
      fragment.addRedPick();
      fragment.addBluePick();
      laidOut = true;
    }
  }
}

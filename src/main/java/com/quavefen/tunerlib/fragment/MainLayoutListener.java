package com.quavefen.tunerlib.fragment;

import android.view.ViewTreeObserver;

/**
 * Listens for layout changes on the MainFragment layout.
 * Builds the views on the first layout and re-lays them out when the fragment asks for it.
 */
class MainLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

  final MainFragment fragment;
  private boolean laidOut;

  MainLayoutListener(MainFragment mainFragment) {
    this.fragment = mainFragment;
    laidOut = false;
  }

  @Override public void onGlobalLayout() {
    // The first layout records the size and builds every view. After that, a layout only acts when
    // the fragment has set ready.
    if(!laidOut) {
      fragment.width = fragment.getView().getWidth();
      fragment.height = fragment.getView().getHeight();
      fragment.placeBridge(0.91);
      fragment.addSoundHole();
      fragment.createStringViews();
      fragment.setupTuner();
      laidOut = true;
    } else if(fragment.ready) {
      // ready is reset first, so each request produces exactly one animateLayout even though
      // layouts keep firing.
      fragment.ready = false;
      fragment.width = fragment.getView().getWidth();
      fragment.height = fragment.getView().getHeight();
      fragment.animateLayout();
    }
  }
}

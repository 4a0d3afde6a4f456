package com.quavefen.tunerlib.fragment;

import com.quavefen.tunerlib.tuner.PegPosition;

/**
 * Resets the pegs of the right fragment and makes the given peg position the current one.
 */
class ChangeStateRunnable implements Runnable {

  final RightFragment fragment;
  final PegPosition state;

  ChangeStateRunnable(RightFragment fragment, PegPosition state) {
    this.fragment = fragment;
    this.state = state;
  }
  @Override public void run() {
    fragment.resetPegs();
    // The old position's direction is reset before the reference is swapped. After the swap it
    // could no longer be reached here.
    fragment.currentPosition.setDirection(Direction.NONE);
    fragment.currentPosition = state;
  }
}

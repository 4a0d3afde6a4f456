/*
 * Sets the label to the selected string's display name and redraws the tuner layout. It is posted
 * from onStringSelected.
 */
package com.quavefen.tunerlib.fragment;

import com.quavefen.tuner.R;

class ShowNameRunnable implements Runnable {

  final RulerFragment fragment;

  ShowNameRunnable(RulerFragment fragment) {
    this.fragment = fragment;
  }
  @Override public void run() {
    fragment.nameText.setText("" + fragment.note.getDisplayName());
    fragment.getActivity().findViewById(R.id.tunerLayout).invalidate();
  }
}

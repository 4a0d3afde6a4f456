/*
 * Fills the empty name label from the selected string. It is posted from onFrequency.
 */
package com.quavefen.tunerlib.fragment;

class UpdateNameRunnable implements Runnable {

  final RulerFragment fragment;

  UpdateNameRunnable(RulerFragment fragment) {
    this.fragment = fragment;
  }
  @Override public void run() {
    fragment.nameText.setText(""+fragment.note.getDisplayName());
  }
}

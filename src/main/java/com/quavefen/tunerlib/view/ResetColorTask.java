/*
 * Removes the tint from a string image; flash tasks schedule this single per-view instance after
 * 500 ms and cancel earlier pending runs.
 */
package com.quavefen.tunerlib.view;

import android.graphics.Color;

class ResetColorTask implements Runnable {
    final StringView stringView;

    ResetColorTask(StringView stringView) {
        this.stringView = stringView;
    }

    @Override
    public void run() {
        stringView.stringImage.setColorFilter(Color.TRANSPARENT);
    }
}

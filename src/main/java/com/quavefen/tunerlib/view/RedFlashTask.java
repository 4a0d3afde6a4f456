/*
 * Tints a string red and reschedules the reset task 500 ms ahead, so flashes repeated within that
 * time keep the string red.
 */
package com.quavefen.tunerlib.view;

import android.graphics.Color;

class RedFlashTask implements Runnable {
    final StringView stringView;

    RedFlashTask(StringView stringView) {
        this.stringView = stringView;
    }

    @Override
    public void run() {
        stringView.stringImage.setColorFilter(Color.RED);
        stringView.handler.removeCallbacks(stringView.resetColorTask);
        stringView.handler.postDelayed(stringView.resetColorTask, 500);
    }
}

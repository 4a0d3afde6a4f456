/*
 * Tints a string cyan and reschedules its reset task for 500 ms later, so repeated flashes extend
 * one flash instead of stacking resets.
 */
package com.quavefen.tunerlib.view;

import android.graphics.Color;

class CyanFlashTask implements Runnable {
    final StringView stringView;

    CyanFlashTask(StringView stringView) {
        this.stringView = stringView;
    }

    @Override
    public void run() {
        stringView.stringImage.setColorFilter(Color.CYAN);
        stringView.handler.removeCallbacks(stringView.resetColorTask);
        stringView.handler.postDelayed(stringView.resetColorTask, 500);
    }
}

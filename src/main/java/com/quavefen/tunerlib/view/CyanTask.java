/*
 * Tints a string image cyan with no timed reset, leaving the tint until it is cleared.
 */
package com.quavefen.tunerlib.view;

import android.graphics.Color;

class CyanTask implements Runnable {
    final StringView stringView;

    CyanTask(StringView stringView) {
        this.stringView = stringView;
    }

    @Override
    public void run() {
        stringView.stringImage.setColorFilter(Color.CYAN);
    }
}

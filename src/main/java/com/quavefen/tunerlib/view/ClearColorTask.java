/*
 * Posted task that removes the colour tint from a string view's image.
 */
package com.quavefen.tunerlib.view;

import android.graphics.Color;

class ClearColorTask implements Runnable {
    final StringView stringView;

    ClearColorTask(StringView stringView) {
        this.stringView = stringView;
    }

    @Override
    public void run() {
        stringView.stringImage.setColorFilter(Color.TRANSPARENT);
    }
}

/*
 * Sets the green pick's opacity from a hertz offset: 0 is opaque, 0.25 gives 0.75, and 1 reaches
 * zero.
 */
package com.quavefen.tunerlib.view;

class GreenFadeTask implements Runnable {
    final StringView stringView;
    final double offset;

    GreenFadeTask(StringView stringView, double offset) {
        this.stringView = stringView;
        this.offset = offset;
    }

    @Override
    public void run() {
        stringView.greenPick.setAlpha(1f - (((float) Math.abs(offset))));
    }
}

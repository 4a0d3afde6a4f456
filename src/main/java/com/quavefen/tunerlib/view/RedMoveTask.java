/*
 * Starts an animation that slides the red pick to an x coordinate over the given milliseconds; the
 * view's AnimatingListener tracks when it runs.
 */
package com.quavefen.tunerlib.view;

class RedMoveTask implements Runnable {
    final StringView stringView;
    final int x;
    final int duration;

    RedMoveTask(StringView stringView, int x, int duration) {
        this.stringView = stringView;
        this.x = x;
        this.duration = duration;
    }

    @Override
    public void run() {
        stringView.redPick.animate()
                .x(x)
                .setDuration(duration);
    }
}

/*
 * Layout-change listener that holds its StringView and calls centerPicks only when the view's
 * width or height changed.
 */
package com.quavefen.tunerlib.view;

import android.view.View;

/**
 * Re-centres the picks of a StringView when its size changes, e.g. during the resize animation.
 */
class StringLayoutListener implements View.OnLayoutChangeListener {
    final StringView stringView;

    StringLayoutListener(StringView stringView) {
        this.stringView = stringView;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A pure move keeps both sizes, e.g. left 0 to 10 with right 100 to 110, so the picks stay
        // where they are.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            stringView.centerPicks();
        }
    }
}

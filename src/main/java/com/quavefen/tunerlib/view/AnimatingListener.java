/*
 * Keeps a string view's animating flag true from the start of a pick animation until it ends or is
 * cancelled; setRedPickFreq reads the flag to decide whether a new move may be posted.
 */
package com.quavefen.tunerlib.view;

import android.animation.Animator;

class AnimatingListener implements Animator.AnimatorListener {
    final StringView stringView;

    AnimatingListener(StringView stringView) {
        this.stringView = stringView;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        stringView.animating = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        stringView.animating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        stringView.animating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        //don't care
    }
}

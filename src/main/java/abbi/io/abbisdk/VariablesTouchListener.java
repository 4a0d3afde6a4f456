/*
 * Hides the variables test fragment with a fade as soon as a touch starts anywhere on its list. It
 * consumes every touch event so none passes through.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;
import android.view.View;

class VariablesTouchListener implements View.OnTouchListener {
    final VariablesTestFragment fragment;
    VariablesTouchListener(VariablesTestFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // hide keeps the fragment attached; only its view is hidden.
            fragment.getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .hide(fragment)
                    .commit();
        }

        return true;
    }
}

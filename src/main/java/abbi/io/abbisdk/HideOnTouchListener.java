/*
 * Hides the given fragment with a fade when a touch starts on the view it is attached to. It
 * consumes every touch event.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;
import android.view.View;

class HideOnTouchListener implements View.OnTouchListener {
    final AddViewFragment fragment;
    HideOnTouchListener(AddViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            // Hide, not remove: the fragment stays in the fragment manager and can be shown again.
            fragment.getFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                    .hide(fragment)
                    .commit();
        }

        return true;
    }
}

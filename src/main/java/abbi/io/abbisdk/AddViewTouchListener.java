/*
 * Consumes every touch on the add-view panel by returning true, so no tap there reaches the
 * container's hide listener.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;
import android.view.View;

class AddViewTouchListener implements View.OnTouchListener {
    final AddViewFragment fragment;
    AddViewTouchListener(AddViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}

/*
 * Consumes every touch on the promotion view by returning true, so touches on it do not reach the
 * container behind it.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;
import android.view.View;

class MessageTouchListener implements View.OnTouchListener {
    final MessageFragment fragment;
    MessageTouchListener(MessageFragment fragment){
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}

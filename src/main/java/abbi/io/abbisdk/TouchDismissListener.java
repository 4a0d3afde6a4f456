package abbi.io.abbisdk;

import android.view.MotionEvent;
import android.view.View;

/**
 * Every touch event is consumed. Only ACTION_DOWN hides the fragment, while preview mode resets
 * the shake count on every event of the gesture.
 */
class TouchDismissListener implements View.OnTouchListener {

    final CtaManager ctaManager;
    final MessageFragment fragment;
    final PromotionMode mode;

    TouchDismissListener(final CtaManager ctaManager, final MessageFragment fragment, final PromotionMode mode) {
        this.ctaManager = ctaManager;
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            fragment.getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out).hide(fragment).commit();
        }
        if (this.mode == PromotionMode.PREVIEW) {
            CaptureModeController.getInstance().resetShakeCount();
        }
        return true;
    }
}

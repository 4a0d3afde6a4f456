/*
 * Dismisses a promotion message when the back key is pressed. It hides the MessageFragment with a
 * fade animation through the current activity's fragment manager, and in preview mode it resets
 * the capture controller's shake count; no click is recorded.
 */
package abbi.io.abbisdk;

import android.view.KeyEvent;
import android.view.View;

class BackKeyDismissListener implements View.OnKeyListener { 

    final CtaManager ctaManager;
    final MessageFragment fragment;
    final PromotionMode mode;

    BackKeyDismissListener(final CtaManager ctaManager, final MessageFragment fragment, final PromotionMode mode) {
        this.ctaManager = ctaManager;
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        SdkLog.log("ABOnKeyCode: "+keyCode, MessageFragment.class.getName());
        // The back key is consumed by returning true, and any other key returns false so the
        // view's normal key handling still runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            StatsTracker.getInstance().getCurrentActivity().getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out).hide(fragment).commit();
            if (mode == PromotionMode.PREVIEW) {
                CaptureModeController.getInstance().resetShakeCount();
            }
            return true;
        }
        return false;
    }
}

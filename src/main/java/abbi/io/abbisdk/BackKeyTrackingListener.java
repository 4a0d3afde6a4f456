package abbi.io.abbisdk;

import android.view.KeyEvent;
import android.view.View;

class BackKeyTrackingListener implements View.OnKeyListener {
    final CtaManager ctaManager;
    final MessageFragment fragment;
    final PromotionMode mode;
    final long promotionId;
    final long ctaId;
    final String ctaName;

    BackKeyTrackingListener(final CtaManager ctaManager, final MessageFragment fragment, final PromotionMode mode, final long promotionId, final long ctaId, final String ctaName) {
        this.ctaManager = ctaManager;
        this.fragment = fragment;
        this.mode = mode;
        this.promotionId = promotionId;
        this.ctaId = ctaId;
        this.ctaName = ctaName;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        SdkLog.log("ABOnKeyCode: " + keyCode,MessageFragment.class.getName());
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            StatsTracker.getInstance().getCurrentActivity().getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out).hide(fragment).commit();
            // Preview returns early, so dismissing a preview is never reported as a click.
            if (mode == PromotionMode.PREVIEW) {
                CaptureModeController.getInstance().resetShakeCount();
                return true;
            }
            // The click is sent through the singleton returned by CtaManager.getInstance(), not
            // through the ctaManager field.
            CtaManager.getInstance().trackClick(promotionId, ctaId, ctaName);
            return true;
        }
        return false;
    }
}

/*
 * Shows one promotion on the UI thread and records it. run adds a MessageFragment over the current
 * activity's content view. In SNAPSHOT mode it then installs a delayed SnapshotTask filter. In
 * every mode except PREVIEW it records the impression with the sampler, the promotion store and
 * the stats tracker.
 */
package abbi.io.abbisdk;

import android.app.FragmentManager;

import org.json.JSONObject;

final class PromotionDisplayTask implements Runnable {
    final JSONObject promotion;
    final PromotionMode mode;

    PromotionDisplayTask(JSONObject json, PromotionMode mode) {
        this.promotion = json;
        this.mode = mode;
    }

    @Override
    public void run() {
        try {
            SdkLog.log("=== loadPromotion [" + this.promotion.toString() + "] , msg : ", PromotionLoader.class.getName());
            try {
                MessageFragment fragment = MessageFragment.create(this.promotion, this.mode);
                FragmentManager fragmentManager = StatsTracker.getInstance().getCurrentActivity().getFragmentManager();
                // Non-preview promotions use commit, which throws if the activity has already
                // saved its state; previews use commitAllowingStateLoss, which does not throw in
                // that case.
                if (this.mode != PromotionMode.PREVIEW) {
                    fragmentManager.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).add(android.R.id.content, fragment).commit();
                } else {
                    fragmentManager.beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).add(android.R.id.content, fragment).commitAllowingStateLoss();
                }
            } catch (Exception exception) {
                // A display failure is only logged, so the snapshot filter and the impression
                // bookkeeping below still run.
                SdkLog.log("===ERR Failed loadPromotion [" + this.promotion.toString() + "] , msg : " + exception.getLocalizedMessage(), PromotionLoader.class.getName());
            }
            if (this.mode.equals(PromotionMode.SNAPSHOT)) {
                SnapshotManager.getInstance().setFilter(new SnapshotTask(1500));
            }
            if (this.mode != PromotionMode.PREVIEW) {
                // optLong gives 0 when promotion_id is missing.
                long promotionId = this.promotion.optLong("promotion_id");
                SamplingManager.getInstance().updateLastImpression(0);
                PromotionManager.getInstance().markPromotionShown(promotionId);
                StatsTracker.getInstance().sendPromoImpression(promotionId);
            }
        } catch (Exception e) {
            SdkLog.log("===ERR Failed loadPromotion inner [" + this.promotion.toString() + "] , msg : " + e.getLocalizedMessage(), PromotionLoader.class.getName());
        }
    }
}

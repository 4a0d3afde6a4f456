/*
 * Acts on the evaluation result for the promotion and activity captured at construction. When
 * sampling is allowed, a popup promotion is loaded through PromotionLoader only while no
 * impression has been recorded. An ads promotion is sent instead as a synchronous local broadcast
 * when SamplingManager's impression rules allow it. Every exception is caught and logged, so a
 * failure never reaches the caller.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;

class PromotionCallbackImpl implements PromotionCallback {

    final SamplingManager sampler;
    final Promotion promotion;
    final Activity activity;

    PromotionCallbackImpl(SamplingManager sampler, Promotion promo, Activity activity) {
        this.sampler = sampler;
        this.promotion = promo;
        this.activity = activity;
    }

    @Override
    public void onResult(boolean canSample) {
        try {
            if (canSample) {
                JSONObject promoData = promotion.getContext();
                promoData.put("promotion_id", promotion.getId());
                if (promoData != null){
                    if(promotion.getType() == PromotionType.POPUP.typeId && SamplingManager.getInstance().lastImpressionTs == 0) {
                    // SNAPSHOT is chosen only when the app snapshot mode is a non-null, non-empty
                    // string; null or "" gives DEFAULT.
                    PromotionMode mode = PromotionManager.getInstance().getAppSnapshotMode() != null && !"".equals(PromotionManager.getInstance().getAppSnapshotMode()) ?
                            PromotionMode.SNAPSHOT : PromotionMode.DEFAULT;

                    PromotionLoader.loadPromotion(promoData, mode);
                    } else if (promotion.getType() == PromotionType.ADS.typeId && sampler.isImpressionAllowed()) {
                        SdkLog.logWithLevel("===onSend  external ABBI_ADS intent   : 500ms", ABBI.class.getName(), LogLevel.DEBUG);
                        // The payload carries the ad unit id from widgets.content.cta, the current
                        // activity's class name and the promotion id; a missing widgets or content
                        // object throws inside this inner try and is only logged.
                        final JSONObject jsonMessage = new JSONObject();
                        try {
                            JSONObject widgets = promotion.getContext().optJSONObject("widgets");
                            jsonMessage.put("action", "abbi.io.intent.ABBI_ADS_INTENT_HAPPY_MOMENT");
                            jsonMessage.put("ad_unit_id", widgets.optJSONObject("content").optString("cta"));
                            jsonMessage.put("activity", activity.getClass().getName());
                            jsonMessage.put("promotion_id", promotion.getId());

                            Intent loadIntent = new Intent("abbi.io.intent.ABBI_ADS_INTENT_HAPPY_MOMENT");
                            loadIntent.putExtra("abbi.intent.data", jsonMessage.toString());
                            // sendBroadcastSync delivers to receivers registered with
                            // LocalBroadcastManager on the calling thread before returning.
                            LocalBroadcastManager.getInstance(ABBI.getApp()).sendBroadcastSync(loadIntent);
                        } catch (Exception ex) {
                            SdkLog.logWithLevel("==ERR Load promotion calback", SamplingManager.class.getName(), LogLevel.ERROR);
                        }
                        // Runs even when building or sending the broadcast failed, so the ads
                        // branch always stamps the impression time and raises the count that later
                        // isImpressionAllowed checks read.
                        SamplingManager.getInstance().updateLastImpression(0);
                    }
                }

            }
        } catch (Exception ex) {
            SdkLog.logWithLevel("==ERR Load promotion calback", SamplingManager.class.getName(), LogLevel.ERROR);
        }
    }
}

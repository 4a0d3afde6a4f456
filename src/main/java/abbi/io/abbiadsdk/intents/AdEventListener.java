/*
 * Turns the interstitial's lifecycle callbacks into analytics events. Most callbacks look up the
 * JSON payload stored in AdStore for the task's ad unit and pass it to ABEventsMgr under an event
 * name. That payload object is shared with AdStore, so fields written here stay in it. A
 * successful load of a preview ad also triggers the happy-moment broadcast.
 */
package abbi.io.abbiadsdk.intents;

import abbi.io.abbiadsdk.logging.LogLevel;
import abbi.io.abbiadsdk.logging.Logger;
import abbi.io.abbiadsdk.bl.ABEventsMgr;
import abbi.io.abbisdk.ABBI;

import com.google.android.gms.ads.AdListener;

import org.json.JSONObject;

class AdEventListener extends AdListener {
    final RegisterAdTask task;

    AdEventListener(RegisterAdTask task) {
        this.task = task;
    }

    @Override
    public void onAdClosed() {
        try {
            Logger.log("===onAdClosed ", ABBI.class.getName(), LogLevel.DEBUG);
            // The lookup is by ad unit, so a later registration for the same unit replaces the
            // payload this listener reads. A missing entry makes put throw, and the failure is
            // only logged.
            JSONObject jsonData = (JSONObject) AdStore.getInstance().adData.get(task.adUnitId);
            jsonData.put("clk_type", "CLOSE");
            ABEventsMgr.getInstance().sendEvent("promo_clk", jsonData);
        } catch (Exception ex) {
            Logger.log("===ERR Failed ad listner : onAdClosed , err " + ex.getLocalizedMessage(), ABBI.class.getName(), LogLevel.ERROR);
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        try {
            Logger.log("===ABBI_ADS onAdFailedToLoad ", ABBI.class.getName(), LogLevel.DEBUG);
            JSONObject jsonData = (JSONObject) AdStore.getInstance().adData.get(task.adUnitId);

            // A null payload is passed through as is; the catch in sendEvent then logs the
            // failure.
            ABEventsMgr.getInstance().sendEvent("promo_req_failed", jsonData);
        } catch (Exception ex) {
            Logger.log("===ERR ABBI_ADS Failed ad listner : onAdFailedToLoad , err " + ex.getLocalizedMessage(), ABBI.class.getName(), LogLevel.ERROR);
        }
    }


    @Override
    public void onAdLeftApplication() {
        try {
            Logger.log("===ABBI_ADS onAdLeftApplication ", ABBI.class.getName(), LogLevel.DEBUG);
            JSONObject jsonData = (JSONObject) AdStore.getInstance().adData.get(task.adUnitId);
            jsonData.put("clk_type", task.adUnitId);
            ABEventsMgr.getInstance().sendEvent("promo_clk", jsonData);
        } catch (Exception ex) {
            Logger.log("===ERR ABBI_ADS Failed ad listner : onAdLeftApplication , err " + ex.getLocalizedMessage(), ABBI.class.getName(), LogLevel.ERROR);
        }
    }


    @Override
    public void onAdLoaded() {
        try {
            Logger.log("===ABBI_ADS onAdLoaded ", ABBI.class.getName(), LogLevel.DEBUG);
            JSONObject jsonData = (JSONObject) AdStore.getInstance().adData.get(task.adUnitId);
            ABEventsMgr.getInstance().sendEvent("promo_req", jsonData);
            // Only a positive preview_id triggers the happy moment. A missing one defaults to -1
            // and is skipped, so those ads wait for a happy-moment intent.
            if (jsonData.optLong("preview_id", -1) > 0) {
                task.receiver.handleHappyMoment(jsonData);
            }


        } catch (Exception ex) {
            Logger.log("===ERR ABBI_ADS Failed ad listner : onAdFailedToLoad , err " + ex.getLocalizedMessage(), ABBI.class.getName(), LogLevel.ERROR);
        }

    }

    @Override
    public void onAdOpened() {
        Logger.log("===ABBI_ADS onAdOpened ", ABBI.class.getName(), LogLevel.DEBUG);
    }

}

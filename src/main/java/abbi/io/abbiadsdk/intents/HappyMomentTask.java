/*
 * Runs on the UI thread and shows the stored interstitial for an ad unit once it has finished
 * loading, after sending an impression event. After the show it sends a register-ad broadcast with
 * the same payload, so that a new interstitial can be requested for the unit.
 */
package abbi.io.abbiadsdk.intents;

import abbi.io.abbiadsdk.logging.LogLevel;
import abbi.io.abbiadsdk.logging.Logger;
import abbi.io.abbiadsdk.bl.ABEventsMgr;
import abbi.io.abbisdk.ABBI;

import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;

class HappyMomentTask implements Runnable {
    final AbbiAdsIntentsReciver receiver;
    final String adUnitId;
    final JSONObject data;

    HappyMomentTask(AbbiAdsIntentsReciver receiver, String adUnitId, JSONObject data) {
        this.receiver = receiver;
        this.adUnitId = adUnitId;
        this.data = data;
    }

    @Override
    public void run() {
        try {

            InterstitialAd interstitialAd = (InterstitialAd) AdStore.getInstance().interstitialAds.get(adUnitId);
            JSONObject jsonData = (JSONObject) AdStore.getInstance().adData.get(adUnitId);
            // A unit that is not registered yet, or is still loading, is skipped silently, and the
            // happy moment is not queued.
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                Logger.log("===onReceive  : ABBI_ADS_INTENT_HAPPY_MOMENT show ad ! : " + adUnitId, ABBI.class.getName(), LogLevel.DEBUG);
                ABEventsMgr.getInstance().sendEvent("promo_imp", jsonData);
                interstitialAd.show();
                // put returns the same payload object, now with its action switched to
                // register-ad.
                receiver.sendRegisterAd(data.put("action", "abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD"));
            }
        } catch (Exception ex) {
            Logger.log("===ERR Failed ABBI_ADS_INTENT_HAPPY_MOMENT ad , err " + ex.getLocalizedMessage(), ABBI.class.getName(), LogLevel.ERROR);
        }
    }


}

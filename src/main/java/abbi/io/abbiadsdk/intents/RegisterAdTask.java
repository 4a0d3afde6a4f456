/*
 * Runs on the UI thread to create a new interstitial for an ad unit. It attaches an
 * AdEventListener that reports the ad's lifecycle, starts the load, and records the ad and its
 * payload in AdStore. Each run replaces any interstitial and payload stored earlier for the same
 * unit.
 */
package abbi.io.abbiadsdk.intents;

import abbi.io.abbiadsdk.logging.LogLevel;
import abbi.io.abbiadsdk.logging.Logger;
import abbi.io.abbisdk.ABBI;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONObject;

class RegisterAdTask implements Runnable {
    final AbbiAdsIntentsReciver receiver;
    final String adUnitId;
    final JSONObject data;

    RegisterAdTask(AbbiAdsIntentsReciver receiver, String adUnitId, JSONObject data) {
        this.receiver = receiver;
        this.adUnitId = adUnitId;
        this.data = data;
    }

    @Override
    public void run() {
        try {

            InterstitialAd interstitialAd = new InterstitialAd(ABBI.getApp());
            interstitialAd.setAdUnitId(adUnitId);
            // The listener is set before loadAd, so no load callback is missed.
            interstitialAd.setAdListener(new AdEventListener(this));
            if (!interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
                Logger.log("===onReceive  : register ad --> load ad : " + adUnitId, ABBI.class.getName(), LogLevel.DEBUG);
            } else {
                Logger.log("===onReceive  : register ad --> already loaded ad : " + adUnitId, ABBI.class.getName(), LogLevel.DEBUG);
            }

            // Both entries are stored under the same id that AdEventListener and HappyMomentTask
            // use to find them.
            AdStore.getInstance().interstitialAds.put(adUnitId, interstitialAd);
            AdStore.getInstance().adData.put(adUnitId, data);
        } catch (Exception ex) {
            Logger.log("===ERR Failed ABBI_ADS_INTENT_HAPPY_MOMENT ad , err " + ex.getLocalizedMessage(), ABBI.class.getName(), LogLevel.ERROR);
        }
    }


}

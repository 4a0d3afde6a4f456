/*
 * Receives ads intents, parses their JSON payload and posts the ad work to the current activity's
 * UI thread. A register-ad message creates and loads an interstitial, and a happy-moment message
 * shows one that has loaded. The class also sends these intents as global broadcasts: after a show
 * it asks for a new ad for the unit, and once per preview_id it announces a happy moment for a
 * preview ad.
 */
package abbi.io.abbiadsdk.intents;

import abbi.io.abbiadsdk.logging.LogLevel;
import abbi.io.abbiadsdk.logging.Logger;
import abbi.io.abbisdk.ABBI;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class AbbiAdsIntentsReciver extends BroadcastReceiver {



    /**
     * HappyMomentTask calls this after showing an ad, so that a receiver for this action can load
     * a fresh interstitial for the same unit.
     */
    final void sendRegisterAd(JSONObject data) {

        try {
            Intent eventIntent = new Intent("abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD");
            eventIntent.putExtra("abbi.intent.data", data.toString());
            getActivity().sendBroadcast(eventIntent);
        } catch (Exception ex) {
            Logger.log("===ERR Failed reloadAd , err " + ex.getLocalizedMessage(), ABBI.class.getName(), LogLevel.ERROR);
        }

    }

    final void handleHappyMoment(JSONObject data) {

        try {
            // previewIds lets this fire only once per preview id while the process lives. A
            // missing preview_id reads as 0, so all such payloads share one slot.
            if (!AdStore.getInstance().previewIds.contains(data.optLong("preview_id"))) {
                AdStore.getInstance().previewIds.add(data.optLong("preview_id"));
                data.put("action","abbi.io.intent.ABBI_ADS_INTENT_HAPPY_MOMENT");
                Intent eventIntent = new Intent("abbi.io.intent.ABBI_ADS_INTENT_HAPPY_MOMENT");
                eventIntent.putExtra("abbi.intent.data", data.toString());
                getActivity().sendBroadcast(eventIntent);
            }
        } catch (Exception ex) {
            Logger.log("===ERR Failed reloadAd , err " + ex.getLocalizedMessage(), ABBI.class.getName(), LogLevel.ERROR);
        }

    }

    public Activity getActivity() {
        return ABBI.getActivity();
    }


    @Override
    public void onReceive(Context context, Intent eventIntent) {
        try {
            Logger.log("===onReceive  : " + eventIntent.getStringExtra("abbi.intent.data"), ABBI.class.getName(), LogLevel.DEBUG);
            JSONObject data = new JSONObject(eventIntent.getStringExtra("abbi.intent.data"));
            final String adUnitId = data.getString("ad_unit_id");
            // required key: throws when missing
            data.getString("activity");
            // Unknown actions fall through silently. A missing ad_unit_id, activity or action
            // throws, and the failure is only logged.
            switch (data.getString("action")) {
                case "abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD":
                    getActivity().runOnUiThread(new RegisterAdTask(this, adUnitId, data));
                    break;
                case "abbi.io.intent.ABBI_ADS_INTENT_HAPPY_MOMENT":
                    getActivity().runOnUiThread(new HappyMomentTask(this, adUnitId, data));
                    break;
            }

        } catch (Exception ex) {
            Logger.log("===ERR Failed process Intent , err " + ex.getLocalizedMessage(), ABBI.class.getName(), LogLevel.ERROR);
        }
    }

}

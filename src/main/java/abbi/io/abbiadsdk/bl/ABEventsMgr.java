/*
 * Lazily created singleton that reports ad events as broadcasts. sendEvent tags the JSON payload
 * with the event name and sends it from the core SDK's current activity as an ABBI_EVENT intent.
 */
package abbi.io.abbiadsdk.bl;

import abbi.io.abbiadsdk.logging.LogLevel;
import abbi.io.abbiadsdk.logging.Logger;
import abbi.io.abbisdk.ABBI;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

public class ABEventsMgr {

    private static volatile ABEventsMgr instance = null;

    public static synchronized ABEventsMgr getInstance() {
        if (null == instance) {
            instance = new ABEventsMgr();
        }
        return instance;
    }

    public void sendEvent(String eventName, JSONObject params) {
        try {
            Logger.log("===sendEvent  : " + params, ABBI.class.getName(), LogLevel.DEBUG);
            // This changes the caller's object, and callers pass the payload stored in AdStore, so
            // that payload keeps the last type written. A null params or a missing activity lands
            // in the catch and is only logged.
            params.put("type",eventName);
            Intent eventIntent = new Intent("abbi.io.intents.ABBI_EVENT");
            eventIntent.putExtra("abbi.intent.data", params.toString());
            getActivity().sendBroadcast(eventIntent);
        } catch (Exception ex) {
            Logger.log("===ERR Failed sendEvent , err " + ex.getLocalizedMessage(), ABBI.class.getName(), LogLevel.ERROR);
        }
    }





    public Activity getActivity() {
        return ABBI.getActivity();
    }
}

/*
 * Receives broadcasts whose "abbi.intent.data" extra holds a JSON object and forwards the four
 * promo event types to StatsTracker under the "events" category. Any other type is ignored. Every
 * failure is caught and logged, so a malformed broadcast never escapes onReceive.
 */
package abbi.io.abbisdk.intents;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.StatsTracker;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.LogLevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

public class AbbiEventsIntentsReciver extends BroadcastReceiver {


    public AbbiEventsIntentsReciver()
    {


    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try
        {
           String data = intent.getStringExtra("abbi.intent.data");
           // Text that is not a JSON object fails here and is handled by the catch below.
           JSONObject json = new JSONObject(data);
            SdkLog.logWithLevel("===onReceive external intent event  : " + json , ABBI.class.getName(), LogLevel.DEBUG);

           // getString throws when "type" is absent, which also ends in the catch.
           String type = json.getString("type");
           switch (type)
           {
               case "promo_imp":
               case "promo_clk":
               case "promo_req":
               case "promo_req_failed":

                   // The whole parsed object is forwarded, not only the type, so every field of
                   // the broadcast reaches the tracker.
                   StatsTracker.getInstance().sendStatsEvent("events",type,false,json);
                   break;
           }
        }
        catch (Exception ex)
        {
            SdkLog.logWithLevel("===ERR Failed process Intent , err " + ex.getLocalizedMessage() , ABBI.class.getName(), LogLevel.ERROR);

        }
    }


}

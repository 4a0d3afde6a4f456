/*
 * Listener for a purchase event report that only logs: a failure at ERROR, a success at INFO. The
 * response body, headers and tracker are not read.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

class SendPurchaseCallback implements HttpResponseListener {

    final StatsTracker tracker;

    SendPurchaseCallback(StatsTracker statsTracker) {

        tracker = statsTracker;
    }

    @Override
    public void onResult(JSONObject jObj) {

        SdkLog.logWithLevel("sendPurchaseEvent FAILED", getClass().getName(), LogLevel.ERROR);
    }

    @Override
    public void onResultWithHeaders(JSONObject jObjResult, Map headers) {

        SdkLog.logWithLevel("sendPurchaseEvent Success", getClass().getName(), LogLevel.INFO);
    }
}

/*
 * Listener for a click report that only logs: a failure at ERROR, a success at INFO with the click
 * id given to the constructor. Neither method reads the response, the headers or the tracker.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

class SendClickCallback implements HttpResponseListener {

    final StatsTracker owner;
    final String clickId;

    SendClickCallback(StatsTracker statsTracker, String id) {
        owner = statsTracker;
        clickId = id;
    }

    @Override
    public void onResult(JSONObject jObj) {
        SdkLog.logWithLevel("sendClick FAILED", getClass().getName(), LogLevel.ERROR);
    }

    @Override
    public void onResultWithHeaders(JSONObject jObjResult, Map headers) {
        SdkLog.logWithLevel(String.format("sendClick '%s' Success", clickId), getClass().getName(), LogLevel.INFO);
    }
}

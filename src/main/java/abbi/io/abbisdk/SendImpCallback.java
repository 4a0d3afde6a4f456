/*
 * Listener for an impression report that only logs: a failure at ERROR, a success at INFO with the
 * impression id. Neither method reads the response, the headers or the tracker.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

class SendImpCallback implements HttpResponseListener {

    final StatsTracker owner;
    final Long impId;

    SendImpCallback(StatsTracker statsTracker, Long id) {
        owner = statsTracker;
        impId = id;
    }

    @Override
    public void onResult(JSONObject jObj) {
        SdkLog.logWithLevel("sendImp FAILED", getClass().getName(), LogLevel.ERROR);
    }

    @Override
    public void onResultWithHeaders(JSONObject jObjResult, Map headers) {
        SdkLog.logWithLevel(String.format("sendImp '%s' Success", impId), getClass().getName(), LogLevel.INFO);
    }
}

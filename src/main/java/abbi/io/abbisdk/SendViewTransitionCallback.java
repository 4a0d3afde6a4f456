/*
 * Listener for a view transition report that only logs: a failure at ERROR, a success at INFO. The
 * response body, headers and tracker are not read.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

class SendViewTransitionCallback implements HttpResponseListener {

    final StatsTracker tracker;

    SendViewTransitionCallback(StatsTracker statsTracker) {
        tracker = statsTracker;
    }

    @Override
    public void onResult(JSONObject jobj) {
        SdkLog.logWithLevel("sendViewTransition FAILED", getClass().getName(), LogLevel.ERROR);
    }

    @Override
    public void onResultWithHeaders(JSONObject jobjResult, Map headers) {
        SdkLog.logWithLevel("sendViewTransition Success", getClass().getName(), LogLevel.INFO);
    }
}

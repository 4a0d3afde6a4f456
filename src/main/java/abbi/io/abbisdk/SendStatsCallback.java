/*
 * Listener for a stats event report that only logs: a failure at ERROR, a success at INFO. The
 * response body, headers and tracker are not read.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

class SendStatsCallback implements HttpResponseListener {

    final StatsTracker tracker;

    SendStatsCallback(StatsTracker statsTracker) {
        tracker = statsTracker;
    }

    @Override
    public void onResult(JSONObject jObj) {
        SdkLog.logWithLevel("sendStatsEvent FAILED", getClass().getName(), LogLevel.ERROR);
    }

    @Override
    public void onResultWithHeaders(JSONObject jObjResult, Map headers) {
        SdkLog.logWithLevel("sendStatsEvent Success", getClass().getName(), LogLevel.INFO);
    }
}

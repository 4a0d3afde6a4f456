/*
 * Wraps another HTTP response listener for the SDK-enabled request. Each callback is logged first:
 * onResult as a failure at ERROR, onResultWithHeaders as a success at INFO. It is then passed
 * unchanged to the wrapped listener, which must not be null.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

class IsSdkEnabledCallback implements HttpResponseListener {

    final StatsTracker owner;
    final HttpResponseListener next;

    IsSdkEnabledCallback(StatsTracker statsTracker, HttpResponseListener listener) {
        owner = statsTracker;
        next = listener;
    }

    @Override
    public void onResult(JSONObject jObj) {
        SdkLog.logWithLevel("getIsSDKEnabled FAILED", getClass().getName(), LogLevel.ERROR);
        next.onResult(jObj);
    }

    @Override
    public void onResultWithHeaders(JSONObject jObjResult, Map headers) {
        SdkLog.logWithLevel("getIsSDKEnabled Success", getClass().getName(), LogLevel.INFO);
        next.onResultWithHeaders(jObjResult, headers);
    }
}

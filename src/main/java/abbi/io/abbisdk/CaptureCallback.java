/*
 * Logs the outcome of a capture-view upload made for StatsTracker. onResult logs a failure at
 * error level and onResultWithHeaders logs a success at info level; neither reads the response
 * body or headers.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

class CaptureCallback implements HttpResponseListener {
    final StatsTracker owner;

    CaptureCallback(StatsTracker owner){
        this.owner = owner;
    }

    @Override
    public void onResult(JSONObject result) {
        SdkLog.logWithLevel("sendCaptureView FAILED", this.getClass().getName(), LogLevel.ERROR);
    }

    @Override
    public void onResultWithHeaders(JSONObject result, Map headers) {
        SdkLog.logWithLevel("sendCaptureView Success", this.getClass().getName(), LogLevel.INFO);

    }
}

/*
 * Logs how an error-log send turned out. onResult, which the shown senders call with null on
 * failure, logs an error; onResultWithHeaders logs success at INFO level.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class ErrorLogCallback2 implements HttpResponseListener {

    final StatsTracker owner;

    ErrorLogCallback2(StatsTracker owner) {
        this.owner = owner;
    }

    @Override
    public void onResult(JSONObject result) {
        SdkLog.logWithLevel("sendErrorLog FAILED", getClass().getName(), LogLevel.ERROR);
    }

    @Override
    public void onResultWithHeaders(JSONObject result, Map<String, List<String>> responseHeaders) {
        SdkLog.logWithLevel("sendErrorLog Success", getClass().getName(), LogLevel.INFO);
    }
}

/*
 * Logs the outcome of a session-start request: onResult logs a failure and onResultWithHeaders
 * logs a success. Neither method reads the response or uses the stored tracker.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

class SessionStartCallback implements HttpResponseListener {

    final StatsTracker owner;

    SessionStartCallback(StatsTracker outer) {

        owner = outer;

    }

    @Override
    public void onResult(JSONObject data) {

        SdkLog.logWithLevel("sendStartSession FAILED", this.getClass().getName(), LogLevel.ERROR);

    }

    @Override
    public void onResultWithHeaders(JSONObject data, Map headers) {

        SdkLog.logWithLevel("sendStartSession Success", this.getClass().getName(), LogLevel.INFO);

    }
}

/*
 * Listener for error-log uploads that only writes to the SDK log. onResult is logged as a failure
 * at ERROR level, and onResultWithHeaders is logged as a success at INFO level.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

class ErrorLogCallback implements HttpResponseListener 
{
    final StatsTracker statsTracker;

    ErrorLogCallback(StatsTracker statsTracker)
    {
        this.statsTracker = statsTracker;
    }

    @Override
    public void onResult(JSONObject response) 
    {
    	 SdkLog.logWithLevel("sendErrorLog FAILED", this.getClass().getName(),LogLevel.ERROR);
    }

    @Override
    public void onResultWithHeaders(JSONObject response, Map map) 
    {
    	 SdkLog.logWithLevel("sendErrorLog Success", this.getClass().getName(),LogLevel.INFO);
    }
}

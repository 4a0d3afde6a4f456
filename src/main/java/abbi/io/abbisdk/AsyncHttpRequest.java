/*
 * Base for one-shot HTTP requests run by HttpGetTask. HttpGetTask reads these fields directly and
 * passes the response body to parseResponse. The constructor fixes the method to GET.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public abstract class AsyncHttpRequest {

    protected String url;
    protected JSONObject params;
    protected String method;
    protected HttpResponseListener listener;

    public AsyncHttpRequest(String url, JSONObject params, HttpResponseListener listener) {

            this.url = url;
            this.params = params;
            method = "GET";
            this.listener = listener;


    }

    /**
     * The default hook returns null, so HttpGetTask's result JSON ends up with no htmlString key.
     */
    protected String parseResponse(String html) {
        return null;
    }

    public void execute() {
        try {
            new HttpGetTask(this).execute();
        }
        catch (Exception e) {
            // A failure to start the task is only logged, and the listener is not called.
            SdkLog.logWithLevel("Failed to execute async http get in " + getClass().getSimpleName() + " , ERR " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
    }
}

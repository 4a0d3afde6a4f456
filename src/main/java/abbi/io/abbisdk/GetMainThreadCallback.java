/*
 * Passes both callbacks of a GET straight to the wrapped listener. HttpManager uses it when no
 * service is bound, and ThreadHttpSender then runs the request on a new thread, so the delegate is
 * called on that thread.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class GetMainThreadCallback implements HttpResponseListener {

   private final HttpManager manager;

   private final HttpResponseListener delegate;

    GetMainThreadCallback(HttpManager httpMgr, HttpResponseListener delegate) {
        this.manager = httpMgr;
        this.delegate = delegate;
    }

    @Override
    public void onResult(JSONObject result) {
        delegate.onResult(result);
    }

    @Override
    public void onResultWithHeaders(JSONObject result, Map<String, List<String>> responseHeaders) {
        delegate.onResultWithHeaders(result, responseHeaders);
    }
}

/*
 * Hands both callbacks of a POST to the wrapped listener as they are. HttpManager picks it when no
 * service is bound, and ThreadHttpSender then runs the POST on a new thread, which is where the
 * delegate gets called.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class PostMainThreadCallback implements HttpResponseListener {

    private final HttpManager manager;

    private final HttpResponseListener delegate;

    PostMainThreadCallback(HttpManager m, HttpResponseListener delegate) {
        this.manager = m;
        this.delegate = delegate;
    }

    @Override
    public void onResultWithHeaders(JSONObject result, Map<String, List<String>> responseHeaders) {
        delegate.onResultWithHeaders(result, responseHeaders);
    }

    @Override
    public void onResult(JSONObject result) {
        delegate.onResult(result);
    }

}

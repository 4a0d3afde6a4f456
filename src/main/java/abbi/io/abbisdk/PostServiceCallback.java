/*
 * Relays each outcome of a POST sent through the bound ABHttpService to the wrapped listener,
 * passing the result and headers through untouched. The calling thread depends on that service.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class PostServiceCallback implements HttpResponseListener {

    private final HttpManager manager;

    private final HttpResponseListener delegate;

    PostServiceCallback(HttpManager m, HttpResponseListener delegate) {
        this.manager = m;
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

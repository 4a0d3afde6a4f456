/*
 * Forwards each result of a GET sent through the bound ABHttpService to the wrapped listener,
 * unchanged and with the same arguments. Which thread calls it is up to that service.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

class GetServiceCallback implements HttpResponseListener {

    private final HttpManager manager;

    private final HttpResponseListener delegate;

    GetServiceCallback(HttpManager manager, HttpResponseListener delegate) {
        this.manager = manager;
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

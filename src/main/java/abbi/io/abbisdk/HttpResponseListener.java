/*
 * Result callbacks for HTTP requests. The senders shown here call onResultWithHeaders on success
 * and onResult with null on failure.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface HttpResponseListener {
    public void onResultWithHeaders(JSONObject result, Map<String, List<String>> responseHeaders);

    public void onResult(JSONObject result);
}

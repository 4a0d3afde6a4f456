package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

class HtmlResponseCallback implements HttpResponseListener {

    final WebViewPromotionView owner;

    HtmlResponseCallback(WebViewPromotionView owner) {

        this.owner = owner;
    }

    @Override
    public void onResult(JSONObject result) {
    }

    @Override
    public void onResultWithHeaders(JSONObject result, Map responseHeaders) {
        // optString returns an empty string rather than null when the key is absent, so showHtml
        // always gets a string.
        String html = result.optString("htmlString");

        owner.showHtml(html);

    }

}

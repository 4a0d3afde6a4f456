/*
 * Wraps the caller's listener for a promotion fetch. Responses that arrive with headers are passed
 * on unchanged, while plain onResult calls are dropped, so the caller only hears about the form
 * with headers.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

class PromotionFetchCallback implements HttpResponseListener {
    final PromotionFetcher fetcher;
    final HttpResponseListener promotionCallback;

    PromotionFetchCallback(PromotionFetcher promotionFetcher, HttpResponseListener httpResponseListener) {
        this.fetcher = promotionFetcher;
        this.promotionCallback = httpResponseListener;
    }

    @Override
    public void onResult(JSONObject response) {
    }

    @Override
    public void onResultWithHeaders(JSONObject response, Map headers) {
        this.promotionCallback.onResultWithHeaders(response, headers);
    }
}

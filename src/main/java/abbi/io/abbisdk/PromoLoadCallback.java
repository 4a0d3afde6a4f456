/*
 * Receives the result of fetching one promotion's content and counts the completion on the
 * manager's shared loadedCount. When a payload arrives with headers, it is stored on the
 * promotion, which is then indexed by priority and by id; onResult only counts. The callback whose
 * count reaches the batch size starts PromotionManager.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

class PromoLoadCallback implements HttpResponseListener {

    final PromoManager manager;
    final Promotion promotion;
    final int total;

    PromoLoadCallback(PromoManager mgr, Promotion promo, int size){
        this.manager = mgr;
        this.promotion = promo;
        this.total = size;
    }

    @Override
    public void onResult(JSONObject data) {

        manager.loadedCount++;

        // Equality with the batch size is the signal that every fetch has reported. For example,
        // in a batch of three, the third callback to finish starts the manager.
        if(manager.loadedCount == total) {

            PromotionManager.getInstance().start();
        }

    }

    @Override
    public void onResultWithHeaders(JSONObject data, Map headers) {

        // A null payload is counted too, so the batch still reaches its total.
        if(data != null) {
            // Overwrites the empty context the promotion was built with.
            promotion.setContext(data);
            this.manager.addByPriority(promotion.getPriority(), promotion);
            this.manager.promotionsById.put(promotion.getId(), promotion);
        }

        manager.loadedCount++;

        if (manager.loadedCount == total) {

            PromotionManager.getInstance().start();

        }

    }

}

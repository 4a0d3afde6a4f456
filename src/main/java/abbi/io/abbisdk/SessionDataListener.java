/*
 * Receives the promotions response requested by SessionManager.setAppDefinition, logs it and hands
 * it to PromotionManager. It also stores that manager on the session manager; onResult ignores its
 * result.
 */
package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

class SessionDataListener implements HttpResponseListener {

    final SessionManager owner;

    SessionDataListener(SessionManager owner) {

        this.owner = owner;

    }

    @Override
    public void onResult(JSONObject data){

    }

    @Override
    public void onResultWithHeaders(JSONObject data, Map headers) {
        SdkLog.logWithLevel(data.toString(), owner.getClass().getName(), LogLevel.INFO);
        // Stored before loading, so the session manager holds the controller as soon as the
        // response arrives.
        owner.promoController = PromotionManager.getInstance();
        owner.promoController.loadPromotions(data);
    }

}

/*
 * A singleton that holds promotion data, meaning promotions keyed by id plus a "user" object, and
 * keeps it as a string preference. It decides whether a promotion's filter expression holds.
 * evaluatePromotion finds the promotion, resolves its expression with ExpressionParser using the
 * stored user object, and passes it to ExpressionEvaluator. ExpressionCallback then turns the
 * string result into a boolean for the caller. The methods that read or replace the data are
 * synchronized on the instance.
 */
package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionEvaluator {

    private static volatile PromotionEvaluator instance = null;
    private ExpressionEvaluator expressionEvaluator = null;
    private JSONObject promotionData = null;
    private boolean loaded = false;

    private PromotionEvaluator() {
        this.expressionEvaluator = new ExpressionEvaluator();
    }

    public static synchronized PromotionEvaluator getInstance() {
        if (instance == null) {
            instance = new PromotionEvaluator();
        }

        return instance;
    }

    /**
     * Reloads the data from preferences when none is in memory. A malformed stored string or an
     * unknown id throws, and evaluatePromotion's catch handles it.
     */
    private JSONObject getPromotion(String notificationId) throws JSONException {
        if (promotionData == null) {
            String data =  (String) SdkPrefs.getInstance().getPreferenceIn(SdkPrefs.PREFS_NAME, "abbi.io.local_notifications.ctx");
            setPromotionData(new JSONObject(data));
        }
        JSONObject promotions = (JSONObject) promotionData.opt("promotions");
        return (JSONObject) promotions.get(notificationId);
    }

    /**
     * Updates memory and persists a copy as a string, so getPromotion can restore it later;
     * returns this for chaining.
     */
    public synchronized PromotionEvaluator storePromotionData(JSONObject promotionData) {
        setPromotionData(promotionData);
        SdkPrefs.getInstance().setPreference(SdkPrefs.PREFS_NAME, "abbi.io.local_notifications.ctx", promotionData.toString());
        return this;
    }

    /**
     * On any failure this only logs and never calls the callback, so a NotificationCallback
     * waiting on it posts nothing.
     */
    public synchronized void evaluatePromotion(final String promotionId, final PromotionCallback callback) {
        try {
            SdkLog.logWithLevel(String.format("Eval promotion expression: %s", promotionId), this.getClass().getName(), LogLevel.VERBOSE);
            JSONObject promotion = getPromotion(promotionId);
            JSONObject filter = (JSONObject) promotion.opt("filter");
            String expression = (String) filter.opt("expression");

            // Requires a "user" object in the promotion data; get throws if it is absent.
            final String parsedExpression = ExpressionParser.resolveExpression(expression,(JSONObject) this.promotionData.get("user"));
            evaluateExpression(parsedExpression, callback);
            SdkLog.logWithLevel(String.format("Eval promotion expression: %s, parsed expression: %s", expression, parsedExpression), this.getClass().getName(), LogLevel.VERBOSE);
            return;
        } catch (Exception e) {
            SdkLog.logWithLevel("Failed to eval promotion ,err " + e.getLocalizedMessage(), this.getClass().getName(), LogLevel.ERROR);
        }
    }

    /**
     * Checks only that the filter resolves to non-empty text and never evaluates it: "VIEW(x)"
     * resolves to "false" and still returns true. A null filter throws on contains and returns
     * false.
     */
    public boolean evaluateFilter(String filterExp) {
        boolean ret = true;
        try {
            String parsedFiler = ExpressionParser.resolveExpression(filterExp, null);
            if (parsedFiler == null || parsedFiler.isEmpty()) {
                ret = false;
            }

        } catch (Exception e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("ERR Failed to evalFilter : " + e.getLocalizedMessage(), this.getClass().getName(), LogLevel.ERROR);
            ret = false;
        }
        return ret;
    }

    /**
     * The result arrives through the callback before this method returns, because evaluateJs runs
     * synchronously.
     */
    public synchronized void evaluateExpression(String expression, final PromotionCallback callback) {
        this.expressionEvaluator.evaluateJs(expression, new ExpressionCallback(this, callback));
    }

    public void setPromotionData(JSONObject promotionData) {
        this.promotionData = promotionData;
    }
}

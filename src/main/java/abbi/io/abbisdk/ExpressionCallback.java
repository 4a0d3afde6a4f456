/*
 * Turns the evaluator's string result into a boolean for a PromotionCallback: Boolean.valueOf
 * gives true only for "true" in any case, so any other text becomes false.
 */
package abbi.io.abbisdk;

import android.util.Log;

class ExpressionCallback
        implements StringCallback {
    final PromotionEvaluator evaluator;
    final PromotionCallback callback;

    ExpressionCallback(PromotionEvaluator evaluator, PromotionCallback callback) {
        this.evaluator = evaluator;
        this.callback = callback;
    }

    @Override
    public void onResult(String data) {
        Log.d("", "");
        this.callback.onResult(Boolean.valueOf(data));
    }
}

/*
 * Evaluates an already-resolved expression with ExpressionEngine on the calling thread and reports
 * "true" or "false" through a StringCallback. An empty expression, or a failure outside the engine
 * call, counts as met. An error inside the engine call counts as not met.
 */
package abbi.io.abbisdk;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExpressionEvaluator {
    private boolean enabled = false;
    private WebView webView = null;
    private WebViewClient webViewClient = null;

    public ExpressionEvaluator() {
        this.enabled = true;
    }

    public synchronized void evaluateJs(String jsExpression, StringCallback callback) {
        try {

            String ret = "true";
            // An empty expression imposes no condition, so it passes.
            if (jsExpression.isEmpty()) {
                SdkLog.logWithLevel("Expression is empty, return true", getClass().getName(), LogLevel.INFO);
                callback.onResult("true");
            } else {
                try {
                    ExpressionEngine engine = new ExpressionEngine(jsExpression);
                    // The numeric result is truncated to an integer before comparing: 0.9 becomes
                    // 0 and is false, while 2 is true.
                    boolean isTrue = engine.evaluate().toBigInteger().intValue() >= 1;
                    ret = isTrue ? "true" : "false";
                    SdkLog.logWithLevel("JS Eval Result : [exp : [" + jsExpression + " , res : " + isTrue + "]", getClass().getName(), LogLevel.INFO);

                } catch (Exception ex) {
                    SdkLog.logWithLevel("Failed to evalJS : " + ex.getLocalizedMessage(), ExpressionEvaluator.class.getName(), LogLevel.DEBUG);
                    ret = "false";
                } finally {
                    // The finally block makes sure a non-empty expression always gets exactly one
                    // result, which is "false" if evaluation threw.
                    callback.onResult(ret);
                }
            }
        } catch (Exception e) {
            SdkLog.logException(e);
            SdkLog.log("===ERR evalJS " + jsExpression + " , " + e.getLocalizedMessage(), this.getClass().getName());

            // Reached, for example, when jsExpression is null and isEmpty throws, so such an
            // expression is reported as met.
            callback.onResult("true");
        }
    }
}

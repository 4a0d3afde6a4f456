/*
 * Holds one expression string and runs it in a fresh Rhino scope on each evaluate call, entering
 * and leaving a Rhino Context around that run.
 */
package abbi.io.abbisdk;

import java.math.BigDecimal;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Evaluates a resolved filter expression as JavaScript with Rhino: true gives 1, false gives 0 and
 * a number gives itself. Any other result throws.
 */
public class ExpressionEngine {

    private final String expression;

    public ExpressionEngine(String expression) {
        this.expression = expression;
    }

    public BigDecimal evaluate() {
        Context cx = Context.enter();
        try {
            // Interpreted mode: no bytecode is generated, as on Android.
            cx.setOptimizationLevel(-1);
            // Safe standard objects leave out Rhino's Java bridge, so a filter sees plain
            // JavaScript only.
            Scriptable scope = cx.initSafeStandardObjects();
            Object result = cx.evaluateString(scope, expression, "filter", 1, null);
            if (result instanceof Boolean) {
                return ((Boolean) result) ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            if (result instanceof Number) {
                // Every number passes through double: 3 comes back as 3.0, so callers compare
                // results with compareTo rather than equals.
                return BigDecimal.valueOf(((Number) result).doubleValue());
            }
            throw new IllegalArgumentException("Not a boolean or a number: " + Context.toString(result));
        } finally {
            Context.exit();
        }
    }
}

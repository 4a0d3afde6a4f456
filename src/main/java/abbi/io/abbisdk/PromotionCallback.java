/*
 * Receives a yes-or-no result telling whether a promotion may be sampled now.
 */
package abbi.io.abbisdk;

public interface PromotionCallback {
    void onResult(boolean canSample);
}

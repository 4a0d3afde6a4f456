/*
 * Callback that ShakeDetector invokes once per detected shake, after clearing its sample window.
 */
package abbi.io.abbisdk;

public interface ShakeListener {

    void onShake();

}

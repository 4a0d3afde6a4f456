/*
 * Holds a settable enabled flag and a static instance field left null.
 */
package abbi.io.abbisdk;

public class SdkSettings {
    private static volatile SdkSettings instance = null;

    private boolean enabled;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

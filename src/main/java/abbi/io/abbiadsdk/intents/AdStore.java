/*
 * Process-wide singleton holding shared ad state: the interstitial and the JSON payload for each
 * ad unit id, plus the preview ids already announced.
 */
package abbi.io.abbiadsdk.intents;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdStore {

    public Map interstitialAds = new HashMap();
    public Map adData = new HashMap();
    public Set previewIds=new HashSet();
    private static volatile AdStore instance = null;

    public static synchronized AdStore getInstance() {
        if (null == instance) {
            instance = new AdStore();
        }
        return instance;
    }

}

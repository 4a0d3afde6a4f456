/*
 * Serializable record of a user's answer to a promotion: its status, the time it was recorded and,
 * for MAYBE, the epoch-millisecond time after which it may show again. SdkPrefs keeps these in a
 * serialized map.
 */
package abbi.io.abbisdk;

import java.io.Serializable;

public class PromoRecord implements Serializable {
    private PromoStatus status;
    private Long timestamp;
    private Long showAfter;

    public PromoStatus getStatus() {
        return status;
    }

    public void setStatus(PromoStatus status) {
        this.status = status;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Long getShowAfter() {
        return showAfter;
    }

    public void setShowAfter(Long showAfter) {
        this.showAfter = showAfter;
    }
}

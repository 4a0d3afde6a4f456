/*
 * Turns a promotion's CTA JSON into listeners on a view and throttles the click reports those
 * listeners lead to. attachListeners files the CTA id, key and promotion id under a fresh event
 * code in pendingPromotions, tags the view with that code and installs CtaClickListener, plus a
 * back-key listener when asked; getPromotion looks the code up later. trackClick sends each report
 * through shouldSend, which keeps the last accepted time per promotion and key, before handing it
 * to SamplingManager and StatsTracker.
 */
package abbi.io.abbisdk;

import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that wires CTA listeners onto promotion views and throttles repeated
 * click events.
 */
public class CtaManager {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static volatile CtaManager instance = null;
    private boolean enabled = true;
    private Set handledIds = new HashSet<>();

    /**
     * Maps a random event code, also stored as the view's tag under eventCodeKey, to the CTA data.
     * This class only adds entries.
     */
    private Map pendingPromotions=new Hashtable();


    /**
     * Key for View.setTag(int, Object), shared by every CTA view; the tag's value is the event
     * code that getPromotion takes.
     */
    public static int eventCodeKey = 1440029076;

    /**
     * Maps the key "promotionId_eventName" to the time in milliseconds of the last accepted send.
     */
    private Map lastSentTimes = new HashMap();

    public static synchronized CtaManager getInstance() {
        if (instance == null)
            instance = new CtaManager();
        return instance;
    }

    // an event is not sent again within 300 ms for the same promotion and CTA
    private boolean shouldSend(Long promotionId, String eventName) {
        boolean ret = false;
        // Example: promotion 42 with key CLOSE gives "42_CLOSE", and a null promotion id gives
        // "null_CLOSE".
        String key = "" + promotionId + "_" + eventName;

        // The window counts from the last accepted event. Example: a send at t=1000 blocks the
        // same key through t=1300, and t=1301 passes.
        if (lastSentTimes.get(key)==null || (((Long)lastSentTimes.get(key)) + 300) < System.currentTimeMillis()) {
            ret = true;
            lastSentTimes.put(key, System.currentTimeMillis());
        }

        return ret;

    }

    /**
     * Returns the JSON stored for an event code, with its cta_id, cta and promotionID keys, or
     * null for an unknown code.
     */
    public JSONObject getPromotion(String key)
    {
        return  (JSONObject)pendingPromotions.get(key);

    }

    /**
     * Same as the full overload, without back-key handling.
     */
    public synchronized void attachListeners(final MessageFragment fragment, final JSONObject promotion, View view, final JSONObject ctaJSON, final PromotionMode mode) throws JSONException {
        attachListeners(fragment, promotion, view, ctaJSON, mode, false);
    }

    /**
     * Defaults: a CTA without a cta key counts as CLOSE, and a missing cta_id or promotion_id
     * becomes -1. The method holds the instance lock, so two attaches never interleave their map
     * and view updates.
     */
    public synchronized void attachListeners(final MessageFragment fragment, final JSONObject promotion, View view, final JSONObject ctaJSON, final PromotionMode mode, boolean isKeyEnabled) throws JSONException {

        // A new code on every call, so attaching the same CTA twice leaves two entries, one per
        // call.
        String eventCode = UUID.randomUUID().toString();
        String ctaKey = ctaJSON.optString("cta", "CLOSE");
        long ctaId = ctaJSON.optLong("cta_id", -1L);
        final long promotionId = promotion.optLong("promotion_id", -1);

        // Dismiss-only wiring applies only when tracking is disabled and the promotion has no CTA
        // key or no positive id. Otherwise the CTA is registered and clicks go through
        // CtaClickListener.
        boolean isAsapCloseKey = ((ctaKey == null) || (promotionId <= 0));
        if (!enabled && isAsapCloseKey) {
            view.setOnTouchListener(new TouchDismissListener(this,fragment, mode));
            if (isKeyEnabled) {
                view.setFocusableInTouchMode(true);
                view.requestFocus();
                view.setOnKeyListener(new BackKeyDismissListener(this, fragment, mode));
            }

        } else {
            // A fresh UUID per call keeps CTAs on different views apart, and the tag lets the CTA
            // be found later with getPromotion.
            pendingPromotions.put(eventCode, new JSONObject().put("cta_id",ctaId).put("cta",ctaKey).put("promotionID",promotionId));
            // A second attach on the same view overwrites this tag, so only the newest entry can
            // be reached from that view; the older entry stays in the map.
            view.setTag(eventCodeKey, eventCode);

            view.setClickable(true);
            view.setOnClickListener(new CtaClickListener(fragment,  mode));
            // Focus in touch mode is needed for the view to receive the back key.
            if (isKeyEnabled) {
                view.setFocusableInTouchMode(true);
                view.requestFocus();
                view.setOnKeyListener(new BackKeyTrackingListener(this, fragment, mode, promotionId, ctaId, ctaKey));
            }
        }
    }

    /**
     * Throttling is per promotion id and CTA key, not per cta_id. Failures are logged, not thrown.
     */
    public void trackClick(Long promotionID, Long ctaId, String ctaKey) {
        SdkLog.logWithLevel(String.format("== SEND Click : [%d][%d][%s]", promotionID, ctaId, ctaKey), CtaClickListener.class.getName(), LogLevel.INFO);
        try {
            // shouldSend stamps the time before anything is recorded, so if a later step throws,
            // the same key stays blocked for 300 ms anyway.
            if (shouldSend(promotionID, ctaKey)) {
                // Sampling is recorded before the backend report; an exception from either goes to
                // the catch below and is only logged.
                SamplingManager.getInstance().recordClick(ctaKey, promotionID);
                StatsTracker.getInstance().sendPromoClick(promotionID, ctaId, ctaKey);
            } else {
                SdkLog.logWithLevel(String.format("== SEND Event CANCELED --> Already Processed : [%d][%d][%s]", promotionID, ctaId, ctaKey), CtaManager.class.getName(), LogLevel.INFO);
            }

        } catch (Exception e) {
            SdkLog.logWithLevel("Could not process clk : " + e.getLocalizedMessage(), CtaManager.class.getName(), LogLevel.ERROR);
        }
    }

}

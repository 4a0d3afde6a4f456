/*
 * Decides when the SDK may show a promotion, using idle timing, UI state and impression caps.
 * startSampling runs doSample once a second on a single-thread scheduler. doSample requires that
 * the last interaction and the last view are both at least 1.5 s old, the UI is unchanged and no
 * sample is pending; it then asks PromotionEvaluator about the next promotion, passing a
 * PromotionCallbackImpl for the result. Callers report activity through markInteraction,
 * updateLastInteraction and markViewed, which also clear the pending flag so another attempt can
 * run.
 */
package abbi.io.abbisdk;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SamplingManager {
    /**
     * 43,200,000 ms, compared in doSample with the session duration converted to milliseconds.
     */
    private static long SAMPLE_INTERVAL_MS = 1000 * 60 * 60 * 12; // 12 hours
    private static volatile SamplingManager instance = null;
    private final long minDelaySeconds = 1;
    /**
     * Compared against whole-second differences, so in effect a gap of 2 s or more counts as idle.
     */
    private final double idleThresholdSeconds = 1.5;
    /**
     * Starts true and this class only ever assigns true to it, so while true the session-length
     * test in doSample is bypassed.
     */
    private boolean forceSample = true;
    /**
     * Seconds since the epoch, possibly pushed ahead by a delay; 0 means no impression yet, which
     * isImpressionAllowed and the popup branch of PromotionCallbackImpl treat specially.
     */
    long lastImpressionTs = 0;
    private long lastInteractionTs = 0;
    private long lastViewTs = 0;
    /**
     * Set when doSample starts an evaluation and cleared only by updateLastInteraction and
     * markViewed, so at most one evaluation starts between activity reports.
     */
    private boolean sampling = false;
    private volatile int impressionCount = 0;
    /**
     * A single thread means periodic doSample runs never overlap one another.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public SamplingManager() {
    }

    public static synchronized SamplingManager getInstance() {
        if (instance == null) {
            instance = new SamplingManager();
        }
        return instance;
    }

    final synchronized void doSample() {
        boolean idle = hadNoActivityAtAll();
        boolean uiChanged = SnapshotManager.getInstance().isUiChanged();
        // Session seconds times 1000 gives milliseconds, e.g. 13 h = 46,800 s gives 46,800,000,
        // which exceeds 43,200,000.
        double sessionDuration = StatsTracker.getInstance().getDeviceInfo().getSessionDurationSeconds() * 1000;
        if (!sampling && idle && !uiChanged && (sessionDuration > SAMPLE_INTERVAL_MS || forceSample)) {
            // Set before evaluating so the following one-second ticks skip until activity is
            // reported again.
            sampling = true;
            int viewRootCount = SessionManager.getInstance().getViewRootCount();
            SdkLog.logWithLevel("ABBI doSample realtime data : pass conditions", SamplingManager.class.getName(), LogLevel.VERBOSE);
            Promotion promo = PromotionManager.getInstance().getNextPromotion();
            // With no promotion or two or more view roots, sampling stays true with nothing
            // evaluated until activity resets it.
            if (promo != null && viewRootCount < 2) {
                Activity activity = StatsTracker.getInstance().getCurrentActivity();
                PromotionEvaluator.getInstance().evaluatePromotion(String.valueOf(promo.getId()), new PromotionCallbackImpl(this, promo, activity));
            } else {
                SdkLog.logWithLevel("ABBI doSample realtime data : pass conditions BUT promotion is NULL", SamplingManager.class.getName(), LogLevel.VERBOSE);
            }
        } else {
            SdkLog.logWithLevel(String.format("ABBI realtime data doSample : conditions are not valid ((%s && %s) && (%s || %s))",
                    idle, !uiChanged, sessionDuration > SAMPLE_INTERVAL_MS, forceSample), SamplingManager.class.getName(), LogLevel.VERBOSE);
        }
    }

    private synchronized long currentTimeSeconds() {
        // Integer division truncates, e.g. 1,699,999 ms gives 1,699 s.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * && binds tighter than ||, so a zero lastImpressionTs passes regardless of the session cap.
     * Otherwise 30 s must have passed since the last impression and the count must be under the
     * cap. With a positive median, avgSessionLength * 2 / sessionImps seconds must have passed
     * too, e.g. 600 * 2 / 10 = 120. A cap of "0" with a positive median throws
     * ArithmeticException, and a non-numeric cap throws NumberFormatException.
     */
    final boolean isImpressionAllowed() {
        AppDefinitionModel app = SessionManager.getInstance().getAppDefinition();
        // The cap defaults to 10 when max_session_imps is absent.
        long sessionImps = Long.valueOf(app.getCaps().optString("max_session_imps", "10"));
        long avgSessionLength = app.getMedianSessionDuration();
        long lastImpressionTimestamp = SamplingManager.getInstance().lastImpressionTs;
        long impressionsCountInSession = SamplingManager.getInstance().impressionCount;
        // The spacing term uses integer division, e.g. 100 * 2 / 3 = 66 seconds.
        return (lastImpressionTimestamp == 0)
                || (lastImpressionTimestamp + 30L < SamplingManager.getInstance().currentTimeSeconds()
                && (avgSessionLength <= 0 || lastImpressionTimestamp + avgSessionLength * 2 / sessionImps < SamplingManager.getInstance().currentTimeSeconds()))
                && impressionsCountInSession < sessionImps;
    }

    public void updateLastInteraction(long delay) {
        SdkLog.logWithLevel("updateLastInteractionTS [" + delay + "]", this.getClass().getName(), LogLevel.VERBOSE);
        // A positive delay moves the timestamp into the future, e.g. delay 5 at second 100 gives
        // 105, so with the 2 s effective gap idle is reached only at 107.
        this.lastInteractionTs = currentTimeSeconds() + delay;
        // Clearing sampling lets doSample start a new evaluation once the user is idle again.
        sampling = false;
    }

    public void recordClick(String clickType, Long promotionId) {
        try {
            // A null clickType makes the switch throw NullPointerException, caught below and
            // logged; matching is case-sensitive, so "ok" records nothing.
            switch (clickType) {
                case "CLOSE":
                case "maybe":
                    SdkPrefs.getInstance().putPromo(promotionId, PromoStatus.MAYBE);
                    break;
                case "never":
                    SdkPrefs.getInstance().putPromo(promotionId, PromoStatus.NEVER);
                    break;
                case "OK":
                    SdkPrefs.getInstance().putPromo(promotionId, PromoStatus.OK);
                    break;
                default:
                    if (clickType.contains("//")) {
                        SdkPrefs.getInstance().putPromo(promotionId, PromoStatus.OK);
                    }
            }
        } catch (NullPointerException ex) {
            SdkLog.logWithLevel("Click type is NULL", this.getClass().getName(), LogLevel.ERROR);
        } catch (Exception ex) {
            SdkLog.logWithLevel("Click type Event update FAILED , err " + ex.getLocalizedMessage(), this.getClass().getName(), LogLevel.ERROR);
        }
    }

    public boolean isReady(String type) {
        boolean isIdleForReals;

        long currentTime = currentTimeSeconds();
        // A null type throws NullPointerException here, which is not caught; an unknown type
        // yields false.
        switch (type) {
            case "interaction":
                // A zero timestamp means the event was never recorded, so the result stays false
                // until it has happened once.
                isIdleForReals = (0 != lastInteractionTs && (currentTime - lastInteractionTs >= idleThresholdSeconds));
                break;
            case "view":
                isIdleForReals = (0 != lastViewTs && (currentTime - lastViewTs >= idleThresholdSeconds));
                break;
            default:
                isIdleForReals = false;
        }
        return isIdleForReals;
    }

    public void startSampling() {
        SdkLog.logWithLevel("ABBI startSampling realtime data ", SamplingManager.class.getName(), LogLevel.INFO);
        if (scheduler != null && !scheduler.isShutdown()) {
            // Starts immediately and repeats every second; if doSample ever throws, the executor
            // suppresses all later runs of this task.
            scheduler.scheduleAtFixedRate(new ForegroundSampleTask(this), 0, minDelaySeconds, TimeUnit.SECONDS);
        } else if (scheduler != null) {
            // After stopSampling the old executor accepts no tasks, so a new one is created and
            // given a ScheduledSampleTask.
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(new ScheduledSampleTask(this), 0, minDelaySeconds, TimeUnit.SECONDS);
        }
    }

    public void updateLastImpression(long delay) {
        SdkLog.logWithLevel("updateLastImpressionTimestamp [" + delay + "]", this.getClass().getName(), LogLevel.VERBOSE);
        // Same delay rule as updateLastInteraction; each call also adds one to the session
        // impression count checked by isImpressionAllowed.
        this.lastImpressionTs = currentTimeSeconds() + delay;
        incrementImpressions();
    }

    public void stopSampling() {
        SdkLog.logWithLevel("stopSampling", this.getClass().getName(), LogLevel.INFO);
        // shutdown lets a running doSample finish but starts no further periodic runs.
        if (scheduler != null)
            scheduler.shutdown();
    }

    public boolean hadNoActivityAtAll() {
        long currentTime = currentTimeSeconds();
        SdkLog.logWithLevel(String.format("ABBI hadNoActivityAtAll [%s  && %s]", currentTime - lastInteractionTs, currentTime - lastViewTs), SamplingManager.class.getName(), LogLevel.VERBOSE);
        // Both timestamps must be set, so until a first interaction and a first view are reported
        // this is false and doSample never evaluates.
        return (0 != lastInteractionTs && 0 != lastViewTs &&
                (currentTime - lastInteractionTs >= idleThresholdSeconds && currentTime - lastViewTs >= idleThresholdSeconds));
    }

    public void allowSampling() {
        this.forceSample = true;
    }

    public void markInteraction() {
        updateLastInteraction(0);
    }

    public synchronized void incrementImpressions() {
        // impressionCount is volatile for readers, but ++ is not atomic, so the increment relies
        // on this lock.
        impressionCount++;
    }

    public void markViewed() {
        this.lastViewTs = currentTimeSeconds();
        // Clears sampling for the same reason as updateLastInteraction.
        sampling = false;
    }
}

/*
 * Sets up and tears down the SDK around each Robolectric test. start() launches a BackendStub,
 * clears the SDK's static singletons, gives the SDK the application and registers the
 * ABHttpService binder so that bindService can reach it. stop() drains the main looper and stops
 * any RecordingThread's detector. It then shuts the session down, stops the backend and waits up
 * to 3 s for other threads running abbi.io code. After that it stops sampling and sync, resets the
 * static logging flags, qaMode and the default crash handler, and clears the singletons again.
 * Between the two, received, promotion, logged, touch and await let tests query the backend and
 * drive the UI; all but touch read backend, which only start() sets.
 */
package abbi.io.abbisdk;

import static org.robolectric.Shadows.shadowOf;

import abbi.io.abbisdk.http.ABHttpService;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import backend.BackendStub;

import com.quavefen.tunerlib.pitch.PolyphonicDetector;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs the app's SDK against the backend stand-in: start() before the app starts, stop() after
 * each test (the SDK's singletons outlive a test in Robolectric's sandbox).
 */
public final class SdkHost {
    /**
     * Set by start() and never reset, so after stop() it still refers to the stopped backend;
     * received, promotion and await throw NullPointerException if no start() has run.
     */
    private static BackendStub backend;
    /**
     * Saved in start() so that stop() can put back the default crash handler the test began with,
     * whatever the SDK or the test installed meanwhile.
     */
    private static Thread.UncaughtExceptionHandler handlerBefore;

    private SdkHost() {
    }

    /** Starts the backend stand-in serving the given promotion ids (-1: none; none given: abbi.promotions or all). */
    public static BackendStub start(long... served) throws Exception {
        backend = BackendStub.start();
        // Only a non-empty list overrides the backend's own choice, so start() and start(-1)
        // differ: the first passes nothing, the second passes one id.
        if (served.length > 0) {
            backend.setServed(served);
        }
        // Captured before any SDK code runs in this test, so the saved handler is the test's own
        // and not one the SDK installed.
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
        Application app = RuntimeEnvironment.getApplication();
        // Cleared before setApp so that no instance made by an earlier test's late thread is
        // reused here.
        clearSingletons();
        ABBI.setApp(app);
        // Robolectric hands a bound service's binder over only when told which one it is.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ABHttpService.class),
                new ABHttpService().onBind(null));
        return backend;
    }

    public static void stop() throws Exception {
        // Runs what the test left queued (a service binding, say) while its binder is still known.
        shadowOf(Looper.getMainLooper()).idle();
        // A tuner left listening would go on reading the next test's microphone.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The thread is matched by its simple class name; its owner field is read through
            // reflection, cast to PolyphonicDetector and stopped.
            if (t.getClass().getSimpleName().equals("RecordingThread")) {
                Field owner = t.getClass().getDeclaredField("owner");
                owner.setAccessible(true);
                ((PolyphonicDetector) owner.get(t)).stop();
                // The timeout keeps teardown from hanging; a thread still running after 1 s is
                // left alone.
                t.join(1000);
            }
        }
        // A test that never got a session initialized skips the shutdown.
        if (SessionManager.getInstance().isInitialized()) {
            SessionManager.getInstance().shutdown();
        }
        // abbi.server stays on the stopped stand-in, so late requests of this test go nowhere.
        if (backend != null) {
            backend.stop();
        }
        // Requests still in flight end against the stopped stand-in; what their answers start
        // (sampling, a sync) is stopped again, so that no thread of this test makes new SDK
        // objects during the next one.
        for (long end = System.currentTimeMillis() + 3000; requestsInFlight() && System.currentTimeMillis() < end; ) {
            // Idling runs main-looper callbacks of finishing requests; the loop ends as soon as no
            // other thread shows an abbi.io frame, or after 3 s.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        SamplingManager.getInstance().stopSampling();
        SyncManager.getInstance().stopSync();
        // Both flags are static, and setUp or a test may turn them on, so they are turned off for
        // the next test.
        SdkLog.enabled = false;
        abbi.io.abbiadsdk.logging.Logger.enabled = false;
        // HttpManager's static qaMode is reset through reflection, since the flags test turns QA
        // mode on and nothing shown here turns it off.
        Field qaMode = HttpManager.class.getDeclaredField("qaMode");
        qaMode.setAccessible(true);
        qaMode.set(null, false);
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
        // Cleared last, after every thread that could create instances has been stopped or waited
        // for.
        clearSingletons();
    }

    /**
     * Any thread other than the caller with an abbi.io. frame on its stack counts, so any live SDK
     * thread, not only one doing HTTP, keeps stop() waiting.
     */
    private static boolean requestsInFlight() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // The caller's own stack is replaced by an empty array, because it always holds
            // SdkHost frames, which are in abbi.io.abbisdk.
            for (StackTraceElement frame : thread.getKey() == Thread.currentThread() ? new StackTraceElement[0] : thread.getValue()) {
                if (frame.getClassName().startsWith("abbi.io.")) return true;
            }
        }
        return false;
    }

    /** The SDK's singletons live as long as the sandbox; threads of an ended test may have made new ones. */
    private static void clearSingletons() throws Exception {
        // Only static fields whose type is exactly the class itself are nulled; other static state
        // survives, which is why sessionDepth and PromotionLoader.loading are reset by name below.
        for (Class<?> c : new Class<?>[] {SessionManager.class, StatsTracker.class, SyncManager.class, ProfileManager.class,
                PromotionManager.class, PromoManager.class, PromotionPicker.class, PromotionEvaluator.class, SdkPrefs.class, UserData.class,
                SamplingManager.class, CtaManager.class, CaptureModeController.class, LocalNotificationMgr.class,
                SnapshotManager.class, abbi.io.abbiadsdk.intents.AdStore.class,
                android.support.v4.content.LocalBroadcastManager.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // These statics outlive the nulled singletons, so a value left by an ended test would
        // otherwise carry into the next one.
        Field depth = SessionManager.class.getDeclaredField("sessionDepth");
        depth.setAccessible(true);
        depth.set(null, 0);
        Field loading = PromotionLoader.class.getDeclaredField("loading");
        loading.setAccessible(true);
        loading.set(null, false);
    }

    /** Requests the backend received on this path (e.g. "/api/session_start") whose body holds part. */
    public static int received(String path, String part) {
        // Returns a count so that callers can require exact numbers; an empty part matches every
        // body, since every string contains "".
        int n = 0;
        for (BackendStub.Request r : backend.received()) {
            if (r.path.equals(path) && r.body.contains(part)) n++;
        }
        return n;
    }

    /** The stand-in's record of the served promotion with this id, its content included. */
    public static JSONObject promotion(long id) throws Exception {
        // Scans the promotions array of the JSON the backend serves; an id that is not there fails
        // with an AssertionError carrying the id.
        JSONArray all = backend.data().getJSONArray("promotions");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getLong("_id") == id) return all.getJSONObject(i);
        }
        throw new AssertionError(id);
    }

    public static boolean logged(String part) {
        // Covers every tag and level captured since the last ShadowLog.clear().
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }

    /** A tap on the activity's window, as the user's touch that the SDK waits for. */
    public static void touch(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // Down and up share one timestamp and the point (5, 5), and both go straight to the decor
        // view, so they arrive as one tap near the top-left corner.
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Idles the main looper until the condition holds, failing after 5 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the first idle, so one that already holds returns at
        // once.
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                // The message lists every request the backend received, to show what arrived
                // instead.
                throw new AssertionError("waited for " + what + "; backend got " + backend.received());
            }
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives background threads such as HTTP requests time to progress between
            // idles; idling the main looper alone would not run them.
            Thread.sleep(20);
        }
    }
}

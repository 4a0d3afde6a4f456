/*
 * Drives the SDK through the app's real launcher activity under Robolectric and checks it from
 * outside: the requests the BackendStub received, log lines, filter expressions evaluated by
 * PromotionEvaluator and the state of the SDK's singletons. Each test starts with setUp, which
 * starts the backend serving no promotions and turns SDK logging on. Each ends with
 * SdkHost.stop(), which resets what the SDK keeps in statics. Lifecycles are stepped by hand
 * through ActivityController, so each test places pause, stop, restart and resume where the
 * session and view tracking react to them. Asynchronous results are awaited through SdkHost.await
 * or backend.await rather than asserted at once.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.view.View;

import backend.BackendStub;

import com.quavefen.tuner.TunerActivity;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The SDK started as the app starts it, against the backend stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkJobsTest {

    /**
     * A second, plain activity whose only state is whether its window last had focus; it gives the
     * SDK a view other than the tuner to track.
     */
    public static class OtherActivity extends Activity {
        boolean focused;

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            focused = hasFocus;
        }
    }

    /**
     * The tuner activity's class name, as written in VIEW() and VISITED_VIEW() expressions and as
     * it appears in the view path.
     */
    private static final String TUNER = TunerActivity.class.getName();

    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        // No promotions: the list comes back empty and PromotionManager starts at once.
        backend = SdkHost.start(-1);
        SdkLog.enabled = true;
    }

    @After
    public void tearDown() throws Exception {
        SdkHost.stop();
    }

    /** Starts the app as a user does: its launcher Activity starts the SDK. */
    private ActivityController<TunerActivity> startApp() {
        // setup() runs create, start, postCreate, resume and visible, so the SDK starts as it
        // would on a device launch.
        return Robolectric.buildActivity(TunerActivity.class).setup();
    }

    /**
     * evaluateExpression answers through a callback, and the result is read straight after the
     * call; a callback that has not run by then reads as false, the array's default.
     */
    private static boolean filter(String expression) {
        boolean[] result = new boolean[1];
        PromotionEvaluator.getInstance().evaluateExpression(ExpressionParser.resolveExpression(expression, null), r -> result[0] = r);
        return result[0];
    }

    @Test
    public void startReportsTheSessionLoadsPromotionsAndFollowsBackgroundAndForeground() throws Exception {
        ActivityController<TunerActivity> activity = startApp();
        // Every count must be exactly 1, so a start reported twice keeps this waiting until it
        // fails.
        SdkHost.await("start", () -> SdkHost.received("/api/session_start", "") == 1 && SdkHost.received("/api/stats_event", "\"name\":\"app_entered_fg\"") == 1
                && SdkHost.received("/rtapi/app_definition", "") == 1 && SdkHost.received("/rtapi/promotions", "") == 1 && SdkHost.logged("DEFAULT  MODE"));

        // A dialog over the screen pauses and resumes it without a stop: a tap is still tracked once.
        activity.pause().resume();
        // Cleared first so that only the lines logged for this tap are counted.
        ShadowLog.clear();
        SdkHost.touch(activity.get());
        // One tap is two events, ACTION_DOWN and ACTION_UP, so 2 lines means each was handled
        // once; a handler added again on resume would give 4.
        assertEquals(2, ShadowLog.getLogs().stream().filter(l -> l.msg.contains("handleTouch")).count());
        activity.pause().stop();
        // Stopping the only activity puts the app in the background, which is reported as
        // app_entered_bg.
        SdkHost.await("background", () -> SdkHost.received("/api/stats_event", "\"name\":\"app_entered_bg\"") == 1);
        activity.restart().resume();
        // Counts are cumulative over the test, so 2 means one at launch and one on this return.
        SdkHost.await("foreground", () -> SdkHost.received("/api/stats_event", "\"name\":\"app_entered_fg\"") == 2 && SdkHost.received("/api/session_start", "") == 2);
    }

    @Test
    public void reopeningTheAppAfterBackStartsTheSdkOnlyOnce() throws Exception {
        // The first activity is taken through destroy, as after the back button, before a new one
        // launches the app again.
        startApp().pause().stop().destroy();
        startApp();
        SdkHost.await("the reopened session", () -> SdkHost.received("/api/session_start", "") == 2
                && SdkHost.received("/rtapi/app_definition", "") >= 2 && SdkHost.received("/rtapi/promotions", "") >= 2);
        // The half second gives any duplicate app_definition or promotions request time to arrive,
        // since the await accepted two or more and these asserts require exactly two.
        Thread.sleep(500);
        assertEquals(2, SdkHost.received("/rtapi/app_definition", ""));
        assertEquals(2, SdkHost.received("/rtapi/promotions", ""));
    }

    @Test
    public void aVariableSetByTheAppFeedsTheFilters() {
        startApp();
        // Set through abbi.io.abbiadsdk.ABBI and read by APP(level) in the evaluator: 7 passes ">
        // 5" and fails "> 9".
        abbi.io.abbiadsdk.ABBI.setVariable("level", 7);
        assertTrue(filter("APP(level) > 5"));
        assertFalse(filter("APP(level) > 9"));
    }

    @Test
    public void flagsTurnOnLoggingAndQaMode() {
        // Turned off first because setUp turned it on; otherwise the assert below would pass
        // without the flag.
        SdkLog.enabled = false;
        abbi.io.abbiadsdk.ABBI.setFlag(ABBI.FLAG_LOGGING);
        abbi.io.abbiadsdk.ABBI.setFlag(ABBI.FLAG_QA_MODE);
        // An extra flag value is passed as well; the asserts check only logging and QA mode.
        abbi.io.abbiadsdk.ABBI.setFlag(1739);
        assertTrue(SdkLog.enabled);
        assertTrue(abbi.io.abbiadsdk.logging.Logger.enabled);
        // A fresh HttpManager is built after setApp, so the base URL is read with QA mode already
        // on.
        ABBI.setApp(RuntimeEnvironment.getApplication());
        HttpManager api = new HttpManager();
        // Only read with abbi.server unset: no request is made.
        System.clearProperty("abbi.server");
        String baseUrl = api.getBaseUrl();
        // abbi.server points at the backend again straight after the read, so later requests still
        // reach it.
        System.setProperty("abbi.server", backend.url());
        assertTrue(baseUrl, baseUrl.startsWith("http://qa."));
    }

    @Test
    public void anUncaughtExceptionIsLoggedAtTheBackendAndPassedOn() throws Exception {
        Throwable[] passedOn = new Throwable[1];
        // Installed before the app starts, so it is the handler in place when the SDK starts and
        // the one the crash must be passed on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        startApp();
        SdkHost.await("session", () -> SdkHost.received("/api/session_start", "") == 1);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("tuner crashed");
        });
        crashing.start();
        // join makes sure the uncaught exception has been handled before the asserts; the backend
        // report is awaited for up to 5 s.
        crashing.join();
        assertEquals("tuner crashed", passedOn[0].getMessage());
        assertNotNull(backend.await("api/error_log", "tuner crashed", 5000));
    }

    @Test
    public void aViewChangeIsRecorded() throws Exception {
        ActivityController<TunerActivity> first = startApp();
        // VIEW matches the current activity only; once the tuner stops it no longer matches, while
        // VISITED_VIEW still does.
        assertTrue(filter("VIEW(" + TUNER + ")"));
        first.pause();
        // The other activity is set up and focused while the tuner is paused but not yet stopped,
        // the order a real switch between activities takes.
        assertTrue(Robolectric.buildActivity(OtherActivity.class).setup().windowFocusChanged(true).get().focused);
        first.stop();
        assertFalse(filter("VIEW(" + TUNER + ")"));
        assertTrue(filter("VISITED_VIEW(" + TUNER + ")"));
        assertTrue(filter("VIEW(" + OtherActivity.class.getName() + ") && VISITED_VIEW(" + OtherActivity.class.getName() + ")"));
        // The switch is also reported to the backend, with the new activity's name in "to".
        assertNotNull(backend.await("api/view_transition", "\"to\":\"" + OtherActivity.class.getName() + "\"", 5000));
    }

    @Test
    public void theViewPathKeepsEachChangeAndStartsAgainWithTheSession() throws Exception {
        ActivityController<TunerActivity> first = startApp();
        first.pause();
        ActivityController<OtherActivity> second = Robolectric.buildActivity(OtherActivity.class).setup();
        // The tuner stops only after the other activity is up, and the other stops only after the
        // tuner resumes, so the path records tuner, other, tuner in that order.
        first.stop();
        second.pause();
        first.restart().resume();
        second.stop();
        assertEquals(TUNER + "|" + OtherActivity.class.getName() + "|" + TUNER,
                TextUtils.join("|", StatsTracker.getInstance().getViewPath()));
        first.pause().stop();
        // After the app goes to the background VISITED_VIEW no longer matches, and on return the
        // path holds just the tuner.
        assertFalse(filter("VISITED_VIEW(" + TUNER + ")"));
        first.restart().resume();
        assertEquals(Collections.singletonList(TUNER), StatsTracker.getInstance().getViewPath());
    }

    @Test
    public void shutdownLeavesTheActivitiesAndCrashesToTheApp() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        ActivityController<TunerActivity> activity = startApp();
        SdkHost.await("session", () -> SdkHost.received("/api/session_start", "") == 1);
        // Called directly rather than through SdkHost.stop(); afterwards the default handler is
        // the one in place before launch, and lifecycle changes no longer set a current activity.
        SessionManager.getInstance().shutdown();
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
        activity.pause().stop().restart().resume();
        assertNull(StatsTracker.getInstance().getCurrentActivity());
    }

    @Test
    public void anotherAdImpressionIsAllowedOnceTheMedianSessionSpacingHasPassed() throws Exception {
        // Put into the served app definition before launch, so the SDK reads 600.
        backend.data().put("sd_median", 600);
        startApp();
        SdkHost.await("the app definition", () -> SessionManager.getInstance().getAppDefinition() != null);
        SamplingManager sampler = SamplingManager.getInstance();
        // 600 * 2 / 10 (max_session_imps): 120 s between impressions
        sampler.updateLastImpression(-60);
        // 60 s ago is within the 120 s spacing, so it is refused; 200 s ago is past it, so it is
        // allowed.
        assertFalse(sampler.isImpressionAllowed());
        sampler.updateLastImpression(-200);
        assertTrue(sampler.isImpressionAllowed());
    }

    @Test
    public void theSessionClassifiesTheUsersMotion() throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        // A linear-acceleration sensor is added before launch so that the SDK finds it when it
        // registers its listener.
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf(sensors).addSensor(motion);
        startApp();
        for (int i = 0; i <= 10; i++) {
            // Eleven readings, with timestamps 0 to 10 and 0.03 on the x axis only, which the SDK
            // classifies as SLOW_WALK.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(motion, new float[] {0.03f, 0, 0}).setTimestamp(i).build());
        }
        assertTrue(filter("ABBI(user_pdr) == 'SLOW_WALK'"));
    }

    /**
     * Native graphics makes snapshot bitmaps hold drawn pixels, so hiding the content changes
     * them.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aRestartedSessionSeesTheScreenChangeBetweenSnapshots() throws Exception {
        ActivityController<TunerActivity> activity = startApp();
        SdkHost.await("session", () -> SdkHost.received("/api/session_start", "") == 1);
        // The restarted session takes a snapshot every second once the user is idle.
        activity.pause().stop().restart().resume();
        // The touch makes the user active. The await then waits for a snapshot that shows no
        // change, so the change seen afterwards comes from hiding the content.
        SdkHost.touch(activity.get());
        SnapshotManager snapshots = SnapshotManager.getInstance();
        SdkHost.await("a still screen", () -> snapshots.getLastBitmap() != null && !snapshots.isUiChanged());
        activity.get().findViewById(android.R.id.content).setVisibility(View.INVISIBLE);
        SdkHost.await("the change", snapshots::isUiChanged);
    }
}

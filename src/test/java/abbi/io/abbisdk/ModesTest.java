/*
 * Robolectric tests that launch TunerActivity against a BackendStub from SdkHost, switch one SDK
 * mode on through the served state or promotions, and check what reaches the screen, the
 * notification and alarm shadows and the backend's request log. serve picks the promotions and
 * turns logging on. launch builds the activity and waits for the SDK's mode line. awaitRequest
 * blocks until a matching request has arrived.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsBackgroundService;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendStub;

import com.quavefen.tuner.TunerActivity;
import com.quavefen.tunerlib.fragment.Screen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Issue 5: local notifications and the preview, capture, variables-test, snapshot and ads modes, each
 * from the launcher's start against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {

    /**
     * Set by serve; launch locks on it and awaitRequest reads its recorded requests.
     */
    private BackendStub backend;
    /**
     * The launched activity; texts searches its window, and relaunch and the tests drive its
     * lifecycle.
     */
    private ActivityController<TunerActivity> app;

    /**
     * Pairs the SdkHost.start in serve, once per test.
     */
    @After
    public void tearDown() throws Exception {
        SdkHost.stop();
    }

    /** The backend stand-in, serving these promotions (-1: none). */
    private BackendStub serve(long... ids) throws Exception {
        backend = SdkHost.start(ids);
        // launch and relaunch wait on logged messages, so logging must be on before the app
        // starts.
        SdkLog.enabled = true;
        return backend;
    }

    /** Starts the app; the stand-in answers once the screen is up, as a device's network does. */
    private void launch() throws Exception {
        // The stand-in records each request under its own lock before it answers.
        synchronized (backend) {
            app = Robolectric.buildActivity(TunerActivity.class).setup();
        }
        // Setup has returned by now; this waits until a " MODE =" line has been logged.
        SdkHost.await("PromotionManager.start", () -> SdkHost.logged(" MODE ="));
    }

    private BackendStub.Request awaitRequest(String path, String part) throws InterruptedException {
        // Two steps: poll SdkHost's count for the path, then fetch the first matching request
        // (index 0) from the backend, whose paths have no leading slash. Example: "/api/promo_imp"
        // becomes "api/promo_imp".
        SdkHost.await(path + " " + part, () -> SdkHost.received(path, part) > 0);
        return backend.await(path.substring(1), part, 0);
    }

    private List<TextView> texts(String text) {
        List<TextView> found = new ArrayList<>();
        for (TextView t : Screen.views(app.get().getWindow().getDecorView(), TextView.class)) {
            // Exact whole-text match, and only views actually shown, so hidden copies don't count.
            if (t.getText().toString().equals(text) && t.isShown()) found.add(t);
        }
        return found;
    }

    private static String b64(String s) {
        // NO_WRAP leaves out line breaks, so each encoded value stays on one line.
        return Base64.encodeToString(s.getBytes(), Base64.NO_WRAP);
    }

    /** The preview state: base64 of {type, content: base64 of a served promotion's content}. */
    private String preview(int type, long id) throws Exception {
        // The content is encoded inside the outer object, and the whole object again. Example:
        // preview(1, 102) wraps promotion 102's content with type 1.
        return b64(new JSONObject().put("type", type).put("content", b64(SdkHost.promotion(id).getJSONObject("content").toString())).toString());
    }

    private static long logCount(String part) {
        // Counts every log entry in the whole test that contains the text.
        return ShadowLog.getLogs().stream().filter(item -> item.msg.contains(part)).count();
    }

    /** Back out of the app and open it again, in the same process. */
    private void relaunch(String started) throws Exception {
        // The old activity goes through its full teardown before the new one is built.
        app.pause().stop().destroy();
        launch();
        // Same process, so static SDK state survives; the started message must now have been
        // logged exactly twice, once per launch.
        SdkHost.await(started + " again", () -> logCount(started) == 2);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    private Notification notification(int id) {
        // Null when nothing is posted under that id.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** The started background service, run as the system would; it starts the heartbeat. */
    private void runNotificationService() throws Exception {
        // A one-element array, because the polling lambda can't assign a local variable.
        Intent[] started = new Intent[1];
        SdkHost.await("the notification service", () -> {
            // Each poll drains every started service and keeps any match, so other services
            // started meanwhile don't hide it.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(ABLocalNotificationsBackgroundService.class.getName())) started[0] = i;
            }
            return started[0] != null;
        });
        // Robolectric doesn't run started services on its own, so the test creates the service and
        // delivers its start command with startId 1.
        Robolectric.buildService(ABLocalNotificationsBackgroundService.class, started[0]).create().startCommand(0, 1);
        assertNotNull(alarms().peekNextScheduledAlarm());
    }

    // ---- the jobs ----

    @Test
    public void aLocalNotificationIsPostedInTheBackgroundAndItsTapOpensItsCta() throws Exception {
        serve(201, 202);
        // Parsing the text makes an independent copy, so giving it _id 202 and its own CTA URL
        // leaves 201 untouched. It is appended to the served list before launch, so the first
        // fetch sees it.
        JSONObject second = new JSONObject(SdkHost.promotion(201).toString()).put("_id", 202);
        second.getJSONObject("content").getJSONObject("widgets").getJSONObject("content").put("cta", backend.url() + "tips/strings");
        backend.data().getJSONArray("promotions").put(second);
        launch();
        runNotificationService();
        // Pause and stop put the app in the background before the alarm fires.
        app.pause().stop();
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        // The notifications are expected only once the scheduled alarm has fired.
        SdkHost.await("the notifications", () -> notification(201) != null && notification(202) != null);
        Notification n = notification(201);
        assertEquals("Time to tune up", n.tickerText.toString());
        assertEquals("Your guitar misses you", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Strings drift out of tune. Open the tuner for a quick check.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        awaitRequest("/api/promo_imp", "\"promotion_id\":201");
        // The impression also leaves the promotion's stored status at OK.
        assertEquals(PromoStatus.OK, SdkPrefs.getInstance().getPromoStatus(201L));
        assertNotNull("the heartbeat goes on", alarms().peekNextScheduledAlarm());

        // Sending contentIntent is the tap: it must report a click for 201 and start an
        // ACTION_VIEW on 201's tips/tuning URL.
        n.contentIntent.send();
        awaitRequest("/api/promo_click", "\"promotion_id\":201");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(backend.url() + "tips/tuning", opened.getDataString());
        // Each notification's tap reports its own promotion and opens its own cta.
        notification(202).contentIntent.send();
        awaitRequest("/api/promo_click", "\"promotion_id\":202");
        assertEquals(backend.url() + "tips/strings", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void batteryLowStopsTheHeartbeatOkayResumesItAndAnEmptySetCancelsIt() throws Exception {
        Application a = RuntimeEnvironment.getApplication();
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        // Each broadcast is followed by idle(), so its receiver has run on the main looper before
        // the alarm is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms().peekNextScheduledAlarm());
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms().peekNextScheduledAlarm());
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarms().peekNextScheduledAlarm());
        // With no promotions served, the launch leaves no alarm, so the heartbeat started above is
        // cancelled.
        serve(-1);
        launch();
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void aPreviewPopupShowsAtOnceAndAgainOnAShakeAndCountsNothing() throws Exception {
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before launch, so it already exists when the shake listener
        // is registered.
        shadowOf(sensors).addSensor(accelerometer);
        serve(-1).setState("preview", preview(1, 102));
        launch();
        SdkHost.await("the preview", () -> texts("PREVIEW MODE - TAP TO REFRESH").size() == 1);
        relaunch("=== Set Preview Promotion");
        SdkHost.await("the preview on the new screen", () -> texts("PREVIEW MODE - TAP TO REFRESH").size() == 1);
        // The relaunch must not have registered a second ShakeDetector.
        assertEquals(1, shadowOf(sensors).getListeners().stream().filter(l -> l instanceof ShakeDetector).count());
        for (int i = 0; i < 10; i++) {
            // Ten readings 50 ms apart (timestamps in nanoseconds, from 0 to 450 ms), each 20 m/s²
            // on x, about twice standard gravity.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {20, 0, 0})
                    .setTimestamp(i * 50000000L).build());
        }
        // The shake shows the popup again, so two banners are now visible.
        SdkHost.await("the preview again", () -> texts("PREVIEW MODE - TAP TO REFRESH").size() == 2);
        texts("OK").get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither showing the preview nor dismissing it with OK may reach the impression or click
        // endpoints.
        assertEquals(0, SdkHost.received("/api/promo_imp", "") + SdkHost.received("/api/promo_click", ""));
    }

    @Test
    public void aNotificationPreviewIsPostedAsMinusOne() throws Exception {
        // Also a host app whose label is plain text rather than a string resource.
        ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        // labelRes 0 means there is no string resource, so the app name comes from
        // nonLocalizedLabel and is sent as appn.
        info.labelRes = 0;
        info.nonLocalizedLabel = "Tuner";
        serve(-1).setState("preview", preview(3, 201));
        launch();
        awaitRequest("/api/session_start", "\"appn\":\"Tuner\"");
        // The preview notification is posted under id -1 with a [PREVIEW] title prefix and reports
        // no impression.
        SdkHost.await("the preview notification", () -> notification(-1) != null);
        assertEquals("[PREVIEW] Your guitar misses you", notification(-1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(0, SdkHost.received("/api/promo_imp", ""));
    }

    @Test
    public void anAdPreviewIsLoadedShownAndClosedAsMinusOne() throws Exception {
        serve(-1).setState("preview", preview(4, 301));
        launch();
        // Each of the three ad events must arrive as a stats_event carrying promotion id -1 and
        // the unit id; the body doubles as the failure message.
        for (String event : new String[] {"promo_req", "promo_imp", "promo_clk"}) {
            String body = awaitRequest("/api/stats_event", "\"name\":\"" + event + "\"").body;
            assertTrue(body, body.contains("\"promotion_id\":-1") && body.contains("\"ad_unit_id\":\"tuner-interstitial-1\""));
        }
    }

    @Test
    public void captureModeFramesEachResumedScreenAndAVolumeKeyOpensAddView() throws Exception {
        serve(-1).setState("capture", "1");
        launch();
        // The first child of the content view is the activity's root layout, where the border is
        // expected as the last child.
        ViewGroup screen = (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
        BooleanSupplier framed = () -> {
            View last = screen.getChildAt(screen.getChildCount() - 1);
            return last.getBackground() instanceof ShapeDrawable && ((ShapeDrawable) last.getBackground()).getPaint().getColor() == Color.BLUE;
        };
        SdkHost.await("the border", framed);
        // The children are counted first, so the resume must add exactly one more framed view
        // rather than reuse the old one.
        int children = screen.getChildCount();
        app.pause().resume();
        SdkHost.await("a border on resume", () -> screen.getChildCount() == children + 1 && framed.getAsBoolean());

        // A volume-change broadcast is what opens capture mode's Add View dialog.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        SdkHost.await("Add View", () -> texts("Add View").size() == 1);
        Fragment dialog = app.get().getFragmentManager().findFragmentByTag("capture_fragment");
        // Types the label into the dialog's first EditText before Add View is pressed.
        Screen.views(dialog.getView(), EditText.class).get(0).setText("Tuning screen");
        texts("Add View").get(0).performClick();
        awaitRequest("/api/capture_view", "\"label\":\"Tuning screen\"");
        // Started again on a relaunch, capture mode keeps its one volume receiver, on the application.
        relaunch("=== Start Capture Mode");
        // After both launches, exactly one receiver for the volume action is registered.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("android.media.VOLUME_CHANGED_ACTION")).size());
    }

    @Test
    public void variablesTestListsEachExpressionOkOrFailed() throws Exception {
        // One VIEW expression names the launched activity and one names a class that doesn't
        // exist; the list must mark them OK and FAILED.
        String here = "VIEW(" + TunerActivity.class.getName() + ")";
        String missing = "VIEW(com.quavefen.tuner.NoSuchActivity)";
        serve(-1).setState("variables_test", b64(new JSONArray().put(here).put(missing).toString()));
        launch();
        SdkHost.await("the list", () -> texts(here + " : OK").size() == 1);
        assertEquals(1, texts(missing + " : FAILED").size());
    }

    @Test
    public void aPromotionShownInSnapshotModeUploadsTheSnapshot() throws Exception {
        // The snapshot state carries the upload URL in base64.
        serve(102).setState("app_snapshot", b64(backend.url() + "upload/snapshot"));
        launch();
        // After SdkHost.touch on the activity, promotion 102 must show its Not now button.
        SdkHost.touch(app.get());
        SdkHost.await("the promotion", () -> texts("Not now").size() == 1);
        // The snapshot arrives as a part named screenshot.png, with a PNG content type and
        // non-empty data.
        BackendStub.Request upload = awaitRequest("/upload/snapshot", "screenshot.png");
        assertEquals("image/png", upload.contentType);
        assertTrue(upload.data.length > 0);
        // The app icon, here an adaptive icon rather than a bitmap, uploads through the same path.
        Application a = RuntimeEnvironment.getApplication();
        // An AdaptiveIconDrawable has no bitmap of its own, so this checks that uploadIcon still
        // produces image data from it.
        shadowOf(a.getPackageManager()).setApplicationIcon(a.getPackageName(),
                new AdaptiveIconDrawable(new ColorDrawable(Color.WHITE), a.getDrawable(com.quavefen.tuner.R.drawable.ic_launcher)));
        StatsTracker.getInstance().api.uploadIcon(backend.url() + "upload/icon");
        assertTrue(awaitRequest("/upload/icon", "screenshot.png").data.length > 0);
    }

    @Test
    public void anAdIsLoadedThenShownAtAHappyMomentAndItsEventsReachTheBackend() throws Exception {
        serve(301);
        launch();
        // promo_req is reported at launch; after the touch, the impression and the click follow as
        // stats events.
        awaitRequest("/api/stats_event", "\"name\":\"promo_req\"");
        SdkHost.touch(app.get());
        awaitRequest("/api/stats_event", "\"name\":\"promo_imp\"");
        awaitRequest("/api/stats_event", "\"name\":\"promo_clk\"");
        // Shown, the unit is registered again and loads a new ad.
        SdkHost.await("a new promo_req", () -> SdkHost.received("/api/stats_event", "\"name\":\"promo_req\"") == 2);
    }
}

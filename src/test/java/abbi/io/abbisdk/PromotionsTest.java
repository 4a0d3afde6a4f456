/*
 * Runs the promotion flow end to end over TunerActivity. `start` ends any running app, serves the
 * given ids from a fresh SDK host and calls `launch`. `launch` builds the activity, waits for
 * active promotions plus the "DEFAULT  MODE" log, and returns the offered ids in order. `quit`
 * destroys the activity, detaches SessionManager, stops the host and clears the log, so singletons
 * are rebuilt on the next start while SdkPrefs carries answers across runs. `show` taps and waits
 * for a MessageFragment. `text` and `closeButton` find views by exact text or by CTA tag.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendStub;

import com.quavefen.tuner.TunerActivity;
import com.quavefen.tunerlib.fragment.Screen;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The launcher started against the backend stand-in: once the promotions are in, a tap and two
 * idle seconds bring one up over the tuner.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    private BackendStub backend;
    private ActivityController<TunerActivity> app;

    @After
    public void tearDown() throws Exception {
        // `quit` returns at once when no activity was built.
        quit();
    }

    /** Starts the app anew (fresh SDK, stored answers kept) with these promotions served; waits until they are loaded. */
    private List<Long> start(long... ids) throws Exception {
        // Ending the previous run first lets one test call `start` several times in a row.
        quit();
        backend = SdkHost.start(ids);
        return launch();
    }

    private List<Long> launch() throws Exception {
        SdkLog.enabled = true;
        app = Robolectric.buildActivity(TunerActivity.class).setup();
        // Both conditions are needed: the list can be set before the mode line is logged, and the
        // mode line alone says nothing about the list.
        SdkHost.await("promotions loaded", () -> PromoManager.getInstance().getActivePromotions() != null && SdkHost.logged("DEFAULT  MODE"));
        List<Long> offered = new ArrayList<>();
        // The active promotions are iterated as plain objects and cast, and the ids keep the
        // manager's order, which the list comparisons in the tests depend on.
        for (Object p : PromoManager.getInstance().getActivePromotions()) {
            offered.add(((Promotion) p).getId());
        }
        return offered;
    }

    /** The app's process ends: the SDK's singletons go, the preferences stay. */
    private void quit() throws Exception {
        if (app == null) {
            return;
        }
        // Pause, stop, destroy follows the order of a real activity ending.
        app.pause().stop().destroy();
        // The application object outlives the run, so the old SessionManager would otherwise keep
        // receiving lifecycle callbacks from the next activity.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(SessionManager.getInstance());
        SdkHost.stop();
        // Without this, the previous run's "DEFAULT  MODE" line would satisfy the next `launch`
        // wait immediately.
        ShadowLog.clear();
        app = null;
    }

    /** A tap on the screen, then idle until a promotion shows. */
    private MessageFragment show() throws Exception {
        SdkHost.touch(app.get());
        SdkHost.await("a promotion", () -> promotion() != null && promotion().getView() != null);
        return promotion();
    }

    private MessageFragment promotion() {
        Fragment f = app.get().getFragmentManager().findFragmentById(android.R.id.content);
        // Returns null when the container holds nothing or a fragment of another kind.
        return f instanceof MessageFragment ? (MessageFragment) f : null;
    }

    /**
     * Counts every MessageFragment the manager holds, hidden ones included. This is how the picker
     * test tells whether a second promotion was added.
     */
    private int promotionsShown() {
        int n = 0;
        for (Fragment f : app.get().getFragmentManager().getFragments()) {
            if (f instanceof MessageFragment) n++;
        }
        return n;
    }

    private static TextView text(View root, String text) {
        for (TextView t : Screen.views(root, TextView.class)) {
            if (t.getText().toString().equals(text)) return t;
        }
        // The match must be exact, and a missing text fails the test through this error.
        throw new AssertionError("no " + text);
    }

    private static ImageView closeButton(View root) {
        for (ImageView i : Screen.views(root, ImageView.class)) {
            Object tag = i.getTag(CtaManager.eventCodeKey);
            // The tag is an event code that CtaManager maps back to the widget's JSON. Only the
            // widget whose cta is "CLOSE" counts, so other tagged images such as like icons are
            // skipped.
            if (tag != null && "CLOSE".equals(CtaManager.getInstance().getPromotion((String) tag).optString("cta"))) return i;
        }
        throw new AssertionError("no close button");
    }

    @Test
    public void eachPromotionClassIsDrawnWithItsWidgets() throws Exception {
        // The order matches ids 101 to 107 through `id = 101 + k`.
        String[] classes = {"SimpleRateAppView", "NativeAlertPromotionView", "SocialSimplePromotionView", "LikePromotionView",
                "WebViewPromotionView", "NotificationBarPromotionView", "CustomPromotionView"};
        for (int k = 0; k < classes.length; k++) {
            long id = 101 + k;
            // Each id gets a fresh app run that serves only that promotion.
            start(id);
            View view = ((ViewGroup) show().getView()).getChildAt(0);
            assertEquals(classes[k], view.getClass().getSimpleName());
            assertTrue(((BasePromotionView) view).isValid());
            JSONObject widgets = SdkHost.promotion(id).getJSONObject("content").getJSONObject("widgets");
            for (Iterator<String> keys = widgets.keys(); keys.hasNext(); ) {
                JSONObject w = widgets.getJSONObject(keys.next());
                // Every widget text must be rendered; `text` throws on the first one missing.
                if (w.has("text")) text(view, w.getString("text"));
            }
            int images = 0;
            for (ImageView i : Screen.views(view, ImageView.class)) {
                if (i.getDrawable() != null) images++;
            }
            // the close button, the img widgets, FBRATE's two like icons: each downloaded from the stand-in
            assertEquals(classes[k], 1 + (id == 104 ? 2 : id == 106 || id == 107 ? 1 : 0), images);
            closeButton(view);
            if (id == 105) {
                SdkHost.await("the ad HTML", () -> !Screen.views(view, WebView.class).isEmpty());
                assertTrue(shadowOf(Screen.views(view, WebView.class).get(0)).getLastLoadDataWithBaseURL().data.contains("String Shop"));
            }
            // Waits up to 5000 ms for an impression report that names this promotion.
            assertNotNull(backend.await("api/promo_imp", "\"promotion_id\":" + id, 5000));
        }
    }

    @Test
    public void aButtonAnswersOnceAndTheCloseButtonAndBackKeyClose() throws Exception {
        start(101);
        MessageFragment shown = show();
        View view = shown.getView();
        // The second click on the same button must be ignored. "Already Processed" is logged and
        // only one `promo_click` with `cta` maybe reaches the backend.
        text(view, "Maybe later").performClick();
        text(view, "Maybe later").performClick();
        // Idling the main looper lets the hide transaction run before `isHidden` is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isHidden());
        assertNotNull(backend.await("api/promo_click", "\"cta\":\"maybe\"", 5000));
        assertTrue(SdkHost.logged("Already Processed"));
        assertEquals(1, SdkHost.received("/api/promo_click", "\"cta\":\"maybe\""));
        assertEquals(PromoStatus.MAYBE, SdkPrefs.getInstance().getPromoStatus(101L));

        // The view is hidden but still clickable. This button opens the backend's store/rate URL
        // and moves the status from MAYBE to OK.
        text(view, "Rate it now").performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(backend.url() + "store/rate", opened.getDataString());
        assertEquals(PromoStatus.OK, SdkPrefs.getInstance().getPromoStatus(101L));

        // Closing then records MAYBE, replacing the OK set just before.
        closeButton(view).performClick();
        assertNotNull(backend.await("api/promo_click", "\"cta\":\"CLOSE\"", 5000));
        assertEquals(PromoStatus.MAYBE, SdkPrefs.getInstance().getPromoStatus(101L));

        start(102);
        shown = show();
        // Only the key-down event is sent, and it is enough for the back key to hide the promotion
        // and report a CLOSE click.
        app.get().getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown.isHidden());
        assertNotNull(backend.await("api/promo_click", "\"cta\":\"CLOSE\"", 5000));
        assertEquals(PromoStatus.MAYBE, SdkPrefs.getInstance().getPromoStatus(102L));
    }

    @Test
    public void anAnsweredPromotionIsNotOfferedAgainUntilADeferralIsDue() throws Exception {
        // Trace: OK on 102 leaves only 107 offered. "No, thanks" on 107 leaves only 101 of the
        // three. "Maybe later" on 101 leaves none until its `showAfter` is moved into the past.
        start(102);
        text(show().getView(), "OK").performClick();
        assertEquals(List.of(107L), start(102, 107));
        text(show().getView(), "No, thanks").performClick();
        assertEquals(List.of(101L), start(101, 102, 107));
        text(show().getView(), "Maybe later").performClick();
        assertEquals(List.of(), start(101, 102, 107));
        // a day passes: the deferral is due
        Field f = SdkPrefs.class.getDeclaredField("promos");
        f.setAccessible(true);
        HashMap promos = (HashMap) f.get(null);
        ((PromoRecord) promos.get(101L)).setShowAfter(System.currentTimeMillis() - 1);
        SdkPrefs.getInstance().saveObject(promos, "ABBI_SDK_PROMOS");
        assertEquals(List.of(101L), start(101, 102, 107));
    }

    @Test
    public void aFalseFilterShowsNothingAndTheFunctionsResolve() throws Exception {
        backend = SdkHost.start(102);
        // The filter is added to the served JSON before `launch`, so the app receives it with the
        // promotion.
        SdkHost.promotion(102).put("filter", "APP(level) > 9 && VIEW(" + TunerActivity.class.getName() + ")");
        launch();
        // A level of 7 makes `APP(level) > 9` false, which the log reports as "res : false".
        abbi.io.abbiadsdk.ABBI.setVariable("level", 7);
        SdkHost.touch(app.get());
        SdkHost.await("the filter", () -> SdkHost.logged("res : false"));
        // Idling first ensures that any pending show would already have run before the null check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(promotion());

        JSONObject user = PromoManager.getInstance().getContext().getJSONObject("user");
        String view = TunerActivity.class.getName();
        // Each function call is replaced by a literal. `APP(level)` becomes 7 and
        // `ABBI(sessions_cnt)` becomes the context's `SESSION_CNT`. The session duration becomes a
        // decimal, `user_pdr` and `place` become quoted words, and VIEW or VISITED_VIEW become
        // true for the current activity and false for any other name.
        String resolved = ExpressionParser.resolveExpression("APP(level) > 5 && ABBI(sessions_cnt) >= 0 && ABBI(session_duration) > 0"
                + " && ABBI(user_pdr) != '' && ABBI(place) != '' && VIEW(" + view + ") && VISITED_VIEW(" + view + ") && !VIEW(Other)", user);
        assertTrue(resolved, resolved.matches("7 > 5 && " + user.getString("SESSION_CNT") + " >= 0 && [0-9.]+ > 0"
                + " && '\\w+' != '' && '\\w+' != '' && true && true && !false"));
        boolean[] result = new boolean[1];
        // The result comes back through a callback, which writes into a one-element array. It is
        // read on the next line, so the test relies on the callback having run by then.
        PromotionEvaluator.getInstance().evaluateExpression(resolved, r -> result[0] = r);
        assertTrue(result[0]);
        // user data without a session count: the expression still resolves, and is false
        PromotionEvaluator.getInstance().evaluateExpression(ExpressionParser.resolveExpression("ABBI(sessions_cnt) >= 0", new JSONObject()), r -> result[0] = r);
        assertFalse(result[0]);
    }

    @Test
    public void thePickerWeighsPriorityAndViewPathStatisticsAndShowsOneAtATime() throws Exception {
        // The stand-in offers them once the app runs: 101 (priority 2, click rate 0.35 on this view, x3)
        // takes 6 slots of 8, 102 (priority 2) 2.
        start(-1);
        // The run started with -1; promotions 101 and 102 are served only from here on. The pause,
        // stop, restart and resume below begin a new session that fetches them.
        backend.setServed(101, 102);
        app.pause().stop();
        app.restart().resume();
        SdkHost.await("promotions loaded", () -> PromotionManager.getInstance().getNextPromotion() != null);
        int first = 0;
        // 8000 draws at 6 of 8 slots should give about 6000 hits; the bounds accept 5761 to 6239,
        // about ±4%.
        for (int i = 0; i < 8000; i++) {
            if (PromotionManager.getInstance().getNextPromotion().getId() == 101) first++;
        }
        assertTrue("101 drawn " + first, first > 5760 && first < 6240);

        MessageFragment shown = show();
        // Loading 102 directly while 101 shows must not add a second fragment. After 101 is closed
        // and hidden, the same load adds one, making two.
        PromotionLoader.loadPromotion(SdkHost.promotion(102).getJSONObject("content").put("promotion_id", 102), PromotionMode.DEFAULT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, promotionsShown());
        closeButton(shown.getView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PromotionLoader.loadPromotion(SdkHost.promotion(102).getJSONObject("content").put("promotion_id", 102), PromotionMode.DEFAULT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, promotionsShown());

        // the next session loads the same batch again and starts anew
        ShadowLog.clear();
        app.pause().stop();
        app.restart().resume();
        // The log was cleared just before, so only the new session's mode line ends this wait.
        SdkHost.await("promotions loaded again", () -> SdkHost.logged("DEFAULT  MODE"));
    }

    @Test
    public void aViewPathStatisticUnderItsMedianDurationTargetsItsPromotionAboutOnceInTen() throws Exception {
        backend = SdkHost.start(101);
        // A median of 3600 on this activity's statistics entry puts the session under it, which
        // should make draws return 101 about once in ten.
        SdkHost.promotion(101).getJSONObject("stats").getJSONObject(TunerActivity.class.getName()).put("median", 3600);
        launch();
        int drawn = 0;
        for (int i = 0; i < 1000; i++) {
            // A null draw means no promotion was picked. Of 1000 draws about 100 are expected, and
            // 51 to 159 are accepted.
            if (PromotionManager.getInstance().getNextPromotion() != null) drawn++;
        }
        assertTrue("101 drawn " + drawn, drawn > 50 && drawn < 160);
    }

    @Test
    public void anEmptyMedianSessionDurationOrNoCapsKeepPromotionsOn() throws Exception {
        backend = SdkHost.start(102);
        // An empty `sd_median` in the served data must not stop 102 from being offered.
        backend.data().put("sd_median", "");
        assertEquals(List.of(102L), launch());
        // an app definition without caps gets the default caps
        SyncManager.getInstance().onResultWithHeaders(new JSONObject().put("enabled", true).put("__ctx__", new JSONObject()), new HashMap<>());
        assertTrue(SamplingManager.getInstance().isImpressionAllowed());
    }

    @Test
    public void aPreviewWithoutATypeShowsAsAPopup() throws Exception {
        backend = SdkHost.start(-1);
        // The content is Base64-encoded without line breaks, placed under "content", and that
        // object is encoded again as the backend's preview state.
        String content = Base64.encodeToString(SdkHost.promotion(102).getJSONObject("content").toString().getBytes(), Base64.NO_WRAP);
        backend.setState("preview", Base64.encodeToString(new JSONObject().put("content", content).toString().getBytes(), Base64.NO_WRAP));
        // No `launch` wait is used here: the preview is expected to show by itself once the
        // activity is set up.
        app = Robolectric.buildActivity(TunerActivity.class).setup();
        SdkHost.await("the preview", () -> promotion() != null && promotion().getView() != null);
        // `text` throws when "OK" is missing, so the lookup itself is the assertion.
        text(promotion().getView(), "OK");
    }
}

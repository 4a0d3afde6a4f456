/*
 * Checks that the content of a served promotion becomes a promotion view with the expected layout,
 * fallbacks and web content. Each test starts the SDK host with -1 and builds TunerActivity, then
 * waits for the " MODE =" log line. `content` takes a private copy of a promotion's content and
 * tags it with its id. `show` loads that copy in PREVIEW mode and waits until a new
 * MessageFragment with a view fills `android.R.id.content`. The host is stopped after every test.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import backend.BackendStub;

import com.quavefen.tuner.TunerActivity;
import com.quavefen.tunerlib.fragment.Screen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Promotion views built as the SDK shows a promotion (its loader, MessageFragment, ViewFactory),
 * from the backend stand-in's promotions, over the running app.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionViewsTest {

    private BackendStub backend;
    private ActivityController<TunerActivity> app;

    @Before
    public void setUp() throws Exception {
        backend = SdkHost.start(-1);
        // The wait below reads logged output through `SdkHost.logged`, so logging is switched on
        // before the activity starts.
        SdkLog.enabled = true;
        app = Robolectric.buildActivity(TunerActivity.class).setup();
        SdkHost.await("PromotionManager.start", () -> SdkHost.logged(" MODE ="));
    }

    @After
    public void tearDown() throws Exception {
        SdkHost.stop();
    }

    /** A copy of a served promotion's content. */
    private JSONObject content(long id) throws Exception {
        // Parsing the serialized JSON builds a separate object. Adding `promotion_id` here, or
        // editing widgets and style later, therefore never changes what `SdkHost.promotion`
        // returns on the next call.
        return new JSONObject(SdkHost.promotion(id).getJSONObject("content").toString()).put("promotion_id", id);
    }

    /** Shows the content as a preview; returns the MessageFragment's container. */
    private ViewGroup show(JSONObject content) throws Exception {
        // The fragment already in the container is remembered so the wait ends only on a different
        // one. Otherwise a second `show` in the same test would return at once with the previous
        // promotion.
        Fragment before = app.get().getFragmentManager().findFragmentById(android.R.id.content);
        PromotionLoader.loadPromotion(content, PromotionMode.PREVIEW);
        SdkHost.await("the promotion", () -> {
            Fragment f = app.get().getFragmentManager().findFragmentById(android.R.id.content);
            return f != before && f instanceof MessageFragment && f.getView() != null;
        });
        // Callers take child 0 of this container as the promotion view itself.
        return (ViewGroup) app.get().getFragmentManager().findFragmentById(android.R.id.content).getView();
    }

    /**
     * Any ImageView with a tag under `CtaManager.eventCodeKey` counts here; the tag's cta is not
     * checked.
     */
    private static boolean hasCloseButton(ViewGroup promotion) {
        for (ImageView i : Screen.views(promotion, ImageView.class)) {
            if (i.getTag(CtaManager.eventCodeKey) != null) return true;
        }
        return false;
    }

    @Test
    public void promotionViewsAreLaidOutFromTheirStyles() throws Exception {
        // The alert's text ends at 70% of its height, above the buttons.
        BasePromotionView alert = (BasePromotionView) show(content(102)).getChildAt(0);
        for (TextView t : Screen.views(alert, TextView.class)) {
            if (t.getText().toString().startsWith("New: all-strings")) {
                int h = alert.getH();
                // Example: with h = 1000 the text must end at 700, so `bottomMargin` is about 300.
                // The delta of 1 absorbs integer rounding.
                assertEquals(h * 7 / 10, h - ((RelativeLayout.LayoutParams) t.getLayoutParams()).bottomMargin, 1);
            }
        }

        // A widget placed by its right and bottom offsets ends that far inside the promotion.
        JSONObject builder = content(107);
        // The new widget is read back below as child 5 of the promotion view.
        builder.getJSONObject("widgets").put("5", new JSONObject().put("type", "rect").put("cta", "abbi://maybe").put("cta_id", 3)
                .put("style", new JSONObject().put("width", "40px").put("height", "40px").put("right", "20px").put("bottom", "20px")));
        ViewGroup custom = (ViewGroup) show(builder).getChildAt(0);
        RelativeLayout.LayoutParams area = (RelativeLayout.LayoutParams) custom.getLayoutParams();
        RelativeLayout.LayoutParams rect = (RelativeLayout.LayoutParams) custom.getChildAt(5).getLayoutParams();
        // The "20px" offsets are compared with 20 passed through `dpToPx`. Example: at a density
        // where that gives 20 and the area is 300 wide, the rect's right edge must be at 280.
        int inset = ViewGenerator.dpToPx(app.get(), 20);
        assertEquals(area.width - inset, rect.leftMargin + rect.width);
        assertEquals(area.height - inset, rect.topMargin + rect.height);

        // A builder promotion with no widgets is still shown, with its close button.
        builder.remove("widgets");
        // This copy still carries the edits made above, minus all widgets.
        View empty = show(builder).getChildAt(0);
        assertTrue(String.valueOf(empty), empty instanceof CustomPromotionView);
        assertTrue(hasCloseButton((ViewGroup) empty));

        // The content's own showBackCover holds when its style names none.
        JSONObject noCover = content(102).put("showBackCover", "false");
        noCover.getJSONObject("style").remove("showBackCover");
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) show(noCover).getBackground()).getColor());
    }

    @Test
    public void offlineImagesAndAdHtmlWithHashesStillShow() throws Exception {
        // Offline: the like icons and the close button find no image, and the promotion still shows.
        System.setProperty("abbi.server", "http://127.0.0.1:1/");
        // Port 1 on localhost refuses connections, so every image download fails. The property is
        // restored right after `show` so that later loads reach the backend again.
        View like = show(content(104)).getChildAt(0);
        System.setProperty("abbi.server", backend.url());
        assertTrue(String.valueOf(like), like instanceof LikePromotionView);
        assertTrue(hasCloseButton((ViewGroup) like));

        // The ad HTML ("background:#1565C0") is shown whole, not cut at its '#'.
        ViewGroup web = (ViewGroup) show(content(105)).getChildAt(0);
        // The WebView is added after the view is shown, so the test waits for it.
        SdkHost.await("the ad HTML", () -> !Screen.views(web, WebView.class).isEmpty());
        ShadowWebView shown = shadowOf(Screen.views(web, WebView.class).get(0));
        // loadData's data is a data: URL's body, cut at '#' and %-decoded
        String html = shown.getLastLoadDataWithBaseURL() != null ? shown.getLastLoadDataWithBaseURL().data
                : Uri.decode(shown.getLastLoadData().data.split("#")[0]);
        // Passes only if the shop text survives in the data that the WebView was given.
        assertTrue(html, html.contains("String Shop"));
    }
}

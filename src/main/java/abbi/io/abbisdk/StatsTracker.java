/*
 * Every report follows one path: buildParams gathers the identifiers, the method adds its own
 * fields, and post sends them to the HttpManager base URL plus a path, with one callback object
 * per report type. Any exception while building is logged and swallowed. The promotions and
 * app_definition fetches use GET on the rt API URL instead. The instance also tracks the current
 * activity and its tab, list item and web URL, all changed under the instance lock; each real
 * change sends a view_transition, and reset clears everything.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.webkit.WebView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Statistics hub: sends the session, event, promotion and error reports to the backend and keeps
 * the views visited in this session.
 */
public class StatsTracker {

    private static volatile StatsTracker instance = null;

    /**
     * Created once with the singleton, and public, so ProfileManager and others reuse the same
     * HttpManager and its URLs.
     */
    public HttpManager api;

    /**
     * Activity class names in the order they were first seen in a row; reset with the session.
     */
    private List<String> viewPath = new ArrayList<>();
    /**
     * Class name of the activity refreshView recorded last; null before the first one and again
     * after reset.
     */
    private String currentView = null;
    /**
     * tabIndex and listItem use -1 for none, and webUrl uses null; refreshView resets all three
     * whenever the view changes.
     */
    private int tabIndex = -1;
    private int listItem = -1;
    private String webUrl = null;

    public static synchronized StatsTracker getInstance() {
        if (instance == null) {
            instance = new StatsTracker();
        }
        return instance;
    }

    private StatsTracker() {
        api = new HttpManager();
    }

    /**
     * Null until the first resume and again after the session stops.
     */
    public Activity getCurrentActivity() {
        return SessionManager.getInstance().getCurrentActivity();
    }

    public UserData getDeviceInfo() {
        return UserData.getInstance();
    }

    /**
     * The identifiers every request carries.
     */
    private JSONObject buildParams() throws JSONException {
        UserData user = getDeviceInfo();
        JSONObject params = new JSONObject();
        params.put("app_key", SessionManager.getAppKey());
        params.put("app_secret", SessionManager.getAppSecret());
        params.put("uid", user.getUid());
        params.put("session_id", user.getSessionId());
        // Sent as a string, while ts goes as a number of milliseconds.
        params.put("session_duration", String.valueOf(user.getSessionDurationSeconds()));
        params.put("sdk_ver", SdkVersion.version);
        params.put("ts", System.currentTimeMillis());
        return params;
    }

    private void post(String path, JSONObject params, HttpResponseListener callback) {
        // The path is appended to the base URL exactly as given; no slash is added.
        api.post(params, api.getBaseUrl() + path, callback);
    }

    /**
     * force starts a new session id first.
     */
    public void sendSessionStart(boolean force) {
        try {
            UserData user = getDeviceInfo();
            // The id is refreshed before buildParams, so both the common params and the explicit
            // session_id below carry the new one.
            user.refreshSessionId(ABBI.getApp(), force);
            JSONObject params = buildParams();
            params.put("session_id", user.getSessionId());
            params.put("is_new_user", user.getIsNewUser());
            params.put("user_age", String.valueOf(user.getUserAgeMillis()));
            params.put("appn", user.getAppName());
            params.put("timezone", user.getTimezone());
            params.put("network", user.getNetwork());
            params.put("ssid", user.getSsid());
            post("session_start", params, new SessionStartCallback(this));
        } catch (Exception e) {
            SdkLog.logWithLevel("==ERR sendSessionStart " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
    }

    /**
     * internal tells the SDK's own events from those other parts report; data may be null.
     */
    public void sendStatsEvent(String category, String name, boolean internal, JSONObject data) {
        try {
            JSONObject params = buildParams();
            params.put("category", category);
            params.put("name", name);
            params.put("internal", internal);
            params.put("view", currentView);
            // In org.json, put with a null value removes the key, so a null data or an unknown
            // current view leaves that field out.
            params.put("data", data);
            post("stats_event", params, new SendStatsCallback(this));
        } catch (Exception e) {
            SdkLog.logWithLevel("==ERR sendStatsEvent " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
    }

    public void sendPromoClick(Long promotionId, Long ctaId, String ctaKey) {
        try {
            JSONObject params = buildParams();
            params.put("promotion_id", promotionId);
            params.put("cta_id", ctaId);
            params.put("cta", ctaKey);
            params.put("view", currentView);
            post("promo_click", params, new SendClickCallback(this, ctaKey));
        } catch (Exception e) {
            SdkLog.logWithLevel("==ERR sendPromoClick " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
    }

    public void sendPromoImpression(Long promotionId) {
        try {
            JSONObject params = buildParams();
            params.put("promotion_id", promotionId);
            params.put("view", currentView);
            post("promo_imp", params, new SendImpCallback(this, promotionId));
        } catch (Exception e) {
            SdkLog.logWithLevel("==ERR sendPromoImpression " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
    }

    /**
     * GETs the promotions list; listener receives it.
     */
    public void sendPromotions(HttpResponseListener listener) {
        try {
            // A GET instead of a post, against the rt API URL; the wrapper callback holds the
            // caller's listener.
            api.get(buildParams(), api.getRtApiUrl() + "promotions", new PromotionsCallback(this, listener));
        } catch (Exception e) {
            SdkLog.logWithLevel("==ERR sendPromotions " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
    }

    /**
     * GETs the app definition; listener receives it with the response headers.
     */
    public void getIsSdkEnabled(HttpResponseListener listener) {
        try {
            api.get(buildParams(), api.getRtApiUrl() + "app_definition", new IsSdkEnabledCallback(this, listener));
        } catch (Exception e) {
            SdkLog.logWithLevel("==ERR getIsSdkEnabled " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
    }

    public void sendErrorLog(Thread thread, Throwable throwable) {
        try {
            JSONObject params = buildParams();
            params.put("thread", thread.getName());
            params.put("error", throwable.getClass().getName());
            // getMessage may be null, and then the message key is left out; the full stack trace
            // goes as one string.
            params.put("message", throwable.getMessage());
            StringWriter stack = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stack));
            params.put("stack", stack.toString());
            params.put("view", currentView);
            post("error_log", params, new ErrorLogCallback(this));
        } catch (Exception e) {
            SdkLog.logWithLevel("==ERR sendErrorLog " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
    }

    /**
     * The label typed in capture mode names the current view.
     */
    public void sendCaptureView(String label) {
        try {
            JSONObject params = buildParams();
            params.put("label", label);
            params.put("view", currentView);
            post("capture_view", params, new CaptureCallback(this));
        } catch (Exception e) {
            SdkLog.logWithLevel("==ERR sendCaptureView " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
    }

    private void sendViewTransition(String from, boolean userAction) {
        try {
            JSONObject params = buildParams();
            params.put("from", from);
            // from is null on the first view of a session, so that key is left out; tab and
            // list_item go as -1 when unset.
            params.put("to", currentView);
            params.put("user_action", userAction);
            params.put("tab", tabIndex);
            params.put("list_item", listItem);
            params.put("web_url", webUrl);
            post("view_transition", params, new SendViewTransitionCallback(this));
        } catch (Exception e) {
            SdkLog.logWithLevel("==ERR sendViewTransition " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
    }

    /**
     * Records the current activity as the current view. A new view joins the path and its
     * transition is sent; userAction marks calls from keys and panels rather than a resume.
     */
    public synchronized void refreshView(boolean userAction) {
        // With no current activity nothing is recorded, not even markViewed.
        Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }
        String view = activity.getClass().getName();
        // Only a different class name counts as a change. Resuming A, A, B, A adds A, B, A to the
        // path and sends three transitions.
        if (!view.equals(currentView)) {
            String from = currentView;
            currentView = view;
            // Sub-view state belongs to the previous screen, so it is cleared before the
            // transition is sent.
            tabIndex = -1;
            listItem = -1;
            webUrl = null;
            viewPath.add(view);
            sendViewTransition(from, userAction);
        }
        // Runs on every call that has an activity, even when the view is unchanged.
        SamplingManager.getInstance().markViewed();
    }

    public synchronized List<String> getViewPath() {
        // A copy, so callers can't change the path and don't see later additions.
        return new ArrayList<>(viewPath);
    }

    public boolean isCurrentView(String name) {
        return name != null && name.equals(currentView);
    }

    public synchronized boolean isRepeatedView(String name) {
        // True for any visit in this session, the current one included.
        return viewPath.contains(name);
    }

    /**
     * A tab, list item or page change inside the current view is sent as a transition to the same
     * view.
     */
    public synchronized void onTabSelected(int index) {
        // Ignored before any view is known or when the same tab is picked again. The index is
        // stored first so the transition carries it, with from and to both set to the current
        // view.
        if (currentView != null && index != tabIndex) {
            tabIndex = index;
            sendViewTransition(currentView, true);
        }
    }

    public synchronized void onListItemSelected(int position) {
        // Same rule as for tabs: a new position is stored, then sent as a transition to the same
        // view.
        if (currentView != null && position != listItem) {
            listItem = position;
            sendViewTransition(currentView, true);
        }
    }

    public void onWebViewUpdate(WebView webView, boolean userAction) {
        String url = webView.getUrl();
        // Calls through only for a non-null URL that differs from the one last recorded.
        if (url != null && !url.equals(webUrl)) {
            onWebViewUrlChanged(webView);
        }
    }

    public synchronized void onWebViewUrlChanged(WebView webView) {
        // Without a current view the URL isn't stored, so a later update with the same URL calls
        // through again.
        if (currentView != null) {
            webUrl = webView.getUrl();
            sendViewTransition(currentView, true);
        }
    }

    /**
     * Clears the per-session view state when the session stops.
     */
    public synchronized void reset() {
        // After this, the next refreshView counts as a first view: it starts an empty path and its
        // transition has no from.
        viewPath.clear();
        currentView = null;
        tabIndex = -1;
        listItem = -1;
        webUrl = null;
    }
}

/*
 * Wraps a window's Window.Callback to observe input, passing each callback to the wrapped one and
 * returning its result unchanged. At construction it walks the view tree under rootView breadth
 * first, keeping the last ViewPager, ListView and WebView it meets. Each touch then reports the
 * current tab, the list selection and the web view state to StatsTracker, and feeds interaction
 * marks to SamplingManager. Back key events and panel preparation refresh the tracked view once
 * the session is initialized. The down point and the moved flag persist across the events of one
 * gesture, so the instance must see the whole event stream of its window.
 */
package abbi.io.abbisdk;

import android.annotation.TargetApi;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class TouchTrackingCallback implements Window.Callback {

    /**
     * Each override delegates here, so the window behaves as it would without this wrapper apart
     * from the added tracking.
     */
    Window.Callback wrapped;
    private boolean windowFocused = false;
    private boolean moved = false;
    /**
     * Raw screen coordinates of the last ACTION_DOWN, the origin for measuring drag distance.
     */
    private float downX, downY;
    /**
     * Scaled platform distance in pixels a finger must travel for the gesture to count as a drag
     * rather than a tap.
     */
    private int touchSlop;
    private View rootView;
    private WebView webView;
    private ListView listView;
    private ViewPager viewPager;
    private boolean keyDown;
    private ViewConfiguration viewConfiguration;

    public TouchTrackingCallback(Window.Callback wrapped, View rootView) {
        this.wrapped = wrapped;
        this.rootView = rootView;
        viewConfiguration = ViewConfiguration.get(ABBI.getContext());
        touchSlop = viewConfiguration.getScaledTouchSlop();
        scanForScrollables();
    }

    /**
     * Breadth-first walk using the list as a queue; when several views of one kind exist, the last
     * one visited wins. A WebView found with a URL while the session is ready is reported to
     * StatsTracker during the scan.
     */
    private void scanForScrollables() {

        List<View> views = new ArrayList<>();
        views.add(rootView);
        do {
            View v = views.remove(0);

            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    views.add(vg.getChildAt(i));
                }
            }

            if (v instanceof ViewPager) {
                viewPager = (ViewPager) v;
            }

            if (v instanceof ListView) {
                listView = (ListView) v;
            }

            if (v instanceof WebView) {
                webView = (WebView) v;

                if (webView != null) {

                    if (SessionManager.getInstance().isReady() && webView.getUrl() != null) {
                        StatsTracker.getInstance().onWebViewUrlChanged(webView);
                    }
                }
            }

        }
        while (!views.isEmpty());
    }

    /**
     * Tracks one gesture through DOWN, MOVE and UP; other actions are ignored. Exceptions are
     * logged here, so the caller still delegates the event.
     */
    private void handleTouch(MotionEvent event) {

        try {

            final int action = MotionEventCompat.getActionMasked(event);
            SdkLog.logWithLevel("handleTouch [" + action + "]", getClass().getName(), LogLevel.VERBOSE);

            switch (action) {
                case MotionEvent.ACTION_MOVE:

                    if (moved) {
                        // Once a drag is detected, every further MOVE refreshes the last
                        // interaction instead of measuring distance again.
                        SamplingManager.getInstance().updateLastInteraction(2L);
                        break;
                    }

                    float dx = horizontalDistance(event);
                    float dy = verticalDistance(event);

                    // Either axis alone can trigger: with touchSlop 16, a move 10 px across and 20
                    // px down sets moved because 20 > 16.
                    if (dx > touchSlop || dy > touchSlop) {
                        moved = true;
                    }

                    break;
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();

                    // Every DOWN counts as an interaction, so a tap is marked twice, here and on
                    // UP.
                    SamplingManager.getInstance().markInteraction();
                    break;

                case MotionEvent.ACTION_UP:

                    // A tap, with no move past the slop, is marked again on release.
                    if (!moved) {
                        SamplingManager.getInstance().markInteraction();
                        break;
                    }

                    // Cleared only after a drag, so the next gesture starts as a tap.
                    moved = false;
                    break;
            }
        } catch (Exception e) {
            SdkLog.logWithLevel("===ERR handleTouch" + e.getLocalizedMessage(), getClass().getName(), LogLevel.INFO);
        }
    }

    /**
     * Compares raw screen coordinates with the view's on-screen rectangle, edges inclusive. For
     * example, a view at (0, 100) sized 200×50 contains y from 100 through 150.
     */
    private boolean isPointInView(View v, float x, float y) {

        int[] screenCoords = new int[2];
        v.getLocationOnScreen(screenCoords);

        int leftBoundary = screenCoords[0];
        int topBoundary = screenCoords[1];
        int rightBoundary = leftBoundary + v.getWidth();
        int bottomBoundary = topBoundary + v.getHeight();

        return !(x < leftBoundary || x > rightBoundary || y < topBoundary || y > bottomBoundary);
    }

    /**
     * Absolute value, so direction doesn't matter.
     */
    private float horizontalDistance(MotionEvent event) {
        return Math.abs(event.getRawX() - downX);
    }

    /**
     * Same walk as scanForScrollables, but it only refreshes listView and webView, with no
     * ViewPager lookup and no URL report.
     */
    private void scanForListAndWeb() {
        List<View> views = new ArrayList<>();
        views.add(rootView);
        do {
            View v = views.remove(0);

            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    views.add(vg.getChildAt(i));
                }
            }

            if (v instanceof ListView) {
                listView = (ListView) v;
            }

            if (v instanceof WebView) {
                webView = (WebView) v;
            }

        } while (!views.isEmpty());
    }

    private float verticalDistance(MotionEvent event) {
        return Math.abs(event.getRawY() - downY);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {

        return wrapped.dispatchGenericMotionEvent(event);
    }

    /**
     * The BACK key arrives here for both its DOWN and UP events, so one press refreshes the view
     * twice.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (SessionManager.getInstance().isInitialized() && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            StatsTracker.getInstance().refreshView(true);
        }

        keyDown = true;

        return wrapped.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return wrapped.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return wrapped.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * The tab and web view reports run for every touch action, including each MOVE.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        if (viewPager != null) {
            StatsTracker.getInstance().onTabSelected(viewPager.getCurrentItem());
        }

        // List selection is reported for touches inside the list except MOVE, so both DOWN and UP
        // report it.
        if (listView != null && isPointInView(listView, event.getRawX(), event.getRawY()) && event.getAction() != MotionEvent.ACTION_MOVE) {
            StatsTracker.getInstance().onListItemSelected(listView.getSelectedItemPosition());
        }

        if (webView != null && SessionManager.getInstance().isReady()) {
            StatsTracker.getInstance().onWebViewUpdate(webView, true);
        }

        // Runs after the reports and before delegation.
        handleTouch(event);

        return wrapped.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {

        return wrapped.dispatchTrackballEvent(event);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        wrapped.onActionModeFinished(mode);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        wrapped.onActionModeStarted(mode);
    }

    @Override
    public void onAttachedToWindow() {

        wrapped.onAttachedToWindow();
    }

    @Override
    public void onContentChanged() {
        wrapped.onContentChanged();
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return wrapped.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public View onCreatePanelView(int featureId) {
        return wrapped.onCreatePanelView(featureId);
    }

    @Override
    public void onDetachedFromWindow() {
        wrapped.onDetachedFromWindow();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return wrapped.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return wrapped.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        wrapped.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View v, Menu menu) {

        // Rescans when either view is missing, which picks up list or web views added after
        // construction, then refreshes the tracked view.
        if (SessionManager.getInstance().isInitialized()) {
            if (webView == null || listView == null) {
                scanForListAndWeb();
            }
            StatsTracker.getInstance().refreshView(true);
        }

        keyDown = false;

        return wrapped.onPreparePanel(featureId, v, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return wrapped.onSearchRequested();
    }

    @Override
    @TargetApi(23)
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return wrapped.onSearchRequested(searchEvent);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        wrapped.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {
            windowFocused = hasFocus;
        }
        wrapped.onWindowFocusChanged(hasFocus);
    }

    @TargetApi(23)
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return wrapped.onWindowStartingActionMode(callback, type);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return wrapped.onWindowStartingActionMode(callback);
    }
}

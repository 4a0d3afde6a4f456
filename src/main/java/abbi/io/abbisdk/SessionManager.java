/*
 * Registers for activity lifecycle callbacks, counts resumed activities to tell foreground from
 * background, and starts or stops a tracking session on each transition. start must run first: it
 * saves the previous default exception handler, installs ExceptionForwarder, creates the step
 * detector and begins syncing. A resume with no activity in front and no current activity in the
 * stats tracker marks the app as foregrounded. A stop of the tracker's current activity at depth
 * zero marks it as backgrounded. setAppInBackground then picks startSession or stopSession, and
 * the window of each resumed activity is wrapped to track touches.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Tracks the activity lifecycle of the app, starts and stops
 * sessions and forwards uncaught exceptions to the SDK.
 */
public class SessionManager implements Application.ActivityLifecycleCallbacks {

    /**
     * Starts as true, so the app counts as backgrounded until the first foreground transition is
     * recorded.
     */
    private boolean appInBackground = true;
    /**
     * onActivityStopped sets it just before backgrounding. A later foreground call restarts the
     * session only while it is set, and then clears it.
     */
    private boolean resumePending = false;
    private boolean initialized = false;
    private static volatile SessionManager instance = null;
    private Activity currentActivity;
    /**
     * Set on the first transition and never cleared in this class, so from then on only the last
     * two branches of setAppInBackground apply.
     */
    private boolean sessionStarted = false;

    private StepDetector stepDetector = null;
    private EmptyHolder appStateHelper = null;
    private static String appSecret = null;
    private static String appKey = null;
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private SnapshotManager snapshotManager = null;
    private Application application;
    private SdkSettings settings = null;
    private AppDefinitionModel appDefinition;
    /**
     * SessionDataListener assigns it when the promotions response arrives; it is null until then.
     */
    PromotionManager promoController = null;
    private boolean ready = false;
    private TouchTrackingCallback windowCallback;

    /**
     * Resumed activities minus paused ones. It never goes below zero, and 0 means no activity is
     * in front.
     */
    private static int sessionDepth = 0;

    // Singleton
    public synchronized static SessionManager getInstance() {
        if (instance == null)
            instance = new SessionManager();

        return instance;
    }

    private SessionManager() {
    }

    /**
     * Stores the new state in the field and in SdkPrefs before branching. The first call starts a
     * session in either direction. After that, backgrounding stops the session, and foregrounding
     * restarts it only when resumePending is set.
     */
    private synchronized void setAppInBackground(Activity activity, boolean background) {
        SdkLog.logWithLevel(String.format("setAppInBackground : [%s|%s|%s|%s : %s]", sessionStarted, resumePending, appInBackground, background, (activity == null ? "Background Mode" : activity.getClass().getName())), this.getClass().getName(), LogLevel.INFO);
        appInBackground = background;
        SdkPrefs.getInstance().setAppInBackground(background);
        // Example: at launch the first resume is not started and foreground, so the session
        // starts. Leaving the app stops at depth 0 with pending set, so the session stops.
        // Returning is started, foreground and pending, so the session starts and pending clears.
        if (this.sessionStarted == false && background == true) {
            this.sessionStarted = true;
            StatsTracker.getInstance().sendStatsEvent("events", "app_entered_bg", true, null);
            this.startSession();
        } else if (this.sessionStarted == false && background == false) {
            this.sessionStarted = true;
            StatsTracker.getInstance().sendStatsEvent("events", "app_entered_fg", true, null);
            this.startSession();
        } else if (this.sessionStarted == true && background == true) {
            StatsTracker.getInstance().sendStatsEvent("events", "app_entered_bg", true, null);
            this.stopSession();
        } else if (this.sessionStarted == true && background == false && this.resumePending) {
            StatsTracker.getInstance().sendStatsEvent("events", "app_entered_fg", true, null);
            this.resumePending = false;
            this.startSession();
        }
    }

    public static String getAppSecret() {
        return appSecret;
    }

    public static String getAppKey() {
        return appKey;
    }

    private void initialize(String secret, String key, Application context) {

        SdkLog.logWithLevel("App Inspector Started", this.getClass().getName(), LogLevel.INFO);

        // Saved before the forwarder replaces it, so handleUncaughtException can pass errors on
        // and shutdown can restore it.
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionForwarder(this));
        // stepDetector is created only here. startSession and stopSession call it without a null
        // check, so they need start() to have run first.
        stepDetector = new StepDetector();
        StatsTracker.getInstance();
        // Lifecycle callbacks begin only from here, so activities resumed before start are not
        // counted in sessionDepth.
        context.registerActivityLifecycleCallbacks(this);
        // Stored statically and read back through getAppKey and getAppSecret.
        SessionManager.appKey = key;
        SessionManager.appSecret = secret;
        this.initialized = true;
        this.application = context;

        SyncManager.getInstance().startSync();
        SyncManager.getInstance().scheduleSync();
    }

    /**
     * Undoes startSession. It disables the snapshot manager and settings when present, stops
     * sampling, sync and the step detector, and clears currentActivity so getCurrentActivity
     * returns null while backgrounded.
     */
    private void stopSession() {
        SdkLog.logWithLevel("stopSession", this.getClass().getName(), LogLevel.INFO);

        if (snapshotManager != null) snapshotManager.setEnabled(false);
        if (settings != null) settings.setEnabled(false);
        SamplingManager.getInstance().stopSampling();
        SyncManager.getInstance().stopSync();
        stepDetector.stop();
        this.currentActivity = null;
        StatsTracker.getInstance().reset();
    }

    private void startSession() {
        SdkLog.logWithLevel("startSession", this.getClass().getName(), LogLevel.INFO);
        // The first start only creates the snapshot manager and leaves it disabled; each later
        // start enables it.
        if (snapshotManager != null) {
            snapshotManager.setEnabled(true);
        } else {
            snapshotManager = SnapshotManager.getInstance();
            snapshotManager.setEnabled(false);
        }
        UserData.getInstance().resetSessionStart();
        StatsTracker.getInstance().sendSessionStart(true);
        SamplingManager.getInstance().startSampling();
        stepDetector.start();
        ProfileManager.getInstance().syncProfileIfDue();
        SyncManager.getInstance().syncOnResume();
    }

    /**
     * Stores the definition, then requests promotions; SessionDataListener passes the response to
     * PromotionManager.
     */
    public void setAppDefinition(AppDefinitionModel appDefinition) {
        this.appDefinition = appDefinition;

        StatsTracker.getInstance().sendPromotions(new SessionDataListener(this));
    }

    /**
     * stopSession, startSession and shutdown need this to have run, as it creates stepDetector and
     * sets application.
     */
    public void start(String secret, String key, Application context) {
        this.initialize(secret, key, context);
    }

    /**
     * Callback for handling any uncaught errors which may occur while the app is running
     */
    public void handleUncaughtException(Thread thread, Throwable throwable) {
        SdkLog.logThrowable(throwable);
        SdkLog.logWithLevel("==ERR Failed to init handleUncaughtException " + throwable.getLocalizedMessage(), this.getClass().getName(), LogLevel.ERROR);
        try {
            if (sessionStarted && StatsTracker.getInstance() != null) {
                StatsTracker.getInstance().sendErrorLog(thread, throwable);
            }
            Thread.sleep(1000L);
        } catch (Exception anyError) {
        } finally {
            // Runs even when sending or sleeping throws, because the catch above drops those
            // errors.
            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(thread, throwable);
            } else {
                System.exit(1);
            }
        }
    }

    /**
     * The argument is not read; each call sets ready to true.
     */
    public void markReady(boolean initialized) {
        ready = true;
    }

    public AppDefinitionModel getAppDefinition() {
        return this.appDefinition;
    }

    /**
     * Counts the window roots held by the window manager's global instance, reached by reflection
     * through its mGlobal and mRoots fields. An array gives its length and an ArrayList its size,
     * so three roots give 3. Any failure, a null field or another type leaves the result at 1.
     */
    public int getViewRootCount() {
        int rootCount = 1;

        try {
            Object systemService = ABBI.getApp().getSystemService(Context.WINDOW_SERVICE);
            Field field = systemService.getClass().getDeclaredField("mGlobal");
            field.setAccessible(true);
            Object windowManageGlobal = field.get(systemService);
            Field listField = windowManageGlobal.getClass().getDeclaredField("mRoots");
            listField.setAccessible(true);
            Object listObj = listField.get(windowManageGlobal);
            if (listObj != null) {
                if (listObj instanceof Object[]) {
                    rootCount = ((Object[]) listObj).length;
                } else if (listObj instanceof ArrayList) {
                    rootCount = ((ArrayList) listObj).size();
                }
            }
        } catch (NoSuchFieldException e) {
            SdkLog.logWithLevel("===ERR NoSuchFieldException on getViewRootCount " + e.getLocalizedMessage(), SamplingManager.class.getName(), LogLevel.VERBOSE);
        } catch (IllegalAccessException e) {
            SdkLog.logWithLevel("===ERR IllegalAccessException on getViewRootCount " + e.getLocalizedMessage(), SamplingManager.class.getName(), LogLevel.VERBOSE);

        } catch (Exception e) {
            SdkLog.logWithLevel("===ERR Exception on getViewRootCount " + e.getLocalizedMessage(), SamplingManager.class.getName(), LogLevel.VERBOSE);
        }

        return rootCount;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isAppInBackground() {
        return appInBackground;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Needs start to have run, since application is set there. It stops the session, unregisters
     * the callbacks, restores the saved exception handler and clears initialized.
     */
    public void shutdown() {
        stopSession();
        application.unregisterActivityLifecycleCallbacks(this);
        Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
        this.initialized = false;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        SdkLog.logWithLevel("onActivityCreated : " + activity.getClass().getName(), this.getClass().getName(), LogLevel.INFO);

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        SdkLog.logWithLevel("onActivityDestroyed : " + activity.getClass().getName(), this.getClass().getName(), LogLevel.INFO);

    }

    @Override
    public void onActivityPaused(Activity activity) {
        SdkLog.logWithLevel("onActivityPaused : " + activity.getClass().getName(), this.getClass().getName(), LogLevel.INFO);
        // The guard keeps a pause without a matching resume from making the depth negative.
        if (this.sessionDepth > 0)
            this.sessionDepth--;
    }

    /**
     * Checks the depth before incrementing it, so a resume counts as a return to the foreground
     * only when no activity is in front and the stats tracker has no current activity. For
     * example, a resume at depth 0 declares foreground and leaves the depth at 1.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        SdkLog.logWithLevel("onActivityResumed : " + activity.getClass().getName() + " ,sessionDepth=" + sessionDepth + ", ABEventsMgr.getInstance().getCurrentActivity()= " + StatsTracker.getInstance().getCurrentActivity(), this.getClass().getName(), LogLevel.INFO);

        if (this.sessionDepth == 0 && StatsTracker.getInstance().getCurrentActivity() == null) {
            this.setAppInBackground(activity, false);
        }
        // Counted for every activity, including the ad activity excluded below.
        this.sessionDepth++;

        // The mobile ads activity is not made current, and its window is not wrapped.
        if (!"com.google.android.gms.ads.AdActivity".equals(activity.getClass().getName())) {
            this.currentActivity = activity;

            // Wraps the window's existing callback, so touch events still reach the original. A
            // wrapper left from an earlier resume is replaced, not wrapped again.
            Window.Callback callback = activity.getWindow().getCallback();
            windowCallback = new TouchTrackingCallback(callback instanceof TouchTrackingCallback ? ((TouchTrackingCallback) callback).wrapped : callback, activity.getWindow().getDecorView().getRootView());
            activity.getWindow().setCallback(windowCallback);
            SdkLog.logWithLevel("onActivityResumed : " + activity.getClass().getName(), this.getClass().getName(), LogLevel.INFO);
            CaptureModeController.getInstance().refreshCaptureOverlay();
            // The tracked view is refreshed only once a session has started.
            if (sessionStarted && StatsTracker.getInstance() != null) {
                StatsTracker.getInstance().refreshView(false);
            }

        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        SdkLog.logWithLevel("onActivitySaveInstanceState : " + activity.getClass().getName(), this.getClass().getName(), LogLevel.INFO);

    }

    @Override
    public void onActivityStarted(Activity activity) {
        SdkLog.logWithLevel("onActivityStarted : " + activity.getClass().getName(), this.getClass().getName(), LogLevel.INFO);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The app is backgrounded only when no activity is resumed and the stopped activity
        // matches the stats tracker's current one, compared by toString.
        if (this.sessionDepth == 0 && activity != null && StatsTracker.getInstance().getCurrentActivity() != null &&
                activity.toString().equals(StatsTracker.getInstance().getCurrentActivity().toString())) {
            // Set before the call, so the next foreground resume can restart the session.
            this.resumePending = true;
            this.setAppInBackground(activity, true);
        }

        SdkLog.logWithLevel("onActivityStopped : " + activity.getClass().getName(), this.getClass().getName(), LogLevel.INFO);
        // The detector stops on every activity stop, even while other activities remain.
        if (stepDetector != null)
            stepDetector.stop();
    }

}

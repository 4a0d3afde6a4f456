/*
 * Static entry point the host app calls first. start stores the Application, starts the
 * SessionManager and registers a receiver for the SDK's event broadcasts; after that, getApp and
 * getContext return that same Application. Each call to start registers one more receiver
 * instance. setVariable writes through getApp, so it needs start or setApp to have run first.
 * setFlag flips process-wide switches in SdkLog and HttpManager.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.intents.AbbiEventsIntentsReciver;
import abbi.io.abbisdk.providers.MultiprocessPerferencesProvider;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Core SDK facade: holds the app, starts the session manager and takes the app's variables and
 * flags.
 */
public class ABBI {

    /**
     * setFlag values: 1737 turns on SdkLog, 1738 switches HttpManager to QA mode.
     */
    public static final int FLAG_LOGGING = 1737;
    public static final int FLAG_QA_MODE = 1738;

    /**
     * Null until start or setApp runs; getApp and getContext both return it.
     */
    private static Application app = null;

    private static boolean promotionVisible = false;

    /**
     * The business token is the app key and the auth token its secret; both go into the
     * X-ABBI-KEY header of every request.
     */
    public static void start(String businessToken, String authToken, Application appContext) {
        // Stored before the session starts, so anything SessionManager.start reaches can already
        // use getApp.
        setApp(appContext);
        SessionManager.getInstance().start(authToken, businessToken, appContext);
        // The ad part reports its events as ABBI_EVENT broadcasts sent from the current activity.
        appContext.registerReceiver(new AbbiEventsIntentsReciver(), new IntentFilter("abbi.io.intents.ABBI_EVENT"));
    }

    /**
     * Stored as a string in the multiprocess preferences, where APP(key) in a filter reads it.
     */
    public static void setVariable(String key, Object object) {
        // String.valueOf turns a null object into the text "null" and a number into its decimal
        // form, so every variable is stored as text.
        MultiprocessPerferencesProvider.createPreferenceHelper(getApp()).edit().put(key, String.valueOf(object)).apply();
    }

    public static void setFlag(int flag) {
        // Any other value is ignored; both flags only switch a mode on, and nothing here switches
        // it off again.
        switch (flag) {
            case FLAG_LOGGING:
                SdkLog.enabled = true;
                break;
            case FLAG_QA_MODE:
                HttpManager.enableQaMode();
                break;
        }
    }

    public static Application getApp() {
        return app;
    }

    public static void setApp(Application application) {
        app = application;
    }

    public static Context getContext() {
        return app;
    }

    /**
     * The activity the session manager saw resumed last; null while the app is in the background.
     */
    public static Activity getActivity() {
        return StatsTracker.getInstance().getCurrentActivity();
    }

    public static void setPromotionVisible(boolean visible) {
        promotionVisible = visible;
    }
}

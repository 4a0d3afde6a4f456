/*
 * On each call, syncProfileIfDue posts the UserData profile with the app key to the profile path
 * of the base URL, unless today's date is already stored. It then always asks PlaceStore to
 * refresh. Only the success callback stores the date, so if a day's post fails, the next call
 * tries again.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends the user profile once a day and refreshes the user's place on every session start.
 */
public class ProfileManager implements HttpResponseListener {

    private static volatile ProfileManager instance = null;

    private final PlaceStore placeStore = new PlaceStore();

    public static synchronized ProfileManager getInstance() {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    private ProfileManager() {
    }

    private static String today() {
        // Day string in the device's default time zone, with Locale.US digits, so the daily limit
        // resets at local midnight.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private SharedPreferences prefs() {
        return ABBI.getApp().getSharedPreferences(SdkPrefs.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void syncProfileIfDue() {
        try {
            // A missing key reads as null, which never equals today, so the first call always
            // posts.
            if (!today().equals(prefs().getString("ABBI_PROFILE_SENT_DAY", null))) {
                JSONObject profile = UserData.getInstance().toJson();
                profile.put("app_key", SessionManager.getAppKey());
                HttpManager api = StatsTracker.getInstance().api;
                api.post(profile, api.getBaseUrl() + "profile", this);
            }
        } catch (Exception e) {
            SdkLog.logWithLevel("==ERR syncProfileIfDue " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
        }
        // Outside the try, so a failed preference read or post still refreshes the place.
        placeStore.refreshPlace(ABBI.getApp());
    }

    @Override
    public void onResult(JSONObject result) {
        SdkLog.logWithLevel("sendProfile FAILED", getClass().getName(), LogLevel.ERROR);
    }

    /**
     * Only a delivered profile counts for the day.
     */
    @Override
    public void onResultWithHeaders(JSONObject result, Map headers) {
        SdkLog.logWithLevel("sendProfile Success", getClass().getName(), LogLevel.INFO);
        prefs().edit().putString("ABBI_PROFILE_SENT_DAY", today()).apply();
    }
}

/*
 * A lazily created singleton that snapshots device, app and session details on first request;
 * toJson serializes them. ExpressionParser reads user_pdr and place through the quoted getters.
 * Most fields are read once in the constructor, so later changes show only through setters or
 * refreshSessionId. A SharedPreferences file named after the ANDROID_ID stores the first session
 * id and user creation time, which decide isNewUser across launches.
 */
package abbi.io.abbisdk;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class UserData {

    private static UserData sInstance;
    /**
     * Static and shared: resetSessionStart and a forced refreshSessionId both restart
     * getSessionDurationSeconds from zero.
     */
    private static long sessionStartTime;
    private String uid;
    private String deviceName;
    private String deviceModel;
    private String systemName = "Android";
    private String osId;
    private String appVersion;
    private String appName;
    private Boolean gotFb = false;
    private Boolean gotTwitter = false;
    private String orientation;
    private String userId;
    private String locale;
    private String sdkVersion = "-1";
    private String userClass = "-1";
    private String sessionId;
    private String isNewUser = "false";
    private String isPushEnabled = "false";
    private String deviceCodename;
    private String timezone = "-1";
    private long userCreationTs;
    private String network = "NA";
    private String ssid = "NA";
    private Account[] accounts;
    /**
     * volatile so a value written by setUserPdr on one thread is seen by getQuotedUserPdr on
     * another.
     */
    private volatile String userPdr = "NA";
    private String place = "NA";
    private String locationLat = "-1";
    private String locationLong = "-1";
    private double locationAccuracy;

    private UserData(Context context) {
        sessionStartTime = System.currentTimeMillis();
        uid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        SharedPreferences pref = context.getSharedPreferences("abbi.io.app." + uid, Context.MODE_PRIVATE);

        sessionId = UUID.randomUUID().toString();
        // True only when no first session id is stored yet: this session's id and start time are
        // recorded, and the user is marked new.
        if (!pref.contains("first_session_id") && !sessionId.equals(pref.getString("first_session_id", "blat"))) {
            isNewUser = "true";

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("first_session_id", sessionId);
            editor.putLong("user_createion_ts", sessionStartTime);
            editor.apply();
        }

        sdkVersion = "ABBI_SDK_VERSION_FROM_BUILD";
        // Without a stored value, the current session start is used. After the write above, apply
        // has already updated the in-memory preferences, so the stored value is read.
        userCreationTs = pref.getLong("user_createion_ts", sessionStartTime);
        deviceName = buildDeviceName();
        deviceModel = Build.MODEL;
        deviceCodename = Build.DEVICE;
        timezone = TimeZone.getDefault().getID();

        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            appVersion = "NO VERSION";
        }

        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        locale = Locale.getDefault().toString();
        // Any orientation other than portrait, including undefined, maps to "LSL".
        orientation = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? "PRT_REG" : "LSL";

        if (SdkUtils.hasPermission(context, Manifest.permission.ACCOUNT_MANAGER)) {
            AccountManager accountManager = AccountManager.get(context);
            accounts = accountManager.getAccounts();
        }

        updateNetworkState(context);
        isPushEnabled = computePushEnabled(context);

        SdkLog.logWithLevel(String.format("===== ABBI Start [%s] ===========", this.sdkVersion), getClass().getName(), LogLevel.INFO);
    }

    /**
     * Requires ABBI.getApp() to return an application on the first call, which builds the
     * instance.
     */
    public static UserData getInstance() {
        if (sInstance == null) {
            sInstance = new UserData(ABBI.getApp().getApplicationContext());
        }

        return sInstance;
    }

    private String computePushEnabled(Context context) {
        String pushEnabled = "unknown";
        // Stays "unknown" at JELLY_BEAN and earlier API levels.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            pushEnabled = NotificationPermissionChecker.isNotificationAllowed(context) ? "true" : "false";
        }
        return pushEnabled;
    }

    /**
     * The SSID is read only on Wi-Fi with both permissions granted; otherwise it stays "NA".
     */
    private void updateNetworkState(Context context) {
        if (SdkUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            updateNetworkType(context);

            if (network.equals("WIFI") && SdkUtils.hasPermission(context, "android.permission.ACCESS_WIFI_STATE")) {
                updateWifiSsid(context);
            }
        }
    }

    private void updateNetworkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null) {
                // Other active connection types leave network at its earlier value, initially
                // "NA".
                if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    network = "WIFI";
                } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    network = "3G";
                }
            } else {
                network = "NA";
            }
        } catch (Exception e) {
            SdkLog.logWithLevel("Failed to Update Network State", UserData.class.getName(), LogLevel.ERROR);
        }
    }

    private void updateWifiSsid(Context context) {
        try {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();

            ssid = info.getSSID();
            // From JELLY_BEAN_MR1 on, an SSID that decodes as UTF-8 is returned in double quotes,
            // so "\"Home\"" becomes Home.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

        } catch (Exception e) {
            SdkLog.logWithLevel("Failed to Update WIFI SSID", UserData.class.getName(), LogLevel.ERROR);
        }
    }

    /**
     * Returns "" for null or empty input; otherwise upper-cases only the first character.
     */
    private String capitalizeFirst(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }

        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private String buildDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;

        // Case-sensitive: manufacturer "acme" with model "X1" gives "Acme X1", while model "acme
        // X1" gives "Acme X1" without repeating the maker.
        if (model.startsWith(manufacturer)) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    /**
     * With force, a new session id and start time are created; without it, the current id is
     * returned. Either way the first-session check runs again, which restores the record if the
     * preferences were cleared.
     */
    public String refreshSessionId(Context context, boolean force) {
        SharedPreferences pref = context.getSharedPreferences("abbi.io.app." + uid, Context.MODE_PRIVATE);
        if (force) {
            sessionId = UUID.randomUUID().toString();
            sessionStartTime = System.currentTimeMillis();
        }

        if (!pref.contains("first_session_id") && !sessionId.equals(pref.getString("first_session_id", "blat"))) {
            isNewUser = "true";

            SharedPreferences.Editor editor = pref.edit();
            editor.putString("first_session_id", sessionId);
            editor.putLong("user_createion_ts", sessionStartTime);
            editor.apply();
        }

        return sessionId;
    }

    public void setLocationAccuracy(double acc) {
        this.locationAccuracy = acc;
    }

    public void setUserClass(String userClass) {
        this.userClass = userClass;
    }

    /**
     * Fractional seconds since session start; for example 90,500 ms gives 90.5.
     */
    public double getSessionDurationSeconds() {
        return (System.currentTimeMillis() - sessionStartTime) / 1000.0;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public void resetSessionStart() {
        sessionStartTime = System.currentTimeMillis();
    }

    public void setUserPdr(String userPdr) {
        this.userPdr = userPdr;
    }

    /**
     * Milliseconds since the stored user creation time, returned as a double.
     */
    public double getUserAgeMillis() {
        return System.currentTimeMillis() - userCreationTs;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    /**
     * Only session_duration is computed at call time; every other value comes from the snapshot or
     * a setter. Returns null if any put throws.
     */
    public JSONObject toJson() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("uid", this.uid);
            ret.put("device_name", deviceName);
            ret.put("device_model", deviceModel);
            ret.put("system_name", systemName);
            ret.put("osid", this.osId);
            ret.put("appvid", this.appVersion);
            ret.put("appn", this.appName);
            ret.put("got_fb", gotFb);
            ret.put("got_twtr", gotTwitter);
            ret.put("dorien", orientation);
            ret.put("locale", locale);
            ret.put("sdk_ver", sdkVersion);
            ret.put("user_cls", userClass);
            ret.put("session_id", sessionId);
            ret.put("is_new_user", isNewUser);
            ret.put("is_push_enabled", isPushEnabled);
            ret.put("user_createion_ts", "" + userCreationTs);
            ret.put("api_ver", SdkVersion.version);
            ret.put("session_duration", String.valueOf(getSessionDurationSeconds()));
            ret.put("network", network);
            ret.put("ssid", ssid);
            ret.put("timezone", timezone);
            ret.put("user_pdr", userPdr);
            ret.put("location_lat", locationLat);
            ret.put("location_long", locationLong);

        } catch (JSONException e) {
            SdkLog.logException(e);
            SdkLog.logWithLevel("Failed to init ABUserData.toJson " + e.getLocalizedMessage(), getClass().getName(), LogLevel.ERROR);
            ret = null;
        }
        return ret;
    }

    public String getQuotedUserPdr() {
        return "'" + userPdr + "'";
    }

    public double getLocationAccuracy() {
        return locationAccuracy;
    }

    public String getUid() {
        return uid;
    }

    public String getAppName() {
        return appName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getIsNewUser() {
        return isNewUser;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getNetwork() {
        return network;
    }

    public String getSsid() {
        return ssid;
    }

    public String getQuotedPlace() {
        return "'" + place + "'";
    }
}

/*
 * Singleton over the app's SharedPreferences. It stores Base64-encoded serialized objects, typed
 * values in any named preferences file, a background flag, and a map of promotion records keyed by
 * promotion id. The constructor opens the file named by PREFS_NAME and calls loadPromos, so
 * putPromo, isPromoDue and getPromoStatus see records saved in earlier runs. Each putPromo
 * rewrites the whole map under "ABBI_SDK_PROMOS". getPreference reads through
 * MultiprocessPerferencesProvider instead of the prefs field. Errors are logged and swallowed,
 * leaving values unchanged or returning null.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.providers.MultiprocessPerferencesProvider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

public class SdkPrefs {

    /**
     * Promotion id to PromoRecord; loadPromos replaces it wholesale when saved data exists.
     */
    private static HashMap promos;
    private static HashMap cache;
    private static Context context;
    private static SharedPreferences prefs;
    private static SdkPrefs instance;
    /**
     * Read by the constructor, so it picks the file only before the first getInstance call.
     */
    public static String PREFS_NAME = "io.abbi.abbisdk";

    /**
     * ABBI.getApp() must give a Context on the first call, since the constructor opens preferences
     * on it and fills the static fields.
     */
    public static synchronized SdkPrefs getInstance() {
        if (instance == null) {
            instance = new SdkPrefs(ABBI.getApp());
        }
        return instance;
    }

    private SdkPrefs(Context app) {
        context = app;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        promos = new HashMap();
        cache = new HashMap();
        loadPromos();
    }

    /**
     * Serializes obj, Base64-encodes the bytes and stores the text under prefsKey; apply writes to
     * disk without waiting. A non-Serializable obj throws NotSerializableException, an
     * IOException, so nothing is stored and only an error is logged.
     */
    public void saveObject(Object obj, String prefsKey) {

        SharedPreferences.Editor prefsEditor = prefs.edit();

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream objOut;
        try {
            objOut = new ObjectOutputStream(byteOut);
            objOut.writeObject(obj);
            byte[] buf = byteOut.toByteArray();
            objOut.close();
            byteOut.close();
            // Get the Base64 string using Android's Base64 class:
            ByteArrayOutputStream base64Out = new ByteArrayOutputStream();
            // loadPromos decodes with the same Base64.DEFAULT flag, so both must change
            // together.
            Base64OutputStream out64 = new Base64OutputStream(base64Out, Base64.DEFAULT);
            out64.write(buf);
            // Closing writes the last Base64 block and padding, so it must happen before base64Out
            // is read.
            out64.close();
            base64Out.close();
            // Base64 text is ASCII, so the platform charset used here and by getBytes in
            // loadPromos round-trips the same bytes.
            prefsEditor.putString(prefsKey, new String(base64Out.toByteArray()));
            prefsEditor.apply();
            SdkLog.logWithLevel("Shared Preferences key updated : " + prefsKey, getClass().getName(), LogLevel.INFO);
        } catch (IOException e) {
            SdkLog.logWithLevel("Failed to write data to shared preferences", getClass().getName(), LogLevel.ERROR);
        }
    }

    /**
     * Picks the putter by the value's simple class name. Values of any other type are not stored,
     * though apply still runs. A null val throws at getClass inside the try and is only logged.
     */
    public void setPreference(String prefsName, String key, Object val) {

        try {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            switch (val.getClass().getSimpleName()) {

                case "String":
                    editor.putString(key, (String) val);
                    break;

                case "Integer":
                    editor.putInt(key, (Integer) val);
                    break;

                case "Boolean":
                    editor.putBoolean(key, (Boolean) val);
                    break;

                case "Long":
                    editor.putLong(key, (Long) val);
                    break;

                case "Float":
                    editor.putFloat(key, (Float) val);
                    break;
            }

            editor.apply();
        } catch (Exception e) {
            SdkLog.logWithLevel(String.format("Failed to set object in Shared Preferences : %s : %s , %s", prefsName, key, e.getMessage()), getClass().getName(), LogLevel.ERROR);
        }
    }

    public void setAppInBackground(boolean inBackground) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        try {
            prefsEditor.putBoolean("APP_IN_BACKGROUND", inBackground);
            prefsEditor.apply();
        } catch (Exception e) {
            SdkLog.logWithLevel("Failed to write data to shared preferences", getClass().getName(), LogLevel.ERROR);
        }
    }

    /**
     * Returns only a String from the provider's helper despite the Object type; a missing key or a
     * failure gives null.
     */
    public Object getPreference(String key) {

        String val = null;

        try {
            val = MultiprocessPerferencesProvider.createPreferenceHelper(context.getApplicationContext())
                    .getString(key, null);
        } catch (Exception ex) {
            SdkLog.logWithLevel(String.format("Failed to get object : %s : %s", key, ex.getMessage()), getClass().getName(), LogLevel.ERROR);
        }

        return val;

    }

    /**
     * Returns the raw stored value, typed as it was put, from the named file; a missing key or a
     * failure gives null.
     */
    public Object getPreferenceIn(String prefsName, String key) {

        Object val = null;

        try {
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            if (prefs.contains(key)) {
                val = prefs.getAll().get(key);
            }
        } catch (Exception ex) {
            SdkLog.logWithLevel(String.format("Failed to get object : %s : %s , %s ", prefsName, key, ex.getMessage()), getClass().getName(), LogLevel.ERROR);
        }

        return val;
    }

    /**
     * nextInt(5) + 1 gives 1 to 5 days. For example, a draw of 2 yields the current time plus two
     * calendar days, in epoch milliseconds.
     */
    private Long nextRandomDate() {

        Long ts = null;
        int random = new Random().nextInt((5 - 1) + 1) + 1;
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, random);
        date = cal.getTime();
        ts = date.getTime();

        return ts;
    }

    /**
     * Overwrites any earlier record for the id, timestamped now, then saves the whole map. Only
     * MAYBE gets a show-after 1 to 5 days ahead; a null status throws at equals.
     */
    public void putPromo(Long promoId, PromoStatus status) {
        PromoRecord p = new PromoRecord();
        p.setStatus(status);
        p.setTimestamp((new Date()).getTime());
        if (status.equals(PromoStatus.MAYBE)) {
            p.setShowAfter(nextRandomDate());
        }
        promos.put(promoId, p);
        saveObject(promos, "ABBI_SDK_PROMOS");
    }

    /**
     * The id must already have a record: for an unknown id, get returns null and getShowAfter
     * throws NullPointerException.
     */
    public boolean isPromoDue(Long promoId) {
        boolean due = false;
        Long dueDate = ((PromoRecord) promos.get(promoId)).getShowAfter();
        PromoStatus promoStatus = ((PromoRecord) promos.get(promoId)).getStatus();
        Long curDate = (new Date()).getTime();
        // dueDate is unboxed only for MAYBE, the one status putPromo gives a show-after, so a
        // MAYBE shown after 3 days is due from then on.
        if (promoStatus.equals(PromoStatus.MAYBE) && curDate >= dueDate) {
            due = true;
        }
        return due;
    }

    /**
     * Null means no record exists for the id, the case isPromoDue cannot take.
     */
    public PromoStatus getPromoStatus(Long promoId) {
        PromoStatus status = null;
        if (promos.containsKey(promoId)) {
            status = ((PromoRecord) promos.get(promoId)).getStatus();
        }
        return status;
    }

    /**
     * Replaces the in-memory map with the one saved by putPromo; if nothing was saved the map is
     * left as is, and a decode or class error is logged while the current map is kept.
     */
    public void loadPromos() {
        try {
            String promosString = prefs.getString("ABBI_SDK_PROMOS", "");
            if (!promosString.isEmpty()) {
                byte[] base64Bytes = promosString.getBytes();
                // Convert from Base64 to object
                ByteArrayInputStream byteIn = new ByteArrayInputStream(base64Bytes);
                Base64InputStream base64In = new Base64InputStream(byteIn, Base64.DEFAULT);
                ObjectInputStream objIn = new ObjectInputStream(base64In);
                // Unchecked cast: entries are assumed to be PromoRecord values keyed by Long, as
                // putPromo writes them.
                promos = (HashMap) objIn.readObject();
            }
        } catch (Exception ex) {
            SdkLog.logWithLevel(String.format("Failed to load data from shared preferences : %s", ex.getMessage()), getClass().getName(), LogLevel.ERROR);
        }
    }
}

/*
 * Exposes the app's default SharedPreferences through a ContentProvider so that other processes
 * can read and write them through content URIs. Static helpers build those URIs and read the first
 * cell of a returned cursor. The matcher, authority and base URI are static state, built lazily by
 * whichever runs first: buildContentUri or onCreate. insert writes each ContentValues entry
 * according to its Java class, query returns a one-column cursor with at most one row, delete
 * clears every preference, and update is unsupported.
 */
package abbi.io.abbisdk.providers;

import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.LogLevel;
import abbi.io.abbisdk.VariableReader;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Map;

public class MultiprocessPerferencesProvider extends ContentProvider {

    /**
     * Built once from the first context's package name. Later calls ignore their context.
     */
    private static String cachedAuthority;
    private static UriMatcher uriMatcher;
    /**
     * baseUri and authority stay null until initUriMatcher runs.
     */
    public static Uri baseUri;
    public static String authority;

    public static Uri getContentUri(Context context, String type, String key) {
        return buildContentUri(context, type, key);

    }

    public static String getAuthority(Context context) {
        if (cachedAuthority == null) {
            // For example, package "com.example.app" yields
            // "com.example.app.abbi.io.abbisdk.providers.multiprocesspreferences.PREFFERENCE_AUTHORITY".
            cachedAuthority = context.getPackageName() + ".abbi.io.abbisdk.providers.multiprocesspreferences.PREFFERENCE_AUTHORITY";
        }
        return cachedAuthority;
    }

    /**
     * Returns defaultVal when the cursor is null or has no row. It always closes a non-null
     * cursor, so the caller must not use that cursor afterwards.
     */
    public static String readFirstString(Cursor cursor, String defaultVal) {
        return getStringOrDefault(cursor, defaultVal);
    }

    public static VariableReader createPreferenceHelper(Context context) {

        return new VariableReader(context, null);
    }

    // Private methods
    private static final Uri buildContentUri(Context context, String type, String key) {
        // baseUri serves as the "initialized" flag. In the provider's own process, onCreate has
        // normally already set it.
        if (baseUri == null) {
            initUriMatcher(context);
        }
        Uri pathUri = baseUri.buildUpon().appendPath(type).appendPath(key).build();
        SdkLog.logWithLevel("getContentUri [" + pathUri.toString() + "]", MultiprocessPerferencesProvider.class.getName(), LogLevel.DEBUG);
        return pathUri;
    }

    private static String getStringOrDefault(Cursor cursor, String defaultVal) {
        String stringVal = defaultVal;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                stringVal = cursor.getString(0);
            }
            cursor.close();
        }
        return stringVal;
    }

    private static void initUriMatcher(Context context) {
        authority = getAuthority(context);
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(authority, "*/*", MultiprocessPerferencesProvider.MULTI_PROC_PREFERENCE);
        baseUri = Uri.parse("content://" + authority);
    }

    // ContentProvider methods
    @Override
    public boolean onCreate() {
        if (uriMatcher == null) {
            // Ensures the matcher exists in the provider's process even if no static helper has
            // run there.
            initUriMatcher(getContext());
        }
        return true;
    }

    @Override
    public String getType(Uri uri) {

        // Every URI gets the same MIME type, built from the static authority.
        return "vnd.android.cursor.item/vnd." + authority + ".item";
    }

    @SuppressLint("NewApi")
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Log.d(getClass().getName(), "Multiprocess Sharedrpefernces insert ");
        SdkLog.logWithLevel("Multiprocess Sharedrpefernces insert " + uri.toString(), MultiprocessPerferencesProvider.this.getClass().getName(), LogLevel.DEBUG);
        switch (uriMatcher.match(uri)) {
            case MultiprocessPerferencesProvider.MULTI_PROC_PREFERENCE:
                // All entries go into one editor and are written by a single apply after the loop.
                SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
                String key;
                Object value;
                for (Map.Entry<String, Object> entry : values.valueSet()) {
                    value = entry.getValue();
                    key = entry.getKey();
                    if (value == null) {
                        // A null value removes the key, so inserting null deletes that preference.
                        preferences.remove(key);
                    } else if (value instanceof String) {
                        SdkLog.logWithLevel("Multiprocess Sharedrpefernces insert : value : " + uri.toString() + " , type string ", MultiprocessPerferencesProvider.this.getClass().getName(), LogLevel.DEBUG);
                        preferences.putString(key, (String) value);
                    } else if (value instanceof Boolean) {
                        SdkLog.logWithLevel("Multiprocess Sharedrpefernces insert : value : " + uri.toString() + " , type boolean ", MultiprocessPerferencesProvider.this.getClass().getName(), LogLevel.DEBUG);
                        preferences.putBoolean(key, (Boolean) value);
                    } else if (value instanceof Long) {
                        SdkLog.logWithLevel("Multiprocess Sharedrpefernces insert : value : " + uri.toString() + " , type long ", MultiprocessPerferencesProvider.this.getClass().getName(), LogLevel.DEBUG);
                        preferences.putLong(key, (Long) value);
                    } else if (value instanceof Integer) {
                        SdkLog.logWithLevel("Multiprocess Sharedrpefernces insert : value : " + uri.toString() + " , type integer ", MultiprocessPerferencesProvider.this.getClass().getName(), LogLevel.DEBUG);
                        preferences.putInt(key, (Integer) value);
                    } else if (value instanceof Float) {
                        SdkLog.logWithLevel("Multiprocess Sharedrpefernces insert : value : " + uri.toString() + " , type float ", MultiprocessPerferencesProvider.this.getClass().getName(), LogLevel.DEBUG);
                        preferences.putFloat(key, (Float) value);
                    } else {
                        // Throwing here skips the apply below, so entries already placed in this
                        // editor are not saved either.
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }
                }

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    // Both branches call apply, which updates the in-memory values at once and
                    // writes to disk asynchronously.
                    preferences.apply();
                } else {
                    preferences.apply();
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        // No row URI is returned for a successful insert.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (uriMatcher.match(uri)) {
            case MultiprocessPerferencesProvider.MULTI_PROC_PREFERENCE:
                // Ignores the selection and the key in the URI: any matching URI clears all
                // preferences, synchronously via commit, and the method returns 0 either way.
                PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().clear().commit();
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        SdkLog.logWithLevel("Multiprocess Sharedrpefernces query " + uri.toString(), MultiprocessPerferencesProvider.this.getClass().getName(), LogLevel.DEBUG);
        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case MultiprocessPerferencesProvider.MULTI_PROC_PREFERENCE:
                Object value;
                // Key comes from path segment 0 and type from segment 1.
                String key = uri.getPathSegments().get(MultiprocessPerferencesProvider.PREFERENCE_KEY_PATH_POSITION);
                String type = uri.getPathSegments().get(MultiprocessPerferencesProvider.PREFERENCE_TYPE_PATH_POSITION);
                // The single column is named after the key. If the key is missing, the cursor is
                // returned with no rows, and readFirstString then yields its default.
                cursor = new MatrixCursor(new String[]{key});
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
                if (pref.contains(key)) {
                    MatrixCursor.RowBuilder builder = ((MatrixCursor) cursor).newRow();
                    if ("string".equals(type)) {
                        value = pref.getString(key, null);
                    } else if ("boolean".equals(type)) {
                        // Booleans come back as 1 or 0, and readFirstString reads them through
                        // getString, which gives "1" or "0".
                        value = pref.getBoolean(key, false) ? 1 : 0;
                    } else if ("long".equals(type)) {
                        value = pref.getLong(key, 0L);
                    } else if ("integer".equals(type)) {
                        value = pref.getInt(key, 0);
                    } else if ("float".equals(type)) {
                        value = pref.getFloat(key, 0F);
                    } else {
                        throw new IllegalArgumentException("Unsupported type " + uri);
                    }
                    builder.add(value);
                }
                break;
            default:
                throw new IllegalArgumentException("Unsupported uri " + uri);
        }
        return cursor;

    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Writes go through insert only.
        throw new UnsupportedOperationException();
    }

    /**
     * The only match code the provider accepts, returned for two-segment URIs.
     */
    public static final int MULTI_PROC_PREFERENCE = 0x10000;
    public static final int PREFERENCE_KEY_PATH_POSITION = 0;
    public static final int PREFERENCE_TYPE_PATH_POSITION = 1;

}

/*
 * Collects string key-value pairs and writes them all with one content resolver insert to the
 * multiprocess preferences provider.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.providers.MultiprocessPerferencesProvider;

import android.content.ContentValues;
import android.content.Context;

public class VariableWriter {

    /**
     * Never cleared, so a later apply sends earlier puts again. Putting the same key twice keeps
     * the last value.
     */
    private ContentValues values = new ContentValues();
    Context context;

    VariableWriter(Context ctx){
        this.context = ctx;
    }

    public VariableWriter put(String key, String value) {
        values.put(key, value);
        return this;
    }

    public void apply() {

        SdkLog.logWithLevel("ABBI setVariable apply() ", MultiprocessPerferencesProvider.class.getName(), LogLevel.DEBUG);
        SdkLog.logWithLevel("ABBI setVariable apply() - ctx ["+context+"]", MultiprocessPerferencesProvider.class.getName(), LogLevel.DEBUG);
        SdkLog.logWithLevel("ABBI MultiprocessSharedPreferences apply()", MultiprocessPerferencesProvider.class.getName(), LogLevel.DEBUG);

        // The URI is built from the fixed strings "key" and "type"; the actual pairs travel in
        // values.
        context.getContentResolver().insert(MultiprocessPerferencesProvider.getContentUri(context,
                "key",
                "type"), values);
    }

}

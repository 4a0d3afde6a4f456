/*
 * Reads string variables across processes by querying MultiprocessPerferencesProvider through the
 * content resolver. edit hands out a VariableWriter bound to the same context.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.providers.MultiprocessPerferencesProvider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class VariableReader {

    private Context context;


    private VariableReader(Context ctx){
        this.context = ctx;
    }

    public VariableReader(Context ctx, SdkOptions options){
        this(ctx);
    }

    public VariableWriter edit(){
        return new VariableWriter(context);
    }

    public String getString(String name, String defaultString){
        Uri contentUri = MultiprocessPerferencesProvider.getContentUri(context,
                name,
                "string");

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(contentUri, null, null, null, null);
        // The URI encodes the name with type "string". readFirstString is passed the query's
        // cursor and the default.
        return MultiprocessPerferencesProvider.readFirstString(cursor, defaultString);
    }
}

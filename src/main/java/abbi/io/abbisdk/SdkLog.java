/*
 * Static logging gate for the SDK: nothing is printed unless enabled is set to true. Messages are
 * prefixed and routed to the android.util.Log method matching their LogLevel.
 */
package abbi.io.abbisdk;

import android.util.Log;

public class SdkLog {

    public static boolean enabled = false;

    public static void logException(Exception ex) {
        if (enabled) {
            ex.printStackTrace();
        }
    }

    public static void log(String content, String logger) {
        // Plain log calls are recorded at DEBUG.
        logWithLevel(content, logger, LogLevel.DEBUG);
    }

    public static void logWithLevel(String content, String logger, LogLevel level) {
        if (enabled) {

            // For example, level ERROR with content "x" becomes "ABBI_SDK | ERROR | x", and the
            // logger string is used as the tag.
            content = String.format("ABBI_SDK | %s | %s", level, content);

            switch (level) {

                case INFO:
                    Log.i(logger, content);
                    break;
                case WARNING:
                    Log.w(logger, content);
                    break;
                case DEBUG:
                    Log.d(logger, content);
                    break;
                case ERROR:
                    Log.e(logger, content);
                    break;
                case VERBOSE:
                    Log.v(logger, content);
                    break;
            }
        }
    }

    public static void logThrowable(Throwable t) {

        if(enabled) {
            t.printStackTrace();
        }

    }
}

/*
 * Writes SDK log lines to android's Log only while the static enabled flag is on, and prefixes
 * each message with a fixed tag and its level.
 */
package abbi.io.abbiadsdk.logging;

import android.util.Log;

public class Logger {

    public static boolean enabled=false;

   static public void log(String msg,String tag,LogLevel level) {

       if (enabled){
           // For example, a DEBUG message "hi" becomes "ABBI_SDK | DEBUG | hi".
           msg=String.format("ABBI_SDK | %s | %s","" + level,msg);
           switch (level){
               case VERBOSE:
                   Log.v(tag, msg);
                   break;
               case DEBUG:
                   Log.d(tag, msg);
                   break;
               case INFO:
                   Log.i(tag, msg);
                   break;
               case WARNING:
                   Log.w(tag, msg);
                   break;
               case ERROR:
                   Log.e(tag, msg);
                   break;
           }



       }
    }




}

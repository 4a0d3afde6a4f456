/*
 * Public entry point for the ads SDK; each static method forwards its arguments unchanged to
 * SdkBridge, which also passes them to the core SDK.
 */
package abbi.io.abbiadsdk;

import android.app.Application;

public class ABBI {


    public static void setVariable(String key, Object object){
        SdkBridge.setVariable(key,object);
    }

    public static void setFlag(int flag){
        SdkBridge.setFlag(flag);
    }


    /**
     * Starts the core SDK, then registers the in-process receiver for ads intents.
     */
    public static void start(String businessToken,String authToken,Application appContext){
        SdkBridge.start(businessToken,authToken,appContext);
    }



}

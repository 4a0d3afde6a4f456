package abbi.io.abbiadsdk;

import abbi.io.abbiadsdk.logging.Logger;
import abbi.io.abbiadsdk.intents.AbbiAdsIntentsReciver;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public class SdkBridge {


    private static IntentFilter filter;
    private static BroadcastReceiver receiver;

    public static void setVariable(String key, Object object){
        abbi.io.abbisdk.ABBI.setVariable(key,object);
    }

    public static void setFlag(int flag){
        // The core SDK receives every flag first; this SDK only reacts to its own value below.
        abbi.io.abbisdk.ABBI.setFlag(flag);
        switch (flag){
            // flag 1739 turns on this SDK's logging
            case 1739:
                Logger.enabled=true;
                break;
        }
    }


    public static void start(String businessToken,String authToken,Application appContext){
        abbi.io.abbisdk.ABBI.start(businessToken,authToken,appContext);
        receiver=new AbbiAdsIntentsReciver();
        filter=new IntentFilter();
        filter.addAction("abbi.io.intent.ABBI_ADS_INTENT_HAPPY_MOMENT");
        filter.addAction("abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD");
        // In-process broadcasts sent through LocalBroadcastManager with these two actions reach
        // this receiver; global ones reach the one the manifest declares. The app context comes
        // from the core SDK, read after its start.
        LocalBroadcastManager.getInstance(abbi.io.abbisdk.ABBI.getApp()).registerReceiver(receiver,filter);

    }

}

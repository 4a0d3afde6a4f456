/*
 * Holds the SDK's promotion data and decides, at start, which mode the SDK runs in. loadPromotions
 * loads data into PromoManager and caches its context. start then collects local-notification
 * promotions, broadcasts ad registrations, hands the data to PromotionEvaluator and picks at most
 * one of capture, variable-test, preview or default mode, using the strings set earlier through
 * the setters. Default mode starts sampling, stores or cancels local notifications and refills the
 * PromotionPicker, which getNextPromotion draws from. The mode setters must run before start to
 * take effect, and loadPromotions must run before any method that reads promotionStore.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsBackgroundService;
import abbi.io.abbisdk.bl.notifications.ABLocalNotificationsPeriodicTaskReceiver;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import org.json.JSONObject;

public class PromotionManager 
{
	/**
	 * Created lazily by the synchronized getInstance; the private constructor keeps this the only
	 * instance.
	 */
	private static volatile PromotionManager     instance                     = null;
	/**
	 * Null until loadPromotions runs, so markPromotionShown, handleNotifications and registerAds
	 * require loadPromotions to have run first.
	 */
	private        PromoManager                  promotionStore               = null;
	private        PromotionFetcher              fetcher                      = null;
	private        PromotionEvaluator            evaluator                    = null;
	private        SamplingManager               sampler                      = null;
    /**
     * Context JSON of the loaded store; start skips all mode setup while it is null.
     */
    private        JSONObject                    dataJson                     = null;
    private        JSONObject                    previewPromotion             = null;
    private        String                        snapshotData                 = null;
    /**
     * Mode switches set from outside. start treats any non-null, non-empty value as on and checks
     * capture, then variable test, then preview; app snapshot mode is read only in default mode.
     */
    private        String                        expressionVariablesTest      = null;
    private        String                        screenCaptureMode            = null;
    private        String                        previewData                  = null;
    private        String                        appSnapshotMode              = null;
    /**
     * Maps each local-notification promotion id, as a string, to its context JSON. Entries are
     * only added, and default mode saves the whole map to shared preferences.
     */
    private        JSONObject                    localNotificationPromotions  = new JSONObject();
    /**
     * Taken once when the manager is built; getNextPromotion and updatePromotionsList read it.
     */
    private        PromotionPicker              picker                        = PromotionPicker.getInstance();
    private PromotionManager(){}
    
    public static synchronized PromotionManager getInstance()
    {
        if (instance == null)
        {
            instance = new PromotionManager();
        }
        return instance;
    }
    
    public void markPromotionShown(long promotionId) 
    {
        promotionStore.markShown(promotionId);
    }
    
    public void setPreviewData(String previewData)
    {
        this.previewData = previewData;
    }
    
    public synchronized void loadPromotions( JSONObject data ) 
    {
        promotionStore = PromoManager.getInstance();
    	// previewData is handed to the store here, so setPreviewData has to be called before this
    	// to reach it.
    	promotionStore.load(data,previewData);
        if (promotionStore != null)
        {
            dataJson = (promotionStore.getContext());
        }
    }
    
    public void handleNotifications()
    {
    	List<Promotion> notificationPromotions = promotionStore.getLocalNotifications();
    	if (notificationPromotions != null)
    	{
    		for (Promotion promotion : notificationPromotions)
    		{
    			try 
    			{
					// A repeated id replaces the earlier context, because JSONObject.put
					// overwrites the key.
					localNotificationPromotions.put(String.valueOf(promotion.getId()),promotion.getContext());
				} 
    			catch (Exception ex) {
    				// A failing promotion is logged and skipped, and the loop continues.
    				SdkLog.logWithLevel("===ERR handleNotifications " + ex.getLocalizedMessage(), PromotionManager.class.getName(), LogLevel.ERROR);
				}
    		}
    	}
    }
    
    public void setScreenCaptureMode(String mode)
    {
        this.screenCaptureMode = mode;
    }
    
    public void registerAds()
    {
    	List<Promotion> adsPromotions = promotionStore.getAdPromotions();
    	Activity activity = StatsTracker.getInstance().getCurrentActivity();
    	if (adsPromotions != null)
    	{
    		for (Promotion promotion : adsPromotions)
    		{
    			// The store's ad list is filtered again by typeId, so only ADS (4) promotions are
    			// registered.
    			if (promotion.getType() == PromotionType.ADS.typeId)
    			{
    				JSONObject data = new JSONObject();
    				try 
    				{
    					JSONObject adData = promotion.getContext().optJSONObject("widgets");
    					// A missing widgets or content object, or no current activity, makes this
    					// block throw; the catch below turns that into a logged skip of this one
    					// ad.
    					String ctaUrl = adData.optJSONObject("content").optString("cta");
						data.put("action", "abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD");
    					data.put("ad_unit_id",ctaUrl);
    					data.put("activity", activity.getClass().getName());
    					data.put("promotion_id", promotion.getId());
    					Intent intent = new Intent("abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD");
    		            intent.putExtra("abbi.intent.data",data.toString());
    		            // sendBroadcastSync runs the local receivers before it returns, so each
    		            // registration finishes before the next ad is handled.
    		            LocalBroadcastManager.getInstance(ABBI.getApp()).sendBroadcastSync(intent);
					}
    				catch (Exception ex) 
    				{
    					SdkLog.logWithLevel("==ERR Load promotion calback", SamplingManager.class.getName(), LogLevel.ERROR);
					}
    				
    			}
    		}
    	}
    }
    
    public void setExpressionVariablesTest(String expressionVariablesTest)
    {
        this.expressionVariablesTest = expressionVariablesTest;
    }
    
    public void setAppSnapshotMode(String appSnapshotMode)
    {
        this.appSnapshotMode = appSnapshotMode;
    }
    
    public boolean hasPreviewData()
    {
        // Null and empty both count as no preview.
        return previewData != null && !previewData.isEmpty();
    }
    
    public String getScreenCaptureMode()
    {
        return screenCaptureMode;
    }
    
    public String getExpressionVariablesTest()
    {
        return expressionVariablesTest;
    }
    
    public String getAppSnapshotMode()
    {
        return appSnapshotMode;
    }
    
    public synchronized Promotion getNextPromotion()
    {
    	// Returns null when there is no picker.
    	return (picker != null) ? picker.pickPromotion() : null;
    }
    
    public synchronized void updatePromotionsList()
    {
    	if (picker != null && promotionStore != null)
    	{
    		// Refills the picker from the current store; start calls this as the last step of
    		// default mode.
    		picker.loadPromotions(promotionStore);
    	}
    	else
    	{
    		SdkLog.logWithLevel("==WARN setmDynamicPromotionsList  : " + picker + " , " + promotionStore, SamplingManager.class.getName(),LogLevel.VERBOSE);
    	}
    }
    
    public void start()
    {
        // Each start refreshes dataJson and collects notifications and ads from the store again.
        // Without a loaded store, dataJson is also null and start does nothing further.
        if (promotionStore != null)
        {
            dataJson = promotionStore.getContext();
            handleNotifications();
            registerAds();
        }
        if( dataJson != null ) 
        {
            // Initialize the promotion controller 
            evaluator = PromotionEvaluator.getInstance().storePromotionData(dataJson );
            
            
            // Only one branch runs. For example, with both screenCaptureMode and previewData set,
            // capture mode starts and the preview is never shown.
            if (this.screenCaptureMode != null && !"".equals(this.screenCaptureMode))
            {
            	// Initialize capture mode 
                SdkLog.logWithLevel("====================== SCREEN CAPTURE MODE ====================",  PromotionManager.class.getName(), LogLevel.INFO);
                CaptureModeController.getInstance().startCaptureMode( );
            }
            else if (this.expressionVariablesTest != null && !"".equals(this.expressionVariablesTest))
            {
            	// Initialize expression tester 
                SdkLog.logWithLevel("====================== EXPRESSION VARIABLES TEST MODE ====================", PromotionManager.class.getName(),LogLevel.INFO);
                CaptureModeController.getInstance().startVariableTest( );
            }
            else if (this.previewData != null && !"".equals(this.previewData))
            {
                // Initialize preview mode 
                SdkLog.logWithLevel("====================== PREVIEW MODE ====================", PromotionManager.class.getName(), LogLevel.INFO);
                // previewData is Base64-encoded JSON; a value that fails to decode leaves preview
                // null, and nothing is shown.
                JSONObject preview = SdkUtils.decodeJsonObject(previewData);
                if (preview != null)
                {
                    previewPromotion = preview;
                    // A preview with no type field defaults to POPUP (1), so it falls through to
                    // the last branch and is shown as a message.
                    if (preview.optLong("type",PromotionType.POPUP.typeId) == PromotionType.LOCAL_NOTIFICATION.typeId)
                    {
                    	// The content field is itself Base64-encoded JSON.
                    	JSONObject content = SdkUtils.decodeJsonObject(preview.optString("content"));
                        Notification notification = LocalNotificationMgr.getInstance(ABBI.getApp()).buildNotification("-1", content,PromotionMode.PREVIEW);
                        // Preview notifications are built and posted with the id -1 rather than a
                        // promotion id.
                        LocalNotificationMgr.getInstance(ABBI.getApp()).postNotification(Long.valueOf(-1L), notification);
                    }
                    else if (preview.optLong("type",PromotionType.POPUP.typeId) == PromotionType.ADS.typeId)
                    {
                    	JSONObject content = SdkUtils.decodeJsonObject(preview.optString("content"));
                    	JSONObject data = new JSONObject();
                    	try 
                    	{
							JSONObject adData = content.optJSONObject("widgets");
							String ctaUrl = adData.optJSONObject("content").optString("cta");
							data.put("action", "abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD");
	    					data.put("ad_unit_id",ctaUrl);
	    					data.put("activity", StatsTracker.getInstance().getCurrentActivity().getClass().getName());
	    					// A preview ad carries promotion_id -1 and a preview_id taken from the
	    					// current time in milliseconds.
	    					data.put("promotion_id", -1L);
	    					data.put("preview_id", System.currentTimeMillis());
	    					Intent intent = new Intent("abbi.io.intent.ABBI_ADS_INTENT_REGISTER_AD");
	    		            intent.putExtra("abbi.intent.data",data.toString());
	    		            // Sent with the activity's sendBroadcast rather than the local
	    		            // broadcast manager that registerAds uses.
	    		            StatsTracker.getInstance().getCurrentActivity().sendBroadcast(intent);
						}
                    	catch (Exception ex) 
                    	{
                    		SdkLog.logWithLevel("==ERR Load promotion calback", SamplingManager.class.getName(), LogLevel.ERROR);
						}
                    	
                    }
                    else
                    {
	                    // A missing content field passes null to decodeJsonObject, which returns
	                    // null, so nothing loads.
	                    JSONObject context  = SdkUtils.decodeJsonObject(preview.optString("content",null));
	                    if (context!= null)
	                    {
	                        PromotionLoader.loadPromotion(context, PromotionMode.PREVIEW);
	                        // Storing the preview in the capture controller lets a device shake
	                        // show it again.
	                        CaptureModeController.getInstance().setPreviewPromotion(context);
	                    }
                    }
                }
            }
            else
            {
                SdkLog.logWithLevel("====================== DEFAULT  MODE ====================", PromotionManager.class.getName(),LogLevel.INFO);
                if (this.appSnapshotMode != null && !"".equals(this.appSnapshotMode))
                {
                    SdkLog.logWithLevel("====================== APP SNAPSHOT MODE ====================", PromotionManager.class.getName(),LogLevel.INFO);
                    // App snapshot mode only switches on SnapshotManager here; the rest of default
                    // mode still runs.
                    SnapshotManager.getInstance().setEnabled(true);
                }
                
                sampler = SamplingManager.getInstance();
                sampler.startSampling();
                // With at least one collected notification, the map is saved under a fixed key and
                // the background service is started; otherwise the periodic heartbeat is
                // cancelled.
                if (localNotificationPromotions != null && localNotificationPromotions.length() >= 1)
                {
                	//Store notifications ...
                	SharedPreferences prefs = ABBI.getApp().getSharedPreferences(SdkPrefs.PREFS_NAME,Context.MODE_PRIVATE);
            		// apply writes to disk asynchronously, but the in-memory preferences already
            		// hold the value when the service starts.
            		prefs.edit().putString("abbi.io.local_notifications.promotions", localNotificationPromotions.toString()).apply();
            		Intent intent = new Intent(ABBI.getApp(), ABLocalNotificationsBackgroundService.class);
            		ABBI.getApp().startService(intent);
                }
                else
                {
                	ABLocalNotificationsPeriodicTaskReceiver.cancelHeartBeat(ABBI.getApp().getApplicationContext());
                }
                // Only default mode refills the picker; the other modes leave it as it was.
                updatePromotionsList();
            }
        }
    }
}

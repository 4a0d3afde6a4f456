/*
 * Runs the SDK's capture, variable-test and preview flows from one shared instance.
 * startCaptureMode, refreshCaptureOverlay, startVariableTest and onScreenshotTaken each post a
 * small Runnable to the current activity's UI thread. Those Runnables call back into
 * showCaptureOverlay or add a fragment there. setPreviewPromotion arms a ShakeDetector, and its
 * onShake reloads the stored preview. startCaptureMode registers a volume receiver once and sets
 * the capturing flag, which gates refreshCaptureOverlay.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.hardware.SensorManager;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.json.JSONObject;

/**
* Capture mode controller
*
*/
public class CaptureModeController  implements ShakeListener 
{
	  /**
	   * Set by startCaptureMode and never cleared in this class; refreshCaptureOverlay does
	   * nothing until it is true.
	   */
	  private boolean capturing = false;
	  /**
	   * Counts shakes that reloaded a preview; resetShakeCount sets it back to zero.
	   */
	  private int shakeCount = 0;
	  private static volatile CaptureModeController instance = null;
	  private JSONObject previewPromotion;
	  private ShakeDetector shakeDetector;
	  private VolumeChangeReceiver volumeReceiver;
	    
	  /**
	   * Synchronized so that two threads making the first call cannot each create an instance.
	   */
	  public static synchronized CaptureModeController getInstance()
	  {
		 if (instance == null) {
	           instance = new CaptureModeController();
	     }
	     return instance;
	  }
	  
	  final void showCaptureOverlay()
	  {
		  SdkLog.logWithLevel("=== Show Capture Mode ", CaptureModeController.class.getName(),LogLevel.DEBUG);
		  ViewGroup root = (ViewGroup) StatsTracker.getInstance().getCurrentActivity().findViewById(android.R.id.content);
		  // Assumes the content view's first child is a ViewGroup: the cast throws otherwise, and
		  // with no child the addView below fails on null.
		  ViewGroup child  = (ViewGroup) root.getChildAt(0);
		  // FILL_PARENT with zero margins makes the layer cover the whole child, so the border
		  // traces its edges.
		  RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,	RelativeLayout.LayoutParams.FILL_PARENT);
		  params.setMargins(0, 0, 0, 0);
		  RelativeLayout layout = new RelativeLayout(StatsTracker.getInstance().getCurrentActivity());
		  layout.setLayoutParams(params);
		  ShapeDrawable border = new ShapeDrawable();
		  Paint paint = border.getPaint();
		  paint.setColor(Color.BLUE); // border color
		  paint.setStyle(Paint.Style.STROKE); // border style
		  paint.setStrokeWidth(25f); // border width
		  // A stroked ShapeDrawable paints only the frame and leaves the inside transparent, so
		  // the app stays visible underneath.
		  layout.setBackgroundDrawable(border);
		  // Each call adds another bordered layer on top of the earlier ones; none is removed in
		  // this class.
		  child.addView(layout);
	  }
	    
	  public void onScreenshotTaken(String path)
	  {
		 SdkLog.logWithLevel("=== Capture Mode screenshot taken", CaptureModeController.class.getName(),LogLevel.DEBUG);
		 // Fragment work has to run on the UI thread, so it is handed to CaptureFragmentAdder
		 // there.
		 StatsTracker.getInstance().getCurrentActivity().runOnUiThread(new CaptureFragmentAdder(this));
	  }
	  

		/**
		 * The first call creates the ShakeDetector and registers it with the sensor manager; later
		 * calls only replace the preview it shows.
		 */
		public void setPreviewPromotion(JSONObject previewPromotion) 
		{
			   SdkLog.logWithLevel("=== Set Preview Promotion " + previewPromotion, CaptureModeController.class.getName(),LogLevel.DEBUG);
				   this.previewPromotion = previewPromotion;
			 
		        SensorManager sm = (SensorManager) ABBI.getApp().getSystemService(Context.SENSOR_SERVICE);
		       
		        if (this.shakeDetector == null) this.shakeDetector = new ShakeDetector(this);
		        // register runs on every call, including when the detector already existed.
		        this.shakeDetector.register(sm);
		 }
	 
	  
	  public void startVariableTest()
	  {
		  SdkLog.logWithLevel("=== Start Variable Test", CaptureModeController.class.getName(), LogLevel.DEBUG);
		  StatsTracker.getInstance().getCurrentActivity().runOnUiThread(new VariableTestStarter(this));
	  }
	    
	  /**
	   * capturing is set before the overlay is scheduled, so refreshCaptureOverlay works from here
	   * on. The first call also registers a volume-change receiver on the application, so it
	   * outlives the current activity and is not registered twice.
	   */
	  public void startCaptureMode()
	  {
		   capturing = true;
		   SdkLog.logWithLevel("=== Start Capture Mode screenshot taken", CaptureModeController.class.getName(),LogLevel.DEBUG);
		   if (volumeReceiver == null)
		   {
			   volumeReceiver = new VolumeChangeReceiver();
			   IntentFilter filter = new IntentFilter();
			   filter.addAction("android.media.VOLUME_CHANGED_ACTION");
			   ABBI.getApp().registerReceiver(volumeReceiver, filter);
		   }
		   // The overlay is drawn on the UI thread through CaptureOverlayStarter.
		   StatsTracker.getInstance().getCurrentActivity().runOnUiThread(new CaptureOverlayStarter(this));
	  }
 
	  public void refreshCaptureOverlay()
	  {
		  	if (capturing)
		  	{
		  		StatsTracker.getInstance().getCurrentActivity().runOnUiThread(new CaptureOverlayRefresher(this));
		  	}
	  }
	  
	  public void resetShakeCount()
	  {
		  this.shakeCount = 0;
	  }
	  

	  @Override
	  public void onShake() 
	  {
		  SdkLog.logWithLevel("=== hearShake ", CaptureModeController.class.getName(), LogLevel.DEBUG);
		  // Shakes do nothing until setPreviewPromotion has stored a preview.
		  if (previewPromotion != null  )
		  {
			  shakeCount++;
			  // PREVIEW mode passes PromotionLoader's loading check, so each shake shows the
			  // preview again, even while another promotion is up.
			  PromotionLoader.loadPromotion(previewPromotion, PromotionMode.PREVIEW);
		  }
	  }
}

package abbi.io.abbisdk;

import android.app.Activity;

import org.json.JSONObject;

public class PromotionLoader 
{
	static boolean loading = false;
	private static int count = 0;
	public static void loadPromotion(final JSONObject promotion,final PromotionMode mode) 
	{
		try 
		{
			// A preview always goes ahead. Other modes go ahead only while no promotion is shown;
			// the flag is cleared when the shown one is hidden.
			if (!PromotionLoader.loading || mode == PromotionMode.PREVIEW) 
			{
				PromotionLoader.loading = true;
				// If the lookup finds no unpaused activity, the tracker's current activity is used
				// instead.
				final Activity act = SdkUtils.getCurrentActivity();
				((act == null) ? StatsTracker.getInstance().getCurrentActivity() : act).runOnUiThread(new PromotionDisplayTask(promotion, mode));
			}
		} 
		catch (Exception ex) 
		{
			SdkLog.log("===ERR Failed loadPromotion [" + promotion.toString() + "] , msg : " + ex.getLocalizedMessage(), PromotionLoader.class.getName());
		}
	}
}

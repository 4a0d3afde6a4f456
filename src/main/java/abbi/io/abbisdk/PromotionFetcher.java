/*
 * Requests one promotion by id for this device's uid through StatsTracker's api, handing over the
 * caller's listener inside a PromotionFetchCallback; any exception is logged, not thrown.
 */
package abbi.io.abbisdk;

/**
* Promotion fetch class
*
*/
public class PromotionFetcher 
{
	public void fetchPromotion(String promotionId,HttpResponseListener callback) 
	{
		try 
		{
			String uuid = StatsTracker.getInstance().getDeviceInfo().getUid();
			StatsTracker.getInstance().api.fetchPromotion(uuid , promotionId, new PromotionFetchCallback(this,callback));
		}
		catch(Exception ex)
		{
			SdkLog.logException(ex);
			SdkLog.logWithLevel("==ERR Failed to parse promotion" + ex.getLocalizedMessage(), ExpressionEvaluator.class.getName(), LogLevel.ERROR);
		}
	}
}

/*
 * Condition that waits out a delay before posting the last snapshot. Once delayMillis has passed,
 * isMet posts the snapshot when the app snapshot mode decodes to non-empty text, and returns true.
 * Before that it returns false for the first 100 checks and true after them.
 */
package abbi.io.abbisdk;

public class SnapshotTask implements Condition 
{
	private  long startTime = System.currentTimeMillis();

	private  long delayMillis;

	private  int checkCount = 0; 

	public SnapshotTask(long delayMillis)
	{
		this.delayMillis = delayMillis;
	}

	@Override
	public boolean isMet() 
	{
		boolean met = true;
		checkCount++;
		if (startTime + delayMillis < System.currentTimeMillis())
		{
			try 
			{
				String postScreenshot = PromotionManager.getInstance().getAppSnapshotMode();
				
				postScreenshot = SdkUtils.decodeBase64(postScreenshot);
				
				if (postScreenshot != null && !"".equals(postScreenshot))
				{
					StatsTracker.getInstance().api.postSnapshot(postScreenshot, SnapshotManager.getInstance().getLastBitmap());
				}
				return met;
			}
			catch (Exception e) 
			{
				SdkLog.logWithLevel("Failed process snapshot task " + e.getLocalizedMessage(), SnapshotTask.class.getName(), LogLevel.ERROR);
			}
		}

		// An exception while posting falls through to this count rule.
		if (checkCount <= 100)
		{
			met = false;
		}
		
		return met;
	}

}

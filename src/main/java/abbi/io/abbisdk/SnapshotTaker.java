/*
 * Starts a capture of the current activity. takeSnapshot posts a SnapshotCapturer to that
 * activity's UI thread, which reports the bitmap to callback; with no current activity it only
 * logs.
 */
package abbi.io.abbisdk;

import android.app.Activity;

/**
* Activity snapshot capture
*
*/
public class SnapshotTaker 
{
	final SnapshotListener callback;
	/**
	 * Shared by every taker; 0.2 turns 1080 pixels into 216.
	 */
	static double scale = 0.2d;

	public SnapshotTaker(SnapshotListener callback)
	{
		this.callback = callback;

	}

	public void takeSnapshot() 
	{
		try
		{
			
			Activity act = StatsTracker.getInstance().getCurrentActivity();
			if (act != null)
			{
				SdkLog.logWithLevel("takeSnapshot",getClass().getName(),LogLevel.VERBOSE);
				act.runOnUiThread(new SnapshotCapturer(this, act));
			}
			else
			{
				SdkLog.logWithLevel("Failed to takeSnapshot - null activity",getClass().getName(),LogLevel.DEBUG);
			}
		}
		catch (Exception ex) 
		{
			SdkLog.logWithLevel("Failed to take snapshot gen " + ex.getLocalizedMessage() ,getClass().getName(),LogLevel.ERROR);
		}
	}
}

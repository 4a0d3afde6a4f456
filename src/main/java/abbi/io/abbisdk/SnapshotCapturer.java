/*
 * Runnable that SnapshotTaker posts to the activity's UI thread. It renders the window's decor
 * view through its drawing cache, scales the result by SnapshotTaker.scale and passes the bitmap
 * to the taker's listener; failures are only logged.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

class SnapshotCapturer implements Runnable
{
	final SnapshotTaker snapshotTaker;
	final Activity activity;
	
	SnapshotCapturer(SnapshotTaker snapshotTaker, Activity activity) 
	{
	      this.snapshotTaker = snapshotTaker;
	      this.activity = activity;
	}
	
	@Override
	public void run() 
	{
		try
		{
            View view = activity.getWindow().getDecorView();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            Bitmap bmp = view.getDrawingCache();
            Rect dimens = new Rect(); 
            view.getWindowVisibleDisplayFrame(dimens);
            int statusH = (int) (dimens.top* SnapshotTaker.scale);
            // The scaled status-bar height is taken off the height: a 1080x1920 window with a
            // 75-pixel status bar at scale 0.2 gives 216 by 369.
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth()*SnapshotTaker.scale),(int) (bmp.getHeight()*SnapshotTaker.scale) - statusH, false);
            view.destroyDrawingCache();
            if (snapshotTaker.callback != null)
            {
            	snapshotTaker.callback.onBitmapCaptured(scaled);	
            }
		}
        catch(Exception ex)
        {
        	SdkLog.logWithLevel("Failed to takeSnapshot " +  ex.getLocalizedMessage(),getClass().getName(),LogLevel.ERROR);
        }
    }
}

package abbi.io.abbisdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Timer;

/**
 * Handles at most one volume broadcast per second. The flag blocks further captures until
 * ResetTask clears it.
 */
public class VolumeChangeReceiver extends BroadcastReceiver {

    boolean throttled = false;

    // One timer, and with it one thread, for all the receiver's resets.
    private final Timer timer = new Timer();

    private void scheduleReset() {

        timer.schedule(new ResetTask(this),1000);

    }
    @Override
    public void onReceive(Context context, Intent intent) {

        try {

                if (!throttled) {

                    throttled = true;

                    // The reset is scheduled first, so a failing capture does not keep the flag set.
                    scheduleReset();

                    CaptureModeController.getInstance().onScreenshotTaken("");

                }

        } catch (Exception e) {
            SdkLog.logWithLevel("Failed to receive volume changed action " + e.getLocalizedMessage(), this.getClass().getName(), LogLevel.ERROR);
        }

    }
}

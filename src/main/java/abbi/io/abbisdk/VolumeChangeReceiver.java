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

    private void onFinal() {

        // Each call creates a new Timer, and with it a new thread.
        new Timer().schedule(new ResetTask(this),1000);

    }
    @Override
    public void onReceive(Context context, Intent intent) {

        try {

                if (!throttled) {

                    throttled = true;

                    CaptureModeController.getInstance().onScreenshotTaken("");

                    onFinal();

                }

        } catch (Exception e) {
            SdkLog.logWithLevel("Failed to receive volume changed action " + e.getLocalizedMessage(), this.getClass().getName(), LogLevel.ERROR);
        }

    }
}

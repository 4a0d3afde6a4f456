/*
 * When the timer fires, clears the receiver's throttled flag so its next broadcast is handled
 * again.
 */
package abbi.io.abbisdk;

import java.util.TimerTask;

class ResetTask extends TimerTask {

    final VolumeChangeReceiver receiver;

    ResetTask(VolumeChangeReceiver receiver){
        this.receiver = receiver;
    }

    @Override
    public void run() {

        this.receiver.throttled = false;
    }
}

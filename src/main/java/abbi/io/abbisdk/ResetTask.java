package abbi.io.abbisdk;

import java.util.TimerTask;

/**
 * Runs one second after a capture and clears the receiver's throttle flag.
 */
class ResetTask extends TimerTask {

    final VolumeChangeReceiver receiver;

    ResetTask(VolumeChangeReceiver outer){
        this.receiver = outer;
    }

    @Override
    public void run() {

        this.receiver.throttled = false;
    }
}

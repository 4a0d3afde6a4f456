/*
 * Keeps one shared instance that captures screen bitmaps and records whether the screen changed.
 * getInstance creates it, attaches a SnapshotTaker and schedules SnapshotLoopTask at a fixed rate
 * on a one-thread scheduler. onBitmapCaptured compares each new bitmap with the last one byte by
 * byte and updates uiChanged, lastBitmap and lastUpdateTime. run is a separate polling loop that
 * lasts while enabled is true.
 */
package abbi.io.abbisdk;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SnapshotManager implements SnapshotListener, Runnable {

    private static volatile SnapshotManager instance = null;

    /**
     * Read once to set the schedule period in getInstance, and again for each sleep in run.
     */
    private static volatile long intervalSeconds = 1L;

    private Bitmap lastBitmap = null;

    private volatile boolean enabled = true;

    private boolean uiChanged = false;

    private long lastUpdateTime = 0L;

    private Condition filter = null;

    private SnapshotTaker snapshotTaker = null;

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public static synchronized SnapshotManager getInstance() {
        if (instance == null) {
            SdkLog.logWithLevel("AbbiGpuMgr start new ", SnapshotManager.class.getName(), LogLevel.INFO);
            instance = new SnapshotManager();
            instance.snapshotTaker = new SnapshotTaker(instance);
            // The first tick runs at once, then every intervalSeconds: one second, unless it was
            // changed before this call.
            instance.scheduler.scheduleAtFixedRate(new SnapshotLoopTask(), 0, intervalSeconds, TimeUnit.SECONDS);
        }
        return instance;
    }

    private void setLastUpdateTime(long time) {
        this.lastUpdateTime = time;
    }

    final synchronized void takeSnapshotLoop() {
        try {
            if (isEnabled() && SamplingManager.getInstance().isReady("interaction")) {
                // A filter whose condition holds is cleared; an unmet filter does not block the
                // snapshot.
                if (filter != null && filter.isMet()) {
                    filter = null;
                }
                instance.snapshotTaker.takeSnapshot();
            }
        } catch (Exception e) {
            SdkLog.logWithLevel("Failed takeSnapshotLoop " + e.getLocalizedMessage() , SnapshotManager.class.getName(), LogLevel.INFO);
        }
    }

    private boolean isEnabled() {
        return this.enabled;
    }

    public void setFilter(Condition cond) {
        filter = cond;
    }

    @Override
    public synchronized void onBitmapCaptured(Bitmap bitmap) {
        if (lastBitmap != null) {
            // Buffers are sized by byteCount, for example 40,000 bytes for a 100x100 ARGB_8888
            // bitmap. Differing sizes make the arrays unequal, so any size or pixel difference
            // counts as a change.
            ByteBuffer newPixels = ByteBuffer.allocate(bitmap.getByteCount());
            ByteBuffer lastPixels = ByteBuffer.allocate(lastBitmap.getByteCount());
            bitmap.copyPixelsToBuffer(newPixels);
            lastBitmap.copyPixelsToBuffer(lastPixels);

            setUiChanged(!Arrays.equals(newPixels.array(), lastPixels.array()));
        }
        else {
            // The first bitmap always counts as a change.
            setUiChanged(true);
        }

        // The reference is kept for the next comparison.
        lastBitmap = bitmap;
        setLastUpdateTime(System.currentTimeMillis());
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setUiChanged(boolean uiChanged) {
        this.uiChanged = uiChanged;
    }

    public boolean isUiChanged() {
        return uiChanged;
    }

    public Bitmap getLastBitmap() {
        return lastBitmap;
    }

    @Override
    public void run() {
        while(isEnabled()) {
            try {
                if (filter != null && filter.isMet()) {
                    filter = null;
                }
                // When sampling is not ready, it takes a snapshot and sleeps the full interval.
                // When ready, it only waits a quarter of it: 250 ms for a one-second interval.
                if (SamplingManager.getInstance().isReady("interaction") == false) {
                    instance.snapshotTaker.takeSnapshot();
                    Thread.sleep(TimeUnit.SECONDS.toMillis(intervalSeconds));
                }
                else {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(intervalSeconds) / 4);
                }
            } catch (Exception e) {
                // InterruptedException is caught here too, so only enabled becoming false ends the
                // loop.
                SdkLog.logWithLevel("Failed takeSnapshotLoop " + e.getLocalizedMessage() , SnapshotManager.class.getName(), LogLevel.INFO);
            }
        }
        SdkLog.logWithLevel("AbbiGpuMgr stop [wasUIChanged : [" + isUiChanged() + "] , [" + isEnabled() + "]" , SnapshotManager.class.getName(), LogLevel.INFO);
    }
}

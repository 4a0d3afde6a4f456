package abbi.io.abbisdk;

/**
 * Samples linked oldest to newest, with counts of all samples and above-threshold ones; nodes are
 * recycled through the pool.
 */
class ShakeWindow {

    private final SamplePool pool = new SamplePool();
    private ShakeSample oldest;
    private ShakeSample newest;
    private int size;
    private int activeCount;

    /**
     * Purges the samples.
     */
    void clear() {
        while (oldest != null) {
            ShakeSample current = oldest;
            oldest = current.next;
            pool.release(current);
        }

        newest = null;
        size = 0;
        activeCount = 0;
    }

    /**
     * Evicts all samples prior to the given number of nanoseconds.
     */
    void evict(long horizonStart) {
        // If there are at least 4 samples and the oldest one is out of the time window,
        // remove it.
        while (size >= 4 && oldest != null && horizonStart - oldest.timestamp > 0) {
            // Stops at 4 samples even if they are stale, so a slow stream is never emptied. size
            // and activeCount drop together with each removal.
            ShakeSample removed = oldest;
            if (removed.shaky) {
                activeCount--;
            }
            size--;

            oldest = removed.next;
            if (oldest == null) {
                newest = null;
            }
            pool.release(removed);
        }
    }

    /**
     * Drops samples older than 0.5 s (500,000,000 ns) before appending this one.
     */
    void add(long timestamp, boolean accelerating) {
        // Purge samples that precede the window.
        evict(timestamp - 500000000L);

        // Add the sample to the shake buffer.
        ShakeSample added = pool.obtain();
        added.timestamp = timestamp;
        added.shaky = accelerating;
        added.next = null;
        if (this.newest != null) {
            this.newest.next = added;
        }
        newest = added;
        if (oldest == null) {
            oldest = added;
        }
        size++;
        if (accelerating) {
            activeCount++;
        }
    }

    /**
     * Needs a span of at least 250 ms. Three quarters uses shifts: size 10 needs 5+2 = 7 active;
     * size 3 needs 1+0 = 1.
     */
    boolean isShake() {
        return newest != null
                && oldest != null
                // The window must span at least a quarter second.
                && newest.timestamp - oldest.timestamp >= 250000000L
                // At least 3/4 of the samples must be over the threshold.
                && activeCount >= (size >> 1) + (size >> 2);
    }


}

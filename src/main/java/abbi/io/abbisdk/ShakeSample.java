package abbi.io.abbisdk;

/**
 * A timestamped sample in the shake window, reused through {@link SamplePool}.
 */
class ShakeSample {

    /**
     * Time stamp from the Sensor API.
     */
    long timestamp;

    /**
     * Whether the acceleration of this sample exceeded the threshold.
     */
    boolean shaky;

    /**
     * The next sample, in the window from oldest to newest or in the pool.
     */
    ShakeSample next;

}

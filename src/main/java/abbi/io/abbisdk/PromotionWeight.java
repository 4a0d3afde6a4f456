/*
 * Immutable value object: all four fields are set once in the constructor and are only read back
 * through getters.
 */
package abbi.io.abbisdk;

/**
 * One statistic of a promotion on a view path: its click-through rate and the median session
 * duration it was seen at.
 */
public class PromotionWeight {

    private final String path;
    private final double weight;
    private final double maxDuration;
    private final long id;

    /**
     * No checks are made: any path, including null, and any numbers are kept as given.
     */
    public PromotionWeight(String path, double weight, double maxDuration, long id) {
        this.path = path;
        this.weight = weight;
        this.maxDuration = maxDuration;
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public double getWeight() {
        return weight;
    }

    public double getMaxDuration() {
        return maxDuration;
    }

    /**
     * The promotion this statistic points at.
     */
    public long getTargetIndex() {
        // Returns the same id as getId.
        return id;
    }
}

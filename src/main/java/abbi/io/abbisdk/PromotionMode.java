/*
 * Ways a promotion can be shown; label holds each mode's lowercase name.
 */
package abbi.io.abbisdk;

public enum PromotionMode {
    DEFAULT("default"), SNAPSHOT("snapshot"), PREVIEW("preview");

    public String label;

    private PromotionMode(String label) {
        this.label = label;
    }
}

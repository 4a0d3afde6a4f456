/*
 * Promotion kinds, matched against the numeric type in promotion data through typeId.
 */
package abbi.io.abbisdk;

public enum PromotionType 
{
    DEFAULT(0),
    POPUP(1),
    LOCAL_NOTIFICATION(3),
    ADS(4);

    public int typeId;

    private PromotionType(int typeId) {
        this.typeId = typeId;
    }
}

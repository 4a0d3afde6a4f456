/*
 * Answers stored in PromoRecord; in SdkPrefs only MAYBE gets a show-after time.
 */
package abbi.io.abbisdk;

public enum PromoStatus {
    MAYBE,
    OK,
    NEVER
}

/*
 * Severity levels that SdkLog maps one-to-one onto android.util.Log calls.
 */
package abbi.io.abbisdk;

public enum LogLevel {

    VERBOSE,
    DEBUG,
    INFO,
    WARNING,
    ERROR,

}

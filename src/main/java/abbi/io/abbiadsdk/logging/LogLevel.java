/*
 * Severity levels; Logger maps each to the matching android.util.Log method.
 */
package abbi.io.abbiadsdk.logging;

public enum LogLevel {

    VERBOSE,DEBUG,INFO,WARNING,ERROR

}

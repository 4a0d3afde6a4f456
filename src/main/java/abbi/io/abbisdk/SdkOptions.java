/*
 * Empty options type. VariableReader's public constructor takes one but ignores it.
 */
package abbi.io.abbisdk;

public class SdkOptions {
}

/*
 * Callback that receives a single string result.
 */
package abbi.io.abbisdk;

interface StringCallback {
	public abstract void onResult(String value);
}

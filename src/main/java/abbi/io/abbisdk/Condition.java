/*
 * Declares one check, isMet, reporting whether a condition currently holds.
 */
package abbi.io.abbisdk;

public interface Condition  {

     boolean isMet();
}

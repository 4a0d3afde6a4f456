/*
 * Declares an empty class with no fields or methods.
 */
package abbi.io.abbisdk;

class EmptyHolder {

}

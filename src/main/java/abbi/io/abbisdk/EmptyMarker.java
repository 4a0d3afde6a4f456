/*
 * Declares an empty package-private class with no fields or methods.
 */
package abbi.io.abbisdk;

class EmptyMarker {
}

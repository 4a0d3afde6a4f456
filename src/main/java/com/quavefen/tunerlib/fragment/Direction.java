/*
 * Turning direction a peg position can hold. NONE clears it.
 */
package com.quavefen.tunerlib.fragment;

public enum Direction {
  NONE, CLOCKWISE, COUNTERCLOKWISE
}

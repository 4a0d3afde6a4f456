/*
 * Orders Map entries by their values, largest first, by negating the natural comparison; the
 * values must be mutually Comparable.
 */
package com.quavefen.tunerlib.pitch;

import java.util.Comparator;
import java.util.Map;

final class DescendingValueComparator implements Comparator
{
  @Override
  public int compare(Object first, Object second)
  {
    return ((Comparable)((Map.Entry)first).getValue())
      .compareTo(((Map.Entry)second).getValue()) * -1;
  }
  
  DescendingValueComparator()
  {
    super();
  }
}

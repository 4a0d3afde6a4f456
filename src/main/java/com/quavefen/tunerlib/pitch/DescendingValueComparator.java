package com.quavefen.tunerlib.pitch;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders map entries by value, largest first. The values must be mutually Comparable.
 */
final class DescendingValueComparator implements Comparator
{
  @Override
  public int compare(Object obj, Object obj1)
  {
    return ((Comparable)((Map.Entry)obj).getValue())
      .compareTo(((Map.Entry)obj1).getValue()) * -1;
  }
  
  DescendingValueComparator()
  {
    super();
  }
}

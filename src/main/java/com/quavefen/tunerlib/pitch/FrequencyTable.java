/*
 * Fills 108 frequencies once, when the class loads; callers index the array directly.
 */
package com.quavefen.tunerlib.pitch;

/**
 * Equal-tempered note frequencies, numbered like PitchMath (A440 is 57), so entry 0 is C0.
 */
public class FrequencyTable
{
  public static final double[] frequencies = new double[108];

  static
  {
    // Example: entry 69 gives 880 Hz.
    for (int i = 0; i < frequencies.length; i++)
      frequencies[i] = 440.0 * Math.pow(2, (i - 57) / 12.0);
  }
}

/*
 * Maps a frequency to one of 36 pitch classes by rounding a semitone number in which 440 Hz is 57,
 * then wrapping modulo 36; for example 82.41 Hz gives 28 and 110 Hz gives 33.
 */
package com.quavefen.tunerlib.pitch;

public class PitchMath
{
    public static double tuningBias = 2.2;
    
    public static int toPitchClass(double frequency, int bin)
    { 
      float note = (float) (57 + 12 * (Math.log(frequency / 440) / Math.log(2)));
 
	  int number = (int) (note + 0.5);

	  return number % 36;
    }
}

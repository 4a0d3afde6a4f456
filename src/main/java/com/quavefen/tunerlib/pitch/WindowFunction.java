/*
 * Applies a Hann window, writing each sample times 0.5 − 0.5·cos(2πi/(N−1)) into window, which
 * must be at least as long as data. The end samples get weight 0 and a middle sample at i =
 * (N−1)/2 gets weight 1.
 */
package com.quavefen.tunerlib.pitch;

public class WindowFunction
{
    public static void applyWindow(double[] data, double[] window) 
    {
    	/* apply hanning window */
    	WindowFunction.applyCosineWindow(data, window, .5d, .5d);
    }

	private static void applyCosineWindow(double[] data, double[] window, double alpha, double beta) 
	{
	  int size = data.length;
	  
	  double last = size - 1;

	  for (int i = 0; i < size; i++)
		window[i] = (alpha - beta * (float) Math.cos(2 * (float) Math.PI * i / last)) * data[i];
	}
}

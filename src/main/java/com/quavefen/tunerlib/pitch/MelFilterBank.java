/*
 * Builds 26 overlapping triangular filters whose edges are spaced evenly on the mel scale between
 * minHz and maxHz. It then merges them into one weight per index: each point rises from 0 toward 1
 * at a filter's center and falls back to 0 at its end. Filter i takes its start, center and end
 * from points i, i+1 and i+2.
 */
package com.quavefen.tunerlib.pitch;

public class MelFilterBank
{
    private int[] centers;
    private final int numFilters = 26;
    private final int numPoints = numFilters + 2;
    private double[] weights;
    private MelFilter filters[];

    public MelFilterBank(double minHz, double maxHz, int fftSize, double overlap)
    {
        centers = new int[numPoints];
        // One weight per index, for fftSize entries; every filter edge index must fall below
        // fftSize.
        weights = new double[fftSize];

        filters = new MelFilter[numPoints];
        
        double minMel = hzToMel(minHz);
        double maxMel = hzToMel(maxHz);
        
        // 26 filters need 28 points spaced evenly in mel, the last one at maxHz.
        double stp = (maxMel - minMel) / (double) (numPoints - 1);

        for (int index = 0; index < numPoints; index++)
        {
          double melValue = index * stp + minMel;
          double freqValue = melToHz(melValue);

          // Turns a frequency into an index; with overlap = 44100, 80 Hz gives floor(80 * 22051 /
          // 44100) = 40.
          centers[index] = (int) Math.floor(freqValue * (overlap / 2.0 + 1.0) / overlap);
          filters[index] = new MelFilter(this, centers[index], -1, -1);

          // A point is the center of the previous filter and the end of the one before that. After
          // the loop, filters 0 to 25 are complete, and only the last two keep -1.
          if (index > 0)
        	  filters[index - 1].center = centers[index];

          if (index > 1)
        	  filters[index - 2].end = centers[index];
        }
    
        computeWeights();
    }

    public static double hzToMel(double hz)
    {
      // Mel conversion; melToHz is its exact inverse.
      return 1125.0 * Math.log(1.0 + hz / 700.0);
    }

    private static double melToHz(double mel)
    {
      return (Math.exp(mel / 1125.0) - 1.0) * 700.0;
    }

    private void computeWeights()
    {
    	for (int index = 0; index < numFilters; index++)
        {
            MelFilter filter = filters[index];

            double stepUp = 1d / (filter.center - filter.start);
            double stepDown = 1d / (filter.end - filter.center);

            int step = 0;
            // The rising edge starts at weight 0 on start. Where it overlaps an earlier filter's
            // falling edge, the larger weight is kept.
            for (int i = filter.start; i < filter.center; i++)
            {
                double weight = step * stepUp;
                step++;

                if (weight < weights[i])
                    continue;

                weights[i] = weight;
            }

            weights[filter.center] = 1;
            // The count runs down so the falling edge reaches 0 at end; with center 40 and end 44,
            // bins 41 to 44 get 3/4, 2/4, 1/4 and 0.
            int remaining = filter.end - filter.center - 1;

            for (int i = filter.center + 1; i <= filter.end; i++, remaining--)
            {
                weights[i] = remaining * stepDown;
            }
        }
    }
}

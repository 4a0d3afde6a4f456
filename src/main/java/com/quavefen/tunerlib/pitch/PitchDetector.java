/*
 * Turns one windowed sample buffer into a PitchProfile. The buffer goes through an in-place FFT.
 * For each low bin, the magnitudes of the bin and its 2nd and 3rd harmonics are multiplied, and
 * the product is added to one of 36 pitch classes. init must run before detect so that the shared
 * static FFT exists.
 */
package com.quavefen.tunerlib.pitch;

public class PitchDetector 
{
  private static FFT fft = null;
  private static MelFilterBank melFilterBank = null;

  private static double magnitude(double[] real, double[] imag, int i)
  {
    return Math.sqrt(real[i] * real[i] + imag[i] * imag[i]);
  }

  public static PitchProfile detect(double[] buffer)
  {
    Object ret[] = harmonicSums(buffer);
	  
    double[] pcp = (double[]) ret[0];
    double[] spectrum = (double[]) ret[1];
    
    // The third element is the largest harmonic product, boxed as a Double and read back through
    // its string form.
    double ratio = new Double(ret[2].toString()).doubleValue();
    return new PitchProfile(pcp, spectrum, ratio);
  }
  
  public static void init()
  {
    fft = new FFT(PolyphonicDetector.getFftBits());
    
    melFilterBank = new MelFilterBank(80, 3000, 8192, 44100);
  }
  
  protected static Object[] harmonicSums(double[] buffer)
  {
    int n = 3;
    double maxValue = Double.MIN_VALUE;
    double maxSample = Double.MIN_VALUE;
    
    double imag[] = new double[PolyphonicDetector.getFftSize()];
    double[] pcp = new double[36];
    double[] spectrum = new double[36];
    double[] energy = new double[36];
    
    // The FFT overwrites buffer with the real part; imag starts all zero.
    fft.transform(buffer, imag, false);

    int nbSpectrum = PolyphonicDetector.getFftSize() / 2;
    int firstLimit;
    
    double[] freqs = new double[nbSpectrum];
    
    // With fftSize 16384 this gives 8192 / 3 = 2730, so the highest harmonic read, 3 * 2729 =
    // 8187, stays inside the lower half of the spectrum.
    firstLimit = (int) (nbSpectrum / (n * 1.0));
    
    for (int i = 1; i < firstLimit; i++)
    {
      // With 11025 Hz over 16384 bins and a decimation of 4, bin 600 maps to 600 * 0.6729 / 4 ≈
      // 100.9 Hz.
      double freq = ((i * PolyphonicDetector.getBinWidth()) / PolyphonicDetector.getDecimation());
      
      freqs[i] = freq;
      
      if (freq < 20) continue;
      
      double sum = 1;
      
      // use first n harmonics in harmonic sum
      for(int j = 1; j < n; j++)
        sum *= magnitude(buffer, imag, (j + 1) * i);
      
      sum *= magnitude(buffer, imag, i);
      
      maxValue = Math.max(maxValue, sum);
      
      // increase harmonic sum in the pitch class of the fundamental freq
      int note = PitchMath.toPitchClass(freq, i);
      pcp[note] += sum;
      
      // For each class, spectrum keeps the frequency of the single bin with the largest product.
      if(energy[note] < sum)
      {
    	energy[note] = sum;
    	spectrum[note] = freq;
      }
      maxSample = Math.max(maxSample, buffer[i]);
    }
    
    return new Object[] {pcp, spectrum, maxValue}; 
  }
}

/*
 * Holds the capture and analysis sizes as shared static values and runs detection. start launches
 * a RecordingThread that fills buffer and calls processBuffer. processBuffer windows the samples,
 * builds a PitchProfile and hands it to the listener while running is true; stop only clears that
 * flag.
 */
package com.quavefen.tunerlib.pitch;

import android.media.AudioFormat;

public class PolyphonicDetector
{
  /* decimates the signal by this amount (keeps every [decimation]th sample)
   * need to set sampleRate to (44100 / decimation) or thereabouts*/
  protected static int decimation    	= 4;

  /**
   * With decimation 4 this is 14, so fftSize is 16384.
   */
  protected static int fftBits 			= 17 - (decimation - 1);	// FFT size = 2^bits. 16 means FFT size = 65536 samples
  protected static int fftSize 			= 1 << fftBits;
  public static  int sampleRate 		= 44100/ 4;					// 44100 / 4 = 11025
  /**
   * 11025 / 16384 ≈ 0.673 Hz per bin.
   */
  protected static double binWidth 		= (double) sampleRate / (double) fftSize;
  public static  double gain			= 0.00008;
  public static  double refFrequency 	= (sampleRate) / FrequencyTable.frequencies[0];
  /**
   * 4096 shorts per read; after keeping every 4th one, each read adds 1024 samples.
   */
  protected static int readSize 		= (fftSize / 4);
  
  /**
   * The recording thread writes, wrapping, only the first fftSize / decimation = 4096 slots, so
   * the rest stay 0.
   */
  protected double[] buffer       		= new double[fftSize]; 
  protected OnPitchListener listener;
  protected volatile boolean running;

  Thread thread;
  
  int channelConfig 					= AudioFormat.CHANNEL_IN_MONO;
  int audioFormat 						= AudioFormat.ENCODING_PCM_16BIT;
  
  int writePos = 0;

  public static void setGain(double factor)
  {
    // A factor of 0 leaves gain unchanged. Any other factor multiplies into the gains applied
    // before, and the detector is rebuilt.
    double multiplier = factor == 0 ? 1 : factor;
	  
    gain *= multiplier;
	  
    PitchDetector.init();
  }
  
  public PolyphonicDetector(OnPitchListener listener)
  {
    this.listener = listener;
  }
  
  public static double getBinWidth()
  {
    return binWidth;
  }
  
  public static int getFftSize()
  {
    return fftSize;
  }
  
  public static int getFftBits()
  {
    return fftBits;
  }

  public static double getDecimation()
  {
	return decimation;  
  }
  
  public void start()
  {
	  // Ignores start while a thread is alive or running is already set.
	  if (thread != null && thread.isAlive() || running)
	    return;

	  running = true;
	  thread = new RecordingThread(this);
	  thread.start();
  }
  
  public void processBuffer(double[] buffer)
  {
	  // The FFT works in place on window, so the shared buffer itself is never transformed.
	  double[] window = new double[buffer.length];
	  		  
	  WindowFunction.applyWindow(buffer, window);
	  
	  PitchProfile profile = PitchDetector.detect(window);

	  // Checking running here stops callbacks after stop even when a buffer is already in
	  // progress.
	  if (profile != null && listener != null && running)
	     listener.onPitch(profile);
  }
  
  public void stop()
  {
    running = false;
  }
}

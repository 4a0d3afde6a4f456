/*
 * Callback through which the detector passes each finished PitchProfile to its client.
 */
package com.quavefen.tunerlib.pitch;

public interface OnPitchListener 
{
  void onPitch(final PitchProfile pc);
}

package com.quavefen.tunerlib.pitch;

import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

class RecordingThread extends Thread
{

    final PolyphonicDetector owner;

    RecordingThread(PolyphonicDetector owner)
    {
        super();
        this.owner = owner;
    }

    @Override
    public void run()
    {
        AudioRecord recorder = null;
        try
        {
             // -19 is Android's urgent-audio priority.
             android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            
            int bufferSize =  AudioRecord.getMinBufferSize(PolyphonicDetector.sampleRate, owner.channelConfig, owner.audioFormat);
            // Source 1 is the microphone. The buffer is four times the minimum to absorb
            // processing delays.
            recorder =  new AudioRecord(MediaRecorder.AudioSource.MIC, PolyphonicDetector.sampleRate, owner.channelConfig, owner.audioFormat, bufferSize * 4);
            
            short recordedShorts[] = new short[PolyphonicDetector.readSize];
            // running is set by start(), so a stop() that comes before this point still ends the
            // loop; a recorder that fails to start throws before the loop begins.
            recorder.startRecording();
            
            while (owner.running) 
              try
              {
                int n = recorder.read(recordedShorts, 0, PolyphonicDetector.readSize);
                // Keeps every decimation-th sample, so 4096 samples read give 1024 written.
                for(int i = 0; i < PolyphonicDetector.readSize && i < n; i += PolyphonicDetector.decimation)
                {
                  // Writes wrap within fftSize/decimation (4096) slots. 16-bit samples scale into
                  // [-1, 1).
                  owner.buffer[(owner.writePos++ % (PolyphonicDetector.fftSize / PolyphonicDetector.decimation))]
                    = ((double) recordedShorts[i]) / 32768D;
                }
                
                owner.processBuffer(owner.buffer);
              }
              catch(Exception e)
              {
                // A failed read is logged and the loop continues.
                Log.e("PolyphonicProcessor", "Exception in audio recorder loop", e);
              }

        }
        catch (Throwable t)
        {
          t.printStackTrace();
          Log.e("AudioRecord", "Recording Failed");
        }
        finally
        {
          // thread is cleared only when a recorder was created. An uninitialized recorder
          // (no microphone) can't be stopped, only released.
          if(null != recorder)
          {
            if(recorder.getState() == AudioRecord.STATE_INITIALIZED)
              recorder.stop();
            recorder.release();
            owner.thread = null;
          }
        }
    }
}

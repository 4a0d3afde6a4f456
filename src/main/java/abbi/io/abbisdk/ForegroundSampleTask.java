/*
 * Runnable that runs one SamplingManager.doSample pass; startSampling schedules it every second on
 * a live scheduler.
 */
package abbi.io.abbisdk;

class ForegroundSampleTask implements Runnable {
    final SamplingManager sampler;

    ForegroundSampleTask(SamplingManager sampler) {
        this.sampler = sampler;
    }

    @Override
    public void run() {
        sampler.doSample();
    }
}

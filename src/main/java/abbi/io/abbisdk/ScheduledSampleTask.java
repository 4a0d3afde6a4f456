/*
 * Runnable that calls doSample on its SamplingManager; startSampling uses it when a new scheduler
 * replaces a shut-down one.
 */
package abbi.io.abbisdk;

class ScheduledSampleTask implements Runnable {
    final SamplingManager sampler;

    ScheduledSampleTask(SamplingManager sampler) {
        this.sampler = sampler;
    }

    @Override
    public void run() {
        sampler.doSample();
    }
}

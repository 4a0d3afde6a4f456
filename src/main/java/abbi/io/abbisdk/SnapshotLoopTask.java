/*
 * Stateless Runnable with no fields, so one instance can be scheduled again and again.
 */
package abbi.io.abbisdk;

/**
 * Body of the scheduled task. Each run goes through getInstance() and performs one snapshot tick.
 */
final class SnapshotLoopTask implements Runnable {

    @Override
    public void run() {
        SnapshotManager.getInstance().takeSnapshotLoop();
    }
}

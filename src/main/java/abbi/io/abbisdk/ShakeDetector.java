/*
 * Detects shakes from the accelerometer. Each reading is marked as over or under the threshold and
 * added to a ShakeWindow. When the window reports a shake, it is cleared and the ShakeListener is
 * called once. Readings arrive only after register succeeds.
 */
package abbi.io.abbisdk;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class ShakeDetector implements SensorEventListener {

    private int threshold = 13;
    private SensorManager sensorManager;
    private final ShakeListener listener;
    private Sensor sensor;
    private final ShakeWindow window = new ShakeWindow();

    public ShakeDetector(ShakeListener listener) {
        this.listener = listener;
    }


    private boolean exceedsThreshold(SensorEvent event) {
        final float x = event.values[0];
        final float y = event.values[1];
        final float z = event.values[2];

        // Compares the squared magnitude with the squared threshold, avoiding a square root. (10,
        // 8, 3) gives 173 > 169 and counts; (9, 9, 0) gives 162 and does not.
        return x * x + y * y + z * z > threshold * threshold;
    }


    /**
     * Registers this listener on the accelerometer; returns whether one is available.
     */
    public boolean register(SensorManager sensorManager) {

        // The sensor is looked up only while none is held, so repeated calls register once. A
        // failed lookup is retried on the next call.
        if (sensor == null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null) {
                this.sensorManager = sensorManager;
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
            }
        }
        return sensor != null;
    }

    @Override public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Do nothing.
    }

    @Override public void onSensorChanged(SensorEvent event) {
        boolean accelerating = exceedsThreshold(event);
        long timestamp = event.timestamp;
        window.add(timestamp, accelerating);
        // Only clear the buffer and invoke the callback once the window holds a shake.
        if (window.isShake()) {
            window.clear();
            listener.onShake();
        }
    }


}

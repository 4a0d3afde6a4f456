/*
 * Classifies how the user is moving from linear acceleration. Each reading's magnitude is
 * buffered, and when ten are held, the next reading averages them. That average sets a STATIC,
 * SLOW_WALK, FAST_WALK or RUNNING label through UserData and empties the buffer. start and stop
 * register and unregister the listener on the SensorManager obtained in the constructor.
 * Uncalibrated gyroscope readings, when delivered, only update the last magnitude and vector.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.ArrayList;

public class StepDetector implements SensorEventListener {

    private Sensor linearAccelSensor;
    /**
     * Static, so each new instance replaces the manager shared by all instances.
     */
    private static SensorManager sensorManager;

    private Sensor gyroSensor;
    private float[] lastGyro = new float[3];
    private double lastMagnitude = -1;

    private ArrayList samples;

    public StepDetector() {
        sensorManager = (SensorManager) ABBI.getApp().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            linearAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

            // The uncalibrated gyroscope type exists only from API level 18 (Jelly Bean MR2).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                gyroSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
            }

            samples = new ArrayList();
        }
    }

    /**
     * Returns one minus the smaller-to-larger ratio. Dividing both by ten until val1 is at most 1
     * leaves that ratio unchanged. For 25 and 20: 1 - 0.2/0.25 = 0.2.
     */
    private double similarity(double val1, double val2) {

        while (val1 > 1){
            val1 = val1/10;
            val2 = val2/10;
        }

        return 1 - ((val1 > val2) ? val2/val1 : val1/val2);

    }

    private double roundTo(double val, double places) {
        double factor = Math.pow(10, places);
        // Example: 1.23456 with places 3 gives round(1234.56) / 1000 = 1.235.
        return (Math.round(val * factor) / factor);
    }

    private double magnitude (float... values) {

        double magnitude = 0;
        for (int i = 0; i < values.length; i++) {
            magnitude += values[i] * values[i];
        }

        // Euclidean length of the values; (3, 4, 0) gives 5.
        return java.lang.Math.sqrt(magnitude);
    }

    public double processAcceleration(float[] values) {

        //Magnitude of acceleration (m/s^2) already formula'ized
        double magnitude = roundTo(magnitude(values), 3);

        //Check for a reliable mode
        double mode = 0;
        // The reading that triggers averaging is not buffered, so a cycle spans eleven readings.
        if (samples.size() == 10){

            int size = samples.size();
            double sum = 0;
            for (int i = 0; i < size; i++){
                sum += (double)samples.get(i);
            }

            // mode holds the mean. Ten magnitudes summing to 0.3 give 0.03, which is labelled
            // SLOW_WALK.
            mode = sum/size;

            //Any activity below 0.008
            if (mode < 0.008){
                UserData.getInstance().setUserPdr("STATIC");
            } else if (mode > 0.008 && mode <= 0.05){
                UserData.getInstance().setUserPdr("SLOW_WALK");
            } else if (mode > 0.05 && mode <= 0.08){
                UserData.getInstance().setUserPdr("FAST_WALK");
            } else {
                UserData.getInstance().setUserPdr("RUNNING");
            }

            samples.clear();

        } else {
            samples.add(magnitude);
        }


        // Zero on calls that only buffer a reading.
        return mode;
    }

    public void start () {
        if (sensorManager != null) {
            // SENSOR_DELAY_GAME sets the requested delivery rate. Only the linear acceleration
            // sensor is registered here.
            sensorManager.registerListener(this, linearAccelSensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        switch (event.sensor.getType()){

            case Sensor.TYPE_LINEAR_ACCELERATION:
                //Process data here
                processAcceleration(event.values);

                break;

            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:

                float[] gy = new float[3];

                gy[0] = event.values[0];
                gy[1] = event.values[1];
                gy[2] = event.values[2];

                double magnitude = magnitude(gy);

                if (-1 != lastMagnitude){
                    double similarity = similarity(magnitude, lastMagnitude);
                    if ( similarity > .9){
                    }
                }

                lastMagnitude = magnitude;
                lastGyro = gy;
                break;
        }
    }
}

/*
 * Turns accelerometer readings into a moving-or-still signal. Each reading is compared with the
 * one before it, and the length of the change vector is checked against MOVE_THRESHOLD. After
 * start, the first reading only sets the baseline; every later reading calls the listener once.
 * stop unregisters the listener, and calling start again resets the baseline.
 */
package net.dalrezo.aidetect.utils.photo.camera.customcamera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer and reports, on every reading, whether the phone is held still:
 * it is moving when the acceleration changed by more than MOVE_THRESHOLD since the last reading.
 */
public class SensorController implements SensorEventListener {
    // m/s², change between two readings
    private static final float MOVE_THRESHOLD = 0.8f;

    /**
     * isStable and isMoving are always opposite.
     */
    public interface CameraStableListener {
        void onStable(boolean isStable, boolean isMoving);
    }

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final CameraStableListener listener;
    /**
     * The previous reading; null until the first reading after start.
     */
    private float[] last;

    public SensorController(Context context, CameraStableListener listener) {
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    public void start() {
        // Cleared so a reading taken before a stop is never compared with one taken after the
        // restart.
        last = null;
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        sensorManager.unregisterListener(this, sensor);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Copied because the framework may reuse the event and its values array for later
        // readings.
        float[] values = event.values.clone();
        if (last == null) {
            last = values;
            return;
        }
        // Example: readings (0, 0, 9.8) then (0.6, 0, 10.4) give sqrt(0.36 + 0.36) ≈ 0.85, which
        // is above 0.8, so the phone counts as moving.
        double change = Math.sqrt(Math.pow(values[0] - last[0], 2) + Math.pow(values[1] - last[1], 2) + Math.pow(values[2] - last[2], 2));
        last = values;
        boolean isMoving = change > MOVE_THRESHOLD;
        listener.onStable(!isMoving, isMoving);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}

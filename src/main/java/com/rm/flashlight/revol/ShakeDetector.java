package com.rm.flashlight.revol;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * ShakeDetector detects device shake gestures using the accelerometer.
 * Accumulates the magnitude changes with decay to reduce random/ambient shake noise.
 * Requires several consecutive strong samples above threshold to trigger.
 */
public class ShakeDetector implements SensorEventListener {
    final private static String TAG = "ShakeDetector";

    // Sensor access
    private SensorManager sensorManager;
    private ShakeListener listener;
    private Context context;

    // Current sensor readings (raw)
    private float accelX, accelY, accelZ;

    // Previous and current magnitude
    private float previousMagnitude, currentMagnitude;

    // Decaying sum of magnitude changes - smooths out random noise.
    private float smoothedDelta;

    // Scale mapping the sensitivity (0-100) to the threshold.
    private final double thresholdScale = 0.50;

    // Last evaluated sample timestamp
    private long lastShakeTime;

    // Minimum interval between evaluated samples (ms)
    private final long debounceMillis = 5;

    // Number of consecutive strong samples required to trigger a shake.
    private final int requiredShakes = 3;

    // Threshold for shake detection (filtered delta value)
    private double threshold;
    private final double shakeLimit = 50;

    // Counter for consecutive shakes above threshold
    private int shakeCount;

    // region --- Interface ---

    /** Listener callback for shake events. */
    public interface ShakeListener {
        void onShake();
    }

    /**
     * Until configure runs, threshold is 0.
     */
    public ShakeDetector(Context context) {
        this.context = context;
    }

    /**
     * Configures the shake detector.
     *
     * @param sensitivity 0-100: higher values require stronger shakes.
     * @param listener    Callback invoked on detected shake.
     */
    public void configure(int sensitivity, ShakeListener listener) {
        this.listener = listener;

        // Sensitivity 50 gives a threshold of 25, and sensitivity 0 gives 0. The same value gates
        // both the horizontal acceleration and smoothedDelta.
        threshold = sensitivity * thresholdScale;

        // Initialize gravity baseline
        currentMagnitude = SensorManager.GRAVITY_EARTH;
        previousMagnitude = SensorManager.GRAVITY_EARTH;
    }

    /** Registers the accelerometer for monitoring. */
    public synchronized void register() {
        // Registers only once; further calls do nothing until unregister. After release, context
        // is null and it never registers again.
        if (sensorManager == null && context != null) {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /** Unregisters the accelerometer. */
    public void unregister() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
        sensorManager = null;
        // The listener is cleared as well, so configure must run again before shakes are reported.
        listener = null;
    }

    /** Full cleanup - safe to call at any time. */
    synchronized public void release() {
        try {
            if (sensorManager != null) {
                sensorManager.unregisterListener(this);
            }
        } catch (Exception ex) {
            // ignore
        } finally {
            sensorManager = null;
            context = null;
            listener = null;
        }
    }

    // endregion

    // region --- SensorEventListener ---

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) return;

        // Update raw acceleration values
        accelX = event.values[0];
        accelY = event.values[1];
        accelZ = event.values[2];

        previousMagnitude = currentMagnitude;

        // Calculate acceleration magnitude
        currentMagnitude = (float) Math.sqrt(accelX * accelX + accelY * accelY + accelZ * accelZ);

        // Calculate raw delta from previous sample
        float rawDelta = Math.abs(currentMagnitude - previousMagnitude);

        // Accumulate the delta with decay.
        // A real deliberate shake produces sustained high delta that survives the decay.
        smoothedDelta = smoothedDelta * 0.8f + rawDelta;

        // Ignore readings with weak horizontal acceleration
        if (Math.abs(accelX) + Math.abs(accelY) < threshold) return;

        // Check debounce window
        if (System.currentTimeMillis() - lastShakeTime > debounceMillis) {
            lastShakeTime = System.currentTimeMillis();

            if (smoothedDelta > threshold) {
                // Increment consecutive shake count
                if (++shakeCount > requiredShakes) {
                    // Trigger shake event
                    shakeCount = 0;
                    // Pushing the timestamp 1000 ms into the future makes the debounce check fail
                    // for about a second after a shake.
                    lastShakeTime = System.currentTimeMillis() + 1000; // Extended cooldown

                    if (listener != null) {
                        // Reset state before callback
                        previousMagnitude = 0;
                        currentMagnitude = 0;
                        smoothedDelta = 0;

                        listener.onShake();
                    }
                }
            } else {
                // Gradual decay: reduce consecutive count.
                // Allows a few weak samples to pass during genuine shaking
                // without resetting the streak entirely.
                if (shakeCount > 0) {
                    // A weak sample lowers the streak by one instead of clearing it; with the
                    // pre-increment and the > 3 test, a net fourth strong sample triggers.
                    shakeCount--;
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    // endregion
}

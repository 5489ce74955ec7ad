/*
 * Drives a compass image from smoothed accelerometer and magnetometer readings, and shows the
 * battery level as text and an icon. It also shows a torch toggle button whose work is handed to a
 * CompassCallback. The constructor gets the sensors only when the device reports both sensor
 * features. Sensor updates do nothing until bindViews has supplied the compass view. Each sensor
 * sample updates a filtered vector, turns both vectors into an azimuth and posts it to the compass
 * view. Battery and visibility changes are posted through the Handler given to the constructor,
 * and release unregisters the listener and drops every reference.
 */
package com.rm.flashlight.revol;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

// CompassController handles the compass display and battery level indicator.
public class CompassController {
    final private static String TAG = "CompassController";

    /**
     * Set by bindViews and read on every sensor event. release nulls it, which the posted runnable
     * below checks before it touches the view.
     */
    private Compass compass;
    private ImageView batteryIcon, btSwitch;
    private TextView batteryText;
    private FrameLayout compassLayout;
    /**
     * Cleared in the constructor when either sensor feature is missing. setCompassVisible later
     * overwrites it with the requested visibility.
     */
    private boolean compassEnabled = true;
    private CompassCallback callback;
    private Handler handler;

    private SensorManager sensorManager;
    private Sensor magnetometer, accelerometer;
    /**
     * Both filtered vectors start at zero and move toward real readings only through the 0.97
     * filter in onSensorChanged.
     */
    private float[] accelValues = new float[3];
    private float[] magnetValues = new float[3];
    /**
     * These are 4x4 buffers. SensorManager.getRotationMatrix and getOrientation accept either 9-
     * or 16-element matrices.
     */
    private float[] rotationMatrix = new float[16];
    private float[] inclinationMatrix = new float[16];
    private float[] orientation = new float[3];

    /**
     * In this class, 1 is the only action code passed to getToggleIcon and onToggleAction.
     */
    public interface CompassCallback {
        void onToggleAction(int action);

        int getToggleIcon(int action);

        void onSwitchDisabled();
    }

    public CompassController(Context context, Handler handler) {

        this.handler = handler;

        // Both compass and accelerometer are required; without them no sensor manager is fetched, and
        // startSensors and stopSensors do nothing.
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)
                || !pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
            compassEnabled = false;
        }

        if (!compassEnabled) return;

        // If the lookup throws, the sensor fields stay null, so startSensors returns or skips the
        // missing sensor.
        try {
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        } catch (Exception ex) {
            // ignore
        }
    }

    public void setCallback(CompassCallback callback) {
        this.callback = callback;
    }

    public void bindViews(View view) {
        compass = view.findViewById(R.id.ivCompass);
        batteryIcon = view.findViewById(R.id.battery);
        batteryText = view.findViewById(R.id.batpct);
        compassLayout = view.findViewById(R.id.CompassLayout);
        btSwitch = view.findViewById(R.id.btswitch);
        btSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    // The icon is updated on the click thread first. The toggle work then runs on
                    // a new thread for each click, so repeated clicks can run onToggleAction at
                    // the same time.
                    int iconId = callback.getToggleIcon(1);
                    btSwitch.setImageResource(iconId);
                    new Thread() {
                        @Override
                        public void run() {
                            callback.onToggleAction(1);
                        }
                    }.start();
                }
            }
        });
    }

    /** Updates the toggle icon based on torch state. */
    public void updateSwitchImage(boolean torchOn) {
        if (btSwitch != null) {
            btSwitch.setImageResource(torchOn ? R.drawable.bt_on : R.drawable.bt_off);
        }
    }

    public void setSwitchEnabled(boolean enabled) {
        if (btSwitch == null) return;
        btSwitch.setEnabled(enabled);
        // Only disabling reports to the callback; enabling just re-enables the button.
        if (!enabled && callback != null) {
            callback.onSwitchDisabled();
        }
    }

    public void setCompassVisible(final boolean visible) {
        this.compassEnabled = visible;
        // Posted through the handler so callers on any thread can change visibility. Exceptions,
        // such as compassLayout not yet being bound, are swallowed.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    compassLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                } catch (Exception ex) {
                    // ignore
                }
            }
        });
    }

    public void updateBattery(final int level) {
        // If the views are not bound yet, the update is dropped, not queued for later.
        if (batteryIcon == null || batteryText == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // For example, a level of 47 shows "47 %".
                    batteryText.setText(level + " %");
                    batteryIcon.setImageResource(batteryIconFor(level));
                } catch (Exception ex) {
                    // ignore
                }
            }
        });
    }

    /**
     * Picks one of eleven icons by tens digit. For example, 47 gives tens 4 and bat4, 94 gives
     * bat9, and any value of 95 or more, including 100, returns bat10 early. Negative input gives
     * tens 0 or below, and both cases map to bat0.
     */
    private int batteryIconFor(int percentage) {
        int tens = percentage / 10;
        if (percentage >= 95) return R.drawable.bat10;
        switch (tens) {
            case 0: return R.drawable.bat0;
            case 1: return R.drawable.bat1;
            case 2: return R.drawable.bat2;
            case 3: return R.drawable.bat3;
            case 4: return R.drawable.bat4;
            case 5: return R.drawable.bat5;
            case 6: return R.drawable.bat6;
            case 7: return R.drawable.bat7;
            case 8: return R.drawable.bat8;
            case 9: return R.drawable.bat9;
            case 10: return R.drawable.bat10;
            default: return R.drawable.bat0;
        }
    }

    // Register sensor listeners for the compass.
    public void startSensors() {
        // Null when the device lacks either feature or the system-service lookup failed.
        if (sensorManager == null) return;
        if (magnetometer != null) {
            // Both sensors share one listener at game rate; onSensorChanged tells them apart by
            // comparing event.sensor.
            sensorManager.registerListener(sensorListener, magnetometer, SensorManager.SENSOR_DELAY_GAME);
        }
        if (accelerometer != null) {
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    // Unregister sensor listeners.
    public void stopSensors() {
        if (sensorManager != null) {
            // unregisterListener with only the listener removes it from every sensor it was
            // registered for.
            sensorManager.unregisterListener(sensorListener);
        }
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (compass == null) return;
                if (event.sensor == accelerometer) {
                    // Low-pass filter that keeps 97% of the old value. Starting from 0 with a
                    // reading of 9.8, the first sample gives 0.294, so the values settle over many
                    // samples.
                    accelValues[0] = accelValues[0] * 0.97f + event.values[0] * (1 - 0.97f);
                    accelValues[1] = accelValues[1] * 0.97f + event.values[1] * (1 - 0.97f);
                    accelValues[2] = accelValues[2] * 0.97f + event.values[2] * (1 - 0.97f);
                } else if (event.sensor == magnetometer) {
                    magnetValues[0] = magnetValues[0] * 0.97f + event.values[0] * (1 - 0.97f);
                    magnetValues[1] = magnetValues[1] * 0.97f + event.values[1] * (1 - 0.97f);
                    magnetValues[2] = magnetValues[2] * 0.97f + event.values[2] * (1 - 0.97f);
                }

                // Uses the latest filtered vectors of both sensors, whichever one fired. It
                // returns false, for example in free fall, and then no direction is posted.
                boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
                        accelValues, magnetValues);
                if (!success) return;

                SensorManager.getOrientation(rotationMatrix, orientation);
                // orientation[0] is in radians, from -π to π. Adding 360 and taking the remainder
                // maps it into [0, 360); for example, -90° becomes 270°.
                final float azimuth = ((float) Math.toDegrees(orientation[0]) + 360f) % 360f;

                if (compass != null) {
                    // Posted so the view is changed on its own thread. compass is checked again
                    // inside because release may null it before the runnable runs.
                    compass.post(new Runnable() {
                        @Override
                        public void run() {
                            if (compass != null) {
                                // The azimuth is negated and truncated to whole degrees, so 270.7
                                // is passed as -270.
                                compass.setDirection((int) -azimuth);
                            }
                        }
                    });
                }
            } catch (Exception ex) {
                // ignore
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };

    /** Cleans up all references. */
    public void release() {
        compass = null;
        batteryIcon = null;
        batteryText = null;
        compassLayout = null;
        // Unregisters before the manager reference is dropped, so no further sensor events reach
        // the listener.
        if (sensorManager != null && sensorListener != null) {
            sensorManager.unregisterListener(sensorListener);
        }
        sensorManager = null;
        magnetometer = null;
        accelerometer = null;
        handler = null;
        btSwitch = null;
        callback = null;
    }
}

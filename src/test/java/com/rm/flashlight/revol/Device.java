/*
 * Static test helpers built on Robolectric shadows, all reaching system services through the
 * Robolectric application context. They add a flash camera with id "0", sensors and compass
 * features to the shadow device. They also send accelerometer samples spaced in real time, read
 * back the torch state and image resource ids, and idle the main looper while polling a condition.
 */
package com.rm.flashlight.revol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.Callable;

/** Test helper: the device parts that Robolectric leaves out (flash camera, sensors). */
public final class Device {

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static void addFlashCamera() {
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        ((ShadowCameraCharacteristics) Shadow.extract(flash)).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(cameraManager()).addCamera("0", flash);
        try {
            // Records an initial off state for camera "0", which torchOn reads. Any failure here
            // aborts the test as an AssertionError.
            cameraManager().setTorchMode("0", false);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static CameraManager cameraManager() {
        return (CameraManager) context().getSystemService(Context.CAMERA_SERVICE);
    }

    static boolean torchOn() {
        // Reads only camera "0", the one addFlashCamera registers.
        return shadowOf(cameraManager()).getTorchMode("0");
    }

    static SensorManager sensorManager() {
        return (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
    }

    static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    static void addCompassFeatures() {
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, true);
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
    }

    /** Sends one accelerometer sample, 10 ms after the last one (ShakeDetector reads the real clock). */
    static void accelerate(Sensor accelerometer, float x, float y) throws InterruptedException {
        Thread.sleep(10);
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{x, y, 0}).setTimestamp(0).build());
    }

    /** A shake by ShakeDetector's rule at sensitivity 50: four strong samples, then the cool-down. */
    static void shake(Sensor accelerometer) throws InterruptedException {
        for (int i = 0; i < 4; i++)
            accelerate(accelerometer, i % 2 == 0 ? 40 : 15, i % 2 == 0 ? 0 : 15);
        Thread.sleep(1010);
    }

    static int imageOf(ImageView view) {
        // Tests compare images by the resource id their drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Idles the main looper until the condition holds, for at most five seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 250 rounds of 20 ms. When time runs out it returns without failing, so callers
        // assert the condition themselves.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Only static helpers; the class is never instantiated.
     */
    private Device() {
    }
}

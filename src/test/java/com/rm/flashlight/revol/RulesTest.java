/*
 * Checks two rules without an activity. One is ShakeDetector's counting of accelerometer samples,
 * fed through the shadow sensor manager with real-time gaps. The other is CompassController's
 * choice of battery icon for levels inside and outside 0 to 100.
 */
package com.rm.flashlight.revol;

import static com.rm.flashlight.revol.Device.accelerate;
import static com.rm.flashlight.revol.Device.context;
import static com.rm.flashlight.revol.Device.imageOf;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Shared by every listener this test creates, so the count carries on across the detector
     * swap.
     */
    private int shakes;

    private ShakeDetector detector(int sensitivity) {
        ShakeDetector detector = new ShakeDetector(context());
        detector.configure(sensitivity, new ShakeDetector.ShakeListener() {
            public void onShake() {
                shakes++;
            }
        });
        detector.register();
        return detector;
    }

    @Test
    public void shakeNeedsStrongHorizontalStreakAndCoolsDown() throws Exception {
        Sensor accelerometer = Device.addSensor(Sensor.TYPE_ACCELEROMETER);
        // Sensitivity 50 is the level that Device.shake is built for.
        ShakeDetector detector = detector(50);

        // strong changes but weak horizontal acceleration (|x| + |y| under 25): ignored
        for (int i = 0; i < 8; i++)
            accelerate(accelerometer, i % 2 == 0 ? 12 : 2, 0);
        assertEquals(0, shakes);

        // three strong samples; quiet samples let the change decay, so the next one is weak and
        // lowers the streak: two more strong samples are needed
        accelerate(accelerometer, 40, 0);
        accelerate(accelerometer, 15, 15);
        accelerate(accelerometer, 40, 0);
        for (int i = 0; i < 12; i++)
            accelerate(accelerometer, 10, 0);
        accelerate(accelerometer, 25, 0);
        accelerate(accelerometer, 40, 0);
        assertEquals(0, shakes);
        accelerate(accelerometer, 15, 15);
        assertEquals(1, shakes);

        // within the second after a shake nothing counts
        for (int i = 0; i < 6; i++)
            accelerate(accelerometer, i % 2 == 0 ? 40 : 15, i % 2 == 0 ? 0 : 15);
        assertEquals(1, shakes);
        Thread.sleep(1010);
        Device.shake(accelerometer);
        assertEquals(2, shakes);

        // a higher sensitivity asks for stronger shakes
        detector.release();
        detector(90);
        Device.shake(accelerometer);
        assertEquals(2, shakes);
    }

    @Test
    public void batteryIconBounds() {
        CompassController controller = new CompassController(context(), new Handler(Looper.getMainLooper()));
        View view = LayoutInflater.from(context()).inflate(R.layout.torch, null);
        controller.bindViews(view);
        // Out-of-range levels -5 and 120 map to bat0 and bat10. 9 still gives bat0 while 10 gives
        // bat1, and 94 gives bat9 while 95 gives bat10.
        int[] levels = {-5, 0, 9, 10, 47, 94, 95, 100, 120};
        int[] icons = {R.drawable.bat0, R.drawable.bat0, R.drawable.bat0, R.drawable.bat1, R.drawable.bat4,
                R.drawable.bat9, R.drawable.bat10, R.drawable.bat10, R.drawable.bat10};
        for (int i = 0; i < levels.length; i++) {
            controller.updateBattery(levels[i]);
            // Idling runs anything the controller posted to the main-looper handler before the
            // icon is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("level " + levels[i], icons[i], imageOf((ImageView) view.findViewById(R.id.battery)));
        }
    }
}

/*
 * Robolectric tests drive FlashlightRevolutionService by hand-delivering the intents that the
 * receiver, the widget and the main activity start it with, then check the torch, the receiver's
 * enabled state and the widget image. Each started intent is taken from the shadow application's
 * queue with getNextStartedService and passed to onStartCommand or a ServiceController, because
 * the queue only records a start and never runs the service. The keyguard shadow decides whether a
 * screen-on start finds the screen locked.
 */
package com.rm.flashlight.revol;

import static com.rm.flashlight.revol.Device.context;
import static com.rm.flashlight.revol.Device.imageOf;
import static com.rm.flashlight.revol.Device.torchOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    /**
     * Flips the shadow keyguard's locked flag; the service only sees the new value when the next
     * screen-on intent is delivered, as the unlock step of the shake test relies on.
     */
    private static void setLocked(boolean locked) {
        shadowOf((KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
    }

    @Test
    public void lockedScreenShakesToggleTorchUntilUnlocked() throws Exception {
        Device.addFlashCamera();
        Sensor accelerometer = Device.addSensor(Sensor.TYPE_ACCELEROMETER);
        // create() runs only onCreate, so onServiceConnected is called explicitly before
        // isServiceRunning can report true.
        FlashlightRevolutionService service = Robolectric.buildService(FlashlightRevolutionService.class).create().get();
        service.onServiceConnected();
        assertTrue(FlashlightRevolutionService.isServiceRunning());
        // Locking must come before the screen-on intent is handled, so that the service takes the
        // locked path.
        setLocked(true);

        // the receiver hands SCREEN_ON on as the service's extra
        new IntentBroadcastReceiver().onReceive(context(), new Intent(Intent.ACTION_SCREEN_ON));
        // The receiver only queues a start, so the queued intent is pulled out here and later
        // delivered twice, once while locked and once after unlocking.
        Intent screenOn = shadowOf(context()).getNextStartedService();
        // The default of true makes a missing extra fail as well as a true one.
        assertFalse(screenOn.getBooleanExtra("ACTION_SCREEN_OFF", true));
        service.onStartCommand(screenOn, 0, 1);

        // the turn-off action leaves a dark torch dark, the turn-on action a lit one lit
        service.onStartCommand(new Intent().putExtra("start_action", "turn_off"), 0, 1);
        assertFalse(torchOn());
        Device.shake(accelerometer);
        assertTrue(torchOn());
        service.onStartCommand(new Intent().putExtra("start_action", "turn_on"), 0, 1);
        assertTrue(torchOn());
        Device.shake(accelerometer);
        assertFalse(torchOn());
        Device.shake(accelerometer);
        assertTrue(torchOn());

        // Re-sending the same screen-on intent while unlocked turns the torch off and makes shakes
        // do nothing.
        setLocked(false);
        service.onStartCommand(screenOn, 0, 2);
        assertFalse(torchOn());
        Device.shake(accelerometer);
        assertFalse(torchOn());

        new IntentBroadcastReceiver().onReceive(context(), new Intent(Intent.ACTION_SCREEN_OFF));
        // The default of false means the extra must be present and true.
        assertTrue(shadowOf(context()).getNextStartedService().getBooleanExtra("ACTION_SCREEN_OFF", false));
    }

    @Test
    public void installServiceFalseDisablesReceiverAndStops() {
        FlashlightRevolutionService service = Robolectric.buildService(FlashlightRevolutionService.class).create().get();
        ComponentName receiver = new ComponentName(context(), IntentBroadcastReceiver.class);
        // installService true enables the IntentBroadcastReceiver component, and false, sent with
        // a later start id, disables it and makes the service stop itself.
        service.onStartCommand(new Intent().putExtra("installService", true), 0, 1);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                context().getPackageManager().getComponentEnabledSetting(receiver));

        service.onStartCommand(new Intent().putExtra("installService", false), 0, 2);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                context().getPackageManager().getComponentEnabledSetting(receiver));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void widgetTogglesTorchThroughServiceAndFollowsIt() {
        Device.addFlashCamera();
        AppWidgetManager widgets = AppWidgetManager.getInstance(context());
        // Creating the widget runs the provider's update, which stores widget_size as 1 and draws
        // the off image.
        int id = shadowOf(widgets).createWidget(TorchWidgetProvider.class, R.layout.torch_widget);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context()).getInt("widget_size", 0));
        ImageView image = (ImageView) shadowOf(widgets).getViewFor(id);
        assertEquals(R.drawable.bt_off, imageOf(image));

        // The click fires the widget's pending intent, which queues a service start carrying
        // directON.
        image.performClick();
        Intent tap = shadowOf(context()).getNextStartedService();
        assertTrue(tap.hasExtra("directON"));
        ServiceController<FlashlightRevolutionService> service =
                Robolectric.buildService(FlashlightRevolutionService.class, tap).create().startCommand(0, 1);
        // Idling the main looper runs posted work, so the widget image is current before it is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(torchOn());
        assertEquals(R.drawable.bt_on, imageOf((ImageView) shadowOf(widgets).getViewFor(id)));

        // with the power button unused, the screen turning off leaves the widget's torch on
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("use_power_button", false).commit();
        // With use_power_button false, a screen-off start leaves the widget's torch lit.
        service.withIntent(new Intent().putExtra("ACTION_SCREEN_OFF", true)).startCommand(0, 2);
        assertTrue(torchOn());

        // a tap on the lit widget, handled by the same service, turns the torch off
        ((ImageView) shadowOf(widgets).getViewFor(id)).performClick();
        // The same controller handles the second tap, so the service instance that lit the torch
        // is the one that turns it off.
        service.withIntent(shadowOf(context()).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(torchOn());
        assertEquals(R.drawable.bt_off, imageOf((ImageView) shadowOf(widgets).getViewFor(id)));

        // the app window gaining focus resets placed widgets and tells the service to turn off
        Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        assertTrue(shadowOf(context()).getNextStartedService().hasExtra("directOFF"));
        assertEquals(R.drawable.bt_off, imageOf((ImageView) shadowOf(widgets).getViewFor(id)));
    }
}

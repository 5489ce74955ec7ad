/*
 * Exercises MainActivity's three tabs with Robolectric. It covers the torch tab's compass and
 * battery display, the options tab's switches, timeout field and action buttons, and the
 * lock-screen tab's slider, help animation and service switch. A final test checks that shakes
 * toggle the torch inside the app. openTab builds the activity with window focus, switches the tab
 * and idles the main looper so the tab's views exist before lookup. Preferences are read back from
 * the default store, several of them only after onStop.
 */
package com.rm.flashlight.revol;

import static com.rm.flashlight.revol.Device.context;
import static com.rm.flashlight.revol.Device.imageOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentTabHost;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rm.flashlight.common.ListApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class PanelsTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());

    private static MainActivity openTab(int tab) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        ((FragmentTabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(tab);
        // Idling runs the fragment work that the tab change queued.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent nextStarted() {
        return shadowOf(context()).getNextStartedActivity();
    }

    @Test
    public void compassTurnsWithSensorsAndHidesWithout() {
        // With no compass and accelerometer features and no sensors, the compass layout stays
        // GONE.
        assertEquals(android.view.View.GONE, openTab(0).findViewById(R.id.CompassLayout).getVisibility());

        Device.addCompassFeatures();
        Sensor accelerometer = Device.addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = Device.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = openTab(0);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.CompassLayout).getVisibility());
        // A hundred identical pairs of accelerometer and magnetometer samples; after idling, the
        // compass is expected to rest at rotation -270.
        for (int i = 0; i < 100; i++) {
            shadowOf(Device.sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{0, 0, 9.8f}).setTimestamp(i).build());
            shadowOf(Device.sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(magnetometer).setValues(new float[]{20, 0, -40}).setTimestamp(i).build());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-270, ((Compass) activity.findViewById(R.id.ivCompass)).rotation);
    }

    @Test
    public void batteryBroadcastShowsPercentAndIcon() {
        MainActivity activity = openTab(0);
        // Level 45 of scale 50 is 45 * 100 / 50 = 90 percent, shown as "90 %" with the bat9 icon.
        context().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("90 %", ((TextView) activity.findViewById(R.id.batpct)).getText().toString());
        assertEquals(R.drawable.bat9, imageOf((ImageView) activity.findViewById(R.id.battery)));
    }

    @Test
    public void optionSwitchesAndTimeoutAreSaved() {
        MainActivity activity = openTab(2);
        int[] switches = {R.id.option_option_auto_start, R.id.option_sound, R.id.option_auto_stop};
        String[] keys = {"option_option_auto_start", "option_sound", "option_light_timeout"};
        // Each switch starts checked, so one click must store false. The default of true passed to
        // getBoolean makes a missing key fail too.
        for (int i = 0; i < switches.length; i++) {
            activity.findViewById(switches[i]).performClick();
            assertFalse(keys[i], prefs.getBoolean(keys[i], true));
        }
        EditText timeout = activity.findViewById(R.id.option_torchTimeout);
        // The value is stored on each text change, with no click needed. "0" is saved as "1", so
        // the floor is one; "7" is kept as typed.
        timeout.setText("0");
        assertEquals("1", prefs.getString("option_timeout_value", null));
        timeout.setText("7");
        assertEquals("7", prefs.getString("option_timeout_value", null));

        activity.findViewById(R.id.lockscreen_powerbtn).performClick();
        activity.findViewById(R.id.option_show_compass).performClick();
        // The show-compass click opens a dialog, and the option stays unchecked while it shows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(((android.widget.Checkable) activity.findViewById(R.id.option_show_compass)).isChecked());
        activity.onStop();
        // Both options are read after onStop and must be false.
        assertFalse(prefs.getBoolean("use_power_button", true));
        assertFalse(prefs.getBoolean("option_show_compass", true));
    }

    @Test
    public void optionActionsStartTheirScreens() {
        MainActivity activity = openTab(2);
        // The bug report goes through a chooser that wraps a mail intent whose text holds the
        // debug section.
        activity.findViewById(R.id.bt_snd_bug).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("------- DEBUG INFOS -------"));

        activity.findViewById(R.id.bt_rating).performClick();
        assertEquals("market://details?id=com.rm.flashlight.revol", nextStarted().getDataString());

        activity.findViewById(R.id.bt_inapp).performClick();
        // The in-app button first shows a dialog; only its positive button leads to the unlocker's
        // market page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.rm.flashlight.revol.pro.unlocker", nextStarted().getDataString());

        activity.findViewById(R.id.bt_more_apps).performClick();
        // More apps opens the ListApp activity.
        assertEquals(ListApp.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void lockScreenTabSwitchSliderAndServiceOff() throws Exception {
        MainActivity activity = openTab(1);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The slider stays disabled until the lock-screen switch is turned on, which also enables
        // the accessibility button.
        assertFalse(seekBar.isEnabled());
        activity.findViewById(R.id.lockscreen_enabled).performClick();
        assertTrue(seekBar.isEnabled());
        assertTrue(activity.findViewById(R.id.accessibility_service).isEnabled());
        final ImageView help = activity.findViewById(R.id.imageViewHelp);
        final int frame = imageOf(help);
        // The help image animates, so waitFor idles until its frame differs from the first one.
        Device.waitFor(() -> imageOf(help) != frame);
        assertNotEquals(frame, imageOf(help));

        activity.findViewById(R.id.accessibility_service).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted().getAction());

        seekBar.setProgress(70);
        // The second click turns the lock screen off and starts the service with installService
        // false. The slider value 70 and lock_enabled false are read after onStop.
        activity.findViewById(R.id.lockscreen_enabled).performClick();
        Intent service = shadowOf(context()).getNextStartedService();
        assertEquals(FlashlightRevolutionService.class.getName(), service.getComponent().getClassName());
        assertFalse(service.getBooleanExtra("installService", true));
        activity.onStop();
        assertEquals(70, prefs.getInt("shake_sensibility", 0));
        assertFalse(prefs.getBoolean("lock_enabled", true));
    }

    @Test
    public void shakesInTheAppToggleTheTorch() throws Exception {
        Device.addFlashCamera();
        Sensor accelerometer = Device.addSensor(Sensor.TYPE_ACCELEROMETER);
        // lock_enabled on and auto-start off, opened with configure, so only shakes should change
        // the torch.
        prefs.edit().putBoolean("lock_enabled", true).putBoolean("option_option_auto_start", false).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("configure", true)).setup().windowFocusChanged(true);
        Device.shake(accelerometer);
        // The first shake lights the torch and vibrates; the second turns it off.
        assertTrue(Device.torchOn());
        assertTrue(shadowOf(context().getSystemService(android.os.Vibrator.class)).isVibrating());
        Device.shake(accelerometer);
        assertFalse(Device.torchOn());
        controller.pause();
    }
}

/*
 * Robolectric tests drive MainActivity as a user would and check the camera torch through
 * Device.torchOn, along with the switch image, the screen-light fallback, and the off notification
 * shown while the activity is stopped. The auto-start preference decides whether a new activity
 * lights the torch, so tests that need a dark start clear it before building the activity. Switch
 * clicks are followed by waitFor with a torchIs condition rather than an immediate assertion, and
 * where work is posted the main looper is idled first. No state is shared between tests beyond the
 * preferences each one writes.
 */
package com.rm.flashlight.revol;

import static com.rm.flashlight.revol.Device.context;
import static com.rm.flashlight.revol.Device.imageOf;
import static com.rm.flashlight.revol.Device.torchOn;
import static com.rm.flashlight.revol.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TorchTest {

    /**
     * commit writes synchronously, so an activity built right afterwards reads the new value.
     */
    private static void autoStart(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("option_option_auto_start", on).commit();
    }

    /**
     * Returns a fresh check that reads the torch state each time it is called, so waitFor can poll
     * it.
     */
    private static Callable<Boolean> torchIs(boolean on) {
        return () -> torchOn() == on;
    }

    @Test
    public void switchTogglesCameraTorch() throws Exception {
        Device.addFlashCamera();
        autoStart(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView button = activity.findViewById(R.id.btswitch);
        assertEquals(R.drawable.bt_off, imageOf(button));

        button.performClick();
        waitFor(torchIs(true));
        assertTrue(torchOn());
        assertEquals(R.drawable.bt_on, imageOf(button));

        button.performClick();
        waitFor(torchIs(false));
        assertFalse(torchOn());
        assertEquals(R.drawable.bt_off, imageOf(button));
    }

    @Test
    public void recreatedActivityReleasesTheOldOne() throws Exception {
        Device.addFlashCamera();
        autoStart(false);
        // Window focus is given before the click, and again after recreate, so the new instance
        // goes through the same focus handling.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        controller.get().findViewById(R.id.btswitch).performClick();
        waitFor(torchIs(true));

        controller.recreate().windowFocusChanged(true);
        // After recreate, the torch is off, the new switch shows off, and exactly one STOPSELF
        // receiver remains, which shows the old instance's receiver was released.
        assertFalse(torchOn());
        assertEquals(R.drawable.bt_off, imageOf((ImageView) controller.get().findViewById(R.id.btswitch)));
        assertEquals(1, shadowOf(context()).getReceiversForIntent(new Intent("com.rm.flashlight.revol.STOPSELF")).size());
    }

    @Test
    public void autoStartTurnsTorchOnOnlyWhenOptionIsOn() {
        // No auto-start preference is written, so in fresh preferences the option counts as on and
        // the torch lights once the looper runs.
        Device.addFlashCamera();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(torchOn());
        assertEquals(R.drawable.bt_on, imageOf((ImageView) controller.get().findViewById(R.id.btswitch)));

        // finish followed by destroy releases the torch; a second activity built with the option
        // off leaves it dark.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertFalse(torchOn());
        autoStart(false);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(torchOn());
    }

    @Test
    public void withoutFlashTheSwitchOpensTheScreenLight() throws Exception {
        // No flash camera is added, so the switch opens TorchScreenActivity for result with
        // request code 1 and compass false, and the default of true makes a missing extra fail.
        autoStart(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(activity);
        ImageView button = activity.findViewById(R.id.btswitch);
        button.performClick();
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(TorchScreenActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        assertFalse(started.intent.getBooleanExtra("compass", true));

        TorchScreenActivity screen = Robolectric.buildActivity(TorchScreenActivity.class, started.intent).setup().get();
        screen.findViewById(R.id.imageBTOFF).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Returning RESULT_OK to the main activity sets the switch back to off.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(R.drawable.bt_off, imageOf(button));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void screenLightHeaderTakesTheGivenHeight() {
        Intent intent = new Intent(context(), TorchScreenActivity.class).putExtra("header", 120);
        TorchScreenActivity screen = Robolectric.buildActivity(TorchScreenActivity.class, intent).setup().get();
        assertEquals(120, screen.findViewById(R.id.header).getLayoutParams().height);
    }

    @Test
    public void offNotificationWhileStoppedWithTorchOn() {
        Device.addFlashCamera();
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        // With auto-start on and the torch lit, stopping the activity posts one notification, and
        // the FORCESTOPSELF broadcast turns the torch off and removes it.
        controller.pause().stop();
        assertEquals(1, shadowOf(notifications).size());

        context().sendBroadcast(new Intent("com.rm.flashlight.revol.FORCESTOPSELF"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(torchOn());
        assertEquals(0, shadowOf(notifications).size());

        controller.restart().resume().windowFocusChanged(true);
        controller.get().onShake();
        assertTrue(torchOn());
        controller.pause().stop();
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The notification's tap intent carries start_action OFF, and delivering it through
        // newIntent finishes the activity and turns the torch off.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("OFF", tap.getStringExtra("start_action"));
        controller.newIntent(tap);
        assertTrue(controller.get().isFinishing());
        assertFalse(torchOn());
    }
}

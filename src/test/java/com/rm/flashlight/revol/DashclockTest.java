/*
 * Checks that the flashlight DashClock extension publishes visible data to a host it accepts. The
 * test installs a host package signed with the library's expected signature and makes the binder
 * report that package's uid as the caller. It then binds the service, calls onInitialize and then
 * onUpdate through the AIDL interface, and collects what is published in a one-slot queue.
 */
package com.rm.flashlight.revol;

import static com.rm.flashlight.revol.Device.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Does the DashClock host's part (the host app is not served): binds the extension as the host,
 * initialises it and asks for an update, then shows the data it publishes.
 * Run alone with: mvn -B test -Dtest=DashclockTest
 */
@RunWith(RobolectricTestRunner.class)
public class DashclockTest {

    @Test
    public void publishesVisibleFlashlightData() throws Exception {
        // the extension is not world-readable: the caller must be the host, signed as the host
        Field field = DashClockExtension.class.getDeclaredField("DASHCLOCK_SIGNATURE");
        // DASHCLOCK_SIGNATURE is a private static field, so reflection reads it, and get(null)
        // works without an instance.
        field.setAccessible(true);
        PackageInfo host = new PackageInfo();
        host.packageName = "net.nurik.roman.dashclock";
        host.signatures = new Signature[]{(Signature) field.get(null)};
        shadowOf(context().getPackageManager()).installPackage(host);
        // The same uid is mapped to the host package and set as the calling uid, so the
        // extension's caller check resolves to that signed package.
        shadowOf(context().getPackageManager()).setPackagesForUid(20001, host.packageName);
        ShadowBinder.setCallingUid(20001);

        // Capacity one: a single publishUpdate is expected, and a second add would throw
        // IllegalStateException.
        final BlockingQueue<ExtensionData> published = new ArrayBlockingQueue<>(1);
        IExtension extension = IExtension.Stub.asInterface(Robolectric.buildService(DashclockFlashlightRevolution.class)
                .create().get().onBind(new Intent(DashClockExtension.ACTION_EXTENSION)));
        extension.onInitialize(new IExtensionHost.Stub() {
            public void publishUpdate(ExtensionData data) {
                published.add(data);
            }

            public void addWatchContentUris(String[] uris) {
            }

            public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
            }

            public void removeAllWatchContentUris() {
            }
        }, false);
        extension.onUpdate(DashClockExtension.UPDATE_REASON_MANUAL);

        // Waits up to five seconds, so an extension that never publishes fails on null instead of
        // hanging.
        ExtensionData data = published.poll(5, TimeUnit.SECONDS);
        assertNotNull(data);
        System.out.println("DashClock extension published: " + data.serialize());
        assertTrue(data.visible());
        assertEquals(R.drawable.dash_on, data.icon());
        assertEquals(context().getString(R.string.flashlight), data.status());
        // A tap on the published item must open MainActivity.
        assertEquals(MainActivity.class.getName(), data.clickIntent().getComponent().getClassName());
    }
}

package com.rm.flashlight.revol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentTabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void opensWithThreeTabsAndConfigureOpensLockScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentTabHost tabHost = activity.findViewById(R.id.tabhost);
        assertNotNull(shadowOf(tabHost).getSpecByTag("torch"));
        assertNotNull(shadowOf(tabHost).getSpecByTag("shake"));
        assertNotNull(shadowOf(tabHost).getSpecByTag("options"));
        assertNull(shadowOf(tabHost).getSpecByTag("other"));
        assertEquals("torch", tabHost.getCurrentTabTag());

        Intent configure = new Intent().putExtra("configure", true);
        activity = Robolectric.buildActivity(MainActivity.class, configure).setup().get();
        assertEquals("shake", ((FragmentTabHost) activity.findViewById(R.id.tabhost)).getCurrentTabTag());
    }
}

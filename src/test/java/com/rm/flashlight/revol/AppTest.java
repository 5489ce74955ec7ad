/*
 * Builds MainActivity with Robolectric and checks its start-up behaviour against the default
 * shared preferences. It covers the tab layout and window flags, the configure extra, the
 * free-mode banner and interstitial counters, the paid state, and the unlocker signature check.
 * Each test writes preference keys before setup and reads them back after launch or destroy, so
 * the assertions rest on what the activity stores there.
 */
package com.rm.flashlight.revol;

import static com.rm.flashlight.revol.Device.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context());

    @Test
    public void opensWithThreeTabsAndConfigureOpensLockScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentTabHost tabHost = activity.findViewById(R.id.tabhost);
        assertNotNull(shadowOf(tabHost).getSpecByTag("torch"));
        assertNotNull(shadowOf(tabHost).getSpecByTag("shake"));
        assertNotNull(shadowOf(tabHost).getSpecByTag("options"));
        // Exactly the three named tabs exist; a fourth tag such as "other" must not.
        assertNull(shadowOf(tabHost).getSpecByTag("other"));
        assertEquals("torch", tabHost.getCurrentTabTag());
        assertTrue(activity.findViewById(android.R.id.tabs).getParent() instanceof HorizontalScrollView);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        Intent configure = new Intent().putExtra("configure", true);
        // With the configure extra, the shake tab is selected at launch instead of torch.
        activity = Robolectric.buildActivity(MainActivity.class, configure).setup().get();
        assertEquals("shake", ((FragmentTabHost) activity.findViewById(R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void freeModeShowsBannerAndCountsLaunchesForInterstitial() {
        // With ads_seq at 2 and the last interstitial 25 hours ago, this launch is expected to
        // show one interstitial. That resets ads_seq to 0 and stamps LastInterstitialTime no
        // earlier than the launch.
        prefs.edit().putInt("ads_seq", 2).putLong("LastInterstitialTime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        long launch = System.currentTimeMillis();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        LinearLayout ads = controller.get().findViewById(R.id.adsLinerLayout);
        // The banner AdView sits as the first child of the ads layout's first child.
        assertTrue(((LinearLayout) ads.getChildAt(0)).getChildAt(0) instanceof AdView);
        assertEquals(0, prefs.getInt("ads_seq", -1));
        assertTrue(prefs.getLong("LastInterstitialTime", 0) >= launch);

        // Finishing and then destroying the activity counts one launch, so ads_seq moves from 0 to
        // 1.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertEquals(1, prefs.getInt("ads_seq", -1));

        // one launch short of the frequency: no interstitial, the counter stays
        prefs.edit().putLong("LastInterstitialTime", 0).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, prefs.getInt("ads_seq", -1));
    }

    @Test
    public void paidStateHidesAdsAndProButtons() {
        // With haspaid set before launch, no ads layout is inflated at all, while the torch switch
        // still is.
        prefs.edit().putBoolean("haspaid", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.findViewById(R.id.adsLinerLayout));
        assertNotNull(activity.findViewById(R.id.btswitch));
        ((FragmentTabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(2);
        // Idling lets the tab change create the options fragment before its purchase buttons are
        // looked up; both must be GONE.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.bt_inapp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bt_interst).getVisibility());
    }

    @Test
    public void unlockerCountsOnlyWithTheSameSignature() throws Exception {
        // Two distinct signatures. The app's own package is installed with the first, so the
        // unlocker can be compared against it.
        Signature own = new Signature("0102"), other = new Signature("0304");
        PackageInfo app = context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
        app.signatures = new Signature[]{own};
        shadowOf(context().getPackageManager()).installPackage(app);
        PackageInfo unlocker = new PackageInfo();
        unlocker.packageName = "com.rm.flashlight.revol.pro.unlocker";
        unlocker.signatures = new Signature[]{other};
        shadowOf(context().getPackageManager()).installPackage(unlocker);
        Robolectric.buildActivity(MainActivity.class).setup();
        // An unlocker signed with the other signature must leave haspaid false.
        assertEquals(false, prefs.getBoolean("haspaid", false));

        unlocker.signatures = new Signature[]{own};
        // Reinstalling the unlocker with the app's own signature should set haspaid on the next
        // launch and drop the ads layout.
        shadowOf(context().getPackageManager()).installPackage(unlocker);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(prefs.getBoolean("haspaid", false));
        assertNull(activity.findViewById(R.id.adsLinerLayout));
    }
}

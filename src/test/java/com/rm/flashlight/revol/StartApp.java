package com.rm.flashlight.revol;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import featuredapps.FeaturedAppsServer;

/**
 * The README's start command (left out of the normal test run): opens the real MainActivity on a
 * phone with a flash camera and a compass, as a user does, prints what the first screen shows and saves a
 * screenshot as target/screenshot.png. It also starts the featured-apps server replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        int port = FeaturedAppsServer.start(new File("stubs/featuredapps")).getAddress().getPort();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));

        Context context = Device.context();
        Device.addFlashCamera();
        Device.addCompassFeatures();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get();
        shadowOf(activity.getMainLooper()).idle();

        ImageView button = activity.findViewById(R.id.btswitch);
        System.out.println("tab: " + ((FragmentTabHost) activity.findViewById(R.id.tabhost)).getCurrentTabTag());
        System.out.println("torch switch: " + (shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.bt_on ? "on" : "off"));
        System.out.println("battery: " + ((TextView) activity.findViewById(R.id.batpct)).getText());

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file.getAbsolutePath());
    }
}

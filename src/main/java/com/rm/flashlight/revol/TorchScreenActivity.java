/*
 * A fullscreen, full-brightness light screen set up from intent extras: "compass" (default true)
 * hides the compass layout when false, a positive "header" resizes the header, and "paid" hides
 * the ad. The off image gets a FlashOffClickListener.
 */
package com.rm.flashlight.revol;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

public class TorchScreenActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Only non-tablet devices are locked to portrait; a lookup failure leaves the
			// orientation unchanged.
			if(!getResources().getBoolean(R.bool.isTablet)) { setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); }
		} catch (Exception ignored) {}
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_fullscreen);
		boolean hasCompass = getIntent().getBooleanExtra("compass", true);
        try {
            if (!hasCompass) {
                findViewById(R.id.CompassLayout).setVisibility(View.GONE);
            }
            // The default of 0 leaves the header's layout as inflated.
            int headerHeight = getIntent().getIntExtra("header", 0);
            if (headerHeight > 0) {
                LinearLayout header = findViewById(R.id.header);
                // The width is fixed at 50 pixels. The height is the "header" extra, in pixels.
                LinearLayout.LayoutParams headerLayoutParams = new LinearLayout.LayoutParams(
                        50, headerHeight);
                header.setLayoutParams(headerLayoutParams);
            }
        }catch (Exception ignored) {}
        AdView adView = findViewById(R.id.adView);
        boolean isPayedVersion = getIntent().getBooleanExtra("paid", false);
        if(isPayedVersion){ adView.setVisibility(View.GONE); }

        try {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            // 1F is the highest brightness override, and it affects only this window.
            layoutParams.screenBrightness = 1F;
            getWindow().setAttributes(layoutParams);
        } catch (Exception ignored) {}

		ImageView buttonOff = findViewById(R.id.imageBTOFF);
		buttonOff.setOnClickListener(new FlashOffClickListener(TorchScreenActivity.this));

		// The caller receives RESULT_OK when this activity finishes unless another result is set
		// later.
		setResult(RESULT_OK);
	}

    /**
     * Divides by densityDpi/160: at 480 dpi the factor is 3, so 150 px gives 50 dp.
     */
    private float pixelsToDp(float px, Context context){
        return px / (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }
}

package com.rm.flashlight.revol;

import android.app.Activity;
import android.view.View;

/** The screen light's off button: ends the screen light, whose result is already set. */
class FlashOffClickListener implements View.OnClickListener {
    private final Activity activity;

    FlashOffClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}

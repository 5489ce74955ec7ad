package com.rm.flashlight.revol;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

/**
 * Stand-in for the billing service, which is not rebuilt here: it never reports a purchase, so
 * the app stays unpaid unless a test sets the paid state itself.
 */
public class BillingManager {

    public BillingManager(Context context, Handler handler) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void dispose() {
    }
}

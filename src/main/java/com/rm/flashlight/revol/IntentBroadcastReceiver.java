/*
 * Turns screen on/off and Samsung cover broadcasts into a start of FlashlightRevolutionService
 * that carries one boolean extra. Any other action, or a missing one, starts nothing.
 */
package com.rm.flashlight.revol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands screen and Samsung cover broadcasts on to FlashlightRevolutionService as the extras that
 * its handleIntent reads.
 */
public class IntentBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null)
            return;
        Intent service = new Intent(context, FlashlightRevolutionService.class);
        if (action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_SCREEN_ON)) {
            // One key covers both screen cases: true for screen off, false for screen on.
            service.putExtra("ACTION_SCREEN_OFF", action.equals(Intent.ACTION_SCREEN_OFF));
        } else if (action.equals("com.samsung.cover.open") || action.equals("com.samsung.ssrm.cover_open")) {
            // A cover broadcast without a coverOpen extra counts as closed.
            service.putExtra("SAMSUNG_SCOVER_OPEN", intent.getBooleanExtra("coverOpen", false));
        } else {
            return;
        }
        context.startService(service);
    }
}

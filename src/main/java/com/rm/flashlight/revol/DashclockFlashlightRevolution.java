/*
 * A DashClock extension that, for every update reason alike, publishes a visible flashlight status
 * with an icon and a click intent that opens MainActivity.
 */
package com.rm.flashlight.revol;

import android.content.Intent;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

public class DashclockFlashlightRevolution extends DashClockExtension {

    @Override
    protected void onUpdateData(int reason) {
        publishUpdate(new ExtensionData()
                .visible(true)
                .icon(R.drawable.dash_on)
                .status(this.getString(R.string.flashlight))
                .clickIntent(new Intent(getApplicationContext(), MainActivity.class)));
    }
}

package com.google.android.gms.ads;

/** Stand-in for the ad SDK's listener: the app overrides these and calls their super. */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}

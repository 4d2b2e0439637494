// Stand-in for the ad service's SDK (an ad service is not rebuilt here): told when an ad loads and closes.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}

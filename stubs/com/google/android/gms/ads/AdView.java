// Stand-in for the ad service's SDK (an ad service is not rebuilt here): a banner that shows no ad.
// Unit ids are passed through, never checked.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Carries no size, unlike the SDK's 320x50 banner.
 */
public class AdView extends View {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    /**
     * Empty here; the SDK fetches and displays a banner.
     */
    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}

// Stand-in for the ad service's SDK (an ad service is not rebuilt here): a request for an ad.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

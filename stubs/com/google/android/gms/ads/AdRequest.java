// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest), which is not served here.
// No ads are served in this build, so a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

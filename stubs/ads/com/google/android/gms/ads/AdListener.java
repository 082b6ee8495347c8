// Stand-in for Google Mobile Ads (not served here; an ad service is not rebuilt): only what the app calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void k() {
    }

    public void q() {
    }

    public void p() {
    }

    public void E() {
    }
}

// Stand-in for Google Mobile Ads (not served here; an ad service is not rebuilt): only what the app calls.
package com.google.android.gms.internal.ads;

import com.google.android.gms.ads.AdError;

/** An ad error as it arrives in a response. */
public class u43 {
    public int code;
    public String message;

    public AdError a() {
        return new AdError(code, message);
    }
}

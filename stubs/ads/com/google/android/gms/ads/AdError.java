// Stand-in for Google Mobile Ads (not served here; an ad service is not rebuilt): only what the app calls.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** The error as text, as AdResponseInfo puts it into its JSON. */
    public String e() {
        return code + ": " + message;
    }
}

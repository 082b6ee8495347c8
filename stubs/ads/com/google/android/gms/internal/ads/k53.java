// Stand-in for Google Mobile Ads (not served here; an ad service is not rebuilt): only what the app calls.
package com.google.android.gms.internal.ads;

import java.util.Map;

/** One ad response: adapter, latency, error and credentials, as AdResponseInfo reads them. */
public class k53 {
    public String b;
    public long c;
    public u43 d;
    public Map<String, String> e;
}

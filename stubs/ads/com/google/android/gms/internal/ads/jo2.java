// Stand-in for Google Mobile Ads (not served here; an ad service is not rebuilt): only what the app calls.
package com.google.android.gms.internal.ads;

import android.os.IInterface;
import android.os.Parcel;

public class jo2 {
    /** Writes an interface into a parcel as its binder. */
    public static void f(Parcel parcel, IInterface value) {
        parcel.writeStrongBinder(value == null ? null : value.asBinder());
    }
}

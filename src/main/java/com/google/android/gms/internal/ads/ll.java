/*
 * Issues calls over an IBinder under the rewarded-ad SKU listener descriptor; q3 writes its
 * arguments into a Parcel and passes it to v2 with code 2.
 */
package com.google.android.gms.internal.ads;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

/* Binder proxy for the rewarded ad SKU listener. */
public final class ll extends ho2 implements IInterface {
    ll(IBinder iBinder) {
        super(iBinder, "com.google.android.gms.ads.internal.rewarded.client.IRewardedAdSkuListener");
    }

    public final void q3(bl blVar, String str, String str2) {
        Parcel parcel = y1();
        // The receiver reads the Parcel back in write order, so it must expect blVar, then str,
        // then str2.
        jo2.f(parcel, blVar);
        parcel.writeString(str);
        parcel.writeString(str2);
        v2(2, parcel);
    }
}

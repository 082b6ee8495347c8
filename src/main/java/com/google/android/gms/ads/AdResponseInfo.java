/*
 * Wraps a k53 response so its data can be read as JSON. The factory returns null for a null
 * response. The constructor converts the optional u43 held in d into an AdError once and keeps it.
 * toJson then copies b, c, every entry of e and that cached error into a new object, and toString
 * pretty-prints that object.
 */
package com.google.android.gms.ads;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.ads.k53;
import com.google.android.gms.internal.ads.u43;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter, latency, credentials and error of a single ad response.
 */
public final class AdResponseInfo {

	private final k53 response;
	private final AdError adError;

	private AdResponseInfo(k53 response) {
		this.response = response;
		u43 adErrorParcel = this.response.d;
		// A null d leaves adError null, which toJson writes as the text "null" under "Ad Error".
		this.adError = adErrorParcel == null ? null : adErrorParcel.a();
	}

	public static AdResponseInfo create(k53 response) {
		if (response != null) {
			return new AdResponseInfo(response);
		}
		return null;
	}

	/**
	 * Returns a JSONObject representing the data in the AdResponseInfo.
	 */
	@RecentlyNonNull
	public final JSONObject toJson() throws JSONException {
		JSONObject object = new JSONObject();

		object.put("Adapter", this.response.b);
		object.put("Latency", this.response.c);

		JSONObject credentialsJson = new JSONObject();
		// Each key of e is copied under the same name into a nested object, so Credentials mirrors
		// e entry for entry.
		for (String key : this.response.e.keySet()) {
			credentialsJson.put(key, this.response.e.get(key));
		}
		object.put("Credentials", credentialsJson);

		AdError error = this.adError;
		object.put("Ad Error", error == null ? "null" : error.e());
		return object;
	}

	@Override
	@RecentlyNonNull
	public String toString() {
		try {
			// Indent of 2 gives multi-line output, and a JSONException yields the fixed message
			// instead of propagating.
			return toJson().toString(2);
		} catch (JSONException e) {
			return "Error forming toString output.";
		}
	}


}

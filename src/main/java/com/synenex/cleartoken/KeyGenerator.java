/*
 * Builds the ID and KEY query parameters from the device id stored as a string under key "3". ID
 * is that id times 1151 with its decimal digits reversed. KEY is the id plus 41 times the
 * milliseconds elapsed since a fixed epoch, so it changes on every call.
 */
package com.synenex.cleartoken;

import android.content.Context;

class KeyGenerator {

    static String buildId(Context context) {
        long deviceId = Long.parseLong(PrefsStore.getStringValue("3", context));
        long one = deviceId * 1151;
        // Example: id 2 gives 2302, which reverses to "2032".
        StringBuffer revId = new StringBuffer(one + "");
        return revId.reverse().toString();
    }

    static String buildKey(Context context) {
        long deviceId = Long.parseLong(PrefsStore.getStringValue("3", context));
        long foo = System.currentTimeMillis() - 1451606400000L; // 2016-01-01 00:00 UTC
        long two = deviceId + (foo * 41);

        return two + "";
    }

    static String buildQueryString(Context context) {
        return "&ID=" + buildId(context) + "&KEY=" + buildKey(context);
    }
}

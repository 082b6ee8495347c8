/*
 * Provides static typed access to three SharedPreferences files opened in mode 0 (private to the
 * app), one file per value type. Because the types are kept apart, the same key string can hold a
 * boolean, a string and an int independently. Reads fall back to false, an empty string or 0 when
 * a key is absent. Writes use commit(), which stores synchronously, and its success result is
 * ignored.
 */
package com.synenex.cleartoken;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {

    public static Boolean getBooleanValue(String key, Context context) {
        SharedPreferences setting = context.getSharedPreferences("dbBooleanValues", 0);

        return setting.getBoolean(key, false);
    }

    public static String getStringValue(String key, Context context) {
        SharedPreferences setting = context.getSharedPreferences("dbCharValues", 0);

        return setting.getString(key, "");
    }

    public static int getIntValue(String key, Context context) {
        SharedPreferences setting = context.getSharedPreferences("dbIntValues", 0);

        return setting.getInt(key, 0);
    }

    public static void putBooleanValue(String key, Boolean value, Context context) {
        SharedPreferences settings = context.getSharedPreferences("dbBooleanValues", 0);
        SharedPreferences.Editor editor = settings.edit();
        // A null Boolean is unboxed here and throws NullPointerException.
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static void putStringValue(String key, String value, Context context) {
        SharedPreferences settings = context.getSharedPreferences("dbCharValues", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static void putIntValue(String key, int value, Context context) {
        SharedPreferences settings = context.getSharedPreferences("dbIntValues", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }
}

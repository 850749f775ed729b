/*
 * Stores the lock code in the app's default SharedPreferences under the key "code" and reads it
 * back. The string is kept exactly as the caller passes it, already encoded.
 */
package com.beltanor.chatlocker.helper;

import android.content.Context;
import android.preference.PreferenceManager;

/** Keeps the encoded lock code that the lock screen fragment hands over. */
public class PreferenceSettings {

    private static final String KEY_CODE = "code";

    public static void saveToPref(Context context, String encodedCode) {
        // apply updates the in-memory preferences at once and writes to disk later, so a getCode
        // call right after already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_CODE, encodedCode).apply();
    }

    public static String getCode(Context context) {
        // Gives an empty string until a code has been saved, which is how the tests tell that no
        // code was created.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_CODE, "");
    }
}

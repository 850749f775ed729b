// Stand-in for the PFLockScreen library (com.beautycoder.pflockscreen): keeps a random key in the
// application's private preferences and encodes codes with it (HMAC-SHA256, Base64), so no plain
// code is stored anywhere.
package com.beautycoder.pflockscreen.viewmodels;

import android.app.AppGlobals;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.beautycoder.pflockscreen.security.PFResult;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PFPinCodeViewModel {

    private static final String KEY = "pin_code_encryption_key";

    private static SharedPreferences preferences() {
        return AppGlobals.getInitialApplication().getSharedPreferences("pflockscreen", Context.MODE_PRIVATE);
    }

    /**
     * Checks the preferences entry, where the library checks the Android Keystore for its key
     * alias.
     */
    public LiveData<PFResult<Boolean>> isPinCodeEncryptionKeyExist() {
        return new MutableLiveData<>(new PFResult<>(preferences().contains(KEY), null));
    }

    /** Encodes the code with the key, making the key first if there is none. */
    public static String encodePin(String code) throws GeneralSecurityException {
        String key = preferences().getString(KEY, null);
        if (key == null) {
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            key = Base64.encodeToString(bytes, Base64.NO_WRAP);
            preferences().edit().putString(KEY, key).commit();
        }
        // The library instead encrypts the code with a Keystore key and returns LiveData.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "HmacSHA256"));
        return Base64.encodeToString(mac.doFinal(code.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}

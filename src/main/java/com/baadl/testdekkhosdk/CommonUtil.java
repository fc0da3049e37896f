/*
 * Supplies the AES key used for the offline video parts, the same one on every call. The first
 * call makes a random 128-bit key and stores it as Base64 text in private preferences. Later calls
 * rebuild the key from that text.
 */
package com.baadl.testdekkhosdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CommonUtil {

    // The AES key of the offline video parts: made once, then kept in the app's private preferences
    public static SecretKey getSecretKeyForEncryption(Context context) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("offline_videos", Context.MODE_PRIVATE);
            String key = preferences.getString("secret_key", null);
            if (key == null) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                keyGenerator.init(128);
                key = Base64.encodeToString(keyGenerator.generateKey().getEncoded(), Base64.NO_WRAP);
                // commit() writes at once, so a call right after this reads the stored key rather
                // than making a second key that could not decrypt parts written with the first.
                preferences.edit().putString("secret_key", key).commit();
            }
            return new SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES");
        } catch (Exception e) {
            // Any failure, such as no AES provider, returns null, so callers get no key rather
            // than an exception.
            return null;
        }
    }
}

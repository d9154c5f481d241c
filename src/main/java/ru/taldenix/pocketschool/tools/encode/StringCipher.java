/*
 * Encrypts and decrypts single strings for storage with one AES key per install, which getKey
 * loads or creates on first use and caches in a static field. encrypt and decrypt both fetch the
 * key through getKey, so the first call of either on a fresh install writes the key to
 * preferences. Encryption errors throw, while decryption errors are logged and give null.
 */
package ru.taldenix.pocketschool.tools.encode;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.core.BookUtils;

/**
 * Encrypts the secret database columns (BookTable URL and KEY, UsersTable PASS) with AES-GCM.
 * The 256-bit key is made once per install and kept in private preferences. A value is stored as
 * Base64 of the 12-byte IV followed by the ciphertext. Null stays null.
 */
public abstract class StringCipher {
    private static final String TAG = StringCipher.class.getSimpleName();
    private static final String PREFS_SUFFIX = "_cipher";
    private static final String KEY_PREF = "KEY";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * Set once under getKey's lock and reused for the life of the process.
     */
    private static SecretKeySpec secretKey;

    private static synchronized SecretKeySpec getKey(Context context) {
        if (secretKey == null) {
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + PREFS_SUFFIX, Context.MODE_PRIVATE);
            String stored = prefs.getString(KEY_PREF, null);
            byte[] key;
            if (stored == null) {
                key = new byte[32];
                new SecureRandom().nextBytes(key);
                // commit writes synchronously, so the key is on disk before anything is encrypted
                // with it. If the preferences are later cleared, a new key is made and earlier
                // values decrypt to null.
                prefs.edit().putString(KEY_PREF, Base64.encodeToString(key, Base64.NO_WRAP)).commit();
            } else {
                key = Base64.decode(stored, Base64.NO_WRAP);
            }
            secretKey = new SecretKeySpec(key, "AES");
        }
        return secretKey;
    }

    public static String encrypt(Context context, String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call gets a fresh random IV, so the same text encrypts differently each time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(context), new GCMParameterSpec(TAG_BITS, iv));
            // GCM appends a 16-byte tag (TAG_BITS is 128) to the ciphertext. For "abc", 3 bytes
            // become 19, so the output is 12 + 19 = 31 bytes and the Base64 string is 44
            // characters.
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    /**
     * @return the plain text, or null for null or for a value that does not decrypt with this
     *         install's key
     */
    public static String decrypt(Context context, String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] in = Base64.decode(value, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV comes from the first IV_LENGTH bytes, and the rest is the ciphertext plus its
            // tag.
            cipher.init(Cipher.DECRYPT_MODE, getKey(context), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Bad Base64, input shorter than the IV, or a tag that does not verify (wrong key or
            // altered data) all end here and give null. Callers cannot tell these cases from a
            // stored null.
            BookUtils.log(TAG, "decrypt failed: " + e);
            return null;
        }
    }
}

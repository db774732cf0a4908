/*
 * Wraps an Android SharedPreferences file so that string values are stored AES-encrypted and
 * Base64-encoded, with keys optionally encrypted as well. The constructor creates three ciphers,
 * and initCiphers initialises them with one key derived from the passphrase through SHA-256. put
 * then sends each key through encryptKey and each value through encrypt, and both end in doFinal.
 * Checked crypto and encoding failures reach callers as the unchecked SecurePreferencesException.
 * The ciphers are fields that every call reuses.
 */
package com.aldevex.apis.spark;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SecurePreferences {
    
    private final SharedPreferences preferences;
    private final boolean encryptKeys;
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    /**
     * Uses no IV, so the same key text always encrypts to the same stored name, which lets a later
     * put with that key find the same entry to replace or remove.
     */
    private final Cipher keyCipher;

    /**
     * The ciphers must exist before initCiphers runs, because createIv reads encryptCipher's block
     * size. Both checked exception types are wrapped, so callers handle only
     * SecurePreferencesException.
     */
    public SecurePreferences(Context context, String preferenceName, String secureKey,
            boolean encryptKeys) throws SecurePreferencesException {
        try {
            this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            initCiphers(secureKey);

            this.preferences = context.getSharedPreferences(preferenceName,
                    Context.MODE_PRIVATE);

            this.encryptKeys = encryptKeys;
        } catch (GeneralSecurityException e) {
            throw new SecurePreferencesException(e);
        } catch (UnsupportedEncodingException e) {
            throw new SecurePreferencesException(e);
        }
    }

    protected void initCiphers(String secureKey)
        throws UnsupportedEncodingException, NoSuchAlgorithmException,
                InvalidKeyException, InvalidAlgorithmParameterException {

        // Both CBC ciphers get the same key and IV, so decryptCipher reverses what encryptCipher
        // produces.
        IvParameterSpec ivSpec = createIv();
        SecretKeySpec secretKey = createKey(secureKey);

        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        keyCipher.init(Cipher.ENCRYPT_MODE, secretKey);
    }

    protected IvParameterSpec createIv() {
        // The IV length follows the cipher's block size, which is 16 bytes for AES, and only that
        // many leading bytes of the string are copied.
        final byte[] iv = new byte[encryptCipher.getBlockSize()];
        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv,
                0, encryptCipher.getBlockSize());
        return new IvParameterSpec(iv);
    }

    protected SecretKeySpec createKey(String secureKey) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        // SHA-256 always yields 32 bytes, so a passphrase of any length becomes a 256-bit AES key.
        final byte[] keyBytes = sha256(secureKey);
        return new SecretKeySpec(keyBytes, "AES/CBC/PKCS5Padding");
    }

    protected byte[] sha256(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        // Hashes the UTF-8 bytes, so a passphrase gives the same key whatever the device's default
        // charset is.
        return digest.digest(s.getBytes("UTF-8"));
    }

    /**
     * Add a key-value pair to the preferences. The value is encrypted; the
     * key is encrypted too when key encryption is enabled. A null value
     * removes the entry.
     */
    public void put(String key, String value) {
        // Both branches encrypt the key in the same way, so a removal targets exactly the name
        // that an earlier put stored.
        if (value == null) {
            preferences.edit().remove(encryptKey(key)).commit();
        }
        else {
            storeEncrypted(encryptKey(key), value);
        }
    }

    private String encryptKey(String key) {
        return encryptKeys ? encrypt(key, keyCipher) : key;
    }

    private void storeEncrypted(String key, String value) throws SecurePreferencesException {
        final String edited = encrypt(value, encryptCipher);
        preferences.edit().putString(key, edited).commit();
    }

    protected String encrypt(String value, Cipher cipher)
            throws SecurePreferencesException {
        byte[] values;
        try {
            values = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {
            throw new SecurePreferencesException(e1);
        }
        // Cipher output is binary, so it is Base64-encoded with NO_WRAP to give a single-line
        // string that SharedPreferences can hold; doFinal also resets the cipher, which lets the
        // shared instance encrypt the next value.
        byte[] bytes = doFinal(cipher, values);
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Catches any exception from the cipher, such as padding or block-size errors, and rethrows it
     * wrapped.
     */
    private static byte[] doFinal(Cipher cipher, byte[] bytes)
            throws SecurePreferencesException {
        try {
            return cipher.doFinal(bytes);
        } catch (Exception e) {
            throw new SecurePreferencesException(e);
        }
    }

    /**
     * Exception wrapper for all the other exceptions that are thrown by the
     * class.
     */
    public static class SecurePreferencesException extends RuntimeException {
        private static final long serialVersionUID = -4380469294664518184L;

        /**
         * Constructor for a new SecurePreferencesException.
         */
        public SecurePreferencesException(Throwable e) {
            super(e);
        }
    }

}

package com.elbetec.praxis_app.utils;

import android.util.Base64;

import app.form.util.ByteUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption with the 32-byte secure key: AES-256-GCM with a random 12-byte IV. The
 * stored form is the compound IV followed by the ciphertext and its 16-byte tag, as hex (the
 * keystore setting) or Base64 (logbook metadata and comments, the uploaded private key). Any
 * failure, including a wrong key or altered ciphertext, gives null.
 */
public class SymmCipher {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    public static byte[] generateKey() {
        byte[] key = new byte[KEY_LENGTH];
        random.nextBytes(key);
        return key;
    }

    public static EncryptResult encrypt(String plaintext, byte[] key) {
        if (plaintext == null) {
            return null;
        }
        return encrypt(plaintext.getBytes(StandardCharsets.UTF_8), key);
    }

    public static EncryptResult encrypt(byte[] data, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            return new EncryptResult(ByteUtils.concat(iv, cipher.doFinal(data)));
        } catch (Exception e) {
            return null;
        }
    }

    public static DecryptResult decrypt(byte[] ciphertext, byte[] iv, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            return new DecryptResult(cipher.doFinal(ciphertext));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Splits the Base64 compound into the 12-byte IV and the rest. Line breaks in the Base64 text
     * are skipped.
     */
    public static DecryptResult decryptBase64(String compoundBase64, byte[] key) {
        try {
            byte[] compound = Base64.decode(compoundBase64, Base64.DEFAULT);
            if (compound.length <= IV_LENGTH) {
                return null;
            }
            return decrypt(Arrays.copyOfRange(compound, IV_LENGTH, compound.length), Arrays.copyOfRange(compound, 0, IV_LENGTH), key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lower-case hex, two digits per byte.
     */
    public static String byte2hex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16));
            hex.append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    /**
     * Accepts either case. A null, odd-length or non-hex string gives an empty array, which
     * callers treat as too short to hold a keystore.
     */
    public static byte[] hex2byte(String hex) {
        if (hex == null || hex.length() % 2 != 0) {
            return new byte[0];
        }
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return new byte[0];
            }
            data[i] = (byte) ((high << 4) + low);
        }
        return data;
    }

    public static class EncryptResult {
        private final byte[] compound;

        EncryptResult(byte[] compound) {
            this.compound = compound;
        }

        public String getCompoundAsHexString() {
            return byte2hex(compound);
        }

        public String getCompoundAsBase64String() {
            return Base64.encodeToString(compound, Base64.NO_WRAP);
        }
    }

    public static class DecryptResult {
        private final byte[] message;

        DecryptResult(byte[] message) {
            this.message = message;
        }

        public byte[] getMessage() {
            return message;
        }

        public String getMessageAsUtf8String() {
            return new String(message, StandardCharsets.UTF_8);
        }
    }
}

/*
 * Stores byte values under string keys in the private SharedPreferences file "settng", using one
 * of two private backends behind a small interface. On API 18+ values are RSA-encrypted with a
 * public key whose pair lives in AndroidKeyStore under one alias, then saved as Base64 text; below
 * API 18, or when keystore setup fails, values are saved as plain Base64. The constructor picks
 * and initialises the backend, and every public method then delegates to it. Both backends write
 * to the same file under the same key names.
 */
package com.elbetec.praxis_app.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class PasswordStorageHelper {

    private static final String LOG_TAG = "ks:";

    private PasswordStorageImpl passwordStorage = null;

    public PasswordStorageHelper(Context context) {
        // The AndroidKeyStore provider exists from API 18 on, so older devices go straight to the
        // Base64 backend.
        if (Build.VERSION.SDK_INT < 18) {
            passwordStorage = new PasswordStorageHelper_SDK16();
        } else {
            passwordStorage = new PasswordStorageHelper_SDK18();
        }

        boolean initialized = false;
        try {
            // An exception from init is treated like init returning false: both leave initialized
            // false.
            initialized = passwordStorage.init(context);
        } catch (Exception e) {
            Log.e(LOG_TAG, "PasswordStorage initialisation error:" + e.getMessage(), e);
        }

        // A failed keystore setup switches to the Base64 backend, whose init always returns true.
        if (!initialized && passwordStorage instanceof PasswordStorageHelper_SDK18) {
            passwordStorage = new PasswordStorageHelper_SDK16();
            passwordStorage.init(context);
        }
    }

    public byte[] getData(String key) {
        return passwordStorage.getData(key);
    }

    public void remove(String key) {
        passwordStorage.remove(key);
    }

    public void setData(String key, byte[] plaintext) {
        passwordStorage.setData(key, plaintext);
    }

    /**
     * Contract for both backends: init must run before the other methods, because they read the
     * preferences field that init sets; getData returns null when nothing is stored under the key.
     */
    private interface PasswordStorageImpl {
        byte[] getData(String key);
        boolean init(Context context);

        void remove(String key);

        void setData(String key, byte[] password);
    }

    /**
     * Backend that stores values as Base64 text in preferences, with no encryption.
     */
    private static class PasswordStorageHelper_SDK16 implements PasswordStorageImpl {

        private SharedPreferences preferences;

        public byte[] getData(String key) {
            // A missing key gives null rather than an empty array.
            String s = preferences.getString(key, null);
            if (s == null) {
                return null;
            }
            // Decodes with the same Base64.DEFAULT flag that setData uses to encode, so this
            // reverses encodeToString.
            return Base64.decode(s, Base64.DEFAULT);
        }

        public boolean init(Context context) {
            preferences = context.getSharedPreferences("settng", Context.MODE_PRIVATE);
            return true;
        }

        @Override
        public void remove(String key) {
            SharedPreferences.Editor edit = preferences.edit();
            edit.remove(key);
            // commit writes synchronously; its boolean result is not checked.
            edit.commit();
        }

        @Override
        public void setData(String key, byte[] password) {
            // A null value is ignored, so any earlier value under the key stays; remove is the way
            // to delete it.
            if (password == null) {
                return;
            }

            SharedPreferences.Editor edit = preferences.edit();
            edit.putString(key, Base64.encodeToString(password, Base64.DEFAULT));
            edit.commit();
        }

    }

    /**
     * Backend that creates one RSA key pair in AndroidKeyStore, encrypts in setData with its
     * public key and decrypts in getData with its private key, keeping the ciphertext in
     * preferences as Base64.
     */
    private static class PasswordStorageHelper_SDK18 implements PasswordStorageImpl {

        private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";

        private static final String KEY_ALGORITHM_RSA = "RSA";

        /**
         * With PKCS#1 v1.5 padding the plaintext may be at most the modulus size minus 11 bytes,
         * and the random padding makes each encryption of the same bytes different.
         */
        private static final String RSA_ECB_PKCS1_PADDING = "RSA/ECB/PKCS1Padding";

        /**
         * Set by init; every other method finds the key pair through it, so init must run first.
         */
        private String alias = null;

        private SharedPreferences preferences;

        private static byte[] decrypt(PrivateKey privateKey, String cipherTextString)
                throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
                IllegalBlockSizeException, NoSuchPaddingException {

            // A null string means nothing is stored under the key, so getData passes the null
            // through instead of decoding.
            if (cipherTextString == null) {
                return null;
            }

            byte[] cipherText = Base64.decode(cipherTextString, Base64.DEFAULT);

            final Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return cipher.doFinal(cipherText);
        }

        @SuppressLint("TrulyRandom")
        private static String encrypt(PublicKey publicKey, byte[] textToEncrypt)
                throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
                IllegalBlockSizeException, NoSuchPaddingException {

            final Cipher cipher = Cipher.getInstance(RSA_ECB_PKCS1_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            byte[] cipherText = cipher.doFinal(textToEncrypt);

            // Base64.DEFAULT inserts line breaks into long output, which Base64.decode in decrypt
            // accepts.
            return Base64.encodeToString(cipherText, Base64.DEFAULT);
        }

        public byte[] getData(String key) {

            KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                // The AndroidKeyStore provider is opened with load(null); it takes no stream or
                // password.
                keyStore.load(null);
                // Keys in this keystore have no password, hence null.
                PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
                String encryptedKeyB64 = preferences.getString(key, null);
                return decrypt(privateKey, encryptedKeyB64);
            } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException
                    | UnrecoverableEntryException | InvalidKeyException | NoSuchPaddingException
                    | IllegalBlockSizeException | BadPaddingException e) {
                // On any listed failure the key entry is deleted and null is returned; the next
                // construction then finds no key and generates a new pair, and values encrypted
                // under the deleted pair can no longer be decrypted.
                if (keyStore != null) {
                    try {
                        keyStore.deleteEntry(alias);
                    } catch (Exception e1) {
                    }
                }
                return null;
            }
        }

        @SuppressLint({ "NewApi", "TrulyRandom" })
        public boolean init(Context context) {

            preferences = context.getSharedPreferences("settng", Context.MODE_PRIVATE);

            // A fixed alias, so every instance works with the same key pair.
            alias = "ki";

            KeyStore keyStore;
            try {
                keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                keyStore.load(null);

                // The pair is reused only when the private key, the certificate and its public key
                // are all present; otherwise a new pair is generated below.
                if (keyStore.getKey(alias, null) != null && keyStore.getCertificate(alias) != null
                        && keyStore.getCertificate(alias).getPublicKey() != null) {
                    return true;
                }
            } catch (Exception e) {
                // A keystore error here returns false, so the constructor falls back to the Base64
                // backend.
                return false;
            }

            Calendar start = new GregorianCalendar();
            Calendar end = new GregorianCalendar();
            // The pair's self-signed certificate is valid from now until 20 years ahead.
            end.add(Calendar.YEAR, 20);

            AlgorithmParameterSpec spec;
            // Below API 23 the older KeyPairGeneratorSpec describes the pair by subject, serial
            // number and validity dates; from 23 on, KeyGenParameterSpec declares the decrypt
            // purpose, SHA-256 and SHA-512 digests and PKCS#1 padding, matching the transformation
            // decrypt uses.
            if (Build.VERSION.SDK_INT < 23) {
                spec = new KeyPairGeneratorSpec.Builder(context).setAlias(alias)
                        .setSubject(new X500Principal("CN=" + alias))
                        .setSerialNumber(BigInteger.valueOf(1337)).setStartDate(start.getTime())
                        .setEndDate(end.getTime()).build();
            } else {
                // The below KeyGenParameterSpec builder only exists in API Level 23 and above!
                spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build();
            }

            try {
                // Generating through the AndroidKeyStore provider stores the pair under the alias
                // directly, so the returned pair is not kept.
                KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEY_ALGORITHM_RSA,
                        KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                kpg.initialize(spec);
                kpg.generateKeyPair();
            } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                    | NoSuchProviderException e) {
                // A generation error removes any partial entry; init still goes on and returns
                // true below.
                if (keyStore != null) {
                    try {
                        keyStore.deleteEntry(alias);
                    } catch (Exception e1) {
                    }
                }
            }

            // Check if the key is hardware-backing
            try {
                boolean isHardwareBacked;

                // The hardware check only feeds the debug log; its result never changes what init
                // returns.
                if (Build.VERSION.SDK_INT < 23) {
                    isHardwareBacked = KeyChain.isBoundKeyAlgorithm(KeyProperties.KEY_ALGORITHM_RSA);
                } else {
                    PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);
                    String keyAlgorithm = privateKey.getAlgorithm();

                    isHardwareBacked = KeyChain
                            .isBoundKeyAlgorithm(KeyProperties.KEY_ALGORITHM_RSA);
                    KeyFactory factory = KeyFactory.getInstance(keyAlgorithm,
                            KEYSTORE_PROVIDER_ANDROID_KEYSTORE);

                    KeyInfo keyInfo = factory.getKeySpec(privateKey, KeyInfo.class);
                    // On API 23+ the KeyInfo answer replaces the KeyChain one, so it is the value
                    // logged.
                    isHardwareBacked = keyInfo.isInsideSecureHardware();
                }

                Log.d(LOG_TAG, "Hardware-Backed Keystore Supported: " + isHardwareBacked);

            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException
                    | InvalidKeySpecException | NoSuchProviderException e) {
            }

            return true;
        }

        @Override
        public void remove(String key) {
            // Removes only the stored ciphertext; the key pair stays in the keystore.
            SharedPreferences.Editor edit = preferences.edit();
            edit.remove(key);
            edit.commit();
        }

        /**
         * Does nothing if the certificate is missing. On keystore or encryption errors it logs the
         * error and stores nothing, keeping the key pair so earlier stored values stay readable.
         */
        public void setData(String key, byte[] plaintext) {

            KeyStore keyStore = null;
            try {
                keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
                keyStore.load(null);

                Certificate cert = keyStore.getCertificate(alias);
                if (cert == null) {
                    return;
                }

                PublicKey publicKey = keyStore.getCertificate(alias).getPublicKey();
                if (publicKey == null) {
                    Log.d(LOG_TAG, "Error: Public key was not found in Keystore");
                    return;
                }

                // Encrypt the text
                String encryptedText = encrypt(publicKey, plaintext);

                SharedPreferences.Editor edit = preferences.edit();
                edit.putString(key, encryptedText);
                edit.commit();

            } catch (NoSuchAlgorithmException | InvalidKeyException | NoSuchPaddingException
                    | IllegalBlockSizeException | BadPaddingException | KeyStoreException
                    | CertificateException | IOException e) {
                Log.e(LOG_TAG, "Could not store value: " + e.getMessage(), e);
            }
        }

    }

}

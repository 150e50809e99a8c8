/*
 * Generates 2048-bit RSA key pairs and turns their keys into bytes and back, then wraps and
 * unwraps data with those keys. Public keys come back in as text, either a PEM block or bare
 * Base64, while private keys come back as raw bytes. encrypt and decrypt share one OAEP parameter
 * set, so data wrapped here unwraps only with the same settings.
 */
package app.form.crypto.cipher.keys;

import app.form.crypto.CryptoUtils;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * RSA key pairs of the patient and the doctor. Public keys are X.509 (SubjectPublicKeyInfo),
 * private keys PKCS#8; key bundles are wrapped with RSA-OAEP (SHA-256, MGF1 with SHA-256). Any
 * failure gives null.
 */
public class KeyPairCryptor {
    private static final String ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static final String TRANSFORMATION = "RSA/ECB/OAEPPadding";
    /**
     * Passing this spec to both cipher modes fixes MGF1 to SHA-256 as well, instead of leaving it
     * to the provider's default for OAEPPadding.
     */
    private static final OAEPParameterSpec OAEP_SHA256 = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

    public KeyPair generateKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(ALGORITHM);
            generator.initialize(KEY_SIZE);
            return generator.generateKeyPair();
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] encodePublicKey(PublicKey key) {
        return key == null ? null : key.getEncoded();
    }

    public byte[] encodePrivateKey(PrivateKey key) {
        return key == null ? null : key.getEncoded();
    }

    /**
     * Takes a PEM block ("-----BEGIN PUBLIC KEY-----" ...) as the server sends it, or the bare
     * Base64 as stored locally.
     */
    public PublicKey decodePublicKey(String key) {
        try {
            // Only the dashed marker lines are removed; the leftover line breaks are skipped by
            // fromBase64. A null key, or text that is not Base64, throws inside this try and
            // yields null.
            String base64 = key.replaceAll("-----[A-Z ]+-----", "");
            return KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(CryptoUtils.fromBase64(base64)));
        } catch (Exception e) {
            return null;
        }
    }

    public PrivateKey decodePrivateKey(byte[] key) {
        try {
            return KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(key));
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] encrypt(byte[] data, PublicKey key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, OAEP_SHA256);
            // With a 2048-bit key and SHA-256, OAEP takes at most 256 - 2*32 - 2 = 190 bytes;
            // longer data throws and gives null.
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] decrypt(byte[] data, PrivateKey key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, OAEP_SHA256);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }
}

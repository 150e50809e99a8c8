/*
 * Generates a key and round-trips text through SymmCipher's Base64 and hex compound forms, then
 * checks that decryption gives null for a wrong key, a flipped ciphertext bit and a foreign input.
 * The compound is the IV followed by the ciphertext.
 */
package com.elbetec.praxis_app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import app.form.layout.LayoutTestRunner;

/** AES-256-GCM with the 32-byte secure key, in the stored forms its callers read. */
@RunWith(LayoutTestRunner.class)
public class SymmCipherTest {

    private static final String KEYSTORE = "{\"logbook\":\"geheim\"}";

    @Test
    public void roundTripInTheStoredForms() {
        byte[] key = SymmCipher.generateKey();
        assertEquals(32, key.length);

        // Base64, as logbook entries and the uploaded private key are stored
        String base64 = SymmCipher.encrypt(KEYSTORE, key).getCompoundAsBase64String();
        assertEquals(KEYSTORE, SymmCipher.decryptBase64(base64, key).getMessageAsUtf8String());
        // A fresh IV for each encryption makes two encryptions of the same text differ.
        assertNotEquals(base64, SymmCipher.encrypt(KEYSTORE, key).getCompoundAsBase64String());

        // hex, as the keystore setting: KeystoreService splits off the 12-byte IV itself
        byte[] compound = SymmCipher.hex2byte(SymmCipher.encrypt(KEYSTORE, key).getCompoundAsHexString());
        // The first 12 bytes are the IV, the rest is the ciphertext with its tag.
        byte[] iv = Arrays.copyOfRange(compound, 0, 12);
        byte[] data = Arrays.copyOfRange(compound, 12, compound.length);
        assertEquals(KEYSTORE, SymmCipher.decrypt(data, iv, key).getMessageAsUtf8String());
    }

    @Test
    public void wrongKeyOrAlteredCiphertextGivesNull() {
        byte[] key = SymmCipher.generateKey();
        byte[] compound = SymmCipher.hex2byte(SymmCipher.encrypt(KEYSTORE, key).getCompoundAsHexString());
        byte[] iv = Arrays.copyOfRange(compound, 0, 12);
        byte[] data = Arrays.copyOfRange(compound, 12, compound.length);

        assertNull(SymmCipher.decrypt(data, iv, SymmCipher.generateKey()));
        // Flips the lowest bit of the fourth byte, so GCM's tag check fails.
        data[3] ^= 1;
        assertNull(SymmCipher.decrypt(data, iv, key));
        // A Base64 input that encrypt did not make with this key also gives null, not an
        // exception.
        assertNull(SymmCipher.decryptBase64("AAECAwQFBgcICQoL", key));
    }
}

/*
 * Builds a fresh KeystoreService after each change to the stored secure key and the keystore
 * setting, and reads the event its subject holds: no key, a key that opens the setting, and a
 * different key. Both stores come from ServiceLocator, the same the service reads. Each step
 * builds on the state the step before left.
 */
package com.elbetec.praxis_app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elbetec.praxis_app.account.AccountPropertiesSource;

import de.elbetec.libs.common.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import app.form.layout.LayoutTestRunner;

/** The local secure key against the keystore setting, as KeystoreService reports it to CryptoService. */
@RunWith(LayoutTestRunner.class)
public class KeystoreServiceTest {

    @Test
    public void reportsKeyMissingKeystoreOpenedAndKeystoreThatCannotBeDecrypted() {
        PasswordStorageHelper keys = ServiceLocator.getInstance().getService(PasswordStorageHelper.class);
        AccountPropertiesSource properties = ServiceLocator.getInstance().getService(AccountPropertiesSource.class);

        // Starts from neither key nor setting, whatever earlier tests stored.
        keys.remove("securekey");
        properties.delete("keystore");
        // Each case builds a new service and reads the event its subject holds right after
        // construction.
        KeystoreService.Event missing = new KeystoreService().getSubject().getValue();
        assertEquals(KeystoreService.State.SECRETKEYMISSING, missing.state);
        assertFalse(missing.canBeUsed());

        // the keystore setting as KeystoreService saves it: hex of IV and ciphertext
        byte[] key = SymmCipher.generateKey();
        keys.setData("securekey", key);
        // Encrypted with the same key just stored, so the service can open it.
        properties.save("keystore", SymmCipher.encrypt("{\"lzd_password\":\"geheim\"}", key).getCompoundAsHexString());
        KeystoreService.Event opened = new KeystoreService().getSubject().getValue();
        assertEquals(KeystoreService.State.OKOLD, opened.state);
        assertTrue(opened.canBeUsed());
        assertEquals("geheim", opened.keystore.getEntry("lzd_password"));

        // Only the key changes; the setting stays encrypted with the old key, so decryption must
        // fail.
        keys.setData("securekey", SymmCipher.generateKey());
        KeystoreService.Event wrongKey = new KeystoreService().getSubject().getValue();
        assertEquals(KeystoreService.State.CANNOTDECRYPTOLD, wrongKey.state);
        assertFalse(wrongKey.canBeUsed());
        // The event still carries a keystore, but without the entry.
        assertNull(wrongKey.keystore.getEntry("lzd_password"));
    }
}

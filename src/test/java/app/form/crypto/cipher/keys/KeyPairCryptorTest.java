package app.form.crypto.cipher.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.elbetec.praxis_app.core.services.CryptoService;
import com.elbetec.praxis_app.core.services.crypto.CryptoKeyBundle;
import com.elbetec.praxis_app.core.services.crypto.SecureStorage;
import com.elbetec.praxis_app.utils.SymmCipher;

import app.form.crypto.CryptoUtils;

import de.elbetec.libs.common.ServiceLocator;

import java.security.KeyPair;
import java.security.PublicKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import app.form.layout.LayoutTestRunner;

/** A key bundle wrapped for an RSA key pair, with the keys kept and read back as the app keeps them. */
@RunWith(LayoutTestRunner.class)
public class KeyPairCryptorTest {

    @Test
    public void keyBundleUnwrapsOnlyWithThePrivateKeyOfItsPair() {
        KeyPairCryptor cryptor = new KeyPairCryptor();
        KeyPair patient = cryptor.generateKeyPair();
        KeyPair doctor = cryptor.generateKeyPair();
        // the patient's private key as CryptoService stores it; a new service reads it from the preferences
        new SecureStorage().setPrivateKey(CryptoService.patientPrivateKeyTag, patient.getPrivate());
        ServiceLocator.getInstance().put("TypeKey_" + CryptoService.class.getName(), new CryptoService());

        // the public key as CryptoService uploads it (PEM) and reads it back from the server
        PublicKey uploaded = cryptor.decodePublicKey("-----BEGIN PUBLIC KEY-----\n"
                + CryptoUtils.toPemBase64(cryptor.encodePublicKey(patient.getPublic())) + "\n-----END PUBLIC KEY-----");
        byte[] key = SymmCipher.generateKey();
        CryptoKeyBundle bundle = new CryptoKeyBundle();
        bundle.encryptedKey = CryptoUtils.toBase64(cryptor.encrypt(key, uploaded));
        assertArrayEquals(key, bundle.getKey());

        // the doctor's copy opens with the doctor's private key only
        bundle.encryptedKey = CryptoUtils.toBase64(cryptor.encrypt(key, doctor.getPublic()));
        assertNull(bundle.getKey());
        assertArrayEquals(key, cryptor.decrypt(CryptoUtils.fromBase64(bundle.encryptedKey), doctor.getPrivate()));
    }
}

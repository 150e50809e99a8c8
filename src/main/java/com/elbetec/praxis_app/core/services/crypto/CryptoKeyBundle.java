/*
 * Holds one stored key record that links the user's key pair id to a partner's, with the key
 * itself kept as Base64 ciphertext in encryptedKey. Plain getters and setters expose the fields.
 * getKey is the only method that does work: it fetches the stored patient private key from the
 * CryptoService registered in the ServiceLocator and decrypts with it, so that service and key
 * must be in place before it is called.
 */
package com.elbetec.praxis_app.core.services.crypto;

import com.elbetec.praxis_app.core.services.CryptoService;

import app.form.crypto.CryptoUtils;
import app.form.crypto.cipher.keys.KeyPairCryptor;

import de.elbetec.libs.common.ServiceLocator;

import java.security.PrivateKey;
import java.util.Date;

public class CryptoKeyBundle {

    /**
     * Boxed and package-private, unlike the other ids, so it stays null until setUid is called.
     */
    Long uid;
    public long id = -1;
    public String userType = "Patient";
    public long my_pk_id = -1;
    public long partner_pk_id = -1;
    public String encryptedKey = "";
    public Date date = new Date();

    /**
     * Marked transient, so any serializer that honours the modifier skips it.
     */
    public transient String encryptedPartnerKey = "";

    public Date getDate() {
        return date;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public long getId() {
        return id;
    }

    public byte[] getKey() {
        // decrypt the stored key with the patient's private key
        PrivateKey serverPrivate = ServiceLocator.getInstance().getService(CryptoService.class).getStoredPatientPrivateKey();
        // Without a stored private key nothing can be decrypted, so callers get null rather than
        // an exception.
        if (serverPrivate != null) {
            KeyPairCryptor cryptor = new KeyPairCryptor();
            return cryptor.decrypt(CryptoUtils.fromBase64(encryptedKey), serverPrivate);
        }
        return null;
    }

    public long getMy_pk_id() {
        return my_pk_id;
    }

    public long getPartner_pk_id() {
        return partner_pk_id;
    }

    public Long getUid() {
        return uid;
    }

    public String getUserType() {
        return userType;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMy_pk_id(long my_pk_id) {
        this.my_pk_id = my_pk_id;
    }

    public void setPartner_pk_id(long partner_pk_id) {
        this.partner_pk_id = partner_pk_id;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }
}

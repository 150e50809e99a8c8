/*
 * Key record held under a local id and a server id: myKey and partnerKey as strings plus a
 * creation date. getSymmetricKey turns myKey into raw key bytes for the private key that is passed
 * in. All other methods are plain getters and setters, and the class is marked deprecated.
 */
package com.elbetec.praxis_app.account.model;

import android.util.Log;

import app.form.crypto.CryptoUtils;
import app.form.crypto.cipher.keys.KeyPairCryptor;

import java.security.PrivateKey;
import java.util.Date;

@Deprecated
public class SharedKey {
    public Long id;
    public String myKey;
    public String partnerKey;
    public Date date;
    public Long serverId;

    /**
     * The date defaults to the moment the object is created, and setDate can replace it.
     */
    public SharedKey() {
        this.date = new Date();
    }

    public Date getDate() {
        return date;
    }

    public Long getId() {
        return id;
    }

    public String getMyKey() {
        return myKey;
    }

    public String getPartnerKey() {
        return partnerKey;
    }

    public Long getServerId() {
        return serverId;
    }

    /**
     * myKey is Base64-decoded and then RSA-decrypted with privateKey. A null result becomes
     * an empty array, so callers must check the length, not null.
     */
    public byte[] getSymmetricKey(final PrivateKey privateKey) {
        final KeyPairCryptor decryptor = new KeyPairCryptor();
        // fromBase64 runs on myKey as stored, so a key that was never set reaches it unchanged.
        final byte[] bytesToDecrypt = CryptoUtils.fromBase64(this.myKey);
        // Only the byte count is logged, never the key material.
        Log.d("enc:", "got sk bytes to decrypt: " + bytesToDecrypt.length);
        final byte[] decrypted = decryptor.decrypt(bytesToDecrypt, privateKey);
        if(decrypted != null){
            return decrypted;
        }
        return new byte[0];
    }

    public void setDate(final Date date) {
        this.date = date;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setMyKey(final String myKey) {
        this.myKey = myKey;
    }

    public void setPartnerKey(final String partnerKey) {
        this.partnerKey = partnerKey;
    }

    public void setServerId(final Long id) {
        this.serverId = id;
    }

}

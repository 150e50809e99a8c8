/*
 * Persists ids and key-pair keys in the app's default SharedPreferences under names the caller
 * chooses, with an in-memory cache per instance in front of them. Each getter checks the cache
 * first and only then reads preferences, and each setter writes preferences and then the cache.
 * Ids, private keys and public keys share one cache and one preference file, so each store name
 * must hold a single kind of value, or the cast in the getter fails.
 */
package com.elbetec.praxis_app.core.services.crypto;

import android.content.SharedPreferences;

import app.form.crypto.CryptoUtils;
import app.form.crypto.cipher.keys.KeyPairCryptor;

import de.elbetec.libs.common.file.FileUtils;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

public class SecureStorage {
    private final Map<String, Object> cache = new HashMap<>();
    private final KeyPairCryptor cryptor = new KeyPairCryptor();

    public Long getId(String storeName) {
        if (cache.containsKey(storeName)) return (Long) cache.get(storeName);
        SharedPreferences prefs = FileUtils.getDefaultPreferences();
        // -1 doubles as the not-found default, so a stored -1 reads back as null and is never
        // cached.
        Long id = prefs.getLong(storeName, -1L);
        if (id != -1L) cache.put(storeName, id);
        else id = null;
        return id;
    }

    public PrivateKey getPrivateKey(String storeName) {
        if (cache.containsKey(storeName)) return (PrivateKey) cache.get(storeName);
        SharedPreferences prefs = FileUtils.getDefaultPreferences();
        String keystr = prefs.getString(storeName, null);
        if (keystr != null) return cryptor.decodePrivateKey(CryptoUtils.fromBase64(keystr));
        return null;
    }

    public PublicKey getPublicKey(String storeName) {
        if (cache.containsKey(storeName)) return (PublicKey) cache.get(storeName);
        SharedPreferences prefs = FileUtils.getDefaultPreferences();
        String keystr = prefs.getString(storeName, null);
        if (keystr != null) return cryptor.decodePublicKey(keystr);
        return null;
    }

    /**
     * id must not be null, because putLong takes a primitive and unboxing null throws.
     */
    public void setId(String storeName, Long id) {
        SharedPreferences prefs = FileUtils.getDefaultPreferences();
        prefs.edit().putLong(storeName, id).apply();
        // apply writes asynchronously, but the cache put right after makes the new value visible
        // to getters at once.
        cache.put(storeName, id);
    }

    public void setPrivateKey(String storeName, PrivateKey key) {
        byte[] keyBytes = cryptor.encodePrivateKey(key);
        if (keyBytes != null) {
            SharedPreferences prefs = FileUtils.getDefaultPreferences();
            prefs.edit().putString(storeName, CryptoUtils.toBase64(keyBytes)).apply();
        }
        // The key is cached even when encoding returned null and nothing was written, so this
        // instance can read it but it is not persisted.
        cache.put(storeName, key);
    }

    public void setPublicKey(String storeName, PublicKey key) {
        byte[] keyBytes = cryptor.encodePublicKey(key);
        if (keyBytes != null) {
            SharedPreferences prefs = FileUtils.getDefaultPreferences();
            prefs.edit().putString(storeName, CryptoUtils.toBase64(keyBytes)).apply();
        }
        cache.put(storeName, key);
    }
}

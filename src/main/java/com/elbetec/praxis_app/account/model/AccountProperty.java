package com.elbetec.praxis_app.account.model;

/**
 * A value published on AccountPropertiesSource.getSubject(). cached means it was served from
 * memory, failed means the default was handed out after an error.
 */
public class AccountProperty {
    public String key;
    public String value;
    public boolean cached = false;
    public boolean failed = false;

    public AccountProperty(String key, String value) {
        this.key = key;
        this.value = value;
    }
}

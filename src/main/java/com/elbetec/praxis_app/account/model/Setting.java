package com.elbetec.praxis_app.account.model;

/**
 * A local key/value row of table SETTING (see SettingDao). Rows of type "accountproperty" mirror
 * the server settings, rows of type "message_appointment" map an appointment id to a calendar
 * event id. Every text column is NOT NULL, so all text fields start as "" and both flags as false.
 */
public class Setting {
    public Long uid;
    public String type = "";
    public String key = "";
    public String value = "";
    public String timestamp = "";
    public String updated = "";
    public Boolean deleted = Boolean.FALSE;
    public Boolean syncronized = Boolean.FALSE;

    public Setting() {
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }

    public Boolean getSyncronized() {
        return syncronized;
    }

    public void setSyncronized(Boolean syncronized) {
        this.syncronized = syncronized;
    }
}

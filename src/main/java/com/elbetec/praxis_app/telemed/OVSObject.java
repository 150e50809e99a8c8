/*
 * A serializable value holder for one video consultation record, with a plain getter and setter
 * per field and no checks. Text fields start as "", dates as null, the flag as false and the code
 * version as 0, so a fresh object reads as empty; TeleMedOVSService copies the fields to and from
 * XML attributes. initialModAndSyncDates stamps the modification and sync time together.
 */
package com.elbetec.praxis_app.telemed;

import java.io.Serializable;
import java.util.Date;

/**
 * The local record of an online video consultation (OVS) registered through a QR code. It is
 * passed between screens as an extra and stored by TeleMedOVSService. Text properties start as "",
 * because the sync reads them with isEmpty().
 */
public class OVSObject implements Serializable {

    /**
     * Strings default to "" so callers can use isEmpty() without a null check, but a setter may
     * still store null.
     */
    private String metadata = "";
    private String password_datum = "";
    private String token = "";
    private String type = "";
    private String indication = "";
    /**
     * Stays 0 until set; loadOVSLogbook also falls back to 0 when the attribute is missing.
     */
    private int codeVersion;
    /**
     * Dates stay null until set; range_from and range_to are passed through as given, with no
     * ordering between them enforced.
     */
    private Date range_from;
    private Date range_to;
    private Date registered_at;
    private Date updated_at;
    private Date created_at;
    /**
     * False until set; the logbook stores it as the text "true" or "false".
     */
    private boolean confirmed;
    private String uid = "";
    private String patientName = "";
    private String accounting_quarters = "";
    private String accountingID = "";
    private String durations = "";
    /**
     * Set together by initialModAndSyncDates; the logbook stores them as lastMod and lastSync.
     */
    private Date last_mod;
    private Date last_sync;

    /**
     * Leaves every field at its default; loadOVSLogbook fills the object through the setters.
     */
    public OVSObject() {
    }

    /**
     * A new record counts as modified and synchronized now.
     */
    public void initialModAndSyncDates() {
        last_mod = new Date();
        // Both fields share the same Date instance, so the stamps are equal, and a later setTime
        // on one would change the other too.
        last_sync = last_mod;
    }

    public String getMetadata() {
        return metadata;
    }

    public void setMetadata(String metadata) {
        this.metadata = metadata;
    }

    public String getPassword_datum() {
        return password_datum;
    }

    public void setPassword_datum(String password_datum) {
        this.password_datum = password_datum;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIndication() {
        return indication;
    }

    public void setIndication(String indication) {
        this.indication = indication;
    }

    public int getCodeVersion() {
        return codeVersion;
    }

    public void setCodeVersion(int codeVersion) {
        this.codeVersion = codeVersion;
    }

    public Date getRange_from() {
        return range_from;
    }

    public void setRange_from(Date range_from) {
        this.range_from = range_from;
    }

    public Date getRange_to() {
        return range_to;
    }

    public void setRange_to(Date range_to) {
        this.range_to = range_to;
    }

    public Date getRegistered_at() {
        return registered_at;
    }

    public void setRegistered_at(Date registered_at) {
        this.registered_at = registered_at;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Date updated_at) {
        this.updated_at = updated_at;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Date created_at) {
        this.created_at = created_at;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getPatientName() {
        return patientName;
    }

    public void setPatientName(String patientName) {
        this.patientName = patientName;
    }

    public String getAccounting_quarters() {
        return accounting_quarters;
    }

    public void setAccounting_quarters(String accounting_quarters) {
        this.accounting_quarters = accounting_quarters;
    }

    public String getAccountingID() {
        return accountingID;
    }

    public void setAccountingID(String accountingID) {
        this.accountingID = accountingID;
    }

    public String getDurations() {
        return durations;
    }

    public void setDurations(String durations) {
        this.durations = durations;
    }

    public Date getLast_mod() {
        return last_mod;
    }

    public void setLast_mod(Date last_mod) {
        this.last_mod = last_mod;
    }

    public Date getLast_sync() {
        return last_sync;
    }

    public void setLast_sync(Date last_sync) {
        this.last_sync = last_sync;
    }
}

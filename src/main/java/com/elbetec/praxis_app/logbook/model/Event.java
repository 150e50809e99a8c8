package com.elbetec.praxis_app.logbook.model;

import android.util.Log;

import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.utils.DateHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One logbook entry, a row of table EVENT (see EventDao). Every column is NOT NULL, so text fields
 * start as "", numbers as 0 and flags as false; lastmod starts as the time the event is made;
 * start and finish are set by the caller.
 * syncid 0 means the server has no copy yet, lzdid "" means the LZD server has none.
 */
public class Event {

    private static final String TAG = "Event";

    public Long uid;
    public Long syncid = 0L;
    public String logbook_id = "";
    public Date start;
    public Date finish;
    public String typ = "";
    public String value = "";
    public Long ivalue = 0L;
    public Double rvalue = 0.0;
    public Date lastmod = new Date();
    public String comment = "";
    public Boolean isLocalDeleted = Boolean.FALSE;
    public Boolean isLZDSyncRequired = Boolean.FALSE;
    public String lzdid = "";

    public Event() {
    }

    /**
     * Deletes every event stored on this device.
     */
    public static void clean() {
        DBHolder.getInstance().getDefSession().getEventDao().deleteAll();
    }

    /**
     * The content of the event as JSON; this is what is encrypted and sent to the server. Dates
     * are written as yyyyMMddHHmmss in UTC (a missing date is left out). restoreFromJSON reads it
     * back.
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("typ", typ);
            json.put("value", value);
            json.put("ivalue", ivalue);
            json.put("rvalue", rvalue);
            json.put("comment", comment);
            json.put("start", DateHelper.formatAsTS(start));
            json.put("finish", DateHelper.formatAsTS(finish));
        } catch (JSONException e) {
            Log.e(TAG, "cannot write event json: " + e.getMessage());
        }
        return json.toString();
    }

    /**
     * Takes over the content written by toJSON. Keys that are missing keep their current value;
     * text that is not JSON leaves the event unchanged.
     */
    public void restoreFromJSON(String data) {
        try {
            JSONObject json = new JSONObject(data);
            typ = json.optString("typ", typ);
            value = json.optString("value", value);
            ivalue = json.optLong("ivalue", ivalue);
            rvalue = json.optDouble("rvalue", rvalue);
            comment = json.optString("comment", comment);
            Date date = DateHelper.parseAsTS(json.optString("start"));
            if (date != null) {
                start = date;
            }
            date = DateHelper.parseAsTS(json.optString("finish"));
            if (date != null) {
                finish = date;
            }
        } catch (JSONException e) {
            Log.e(TAG, "cannot read event json: " + e.getMessage());
        }
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public Long getSyncid() {
        return syncid;
    }

    public void setSyncid(Long syncid) {
        this.syncid = syncid;
    }

    public String getLogbook_id() {
        return logbook_id;
    }

    public void setLogbook_id(String logbook_id) {
        this.logbook_id = logbook_id;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getFinish() {
        return finish;
    }

    public void setFinish(Date finish) {
        this.finish = finish;
    }

    public String getTyp() {
        return typ;
    }

    public void setTyp(String typ) {
        this.typ = typ;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getIvalue() {
        return ivalue;
    }

    public void setIvalue(Long ivalue) {
        this.ivalue = ivalue;
    }

    public Double getRvalue() {
        return rvalue;
    }

    public void setRvalue(Double rvalue) {
        this.rvalue = rvalue;
    }

    public Date getLastmod() {
        return lastmod;
    }

    public void setLastmod(Date lastmod) {
        this.lastmod = lastmod;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Boolean getIsLocalDeleted() {
        return isLocalDeleted;
    }

    public void setIsLocalDeleted(Boolean isLocalDeleted) {
        this.isLocalDeleted = isLocalDeleted;
    }

    public Boolean getIsLZDSyncRequired() {
        return isLZDSyncRequired;
    }

    public void setIsLZDSyncRequired(Boolean isLZDSyncRequired) {
        this.isLZDSyncRequired = isLZDSyncRequired;
    }

    public String getLzdid() {
        return lzdid;
    }

    public void setLzdid(String lzdid) {
        this.lzdid = lzdid;
    }
}

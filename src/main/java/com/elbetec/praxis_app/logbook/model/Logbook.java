/*
 * Holds one logbook's record and stores all logbooks in the local file lzd_logbooks.xml, one
 * logbook element each. Every save or delete reads the whole file through readAllLZDLogbooks,
 * edits that list by uid, and rewrites the whole file through saveLZDLogbooks, so uid is the key
 * that each lookup, save and delete relies on. Metadata is JSON object text: getCompoundMetadata
 * adds real_* keys to it, and restoreFromMetadata reads them back into the fields and resolves the
 * patient against an account. Deleting a logbook also deletes its events from the database.
 */
package com.elbetec.praxis_app.logbook.model;

import android.util.Log;

import com.elbetec.praxis_app.MyApplication;
import com.elbetec.praxis_app.account.model.Account;
import com.elbetec.praxis_app.account.model.Patient;
import com.elbetec.praxis_app.core.database.DBHolder;
import com.elbetec.praxis_app.core.database.DaoSession;
import com.elbetec.praxis_app.core.database.EventDao;
import com.elbetec.praxis_app.lzd.LogbookComponentFactory;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;
import com.elbetec.praxis_app.utils.StringHelper;
import com.elbetec.praxis_app.utils.Utils;

import de.elbetec.libs.common.json.JsonValue;
import de.elbetec.libs.common.json.JsonValue.JsonType;
import de.elbetec.libs.common.xml.XmlNode;

import app.form.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.greenrobot.greendao.query.QueryBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Logbook {
    private static final String TAG = "lbs:";

    /**
     * loadLZDLogbook, saveLZD, deleteLZD and generateUniqueId all match logbooks by comparing this
     * value with equals.
     */
    public String uid = "";
    public String remote_id = "";
    /**
     * Stored as the "typ" attribute and used to build the factory class name in
     * getComponentFactory.
     */
    public String type = "";
    public String name = "";
    /**
     * Expected to be JSON object text; getCompoundMetadata, getLZDRanges and restoreFromMetadata
     * each parse it.
     */
    public String metadata = "";
    public String lzd_token = "";
    public String lzd_password = "";
    public Boolean isSynchronized = false;
    /**
     * Used in the file and in real_patient_id only when patient is null; otherwise patient.ID
     * takes precedence.
     */
    public String patient_id = "";
    public Patient patient;
    public Boolean confirmed = false;

    /**
     * Still read from and written to the patient_name attribute, so a stored value survives a
     * round trip.
     */
    @Deprecated
    public String patientName = "";
    /**
     * Both dates start as the construction time and keep it when DateHelper.parse returns null for
     * the stored attribute.
     */
    public Date lastMod = new Date();
    public Date lastSync = new Date();

    /**
     * One from/to pair that getLZDRanges builds from the same index of range_from and range_to.
     */
    public static class LZDRange {
        public Date from;
        public Date to;

        public LZDRange(Date from, Date to){
            this.from = from;
            this.to = to;
        }
    }

    // generates a unique logbook id
    public static String generateUniqueId() {
        String candidateId = UUID.randomUUID().toString();

        // The file is read once; every new candidate is checked against this same list.
        List<Logbook> logbooks = Logbook.loadLZDLogbooks();

        boolean again = true;
        // Loops until the candidate equals no stored uid; each clash draws a fresh random UUID and
        // checks again.
        while (again) {
            Logbook lb = null;
            for (Logbook logbook : logbooks) {
                if (logbook.uid.equals(candidateId)) lb = logbook;
            }
            if (lb != null) { // there is logbook with such id
                candidateId = UUID.randomUUID().toString();
            }
            else again = false;
        }
        return candidateId;
    }

    /**
     * Reads the whole file on each call and returns the first logbook whose uid equals logbookId.
     */
    public static Logbook loadLZDLogbook(String logbookId) {
        List<Logbook> logbooks = loadLZDLogbooks();
        for (Logbook logbook : logbooks) {
            if (logbook.uid.equals(logbookId)) return logbook;
        }
        //possible only if no logbook with such id
        return null;
    }

    /**
     * On a read error the logbooks parsed before it are still returned, because readLZDLogbooks
     * adds to the list as it goes; the failure is only logged.
     */
    public static List<Logbook> loadLZDLogbooks() {
        List<Logbook> logbooks = new ArrayList<>();

        try {
            readLZDLogbooks(logbooks);
        } catch (Exception e) {
            Log.w(TAG, "error by parse:" + e.getMessage());
        }
        return logbooks;
    }

    // All stored logbooks, or null when the file cannot be read in full: the callers then leave it
    // untouched.
    private static List<Logbook> readAllLZDLogbooks() {
        List<Logbook> logbooks = new ArrayList<>();
        try {
            readLZDLogbooks(logbooks);
        } catch (Exception e) {
            Log.w(TAG, "error by parse:" + e.getMessage());
            // Returning the partial list here would let a later save drop the unread logbooks from
            // the file.
            return null;
        }
        return logbooks;
    }

    // Adds the stored logbooks to the list and throws on any read or parse error.
    private static void readLZDLogbooks(List<Logbook> logbooks) throws Exception {
        {
            // A missing file means there are no logbooks yet, so nothing is added rather than an
            // error thrown.
            if (!LocalStorage.fileExists("lzd_logbooks.xml")) {
                return;
            }

            // When parseString returns null the loop is skipped and nothing is added.
            XmlNode lbs = XmlNode.parseString(LocalStorage.readString("lzd_logbooks.xml"));

            if(lbs != null) {
                // Each logbook child element becomes one Logbook; absent attributes become empty
                // strings, and text attributes pass through unescapeEntities.
                for (XmlNode lb : lbs.findChildren("logbook")) {
                    Logbook logbook = new Logbook();

                    logbook.name = StringHelper.unescapeEntities(
                            lb.getAttributeOrDefault("name", ""));
                    logbook.type = StringHelper.unescapeEntities(
                            lb.getAttributeOrDefault("typ", ""));
                    logbook.uid = StringHelper.unescapeEntities(
                            lb.getAttributeOrDefault("uid", ""));
                    logbook.metadata = StringHelper.unescapeEntities(
                            lb.getAttributeOrDefault("metadata", ""));
                    logbook.lzd_token = StringHelper.unescapeEntities(
                            lb.getAttributeOrDefault("lzd_token", ""));
                    logbook.lzd_password = StringHelper.unescapeEntities(
                            lb.getAttributeOrDefault("lzd_password", ""));
                    // Only the exact text "true" gives true; any other or absent value gives
                    // false, and confirmed below is read the same way.
                    logbook.isSynchronized = lb.getAttributeOrDefault("sync", "")
                        .equals("true");

                    // remote_id keeps its empty default when the attribute is absent.
                    String remoteid = lb.getAttribute("remote_id");
                    if (remoteid != null) logbook.remote_id = remoteid;

                    logbook.confirmed = lb.getAttributeOrDefault("confirmed", "").equals("true");

                    String lastmod = lb.getAttribute("lastMod");
                    // Dates are stored as 14-digit UTC timestamps, the same format saveLZDLogbooks
                    // writes.
                    Date date = DateHelper.parse(lastmod, "yyyyMMddHHmmss",
                        DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                    if(date != null) logbook.lastMod = date;

                    String lastsync = lb.getAttribute("lastSync");
                    date = DateHelper.parse(lastsync, "yyyyMMddHHmmss",
                        DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                    if(date != null) logbook.lastSync = date;

                    logbook.patientName = StringHelper.unescapeEntities(
                            lb.getAttributeOrDefault("patient_name", ""));
                    String patient_id = lb.getAttributeOrDefault("patient_id", "");
                    // The patient is resolved against the current account at read time, and the
                    // raw id is kept as well, so saving still writes it if no patient matched.
                    logbook.patient = MyApplication.instance.getAccount()
                        .getPatientById(patient_id);
                    logbook.patient_id = patient_id;

                    logbooks.add(logbook);
                }
            }
        }
    }

    /**
     * Rewrites the whole file from the list, so any logbook left out of it is removed from
     * storage.
     */
    private static void saveLZDLogbooks(List<Logbook> logbooks) {
        try {
            XmlNode lbs = new XmlNode("logbooks");

            for (Logbook logbook : logbooks) {
                XmlNode lb = new XmlNode("logbook");
                lbs.addChild(lb);

                lb.setAttribute("name", logbook.name);
                lb.setAttribute("typ", logbook.type);
                lb.setAttribute("uid", logbook.uid);
                lb.setAttribute("metadata", logbook.metadata);
                lb.setAttribute("lzd_token", logbook.lzd_token);
                lb.setAttribute("lzd_password", logbook.lzd_password);
                // Written as "true" or "false", which readLZDLogbooks reads back by comparing with
                // "true".
                lb.setAttribute("sync", logbook.isSynchronized ? "true" : "false");
                lb.setAttribute("confirmed", logbook.confirmed ? "true" : "false");

                Date lastmod = logbook.lastMod;
                lb.setAttribute("lastMod", DateHelper.format(lastmod, "yyyyMMddHHmmss",
                    DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));

                Date lastsync = logbook.lastSync;
                lb.setAttribute("lastSync", DateHelper.format(lastsync, "yyyyMMddHHmmss",
                    DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC));

                lb.setAttribute("patient_name", logbook.patientName);
                lb.setAttribute("remote_id", logbook.remote_id);
                // Writing patient_id when no patient object is set keeps the id even if the
                // patient could not be resolved.
                if (logbook.patient != null) {
                    lb.setAttribute("patient_id", logbook.patient.ID);
                } else {
                    lb.setAttribute("patient_id", logbook.patient_id);
                }
            }

            LocalStorage.saveString("lzd_logbooks.xml", lbs.toString());

        } catch (Exception e) {
            // Errors are only printed, so callers cannot tell whether the file was written.
            e.printStackTrace();
        }
    }

    public void deleteLZD() {
        // Neither the file nor the database is touched when the stored list cannot be read in
        // full.
        List<Logbook> allLogbooks = readAllLZDLogbooks();
        if (allLogbooks == null) {
            return;
        }
        // Every stored entry with this uid is dropped, duplicates included.
        List<Logbook> remainLogbooks =
            CollectionUtils.filterList(allLogbooks, (logbook) -> !logbook.uid.equals(uid));

        try {
            DaoSession session = DBHolder.getInstance().getDefSession();
            QueryBuilder<Event> qb = session.queryBuilder(Event.class);
            qb.where(EventDao.Properties.Logbook_id.eq(uid));
            // delete all events of this logbook
            qb.buildDelete().executeDeleteWithoutDetachingEntities();
            // The bulk delete leaves already loaded Event entities in the session's identity
            // scope; clearing the session keeps later queries from returning them.
            session.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs even when the event delete failed, so the logbook entry is removed either way.
        saveLZDLogbooks(remainLogbooks);
    }

    public LogbookComponentFactory getComponentFactory() {
        // For type "abc" this yields "lzd.abc.LogbookFactory".
        String className = "lzd." + type + ".LogbookFactory";
        LogbookComponentFactory componentFactory = null;

        try {
            // Null is returned when Utils.newInstance throws or the cast fails, since
            // ClassCastException is caught as well.
            componentFactory = (LogbookComponentFactory)Utils.newInstance(className);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return componentFactory;
    }

    public String getCompoundMetadata() {
        try {
            // Throws JSONException when metadata is not JSON object text, and the method then
            // returns "{}".
            JSONObject json = new JSONObject(metadata);
            // These keys overwrite any existing keys of the same names.
            json.put("real_name", name);
            json.put("real_type", type);
            // real_patient_id comes from patient.ID when set, else from a non-empty patient_id;
            // with neither, the key is left out.
            if(patient != null) {
                json.put("real_patient_id", patient.ID);
            } else if(! this.patient_id.equals("")) {
                json.put("real_patient_id", this.patient_id);
            }
            json.put("real_lzd_token", lzd_token);
            return json.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }

    public List<LZDRange> getLZDRanges() {
        List<LZDRange> ranges = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(metadata);
            JSONObject longterm = jsonObject.getJSONObject("longterm");
            JSONArray to = longterm.getJSONArray("range_to");
            JSONArray from = longterm.getJSONArray("range_from");

            // The loop runs over range_to; if range_from has fewer entries, getString throws and
            // only the ranges built so far are returned.
            for (int i = 0; i < to.length(); ++i) {
                String rangeTo = to.getString(i);
                String rangeFrom = from.getString(i);

                Date dateTo = DateHelper.parse(rangeTo, "dd.MM.yyyy",
                    DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                Date dateFrom = DateHelper.parse(rangeFrom, "dd.MM.yyyy",
                    DateHelper.locale_en_US_POSIX, DateHelper.timezone_UTC);
                ranges.add(new LZDRange(dateFrom, dateTo));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return ranges;
    }

    /**
     * True only when both lzd_password and lzd_token are non-null and non-empty.
     */
    public boolean isPaedexpert() {
        return lzd_password != null && !lzd_password.equals("") &&
            lzd_token != null && !lzd_token.equals("");
    }

    public void restoreFromMetadata(Account account) {
        JsonValue metainfo = JsonValue.parse(metadata);
        // When the parsed value has type NULL, no field is changed.
        if(metainfo.type != JsonType.NULL) {
            // Each current value is passed as the fallback to optString.
            name = metainfo.getChild("real_name").optString(name);
            type = metainfo.getChild("real_type").optString(type);
            lzd_token = metainfo.getChild("real_lzd_token")
                .optString(lzd_token);
            // The password comes from password_datum, a key getCompoundMetadata does not write.
            lzd_password = metainfo.getChild("password_datum")
                .optString(lzd_password);

            // Unlike the fields above, patient_id is overwritten outright, and patient may end up
            // null when the account has no match.
            String p_id = metainfo.getChild("real_patient_id").getString();
            patient_id = p_id;
            patient = account.getPatientById(p_id);
            if(patient != null) {
                Log.d(TAG, "patient restored to " +patient.getFullName());
            } else {
                Log.d(TAG, "cannot find patient in logbook. id: " + p_id);
            }
        }
    }

    public void saveLZD() {
        // Leaves the file unchanged when it cannot be read in full.
        List<Logbook> logbooks = readAllLZDLogbooks();
        if (logbooks == null) {
            return;
        }
        List<Logbook> resultLogbooks = new ArrayList<>();

        for (Logbook lb : logbooks) {
            // Each stored entry with this uid is replaced by this object, keeping its position in
            // the file.
            if (lb.uid.equals(uid)) resultLogbooks.add(this);
            else resultLogbooks.add(lb);
        }

        // contains compares by identity because Logbook does not override equals, so this is
        // appended only when no stored uid matched.
        if (!resultLogbooks.contains(this)) resultLogbooks.add(this);
        saveLZDLogbooks(resultLogbooks);
    }

    @Override
    public String toString() {
        String sb = "\n--- Logbook " + uid +
            "\ntype: " + type + " ---\n" +
            "name: " + name + "\n" +
            "lzd_token: " + lzd_token + "\n" +
            "lzd_password: " + lzd_password + "\n" +
            "isSynchronized: " + isSynchronized + "\n" +
            "remote id: " + remote_id + "\n" +
            "metadata: " + metadata + "\n" +
            "patient id: " + patient_id + "\n--------\n";
        return sb;
    }
}

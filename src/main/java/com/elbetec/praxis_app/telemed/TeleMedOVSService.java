/*
 * Provides the telemed row of the services list and stores a single OVS logbook as one XML element
 * in local storage. A tap only requests the camera permission; the scan starts elsewhere once the
 * result arrives. saveOVSLogbook writes the OVSObject fields as attributes of an "ovs" node,
 * loadOVSLogbook reads the same attribute names back with defaults, and cleanOVSLogbook deletes
 * the file. Both directions must keep the same attribute names, and dates pass through
 * DateHelper's timestamp format both ways.
 */
package com.elbetec.praxis_app.telemed;

import android.Manifest;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.elbetec.praxis_app.core.lists.ListInfo;
import com.elbetec.praxis_app.services.ServiceListItem;
import com.elbetec.praxis_app.utils.DateHelper;
import com.elbetec.praxis_app.utils.LocalStorage;

import de.elbetec.libs.common.xml.XmlNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The services row that opens the telemed QR scan (TeleMedActivity, once the camera is granted:
 * ServicesFragment.onRequestPermissionsResult, code 1244). Keeps the one OVS logbook of the app
 * (an OVSObject) in the app file "TeleMedOVS.xml", which TeleMedReceiver looks for before it syncs.
 */
public class TeleMedOVSService implements ServiceListItem {

    public static final int REQUEST_GRANT_QRCODE_PERMISSIONS = 1244;

    private static final String TAG = "TeleMedOVS";
    /**
     * One fixed file name, so at most one logbook exists and each save overwrites it.
     */
    private static final String FILENAME = "TeleMedOVS.xml";

    /**
     * Scanning a QR code needs the camera.
     */
    public static final String[] QRCODE_PERMISSIONS = {Manifest.permission.CAMERA};

    @Override
    public List<ListInfo> getListInfos() {
        List<ListInfo> list = new ArrayList<>();
        ListInfo item = new ListInfo();
        item.icon = "\ue412";
        item.name = "telemed_service_name";
        item.group = "general_services_group";
        // classname routes taps on this row back to this class's onItemClick.
        item.classname = this.getClass().getName();
        list.add(item);
        return list;
    }

    @Override
    public boolean isAllowed() {
        return true;
    }

    @Override
    public void onItemClick(Fragment fragment, ListInfo info) {
        // Only the permission request happens here; the fragment's result callback decides what
        // follows.
        fragment.requestPermissions(QRCODE_PERMISSIONS, REQUEST_GRANT_QRCODE_PERMISSIONS);
    }

    @Override
    public void onItemLongClick(Fragment fragment, ListInfo info) {

    }

    /**
     * Replaces the stored logbook. Errors are printed and not rethrown.
     */
    public static void saveOVSLogbook(OVSObject ovs) {
        try {
            // Each field becomes an attribute of one "ovs" element; loadOVSLogbook reads exactly
            // these names, so a rename must be made in both methods.
            XmlNode node = new XmlNode("ovs");
            setString(node, "metadata", ovs.getMetadata());
            setString(node, "password_datum", ovs.getPassword_datum());
            setString(node, "token", ovs.getToken());
            setString(node, "type", ovs.getType());
            setString(node, "indication", ovs.getIndication());
            // The int and boolean are written as text and always present, unlike null strings,
            // which setString skips.
            node.setAttribute("code_version", String.valueOf(ovs.getCodeVersion()));
            setDate(node, "range_from", ovs.getRange_from());
            setDate(node, "range_to", ovs.getRange_to());
            setDate(node, "registered_at", ovs.getRegistered_at());
            setDate(node, "updated_at", ovs.getUpdated_at());
            setDate(node, "created_at", ovs.getCreated_at());
            node.setAttribute("confirmed", ovs.isConfirmed() ? "true" : "false");
            setString(node, "uid", ovs.getUid());
            setString(node, "patient_name", ovs.getPatientName());
            setString(node, "accounting_quarters", ovs.getAccounting_quarters());
            setString(node, "accounting_id", ovs.getAccountingID());
            setString(node, "durations", ovs.getDurations());
            // These two stamps use camelCase attribute names, and the reads in loadOVSLogbook must
            // match them.
            setDate(node, "lastMod", ovs.getLast_mod());
            setDate(node, "lastSync", ovs.getLast_sync());

            // The whole file is replaced with the serialized node.
            LocalStorage.saveString(FILENAME, node.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * null when there is no stored logbook or it cannot be read.
     */
    public static OVSObject loadOVSLogbook() {
        // A missing file is the ordinary "no logbook" case and returns null without logging.
        if (!LocalStorage.fileExists(FILENAME)) {
            return null;
        }
        try {
            XmlNode node = XmlNode.parseString(LocalStorage.readString(FILENAME));
            // A file whose root is not an ovs element counts as no logbook.
            if (node == null || !node.tag.equals("ovs")) {
                return null;
            }
            OVSObject ovs = new OVSObject();
            ovs.setMetadata(node.getAttributeOrDefault("metadata", ""));
            ovs.setPassword_datum(node.getAttributeOrDefault("password_datum", ""));
            ovs.setToken(node.getAttributeOrDefault("token", ""));
            ovs.setType(node.getAttributeOrDefault("type", ""));
            ovs.setIndication(node.getAttributeOrDefault("indication", ""));
            // A missing code_version reads as 0; a non-numeric one throws NumberFormatException,
            // which the catch below turns into null.
            ovs.setCodeVersion(Integer.parseInt(node.getAttributeOrDefault("code_version", "0")));
            ovs.setRange_from(getDate(node, "range_from"));
            ovs.setRange_to(getDate(node, "range_to"));
            ovs.setRegistered_at(getDate(node, "registered_at"));
            ovs.setUpdated_at(getDate(node, "updated_at"));
            ovs.setCreated_at(getDate(node, "created_at"));
            // Only the exact text "true" sets confirmed; a missing or any other value gives false.
            ovs.setConfirmed(node.getAttributeOrDefault("confirmed", "").equals("true"));
            ovs.setUid(node.getAttributeOrDefault("uid", ""));
            ovs.setPatientName(node.getAttributeOrDefault("patient_name", ""));
            ovs.setAccounting_quarters(node.getAttributeOrDefault("accounting_quarters", ""));
            ovs.setAccountingID(node.getAttributeOrDefault("accounting_id", ""));
            ovs.setDurations(node.getAttributeOrDefault("durations", ""));
            ovs.setLast_mod(getDate(node, "lastMod"));
            ovs.setLast_sync(getDate(node, "lastSync"));
            return ovs;
        } catch (Exception e) {
            // Parse errors are logged as a warning and return null, just like a missing file.
            Log.w(TAG, "error by parse: " + e.getMessage());
            return null;
        }
    }

    public static void cleanOVSLogbook() {
        // After deletion, the next loadOVSLogbook returns null.
        LocalStorage.delete(FILENAME);
    }

    private static void setString(XmlNode node, String name, String value) {
        // Null strings are skipped, so the attribute is absent and the loader falls back to "".
        if (value != null) {
            node.setAttribute(name, value);
        }
    }

    /**
     * Dates are stored as 14 digits, year first, in UTC, like the LZD logbooks.
     */
    private static void setDate(XmlNode node, String name, Date date) {
        // The formatted date goes through setString, so if formatAsTS returns null the attribute
        // is left out.
        setString(node, name, DateHelper.formatAsTS(date));
    }

    private static Date getDate(XmlNode node, String name) {
        // Reads the attribute written by setDate and parses it back with the matching parseAsTS.
        return DateHelper.parseAsTS(node.getAttribute(name));
    }
}

/*
 * Holds a short summary of one doctor and converts it to and from XML. `parse` reads the string
 * attributes n, id, p_id and u_id, plus the app and c_app flags, from a node, using defaults when
 * they are missing. It then collects the "a" children as addresses and the "c" children as
 * colleagues. `toXML` writes those same attribute and child names back out. `DoctorListAdapter`
 * fills `keywords` lazily while filtering.
 */
package com.elbetec.praxis_app.doctors;

import com.elbetec.praxis_app.account.model.Colleague;

import de.elbetec.libs.common.xml.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class DoctorShortInfo {

    private static final String TAG = "doc:";

    public String id = "";
    public String praxis_id = "";
    public String user_id = "";
    public String name = "";
    public List<String> addresses = new ArrayList<>();
    public List<Colleague> colleagues = new ArrayList<>();
    /**
     * Starts as null and is not set by `parse` or `toXML`; the filter in `DoctorListAdapter`
     * builds it on first use from the lowercased name with a leading space, then reuses it.
     */
    public String keywords;

    /**
     * These flags map to the "app" and "c_app" attributes, where only "1" means true.
     */
    public boolean hasApp = false;
    public boolean collegueHasApp = false;

    public DoctorShortInfo(String id, String name, String user_id, String praxis_id, boolean hasApp, boolean collegueHasApp) {
        this.id = id;
        this.user_id = user_id;
        this.praxis_id = praxis_id;
        this.name = name;
        this.hasApp = hasApp;
        this.collegueHasApp = collegueHasApp;
    }

    /**
     * A missing string attribute becomes "" and a missing flag becomes "0", so no field ends up
     * null. A flag is true only for exactly "1", so "true" or "yes" both give false.
     */
    public static DoctorShortInfo parse(XmlNode node) {
        String n = node.getAttribute("n"); if (n == null) n = "";
        String id = node.getAttribute("id"); if (id == null) id = "";
        String p_id = node.getAttribute("p_id"); if (p_id == null) p_id = "";
        String u_id = node.getAttribute("u_id"); if (u_id == null) u_id = "";

        String appstr = node.getAttribute("app"); if (appstr == null) appstr = "0";
        String c_appstr = node.getAttribute("c_app"); if (c_appstr == null) c_appstr = "0";
        boolean hasApp = appstr.equals("1");
        boolean collegueHasApp = c_appstr.equals("1");

        DoctorShortInfo info =  new DoctorShortInfo(id, n, u_id, p_id, hasApp, collegueHasApp);

        collegueHasApp = info.collegueHasApp;

        // Address children whose text is null, empty or only whitespace are skipped; the rest are
        // trimmed, e.g. "  Hauptstr. 1 " is stored as "Hauptstr. 1".
        for (XmlNode addressnode : node.findChildren("a")) {
            String address = addressnode.text;
            if (address == null) continue;
            address = address.trim();
            if (address.equals("")) continue;
            info.addAddress(address);
        }

        // Each "c" child becomes a Colleague whose name defaults to "" and whose hasPraxisApp is
        // true only when its app attribute is "1".
        List<XmlNode> nodes = node.findChildren("c");
        for (XmlNode colnode : nodes) {
            Colleague c = new Colleague();
            String app = colnode.getAttribute("app"); if (app == null) app = "0";
            String name = colnode.getAttribute("name"); if (name == null) name = "";

            c.name = name;
            c.hasPraxisApp = app.equals("1");
            info.addColleague(c);
        }
        return info;
    }

    public void addAddress(String address) {
        addresses.add(address);
    }

    public void addColleague(Colleague colleague) {
        colleagues.add(colleague);
    }

    /**
     * Returns "" when there are no addresses, so callers can show the result without a size check.
     */
    public String getFirstAddress() {
        if (addresses.size() == 0) return "";
        return addresses.get(0);
    }

    /**
     * Overwrites id, name and both flags, and points `addresses` at the other object's list, so
     * both objects share one list afterwards. praxis_id, user_id, colleagues and keywords keep
     * their current values.
     */
    public void merge(DoctorShortInfo info) {
        this.id = info.id;
        this.name = info.name;
        this.hasApp = info.hasApp;
        this.collegueHasApp = info.collegueHasApp;
        this.addresses = info.addresses;
    }

    @Override
    public String toString()
    {
        return "Doc: " + this.name + " ["+ this.id + "] addresses: " + this.addresses.size();
    }

    /**
     * Uses the attribute names that `parse` reads and writes the booleans as "1"/"0". Each address
     * becomes an "a" child holding the text, and each colleague becomes a "c" child with name and
     * app attributes.
     */
    public String toXML() {
        XmlNode n = new XmlNode("doctor");
        n.setAttribute("n", this.name);
        n.setAttribute("id", this.id);
        n.setAttribute("p_id", this.praxis_id);
        n.setAttribute("u_id", this.user_id);
        n.setAttribute("app", this.hasApp ? "1" : "0");
        n.setAttribute("c_app", this.collegueHasApp ? "1" : "0");

        for (String address : this.addresses ) {
            XmlNode an = new XmlNode("a");
            an.text = address;
            n.children.add(an);
        }

        for(Colleague col : this.colleagues) {
            XmlNode cn = new XmlNode("c");
            cn.setAttribute("name", col.name);
            cn.setAttribute("app",  col.hasPraxisApp ? "1" : "0");
            n.children.add(cn);
        }

        return n.toString();
    }
}

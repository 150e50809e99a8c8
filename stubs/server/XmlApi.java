// Stand-in for the practice's backend (not the real service): the XML calls of the app (account,
// kids, reference data, settings, change feed, notifications, chat, therapies, logbooks,
// accountings, video TANs). Every answer is computed from the Store and the request.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.PracticeServer.Resp;
import server.Store.Chat;
import server.Store.Item;
import server.Store.Journal;
import server.Store.Kid;
import server.Store.Notice;
import server.Store.Patient;
import server.Store.Treatment;

/**
 * Serves the app's XML calls against one shared Store. Each handler reads form fields from a Req
 * and finds the caller in one of two ways: through store.account with an id and token, or, for
 * calls without a patient id, by scanning the patients for the token. It then changes the Store's
 * in-memory records and renders the answer with the Xml builder into Resp.xml. Refusals and bad
 * input, including ids that are not numbers (through parseId), leave as an ApiError with a status
 * code and a German message. Many write handlers call store.changed with an area name such as
 * Account, Journal or Item, and updatedInfos later lists the distinct areas recorded for that
 * patient from a given time in unix seconds. Journals and items keep two clocks: lastUpdated in
 * seconds, from the request or the current time, and changedAt in milliseconds, which items
 * filters on. The kid, notice, chat, journal, treatment and doctor writers close each element they
 * open, so they can be nested inside a larger document.
 */
final class XmlApi {

    private static final long DAY = 24L * 3600 * 1000;
    private final Store store;

    XmlApi(Store store) {
        this.store = store;
    }

    // ---- credentials ----

    private Patient patient(String id, String token) {
        return store.account(id, token);
    }

    /** The account with this token, for the calls that send no patient id. */
    private Patient byToken(String token) {
        for (Patient p : store.patients.values()) {
            if (p.token.equals(token)) {
                return patient(String.valueOf(p.id), token);
            }
        }
        throw new ApiError(403, "Zugriff verweigert");
    }

    // ---- account (A1-A15) ----

    Resp login(Req r) {
        String email = r.need("patient[email]").trim();
        String password = r.need("patient[password]").trim();
        for (Patient p : store.patients.values()) {
            if (p.deleted && p.email.equalsIgnoreCase(email) && password.equals(p.password)) {
                throw new ApiError(100, "Dieses Konto wurde gelöscht");
            }
        }
        Patient p = store.byEmail(email);
        if (p == null || p.password == null || !p.password.equals(password)) {
            throw new ApiError(401, "E-Mail-Adresse oder Passwort ist falsch");
        }
        return Resp.xml(account(p, store.addMobile(p, r.p("mobile[mobile_token]"))));
    }

    Resp register(Req r) {
        String email = r.need("patient[email]").trim();
        if (store.byEmail(email) != null) {
            throw new ApiError(400, "Diese E-Mail-Adresse ist bereits registriert");
        }
        long doctor = doctorParam(r);
        Patient p = store.newPatient();
        p.email = email;
        p.password = r.opt("patient[password]").isEmpty() ? null : r.p("patient[password]");
        p.firstName = r.opt("patient[first_name]");
        p.lastName = r.opt("patient[last_name]");
        p.mobile = r.opt("patient[mobile]");
        p.doctorUserId = doctor;
        p.kidsRelation = r.opt("patient[kids_relation]");
        p.birthday = r.opt("patient[birthday]");
        p.sex = r.p("patient[sex]") != null ? r.p("patient[sex]") : r.opt("kid[sex]");
        p.insuranceId = r.p("patient[insurance_id]") != null ? r.p("patient[insurance_id]") : r.opt("kid[insurance_id]");
        if (r.p("patient[risk]") != null) {
            p.props.put("risk", r.p("patient[risk]"));
        }
        if (r.p("kid[first_name]") != null) {
            // the patient as the first "kid" of the account (role "myself")
            Kid k = new Kid();
            k.id = store.nextId();
            k.firstName = r.opt("kid[first_name]");
            k.lastName = r.opt("kid[last_name]");
            k.birthday = isoDate(p.birthday);
            k.sex = r.opt("kid[sex]");
            k.insuranceId = r.opt("kid[insurance_id]");
            p.kids.add(k);
        }
        store.mail(p.email, "Bestätigungscode", "Ihr Bestätigungscode lautet " + p.verifyCode);
        return Resp.xml(account(p, store.addMobile(p, r.p("mobile[mobile_token]"))));
    }

    Resp showAccount(Req r) {
        return Resp.xml(account(patient(r.opt("id"), r.p("patient[token]")), null));
    }

    Resp resetPassword(Req r) {
        Patient p = store.byEmail(r.need("email"));
        if (p == null) {
            throw new ApiError(404, "Unbekannte E-Mail-Adresse");
        }
        p.password = store.newSecret(4);
        store.mail(p.email, "Neues Passwort", "Ihr neues Passwort lautet " + p.password);
        return Resp.xml(new Xml().open("patient").leaf("email", p.email).leaf("password-reset", true).toString());
    }

    Resp createPassword(Req r) {
        Patient p = patient(r.opt("id"), r.p("patient[token]"));
        String email = r.need("patient[email]").trim();
        checkEmailFree(email, p);
        p.email = email;
        p.password = r.need("patient[password]");
        store.changed(p.id, "Account");
        return Resp.xml(account(p, null));
    }

    Resp updateAccount(Req r) {
        Patient p = patient(r.opt("id"), r.p("patient[token]"));
        if (r.p("patient[email]") != null) {
            checkEmailFree(r.p("patient[email]").trim(), p);
            p.email = r.p("patient[email]").trim();
        }
        p.firstName = valueOr(r.p("patient[first_name]"), p.firstName);
        p.lastName = valueOr(r.p("patient[last_name]"), p.lastName);
        p.mobile = valueOr(r.p("patient[mobile]"), p.mobile);
        p.birthday = valueOr(r.p("patient[birthday]"), p.birthday);
        p.sex = valueOr(r.p("patient[sex]"), valueOr(r.p("kid[sex]"), p.sex));
        p.insuranceId = valueOr(r.p("patient[insurance_id]"), valueOr(r.p("kid[insurance_id]"), p.insuranceId));
        if (r.p("patient[risk]") != null) {
            p.props.put("risk", r.p("patient[risk]"));
        }
        if (r.p("kid[sex]") != null && !p.kids.isEmpty()) {
            Kid self = p.kids.get(0);
            self.sex = r.p("kid[sex]");
            self.insuranceId = valueOr(r.p("kid[insurance_id]"), self.insuranceId);
            self.birthday = isoDate(p.birthday);
        }
        store.changed(p.id, "Account");
        return Resp.xml(account(p, null));
    }

    Resp deletePatient(Req r) {
        Patient p = patient(r.opt("id"), r.p("patient[token]"));
        p.deleted = true;
        store.changed(p.id, "Account");
        return Resp.xml(new Xml().open("patient").leaf("id", p.id).leaf("deleted", true).toString());
    }

    Resp changeDoctor(Req r) {
        Patient p = patient(r.opt("id"), r.p("patient[token]"));
        p.doctorUserId = doctorParam(r);
        store.changed(p.id, "Account");
        return Resp.xml(account(p, null));
    }

    Resp updatePassword(Req r) {
        Patient p = patient(r.opt("id"), r.p("patient[token]"));
        if (p.password != null && !p.password.equals(r.opt("password_old"))) {
            throw new ApiError(403, "Das bisherige Passwort ist falsch");
        }
        p.password = r.need("password_new");
        return Resp.xml(new Xml().open("patient").leaf("id", p.id).leaf("has-account", true).toString());
    }

    Resp changeEmail(Req r) {
        Patient p = patient(r.opt("id"), r.p("patient[token]"));
        String email = r.need("patient[pending_email]").trim();
        checkEmailFree(email, p);
        p.pendingEmail = email;
        p.verifyCode = store.newCode();
        store.mail(email, "Bestätigungscode", "Ihr Bestätigungscode lautet " + p.verifyCode);
        store.changed(p.id, "Account");
        return Resp.xml(new Xml().open("patient").leaf("id", p.id).leaf("pending-email", p.pendingEmail).toString());
    }

    Resp verifyEmail(Req r) {
        Patient p = patient(r.opt("id"), r.p("patient[token]"));
        if (p.verifyCode == null || !p.verifyCode.equals(r.opt("patient[verify_code]").trim())) {
            throw new ApiError(422, "Der Bestätigungscode ist falsch");
        }
        if (!p.pendingEmail.isEmpty()) {
            checkEmailFree(p.pendingEmail, p);
            p.email = p.pendingEmail;
            p.pendingEmail = "";
        }
        p.verified = true;
        p.verifyCode = null;
        store.changed(p.id, "Account");
        return Resp.xml(new Xml().open("patient").leaf("id", p.id).leaf("email", p.email).leaf("verified", true).toString());
    }

    Resp updateMobile(Req r) {
        Patient p = patient(r.opt("id"), r.p("patient[token]"));
        long mobileId = parseId(r.need("mobile_id"));
        if (!p.mobiles.containsKey(mobileId)) {
            throw new ApiError(404, "Unbekanntes Gerät");
        }
        p.mobiles.put(mobileId, r.opt("mobile[mobile_token]"));
        return Resp.xml(new Xml().open("mobile").leaf("id", mobileId).leaf("mobile-token", p.mobiles.get(mobileId)).toString());
    }

    Resp registerMobile(Req r) {
        Patient p = patient(r.groups[1], r.p("patient[token]"));
        long mobileId = store.addMobile(p, r.p("patient[registration][registration_id]"));
        return Resp.xml(new Xml().open("patient").leaf("id", p.id).open("data").leaf("mobile_id", mobileId).toString());
    }

    /** Drops what the patient's secure key protects: logbooks, the keystore setting, keys, bundles, encrypted forms. */
    Resp deleteEncryptedData(Req r) {
        Patient p = patient(r.opt("id"), r.p("patient[token]"));
        int journals = 0;
        int items = 0;
        for (Iterator<Journal> it = store.journals.values().iterator(); it.hasNext(); ) {
            Journal j = it.next();
            if (j.patientId == p.id) {
                items += removeItems(j.id);
                it.remove();
                journals++;
            }
        }
        p.settings.remove("keystore");
        p.qrString = null;
        store.privateKeys.remove(p.id);
        store.publicKeys.values().stream().filter(k -> k.ownerType.equals("Patient") && k.ownerId == p.id).forEach(k -> k.revoked = true);
        store.keyBundles.values().removeIf(b -> b.ownerId == p.id);
        store.formContents.values().removeIf(f -> f.patientId == p.id && f.keyBundleId > 0);
        store.changed(p.id, "Journal");
        store.changed(p.id, "Item");
        store.changed(p.id, "Study");
        return Resp.xml(new Xml().open("deleted").leaf("journals", journals).leaf("items", items).toString());
    }

    Resp securityKey(Req r) {
        Patient p = patient(r.opt("patient_id"), r.p("patient_token"));
        if (!p.verified) {
            throw new ApiError(403, "Bitte bestätigen Sie zuerst Ihre E-Mail-Adresse");
        }
        p.qrString = r.need("qr_string");
        store.mail(p.email, "Ihr Sicherheitsschlüssel", "Ihr Sicherheitsschlüssel lautet " + p.qrString);
        return Resp.xml(new Xml().open("qr").leaf("patient-id", p.id).leaf("received", true).toString());
    }

    // ---- kids (K1-K3) ----

    Resp createKid(Req r) {
        Patient p = patient(r.opt("kid[patient_id]"), r.p("patient[token]"));
        Kid k = new Kid();
        k.id = store.nextId();
        k.firstName = r.need("kid[first_name]");
        k.lastName = r.opt("kid[last_name]");
        k.birthday = isoDate(r.opt("kid[birthday]"));
        k.sex = r.opt("kid[sex]");
        k.insuranceId = r.opt("kid[insurance_id]");
        p.kids.add(k);
        store.changed(p.id, "Account");
        return Resp.xml(kid(new Xml(), k).toString());
    }

    Resp updateKid(Req r) {
        Patient p = byToken(r.p("patient[token]"));
        Kid k = store.kid(p, r.id(1));
        if (k == null) {
            throw new ApiError(404, "Kind nicht gefunden");
        }
        k.firstName = valueOr(r.p("kid[first_name]"), k.firstName);
        k.lastName = valueOr(r.p("kid[last_name]"), k.lastName);
        k.birthday = isoDate(valueOr(r.p("kid[birthday]"), k.birthday));
        k.sex = valueOr(r.p("kid[sex]"), k.sex);
        k.insuranceId = valueOr(r.p("kid[insurance_id]"), k.insuranceId);
        store.changed(p.id, "Account");
        return Resp.xml(kid(new Xml(), k).toString());
    }

    Resp deleteKid(Req r) {
        Patient p = byToken(r.p("patient[token]"));
        Kid k = store.kid(p, r.id(1));
        if (k == null) {
            throw new ApiError(404, "Kind nicht gefunden");
        }
        p.kids.remove(k);
        store.changed(p.id, "Account");
        return Resp.xml(new Xml().open("kid").leaf("id", k.id).leaf("deleted", true).toString());
    }

    // ---- reference data (R1-R3) ----

    Resp insurances(Req r) {
        Xml x = new Xml().open("insurances");
        for (JsonElement e : store.insurances) {
            JsonObject i = e.getAsJsonObject();
            x.open("insurance").leaf("id", Store.str(i, "id", "")).leaf("name", Store.str(i, "name", "")).close();
        }
        return Resp.xml(x.toString());
    }

    Resp doctors(Req r) {
        Xml x = new Xml().open("doctors");
        for (JsonObject d : store.doctors) {
            if (r.p("doctor_type") == null || r.p("doctor_type").equals(Store.str(d, "doctor_type", ""))) {
                shortDoctor(x, d);
            }
        }
        return Resp.xml(x.toString());
    }

    Resp doctorByHash(Req r) {
        for (JsonObject d : store.doctors) {
            if (r.groups[1].equals(Store.str(d, "hash", null))) {
                return Resp.xml(shortDoctor(new Xml(), d).toString());
            }
        }
        throw new ApiError(404, "Arzt nicht gefunden");
    }

    // ---- settings (S1-S3) ----

    Resp readSetting(Req r) {
        Patient p = patient(r.opt("patient_id"), r.p("patient[token]"));
        String key = r.need("setting[key]");
        return Resp.xml(setting(key, p.settings.get(key)));
    }

    Resp saveSetting(Req r) {
        Patient p = patient(r.opt("setting[patient_id]"), r.p("patient[token]"));
        String key = r.need("setting[key]");
        String timestamp = r.p("setting[timestamp]") != null ? r.p("setting[timestamp]")
                : Store.format(System.currentTimeMillis(), "yyyyMMddHHmmss", Store.UTC);
        p.settings.put(key, new String[]{r.opt("setting[value]"), timestamp});
        return Resp.xml(setting(key, p.settings.get(key)));
    }

    Resp deleteSetting(Req r) {
        Patient p = patient(r.opt("patient_id"), r.p("patient[token]"));
        String key = r.need("setting[key]");
        boolean deleted = p.settings.remove(key) != null;
        return Resp.xml(new Xml().open("setting").leaf("key", key).leaf("deleted", deleted).toString());
    }

    // ---- change feed (U1) ----

    Resp updatedInfos(Req r) {
        Patient p = patient(r.opt("patient_id"), r.p("patient[token]"));
        long since = parseId(r.need("time")) * 1000;
        Set<String> areas = new LinkedHashSet<>();
        for (Object[] c : store.changes) {
            if ((Long) c[0] == p.id && (Long) c[2] >= since) {
                areas.add((String) c[1]);
            }
        }
        Xml x = new Xml().open("updated_infos");
        areas.forEach(a -> x.leaf("info", a));
        return Resp.xml(x.toString());
    }

    // ---- notifications (M1-M3) ----

    Resp notifications(Req r) {
        Patient p = patient(r.opt("patient_id"), r.p("patient[token]"));
        boolean all = "true".equals(r.p("all"));
        List<Notice> rows = new ArrayList<>();
        for (Notice n : store.notices) {
            if (n.patientId == p.id && !n.deleted) {
                rows.add(n);
            }
        }
        Xml x = new Xml().open("notifications", "total", rows.size());
        long recent = System.currentTimeMillis() - 7 * DAY;
        for (Notice n : rows) {
            // without "all": what is unread or came in the last week
            if (all || !n.read || n.sentAt >= recent) {
                notice(x, p, n);
            }
        }
        return Resp.xml(x.toString());
    }

    Resp notificationProperty(Req r) {
        Patient p = patient(r.opt("patient_id"), r.p("patient[token]"));
        Notice n = notice(p, r);
        switch (r.opt("property")) {
            case "read":
                n.read = true;
                break;
            case "pushed":
                n.pushed = true;
                break;
            case "confirmed":
                if (!n.confirmable) {
                    throw new ApiError(422, "Diese Nachricht kann nicht bestätigt werden");
                }
                n.confirmed = true;
                n.confirmText = valueOr(r.p("confirm_text"), n.confirmText);
                break;
            default:
                throw new ApiError(422, "Unbekannte Eigenschaft: " + r.opt("property"));
        }
        return Resp.xml(notice(new Xml(), p, n).toString());
    }

    Resp deleteNotification(Req r) {
        Patient p = patient(r.opt("patient_id"), r.p("patient[token]"));
        Notice n = notice(p, r);
        n.deleted = true;
        return Resp.xml(new Xml().open("notification").leaf("id", n.id).leaf("deleted", true).toString());
    }

    private Notice notice(Patient p, Req r) {
        long id = parseId(r.need("notification_id"));
        String kid = r.opt("kid_id");
        for (Notice n : store.notices) {
            boolean sameKid = kid.isEmpty() || kid.equals("null") ? n.kidId == null : String.valueOf(n.kidId).equals(kid);
            if (n.patientId == p.id && n.id == id && sameKid) {
                return n;
            }
        }
        throw new ApiError(404, "Nachricht nicht gefunden");
    }

    // ---- chat (C1-C3) ----

    Resp chats(Req r) {
        Patient p = patient(r.opt("chat[patient_id]"), r.p("patient[token]"));
        List<Chat> list = new ArrayList<>();
        for (Chat c : store.chats.values()) {
            if (c.patientId == p.id) {
                list.add(c);
            }
        }
        // without "all": the latest 50
        if (!"true".equals(r.p("all")) && list.size() > 50) {
            list = list.subList(list.size() - 50, list.size());
        }
        Xml x = new Xml().open("chats");
        for (Chat c : list) {
            chat(x, c);
        }
        return Resp.xml(x.toString());
    }

    Resp sendChat(Req r) {
        Patient p = patient(r.opt("[chat]patient_id"), r.p("chat[token]"));
        Chat c = new Chat();
        c.id = store.nextId();
        c.patientId = p.id;
        c.author = p.id;
        c.createdAt = System.currentTimeMillis();
        Req.Part file = r.files.get("chat[document]");
        if (file != null) {
            c.fileName = file.fileName;
            c.filePath = "files/chats/" + c.id + "/" + URLEncoder.encode(file.fileName, StandardCharsets.UTF_8).replace("+", "%20");
            store.files.put(c.filePath, file);
        } else {
            c.content = r.need("chat[content]");
        }
        store.chats.put(c.id, c);
        Xml x = new Xml().open("chat")
                .leaf("id", c.id)
                .leaf("content", c.content)
                .leaf("created-at", Store.format(c.createdAt, "yyyy-MM-dd'T'HH:mm:ssZ", Store.UTC))
                .leaf("read-at", "")
                .leaf("author", c.author)
                .leaf("filename", c.fileName)
                .leaf("filepath", c.filePath);
        return Resp.xml(x.toString());
    }

    Resp readChat(Req r) {
        Patient p = patient(r.opt("[chat]patient_id"), r.p("patient[token]"));
        Chat c = store.chats.get(r.id(1));
        if (c == null || c.patientId != p.id) {
            throw new ApiError(404, "Chat-Nachricht nicht gefunden");
        }
        String readAt = r.opt("[chat]read_at");
        c.readAt = readAt.isEmpty() ? System.currentTimeMillis() : Store.parse(readAt, "dd.MM.yyy HH:mm", Store.BERLIN);
        return Resp.xml(chat(new Xml(), c).toString());
    }

    // ---- therapies (T1-T2) ----

    Resp treatments(Req r) {
        Patient p = patient(r.opt("patient_id"), r.p("patient[token]"));
        Xml x = new Xml().open("treatments");
        for (Treatment t : store.treatments.values()) {
            if (t.patientId == p.id && !t.cancelled) {
                treatment(x, p, t);
            }
        }
        return Resp.xml(x.toString());
    }

    Resp cancelTreatment(Req r) {
        Patient p = patient(r.opt("patient_id"), r.p("patient[token]"));
        Treatment t = store.treatments.get(parseId(r.need("treatment_id")));
        if (t == null || t.patientId != p.id) {
            throw new ApiError(404, "Therapie nicht gefunden");
        }
        t.cancelled = true;
        return Resp.xml(new Xml().open("treatment").leaf("id", t.id).leaf("cancelled", true).toString());
    }

    // ---- logbooks (J1-J8) ----

    Resp journals(Req r) {
        Patient p = patient(r.opt("journal[patient_id]"), r.p("patient[token]"));
        Xml x = new Xml().open("journals");
        for (Journal j : store.journals.values()) {
            if (j.patientId == p.id) {
                journal(x, j);
            }
        }
        return Resp.xml(x.toString());
    }

    Resp createJournal(Req r) {
        Patient p = patient(r.opt("journal[patient_id]"), r.p("patient[token]"));
        Journal j = new Journal();
        j.id = store.nextId();
        j.patientId = p.id;
        j.kidId = r.opt("journal[kid_id]");
        store.journals.put(j.id, j);
        fillJournal(j, r);
        store.changed(p.id, "Journal");
        return Resp.xml(journal(new Xml(), j).toString());
    }

    Resp updateJournal(Req r) {
        Patient p = patient(r.opt("journal[patient_id]"), r.p("patient[token]"));
        Journal j = journal(p, r.id(1));
        fillJournal(j, r);
        store.changed(p.id, "Journal");
        return Resp.xml(journal(new Xml(), j).toString());
    }

    Resp deleteJournal(Req r) {
        Patient p = patient(r.opt("journal[patient_id]"), r.p("patient[token]"));
        Journal j = journal(p, r.id(1));
        int items = removeItems(j.id);
        store.journals.remove(j.id);
        store.changed(p.id, "Journal");
        store.changed(p.id, "Item");
        return Resp.xml(new Xml().open("journal").leaf("id", j.id).leaf("deleted", true).leaf("items", items).toString());
    }

    /** Items of a journal changed on the server since last_updated (unix seconds), deleted ones included. */
    Resp items(Req r) {
        Journal j = journal(byToken(r.p("patient[token]")), parseId(r.need("journal_id")));
        long since = r.p("last_updated") == null ? 0 : parseId(r.p("last_updated")) * 1000;
        Xml x = new Xml().open("items");
        for (Item i : store.items.values()) {
            if (i.journalId == j.id && i.changedAt >= since) {
                x.text("id", i.id,
                        "comment", i.comment,
                        "last_updated", Store.format(i.lastUpdated * 1000, "yyyy-MM-dd HH:mm:ss Z", Store.UTC),
                        "deleted_at", i.deletedAt == null ? "" : Store.format(i.deletedAt, "yyyy-MM-dd HH:mm:ss Z", Store.UTC));
            }
        }
        return Resp.xml(x.toString());
    }

    Resp createItem(Req r) {
        Patient p = byToken(r.p("patient[token]"));
        Journal j = journal(p, parseId(r.need("item[journal_id]")));
        Item i = new Item();
        i.id = store.nextId();
        i.journalId = j.id;
        i.beginDate = r.opt("item[begin_date]");
        i.endDate = r.opt("item[end_date]");
        store.items.put(i.id, i);
        fillItem(i, r);
        store.changed(p.id, "Item");
        return Resp.xml(item(i));
    }

    Resp updateItem(Req r) {
        Patient p = byToken(r.p("patient[token]"));
        Item i = item(p, r);
        fillItem(i, r);
        store.changed(p.id, "Item");
        return Resp.xml(item(i));
    }

    Resp deleteItem(Req r) {
        Patient p = byToken(r.p("patient[token]"));
        Item i = item(p, r);
        i.deletedAt = System.currentTimeMillis();
        fillItem(i, r);
        store.changed(p.id, "Item");
        return Resp.xml(item(i));
    }

    private Journal journal(Patient p, long id) {
        Journal j = store.journals.get(id);
        if (j == null || j.patientId != p.id) {
            throw new ApiError(404, "Tagebuch nicht gefunden");
        }
        return j;
    }

    private Item item(Patient p, Req r) {
        Item i = store.items.get(r.id(1));
        if (i == null) {
            throw new ApiError(404, "Eintrag nicht gefunden");
        }
        journal(p, i.journalId);
        if (r.p("item[journal_id]") != null && parseId(r.p("item[journal_id]")) != i.journalId) {
            throw new ApiError(422, "Eintrag gehört zu einem anderen Tagebuch");
        }
        return i;
    }

    private void fillJournal(Journal j, Req r) {
        j.name = valueOr(r.p("journal[name]"), j.name);
        j.type = valueOr(r.p("journal[journal_type]"), j.type);
        j.metadata = valueOr(r.p("journal[metadata]"), j.metadata);
        j.lastUpdated = r.p("journal[last_updated]") != null ? parseId(r.p("journal[last_updated]")) : System.currentTimeMillis() / 1000;
        j.changedAt = System.currentTimeMillis();
    }

    private void fillItem(Item i, Req r) {
        i.type = valueOr(r.p("item[item_type]"), i.type);
        i.comment = valueOr(r.p("item[comment]"), i.comment);
        i.lastUpdated = r.p("item[last_updated]") != null ? parseId(r.p("item[last_updated]")) : System.currentTimeMillis() / 1000;
        i.changedAt = System.currentTimeMillis();
    }

    private int removeItems(long journalId) {
        int before = store.items.size();
        store.items.values().removeIf(i -> i.journalId == journalId);
        return before - store.items.size();
    }

    // ---- tele-medicine accountings (Q1) and video consultation TAN (V1) ----

    /** One accounting per LZD code and quarter; the patient token here is the LZD code. */
    Resp accounting(Req r) {
        Store.Lzd l = store.lzd.get(r.opt("patient[token]"));
        if (l == null || l.registeredAt == null) {
            throw new ApiError(403, "Zugriff verweigert");
        }
        int year = (int) parseId(r.need("accounting[year]"));
        int quarter = (int) parseId(r.need("accounting[quarter]"));
        Store.Accounting a = null;
        for (Store.Accounting known : store.accountings) {
            if (known.token.equals(l.token) && known.year == year && known.quarter == quarter) {
                a = known;
            }
        }
        if (a == null) {
            a = new Store.Accounting();
            a.id = store.nextId();
            a.token = l.token;
            a.patientId = r.opt("accounting[patient_id]");
            a.year = year;
            a.quarter = quarter;
            store.accountings.add(a);
        }
        return Resp.xml(new Xml().open("accounting").leaf("id", a.id).leaf("patient-id", a.patientId)
                .leaf("year", a.year).leaf("quarter", a.quarter).toString());
    }

    Resp tan(Req r) {
        Patient p = patient(r.opt("patient_id"), r.p("patient_token"));
        JsonObject doctor = store.doctor(p.doctorUserId);
        if (doctor == null || Store.str(doctor, "vs_id", "").isEmpty()) {
            throw new ApiError(403, "Videosprechstunde ist für Ihre Praxis nicht freigeschaltet");
        }
        Long kidId = null;
        if (!r.opt("kid_id").isEmpty()) {
            kidId = parseId(r.p("kid_id"));
            if (store.kid(p, kidId) == null) {
                throw new ApiError(404, "Kind nicht gefunden");
            }
        }
        String tan = store.newSecret(4).toUpperCase();
        store.tans.put(tan, new Long[]{p.id, kidId});
        return Resp.xml(new Xml().open("tan").leaf("token", tan).leaf("patient-id", p.id).leaf("kid-id", kidId).toString());
    }

    // ---- documents ----

    /** The account document the app's AccountSource reads; mobileId only after login/registration. */
    String account(Patient p, Long mobileId) {
        JsonObject doctor = store.doctor(p.doctorUserId);
        Xml x = new Xml().open("account").open("patient")
                .leaf("id", p.id)
                .leaf("token", p.token)
                .leaf("first-name", p.firstName)
                .leaf("last-name", p.lastName)
                .leaf("email", p.email)
                .leaf("mobile", p.mobile)
                .leaf("formatted-birthday", p.birthday)
                .leaf("kids-relation", p.kidsRelation)
                .leaf("has-account", p.password != null)
                .leaf("ovs", doctor != null && Store.bool(doctor, "ovs") ? "1" : "0")
                .leaf("has-chat", doctor != null && Store.bool(doctor, "chat"))
                .leaf("pending-email", p.pendingEmail)
                .leaf("verified", p.verified)
                .leaf("sex", p.sex)
                .open("insurance").leaf("id", p.insuranceId).close()
                .open("kids");
        for (Kid k : p.kids) {
            kid(x, k);
        }
        x.close().close().open("properties");
        for (Map.Entry<String, String> e : p.props.entrySet()) {
            x.leaf(e.getKey(), e.getValue());
        }
        x.close();
        if (mobileId != null) {
            x.leaf("mobile_id", mobileId);
        }
        if (doctor != null) {
            doctor(x, doctor);
        }
        return x.toString();
    }

    private void doctor(Xml x, JsonObject d) {
        x.open("doctor")
                .leaf("id", Store.str(d, "id", ""))
                .leaf("user-id", Store.str(d, "user_id", ""))
                .leaf("name", Store.str(d, "name", ""))
                .leaf("filename", Store.str(d, "filename", "missing.png"))
                .leaf("phone", Store.str(d, "phone", ""))
                .leaf("job-title", Store.str(d, "job_title", ""))
                .leaf("url", Store.str(d, "url", ""))
                .leaf("homepage-id", Store.str(d, "homepage_id", ""))
                .leaf("doctor-type", Store.str(d, "doctor_type", ""))
                .leaf("praxis-id", Store.str(d, "praxis_id", ""))
                .open("colleagues");
        for (JsonElement e : Store.array(d, "colleagues")) {
            JsonObject c = e.getAsJsonObject();
            x.open("colleague")
                    .leaf("colleague-name", Store.str(c, "name", ""))
                    .leaf("colleague-praxis-app", Store.bool(c, "praxis_app"))
                    .leaf("user-id", Store.str(c, "user_id", ""))
                    .leaf("filename", Store.str(c, "filename", "missing.png"))
                    .close();
        }
        x.close().open("openings");
        for (JsonElement e : Store.array(d, "openings")) {
            JsonObject o = e.getAsJsonObject();
            x.open("opening").leaf("label", Store.str(o, "label", "")).leaf("value", Store.str(o, "value", "")).close();
        }
        x.close().open("addresses");
        for (JsonElement e : Store.array(d, "addresses")) {
            JsonObject a = e.getAsJsonObject();
            x.open("address").leaf("zip", Store.str(a, "zip", "")).leaf("street", Store.str(a, "street", ""))
                    .leaf("city", Store.str(a, "city", "")).close();
        }
        x.close();
        int n = 1;
        for (JsonElement e : Store.array(d, "weblinks")) {
            JsonObject w = e.getAsJsonObject();
            x.leaf("webtitle" + n, Store.str(w, "title", "")).leaf("weblink" + n, Store.str(w, "link", ""));
            n++;
        }
        x.open("user").leaf("vs-id", Store.str(d, "vs_id", "")).leaf("get-key-pub", Store.str(d, "public_key", "")).close();
        x.close();
    }

    /** A doctor of the list: attributes n, id, p_id, u_id, app, c_app; address lines; colleagues. */
    private Xml shortDoctor(Xml x, JsonObject d) {
        boolean colleagueApp = false;
        for (JsonElement e : Store.array(d, "colleagues")) {
            colleagueApp |= Store.bool(e.getAsJsonObject(), "praxis_app");
        }
        x.open("doctor", "n", Store.str(d, "name", ""), "id", Store.str(d, "id", ""), "p_id", Store.str(d, "praxis_id", ""),
                "u_id", Store.str(d, "user_id", ""), "app", Store.bool(d, "uses_app") ? "1" : "0", "c_app", colleagueApp ? "1" : "0");
        for (JsonElement e : Store.array(d, "addresses")) {
            JsonObject a = e.getAsJsonObject();
            x.leaf("a", Store.str(a, "street", ""));
            x.leaf("a", (Store.str(a, "zip", "") + " " + Store.str(a, "city", "")).trim());
        }
        for (JsonElement e : Store.array(d, "colleagues")) {
            JsonObject c = e.getAsJsonObject();
            x.empty("c", "app", Store.bool(c, "praxis_app") ? "1" : "0", "name", Store.str(c, "name", ""));
        }
        return x.close();
    }

    private Xml kid(Xml x, Kid k) {
        return x.open("kid")
                .leaf("id", k.id)
                .leaf("first-name", k.firstName)
                .leaf("last-name", k.lastName)
                .leaf("birthday", k.birthday)
                .leaf("sex", k.sex)
                .open("insurance").leaf("id", k.insuranceId).close()
                .close();
    }

    private static String setting(String key, String[] value) {
        Xml x = new Xml().open("setting").leaf("key", key);
        if (value != null) {
            x.leaf("value", value[0]).leaf("timestamp", value[1]);
        }
        return x.toString();
    }

    private Xml notice(Xml x, Patient p, Notice n) {
        x.open("notification").leaf("id", n.id);
        Kid k = store.kid(p, n.kidId);
        if (k != null) {
            x.open("kid").leaf("kid_id", k.id).leaf("kid_first_name", k.firstName).leaf("kid_last_name", k.lastName).close();
        }
        x.leaf("name", n.name)
                .leaf("employee", n.employee)
                .leaf("content", n.content)
                .leaf("notification_type", n.type)
                .leaf("read", n.read ? 1 : 0)
                .leaf("confirmable", n.confirmable ? 1 : 0)
                .leaf("confirmed", n.confirmed ? 1 : 0)
                .leaf("confirm_text", n.confirmText)
                .open("attachments");
        for (String[] a : n.attachments) {
            x.open("attachment").leaf("filename", a[0]).leaf("url", a[1]).close();
        }
        x.close().leaf("sent_at", Store.format(n.sentAt, "dd.MM.yyyy HH:mm", Store.BERLIN));
        if (n.appointmentId != null) {
            x.open("appointment").leaf("id", n.appointmentId).leaf("start", n.appointmentStart).close();
        }
        return x.close();
    }

    private static Xml chat(Xml x, Chat c) {
        return x.open("chat")
                .leaf("id", c.id)
                .leaf("content", c.content)
                .leaf("created_at", Store.format(c.createdAt, "yyyy-MM-dd HH:mm:ss Z", Store.UTC))
                .leaf("read_at", c.readAt == null ? "" : Store.format(c.readAt, "yyyy-MM-dd HH:mm:ss Z", Store.UTC))
                .leaf("author", c.author)
                .leaf("filename", c.fileName)
                .leaf("filepath", c.filePath)
                .close();
    }

    /** A treatment as the app's DOM reader wants it: its own id, name and note first, every element with text. */
    private void treatment(Xml x, Patient p, Treatment t) {
        Kid k = store.kid(p, t.kidId);
        x.open("treatment")
                .leaf("id", t.id)
                .leaf("name", t.name)
                .leaf("note", t.note.isEmpty() ? "-" : t.note)
                .leaf("active", true)
                .open("kid")
                .leaf("kid_id", k == null ? 0 : k.id)
                .leaf("kid_first_name", nonEmpty(k == null ? p.firstName : k.firstName))
                .leaf("kid_last_name", nonEmpty(k == null ? p.lastName : k.lastName))
                .close()
                .open("treatment-blocks");
        for (String[] b : t.blocks) {
            x.open("treatment-block").leaf("block_name", b[0]).leaf("cycle-id", b[1]).close();
        }
        x.close().open("treatment-notifications");
        for (Store.Dose d : t.doses) {
            x.open("treatment-notification")
                    .leaf("id", d.id)
                    .leaf("amount", nonEmpty(d.amount))
                    .leaf("sent-at", Store.format(d.sentAt, "yyyy-MM-dd'T'HH:mm:ss'Z'", Store.BERLIN))
                    .close();
        }
        x.close().close();
    }

    private static Xml journal(Xml x, Journal j) {
        return x.open("journal")
                .leaf("id", j.id)
                .leaf("name", j.name)
                .leaf("journal-type", j.type)
                .leaf("metadata", j.metadata)
                .leaf("updated-at", Store.format(j.changedAt, "yyyy-MM-dd'T'HH:mm:ssZ", Store.UTC))
                .leaf("last-updated", Store.format(j.lastUpdated * 1000, "yyyy-MM-dd'T'HH:mm:ssZ", Store.UTC))
                .leaf("kid-id", j.kidId)
                .close();
    }

    private static String item(Item i) {
        return new Xml().open("item")
                .leaf("id", i.id)
                .leaf("journal-id", i.journalId)
                .leaf("item-type", i.type)
                .leaf("last-updated", Store.format(i.lastUpdated * 1000, "yyyy-MM-dd HH:mm:ss Z", Store.UTC))
                .leaf("deleted-at", i.deletedAt == null ? "" : Store.format(i.deletedAt, "yyyy-MM-dd HH:mm:ss Z", Store.UTC))
                .toString();
    }

    // ---- small helpers ----

    private long doctorParam(Req r) {
        String id = r.opt("patient[user_id]").trim();
        if (id.isEmpty()) {
            return 0;
        }
        long userId = parseId(id);
        if (store.doctor(userId) == null) {
            throw new ApiError(422, "Unbekannter Arzt");
        }
        return userId;
    }

    private void checkEmailFree(String email, Patient self) {
        Patient other = store.byEmail(email);
        if (other != null && other != self) {
            throw new ApiError(400, "Diese E-Mail-Adresse ist bereits registriert");
        }
    }

    static long parseId(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            throw new ApiError(422, "Keine Zahl: " + s);
        }
    }

    /** dd.MM.yyyy (as sent on create) to yyyy-MM-dd (as kid birthdays are read). */
    private static String isoDate(String date) {
        return date.matches("\\d{2}\\.\\d{2}\\.\\d{4}") ? date.substring(6) + "-" + date.substring(3, 5) + "-" + date.substring(0, 2) : date;
    }

    private static String valueOr(String value, String fallback) {
        return value != null ? value : fallback;
    }

    private static String nonEmpty(String s) {
        return s == null || s.trim().isEmpty() ? "-" : s;
    }
}

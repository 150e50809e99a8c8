// Stand-in for the practice's backend and the LZD server (not the real services): the JSON calls
// of the app (key pairs and key bundles, studies and form contents) and of its LZD (long-term
// documentation) sync. Keys, wrapped keys and encrypted contents are stored as the opaque values
// the app sends.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

import server.PracticeServer.Resp;
import server.Store.FormContent;
import server.Store.KeyBundle;
import server.Store.Lzd;
import server.Store.Patient;
import server.Store.PublicKey;

/**
 * Each handler takes a parsed Req, works on the shared in-memory Store and returns a JSON Resp, or
 * throws ApiError with a status code and a German message. Patient calls find the account through
 * patient(), which reads the id and token from a nested "patient" object, from top-level
 * patient_id/patient_token or from query parameters. LZD calls find their record by the code in
 * the second path group, and every LZD call except registration also checks password_datum. That
 * password is only created by lzdRegister, so register has to come before confirm, range, quarters
 * or entries. Writes to form contents and LZD records call store.changed for the owning patient.
 */
final class JsonApi {

    private static final String LZD_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private final Store store;

    JsonApi(Store store) {
        this.store = store;
    }

    /** The patient of the id/token pair, sent as query, as JSON "patient" or as patient_id/patient_token. */
    private Patient patient(Req r) {
        if (r.json != null) {
            JsonObject p = r.json.has("patient") && r.json.get("patient").isJsonObject() ? r.json.getAsJsonObject("patient") : null;
            if (p != null) {
                return store.account(Store.str(p, "id", ""), Store.str(p, "token", null));
            }
            return store.account(Store.str(r.json, "patient_id", ""), Store.str(r.json, "patient_token", null));
        }
        if (r.p("patient[id]") != null) {
            return store.account(r.p("patient[id]"), r.p("patient[token]"));
        }
        return store.account(r.opt("patient_id"), r.p("patient_token"));
    }

    // ---- crypto (X1-X6) ----

    Resp publicKey(Req r) {
        patient(r);
        PublicKey k = store.activeKey(r.opt("owner[type]"), XmlApi.parseId(r.need("owner[id]")));
        if (k == null) {
            throw new ApiError(404, "Kein öffentlicher Schlüssel vorhanden");
        }
        JsonObject key = new JsonObject();
        key.addProperty("id", k.id);
        key.addProperty("key", k.key);
        key.addProperty("owner_type", k.ownerType);
        key.addProperty("owner_id", k.ownerId);
        return success("public_key", key);
    }

    Resp keyPair(Req r) {
        Patient p = patient(r);
        Store.PrivateKey priv = store.privateKeys.get(p.id);
        PublicKey pub = priv == null ? null : store.publicKeys.get(priv.publicKeyId);
        if (pub == null || pub.revoked) {
            throw new ApiError(404, "Kein Schlüsselpaar vorhanden");
        }
        JsonObject privateKey = new JsonObject();
        privateKey.addProperty("ciphertext", priv.ciphertext);
        privateKey.addProperty("salt", priv.salt);
        JsonObject publicKey = new JsonObject();
        publicKey.addProperty("key", pub.key);
        publicKey.addProperty("id", pub.id);
        JsonObject pair = new JsonObject();
        pair.add("private_key", privateKey);
        pair.add("public_key", publicKey);
        return success("keypair", pair);
    }

    Resp uploadKeyPair(Req r) {
        Patient p = patient(r);
        if (store.activeKey("Patient", p.id) != null) {
            JsonObject o = new JsonObject();
            o.addProperty("success", false);
            JsonArray errors = new JsonArray();
            errors.add("Owner already has a non-revoked key!");
            o.add("technical_errors", errors);
            return Resp.json(o);
        }
        JsonObject pair = object(r.json, "keypair");
        JsonObject privateKey = object(pair, "private_key");
        PublicKey k = new PublicKey();
        k.id = store.nextId();
        k.ownerType = "Patient";
        k.ownerId = p.id;
        k.key = required(pair, "public_key");
        Store.PrivateKey priv = new Store.PrivateKey();
        priv.publicKeyId = k.id;
        priv.ciphertext = required(privateKey, "ciphertext");
        priv.salt = Store.str(privateKey, "salt", "");
        store.publicKeys.put(k.id, k);
        store.privateKeys.put(p.id, priv);
        return success("public_key", Store.result("id", k.id));
    }

    /** The patient's newest bundle that holds a key wrapped for the recipient's current public key. */
    Resp latestBundle(Req r) {
        Patient p = patient(r);
        String type = r.opt("recipient[type]").isEmpty() ? "Patient" : r.p("recipient[type]");
        long recipient = XmlApi.parseId(r.need("recipient[id]"));
        if (type.equals("Patient") && recipient != p.id) {
            throw new ApiError(403, "Zugriff verweigert");
        }
        PublicKey key = store.activeKey(type, recipient);
        KeyBundle latest = null;
        for (KeyBundle b : store.keyBundles.values()) {
            if (b.ownerId == p.id && key != null && b.wrappedKeys.containsKey(key.id)) {
                latest = b;
            }
        }
        if (latest == null) {
            throw new ApiError(404, "Kein Schlüsselbund vorhanden");
        }
        return Resp.json(bundle(latest, key.id));
    }

    /** A bundle with the key wrapped for the requesting patient's current public key. */
    Resp bundle(Req r) {
        Patient p = patient(r);
        KeyBundle b = store.keyBundles.get(r.id(1));
        PublicKey mine = store.activeKey("Patient", p.id);
        if (b == null || mine == null || !b.wrappedKeys.containsKey(mine.id)) {
            throw new ApiError(404, "Schlüsselbund nicht gefunden");
        }
        return Resp.json(bundle(b, mine.id));
    }

    Resp createBundle(Req r) {
        Patient p = patient(r);
        KeyBundle b = new KeyBundle();
        for (JsonElement e : Store.array(object(r.json, "key_bundle"), "wrapped_keys")) {
            JsonObject w = e.getAsJsonObject();
            long keyId = Store.num(w, "public_key_id", -1);
            if (!store.publicKeys.containsKey(keyId)) {
                throw new ApiError(422, "Unbekannter öffentlicher Schlüssel: " + keyId);
            }
            b.wrappedKeys.put(keyId, required(w, "key_enc"));
        }
        if (b.wrappedKeys.isEmpty()) {
            throw new ApiError(422, "Keine Schlüssel im Schlüsselbund");
        }
        b.id = store.nextId();
        b.ownerId = p.id;
        b.createdAt = System.currentTimeMillis();
        store.keyBundles.put(b.id, b);
        return success("key_bundle", Store.result("id", b.id));
    }

    private static JsonObject bundle(KeyBundle b, long publicKeyId) {
        JsonObject wrapped = new JsonObject();
        wrapped.addProperty("key_bundle_id", b.id);
        wrapped.addProperty("key_enc", b.wrappedKeys.get(publicKeyId));
        wrapped.addProperty("updated_at", Store.format(b.createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Store.UTC));
        wrapped.addProperty("public_key_id", publicKeyId);
        JsonObject bundle = new JsonObject();
        bundle.addProperty("id", b.id);
        bundle.addProperty("owner_type", "Patient");
        bundle.addProperty("owner_id", b.ownerId);
        JsonObject o = new JsonObject();
        o.add("wrapped_key", wrapped);
        o.add("key_bundle", bundle);
        return o;
    }

    // ---- studies and forms (F1-F5) ----

    /** The practice's studies with each form's template and the patient's latest content for it. */
    Resp studies(Req r) {
        Patient p = patient(r);
        JsonArray studies = new JsonArray();
        for (JsonElement e : store.studies) {
            JsonObject study = e.getAsJsonObject();
            JsonObject s = new JsonObject();
            s.addProperty("name", Store.str(study, "name", ""));
            s.addProperty("status", Store.num(study, "status", 1));
            JsonArray forms = new JsonArray();
            for (JsonElement t : Store.array(study, "formulars")) {
                JsonObject template = t.getAsJsonObject();
                long templateId = Store.num(template, "template_id", -1);
                FormContent c = latestContent(p, templateId);
                JsonObject f = new JsonObject();
                f.addProperty("title", Store.str(template, "title", ""));
                f.addProperty("template_id", templateId);
                f.addProperty("id", c == null ? -1 : c.id);
                f.addProperty("key_bundle_id", c == null ? -1 : c.keyBundleId);
                f.addProperty("encrypted", Store.bool(template, "encrypted"));
                f.addProperty("xml_template", Store.str(template, "xml_template", ""));
                f.add("content", c == null || c.content == null ? new JsonObject() : c.content);
                f.addProperty("sent", c != null && c.sent ? 1 : 0);
                forms.add(f);
            }
            s.add("formulars", forms);
            studies.add(s);
        }
        JsonObject o = new JsonObject();
        o.add("studies", studies);
        return Resp.json(o);
    }

    /** POST form_contents.json creates, PUT form_contents/<id>.json updates; a form body is the older call. */
    Resp saveFormContent(Req r) {
        FormContent c;
        if (r.json == null) {
            Patient p = store.account(r.opt("patient_id"), r.p("patient_token"));
            c = newContent(p, XmlApi.parseId(r.need("form_template_id")));
            JsonObject content = new JsonObject();
            r.params.forEach((k, v) -> {
                if (!k.equals("patient_id") && !k.equals("patient_token") && !k.equals("form_template_id")) {
                    content.addProperty(k, v);
                }
            });
            c.content = content;
        } else {
            Patient p = patient(r);
            JsonObject in = object(r.json, "form_content");
            if (r.groups.length > 1) {
                c = store.formContents.get(r.id(1));
                if (c == null || c.patientId != p.id) {
                    throw new ApiError(404, "Formular nicht gefunden");
                }
            } else {
                c = newContent(p, Store.num(in, "form_template_id", -1));
            }
            if (in.has("content")) {
                c.content = in.get("content");
            }
            c.sent = "1".equals(Store.str(in, "sent", c.sent ? "1" : "0"));
            c.keyBundleId = Store.num(in, "key_bundle_id", c.keyBundleId);
            c.kidId = Store.num(in, "kid_id", c.kidId);
        }
        store.changed(c.patientId, "Study");
        return success("form_content", content(c));
    }

    Resp formTemplate(Req r) {
        JsonObject template = template(r.id(1));
        JsonObject o = new JsonObject();
        o.addProperty("id", r.id(1));
        o.addProperty("name", Store.str(template, "title", ""));
        o.addProperty("content", Store.str(template, "xml_template", ""));
        return success("form_template", o);
    }

    Resp formContentByTemplate(Req r) {
        FormContent c = latestContent(patient(r), XmlApi.parseId(r.need("form_template_id")));
        if (c == null) {
            throw new ApiError(404, "Noch keine Eingaben zu diesem Formular");
        }
        return success("form_content", content(c));
    }

    private FormContent newContent(Patient p, long templateId) {
        template(templateId);
        FormContent c = new FormContent();
        c.id = store.nextId();
        c.patientId = p.id;
        c.templateId = templateId;
        store.formContents.put(c.id, c);
        return c;
    }

    private JsonObject template(long templateId) {
        for (JsonElement e : store.studies) {
            for (JsonElement t : Store.array(e.getAsJsonObject(), "formulars")) {
                if (Store.num(t.getAsJsonObject(), "template_id", -1) == templateId) {
                    return t.getAsJsonObject();
                }
            }
        }
        throw new ApiError(404, "Formularvorlage nicht gefunden");
    }

    private FormContent latestContent(Patient p, long templateId) {
        FormContent found = null;
        for (FormContent c : store.formContents.values()) {
            if (c.patientId == p.id && c.templateId == templateId) {
                found = c;
            }
        }
        return found;
    }

    private static JsonObject content(FormContent c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("form_template_id", c.templateId);
        o.addProperty("patient_id", c.patientId);
        o.addProperty("sent", c.sent ? 1 : 0);
        o.addProperty("key_bundle_id", c.keyBundleId);
        if (c.kidId > 0) {
            o.addProperty("kid_id", c.kidId);
        }
        o.add("content", c.content == null ? new JsonObject() : c.content);
        return o;
    }

    // ---- LZD server (L1-L9) ----

    Resp lzdRegister(Req r) {
        Lzd l = lzd(r);
        if (l.registeredAt != null) {
            throw new ApiError(409, "Dieser Code wurde bereits registriert");
        }
        l.passwordDatum = store.newSecret(16);
        l.registeredAt = System.currentTimeMillis();
        l.updatedAt = l.registeredAt;
        lzdChanged(l);
        JsonObject longterm = new JsonObject();
        longterm.addProperty("indication_label", l.label);
        longterm.addProperty("indication_app", l.app);
        longterm.add("range_from", l.rangeFrom);
        longterm.add("range_to", l.rangeTo);
        longterm.addProperty("registered_at", Store.format(l.registeredAt, LZD_DATE, Store.UTC));
        longterm.addProperty("updated_at", Store.format(l.updatedAt, LZD_DATE, Store.UTC));
        longterm.addProperty("created_at", Store.format(l.createdAt, LZD_DATE, Store.UTC));
        longterm.add("confirmed_at", JsonNull.INSTANCE);
        JsonObject o = new JsonObject();
        o.addProperty("password_datum", l.passwordDatum);
        o.add("longterm", longterm);
        return Resp.json(o);
    }

    Resp lzdConfirm(Req r) {
        Lzd l = lzdAccess(r);
        JsonObject o = new JsonObject();
        if (l.confirmedAt != null) {
            o.addProperty("success", false);
            o.addProperty("display_error", "Dieser Code ist bereits bestätigt");
            o.addProperty("technical_error", "Entry is already registered AND confirmed. You cannot register and confirmed entry.");
            return Resp.json(o);
        }
        l.confirmedAt = System.currentTimeMillis();
        lzdChanged(l);
        o.addProperty("success", true);
        return Resp.json(o);
    }

    Resp lzdRange(Req r) {
        Lzd l = lzdAccess(r);
        JsonObject o = new JsonObject();
        o.add("range_from", l.rangeFrom);
        o.add("range_to", l.rangeTo);
        return Resp.json(o);
    }

    /** The quarters of the confirmed documentation period, up to today. */
    Resp lzdQuarters(Req r) {
        Lzd l = lzdAccess(r);
        JsonArray quarters = new JsonArray();
        if (l.confirmedAt != null && l.rangeFrom.size() > 0 && l.rangeTo.size() > 0) {
            long from = Store.parse(l.rangeFrom.get(0).getAsString(), "dd.MM.yyyy", Store.BERLIN);
            long to = Math.min(System.currentTimeMillis(),
                    Store.parse(l.rangeTo.get(l.rangeTo.size() - 1).getAsString(), "dd.MM.yyyy", Store.BERLIN));
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone(Store.BERLIN));
            c.setTimeInMillis(from);
            c.set(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.MONTH, c.get(Calendar.MONTH) / 3 * 3);
            while (c.getTimeInMillis() <= to) {
                JsonObject q = new JsonObject();
                q.addProperty("year", c.get(Calendar.YEAR));
                q.addProperty("quarter", c.get(Calendar.MONTH) / 3 + 1);
                quarters.add(q);
                c.add(Calendar.MONTH, 3);
            }
        }
        JsonObject o = new JsonObject();
        o.add("quarter", quarters);
        return Resp.json(o);
    }

    /** The session durations of a video consultation logbook. */
    Resp lzdDurations(Req r) {
        Lzd l = lzdAccess(r);
        l.durations = Store.array(object(r.json, "data"), "entries");
        lzdChanged(l);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        return Resp.json(o);
    }

    Resp lzdEntries(Req r) {
        Lzd l = lzdAccess(r);
        JsonArray entries = new JsonArray();
        for (JsonObject e : l.entries.values()) {
            if (r.p("type") == null || r.p("type").equals(Store.str(e, "type", ""))) {
                entries.add(e);
            }
        }
        JsonObject o = new JsonObject();
        o.add("entries", entries);
        return Resp.json(o);
    }

    /** POST creates an entry (new uid), PATCH replaces the entry with the given uid. */
    Resp lzdSaveEntry(Req r) {
        Lzd l = lzdAccess(r);
        JsonObject entry = object(r.json, "entry").deepCopy();
        String uid;
        if (r.method.equals("PATCH")) {
            uid = Store.str(entry, "uid", "");
            if (!l.entries.containsKey(uid)) {
                throw new ApiError(404, "Eintrag nicht gefunden");
            }
        } else {
            uid = UUID.randomUUID().toString();
            entry.addProperty("uid", uid);
        }
        l.entries.put(uid, entry);
        lzdChanged(l);
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.addProperty("uid", uid);
        return Resp.json(o);
    }

    /** The uid comes in the JSON body ({"password_datum", "entry": {"uid"}}) or as query parameter uid. */
    Resp lzdDeleteEntry(Req r) {
        Lzd l = lzdAccess(r);
        String uid = r.json != null && r.json.has("entry") ? Store.str(object(r.json, "entry"), "uid", "") : r.opt("uid");
        if (uid.isEmpty()) {
            throw new ApiError(422, "uid fehlt");
        }
        if (l.entries.remove(uid) == null) {
            throw new ApiError(404, "Eintrag nicht gefunden");
        }
        lzdChanged(l);
        JsonObject o = new JsonObject();
        o.addProperty("error_code", 200);
        o.addProperty("uid", uid);
        return Resp.json(o);
    }

    private Lzd lzd(Req r) {
        Lzd l = store.lzd.get(r.groups[1]);
        if (l == null) {
            throw new ApiError(404, "Unbekannter Code");
        }
        return l;
    }

    private Lzd lzdAccess(Req r) {
        Lzd l = lzd(r);
        String password = r.json != null ? Store.str(r.json, "password_datum", null) : r.p("password_datum");
        if (l.passwordDatum == null || !l.passwordDatum.equals(password)) {
            throw new ApiError(403, "Access denied");
        }
        return l;
    }

    private void lzdChanged(Lzd l) {
        l.updatedAt = System.currentTimeMillis();
        if (l.patientId > 0) {
            store.changed(l.patientId, "LZD");
        }
    }

    // ---- small helpers ----

    private static Resp success(String key, JsonObject value) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        o.add(key, value);
        return Resp.json(o);
    }

    private static JsonObject object(JsonObject o, String key) {
        if (o == null || !o.has(key) || !o.get(key).isJsonObject()) {
            throw new ApiError(422, "Angabe fehlt: " + key);
        }
        return o.getAsJsonObject(key);
    }

    private static String required(JsonObject o, String key) {
        String v = Store.str(o, key, "");
        if (v.isEmpty()) {
            throw new ApiError(422, "Angabe fehlt: " + key);
        }
        return v;
    }
}

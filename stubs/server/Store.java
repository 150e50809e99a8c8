// Stand-in for the practice's backend and the LZD server (not the real service): the in-memory
// state. The practice side (doctors, insurances, news, study templates, demo accounts with their
// messages, chats, therapies and LZD codes) is loaded from a plain seed file; what the app uploads
// is kept here; the staff operations stand for what the practice's staff would enter.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

final class Store {

    static final String BERLIN = "Europe/Berlin";
    static final String UTC = "UTC";

    static final class Patient {
        long id;
        String token;
        String email = "";
        String password;
        String firstName = "";
        String lastName = "";
        String mobile = "";
        String birthday = "";          // dd.MM.yyyy
        String sex = "";
        String insuranceId = "";
        String kidsRelation = "";
        String pendingEmail = "";
        String verifyCode;
        String qrString;
        boolean verified;
        boolean deleted;
        long doctorUserId;             // 0 = no doctor
        final Map<String, String> props = new LinkedHashMap<>();
        final List<Kid> kids = new ArrayList<>();
        final Map<Long, String> mobiles = new LinkedHashMap<>();      // mobile id -> push token
        final Map<String, String[]> settings = new LinkedHashMap<>(); // key -> {value, timestamp}

        String name() {
            return (firstName + " " + lastName).trim();
        }
    }

    static final class Kid {
        long id;
        String firstName = "";
        String lastName = "";
        String birthday = "";          // yyyy-MM-dd
        String sex = "";
        String insuranceId = "";
    }

    /** One notification row: a notification id sent to a patient, or to one of the patient's kids. */
    static final class Notice {
        long id;
        long patientId;
        Long kidId;
        long employee;
        long sentAt;
        String name = "";
        String content = "";
        String type = "";
        String confirmText = "";
        String appointmentStart;       // dd.MM.yyyy HH:mm, Berlin
        Long appointmentId;
        boolean confirmable;
        boolean confirmed;
        boolean read;
        boolean pushed;
        boolean deleted;
        final List<String[]> attachments = new ArrayList<>(); // {filename, url}
    }

    static final class Chat {
        long id;
        long patientId;
        long author;
        long createdAt;
        Long readAt;
        String content = "";
        String fileName = "";
        String filePath = "";
    }

    static final class Treatment {
        long id;
        long patientId;
        Long kidId;
        String name = "";
        String note = "";
        boolean cancelled;
        final List<String[]> blocks = new ArrayList<>();   // {dd.MM.yyyy, cycle id}
        final List<Dose> doses = new ArrayList<>();
    }

    static final class Dose {
        long id;
        long sentAt;
        String amount = "";
    }

    static final class Journal {
        long id;
        long patientId;
        String name = "";
        String type = "";
        String metadata = "";
        String kidId = "";
        long lastUpdated;              // unix seconds, as sent by the app
        long changedAt;                // server time, ms
    }

    static final class Item {
        long id;
        long journalId;
        String type = "";
        String comment = "";
        String beginDate = "";
        String endDate = "";
        long lastUpdated;              // unix seconds, as sent by the app
        long changedAt;                // server time, ms
        Long deletedAt;
    }

    static final class FormContent {
        long id;
        long patientId;
        long templateId;
        long kidId;
        long keyBundleId;
        boolean sent;
        JsonElement content;
    }

    static final class PublicKey {
        long id;
        String ownerType;              // "Patient" or "User"
        long ownerId;
        String key;
        boolean revoked;
    }

    static final class PrivateKey {
        long publicKeyId;
        String ciphertext;
        String salt;
    }

    static final class KeyBundle {
        long id;
        long ownerId;                  // the patient who made it
        final Map<Long, String> wrappedKeys = new LinkedHashMap<>(); // public key id -> key_enc
        long createdAt;
    }

    static final class Lzd {
        String token;
        long patientId;
        String label = "";
        String app = "";
        JsonArray rangeFrom = new JsonArray();
        JsonArray rangeTo = new JsonArray();
        String passwordDatum;
        Long registeredAt;
        Long confirmedAt;
        long createdAt;
        long updatedAt;
        JsonArray durations = new JsonArray();
        final Map<String, JsonObject> entries = new LinkedHashMap<>();
    }

    static final class Accounting {
        long id;
        String patientId;
        String token;
        int year;
        int quarter;
    }

    final JsonObject practice;
    final JsonArray insurances;
    final List<JsonObject> doctors = new ArrayList<>();
    final List<JsonObject> news = new ArrayList<>();
    final JsonArray studies;

    final Map<Long, Patient> patients = new LinkedHashMap<>();
    final List<Notice> notices = new ArrayList<>();
    final Map<Long, Chat> chats = new LinkedHashMap<>();
    final Map<Long, Treatment> treatments = new LinkedHashMap<>();
    final Map<Long, Journal> journals = new LinkedHashMap<>();
    final Map<Long, Item> items = new LinkedHashMap<>();
    final Map<Long, FormContent> formContents = new LinkedHashMap<>();
    final Map<Long, PublicKey> publicKeys = new LinkedHashMap<>();
    final Map<Long, PrivateKey> privateKeys = new LinkedHashMap<>(); // patient id -> key
    final Map<Long, KeyBundle> keyBundles = new LinkedHashMap<>();
    final Map<String, Lzd> lzd = new LinkedHashMap<>();
    final List<Accounting> accountings = new ArrayList<>();
    final Map<String, Long[]> tans = new LinkedHashMap<>();           // TAN -> {patient id, kid id}
    final List<Object[]> changes = new ArrayList<>();                 // {patient id, area, time ms}
    final List<JsonObject> outbox = new ArrayList<>();                // mails and pushes sent
    final Map<String, Req.Part> files = new LinkedHashMap<>();        // path -> file

    private final SecureRandom random = new SecureRandom();
    private long lastId = 1000;

    Store(JsonObject seed) {
        practice = seed.has("practice") ? seed.getAsJsonObject("practice") : new JsonObject();
        insurances = seed.has("insurances") ? seed.getAsJsonArray("insurances") : new JsonArray();
        studies = seed.has("studies") ? seed.getAsJsonArray("studies") : new JsonArray();
        for (JsonElement d : array(seed, "doctors")) {
            JsonObject doctor = d.getAsJsonObject();
            doctors.add(doctor);
            if (doctor.has("public_key")) {
                PublicKey key = new PublicKey();
                key.id = nextId();
                key.ownerType = "User";
                key.ownerId = num(doctor, "user_id", 0);
                key.key = str(doctor, "public_key", "");
                publicKeys.put(key.id, key);
            }
        }
        for (JsonElement n : array(seed, "news")) {
            JsonObject item = n.getAsJsonObject().deepCopy();
            item.addProperty("pub_date", Instant.parse(str(item, "pub_date", Instant.now().toString())).toEpochMilli());
            news.add(item);
        }
        for (JsonElement p : array(seed, "patients")) {
            seedPatient(p.getAsJsonObject());
        }
        for (JsonElement l : array(seed, "lzd")) {
            addLzd(l.getAsJsonObject());
        }
    }

    static Store load(Path seedFile) throws IOException {
        return new Store(JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    // ---- ids, lookups, change log, outbox ----

    long nextId() {
        return ++lastId;
    }

    String newSecret(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }

    String newCode() {
        return String.format("%06d", random.nextInt(1000000));
    }

    /** The account with this id and token; error 100 when the practice deleted it. */
    Patient account(String id, String token) {
        Patient p = null;
        try {
            p = patients.get(Long.parseLong(id.trim()));
        } catch (RuntimeException e) {
            // no such account
        }
        if (p == null || token == null || !p.token.equals(token)) {
            throw new ApiError(403, "Zugriff verweigert");
        }
        if (p.deleted) {
            throw new ApiError(100, "Dieses Konto wurde gelöscht");
        }
        return p;
    }

    Patient byEmail(String email) {
        for (Patient p : patients.values()) {
            if (!p.deleted && p.email.equalsIgnoreCase(email.trim())) {
                return p;
            }
        }
        return null;
    }

    JsonObject doctor(long userId) {
        for (JsonObject d : doctors) {
            if (num(d, "user_id", -1) == userId) {
                return d;
            }
        }
        return null;
    }

    Kid kid(Patient p, Long kidId) {
        if (kidId != null) {
            for (Kid k : p.kids) {
                if (k.id == kidId) {
                    return k;
                }
            }
        }
        return null;
    }

    PublicKey activeKey(String ownerType, long ownerId) {
        PublicKey found = null;
        for (PublicKey k : publicKeys.values()) {
            if (!k.revoked && k.ownerType.equals(ownerType) && k.ownerId == ownerId) {
                found = k;
            }
        }
        return found;
    }

    Patient newPatient() {
        Patient p = new Patient();
        p.id = nextId();
        p.token = newSecret(16);
        p.verifyCode = newCode();
        patients.put(p.id, p);
        return p;
    }

    /** The device entry of this push token, a new one for a token not seen before. */
    long addMobile(Patient p, String pushToken) {
        String token = pushToken == null ? "" : pushToken;
        for (Map.Entry<Long, String> m : p.mobiles.entrySet()) {
            if (!token.isEmpty() && token.equals(m.getValue())) {
                return m.getKey();
            }
        }
        long mobileId = nextId();
        p.mobiles.put(mobileId, token);
        return mobileId;
    }

    void changed(long patientId, String area) {
        changes.add(new Object[]{patientId, area, System.currentTimeMillis()});
    }

    void mail(String to, String subject, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("kind", "mail");
        m.addProperty("to", to);
        m.addProperty("subject", subject);
        m.addProperty("text", text);
        m.addProperty("time", System.currentTimeMillis());
        outbox.add(m);
    }

    /** A push message (FCM data map) to every device of the patient. */
    void push(Patient p, JsonObject data) {
        JsonObject m = new JsonObject();
        m.addProperty("kind", "push");
        m.addProperty("patient_id", p.id);
        JsonArray tokens = new JsonArray();
        p.mobiles.values().forEach(tokens::add);
        m.add("tokens", tokens);
        m.add("data", data);
        m.addProperty("time", System.currentTimeMillis());
        outbox.add(m);
    }

    // ---- staff operations (also used for the seed's demo accounts) ----

    Patient patient(JsonObject in) {
        Patient p = patients.get(num(in, "patient_id", -1));
        if (p == null || p.deleted) {
            throw new ApiError(404, "Patient nicht gefunden");
        }
        return p;
    }

    /** A notification (message, appointment) to the patient or to some of the patient's kids. */
    JsonObject staffMessage(JsonObject in) {
        Patient p = patient(in);
        long id = nextId();
        List<Long> kidIds = new ArrayList<>();
        for (JsonElement k : array(in, "kid_ids")) {
            if (kid(p, k.getAsLong()) == null) {
                throw new ApiError(404, "Kind nicht gefunden");
            }
            kidIds.add(k.getAsLong());
        }
        if (kidIds.isEmpty()) {
            kidIds.add(null);
        }
        Long appointmentId = in.has("appointment_start") ? nextId() : null;
        List<String[]> attachments = new ArrayList<>();
        for (JsonElement a : array(in, "attachments")) {
            JsonObject att = a.getAsJsonObject();
            String fileName = str(att, "filename", "anhang.txt");
            String path = "files/notifications/" + id + "/" + fileName;
            putFile(path, fileName, str(att, "text", ""));
            attachments.add(new String[]{fileName, path});
        }
        for (Long kidId : kidIds) {
            Notice n = new Notice();
            n.id = id;
            n.patientId = p.id;
            n.kidId = kidId;
            n.employee = num(in, "employee", p.doctorUserId);
            n.sentAt = in.has("sent_at") ? parse(str(in, "sent_at", ""), "dd.MM.yyyy HH:mm", BERLIN) : System.currentTimeMillis();
            n.name = str(in, "name", "");
            n.content = str(in, "content", "");
            n.type = str(in, "notification_type", in.has("appointment_start") ? "appointment" : "message");
            n.confirmable = bool(in, "confirmable");
            n.confirmText = str(in, "confirm_text", "");
            n.appointmentStart = in.has("appointment_start") ? str(in, "appointment_start", "") : null;
            n.appointmentId = appointmentId;
            n.attachments.addAll(attachments);
            notices.add(n);
            JsonObject data = new JsonObject();
            data.addProperty("message", n.name);
            data.addProperty("id", String.valueOf(id));
            if (kidId != null) {
                data.addProperty("kid_id", String.valueOf(kidId));
            }
            push(p, data);
        }
        changed(p.id, "Notification");
        return result("id", id);
    }

    /** A file the practice attaches (name and text), served under path. */
    private void putFile(String path, String fileName, String text) {
        String type = fileName.endsWith(".pdf") ? "application/pdf" : "text/plain; charset=utf-8";
        files.put(path, new Req.Part(fileName, type, text.getBytes(StandardCharsets.UTF_8)));
    }

    /** A chat answer from the practice (the doctor by default). */
    JsonObject staffChat(JsonObject in) {
        Patient p = patient(in);
        Chat c = new Chat();
        c.id = nextId();
        c.patientId = p.id;
        c.author = num(in, "author", p.doctorUserId);
        c.content = str(in, "content", "");
        c.createdAt = in.has("created_at") ? parse(str(in, "created_at", ""), "dd.MM.yyyy HH:mm", BERLIN) : System.currentTimeMillis();
        if (in.has("filename")) {
            // an attachment: its name and its text, served where the app downloads chat files from
            c.fileName = str(in, "filename", "");
            c.filePath = "files/chats/" + c.id + "/" + c.fileName;
            putFile(c.filePath, c.fileName, str(in, "text", ""));
        }
        chats.put(c.id, c);
        JsonObject data = new JsonObject();
        data.addProperty("message", c.content);
        data.addProperty("chat_id", String.valueOf(c.id));
        push(p, data);
        return result("id", c.id);
    }

    /** A therapy plan: blocks (start date, cycle) and the doses sent so far. */
    JsonObject staffTherapy(JsonObject in) {
        Patient p = patient(in);
        Treatment t = new Treatment();
        t.id = nextId();
        t.patientId = p.id;
        t.kidId = in.has("kid_id") ? num(in, "kid_id", 0) : null;
        if (t.kidId != null && kid(p, t.kidId) == null) {
            throw new ApiError(404, "Kind nicht gefunden");
        }
        t.name = str(in, "name", "Therapie");
        t.note = str(in, "note", "-");
        for (JsonElement b : array(in, "blocks")) {
            JsonObject block = b.getAsJsonObject();
            t.blocks.add(new String[]{str(block, "start", ""), str(block, "cycle_id", "1")});
        }
        for (JsonElement d : array(in, "doses")) {
            Dose dose = new Dose();
            dose.id = nextId();
            dose.sentAt = parse(str(d.getAsJsonObject(), "sent_at", ""), "dd.MM.yyyy HH:mm", BERLIN);
            dose.amount = str(d.getAsJsonObject(), "amount", "1");
            t.doses.add(dose);
        }
        treatments.put(t.id, t);
        JsonObject data = new JsonObject();
        data.addProperty("message", t.name);
        data.addProperty("treatment_id", String.valueOf(t.id));
        push(p, data);
        return result("id", t.id);
    }

    JsonObject staffNews(JsonObject in) {
        JsonObject item = in.deepCopy();
        String guid = str(in, "guid", "news-" + nextId());
        item.addProperty("guid", guid);
        item.addProperty("pub_date", System.currentTimeMillis());
        news.add(item);
        JsonObject r = new JsonObject();
        r.addProperty("guid", guid);
        return r;
    }

    /** A new LZD (long-term documentation) code for a patient; "qr" is the text of its QR code. */
    JsonObject addLzd(JsonObject in) {
        Lzd l = new Lzd();
        l.token = str(in, "token", UUID.randomUUID().toString());
        l.patientId = num(in, "patient_id", 0);
        l.label = str(in, "indication_label", "");
        l.app = str(in, "indication_app", "asthma");
        l.rangeFrom = in.has("range_from") ? in.getAsJsonArray("range_from") : new JsonArray();
        l.rangeTo = in.has("range_to") ? in.getAsJsonArray("range_to") : new JsonArray();
        l.createdAt = System.currentTimeMillis();
        l.updatedAt = l.createdAt;
        for (JsonElement b : array(in, "best_values")) {
            JsonObject entry = b.getAsJsonObject().deepCopy();
            entry.addProperty("type", "best_value");
            String uid = UUID.randomUUID().toString();
            entry.addProperty("uid", uid);
            l.entries.put(uid, entry);
        }
        lzd.put(l.token, l);
        JsonObject r = new JsonObject();
        r.addProperty("token", l.token);
        r.addProperty("qr", "{\"version\":\"" + str(practice, "lzd_version", "2") + "\",\"token\":\"" + l.token + "\"}");
        return r;
    }

    /** An LZD code as the practice sees it (by token): whether it is confirmed, and its entries. */
    JsonObject describeLzd(JsonObject in) {
        Lzd l = lzd.get(str(in, "token", ""));
        if (l == null) {
            throw new ApiError(404, "Unbekannter Code");
        }
        JsonObject o = new JsonObject();
        o.addProperty("confirmed", l.confirmedAt != null);
        JsonArray entries = new JsonArray();
        l.entries.values().forEach(entries::add);
        o.add("entries", entries);
        return o;
    }

    /** The practice deletes an account; later calls with it get error 100. */
    JsonObject deleteAccount(JsonObject in) {
        Patient p = patient(in);
        p.deleted = true;
        JsonObject data = new JsonObject();
        data.addProperty("action", "clean_account");
        push(p, data);
        changed(p.id, "Account");
        return result("id", p.id);
    }

    /** What the practice sees of an account (by patient_id or email), for tries and tests. */
    JsonObject describe(JsonObject in) {
        Patient p = patients.get(num(in, "patient_id", -1));
        for (Patient candidate : patients.values()) {
            if (p == null && candidate.email.equalsIgnoreCase(str(in, "email", ""))) {
                p = candidate;
            }
        }
        if (p == null) {
            throw new ApiError(404, "Patient nicht gefunden");
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("token", p.token);
        o.addProperty("email", p.email);
        o.addProperty("pending_email", p.pendingEmail);
        o.addProperty("first_name", p.firstName);
        o.addProperty("last_name", p.lastName);
        o.addProperty("verified", p.verified);
        o.addProperty("deleted", p.deleted);
        o.addProperty("doctor_user_id", p.doctorUserId);
        o.addProperty("qr_string", p.qrString);
        JsonArray kids = new JsonArray();
        for (Kid k : p.kids) {
            JsonObject kid = new JsonObject();
            kid.addProperty("id", k.id);
            kid.addProperty("first_name", k.firstName);
            kid.addProperty("birthday", k.birthday);
            kids.add(kid);
        }
        o.add("kids", kids);
        JsonArray notices = new JsonArray();
        for (Notice n : this.notices) {
            if (n.patientId == p.id) {
                JsonObject notice = new JsonObject();
                notice.addProperty("id", n.id);
                notice.addProperty("name", n.name);
                notice.addProperty("read", n.read);
                notice.addProperty("confirmed", n.confirmed);
                notice.addProperty("confirm_text", n.confirmText);
                notice.addProperty("deleted", n.deleted);
                notices.add(notice);
            }
        }
        o.add("notifications", notices);
        JsonObject mobiles = new JsonObject();
        p.mobiles.forEach((id, token) -> mobiles.addProperty(String.valueOf(id), token));
        o.add("mobiles", mobiles);
        JsonObject settings = new JsonObject();
        p.settings.forEach((key, value) -> settings.addProperty(key, value[0]));
        o.add("settings", settings);
        final Patient owner = p;
        o.addProperty("journals", journals.values().stream().filter(j -> j.patientId == owner.id).count());
        JsonArray itemComments = new JsonArray();   // as stored: the app encrypts them
        for (Item i : items.values()) {
            Journal j = journals.get(i.journalId);
            if (j != null && j.patientId == owner.id) {
                itemComments.add(i.comment);
            }
        }
        o.add("item_comments", itemComments);
        o.addProperty("chats", chats.values().stream().filter(c -> c.patientId == owner.id).count());
        o.addProperty("unread_chats", chats.values().stream().filter(c -> c.patientId == owner.id && c.author != owner.id && c.readAt == null).count());
        o.addProperty("form_contents", formContents.values().stream().filter(f -> f.patientId == owner.id).count());
        o.addProperty("public_key", activeKey("Patient", p.id) != null);
        return o;
    }

    /** The patient's form contents as the practice reads them, each with its key wrapped for the doctor's public key. */
    JsonArray staffFormContents(JsonObject in) {
        Patient p = patient(in);
        PublicKey doctorKey = activeKey("User", p.doctorUserId);
        JsonArray all = new JsonArray();
        for (FormContent c : formContents.values()) {
            if (c.patientId == p.id) {
                KeyBundle b = keyBundles.get(c.keyBundleId);
                JsonObject o = new JsonObject();
                o.addProperty("template_id", c.templateId);
                o.addProperty("sent", c.sent);
                o.add("content", c.content);
                o.addProperty("key_enc", b == null || doctorKey == null ? null : b.wrappedKeys.get(doctorKey.id));
                all.add(o);
            }
        }
        return all;
    }

    private void seedPatient(JsonObject in) {
        Patient p = newPatient();
        p.email = str(in, "email", "");
        p.password = str(in, "password", null);
        p.firstName = str(in, "first_name", "");
        p.lastName = str(in, "last_name", "");
        p.mobile = str(in, "mobile", "");
        p.birthday = str(in, "birthday", "");
        p.sex = str(in, "sex", "");
        p.insuranceId = str(in, "insurance_id", "");
        p.kidsRelation = str(in, "kids_relation", "");
        p.verified = bool(in, "verified");
        p.doctorUserId = num(in, "doctor_user_id", 0);
        for (JsonElement k : array(in, "kids")) {
            JsonObject kin = k.getAsJsonObject();
            Kid kid = new Kid();
            kid.id = nextId();
            kid.firstName = str(kin, "first_name", "");
            kid.lastName = str(kin, "last_name", "");
            kid.birthday = str(kin, "birthday", "");
            kid.sex = str(kin, "sex", "");
            kid.insuranceId = str(kin, "insurance_id", "");
            p.kids.add(kid);
        }
        for (JsonElement m : array(in, "messages")) {
            staffMessage(withPatient(m.getAsJsonObject(), p));
        }
        for (JsonElement c : array(in, "chats")) {
            JsonObject chat = withPatient(c.getAsJsonObject(), p);
            if (bool(chat, "from_patient")) {
                chat.addProperty("author", p.id);
            }
            staffChat(chat);
        }
        for (JsonElement t : array(in, "therapies")) {
            staffTherapy(withPatient(t.getAsJsonObject(), p));
        }
        for (JsonElement l : array(in, "lzd")) {
            addLzd(withPatient(l.getAsJsonObject(), p));
        }
        outbox.clear();
    }

    /** Seed entries name a kid by its position ("kid": 0) since kid ids are made at load. */
    private static JsonObject withPatient(JsonObject in, Patient p) {
        JsonObject o = in.deepCopy();
        o.addProperty("patient_id", p.id);
        if (o.has("kid")) {
            long kidId = p.kids.get(o.get("kid").getAsInt()).id;
            JsonArray ids = new JsonArray();
            ids.add(kidId);
            o.add("kid_ids", ids);
            o.addProperty("kid_id", kidId);
        }
        return o;
    }

    // ---- small helpers ----

    static JsonObject result(String key, long value) {
        JsonObject r = new JsonObject();
        r.addProperty(key, value);
        return r;
    }

    static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String str(JsonObject o, String key, String def) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : def;
    }

    static long num(JsonObject o, String key, long def) {
        try {
            return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static boolean bool(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    static String format(long millis, String pattern, String zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        return f.format(millis);
    }

    static long parse(String text, String pattern, String zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone(zone));
        try {
            return f.parse(text).getTime();
        } catch (ParseException e) {
            throw new ApiError(422, "Datum nicht lesbar: " + text);
        }
    }
}

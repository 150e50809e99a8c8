// Stand-in for the practice's backend, the LZD server and the news feed (not the real services).
// One HTTPS (TLS 1.2) server on loopback serves the practice backend at /, the LZD server under
// /lzd/ and the RSS feed at /news/feed.rss, with in-memory state seeded from seed.json, plus
// /staff/<action> calls that stand for the practice's staff. In-process: PracticeServer.start()
// and stop(); alone: main. Settings: -Dserver.port (8443), -Dserver.dir (stubs/server, holding
// keystore.p12 and seed.json), -Dserver.keystore.password (changeit).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

public final class PracticeServer {

    /** What a handler answers: status, content type and body. */
    static final class Resp {
        final int status;
        final String type;
        final byte[] body;

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Resp xml(String xml) {
            return new Resp(200, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        static Resp json(JsonElement json) {
            return json(200, json);
        }

        static Resp json(int status, JsonElement json) {
            return new Resp(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Handler {
        Resp handle(Req r);
    }

    /** How errors of a route are written: practice XML, practice JSON, LZD JSON or staff JSON. */
    enum Kind { XML, JSON, LZD, STAFF }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final String auth;
        final Kind kind;
        final Handler handler;

        Route(String method, String pattern, String auth, Kind kind, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.auth = auth;
            this.kind = kind;
            this.handler = handler;
        }
    }

    private final Store store;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<Route> routes = new ArrayList<>();

    private PracticeServer(int port, Path dir) throws IOException, GeneralSecurityException {
        store = Store.load(dir.resolve("seed.json"));
        XmlApi xml = new XmlApi(store);
        JsonApi json = new JsonApi(store);

        // practice backend, XML (auth = the Basic-auth placeholder type the app sends)
        xmlRoute("POST", "patients/login\\.xml", "patient", xml::login);
        xmlRoute("POST", "patients/create_with_account\\.xml", "patient", xml::register);
        xmlRoute("GET", "patients/show_with_account\\.xml", "patient", xml::showAccount);
        xmlRoute("GET", "patients/reset_password\\.xml", "patient", xml::resetPassword);
        xmlRoute("POST", "patients/create_account\\.xml", "patient", xml::createPassword);
        xmlRoute("PUT", "patients/update_with_account\\.xml", "patient", xml::updateAccount);
        xmlRoute("PUT", "patients/delete_patient\\.xml", "patient", xml::deletePatient);
        xmlRoute("PUT", "patients/change_doctor\\.xml", "patient", xml::changeDoctor);
        xmlRoute("PUT", "patients/update_password\\.xml", "patient", xml::updatePassword);
        xmlRoute("PUT", "patients/change_email\\.xml", "patient", xml::changeEmail);
        xmlRoute("PUT", "patients/email_verification\\.xml", "patient", xml::verifyEmail);
        xmlRoute("PUT", "patients/update_mobile\\.xml", "patient", xml::updateMobile);
        xmlRoute("PUT", "patients/delete_all_encrypted_data\\.xml", "patient", xml::deleteEncryptedData);
        xmlRoute("PUT", "patients/(\\d+)\\.xml", "patient", xml::registerMobile);
        xmlRoute("POST", "qr\\.xml", "patient", xml::securityKey);
        xmlRoute("POST", "kids\\.xml", "pat", xml::createKid);
        xmlRoute("PUT", "kids/(\\d+)\\.xml", "pat", xml::updateKid);
        xmlRoute("DELETE", "kids/(\\d+)\\.xml", "pat", xml::deleteKid);
        xmlRoute("GET", "insurances\\.xml", "doctor", xml::insurances);
        xmlRoute("GET", "doctors/index_short\\.xml", "doctor", xml::doctors);
        xmlRoute("GET", "doctors/([^/]+)\\.xml", "doctor", xml::doctorByHash);
        xmlRoute("GET", "settings\\.xml", "patient", xml::readSetting);
        xmlRoute("POST", "settings\\.xml", "patient", xml::saveSetting);
        xmlRoute("PUT", "settings/delete_setting\\.xml", "patient", xml::deleteSetting);
        xmlRoute("GET", "updated_infos/index\\.xml", "update", xml::updatedInfos);
        xmlRoute("GET", "notifications/index_patient\\.xml", "notification", xml::notifications);
        xmlRoute("GET", "notifications_patients/set_property\\.xml", "notification", xml::notificationProperty);
        xmlRoute("GET", "notifications_patients/cancel_notification\\.xml", "notification", xml::deleteNotification);
        xmlRoute("GET", "chats\\.xml", "chat", xml::chats);
        xmlRoute("POST", "chats\\.xml", "chat", xml::sendChat);
        xmlRoute("PUT", "chats/(\\d+)\\.xml", "chat", xml::readChat);
        xmlRoute("GET", "treatments/index_patient\\.xml", "notification", xml::treatments);
        xmlRoute("GET", "treatments/cancel_treatment\\.xml", "notification", xml::cancelTreatment);
        xmlRoute("GET", "journals\\.xml", "logbook", xml::journals);
        xmlRoute("POST", "journals\\.xml", "logbook", xml::createJournal);
        xmlRoute("PUT", "journals/(\\d+)\\.xml", "logbook", xml::updateJournal);
        xmlRoute("DELETE", "journals/(\\d+)\\.xml", "logbook", xml::deleteJournal);
        xmlRoute("GET", "items\\.xml", "logbook", xml::items);
        xmlRoute("POST", "items\\.xml", "logbook", xml::createItem);
        xmlRoute("PUT", "items/(\\d+)\\.xml", "logbook", xml::updateItem);
        xmlRoute("DELETE", "items/(\\d+)\\.xml", "logbook", xml::deleteItem);
        xmlRoute("POST", "accountings\\.xml", "lzd", xml::accounting);
        xmlRoute("POST", "tans\\.xml", null, xml::tan);
        xmlRoute("GET", "(files/.+)", null, this::file);
        xmlRoute("GET", "news/feed\\.rss", null, this::feed);

        // practice backend, JSON (no Basic auth; patient id and token are checked)
        jsonRoute("GET", "crypto/public_keys/by_owner\\.json", json::publicKey);
        jsonRoute("GET", "crypto/private_keys\\.json", json::keyPair);
        jsonRoute("POST", "crypto/private_keys\\.json", json::uploadKeyPair);
        jsonRoute("GET", "crypto/key_bundles/latest\\.json", json::latestBundle);
        jsonRoute("GET", "crypto/key_bundles/(\\d+)\\.json", json::bundle);
        jsonRoute("POST", "crypto/key_bundles\\.json", json::createBundle);
        jsonRoute("GET", "studies/index_patient\\.json", json::studies);
        jsonRoute("POST", "form_contents\\.json", json::saveFormContent);
        jsonRoute("PUT", "form_contents/(\\d+)\\.json", json::saveFormContent);
        jsonRoute("GET", "form_templates/(\\d+)\\.json", json::formTemplate);
        jsonRoute("GET", "form_contents/by_template\\.json", json::formContentByTemplate);

        // LZD server
        String lzd = "lzd/api/v\\d+/praxis_app/([^/]+)";
        lzdRoute("POST", lzd + "/register", json::lzdRegister);
        lzdRoute("POST", lzd + "/confirm", json::lzdConfirm);
        lzdRoute("GET", lzd + "/range", json::lzdRange);
        lzdRoute("GET", lzd + "/quarter\\.json", json::lzdQuarters);
        lzdRoute("PATCH", lzd, json::lzdDurations);
        lzdRoute("GET", lzd + "/ltd_entry\\.json", json::lzdEntries);
        lzdRoute("POST", lzd + "/ltd_entry\\.json", json::lzdSaveEntry);
        lzdRoute("PATCH", lzd + "/ltd_entry\\.json", json::lzdSaveEntry);
        lzdRoute("DELETE", lzd + "/ltd_entry\\.json", json::lzdDeleteEntry);

        // the practice's staff (POST with a JSON body, or GET with query parameters)
        staffRoute("POST", "staff/([a-z_]+)", r -> Resp.json(staffCall(r.groups[1], body(r))));
        staffRoute("GET", "staff/([a-z_]+)", r -> Resp.json(staffCall(r.groups[1], body(r))));

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        SSLContext tls = tls(dir.resolve("keystore.p12"));
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = tls.getDefaultSSLParameters();
                p.setProtocols(new String[]{"TLSv1.2", "TLSv1.3"});
                params.setSSLParameters(p);
            }
        });
        server.createContext("/", this::exchange);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on loopback; its files (keystore.p12, seed.json) are in -Dserver.dir. */
    public static PracticeServer start(int port) throws IOException, GeneralSecurityException {
        return new PracticeServer(port, Paths.get(System.getProperty("server.dir", "stubs/server")));
    }

    /** Starts the server on the port of -Dserver.port (8443 by default). */
    public static PracticeServer start() throws IOException, GeneralSecurityException {
        return start(Integer.getInteger("server.port", 8443));
    }

    /**
     * A staff call in-process, as POST /staff/&lt;action&gt; does: message, chat, therapy, news, lzd, lzd_code,
     * delete_account, outbox, patient, form_contents. Takes and returns JSON text; a refused call throws
     * IllegalArgumentException with the reason.
     */
    public String staff(String action, String json) {
        synchronized (store) {
            try {
                return staffCall(action, json == null ? new JsonObject() : JsonParser.parseString(json).getAsJsonObject()).toString();
            } catch (ApiError e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        PracticeServer s = start(Integer.parseInt(System.getProperty("server.port", "8443")));
        System.out.println("practice backend stand-in on https://localhost:" + s.port() + "/ (LZD /lzd/, news /news/feed.rss)");
    }

    private static SSLContext tls(Path keystore) throws IOException, GeneralSecurityException {
        char[] password = System.getProperty("server.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        // In the app's test host Conscrypt becomes the first security provider, and the JDK's TLS
        // cannot build its EC group table with it; the table is built once, by the first engine, so
        // that one is made here, with the JDK's own providers.
        Provider conscrypt = Security.getProvider("Conscrypt");
        int position = Arrays.asList(Security.getProviders()).indexOf(conscrypt) + 1;
        if (conscrypt != null) {
            Security.removeProvider(conscrypt.getName());
        }
        try {
            ctx.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, position);
            }
        }
        return ctx;
    }

    private void xmlRoute(String method, String pattern, String auth, Handler h) {
        routes.add(new Route(method, pattern, auth, Kind.XML, h));
    }

    private void jsonRoute(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, null, Kind.JSON, h));
    }

    private void lzdRoute(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, "lzd", Kind.LZD, h));
    }

    private void staffRoute(String method, String pattern, Handler h) {
        routes.add(new Route(method, pattern, null, Kind.STAFF, h));
    }

    private void exchange(HttpExchange ex) throws IOException {
        Resp resp;
        Kind kind = Kind.XML;
        try {
            Req r = new Req(ex);
            String path = r.path.startsWith("/") ? r.path.substring(1) : r.path;
            Route route = null;
            for (Route candidate : routes) {
                Matcher m = candidate.pattern.matcher(path);
                if (candidate.method.equals(r.method) && m.matches()) {
                    route = candidate;
                    r.groups = new String[m.groupCount() + 1];
                    for (int i = 0; i <= m.groupCount(); i++) {
                        r.groups[i] = m.group(i);
                    }
                    break;
                }
            }
            kind = route != null ? route.kind : path.startsWith("lzd/") ? Kind.LZD : path.endsWith(".json") ? Kind.JSON : Kind.XML;
            if (route == null) {
                resp = withStatus(404, error(kind, 404, "Nicht gefunden: " + r.method + " " + r.path));
            } else if (route.auth != null && !(route.auth + "_user:" + route.auth + "_secret").equals(r.basicCredentials())) {
                resp = withStatus(401, error(kind, 401, "Access denied"));
            } else {
                synchronized (store) {
                    resp = route.handler.handle(r);
                }
            }
        } catch (ApiError e) {
            resp = error(kind, e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = error(kind, 500, "Interner Fehler: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", resp.type);
        ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp.body);
        }
    }

    /**
     * XML errors go out with status 200 (the app reads the error element); JSON errors of the
     * practice with a 4xx status (the study list needs 200 to count as loaded); LZD errors carry
     * display_error/technical_error as the app's LZD code reads them.
     */
    private static Resp error(Kind kind, int code, String message) {
        JsonObject o = new JsonObject();
        switch (kind) {
            case XML:
                return Resp.xml(Xml.error(code, message));
            case JSON:
                o.addProperty("success", false);
                JsonArray errors = new JsonArray();
                errors.add(message);
                o.add("technical_errors", errors);
                o.addProperty("error_code", code);
                return Resp.json(code >= 400 && code < 600 ? code : 403, o);
            case LZD:
                o.addProperty("success", false);
                o.addProperty("error_code", code);
                o.addProperty("display_error", message);
                o.addProperty("technical_error", message);
                return Resp.json(o);
            default:
                o.addProperty("error", message);
                return Resp.json(code >= 400 && code < 600 ? code : 400, o);
        }
    }

    private JsonElement staffCall(String action, JsonObject in) {
        switch (action) {
            case "message":
                return store.staffMessage(in);
            case "chat":
                return store.staffChat(in);
            case "therapy":
                return store.staffTherapy(in);
            case "news":
                return store.staffNews(in);
            case "lzd":
                return store.addLzd(in);
            case "lzd_code":
                return store.describeLzd(in);
            case "delete_account":
                return store.deleteAccount(in);
            case "patient":
                return store.describe(in);
            case "form_contents":
                return store.staffFormContents(in);
            case "outbox":
                JsonArray all = new JsonArray();
                store.outbox.forEach(all::add);
                return all;
            default:
                throw new ApiError(404, "Unbekannte Aktion: " + action);
        }
    }

    private static Resp withStatus(int status, Resp r) {
        return new Resp(status, r.type, r.body);
    }

    /** The JSON body, or the query/form parameters as a JSON object. */
    private static JsonObject body(Req r) {
        if (r.json != null) {
            return r.json;
        }
        JsonObject o = new JsonObject();
        r.params.forEach(o::addProperty);
        return o;
    }

    /** Uploaded chat files and notification attachments, without auth (as the app loads them). */
    private Resp file(Req r) {
        Req.Part f = store.files.get(r.groups[1]);
        if (f == null) {
            return new Resp(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        return new Resp(200, f.contentType, f.data);
    }

    /** The practice's news as RSS 2.0, newest first. */
    private Resp feed(Req r) {
        Xml x = new Xml().open("rss", "version", "2.0").open("channel")
                .leaf("title", Store.str(store.practice, "name", ""))
                .leaf("link", Store.str(store.practice, "homepage", ""))
                .leaf("description", Store.str(store.practice, "name", ""));
        List<JsonObject> items = new ArrayList<>(store.news);
        items.sort((a, b) -> Long.compare(Store.num(b, "pub_date", 0), Store.num(a, "pub_date", 0)));
        for (JsonObject n : items) {
            // the app needs text in title, description, content and link
            String title = Store.str(n, "title", "-");
            String description = Store.str(n, "description", title);
            x.open("item")
                    .leaf("guid", Store.str(n, "guid", ""))
                    .leaf("title", title)
                    .leaf("description", description)
                    .leaf("content", Store.str(n, "content", description))
                    .leaf("link", Store.str(n, "link", Store.str(store.practice, "homepage", "-")))
                    .leaf("author", Store.str(n, "author", ""))
                    .leaf("pubDate", Store.format(Store.num(n, "pub_date", 0), "EEE, dd MMM yyyy HH:mm:ss Z", Store.UTC));
            if (n.has("image")) {
                x.empty("img", "src", Store.str(n, "image", ""));
            }
            x.close();
        }
        byte[] body = x.toString().getBytes(StandardCharsets.UTF_8);
        return new Resp(200, "application/rss+xml; charset=utf-8", body);
    }
}

// Stand-in for the app's own back-end server: the https://<settings_url>/mobile/android/1_16/<name>.phtml
// endpoints the app calls (contract in DESIGN.md section 4), served on localhost with the JDK's HttpsServer.
// State is kept in memory, seeded from stubs/server/data.json; what the app posts shows up in later replies.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    private static final String BASE = "/mobile/android/1_16/";
    private static final String SEP = "$$*$$";
    private static final Pattern DATE_TOKEN = Pattern.compile("@(today|now)([+-]\\d+)?");

    // Keys the app reads with getString, with the value used when an entry leaves one out.
    private static final String[] TASK_FORM_KEYS = {"statusID", "0", "listOrder", "1", "visibility", "",
            "multiple", "0", "opCompletion", "0"};
    private static final String[] CUSTOM_KEYS = {"pid", "0", "rowID", "0"};
    private static final String[] ASSET_KEYS = {"assetCode", "", "assetName", "", "assetDescription", "",
            "assetQuantity", "1", "make", "", "model", "", "serialNo", "", "barcode", "", "location", "",
            "locationID", "0", "datePurchased", "", "createdBy", "", "modifiedBy", "", "categoryID", "0",
            "statusID", "0", "customerID", "0", "price", "", "tags", "", "installDate", "", "decommissionDate", "",
            "warrantyStartDate", "", "warrantyEndDate", "", "labourWarrantyStartDate", "", "labourWarrantyEndDate", "",
            "isCheckedOut", "0", "checkoutDateTime", "", "dueDate", "", "personResponsible", "", "conditionID", "0",
            "servicePeriod", "", "lastServiceDate", "", "servicePeriodType", "", "decommissionPrice", ""};
    private static final String[] FIELD_KEYS = {"customFieldType", "Asset", "defaultVal", "", "items", ""};
    private static final String[] CUSTOMER_KEYS = {"accountNo", "", "addr1", "", "addr2", "", "addr3", "",
            "addr4", "", "postcode", "", "contactName", "", "contactPhone", "", "contactEmail", ""};
    private static final String[] SITE_KEYS = {"address1", "", "address2", "", "address3", "", "address4", "",
            "postcode", "", "addrContactName1", "", "addrContactPhone1", "", "addrContactEmail1", ""};
    private static final String[] LOCATION_KEYS = {"siteID", "0", "lat", "", "lng", "", "barcode", ""};

    private final HttpsServer http;
    private final ExecutorService pool;
    private final JSONObject data;
    private boolean log;

    private StubServer(HttpsServer http, ExecutorService pool, JSONObject data) {
        this.http = http;
        this.pool = pool;
        this.data = data;
    }

    /** Starts the server on localhost; port 0 takes any free port. The seed data is read afresh. */
    public static StubServer start(int port) {
        try {
            JSONObject data = new JSONObject(readSeed());
            prepare(data);
            resolveDates(data);
            HttpsServer http = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            StubServer server = new StubServer(http, pool, data);
            http.createContext("/", server::handle);
            http.setExecutor(pool);
            http.start();
            return server;
        } catch (Exception e) {
            throw new IllegalStateException("Server stand-in failed to start: " + e, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** A copy of the whole state: the seed data plus everything received (receivedForms, images, ...). */
    public JSONObject state() {
        synchronized (data) {
            try {
                return new JSONObject(data.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        server.log = true;
        System.out.println("Server stand-in listening on https://localhost:" + server.port() + BASE);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- set-up

    private static String readSeed() throws IOException {
        File f = new File(System.getProperty("stub.data", "stubs/server/data.json"));
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static SSLContext sslContext() throws Exception {
        // The keystore tools/aar.sh makes, named by the properties through which the test JVM trusts
        // it (pom.xml argLine); run alone (README's exec:java) the defaults name the same file and password.
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "stubpass").toCharArray();
        File store = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub.jks"));
        // Detects JKS or PKCS12, whichever keytool wrote.
        KeyStore ks = KeyStore.getInstance(store, pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    /** Fills left-out keys and turns the seeded answers of previous jobs into the pages the app sends. */
    private static void prepare(JSONObject data) throws JSONException {
        for (String key : new String[]{"receivedForms", "images", "chatMessages", "noticesRead", "previousJobs"}) {
            if (data.optJSONArray(key) == null) {
                data.put(key, new JSONArray());
            }
        }
        JSONArray tasks = data.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject t = tasks.getJSONObject(i);
            for (String key : new String[]{"forms", "custom", "workers", "officeNotes", "docs"}) {
                if (t.optJSONArray(key) == null) {
                    t.put(key, new JSONArray());
                }
            }
            fillAll(t.getJSONArray("forms"), TASK_FORM_KEYS);
            fillAll(t.getJSONArray("custom"), CUSTOM_KEYS);
        }
        fillAll(data.getJSONArray("assets"), ASSET_KEYS);
        fillAll(data.getJSONArray("customFields"), FIELD_KEYS);
        fillAll(data.getJSONArray("customData"), CUSTOM_KEYS);
        fillAll(data.getJSONArray("customers"), CUSTOMER_KEYS);
        fillAll(data.getJSONArray("sites"), SITE_KEYS);
        fillAll(data.getJSONArray("locations"), LOCATION_KEYS);
        JSONArray jobs = data.getJSONArray("previousJobs");
        for (int i = 0; i < jobs.length(); i++) {
            JSONArray forms = jobs.getJSONObject(i).getJSONArray("forms");
            for (int k = 0; k < forms.length(); k++) {
                JSONObject f = forms.getJSONObject(k);
                JSONObject def = find(data.getJSONArray("forms"), "id", f.optString("olFormHdrID"));
                if (f.has("answers") && def != null) {
                    f.put("pages", pagesFor(def, f.getJSONObject("answers")));
                    f.remove("answers");
                }
            }
        }
    }

    private static void fillAll(JSONArray arr, String[] keys) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            fill(arr.getJSONObject(i), keys);
        }
    }

    private static void fill(JSONObject o, String[] keys) throws JSONException {
        for (int i = 0; i < keys.length; i += 2) {
            if (!o.has(keys[i])) {
                o.put(keys[i], keys[i + 1]);
            }
        }
    }

    /** Replaces the date tokens of the data file by dates counted from today. */
    private static Object resolveDates(Object v) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                keys.add(it.next());
            }
            for (String k : keys) {
                o.put(k, resolveDates(o.get(k)));
            }
        } else if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            for (int i = 0; i < a.length(); i++) {
                a.put(i, resolveDates(a.get(i)));
            }
        } else if (v instanceof String) {
            Matcher m = DATE_TOKEN.matcher((String) v);
            if (m.matches()) {
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DATE, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)));
                String pattern = m.group(1).equals("today") ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss";
                return new SimpleDateFormat(pattern).format(c.getTime());
            }
        }
        return v;
    }

    // ---------------------------------------------------------------- HTTP

    /** One request: query, form, JSON and multipart fields all end up in params; uploaded files in files. */
    static final class Req {
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        JSONObject json = new JSONObject();

        String param(String key) {
            String v = params.get(key);
            return v == null ? "" : v;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        try {
            String type = "text/plain; charset=utf-8";
            byte[] body = null;
            if (path.startsWith(BASE) && path.endsWith(".phtml")) {
                Req req = parse(ex);
                synchronized (data) {
                    Object reply = dispatch(path.substring(BASE.length(), path.length() - ".phtml".length()), req);
                    if (reply instanceof byte[]) {
                        type = "application/pdf";
                        body = (byte[]) reply;
                    } else if (reply != null) {
                        type = reply instanceof String ? type : "application/json; charset=utf-8";
                        body = reply.toString().getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
            if (body == null) {
                code = 404;
                body = "Not found".getBytes(StandardCharsets.UTF_8);
            }
            send(ex, code, type, body);
        } catch (Exception e) {
            code = 500;
            e.printStackTrace();
            send(ex, code, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
            if (log) {
                System.out.println(ex.getRequestMethod() + " " + path + " -> " + code);
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            form(req, query);
        }
        // Bytes kept one char each, so file parts survive the split below.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int b = type.indexOf("boundary=");
        if (b >= 0) {
            multipart(req, body, type.substring(b + 9).replace("\"", "").trim(), false);
        } else if (body.startsWith("--") && body.indexOf("\r\n") > 2) {
            // HttpReq's ts/SESSID parts, followed by the caller's own body, sent as url-encoded
            multipart(req, body, body.substring(2, body.indexOf("\r\n")), true);
        } else {
            content(req, utf8(body));
        }
        return req;
    }

    private static void multipart(Req req, String body, String boundary, boolean prefixOnly) {
        String[] chunks = body.split(Pattern.quote("--" + boundary), -1);
        for (int i = 1; i < chunks.length; i++) {
            String c = chunks[i];
            if (c.startsWith("--")) {
                break;
            }
            if (c.startsWith("\r\n")) {
                c = c.substring(2);
            }
            int h = c.indexOf("\r\n\r\n");
            if (h < 0) {
                continue;
            }
            String headers = c.substring(0, h);
            String value = c.substring(h + 4);
            String rest = "";
            if (prefixOnly) {
                int end = value.indexOf("\r\n");
                if (end >= 0) {
                    rest = value.substring(end + 2);
                    value = value.substring(0, end);
                }
            } else if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            String name = header(headers, "name");
            String filename = header(headers, "filename");
            if (filename != null) {
                req.files.put(name, value.getBytes(StandardCharsets.ISO_8859_1));
            } else if (name != null) {
                req.params.put(name, utf8(value));
            }
            if (!rest.isEmpty()) {
                content(req, utf8(rest));
            }
        }
    }

    private static String header(String headers, String attr) {
        Matcher m = Pattern.compile("(?<![A-Za-z])" + attr + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    /** A JSON object body (its plain values also become params) or url-encoded fields. */
    private static void content(Req req, String text) {
        String t = text.trim();
        if (t.startsWith("{")) {
            try {
                req.json = new JSONObject(t);
                for (Iterator<String> it = req.json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    Object v = req.json.opt(k);
                    if (!(v instanceof JSONObject) && !(v instanceof JSONArray)) {
                        req.params.put(k, req.json.optString(k));
                    }
                }
                return;
            } catch (JSONException e) {
                // not JSON after all: read it as fields
            }
        }
        form(req, t);
    }

    private static void form(Req req, String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            req.params.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- endpoints

    private Object dispatch(String name, Req r) throws Exception {
        switch (name) {
            case "online": return online(r);
            case "getForms": return getForms();
            case "getLookups": return getLookups(r.param("lookupIDs"));
            case "lookup": return lookup(r);
            case "getAssets": return assetsBlock(true);
            case "addAsset": return saveAsset(r, true);
            case "updateAsset": return saveAsset(r, false);
            case "addAssetLocation": return addLocation(r);
            case "submitJob": return submitJob(r);
            case "getFile": return getFile(r);
            case "sendTaskForms": return sendTaskForms(r);
            case "sendForm": return sendForm(r);
            case "image": return image(r);
            case "sendLogCheck": return sendLogCheck(r);
            case "getChatUsers": return chatUsers();
            case "getChatMessages": return arr("chatMessages");
            case "submitChatMessage": return chatMessage(r);
            case "searchJobs": return searchJobs(r.param("assetID"));
            case "getPreviousForm": return previousForm(r.param("id"));
            case "noticeread":
                arr("noticesRead").put(new JSONObject().put("noticeID", r.param("noticeID")).put("date", now()));
                return "1";
            default: return null;
        }
    }

    /** Tasks, assets and forms; newForms is "1" when the posted form ids are not this server's. */
    private JSONObject online(Req r) throws JSONException {
        if (!r.param("lat").isEmpty()) {
            data.put("lastPosition", new JSONObject().put("lat", r.param("lat")).put("lng", r.param("lng")).put("date", now()));
        }
        Set<String> posted = new TreeSet<>(split(r.param("forms")));
        Set<String> own = new TreeSet<>();
        JSONArray forms = arr("forms");
        for (int i = 0; i < forms.length(); i++) {
            own.add(forms.getJSONObject(i).getString("id"));
        }
        return new JSONObject().put("jobs", arr("tasks")).put("newForms", posted.equals(own) ? "0" : "1")
                .put("forms", formsText()).put("assets", assetsBlock(false));
    }

    private JSONObject getForms() throws JSONException {
        List<String> lookups = new ArrayList<>();
        for (int i = 0; i < arr("lookups").length(); i++) {
            lookups.add(arr("lookups").getJSONObject(i).getString("id"));
        }
        return new JSONObject().put("projects", data.getJSONObject("projects")).put("forms", formsText())
                .put("inlineImgs", arr("inlineImgs")).put("lookups", String.join(",", lookups));
    }

    /** All forms in the line format of Forms.parseForms (DESIGN section 5). */
    private String formsText() throws JSONException {
        JSONArray forms = arr("forms");
        JSONObject projects = data.getJSONObject("projects");
        StringBuilder b = new StringBuilder().append(forms.length()).append('\n');
        for (int i = 0; i < forms.length(); i++) {
            JSONObject f = forms.getJSONObject(i);
            List<String[]> inProjects = new ArrayList<>();
            for (Iterator<String> it = projects.keys(); it.hasNext(); ) {
                String pid = it.next();
                JSONObject p = projects.getJSONObject(pid);
                JSONArray ids = p.getJSONArray("forms");
                for (int k = 0; k < ids.length(); k++) {
                    if (ids.optString(k).equals(f.getString("id"))) {
                        inProjects.add(new String[]{pid, p.getString("name")});
                    }
                }
            }
            String[] first = inProjects.isEmpty() ? new String[]{"0", ""} : inProjects.get(0);
            line(b, f.getString("id"), f.getString("title"), first[0], first[1]);
            JSONArray segs = f.getJSONArray("segments");
            b.append(segs.length()).append('\n');
            for (int s = 0; s < segs.length(); s++) {
                JSONObject seg = segs.getJSONObject(s);
                line(b, seg.getString("id"), seg.getString("title"));
                JSONArray pages = seg.getJSONArray("pages");
                b.append(pages.length()).append('\n');
                for (int p = 0; p < pages.length(); p++) {
                    JSONObject pg = pages.getJSONObject(p);
                    line(b, pg.getString("id"), pg.getString("title"), pg.optString("multi", "0"),
                            pg.optString("calc"), pg.optString("order"));
                    JSONArray qs = pg.getJSONArray("questions");
                    b.append(qs.length()).append('\n');
                    for (int k = 0; k < qs.length(); k++) {
                        JSONObject q = qs.getJSONObject(k);
                        line(b, q.getString("id"), q.getString("title"), q.getString("control"),
                                q.optString("required", "0"), q.optString("default"), q.optString("validationType"),
                                q.optString("validation"), String.join("$$**$$", strings(q.optJSONArray("choices"))),
                                q.optString("visibility"), q.optString("calc"), q.optString("lookupID"), q.optString("lookupVisCols"),
                                q.optString("preview", "1"));
                    }
                }
            }
            b.append(inProjects.size()).append('\n');
            for (String[] p : inProjects) {
                line(b, p[0], p[1]);
            }
        }
        return b.toString();
    }

    private static void line(StringBuilder b, String... fields) {
        b.append(String.join(SEP, fields)).append('\n');
    }

    /** Lookup settings line, column count, then (offline lookups only) the rows. */
    private JSONObject getLookups(String ids) throws JSONException {
        List<String> wanted = split(ids);
        JSONObject out = new JSONObject();
        JSONArray lookups = arr("lookups");
        for (int i = 0; i < lookups.length(); i++) {
            JSONObject l = lookups.getJSONObject(i);
            if (!wanted.contains(l.getString("id"))) {
                continue;
            }
            String sep = l.optString("sep", ",");
            String quote = l.optString("quote", "\"");
            StringBuilder b = new StringBuilder();
            line(b, l.getString("id"), sep, quote, l.optString("live", "0"));
            b.append(l.getJSONArray("columns").length()).append('\n');
            if (!l.optString("live").equals("1")) {
                JSONArray rows = l.getJSONArray("rows");
                for (int k = 0; k < rows.length(); k++) {
                    b.append(csv(rows.getJSONArray(k), sep, quote)).append('\n');
                }
            }
            out.put(l.getString("id"), b.toString());
        }
        return new JSONObject().put("lookups", out);
    }

    /** Rows whose columns contain every posted search text (ignoring case); "0" when none match. */
    private String lookup(Req r) throws JSONException {
        JSONObject l = find(arr("lookups"), "id", r.param("lookupID"));
        if (l == null) {
            return "0";
        }
        int terms = toInt(r.param("numSrchItems"), 0);
        JSONArray rows = l.getJSONArray("rows");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            boolean match = true;
            for (int t = 0; t < terms && match; t++) {
                String text = r.param("srchTxt_" + t).toLowerCase();
                int col = toInt(r.param("columnIdx_" + t), -1);
                if (!text.isEmpty()) {
                    match = col >= 0 && col < row.length() && row.getString(col).toLowerCase().contains(text);
                }
            }
            if (match) {
                b.append(csv(row, ",", "\"")).append('\n');
            }
        }
        return b.length() == 0 ? "0" : l.getJSONArray("columns").length() + "\n" + b;
    }

    private static String csv(JSONArray row, String sep, String quote) throws JSONException {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < row.length(); i++) {
            items.add(quote + row.getString(i).replace(quote, quote + quote) + quote);
        }
        return String.join(sep, items);
    }

    private JSONObject assetsBlock(boolean fieldNames) throws JSONException {
        JSONObject o = new JSONObject();
        for (String key : new String[]{"assets", "customFields", "customData", "customers", "sites", "locations"}) {
            o.put(key, arr(key));
        }
        o.put("assetTypes", data.getJSONObject("assetTypes"));
        if (fieldNames) {
            o.put("fieldNames", data.getJSONObject("fieldNames"));
        }
        return o;
    }

    /** addAsset/updateAsset: {tmpID, data:{column: value, custom_<fieldID>_<typeID>: value}}. */
    private JSONObject saveAsset(Req r, boolean add) throws JSONException {
        JSONObject d = object(r, "data");
        String tmpID = r.param("tmpID");
        JSONArray assets = arr("assets");
        JSONObject a = find(assets, "tmpID", tmpID);
        if (a == null && !add) {
            a = find(assets, "id", d.optString("id"));
        }
        if (a == null) {
            a = new JSONObject().put("id", nextId(assets, "id")).put("tmpID", tmpID);
            assets.put(a);
        }
        for (Iterator<String> it = d.keys(); it.hasNext(); ) {
            String k = it.next();
            String v = d.isNull(k) ? "" : d.optString(k);
            if (k.startsWith("custom_")) {
                setCustomData(a.getString("tmpID"), k.split("_")[1], v);
            } else if (!k.equals("id") && !k.equals("tmpID")) {
                a.put(k, v);
            }
        }
        fill(a, ASSET_KEYS);
        return new JSONObject().put("status", "1").put("value", a.optString("id")).put("tmpID", a.getString("tmpID"));
    }

    private void setCustomData(String entryID, String fieldID, String value) throws JSONException {
        JSONObject field = find(arr("customFields"), "dbID", fieldID);
        if (field == null) {
            return;
        }
        JSONArray all = arr("customData");
        for (int i = 0; i < all.length(); i++) {
            JSONObject c = all.getJSONObject(i);
            if (c.optString("entryID").equals(entryID) && c.optString("tag").equals(field.getString("tag"))) {
                c.put("value", value);
                return;
            }
        }
        all.put(new JSONObject().put("dbID", nextId(all, "dbID")).put("entryID", entryID)
                .put("tag", field.getString("tag")).put("value", value).put("pid", "0").put("rowID", "0"));
    }

    private JSONObject addLocation(Req r) throws JSONException {
        JSONObject d = object(r, "data");
        JSONArray locations = arr("locations");
        JSONObject l = find(locations, "uuid", d.optString("tmpID"));
        if (l == null) {
            l = new JSONObject().put("id", String.valueOf(nextId(locations, "id"))).put("uuid", d.optString("tmpID"));
            locations.put(l);
        }
        for (String k : new String[]{"siteID", "name", "lat", "lng", "barcode"}) {
            l.put(k, d.optString(k));
        }
        return new JSONObject().put("status", "1").put("value", l.getString("id"));
    }

    /** submitJob: apptID, jobID (the apptDateID, which finds the task) and status; replies with every task. */
    private JSONObject submitJob(Req r) throws JSONException {
        JSONObject t = find(arr("tasks"), "apptDateID", r.param("jobID"));
        if (t != null && !r.param("status").isEmpty()) {
            t.put("stat", r.param("status"));
        }
        return new JSONObject().put("jobs", arr("tasks"));
    }

    /** getFile: jobID (the task's apptID) and documentNo; replies with the document (a PDF of its lines) in Base64. */
    private String getFile(Req r) throws JSONException {
        JSONObject task = find(arr("tasks"), "apptID", r.param("jobID"));
        JSONObject doc = task == null ? null : find(task.getJSONArray("docs"), "documentNo", r.param("documentNo"));
        if (doc == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(pdf(strings(doc.optJSONArray("lines"))));
    }

    /** sendTaskForms: {forms:[...], jobStatus, apptDateID}; acknowledges "N" then the stored form ids. */
    private String sendTaskForms(Req r) throws JSONException {
        JSONObject body = r.json;
        JSONArray forms = body.optJSONArray("forms");
        String apptDateID = body.optString("apptDateID");
        JSONObject task = find(arr("tasks"), "apptDateID", apptDateID);
        if (task != null && !body.optString("jobStatus").isEmpty()) {
            task.put("stat", body.optString("jobStatus"));
        }
        StringBuilder ack = new StringBuilder();
        int n = 0;
        for (int i = 0; forms != null && i < forms.length(); i++) {
            JSONObject f = forms.optJSONObject(i);
            if (f != null && !f.optString("formID").isEmpty()) {
                storeForm(f.optString("formID"), f.optString("defID"), f.optString("formName"), f.optJSONArray("pages"), apptDateID);
                ack.append(f.optString("formID")).append('\n');
                n++;
            }
        }
        if (task != null && n > 0 && !task.optString("assetID").isEmpty()) {
            addPreviousJob(task, forms);
        }
        return n + "\n" + ack;
    }

    /** A task's submitted forms become a previous job of the task's asset (searchJobs). */
    private void addPreviousJob(JSONObject task, JSONArray forms) throws JSONException {
        JSONArray jobs = arr("previousJobs");
        JSONObject job = find(jobs, "dateID", task.getString("apptDateID"));
        if (job == null) {
            job = new JSONObject().put("assetID", task.getString("assetID")).put("dateID", task.getString("apptDateID"))
                    .put("id", task.getString("apptID")).put("jobID", task.getString("jobID"))
                    .put("contact_name", task.getString("cname")).put("contact_phone", task.getString("cphone"))
                    .put("customerName", task.getString("custname")).put("dwelling", task.getString("addr"))
                    .put("notes", task.getString("notes")).put("fromDate", task.getString("jobDate"))
                    .put("operative", userName(data.optString("currentUser"))).put("forms", new JSONArray());
            jobs.put(job);
        }
        for (int i = 0; i < forms.length(); i++) {
            JSONObject f = forms.optJSONObject(i);
            if (f != null && find(job.getJSONArray("forms"), "id", f.optString("formID")) == null) {
                job.getJSONArray("forms").put(new JSONObject().put("id", f.optString("formID"))
                        .put("user", job.getString("operative")).put("retrievedDate", now())
                        .put("olFormHdrID", f.optString("defID")).put("formName", f.optString("formName"))
                        .put("pages", f.optJSONArray("pages") == null ? new JSONArray() : f.optJSONArray("pages")));
            }
        }
    }

    /** sendForm (title "Survey"): formID, formName and data (the form's JSON). */
    private JSONObject sendForm(Req r) throws JSONException {
        JSONObject d = object(r, "data");
        String formID = r.param("formID");
        storeForm(formID, d.optString("defID"), r.param("formName"), d.optJSONArray("pages"), "");
        return new JSONObject().put("success", "true").put("formID", formID);
    }

    private void storeForm(String formID, String defID, String name, JSONArray pages, String apptDateID) throws JSONException {
        JSONArray all = arr("receivedForms");
        JSONObject f = find(all, "formID", formID);
        if (f == null) {
            f = new JSONObject().put("formID", formID);
            all.put(f);
        }
        f.put("defID", defID).put("formName", name).put("apptDateID", apptDateID).put("received", now())
                .put("pages", pages == null ? new JSONArray() : pages);
    }

    /** image: multipart fields plus the file "uploadedfile"; acknowledged by internalFormID and imgID. */
    private String image(Req r) throws JSONException {
        byte[] file = r.files.get("uploadedfile");
        if (file == null) {
            return "no_file";
        }
        JSONArray images = arr("images");
        for (int i = images.length() - 1; i >= 0; i--) {
            JSONObject img = images.getJSONObject(i);
            if (img.optString("internalFormID").equals(r.param("internalFormID")) && img.optString("imgID").equals(r.param("imgID"))) {
                images.remove(i);
            }
        }
        JSONObject img = new JSONObject();
        for (String k : new String[]{"internalFormID", "imgID", "quID", "caption", "tags", "lat", "lng", "tmpID"}) {
            img.put(k, r.param(k));
        }
        images.put(img.put("size", file.length).put("received", now()));
        return "full_upload_success\n" + r.param("internalFormID") + "\n" + r.param("imgID");
    }

    /** sendLogCheck: the received forms among the posted ids (forms="id;id;"). */
    private String sendLogCheck(Req r) throws JSONException {
        List<String> ids = split(r.param("forms"));
        JSONArray all = arr("receivedForms");
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i);
            if (ids.contains(f.getString("formID"))) {
                b.append(f.getString("formID")).append('#').append(f.getString("received")).append('\n');
                n++;
            }
        }
        return n + "\n" + b;
    }

    private JSONArray chatUsers() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray users = arr("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (!u.getString("id").equals(data.optString("currentUser"))) {
                out.put(new JSONObject().put("id", u.getString("id")).put("name", u.getString("name")));
            }
        }
        return out;
    }

    /** submitChatMessage: Message.toJSON(); kept once per uuid, the sender named from the users. */
    private String chatMessage(Req r) throws JSONException {
        JSONObject m = r.json;
        JSONArray all = arr("chatMessages");
        if (find(all, "uuid", m.optString("uuid")) == null) {
            JSONObject msg = new JSONObject();
            for (String k : new String[]{"id", "datestamp", "fromName", "fromID", "toName", "toID", "message", "uuid"}) {
                msg.put(k, m.optString(k));
            }
            String sender = userName(msg.getString("fromID"));
            if (!sender.isEmpty()) {
                msg.put("fromName", sender);
            }
            all.put(msg);
        }
        return "1";
    }

    private JSONObject searchJobs(String assetID) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray jobs = arr("previousJobs");
        for (int i = 0; i < jobs.length(); i++) {
            if (jobs.getJSONObject(i).optString("assetID").equals(assetID)) {
                JSONObject job = new JSONObject(jobs.getJSONObject(i).toString());
                job.remove("assetID");
                JSONArray forms = job.getJSONArray("forms");
                for (int k = 0; k < forms.length(); k++) {
                    forms.getJSONObject(k).remove("pages");
                }
                out.put(job);
            }
        }
        return new JSONObject().put("lastSync", now()).put("jobs", out);
    }

    /** getPreviousForm: a PDF of the stored answers of a completed form of a previous job (searchJobs lists their ids). */
    private byte[] previousForm(String id) throws JSONException {
        JSONObject form = null;
        JSONObject job = null;
        JSONArray jobs = arr("previousJobs");
        for (int i = 0; i < jobs.length() && form == null; i++) {
            job = jobs.getJSONObject(i);
            form = find(job.getJSONArray("forms"), "id", id);
        }
        if (form == null) {
            return null;
        }
        List<String> lines = new ArrayList<>();
        lines.add(form.optString("formName"));
        lines.add("Job " + job.optString("jobID") + ", " + job.optString("dwelling") + ", " + job.optString("fromDate"));
        lines.add("Completed by " + form.optString("user") + " on " + form.optString("retrievedDate"));
        JSONArray pages = form.optJSONArray("pages");
        for (int p = 0; pages != null && p < pages.length(); p++) {
            JSONObject page = pages.getJSONObject(p);
            Map<String, JSONObject> qs = new LinkedHashMap<>();
            JSONArray qa = page.optJSONArray("questions");
            for (int k = 0; qa != null && k < qa.length(); k++) {
                qs.put(qa.getJSONObject(k).optString("id"), qa.getJSONObject(k));
            }
            lines.add("");
            lines.add(page.optString("title"));
            JSONArray answers = page.optJSONArray("answers");
            for (int a = 0; answers != null && a < answers.length(); a++) {
                JSONArray row = answers.optJSONArray(a);
                if (row != null) {
                    lines.add("  Entry " + (a + 1));
                    for (int c = 0; c < row.length(); c++) {
                        if (row.optJSONObject(c) != null) {
                            lines.add("    " + answerLine(qs, row.optJSONObject(c)));
                        }
                    }
                } else if (answers.optJSONObject(a) != null) {
                    lines.add("  " + answerLine(qs, answers.optJSONObject(a)));
                }
            }
        }
        return pdf(lines);
    }

    private static String answerLine(Map<String, JSONObject> qs, JSONObject ans) {
        JSONObject q = qs.get(ans.optString("id"));
        String type = q == null ? "" : q.optString("type");
        String raw = ans.optString("raw");
        if (!raw.isEmpty() && type.equals("sig")) {
            raw = "[signature]";
        } else if (!raw.isEmpty() && type.equals("img")) {
            raw = "[photo]";
        }
        return (q == null ? ans.optString("id") : q.optString("title")) + ": " + raw;
    }

    /** FormPage.toJSON pages (the keys previousForm reads) for a form definition and answers by question id or page id (rows). */
    private static JSONArray pagesFor(JSONObject def, JSONObject answers) throws JSONException {
        JSONArray pages = new JSONArray();
        JSONArray segs = def.getJSONArray("segments");
        for (int s = 0; s < segs.length(); s++) {
            JSONArray pgs = segs.getJSONObject(s).getJSONArray("pages");
            for (int p = 0; p < pgs.length(); p++) {
                JSONObject pg = pgs.getJSONObject(p);
                boolean multi = pg.optString("multi").equals("1");
                JSONArray qs = pg.getJSONArray("questions");
                JSONArray questions = new JSONArray();
                for (int k = 0; k < qs.length(); k++) {
                    JSONObject q = qs.getJSONObject(k);
                    questions.put(new JSONObject().put("id", q.getString("id")).put("title", q.getString("title"))
                            .put("type", q.getString("control")));
                }
                JSONArray out = new JSONArray();
                JSONArray rows = multi ? answers.optJSONArray(pg.getString("id")) : null;
                for (int a = 0; rows != null && a < rows.length(); a++) {
                    out.put(answerRow(qs, rows.getJSONObject(a)));
                }
                if (!multi) {
                    out = answerRow(qs, answers);
                }
                pages.put(new JSONObject().put("id", pg.getString("id")).put("title", pg.getString("title"))
                        .put("questions", questions).put("answers", out));
            }
        }
        return pages;
    }

    private static JSONArray answerRow(JSONArray qs, JSONObject answers) throws JSONException {
        JSONArray row = new JSONArray();
        for (int k = 0; k < qs.length(); k++) {
            String id = qs.getJSONObject(k).getString("id");
            row.put(new JSONObject().put("id", id).put("raw", answers.optString(id)));
        }
        return row;
    }

    // ---------------------------------------------------------------- PDF

    /** A plain A4 PDF (Helvetica 11pt, 52 lines a page) of the given text lines. */
    static byte[] pdf(List<String> text) {
        List<String> lines = new ArrayList<>();
        for (String t : text) {
            String s = t.replaceAll("[^\\x20-\\x7e]", "?");
            while (s.length() > 90) {
                int cut = s.lastIndexOf(' ', 90);
                cut = cut < 20 ? 90 : cut;
                lines.add(s.substring(0, cut));
                s = "    " + s.substring(cut).trim();
            }
            lines.add(s);
        }
        int perPage = 52;
        int pages = Math.max(1, (lines.size() + perPage - 1) / perPage);
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        pdfObject(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        pdfObject(out, offsets, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        pdfObject(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages; i++) {
            StringBuilder s = new StringBuilder("BT /F1 11 Tf 14 TL 50 800 Td\n");
            for (String l : lines.subList(i * perPage, Math.min(lines.size(), (i + 1) * perPage))) {
                s.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            }
            s.append("ET");
            pdfObject(out, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            pdfObject(out, offsets, "<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) {
            out.append(String.format("%010d 00000 n \n", off));
        }
        out.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static void pdfObject(StringBuilder out, List<Integer> offsets, String body) {
        offsets.add(out.length());
        out.append(offsets.size()).append(" 0 obj\n").append(body).append("\nendobj\n");
    }

    // ---------------------------------------------------------------- helpers

    private JSONArray arr(String key) throws JSONException {
        return data.getJSONArray(key);
    }

    private static JSONObject find(JSONArray arr, String key, String value) throws JSONException {
        for (int i = 0; value != null && !value.isEmpty() && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null && o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static int nextId(JSONArray arr, String key) {
        int max = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            max = Math.max(max, o == null ? 0 : toInt(o.optString(key), 0));
        }
        return max + 1;
    }

    /** A nested object posted either as JSON or as a field holding JSON text. */
    private static JSONObject object(Req r, String key) {
        JSONObject o = r.json.optJSONObject(key);
        if (o == null) {
            try {
                o = new JSONObject(r.param(key));
            } catch (JSONException e) {
                o = new JSONObject();
            }
        }
        return o;
    }

    private String userName(String id) throws JSONException {
        JSONObject u = find(arr("users"), "id", id);
        return u == null ? "" : u.getString("name");
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        for (String p : s.split("[;,\\s]+")) {
            if (!p.isEmpty()) {
                out.add(p);
            }
        }
        return out;
    }

    private static List<String> strings(JSONArray a) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.getString(i));
        }
        return out;
    }

    private static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}

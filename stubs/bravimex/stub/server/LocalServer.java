/*
 * Stand-in for the servers the app talks to and that can't be had here: the distribution and
 * fulfillment server, the entitlement server with its direct sign-in service, the config service,
 * the client-event logging service and an analytics collector. One small HTTP server on this
 * machine (127.0.0.1 only) that serves a data folder (stubs/data): it lists the folios it holds,
 * zips and md5-hashes their part folders, serves previews, checks sign-ins against users.txt,
 * issues tickets, grants entitlements from entitlements.txt and from the receipts it records, and
 * records client events, analytics calls, device registrations and completed downloads.
 * Tickets live in memory: a restarted server answers an old ticket with INVALID_TICKET.
 *
 * Run: java bravimex.stub.server.LocalServer [port, default 8089] [data dir, default stubs/data]
 * Tests: LocalServer.start(port, dataDir) ... LocalServer.stop(); LocalServer.recorded(kind).
 */
package bravimex.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class LocalServer implements HttpHandler {

    private static LocalServer _running;

    private final HttpServer _server;
    private final ExecutorService _threads = Executors.newCachedThreadPool();
    private final File _data;
    private final String _base;
    /** ticket -> holder: "user:<email>" or "device:<uuid>" */
    private final Map<String, String> _tickets = new ConcurrentHashMap<String, String>();
    /** direct-entitlement auth token -> email */
    private final Map<String, String> _authTokens = new ConcurrentHashMap<String, String>();
    /** download-complete nonce -> folio id */
    private final Map<String, String> _nonces = new ConcurrentHashMap<String, String>();
    /** {holder, productId, "receipt" | "subscription"} granted by registered receipts */
    private final List<String[]> _granted = new CopyOnWriteArrayList<String[]>();
    private final Map<String, List<String>> _records = new ConcurrentHashMap<String, List<String>>();
    /** part folder + its newest modification time -> zip bytes */
    private final Map<String, byte[]> _zips = new ConcurrentHashMap<String, byte[]>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        System.out.println("Local server on " + start(port, data) + " serving " + data.getAbsolutePath());
    }

    /** Starts the server on 127.0.0.1:port (stopping a running one) and returns its base URL. */
    public static synchronized String start(int port, File dataDir) throws IOException {
        stop();
        _running = new LocalServer(port, dataDir);
        return _running._base;
    }

    public static synchronized void stop() {
        if (_running != null) {
            _running._server.stop(0);
            _running._threads.shutdownNow();
            _running = null;
        }
    }

    /** What the running server recorded under kind: receipt, subscriptionReceipt, device,
     * downloadComplete, clientEvent, analytics, folioList (the status of each library list). */
    public static synchronized List<String> recorded(String kind) {
        List<String> list = _running == null ? null : _running._records.get(kind);
        return list == null ? Collections.<String>emptyList() : new ArrayList<String>(list);
    }

    private LocalServer(int port, File dataDir) throws IOException {
        _data = dataDir;
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _base = "http://127.0.0.1:" + _server.getAddress().getPort();
        _server.createContext("/", this);
        _server.setExecutor(_threads);
        _server.start();
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                q.putAll(params(new String(body, StandardCharsets.UTF_8)));
            }
            List<String> seg = new ArrayList<String>(Arrays.asList(path.substring(1).split("/")));
            if (seg.contains("..")) {
                error(ex, 404, "NOT_FOUND");
            } else if (path.endsWith("/logClientEvent")) {
                record("clientEvent", ex.getRequestURI().getRawQuery() == null ? "" : URLDecoder.decode(ex.getRequestURI().getRawQuery(), "UTF-8"));
                xml(ex, 200, "<result httpResponseCode=\"200\"/>");
            } else if (seg.get(0).equals("analytics")) {
                record("analytics", new String(body, StandardCharsets.UTF_8));
                xml(ex, 200, "<result httpResponseCode=\"200\"/>");
            } else if (seg.get(0).equals("fulfillment") && seg.size() > 1) {
                fulfillment(ex, seg.subList(1, seg.size()), q);
            } else if (seg.get(0).equals("entitlement") && seg.size() == 2) {
                entitlement(ex, seg.get(1), q, body);
            } else if (seg.get(0).equals("config") && seg.size() > 1 && seg.get(1).equals("1")) {
                config(ex, seg.size() == 4 && seg.get(2).equals("accounts") ? seg.get(3) : seg.size() == 2 ? "default" : null, q);
            } else {
                error(ex, 404, "NOT_FOUND");
            }
        } catch (Exception e) {
            e.printStackTrace();
            error(ex, 500, "INTERNAL_SERVER_ERROR");
        } finally {
            ex.close();
        }
    }

    /* ********** Distribution and fulfillment ********** */

    private void fulfillment(HttpExchange ex, List<String> seg, Map<String, String> q) throws Exception {
        String op = seg.get(0);
        String holder = q.get("ticket") == null ? null : _tickets.get(q.get("ticket"));
        if (op.equals("folios") && seg.size() == 1) {
            if (q.get("ticket") != null && holder == null) {
                error(ex, 401, "INVALID_TICKET");
                return;
            }
            List<File> folios = new ArrayList<File>();
            File[] dirs = new File(_data, "folios").listFiles();
            Arrays.sort(dirs);
            List<String> renditions = new ArrayList<String>();
            for (String r : (q.get("renditions") == null ? "" : q.get("renditions")).split(",")) {
                if (!r.trim().isEmpty()) renditions.add(dimension(r));
            }
            for (File dir : dirs) {
                Properties p = descriptor(dir);
                if (p == null) continue;
                if (q.get("productId") != null ? q.get("productId").equals(p.getProperty("productId"))
                        : renditions.isEmpty() || renditions.contains(dimension(p.getProperty("targetDimensions", "")))) {
                    folios.add(dir);
                }
            }
            long modified = newest(new File(_data, "folios")) / 1000 * 1000;
            String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (q.get("productId") == null && since != null && !since.isEmpty()) {
                try {
                    if (ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
                        record("folioList", "304");
                        ex.sendResponseHeaders(304, -1);
                        return;
                    }
                } catch (RuntimeException badDate) {
                    // answered in full below
                }
            }
            if (q.get("productId") == null) record("folioList", "200");
            StringBuilder sb = new StringBuilder("<folios>");
            for (File dir : folios) sb.append(folioXml(dir, false));
            ex.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
            xml(ex, 200, sb.append("</folios>").toString());
        } else if (op.equals("downloadAllowed")) {
            String quota = account().getProperty("downloadQuota");
            int left = quota == null ? Integer.MAX_VALUE : Integer.parseInt(quota.trim()) - records("downloadComplete").size();
            xml(ex, 200, "<result httpResponseCode=\"200\" allowed=\"" + (left > 0) + "\"/>");
        } else if (op.equals("signIn")) {
            String email = q.get("emailAddress");
            if (checkUser(email, q.get("password"))) {
                xml(ex, 200, "<result httpResponseCode=\"200\"><ticket>" + issue("user:" + email) + "</ticket></result>");
            } else {
                error(ex, 401, "INVALID_CREDENTIALS");
            }
        } else if (op.equals("signOut")) {
            if (q.get("ticket") != null) _tickets.remove(q.get("ticket"));
            xml(ex, 200, "<result httpResponseCode=\"200\"/>");
        } else if (op.equals("folios") && seg.size() >= 3 && descriptor(new File(_data, "folios/" + seg.get(1))) != null) {
            folio(ex, new File(_data, "folios/" + seg.get(1)), seg.subList(2, seg.size()), q, holder);
        } else {
            error(ex, 404, "NOT_FOUND");
        }
    }

    private void folio(HttpExchange ex, File dir, List<String> seg, Map<String, String> q, String holder) throws Exception {
        String op = seg.get(0);
        Properties p = descriptor(dir);
        if (op.equals("manifest") || op.equals("metadata")) {
            xml(ex, 200, folioXml(dir, op.equals("manifest")));
        } else if (op.equals("verifyEntitlement")) {
            if (entitled(holder, p)) {
                String nonce = UUID.randomUUID().toString();
                _nonces.put(nonce, dir.getName());
                xml(ex, 200, "<verification nonce=\"" + nonce + "\">" + folioXml(dir, false) + "</verification>");
            } else {
                error(ex, 403, "ENTITLEMENT_ERROR");
            }
        } else if (op.equals("downloadComplete")) {
            String nonce = q.get("nonce");
            if (nonce != null && dir.getName().equals(_nonces.remove(nonce))) {
                record("downloadComplete", dir.getName() + " " + holder);
                xml(ex, 200, "<result httpResponseCode=\"200\"/>");
            } else {
                error(ex, 403, "DOWNLOAD_COMPLETE_NOT_ACCEPTED");
            }
        } else if (op.equals("preview") && seg.size() == 2) {
            for (String ext : new String[] { "png", "jpg" }) {
                File image = new File(dir, "preview_" + seg.get(1) + "." + ext);
                if (image.isFile()) {
                    send(ex, 200, ext.equals("png") ? "image/png" : "image/jpeg", Files.readAllBytes(image.toPath()));
                    return;
                }
            }
            error(ex, 404, "NOT_FOUND");
        } else if (op.equals("parts") && seg.size() == 2 && seg.get(1).endsWith(".zip")
                && articles(p).containsKey(seg.get(1).substring(0, seg.get(1).length() - 4))) {
            if (!entitled(holder, p)) {
                error(ex, 403, "UNAUTHORIZED");
                return;
            }
            byte[] zip = zip(new File(dir, "parts/" + seg.get(1).substring(0, seg.get(1).length() - 4)));
            String range = ex.getRequestHeaders().getFirst("Range");
            int from = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6, range.indexOf('-'))) : 0;
            if (from > 0 && from >= zip.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
                ex.sendResponseHeaders(416, -1);
            } else if (range != null) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (zip.length - 1) + "/" + zip.length);
                send(ex, 206, "application/zip", Arrays.copyOfRange(zip, from, zip.length));
            } else {
                send(ex, 200, "application/zip", zip);
            }
        } else {
            error(ex, 404, "NOT_FOUND");
        }
    }

    /** A folio element: the descriptor's fields (metadata), or the part list (manifest). */
    private String folioXml(File dir, boolean manifest) throws Exception {
        Properties p = descriptor(dir);
        String version = p.getProperty("serverVersion", "1");
        long size = 0;
        StringBuilder parts = new StringBuilder();
        int index = 0;
        for (Map.Entry<String, String> article : articles(p).entrySet()) {
            File partDir = new File(dir, "parts/" + article.getKey());
            byte[] zip = zip(partDir);
            size += zip.length;
            parts.append("<article id=\"").append(esc(article.getKey())).append("\" index=\"").append(index++)
                .append("\" section=\"\" serverVersion=\"").append(version).append("\" downloadSize=\"").append(zip.length)
                .append("\" uncompressedSize=\"").append(unzippedSize(partDir)).append("\" md5=\"")
                .append(String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip))))
                .append("\" downloadPriority=\"").append(esc(article.getValue())).append("\"/>");
        }
        StringBuilder sb = new StringBuilder("<folio id=\"").append(esc(dir.getName())).append('"');
        if (manifest) {
            sb.append(" serverVersion=\"").append(version).append('"');
        } else {
            for (String key : new java.util.TreeSet<String>(p.stringPropertyNames())) {
                if (!key.equals("articles")) sb.append(' ').append(key).append("=\"").append(esc(p.getProperty(key))).append('"');
            }
        }
        sb.append(" downloadSize=\"").append(size).append('"');
        if (!manifest) return sb.append("/>").toString();
        return sb.append("><sections><section name=\"\" serverVersion=\"").append(version).append("\"/></sections><articles>")
            .append(parts).append("</articles></folio>").toString();
    }

    /* ********** Entitlement and direct sign-in ********** */

    private void entitlement(HttpExchange ex, String op, Map<String, String> q, byte[] body) throws Exception {
        String holder = q.get("ticket") == null ? null : _tickets.get(q.get("ticket"));
        if (op.equals("SignInWithCredentials")) {
            // Version 1 sends the credentials in the query, version 2 as an XML body. The answer is
            // always HTTP 200; the outcome is the result element's httpResponseCode.
            String email = q.get("emailAddress");
            String password = q.get("password");
            if (ex.getRequestMethod().equals("POST") && body.length > 0) {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body));
                email = doc.getElementsByTagName("emailAddress").item(0).getTextContent();
                password = doc.getElementsByTagName("password").item(0).getTextContent();
            }
            if (checkUser(email, password)) {
                String token = UUID.randomUUID().toString();
                _authTokens.put(token, email);
                xml(ex, 200, "<result httpResponseCode=\"200\"><authToken>" + token + "</authToken></result>");
            } else {
                xml(ex, 200, "<result httpResponseCode=\"401\" errorCode=\"INVALID_CREDENTIALS\"/>");
            }
        } else if (op.equals("registerDevice") && q.get("uuid") != null) {
            record("device", q.get("uuid") + " " + q.get("appId") + " " + q.get("appVersion"));
            xml(ex, 200, "<result httpResponseCode=\"200\"><ticket>" + issue("device:" + q.get("uuid")) + "</ticket></result>");
        } else if (op.equals("signIn")) {
            String email = q.get("authToken") == null ? null : _authTokens.get(q.get("authToken"));
            if (email != null) {
                xml(ex, 200, "<result httpResponseCode=\"200\"><ticket>" + issue("user:" + email) + "</ticket></result>");
            } else {
                error(ex, 401, "INVALID_CREDENTIALS");
            }
        } else if (op.equals("signOut")) {
            if (q.get("ticket") != null) _tickets.remove(q.get("ticket"));
            xml(ex, 200, "<result httpResponseCode=\"200\"/>");
        } else if (holder == null) {
            error(ex, 401, "INVALID_TICKET");
        } else if (op.equals("entitlements")) {
            List<String> wanted = q.get("productIds") == null ? null : Arrays.asList(q.get("productIds").split(","));
            StringBuilder sb = new StringBuilder("<result httpResponseCode=\"200\">");
            for (String[] e : entitlements(holder)) {
                if (wanted != null && !wanted.contains(e[0])) continue;
                sb.append("<entitlement productId=\"").append(esc(e[0])).append("\" type=\"").append(esc(e[1]))
                    .append("\" subscriberId=\"").append(esc(e[2])).append("\" subscriberType=\"").append(esc(e[3])).append("\"/>");
            }
            xml(ex, 200, sb.append("</result>").toString());
        } else if (op.equals("receipts") || op.equals("subscriptionReceipts")) {
            boolean subscription = op.equals("subscriptionReceipts");
            String productId = q.get("productId");
            Properties folio = subscription ? null : descriptor(new File(_data, "folios/" + q.get("folioId")));
            String products = " " + account().getProperty("subscriptionProducts", "") + " ";
            if (!subscription && folio == null) {
                error(ex, 404, "NOT_FOUND");
            } else if (subscription ? !products.contains(" " + productId + " ")
                    : "true".equals(folio.getProperty("isFree")) || folio.getProperty("productId", "").isEmpty()) {
                error(ex, 400, "PUBLICATION_CONFIGURATION");
            } else if (body.length == 0 || (!subscription && !folio.getProperty("productId").equals(productId))) {
                error(ex, 400, "INVALID_PURCHASE");
            } else {
                _granted.add(new String[] { holder, productId, subscription ? "subscription" : "receipt" });
                record(subscription ? "subscriptionReceipt" : "receipt",
                    holder + " " + productId + " " + new String(body, StandardCharsets.UTF_8));
                xml(ex, 200, "<result httpResponseCode=\"200\"/>");
            }
        } else {
            error(ex, 404, "NOT_FOUND");
        }
    }

    /** {productId, type, subscriberId, subscriberType} for the holder. */
    private List<String[]> entitlements(String holder) throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        if (holder.startsWith("user:")) {
            for (String[] line : lines("entitlements.txt")) {
                if (line.length >= 3 && holder.equals("user:" + line[0])) {
                    list.add(new String[] { line[1], line[2], line.length > 3 ? line[3] : "", line.length > 4 ? line[4] : "" });
                }
            }
        }
        for (String[] grant : _granted) {
            if (!grant[0].equals(holder)) continue;
            if (grant[2].equals("receipt")) {
                list.add(new String[] { grant[1], "receipt", "", "" });
            } else {
                // A subscription entitles every paid folio the server holds.
                for (File dir : new File(_data, "folios").listFiles()) {
                    Properties p = descriptor(dir);
                    if (p != null && !"true".equals(p.getProperty("isFree")) && !p.getProperty("productId", "").isEmpty()) {
                        list.add(new String[] { p.getProperty("productId"), "subscription", "", "" });
                    }
                }
            }
        }
        return list;
    }

    private boolean entitled(String holder, Properties folio) throws IOException {
        if ("true".equals(folio.getProperty("isFree"))) return true;
        if (holder == null) return false;
        for (String[] e : entitlements(holder)) {
            if (e[0].equals(folio.getProperty("productId"))) return true;
        }
        return false;
    }

    private boolean checkUser(String email, String password) throws IOException {
        for (String[] line : lines("users.txt")) {
            if (line.length == 2 && line[0].equals(email) && line[1].equals(password)) return true;
        }
        return false;
    }

    private String issue(String holder) {
        String ticket = UUID.randomUUID().toString();
        _tickets.put(ticket, holder);
        return ticket;
    }

    /* ********** Config service ********** */

    private void config(HttpExchange ex, String account, Map<String, String> q) throws IOException {
        File file = new File(_data, "config/" + account + ".xml");
        if (account == null || !"viewer".equals(q.get("role")) || !file.isFile()) {
            error(ex, 404, "NOT_FOUND");
            return;
        }
        long modified = file.lastModified() / 1000 * 1000;
        String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
        try {
            if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
        } catch (RuntimeException badDate) {
            // answered in full below
        }
        ex.getResponseHeaders().set("Last-Modified",
            DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
        xml(ex, 200, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{server}", _base));
    }

    /* ********** Data folder ********** */

    private Properties descriptor(File dir) throws IOException {
        File file = new File(dir, "folio.properties");
        return file.isFile() ? load(file) : null;
    }

    private Properties account() throws IOException {
        File file = new File(_data, "account.properties");
        return file.isFile() ? load(file) : new Properties();
    }

    private static Properties load(File file) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        return p;
    }

    /** "cover:high story:medium" -> part id -> download priority, in reading order. */
    private static Map<String, String> articles(Properties p) {
        Map<String, String> map = new java.util.LinkedHashMap<String, String>();
        for (String item : p.getProperty("articles", "").trim().split("\\s+")) {
            if (item.isEmpty()) continue;
            int colon = item.indexOf(':');
            map.put(colon < 0 ? item : item.substring(0, colon), colon < 0 ? "medium" : item.substring(colon + 1));
        }
        return map;
    }

    /** Non-comment lines of a data file, split on white space. */
    private List<String[]> lines(String name) throws IOException {
        List<String[]> result = new ArrayList<String[]>();
        File file = new File(_data, name);
        if (!file.isFile()) return result;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) result.add(line.trim().split("\\s+"));
        }
        return result;
    }

    private byte[] zip(File partDir) throws IOException {
        String key = partDir.getPath() + "@" + newest(partDir);
        byte[] zip = _zips.get(key);
        if (zip == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream out = new ZipOutputStream(bytes);
            for (File file : files(partDir)) {
                ZipEntry entry = new ZipEntry(partDir.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/'));
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
            out.close();
            zip = bytes.toByteArray();
            _zips.put(key, zip);
        }
        return zip;
    }

    private static long unzippedSize(File dir) {
        long size = 0;
        for (File file : files(dir)) size += file.length();
        return size;
    }

    private static List<File> files(File dir) {
        List<File> result = new ArrayList<File>();
        File[] children = dir.listFiles();
        if (children == null) return result;
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) result.addAll(files(child));
            else result.add(child);
        }
        return result;
    }

    private static long newest(File file) {
        long newest = file.lastModified();
        File[] children = file.listFiles();
        if (children != null) for (File child : children) newest = Math.max(newest, newest(child));
        return newest;
    }

    /** "768x1024" and "1024x768" both become "1024x768". */
    private static String dimension(String value) {
        String[] parts = value.trim().split("x");
        if (parts.length != 2) return value.trim();
        int a = Integer.parseInt(parts[0].trim()), b = Integer.parseInt(parts[1].trim());
        return Math.max(a, b) + "x" + Math.min(a, b);
    }

    /* ********** HTTP helpers ********** */

    private List<String> records(String kind) {
        List<String> list = _records.get(kind);
        return list == null ? Collections.<String>emptyList() : list;
    }

    private void record(String kind, String what) {
        List<String> list = _records.get(kind);
        if (list == null) {
            _records.putIfAbsent(kind, new CopyOnWriteArrayList<String>());
            list = _records.get(kind);
        }
        list.add(what);
        System.out.println("[local server] " + kind + ": " + what);
    }

    private static Map<String, String> params(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (pair.isEmpty()) continue;
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void error(HttpExchange ex, int status, String code) throws IOException {
        xml(ex, status, "<result httpResponseCode=\"" + status + "\" errorCode=\"" + code + "\"/>");
    }

    private static void xml(HttpExchange ex, int status, String xml) throws IOException {
        send(ex, status, "application/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}

// Local stand-in for the publisher's e-paper backend: a small HTTP/1.1 server (plain and TLS on one port) for tests and local runs.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Serves what the app fetches from the publisher's backend, computed from a data folder:
 * <pre>
 *   EpaperBackend server = EpaperBackend.start(new File("stubs/backend/data"));
 *   server.baseUrl();   // http://127.0.0.1:PORT, the app's companiesBaseUrl
 *   server.stop();
 * </pre>
 * It listens on 127.0.0.1 only. The same port answers plain HTTP and TLS (a connection whose
 * first byte is 0x16 is a TLS handshake), because the app turns "http://" into "https://" for
 * issue downloads. The certificate is in backend-keystore.p12 beside the data folder (or the file
 * named by -Depaper.backend.keystore); clients trust it through
 * -Djavax.net.ssl.trustStore=stubs/backend/backend-truststore.p12 -Djavax.net.ssl.trustStorePassword=epaper-stub.
 * Payment endpoints grant nothing unless a test calls one of the grant methods; the issue and
 * page zips go only to a caller with the access they grant (previews to all).
 */
public final class EpaperBackend {

    /** Password of the shipped keystore and truststore (a self-signed test certificate, no secret). */
    public static final String STORE_PASSWORD = "epaper-stub";

    private static final Pattern CATALOG = Pattern.compile("/pdf/company/(\\d+)/([a-z]{2})/(pubPdfPlaces\\.json|pubPdfPlaces\\.zip|categories\\.json|pdfCategories\\.json|avCategories\\.json|advertisements\\.json)");
    private static final Pattern COMPANY_FILE = Pattern.compile("/pdf/company/(\\d+)/(products\\.json|bundles\\.json|rmicons\\.zip)");
    private static final Pattern COVER = Pattern.compile("/pdf/published/company/(\\d+)/pdfplace/(\\d+)/pages/(\\d+)/pdf-(\\d+)-page-0-cover(-big)?\\.jpg");
    private static final Pattern THUMB = Pattern.compile("/pdf/company/(\\d+)/pdfplace/(\\d+)/pages/(\\d+)/pdf-(\\d+)-page-(\\d+)-thumb-gs\\.jpg");
    private static final Pattern FILE = Pattern.compile("/pdf/(?:published/)?company/(\\d+)/pdfplace/(\\d+)/files/(\\d+)/(\\d+)((?:\\.zip)?\\.preview)?\\.zip");
    private static final Pattern PAGE = Pattern.compile("/pdf/(?:published/)?company/(\\d+)/pdfplace/(\\d+)/files/(\\d+)/(\\d+)\\.(\\d+)\\.zip");
    private static final Pattern STATIC = Pattern.compile("/(html|images)/([A-Za-z0-9_.-]+)");
    private static final Pattern AUDIO_LIST = Pattern.compile("/audio/download/list_v2/([^/]+)/(\\d+)");
    private static final Pattern AUDIO_FILE = Pattern.compile("/audio/files/(\\d+)/(\\d+)\\.wav");
    private static final Pattern TRACKER_CONFIG = Pattern.compile("/([A-Za-z0-9_.-]+)\\.config\\.json");

    private final BackendData data;
    private final ServerSocket serverSocket;
    private final SSLSocketFactory tls;
    private final ExecutorService pool;
    private final String baseUrl;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    private final Set<String> purchases = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> coupons = new ConcurrentHashMap<>();
    private final Set<String> appIds = ConcurrentHashMap.newKeySet();
    private final Map<String, String> logins = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, String> ssoSessions = new ConcurrentHashMap<>();
    private final Map<String, Boolean> pushStates = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> pushChannels = new ConcurrentHashMap<>();
    private final Map<String, Integer> inAppNews = new ConcurrentHashMap<>();
    private final List<JsonObject> trackedEvents = new CopyOnWriteArrayList<>();
    private final ArchiveSearch search;
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> confirmedPushes = new ConcurrentHashMap<>();
    private final Map<String, Set<Integer>> inAppRead = new ConcurrentHashMap<>();
    private volatile boolean trial;
    private final Map<Integer, LocalDate> trials = new ConcurrentHashMap<>();
    private final Set<Integer> couponIssues = ConcurrentHashMap.newKeySet();
    private final AtomicInteger orders = new AtomicInteger();
    private final BookmarkCloud cloud;

    private EpaperBackend(BackendData data, ServerSocket serverSocket, SSLSocketFactory tls) {
        this.data = data;
        this.serverSocket = serverSocket;
        this.tls = tls;
        this.baseUrl = "http://127.0.0.1:" + serverSocket.getLocalPort();
        this.search = new ArchiveSearch(data, baseUrl);
        this.cloud = new BookmarkCloud(data);
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "epaper-backend");
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts on a free port of 127.0.0.1. */
    public static EpaperBackend start(File dataDir) throws IOException {
        return start(dataDir, 0);
    }

    /** Starts on the given port of 127.0.0.1 (0 = a free one). */
    public static EpaperBackend start(File dataDir, int port) throws IOException {
        BackendData data = new BackendData(dataDir.getAbsoluteFile());
        String ks = System.getProperty("epaper.backend.keystore");
        File keystore = ks != null ? new File(ks) : new File(dataDir.getAbsoluteFile().getParentFile(), "backend-keystore.p12");
        SSLSocketFactory tls = serverTls(keystore);
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        EpaperBackend server = new EpaperBackend(data, socket, tls);
        Thread accept = new Thread(server::acceptLoop, "epaper-backend-accept");
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    private static SSLSocketFactory serverTls(File keystore) throws IOException {
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, STORE_PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, STORE_PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx.getSocketFactory();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("cannot load the server certificate from " + keystore, e);
        }
    }

    /** The base URL (http://127.0.0.1:PORT); the app's companiesBaseUrl. https:// on the same port works too. */
    public String baseUrl() {
        return baseUrl;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** The companies config URL as the app builds it: companiesBaseUrl + "/pdf/companies_v2.json". */
    public String companiesUrl() {
        return baseUrl + "/pdf/companies_v2.json";
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
        pool.shutdownNow();
        for (Socket s : connections) { // a stopping server drops the answers it is still sending
            try {
                s.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
        stopped.countDown();
    }

    /** paymentsBuyV2 / paymentsList / pdfPlaceCheck / confirm succeed for this product id. */
    public void grantPurchase(String productId) {
        purchases.add(productId);
    }

    /** paymentsProbeAbo (the trial) succeeds. */
    public void grantTrial() {
        trial = true;
    }

    /** couponCheck / pdfPlaces accept this code: it opens the issues of the publication (group) groupId. */
    public void grantCoupon(String code, int groupId) {
        coupons.put(code, groupId);
    }

    /**
     * getAppIdUrl / resetAppIdUrl / setResetFlagUrl accept this App-ID; its account holds these
     * subscriptions (product ids of the data), running since the first issue of their publication.
     */
    public void grantAppId(String appId, String... subscriptions) {
        appIds.add(appId);
        this.subscriptions.put(appId, new HashSet<>(Arrays.asList(subscriptions)));
    }

    /**
     * The SSO login (page and endpoint) accepts this e-mail and password; the login's account
     * holds these subscriptions, running since the first issue of their publication.
     */
    public void grantLogin(String email, String password, String... subscriptions) {
        logins.put(email, password);
        this.subscriptions.put(ssoAccount(email, "app"), new HashSet<>(Arrays.asList(subscriptions)));
    }

    /** The e-mail whose SSO session (ssoId) is open, or null when none is (never logged in, or logged out). */
    public String ssoSession(String ssoId) {
        return ssoSessions.get(ssoId);
    }

    /** The push channels the device (appid, udid) subscribed last (bulksubscribe); null before it sent any. */
    public Set<String> subscribedPushChannels(String appId, String udid) {
        return pushChannels.get(appId + "|" + udid);
    }

    /** The in-app news setting the device (udid) sent last (channels); null before it sent one. */
    public Integer inAppNews(String udid) {
        return inAppNews.get(udid);
    }

    /** The push token the app (appid) registered last (opcode=register); null before it sent one. */
    public String pushToken(String appId) {
        return pushTokens.get(appId);
    }

    /** The trackIds of the push messages the device (udid) confirmed it received (msg/pushmsg/confirm). */
    public Set<String> confirmedPushes(String udid) {
        return confirmedPushes.getOrDefault(udid, Collections.emptySet());
    }

    /** The events the tracker's collector kept, in the order received, each with its batch's udid. */
    public List<JsonObject> trackedEvents() {
        return trackedEvents;
    }

    /** The ids of the app's in-app messages that the device (udid) confirmed (msg/inappmsg/confirm). */
    public Set<Integer> inAppMessagesRead(String appId, String udid) {
        return inAppRead.getOrDefault(appId + "|" + udid, Collections.emptySet());
    }

    /** Back to the start: nothing granted. */
    public void revokeAll() {
        purchases.clear();
        coupons.clear();
        appIds.clear();
        logins.clear();
        subscriptions.clear();
        ssoSessions.clear();
        trial = false;
        trials.clear();
        couponIssues.clear();
    }

    /** Starts the server and runs until killed. Arguments: [port] [data folder]; defaults 0 and stubs/backend/data. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File dir = new File(args.length > 1 ? args[1] : "stubs/backend/data");
        EpaperBackend server = start(dir, port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.baseUrl());
        System.out.println("Local stand-in for the publisher's e-paper backend, data " + dir.getAbsolutePath()
                + "; companies config " + server.companiesUrl() + " (https on the same port). Stop with Ctrl-C.");
        System.out.flush();
        server.stopped.await();
    }

    // ---------------------------------------------------------------- connections

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket s = serverSocket.accept();
                try {
                    pool.execute(() -> handle(s));
                } catch (RejectedExecutionException e) { // stopped meanwhile: drop the connection
                    s.close();
                    return;
                }
            } catch (IOException e) {
                if (serverSocket.isClosed()) {
                    return;
                }
            }
        }
    }

    private void handle(Socket raw) {
        Socket socket = raw;
        connections.add(raw);
        try {
            raw.setSoTimeout(30000);
            InputStream rawIn = raw.getInputStream();
            int first = rawIn.read();
            if (first < 0) {
                return;
            }
            byte[] consumed = {(byte) first};
            InputStream in;
            boolean secure = first == 0x16;
            if (secure) {
                SSLSocket ssl = (SSLSocket) tls.createSocket(raw, new ByteArrayInputStream(consumed), true);
                ssl.setUseClientMode(false);
                socket = ssl;
                in = ssl.getInputStream();
            } else {
                in = new SequenceInputStream(new ByteArrayInputStream(consumed), rawIn);
            }
            in = new BufferedInputStream(in);
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            Request req = Request.read(in);
            if (req != null) {
                Response resp;
                try {
                    resp = route(req);
                } catch (Exception e) {
                    resp = Response.text(500, "text/plain", "error: " + e);
                }
                write(out, req, resp);
            }
            out.flush();
        } catch (IOException e) {
            // client went away or TLS handshake failed
        } finally {
            connections.remove(raw);
            try {
                socket.close();
            } catch (IOException ignored) {
                // nothing left to do
            }
        }
    }

    /** One parsed request: method, path, query and form parameters, headers. */
    static final class Request {
        String method;
        String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        byte[] body;

        static Request read(InputStream in) throws IOException {
            String line = line(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            String[] parts = line.split(" ");
            if (parts.length < 2) {
                return null;
            }
            Request r = new Request();
            r.method = parts[0].toUpperCase(Locale.ROOT);
            String target = parts[1];
            int q = target.indexOf('?');
            r.path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) {
                parse(target.substring(q + 1), r.params);
            }
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                int c = h.indexOf(':');
                if (c > 0) {
                    r.headers.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
                }
            }
            // Only a Content-Length body shorter than 1 MiB is read, and only its form-encoded
            // fields are parsed. A chunked body (no Content-Length) or a larger one is left
            // unread, so its parameters are missing. An HTTP/1.1 server is required to accept
            // chunked request bodies.
            int length = Integer.parseInt(r.headers.getOrDefault("content-length", "0"));
            if (length > 0 && length < (1 << 20)) {
                byte[] body = in.readNBytes(length);
                r.body = body;
                if (r.headers.getOrDefault("content-type", "").startsWith("application/x-www-form-urlencoded")) {
                    parse(new String(body, StandardCharsets.UTF_8), r.params);
                }
            }
            return r;
        }

        private static void parse(String query, Map<String, String> into) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int e = pair.indexOf('=');
                String k = e < 0 ? pair : pair.substring(0, e);
                String v = e < 0 ? "" : pair.substring(e + 1);
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }

        private static String line(InputStream in) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) >= 0 && c != '\n') {
                if (c != '\r') {
                    b.write(c);
                }
                if (b.size() > 16384) {
                    throw new IOException("line too long");
                }
            }
            return c < 0 && b.size() == 0 ? null : b.toString(StandardCharsets.ISO_8859_1);
        }
    }

    /** One answer: status, type, body and (if known) the modification time of its data. */
    static final class Response {
        final int status;
        final String type;
        final byte[] body;
        long lastModified;
        String location;

        Response(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Response text(int status, String type, String body) {
            return new Response(status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }

        static Response json(JsonElement json) {
            return text(200, "application/json", BackendData.GSON.toJson(json));
        }

        Response modified(long millis) {
            lastModified = millis;
            return this;
        }

        static Response redirect(String location) {
            Response r = text(302, "text/plain", "see " + location);
            r.location = location;
            return r;
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    /** Writes the answer; a GET/HEAD with a single "Range: bytes=a-b" on a 200 gets 206 (or 416). */
    private static void write(OutputStream out, Request req, Response resp) throws IOException {
        int status = resp.status;
        byte[] body = resp.body;
        int from = 0;
        int to = body.length - 1;
        String extra = "";
        Matcher range = RANGE.matcher(req.headers.getOrDefault("range", ""));
        if (status == 200 && range.matches() && !(range.group(1).isEmpty() && range.group(2).isEmpty())) {
            long a;
            long b;
            if (range.group(1).isEmpty()) { // suffix: the last N bytes
                a = Math.max(0, body.length - Long.parseLong(range.group(2)));
                b = body.length - 1;
            } else {
                a = Long.parseLong(range.group(1));
                b = range.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(range.group(2)), body.length - 1);
            }
            if (a >= body.length || a > b) {
                status = 416;
                extra = "Content-Range: bytes */" + body.length + "\r\n";
                body = new byte[0];
                from = 0;
                to = -1;
            } else {
                status = 206;
                from = (int) a;
                to = (int) b;
                extra = "Content-Range: bytes " + from + "-" + to + "/" + body.length + "\r\n";
            }
        }
        int length = to - from + 1;
        String head = "HTTP/1.1 " + status + " " + reason(status) + "\r\n"
                + "Content-Type: " + resp.type + "\r\n"
                + "Content-Length: " + length + "\r\n"
                + "Accept-Ranges: bytes\r\n"
                + extra
                + (resp.location != null ? "Location: " + resp.location + "\r\n" : "")
                + (resp.lastModified > 0 ? "Last-Modified: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        Instant.ofEpochMilli(resp.lastModified).atZone(ZoneOffset.UTC)) + "\r\n" : "")
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        if (!req.method.equals("HEAD") && length > 0) {
            out.write(body, from, length);
        }
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 204: return "No Content";
            case 206: return "Partial Content";
            case 302: return "Found";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 416: return "Range Not Satisfiable";
            default: return status < 500 ? "Client Error" : "Server Error";
        }
    }

    // ---------------------------------------------------------------- routes

    private Response route(Request req) throws IOException {
        if (!req.method.equals("GET") && !req.method.equals("HEAD") && !req.method.equals("POST")) {
            return Response.text(405, "text/plain", "method not allowed");
        }
        String p = req.path;
        Matcher m;
        if (p.equals("/pdf/companies_v2.json")) {
            return Response.json(data.companies(baseUrl)).modified(BackendData.newest(data.dir));
        }
        if ((m = CATALOG.matcher(p)).matches() && data.isCompany(Integer.parseInt(m.group(1)), baseUrl)) {
            switch (m.group(3)) {
                case "pubPdfPlaces.json": return Response.json(data.catalog());
                case "pubPdfPlaces.zip": return new Response(200, "application/zip",
                        BackendData.zipOf("pubPdfPlaces.json", BackendData.GSON.toJson(data.catalog()).getBytes(StandardCharsets.UTF_8)));
                case "categories.json": return Response.json(data.chapters());
                case "pdfCategories.json": return Response.json(data.pdfCategories());
                case "avCategories.json": return Response.json(data.avCategories());
                default: return Response.json(data.links(baseUrl));
            }
        }
        if ((m = COMPANY_FILE.matcher(p)).matches() && data.isCompany(Integer.parseInt(m.group(1)), baseUrl)) {
            switch (m.group(2)) {
                case "products.json": return Response.json(data.products());
                case "bundles.json": return Response.json(data.bundles(baseUrl, Integer.parseInt(m.group(1))));
                default: return new Response(200, "application/zip", data.zipFolder("rmicons"));
            }
        }
        if ((m = COVER.matcher(p)).matches()) {
            BackendData.Issue i = issueAt(m.group(1), m.group(2), m.group(3), m.group(4));
            if (i != null) {
                File big = new File(i.dir, "cover-big.jpg");
                return file(m.group(5) != null && big.isFile() ? big : new File(i.dir, "cover.jpg"));
            }
        }
        if ((m = THUMB.matcher(p)).matches()) {
            BackendData.Issue i = issueAt(m.group(1), m.group(2), m.group(3), m.group(4));
            if (i != null) {
                return file(new File(i.dir, "thumbs/" + Integer.parseInt(m.group(5)) + ".jpg"));
            }
        }
        if ((m = FILE.matcher(p)).matches()) {
            BackendData.Issue i = issueAt(m.group(1), m.group(2), m.group(3), m.group(4));
            if (i != null) {
                boolean preview = m.group(5) != null;
                if (preview && data.previewPages(i) <= 0) {
                    return notFound();
                }
                if (!preview && !access(i, req.params)) {
                    return noContent();
                }
                return new Response(200, "application/zip", data.zip(i, preview)).modified(BackendData.newest(i.dir));
            }
        }
        if ((m = PAGE.matcher(p)).matches()) { // a page of a page-by-page issue: the files of its pages/<n>/
            BackendData.Issue i = issueAt(m.group(1), m.group(2), m.group(3), m.group(4));
            String page = i == null ? null : "issues/" + i.dir.getName() + "/pages/" + Integer.parseInt(m.group(5));
            if (page != null && new File(data.dir, page).isDirectory()) {
                if (!access(i, req.params)) {
                    return noContent();
                }
                return new Response(200, "application/zip", data.zipFolder(page)).modified(BackendData.newest(new File(data.dir, page)));
            }
        }
        if (p.equals("/html/tutorial.zip")) { // the tutorial of helloMessages: html/tutorial.html as the zip's index.html
            return new Response(200, "application/zip", BackendData.zipOf("index.html",
                    data.text("html/tutorial.html", baseUrl).getBytes(StandardCharsets.UTF_8))).modified(BackendData.newest(new File(data.dir, "html/tutorial.html")));
        }
        if ((m = STATIC.matcher(p)).matches()) {
            File f = new File(data.dir, m.group(1) + "/" + m.group(2));
            if (m.group(1).equals("html") && f.isFile()) {
                return Response.text(200, "text/html", data.text(m.group(1) + "/" + m.group(2), baseUrl));
            }
            if (f.isDirectory() && f.getName().endsWith(".zip")) { // html/avtemplate.zip: the folder as a zip
                return new Response(200, "application/zip", data.zipFolder(m.group(1) + "/" + m.group(2))).modified(BackendData.newest(f));
            }
            return file(f);
        }
        if ((m = AUDIO_LIST.matcher(p)).matches()) { // p4pAudio + download/list_v2/APPID/DOCID: the list of any installation
            BackendData.Issue i = data.issue(Integer.parseInt(m.group(2)));
            JsonArray list = i != null ? data.audioList(i, baseUrl) : null;
            return list != null ? Response.json(list) : notFound();
        }
        if ((m = AUDIO_FILE.matcher(p)).matches()) {
            BackendData.Issue i = data.issue(Integer.parseInt(m.group(1)));
            byte[] wav = i != null ? data.audioFile(i, Integer.parseInt(m.group(2))) : null;
            return wav != null ? new Response(200, "audio/wav", wav) : notFound();
        }
        if (p.startsWith("/payments/")) {
            return payments(p.substring("/payments/".length()), req.params);
        }
        if (p.equals("/push/directpush/puchannel")) {
            return pushChannels(req.params);
        }
        if (p.equals("/push/mobile/channels")) {
            return inAppNews(req);
        }
        if (p.equals("/push/mobile/msg/pushmsg/confirm")) {
            return confirmPush(req.params);
        }
        if (p.startsWith("/push/mobile/msg/inappmsg/")) {
            return inAppMessages(p.substring("/push/mobile/msg/inappmsg/".length()), req.params);
        }
        if (p.equals("/push/mobile")) {
            return push(req.params);
        }
        if (p.equals("/gs/bookmarks")) {
            return cloud.gsBookmarks(req.params);
        }
        if ((m = TRACKER_CONFIG.matcher(p)).matches() && data.isApp(m.group(1), baseUrl)) { // the tracker's configUrl
            return Response.json(data.object("tracker.json", baseUrl));
        }
        if (p.equals("/tracker/events")) {
            return trackerEvents(req.params);
        }
        if (p.startsWith("/gs/")) { // the archive search and topic monitor (GSBaseURL)
            return search.answer(p.substring("/gs/".length()), req.params);
        }
        if (p.startsWith("/sso/")) {
            return sso(p.substring("/sso/".length()), req);
        }
        if (p.startsWith("/cloud/")) {
            Response r = cloud.route(req, baseUrl);
            if (r != null) {
                return r;
            }
        }
        if (p.equals("/report/crash")) {
            return noContent();
        }
        return notFound();
    }

    /** The issue that a cover/thumbnail/file path names, if company, group and ids all match. */
    private BackendData.Issue issueAt(String company, String group, String folderId, String fileId) throws IOException {
        if (!folderId.equals(fileId) || !data.isCompany(Integer.parseInt(company), baseUrl)) {
            return null;
        }
        BackendData.Issue i = data.issue(Integer.parseInt(folderId));
        return i != null && i.groupId == Integer.parseInt(group) ? i : null;
    }

    private static Response file(File f) throws IOException {
        if (!f.isFile()) {
            return notFound();
        }
        String n = f.getName();
        String type = n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".png") ? "image/png" : "application/octet-stream";
        return new Response(200, type, Files.readAllBytes(f.toPath())).modified(f.lastModified());
    }

    private static Response notFound() {
        return Response.text(404, "text/plain", "not found");
    }

    private static Response noContent() {
        return new Response(204, "text/plain", new byte[0]);
    }

    // ---------------------------------------------------------------- payments, push, SSO

    /**
     * The app parses these answers as a JSON array with one object whose "status" is "ok" or not.
     * Without a grant the status is "error" with "error": "not granted" (and no "ok" anywhere in
     * the text, since the confirm check only looks for that word).
     */
    private Response payments(String op, Map<String, String> q) throws IOException {
        String product = q.getOrDefault("product_id", "");
        if (op.equals("appId")) {
            return appStatus(q);
        }
        boolean granted;
        switch (op) {
            case "buy":
            case "pdfPlaceCheck":
                granted = purchases.contains(product);
                break;
            case "list":
                granted = paymentsOf("", q.get("appid")).size() > 0;
                break;
            case "probeAbo":
                granted = trial;
                break;
            case "coupon":
            case "pdfPlaces":
                granted = coupons.containsKey(q.getOrDefault("code", q.getOrDefault("key", "")));
                break;
            case "resetAppId":
                granted = appIds.contains(q.getOrDefault("appid", ""));
                break;
            case "setResetFlag": // the App-ID the device is registered under: a granted one, or its own
                granted = appIds.contains(q.getOrDefault("appid", "")) || q.getOrDefault("appid", "").equals(ownAppId(q));
                break;
            case "confirm":
                // PaymentApi.confirmPurchase looks for "ok" in the text; granted when a parameter names a granted product
                return Response.text(200, "text/plain", q.values().stream().anyMatch(purchases::contains) ? "ok" : "not granted");
            case "registerDevice":
            case "unregisterDevice":
                granted = true; // device bookkeeping only, grants no access
                break;
            default:
                return notFound();
        }
        JsonObject r = new JsonObject();
        r.addProperty("currentDate", BackendData.stamp(System.currentTimeMillis()));
        if (!granted) {
            r.addProperty("status", "error");
            r.addProperty("error", "not granted");
            r.addProperty("tryAgain", "0");
            return Response.json(one(r));
        }
        r.addProperty("status", "ok");
        String today = BackendData.today().toString();
        switch (op) {
            case "buy":
                int days = data.productDays(product);
                r.addProperty("startDate", today);
                r.addProperty("days", days);
                r.addProperty("orderId", "stub-order-" + orders.incrementAndGet());
                r.addProperty("productCode", product);
                r.add("payments", paymentsOf(today, q.get("appid")));
                break;
            case "list":
            case "resetAppId":
                r.add("payments", paymentsOf(today, q.get("appid")));
                break;
            case "probeAbo":
                trials.putIfAbsent(Integer.parseInt(q.getOrDefault("pdf_place_id", "0")), BackendData.today());
                r.addProperty("startDate", today);
                r.addProperty("days", trialDays());
                r.addProperty("productCode", "probeAbo");
                break;
            case "coupon":
            case "pdfPlaces":
                // the coupon opens the issues its publication has now, one each
                String code = q.getOrDefault("code", q.getOrDefault("key", ""));
                int group = coupons.get(code);
                JsonArray documents = new JsonArray();
                for (BackendData.Issue i : data.issues()) {
                    if (i.groupId == group) {
                        JsonObject document = new JsonObject();
                        document.addProperty("pdfDocument", i.id);
                        document.addProperty("days", 1);
                        document.addProperty("orderId", "stub-coupon-" + code + "-" + i.id);
                        documents.add(document);
                        couponIssues.add(i.id);
                    }
                }
                r.addProperty("pdfPlace", group);
                r.add("multiplePdfDocuments", documents);
                break;
            default:
                break;
        }
        return Response.json(one(r));
    }

    /**
     * getAppIdUrl: the status of this installation (AppStatus: appId, new, reset, status). A device
     * that sends no app id gets its own, computed from its udid ("new": 1); its own id is "ok"
     * again later. Another id is "ok" only when granted (grantAppId, or the account of a granted
     * SSO login), and then lists its payments. The own id grants nothing.
     */
    private Response appStatus(Map<String, String> q) throws IOException {
        String own = ownAppId(q);
        String asked = q.getOrDefault("appid", "");
        boolean granted = appIds.contains(asked) || subscriptions.containsKey(asked);
        JsonObject r = new JsonObject();
        r.addProperty("currentDate", BackendData.stamp(System.currentTimeMillis()));
        r.addProperty("appId", asked.isEmpty() ? own : asked);
        r.addProperty("new", asked.isEmpty() ? 1 : 0);
        r.addProperty("reset", 0);
        r.addProperty("status", asked.isEmpty() || asked.equals(own) || granted ? "ok" : "error");
        if (granted) {
            r.add("payments", paymentsOf(BackendData.today().toString(), asked));
        }
        return Response.json(one(r));
    }

    /**
     * Whether the caller of an issue download (UDID, APPID, SSOID) has access to the issue, as the
     * payments answers grant it: a purchase or a subscription of the App-ID's or SSO login's account
     * (paymentsOf), the trial of its group from the day granted, a redeemed coupon, or a group without products.
     */
    private boolean access(BackendData.Issue i, Map<String, String> q) throws IOException {
        String user = ssoSessions.get(q.getOrDefault("SSOID", ""));
        JsonArray payments = paymentsOf("", q.get("APPID"));
        if (user != null) {
            payments.addAll(paymentsOf("", ssoAccount(user, "app")));
        }
        for (JsonElement e : payments) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("issueID") ? p.get("issueID").getAsInt() == i.id : p.get("groupID").getAsInt() == i.groupId) {
                return true;
            }
        }
        LocalDate start = trials.get(i.groupId);
        return start != null && !i.releaseDate.isBefore(start) && i.releaseDate.isBefore(start.plusDays(trialDays()))
                || couponIssues.contains(i.id) || data.group(i.groupId).getAsJsonArray("products").size() == 0;
    }

    /** The id the stand-in gives a device of its own, computed from its udid. */
    private static String ownAppId(Map<String, String> q) {
        return "stub-app-" + Integer.toHexString(q.getOrDefault("udid", "").hashCode());
    }

    /**
     * The granted purchases, and the subscriptions of the account appId (may be null), in the
     * "payments" format (PaymentApi.parsePurchases). A purchase is one of today; a subscription
     * runs since the first issue of its publication and lists each renewal up to today.
     */
    private JsonArray paymentsOf(String today, String appId) throws IOException {
        JsonArray out = new JsonArray();
        for (String productId : purchases) {
            out.add(payment(productId, Collections.singletonList(today)));
        }
        Set<String> held = appId != null ? subscriptions.get(appId) : null;
        if (held != null) {
            for (String productId : held) {
                int days = data.productDays(productId);
                LocalDate start = BackendData.today();
                for (BackendData.Issue i : data.issues()) {
                    if (i.groupId == data.productGroup(productId) && i.releaseDate.isBefore(start)) {
                        start = i.releaseDate;
                    }
                }
                List<String> renewals = new ArrayList<>();
                for (LocalDate d = start; !d.isAfter(BackendData.today()); d = d.plusDays(days)) {
                    renewals.add(d.toString());
                }
                out.add(payment(productId, renewals));
            }
        }
        return out;
    }

    /**
     * One "payments" element: the product, its group (a single-issue product also its issue) and its
     * purchases on these days (yyyy-MM-dd).
     */
    private JsonObject payment(String productId, List<String> dates) throws IOException {
        int days = data.productDays(productId);
        JsonObject product = new JsonObject();
        product.addProperty("productId", productId);
        product.addProperty("subscriptionPeriod", days);
        JsonArray purchasesOfProduct = new JsonArray();
        for (String date : dates) {
            JsonObject purchase = new JsonObject();
            purchase.addProperty("date", date);
            purchase.addProperty("days", days);
            purchase.addProperty("transactionId", "stub-" + productId + (dates.size() > 1 ? "-" + date : ""));
            purchasesOfProduct.add(purchase);
        }
        JsonObject payment = new JsonObject();
        payment.add("product", product);
        payment.addProperty("groupID", data.productGroup(productId));
        int issue = data.productIssue(productId);
        if (issue >= 0) { // a single-issue product names its issue
            payment.addProperty("issueID", issue);
        }
        payment.add("purchases", purchasesOfProduct);
        return payment;
    }

    private int trialDays() throws IOException {
        for (JsonObject g : data.groups()) {
            JsonElement d = g.getAsJsonObject("groupProperties").get("probeaboDays");
            if (d != null) {
                return d.getAsInt();
            }
        }
        return 0;
    }

    private static JsonArray one(JsonObject o) {
        JsonArray a = new JsonArray();
        a.add(o);
        return a;
    }

    /** pushServerUrl?opcode=register|getpushstate|setpushstateon|setpushstateoff; the state is kept per appid in memory. */
    private Response push(Map<String, String> q) {
        String key = q.getOrDefault("appid", "") + "|" + q.getOrDefault("udid", "");
        JsonObject r = new JsonObject();
        switch (q.getOrDefault("opcode", "")) {
            case "register":
                pushTokens.put(q.getOrDefault("appid", ""), q.getOrDefault("token", ""));
                pushStates.put(key, true);
                break;
            case "setpushstateon":
                pushStates.put(key, true);
                break;
            case "setpushstateoff":
                pushStates.put(key, false);
                break;
            case "getpushstate":
                break;
            default:
                r.addProperty("errorCode", "UNKNOWN_OPCODE");
                return Response.json(r);
        }
        r.addProperty("errorCode", "OK");
        r.addProperty("state", String.valueOf(pushStates.getOrDefault(key, false)));
        return Response.json(r);
    }

    /** pushServerUrl/msg/pushmsg/confirm (POST applicationId, udid, trackId): keeps the confirmed trackId per device. */
    private Response confirmPush(Map<String, String> q) throws IOException {
        JsonObject r = new JsonObject();
        String udid = q.getOrDefault("udid", "");
        String trackId = q.getOrDefault("trackId", "");
        boolean ok = !udid.isEmpty() && !trackId.isEmpty() && data.isApp(q.getOrDefault("applicationId", ""), baseUrl);
        if (ok) {
            confirmedPushes.computeIfAbsent(udid, u -> ConcurrentHashMap.newKeySet()).add(trackId);
        }
        r.addProperty("status", ok ? "OK" : "ERROR");
        JsonArray a = new JsonArray();
        a.add(r);
        return Response.json(a);
    }

    /**
     * directpush/puchannel?appid&udid&lang: the app's push channels (push.json), each with the
     * device's state; with opcode=bulksubscribe&channel=a,b the device's subscribed channels become
     * these (ids the app doesn't have are dropped) and the answer shows the new state.
     */
    private Response pushChannels(Map<String, String> q) throws IOException {
        String appId = q.getOrDefault("appid", "");
        String key = appId + "|" + q.getOrDefault("udid", "");
        JsonArray channels = data.isApp(appId, baseUrl) ? data.push().getAsJsonArray("channels") : new JsonArray();
        String opcode = q.getOrDefault("opcode", "");
        if (opcode.equals("bulksubscribe")) {
            Set<String> chosen = new HashSet<>(Arrays.asList(q.getOrDefault("channel", "").split(",")));
            Set<String> known = new HashSet<>();
            channels.forEach(c -> known.add(c.getAsJsonObject().get("id").getAsString()));
            chosen.retainAll(known);
            pushChannels.put(key, chosen);
        } else if (!opcode.isEmpty()) {
            return Response.text(400, "text/plain", "unknown opcode");
        }
        String lang = q.getOrDefault("lang", q.getOrDefault("language", "de"));
        Set<String> subscribed = pushChannels.get(key);
        JsonArray out = new JsonArray();
        for (JsonElement e : channels) {
            JsonObject c = e.getAsJsonObject();
            String id = c.get("id").getAsString();
            JsonObject names = c.getAsJsonObject("names");
            JsonObject channel = new JsonObject();
            channel.addProperty("id", id);
            channel.add("name", names.has(lang) ? names.get(lang) : names.get("de"));
            channel.addProperty("subscribed", subscribed != null ? subscribed.contains(id) : c.get("subscribed").getAsBoolean());
            out.add(channel);
        }
        return Response.json(out);
    }

    /**
     * pushServerUrl/channels: GET ?udid gives {"status":"OK","inapp":n}, the device's in-app news
     * setting (push.json "inapp" until it sent one); POST udid, application_id,
     * channels={"inapp":n} stores it and answers the same way.
     */
    private Response inAppNews(Request req) throws IOException {
        String udid = req.params.getOrDefault("udid", "");
        JsonObject r = new JsonObject();
        if (udid.isEmpty()) {
            r.addProperty("status", "error");
            r.addProperty("error", "no udid");
            return Response.json(r);
        }
        if (req.method.equals("POST")) {
            JsonElement sent = JsonParser.parseString(req.params.getOrDefault("channels", "{}")).getAsJsonObject().get("inapp");
            if (sent != null) {
                inAppNews.put(udid, sent.getAsInt());
            }
        }
        r.addProperty("status", "OK");
        r.addProperty("inapp", inAppNews.getOrDefault(udid, data.push().get("inapp").getAsInt()));
        return Response.json(r);
    }

    /**
     * The tracker's collector (the url of tracker.json): a batch of events (ev, a JSON array) of an
     * app of the config (application_id) is kept and answered "ok"; anything else "error".
     */
    private Response trackerEvents(Map<String, String> q) throws IOException {
        JsonObject r = new JsonObject();
        JsonElement events = JsonParser.parseString(q.getOrDefault("ev", "")); // JsonNull when missing
        if (!events.isJsonArray() || !data.isApp(q.getOrDefault("application_id", ""), baseUrl)) {
            r.addProperty("status", "error");
            return Response.json(r);
        }
        for (JsonElement e : events.getAsJsonArray()) {
            JsonObject event = e.getAsJsonObject();
            event.addProperty("udid", q.get("udid"));
            trackedEvents.add(event);
        }
        r.addProperty("status", "ok");
        return Response.json(r);
    }

    /**
     * pushServerUrl/msg/inappmsg/get (applicationId, udid): [{"status":"ok","messages":[...]}], the
     * app's messages (inappmsg.json) that the device has not confirmed; confirm (applicationId,
     * udid, msgId) marks one of them read for the device. An app or message the data doesn't name
     * gets "status":"error".
     */
    private Response inAppMessages(String op, Map<String, String> q) throws IOException {
        String appId = q.getOrDefault("applicationId", "");
        Set<Integer> read = inAppRead.computeIfAbsent(appId + "|" + q.getOrDefault("udid", ""), k -> ConcurrentHashMap.newKeySet());
        JsonArray unread = new JsonArray();
        Set<String> ids = new HashSet<>();
        for (JsonElement e : data.inAppMessages(appId, baseUrl)) {
            int id = e.getAsJsonObject().get("id").getAsInt();
            ids.add(String.valueOf(id));
            if (!read.contains(id)) {
                unread.add(e);
            }
        }
        String msgId = q.getOrDefault("msgId", "");
        JsonObject r = new JsonObject();
        if (op.equals("get") && data.isApp(appId, baseUrl)) {
            r.addProperty("status", "ok");
            r.add("messages", unread);
        } else if (op.equals("confirm") && ids.contains(msgId)) {
            read.add(Integer.parseInt(msgId));
            r.addProperty("status", "ok");
        } else if (op.equals("get") || op.equals("confirm")) {
            r.addProperty("status", "error");
            r.addProperty("error", op.equals("get") ? "unknown application" : "unknown message");
        } else {
            return notFound();
        }
        return Response.json(one(r));
    }

    /**
     * SSO: the login page (its form posts back to it: a granted e-mail and password open a session
     * and are sent on to webview/APPID/SSOID/TOKEN, where the app takes over; others get the page
     * again with a message), the login endpoint ([{appId, ssoId, token}], empty unless granted),
     * the user info of a session and the logout (ends the session; the answer tells the app it is
     * logged out).
     */
    private Response sso(String op, Request req) {
        Map<String, String> q = req.params;
        String email = q.getOrDefault("email", "");
        boolean granted = !email.isEmpty() && q.getOrDefault("password", "").equals(logins.get(email));
        switch (op) {
            case "api/login": {
                JsonArray r = new JsonArray();
                if (granted) {
                    ssoSessions.put(ssoAccount(email, "sso"), email);
                    JsonObject acc = new JsonObject();
                    acc.addProperty("appId", ssoAccount(email, "app"));
                    acc.addProperty("ssoId", ssoAccount(email, "sso"));
                    acc.addProperty("token", ssoAccount(email, "token"));
                    r.add(acc);
                }
                return Response.json(r);
            }
            case "api/userinfo": {
                JsonArray r = new JsonArray();
                String user = ssoSessions.get(q.getOrDefault("ssoId", ""));
                if (user != null && q.getOrDefault("token", "").equals(ssoAccount(user, "token"))) {
                    JsonObject info = new JsonObject();
                    info.addProperty("email", user);
                    r.add(info);
                }
                return Response.json(r);
            }
            case "logout": {
                ssoSessions.remove(q.getOrDefault("ssoid", ""));
                JsonObject r = new JsonObject();
                r.addProperty("appId", "null");
                r.addProperty("p4pssoId", "null");
                return Response.json(r);
            }
            case "login":
                if (req.method.equals("POST") && granted) {
                    ssoSessions.put(ssoAccount(email, "sso"), email);
                    return Response.redirect(baseUrl + "/sso/webview/" + ssoAccount(email, "app") + "/" + ssoAccount(email, "sso")
                            + "/" + ssoAccount(email, "token"));
                }
                return ssoPage("Anmelden", "<form method=\"post\" action=\"" + baseUrl + "/sso/login\">"
                        + (req.method.equals("POST") ? "<p class=\"error\">E-Mail-Adresse oder Passwort ist falsch.</p>" : "")
                        + "<input name=\"email\" type=\"email\"> <input name=\"password\" type=\"password\">"
                        + "<input type=\"hidden\" name=\"udid\"><input type=\"hidden\" name=\"application_id\">"
                        + " <button>Anmelden</button></form>"
                        + "<script>function setParams(udid, appVersion, appId) {"
                        + " document.forms[0].udid.value = decodeURIComponent(udid);"
                        + " document.forms[0].application_id.value = decodeURIComponent(appId); }</script>");
            case "register":
            case "lost-password":
                return ssoPage(op.equals("register") ? "Registrieren" : "Passwort vergessen", "<p>Nicht in der lokalen Attrappe.</p>");
            default:
                return op.startsWith("webview/") ? ssoPage("Angemeldet", "<p>Sie sind angemeldet.</p>") : notFound();
        }
    }

    /** Ids of the SSO account of an e-mail: its account's app id ("app"), session id ("sso") and token ("token"). */
    private static String ssoAccount(String email, String kind) {
        return "stub-" + kind + "-" + Integer.toHexString(email.hashCode());
    }

    private static Response ssoPage(String title, String body) {
        return Response.text(200, "text/html", "<!DOCTYPE html><!-- Local stand-in for the publisher's e-paper backend -->"
                + "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                + " (lokale Attrappe)</h1>" + body + "</body></html>");
    }
}

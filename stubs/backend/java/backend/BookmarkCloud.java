// Local stand-in for the publisher's e-paper backend: the bookmark cloud (config parameters PITCService, PITCContentUrl) and the bookmark list of the archive search service (GSBaseURL + /bookmarks).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the bookmarks of each account in memory: key/values (kvstore) and files (add, del), listed
 * in the account's content folder (index.json and the files). An account is the SSO id when the
 * app sends one, else its App-ID; merge moves an App-ID's bookmarks into the SSO account. The
 * content folder of an account is the MD5 of its id and the app's id (the app list's appId).
 */
final class BookmarkCloud {

    private static final Pattern CONTENT = Pattern.compile("/cloud/content/([0-9a-f]{32})/([A-Za-z0-9_.-]+)");

    /** One stored file: its bytes, metadata and time of upload. */
    private static final class Stored {
        final byte[] bytes;
        final JsonObject metadata;
        final long modified;

        Stored(byte[] bytes, JsonObject metadata) {
            this.bytes = bytes;
            this.metadata = metadata;
            this.modified = System.currentTimeMillis();
        }
    }

    /** The bookmarks of one account. */
    private static final class Account {
        final Map<String, String> values = new LinkedHashMap<>();
        final Map<String, Stored> files = new LinkedHashMap<>();
    }

    private final BackendData data;
    private final Map<String, Account> accounts = new HashMap<>();

    BookmarkCloud(BackendData data) {
        this.data = data;
    }

    /** Answers /cloud/... ; null for a path that is not the cloud's. */
    synchronized EpaperBackend.Response route(EpaperBackend.Request req, String base) throws IOException {
        Map<String, String> q = req.params;
        Matcher m = CONTENT.matcher(req.path);
        if (m.matches()) {
            return content(m.group(1), m.group(2), base);
        }
        switch (req.path) {
            case "/cloud/kvstore":
                return kvstore(q);
            case "/cloud/add":
                return add(req);
            case "/cloud/del":
                account(q).files.remove(q.getOrDefault("package", ""));
                return status(null);
            case "/cloud/merge":
                return merge(q);
            default:
                return null;
        }
    }

    /** The account the request names (ssoId, else appId); made when new. */
    private Account account(Map<String, String> q) {
        String id = q.containsKey("ssoId") ? q.get("ssoId") : q.getOrDefault("appId", "");
        return accounts.computeIfAbsent(id, k -> new Account());
    }

    /** data=[{key: value}, ...] stores the values (an empty one deletes its key); the answer lists all the account holds. */
    private EpaperBackend.Response kvstore(Map<String, String> q) {
        Account a = account(q);
        if (q.containsKey("data")) {
            for (JsonElement e : JsonParser.parseString(q.get("data")).getAsJsonArray()) {
                for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) {
                    if (kv.getValue().getAsString().isEmpty()) {
                        a.values.remove(kv.getKey());
                    } else {
                        a.values.put(kv.getKey(), kv.getValue().getAsString());
                    }
                }
            }
        }
        JsonArray out = new JsonArray();
        a.values.forEach((k, v) -> {
            JsonObject o = new JsonObject();
            o.addProperty(k, v);
            out.add(o);
        });
        return EpaperBackend.Response.json(out);
    }

    /** A multipart upload: appId, ssoId, metadata and the file as part "package". */
    private EpaperBackend.Response add(EpaperBackend.Request req) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(req.headers.getOrDefault("content-type", ""));
        if (!boundary.find() || req.body == null) {
            return status("not a multipart upload");
        }
        Map<String, String> fields = new HashMap<>();
        String name = null;
        byte[] content = null;
        String text = new String(req.body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary.group(1)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher field = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?").matcher(head < 0 ? "" : part.substring(0, head));
            if (!field.find() || !part.endsWith("\r\n")) {
                continue;
            }
            byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (field.group(2) != null && field.group(1).equals("package")) {
                name = field.group(2);
                content = value;
            } else {
                fields.put(field.group(1), new String(value, StandardCharsets.UTF_8));
            }
        }
        if (name == null) {
            return status("no package");
        }
        account(fields).files.put(name, new Stored(content, JsonParser.parseString(fields.getOrDefault("metadata", "{}")).getAsJsonObject()));
        return status(null);
    }

    /** Moves the bookmarks of the App-ID into the SSO account (its own keep theirs). */
    private EpaperBackend.Response merge(Map<String, String> q) {
        if (!q.containsKey("ssoId")) {
            return status("no SSO account");
        }
        Account from = accounts.remove(q.getOrDefault("appId", ""));
        if (from != null) {
            Account to = account(q);
            from.values.forEach(to.values::putIfAbsent);
            from.files.forEach(to.files::putIfAbsent);
        }
        return status(null);
    }

    /** The content folder: index.json (name, lastModified, metadata of each file) and the files. */
    private EpaperBackend.Response content(String folder, String file, String base) throws IOException {
        Account a = null;
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            for (JsonElement app : data.companies(base)) {
                if (md5Hex(e.getKey() + app.getAsJsonObject().get("appId").getAsString()).equals(folder)) {
                    a = e.getValue();
                }
            }
        }
        if (file.equals("index.json")) {
            JsonArray index = new JsonArray();
            if (a != null) {
                a.files.forEach((n, f) -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("name", n);
                    o.addProperty("lastModified", new SimpleDateFormat("yyyy-MM-dd hh:mm:ss").format(new Date(f.modified)));
                    o.add("metadata", f.metadata);
                    index.add(o);
                });
            }
            return EpaperBackend.Response.json(index);
        }
        Stored f = a == null ? null : a.files.get(file);
        return f == null ? EpaperBackend.Response.text(404, "text/plain", "not found")
                : new EpaperBackend.Response(200, "application/octet-stream", f.bytes).modified(f.modified);
    }

    /**
     * GSBaseURL/bookmarks: the bookmarks the app sends (id, documentId, articleId, createdAt) that
     * the filter lets through (publications pdfPlacesIds, days dateStart to dateEnd, onlyBought /
     * onlyDownloaded: among boughtDocumentsIds / downloadedDocumentsIds), newest first, one page
     * (pageNum, numItemsPerPage): each with its issue and, for an article, its headline, ressort
     * and text from the issue's media.json.
     */
    EpaperBackend.Response gsBookmarks(Map<String, String> q) throws IOException {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : JsonParser.parseString(q.getOrDefault("bookmarks", "[]")).getAsJsonArray()) {
            JsonObject b = e.getAsJsonObject();
            BackendData.Issue issue = data.issue(b.get("documentId").getAsInt());
            if (issue != null && passes(issue, q)) {
                found.add(b);
            }
        }
        found.sort((x, y) -> Long.compare(y.get("createdAt").getAsLong(), x.get("createdAt").getAsLong()));
        int size = Integer.parseInt(q.getOrDefault("numItemsPerPage", "20"));
        int start = (Integer.parseInt(q.getOrDefault("pageNum", "1")) - 1) * size;
        JsonArray docs = new JsonArray();
        JsonObject highlighting = new JsonObject();
        for (JsonObject b : found.subList(Math.min(start, found.size()), Math.min(start + size, found.size()))) {
            BackendData.Issue issue = data.issue(b.get("documentId").getAsInt());
            String id = b.get("id").getAsString();
            String articleId = b.get("articleId").getAsString();
            JsonObject doc = new JsonObject();
            doc.addProperty("id", id);
            doc.addProperty("bookmarkId", id);
            doc.addProperty("document_id", issue.id);
            doc.addProperty("pdf_place_id", issue.groupId);
            doc.addProperty("release_date", issue.releaseDate + "T00:00:00Z");
            if (!articleId.isEmpty()) {
                doc.addProperty("article_id", articleId);
            }
            docs.add(doc);
            JsonObject article = article(issue, articleId);
            JsonObject hl = new JsonObject();
            hl.add("title_highlight", one(article != null ? article.get("hauptzeile").getAsString()
                    : issue.json.get("issue").getAsString()));
            hl.add("subtitle_highlight", one(article != null ? article.get("resort").getAsString() : ""));
            hl.add("body_highlight", one(article != null ? article.getAsJsonObject("content").get("body").getAsString() : ""));
            highlighting.add(id, hl);
        }
        JsonObject response = new JsonObject();
        response.add("docs", docs);
        response.addProperty("numFound", found.size());
        response.addProperty("start", start);
        JsonObject filters = new JsonObject(); // the filter applied
        for (String key : Arrays.asList("onlyBought", "onlyDownloaded")) {
            filters.addProperty(key, Boolean.parseBoolean(q.get(key)));
        }
        for (String key : Arrays.asList("docType", "dateStart", "dateEnd", "pdfPlacesIds")) {
            if (q.containsKey(key)) {
                filters.addProperty(key, q.get(key));
            }
        }
        JsonObject out = new JsonObject();
        out.add("response", response);
        out.add("highlighting", highlighting);
        out.add("filters", filters);
        return EpaperBackend.Response.json(out);
    }

    private static boolean passes(BackendData.Issue issue, Map<String, String> q) {
        String places = q.getOrDefault("pdfPlacesIds", "");
        return (places.isEmpty() || Arrays.asList(places.split(",")).contains(Integer.toString(issue.groupId)))
                && (!q.containsKey("dateStart") || !issue.releaseDate.isBefore(LocalDate.parse(q.get("dateStart"))))
                && (!q.containsKey("dateEnd") || !issue.releaseDate.isAfter(LocalDate.parse(q.get("dateEnd"))))
                && (!Boolean.parseBoolean(q.get("onlyBought")) || ids(q.get("boughtDocumentsIds")).contains(Integer.toString(issue.id)))
                && (!Boolean.parseBoolean(q.get("onlyDownloaded")) || ids(q.get("downloadedDocumentsIds")).contains(Integer.toString(issue.id)));
    }

    private static List<String> ids(String list) {
        return list == null ? List.of() : Arrays.asList(list.split(","));
    }

    /** The article of media.json with this id, or null. */
    private static JsonObject article(BackendData.Issue issue, String articleId) throws IOException {
        File media = new File(issue.dir, "zip/media.json");
        if (articleId.isEmpty() || !media.isFile()) {
            return null;
        }
        for (Map.Entry<String, JsonElement> page : JsonParser.parseString(Files.readString(media.toPath())).getAsJsonObject().entrySet()) {
            if (page.getValue().isJsonArray()) {
                for (JsonElement item : page.getValue().getAsJsonArray()) {
                    JsonObject o = item.getAsJsonObject();
                    if (o.has("articleId") && o.get("articleId").getAsString().equals(articleId)) {
                        return o;
                    }
                }
            }
        }
        return null;
    }

    private static JsonArray one(String s) {
        JsonArray a = new JsonArray();
        a.add(s);
        return a;
    }

    /** {"errorCode": "OK"}, or "ERROR" with the error. */
    private static EpaperBackend.Response status(String error) {
        JsonObject r = new JsonObject();
        r.addProperty("errorCode", error == null ? "OK" : "ERROR");
        if (error != null) {
            r.addProperty("error", error);
        }
        return EpaperBackend.Response.json(r);
    }

    static String md5Hex(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Local stand-in for the publisher's e-paper backend: builds every answer of the server from the data folder.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Reads the data folder (see companies.json, publications/, issues/ ...) and computes the JSON
 * documents, images and zips the app asks for. Nothing is cached except built zips, which are
 * rebuilt when a source file changes, so a running server follows edits of the data folder.
 */
final class BackendData {

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{(base|mtime:([^}]*))\\}");
    private static final DateTimeFormatter ISO_DAY = DateTimeFormatter.ISO_LOCAL_DATE;
    private static final DateTimeFormatter SHORT_DAY = DateTimeFormatter.ofPattern("dd/MM/yy");

    final File dir;
    private final Map<String, Object[]> zipCache = new HashMap<>();

    BackendData(File dir) throws IOException {
        if (!new File(dir, "companies.json").isFile()) {
            throw new IOException("not a backend data folder (no companies.json): " + dir.getAbsolutePath());
        }
        this.dir = dir;
    }

    /** One issue: its folder under issues/ and its issue.json. */
    static final class Issue {
        final int id;
        final int groupId;
        final File dir;
        final JsonObject json;
        final LocalDate releaseDate;

        Issue(File dir, JsonObject json) {
            this.dir = dir;
            this.json = json;
            this.id = json.get("id").getAsInt();
            this.groupId = json.get("groupId").getAsInt();
            this.releaseDate = LocalDate.parse(json.get("releaseDate").getAsString(), ISO_DAY);
        }
    }

    // ---------------------------------------------------------------- reading the data folder

    String text(String rel, String base) throws IOException {
        return expand(new String(Files.readAllBytes(new File(dir, rel).toPath()), StandardCharsets.UTF_8), base);
    }

    /** Parses a data JSON file after filling in the placeholders; drops its "_comment". */
    JsonObject object(String rel, String base) throws IOException {
        JsonObject o = JsonParser.parseString(text(rel, base)).getAsJsonObject();
        o.remove("_comment");
        return o;
    }

    /** ${base} becomes the server's base URL, ${mtime:a,b} the newest modification time of those data paths. */
    String expand(String s, String base) {
        Matcher m = PLACEHOLDER.matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String v;
            if (m.group(2) == null) {
                v = base;
            } else {
                long t = 0;
                for (String p : m.group(2).split(",")) {
                    t = Math.max(t, newest(new File(dir, p.trim())));
                }
                v = stamp(t);
            }
            m.appendReplacement(b, Matcher.quoteReplacement(v));
        }
        m.appendTail(b);
        return b.toString();
    }

    static String stamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    static long newest(File f) {
        long t = f.lastModified();
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                t = Math.max(t, newest(k));
            }
        }
        return t;
    }

    JsonArray companies(String base) throws IOException {
        return object("companies.json", base).getAsJsonArray("companies");
    }

    /** The company ids that the companies config names; paths with another id are not served. */
    boolean isCompany(int companyId, String base) throws IOException {
        for (JsonElement e : companies(base)) {
            if (e.getAsJsonObject().get("companyId").getAsInt() == companyId) {
                return true;
            }
        }
        return false;
    }

    /** The app ids that the companies config names. */
    boolean isApp(String appId, String base) throws IOException {
        for (JsonElement e : companies(base)) {
            if (e.getAsJsonObject().get("appId").getAsString().equals(appId)) {
                return true;
            }
        }
        return false;
    }

    /** push.json: the app's push channels and the default in-app news setting. */
    JsonObject push() throws IOException {
        return object("push.json", "");
    }

    /** inappmsg.json: the in-app messages of an app (by appId), ${base} filled in; empty for an app it doesn't name. */
    JsonArray inAppMessages(String appId, String base) throws IOException {
        JsonElement messages = object("inappmsg.json", base).get(appId);
        return messages != null ? messages.getAsJsonArray() : new JsonArray();
    }

    List<JsonObject> groups() throws IOException {
        List<JsonObject> groups = new ArrayList<>();
        File[] files = new File(dir, "publications").listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                JsonObject g = object("publications/" + f.getName(), "");
                g.addProperty("groupPicUpdate", stamp(f.lastModified()));
                groups.add(g);
            }
        }
        groups.sort(Comparator.comparingInt((JsonObject g) -> g.has("order") ? g.get("order").getAsInt() : Integer.MAX_VALUE)
                .thenComparingInt(g -> g.get("groupId").getAsInt()));
        return groups;
    }

    JsonObject group(int groupId) throws IOException {
        for (JsonObject g : groups()) {
            if (g.get("groupId").getAsInt() == groupId) {
                return g;
            }
        }
        return null;
    }

    /** All issues, oldest first. */
    List<Issue> issues() throws IOException {
        List<Issue> issues = new ArrayList<>();
        File[] dirs = new File(dir, "issues").listFiles(f -> new File(f, "issue.json").isFile());
        if (dirs != null) {
            for (File d : dirs) {
                issues.add(new Issue(d, object("issues/" + d.getName() + "/issue.json", "")));
            }
        }
        issues.sort(Comparator.comparing((Issue i) -> i.releaseDate).thenComparingInt(i -> i.id));
        return issues;
    }

    Issue issue(int id) throws IOException {
        for (Issue i : issues()) {
            if (i.id == id) {
                return i;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- JSON answers

    /** pubPdfPlacesJSON: the groups with their products, properties and documents (ProductGroup/PdfDocument keys). */
    JsonArray catalog() throws IOException {
        JsonArray out = new JsonArray();
        List<Issue> issues = issues();
        for (JsonObject g : groups()) {
            JsonObject group = g.deepCopy();
            group.remove("categories");
            JsonArray docs = new JsonArray();
            for (Issue i : issues) {
                if (i.groupId == g.get("groupId").getAsInt()) {
                    docs.add(document(i, g));
                }
            }
            group.add("documents", docs);
            out.add(group);
        }
        return out;
    }

    /** One catalog document: issue.json plus the fields computed from the issue folder. */
    JsonObject document(Issue i, JsonObject group) throws IOException {
        File zipDir = new File(i.dir, "zip");
        File media = new File(zipDir, "media.json");
        JsonObject d = new JsonObject();
        d.addProperty("id", i.id);
        d.addProperty("groupId", i.groupId);
        d.addProperty("parentId", -1);
        d.addProperty("name", i.json.has("name") ? i.json.get("name").getAsString() : group.get("groupName").getAsString());
        d.addProperty("filetype", i.json.has("filetype") ? i.json.get("filetype").getAsString() : "pdf");
        d.addProperty("compression", "zip");
        d.addProperty("release_date_full", i.releaseDate.format(SHORT_DAY));
        d.addProperty("issue_zip", i.id + ".zip");
        d.addProperty("pdf_size", zip(i, false).length);
        d.addProperty("pdf_update", stamp(newest(zipDir)));
        d.addProperty("pages", pages(i));
        d.addProperty("hasMedia", media.isFile() && mediaPages(media) > 0);
        d.addProperty("media_size", media.isFile() ? (int) media.length() : 0);
        d.addProperty("media_json_update", stamp(media.lastModified()));
        d.addProperty("media_update", stamp(media.lastModified()));
        d.addProperty("pageByPage", i.json.has("pageByPage") ? i.json.get("pageByPage").getAsInt() : 0);
        d.addProperty("akamai", 0);
        d.addProperty("hidden", 0);
        d.addProperty("is_local_issue", 0);
        for (String key : Arrays.asList("issue", "tags", "categories", "products", "properties", "end_date_full_ts")) {
            if (i.json.has(key)) {
                d.add(key, i.json.get(key));
            }
        }
        return d;
    }

    /** Number of pages: the page elements of content.xml. */
    int pages(Issue i) throws IOException {
        File content = new File(i.dir, "zip/content.xml");
        return content.isFile() ? parseXml(Files.readAllBytes(content.toPath())).getElementsByTagName("page").getLength() : 0;
    }

    private static int mediaPages(File media) throws IOException {
        int n = 0;
        for (String key : JsonParser.parseString(Files.readString(media.toPath())).getAsJsonObject().keySet()) {
            if (key.matches("\\d+")) {
                n++;
            }
        }
        return n;
    }

    /** categoriesJSON (ChapterTree): the chapters with the groups that list them. */
    JsonArray chapters() throws IOException {
        JsonArray out = object("categories.json", "").getAsJsonArray("categories").deepCopy();
        List<JsonObject> groups = groups();
        for (JsonElement e : out) {
            JsonObject c = e.getAsJsonObject();
            JsonArray places = new JsonArray();
            for (JsonObject g : groups) {
                if (g.has("categories") && g.getAsJsonArray("categories").contains(c.get("id"))) {
                    places.add(g.get("groupId"));
                }
            }
            c.add("pdfPlaces", places);
        }
        return out;
    }

    /** pdfCategoriesJSON (CategoryList): the categories with the issues that list them. */
    JsonArray pdfCategories() throws IOException {
        JsonArray out = object("pdf-categories.json", "").getAsJsonArray("categories").deepCopy();
        List<Issue> issues = issues();
        for (JsonElement e : out) {
            JsonObject c = e.getAsJsonObject();
            JsonArray docs = new JsonArray();
            for (Issue i : issues) {
                if (i.json.has("categories") && i.json.getAsJsonArray("categories").contains(c.get("id"))) {
                    docs.add(i.id);
                }
            }
            c.add("pdfDocuments", docs);
        }
        return out;
    }

    /** avCategoriesJSON (SortedStrings): the distinct article departments ("resort") of all issues. */
    JsonArray avCategories() throws IOException {
        TreeSet<String> names = new TreeSet<>();
        for (Issue i : issues()) {
            File media = new File(i.dir, "zip/media.json");
            if (!media.isFile()) {
                continue;
            }
            for (Map.Entry<String, JsonElement> page : JsonParser.parseString(Files.readString(media.toPath())).getAsJsonObject().entrySet()) {
                if (page.getValue().isJsonArray()) {
                    for (JsonElement m : page.getValue().getAsJsonArray()) {
                        JsonElement r = m.getAsJsonObject().get("resort");
                        if (r != null && !r.getAsString().isEmpty()) {
                            names.add(r.getAsString());
                        }
                    }
                }
            }
        }
        JsonArray out = new JsonArray();
        names.forEach(out::add);
        return out;
    }

    /** advertisementsJSON (IssueLinks): image paths become URLs of this server, "modified" the image's time. */
    JsonArray links(String base) throws IOException {
        JsonArray out = object("advertisements.json", base).getAsJsonArray("links");
        for (JsonElement e : out) {
            JsonObject l = e.getAsJsonObject();
            if (l.has("image")) {
                String rel = l.get("image").getAsString();
                l.addProperty("modified", stamp(new File(dir, rel).lastModified()));
                l.addProperty("image", base + "/" + rel);
            }
        }
        return out;
    }

    /**
     * productsJSON (ItemList of PublicationProduct): each periodic group product with the groups that offer it.
     * Trials ("probeAbo." ids) are not listed: the app reads their days from the group, which these items lack.
     */
    JsonArray products() throws IOException {
        Map<String, JsonObject> byId = new LinkedHashMap<>();
        for (JsonObject g : groups()) {
            for (JsonElement e : g.getAsJsonArray("products")) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("subscriptionPeriod").getAsInt() <= 1 || p.get("productId").getAsString().startsWith("probeAbo.")) {
                    continue;
                }
                JsonObject item = byId.computeIfAbsent(p.get("productId").getAsString(), id -> {
                    JsonObject o = new JsonObject();
                    o.addProperty("productId", id);
                    o.add("subscriptionPeriod", p.get("subscriptionPeriod"));
                    o.add("available", p.get("available"));
                    o.add("pdfPlaces", new JsonArray());
                    return o;
                });
                item.getAsJsonArray("pdfPlaces").add(g.get("groupId"));
            }
        }
        JsonArray out = new JsonArray();
        byId.values().forEach(out::add);
        return out;
    }

    /** bundlesJSONUrl (PublicationList): each bundle with cover, dates and one element per group (its latest issue). */
    JsonArray bundles(String base, int companyId) throws IOException {
        JsonArray out = object("bundles.json", base).getAsJsonArray("bundles");
        List<Issue> issues = issues();
        for (JsonElement e : out) {
            JsonObject b = e.getAsJsonObject();
            JsonArray elements = new JsonArray();
            Issue first = null;
            for (JsonElement g : b.getAsJsonArray("groups")) {
                Issue latest = null;
                for (Issue i : issues) {
                    if (i.groupId == g.getAsInt()) {
                        latest = i;
                    }
                }
                JsonObject el = new JsonObject();
                el.add("pdfPlaceId", g);
                if (latest != null) {
                    el.addProperty("pdfDocumentId", latest.id);
                    el.addProperty("latestSingleIssue", latest.id);
                    first = first == null ? latest : first;
                }
                el.add("subscriptionPeriod", b.get("subscriptionPeriod"));
                el.add("productId", b.get("productId"));
                el.add("webPrice", b.get("webPrice"));
                elements.add(el);
            }
            b.remove("groups");
            b.add("elements", elements);
            if (first != null) {
                b.addProperty("cover", coverUrl(base, companyId, first, false));
                b.addProperty("coverModified", stamp(new File(first.dir, "cover.jpg").lastModified()));
                b.addProperty("release_date", first.releaseDate.format(ISO_DAY));
                b.addProperty("release_date_full", first.releaseDate.format(SHORT_DAY));
            }
        }
        return out;
    }

    /**
     * p4pAudio download/list_v2: the issue's audio.json items (read-aloud recordings of its
     * articles) with the URL of each item's file; null when the issue has no audio list.
     */
    JsonArray audioList(Issue i, String base) throws IOException {
        if (!new File(i.dir, "audio.json").isFile()) {
            return null;
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : object("issues/" + i.dir.getName() + "/audio.json", "").getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            item.remove("seconds");
            item.addProperty("url", base + "/audio/files/" + i.id + "/" + item.get("id").getAsInt() + ".wav");
            out.add(item);
        }
        return out;
    }

    /**
     * The file of an audio list item: a tone as long as the item's "seconds", its pitch after the
     * item's id, as WAV (PCM, 8 kHz, mono, 16 bit); null when the list has no such item.
     */
    byte[] audioFile(Issue i, int itemId) throws IOException {
        if (!new File(i.dir, "audio.json").isFile()) {
            return null;
        }
        for (JsonElement e : object("issues/" + i.dir.getName() + "/audio.json", "").getAsJsonArray("items")) {
            if (e.getAsJsonObject().get("id").getAsInt() == itemId) {
                int rate = 8000;
                int samples = rate * e.getAsJsonObject().get("seconds").getAsInt();
                java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + 2 * samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                        .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * samples);
                for (int n = 0; n < samples; n++) {
                    wav.putShort((short) (8000 * Math.sin(2 * Math.PI * (220 + 110 * itemId) * n / rate)));
                }
                return wav.array();
            }
        }
        return null;
    }

    /** The cover URL as the app builds it from companiesBaseUrl and companyId. */
    static String coverUrl(String base, int companyId, Issue i, boolean big) {
        return base + "/pdf/published/company/" + companyId + "/pdfplace/" + i.groupId + "/pages/" + i.id
                + "/pdf-" + i.id + "-page-0-cover" + (big ? "-big" : "") + ".jpg";
    }

    /** Days a product runs, from the data (group or issue products); 1 when unknown. */
    int productDays(String productId) throws IOException {
        List<JsonArray> lists = new ArrayList<>();
        for (JsonObject g : groups()) {
            lists.add(g.getAsJsonArray("products"));
        }
        for (Issue i : issues()) {
            if (i.json.has("products")) {
                lists.add(i.json.getAsJsonArray("products"));
            }
        }
        for (JsonArray l : lists) {
            for (JsonElement e : l) {
                JsonObject p = e.getAsJsonObject();
                if (p.get("productId").getAsString().equals(productId) && p.has("subscriptionPeriod")) {
                    return p.get("subscriptionPeriod").getAsInt();
                }
            }
        }
        return 1;
    }

    /** The group of a product id (first group that lists it, or that has an issue listing it); -1 when none. */
    int productGroup(String productId) throws IOException {
        for (JsonObject g : groups()) {
            for (JsonElement e : g.getAsJsonArray("products")) {
                if (e.getAsJsonObject().get("productId").getAsString().equals(productId)) {
                    return g.get("groupId").getAsInt();
                }
            }
        }
        for (Issue i : issues()) {
            if (i.json.has("products")) {
                for (JsonElement e : i.json.getAsJsonArray("products")) {
                    if (e.getAsJsonObject().get("productId").getAsString().equals(productId)) {
                        return i.groupId;
                    }
                }
            }
        }
        return -1;
    }

    /** The issue that lists a product id among its own products (a single-issue product); -1 when none. */
    int productIssue(String productId) throws IOException {
        for (Issue i : issues()) {
            if (i.json.has("products")) {
                for (JsonElement e : i.json.getAsJsonArray("products")) {
                    if (e.getAsJsonObject().get("productId").getAsString().equals(productId)) {
                        return i.id;
                    }
                }
            }
        }
        return -1;
    }

    /** previewPages of the issue's group (0 = no preview). */
    int previewPages(Issue i) throws IOException {
        JsonObject g = group(i.groupId);
        if (g == null || !g.has("groupProperties")) {
            return 0;
        }
        JsonElement p = g.getAsJsonObject("groupProperties").get("previewPages");
        return p == null ? 0 : p.getAsInt();
    }

    // ---------------------------------------------------------------- zips

    /**
     * The issue zip (or preview zip) built from issues/ID/zip/: files keep their relative path, a
     * folder whose name ends in ".zip" becomes a nested zip. The preview takes its PDFs only from
     * preview/ (which also replaces other files) and drops pages beyond previewPages from
     * media.json, content.xml and wordindex/. The bytes stay the same while the files do, so a
     * download can resume with a Range request.
     */
    synchronized byte[] zip(Issue i, boolean preview) throws IOException {
        int max = preview ? previewPages(i) : Integer.MAX_VALUE;
        File src = new File(i.dir, "zip");
        File over = new File(i.dir, "preview");
        String signature = signature(src) + (preview ? "|" + max + "|" + signature(over) : "");
        String key = i.dir.getAbsolutePath() + (preview ? "#preview" : "");
        Object[] cached = zipCache.get(key);
        if (cached != null && cached[0].equals(signature)) {
            return (byte[]) cached[1];
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Map<String, Long> times = new HashMap<>();
        collect(src, "", entries, times, preview ? over : null, max);
        if (preview) {
            collect(over, "", entries, times, null, max);
        }
        byte[] bytes = zipOf(entries, times);
        zipCache.put(key, new Object[] {signature, bytes});
        return bytes;
    }

    /** A zip of all files under folder (rmicons.zip and the like). */
    byte[] zipFolder(String rel) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        Map<String, Long> times = new HashMap<>();
        collect(new File(dir, rel), "", entries, times, null, Integer.MAX_VALUE);
        return zipOf(entries, times);
    }

    static byte[] zipOf(String name, byte[] content) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put(name, content);
        return zipOf(entries, new HashMap<>());
    }

    private void collect(File folder, String prefix, Map<String, byte[]> entries, Map<String, Long> times, File previewOf, int max) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File f : files) {
            String name = prefix + f.getName();
            if (f.isDirectory() && f.getName().endsWith(".zip")) {
                Map<String, byte[]> inner = new LinkedHashMap<>();
                Map<String, Long> innerTimes = new HashMap<>();
                collect(f, "", inner, innerTimes, null, max);
                entries.put(name, zipOf(inner, innerTimes));
                times.put(name, newest(f));
            } else if (f.isDirectory()) {
                collect(f, name + "/", entries, times, previewOf, max);
            } else {
                if (previewOf != null && (name.endsWith(".pdf") || new File(previewOf, name).isFile())) {
                    continue; // the preview's PDF and replaced files come from preview/
                }
                Matcher page = Pattern.compile("(?:.*/)?wordindex/(\\d+)\\.json").matcher(name);
                if (page.matches() && Integer.parseInt(page.group(1)) > max) {
                    continue;
                }
                byte[] content = Files.readAllBytes(f.toPath());
                if (max != Integer.MAX_VALUE && f.getName().equals("media.json")) {
                    content = limitMedia(content, max);
                } else if (max != Integer.MAX_VALUE && f.getName().equals("content.xml")) {
                    content = limitContent(content, max);
                }
                entries.put(name, content);
                times.put(name, f.lastModified());
            }
        }
    }

    private static byte[] limitMedia(byte[] json, int max) {
        JsonObject o = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        for (String key : new ArrayList<>(o.keySet())) {
            if (key.matches("\\d+") && Integer.parseInt(key) > max) {
                o.remove(key);
            }
        }
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] limitContent(byte[] xml, int max) throws IOException {
        Document doc = parseXml(xml);
        NodeList pages = doc.getElementsByTagName("page");
        for (int n = pages.getLength() - 1; n >= 0; n--) {
            Element p = (Element) pages.item(n);
            String nr = p.getAttribute("nr");
            if (nr.matches("\\d+") ? Integer.parseInt(nr) > max : n >= max) {
                p.getParentNode().removeChild(p);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Document parseXml(byte[] xml) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] zipOf(Map<String, byte[]> entries, Map<String, Long> times) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(times.getOrDefault(e.getKey(), 0L));
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String signature(File f) {
        StringBuilder b = new StringBuilder();
        File[] kids = f.listFiles();
        if (kids == null) {
            return f.exists() ? f.getName() + ":" + f.length() + ":" + f.lastModified() + ";" : "";
        }
        Arrays.sort(kids);
        for (File k : kids) {
            b.append(k.getName()).append('/').append(signature(k));
        }
        return b.toString();
    }

    static LocalDate today() {
        return LocalDate.now(ZoneId.systemDefault());
    }
}

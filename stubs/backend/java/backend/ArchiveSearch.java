// Local stand-in for the publisher's archive search and topic monitor service (the config's GSBaseURL): searches the text of the stand-in's issues, keeps saved topics per device.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What the app asks at GSBaseURL (TmgsManager.getEndpointUrl), POST form parameters in, JSON out:
 * <pre>
 *   /search               the hits of "phrase": {folders, response {numFound, start, docs}, highlighting, filters}
 *   /tm/list, /tm/add (phrase), /tm/delete (folderId)   the device's saved topics (an array of folders)
 *   /tm/get               the hits of the device's active topics, less those in deactivateFolders; with
 *                         persistFilters=true its filters are kept for the next call that sends none
 *   /tm/newarticlesnum    {numFound}: the hits of the active topics in issues that came in (their files) after the topic was saved
 *   /tm/merge             after an SSO login, the topics of the device (udid) join those of the login (ssoId)
 * </pre>
 * A hit is a page of an issue whose text (the words of its PDF) holds the phrase, case and spacing
 * aside; newest issue first, pageNum/numItemsPerPage pages them. Its title is the article of that
 * page in media.json, else the page's title in content.xml. Filters: pdfPlacesIds (groups),
 * dateStart/dateEnd (yyyy-MM-dd, both included), onlyBought/onlyDownloaded (the issues the app names
 * in boughtDocumentsIds/downloadedDocumentsIds), docType (every issue is a "pdf").
 * Topics are kept per device (udid), or per login (ssoId) while the app is logged in.
 */
final class ArchiveSearch {

    private static final String[] FILTERS = {"onlyBought", "onlyDownloaded", "docType", "dateStart", "dateEnd", "pdfPlacesIds"};

    private final BackendData data;
    private final String base;
    private final Map<String, List<JsonObject>> topics = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> monitorFilters = new ConcurrentHashMap<>();
    private final Map<String, String[]> texts = new ConcurrentHashMap<>();
    private final AtomicInteger topicIds = new AtomicInteger();

    ArchiveSearch(BackendData data, String base) {
        this.data = data;
        this.base = base;
    }

    /** One page of an issue that holds a phrase. */
    private static final class Hit {
        final BackendData.Issue issue;
        final int page;
        final String text;

        Hit(BackendData.Issue issue, int page, String text) {
            this.issue = issue;
            this.page = page;
            this.text = text;
        }

        String id() {
            return issue.id + "-" + page;
        }
    }

    synchronized EpaperBackend.Response answer(String op, Map<String, String> q) throws IOException {
        String device = device(q);
        List<JsonObject> own = topics.computeIfAbsent(device, d -> new ArrayList<>());
        switch (op) {
            case "search":
                return EpaperBackend.Response.json(hits(q, find(phrases(q.getOrDefault("phrase", "")), q), own));
            case "tm/add": {
                String phrase = q.getOrDefault("phrase", "").trim();
                if (!phrase.isEmpty() && topic(own, clean(phrase)) == null) {
                    own.add(newTopic(phrase, q));
                }
                return EpaperBackend.Response.json(folders(own));
            }
            case "tm/delete":
                own.removeIf(t -> t.get("id").getAsString().equals(q.get("folderId")));
                return EpaperBackend.Response.json(folders(own));
            case "tm/list":
                return EpaperBackend.Response.json(folders(own));
            case "tm/get": {
                Map<String, String> filters = q;
                if (q.containsKey("dateStart")) {
                    if (Boolean.parseBoolean(q.get("persistFilters"))) {
                        Map<String, String> kept = new HashMap<>();
                        for (String f : FILTERS) {
                            if (q.containsKey(f)) {
                                kept.put(f, q.get(f));
                            }
                        }
                        monitorFilters.put(device, kept);
                    }
                } else if (monitorFilters.containsKey(device)) {
                    filters = new HashMap<>(q);
                    filters.putAll(monitorFilters.get(device));
                }
                return EpaperBackend.Response.json(hits(filters, find(active(own, q), filters), own));
            }
            case "tm/newarticlesnum": {
                int count = 0;
                for (Hit h : find(active(own, q), q)) {
                    for (JsonObject t : own) {
                        if (t.get("active").getAsBoolean() && BackendData.newest(h.issue.dir) > t.get("created").getAsLong()
                                && holds(h.text, t.get("cleanPhrase").getAsString())) {
                            count++;
                            break;
                        }
                    }
                }
                JsonObject r = new JsonObject();
                r.addProperty("numFound", count);
                return EpaperBackend.Response.json(r);
            }
            case "tm/merge": {
                List<JsonObject> ofDevice = device.startsWith("sso:") ? topics.remove("udid:" + q.getOrDefault("udid", "")) : null;
                if (ofDevice != null) {
                    for (JsonObject t : ofDevice) {
                        if (topic(own, t.get("cleanPhrase").getAsString()) == null) {
                            own.add(t);
                        }
                    }
                }
                JsonObject r = new JsonObject();
                r.add("folders", folders(own));
                return EpaperBackend.Response.json(r);
            }
            default:
                return EpaperBackend.Response.text(404, "text/plain", "not found");
        }
    }

    /** Whose topics: the login's (ssoId) when the app sends one, else the device's (udid). */
    private static String device(Map<String, String> q) {
        String sso = q.getOrDefault("ssoId", "");
        return sso.isEmpty() ? "udid:" + q.getOrDefault("udid", "") : "sso:" + sso;
    }

    /** The phrases of the active topics, less those the app deactivated (deactivateFolders). */
    private static List<String> active(List<JsonObject> own, Map<String, String> q) {
        List<String> off = Arrays.asList(q.getOrDefault("deactivateFolders", "").split(","));
        List<String> phrases = new ArrayList<>();
        for (JsonObject t : own) {
            if (t.get("active").getAsBoolean() && !off.contains(t.get("id").getAsString())) {
                phrases.add(t.get("cleanPhrase").getAsString());
            }
        }
        return phrases;
    }

    private static List<String> phrases(String phrase) {
        return clean(phrase).isEmpty() ? List.of() : List.of(clean(phrase));
    }

    private static String clean(String s) {
        return s.trim().replaceAll("\\s+", " ");
    }

    private static boolean holds(String text, String phrase) {
        return text.toLowerCase(Locale.GERMAN).contains(phrase.toLowerCase(Locale.GERMAN));
    }

    private static JsonObject topic(List<JsonObject> own, String cleanPhrase) {
        for (JsonObject t : own) {
            if (t.get("cleanPhrase").getAsString().equalsIgnoreCase(cleanPhrase)) {
                return t;
            }
        }
        return null;
    }

    private JsonObject newTopic(String phrase, Map<String, String> q) {
        JsonObject t = new JsonObject();
        t.addProperty("id", "topic-" + topicIds.incrementAndGet());
        t.addProperty("appId", q.getOrDefault("appId", ""));
        t.addProperty("ssoId", q.getOrDefault("ssoId", ""));
        t.addProperty("phrase", phrase);
        t.addProperty("cleanPhrase", clean(phrase));
        t.addProperty("active", true);
        t.addProperty("created", System.currentTimeMillis());
        return t;
    }

    private static JsonArray folders(List<JsonObject> own) {
        JsonArray a = new JsonArray();
        own.forEach(a::add);
        return a;
    }

    /**
     * The pages of the issues within the filters that hold one of the phrases, newest issue first.
     */
    private List<Hit> find(List<String> phrases, Map<String, String> q) throws IOException {
        List<String> groups = ids(q.get("pdfPlacesIds"));
        List<String> bought = ids(q.get("boughtDocumentsIds"));
        List<String> downloaded = ids(q.get("downloadedDocumentsIds"));
        List<BackendData.Issue> issues = data.issues();
        List<Hit> hits = new ArrayList<>();
        for (int n = issues.size() - 1; n >= 0; n--) {
            BackendData.Issue i = issues.get(n);
            String id = Integer.toString(i.id);
            if (!groups.isEmpty() && !groups.contains(Integer.toString(i.groupId))
                    || q.containsKey("dateStart") && i.releaseDate.isBefore(LocalDate.parse(q.get("dateStart")))
                    || q.containsKey("dateEnd") && i.releaseDate.isAfter(LocalDate.parse(q.get("dateEnd")))
                    || Boolean.parseBoolean(q.get("onlyBought")) && !bought.contains(id)
                    || Boolean.parseBoolean(q.get("onlyDownloaded")) && !downloaded.contains(id)
                    || q.containsKey("docType") && !q.get("docType").equals("pdf")) {
                continue;
            }
            String[] pages = pageTexts(i);
            for (int p = 0; p < pages.length; p++) {
                for (String phrase : phrases) {
                    if (holds(pages[p], phrase)) {
                        hits.add(new Hit(i, p + 1, pages[p]));
                        break;
                    }
                }
            }
        }
        return hits;
    }

    private static List<String> ids(String list) {
        List<String> ids = new ArrayList<>();
        for (String s : (list == null ? "" : list).split(",")) {
            if (!s.trim().isEmpty()) {
                ids.add(s.trim());
            }
        }
        return ids;
    }

    /**
     * The text of each page of the issue's PDF (or, for an issue served page by page, of its page
     * PDFs pages/<n>/), spacing made single.
     */
    private String[] pageTexts(BackendData.Issue i) throws IOException {
        File[] pdfs = new File(i.dir, "zip").listFiles((d, n) -> n.endsWith(".pdf"));
        List<File> files = new ArrayList<>();
        if (pdfs != null && pdfs.length > 0) {
            files.add(pdfs[0]);
        } else {
            File[] page;
            for (int n = 1; (page = new File(i.dir, "pages/" + n).listFiles((d, f) -> f.endsWith(".pdf"))) != null && page.length > 0; n++) {
                files.add(page[0]);
            }
        }
        List<String> all = new ArrayList<>();
        for (File pdf : files) {
            all.addAll(List.of(pageTexts(pdf)));
        }
        return all.toArray(new String[0]);
    }

    private String[] pageTexts(File pdf) throws IOException {
        String key = pdf.getAbsolutePath() + "@" + pdf.lastModified();
        String[] cached = texts.get(key);
        if (cached == null) {
            try (PDDocument doc = Loader.loadPDF(pdf)) {
                PDFTextStripper stripper = new PDFTextStripper();
                cached = new String[doc.getNumberOfPages()];
                for (int p = 1; p <= cached.length; p++) {
                    stripper.setStartPage(p);
                    stripper.setEndPage(p);
                    cached[p - 1] = clean(stripper.getText(doc));
                }
            }
            texts.put(key, cached);
        }
        return cached;
    }

    /** One page of hits as the app reads it (SearchResults), with the device's topics and the filters used. */
    private JsonObject hits(Map<String, String> q, List<Hit> found, List<JsonObject> own) throws IOException {
        int perPage = Math.max(1, Integer.parseInt(q.getOrDefault("numItemsPerPage", "20")));
        int start = (Math.max(1, Integer.parseInt(q.getOrDefault("pageNum", "1"))) - 1) * perPage;
        List<String> phrases = q.containsKey("phrase") ? phrases(q.get("phrase")) : null;
        JsonArray docs = new JsonArray();
        JsonObject highlighting = new JsonObject();
        for (Hit h : found.subList(Math.min(start, found.size()), Math.min(start + perPage, found.size()))) {
            String[] article = article(h);
            JsonObject doc = new JsonObject();
            doc.addProperty("id", h.id());
            doc.addProperty("document_id", h.issue.id);
            doc.addProperty("pdf_place_id", h.issue.groupId);
            doc.addProperty("release_date", h.issue.releaseDate + "T00:00:00Z");
            doc.addProperty("article_id", article[0]);
            docs.add(doc);
            JsonObject hl = new JsonObject();
            hl.add("title_highlight", one(article[1]));
            hl.add("subtitle_highlight", one(article[2]));
            hl.add("body_highlight", snippets(h.text, phrases != null ? phrases : topicsIn(h.text, own)));
            if (new File(h.issue.dir, "thumbs/" + h.page + ".jpg").isFile()) {
                hl.add("image_src", one(base + "/pdf/company/" + companyId() + "/pdfplace/" + h.issue.groupId + "/pages/" + h.issue.id
                        + "/pdf-" + h.issue.id + "-page-" + h.page + "-thumb-gs.jpg"));
            }
            highlighting.add(h.id(), hl);
        }
        JsonObject response = new JsonObject();
        response.addProperty("numFound", found.size());
        response.addProperty("start", start);
        response.add("docs", docs);
        JsonObject filters = new JsonObject();
        for (String f : FILTERS) {
            if (q.containsKey(f) && f.startsWith("only")) {
                filters.addProperty(f, Boolean.parseBoolean(q.get(f)));
            } else if (q.containsKey(f)) {
                filters.addProperty(f, q.get(f));
            }
        }
        JsonObject r = new JsonObject();
        r.add("folders", folders(own));
        r.add("response", response);
        r.add("highlighting", highlighting);
        r.add("filters", filters);
        r.addProperty("secondSearch", false);
        return r;
    }

    private static List<String> topicsIn(String text, List<JsonObject> own) {
        List<String> in = new ArrayList<>();
        for (JsonObject t : own) {
            if (holds(text, t.get("cleanPhrase").getAsString())) {
                in.add(t.get("cleanPhrase").getAsString());
            }
        }
        return in;
    }

    /** The article of the hit's page: its id, headline and department (media.json), else the page's id and title. */
    private String[] article(Hit h) throws IOException {
        File media = new File(h.issue.dir, "zip/media.json");
        if (media.isFile()) {
            JsonObject all = JsonParser.parseString(Files.readString(media.toPath())).getAsJsonObject();
            if (all.has(Integer.toString(h.page))) {
                JsonObject a = all.getAsJsonArray(Integer.toString(h.page)).get(0).getAsJsonObject();
                return new String[] {a.get("articleId").getAsString(), a.get("hauptzeile").getAsString(), a.get("resort").getAsString()};
            }
        }
        String title = "Seite " + h.page;
        File content = new File(h.issue.dir, "zip/content.xml");
        if (content.isFile()) {
            Matcher m = Pattern.compile("<page nr=\"" + h.page + "\" title=\"([^\"]*)\"").matcher(Files.readString(content.toPath()));
            title = m.find() ? m.group(1) : title;
        }
        return new String[] {h.id(), title, ""};
    }

    /** Some words around each of the first two places of the first phrase found, the phrase in bold. */
    private static JsonArray snippets(String text, List<String> phrases) {
        JsonArray snippets = new JsonArray();
        String lower = text.toLowerCase(Locale.GERMAN);
        for (String phrase : phrases) {
            String wanted = phrase.toLowerCase(Locale.GERMAN);
            for (int at = lower.indexOf(wanted); at >= 0 && snippets.size() < 2; at = lower.indexOf(wanted, at + phrase.length())) {
                int from = Math.max(0, text.lastIndexOf(' ', Math.max(0, at - 60)));
                int to = text.indexOf(' ', Math.min(text.length(), at + phrase.length() + 60));
                to = to < 0 ? text.length() : to;
                snippets.add((from > 0 ? "… " : "") + escape(text.substring(from, at).trim()) + " <b>" + escape(text.substring(at, at + phrase.length()))
                        + "</b> " + escape(text.substring(at + phrase.length(), to).trim()) + (to < text.length() ? " …" : ""));
            }
            if (snippets.size() > 0) {
                return snippets;
            }
        }
        return one(escape(text.substring(0, Math.min(120, text.length()))));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static JsonArray one(String s) {
        JsonArray a = new JsonArray();
        a.add(s);
        return a;
    }

    private int companyId() throws IOException {
        return data.companies(base).get(0).getAsJsonObject().get("companyId").getAsInt();
    }
}

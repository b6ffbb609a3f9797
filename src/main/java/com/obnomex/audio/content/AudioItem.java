/*
 * Describes one playable audio entry built from JSON, holding its stream URL, the document it
 * belongs to, the article ids it covers and display texts. When the JSON has no title, the
 * constructors fill title, subtitle, teaser, ressort and artwork from a
 * P4PAudioItemContentResolver by matching article ids through fillFromResolver; the first
 * constructor builds that resolver itself from the document's media catalog. getMediaId and
 * matchesId give the item's identity to callers, and toJson and toBaseJson write a form that the
 * first constructor reads back.
 */
package com.obnomex.audio.content;

import android.net.Uri;

import com.obnomex.audio.media.MediaItem;
import com.obnomex.base.App;
import com.obnomex.base.DeviceSettings;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.p4p.media.MediaCache;
import com.obnomex.p4p.media.MediaCatalog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AudioItem implements MediaItem {
    private Uri uri;
    private String url;
    private int itemId;
    private String uuid;
    protected String title;
    protected String subtitle;
    protected String teaser;
    protected String ressort;
    protected String artworkUrl;
    /**
     * Ids in JSON order; entries taken from an "articleIds" array can be empty strings.
     */
    private List<String> articleIds;
    private int documentId;
    private String documentName;
    private Date documentDate;
    private PdfDocument document;
    protected long duration;

    public AudioItem(JSONObject jsonObject) {
        this.itemId = jsonObject.optInt("id", -1);
        this.uuid = jsonObject.optString("uuid", null);
        this.url = jsonObject.optString("url");
        this.uri = Uri.parse(url);
        this.document = null;
        // "docId" wins over "documentId", and with neither the id stays -1. toBaseJson always
        // writes "docId", so JSON it produced is read through the first key.
        if ((this.documentId = jsonObject.optInt("docId", -1)) == -1) {
            this.documentId = jsonObject.optInt("documentId", -1);
        }
        this.documentName = jsonObject.optString("docName");
        long ms = jsonObject.optLong("docDate", 0);
        // docDate is epoch milliseconds; 0 or a missing key gives a null date, which toBaseJson
        // then omits.
        this.documentDate = (ms != 0) ? new Date(ms) : null;

        this.articleIds = new ArrayList<>();
        JSONArray articleIds = jsonObject.optJSONArray("articleIds");
        // optString(i) gives an empty string rather than null for an absent entry, so empty ids
        // can land in the list; getMediaId skips them.
        if (articleIds != null && articleIds.length() > 0) {
            for (int i = 0; i < articleIds.length(); ++i) {
                String articleId = articleIds.optString(i);
                if (articleId != null) {
                    this.articleIds.add(articleId);
                }
            }
        }
        // optString without a fallback returns an empty string for a missing key, which is why the
        // title check below tests the length.
        this.title = jsonObject.optString("title");
        this.subtitle = jsonObject.optString("subtitle");
        this.teaser = jsonObject.optString("teaser");
        this.ressort = jsonObject.optString("ressort");
        this.artworkUrl = jsonObject.optString("artworkUrl");
        this.duration = jsonObject.optLong("duration", 0);

        // No title stored: look up the document and take the details from its article catalog
        if (this.title == null || this.title.length() == 0) {
            // Lookup order is the current bundle from the app state first, then the ArchStore.
            // Either may be absent, leaving document null and the texts empty.
            if (App.getInstance().getAppState() != null && App.getInstance().getAppState().getBundle() != null) {
                document = App.getInstance().getAppState().getBundle().getDocumentById(this.documentId);
            }
            if (document == null && App.getInstance().getArchStore() != null) {
                document = App.getInstance().getArchStore().getIssue(this.documentId);
            }
            if (document != null) {
                MediaCatalog catalog = MediaCache.getInstance().loadCatalog(document);
                // getMediaId() here is the first non-empty article id, falling back to the uuid or
                // the URL hash when the item lists no usable article id.
                fillFromResolver(new P4PAudioItemContentResolver(catalog, document.getId()), getMediaId());
            }
        }
    }

    /**
     * Reads the same fields as the first constructor but does no global lookup. The supplied
     * resolver, which may be null, fills the texts from the first listed article id it knows, and
     * only when the JSON title is empty. Later ids are still collected but are no longer looked
     * up.
     */
    public AudioItem(JSONObject jsonObject, P4PAudioItemContentResolver resolver) {
        this.itemId = jsonObject.optInt("id", -1);
        this.uuid = jsonObject.optString("uuid", null);
        this.url = jsonObject.optString("url");
        this.uri = Uri.parse(url);
        this.document = null;
        if ((this.documentId = jsonObject.optInt("docId", -1)) == -1) {
            this.documentId = jsonObject.optInt("documentId", -1);
        }
        this.documentName = jsonObject.optString("docName");
        long ms = jsonObject.optLong("docDate", 0);
        this.documentDate = (ms != 0) ? new Date(ms) : null;
        this.title = jsonObject.optString("title");
        this.subtitle = jsonObject.optString("subtitle");
        this.teaser = jsonObject.optString("teaser");
        this.ressort = jsonObject.optString("ressort");
        this.artworkUrl = jsonObject.optString("artworkUrl");
        this.duration = jsonObject.optLong("duration", 0);
        this.articleIds = new ArrayList<>();
        boolean isInfoFetched = (this.title != null && this.title.length() != 0);
        JSONArray articleIds = jsonObject.optJSONArray("articleIds");
        if (articleIds != null && articleIds.length() > 0) {
            for (int i = 0; i < articleIds.length(); ++i) {
                String articleId = articleIds.optString(i);
                if (articleId != null) {
                    this.articleIds.add(articleId);
                    if (!isInfoFetched && resolver != null) {
                        isInfoFetched = fillFromResolver(resolver, articleId);
                    }
                }
            }
        }
    }

    /**
     * Copies the texts from the first ArticleInfo whose id equals articleId ignoring case,
     * overwriting the JSON values even with nulls. artworkUrl then becomes a local file path or
     * null. Returns false and changes nothing when no article matches.
     */
    private boolean fillFromResolver(P4PAudioItemContentResolver resolver, String articleId) {
        for (ArticleInfo ai : resolver.getItems()) {
            if (ai.getArticleId().equalsIgnoreCase(articleId)) {
                this.title = ai.getTitle();
                this.subtitle = ai.getSubtitle();
                this.teaser = ai.getTeaser();
                this.ressort = ai.getRessort();
                this.artworkUrl = ai.getImagePath();
                return true;
            }
        }
        return false;
    }


    /**
     * document must be non-null, because its id, name and release date are read directly and
     * replace the JSON document fields. Article ids come from exactly one source, in priority
     * order: "identityCollection" objects, then the "articleIds" array, then a single "articleId".
     * An empty identityCollection array still wins and yields no ids.
     */
    public AudioItem(JSONObject jsonObject, PdfDocument document, P4PAudioItemContentResolver resolver) {
        this.itemId = jsonObject.optInt("id", -1);
        this.uuid = jsonObject.optString("uuid", null);
        this.url = jsonObject.optString("url");
        this.uri = Uri.parse(url);
        this.document = document;
        this.documentId = document.getId();
        this.documentName = document.getName();
        this.documentDate = document.getReleaseDateFull();
        this.title = jsonObject.optString("title");
        this.subtitle = jsonObject.optString("subtitle");
        this.teaser = jsonObject.optString("teaser");
        this.ressort = jsonObject.optString("ressort");
        this.artworkUrl = jsonObject.optString("artworkUrl");
        this.duration = jsonObject.optLong("duration", 0);
        this.articleIds = new ArrayList<>();
        boolean isInfoFetched = (this.title != null && this.title.length() != 0);
        JSONArray identities = jsonObject.optJSONArray("identityCollection");
        JSONArray articleIds = jsonObject.optJSONArray("articleIds");
        if (identities != null) {
            for (int i = 0; i < identities.length(); ++i) {
                JSONObject identity = identities.optJSONObject(i);
                if (identity != null) {
                    // In this branch an empty or missing articleId is skipped, unlike in the
                    // articleIds branch.
                    String articleId = identity.optString("articleId", null);
                    if (articleId != null && articleId.length() > 0) {
                        this.articleIds.add(articleId);
                        if (!isInfoFetched && resolver != null) {
                            isInfoFetched = fillFromResolver(resolver, articleId);
                        }
                    }
                }
            }
        } else if (articleIds != null && articleIds.length() > 0) {
            for (int i = 0; i < articleIds.length(); ++i) {
                String articleId = articleIds.optString(i);
                if (articleId != null) {
                    this.articleIds.add(articleId);
                    if (!isInfoFetched && resolver != null) {
                        isInfoFetched = fillFromResolver(resolver, articleId);
                    }
                }
            }
        } else {
            // With a null fallback, a missing key gives null here instead of an empty string, so
            // no id is added.
            String articleId = jsonObject.optString("articleId", null);
            if (articleId != null) {
                this.articleIds.add(articleId);
                if (!isInfoFetched && resolver != null) {
                    fillFromResolver(resolver, articleId);
                }
            }
        }
    }

    @Override
    public final String getMediaId() {
        for (String articleId : this.articleIds) {
            if (articleId.length() > 0) {
                return articleId;
            }
        }
        if (this.uuid != null) {
            return this.uuid;
        }
        return DeviceSettings.md5Hex(this.url);
    }

    /**
     * True when id equals the uuid or any article id, ignoring case; a null uuid never matches
     * because equalsIgnoreCase(null) is false. Unlike getMediaId, the URL hash is not checked.
     */
    public final boolean matchesId(String id) {
        if (id == null) {
            return false;
        }
        if (id.equalsIgnoreCase(this.uuid)) {
            return true;
        }
        for (String articleId : this.articleIds) {
            if (articleId.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Uri getUri() {
        return this.uri;
    }

    @Override
    public final CharSequence getTitle() {
        return this.title;
    }

    @Override
    public final CharSequence getSubtitle() {
        return this.subtitle;
    }

    @Override
    public final CharSequence getDescription() {
        return this.teaser;
    }

    @Override
    public final CharSequence getSection() {
        return this.ressort;
    }

    @Override
    public final CharSequence getParentName() {
        return this.documentName;
    }

    @Override
    public final Date getDate() {
        return this.documentDate;
    }

    @Override
    public final long getPlaybackPosition() {
        return this.duration;
    }

    @Override
    public final String getArtworkUrl() {
        return this.artworkUrl;
    }

    @Override
    public final Object getTag() {
        return this.document;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        JSONObject jsonObject = toBaseJson();
        if (this.title != null) {
            jsonObject.put("title", this.title);
        }
        if (this.subtitle != null) {
            jsonObject.put("subtitle", this.subtitle);
        }
        if (this.teaser != null) {
            jsonObject.put("teaser", this.teaser);
        }
        if (this.ressort != null) {
            jsonObject.put("ressort", this.ressort);
        }
        if (this.artworkUrl != null) {
            jsonObject.put("artworkUrl", this.artworkUrl);
        }
        return jsonObject;
    }

    /**
     * Writes only identity and document fields. id is left out when it is -1, docId is always
     * written, and articleIds only when the list is non-empty, including any empty id strings it
     * holds.
     */
    public final JSONObject toBaseJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        if (this.itemId != -1) {
            jsonObject.put("id", this.itemId);
        }
        if (this.uuid != null) {
            jsonObject.put("uuid", this.uuid);
        }
        jsonObject.put("url", this.url);
        jsonObject.put("docId", this.documentId);
        if (this.documentName != null) {
            jsonObject.put("docName", this.documentName);
        }
        if (this.documentDate != null) {
            jsonObject.put("docDate", this.documentDate.getTime());
        }
        jsonObject.put("duration", this.duration);
        JSONArray articleIds = new JSONArray();
        for (String articleId : this.articleIds) {
            articleIds.put(articleId);
        }
        if (articleIds.length() > 0) {
            jsonObject.put("articleIds", articleIds);
        }
        return jsonObject;
    }
}

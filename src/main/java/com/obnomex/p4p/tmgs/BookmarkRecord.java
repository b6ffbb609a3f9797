/*
 * Parses one bookmark from a JSON object and keeps its identifiers and release date, and looks up
 * its document when asked. The constructor reads field by field with a Gson JsonReader and skips
 * any key it does not handle.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import com.google.gson.stream.JsonReader;

import org.json.JSONObject;

public final class BookmarkRecord {
    protected String bookmarkId;
    protected String articleId;
    protected String topicId;

    protected String releaseDateText;
    protected int pdfPlaceId;
    protected Date releaseDate;

    protected int documentId;

    protected JSONObject json = new JSONObject();

    /**
     * Expects the reader to be positioned at the start of an object. It leaves the reader just
     * past the object's end, and any field that is absent stays null or 0.
     */
    public BookmarkRecord(JsonReader reader, DateFormat format) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            // The JSON "id" key is stored as the topic id.
            if (name.equals("id")) {
                topicId = reader.nextString();
            }
            else if (name.equals("document_id")) {
                documentId = reader.nextInt();
            }
            else if (name.equals("pdf_place_id")) {
                pdfPlaceId = reader.nextInt();
            }
            else if (name.equals("release_date")) {
                releaseDateText = reader.nextString();
                try {
                    // The raw text is kept even when parsing fails, so releaseDateText can be set
                    // while releaseDate stays null.
                    releaseDate = format.parse(releaseDateText);
                } catch (Throwable thr) {
                    // an unparsable date leaves the release date unset
                }

            }
            // "hermesId" is only taken when no article id was read before
            else if (name.equals("article_id") ||
                    (name.equals("hermesId") && articleId == null)) {
                // "article_id" always overwrites. A "hermesId" that arrives after an article id is
                // already set falls through to skipValue, so its value is consumed and the reader
                // stays in step.
                articleId = reader.nextString();
            }
            else if (name.equals("bookmarkId")) {
                bookmarkId = reader.nextString();
            } else {
                // Skipping unknown values is required: without it the next nextName call would hit
                // a value instead of a name and throw.
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public final Date getReleaseDate() {
        return releaseDate;
    }

    public final String getTopicId() {
        return topicId;
    }

    public final String getArticleId() {
        return articleId;
    }

    public final String getBookmarkId() {
        return bookmarkId;
    }

    public final int getPdfPlaceId() {
        return pdfPlaceId;
    }

    public final int getDocumentId() {
        return documentId;
    }

    /**
     * Tries the document bundle in the current app state first, then the archive store. If neither
     * has the document, or any lookup throws, it returns null.
     */
    public final PdfDocument getTopic() {
        try {
            PdfDocument document = App.getInstance().getAppState().getBundle().getDocumentById(documentId);
            if (document != null) { return document; }
            document = App.getInstance().getArchStore().getIssue(documentId);
            if (document != null) return document;
        } catch (Throwable thr) {
            // Fall through
        }
        return null;
    }
}

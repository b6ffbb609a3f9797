/*
 * Builds CloudBookmark objects from three sources: cloud files with metadata, key-value entries
 * whose key encodes ids, and cb-prefixed JSON. fromCloudFile and the key-value builders look the
 * document up first in the app state's bundle and then in the archive store. They derive
 * sortOrder, rank, versionNo and flags from its release date. Every builder catches any Throwable,
 * prints it and returns null, so callers must handle null. Static helpers also create a manager
 * registered for store events, or a client bound to CloudBookmarksService.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.obnomex.events.EventBus;
import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.util.ParseUtils;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public final class CloudBookmarkFactory {

    public final CloudBookmark fromCloudFile(CloudFile file) {
        try {
            if (file.isDeleted())
                return null;

            // Only the three listed types pass. A file whose metadata lacks Type defaults to
            // "bookmark" and is therefore rejected.
            String type = file.getMetadataString("Type", "bookmark");
            if (!(type.equals("cut_out")
                    || type.equals("text_cut")
                    || type.equals("text_article")))
                return null;

            CloudBookmark bookmark = new CloudBookmark();
            bookmark.bookmarkType = type;
            bookmark.cloudFile = file;
            // Missing or unparsable metadata falls back to these values: Timestamp 0, Issueid -1,
            // Pageid 1 and Groupid -1.
            bookmark.timestamp = ParseUtils.parseLong(file.getMetadataString("Timestamp", null), 0L);
            bookmark.pdfId = ParseUtils.parseInt(file.getMetadataString("Issueid", null), -1);
            bookmark.articleId = file.getMetadataString("Articleid", null);

            // The archive store is tried only when the bundle finds nothing. With no document
            // found, item and releaseDate stay unset.
            PdfDocument item = App.getInstance().getAppState().getBundle().getDocumentById(bookmark.pdfId);
            if (item == null)
                item = App.getInstance().getArchStore().getIssue(bookmark.pdfId);

            if (item != null) {
                bookmark.item = item;

                bookmark.releaseDate = item.getReleaseDateFull();
            }

            Calendar cal = Calendar.getInstance();
            // A missing release date is replaced by epoch 0, read in the default time zone, so the
            // derived fields still get values.
            cal.setTime(bookmark.releaseDate == null ? new Date(0) : bookmark.releaseDate);

            // Calendar fields are copied as they are. A release date in March gives rank 2 because
            // MONTH is zero-based, versionNo is DAY_OF_WEEK (1 for Sunday up to 7 for Saturday),
            // and flags is the day of the month.
            bookmark.sortOrder = cal.get(Calendar.YEAR);
            bookmark.rank = cal.get(Calendar.MONTH);
            bookmark.versionNo = cal.get(Calendar.DAY_OF_WEEK);
            bookmark.flags = cal.get(Calendar.DAY_OF_MONTH);

            bookmark.rawPageNo = ParseUtils.parseInt(file.getMetadataString("Pageid", null), 1);
            bookmark.pdfGroupId = ParseUtils.parseInt(file.getMetadataString("Groupid", "-1"), -1);

            String require = file.getMetadataString("Requireissue", "1");
            // Only "0" and "false", in any case, give false. "1" and "true" give true, and any
            // other text, such as "yes" or an empty string, also falls through to true.
            bookmark.requirePdf = require == null ||
                    require.equalsIgnoreCase("1") ||
                    (!require.equalsIgnoreCase("0") &&
                            (require.equalsIgnoreCase("true") ||
                                    !require.equalsIgnoreCase("false")));

            // Defaults to getPlatform's "Android" when the file has no Platform entry.
            bookmark.platform = file.getMetadataString("Platform", getPlatform());

            return bookmark;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public final CloudBookmark createCutOut(Bitmap bm, int pdfId, int pdfGroupId, Date pdfReleaseDate, int rawPageNo) {
        try {
            CloudBookmark bookmark = new CloudBookmark();
            bookmark.bookmarkType = "cut_out";
            bookmark.pdfGroupId = pdfGroupId;
            bookmark.pdfId = pdfId;
            bookmark.releaseDate = pdfReleaseDate;
            // rawPageNo is stored one-based: a page index of 0 becomes Pageid "1", which also
            // matches the Pageid default in fromCloudFile.
            bookmark.rawPageNo = rawPageNo + 1;
            bookmark.platform = getPlatform();
            App.getInstance();
            bookmark.timestamp = App.getCurrentTimeSeconds();

            // All metadata values are written as strings because fromCloudFile parses them back
            // with ParseUtils. No Requireissue or Articleid is written, so reading the file back
            // gives requirePdf true and a null articleId.
            JSONObject metadata = new JSONObject();
            metadata.put("Type", bookmark.bookmarkType);
            metadata.put("Groupid", Integer.toString(bookmark.pdfGroupId));
            metadata.put("Issueid", Integer.toString(bookmark.pdfId));
            metadata.put("Pageid", Integer.toString(bookmark.rawPageNo));
            metadata.put("Platform", bookmark.platform);
            metadata.put("Timestamp", Long.toString(bookmark.timestamp));

            // The file is named after the current time in milliseconds, has no CloudStore and is
            // created unsynced, so needsSync reports true.
            bookmark.cloudFile = new CloudFile(null, Long.toString(System.currentTimeMillis()), new Date(), metadata, false);

            // The document is attached only when app state exists; otherwise item stays unset.
            if (App.getInstance().getAppState() != null)
                bookmark.item = App.getInstance().getAppState().getBundle().getDocumentById(bookmark.pdfId);

            bookmark.setContent(bm);

            return bookmark;
        }catch (Throwable t){
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Invalid JSON text is caught here, and missing cb keys are caught inside parseBookmark; both
     * give null.
     */
    public final CloudBookmark fromJsonString(String json) {
        try {
            JSONObject obj = new JSONObject(json);

            return parseBookmark(obj);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public final CloudBookmark fromKeyValue(CloudKeyValue entry) {
        try {
            if (entry.isDeleted())
                return null;

            // Keys starting with "bmp_" are page bookmarks and keys starting with "av_" carry an
            // article id. Any other key gives null.
            if (entry.getKey().startsWith("bmp_"))
                return bookmarkFromKeyValue(entry);
            else if (entry.getKey().startsWith("av_"))
                return avBookmarkFromKeyValue(entry);

            return null;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Registers the manager for the store's init, sync and file-ready events, before the manager
     * is returned.
     */
    public static CloudBookmarkManager initManager() {
        CloudBookmarkManager manager = new CloudBookmarkManager();

        EventBus.register("evCloudManagerInitialized", manager);
        EventBus.register("evCloudManagerSync", manager);
        EventBus.register("evCloudManagerFileReady", manager);

        return manager;
    }

    /**
     * The client is returned before the connection completes, so its calls return defaults until
     * onServiceConnected sets the service. Null is returned only if creating the client or binding
     * throws.
     */
    public static CloudBookmarkManager bindManager(Context ctx) {
        try {
            BookmarkServiceClient manager = new BookmarkServiceClient();

            ctx.bindService(new Intent(ctx, CloudBookmarksService.class),
                    manager.connection,
                    Context.BIND_AUTO_CREATE);

            return manager;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Always returns "Android".
     */
    private static String getPlatform() {
        App.getInstance();
        App.getInstance();
        return "Android";
    }

    private static CloudBookmark parseBookmark(JSONObject obj) {
        try {
            CloudBookmark bookmark = new CloudBookmark();
            // cbType, cbPdfId, cbPdfGroupId, cbRawPageNo, cbRequirePdf, cbTimestamp, cbReleaseDate
            // and cbPlatform are required, and any missing one makes the result null. cbArticleId,
            // cbCloudKV and cbCloudFile may be absent, in which case those fields are left null.
            bookmark.bookmarkType = obj.getString("cbType");
            bookmark.pdfId = obj.getInt("cbPdfId");
            bookmark.articleId = obj.optString("cbArticleId", null);
            bookmark.pdfGroupId = obj.getInt("cbPdfGroupId");
            bookmark.rawPageNo = obj.getInt("cbRawPageNo");
            bookmark.requirePdf = obj.getBoolean("cbRequirePdf");
            bookmark.timestamp = obj.getLong("cbTimestamp");
            // cbReleaseDate holds epoch milliseconds. sortOrder, rank, versionNo and flags are not
            // derived on this path.
            bookmark.releaseDate = new Date(obj.getLong("cbReleaseDate"));
            bookmark.platform = obj.getString("cbPlatform");
            bookmark.cloudKv = CloudKeyValue.fromJson(obj.optJSONObject("cbCloudKV"));
            bookmark.cloudFile = CloudFile.fromJson(obj.optJSONObject("cbCloudFile"));

            if (App.getInstance().getAppState() != null)
                bookmark.item = App.getInstance().getAppState().getBundle().getDocumentById(bookmark.pdfId);

            return bookmark;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    private static CloudBookmark avBookmarkFromKeyValue(CloudKeyValue value) {
        try {
            if (value.isDeleted())
                return null;
            if (!value.getKey().startsWith("av_"))
                return null;

            CloudBookmark bookmark = new CloudBookmark();
            bookmark.platform = "";
            bookmark.cloudKv = value;
            // The entry's value is read as the timestamp, or 0 when it is not a number.
            bookmark.timestamp = value.getLongValue(0);

            // The limit of 4 keeps underscores in the article id, so "av_12_345_a_b" splits into
            // group 12, pdf 345 and article "a_b". Fewer than four parts marks the entry deleted.
            // Non-numeric ids throw instead and return null without marking the entry.
            String[] data = value.getKey().split("_", 4);
            if (data.length != 4) {
                value.markDeleted();
                return null;
            }
            int pdfGroupId = Integer.parseInt(data[1]);
            int pdfId = Integer.parseInt(data[2]);
            String articleId = data[3];

            bookmark.pdfGroupId = pdfGroupId;
            bookmark.pdfId = pdfId;
            bookmark.articleId = articleId;
            bookmark.rawPageNo = -1;
            bookmark.bookmarkType = "av_bookmark";
            bookmark.requirePdf = true;

            PdfDocument item = App.getInstance().getAppState().getBundle().getDocumentById(pdfId);
            if (item == null)
                item = App.getInstance().getArchStore().getIssue(pdfId);

            if (item != null) {
                bookmark.item = item;

                // A found document overrides the group id parsed from the key.
                bookmark.pdfGroupId = item.getGroupId();
                bookmark.releaseDate = item.getReleaseDateFull();
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(bookmark.releaseDate == null ? new Date(0) : bookmark.releaseDate);

            bookmark.sortOrder = cal.get(Calendar.YEAR);
            bookmark.rank = cal.get(Calendar.MONTH);
            bookmark.versionNo = cal.get(Calendar.DAY_OF_WEEK);
            bookmark.flags = cal.get(Calendar.DAY_OF_MONTH);
            return bookmark;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    private static CloudBookmark bookmarkFromKeyValue(CloudKeyValue value) {
        try {
            if (value.isDeleted())
                return null;
            if (!value.getKey().startsWith("bmp_"))
                return null;

            CloudBookmark bookmark = new CloudBookmark();
            bookmark.platform = "";
            bookmark.cloudKv = value;
            bookmark.timestamp = value.getLongValue(0);

            // Without a limit, the key must have exactly three parts: "bmp_345_7" gives pdf 345
            // and page 7. "bmp_345_7_x" marks the entry deleted, and so does "bmp_345_", because
            // split drops trailing empty parts.
            String[] data = value.getKey().split("_");
            if (data.length != 3) {
                value.markDeleted();
                return null;
            }
            int pdfId = Integer.parseInt(data[1]);
            int pageNo = Integer.parseInt(data[2]);

            bookmark.pdfId = pdfId;
            bookmark.rawPageNo = pageNo;
            bookmark.bookmarkType = "bookmark";
            bookmark.requirePdf = true;

            PdfDocument item = App.getInstance().getAppState().getBundle().getDocumentById(pdfId);
            if (item == null)
                item = App.getInstance().getArchStore().getIssue(pdfId);

            if (item != null) {
                bookmark.item = item;

                // pdfGroupId is set only from a found document, since the key carries no group id.
                bookmark.pdfGroupId = item.getGroupId();
                bookmark.releaseDate = item.getReleaseDateFull();
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(bookmark.releaseDate == null ? new Date(0) : bookmark.releaseDate);

            bookmark.sortOrder = cal.get(Calendar.YEAR);
            bookmark.rank = cal.get(Calendar.MONTH);
            bookmark.versionNo = cal.get(Calendar.DAY_OF_WEEK);
            bookmark.flags = cal.get(Calendar.DAY_OF_MONTH);
            return bookmark;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }
}

/*
 * Represents one file of a CloudStore: its name, metadata JSON, modification date and its synced,
 * downloaded and deleted flags. download hands the object to the store's executor. run then
 * fetches the remote path into the local file, calls the store's writeFileIndex and posts
 * evCloudManagerFileReady, or posts evCloudManagerError with type 5 on failure. toJson and
 * fromJson convert the file to and from the form stored in bookmark JSON.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.util.FileUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public final class CloudFile implements Runnable {

    protected CloudStore manager;
    protected JSONObject metadata;
    protected String name;
    protected Date lastModified;
    protected boolean sync;
    protected boolean downloaded;
    protected boolean deleted;

    public CloudFile(CloudStore manager, String name, Date lastModified, JSONObject metadata, boolean sync) {
        this.manager = manager;
        this.name = name;
        this.lastModified = lastModified;
        this.metadata = metadata;
        this.downloaded = false;
        this.sync = sync;
    }

    public static CloudFile fromJson(JSONObject obj) {
        if (obj == null)
            return null;

        try {
            // Each call creates its own format because SimpleDateFormat is not thread-safe.
            final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // Any missing key or an unparsable date makes the result null. Dates keep whole
            // seconds only, so a round trip through toJson and fromJson drops milliseconds.
            CloudFile file = new CloudFile(CloudStore.getInstance(),
                    obj.getString("name"),
                    DATE_FORMAT.parse(obj.getString("lastModified")),
                    obj.getJSONObject("metadata"),
                    obj.getBoolean("isSync")
            );
            file.setDownloaded(obj.getBoolean("isDownloaded"));
            // A stored deleted flag is reapplied through deleteFile, which also removes the local
            // copy if one exists.
            if (obj.getBoolean("isDeleted"))
                file.deleteFile();
            return file;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public final String getMetadataString(String key, String def) {
        // Android's optString returns the fallback when the key is absent, and returns a
        // non-string value in its string form.
        return metadata.optString(key, def);
    }

    public final void markSynced(boolean sync){
        this.sync = true;
    }

    public final boolean needsSync() {
        return !sync;
    }

    public final boolean isSync() {
        return sync;
    }

    public final synchronized void setDownloaded(boolean value) {
        downloaded = value;
    }

    public final boolean isDeleted() {
        return deleted;
    }

    public final boolean isDownloaded() {
        return downloaded;
    }

    public final File getFile() {
        return this.manager.fileFor(this.name);
    }

    public final String getName2() {
        return name;
    }

    public final Date getLastModified() {
        return lastModified;
    }

    public final JSONObject getMetadata() {
        return metadata;
    }

    public final JSONObject toJson() {
        try {
            final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            JSONObject obj = new JSONObject();
            obj.put("name", this.name);
            obj.put("lastModified", DATE_FORMAT.format(this.lastModified));
            obj.put("metadata", this.metadata);
            obj.put("isSync", this.sync);
            obj.put("isDeleted", this.deleted);
            obj.put("isDownloaded", this.downloaded);

            return obj;
        } catch (Throwable t) {
            t.printStackTrace();
            // An empty object makes fromJson return null, since name is required.
            return new JSONObject();
        }
    }

    public final boolean deleteFile() {
        // A file that is already absent counts as deleted. A failed delete sets deleted to false
        // and leaves downloaded as it was.
        deleted = !getFile().exists() || getFile().delete();

        if (deleted)
            downloaded = false;

        return deleted;
    }

    public final void download() {
        // Only the downloaded flag is checked, so calls made while a download is still queued
        // submit this object again.
        if (downloaded)
            return;

        this.manager.getExecutor().execute(this);
    }

    /**
     * Synchronized, so queued runs of the same file execute one at a time.
     */
    @Override
    public final synchronized void run() {
        try {
            Log.e("CloudFile.run()", "downloading: " + getFile().getName());

            if (!FileUtil.downloadFile(manager.resolvePath(this.name), getFile(), true))
                throw new Exception("File not downloaded");

            setDownloaded(true);

            // The index is written after downloaded is set and before the ready event, so
            // listeners run once both steps are done.
            manager.writeFileIndex();

            EventBus.post("evCloudManagerFileReady", this);

        } catch (Throwable t) {
            Log.e("CloudFile.run()", "error", t);

            EventBus.post("evCloudManagerError",
                    new CloudErrorEvent(manager, 5, t.getClass().getName(), t.getMessage(), t, null, this));
        }
    }
}

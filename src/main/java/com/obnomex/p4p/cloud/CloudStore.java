/*
 * Keeps the app's synced key/value entries and cloud file records in two in-memory maps, saves
 * them through FileUtil's encrypted streams under a per-account directory, and derives its server
 * URLs from the service and content base URLs given at construction. A single static instance is
 * replaced through rebuild(), which hands the old one to the factory. Loading, merging and
 * refreshing run as tasks on one serial executor, so they execute one after another in submission
 * order. A SyncTask works on snapshots copied by the synchronized getters and writes its results
 * back only through applySync, which then saves both files.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;
import com.obnomex.base.DeviceSettings;
import com.obnomex.util.FileUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * cloud manager
 */

public class CloudStore {
    public static final String simpleName = CloudStore.class.getSimpleName();

    /**
     * The current store; null until rebuild() runs, and set back to null if the factory fails.
     */
    private static CloudStore instance;
    /**
     * Replaceable through setFactory; rebuild() calls its create method.
     */
    private static CloudStoreFactory factory = new CloudStoreFactory();

    /**
     * Set by startLoad while an InitTask is queued or running; InitTask clears it when done, so
     * startLoad queues at most one at a time.
     */
    InitTask initTask;
    /**
     * Set by InitTask once loading finished, whether reading succeeded or it fell back to a server
     * refresh; isReady reads it.
     */
    boolean initialized = false;

    private boolean stale = true;

    public static void setFactory(CloudStoreFactory factory) {
        CloudStore.factory = factory;
    }

    public static boolean isReady() {
        return instance != null && instance.initialized;
    }

    /**
     * The factory either returns the same store after queuing a sync (same appId and ssoId) or
     * builds a new one; a null result leaves the static instance null.
     */
    public static void rebuild() {
        CloudStore oldInstance = instance;
        instance = factory.create(oldInstance);
        if(oldInstance != null) {
            oldInstance.stale = false;
        }
    }

    public static CloudStore getInstance() {
        return instance;
    }

    /**
     * Files are keyed by getName2() and entries by key, both guarded by this object's lock;
     * callers get copies through the getters.
     */
    protected HashMap<String, CloudFile> files = new HashMap<>();
    protected HashMap<String, CloudKeyValue> entries = new HashMap<>();

    protected final File rootDir;
    protected final File kvFile;
    protected final File fileIndexFile;
    protected final String appName;
    protected final String encryptionKey;
    protected final String serviceUrl;
    protected final String contentUrl;
    protected final String appId;
    protected final String ssoId;
    protected final String kvStoreUrl;
    protected final String queryString;
    protected final String addUrl;
    protected final String deleteUrl;
    protected final String mergeUrl;
    protected final String basePath;
    protected final String indexUrl;

    /**
     * All URLs are derived once here. Example: appId "a1" and ssoId null give queryString
     * "appId=a1"; with ssoId "s9" it becomes "appId=a1&ssoId=s9". The endpoints are plain suffixes
     * of serviceUrl, so serviceUrl must end with a slash, which the factory ensures.
     */
    protected CloudStore(File rootDir, String appName, String encryptionKey, String serviceUrl, String contentUrl, String appId, String ssoId) {
        this.rootDir = rootDir;
        this.kvFile = new File(rootDir, "kv");
        this.fileIndexFile = new File(rootDir, "fi");

        this.appName = appName;
        this.encryptionKey = encryptionKey;
        this.serviceUrl = serviceUrl;
        this.contentUrl = contentUrl;
        this.appId = appId;
        this.ssoId = ssoId;

        StringBuilder sb = new StringBuilder();
        sb.append("appId=").append(appId);
        sb.append(ssoId == null ? "" : "&ssoId=" + ssoId);
        this.queryString = sb.toString();

        this.kvStoreUrl = this.serviceUrl + "kvstore";
        this.addUrl = this.serviceUrl + "add";
        this.deleteUrl = this.serviceUrl + "del";
        this.mergeUrl = this.serviceUrl + "merge";

        sb.setLength(0);
        sb.append(contentUrl);
        // The folder on the content server is md5Hex of the ssoId, or of the appId when there is
        // none, concatenated with the app name, so an ssoId store and an appId-only store use
        // different folders.
        sb.append(DeviceSettings.md5Hex((ssoId == null ? appId : ssoId) + this.appName)).append("/");
        this.basePath = sb.toString();

        sb.setLength(0);
        sb.append(this.basePath).append("index.json");
        this.indexUrl = sb.toString();

        // The serial executor runs InitTask, SyncTask and SsoMergeTask one at a time in queue
        // order; the cached pool is only handed out by getExecutor.
        this.serialExecutor = Executors.newSingleThreadExecutor();
        this.poolExecutor = Executors.newCachedThreadPool();
    }

    /**
     * Only saves state: it creates the root directory if needed and rewrites both encrypted files
     * from the current maps. Any failure is posted as a CloudErrorEvent with code 6 and reported
     * as false instead of being thrown.
     */
    private synchronized boolean initialize() {
        try {
            if(!rootDir.exists()) {
                rootDir.mkdirs();
            }

            writeKvFile();
            writeFileIndex();
            return true;
        } catch (Throwable e) {
            EventBus.post(
                    "evCloudManagerError",
                    new CloudErrorEvent(this, 6, e.getClass().getName(), e.getMessage(), e, null,null));
            return false;
        }
    }

    /**
     * Layout, read back in the same order by readKvFile: int version 1, int count, then per entry
     * key, value, sync flag and deleted flag. writeUTF throws UTFDataFormatException for a string
     * over 65535 encoded bytes, which aborts the whole write.
     */
    private synchronized void writeKvFile() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        if(!rootDir.exists()) {
            rootDir.mkdirs();
        }

        OutputStream os = FileUtil.encryptedOutputStream(kvFile, encryptionKey);
        DataOutputStream dos = new DataOutputStream(os);

        dos.writeInt(1); //version
        dos.writeInt(entries.size());
        for (CloudKeyValue entry : entries.values()) {
            dos.writeUTF(entry.getKey());
            dos.writeUTF(entry.getValue());
            dos.writeBoolean(entry.isSync());
            dos.writeBoolean(entry.isDeleted());
        }
        dos.flush();
        dos.close();
    }

    /**
     * Replaces any existing entry with the same key; the new entry stays only in memory until the
     * next save.
     */
    public final synchronized CloudKeyValue createEntry(String key, String value) {
        CloudKeyValue entry = new CloudKeyValue(this, key, value);
        entries.put(key, entry);
        return entry;
    }

    public final File fileFor(String fileName) {
        return new File(rootDir, fileName);
    }

    public final synchronized void putFile(CloudFile cloudFile) {
        files.put(cloudFile.getName2(), cloudFile);
    }

    public final synchronized void putEntry(CloudKeyValue value) {
        entries.put(value.getKey(), value);
    }

    /**
     * Only a store that has an ssoId asks the server to merge; the request is queued behind any
     * pending load or sync, so it runs after them.
     */
    public final void syncWith(CloudStore otherStore) {
        if(this.ssoId == null) {
            return;
        }
        serialExecutor.execute(new SsoMergeTask(this, otherStore));
    }

    /**
     * Runs on the serial executor thread at the end of SyncTask.run, under this store's lock. Each
     * block is applied only if the task's flag for that step is set, so a failed step leaves the
     * matching local data unchanged.
     */
    final synchronized void applySync(SyncTask task) {
        switch(task.getMode()) {
            case SyncTask.MODE_MERGE:
                // Downloaded values replace local ones by key and keys the server did not return
                // are dropped. Example: local a=1 and b=2 with a server reply of only a=3 leaves
                // just a=3.
                if(task.isValuesMerged() && task.isValuesLoaded()) {
                    for (CloudKeyValue value : task.getDownloadedValues()) {
                        this.entries.put(value.getKey(), value);
                    }

                    for (CloudKeyValue value : task.getLocalOnlyValues()) {
                        this.entries.remove(value.getKey());
                    }
                }

                //files after upload
                if(task.isFilesUploaded()) {
                    for (CloudFile file : task.getConflictingFiles()) {
                        this.files.put(file.getName2(), file);
                    }
                }

                //files after deletion
                if(task.isFilesDone()) {
                    // A deleted file leaves the map only when isSync() reports it synced, which
                    // deleteFiles sets through markSynced(true) after a reply without ERROR;
                    // others stay marked deleted and are sent again on the next merge.
                    for (CloudFile file : task.getDeletedFiles()) {
                        if(file.isSync()) {
                            this.files.remove(file.getName2());
                        }
                    }
                }

                if(task.isFilesLoaded()) {
                    // Local files the server index did not list are dropped, while new and newer
                    // server files replace the local records and start downloading.
                    for (CloudFile file : task.getUnmatchedFiles()) {
                        this.files.remove(file.getName2());
                    }

                    for (CloudFile file : task.getNewFiles()) {
                        this.files.put(file.getName2(), file);
                        file.download();
                    }

                    for (CloudFile file : task.getUpdatedFiles()) {
                        this.files.put(file.getName2(), file);
                        file.download();
                    }
                }
            break;

            case SyncTask.MODE_REFRESH:
                // Refresh replaces everything, but only for the parts that loaded, so a failed
                // download keeps the existing local data.
                if(task.isValuesLoaded()) {
                    entries.clear();
                    for (CloudKeyValue value : task.getDownloadedValues()) {
                        this.entries.put(value.getKey(), value);
                    }
                }

                if(task.isFilesLoaded()) {
                    files.clear();
                    for (CloudFile file : task.getNewFiles()) {
                        this.files.put(file.getName2(), file);
                        file.download();
                    }
                }
            break;
        }

        // Saves the updated maps before announcing the result.
        initialize();

        if(task.getState() == SyncTask.DONE || task.getState() == SyncTask.ON_ERROR) {
            EventBus.post("evCloudManagerSync", task);
        }
    }

    public final String resolvePath(String filename) {
        return basePath + filename;
    }


    public final synchronized CloudKeyValue getEntry(String key) {
        return entries.get(key);
    }

    private ExecutorService serialExecutor;
    private ExecutorService poolExecutor;

    /**
     * Queues the one-time disk load; calls while a load is pending or after it finished do
     * nothing.
     */
    public final void startLoad() {
        if(!initialized && initTask == null) {
            initTask = new InitTask(this);
            serialExecutor.execute(initTask);
        }
    }

    public final String getAppId() {
        return appId;
    }

    public final String getSsoId() {
        return ssoId;
    }

    public final String getKvStoreUrl() {
        return kvStoreUrl;
    }

    public final String getQuery() {
        return queryString;
    }

    public final String getIndexUrl() {
        return indexUrl;
    }

    public final String getAddUrl() {
        return addUrl;
    }

    public final String getDeleteUrl() {
        return deleteUrl;
    }

    /**
     * Copies are taken under the lock, so a SyncTask can iterate them on the worker thread while
     * the store keeps changing.
     */
    public final synchronized List<CloudFile> getFiles() {
        return new ArrayList<>(files.values());
    }

    public final synchronized HashMap<String, CloudFile> getFileMap() {
        return new HashMap<>(files);
    }

    public final synchronized List<CloudKeyValue> getEntries() {
        return new ArrayList<>(entries.values());
    }

    public final synchronized HashMap<String, CloudKeyValue> getEntryMap() {
        return new HashMap<>(entries);
    }

    /**
     * Saves current state first, then queues a merge; the task copies the maps in its constructor,
     * so it sees the state as of this call, not as of when it runs.
     */
    public final synchronized void sync() {
        initialize();
        SyncTask task = new SyncTask(this, SyncTask.MODE_MERGE);
        serialExecutor.execute(task);
    }

    /**
     * Queues a full reload from the server without saving first; applySync then replaces local
     * data with whatever downloaded.
     */
    public final synchronized void refreshFromServer() {
        SyncTask task = new SyncTask(this, SyncTask.MODE_REFRESH);
        serialExecutor.execute(task);
    }

    /**
     * Clears the entries before reading, so a read that fails midway leaves only the entries read
     * so far. The version number is read and ignored.
     */
    protected final synchronized void readKvFile() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        entries.clear();

        InputStream is = FileUtil.decryptedInputStream(kvFile, encryptionKey);
        DataInputStream dis = new DataInputStream(is);

        dis.readInt(); //version
        final int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            String key = dis.readUTF();
            String value = dis.readUTF();
            CloudKeyValue cloudKeyValue = new CloudKeyValue(this, key, value);
            cloudKeyValue.setSync(dis.readBoolean());
            if(dis.readBoolean()) {
                cloudKeyValue.markDeleted();
            }
            entries.put(key, cloudKeyValue);
        }

        is.close();
        dis.close();
    }

    /**
     * Unlike readKvFile, this does not clear the file map first; records read here replace ones
     * with the same name and other records stay.
     */
    protected final synchronized void readFileIndex() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, JSONException {
        InputStream is = FileUtil.decryptedInputStream(this.fileIndexFile, encryptionKey);
        DataInputStream dis = new DataInputStream(is);

        dis.readInt(); //version
        final int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            final String name = dis.readUTF();
            final long timeRaw = dis.readLong();
            // Long.MIN_VALUE marks a missing lastModified date, matching writeFileIndex.
            final Date lastModified = timeRaw == Long.MIN_VALUE ? null : new Date(timeRaw);
            final boolean synced = dis.readBoolean();
            final boolean downloaded = dis.readBoolean();
            final boolean deleted = dis.readBoolean();
            final JSONObject metadata =  new JSONObject(dis.readUTF());

            CloudFile cloudFile = new CloudFile(this, name, lastModified, metadata, synced);
            cloudFile.setDownloaded(downloaded);
            if(deleted) {
                cloudFile.deleteFile();
            }

            files.put(cloudFile.getName2(), cloudFile);
        }

        is.close();
        dis.close();
    }


    /**
     * Layout after int version 1 and int count, per file: name, lastModified millis or
     * Long.MIN_VALUE, sync, downloaded and deleted flags, then the metadata JSON as a string.
     */
    protected final synchronized void writeFileIndex() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        if(!rootDir.exists()) {
            rootDir.mkdirs();
        }

        OutputStream os = FileUtil.encryptedOutputStream(this.fileIndexFile, encryptionKey);
        DataOutputStream dos = new DataOutputStream(os);

        dos.writeInt(1); //version
        dos.writeInt(files.size());
        for (CloudFile entry : files.values()) {
            dos.writeUTF(entry.getName2());
            dos.writeLong(entry.getLastModified() == null ? Long.MIN_VALUE : entry.getLastModified().getTime());
            dos.writeBoolean(entry.isSync());
            dos.writeBoolean(entry.isDownloaded());
            dos.writeBoolean(entry.isDeleted());
            dos.writeUTF(entry.getMetadata().toString());
        }
        dos.flush();
        dos.close();
    }

    /**
     * Hands out the cached thread pool, not the serial executor used for sync tasks.
     */
    public final ExecutorService getExecutor() {
        return poolExecutor;
    }
}

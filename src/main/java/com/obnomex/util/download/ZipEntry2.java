/*
 * Tracks one downloadable zip entry kept in its own directory, which holds a _pack_ file and a
 * _zdlinfo_ info file. flush writes the pack file name, entry name, checksum, created time and
 * modified time to the info file, and the directory constructor reads them back in that order, so
 * the two must change together. The reopening constructors compare the stored values with the
 * requested ones and keep the requested values as pending values, which delete applies after
 * removing the old directory. openLoader creates a ZipDownloadTask lazily; release and delete drop
 * the task and unregister it from the owning DownloadManager.
 */
package com.obnomex.util.download;

import com.obnomex.events.EventBus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ZipEntry2 {
    private DownloadManager owner;
    /**
     * Null until openLoader runs; release and delete set it back to null.
     */
    ZipDownloadTask loader;
    File dir;

    /**
     * True when the requested URL or URLs, checksum or modified time differ from what the info
     * file held. delete then replaces the stored values with the pending ones and clears this
     * flag.
     */
    private boolean dirty = false;

    private boolean readOnly = false;
    private String hint = null;
    private String tag = null;

    /**
     * Requested values waiting for delete to apply them. With several URLs, pendingName is null
     * and pendingNames is set instead.
     */
    private long pendingTime;
    private String pendingChecksum;
    private String pendingName;
    private String[] pendingNames;

    // package file and info file
    private File packFile;
    private File infoFile;

    /**
     * 0 for fresh or reset entries, and for reopened directories that have their pack file; 3 for
     * reopened directories without one. progressFor reports 0 for state 0, max for state 3 and the
     * loader's progress otherwise.
     */
    private int state; // integer state
    private String checksum;
    private long createdTime;
    private long modifiedTime;

    private String entryName;

    private String[] entryNames;

    /**
     * Throws IOException when _zdlinfo_ is missing or ends before all five values have been read.
     */
    ZipEntry2(DownloadManager owner, File dir) throws IOException {
        // initialize fields
        this.owner = owner;
        this.dir = dir;

        // read info file
        infoFile = new File(
                this.dir, "_zdlinfo_"
        );

        DataInputStream is = new DataInputStream(
                new FileInputStream(infoFile)
        );

        // Read in exactly the order flush writes them.
        packFile = new File(this.dir, is.readUTF());
        entryName = is.readUTF();
        checksum = is.readUTF();
        createdTime = is.readLong();
        modifiedTime = is.readLong();
        is.close();

        // set state, depending on the presence of _pack_ file
        if (packFile.exists()) {
            state = 0;
        } else {
            state = 3;
        }

    }

    /**
     * Creates a fresh entry for one URL in the directory parent/id. A null parent leaves dir and
     * both files null, which is how PreviewZipEntry builds its entries.
     */
    ZipEntry2(
            DownloadManager owner,
            File parent,
            String id,
            String url,
            String checksum,
            long modifiedTime
    ) {
        this.owner = owner;
        initFields(parent, id, url, checksum, modifiedTime);
    }

    /**
     * Creates a fresh entry for several URLs. entryName stays null until selectEntry picks one.
     */
    ZipEntry2(
            DownloadManager owner,
            File parent,
            String protoName,
            String[] urls,
            String checksum,
            long modifiedTime
    ) {
        this.owner = owner;
        initFieldsFromNames(parent, protoName, urls, checksum, modifiedTime);
    }

    /**
     * Reopens directory parent and marks it dirty unless URL, checksum and modified time all match
     * the stored values. For example, the same URL and checksum with a modified time of 1000
     * against a stored 900 is dirty, and so is a null checksum.
     */
    ZipEntry2(
            DownloadManager owner,
            File parent,
            String url,
            String checksum,
            long modifiedTime
    ) throws IOException {
        this(owner, parent);
        // read info file
        dirty = !(
                entryName.equals(url) &&
                        ((this.checksum.equals(checksum)) &&
                                (modifiedTime == this.modifiedTime))
        );

        pendingTime = modifiedTime;
        pendingChecksum = checksum;
        pendingName = url;

        if (state == 1 || state == 2) {
            if (dirty) {
                // purge current cache and start again
                this.delete();
                // parent.getParentFile() and parent.getName() rebuild the same path, so the entry
                // points again at the directory it just deleted, with state back at 0.
                initFields(parent.getParentFile(),
                        parent.getName(), url, checksum, modifiedTime);
            }
        }

    }

    ZipEntry2(
            DownloadManager owner,
            File parent,
            String[] urls,
            String checksum,
            long modifiedTime
    ) throws IOException {
        this(owner, parent);

        // Checksum and time must both match, and the stored entry name must also equal one of
        // urls. A stored "b" against {"a","b"} matches; an empty array never matches, so it always
        // makes the entry dirty.
        dirty = !(this.checksum.equals(checksum) &&
                (modifiedTime == this.modifiedTime));
        boolean diffUrls = true;
        for (int i = 0; i < urls.length; ++i) {
            if (entryName.equals(urls[i])) {
                diffUrls = false;
                break;
            }
        }

        dirty = dirty || diffUrls;

        pendingTime = modifiedTime;
        pendingChecksum = checksum;
        // Null here so that delete clears entryName; selectEntry picks a URL later.
        pendingName = null;
        pendingNames = urls;

        if (state == 1 || state == 2) {
            if (dirty) {
                // purge current cache and start again
                this.delete();
                initFieldsFromNames(parent.getParentFile(),
                        parent.getName(), urls, checksum, modifiedTime);
            }
        }

    }

    /**
     * Sets state to 0 and, when parent is given, points the entry at parent/id with the fixed file
     * names _pack_ and _zdlinfo_. createdTime is not touched.
     */
    private void initFields(File parent,
                            String id, String url, String checksum, long modifiedTime) {
        state = 0;

        if (parent != null) {
            dir = new File(parent, id);
            packFile = new File(dir, "_pack_");
            infoFile = new File(
                    dir, "_zdlinfo_"
            );
        }
        entryName = url;
        // Clearing entryNames makes selectEntry a no-op, so the single URL stays in place.
        entryNames = null;
        this.checksum = checksum;
        this.modifiedTime = modifiedTime;

    }

    private void initFieldsFromNames(File parent,
                                     String protoName, String[] names, String checksum, long modifiedTime) {
        state = 0;

        if (parent != null) {
            dir = new File(parent, protoName);
            packFile = new File(dir, "_pack_");
            infoFile = new File(
                    dir, "_zdlinfo_"
            );
        }
        // entryName must be set through selectEntry before flush, because writeUTF throws
        // NullPointerException on null.
        entryName = null;
        entryNames = names;
        this.checksum = checksum;
        this.modifiedTime = modifiedTime;
    }

    /**
     * Builds the same string getEventName gives; for example, 42 gives "pdfZipEvent-42".
     */
    public static String eventName(int versionNo) {
        return "pdfZipEvent-" + versionNo;
    }

    public synchronized int progressFor(int max) {

        if (state == 0) {
            return 0;
        } else if (state == 3) {
            return max;
        } else if (loader != null) {
            // Scales getStatus2 on a base of 1000: a status of 250 with max 100 gives 25000 / 1000
            // = 25.
            return (loader.getStatus2() * max) / 1000;
        } else {
            return 0;
        }
    }

    /**
     * Builds the task once and returns that same task on later calls; fullDownload matters only
     * when a task is built.
     */
    public synchronized DownloadTask openLoader(boolean fullDownload) {

        if (loader == null) {
            loader = new ZipDownloadTask(owner, this, fullDownload);
        }

        // check if loader was aborted. if so, try to recreate the loader
        if (loader.isAborted() && dir != null) {
            // The aborted task is replaced only when the directory can be removed; if removal
            // fails, the aborted task is returned unchanged.
            if (DownloadManager.deleteRecursively(dir)) {
                state = 0;

                // right now just try to create
                loader = null;
                loader = new ZipDownloadTask(owner, this, fullDownload);
            }
        }

        return loader;
    }

    public final void setHint(String hint) {
        this.hint = hint;
    }

    /**
     * Entries without a directory, such as previews, do nothing here and return true.
     */
    public synchronized boolean delete() {
        if (dir == null) {
            return true;
        }

        // An active task is aborted and unregistered before its files are removed.
        if (loader != null) {
            loader.abort();
            this.owner.removeDownload(loader);
        }
        loader = null;
        boolean delete = DownloadManager.deleteRecursively(dir);
        // Pending values replace the stored ones only when the entry is dirty, so deleting an
        // unchanged entry keeps its URL, checksum and time.
        if (dirty) {
            modifiedTime = pendingTime;
            checksum = pendingChecksum;
            entryName = pendingName;
            entryNames = pendingNames;
            dirty = false;
        }

        // post an event
        EventBus.post("evZipDirRemoved", this);

        // Reports only whether the recursive delete succeeded; the event above is posted in both
        // cases.
        return delete;
    }

    /**
     * java.io.File.listFiles returns null when dir does not exist or cannot be read; entries with
     * a null dir throw NullPointerException.
     */
    public File[] listFiles(String prefix, String suffix) {
        return dir.listFiles(new EntryNameFilter(this, prefix, suffix));
    }

    public synchronized DownloadTask getLoader() {
        return loader;
    }

    /**
     * Acts only on entries with several URLs. An index at or past the end is ignored, and a
     * negative index throws ArrayIndexOutOfBoundsException.
     */
    public void selectEntry(int index) {
        if (entryNames != null && index < entryNames.length) {
            entryName = entryNames[index];
        }
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    void setState(int newState) {
        state = newState;
    }

    public File[] listEntries() {
        // Everything in dir except the info file, including _pack_ and any cache folder.
        return dir.listFiles(new MetadataFilter(this));
    }

    /**
     * Requires dir; an entry built with a null parent throws NullPointerException here.
     */
    public String getName() {
        return dir.getName();
    }

    /**
     * The id of the document the entry downloads (entries are named by it), or -1 for entries
     * named otherwise, such as previews.
     */
    public int getDocumentId() {
        try {
            return Integer.parseInt(getName());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Only builds the path under dir; nothing is created on disk.
     */
    public File getCacheDir() {
        return new File(dir, "cache");
    }

    public boolean isPreview() {
        return getName().endsWith(".preview.zip");
    }

    /**
     * "42" parses directly to 42. For "42.preview.zip" the first parse fails, then the last 12
     * characters, the length of ".preview.zip", are dropped, giving 42. Any other name, including
     * one shorter than 12 characters, ends as -1.
     */
    public int getVersion() {
        try {
            // a plain old number
            return Integer.parseInt(getName());
        } catch (Throwable t) {
        }

        try {
            // cropped version, without the ".preview.zip" suffix
            String name = getName();
            String name2 = name.substring(0, name.length() - 12);
            return Integer.parseInt(name2);
        } catch (Throwable t) {
        }

        return -1;
    }

    public String getEventName() {
        return eventName(getVersion());
    }

    /**
     * Unlike delete, keeps the directory and does not abort the task: it only unregisters the task
     * and sets state back to 0, so the next openLoader builds a new one.
     */
    final synchronized void release() {
        // remove from DownloadManager
        owner.removeDownload(loader);
        loader = null;
        state = 0;
    }

    //============= Readers and writers

    // write its info
    final void flush() throws IOException {

        // create dir
        if (!dir.exists()) {
            // mkdir creates only the last level, so the parent directory must already exist;
            // otherwise opening the info file stream below throws FileNotFoundException.
            dir.mkdir();
        }

        // An empty pack file is created only in state 0, so an entry in any other state gets none
        // here.
        if (state == 0 &&
                !packFile.exists()) {
            packFile.createNewFile();
        }

        if (!infoFile.exists()) {
            infoFile.createNewFile();
        }

        DataOutputStream os = new DataOutputStream(
                new FileOutputStream(infoFile)
        );

        try {
            // Written in the order the reading constructor expects. writeUTF throws
            // NullPointerException on a null entryName or checksum, and UTFDataFormatException
            // when a string's encoded form is longer than 65535 bytes.
            os.writeUTF(packFile.getName());

            os.writeUTF(entryName);
            os.writeUTF(checksum);
            os.writeLong(createdTime);
            os.writeLong(modifiedTime);
        } finally {
            os.close();
        }

    }

    //============= Getters

    public final long getCreatedTime() {
        return createdTime;
    }

    public final String getEntryName() {
        return entryName;
    }

    public final String[] getEntryNames() {
        return entryNames;
    }

    public final long getModifiedTime() {
        return modifiedTime;
    }

    public final File getPackFile() {
        return packFile;
    }

    public final File getDir() {
        return dir;
    }

    public final boolean isReadOnly() {
        return readOnly;
    }

    public final String getHint() {
        return hint;
    }

    public final String getTag() {
        return tag;
    }
}

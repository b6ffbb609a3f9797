/*
 * Reads and writes bookmarks as CloudStore key-value entries and files. Page bookmarks use keys
 * "bmp_<a>_<page>", with a one-based page in the key and a zero-based index at the API.
 * "av_<a>_<b>_<c>" keys take their numbers unchanged, and "lrp_<a>" stores a last-read page.
 * Bookmark entries hold the current time in seconds; files join in through their "Issueid"
 * metadata and are turned into CloudBookmarks by the shared CloudBookmarkFactory. Each operation
 * first checks CloudStore.isReady and otherwise returns an empty list, false, 0 or nothing.
 * onEvent turns cloud initialization, sync and cut-out file events into a single
 * "evBookmarksUpdated" post.
 */
package com.obnomex.p4p.cloud;

import android.content.Context;
import android.util.Log;

import com.obnomex.events.EventBus;
import com.obnomex.events.EventListener;
import com.obnomex.base.App;
import com.obnomex.base.AppConfig;
import com.obnomex.base.GlobalAppMonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CloudBookmarkManager implements EventListener {
    private static CloudBookmarkManager instance;
    /**
     * Built once in the static initializer and shared by every static and instance method.
     */
    private static CloudBookmarkFactory bookmarkStore;
    
    static {
        CloudBookmarkManager.instance=null;
        CloudBookmarkManager.bookmarkStore = new CloudBookmarkFactory();
    }
    
    protected CloudBookmarkManager() {
    }

    public static CloudBookmarkFactory getBookmarkStore() {
        return CloudBookmarkManager.bookmarkStore;
    }

    /**
     * Collects entries and files for one number, keeping only those the factory converts into a
     * bookmark whose item has a group, and returns them newest first; an error returns whatever
     * was collected so far.
     */
    public static List<CloudBookmark> getBookmarksForIssue(final int numberToSearch) {
        final ArrayList list = new ArrayList();
        if (!CloudStore.isReady()) {
            return (List<CloudBookmark>) list;
        }
        try {
            final String key = Integer.toString(numberToSearch);
            final String key2 = "bmp_" + key;

            //Searching key-value bookmarks
            for (final CloudKeyValue cloudKeyValue : CloudStore.getInstance().getEntries()) {
                // The trailing "_" keeps "bmp_1_" from matching longer ids such as "bmp_12_3".
                if (cloudKeyValue.getKey().startsWith(key2 + "_")) {
                    final CloudBookmark fromKeyValue = CloudBookmarkManager.bookmarkStore.fromKeyValue(cloudKeyValue);
                    if (fromKeyValue == null || fromKeyValue.getItem() == null || fromKeyValue.getItem().getGroup() == null) {
                        continue;
                    }
                    list.add(fromKeyValue);
                } else if (cloudKeyValue.getKey().matches("av_[^_]+_" + key + "_.*")) {
                    final CloudBookmark fromKeyValue2 = CloudBookmarkManager.bookmarkStore.fromKeyValue(cloudKeyValue);
                    if (fromKeyValue2 == null || fromKeyValue2.getItem() == null || fromKeyValue2.getItem().getGroup() == null) {
                        continue;
                    }
                    list.add(fromKeyValue2);
                }
            }

            //Searching files whose "Issueid" metadata equals the key
            for (final CloudFile cloudFile : CloudStore.getInstance().getFiles()) {
                // Files without the metadata fall back to "-1".
                if (key.equals(cloudFile.getMetadataString("Issueid","-1"))) {
                    final CloudBookmark fromCloudFile = CloudBookmarkManager.bookmarkStore.fromCloudFile(cloudFile);
                    if (fromCloudFile == null || fromCloudFile.getItem() == null || fromCloudFile.getItem().getGroup() == null) {
                        continue;
                    }
                    list.add(fromCloudFile);
                }
            }
            if (list.size() > 1) {
                Collections.sort((List<Object>) list, new NewestFirstComparator());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return (List<CloudBookmark>) list;
    }

    /**
     * The boolean argument does not affect the result; every entry and file the factory converts,
     * with an item and group, is included.
     */
    public static List<CloudBookmark> getAllBookmarks(boolean b) {
        final ArrayList list = new ArrayList();
        if (!CloudStore.isReady()) {
            return (List<CloudBookmark>) list;
        }
        try {
            for (final CloudKeyValue cloudKeyValue : CloudStore.getInstance().getEntries()) {
                final CloudBookmark fromKeyValue = CloudBookmarkManager.bookmarkStore.fromKeyValue(cloudKeyValue);
                if (fromKeyValue != null && fromKeyValue.getItem() != null && fromKeyValue.getItem().getGroup() != null) {
                    list.add(fromKeyValue);
                }
            }

            for (final CloudFile cloudFile : CloudStore.getInstance().getFiles()) {
                final CloudBookmark fromCloudFile = CloudBookmarkManager.bookmarkStore.fromCloudFile(cloudFile);
                if (fromCloudFile != null && fromCloudFile.getItem() != null && fromCloudFile.getItem().getGroup() != null) {
                    list.add(fromCloudFile);
                }
            }
            if (list.size() > 1) {
                Collections.sort((List<Object>) list, new NewestFirstComparator());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return (List<CloudBookmark>) list;
    }

    /**
     * Returns silently when cloud bookmarks are off, resets any previous instance, and throws if
     * cloud sync is off. The main process gets initManager, and other processes get bindManager.
     */
    public static void initialize(final Context context) {
        if(!AppConfig.cloudBookmarksEnabled){
            return;
        }
        if (CloudBookmarkManager.instance != null) {
            CloudBookmarkManager.instance.onReset();
        }
        if(!AppConfig.cloudSyncEnabled){
            throw new IllegalStateException("Cloud bookmark require C.USES_CLOUD = true");
        }
        CloudBookmarkManager.instance = GlobalAppMonitor.isMainProcess(context) ? CloudBookmarkFactory.initManager() : CloudBookmarkFactory.bindManager(context);
    }

    /**
     * Entries are only marked deleted, while files are removed through deleteFile; a bookmark can
     * carry both.
     */
    public static void deleteBookmark(final CloudBookmark cloudBookmark) {
        if (!CloudStore.isReady()) {
            return;
        }
        if (cloudBookmark.cloudKv != null) {
            cloudBookmark.cloudKv.markDeleted();
        }
        if (cloudBookmark.cloudFile != null) {
            cloudBookmark.cloudFile.deleteFile();
        }
    }

    public static CloudBookmarkManager getInstance() {
        return CloudBookmarkManager.instance;
    }


    /**
     * Adds 1 to the index to form the key: num 12 with index 0 clears "bmp_12_1".
     */
    public void clearBookmark(final int num,final int rawPageNoMinusOne) {
        if (!CloudStore.isReady()) {
            return;
        }
        final int n=rawPageNoMinusOne+1;
        try {
            final String format=String.format("bmp_%1$s_%2$s",num,n);
            final CloudKeyValue entr=CloudStore.getInstance().getEntry(format);
            if(entr!=null){
                entr.markDeleted();
            }
        } catch (Throwable t) {
            Log.e("CBM", "unsetBookmark", t);
        }
    }


    /**
     * Both numbers go into the key unchanged, matching clearAvBookmark and hasAvBookmark.
     */
    public void setAvBookmark(final int n, final int n2, final String s) {
        if (!CloudStore.isReady()) {
            return;
        }
        try {
            final String format = String.format("av_%1$s_%2$s_%3$s",n,n2,s);
            CloudStore.getInstance().createEntry(format,Long.toString(App.getInstance().getCurrentTimeSeconds()));
        } catch (Throwable t) {
            Log.e("CBM", "setAvBookmark", t);
        }
    }

    /**
     * Only n and n3 form the key: n 7 with index 4 writes "bmp_7_5".
     */
    public void setBookmark(final int n,final int n2, final Date date, final int n3){
        if (!CloudStore.isReady()) {
            return;
        }
        final int pageNo=n3+1;
        try {
            final String format=String.format("bmp_%1$s_%2$s",n,pageNo);
            CloudStore.getInstance().createEntry(format,Long.toString(App.getInstance().getCurrentTimeSeconds()));
        }catch (Throwable t){
            Log.e("CBM", "setBookmark", t);
        }
    }

    /**
     * True when at least one of the file or the entry was stored; false when the store is not
     * ready or neither is present.
     */
    public boolean saveBookmark(final CloudBookmark cloudBookmark) {
        boolean b = CloudStore.isReady();
        boolean b2 = false;
        if (!b) {
            return false;
        }
        if (cloudBookmark.getCloudFile() != null) {
            CloudStore.getInstance().putFile(cloudBookmark.getCloudFile());
            b2 = true;
        }
        if (cloudBookmark.getCloudKv() != null) {
            CloudStore.getInstance().putEntry(cloudBookmark.getCloudKv());
            b2 = true;
        }
        return b2;
    }


    @Override
    public final boolean onEvent(final String s, final Object o) {
        if (!s.equals("evCloudManagerInitialized")) {
            if (s.equals("evCloudManagerSync")) {
                if (!((SyncTask) o).isValuesLoaded() && !((SyncTask) o).isFilesLoaded()) {
                    return true;
                }
            } else {
                if(!s.equals("evCloudManagerFileReady")){
                    return true;
                }
                final String metadataString = ((CloudFile) o).getMetadataString("Type","bookmark");
                if (!metadataString.equals("cut_out") && !metadataString.equals("text_cut")) {
                    return true;
                }
            }
        }
        EventBus.post("evBookmarksUpdated",this);
        return true;
    }

    public void onReset(){

    }

    /**
     * Deletes every bookmark whose pdfId equals n, silently stopping on the first exception.
     */
    public final void deleteBookmarksForPdf(final int n) {
        if (!CloudStore.isReady()) {
            return;
        }
        try {
            final List<CloudBookmark> allBookmarks = getAllBookmarks(false);
            for (int i = 0; i < allBookmarks.size(); ++i) {
                final CloudBookmark cloudBookmark = allBookmarks.get(i);
                if (cloudBookmark.getPdfId() == n) {
                    deleteBookmark(cloudBookmark);
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * The second number is used as given, not incremented, so it must match the value passed to
     * setAvBookmark.
     */
    public void clearAvBookmark(final int num, final int rawPageNoMinusOne, final String str) {
        if (!CloudStore.isReady()) {
            return;
        }
        try {
            final String format = String.format("av_%1$s_%2$s_%3$s",num,rawPageNoMinusOne,str);
            final CloudKeyValue cloudKeyValue = CloudStore.getInstance().getEntry(format);
            if (cloudKeyValue != null) {
                cloudKeyValue.markDeleted();
            }

        } catch (Throwable t) {
            Log.e("CBM", "unsetAvBookmark", t);
        }
    }

    /**
     * A key that exists but is marked deleted counts as absent.
     */
    public boolean hasBookmark(final int n, final int n2) {
        if (!CloudStore.isReady()) {
            return false;
        }
        int pageNo = n2+1;
        try {
            final String format = String.format("bmp_%1$s_%2$s",n,pageNo);
            final CloudKeyValue entry = CloudStore.getInstance().getEntry(format);
            if(entry!=null && !entry.isDeleted()){
                return true;
            }
        } catch (Throwable t) {
            Log.e("CBM", "hasBookmark", t);
        }
        return false;
    }

    /**
     * Returns 0 when not ready or on error, -1 when no entry exists, and otherwise the stored
     * value minus 1: "7" gives 6.
     */
    public int getLastReadPage(final int num) {
        if (!CloudStore.isReady()) {
            return 0;
        }
        try {
            final String format = String.format("lrp_%1$s",num);
            final CloudKeyValue entry = CloudStore.getInstance().getEntry(format);
            if(entry==null){
                return -1;
            }
            return Integer.parseInt(entry.getValue())-1;
        } catch (Throwable t) {
            Log.e("CBM", "getLastReadPage", t);
        }
        return 0;
    }

    /**
     * Checks only that the store exists, not isReady.
     */
    public void sync() {
        if (CloudStore.getInstance() != null) {
            CloudStore.getInstance().sync();
        }
    }

    /**
     * Stores the index plus 1, so index 6 is saved as "7" and read back as 6.
     */
    public void setLastReadPage(final int num, final int n2) {
        if (!CloudStore.isReady()) {
            return;
        }
        final int textPage = n2+1;
        try {
            final String format = String.format("lrp_%1$s",num);
            CloudStore.getInstance().createEntry(format,Integer.toString(textPage));
        } catch (Throwable t) {
            Log.e("CBM", "setLastReadPage", t);
        }
    }

    public boolean hasAvBookmark(final int n, final int n2, final String s) {
        if (!CloudStore.isReady()) {
            return false;
        }
        try {
            final String format = String.format("av_%1$s_%2$s_%3$s",n,n2,s);
            final CloudKeyValue entry = CloudStore.getInstance().getEntry(format);
            if (entry != null && !entry.isDeleted()) {
                return true;
            }
        } catch (Throwable t) {
            Log.e("CBM", "hasAvBookmark", t);
        }
        return false;
    }
}

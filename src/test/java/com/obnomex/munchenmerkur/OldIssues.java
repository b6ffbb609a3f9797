/*
 * For each id, creates the download entry from the current bundle's document, marks it finished,
 * and writes a 1024-byte PDF of zeros into its directory. It also adds the issue to the archive
 * store, which is saved once after all ids. The directories are kept by id, so tests can age a
 * PDF, check whether a directory still exists and compare the archive's ids.
 */
package com.obnomex.munchenmerkur;

import com.obnomex.base.App;
import com.obnomex.p4p.account.PdfDocument;
import com.obnomex.util.download.FinishedDownload;
import com.obnomex.util.download.ZipEntry2;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test fixture: catalog issues of the stand-in as an earlier download left them in the started
 * app: the finished download with the issue's PDF, and the issue in the archive of downloaded
 * issues.
 */
final class OldIssues {

    private final Map<Integer, File> dirs = new HashMap<>();

    private OldIssues() {
    }

    /**
     * Must run after the app has a bundle, since every document comes from the app state's bundle.
     */
    static OldIssues downloadedEarlier(int... ids) {
        OldIssues issues = new OldIssues();
        try {
            for (int id : ids) {
                PdfDocument document = document(id);
                ZipEntry2 entry = App.getInstance().createDownload(document);
                FinishedDownload.finish(entry);
                Files.write(new File(entry.getDir(), id + ".pdf").toPath(), new byte[1024]);
                issues.dirs.put(id, entry.getDir());
                App.getInstance().getArchStore().addIssue(document, false);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Saved only once, after the loop; an exception inside the loop skips the save.
        App.getInstance().getArchStore().save();
        return issues;
    }

    static PdfDocument document(int id) {
        return App.getInstance().getAppState().getBundle().getDocumentById(id);
    }

    /** The issue's PDF was written that many days ago. */
    void age(int id, int days) {
        // The long literal keeps the product from overflowing int: 3 days gives 259,200,000 ms
        // back.
        new File(dirs.get(id), id + ".pdf").setLastModified(System.currentTimeMillis() - days * 86_400_000L);
    }

    boolean isOnDisk(int id) {
        // For an id not passed to downloadedEarlier, dirs.get returns null and exists() throws
        // NullPointerException.
        return dirs.get(id).exists();
    }

    List<Integer> archived() {
        return ids(App.getInstance().getArchStore().getIssues());
    }

    /**
     * Every element must be a PdfDocument, or the cast throws.
     */
    List<Integer> ids(List<?> documents) {
        List<Integer> ids = new ArrayList<>();
        for (Object document : documents) {
            ids.add(((PdfDocument) document).getId());
        }
        return ids;
    }
}

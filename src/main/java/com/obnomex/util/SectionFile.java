/*
 * Presents an EncryptedCache's numbered records as sections through synchronized wrappers, and can
 * load the file under a key other than the constructor's.
 */
package com.obnomex.util;

/**
 * Encrypted file of numbered byte sections.
 */
public class SectionFile extends EncryptedCache {

    public SectionFile(final String path, final byte[] key) {
        super(path, key);
    }

    /**
     * Loads the file with another key, e.g. the one an older version wrote it with; the next
     * save writes it with this file's own key.
     */
    public synchronized boolean loadWith(final byte[] otherKey) {
        // Returns loadWithKey's result unchanged, so false here means the file could not be read
        // with otherKey.
        return loadWithKey(otherKey);
    }

    public synchronized byte[] getSection(final int id) {
        return getRecord(id);
    }

    public synchronized void putSection(final int id, final byte[] data) {
        putRecord(id, data);
    }

    public synchronized boolean hasSection(final int id) {
        // Lets callers tell a missing section apart from a stored one before calling getSection.
        return hasRecord(id);
    }

    public synchronized void removeSection(final int id) {
        removeRecord(id);
    }
}

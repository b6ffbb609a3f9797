package com.obnomex.util;

/**
 * Encrypted file of numbered byte blocks. With auto-load on (the default) the file is loaded
 * before the first block is read or staged or the file is saved, so a save never drops blocks
 * that were not read yet.
 */
public class BlockStore extends EncryptedCache {
    private boolean autoLoad = true;
    private boolean loadAttempted = false;

    public BlockStore(final String path, final byte[] key) {
        super(path, key);
    }

    public synchronized void setAutoLoad(final boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    @Override
    public synchronized boolean load() {
        loadAttempted = true;
        return super.load();
    }

    @Override
    public synchronized boolean save() {
        ensureLoaded();
        return super.save();
    }

    public synchronized byte[] getBlock(final int id) {
        ensureLoaded();
        return getRecord(id);
    }

    public synchronized void putBlock(final int id, final byte[] data) {
        ensureLoaded();
        putRecord(id, data);
    }

    public synchronized void putData(final int id, final byte[] data) {
        putBlock(id, data);
    }

    public synchronized void removeData(final int id) {
        ensureLoaded();
        removeRecord(id);
    }

    private void ensureLoaded() {
        if (autoLoad && !loadAttempted) {
            loadAttempted = true;
            load();
        }
    }
}

package com.obnomex.util;

/**
 * Encrypted cache file of numbered byte blocks; readCache and writeCache load and save it.
 */
public class BlockFileStore extends EncryptedCache {

    public BlockFileStore(final String path, final byte[] key) {
        super(path, key);
    }

    public synchronized boolean readCache() {
        return load();
    }

    public synchronized boolean writeCache() {
        return save();
    }

    public synchronized byte[] getBlock(final int id) {
        return getRecord(id);
    }

    public synchronized void putBlock(final int id, final byte[] data) {
        putRecord(id, data);
    }
}

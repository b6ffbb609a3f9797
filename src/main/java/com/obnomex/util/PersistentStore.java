/*
 * Puts an on/off switch in front of an EncryptedCache: load and save reach the superclass only
 * while enabled, and block reads and writes always go to the inherited records. Every public
 * method here locks the store itself, so switching cannot interleave with a load, save or block
 * access.
 */
package com.obnomex.util;

/**
 * Encrypted file of numbered byte blocks that touches the disk only while enabled; when disabled
 * the blocks live in memory only and load and save return false.
 */
public class PersistentStore extends EncryptedCache {
    /**
     * Starts off, so a new store never reads or writes its file until setEnabled(true) is called.
     */
    private boolean enabled = false;

    public PersistentStore(final String path, final byte[] key) {
        super(path, key);
    }

    public synchronized void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public synchronized boolean load() {
        // The && short-circuits: while disabled, super.load is never called, and the result is
        // false without any file access.
        return enabled && super.load();
    }

    @Override
    public synchronized boolean save() {
        return enabled && super.save();
    }

    public synchronized byte[] getBlock(final int id) {
        return getRecord(id);
    }

    public synchronized void putBlock(final int id, final byte[] data) {
        putRecord(id, data);
    }
}

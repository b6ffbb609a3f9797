/*
 * Keeps strings and raw byte blocks under int slots by handing every read, write and removal to
 * the record methods inherited from EncryptedCache. Strings are stored as UTF-8 bytes and decoded
 * the same way on reading. Every accessor except flush locks on the store instance, and flush
 * returns the inherited save result.
 */
package com.obnomex.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.Charset;

/**
 * Encrypted store of strings and byte blocks under int slots.
 */
public class KeyValueStore extends EncryptedCache {
    /**
     * Both directions use this one charset, so a string reads back unchanged: "Größe" is stored as
     * 7 bytes and decodes to the same 5 characters.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public KeyValueStore(final Context context, final String name, final byte[] key) {
        super(context, name, key);
    }

    public synchronized String getString(final int slot) {
        final byte[] value = getRecord(slot);
        return value == null ? null : new String(value, UTF8);
    }

    /**
     * A null value removes the slot.
     */
    public synchronized void putString(final int slot, final String value) {
        putRecord(slot, value == null ? null : value.getBytes(UTF8));
    }

    public synchronized void removeString(final int slot) {
        removeRecord(slot);
    }

    public synchronized void putBytes(final int slot, final byte[] data) {
        putRecord(slot, data);
    }

    public synchronized void removeBytes(final int slot) {
        removeRecord(slot);
    }

    /**
     * The slot's bytes as a stream; null when the slot is empty.
     */
    public synchronized DataInputStream getStream(final int slot) {
        final byte[] value = getRecord(slot);
        // An empty slot gives null rather than an empty stream, so callers must check the result
        // before reading from it.
        return value == null ? null : new DataInputStream(new ByteArrayInputStream(value));
    }

    public synchronized void clear() {
        reset();
    }

    public boolean flush() {
        return save();
    }
}
